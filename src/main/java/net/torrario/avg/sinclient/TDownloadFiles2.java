/*
 * Downloads the data files named in an XML list on one background thread, skipping files already
 * in storage, while a horizontal progress dialog on the main thread counts the files done.
 * Cancelling from the dialog sets a flag and aborts THttp's current connection; the loop stops
 * after the first failed or cancelled file. When the loop ends, the main thread dismisses the
 * dialog and, on success, records trial (1) or full (2) data in the global settings and saves
 * them. Callers poll isBusy and then read getResult.
 */
package net.torrario.avg.sinclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * xml_downloadfiles2 に載っているファイルのうち、ストレージに無いものを THttp で順に取得する。
 * 進捗ダイアログを出し、プレイヤーは中断できる
 */
public class TDownloadFiles2 {
	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A new dialog is created on each start and dismissed in finish.
	 */
	private ProgressDialog progressDialog;
	/** 取得中 */
	private boolean busy;
	/** 中断要求 */
	private volatile boolean cancelled;
	/** 0:完了 1:中断または失敗 */
	private int result;

	public TDownloadFiles2(Context context) {
		this.context = context;
	}

	/**
	 * 取得を開始する
	 *
	 * @param full true は製品版の一覧（file）、false は体験版の一覧（trial）
	 */
	public void start(final boolean full) {
		// The XML element name selects the list: "file" for full data, "trial" for trial data.
		final List<String> files = ((Avg)context).tstorage.loadXmlTexts(R.xml.xml_downloadfiles2, full ? "file" : "trial");
		busy = true;
		cancelled = false;
		result = 0;
		((Avg)context).tHttp.clearErrorStatus();

		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("データを取得しています");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The maximum is the file count, so progress counts whole files, for example 3 of 10, not
		// bytes.
		progressDialog.setMax(files.size());
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancel();
			}
		});
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "中断", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancel();
			}
		});
		progressDialog.show();

		new Thread(new Runnable() {
			public void run() {
				boolean ok = true;
				// The loop stops at the first failure. A file already in storage counts as done
				// without a request, and an empty list skips the loop and reports success.
				for (int i = 0; i < files.size() && ok; i++) {
					String name = files.get(i);
					if (!((Avg)context).tstorage.checkFile(name)) {
						// cancelled is tested first, so no new request starts once a cancel has
						// been asked for.
						ok = !cancelled && ((Avg)context).tHttp.download(name);
					}
					// Progress is posted for every file, present or fetched, because the dialog
					// may only be touched on the main thread.
					final int done = i + 1;
					handler.post(new Runnable() {
						public void run() {
							progressDialog.setProgress(done);
						}
					});
				}
				// A cancel that arrives at any point before this line counts as failure, even if
				// every file arrived.
				final boolean success = ok && !cancelled;
				handler.post(new Runnable() {
					public void run() {
						finish(success, full);
					}
				});
			}
		}).start();
	}

	/**
	 * cancel(false) does not wait for the worker, so the main thread is not blocked while the
	 * connection closes.
	 */
	private void cancel() {
		cancelled = true;
		((Avg)context).tHttp.cancel(false);
	}

	/**
	 * Runs on the main thread through the handler, so dismissing the dialog and saving happen
	 * there.
	 */
	private void finish(boolean success, boolean full) {
		progressDialog.dismiss();
		if (success) {
			((Avg)context).globaldata.environment.setDownloadedFiles(full ? 2 : 1);
			((Avg)context).tstorage.saveGlobalData();
			result = 0;
		} else {
			result = 1;
		}
		busy = false;
	}

	public boolean isBusy() {
		return busy;
	}

	public int getResult() {
		return result;
	}
}
