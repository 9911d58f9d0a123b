/*
 * Runs a line-based script, one tick at a time. loadScript fills lines and resets the position
 * held in localdata.scriptStatus. Each tick runs lines until one needs to wait, and the next tick
 * returns early until that wait is over or skipping is on. Choices and messages pause the script
 * through other components: TSelect jumps to the chosen label. When the counter passes the last
 * line, end() returns to the title.
 */
package net.torrario.avg.sinclient;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * スクリプトの実行。ストレージの UTF-8 テキスト（scr/*.txt）を 1 行ずつ実行する。
 * 空行と ';' で始まる行は飛ばし、'*' で始まる行はラベル、'@' で始まる行はコマンド、それ以外はメッセージ。
 * メッセージ、画面効果、@wait、@select で待つ。スキップ中は画面効果と @wait を待たない
 */
public class TScript {
	/** 1 回の tick で実行する行の上限（待ちの無いループで止まらないように） */
	private static final int MaxLinesPerTick = 1000;
	/** フラグの種類 */
	private static final int FlagGlobal = 0;
	private static final int FlagLocal = 1;

	private Context context;
	/**
	 * Never null. A failed load replaces it with an empty list rather than keeping the old script.
	 */
	private List<String> lines = new ArrayList<String>();
	/** 画面効果の終わりを待つ */
	private boolean waitWipe;
	/** @wait の終わる時刻 */
	private long waitUntil;
	/** 回想モードで再生中 */
	private boolean replay;

	public TScript(Context context) {
		this.context = context;
	}

	/**
	 * スクリプトを読み込み、先頭から実行できるようにする
	 *
	 * @return ファイルが無ければ false（空のスクリプトになり、実行するとタイトルに戻る）
	 */
	public boolean loadScript(String filename) {
		// On failure the status is left unchanged, but lines becomes empty, so the next tick finds
		// the counter at or past the end and calls end().
		List<String> text = ((Avg)context).tstorage.loadText(filename);
		if (text == null) {
			lines = new ArrayList<String>();
			return false;
		}
		lines = text;
		((Avg)context).localdata.scriptStatus.setName(filename);
		((Avg)context).localdata.scriptStatus.setCounter(0);
		waitWipe = false;
		waitUntil = 0;
		// Clears replay, so setReplay(true) must be called after loadScript, not before.
		replay = false;
		return true;
	}

