/*
 * Runs the whole game as one activity. onCreate maps the fixed 800x480 canvas onto the display,
 * builds every subsystem, starts the title menu and posts a tick that repeats every 33 ms on the
 * main looper. Each tick sends the input held in tkey to one handler: an open save/load or config
 * panel first, then the message-window hide toggle during script play, then the handler for the
 * current phase. The canvas is ticked in every case. Touch and back-key callbacks only record
 * input in tkey for the next tick. The options menu switches skip and auto, which exclude each
 * other, and is offered only while gameMenuEnabled is set.
 */
package net.torrario.avg.sinclient;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * ゲーム本体のアクティビティ。800x480 のキャンバスを画面に合わせ、各部品を作り、ゲームループを回す
 */
@SuppressWarnings("deprecation")
public class Avg extends Activity {
	/** キャンバスサイズ */
	private static final int CanvasWidth = 800;
	private static final int CanvasHeight = 480;
	/** 1 フレームの間隔（ミリ秒、約 30 fps） */
	private static final int FrameInterval = 33;
	/** フェイズ：タイトル */
	public static final int PhaseTitle = 0;
	/** フェイズ：新しいゲームのスクリプトを読み込む */
	public static final int PhaseNewGame = 40;
	/** フェイズ：回想のスクリプトを読み込む */
	public static final int PhaseMemory = 44;
	/** フェイズ：スクリプト実行 */
	public static final int PhaseScript = 45;
	/** メニュー項目 */
	static final int MenuSkip = 1;
	static final int MenuAuto = 2;
	static final int MenuSave = 3;
	static final int MenuLoad = 4;
	/** セーブスロットの数 */
	static final int SaveSlotCount = 6;
	/** フェイズ：メッセージ表示中 */
	public static final int PhaseMessage = 58;
	/** フェイズ：メッセージのキー待ち */
	public static final int PhaseMessageWait = 59;

	/**
	 * Loaded from storage in onCreate before any panel exists; TConfig and TDownloadFiles2 change
	 * it and write it back through tstorage.saveGlobalData.
	 */
	public GlobalData globaldata;
	/**
	 * Starts empty in onCreate and holds the state of the game in progress.
	 */
	public LocalData localdata;
	public Settings settings;
	public Authentication authentication;
	/**
	 * Maps the 800x480 canvas onto the real display; the canvas, message window, mode panels and
	 * tkey all share this one instance.
	 */
	public TScreenStatus tScreenStatus;
	public TCanvasGamma tcanvas;
	public TMessage tMessage;
	public TSelect tSelect;
	public TTitleMenu ttitlemenu;
	public TBgmMode tbgmmode;
	public TCGMode tcgmode;
	public TMemoryMode tmemorymode;
	public TConfig tconfig;
	public TSaveLoad tSaveLoad;
	public TDownloadFiles2 tDownloadFiles2;
	public THttp tHttp;
	public TMediaPlayer tmediaplayer;
	public TStorage tstorage;
	public TLog tlog;
	public TScript tScript;
	public TStaffRoll tStaffRoll;
	public TMap tMap;
	public TGeneralMap tGeneralMap;
	/** 回想モードで再生するスクリプトとラベル */
	public String memoryScriptFile;
	/**
	 * Must be set together with memoryScriptFile before setPhase(PhaseMemory); the next tick loads
	 * that file and jumps to this label.
	 */
	public String memoryLabelName;
	/** スキップ中、キー待ちを飛ばす */
	public boolean nowait;

	/**
	 * Shared input state: the touch, gesture and key callbacks write it, and the tick handlers
	 * read and clear it on the next frame.
	 */
	TKey tkey;
	private GestureDetector gestureDetector;
	/**
	 * Bound to the main looper, so every tick runs on the UI thread along with the view and menu
	 * callbacks.
	 */
	private Handler handler;
	private int phase;
	private boolean gameMenuEnabled;
	/** スキップ、オート、メッセージウィンドウ非表示 */
	private boolean skipFlag;
	private boolean autoFlag;
	private boolean mesOffFlag;
	/**
	 * Frames counted since the window was hidden, handed to tMessage when the window is shown
	 * again.
	 */
	private int mesOffFrame;

