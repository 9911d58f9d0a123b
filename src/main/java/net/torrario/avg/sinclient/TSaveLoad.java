package net.torrario.avg.sinclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * セーブ・ロード画面。スロットごとにサムネイルと保存した時刻を並べる
 */
@SuppressWarnings("deprecation")
public class TSaveLoad {
	/** 背景色 */
	private static final int BackgroundColor = 0xc0000000;
	private static final int FontSize = 20;
	/** 閉じるボタンの高さ */
	private static final int ButtonHeight = 48;

	private Context context;
	private AbsoluteLayout absoluteLayout;
	private LinearLayout layout;
	private ListView listView;
	private TextView caption;
	/** true はセーブ、false はロード */
	private boolean save;
	private boolean visible;

	TSaveLoad(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
		this.context = context;
		this.absoluteLayout = absoluteLayout;

		layout = new LinearLayout(context);
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight,
				tScreenStatus.left, tScreenStatus.top));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(BackgroundColor);

		caption = new TextView(context);
		caption.setTextSize(FontSize);
		caption.setGravity(Gravity.CENTER_HORIZONTAL);
		listView = new ListView(context);
		listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (save) {
					save(position);
				} else {
					load(position);
				}
			}
		});

		LinearLayout bar = new LinearLayout(context);
		bar.setGravity(Gravity.CENTER);
		bar.setBackgroundResource(R.drawable.close_back);
		Button button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(ButtonHeight);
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

	public void showSave(int count) {
		save = true;
		show(count, "セーブ");
	}

	public void showLoad(int count) {
		save = false;
		show(count, "ロード");
	}

	private void show(final int count, String title) {
		caption.setText(title);
		listView.setAdapter(new ArrayAdapter<Integer>(context, 0) {
			@Override
			public int getCount() {
				return count;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getSlotView(position);
			}
		});
		if (!visible) {
			absoluteLayout.addView(layout);
		}
		visible = true;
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
	 */
	public void tick(TKey tkey) {
		if (tkey.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			tkey.setKeyCode(0);
			hide();
		}
	}

	private String getDataName(int slot) {
		return String.format("save/save%02d.dat", slot);
	}

	private String getThumbnailName(int slot) {
		return String.format("save/save%02d.jpg", slot);
	}

	/**
	 * スロットの行：サムネイル（空なら noimage）と保存した時刻
	 */
	private View getSlotView(int slot) {
		Avg avg = (Avg)context;
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		ImageView image = new ImageView(context);
		TextView text = new TextView(context);
		text.setTextSize(FontSize);
		text.setPadding(16, 0, 0, 0);
		File file = avg.tstorage.getFile(getDataName(slot));
		Bitmap thumbnail = file.isFile() ? avg.tstorage.loadImage(getThumbnailName(slot)) : null;
		if (thumbnail != null) {
			image.setImageBitmap(thumbnail);
			text.setText(String.format("No.%d  %s", slot + 1, new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(file.lastModified()))));
		} else {
			image.setImageResource(R.drawable.noimage);
			text.setText(String.format("No.%d  ----", slot + 1));
		}
		row.addView(image);
		row.addView(text);
		return row;
	}

	/**
	 * 今のゲームの状態とサムネイルを保存する
	 */
	private void save(int slot) {
		Avg avg = (Avg)context;
		avg.tcanvas.makeThumbnail(getThumbnailName(slot));
		avg.tstorage.saveObject(getDataName(slot), avg.localdata);
		((ArrayAdapter<?>)listView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * 保存した状態を読み、画像、BGM、メッセージを戻して、保存した行からスクリプトを続ける。空のスロットは何もしない
	 */
	private void load(int slot) {
		Avg avg = (Avg)context;
		Object data = avg.tstorage.loadObject(getDataName(slot));
		if (!(data instanceof LocalData)) {
			return;
		}
		hide();
		avg.ttitlemenu.hide();
		avg.cleanScript();
		avg.localdata = (LocalData)data;
		ScriptStatus status = avg.localdata.scriptStatus;
		int counter = status.getCounter();
		if (!avg.tScript.loadScript("scr/" + status.getName() + ".txt")) {
			avg.tScript.end();
			return;
		}
		// 保存したときに待っていた行（メッセージ、選択肢）からやり直す
		status.setCounter(Math.max(0, counter - 1));
		avg.tcanvas.reloadBGImage();
		avg.tcanvas.reloadCGImage();
		avg.tMessage.meswin.setMode(avg.localdata.script.getMessageMode());
		avg.tcanvas.setWipe(2, null, 0);
		avg.tmediaplayer.play(TMediaPlayer.ChannelBGM, avg.localdata.script.getBgm(), true, TMediaPlayer.ChannelBGM);
		avg.setPhase(Avg.PhaseScript);
	}
}
