/*
 * Static per-device drawing settings: detects the device maker once at class load from
 * Build.MANUFACTURER and supplies the display density and the typeface and style used for text.
 */
package net.torrario.avg.sinclient;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

/**
 * 端末ごとの描画設定
 */
public class TCanvas {
	/** Kindle（製造元 Amazon）なら true */
	public static boolean kindle = "Amazon".equals(Build.MANUFACTURER);

	public static boolean isKindle() {
		return kindle;
	}

	public static float getPixelDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/** 文字描画の書体 */
	public static Typeface getFontFamily() {
		return Typeface.SANS_SERIF;
	}

	/** 文字描画のスタイル */
	public static int getFontStyle() {
		return Typeface.NORMAL;
	}
}