	/** ゲームループ */
	private final Runnable loop = new Runnable() {
		// Reposts itself after each tick, so frames are spaced FrameInterval plus the tick's own
		// running time; removeCallbacks in onDestroy or avgFinish breaks the chain.
		public void run() {
			tick();
			handler.postDelayed(this, FrameInterval);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int barSize = 0;
		// Only when isKindle() is true is the status bar height looked up as a platform dimension;
		// if that resource is absent the id is 0 and the bar counts as 0 pixels.
		if (TCanvas.isKindle()) {
			int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
			barSize = id == 0 ? 0 : getResources().getDimensionPixelSize(id);
		}
		tScreenStatus = new TScreenStatus(CanvasWidth, CanvasHeight, metrics.widthPixels, metrics.heightPixels, metrics.density, barSize);

		tstorage = new TStorage(this);
		settings = new Settings(this);
		// Global data must be loaded here, before the panels built below read it.
		globaldata = tstorage.loadGlobalData();
		localdata = new LocalData();
		authentication = new Authentication();
		tlog = new TLog();
		tmediaplayer = new TMediaPlayer(this);
		tHttp = new THttp(this);
		tDownloadFiles2 = new TDownloadFiles2(this);
		tStaffRoll = new TStaffRoll();
		tMap = new TMap();
		tGeneralMap = new TGeneralMap();

		tcanvas = new TCanvasGamma(this);
		tcanvas.initialize(tScreenStatus);
		tMessage = new TMessage(this, tScreenStatus);
		tSelect = new TSelect(this);
		// tSelect and then the absolute panel are added over the content in this order, so the
		// mode screens hosted by the panel lie above the choice view.
		addContentView(tSelect, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		tcanvas.initializeIconView();
		AbsoluteLayout panel = new AbsoluteLayout(this);
		addContentView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// All mode screens share one AbsoluteLayout and the same screen mapping.
		tbgmmode = new TBgmMode(this, panel, tScreenStatus);
		tcgmode = new TCGMode(this, panel, tScreenStatus);
		tmemorymode = new TMemoryMode(this, panel, tScreenStatus);
		tconfig = new TConfig(this, panel, tScreenStatus);
		tSaveLoad = new TSaveLoad(this, panel, tScreenStatus);
		tScript = new TScript(this);
		ttitlemenu = new TTitleMenu(this);

		// tkey is registered as both the gesture listener and the double-tap listener, so single
		// and double taps land in the same status that tick reads.
		tkey = new TKey(tScreenStatus);
		gestureDetector = new GestureDetector(this, tkey);
		gestureDetector.setOnDoubleTapListener(tkey);

		// The phase is set and the title menu started before the first tick is posted; the loop
		// first runs FrameInterval ms later.
		phase = PhaseTitle;
		ttitlemenu.start(TTitleMenu.ModeNormal);
		handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(loop, FrameInterval);
	}

	/**
	 * 1 フレーム分の処理
	 */
	private void tick() {
		// セーブ・ロード画面と設定画面が出ている間は、その画面だけが戻るキーを受ける
		TPanel panel = tSaveLoad.getVisible() ? tSaveLoad : tconfig.getVisible() ? tconfig : null;
		// Save/load is tested before config, so if both were visible only save/load would tick;
		// while either is open the game phase and message window do not advance.
		if (panel != null) {
			panel.tick(tkey);
			tcanvas.tick();
			return;
		}
		// Among the phase constants only PhaseScript (45), PhaseMessage (58) and PhaseMessageWait
		// (59) are at or above PhaseScript, so the hide toggle works only during script play,
		// never on the title or while a script loads.
		if (phase >= PhaseScript && tickMessageWindowOff()) {
			tcanvas.tick();
			return;
		}
		switch (phase) {
			case PhaseTitle:
				ttitlemenu.tick(tkey);
				break;
			// The script is loaded inside a tick, so it starts running on the following tick; on
			// failure tScript.end() is called and the phase is not changed here.
			case PhaseNewGame:
				if (tScript.loadScript(settings.startupScript)) {
					phase = PhaseScript;
				} else {
					tScript.end();
				}
				break;
			case PhaseMemory:
				// With && the jump is tried only if the file loaded, and replay mode is set only
				// when both succeed.
				if (tScript.loadScript(memoryScriptFile) && tScript.jump(memoryLabelName)) {
					tScript.setReplay(true);
					phase = PhaseScript;
				} else {
					tScript.end();
				}
				break;
			case PhaseScript:
				tScript.tick(tkey);
				break;
			case PhaseMessage:
				tMessage.tickMessage(tkey);
				break;
			case PhaseMessageWait:
				tMessage.tickMessageWait(tkey);
				break;
			default:
				break;
		}
		tcanvas.tick();
	}

	/**
	 * 二本指のタップでメッセージウィンドウを隠し、次のタップで出す
	 *
	 * @return ウィンドウを隠している間は true
	 */
	private boolean tickMessageWindowOff() {
		// While hidden, each frame counts up and a single or double tap shows the window again,
		// passing the count; while shown, a multi-tap hides it and resets the count. Example:
		// hidden, then tapped on the third tick after that, calls tickMessageWindowOff(3). It
		// returns true on every frame while hidden, so the phase handler is paused until the
		// window comes back.
		if (mesOffFlag) {
			mesOffFrame++;
			if (tkey.getStatus() == TKey.S_SingleTap || tkey.getStatus() == TKey.S_DoubleTap) {
				tMessage.tickMessageWindowOff(mesOffFrame);
				mesOffFlag = false;
			}
		} else if (tkey.getStatus() == TKey.S_MultiTap) {
			tMessage.startMessageWindowOff();
			mesOffFlag = true;
			mesOffFrame = 0;
		} else {
			return false;
		}
		// Clearing on every frame it handles keeps the tap that hides or shows the window from
		// also advancing the script or message.
		tkey.clear();
		tkey.clearKeyCode();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MenuSkip, Menu.NONE, "スキップ");
		menu.add(Menu.NONE, MenuAuto, Menu.NONE, "オート");
		menu.add(Menu.NONE, MenuSave, Menu.NONE, "セーブ");
		menu.add(Menu.NONE, MenuLoad, Menu.NONE, "ロード");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items are hidden and false is returned until gameMenuEnabled is set, so the menu does
		// not open on the title.
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(gameMenuEnabled);
		}
		return gameMenuEnabled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Choosing skip toggles it and turns auto off, and the reverse for auto, so at most one is
		// on; icon mode 1 means skip, 2 auto, 0 neither.
		if (item.getItemId() == MenuSkip) {
			skipFlag = !skipFlag;
			autoFlag = false;
		} else if (item.getItemId() == MenuAuto) {
			autoFlag = !autoFlag;
			skipFlag = false;
		} else if (item.getItemId() == MenuSave) {
			// Save and load return early, so the skip/auto icon is left unchanged.
			tSaveLoad.showSave(SaveSlotCount);
			return true;
		} else if (item.getItemId() == MenuLoad) {
			tSaveLoad.showLoad(SaveSlotCount);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
		tcanvas.setIconMode(skipFlag ? 1 : autoFlag ? 2 : 0);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event goes to both the gesture detector and tkey; returning true consumes it.
		gestureDetector.onTouchEvent(event);
		tkey.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is stored for the next tick instead of closing the activity; panels such as TCGMode
		// read it and reset it to 0 when they use it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			tkey.setKeyCode(KeyEvent.KEYCODE_BACK);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The loop is stopped before the players are released, so no tick runs against a destroyed
		// activity.
		handler.removeCallbacks(loop);
		tmediaplayer.stopall(true);
		super.onDestroy();
	}

	/**
	 * フェイズを変える。タイトルを離れるとプレイ中のメニューが使える
	 */
	public void setPhase(int phase) {
		// Leaving the title turns the menu on, but setting PhaseTitle again does not turn it off;
		// that needs setGameMenuEnabled(false).
		this.phase = phase;
		if (phase != PhaseTitle) {
			gameMenuEnabled = true;
		}
	}

	/**
	 * プレイ中のメニュー（スキップ、オート）を使えるようにする。使えなくするとスキップとオートも終わる
	 */
	public void setGameMenuEnabled(boolean enabled) {
		gameMenuEnabled = enabled;
		// Turning the menu off also ends skip or auto and resets the icon, since neither could be
		// turned off again without the menu.
		if (!enabled && (skipFlag || autoFlag)) {
			skipFlag = autoFlag = false;
			tcanvas.setIconMode(0);
		}
	}

	/**
	 * ゲームを終了する
	 */
	public void avgFinish() {
		handler.removeCallbacks(loop);
		tmediaplayer.stopall(true);
		finish();
	}

	/**
	 * 新しいゲームのために画面を片付ける
	 */
	public void cleanScript() {
		// Empties and hides the message window, clears its face image, restores window mode, hides
		// choices and drops the hidden-window toggle so the next game starts with the window
		// usable.
		tcanvas.destroyCGImage();
		tMessage.meswin.setFaceWindow("clear");
		tMessage.meswin.clearString();
		tMessage.meswin.setKeyWait(false);
		tMessage.meswin.setVisible(false);
		tMessage.meswin.setMode(TMessage.Message.ModeWindow);
		tSelect.hide();
		mesOffFlag = false;
	}

	/**
	 * 購入ダイアログの文言
	 *
	 * @param i 0:タイトル 1:メッセージ 2:ストアボタン 3:購入ボタン
	 */
	public String getStoreDlgMessage(int i) {
		// i must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
		int[] ids = { R.string.purchase_dialog_title, R.string.purchase_dialog_message,
				R.string.purchase_dialog_storedl, R.string.purchase_dialog_storeexec };
		return getString(ids[i]);
	}

	public String getStoreURL() {
		return settings.storeURL;
	}

	public String getBuyURL() {
		return settings.buyURL;
	}

	/**
	 * スキップ中か（選択肢が出ている間は止まる）
	 */
	public boolean isSkip() {
		// A visible choice pauses skipping without clearing the flag; getSkipFlag still reports
		// the menu setting.
		return skipFlag && !tSelect.getVisible();
	}

	public boolean getSkipFlag() {
		return skipFlag;
	}

	public boolean isAuto() {
		return autoFlag;
	}

	public boolean isMesOffFlag() {
		return mesOffFlag;
	}

	/**
	 * メッセージを終えてスクリプトの実行に戻る
	 */
	public void setInitScriptTick() {
		// Sets the field directly rather than through setPhase, so the menu state is left as it
		// is.
		phase = PhaseScript;
	}
}
