/*
 * Save/load panel over numbered slots. One panel serves both uses, and the last show method called
 * decides which. Each slot maps to save/saveNN.dat, holding the serialized LocalData, and to
 * save/saveNN.jpg, holding its thumbnail. Saving writes both files and refreshes the list. Loading
 * restores the LocalData, reloads its script, and resumes from the line the game was waiting on.
 */
package net.torrario.avg.sinclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * セーブ・ロード画面。スロットごとにサムネイルと保存した時刻を並べる
 */
public class TSaveLoad extends TPanel {
	/** true はセーブ、false はロード */
	private boolean save;
	/**
	 * Number of slots shown. Slots run from 0 to count-1 and are labelled from No.1.
	 */
	private int count;

	TSaveLoad(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
		super(context, absoluteLayout, tScreenStatus);
	}

	public void showSave(int count) {
		save = true;
		this.count = count;
		show("セーブ");
	}

	public void showLoad(int count) {
		save = false;
		this.count = count;
		show("ロード");
	}

	private String getDataName(int slot) {
		// Uses a two-digit slot number: slot 3 gives save/save03.dat. The name contains '/', so
		// TStorage treats it as a storage file rather than a resource.
		return String.format("save/save%02d.dat", slot);
	}

	private String getThumbnailName(int slot) {
		return String.format("save/save%02d.jpg", slot);
	}

	@Override
	protected int getRowCount() {
		return count;
	}

	/**
	 * スロットの行：サムネイル（空なら noimage）と保存した時刻
	 */
	@Override
	protected View getRowView(int slot) {
		Avg avg = (Avg)context;
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		ImageView image = new ImageView(context);
		File file = avg.tstorage.getFile(getDataName(slot));
		// The thumbnail is read only when the data file exists, and the time is shown only when
		// that thumbnail decodes. Otherwise the row shows noimage and ----.
		Bitmap thumbnail = file.isFile() ? avg.tstorage.loadImage(getThumbnailName(slot)) : null;
		String time = "----";
		if (thumbnail != null) {
			image.setImageBitmap(thumbnail);
			// The time comes from the data file's modification time, not from the thumbnail's.
			time = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(file.lastModified()));
		} else {
			image.setImageResource(R.drawable.noimage);
		}
		row.addView(image);
		row.addView(newText(String.format("No.%d  %s", slot + 1, time)));
		return row;
	}

	@Override
	protected void onRowClick(int slot) {
		if (save) {
			save(slot);
		} else {
			load(slot);
		}
	}

	/**
	 * 今のゲームの状態とサムネイルを保存する
	 */
	private void save(int slot) {
		Avg avg = (Avg)context;
		avg.tcanvas.makeThumbnail(getThumbnailName(slot));
		avg.tstorage.saveObject(getDataName(slot), avg.localdata);
		refresh();
	}

	/**
	 * 保存した状態を読み、画像、BGM、メッセージを戻して、保存した行からスクリプトを続ける。空のスロットは何もしない
	 */
	private void load(int slot) {
		Avg avg = (Avg)context;
		Object data = avg.tstorage.loadObject(getDataName(slot));
		// A missing or unreadable file yields null, which fails instanceof, so clicking an empty
		// slot changes nothing.
		if (!(data instanceof LocalData)) {
			return;
		}
		hide();
		avg.ttitlemenu.hide();
		avg.cleanScript();
		// localdata is replaced before loadScript so that loadScript writes the script name into
		// the loaded status. The counter is read first because loadScript resets it to 0.
		avg.localdata = (LocalData)data;
		ScriptStatus status = avg.localdata.scriptStatus;
		int counter = status.getCounter();
		if (!avg.tScript.loadScript("scr/" + status.getName() + ".txt")) {
			avg.tScript.end();
			return;
		}
		// 保存したときに待っていた行（メッセージ、選択肢）からやり直す
		status.setCounter(Math.max(0, counter - 1));
		avg.tcanvas.reloadBGImage();
		avg.tcanvas.reloadCGImage();
		avg.tMessage.meswin.setMode(avg.localdata.script.getMessageMode());
		avg.tcanvas.setWipe(2, null, 0);
		avg.tmediaplayer.play(TMediaPlayer.ChannelBGM, avg.localdata.script.getBgm(), true, TMediaPlayer.ChannelBGM);
		avg.setPhase(Avg.PhaseScript);
	}
}
