/*
 * Covers the modes reached from the title's Extra page: the CG gallery, scene replay, and
 * settings. The gallery and replay tests first run a one-line script that sets a global flag and
 * ends, then tap fixed canvas points to open a list. The settings test checks that changes survive
 * a restart and change how a later script's text and transitions are shown.
 */
package net.torrario.avg.sinclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * CG モード、回想モード、設定
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class ExtrasTest {
	/**
	 * Exact colours compared with screen pixels: the tile shown for a locked picture and the stub
	 * background picture.
	 */
	static final int NoImage = 0xff7f8c8d;
	static final int Bg02 = 0xff8b5a2b;

	/** スクリプトでグローバルフラグを立ててタイトルに戻り、Extra のページでボタンを押す */
	ListView open(Player p, String flag, int y) throws Exception {
		// @end returns to the title, and the 20 frames let it appear before tapping.
		p.play(flag, "@end");
		p.frames(20);
		// The first tap opens the Extra page; the second picks the mode whose button is at height
		// y.
		p.tap(570, 370);
		p.tap(570, y);
		return p.find(p.avg.getWindow().getDecorView(), ListView.class);
	}

	@Test
	public void galleryOpensUnlockedPictureFullScreen() throws Exception {
		Player p = new Player(true);
		// Flag 1 set to 1 unlocks the first picture only, so the thumbnail strip shows both the
		// picture and a locked tile.
		ListView list = open(p, "@flag g 1 1", 110);
		p.frames(3);
		assertTrue(p.count(0, 0, 120, 420, Bg02) > 0);
		assertTrue(p.count(0, 0, 120, 420, NoImage) > 0);
		list.performItemClick(null, 1, 1);
		p.frames(2);
		// Item 1 is still locked, so selecting it must not show the picture full screen.
		assertFalse(p.pixel(400, 240) == Bg02);
		list.performItemClick(null, 0, 0);
		p.frames(2);
		assertEquals(Bg02, p.pixel(400, 240));
		// Tapping the full-screen picture closes it and returns to the list.
		p.tap(400, 240);
		assertFalse(p.pixel(400, 240) == Bg02);
		p.back();
		assertFalse(p.avg.tcgmode.getVisible());
		assertFalse(p.avg.isFinishing());
	}

	@Test
	public void sceneReplaysFromItsLabelThenReturnsToList() throws Exception {
		Player p = new Player(true);
		// Global flag 2 set to 1 unlocks a scene for the replay list.
		ListView list = open(p, "@flag g 2 1", 215);
		list.performItemClick(null, 0, 0);
		p.frames(3);
		assertTrue(p.avg.tmemorymode.getVisible());
		list.performItemClick(null, 1, 1);
		p.until(() -> p.avg.tMessage.meswin.getVisible());
		assertFalse(p.avg.tmemorymode.getVisible());
		// Local flag 0 holding 1 shows that the replay ran the scene's script from its label.
		assertEquals(1, p.avg.localdata.flags.getLocalFlag(0));
		// Taps through the replayed scene, at most ten times with 30 frames each, until it ends
		// and the list reappears.
		for (int i = 0; i < 10 && !p.avg.tmemorymode.getVisible(); i++) {
			p.tap(400, 100);
			p.frames(30);
		}
		assertTrue(p.avg.tmemorymode.getVisible());
	}

	@Test
	public void configChangesLastAcrossStartsAndTakeEffect() throws Exception {
		Player p = new Player(true);
		p.frames(20);
		p.tap(570, 265);
		ListView list = p.find(p.avg.getWindow().getDecorView(), ListView.class);
		// These two changes are later read back after a restart as message speed 2 and effects
		// turned off.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 2);
		p.back();
		assertFalse(p.avg.tconfig.getVisible());
		assertFalse(p.avg.isFinishing());
		p.avg.avgFinish();

		Player q = new Player(true);
		assertEquals(2, q.avg.globaldata.environment.getMessageSpeed());
		assertFalse(q.avg.globaldata.environment.getEffectMode());
		q.play("@bgcolor 0xff000000", "@bgcolor 0xff0000ff 11", "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "@end");
		// When text first appears the background is already blue, so the timed transition was
		// skipped. The white count stays the same over 30 more frames, so the whole line was drawn
		// at once.
		q.until(() -> q.count(44, 356, 760, 384, ScriptTest.White) > 0);
		int shown = q.count(44, 356, 760, 384, ScriptTest.White);
		assertEquals(0xff0000ff, q.pixel(790, 200));
		q.frames(30);
		assertEquals(shown, q.count(44, 356, 760, 384, ScriptTest.White));
	}
}
