/*
 * Exercises the script interpreter through Player.play: each test writes a short script and starts
 * it as a new game from the title. Results are checked by exact pixel colours, local and global
 * flags, which sounds are playing, and whether the message, select and mode layers are visible.
 * Commands start with @, labels with *, and other lines are messages that may carry a name prefix
 * or backslash codes. Pixel positions assume the 800x480 landscape qualifiers and the stub images
 * in storage.
 */
package net.torrario.avg.sinclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * スクリプト：Start で始まるゲームのメッセージ、画像、画面効果、選択肢、フラグとラベル
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class ScriptTest {
	static final int White = Color.WHITE;
	/** 名前欄、待ち記号の 1 コマ目、顔、キャラクターの服 */
	static final int Plate = 0xffb07820;
	static final int Face = 0xfff5cba7;
	static final int Dress = 0xffe8b4c8;

	/** メッセージ 1 行目の白い画素 */
	int text(Player p) {
		// The band of the first message line; its white count grows as the text is typed out frame
		// by frame.
		return p.count(44, 356, 760, 384, White);
	}

	@Test
	public void newGameTypesMessagesTapCompletesThenAdvances() throws Exception {
		Player p = new Player(true);
		p.play("【Name】ABCDEFGHIJKLMNOPQRSTUVWXYZ", "second", "@end");
		p.until(() -> text(p) > 0);
		// Captured while typing is still under way, so later counts can be compared against it.
		int partial = text(p);
		// The 【Name】 prefix shows the name plate above the window.
		assertEquals(Plate, p.pixel(40, 320));
		// The wait marker is not yet in its completed colour while the text is still typing.
		assertNotEquals(255, Color.blue(p.pixel(752, 452)));
		p.frames(3);
		assertTrue(text(p) > partial);
		// The first tap completes the typing at once, so 40 more frames add no pixels.
		p.tap(400, 100);
		int full = text(p);
		p.frames(40);
		assertEquals(full, text(p));
		assertEquals(255, Color.blue(p.pixel(752, 452)));
		// These taps advance to "second" and then complete it. That line has no name prefix and is
		// shorter than the alphabet, so the plate goes and the white count drops.
		p.tap(400, 100);
		p.tap(400, 100);
		assertNotEquals(Plate, p.pixel(40, 320));
		assertTrue(text(p) < full);
		// This tap passes @end, which returns to the title.
		p.tap(400, 100);
		p.frames(20);
		assertEquals(TitleTest.Plain, p.pixel(570, 50));
	}

	@Test
	public void messageCodesGlyphsFaceFontAndNovelMode() throws Exception {
		Player p = new Player(true);
		p.play("@face face/face01.img", "\\c0xffff0000RED\\c0xffffffff…", "@face clear", "@font 40", "BIG", "@font 0", "@mode 1", "novel", "@end");
		p.frames(30);
		// The \c codes draw RED in red and then reset to white; the … is drawn as a glyph in its
		// own colour rather than as white text.
		assertTrue(p.count(44, 356, 200, 384, 0xffff0000) > 0);
		assertTrue(p.count(44, 356, 300, 384, 0xfff1c40f) > 0);
		// The @face picture is drawn at the left of the window.
		assertEquals(Face, p.pixel(30, 210));
		p.tap(400, 100);
		p.frames(30);
		assertNotEquals(Face, p.pixel(30, 210));
		// @font 40 makes the line tall enough to reach rows below the normal first-line band.
		assertTrue(p.count(44, 386, 200, 396, White) > 0);
		p.tap(400, 100);
		p.frames(30);
		// @mode 1 puts text at the top of the screen and leaves the bottom window empty.
		assertTrue(p.count(60, 40, 300, 66, White) > 0);
		assertEquals(0, text(p));
	}

	@Test
	public void voiceCutHiddenWindowAutoAndSkip() throws Exception {
		Player p = new Player(true);
		p.play("@voice voice/v001.snd", "voiced", "after", "@select a A b B", "*a", "@end");
		// The voice starts together with its message.
		assertTrue(p.playing("voice/v001.snd"));
		p.tap(400, 100);
		// Advancing past the voiced message stops its voice.
		p.tap(400, 100);
		assertFalse(p.playing("voice/v001.snd"));
		p.frames(20);
		int full = text(p);

		// 二本指のタップで隠し、次のタップで出す（メッセージは進まない）
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = coords[0].y = 100;
		coords[1].x = coords[1].y = 200;
		p.touch(MotionEvent.ACTION_DOWN, 100, 100);
		// Shifting 1 by 8 puts pointer index 1 into the action's index bits, so this is the second
		// finger going down; both pointers are passed with their ids and positions.
		p.avg.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		p.avg.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_UP | 1 << 8, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		p.touch(MotionEvent.ACTION_UP, 100, 100);
		p.frames(3);
		// The two-finger tap hides the window without advancing the message.
		assertTrue(p.avg.isMesOffFlag());
		assertEquals(0, text(p));
		// The next tap only shows the window again, so the message is unchanged.
		p.tap(400, 100);
		assertFalse(p.avg.isMesOffFlag());
		assertEquals(full, text(p));

		// Auto mode keeps advancing until the choice appears; choosing Skip then turns Auto off.
		shadowOf(p.avg).clickMenuItem(Avg.MenuAuto);
		p.until(() -> p.avg.tSelect.getVisible());
		shadowOf(p.avg).clickMenuItem(Avg.MenuSkip);
		assertFalse(p.avg.isAuto());
		assertTrue(p.avg.getSkipFlag());
		p.frames(3);
		// The bottom-right corner must take this colour once skip is on.
		assertEquals(0xffd35400, p.pixel(795, 475));
	}

	@Test
	public void pictureLayersComposedCharactersAndTimedAnimation() throws Exception {
		Player p = new Player(true);
		// 服の下 40 行が透明なキャラクター
		Bitmap dress = Bitmap.createBitmap(300, 440, Bitmap.Config.ARGB_8888);
		// Replaces the trial character image with a solid PNG so its pixels can be checked by
		// exact colour.
		dress.eraseColor(Dress);
		try (FileOutputStream out = new FileOutputStream(p.avg.tstorage.getFile("chr/chr00_2.img"))) {
			dress.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Layer 0 is drawn at x 0 and layer 1, a sepia version, at x 300. The lines after "shown"
		// queue a move, a fade, a wait and a zoom.
		p.play("@bgcolor 0xff00ff00", "@cg 0 00,1,A,smile 0 -360", "@cg 1 00,1,A,smile,セピア化 300 -360", "@wipe 1",
				"shown", "@move 0 -300 -360 300", "@alpha 1 0 300", "@wait 400", "@zoom 0 200 0", "moved", "@end");
		p.frames(5);
		assertEquals(0xff00ff00, p.pixel(10, 10));
		assertEquals(Dress, p.pixel(260, 200));
		assertEquals(0xfffff3b0, p.pixel(400, 120));
		int sepia = p.pixel(600, 200);
		// A sepia tone has red above green above blue and differs from the original dress colour.
		assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia) && sepia != Dress);
		// セピアでも透明なところは下が見え、予約した移動はアニメ開始まで今の位置に留まる
		assertEquals(0xff00ff00, p.pixel(790, 460));
		// Calls setCGMove with true and then a wipe directly; two frames later the sepia pixel has
		// not moved.
		p.avg.tcanvas.setCGMove(1, 300, -360, 300, true);
		p.avg.tcanvas.setWipe(1, null, 0);
		p.frames(2);
		assertEquals(sepia, p.pixel(600, 200));
		// The taps pass "shown" and run the queued animations. Layer 0 then covers x 100 and x
		// 350, and green shows at x 600 because @alpha faded layer 1 out.
		p.tap(400, 100);
		p.tap(400, 100);
		p.frames(20);
		assertEquals(Dress, p.pixel(100, 200));
		assertEquals(Dress, p.pixel(350, 200));
		assertEquals(0xff00ff00, p.pixel(600, 200));
	}

	@Test
	public void transitionsRunOverFramesAndAreInstantWhenSkipping() throws Exception {
		Player p = new Player(true);
		p.play("@bgcolor 0xff000000", "@bgcolor 0xffffffff 11", "@bgcolor 0xff0000ff 19", "x", "@bgcolor 0xffff0000 11", "@select a A", "*a", "@end");
		// Transition 11 changes the left edge before the right, so the far right is still black
		// when the left has turned white.
		p.until(() -> p.pixel(2, 200) == White);
		assertEquals(0xff000000, p.pixel(790, 200));
		p.until(() -> p.pixel(400, 240) == 0xff0000ff);
		// With skip on, the script runs to the choice, and the red background from transition 11
		// is fully in place within ten frames.
		shadowOf(p.avg).clickMenuItem(Avg.MenuSkip);
		p.frames(10);
		assertEquals(0xffff0000, p.pixel(790, 200));
	}

	@Test
	public void choiceLeadsToItsLabel() throws Exception {
		Player p = new Player(true);
		// Tapping at height 270 picks Beta, so execution jumps to *b and sets local flag 0 to 2.
		p.play("@select a Alpha b Beta", "*a", "@flag l 0 1", "A", "@end", "*b", "@flag l 0 2", "B", "@end");
		p.frames(3);
		assertTrue(p.avg.tSelect.getVisible());
		// The choice box colour is checked inside the first choice's area.
		assertEquals(0xff2c3e50, p.pixel(170, 260));
		p.tap(400, 270);
		assertFalse(p.avg.tSelect.getVisible());
		assertEquals(2, p.avg.localdata.flags.getLocalFlag(0));
	}

	@Test
	public void labelsAndFlagsGoWhereTheyShould() throws Exception {
		Player p = new Player(true);
		// Trace: @goto skip passes over the 99. The jump to the missing label nowhere is passed
		// over, so flag 1 becomes 5. The first @if matches and skips setting flag 2. The second
		// @if does not match, so global flag 3 becomes 7 before the message stops execution.
		p.play("@goto skip", "@flag l 0 99", "*skip", "@goto nowhere", "@flag l 1 5", "@if l 1 5 yes", "@flag l 2 9",
				"*yes", "@if l 1 4 no", "@flag g 3 7", "message", "@end", "*no", "@flag g 3 8");
		p.frames(3);
		assertEquals(0, p.avg.localdata.flags.getLocalFlag(0));
		assertEquals(5, p.avg.localdata.flags.getLocalFlag(1));
		assertEquals(0, p.avg.localdata.flags.getLocalFlag(2));
		assertEquals(7, p.avg.globaldata.flags.getGlobalFlag(3));
		p.tap(400, 100);
		p.tap(400, 100);
		p.frames(5);
		// Once @end is passed the local flags are cleared, so flag 1 reads 0 again.
		assertEquals(0, p.avg.localdata.flags.getLocalFlag(1));
		p.avg.avgFinish();
		// The global flag was stored and is read back by a newly started activity.
		assertEquals(7, new Player(true).avg.globaldata.flags.getGlobalFlag(3));
	}

	@Test
	public void missingScriptReturnsToTitle() throws Exception {
		Player p = new Player(true);
		// The first run ends at @end, so *left and "old script" are never reached but remain the
		// current script.
		p.play("after the end", "@end", "*left", "old script");
		p.tap(400, 100);
		p.tap(400, 100);
		// Starting with a missing script file must return to the title rather than resume the old
		// script.
		p.avg.settings.startupScript = "scr/none.txt";
		p.frames(20);
		p.tap(570, 60);
		p.frames(20);
		assertEquals(TitleTest.Plain, p.pixel(570, 50));
		assertFalse(p.avg.tMessage.meswin.getVisible());
		// Start 2 の ep のスクリプトが無いときも、前のスクリプトの続きではなくタイトルに戻る
		p.avg.settings.startupScript01 = "scr/none.txt";
		p.tap(570, 160);
		p.frames(20);
		assertEquals(TitleTest.Plain, p.pixel(570, 50));
		assertFalse(p.avg.tMessage.meswin.getVisible());
	}
}
