/*
 * Runs the game against a local HTTP server that serves files from stubs/server. The server counts
 * each request it receives and holds back any request whose path contains stall until gate opens.
 * The first-start tests check three things: the trial files are fetched once and reused, and an
 * unreachable server or a cancelled progress dialog ends the game after a notice, leaving no
 * partial file. The BGM-mode tests check that a missing track is fetched on demand, and that
 * closing the mode mid-transfer waits until the transfer stops. startServer and stopServer give
 * each test a fresh server.
 */
package net.torrario.avg.sinclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * データ取得：初回起動の取得、BGM の取得、その失敗と中断。stubs/server を配るサーバーをテストごとに立てる
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class DownloadTest {
	HttpServer server;
	String url;
	/**
	 * Incremented once per request the handler receives, so tests can assert exactly how many
	 * files the game asked for.
	 */
	AtomicInteger requests = new AtomicInteger();
	/** この名前を含む要求は gate が開くまで止める */
	volatile String stall = "-";
	/**
	 * A stalled handler waits on this latch for at most 20 seconds; stopServer counts it down so
	 * no handler thread is left waiting after a test.
	 */
	CountDownLatch gate = new CountDownLatch(1);

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the chosen port is read back into url once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a stalled request hold its own thread while other requests are still
		// served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			try {
				// A matching request waits here until gate is released or the wait times out, and
				// is then served normally.
				if (path.contains(stall)) {
					gate.await(20, TimeUnit.SECONDS);
				}
				File file = new File("stubs/server", path);
				// A missing file gets a 404 with length -1, which HttpServer takes as no body, so
				// writing the empty array sends nothing.
				byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
				exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? body.length : -1);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			} catch (Exception e) {
			}
			// Runs after both the normal path and the swallowed exception, so every exchange is
			// closed.
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		// Releasing the gate before stopping frees any handler still waiting, so stop(0) does not
		// leave it blocked.
		gate.countDown();
		server.stop(0);
	}

	/**
	 * The Activity is already set up when serverURL is assigned, but no frame has been advanced
	 * yet, so downloads begun on later frames use this URL.
	 */
	Player start(boolean downloaded, String serverURL) throws Exception {
		Player p = new Player(downloaded);
		p.avg.settings.serverURL = serverURL;
		return p;
	}

	@Test
	public void firstStartFetchesTrialFilesAndSecondFetchesNothing() throws Exception {
		Player p = start(false, url);
		p.frames(2);
		// Two frames are enough for the first-start download to open its progress dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		p.until(() -> p.playing("bgm/title.snd"));
		for (String name : Player.TrialFiles) {
			assertTrue(name, p.avg.tstorage.checkFile(name));
		}
		assertFalse(p.avg.tstorage.checkFile("bgm/bgm02.snd"));
		// One request per trial file shows that only the trial list was fetched and nothing was
		// asked for twice.
		assertEquals(Player.TrialFiles.length, requests.get());
		p.avg.avgFinish();

		// The second start also passes false, so the unchanged request count shows it relies on
		// what the first run stored rather than on the Player seeding storage.
		Player second = start(false, url);
		second.until(() -> second.playing("bgm/title.snd"));
		assertEquals(Player.TrialFiles.length, requests.get());
	}

	/** 取得が中断されたときのダイアログを閉じると終了する */
	void endsAfterDialog(Player p) {
		// ProgressDialog is itself an AlertDialog, so the wait must skip it to reach the notice
		// dialog.
		p.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("処理を中断しました\nゲームを終了します", shadowOf(dialog).getMessage().toString());
		// The game must keep running until the notice is acknowledged.
		assertFalse(p.avg.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		p.frames(3);
		assertTrue(p.avg.isFinishing());
	}

	@Test
	public void startWithoutServerEndsAfterDialog() throws Exception {
		// Stopping the server but keeping its port gives a URL on which every connection fails.
		int port = server.getAddress().getPort();
		server.stop(0);
		Player p = start(false, "http://127.0.0.1:" + port + "/");
		endsAfterDialog(p);
		assertFalse(p.avg.tstorage.checkFile("scr/start.txt"));
		// The recorded download state stays 0 after a failed first start.
		assertEquals(0, p.avg.globaldata.environment.getDownloadedFiles());
	}

	@Test
	public void cancelledDownloadEndsAfterDialogAndLeavesNoPartialFile() throws Exception {
		// Other trial files download normally while title.snd stalls, so the cancel lands in the
		// middle of a transfer.
		stall = "title.snd";
		Player p = start(false, url);
		// Waiting until a first file is stored ensures the transfer is under way before the
		// negative button is pressed.
		p.until(() -> p.avg.tstorage.checkFile("scr/start.txt"));
		((ProgressDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		endsAfterDialog(p);
		assertFalse(p.avg.tstorage.checkFile("bgm/title.snd"));
		// After the cancel, neither the final file nor its .part temporary may remain in storage.
		assertFalse(p.avg.tstorage.getFile("bgm/title.snd.part").exists());
	}

	/** タイトルから BGM モードを開く */
	ListView openBgmMode(Player p) {
		// Lets the title settle, opens the Extra page at (570, 370), then picks BGM mode at (570,
		// 160) and waits for its list to appear.
		p.frames(20);
		p.tap(570, 370);
		p.tap(570, 160);
		p.frames(15);
		return p.find(p.avg.getWindow().getDecorView(), ListView.class);
	}

	@Test
	public void bgmModeFetchesMissingTrackThenPlaysIt() throws Exception {
		Player p = start(true, url);
		// Position 2 is the bgm02 track, which is not in TrialFiles, so it is absent from storage
		// and must be fetched first.
		openBgmMode(p).performItemClick(null, 2, 2);
		p.until(() -> p.playing("bgm/bgm02.snd"));
		assertTrue(p.avg.tstorage.checkFile("bgm/bgm02.snd"));
	}

	@Test
	public void closingDuringFetchWaitsBehindDialogUntilTransferStops() throws Exception {
		// Makes the on-demand bgm02 fetch hang, so the mode is closed while the transfer is still
		// running.
		stall = "bgm02";
		Player p = start(true, url);
		openBgmMode(p).performItemClick(null, 2, 2);
		// With downloaded true no other file is fetched, so one request means the stalled bgm02
		// fetch has reached the server.
		p.until(() -> requests.get() == 1);
		assertTrue(p.avg.tHttp.isBusy());
		// The first Button found in the decor view is used as the control that closes the mode.
		p.find(p.avg.getWindow().getDecorView(), Button.class).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertEquals("通信切断中", shadowOf((AlertDialog)wait).getMessage().toString());
		// The wait dialog must close only once the HTTP worker has stopped; the gate is still
		// shut, so the transfer ends from the client side.
		p.until(() -> !p.avg.tHttp.isBusy() && !wait.isShowing());
		p.until(() -> !p.avg.tbgmmode.getVisibility());
		assertFalse(p.avg.tstorage.checkFile("bgm/bgm02.snd"));
		assertFalse(p.playing("bgm/bgm02.snd"));
	}
}
