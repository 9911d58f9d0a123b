/*
 * Starts the Avg activity under Robolectric with native graphics and steps its main looper for a
 * chosen number of simulated seconds. It then renders the window's decor view to a PNG file. The
 * loop stops early once the activity is finishing, and the printed line says so.
 */
package net.torrario.avg.sinclient;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * 起動用：Robolectric の上で Avg を起動し、ゲームループを数秒回して画面を PNG に書く。
 * テストではない（start.sh だけが -Dtest=AvgLauncher で実行する）。
 * -Dserver.url=URL でデータ取得先、-Dlaunch.seconds=N で回す秒数、-Dlaunch.out=FILE で出力先を指定する
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class AvgLauncher {
	@Test
	public void launch() throws Exception {
		// Every media source reports a 60-second duration and no preparation delay, so playback
		// can start without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Avg avg = Robolectric.buildActivity(Avg.class).setup().get();
		String url = System.getProperty("server.url");
		if (url != null) {
			avg.settings.serverURL = url;
		}
		// Thirty steps of 33 ms make about one second, so the default of 5 seconds gives 150
		// steps.
		long frames = Long.getLong("launch.seconds", 5) * 30;
		for (long i = 0; i < frames && !avg.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
			if (avg.tDownloadFiles2.isBusy() || avg.tHttp.isBusy()) {
				// The looper runs in simulated time, so a real sleep gives busy download or HTTP
				// threads wall-clock time to progress.
				Thread.sleep(20);
			}
		}
		View view = avg.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		String out = System.getProperty("launch.out", "screen.png");
		FileOutputStream stream = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("screen written to " + out + (avg.isFinishing() ? " (the game has ended)" : ""));
	}
}