	/**
	 * ラベルの次の行へ進む
	 *
	 * @param label ラベル名（先頭の '*' は有っても無くてもよい）
	 * @return ラベルが無ければ false（位置は変わらない）
	 */
	public boolean jump(String label) {
		// Both "start" and "*start" become "*start". Lines are compared after trimming, the first
		// match wins, and the counter is set past the label line itself.
		String name = "*" + (label.startsWith("*") ? label.substring(1) : label);
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).trim().equals(name)) {
				((Avg)context).localdata.scriptStatus.setCounter(i + 1);
				return true;
			}
		}
		return false;
	}

	/**
	 * 回想モードとして再生する（@end で回想モードに戻る）
	 */
	public void setReplay(boolean replay) {
		this.replay = replay;
	}

	/**
	 * 待ちになるまで実行する
	 */
	public void tick(TKey tkey) {
		Avg avg = (Avg)context;
		// skip is computed and nowait consumed on every tick, even when the tick then returns
		// without running anything.
		boolean skip = avg.isSkip() || avg.nowait;
		avg.nowait = false;
		// Nothing runs while choices are shown. TSelect hides itself and sets the counter to the
		// chosen label, and the next tick continues from there.
		if (avg.tSelect.getVisible()) {
			return;
		}
		// Waits for a wipe or an @wait only when not skipping. With skip on, both waits are
		// dropped below.
		if (!skip && ((waitWipe && avg.tcanvas.isWipe()) || SystemClock.uptimeMillis() < waitUntil)) {
			return;
		}
		waitWipe = false;
		waitUntil = 0;
		ScriptStatus status = avg.localdata.scriptStatus;
		for (int n = 0; n < MaxLinesPerTick; n++) {
			if (status.getCounter() >= lines.size()) {
				end();
				return;
			}
			String line = lines.get(status.getCounter()).trim();
			// The counter advances before execution, so a jump inside execute overrides it. A save
			// made while waiting stores the position one past the waiting line.
			status.setCounter(status.getCounter() + 1);
			if (!execute(line)) {
				return;
			}
		}
	}

	/**
	 * 1 行を実行する
	 *
	 * @return 続けて次の行を実行するなら true、待つなら false
	 */
	private boolean execute(String line) {
		Avg avg = (Avg)context;
		if (line.length() == 0 || line.startsWith(";") || line.startsWith("*")) {
			return true;
		}
		if (!line.startsWith("@")) {
			avg.tlog.add(line);
			avg.tMessage.meswin.setString(line);
			avg.tMessage.meswin.setKeyWait(true);
			avg.tMessage.startMessage(true);
			return false;
		}
		// Arguments are split on runs of spaces, so no argument, including choice text, can
		// contain a space.
		String[] args = line.substring(1).split(" +");
		String command = args[0];
		if (command.equals("bg") || command.equals("bgcolor")) {
			if (command.equals("bg")) {
				avg.tcanvas.loadBGImage(args[1]);
			} else {
				// Expects a 0x prefix, which is cut off. The value is parsed as long and cast, so
				// 0xff000000 becomes the int -16777216.
				avg.tcanvas.loadBGColor((int)Long.parseLong(args[1].substring(2), 16));
			}
			// When omitted, the wipe mode defaults to 1 and the time to 0.
			return wipe(args.length > 2 ? Integer.parseInt(args[2]) : 1, args.length > 3 ? Long.parseLong(args[3]) : 0, null);
		} else if (command.equals("cg")) {
			int id = Integer.parseInt(args[1]);
			avg.tcanvas.loadCGImage(id, args[2]);
			// The position is set only when both x and y are given.
			if (args.length > 4) {
				avg.tcanvas.setCGPos(id, Integer.parseInt(args[3]), Integer.parseInt(args[4]));
			}
		} else if (command.equals("cgclear")) {
			if (args.length > 1) {
				avg.tcanvas.clearCGImage(Integer.parseInt(args[1]));
			} else {
				avg.tcanvas.clearCGImage();
			}
		} else if (command.equals("move")) {
			int time = Integer.parseInt(args[4]);
			if (args[1].equals("bg")) {
				avg.tcanvas.setBGMove(Integer.parseInt(args[2]), Integer.parseInt(args[3]), time, false);
			} else {
				avg.tcanvas.setCGMove(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), time, false);
			}
		} else if (command.equals("zoom")) {
			// The zoom is a percentage: 150 becomes 1.5f.
			float zoom = Integer.parseInt(args[2]) / 100f;
			if (args[1].equals("bg")) {
				avg.tcanvas.setBGZoom(zoom, Integer.parseInt(args[3]), false);
			} else {
				avg.tcanvas.setCGZoom(Integer.parseInt(args[1]), zoom, Integer.parseInt(args[3]), false);
			}
		} else if (command.equals("alpha")) {
			if (args[1].equals("bg")) {
				avg.tcanvas.setBGAlpha(Integer.parseInt(args[2]), Integer.parseInt(args[3]), false);
			} else {
				avg.tcanvas.setCGAlpha(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), false);
			}
		} else if (command.equals("wipe")) {
			return wipe(Integer.parseInt(args[1]), args.length > 2 ? Long.parseLong(args[2]) : 0, args.length > 3 ? args[3] : null);
		} else if (command.equals("shake")) {
			avg.tcanvas.setWipeShake(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		} else if (command.equals("bgm")) {
			// The BGM name is kept in localdata so a loaded save can restart it.
			avg.localdata.script.setBgm(args[1]);
			avg.tmediaplayer.play(TMediaPlayer.ChannelBGM, args[1], true, TMediaPlayer.ChannelBGM);
		} else if (command.equals("bgmstop")) {
			avg.localdata.script.setBgm(null);
			avg.tmediaplayer.stop(TMediaPlayer.ChannelBGM, true);
		} else if (command.equals("se")) {
			avg.tmediaplayer.play(TMediaPlayer.ChannelSE, args[1], false, TMediaPlayer.ChannelSE);
		} else if (command.equals("voice")) {
			avg.localdata.script.setVoice(args[1]);
			avg.tmediaplayer.play(TMediaPlayer.ChannelVoice, args[1], false, TMediaPlayer.ChannelVoice);
		} else if (command.equals("face")) {
			avg.tMessage.meswin.setFaceWindow(args[1]);
		} else if (command.equals("mode")) {
			avg.tMessage.meswin.setMode(Integer.parseInt(args[1]));
		} else if (command.equals("font")) {
			avg.localdata.script.setFontSize(Integer.parseInt(args[1]));
		} else if (command.equals("flag")) {
			setFlag(getFlagParam(args[1], args[2]), Integer.parseInt(args[3]));
		} else if (command.equals("if")) {
			// Example: "@if l 2 1 label" jumps when local flag 2 equals 1. If the label is
			// missing, execution simply continues with the next line.
			if (getFlag(getFlagParam(args[1], args[2])) == Integer.parseInt(args[3])) {
				jump(args[4]);
			}
		} else if (command.equals("select")) {
			// Arguments come in label/text pairs, and an odd trailing argument is ignored.
			// "@select a Yes b No" gives two choices.
			int count = (args.length - 1) / 2;
			String[] labels = new String[count];
			String[] texts = new String[count];
			for (int i = 0; i < count; i++) {
				labels[i] = args[1 + i * 2];
				texts[i] = args[2 + i * 2];
			}
			avg.tSelect.show(labels, texts);
			return false;
		} else if (command.equals("goto")) {
			jump(args[1]);
		} else if (command.equals("wait")) {
			// Uses uptimeMillis, so the wait is measured from the moment this line runs.
			waitUntil = SystemClock.uptimeMillis() + Long.parseLong(args[1]);
			return false;
		} else if (command.equals("end")) {
			end();
			return false;
		}
		// Commands not listed here, and the non-waiting ones above, fall through and the next line
		// runs at once.
		return true;
	}

	/**
	 * 画面効果を始め、その終わりを待つ
	 */
	private boolean wipe(int mode, long time, String mask) {
		((Avg)context).tcanvas.setWipe(mode, mask, time);
		waitWipe = true;
		return false;
	}

	/**
	 * フラグの指定（g は グローバル、l はローカル、と番号）
	 */
	private FlagParam getFlagParam(String type, String index) {
		FlagParam flag = new FlagParam();
		// Any type other than "g" is treated as local.
		flag.type = type.equals("g") ? FlagGlobal : FlagLocal;
		flag.index = Integer.parseInt(index);
		return flag;
	}

	private int getFlag(FlagParam flag) {
		if (flag.type == FlagGlobal) {
			return ((Avg)context).globaldata.flags.getGlobalFlag(flag.index);
		}
		return ((Avg)context).localdata.flags.getLocalFlag(flag.index);
	}

	private void setFlag(FlagParam flag, int value) {
		if (flag.type == FlagGlobal) {
			((Avg)context).globaldata.flags.setGlobalFlag(flag.index, value);
			((Avg)context).tstorage.saveGlobalData();
		} else {
			((Avg)context).localdata.flags.setLocalFlag(flag.index, value);
		}
	}

	/**
	 * スクリプトを終えてタイトルに戻る。回想モードの再生なら回想モードに戻る
	 */
	public void end() {
		Avg avg = (Avg)context;
		avg.cleanScript();
		avg.setPhase(Avg.PhaseTitle);
		// The replay flag decides which title mode starts, and is then cleared so the next script
		// ends normally.
		avg.ttitlemenu.start(replay ? TTitleMenu.ModeMemoryMode : TTitleMenu.ModeNormal);
		replay = false;
	}
}
