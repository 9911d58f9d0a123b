/*
 * Base for full-screen list panels placed over the canvas area given by TScreenStatus. Each panel
 * is a vertical layout with a caption, a ListView that takes the remaining height, and a bar with
 * a close button. Subclasses supply the row count, the row views and the click handling, and the
 * shared adapter forwards to them. show(title) attaches the layout once and rebinds the adapter,
 * hide() detaches it, and tick() lets the back key close the panel.
 */
package net.torrario.avg.sinclient;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 一覧と閉じるボタンのパネル（TBgmMode と同じ作り）。セーブ・ロード、CG モード、回想モード、設定が使う
 */
@SuppressWarnings("deprecation")
abstract class TPanel {
	/** 背景色 */
	private static final int BackgroundColor = 0xc0000000;
	/** 文字サイズ */
	protected static final int FontSize = 20;
	/** 閉じるボタンの高さ */
	private static final int ButtonHeight = 48;

	/**
	 * The context is cast to Avg wherever game state is needed, so it must be the Avg activity.
	 */
	protected Context context;
	protected AbsoluteLayout absoluteLayout;
	protected TScreenStatus tScreenStatus;
	private LinearLayout layout;
	private ListView listView;
	private TextView caption;
	/**
	 * Tracks whether layout is attached to absoluteLayout. show and hide test it so the view is
	 * never added twice or removed when absent.
	 */
	private boolean visible;

	/** 一覧の Adapter。行は getRowView で作る */
	private final BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return getRowCount();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so every row is built fresh by the subclass. getItem returns
			// null because rows are identified by position only.
			return getRowView(position);
		}
	};

	TPanel(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
		this.context = context;
		this.absoluteLayout = absoluteLayout;
		this.tScreenStatus = tScreenStatus;

		layout = new LinearLayout(context);
		// Sizes and positions the panel exactly over the scaled canvas, leaving the side or top
		// margins from TScreenStatus uncovered.
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight,
				tScreenStatus.left, tScreenStatus.top));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(BackgroundColor);

		caption = new TextView(context);
		caption.setTextSize(FontSize);
		caption.setGravity(Gravity.CENTER_HORIZONTAL);
		listView = new ListView(context);
		// Height 0 with weight 1 lets the list fill whatever space the caption and the close bar
		// leave.
		listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onRowClick(position);
			}
		});

		LinearLayout bar = new LinearLayout(context);
		bar.setGravity(Gravity.CENTER);
		bar.setBackgroundResource(R.drawable.close_back);
		Button button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(ButtonHeight);
		// Keeps an 80:48 shape, so a height of 48 gives a width of 80.
		button.setWidth(ButtonHeight * 80 / 48);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
		bar.addView(button);

		layout.addView(caption);
		layout.addView(listView);
		layout.addView(bar);
	}

	/** 一覧の行数 */
	protected abstract int getRowCount();

	/** 一覧の行 */
	protected abstract View getRowView(int position);

	/** 行が押された */
	protected abstract void onRowClick(int position);

	/**
	 * 見出しをつけて画面に出す
	 */
	protected void show(String title) {
		caption.setText(title);
		// Setting the adapter again on every show rebuilds all rows, so newly written slots or
		// newly unlocked entries appear.
		listView.setAdapter(adapter);
		if (!visible) {
			absoluteLayout.addView(layout);
		}
		visible = true;
	}

	/** 一覧を作り直す */
	protected void refresh() {
		// Rows are rebuilt through getRowView, for example after a save writes a new thumbnail.
		adapter.notifyDataSetChanged();
	}

	public void hide() {
		if (visible) {
			absoluteLayout.removeView(layout);
		}
		visible = false;
	}

	public boolean getVisible() {
		return visible;
	}

	/**
	 * 戻るキーで閉じる
	 *
	 * @return false はパネルを閉じている
	 */
	public boolean tick(TKey tkey) {
		// The key code is cleared so that code reading tkey after this call no longer sees the
		// back press.
		if (tkey.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			tkey.setKeyCode(0);
			hide();
		}
		return visible;
	}

	/**
	 * xml リソースの tag 要素を読み、それぞれカンマで分ける
	 */
	protected List<String[]> readList(int id, String tag) {
		List<String[]> list = new ArrayList<String[]>();
		for (String text : ((Avg)context).tstorage.loadXmlTexts(id, tag)) {
			// Fields are kept exactly as written, including any spaces around the commas, and the
			// number of fields is not checked here.
			list.add(text.split(","));
		}
		return list;
	}

	/**
	 * 一覧の要素が解放されているか（先頭の番号のグローバルフラグが立っている）
	 */
	protected boolean isOpen(String[] item) {
		// Field 0 must be an integer string or parseInt throws NumberFormatException. Any non-zero
		// flag value counts as unlocked.
		return ((Avg)context).globaldata.flags.getGlobalFlag(Integer.parseInt(item[0])) != 0;
	}

	/** 文字の行 */
	protected TextView newText(String text) {
		TextView view = new TextView(context);
		view.setTextSize(FontSize);
		// Padding is 16 px left and right and 8 px top and bottom.
		view.setPadding(16, 8, 16, 8);
		view.setText(text);
		return view;
	}
}
