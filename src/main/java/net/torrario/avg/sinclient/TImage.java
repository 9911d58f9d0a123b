/*
 * Holds one on-screen picture layer and draws it with timed move, fade and zoom. The layer is a
 * stored image, a character composed from dress and face parts, or a solid colour fill. Persistent
 * state (file name, colour, position, alpha, scale, centre, visibility, priority) lives in
 * avg.localdata.image[index], and the private fields are render-time copies that setImageData
 * refreshes from it. setMove, setZoom and setAlpha start animations either at once or in a waiting
 * state until animeStart gives them a common start time. render expects now on the
 * SystemClock.uptimeMillis scale, because immediate animations take their start time from that
 * clock.
 */
package net.torrario.avg.sinclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;

public class TImage {
	//------------------------------------------------------------------------------------------------------------------
	// def
	//------------------------------------------------------------------------------------------------------------------
	public static final int BGIndex = 0;
	public static final int CGIndex = 1;

	private Avg avg;
	private Bitmap image;
	private BitmapDrawable drawable;
	/**
	 * Slot in avg.localdata.image that holds this layer's persisted state; every getter and setter
	 * reads or writes through it.
	 */
	private int index;	//image number
	/**
	 * Render copies of the stored position; setImageData refreshes them, and immediate moves write
	 * their target here directly.
	 */
	private int x, y;	//canvas coordinate
	private float scale;	//ズーム倍率
	private int opacity;	//透明度
	private int xcenter;	//中心座標
	private int ycenter;
	/**
	 * Animation mode per channel: 0 stopped, 1 running against its start and end times, 2 waiting
	 * for animeStart with the end-time field holding only the duration.
	 */
	private byte alpha;	//透明度系
	private byte zoom;		//ズーム系
	private byte move;		//移動系

	/**
	 * Set when a direct setter (setAlpha, setScale, setXY) overwrites the stored value;
	 * setImageData then cancels a running animation on that channel and clears the flag.
	 */
	private boolean seta;
	private boolean setz;
	private boolean setm;
	/**
	 * True only after setImageData has seen a bitmap; render draws nothing until then, and
	 * initialize clears it.
	 */
	private boolean visible;

	/**
	 * While running, these are absolute uptime milliseconds; while waiting, stime is -1 and ttime
	 * is the duration until animeStart adds the start time.
	 */
	private long stime, ttime;				//time (move)
	private long stime_a, ttime_a;			//time (alpha)
	private long stime_z, ttime_z;			//time (zoom)
	private int sx, sy, tx, ty;			//start/ target XY
	private int salpha, talpha;			//start/ target alpha
	private float szoom, tzoom;				//start/ target zoom

	private int color;							//image color

	//vertical offset per character id
	private int yoffset[]={
		600,510,510,290,
		400,500,500,500,
		550,320,450,480,
		450,400,410,
		375,360,410,320,
		320,350,300,480,
		500
	};

	//------------------------------------------------------------------------------------------------------------------
	// function
	//------------------------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------
	//	constructor
	//---------------------------------------------------------------------------
	public TImage(Context context, int index) {
		// The Context must be an Avg instance, or this cast throws ClassCastException.
		this.avg = (Avg)context;
		this.index = index;
		// initialize also writes defaults into localdata, so constructing a TImage resets the
		// stored state of its slot.
		initialize(this.index);
	}

	//---------------------------------------------------------------------------
	//	initialize
	//---------------------------------------------------------------------------
	private void initialize(int index) {
		//image data
		image = null;
		drawable = null;
		x = y = 0;
		// Defaults are 100 percent scale and full opacity; they are mirrored into localdata below
		// so stored and render state agree.
		scale = 100;
		opacity = 255;

		//avg.localdata data
		avg.localdata.image[index].setFileName(null);
		avg.localdata.image[index].setVisible(false);
		avg.localdata.image[index].setXY(x, y);
		avg.localdata.image[index].setAlpha(opacity);
		avg.localdata.image[index].setScale(scale);

		//animeStop flag
		alpha = zoom = move = 0;

		//reset image data
		seta = setz = setm = visible = false;
	}

