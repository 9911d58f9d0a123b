/*
 * Shows a slide-in panel that lists BGM tracks from the xml_bgmlist resource and plays the track
 * the user taps. The constructor builds the views and the list; show() attaches the panel, and the
 * caller must then call tick() repeatedly, since tick drives a phase machine. PhaseShow starts the
 * slide-in, the animation's end moves to PhaseTick, a tap sets PhasePlay which tick turns into a
 * play2 call, hide() slides out to PhaseFinish, and tick then removes the panel and returns false.
 * While an HTTP transfer is busy, closing cancels it and shows a progress dialog, and tick waits
 * for the transfer to end before hiding.
 */
package net.torrario.avg.sinclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * BGM確認画面
 */
public class TBgmMode {
	/** 背景色 */
	private static final int BgmModeBackgroundColor = 0xc0000000;
	/** 選択時の背景色 */
	private static final int BgmModeSelectCursorColor = 0x80808080;
	/** 文字サイズ */
	private static final int FontSize = 24;
	/** フェイズ：show2実行待ち */
	private static final int PhaseShow = 0;
	/** フェイズ：表示アニメ中 */
	private static final int PhaseShowWait = 1;
	/** フェイズ：選択待ち */
	private static final int PhaseTick = 2;
	/** フェイズ：選択確定→音声読み込み */
	private static final int PhasePlay = 3;
	/** フェイズ：終了処理（非表示アニメ中） */
	private static final int PhaseHide = 4;
	/** フェイズ：終了処理（画面から削除） */
	private static final int PhaseFinish = 5;
	/** Context */
	private Context context;
	/** 親画面の各表示要素 */
	private AbsoluteLayout absoluteLayout;
	/** 座標、キャンバスサイズ */
	private TScreenStatus tScreenStatus;
	/** 通信切断待ちのプログレスダイアログ */
	private ProgressDialog progressDialog;
	/** リスト表示、親LinearLayout */
	private LinearLayout layout;
	/** リスト表示、ListView */
	private ListView listView;
	/** リスト表示、ListView のAdapter */
	private ListAdapter listAdapter;
	/** 閉じるボタン */
	private Button button;
	/** 選択された要素のBGMファイル名 */
	private String loadFilename;
	/** アニメ中宣言 */
	private boolean isAnime;
	/** フェイズ */
	private int phase;
	/** 文字サイズ */
	private int fontSize;
	/** 押された選択肢に応じたBGMファイル名を設定し、再生フェイズにする */
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (!isAnime) {
				Status status = (Status)parent.getItemAtPosition(position);
				loadFilename = "bgm/" + status.getFile() + ".snd";
				phase = PhasePlay;
			}
		}
	};
	// 長押しを無視
	private final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		// Returning true consumes the long press, so it is not also handled as a tap.
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			return true;
		}
	};
	/**
	 * コンストラクタ
	 *
	 * @param context Context
	 * @param absoluteLayout 親View
	 * @param tScreenStatus 座標、キャンバスサイズ
	 */
	@SuppressWarnings("deprecation")
	TBgmMode(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
		this.context = context;
		this.absoluteLayout = absoluteLayout;
		this.tScreenStatus = tScreenStatus;

		float fontsize = 36;
		// 36 scaled by magnification over density, e.g. 1.5 / 1.5 keeps 36; a FontSize tag in the
		// XML replaces this value.
		fontSize = (int)(fontsize * tScreenStatus.magnification / tScreenStatus.density);
		int ButtonHeight = 48;
		// Height stays 48 below density 2.0; at 2.0 or more it is 32 × density, e.g. 3.0 gives 96.
		if (TCanvas.getPixelDensity(context) >= 2.0) {
			ButtonHeight = (int)(32 * TCanvas.getPixelDensity(context));
		}
		int ButtonWidth = 80;

		layout = new LinearLayout(context);
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(
				tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight,
				tScreenStatus.left,
				tScreenStatus.top
				));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(BgmModeBackgroundColor);
		LinearLayout layout2 = new LinearLayout(context);
		layout2.setGravity(Gravity.CENTER);
		layout2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.close_back));
		layout2.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT
				));

		// リスト領域作成
		listAdapter = new ListAdapter(context);
		listView = new ListView(context);
		// The list height leaves room for the close-button row below it.
		listView.setLayoutParams(new AbsoluteLayout.LayoutParams(
				tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight - ButtonHeight,
				tScreenStatus.left,
				tScreenStatus.top
				));
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnItemLongClickListener(onItemLongClickListener);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(new PaintDrawable(BgmModeSelectCursorColor));

		// 閉じるボタン設定
		button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(ButtonHeight);
		// Width scales 80 by height / 48, keeping the ratio: height 96 gives width 160.
		button.setWidth((int)(ButtonWidth * ((float)ButtonHeight / 48)));
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// If a transfer is running, it is cancelled and the dialog is shown; tick performs
				// the hide once the transfer ends.
				if (((Avg)TBgmMode.this.context).tHttp.isBusy()) {
					((Avg)TBgmMode.this.context).tHttp.cancel(false);
					showWaitProgress();
				}
				else {
					if (!isAnime) {
						hide();
					}
				}
			}
		});

		layout2.addView(button);
		layout.addView(listView);
		layout.addView(layout2);

		ArrayList<String> bgmlist = new ArrayList<String>();
		// パーサ作成
		XmlResourceParser mXmlParser = context.getResources().getXml(R.xml.xml_bgmlist);
		try {
			// 最初のタグ取得
			int eventType = mXmlParser.getEventType();
			// Collects the text of each file element and applies an optional FontSize element; a
			// parse or IO error stops the scan and keeps what was collected so far.
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlResourceParser.START_TAG:
						if (mXmlParser.getName().equals("file")) {
							bgmlist.add(mXmlParser.nextText());
						}
						else if (mXmlParser.getName().equals("FontSize")) {
							fontSize = Integer.parseInt(mXmlParser.nextText());
						}
						break;
					default:
						break;
				}
				eventType = mXmlParser.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		} finally {
			mXmlParser.close();
		}
		// 各要素は「番号,ファイル名,曲名」の形式
		int maxIndex = 0;
		// Finds the largest leading number so the array below can be indexed by it.
		for (int index = 0; index < bgmlist.size(); index++) {
			int _index = Integer.parseInt(bgmlist.get(index).split(",")[0]);
			if (_index > maxIndex) {
				maxIndex = _index;
			}
		}
		// Entries are placed by their number, so list order follows the numbers, not XML order;
		// e.g. "1,b,B" then "0,a,A" fills slot 0 with a and slot 1 with b. A repeated number
		// overwrites the earlier entry.
		String[][] _bgmlist = new String[maxIndex + 1][];
		for (int i = 0; i < bgmlist.size(); i++) {
			String bgmstr = bgmlist.get(i);
			int j = bgmstr.indexOf(',');
			_bgmlist[Integer.parseInt(bgmstr.substring(0, j))] = bgmstr.substring(j + 1).split(",");
		}

		for (int i = 0; i < _bgmlist.length; i++) {
			// Slot [0] is the file name and [1] the caption, where a literal backslash-n sequence
			// becomes a real line break.
			listAdapter.addItem(
					_bgmlist[i][0],
					_bgmlist[i][1].replaceAll("\\\\n", "\n")
					);
		}
		// The panel stays invisible until the slide-in starts, and phase -1 matches no case, so
		// tick does nothing until show().
		layout.setVisibility(View.INVISIBLE);
		isAnime = false;
		phase = -1;
	}

	/**
	 * 画面に追加し、表示アニメ開始待ちにする
	 */
	public void show() {
		absoluteLayout.addView(layout);
		// Clears any dialog left over from an earlier session before the slide-in.
		hideWaitProgress();
		phase = PhaseShow;
	}

	/**
	 * 表示アニメを開始する
	 */
	private void show2() {
		// Slides in from one panel height above its place over 250 ms; fill-after keeps the final
		// position.
		TranslateAnimation translate = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
		translate.setDuration(250);
		translate.setFillAfter(true);
		translate.setFillEnabled(true);
		translate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation anim) {
				// Clears any previous selection so that only a tap made during this session sets a
				// file.
				loadFilename = null;
				layout.setVisibility(View.VISIBLE);
			}
			public void onAnimationRepeat(Animation anim) {
			}
			public void onAnimationEnd(Animation anim) {
				isAnime = false;
				phase = PhaseTick;
			}
		});
		layout.setAnimation(translate);
		isAnime = true;
		phase = PhaseShowWait;
		// Rows are refreshed so that isEnabled reflects the new isAnime value.
		listAdapter.notifyDataSetChanged();
		((Avg)context).tcanvas.invalidate();
	}

	/**
	 * 閉じる
	 */
	public void hide() {
		// Mirror of show2: slides up by the panel height, and on end hides the panel and sets
		// PhaseFinish for tick to remove it.
		TranslateAnimation translate = new TranslateAnimation(0, 0, 0, -layout.getHeight());
		translate.setDuration(250);
		translate.setFillAfter(true);
		translate.setFillEnabled(true);
		translate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation anim) {
			}
			public void onAnimationRepeat(Animation anim) {
			}
			public void onAnimationEnd(Animation anim) {
				layout.setVisibility(View.INVISIBLE);
				isAnime = false;
				phase = PhaseFinish;
			}
		});
		layout.setAnimation(translate);
		isAnime = true;
		phase = PhaseHide;
		listAdapter.notifyDataSetChanged();
		((Avg)context).tcanvas.invalidate();
	}

	/**
	 * 本画面が表示されている状態か
	 *
	 * @return true は表示中, false は非表示
	 */
	public boolean getVisibility() {
		return layout.getVisibility() == View.VISIBLE;
	}

	/**
	 * フェーズに従った処理を行う
	 *
	 * @return false は本画面終了
	 */
	public boolean tick(TKey tkey) {
		// While the dialog is up, tick only waits: once the transfer is no longer busy and no
		// animation runs, it clears the error, closes the dialog and starts hide. Otherwise it
		// returns false without reaching the phase switch.
		if (progressDialog != null) {
			if (!((Avg)context).tHttp.isBusy()) {
				((Avg)context).tHttp.clearErrorStatus();
				if (!isAnime) {
					hideWaitProgress();
					hide();
					return true;
				}
			}
			return false;
		}
		else {
			// Back is handled like the close button and returns before the phase switch, so that
			// tick's phase work is skipped.
			if (tkey.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (((Avg)context).tHttp.isBusy()) {
					((Avg)context).tHttp.cancel(false);
					showWaitProgress();
				}
				else {
					if (!isAnime) {
						hide();
					}
				}
				return true;
			}
			switch (phase) {
				case PhaseTick:
					break;
				case PhaseShow:
					show2();
					break;

				case PhasePlay:
					((Avg)context).tmediaplayer.play2(TMediaPlayer.ChannelBGM, loadFilename, true, TMediaPlayer.ChannelBGM);
					phase = PhaseTick;
					break;

				case PhaseFinish:
					// Detaching the panel here ends the session; false tells the caller the screen
					// is finished.
					absoluteLayout.removeView(layout);
					return false;
			}
		}

		return true;
	}

	/**
	 * 通信切断待ちのプログレスダイアログを表示
	 */
	private void showWaitProgress() {
		// A non-cancelable spinner; while this field is set, tick switches into its wait mode.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("通信切断中");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * 通信切断待ちのプログレスダイアログを非表示
	 */
	private void hideWaitProgress() {
		// May be called when no dialog exists; nulling the field ends tick's wait mode.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * リスト表示用Adapter
	 */
	private class ListAdapter extends BaseAdapter {
		/** Context */
		private Context context;

		/** リスト */
		private List<Status> list;

		/**
		 * コンストラクタ
		 */
		public ListAdapter(Context context) {
			this.context = context;
			this.list = new ArrayList<Status>();
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public boolean isEnabled(int position) {
			// Disables every row during animations, matching the isAnime check in the click
			// listener.
			return !isAnime;
		}

		/**
		 * View生成
		 *
		 * @param position リストのインデックス
		 * @param convertView 再利用するView
		 * @param parent 親View
		 * @return リストの行
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Status status = (Status)getItem(position);

			ViewHolder viewHolder;

			// New rows are built only when there is no recycled view; a recycled row reuses the
			// TextView stored in its tag, so fontSize is applied only when the row is created.
			if (convertView == null) {
				viewHolder = new ViewHolder();

				viewHolder.tvCaption = new TextView(context);
				viewHolder.tvCaption.setPadding(0, 4, 0, 4);
				viewHolder.tvCaption.setTextSize(fontSize);
				viewHolder.tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);

				LinearLayout layout = new LinearLayout(context);
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.addView(viewHolder.tvCaption);

				convertView = layout;
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder)convertView.getTag();
			}

			viewHolder.tvCaption.setText(status.getCaption());

			return convertView;
		}

		/**
		 * リスト要素を追加する
		 *
		 * @param file BGMファイル名
		 * @param caption 楽曲名
		 */
		public void addItem(String file, String caption) {
			// Insertion order sets the position that onItemClick reads back through
			// getItemAtPosition.
			list.add(new Status(file, caption));
		}

		/**
		 * リスト要素ViewHolder
		 */
		private class ViewHolder {
			TextView tvCaption;
		}
	}

	/**
	 * リスト表示用Status
	 */
	private class Status {
		/** 選択された要素のBGMファイル名 */
		private String file;
		/** リスト楽曲名表示 */
		private String caption;

		/**
		 * コンストラクタ
		 *
		 * @param file 選択された要素のBGMファイル名
		 * @param caption リスト楽曲名表示
		 */
		public Status(String file, String caption) {
			set(file, caption);
		}

		/**
		 * 要素を設定する
		 *
		 * @param file 選択された要素のBGMファイル名
		 * @param caption リスト楽曲名表示
		 */
		public void set(String file, String caption) {
			this.file = file;
			this.caption = caption;
		}

		public String getFile() {
			return file;
		}

		public String getCaption() {
			return caption;
		}
	}
}
