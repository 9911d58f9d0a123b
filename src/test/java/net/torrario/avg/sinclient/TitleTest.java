/*
 * Checks the title screen: its size against the 800x480 canvas, the trial logo, touch handling and
 * button focus, and the Extra page with the back key. It also covers title music chosen by a
 * global flag, the Site purchase dialog with its store link, the BGM mode list, and how ExTextView
 * turns message codes into text and glyphs. Buttons are reached by tapping fixed canvas points and
 * checked by the exact colours below.
 */
package net.torrario.avg.sinclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * タイトル画面：起動、メニュー、Site、BGM モード、ExTextView
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class TitleTest {
	/** ボタンの色（通常、フォーカス）と背景、体験版ロゴ */
	static final int Plain = 0xff1f3a93;
	static final int Focused = 0xfff39c12;
	static final int Background = 0xff2e6b5e;
	static final int Trial = 0xffc0392b;

	@Test
	public void startsWithTitleFittedToCanvas() throws Exception {
		Player p = new Player(true);
		p.frames(20);
		// The surface matches the width and height set by the test qualifiers.
		assertEquals(800, p.avg.tScreenStatus.surfaceWidth);
		assertEquals(480, p.avg.tScreenStatus.surfaceHeight);
		assertEquals(Background, p.pixel(300, 300));
		assertEquals(Plain, p.pixel(570, 50));
		assertEquals(Trial, p.pixel(30, 30));
		assertTrue(p.playing("bgm/title.snd"));
		assertTrue(p.playing("se/title0.snd"));
	}

	@Test
	public void boughtHidesTrialLogo() throws Exception {
		// The first-start download is not seeded, but bought together with downloads disabled lets
		// the game start without fetching and record download state 2.
		Player p = new Player(false);
		p.avg.authentication.bought = true;
		p.avg.settings.downloadDisabled = true;
		p.frames(20);
		// Once bought, the logo corner shows only the background.
		assertEquals(Background, p.pixel(30, 30));
		assertEquals(2, p.avg.globaldata.environment.getDownloadedFiles());
	}

	@Test
	public void buttonFocusesOnTouchAndFiresOnRelease() throws Exception {
		Player p = new Player(true);
		p.frames(20);
		// ダブルタップは最後に離したときも S_DoubleTap のまま
		long t = SystemClock.uptimeMillis();
		// Event times are t, t+50, t+100 and t+150, and down times are t, t, t+100 and t+100, so
		// each release belongs to its own press: two taps 100 ms apart at one point.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			p.avg.dispatchTouchEvent(MotionEvent.obtain(t + i / 2 * 100, t + i * 50, actions[i], 300, 200, 0));
		}
		// After the last release the key status is still double tap rather than being reset.
		assertEquals(TKey.S_DoubleTap, p.avg.tkey.getStatus());
		p.frames(3);
		p.touch(MotionEvent.ACTION_DOWN, 570, 370);
		p.frames(3);
		// Pressing a button only focuses it; nothing fires until release.
		assertEquals(Focused, p.pixel(570, 370));
		// The release fires Extra, and the page changes, so the same point shows background.
		p.touch(MotionEvent.ACTION_UP, 570, 370);
		p.frames(3);
		// Extra: 2 ページ目には同じ位置にボタンが無い（Return は End と同じ位置）
		assertEquals(Background, p.pixel(570, 370));
		// On the Extra page this point is Return, which goes back to the first page; there the
		// same point is End, which finishes.
		p.tap(570, 420);
		assertFalse(p.avg.isFinishing());
		p.tap(570, 420);
		assertTrue(p.avg.isFinishing());
	}

	@Test
	public void backKeyLeavesExtraPageThenEnds() throws Exception {
		Player p = new Player(true);
		p.frames(20);
		// The first back leaves the Extra page; the second, from the first page, ends the game.
		p.tap(570, 370);
		p.back();
		assertFalse(p.avg.isFinishing());
		p.back();
		assertTrue(p.avg.isFinishing());
	}

	@Test
	public void titleMusicChosenByGlobalFlag() throws Exception {
		Player first = new Player(true);
		// The flag is saved to global data and read by the next start, which picks bgm01 instead
		// of the normal title track.
		first.avg.globaldata.flags.setGlobalFlag(0, 1);
		first.avg.tstorage.saveGlobalData();
		first.avg.avgFinish();
		Player p = new Player(true);
		p.frames(20);
		assertTrue(p.playing("bgm/bgm01.snd"));
		assertFalse(p.playing("bgm/title.snd"));
	}

	@Test
	public void siteOpensPurchaseDialogAndStoreLinks() throws Exception {
		Player p = new Player(true);
		p.frames(20);
		// (570, 320) is the Site button that opens the purchase dialog.
		p.tap(570, 320);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("製品版のご案内", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		p.frames(1);
		// The positive button must have started a VIEW intent for the store URL.
		Intent intent = shadowOf(p.avg).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(p.avg.settings.storeURL), intent.getData());

		// 購入リンクを開けるものが無ければエラー、閉じると購入ダイアログに戻る
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		p.tap(570, 320);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		p.frames(1);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ストアを開けませんでした。", shadowOf(error).getMessage().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		p.frames(1);
		assertEquals("製品版のご案内", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void bgmModeListsPlaysAndCloses() throws Exception {
		Player p = new Player(true);
		p.frames(20);
		p.tap(570, 370);
		p.tap(570, 160);
		p.frames(15);
		assertTrue(p.avg.tbgmmode.getVisibility());
		ListView list = p.find(p.avg.getWindow().getDecorView(), ListView.class);
		// The list holds three tracks.
		assertEquals(3, list.getCount());
		list.performItemClick(null, 1, 1);
		p.frames(3);
		assertTrue(p.playing("bgm/bgm01.snd"));
		p.back();
		p.frames(15);
		assertFalse(p.avg.tbgmmode.getVisibility());
		// Closing BGM mode brings back the title music.
		assertTrue(p.playing("bgm/title.snd"));
	}

	@Test
	public void exTextViewTurnsCodesIntoTextAndGlyphs() throws Exception {
		Player p = new Player(true);
		ExTextView view = new ExTextView(p.avg);
		// Trace: the \c code is removed and only colours the following text, … becomes one
		// object-replacement character carrying the only ImageSpan, \n becomes a newline, \w3
		// leaves no text, and \h becomes a heart.
		view.setExText("あ\\c0xffff0000い…\\nう\\w3\\h");
		Spanned text = (Spanned)view.getText();
		assertEquals("あい\ufffc\nう\u2665", text.toString());
		assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
	}
}
