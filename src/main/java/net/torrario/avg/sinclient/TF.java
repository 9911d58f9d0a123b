package net.torrario.avg.sinclient;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * 描画の補助関数
 */
public class TF {
	/**
	 * 画像を左上 (x, y) に描く。画像が null なら何もしない
	 */
	public static void DrawBitmap(Canvas canvas, Bitmap bitmap, int x, int y) {
		// A null paint draws with default settings.
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, x, y, null);
		}
	}
}
