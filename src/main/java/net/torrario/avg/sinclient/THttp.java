/*
 * Fetches one file at a time from serverURL + name into a .part file next to the storage target,
 * then renames it into place, so a half-written file never appears under the target name. get runs
 * download on a new thread and reports back on the main thread; download can also be called
 * directly from another worker, as TDownloadFiles2 does. cancel sets a flag tested between reads
 * and disconnects the open connection to break a blocked read. Any failure sets an error flag that
 * stays set until clearErrorStatus.
 */
package net.torrario.avg.sinclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * サーバーからのファイル取得。一度に一つ、ワーカースレッドで設定の URL + ファイル名を GET し、
 * ストレージの同じ名前に保存する（途中までのファイルは残さない）
 */
public class THttp {
	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());
	/** 通信中 */
	private volatile boolean busy;
	/** 中断要求 */
	private volatile boolean cancelled;
	/** 直前の取得が失敗した */
	private volatile boolean error;
	/**
	 * Kept in a field so cancel, running on another thread, can disconnect the live connection.
	 */
	private volatile HttpURLConnection connection;
	/**
	 * Set only by get, so cancel(true) waits only for downloads started through get.
	 */
	private Thread thread;

	public THttp(Context context) {
		this.context = context;
	}

	/**
	 * 取得を開始し、成功したらメインスレッドで onSuccess を実行する
	 */
	public void get(final String name, final Runnable onSuccess) {
		// busy is set before the thread starts and cleared on the main thread whether or not the
		// download worked; onSuccess runs only on success.
		busy = true;
		cancelled = false;
		thread = new Thread(new Runnable() {
			public void run() {
				final boolean ok = download(name);
				handler.post(new Runnable() {
					public void run() {
						busy = false;
						if (ok) {
							onSuccess.run();
						}
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * 取得する（呼んだスレッドで終わるまで待つ）
	 *
	 * @return 成功したら true
	 */
	boolean download(String name) {
		File file = ((Avg)context).tstorage.getFile(name);
		// For example a target bgm/a.ogg is first written as bgm/a.ogg.part.
		File part = new File(file.getPath() + ".part");
		boolean ok = false;
		try {
			// Creates the parent folders so names containing subfolders can be saved.
			file.getParentFile().mkdirs();
			connection = (HttpURLConnection)new URL(((Avg)context).settings.serverURL + name).openConnection();
			// With both timeouts at 10000 ms, a stalled server fails the request after about 10
			// seconds of connecting or of waiting on one read.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Any status other than 200 leaves ok false and writes no file.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				byte[] buffer = new byte[8192];
				int n;
				// cancelled is tested before each read of up to 8192 bytes; a read blocked on the
				// network is broken by the disconnect in cancel and ends in the IOException
				// branch.
				while (!cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
				// A cancel that lands after the last read still makes the download fail and drops
				// the part file.
				ok = !cancelled && part.renameTo(file);
			}
		} catch (IOException e) {
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Deleting in finally removes the part file after any failure; after a successful
			// rename it no longer exists, so delete just returns false.
			part.delete();
		}
		if (!ok) {
			error = true;
		}
		return ok;
	}

	public boolean isBusy() {
		return busy;
	}

	public boolean isError() {
		return error;
	}

	/**
	 * 通信を中断する
	 *
	 * @param wait true は通信が終わるまで待つ
	 */
	public void cancel(boolean wait) {
		cancelled = true;
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
		// A download called directly on another thread is not joined here.
		if (wait && thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * 直前の失敗と中断要求を忘れる
	 */
	public void clearErrorStatus() {
		// Must be called before a new batch, because error otherwise stays set from an earlier
		// failure.
		error = false;
		cancelled = false;
	}
}
