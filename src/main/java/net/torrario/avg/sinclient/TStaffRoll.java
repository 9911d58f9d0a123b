package net.torrario.avg.sinclient;

import android.graphics.Canvas;

/**
 * スタッフロール。TCanvasGamma が毎フレーム重ねて描くが、このプログラムでは何も開始しないので描くものはない
 */
public class TStaffRoll {
	/**
	 * @return true は再描画が必要
	 */
	public boolean render(Canvas canvas) {
		// Always false, so it never asks for a redraw.
		return false;
	}
}
