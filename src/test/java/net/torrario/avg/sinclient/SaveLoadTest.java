/*
 * Saves a running game into the second slot through the options menu, restarts the activity, and
 * loads the game from the title's Continue list. It then checks that the background, character,
 * message, and music are restored. A second test checks two cases: an empty slot loads nothing,
 * and a slot whose script has been deleted returns to the title. saveInSlot2 finishes its Player,
 * so the Player created afterwards starts only from stored data.
 */
package net.torrario.avg.sinclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * プレイ中のセーブと、タイトルの Continue からのロード
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class SaveLoadTest {
	/** メッセージ 1 行目の白い画素 */
	int text(Player p) {
		return p.count(44, 356, 760, 384, ScriptTest.White);
	}

	/** 2 番目のスロットにセーブしてから終了する */
	Player saveInSlot2() throws Exception {
		Player p = new Player(true);
		p.play("@bgcolor 0xff00ff00", "@bgm bgm/bgm01.snd", "@cg 0 00,1,A,smile 0 -360", "@wipe 1", "first", "second message", "@end");
		p.frames(20);
		// Advances from "first" to "second message" so the save happens in the middle of the
		// script.
		p.tap(400, 100);
		p.frames(30);
		shadowOf(p.avg).clickMenuItem(Avg.MenuSave);
		ListView slots = p.find(p.avg.getWindow().getDecorView(), ListView.class);
		// Position 1 is the slot labelled No.2, and its thumbnail is stored as save01.jpg.
		slots.performItemClick(null, 1, 1);
		p.frames(2);
		assertTrue(p.avg.tstorage.checkFile("save/save01.jpg"));
		TextView time = p.find(slots.getAdapter().getView(1, null, slots), TextView.class);
		// The label is the slot number, two spaces, then a year/month/day hour:minute timestamp.
		assertTrue(time.getText().toString().matches("No\\.2  \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		p.back();
		assertFalse(p.avg.tSaveLoad.getVisible());
		p.avg.avgFinish();
		return p;
	}

	/** タイトルの Continue でロード画面を開く */
	ListView openContinue(Player p) {
		p.frames(20);
		// (570, 210) is the title's Continue button, which opens the same save/load list.
		p.tap(570, 210);
		assertTrue(p.avg.tSaveLoad.getVisible());
		return p.find(p.avg.getWindow().getDecorView(), ListView.class);
	}

	@Test
	public void savedGameContinuesFromTitleAfterRestart() throws Exception {
		saveInSlot2();
		Player p = new Player(true);
		openContinue(p).performItemClick(null, 1, 1);
		// Forty frames let the load and its screen transition finish before pixels are read.
		p.frames(40);
		assertFalse(p.avg.tSaveLoad.getVisible());
		assertEquals(0xff00ff00, p.pixel(10, 10));
		assertEquals(ScriptTest.Dress, p.pixel(260, 200));
		assertTrue(text(p) > 0);
		assertTrue(p.playing("bgm/bgm01.snd"));
		// One tap past the restored message reaches @end, which brings back the title button
		// colour.
		p.tap(400, 100);
		p.frames(20);
		assertEquals(TitleTest.Plain, p.pixel(570, 50));
	}

	@Test
	public void emptySlotLoadsNothingAndMissingScriptReturnsToTitle() throws Exception {
		saveInSlot2();
		Player p = new Player(true);
		ListView slots = openContinue(p);
		// The first slot was never saved, so choosing it leaves the load screen open.
		slots.performItemClick(null, 0, 0);
		p.frames(3);
		assertTrue(p.avg.tSaveLoad.getVisible());
		// Deletes the script the save refers to, so the following load must fall back to the
		// title.
		p.avg.tstorage.getFile("scr/test.txt").delete();
		slots.performItemClick(null, 1, 1);
		p.frames(20);
		assertFalse(p.avg.tSaveLoad.getVisible());
		assertEquals(TitleTest.Plain, p.pixel(570, 50));
	}
}
