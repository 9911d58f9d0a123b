/*
 * Draws a visual-novel style scene into two off-screen bitmaps and runs the transitions between
 * scenes. Each tick, a background layer, text overlays and six priority-sorted image layers are
 * composed into the back bitmap, and other game screens then draw on top of it. The active wipe
 * mode decides how the back bitmap is copied into the front bitmap, which onDraw scales onto the
 * surface. Mask and fade wipes use an overlay view that holds a snapshot of the old frame.
 * initialize must run before tick or onDraw, and setWipe resets the shared WipeStatus that tick
 * then advances one step per call.
 */
package net.torrario.avg.sinclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class TCanvasGamma extends View {
	/**
	 * Thumbnail height before scaling by the screen magnification.
	 */
	private final static int ThumbnailHeight = 72;
	/**
	 * Strip sizes in canvas pixels for the strip wipes; initialize divides the canvas size by
	 * these to get each wipe's tick count.
	 */
	private final static int WipeLRPitch = 8;
	private final static int WipeTBPitch = 8;
	private final static int WipeHinoutPitch = 8;
	private final static int WipeVinoutPitch = 8;
	private final static int WipeHShutterPitch = 32;
	private final static int WipeVShutterPitch = 32;
	private final static int WipeVBlindPitch = 16;
	private final static int WipeHBlindPitch = 16;

	/**
	 * Gives layer 0 the largest possible priority, so the sort in drawBackBuffer always places it
	 * at the end of the index order.
	 */
	private final static int BGPriority = 0x7fffffff;
	private final static int WipeFadeCountMax = 8;
	private final static int WipeFlashCountMax = 1;

	/**
	 * Static and set by setWipeShake, so the shake length and the amplitude sh are shared by every
	 * instance and keep their last values until set again.
	 */
	private static int WipeShakeCountMax = 17;
	private static int sh = 0;
	private final static int WipeShake2CountMax = 33;
	/**
	 * Per-wipe tick counts, derived from the canvas size in initialize.
	 */
	private int WipeLRCountMax, WipeTBCountMax;
	private int WipeHinoutCountMax, WipeVinoutCountMax;
	private int WipeHShutterCountMax, WipeVShutterCountMax;

	/**
	 * Set whenever the scene changes; tick then rebuilds the back buffer and clears the flag.
	 */
	private boolean renewFlag;
	private int scrollPitch;
	/**
	 * imageBack holds the composed next frame, and imageFore holds what is shown on screen; wipes
	 * copy from back to fore piece by piece.
	 */
	private Bitmap imageFore, imageBack;
	private Canvas canvasFore, canvasBack;

	public BitmapFactory.Options bitmapoptions;

	/**
	 * Character sprite data loaded from chrNN.txt (canvas size plus one layer per line) and
	 * chrNN_info.txt (dress and face lookups). Sizes and positions are scaled by 0.6 as they are
	 * read.
	 */
	public class ChrInfo{
		private int id;
		public int width, height;
		public List<ChrStatus> status;
		public List<Dress> dress;
		public List<Fgname> fgname;

		public ChrInfo(int id){
			this.id = id;
			status = new ArrayList<ChrStatus>();
			dress = new ArrayList<Dress>();
			fgname = new ArrayList<Fgname>();
			// The id is formatted to two digits, so id 5 reads "chr05.txt".
			List<String> text = avg.tstorage.loadText(String.format("chr%02d.txt", id));
			// The first line holds the width and height; each later line is parsed as one
			// ChrStatus.
			String[] param = text.get(0).split("\t");
			width = (int)(Integer.parseInt(param[0]) * 0.6F);
			height = (int)(Integer.parseInt(param[1]) * 0.6F);
			for(int i=1;i<text.size();i++){
				status.add(new ChrStatus(text.get(i)));
			}
			text = avg.tstorage.loadText(String.format("chr%02d_info.txt", id));
			for(int i=0;i<text.size();i++){
				param = text.get(i).split("\t");
				if("dress".equals(param[0])){
					// Dress lines with exactly four fields have no group/file column and are
					// skipped; param[4] must contain a slash, or p[1] fails.
					if(param.length == 4) continue;
					String[] p = param[4].split("/");
					dress.add(new Dress(param[1], param[3], p[0], p[1]));
				} else if("fgname".equals(param[0])){
					String[] p = param[2].split("/");
					// A face entry without a slash has no group, so getStatus will look among
					// top-level layers only.
					if(p.length == 1){
						fgname.add(new Fgname(param[1], null, param[2]));
					} else {
						fgname.add(new Fgname(param[1], p[0], p[1]));
					}
				}
			}
		}
		/**
		 * Returns the layer for the first dress entry that matches both body and key, or null.
		 * With no match, group and file stay null and getStatus returns null.
		 */
		public Status getDress(String body, String key){
			String group = null;
			String file = null;
			for(int i=0;i<dress.size();i++){
				Dress d = dress.get(i);
				if(d.body.equals(body) && d.key.equals(key)){
					group = d.group;
					file = d.file;
					break;
				}
			}

			return getStatus(group, file);
		}
		/**
		 * Returns the layer for the first face entry whose key matches, or null when none matches.
		 */
		public Status getFace(String key){
			String group = null;
			String file = null;
			for(int i=0;i<fgname.size();i++){
				Fgname f = fgname.get(i);
				if(f.key.equals(key)){
					group = f.group;
					file = f.file;
					break;
				}
			}

			return getStatus(group, file);
		}

		/**
		 * Finds the group layer (layerType 2) named group, scanning from the end so the last such
		 * entry wins, then returns the first layer in that group named name. If group is null or
		 * not found, layerId stays -1, which matches layers that had no group column. For example,
		 * id 3 and layer 12 give "chr/chr03_12.img" with that layer's offset.
		 */
		private Status getStatus(String group, String name){
			int layerId = -1;
			for(int i=status.size()-1;i>=0;i--){
				ChrStatus s = status.get(i);
				if(s.layerType == 2 && s.name.equals(group)){
					layerId = s.layerId;
					break;
				}
			}
			for(int i=0;i<status.size();i++){
				ChrStatus s = status.get(i);
				if(layerId == s.groupLayerId && s.name.equals(name)){
					return new Status(String.format("chr/chr%02d_%d.img", id, s.layerId), s.left, s.top);
				}
			}

			return null;
		}

		public class ChrStatus{
			String name;
			int layerId;
			int layerType;
			int left, top;
			int width, height;
			/**
			 * Stays -1 when the line has no eleventh column, which marks a layer that belongs to
			 * no group.
			 */
			int groupLayerId = -1;

			public ChrStatus(String line) {
				String[] param = line.split("\t");
				layerType = Integer.parseInt(param[0]);
				name = param[1];
				left = (int)(Integer.parseInt(param[2]) * 0.6F);
				top = (int)(Integer.parseInt(param[3]) * 0.6F);
				width = (int)(Integer.parseInt(param[4]) * 0.6F);
				height = (int)(Integer.parseInt(param[5]) * 0.6F);
				// Columns 6 to 8 are not read; column 9 is the layer number used in image file
				// names.
				layerId = Integer.parseInt(param[9]);
				if(param.length > 10) groupLayerId = Integer.parseInt(param[10]);
			}
		}
		public class Status{
			String name;
			int x, y;
			public Status(String name, int x, int y) {
				this.name = name;
				this.x = x;
				this.y = y;
			}
		}
		public class Dress{
			String body;
			String key;
			String group;
			String file;
			public Dress(String b, String k, String g, String f) {
				body = b;
				key = k;
				group = g;
				file = f;
			}
		}
		public class Fgname{
			String key;
			String group;
			String file;
			public Fgname(String k, String g, String f) {
				key = k;
				group = g;
				file = f;
			}
		}
	}

	/**
	 * One entry per character id 0 to 23, all loaded in initialize.
	 */
	public ChrInfo[] chrInfo = new ChrInfo[24];

	private Avg avg;
	private TScreenStatus tss;
	private TImage[] layer;
	private WipeStatus wipe = new WipeStatus();
	private IconView iconView;
	private WipeView wipeView;
	/**
	 * When set by animationWait, layer animation alone no longer triggers a redraw; animationstart
	 * clears it.
	 */
	private boolean animeWaitFlag;
	private List<StringArray> stringarray;
	/**
	 * The most recent message lines drawn at a fixed position; addStringArrayMes keeps at most
	 * six.
	 */
	private List<String> stringarraymes;

	public TCanvasGamma(Context context){
		super(context);
		// The context must be the Avg activity; this view becomes the content view, and the wipe
		// and icon views are later added above it.
		avg = (Avg) context;
		avg.setContentView(this, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		stringarray = new ArrayList<StringArray>();
		stringarraymes = new ArrayList<String>();
	}
	/**
	 * Sets up the buffers, layers and wipe counts from the screen size, and loads all character
	 * data. tick and onDraw depend on this having run.
	 */
	public void initialize(TScreenStatus tss) {
		this.tss = tss;

		imageFore = null;
		imageBack = null;

		bitmapoptions = new BitmapFactory.Options();
		// Stops density scaling so that mask bitmaps keep their stored pixel size when decoded.
		bitmapoptions.inScaled = false;
		bitmapoptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// For example, a height of 480 gives 60 top-to-bottom steps, 30 in-out steps and 15
		// shutter strips.
		WipeTBCountMax = tss.canvasHeight / WipeTBPitch;
		WipeLRCountMax = tss.canvasWidth / WipeLRPitch;

		WipeHinoutCountMax = tss.canvasHeight / WipeHinoutPitch / 2;
		WipeVinoutCountMax = tss.canvasWidth / WipeVinoutPitch / 2;

		WipeHShutterCountMax = tss.canvasHeight / WipeHShutterPitch;
		WipeVShutterCountMax = tss.canvasWidth / WipeVShutterPitch;

		scrollPitch = 1;

		// Layer 0 is the background; layers 1 to 6 are the CG slots, so CG id n uses layer n+1.
		layer = new TImage[7];
		for(int i=0;i<7;i++){
			layer[i] = new TImage(avg, i);
			layer[i].setPriority(i);
		}
		layer[0].setPriority(BGPriority);

		imageFore = Bitmap.createBitmap(tss.canvasWidth, tss.canvasHeight,
				Bitmap.Config.ARGB_8888);
		imageBack = Bitmap.createBitmap(tss.canvasWidth, tss.canvasHeight,
				Bitmap.Config.ARGB_8888);

		canvasFore = new Canvas(imageFore);
		canvasBack = new Canvas(imageBack);

		imageFore.eraseColor(Color.BLACK);
		imageBack.eraseColor(Color.BLACK);

		wipeView = new WipeView(avg);

		renewFlag = true;
		wipe.mode = 0;

		for(int i=0;i<chrInfo.length;i++){
			chrInfo[i] = new ChrInfo(i);
		}
	}
	/**
	 * Must be called before setIconMode, because iconView stays null until then.
	 */
	public void initializeIconView(){
		iconView = new IconView(avg);
	}
	public void restart() {
		renewFlag = true;
		wipe.mode = 0;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (tss == null)
			return;

		// Scales the whole front bitmap into the surface rectangle, letterboxed at tss.left and
		// tss.top.
		BitmapDrawable d = new BitmapDrawable(imageFore);
		d.setAntiAlias(true);
		d.setBounds(tss.left, tss.top, tss.left + tss.surfaceWidth,
				tss.top + tss.surfaceHeight);
		d.draw(canvas);
	}
	/**
	 * Advances one frame: it steps any scroll wipe, redraws the back buffer when needed, copies it
	 * to the front buffer according to the wipe mode, and finally draws the message window with
	 * the same shake offset.
	 */
	public void tick() {
		boolean flagInvalidate = false;
		if(wipe.mode != 0){
			// setWipe2 starts counter at -1, so the first tick after a wipe is set sees counter 0.
			wipe.counter ++;
			if(wipe.mode == 23){		//上向きスクロール
				// The scroll limit is negative when the background is larger than the canvas. For
				// example, a canvas height of 480 and an image height of 960 give -480, which
				// takes 480 ticks at pitch 1.
				int max = getBGScrollHeight();
				if(layer[0].getY() > max){
					layer[0].addY(-scrollPitch);
					// Clamps the last step so that a pitch larger than the remaining distance does
					// not overshoot.
					if(layer[0].getY() < max) layer[0].setY(max);
					setRenewFlag();
					flagInvalidate = true;
				} else {
					wipe.mode = 0;
				}
			} else if(wipe.mode == 24){	//下向きスクロール
				if(layer[0].getY() < 0){
					layer[0].addY(scrollPitch);
					if(layer[0].getY() > 0) layer[0].setY(0);
					setRenewFlag();
				} else {
					wipe.mode = 0;
				}
				flagInvalidate = true;
			} else if(wipe.mode == 25){	//左向きスクロール
				int max = getBGScrollWidth();
				if(layer[0].getX() > max){
					layer[0].addX(-scrollPitch);
					if(layer[0].getX() < max) layer[0].setX(max);
					setRenewFlag();
					flagInvalidate = true;
				} else {
					wipe.mode = 0;
				}
			} else if(wipe.mode == 26){	//右向きスクロール
				if(layer[0].getX() < 0){
					layer[0].addX(scrollPitch);
					if(layer[0].getX() > 0) layer[0].setX(0);
					setRenewFlag();
					flagInvalidate = true;
				} else {
					wipe.mode = 0;
				}
			}
		}

		boolean animeFlag = false;
		// While skipping, every animating layer is stopped. Otherwise the loop stops at the first
		// animating layer, because one is enough to force a redraw.
		for(int i=0;i<7;i++){
			if(layer[i].isAnime()){
				animeFlag = true;
				if(avg.isSkip()){
					layer[i].stopAnime();
				} else {
					break;
				}
			}
		}
		if(animeWaitFlag) animeFlag = false;

		if(renewFlag || animeFlag){
			drawBackBuffer();
			// Other screens draw over the composed scene in this order. A true result from the
			// staff roll also forces the front buffer to update.
			avg.ttitlemenu.render(canvasBack);
			flagInvalidate |= avg.tStaffRoll.render(canvasBack);
			avg.tMap.render(canvasBack);
			avg.tGeneralMap.render(canvasBack);
			resetRenewFlag();
		}

		// Strip, blind and shutter wipes (modes 5 to 18) are left out, so their partial reveals
		// are not overwritten by a full copy.
		if((flagInvalidate || animeFlag) && (wipe.mode < 5 || wipe.mode > 18)){
			canvasFore.drawBitmap(imageBack, 0, 0, null);
			invalidate();
		}

		int x = 0;
		int y = 0;
		if(wipe.mode!=0){
			if(wipe.mode == 1){		//no wipe
				canvasFore.drawBitmap(imageBack, 0, 0, null);
				invalidate();
				wipe.mode = 0;
			} else if(wipe.mode == 2){		//fade wipe
				// With no time given, the fade lasts 8 ticks. Time is given in hundredths of a
				// tick count, so 800 gives count 8.
				if(wipe.time == 0) wipe.time = WipeFadeCountMax * 100;
				int count = (int)(wipe.time / 100);

				if(wipe.counter < count){
					if(wipe.counter == 0){
						canvasFore.drawBitmap(imageBack, 0, 0, null);	//前をワイプ後で上書きするんだとしたらここで更新してやる
						invalidate();
					}
					// With count 8, the step is 255/8 = 31, so the alpha goes 255, 224, ... and
					// ends at 38 on counter 7 before the overlay is hidden.
					wipeView.setAlpha((255 - (wipe.counter * (255 / count))));
					wipeView.invalidate();
				} else {
					wipeView.setVisibility(View.INVISIBLE);
					wipe.mode = 0;
				}
			} else if(wipe.mode == 3){		//message fade in
				if(wipe.counter < 8){
					// The alpha rises 31, 62, ... to 248 over eight ticks.
					avg.tMessage.meswin.setAlpha(31 * (wipe.counter + 1));
				} else {
					wipe.mode = 0;
				}
			} else if(wipe.mode == 4){		//message fade out
				if(wipe.counter < 8){
					avg.tMessage.meswin.setAlpha(255 - (31 * (wipe.counter + 1)));
				} else {
					avg.tMessage.meswin.setVisible(false);
					wipe.mode = 0;
				}
			} else if((wipe.mode==5) || (wipe.mode==6)){		//vblind wipe
				// Each tick copies one pixel row inside every 16-row band; mode 6 walks the rows
				// bottom-up. After 16 ticks every row has been copied.
				if(wipe.counter < WipeVBlindPitch){
					int cnt;
					if(wipe.mode == 5){
						cnt = wipe.counter;
					} else {
						cnt = WipeVBlindPitch - wipe.counter - 1;
					}

					for(int sy=0;sy<tss.canvasHeight;sy+=WipeVBlindPitch){
						Rect r = new Rect(0, sy + cnt, tss.canvasWidth, sy + cnt + 1);
						canvasFore.drawBitmap(imageBack, r, r, null);
					}
					invalidate();
				} else {
					wipe.mode = 0;
				}
			} else if((wipe.mode==7) || (wipe.mode==8)){		//hblind wipe
				if(wipe.counter < WipeHBlindPitch){
					int cnt;
					if(wipe.mode == 7){
						cnt = wipe.counter;
					} else {
						cnt = WipeHBlindPitch - wipe.counter - 1;
					}

					for(int sx=0;sx<tss.canvasWidth;sx+=WipeHBlindPitch){
						Rect r = new Rect(sx + cnt, 0, sx + cnt + 1, tss.canvasHeight);
						canvasFore.drawBitmap(imageBack, r, r, null);
					}
					invalidate();
				} else {
					wipe.mode = 0;
				}
			} else if((wipe.mode==9) || (wipe.mode==10)){		//tb wipe
				// Copies one 8-pixel band per tick, from the top in mode 9 or from the bottom in
				// mode 10.
				if(wipe.counter < WipeTBCountMax){
					int cnt;
					if(wipe.mode == 9){
						cnt = wipe.counter;
					} else {
						cnt = WipeTBCountMax - wipe.counter - 1;
					}

					Rect r = new Rect(0, cnt * WipeTBPitch,
							tss.canvasWidth, cnt * WipeTBPitch + WipeTBPitch);
					canvasFore.drawBitmap(imageBack, r, r, null);
					invalidate();
				} else {
					wipe.mode = 0;
				}
			} else if((wipe.mode==11) || (wipe.mode==12)){		//lr wipe
				// Same as the top-to-bottom wipe, but with vertical 8-pixel columns from the left
				// (11) or the right (12).
				if(wipe.counter < WipeLRCountMax){
					int counter;
					if(wipe.mode == 11){
						counter = wipe.counter;
					} else {
						counter = WipeLRCountMax - wipe.counter - 1;
					}

					Rect r = new Rect(counter * WipeLRPitch, 0,
							counter * WipeLRPitch + WipeLRPitch, tss.canvasHeight);
					canvasFore.drawBitmap(imageBack, r, r, null);
					invalidate();
				} else {
					wipe.mode = 0;
				}
			} else if((wipe.mode==13) || (wipe.mode==14)){		//hinout wipe
				// Mode 13 closes in from both edges, and mode 14 opens out from the centre. With a
				// height of 480 (a count of 30), the first tick of mode 13 copies bands 0 and 59,
				// and mode 14 copies bands 29 and 30.
				if(wipe.counter < WipeHinoutCountMax){
					int cnt0;
					int cnt1;
					if(wipe.mode == 13){
						cnt0 = wipe.counter;
					} else {
						cnt0 = WipeHinoutCountMax - wipe.counter - 1;
					}
					if(wipe.mode == 13){
						cnt1 = WipeHinoutCountMax * 2 - wipe.counter - 1;
					} else {
						cnt1 = WipeHinoutCountMax + wipe.counter;
					}

					Rect r0 = new Rect(0, cnt0 * WipeHinoutPitch,
							tss.canvasWidth, cnt0 * WipeHinoutPitch + WipeHinoutPitch);
					Rect r1 = new Rect(0, cnt1 * WipeHinoutPitch,
							tss.canvasWidth, cnt1 * WipeHinoutPitch + WipeHinoutPitch);
					canvasFore.drawBitmap(imageBack, r0, r0, null);
					canvasFore.drawBitmap(imageBack, r1, r1, null);
					invalidate();
				} else {
					wipe.mode = 0;
				}
			} else if((wipe.mode==15) || (wipe.mode==16)){		//vinout wipe
				if(wipe.counter < WipeVinoutCountMax){
					int cnt0;
					int cnt1;
					if(wipe.mode == 15){
						cnt0 = wipe.counter;
					} else {
						cnt0 = WipeVinoutCountMax - wipe.counter - 1;
					}
					if(wipe.mode == 15){
						cnt1 = WipeVinoutCountMax * 2 - wipe.counter - 1;
					} else {
						cnt1 = WipeVinoutCountMax + wipe.counter;
					}

					Rect r0 = new Rect(cnt0 * WipeVinoutPitch, 0,
							cnt0 * WipeVinoutPitch + WipeVinoutPitch, tss.canvasHeight);
					Rect r1 = new Rect(cnt1 * WipeVinoutPitch, 0,
							cnt1 * WipeVinoutPitch + WipeVinoutPitch, tss.canvasHeight);
					canvasFore.drawBitmap(imageBack, r0, r0, null);
					canvasFore.drawBitmap(imageBack, r1, r1, null);
					invalidate();
				} else {
					wipe.mode = 0;
				}
			} else if(wipe.mode==17){		//hshutter wipe
				// Black strips close from the top and bottom toward the middle, and then the new
				// image is revealed outward from the middle. With 15 strips, ticks 0 to 7 paint
				// strips 0/14 through 7/7, tick 8 draws nothing, ticks 9 to 16 reveal 7/7 out to
				// 0/14, and the wipe ends at tick 17.
				if(wipe.counter <= WipeHShutterCountMax / 2){
					int cnt0 = wipe.counter;
					int cnt1 = WipeHShutterCountMax - wipe.counter - 1;
					Paint paint = new Paint();
					paint.setColor(Color.BLACK);
					canvasFore.drawRect(0, cnt0 * WipeHShutterPitch,
							tss.canvasWidth, cnt0 * WipeHShutterPitch + WipeHShutterPitch, paint);
					canvasFore.drawRect(0, cnt1 * WipeHShutterPitch,
							tss.canvasWidth, cnt1 * WipeHShutterPitch + WipeHShutterPitch, paint);
					invalidate();
				} else if(wipe.counter <= WipeHShutterCountMax + 1){
					if(wipe.counter > WipeHShutterCountMax / 2 + 1){
						int cnt0 = WipeHShutterCountMax - wipe.counter + 1;
						int cnt1 = wipe.counter - 2;
						Rect r0 = new Rect(0, cnt0 * WipeHShutterPitch,
								tss.canvasWidth, cnt0 * WipeHShutterPitch + WipeHShutterPitch);
						Rect r1 = new Rect(0, cnt1 * WipeHShutterPitch,
								tss.canvasWidth, cnt1 * WipeHShutterPitch + WipeHShutterPitch);
						canvasFore.drawBitmap(imageBack, r0, r0, null);
						canvasFore.drawBitmap(imageBack, r1, r1, null);
						invalidate();
					}
				} else {
					wipe.mode = 0;
				}
			} else if(wipe.mode==18){		//vshutter wipe
				// Column version of the shutter, with its own thresholds for the closing and
				// opening halves.
				if(wipe.counter < WipeVShutterCountMax / 2){
					int cnt0 = wipe.counter;
					int cnt1 = WipeVShutterCountMax - wipe.counter - 1;
					Paint paint = new Paint();
					paint.setColor(Color.BLACK);
					canvasFore.drawRect(cnt0 * WipeVShutterPitch, 0,
							cnt0 * WipeVShutterPitch + WipeVShutterPitch, tss.canvasHeight, paint);
					canvasFore.drawRect(cnt1 * WipeVShutterPitch, 0,
							cnt1 * WipeVShutterPitch + WipeVShutterPitch, tss.canvasHeight, paint);
					invalidate();
				} else if(wipe.counter <= WipeVShutterCountMax){
					if(wipe.counter > WipeVShutterCountMax / 2 + 1){
						int cnt0 = WipeVShutterCountMax - wipe.counter + 1;
						int cnt1 = wipe.counter - 2;
						Rect r0 = new Rect(cnt0 * WipeVShutterPitch, 0,
								cnt0 * WipeVShutterPitch + WipeVShutterPitch, tss.canvasHeight);
						Rect r1 = new Rect(cnt1 * WipeVShutterPitch, 0,
								cnt1 * WipeVShutterPitch + WipeVShutterPitch, tss.canvasHeight);
						canvasFore.drawBitmap(imageBack, r0, r0, null);
						canvasFore.drawBitmap(imageBack, r1, r1, null);
						invalidate();
					}
				} else {
					wipe.mode = 0;
				}
			} else if(wipe.mode == 27){		//マスク
				// On the first frame the front buffer already takes the new scene; the overlay
				// holding the old frame hides it until the mask erodes the overlay.
				if(wipe.counter == 0){
					canvasFore.drawBitmap(imageBack, 0, 0, null);	//前をワイプ後で上書きするんだとしたらここで更新してやる
					invalidate();
				}
				// A frame-driven mask: the threshold grows by 8 per tick and stops at 160. That is
				// past the largest mask value (127) plus the 16-step fade, so every cell has been
				// cleared by then.
				int count2 = (wipe.counter + 1) * 8;
				wipeView.renderMask(count2);
				wipeView.invalidate();

				if(count2 >= 160){
					wipe.mode = 0;
					wipeView.setVisibility(View.INVISIBLE);
					wipeView.clearPixels();
					wipeView.clearMask();
				}
			} else if(wipe.mode == 28){		//マスク１
				if(wipe.counter == 0){
					// Counter is set to 1 so that this setup runs once. After that, progress is
					// measured by elapsed time, not by ticks.
					wipe.timerStart = SystemClock.uptimeMillis();
					canvasFore.drawBitmap(imageBack, 0, 0, null);	//前をワイプ後で上書きするんだとしたらここで更新してやる
					invalidate();
					wipe.counter = 1;

				}
				long pass = SystemClock.uptimeMillis() - wipe.timerStart;
				if(pass > wipe.time) pass = wipe.time;
				// For example, with time 1000 and 500 ms passed, the threshold is 80. pass is
				// clamped, so the final frame is exactly 160.
				int count2 = (int)((float)pass / wipe.time * 160f);
				wipeView.renderMask(count2);
				wipeView.invalidate();

				if(pass >= wipe.time){
					wipe.mode = 0;
					wipeView.setVisibility(View.INVISIBLE);
					wipeView.clearPixels();
					wipeView.clearMask();
				}
			} else if(((wipe.mode >= 29) && (wipe.mode <= 31))
					|| ((wipe.mode >= 32) && (wipe.mode <= 34))){
				if(((wipe.mode >= 29) && (wipe.mode <= 31)) && (wipe.counter < WipeShakeCountMax - 1)
						|| ((wipe.mode >= 32) && (wipe.mode <= 34)) && (wipe.counter < WipeShake2CountMax - 1)){
					// Rows give the offset pattern per mode group: both axes, vertical only, or
					// horizontal only. Modes 32 to 34 use counter>>1, so each offset is held for
					// two ticks over a longer run.
					int[][] vx = {{-sh, sh, sh, -sh}, {0, 0, 0, 0}, {-sh, sh, -sh, sh}};
					int[][] vy = {{-sh, sh, -sh, sh}, {-sh, sh, -sh, sh}, {0, 0, 0, 0}};
					x = vx[(wipe.mode - 29) % 3][((wipe.mode <= 31) ? wipe.counter : wipe.counter >> 1) & 3];
					y = vy[(wipe.mode - 29) % 3][((wipe.mode <= 31) ? wipe.counter : wipe.counter >> 1) & 3];

					// The front buffer is cleared to black first, so the edge exposed by the
					// offset does not show the previous frame.
					imageFore.eraseColor(Color.BLACK);
				} else {
					wipe.mode = 0;
				}
				// On the last tick x and y stay 0, which redraws the frame unshifted.
				canvasFore.drawBitmap(imageBack, x, y, null);
				invalidate();
			}
		}

		// The message window receives the same shake offset as the scene, so they move together.
		if(!avg.isMesOffFlag()){
			avg.tMessage.meswin.render(x, y);
			if(avg.tSelect.getVisible()) avg.tSelect.invalidate();
		}
	}
	/**
	 * Orders the layer indices by ascending priority with a simple exchange sort, draws the
	 * background, then the free text, then the other layers from the highest priority value down.
	 * A lower priority value is therefore drawn later and appears on top.
	 */
	public void drawBackBuffer() {
		int[] index = new int[7];
		for(int i=0;i<7;i++) index[i] = i;
		for(int i=0;i<6;i++){
			for(int j=i+1;j<7;j++){
				int priority0 = layer[index[i]].getPriority();
				int priority1 = layer[index[j]].getPriority();
				if(priority0 > priority1){
					int work = index[i];
					index[i] = index[j];
					index[j] = work;
				}
			}
		}

		long currentTime = SystemClock.uptimeMillis();
		layer[0].render(canvasBack, currentTime);
		if(stringarray.size()>0){
			for(int i=0;i<stringarray.size();i++){
				StringArray sa = stringarray.get(i);
				if(sa != null){
					Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
					p.setTextSize(sa.size);
					p.setColor(sa.c);
					p.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
					canvasBack.drawText(sa.string, sa.x, sa.y, p);
				}
			}
		}
		if(stringarraymes.size()>0){
			// Message lines start at this fixed point and step down 20 pixels. A null entry still
			// advances the line position.
			int x = 410;
			int y = 349;
			for(int i=0;i<stringarraymes.size();i++){
				String str = stringarraymes.get(i);
				if(str != null){
					Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
					p.setTextSize(16);
					p.setColor(0xffffffff);
					p.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
					canvasBack.drawText(str, x, y, p);
				}
				y += 20;
			}
		}
		for(int i=6;i>=0;i--){
			// The background was already drawn first, so it is skipped wherever the sort placed
			// it.
			if(index[i]==0) continue;
			layer[index[i]].render(canvasBack, currentTime);
		}
	}
	public void setRenewFlag() {
		renewFlag = true;
	}
	public void resetRenewFlag() {
		renewFlag = false;
	}

	public boolean loadBGImage(String filename) {
		return layer[0].loadImage(filename);
	}
	public boolean loadBGColor(int color){
		return layer[0].loadImageColor(color);
	}
	public void reloadBGImage() {
		layer[0].reloadImage();
	}
	public void destroyBGImage(){
		layer[0].stopMove();
		layer[0].destroyImage();
	}
	public void setBGPos(int x,int y){
		layer[0].setXY(x,y);
	}
	public void addBGPos(int x,int y){
		layer[0].addXY(x,y);
	}
	public void setScrollPitch(int value) {
		scrollPitch = value;
	}
	/**
	 * The most negative x the background can scroll to; mode 25 moves toward it.
	 */
	public int getBGScrollWidth(){
		return tss.canvasWidth - layer[0].getWidth();
	}
	public int getBGScrollHeight(){
		return tss.canvasHeight - layer[0].getHeight();
	}
	public void setBGScale(int x){
		layer[0].setScale(x);
	}
	public void setBGCenter(int x,int y){
		layer[0].setXcenter(x);
		layer[0].setYcenter(y);
	}
	public void setBGMove(int x,int y,int time,boolean anime){
		layer[0].setMove(x,y,time,anime);
	}
	public void setBGMove(int x,int y,int time,int c_alpha,boolean anime){
		layer[0].setMove(x,y,time,c_alpha,anime);
	}
	public boolean isBGMove(){
		return layer[0].isMove();
	}
	public boolean isMove(int id){
		return layer[id].isMove();
	}
	public void isBGMoveStop(){
		layer[0].isMoveStop();
	}
	public void isMoveStop(int id){
		layer[id+1].isMoveStop();
	}
	public void setBGZoom(float x,int time,boolean anime){
		layer[0].setZoom(x, time, anime);
	}
	public void setBGZoom(float x,int time,int xcen,int ycen,boolean anime){
		layer[0].setZoom(x, time, xcen, ycen, anime);
	}
	public boolean isBGZoom(){
		return layer[0].isZoom();
	}
	public boolean isZoom(int id){
		return layer[id].isZoom();
	}
	public void isBGZoomStop(){
		layer[0].isZoomStop();
	}
	public void isZoomStop(int id){
		layer[id+1].isZoomStop();
	}
	public void setBGAlpha(int x,int time,boolean anime){
		layer[0].setAlpha(x,time,anime);
	}
	public boolean isBGAlpha(){
		return layer[0].isAlpha();
	}
	public boolean isAlpha(int id){
		return layer[id].isAlpha();
	}
	public void isBGAlphaStop(){
		layer[0].isAlphaStop();
	}
	public void isAlphaStop(int id){
		layer[id+1].isAlphaStop();
	}

	/**
	 * CG ids 0 to 5 map to layers 1 to 6.
	 */
	public boolean loadCGImage(int id, String filename) {
		return layer[id + 1].loadImage(filename);
	}
	public void reloadCGImage() {
		for (int i = 0; i < 6; i++)
			reloadCGImage(i);
	}
	public void reloadCGImage(int id) {
		layer[id + 1].reloadImage();
	}
	public void clearCGImage(){
		for (int i = 0; i < 6; i++)
			clearCGImage(i);
	}
	public void clearCGImage(int id){
		layer[id+1].clearImage();
	}
	public void destroyCGImage(){
		for(int i=0;i<6;i++) destroyCGImage(i);
	}
	public void destroyCGImage(int id){
		layer[id+1].stopMove();
		layer[id+1].destroyImage();
	}
	public void setCGPos(int id,int x,int y){
		layer[id+1].setXY(x,y);
		layer[id+1].setCenter(true);
	}
	public void addCGPos(int id,int x,int y){
		layer[id+1].addXY(x,y);
		layer[id+1].setCenter(true);
	}
	public void setCGPriority(int id,int priority){
		layer[id+1].setPriority(priority);
	}
	public void setCGScale(int id,int scale){
		layer[id+1].setScale(scale);
	}
	public void setCGOpacity(int id,int opacity){
		layer[id+1].setAlpha(opacity);
	}
	public void setCGCenter(int id,int xpos,int ypos){
		layer[id+1].setXcenter(xpos);
		layer[id+1].setYcenter(ypos);
	}
	public void setCGMove(int id,int x,int y,int time,boolean anime){
		layer[id+1].setMove(x,y,time,anime);
	}
	public void setCGMove(int id,int x,int y,int time,int c_alpha,boolean anime){
		layer[id+1].setMove(x,y,time,c_alpha,anime);
	}
	public boolean isCGMove(int id){
		return layer[id+1].isMove();
	}
	public void setCGZoom(int id,float x,int time,boolean anime){
		layer[id+1].setZoom(x, time, anime);
	}
	public void setCGZoom(int id,float x,int time,int xcen,int ycen,boolean anime){
		layer[id+1].setZoom(x, time, xcen, ycen, anime);
	}
	public boolean isCGZoom(int id){
		return layer[id+1].isZoom();
	}
	public void setCGAlpha(int id,int x,int time,boolean anime){
		layer[id+1].setAlpha(x,time,anime);
	}
	public boolean isCGAlpha(int id){
		return layer[id+1].isAlpha();
	}

	/**
	 * Sets the static shake amplitude and length for modes 29 to 31; modes 32 to 34 always run 33
	 * ticks.
	 */
	public void setWipeShake(int s, int c){
		sh = s;
		WipeShakeCountMax = c;
	}
	/**
	 * When effects are off or skipping is on, any requested wipe becomes an instant swap (mode 1).
	 */
	public void setWipe(int mode, String maskname, long time) {
		if (!avg.globaldata.environment.getEffectMode())	mode = 1;
		if (avg.getSkipFlag()) mode = 1;
		setWipe2(mode, maskname, time);
	}
	/**
	 * Starts a wipe without those overrides. Shake modes (29 and up) do not set the renew flag, so
	 * they move the existing frame.
	 */
	public void setWipe2(int mode, String maskname, long time) {
		for(int i=0;i<7;i++){
			layer[i].setImageData();
		}

		wipe.mode = mode;
		wipe.counter = -1;
		wipe.time = time;
		wipeView.setVisibility(View.INVISIBLE);

		if (wipe.mode <29) setRenewFlag();

		if (wipe.mode == 1) return;	//no wipe

		// The preset mask modes 19 to 22 become the frame-driven mask mode 27, each with a fixed
		// mask resource.
		if(wipe.mode == 19){
			wipe.mode = 27;
			maskname = "maskcirclein";
		} else if(wipe.mode == 20){
			wipe.mode = 27;
			maskname = "maskcircleout";
		} else if(wipe.mode == 21){
			wipe.mode = 27;
			maskname = "maskrrotate";
		} else if(wipe.mode == 22){
			wipe.mode = 27;
			maskname = "masklrotate";
		}

		if(wipe.mode == 2 || maskname != null){
			// Snapshots the current front frame into the overlay before tick copies the new scene
			// beneath it.
			wipeView.setImage(imageFore);
			wipeView.setVisibility(View.VISIBLE);
			wipeView.setAlpha(255);
			if(maskname != null) {
				wipeView.makePixels();
				wipeView.setMask(maskname);
				wipe.time = time;
				if(time == 0) wipe.time = 1;	// the timed mask wipe divides by this
			}
		}
	}
	public boolean isWipe(){
		return wipe.mode != 0;
	}
	public void setIconMode(int mode){
		iconView.setMode(mode);
	}
	/**
	 * Composites the front buffer, the message view and the selection view's cache at canvas
	 * resolution, then saves the result as a JPEG.
	 */
	public void makeScreenShot(String filename){
		int width = tss.canvasWidth;
		int height = tss.canvasHeight;
		Bitmap bitmap;
		Canvas canvas;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		canvas.drawBitmap(imageFore, null, new Rect(0, 0, width, height), null);

		avg.tMessage.renderMessageView(canvas);

		// Turning the cache off and on discards any cached bitmap, so getDrawingCache renders the
		// selection view's current state.
		avg.tSelect.setDrawingCacheEnabled(false);
		avg.tSelect.setDrawingCacheEnabled(true);
		Bitmap b = avg.tSelect.getDrawingCache();

		// The selection view covers the whole screen, so only its surface rectangle is cut out and
		// scaled back to canvas size.
		canvas.drawBitmap(b,
			new Rect(
				avg.tScreenStatus.left, avg.tScreenStatus.top,
				avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
				avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight),
			new Rect(0, 0, width, height),
			null);

		avg.tstorage.putStorageJpeg(filename, bitmap);
	}
	public void makeThumbnail(String filename){
		// The height is 72 times the magnification, and the width keeps the surface's aspect
		// ratio. For example, a 1280x720 surface at magnification 1 gives 128x72.
		int width = (int) (ThumbnailHeight * tss.surfaceWidth / tss.surfaceHeight * tss.magnification);
		int height = (int) (ThumbnailHeight * tss.magnification);
		Bitmap bitmap;
		Canvas canvas;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		canvas.drawBitmap(imageFore, null, new Rect(0, 0, width, height), null);

		avg.tMessage.renderMessageView(canvas);

		avg.tSelect.setDrawingCacheEnabled(false);
		avg.tSelect.setDrawingCacheEnabled(true);
		Bitmap b = avg.tSelect.getDrawingCache();

		canvas.drawBitmap(b,
			new Rect(
				avg.tScreenStatus.left, avg.tScreenStatus.top,
				avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
				avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight),
			new Rect(0, 0, width, height),
			null);

		avg.tstorage.putStorageJpeg(filename, bitmap);
	}
	public void clearStringArray(){
		stringarray.clear();
	}
	public void addStringArray(String string, int size, int x, int y, int c){
		stringarray.add(new StringArray(string, size, x, y, c));
	}
	public void clearStringArrayMes(){
		stringarraymes.clear();
	}
	/**
	 * Appends a message line and drops the oldest one once there are more than six.
	 */
	public void addStringArrayMes(String string){
		stringarraymes.add(string);
		if(stringarraymes.size() > 6){
			stringarraymes.remove(0);
		}
	}
	public void animationstart(long animationSet){
		for(int i=0;i<7;i++){
			layer[i].animeStart(animationSet);
		}
		animeWaitFlag = false;
	}
	public void animationstop(){
		for(int i=0;i<7;i++){
			layer[i].stopAnime();
		}
	}
	public void animationWait(){
		animeWaitFlag = true;
	}
	/**
	 * Shared wipe state: mode selects the effect (0 means idle), counter counts ticks, and time
	 * with timerStart drives the timed mask.
	 */
	private class WipeStatus {
		int counter;
		int mode;
		long time;
		long timerStart;
		int[] oldpixels;
		int[] backpixels;
	}
	/**
	 * Full-screen overlay that shows the old frame during fade and mask wipes. A mask wipe erases
	 * the overlay's pixels cell by cell according to a half-resolution mask.
	 */
	private class WipeView extends View {
		private Avg avg;
		private Bitmap image;
		private Canvas canvas;
		private int[] pixelsImage;
		private byte[] pixelsMask = null;
		private int alpha;
		private Paint paint;

		public WipeView(Context context) {
			super(context);
			avg = (Avg) context;
			this.avg.addContentView(this, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

			paint = new Paint();
			paint.setColor(0);

			image = Bitmap.createBitmap(tss.canvasWidth, tss.canvasHeight,
					Bitmap.Config.ARGB_8888);
			canvas = new Canvas(image);

			setVisibility(View.INVISIBLE);
		}
		private void setAlpha(int alpha){
			this.alpha = alpha;
		}
		private void setImage(Bitmap image){
			canvas.drawBitmap(image, 0, 0, null);
		}
		/**
		 * Copies the overlay image into an int array that renderMask changes in place.
		 */
		private void makePixels(){
			pixelsImage = new int[tss.canvasWidth * tss.canvasHeight];
			image.getPixels(pixelsImage, 0, tss.canvasWidth, 0, 0, tss.canvasWidth, tss.canvasHeight);
		}
		private void clearPixels(){
			pixelsImage = null;
		}
		/**
		 * Reads the mask bitmap at half canvas size. Each value comes from the lowest 8 bits
		 * shifted right once, so it falls between 0 and 127 and stays positive as a byte.
		 */
		private void setMask(String maskname){
			Bitmap bmp = BitmapFactory.decodeResource(avg.getResources(),
					avg.getResources().getIdentifier(maskname, "drawable", avg.getPackageName()), bitmapoptions);
			int w = tss.canvasWidth / 2;
			int h = tss.canvasHeight / 2;
			int[] pixels = new int[w * h];
			bmp.getPixels(pixels, 0, w, 0, 0,
					bmp.getWidth(), bmp.getHeight());
			int index;
			if(pixelsMask == null)
				pixelsMask = new byte[w * h];
			for(int y=0;y<h;y++){
				index = y * w;
				for(int x=0;x<w;x++){
					pixelsMask[index + x] = (byte) ((pixels[index + x] & 255) >> 1);
				}
			}
		}
		private void clearMask(){
			pixelsMask = null;
		}
		/**
		 * Each mask cell covers a 2x2 block: index2 is the block's top-left pixel, and index3 is
		 * the pixel one row below it. Cells whose value is at most count fade with alpha
		 * 255-(count-m)*16. For example, count 40 and m 30 give 95.
		 */
		private void renderMask(int count){
			int m;
			int a;
			int index = 0;
			int index2 = 0;
			int index3 = tss.canvasWidth;
			int w = tss.canvasWidth / 2;
			int h = tss.canvasHeight / 2;
			for(int y=0;y<h;y++){
				for(int x=0;x<w;x++){
					m = pixelsMask[index];
					if((m >= 0) && (m <= count)){
						a = 255 - (count - m) * 16;
						if(a <= 0){
							// Once fully transparent, the cell is set to 255, which is stored as
							// -1, so the m>=0 test skips it on later frames.
							pixelsMask[index] = (byte) 255;
							pixelsImage[index2] = 0;
							pixelsImage[index2+1] = 0;
							pixelsImage[index3] = 0;
							pixelsImage[index3+1] = 0;
						} else {
							pixelsImage[index2] = (pixelsImage[index2] & 0xffffff) | (a<<24);
							pixelsImage[index2+1] = (pixelsImage[index2+1] & 0xffffff) | (a<<24);
							pixelsImage[index3] = (pixelsImage[index3] & 0xffffff) | (a<<24);
							pixelsImage[index3+1] = (pixelsImage[index3+1] & 0xffffff) | (a<<24);
						}
					}
					index++;
					index2+=2;
					index3+=2;
				}
				// Skips the odd row already handled through index3, moving both indices down two
				// rows in total.
				index2+=tss.canvasWidth;
				index3+=tss.canvasWidth;
			}
			image.setPixels(pixelsImage, 0, tss.canvasWidth, 0, 0, tss.canvasWidth, tss.canvasHeight);
			canvas.drawPoint(0f, 0f, paint);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			BitmapDrawable d = new BitmapDrawable(image);
			d.setAntiAlias(true);
			d.setAlpha(alpha);
			d.setBounds(tss.left, tss.top, tss.left + tss.surfaceWidth,
					tss.top + tss.surfaceHeight);
			d.draw(canvas);
		}
	}
	/**
	 * Shows the skip (mode 1) or auto (mode 2) icon in the bottom-right corner of the surface,
	 * scaled by the magnification. Mode 0 hides it.
	 */
	private class IconView extends View{
		private Avg avg;
		private Bitmap imageSkip;
		private Bitmap imageAuto;
		private int mode;

		public IconView(Context context) {
			super(context);
			avg = (Avg) context;
			this.avg.addContentView(this, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

			imageAuto = avg.tstorage.loadImage("icon_auto");
			imageSkip = avg.tstorage.loadImage("icon_skip");

			mode = 0;
			setVisibility(View.INVISIBLE);
		}
		private void setMode(int mode){
			this.mode = mode;
			if(mode == 0){
				setVisibility(View.INVISIBLE);
			} else {
				setVisibility(View.VISIBLE);
			}
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			BitmapDrawable d = null;
			Bitmap bitmap = null;
			if(mode == 1){
				bitmap = imageSkip;
				d = new BitmapDrawable(bitmap);
			} else if(mode == 2){
				bitmap = imageAuto;
				d = new BitmapDrawable(bitmap);
			}
			if(d != null){
				d.setAntiAlias(true);

				int w = (int)(bitmap.getWidth() *  avg.tScreenStatus.magnification);
				int h = (int)(bitmap.getHeight() *  avg.tScreenStatus.magnification);
				int l = avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth - w;
				int t = avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight - h;
				d.setBounds(l, t, l + w, t + h);
				d.draw(canvas);
			}
		}
	}
	/**
	 * One free text item drawn over the background with its own size, position and color.
	 */
	private class StringArray{
		String string;
		int size;
		int x,y;
		int c;
		StringArray(String string, int size, int x, int y, int c){
			this.string = string;
			this.size = size;
			this.x = x;
			this.y = y;
			this.c = c;
		}
	}
}
