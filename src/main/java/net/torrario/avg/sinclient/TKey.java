/*
 * Turns touch input into one polled gesture state: a status code, down, current and up points in
 * canvas space, a key code, and the largest pointer count seen. The overridden gesture callbacks
 * set status and points for each gesture. onTouchEvent is not a listener override, so the owner
 * must call it with each raw event; it handles multi-finger touches, the release after a long
 * press, and plain releases. Callers read the getters and reset with clear and clearKeyCode.
 */
package net.torrario.avg.sinclient;

import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class TKey extends GestureDetector.SimpleOnGestureListener{
	public static final int S_None=0;
	public static final int S_Down=1;
	public static final int S_ShowPress=2;
	public static final int S_LongPress=3;
	public static final int S_SingleTap=4;
	public static final int S_DoubleTap=5;
	public static final int S_LongTap=6;
	public static final int S_Fling=7;
	public static final int S_Move=8;
	public static final int S_LongMove=9;
	public static final int S_MultiTap=10;
	/**
	 * Holds one of the S_ constants; each later gesture event overwrites it until clear.
	 */
	private int status;
	private TPoint downPoint;
	private TPoint currentPoint;
	private TPoint upPoint;
	private boolean longPress;
	private int keycode;
	private TScreenStatus tScreenStatus;
	private int maxcount;
	private boolean multiTap;

	/**
	 * Removes the letterbox offset and divides by magnification, e.g. left 40, magnification 2, x
	 * 240 gives 100; when TCanvas.isKindle() is true, barSize is also subtracted from y.
	 */
	private TPoint screenToCanvasPoint(float x,float y){
		return TCanvas.isKindle()?
			new TPoint((int)((x-tScreenStatus.left)/tScreenStatus.magnification),(int)((y-tScreenStatus.top-tScreenStatus.barSize)/tScreenStatus.magnification)):
			new TPoint((int)((x-tScreenStatus.left)/tScreenStatus.magnification),(int)((y-tScreenStatus.top)/tScreenStatus.magnification));
	}

	public TKey(TScreenStatus tScreenStatus){
		this.tScreenStatus=tScreenStatus;
		this.maxcount=0;
		multiTap=false;
	}

	public void onTouchEvent(MotionEvent event){
		int count=event.getPointerCount();
		//remember the highest pointer count
		if(maxcount<count)maxcount=count;

		// Once two pointers are seen, multi-tap mode holds until the count falls below 2: each
		// event gives S_None except an ACTION_UP, which gives S_MultiTap.
		if(count>=2&&!multiTap){
			multiTap=true;
		}

		if (multiTap){//マルチタップ判定ON！
			status=(MotionEvent.ACTION_UP==event.getAction())?S_MultiTap:S_None;
			if(count<2){
				multiTap=false;
			}
		} else if (longPress) {
			// After a long press, release reports S_LongTap with the Enter key, and moving reports
			// S_LongMove, or S_Move if the status changed in the meantime.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				upPoint = screenToCanvasPoint(event.getX(), event.getY());
				status = S_LongTap;
				keycode = KeyEvent.KEYCODE_ENTER;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				currentPoint = screenToCanvasPoint(event.getX(), event.getY());
				if (status == S_LongPress || status == S_LongMove) {
					status = S_LongMove;
				} else {
					status = S_Move;
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP && status != S_Fling && status != S_DoubleTap) {
			// A plain release becomes a single tap unless a fling or double tap has already been
			// recorded for this gesture.
			upPoint = screenToCanvasPoint(event.getX(), event.getY());
			status = S_SingleTap;
			keycode = KeyEvent.KEYCODE_DPAD_CENTER;
		}
	}
	@Override
	public boolean onDown(MotionEvent event) {
		// Starts a new gesture by resetting the points, the long-press flag and the status.
		downPoint = screenToCanvasPoint(event.getX(), event.getY());
		currentPoint = screenToCanvasPoint(event.getX(), event.getY());
		upPoint = null;
		longPress = false;
		status = S_Down;
		return super.onDown(event);
	}
	@Override
	public void onShowPress(MotionEvent event) {
		status = S_ShowPress;
		super.onShowPress(event);
	}
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		upPoint = screenToCanvasPoint(event.getX(), event.getY());
		// Only S_ShowPress is promoted to a tap; other statuses stay, but the key code is set
		// either way.
		if (status == S_ShowPress) {
			status = S_SingleTap;
		}
		keycode = KeyEvent.KEYCODE_DPAD_CENTER;
		return super.onSingleTapUp(event);
	}
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return super.onSingleTapConfirmed(event);
	}
	@Override
	public void onLongPress(MotionEvent event) {
		// The long-press position goes into upPoint, and longPress routes later events to the
		// long-press branch of onTouchEvent.
		upPoint = screenToCanvasPoint(event.getX(), event.getY());
		longPress = true;
		status = S_LongPress;
		super.onLongPress(event);
	}
	@Override
	public boolean onDoubleTap(MotionEvent event) {
		return super.onDoubleTap(event);
	}
	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		// Only the release of the second tap records S_DoubleTap.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			upPoint = screenToCanvasPoint(event.getX(), event.getY());
			status = S_DoubleTap;
			keycode = KeyEvent.KEYCODE_DPAD_CENTER;
		}
		return super.onDoubleTapEvent(event);
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		currentPoint = screenToCanvasPoint(e2.getX(), e2.getY());
		status = S_Move;
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		status = S_Fling;
		float x1 = e1.getX();
		float y1 = e1.getY();
		float x2 = e2.getX();
		float y2 = e2.getY();
		float xDiff = Math.abs(x2 - x1);
		float yDiff = Math.abs(y2 - y1);
		if (xDiff > yDiff) {
			// A fling counts only if it travels more than 32 canvas pixels in screen terms along
			// its main axis, e.g. 64 screen pixels at magnification 2, and the velocity sign picks
			// the direction key. Shorter flings become S_Down with the centre key and a release
			// point, like a tap.
			if (xDiff > 32 * tScreenStatus.magnification) {
				if (velocityX < 0) {
					keycode = KeyEvent.KEYCODE_DPAD_LEFT;
				} else {
					keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
				}
			} else {
				status = S_Down;
				keycode = KeyEvent.KEYCODE_DPAD_CENTER;
				upPoint = screenToCanvasPoint(e2.getX(), e2.getY());
			}
		} else {
			if (yDiff > 32 * tScreenStatus.magnification) {
				if (velocityY < 0) {
					keycode = KeyEvent.KEYCODE_DPAD_UP;
				} else {
					keycode = KeyEvent.KEYCODE_DPAD_DOWN;
				}
			} else {
				status = S_Down;
				keycode = KeyEvent.KEYCODE_DPAD_CENTER;
				upPoint = screenToCanvasPoint(e2.getX(), e2.getY());
			}
		}

		return super.onFling(e1, e2, velocityX, velocityY);
	}
	public void clear(){
		// Resets the status, points and pointer count; the key code, longPress and multiTap are
		// kept, which is why clearKeyCode is separate.
		status=S_None;
		downPoint=null;
		currentPoint=null;
		upPoint=null;
		this.maxcount=0;
	}
	public int getStatus(){
		return status;
	}
	public TPoint getDownPoint(){
		return downPoint;
	}
	public TPoint getCurrentPoint(){
		return currentPoint;
	}
	public TPoint getUpPoint(){
		return upPoint;
	}
	public int getMaxCount(){
		return this.maxcount;
	}
	public void setKeyCode(int keyCode){
		this.keycode=keyCode;
	}
	public void clearKeyCode(){
		// -1 marks that no key is pending.
		this.keycode=-1;
	}
	public int getKeyCode(){
		return this.keycode;
	}
}
