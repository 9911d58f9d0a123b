/*
 * Runs a game's title screen: the constructor reads button definitions (image, position, enabled
 * flag) and sound names from an XML resource into an array indexed by the Menu constants. start or
 * restart calls initialize, which picks the background and music from global flags, resets the
 * game's local state and sets phase to PInitialize. tick is then called once per frame and moves
 * through phases: a check of downloaded files, starting the music, and menu input that either
 * hands control to the game or opens a sub-screen until that screen's tick returns false.
 * keyAction turns touch states into button focus and a chosen index, checkButton splits the
 * buttons into a main page and an extra page, and render draws the same set of buttons that
 * keyAction accepts. Every call goes through context cast to Avg, so the context passed in must be
 * an Avg.
 */
package net.torrario.avg.sinclient;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TTitleMenu {

    /**
     * A button whose bitmap holds two equal frames side by side: the left half is drawn normally
     * and the right half when focused.
     */
    class TMenu {

	private Bitmap image;
	private int x, y;
	private boolean visible;
	private boolean focus;

	TMenu(Bitmap image, int x, int y) {
	    this.image = image;
	    this.x = x;
	    this.y = y;
	    visible = true;
	    focus = false;
	}

	public void render(Canvas canvas) {
	    if (image == null)
		return;
	    if (!visible)
		return;
	    // Example: a 200×60 image gives w=100, so an unfocused button copies source x 0..100 and a
	    // focused one 100..200, always into x..x+100, y..y+60 on screen.
	    int w = image.getWidth() / 2;
	    int h = image.getHeight();
	    int sx = 0;
	    int tx = w;
	    if (focus) {
		sx += w;
		tx += w;
	    }
	    canvas.drawBitmap(image, new Rect(sx, 0, tx, h), new Rect(x, y,
		    x + w, y + h), null);
	}

	public void setPos(int x, int y) {
	    this.x = x;
	    this.y = y;
	}

	public int getX() {
	    return x;
	}

	public int getY() {
	    return y;
	}

	/**
	 * Hits only the half-width frame area, with the right and bottom edges excluded; getVisible is
	 * checked first, so a null image returns false before getWidth is reached.
	 */
	public boolean checkPos(int x, int y) {
	    if (getVisible() && this.x <= x && x < this.x + image.getWidth() / 2
		    && this.y <= y && y < this.y + image.getHeight())
		return true;
	    return false;
	}

	public void setVisible(boolean visible) {
	    this.visible = visible;
	}

	public boolean getVisible() {
	    return visible && image != null;
	}

	/**
	 * tcanvas.setWipe(1, null, 0) is requested only when the focus state changes, so repeated move
	 * events with the same result do not call it again.
	 */
	public void setFocused(boolean focus) {
	    if (this.focus != focus)
		((Avg) context).tcanvas.setWipe(1, null, 0);
	    this.focus = focus;
	}

	public boolean getFocused() {
	    return focus && image != null;
	}
    }

    /**
     * Of these fields, only visible is read within this class, where it gates render.
     */
    class TVIEW {
	int cursor;
	int page;
	boolean visible;
    }

    /**
     * Becomes true after the first PInitialize pass, so later calls to initialize skip the file
     * check and go straight to the music.
     */
    private boolean checkDownLoad = false;
    /**
     * Values of phase for tick; -1 is also used while the abort dialog is open, and it falls to
     * the default case and does nothing.
     */
    private static final int PTickBGMMode = 8;
    private static final int PTickCGMode = 7;
    private static final int PTickMemoryMode = 9;
    private static final int PEnd = 10;
    private static final int PTick2 = 6;
    private static final int PTick = 5;
    private static final int PLoadBGM = 4;
    private static final int PCheckDownLoadWait = 3;
    private static final int PCheckDownLoad = 2;
    private static final int PInitialize = 1;
    private static final int PNone = 0;

    /**
     * Menu indexes: slots in items, positions in getFlagName's table, and keys for the title menu
     * flags.
     */
    public static final int MenuStart = 0;
    public static final int MenuContinue = 1;
    public static final int MenuCGMode = 2;
    public static final int MenuBGMMode = 3;
    public static final int MenuMemoryMode = 4;
    public static final int MenuConfig = 5;
    public static final int MenuSite = 6;

    public static final int MenuEnd = 7;
    public static final int MenuExtra = 8;
    public static final int MenuReturn = 9;
    public static final int MenuStart1 = 10;
    public static final int MenuStart2 = 11;
    public static final int MenuStart3 = 12;
    public static final int MenuStart4 = 13;
    public static final int MenuBufferCount = 14;
    public static final int ModeNormal = 0;
    public static final int ModeMemoryMode = 1;
    public static final int ModeStart1 = 2;

    private TMenu items[];
    private Context context;
    private Bitmap bg = null;
    private Bitmap tryal = null;
    private TVIEW tview;
    private String bgm = null;
    private String bgm2 = null;
    private String bgm3 = null;
    private String se = null;
    private String se2 = null;
    private int phase;
    private int mode;
    private boolean playVoice;
    private int selected;
    /**
     * 0 is the main page and 1 the extra page; checkButton uses it to choose which buttons are
     * drawn and accepted.
     */
    private int page;

    /**
     * Maps a menu index to its name; any index of 14 or more returns null, while a negative index
     * throws ArrayIndexOutOfBoundsException.
     */
    public String getFlagName(int i) {
	String as[] = { "Start", "Continue", "CGMode", "BGMMode",
		"MemoryMode", "Config", "Site", "End", "Extra", "Return",
		"Start1", "Start2", "Start3", "Start4" };
	return i >= as.length ? null : as[i];
    }

    /**
     * Tags not listed are skipped, and a repeated tag overwrites the earlier value.
     */
    TTitleMenu(Context context) {
	this.context = context;
	phase = PNone;
	playVoice = true;
	tview = new TVIEW();
	items = new TMenu[MenuBufferCount];
	XmlResourceParser xmlResourceParser = context.getResources().getXml(
		R.xml.xml_titlemenu);
	try {
	    // A parse or IO error stops the loop, leaving later items null and later sounds unset.
	    for (int e = xmlResourceParser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xmlResourceParser
		    .next())
		if (e == XmlPullParser.START_TAG) {
		    if (xmlResourceParser.getName().equals("start"))
			setTMenu(MenuStart, xmlResourceParser.nextText());
		    else if (xmlResourceParser.getName().equals("continue"))
			setTMenu(MenuContinue, xmlResourceParser.nextText());
		    else if (xmlResourceParser.getName().equals("cgmode"))
			setTMenu(MenuCGMode, xmlResourceParser.nextText());
		    else if (xmlResourceParser.getName().equals("bgmmode"))
			setTMenu(MenuBGMMode, xmlResourceParser.nextText());
		    else if (xmlResourceParser.getName().equals("memorymode"))
			setTMenu(MenuMemoryMode, xmlResourceParser.nextText());
		    else if (xmlResourceParser.getName().equals("config"))
			setTMenu(MenuConfig, xmlResourceParser.nextText());
		    else if (xmlResourceParser.getName().equals("site"))
			setTMenu(MenuSite, xmlResourceParser.nextText());
		    else if (xmlResourceParser.getName().equals("end"))
			setTMenu(MenuEnd, xmlResourceParser.nextText());
		    else if (xmlResourceParser.getName().equals("extra"))
			setTMenu(MenuExtra, xmlResourceParser.nextText());
		    else if (xmlResourceParser.getName().equals("return"))
			setTMenu(MenuReturn, xmlResourceParser.nextText());
		    else if (xmlResourceParser.getName().equals("start1"))
			setTMenu(MenuStart1, xmlResourceParser.nextText());
		    else if (xmlResourceParser.getName().equals("start2"))
			setTMenu(MenuStart2, xmlResourceParser.nextText());
		    else if (xmlResourceParser.getName().equals("start3"))
			setTMenu(MenuStart3, xmlResourceParser.nextText());
		    else if (xmlResourceParser.getName().equals("start4"))
			setTMenu(MenuStart4, xmlResourceParser.nextText());
		    else if (xmlResourceParser.getName().equals("bgm"))
			bgm = xmlResourceParser.nextText();
		    else if (xmlResourceParser.getName().equals("bgm2"))
			bgm2 = xmlResourceParser.nextText();
		    else if (xmlResourceParser.getName().equals("bgm3"))
			bgm3 = xmlResourceParser.nextText();
		    else if (xmlResourceParser.getName().equals("se"))
			se = xmlResourceParser.nextText();
		}
	} catch (IOException e) {
	} catch (XmlPullParserException e) {
	} finally {
	    xmlResourceParser.close();
	}
    }

    /**
     * The text is "image,x,y,flag"; for example "btn,40,300,true" places image btn at (40,300) and
     * enables it, and any flag text other than exactly "true" disables it. Fewer than four fields
     * or a non-integer coordinate throws, and the constructor catches neither.
     */
    private void setTMenu(int i, String s) {
	String args[] = s.split(",");
	items[i] = new TMenu(((Avg) context).tstorage.loadImage(args[0]),
		Integer.parseInt(args[1]), Integer.parseInt(args[2]));
	((Avg) context).globaldata.flags.setTitleMenuFlag(i, args[3]
		.equals("true"));
    }

    /**
     * Any mode except ModeStart1 resets the cursor, page and selection and takes i as the new
     * mode.
     */
    public void start(int i) {
	// While mode is ModeStart1, the cursor, page and selection are kept, so coming back after a
	// Start3 or Start4 keeps the menu on its current page.
	if (mode != ModeStart1) {
	    tview.cursor = 0;
	    tview.page = 0;
	    selected = -1;
	    page = 0;
	    mode = i;
	}
	initialize();
    }

    public void restart() {
	initialize();
    }

    /**
     * The background name adds the flag value, so a flag of 3 loads "title3".
     */
    public void initialize() {
	if (((Avg) context).settings.TitleBgFlagNumUse) {
	    int i = ((Avg) context).globaldata.flags
		    .getGlobalFlag(((Avg) context).settings.TitleBgFlagNum);
	    bg = ((Avg) context).tstorage.loadImage("title" + i);
	} else {
	    bg = ((Avg) context).tstorage.loadImage("title");
	}
	if (((Avg) context).settings.TitleBgmFlagNumUse) {
	    int j = ((Avg) context).globaldata.flags
		    .getGlobalFlag(((Avg) context).settings.TitleBgmFlagNum);
	    // Only flag values 1 and 2 replace bgm; any other value leaves it as it is.
	    if (j == 1)
		bgm = bgm2;
	    else if (j == 2)
		bgm = bgm3;
	}
	if (((Avg) context).settings.TitleSeFlagNumUse) {
	    int k = ((Avg) context).globaldata.flags
		    .getGlobalFlag(((Avg) context).settings.TitleSeFlagNum);
	    // For example se "tse" and k=2 give "tse2.snd", which PLoadBGM plays once.
	    se2 = se + k + ".snd";
	}
	// The trial logo is loaded only once and kept across later calls.
	if (tryal == null)
	    tryal = ((Avg) context).tstorage.loadImage("tryal");
	((Avg) context).tmediaplayer.stopall(true);
	((Avg) context).tstorage.saveGlobalData();
	tview.visible = true;
	((Avg) context).setGameMenuEnabled(false);
	((Avg) context).memoryScriptFile = null;
	((Avg) context).memoryLabelName = null;
	((Avg) context).localdata.script.initialize();
	((Avg) context).localdata.flags.initialize();
	((Avg) context).tlog.clear();
	// Setting the phase last means the next tick starts the download check or music on state that
	// is already reset.
	phase = PInitialize;
    }

    public void hide() {
	if (tview != null)
	    tview.visible = false;
    }

    /**
     * While the save/load screen is visible, nothing runs and the phase is kept, so the menu
     * resumes where it was.
     */
    public void tick(TKey tkey) {
	if (((Avg) context).tSaveLoad.getVisible())
	    return;
	switch (phase) {
	case PInitialize: {
	    ((Avg) context).tcanvas.setWipe(2, null, 0);
	    if (checkDownLoad) {
		phase = PLoadBGM;
		break;
	    }
	    phase = PLoadBGM;
	    boolean bFull = false;
	    // bFull is true when the game has been bought or downloads are disabled; it picks the
	    // "file" list over the "trial" list.
	    if (((Avg) context).authentication.bought) {
		bFull = ((Avg) context).authentication.bought;
	    }
	    if (((Avg) context).settings.downloadDisabled) {
		bFull = true;
		((Avg) context).globaldata.environment
			.setDownloadedFiles(2);
	    } else {
		// Each listed file is checked in order, and the first missing one sets the stored count to
		// 0 and stops the scan. When all are present, the stored count is left unchanged.
		XmlResourceParser xmlResourceParser = context.getResources()
			.getXml(R.xml.xml_downloadfiles2);
		try {
		    for (int e = xmlResourceParser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xmlResourceParser
			    .next()) {
			if (e == XmlPullParser.START_TAG) {
			    if (xmlResourceParser.getName().equals(
				    bFull ? "file" : "trial")) {
				String fileNameString = xmlResourceParser
					.nextText();
				if (!((Avg) context).tstorage
					.checkFile(fileNameString)) {
				    // a listed file is missing, so mark the download as not done
				    ((Avg) context).globaldata.environment
					    .setDownloadedFiles(0);
				    break;
				}
			    }
			}
		    }
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		} finally {
		    xmlResourceParser.close();
		}
	    }
	    int nDownloadedFiles = ((Avg) context).globaldata.environment
		    .getDownloadedFiles();
	    // Full play needs a stored value of exactly 2, while trial play needs any non-zero value;
	    // for example, a full game with a stored 1 still starts a full download.
	    if (bFull) {
		if (nDownloadedFiles != 2) {
		    ((Avg) context).tDownloadFiles2.start(true);
		    phase = PCheckDownLoad;
		}
	    } else if (nDownloadedFiles == 0) {
		((Avg) context).tDownloadFiles2.start(false);
		phase = PCheckDownLoad;
	    }
	    checkDownLoad = true;
	}
	    break;
	// Waits until the download finishes. A result of 1 shows a dialog and idles at phase -1 until
	// its button or cancel sets PEnd; any other result goes on to the music.
	case PCheckDownLoad:
	    if (!((Avg) context).tDownloadFiles2.isBusy()) {
		if (((Avg) context).tDownloadFiles2.getResult() == 1) {
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
			    context);
		    alertDialogBuilder.setMessage("処理を中断しました\nゲームを終了します");
		    alertDialogBuilder.setPositiveButton("確認",
			    new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
					int which) {
				    phase = PEnd;
				}
			    });
		    alertDialogBuilder
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
				    phase = PEnd;
				}
			    });
		    alertDialogBuilder.setCancelable(true);
		    AlertDialog alertDialog = alertDialogBuilder.create();
		    alertDialog.show();
		    // idle until the dialog ends the game
		    phase = -1;
		} else {
		    phase = PLoadBGM;
		}
	    }
	    break;
	// The title music loops on the BGM channel, and the flag-chosen sound plays once on the SE
	// channel.
	case PLoadBGM:
	    ((Avg) context).tmediaplayer.play(TMediaPlayer.ChannelBGM, bgm,
		    true, TMediaPlayer.ChannelBGM);
	    if (((Avg) context).settings.TitleSeFlagNumUse) {
		((Avg) context).tmediaplayer.play(TMediaPlayer.ChannelSE, se2,
			false,
			TMediaPlayer.ChannelSE);
	    }
	    phase = PTick;
	    break;
	case PTick:
	    // ModeMemoryMode comes from start(ModeMemoryMode): it reopens the memory mode once, then
	    // falls back to normal.
	    if (mode == ModeMemoryMode) {
		mode = ModeNormal;
		((Avg) context).tmemorymode.show();
		phase = PTickMemoryMode;
		break;
	    }
	    if (mode == ModeStart1) {
		mode = ModeNormal;
	    }
	    // Back on the extra page returns to the main page; on the main page it closes the game.
	    if (tkey.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		if (page == 1) {
		    page = 0;
		    ((Avg) context).tcanvas.setWipe(1, null, 0);
		} else {
		    ((Avg) context).avgFinish();
		}
		break;
	    }
	    // keyAction returns -1 unless a tap releases a focused button, and -1 falls to default.
	    switch (keyAction(tkey)) {
	    // The title phase stays PTick because control moves to the game through setPhase; this
	    // case also sets a black background color, which MenuStart1 does not.
	    case MenuStart:
		((Avg) context).tmediaplayer.stop(TMediaPlayer.ChannelBGM, true);
		bg = null;
		tview.visible = false;
		((Avg) context).cleanScript();
		((Avg) context).tcanvas.loadBGColor(0xff000000);
		((Avg) context).tcanvas.setWipe(2, null, 0);
		((Avg) context).setPhase(Avg.PhaseNewGame);
		break;

	    // The load screen makes tick return early until it is hidden.
	    case MenuContinue:
		((Avg) context).tSaveLoad.showLoad(Avg.SaveSlotCount);
		break;

	    case MenuCGMode:
		((Avg) context).tcgmode.show();
		phase = PTickCGMode;
		break;

	    case MenuBGMMode:
		((Avg) context).tbgmmode.show();
		phase = PTickBGMMode;
		break;

	    case MenuMemoryMode:
		((Avg) context).tmemorymode.show();
		phase = PTickMemoryMode;
		break;

	    case MenuConfig:
		((Avg) context).tconfig.show();
		break;

	    case MenuSite:
		showPurchaseDialog();
		break;

	    case MenuEnd:
		((Avg) context).avgFinish();
		break;

	    // Changing the page swaps which buttons checkButton allows, so render and keyAction switch
	    // together.
	    case MenuExtra:
		page = 1;
		break;
	    case MenuReturn:
		page = 0;
		break;
	    case MenuStart1:
		((Avg) context).tmediaplayer.stop(TMediaPlayer.ChannelBGM, true);
		bg = null;
		tview.visible = false;
		((Avg) context).tcanvas.setWipe(2, null, 0);
		((Avg) context).cleanScript();
		((Avg) context).setPhase(Avg.PhaseNewGame);
		break;
	    // Start2, Start3 and Start4 load startupScript01, 02 and 03 and go straight to
	    // PhaseScript.
	    case MenuStart2:
		((Avg) context).tmediaplayer.stop(TMediaPlayer.ChannelBGM, true);
		bg = null;
		tview.visible = false;
		((Avg) context).tcanvas.setWipe(2, null, 0);
		((Avg) context).cleanScript();
		((Avg) context).tScript
			.loadScript(((Avg) context).settings.startupScript01);
		((Avg) context).setPhase(Avg.PhaseScript);
		break;
	    case MenuStart3:
		((Avg) context).tmediaplayer.stop(TMediaPlayer.ChannelBGM, true);
		bg = null;
		tview.visible = false;
		((Avg) context).tcanvas.setWipe(2, null, 0);
		((Avg) context).cleanScript();
		((Avg) context).tScript
			.loadScript(((Avg) context).settings.startupScript02);
		((Avg) context).setPhase(Avg.PhaseScript);
		// ModeStart1 makes the next start() keep the page, so the player returns to the extra page.
		mode = ModeStart1;
		break;
	    case MenuStart4:
		((Avg) context).tmediaplayer.stop(TMediaPlayer.ChannelBGM, true);
		bg = null;
		tview.visible = false;
		((Avg) context).tcanvas.setWipe(2, null, 0);
		((Avg) context).cleanScript();
		((Avg) context).tScript
			.loadScript(((Avg) context).settings.startupScript03);
		((Avg) context).setPhase(Avg.PhaseScript);
		mode = ModeStart1;
		break;
	    default:
		break;
	    }
	    break;

	// Leaving BGM mode goes back through PLoadBGM so the title music restarts. CG mode returns to
	// PTick directly and does not restart it.
	case PTickBGMMode:
	    if (!((Avg) context).tbgmmode.tick(tkey)) {
		phase = PLoadBGM;
		playVoice = false;
	    }
	    break;

	case PTickCGMode:
	    if (!((Avg) context).tcgmode.tick(tkey)) {
		phase = PTick;
	    }
	    break;
	// A memoryScriptFile set by the memory screen hands control to PhaseMemory; otherwise the
	// title music restarts.
	case PTickMemoryMode:
	    if (!((Avg) context).tmemorymode.tick(tkey)) {
		if (((Avg) context).memoryScriptFile != null) {
		    ((Avg) context).setPhase(Avg.PhaseMemory);
		    bg = null;
		    tview.visible = false;
		    playVoice = false;
		} else {
		    phase = PLoadBGM;
		    playVoice = false;
		}
	    }
	    break;
	case PEnd:
	    ((Avg) context).avgFinish();
	    break;
	default:
	    break;
	}
	// Clearing the back key after every pass makes one press act only once.
	if (tkey.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	    tkey.setKeyCode(0);
	}
    }

    /**
     * Touch handling: S_Down focuses the button pressed, S_Move or S_LongMove keep focus only while
     * both the down and current points are on the same button, S_Fling clears focus, and
     * S_SingleTap, S_DoubleTap or S_LongTap fire the focused button. Only the release path returns a menu index. Every other path returns -1.
     */
    private int keyAction(TKey tkey) {
	int nKeyStatus = tkey.getStatus();

	if (nKeyStatus == TKey.S_Down) {
	    TPoint tpoint = tkey.getDownPoint();
	    for (int i = 0; i < items.length; i++) {
		if (items[i] != null
			&& ((Avg) context).globaldata.flags
				.getTitleMenuFlag(i) && checkButton(i)) {
		    // The scan stops at the first hit, so where buttons overlap the lower index takes
		    // focus.
		    if (tpoint != null && items[i].checkPos(tpoint.x, tpoint.y)) {
			items[i].setFocused(true);
			break;
		    }
		}
	    }
	} else if (nKeyStatus == TKey.S_SingleTap || nKeyStatus == TKey.S_DoubleTap
		|| nKeyStatus == TKey.S_LongTap) {
	    // This local shadows the field. If several buttons are focused, the last one in index
	    // order wins, and every checked button loses focus.
	    int selected = -1;
	    for (int i = 0; i < items.length; i++) {
		if (items[i] != null
			&& ((Avg) context).globaldata.flags
				.getTitleMenuFlag(i) && checkButton(i)) {
		    if (items[i].getFocused()) {
			selected = i;
		    }
		    items[i].setFocused(false);
		}
	    }
	    // The tap is consumed so later readers of tkey do not act on it again.
	    tkey.clear();
	    tkey.clearKeyCode();
	    return selected;
	} else if (nKeyStatus == TKey.S_Move
		|| nKeyStatus == TKey.S_LongMove) {
	    TPoint tpoint = tkey.getDownPoint();
	    TPoint tpoint2 = tkey.getCurrentPoint();
	    for (int i = 0; i < items.length; i++) {
		if (items[i] != null
			&& ((Avg) context).globaldata.flags
				.getTitleMenuFlag(i) && checkButton(i)) {
		    // Focus holds only while both the down point and the current point are inside the same
		    // button; a missing point clears it.
		    if (tpoint != null && tpoint2 != null) {
			if (items[i].checkPos(tpoint.x, tpoint.y)
				&& items[i].checkPos(tpoint2.x, tpoint2.y)) {
			    items[i].setFocused(true);
			} else {
			    items[i].setFocused(false);
			}
		    } else {
			items[i].setFocused(false);
		    }
		}
	    }
	} else if (nKeyStatus == TKey.S_Fling) {
	    TPoint tpoint = tkey.getDownPoint();
	    for (int i = 0; i < items.length; i++) {
		if (items[i] != null
			&& ((Avg) context).globaldata.flags
				.getTitleMenuFlag(i) && checkButton(i)) {
		    if (tpoint != null && items[i].checkPos(tpoint.x, tpoint.y)) {
			// Touching a button under S_Fling consumes the key but selects nothing.
			tkey.clear();
			tkey.clearKeyCode();
		    }
		    items[i].setFocused(false);
		}
	    }
	}
	return -1;
    }

    /**
     * Page 0 hides the extra-page buttons and page 1 hides the main ones, so page 1 leaves CGMode,
     * BGMMode, MemoryMode, Start3, Start4 and Return. Any other page value allows all of them.
     */
    private boolean checkButton(int i) {
	if (page == 0) {
	    if (i == MenuCGMode || i == MenuBGMMode || i == MenuMemoryMode
		    || i == MenuStart3 || i == MenuStart4 || i == MenuReturn) {
		return false;
	    }
	} else if (page == 1) {
	    if (i == MenuStart || i == MenuContinue || i == MenuConfig
		    || i == MenuSite || i == MenuEnd || i == MenuExtra
		    || i == MenuStart1 || i == MenuStart2) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Draws the background (black when it is null), the trial logo only when not bought, then the
     * buttons, filtered by the same three tests keyAction uses.
     */
    public void render(final Canvas canvas) {
	if (!tview.visible)
	    return;

	if (bg != null) {
	    TF.DrawBitmap(canvas, bg, 0, 0);
	} else {
	    canvas.drawRGB(0, 0, 0);
	}

	if (tryal != null && !((Avg) context).authentication.bought) {
	    TF.DrawBitmap(canvas, tryal, ((Avg) context).settings.tryalLogoX,
		    ((Avg) context).settings.tryalLogoY);
	}

	for (int i = 0; i < items.length; i++) {
	    if (items[i] != null
		    && ((Avg) context).globaldata.flags.getTitleMenuFlag(i)
		    && checkButton(i)) {
		items[i].render(canvas);
	    }
	}
    }

    /**
     * The positive button opens the store URL and the neutral button opens the buy URL. If the buy
     * URL has no handler, an error dialog is shown, and closing or cancelling it reopens this
     * dialog. The negative button and cancel just dismiss it.
     */
    public void showPurchaseDialog() {
	AlertDialog.Builder purchase_dialog_builder = new AlertDialog.Builder(
		context);
	purchase_dialog_builder.setIcon(R.drawable.icon);
	purchase_dialog_builder.setTitle(((Avg) context)
		.getStoreDlgMessage(0));
	purchase_dialog_builder.setPositiveButton(((Avg) context)
		.getStoreDlgMessage(2),
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			try {
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				    .parse(((Avg) context).getStoreURL()));
			    // The new-task flag is set on the intent before the activity starts.
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    ((Avg) context).startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
		    }
		});
	purchase_dialog_builder.setNeutralButton(((Avg) context)
		.getStoreDlgMessage(3),
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			try {
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				    .parse(((Avg) context).getBuyURL()));
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    ((Avg) context).startActivity(intent);
			} catch (ActivityNotFoundException e) {
			    AlertDialog.Builder errorDialog = new AlertDialog.Builder(
				    context);
			    errorDialog.setIcon(R.drawable.icon);
			    errorDialog
				    .setMessage(R.string.store_execute_error_dialog_message);

			    errorDialog
				    .setPositiveButton(
					    R.string.store_execute_error_dialog_close,
					    new DialogInterface.OnClickListener() {
						public void onClick(
							DialogInterface dialog,
							int which) {
						    showPurchaseDialog();
						}
					    });
			    errorDialog
				    .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(
						final DialogInterface dialog) {
					    showPurchaseDialog();
					}
				    });
			    errorDialog.setCancelable(true);
			    AlertDialog errorDlg = errorDialog.create();
			    errorDlg.show();
			}
		    }
		});
	// 閉じる
	purchase_dialog_builder.setNegativeButton(
		R.string.purchase_dialog_close,
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {

		    }
		});
	purchase_dialog_builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    @Override
	    public void onCancel(DialogInterface dialog) {
	    }
	});
	purchase_dialog_builder.setCancelable(true);
	AlertDialog purchase_dialog = purchase_dialog_builder.create();
	purchase_dialog.show();
    }

    /**
     * Lets callers see ModeStart1, which Start3 and Start4 set so the next start keeps the page.
     */
    public int getMode() {
	return mode;
    }
}