	//---------------------------------------------------------------------------
	//setVisible
	//---------------------------------------------------------------------------
	public void setVisible(boolean visible) {
		// Changes only the stored flag; it takes effect at the next setImageData, which also
		// destroys a hidden bitmap.
		avg.localdata.image[index].setVisible(visible);
	}
	//---------------------------------------------------------------------------
	//getVisible
	//---------------------------------------------------------------------------
	public boolean getVisible() {
		return avg.localdata.image[index].getVisible();
	}
	//---------------------------------------------------------------------------
	//	reloadImage
	//---------------------------------------------------------------------------
	public void reloadImage() {
		// Rebuilds the bitmap from stored state. Scale, alpha and centre are read first because
		// loadImage resets them to 100, 255 and the bitmap's middle. They are written back
		// afterwards so the layer keeps its saved look.
		final String filename = avg.localdata.image[index].getFileName();
		scale = avg.localdata.image[index].getScale();
		opacity = avg.localdata.image[index].getAlpha();
		xcenter = avg.localdata.image[index].getXcenter();
		ycenter = avg.localdata.image[index].getYcenter();

		if(filename != null) {
			loadImage(filename);
			avg.localdata.image[index].setAlpha(opacity);
			avg.localdata.image[index].setScale(scale);
			avg.localdata.image[index].setXcenter(xcenter);
			avg.localdata.image[index].setYcenter(ycenter);
		} else {
			// With no file, a non-zero stored colour means a solid fill; colour 0 leads to no
			// bitmap being rebuilt.
			int color = avg.localdata.image[index].getColor();
			if(color != 0) {
				loadImageColor(color);
			}
		}
		return;
	}
	//---------------------------------------------------------------------------
	//	loadImage
	//---------------------------------------------------------------------------
	public boolean loadImage(String filename) {
		// On success the file name is stored, the colour cleared, and alpha, scale and centre
		// reset, with the centre at the bitmap's middle, e.g. 400x600 gives (200,300). On failure
		// the name is cleared and opaque black stored, so a later reloadImage draws a black fill,
		// while the current bitmap is loadImageSub's white fallback.
		if(loadImageSub(filename)) {
			avg.localdata.image[index].setFileName(filename);
			avg.localdata.image[index].setColor(0);

			avg.localdata.image[index].setAlpha(255);
			avg.localdata.image[index].setScale(100);
			avg.localdata.image[index].setXcenter(image.getWidth() / 2);
			avg.localdata.image[index].setYcenter(image.getHeight() / 2);
		} else {
			avg.localdata.image[index].setFileName(null);
			avg.localdata.image[index].setColor(0xFF000000);
		}

		// Both branches mark the layer visible and return true.
		setVisible(true);

		return true;
	}
	//---------------------------------------------------------------------------
	//	loadImageColor
	//---------------------------------------------------------------------------
	public boolean loadImageColor(int color) {
		// Records the colour as the slot's content and drops any file name, so reloadImage
		// recreates this fill.
		avg.localdata.image[index].setFileName(null);
		avg.localdata.image[index].setColor(color);
		avg.localdata.image[index].setVisible(true);

		// An existing canvas-sized ARGB_4444 bitmap is refilled in place; any other size or
		// config, including the RGB_565 fallback, is freed and reallocated.
		if (image != null && image.getWidth() == avg.tScreenStatus.canvasWidth && image.getHeight() == avg.tScreenStatus.canvasHeight && image.getConfig() == Bitmap.Config.ARGB_4444) {
			image.eraseColor(color);
		} else {
			imageRecycle();
			try {
				image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_4444);
			} catch (OutOfMemoryError e) {
				// After an OutOfMemoryError and a gc, one retry is made in RGB_565, which has no
				// alpha channel.
				System.gc();
				image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.RGB_565);
			}
			image.eraseColor(color);
			// render draws through this drawable, so it must wrap the current bitmap.
			drawable = new BitmapDrawable(image);
		}

		return true;
	}

	//---------------------------------------------------------------------------
	//	loadImageSub
	//---------------------------------------------------------------------------
	public boolean loadImageSub(String filename) {
		// The previous bitmap is freed before either branch runs; false is returned only when the
		// fallback below is used.
		boolean loadFlag = true;

		imageRecycle();
		// A comma at position 2 marks a composite character name: a two-character numeric id, two
		// dress parameters, face part names and optionally the sepia marker last, e.g.
		// "03,a,b,f1,f2". The id indexes chrInfo for the size and parts.
		if(filename.charAt(2) == ','){
			final String[] param = filename.split(",");
			final int id = Integer.parseInt(param[0]);

			int width=avg.tcanvas.chrInfo[id].width;
			int height=avg.tcanvas.chrInfo[id].height;
			Canvas canvas;
			try {
				// Tries full-colour ARGB_8888 first; after an OutOfMemoryError and a gc, one retry
				// at ARGB_4444.
				image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(image);
			} catch (OutOfMemoryError e) {
				System.gc();
				image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
				canvas = new Canvas(image);
			}

			// The dress chosen by parameters 1 and 2 is drawn first, at its recorded offset; a
			// null lookup skips it.
			final TCanvasGamma.ChrInfo.Status s=avg.tcanvas.chrInfo[id].getDress(param[1],param[2]);
			if(s!=null)canvas.drawBitmap(avg.tstorage.loadImage(s.name), s.x, s.y, null);

			// cnt is the last face parameter index, excluding a trailing sepia marker; e.g. six
			// parameters ending with the marker give faces at indexes 3 and 4.
			int cnt=param.length-1;
			boolean sepia = false;
			if("セピア化".equals(param[param.length-1])){
				cnt--;
				sepia = true;
			}
			// Faces are drawn from the last parameter back to index 3, so parts named earlier land
			// on top.
			for(int i=cnt;i>=3;i--){
				final TCanvasGamma.ChrInfo.Status s1=avg.tcanvas.chrInfo[id].getFace(param[i]);
				if(s1!=null)canvas.drawBitmap(avg.tstorage.loadImage(s1.name), s1.x, s1.y, null);
			}

			if (sepia) {
				// Works one row at a time with a buffer of one row's width.
				int[] pixels = new int[width];
				for (int y=0; y<height; y++) {
					image.getPixels(pixels, 0, width, 0, y, width, 1);
					for (int x=0; x<width; x++) {
						int r, g, b, y0;
						r = (0x00FF0000 & pixels[x]) >> 16;
						g = (0x00FF00 & pixels[x]) >> 8;
						b = 0x0000FF & pixels[x];

						// Luma weights 77/150/29 sum to 256, so >>8 divides them out; grey 200
						// stays 200.
						y0 = (77*r + 150*g + 29*b) >> 8;
						y0 = Math.min(0xFF, y0);

						// Tint ratios 1.0/0.9/0.85 turn grey into sepia, e.g. 200 becomes
						// (200,180,170); the pixel keeps its alpha.
						r = y0;
						g = (int)(y0 * 0.9);
						b = (int)(y0 * 0.85);

						pixels[x] = Color.argb(Color.alpha(pixels[x]), r, g, b);
					}
					image.setPixels(pixels, 0, width, 0, y, width, 1);
				}
			}
		} else {
			// A plain name is loaded from storage as-is.
			image = avg.tstorage.loadImage(filename);
		}
		// A null load is replaced by a canvas-sized opaque white bitmap so render still has
		// something to draw, and false is reported.
		if (image == null) {
			image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_4444);
			image.eraseColor(0xFFFFFFFF);
			loadFlag = false;
		}
		// Rebuilt here so the drawable always wraps the bitmap just made.
		drawable = new BitmapDrawable(image);
		return loadFlag;
	}

	//---------------------------------------------------------------------------
	//	destroyImage
	//---------------------------------------------------------------------------
	public void destroyImage() {
		// Frees the bitmap and resets both the render fields and the stored slot, so the file name
		// is lost and reloadImage restores nothing.
		imageRecycle();
		initialize(index);
	}
	//---------------------------------------------------------------------------
	//	setImageData
	//---------------------------------------------------------------------------
	public void setImageData() {
		//destroy if hidden
		if(!getVisible() && image != null)
			destroyImage();

		// Nothing is copied when there is no bitmap, including right after the destroy above.
		if(image == null)
			return;

		// Copies the stored values into the fields render reads.
		x = getX();
		y = getY();
		scale = getScale();
		opacity = getAlpha();
		xcenter = getXcenter();
		ycenter = getYcenter();

		// A running animation whose channel a direct setter overwrote is cancelled, so the new
		// value shows at once; waiting (mode 2) animations are left alone.
		if (move == 1 && setm)
			move = 0;
		if (zoom == 1 && setz)
			zoom = 0;
		if (alpha == 1 && seta)
			alpha = 0;

		seta = setz = setm = false;
		// From here render will draw this layer.
		visible = true;

		return;
	}

	//---------------------------------------------------------------------------
	//	render
	//description:画像描画関数.scale100%以外対応
	//---------------------------------------------------------------------------
	public void render(Canvas canvas, long now) {
		// Nothing is drawn until setImageData has marked the layer visible, or while no bitmap
		// exists.
		if (!visible || image == null)
			return;

		int x0, x1, y0, y1;
		int a_width = image.getWidth();
		int a_height = image.getHeight();
		int a_alpha = opacity;
		float a_scale = scale;

		//offset x & y
		x0 = y0 = 0;
		// Linear interpolation from (sx,sy) to (tx,ty), e.g. sx 0, tx 100, start 1000, end 1500,
		// now 1250 gives x0 50. At or past the end time the move stops and the stored x,y are
		// used.
		if (move == 1) {
			if (now < ttime) {
				double div1, div2;
				div1 = ttime - stime;
				div2 = now - stime;
				x0 = (int)Math.round(sx + (tx - sx) * div2 / div1);
				y0 = (int)Math.round(sy + (ty - sy) * div2 / div1);
			} else
				move = 0;
		}
		if (move != 1) {
			x0 = x;
			y0 = y;
		}

	//character y offset
	String fn = avg.localdata.image[index].getFileName();
	// Composite character layers are shifted down by 60 percent of the table entry for their
	// two-digit id, e.g. id 00 adds (int)(600*0.6)=360; this happens before x1,y1 so both edges
	// move.
	if(fn!=null && fn.charAt(2) == ','){
		int chrIndex=Integer.parseInt(fn.substring(0,2));
		y0+=(int)(yoffset[chrIndex]*0.6f);
	}

		x1 = x0 + a_width;
		y1 = y0 + a_height;

		//alpha
		if (alpha == 1) {
			// Example: salpha 0, talpha 255, halfway through gives 127.5+0.5, cast to 128.
			if (now < ttime_a)	{
				// The +0.5 rounds to nearest; the arithmetic is done in double before the cast.
				a_alpha	= (int)(salpha + (double)(talpha - salpha) * (now - stime_a) / (ttime_a - stime_a) + 0.5);
			} else
				alpha = 0;
		}
		if (alpha == 0)
			a_alpha	= opacity;

		//zoom
		if (zoom == 1) {
			// Scales are percentages, interpolated in float.
			if (now < ttime_z)
				a_scale = szoom+(tzoom-szoom)*	(float)(now-stime_z)/(float)(ttime_z-stime_z);
			else
				zoom = 0;
		}
		if (zoom == 0)
			a_scale = scale;

		//apply scale
		if (a_scale != 100) {
			// w and h are the total growth in pixels, split around the centre point in proportion
			// so that point stays in place. E.g. width 200, scale 150, xcenter 50: w 100, left 25,
			// right 75, giving 300 wide with the centre point fixed.
			float w = (int)(a_width * a_scale / 100.0f - a_width);
			float h = (int)(a_height * a_scale / 100.0f - a_height);

			float left = xcenter / (float)a_width * w;
			float right = (a_width - xcenter) / (float)a_width * w;
			float top = ycenter / (float)a_height * h;
			float bottom = (a_height - ycenter) / (float)a_height * h;

			x0 = (int)(x0 - left);
			x1 = (int)(x1 + right);
			y0 = (int)(y0 - top);
			y1 = (int)(y1 + bottom);
		}

		//center shift
		final int cw = avg.tScreenStatus.canvasWidth / 2;
		final int ch = avg.tScreenStatus.canvasHeight / 2;

		x0 = x0 - a_width / 2 + cw;
		x1 = x1 - a_width / 2 + cw;
		y0 = y0 - a_height / 2 + ch;
		y1 = y1 - a_height / 2 + ch;

		//draw
		if (a_alpha != 0) {
			// Reached only for non-zero alpha; the bounds stretch the bitmap to the scaled
			// rectangle.
			drawable.setBounds(x0, y0, x1, y1);
			drawable.setAlpha(a_alpha);
			drawable.draw(canvas);
		}

		return;
	}

	//---------------------------------------------------------------------------
	//	setXY
	//---------------------------------------------------------------------------
	public void setXY(int x, int y) {
		// Sets setm so setImageData cancels a running move; setX, setY and the add methods leave
		// the flags alone.
		avg.localdata.image[index].setXY(x, y);
		setm = true;
	}
	//---------------------------------------------------------------------------
	//	setX
	//---------------------------------------------------------------------------
	public void setX(int x) {
		avg.localdata.image[index].setX(x);
	}
	//---------------------------------------------------------------------------
	//	setY
	//---------------------------------------------------------------------------
	public void setY(int y) {
		avg.localdata.image[index].setY(y);
	}
	//---------------------------------------------------------------------------
	//	addXY
	//---------------------------------------------------------------------------
	public void addXY(int x, int y) {
		avg.localdata.image[index].addXY(x, y);
	}
	//---------------------------------------------------------------------------
	//	addX
	//---------------------------------------------------------------------------
	public void addX(int x) {
		avg.localdata.image[index].addX(x);
	}
	//---------------------------------------------------------------------------
	//	addY
	//---------------------------------------------------------------------------
	public void addY(int y) {
		avg.localdata.image[index].addY(y);
	}
	//---------------------------------------------------------------------------
	//	getX
	//---------------------------------------------------------------------------
	public int getX() {
		return avg.localdata.image[index].getX();
	}
	//---------------------------------------------------------------------------
	//	getY
	//---------------------------------------------------------------------------
	public int getY() {
		return avg.localdata.image[index].getY();
	}
	//---------------------------------------------------------------------------
	//make center
	//---------------------------------------------------------------------------
	public void setCenter(boolean checked) {
		avg.localdata.image[index].setCenter(checked);
	}

	public int getWidth() {
		// Needs a loaded bitmap; with none, image is null and this throws NullPointerException.
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	//---------------------------------------------------------------------------
	//	setScale	description:拡大縮小値をセット
	//---------------------------------------------------------------------------
	public void setScale(float s) {

		// Scale is a percentage with 100 meaning unscaled; setz makes setImageData cancel a
		// running zoom.
		avg.localdata.image[index].setScale(s);

		//for flag
		setz = true;

		return;
	}

	public float getScale() {
		return avg.localdata.image[index].getScale();
	}

	//---------------------------------------------------------------------------
	//	setAlpha
	//---------------------------------------------------------------------------
	public void setAlpha(int a) {
		// seta makes setImageData cancel a running fade and show this value instead.
		avg.localdata.image[index].setAlpha(a);

		seta = true;
	}
	public int getAlpha() {
		return avg.localdata.image[index].getAlpha();
	}

	//---------------------------------------------------------------------------
	//	setXcenter	description:画像の中心値をセット	param:横座標
	//---------------------------------------------------------------------------
	public void setXcenter(int x) {
		// The centre is in bitmap pixels; render keeps this point fixed while scaling.
		avg.localdata.image[index].setXcenter(x);
	}

	//---------------------------------------------------------------------------
	//	setYcenter
	//---------------------------------------------------------------------------
	public void setYcenter(int y) {
		avg.localdata.image[index].setYcenter(y);
	}

	//---------------------------------------------------------------------------
	//	getXcenter
	//---------------------------------------------------------------------------
	public int getXcenter() {
		return avg.localdata.image[index].getXcenter();
	}

	//---------------------------------------------------------------------------
	//	getYcenter
	//---------------------------------------------------------------------------
	public int getYcenter() {
		return avg.localdata.image[index].getYcenter();
	}

	//---------------------------------------------------------------------------
	//	setPriority
	//---------------------------------------------------------------------------
	public void setPriority(int priority) {
		avg.localdata.image[index].setPriority(priority);
	}

	//---------------------------------------------------------------------------
	//	getPriority
	//---------------------------------------------------------------------------
	public int getPriority() {
		return avg.localdata.image[index].getPriority();
	}

	//---------------------------------------------------------------------------
	//	setMove
	//---------------------------------------------------------------------------
	public void setMove(int x, int y, int msec, boolean anime) {
		// The start is the stored position, and the target is stored at once. Waiting mode keeps
		// only the duration in ttime for animeStart. Immediate mode uses the uptime clock and puts
		// the target into the render fields, which render shows once the move ends.
		sx = getX();
		sy = getY();
		tx = x;			setX(x);
		ty = y;			setY(y);

		if (anime) {
			 stime = -1;
			 ttime = msec;

			move = 2;
		} else {
			stime = SystemClock.uptimeMillis();
			ttime = stime + msec;

			this.x = x;
			this.y = y;
			move = 1;
		}
	}
	/**
	 * Move and fade share one duration and one mode.
	 */
	public void setMove(int x, int y, int msec, int alpha, boolean anime) {
		setMove(x, y, msec, anime);
		setAlpha(alpha, msec, anime);
	}

	//---------------------------------------------------------------------------
	//	setZoom
	//---------------------------------------------------------------------------
	public void setZoom(float zoom, int msec, boolean anime) {
		// Both scales are truncated to whole percentages, e.g. zoom 1.255 gives tzoom 125.
		szoom = (int)avg.localdata.image[index].getScale();
		tzoom = (int)(100.0f * zoom);
		avg.localdata.image[index].setScale(tzoom);

		if (anime) {
			 stime_z = -1;
			 ttime_z = msec;

			this.zoom = 2;
		} else {
			stime_z = SystemClock.uptimeMillis();
			ttime_z = stime_z+msec;

			this.zoom = 1;
			scale = tzoom;
		}
	}
	/**
	 * The centre is stored either way, but only an immediate zoom copies it into the render
	 * fields; a waiting zoom picks it up through setImageData.
	 */
	public void setZoom(float zoom, int msec, int xcen, int ycen, boolean anime) {
		setZoom(zoom, msec, anime);
		setXcenter(xcen);
		setYcenter(ycen);

		if (!anime) {
			this.xcenter = xcen;
			this.ycenter = ycen;
		}
	}

	//---------------------------------------------------------------------------
	//	setAlpha
	//---------------------------------------------------------------------------
	public void setAlpha(int alpha, int msec, boolean anime) {
		// The target is clamped to 0..255, e.g. 300 becomes 255 and -5 becomes 0; the start is the
		// stored alpha.
		salpha = avg.localdata.image[index].getAlpha();
		if (alpha < 0)				alpha = 0;
		else if (alpha >255)		alpha = 255;
		talpha = alpha;
		avg.localdata.image[index].setAlpha(talpha);

		if (anime) {
			stime_a = -1;
			ttime_a = msec;

			this.alpha = 2;
		} else {
			stime_a = SystemClock.uptimeMillis();
			ttime_a = stime_a + msec;

			this.alpha = 1;
			opacity = alpha;
		}
	}

	//---------------------------------------------------------------------------
	//	stopAnime
	//---------------------------------------------------------------------------
	public void stopMove() {
		// Mode 0 makes render use the current render fields immediately.
		move = 0;
	}
	public void stopZoom() {
		zoom = 0;
	}
	public void stopAlpha() {
		alpha = 0;
	}

	//---------------------------------------------------------------------------
	//	getAnime
	//---------------------------------------------------------------------------
	public boolean isMove() {
		// Only running (mode 1) channels count; waiting ones report false.
		return move == 1;
	}
	public boolean isZoom() {
		return zoom == 1;
	}
	public boolean isAlpha() {
		return alpha == 1;
	}
	public boolean isAnime() {
		return move == 1 || zoom == 1 || alpha == 1;
	}

	//---------------------------------------------------------------------------
	//	animeStart
	//---------------------------------------------------------------------------
	public void animeStart(long time) {
		// Starts each waiting channel at the given time, turning its stored duration into an
		// absolute end, e.g. duration 500 at time 10000 ends at 10500. It also loads the stored
		// target as the value shown after the end.
		if (move == 2) {
			stime = time;
			ttime += stime;

			x = getX();
			y = getY();
			move = 1;
		}
		if (alpha == 2) {
			stime_a = time;
			ttime_a += stime_a;

			opacity = getAlpha();
			alpha = 1;
		}
		if (zoom == 2) {
			stime_z = time;
			ttime_z += stime_z;

			scale = getScale();
			zoom = 1;
		}
	}
	public void stopAnime() {
		move = alpha = zoom = 0;
	}
	/**
	 * Puts a channel into waiting mode without touching its times; animeStart then adds its time
	 * to ttime.
	 */
	public void isMoveStop() {
		move = 2;
	}
	public void isZoomStop() {
		zoom = 2;
	}
	public void isAlphaStop() {
		alpha = 2;
	}
	public void animeReserve() {
		// Drops waiting animations without playing them; their targets were already stored, so the
		// next setImageData shows them directly. The layer is also marked visible.
		if (move == 2)
			move = 0;
		if (zoom == 2)
			zoom = 0;
		if (alpha == 2)
			alpha = 0;

		avg.localdata.image[index].setVisible(true);
	}

	//---------------------------------------------------------------------------
	//	clearImage
	//---------------------------------------------------------------------------
	public void clearImage() {
		// Forgets the file and hides the layer; the next setImageData frees the bitmap because the
		// layer is hidden.
		avg.localdata.image[index].setFileName(null);
		setVisible(false);
	}

	//---------------------------------------------------------------------------
	//	release image
	//---------------------------------------------------------------------------
	private void imageRecycle() {
		// Frees native bitmap memory; nulling the references makes render and setImageData treat
		// the layer as empty.
		if (image != null) {
			image.recycle();
			image = null;
		}
		if (drawable != null) {
			drawable.getBitmap().recycle();
			drawable = null;
		}
		
	}
}
