/*
 * Map overlay whose render draws nothing, so each frame's call leaves the canvas unchanged.
 */
package net.torrario.avg.sinclient;

import android.graphics.Canvas;

/**
 * マップ表示。TCanvasGamma が毎フレーム重ねて描くが、このプログラムでは何も開始しないので描くものはない
 */
public class TMap {
	public void render(Canvas canvas) {
	}
}
