/*
 * Holds the canvas size and how the canvas is scaled and centred on the screen. Panels and choices
 * use left, top, magnification and the surface size to map between canvas and screen coordinates.
 */
package net.torrario.avg.sinclient;

/**
 * キャンバスと画面の対応（拡大率、余白、表示サイズ）
 */
public class TScreenStatus {
	/** キャンバスサイズ */
	public int canvasWidth;
	public int canvasHeight;
	/** キャンバスから画面への拡大率 */
	public float magnification;
	/** 画面上のキャンバスの左上（余白） */
	public int left;
	public int top;
	/** 画面上のキャンバスの表示サイズ */
	public int surfaceWidth;
	public int surfaceHeight;
	/** 画面密度 */
	public float density;
	/** ステータスバーの高さ（Kindle のみ、それ以外は 0） */
	public int barSize;

	/**
	 * canvasWidth x canvasHeight のキャンバスを縦横比を保って画面に収め、余った分を上下または左右の余白にする
	 */
	public TScreenStatus(int canvasWidth, int canvasHeight, int screenWidth, int screenHeight, float density, int barSize) {
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		this.density = density;
		this.barSize = barSize;
		int height = screenHeight - barSize;
		// Example: an 800x480 canvas on a 1280x800 screen with no bar gives magnification min(1.6,
		// 1.667) = 1.6, a 1280x768 surface, left 0 and top 16.
		magnification = Math.min((float)screenWidth / canvasWidth, (float)height / canvasHeight);
		surfaceWidth = (int)(canvasWidth * magnification);
		surfaceHeight = (int)(canvasHeight * magnification);
		left = (screenWidth - surfaceWidth) / 2;
		// top is measured within the height that remains after barSize is removed.
		top = (height - surfaceHeight) / 2;
	}
}
