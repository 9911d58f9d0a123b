/*
 * Gallery panel built on TPanel. It reads the cg entries once at construction, gives each row a
 * thumbnail and a number starting at 1, and shows an unlocked image full screen over the panel
 * layout when its row is clicked. TPanel's isOpen decides whether an entry is unlocked; locked
 * rows show the noimage drawable and ignore clicks. The full-screen image is one reused ImageView
 * that is added to and removed from the shared layout. A click on it or the back key removes it,
 * and a null parent is how the code tells it is closed.
 */
package net.torrario.avg.sinclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * CG モード。xml_cglist の画像を並べ（各要素は「解放するグローバルフラグ,ファイル名」）、
 * まだ見ていないものは noimage。押した画像を画面全体に出し、押すと一覧に戻る
 */
@SuppressWarnings("deprecation")
public class TCGMode extends TPanel {
	/** サムネイルのサイズ */
	private static final int ThumbnailWidth = 120;
	private static final int ThumbnailHeight = 72;

	/**
	 * Each element is a String[] whose index 1 is the image's storage file name.
	 */
	private List<String[]> list;
	/** 画面全体に出した画像 */
	private ImageView full;

	TCGMode(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
		super(context, absoluteLayout, tScreenStatus);
		list = readList(R.xml.xml_cglist, "cg");
		full = new ImageView(context);
		full.setScaleType(ImageView.ScaleType.FIT_XY);
		// Sized and placed to the surface rectangle from TScreenStatus, so it covers the scaled
		// canvas area rather than always the whole display.
		full.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight,
				tScreenStatus.left, tScreenStatus.top));
		full.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeFull();
			}
		});
	}

	public void show() {
		show("CG");
	}

	/**
	 * Returns null for a locked entry without touching storage; rows and clicks both call it, so
	 * an unlocked image is loaded again when opened.
	 */
	private Bitmap loadImage(int position) {
		return isOpen(list.get(position)) ? ((Avg)context).tstorage.loadImage(list.get(position)[1]) : null;
	}

	@Override
	protected int getRowCount() {
		return list.size();
	}

	@Override
	protected View getRowView(int position) {
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		ImageView image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		image.setLayoutParams(new LinearLayout.LayoutParams(ThumbnailWidth, ThumbnailHeight));
		Bitmap bitmap = loadImage(position);
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		} else {
			image.setImageResource(R.drawable.noimage);
		}
		row.addView(image);
		// Numbers start at 1: position 0 shows No.1.
		row.addView(newText(String.format("No.%d", position + 1)));
		return row;
	}

	@Override
	protected void onRowClick(int position) {
		Bitmap bitmap = loadImage(position);
		// The parent check stops a second click from adding the view again, which would throw
		// IllegalStateException because it already has a parent.
		if (bitmap != null && full.getParent() == null) {
			full.setImageBitmap(bitmap);
			absoluteLayout.addView(full);
		}
	}

	private void closeFull() {
		absoluteLayout.removeView(full);
	}

	/**
	 * 戻るキーは全画面の画像を閉じ、一覧なら一覧を閉じる
	 */
	@Override
	public boolean tick(TKey tkey) {
		// Back is reset to 0 before super.tick, so closing the image does not also close the list
		// in the same frame.
		if (full.getParent() != null && tkey.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			tkey.setKeyCode(0);
			closeFull();
		}
		return super.tick(tkey);
	}
}
