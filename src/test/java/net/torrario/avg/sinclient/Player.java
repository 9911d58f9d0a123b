/*
 * Starts the Avg activity through Robolectric and drives it as a user would. It advances the main
 * looper in 33 ms frames, sends touches and back-key presses, and reads the decor view back as a
 * bitmap for pixel checks. Every MediaPlayer the app creates is recorded, so playing can tell
 * whether a storage file is currently sounding. Both MediaPlayer hooks are static and installed
 * before the activity is built. A new Player therefore replaces the listener, and from then on
 * only its own list grows.
 */
package net.torrario.avg.sinclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * テストの補助：プレイヤーと同じように Avg を起動し、フレームを進め、触り、キーを押す
 */
class Player {
	/** 体験版の一覧（xml_downloadfiles2 の trial） */
	static final String[] TrialFiles = { "scr/start.txt", "scr/ex1.txt", "bgm/title.snd", "bgm/bgm01.snd", "se/title0.snd", "se/se01.snd",
			"voice/v001.snd", "bg/bg01.img", "bg/bg02.img", "chr/chr00_2.img", "chr/chr00_4.img", "face/face01.img" };

	final Avg avg;
	/**
	 * Filled by the create listener; players are never removed, so stopped ones stay and are
	 * filtered out by isPlaying.
	 */
	final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	/**
	 * @param downloaded true は体験版のファイルを取得済みにしてから始める
	 */
	Player(boolean downloaded) throws IOException {
		// Every data source reports a 60000 ms duration and no preparation delay, so playback
		// starts at once and is still running when tests look.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		avg = Robolectric.buildActivity(Avg.class).setup().get();
		if (downloaded) {
			for (String name : TrialFiles) {
				put(name);
			}
			// Marks the first-start download as done so the game does not try to fetch the files
			// just copied in.
			avg.globaldata.environment.setDownloadedFiles(1);
		}
	}

	/** stubs/server のファイルをストレージに置く */
	void put(String name) throws IOException {
		File file = avg.tstorage.getFile(name);
		// The storage subfolder such as bgm may not exist yet on a fresh start.
		file.getParentFile().mkdirs();
		Files.copy(new File("stubs/server", name).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** n フレーム進める（通信中はワーカーを待つ） */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			// idleFor advances the looper clock by one 33 ms frame and runs every task due within
			// it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
			// Downloads run on worker threads outside the looper, so a short real sleep gives them
			// time to progress between frames.
			if (avg.tDownloadFiles2.isBusy() || avg.tHttp.isBusy()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/** cond が成り立つまでフレームを進める（10 秒まで） */
	void until(BooleanSupplier cond) {
		// The limit is real time, not looper time, because download threads run on the real clock.
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
			frames(1);
		}
		// Checking once more after the loop turns a timeout into an assertion failure.
		assertTrue(cond.getAsBoolean());
	}

	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		avg.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** キャンバス座標 (x, y) を短く触って離す */
	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// The frames between press and release let the app react to the press, such as focusing a
		// button, before the release fires it.
		frames(2);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(3);
	}

	void back() {
		avg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frames(3);
	}

	/** 画面に描かれているもの */
	Bitmap screen() {
		View view = avg.getWindow().getDecorView();
		// The bitmap takes the decor view's size, so pixel and count use that view's pixel
		// coordinates.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** 画面に描かれた (x, y) の色 */
	int pixel(int x, int y) {
		return screen().getPixel(x, y);
	}

	/** 画面の矩形 (x0, y0)-(x1, y1) で色が color の画素の数 */
	int count(int x0, int y0, int x1, int y1, int color) {
		Bitmap bitmap = screen();
		int n = 0;
		// The rectangle excludes x1 and y1, so (44, 356)-(760, 384) covers 716 by 28, that is
		// 20048 pixels.
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				if (bitmap.getPixel(x, y) == color) {
					n++;
				}
			}
		}
		return n;
	}

	/** スクリプトを scr/test.txt に書き、新しいゲームとして始める */
	void play(String... lines) throws IOException {
		File file = avg.tstorage.getFile("scr/test.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), String.join("\n", lines).getBytes("UTF-8"));
		// Set before tapping the title's start button at (570, 60), which begins a new game with
		// this script.
		avg.settings.startupScript = "scr/test.txt";
		frames(20);
		tap(570, 60);
	}

	/** root 以下で最初に見つかる type のビュー */
	<T> T find(View root, Class<T> type) {
		// Depth-first search that checks a node before its children, so root itself wins when it
		// matches.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++) {
				T view = find(((ViewGroup)root).getChildAt(i), type);
				if (view != null) {
					return view;
				}
			}
		}
		return null;
	}

	/** ストレージのファイルが再生中か */
	boolean playing(String name) {
		// A match needs the app to have set its data source from this same storage path.
		DataSource source = DataSource.toDataSource(avg.tstorage.getFile(name).getPath());
		for (MediaPlayer player : players) {
			// isPlaying excludes players that were stopped or paused.
			if (source.equals(shadowOf(player).getDataSource()) && player.isPlaying()) {
				return true;
			}
		}
		return false;
	}
}
