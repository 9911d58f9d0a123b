/*
 * Draws a vertical stack of choice buttons over the canvas and turns a touch into a script jump.
 * TScript calls show() with parallel label and text arrays and stops advancing while getVisible()
 * is true. A touch that goes down and comes up on a button hides the view and moves the script to
 * that button's label. Drawing and hit testing share getTop, so the two stay aligned.
 */
package net.torrario.avg.sinclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

/**
 * 選択肢の表示。キャンバスの上に選択肢を縦に並べ、触って離した選択肢のラベルへスクリプトを進める
 */
public class TSelect extends View {
	/** 選択肢の間隔 */
	private static final int Pitch = 64;
	private static final int FontSize = 24;

	private Avg avg;
	/** 選択肢の画像（通常、押下中） */
	private Bitmap image;
	private Bitmap imageFocused;
	private Paint paint;
	private String[] labels;
	private String[] texts;
	/**
	 * Index pressed on touch-down, drawn with imageFocused. -1 means no choice is pressed.
	 */
	private int focus = -1;
	private boolean visible;

	public TSelect(Context context) {
		super(context);
		avg = (Avg)context;
		image = avg.tstorage.loadImage("select0");
		imageFocused = avg.tstorage.loadImage("select1");
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(FontSize);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
		setVisibility(View.INVISIBLE);
	}

	/**
	 * 選択肢を出す
	 *
	 * @param labels 選んだときに進むラベル
	 * @param texts 選択肢の文
	 */
	public void show(String[] labels, String[] texts) {
		this.labels = labels;
		this.texts = texts;
		focus = -1;
		visible = true;
		setVisibility(View.VISIBLE);
		invalidate();
	}

	public void hide() {
		visible = false;
		setVisibility(View.INVISIBLE);
	}

	public boolean getVisible() {
		return visible;
	}

	/** 選択肢 i の上端（キャンバス座標） */
	private int getTop(int i) {
		// Centres the choices vertically as a block of Pitch-high rows, with each image centred in
		// its row. Example: height 480, three choices and an image height of 48 give tops 152, 216
		// and 280.
		return (avg.tScreenStatus.canvasHeight - texts.length * Pitch) / 2 + i * Pitch + (Pitch - image.getHeight()) / 2;
	}

	/** 画面座標にある選択肢。無ければ -1 */
	private int indexAt(float sx, float sy) {
		TScreenStatus tss = avg.tScreenStatus;
		// Undoes the translate and scale used in onDraw, turning screen coordinates into canvas
		// coordinates.
		float x = (sx - tss.left) / tss.magnification;
		float y = (sy - tss.top) / tss.magnification;
		int left = (tss.canvasWidth - image.getWidth()) / 2;
		for (int i = 0; i < texts.length; i++) {
			if (left <= x && x < left + image.getWidth() && getTop(i) <= y && y < getTop(i) + image.getHeight()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			focus = indexAt(event.getX(), event.getY());
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int i = indexAt(event.getX(), event.getY());
			focus = -1;
			// The release position is tested again, so sliding off the button cancels the choice.
			// The visible check keeps a later release from jumping a second time.
			if (i >= 0 && visible) {
				hide();
				avg.tScript.jump(labels[i]);
			}
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!visible) {
			return;
		}
		TScreenStatus tss = avg.tScreenStatus;
		canvas.save();
		canvas.translate(tss.left, tss.top);
		canvas.scale(tss.magnification, tss.magnification);
		int left = (tss.canvasWidth - image.getWidth()) / 2;
		for (int i = 0; i < texts.length; i++) {
			int top = getTop(i);
			TF.DrawBitmap(canvas, i == focus ? imageFocused : image, left, top);
			// Places the baseline roughly at the centre of the image. A black copy drawn one pixel
			// down and right acts as a shadow under the white text.
			int y = top + (image.getHeight() + FontSize) / 2 - 3;
			paint.setColor(Color.BLACK);
			canvas.drawText(texts[i], tss.canvasWidth / 2 + 1, y + 1, paint);
			paint.setColor(Color.WHITE);
			canvas.drawText(texts[i], tss.canvasWidth / 2, y, paint);
		}
		canvas.restore();
	}
}
