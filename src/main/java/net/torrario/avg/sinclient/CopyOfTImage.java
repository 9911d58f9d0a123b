/*
 * Manages one image layer of the scene. The lasting settings (file name, fill color, position,
 * scale, alpha, zoom centers, visibility, priority) live in the shared record
 * avg.localdata.image[index]. This object holds the bitmap plus a snapshot of those values and the
 * animation state used for drawing. Setters write the record and raise change flags, setImageData
 * copies the record into the snapshot, and render interpolates move, alpha and zoom by time before
 * drawing. Each animation is idle (0), running (1) or reserved (2); animeStart launches reserved
 * ones with one shared start time.
 */
package net.torrario.avg.sinclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;

/**
 * Avg Android画像エンジン・クラス
 */
public class CopyOfTImage {
	// 背景画像のインデックス
	public static final int BGIndex = 0;
	
	// CGのインデックス
	public static final int CGIndex = 1;

	// キャラ画像の縦位置補正
	private int[] yoffset = new int[] {
		600, 510, 510, 290, 400, 500,
		500, 500, 550, 320, 450, 480,
		450, 400, 410, 375, 360, 410,
		320, 320, 350, 300, 480, 500
	};

	/**
	 * Cast from the constructor's context; every record access goes through
	 * avg.localdata.image[index], and the cast fails unless the context is an Avg.
	 */
	private Avg avg;
	
	/**
	 * Slot of this layer in the shared record array, fixed for the object's life; BGIndex and
	 * CGIndex name slots 0 and 1.
	 */
	private int	index;				// ID
	
	private int color;				// 色
	private int x;					// 横座標 / 左上
	private int y;					// 縦座標
	private int salpha;				// 開始時の透明度
	private int talpha;				// 目標の透明度
	private float szoom;			// 拡大
	private float tzoom;			// 拡大
	/**
	 * For a reserved move stime is -1 and ttime holds only the duration until animeStart turns it
	 * into an absolute end time.
	 */
	private long stime;		// スタートの時間
	private long ttime;		// ターゲットの時間
	/**
	 * 0 idle, 1 running, 2 reserved; zoom and alpha use the same three states.
	 */
	private byte move;				// 移動フラグ
	private int sx;					// 横座標 / 左上
	private int sy;					// 縦座標 / 左上
	private int tx;					// ターゲット横座標 / 左上
	private int ty;					// ターゲット縦座標 / 左上
	/**
	 * Percent of natural size, so 100 draws the bitmap unscaled.
	 */
	private float scale;			// 拡大率
	private int opacity;			// 透明度
	private long stime_a;	// スタートの時間
	private long ttime_a;	// ターゲットの時間
	private byte alpha;				// α値フラグ
	private long stime_z;	// スタートの時間
	private long ttime_z;	// ターゲットの時間
	private byte zoom;				// 拡大フラグ
	/**
	 * Raised by setAlpha, setScale and setXY; setImageData uses them to cancel a running animation
	 * of the same kind and then clears them.
	 */
	private boolean seta;			// 透明度フラグ
	private boolean setz;			// 拡大
	private boolean setm;			// 移動
	/**
	 * Unlike the record's visibility, this is set true only by setImageData and false by
	 * initialize, and render draws only while it is true.
	 */
	private boolean visible;		// 表示非表示フラグ
	private BitmapDrawable	drawable;	// 描写オブジェクト
	private Bitmap image;			// 画像オブジェクト
	/**
	 * Pixels from the bitmap's left edge around which scaling grows or shrinks it.
	 */
	private int xcenter;			// 拡大・縮小のX中心座標（画像の左端から）
	private int ycenter;			// 拡大・縮小のY中心座標（画像の上端から）

	/**
	 * コンストラクタ
	 * @param context
	 * @param index
	 */
	public CopyOfTImage(Context context, int index) {
		this.avg = (Avg)context;
		this.index = index;
		
		// 初期化
		initialize(index);
	}

	/**
	 * 初期化
	 * @param index
	 */
	private void initialize(int index) {
		// The bitmap is dropped without recycling here; destroyImage recycles it before calling
		// this.
		image = null;		// 画像
		drawable = null;	// 画像
		
		x = 0;
		y = 0;
		scale = 100f;		// 拡大率
		opacity = 255;		// 透明度
		
		// 画像のデータ部を初期化
		avg.localdata.image[index].setFileName(null);
		avg.localdata.image[index].setVisible(false);
		avg.localdata.image[index].setXY(x, y);
		avg.localdata.image[index].setAlpha(opacity);
		avg.localdata.image[index].setScale(scale);
		
		
		// 各フラグとか
		alpha = 0;
		zoom =0;
		move = 0;
		seta = false;
		setz = false;
		setm = false;
		visible = false;
	}
	
	/**
	 * 表示・非表示
	 * @param boolean vi
	 */
	public void setVisible(boolean vi) {
		avg.localdata.image[index].setVisible(vi);
	}
	
	public boolean getVisible() {
		return avg.localdata.image[index].getVisible();
	}

	/**
	 * 画像効果を再反映させる
	 */
	public void reloadImage() {
		// Rebuilds the bitmap from the record, e.g. after the record was restored, keeping its
		// effect values.
		String fname = avg.localdata.image[index].getFileName();
		scale = avg.localdata.image[index].getScale();
		opacity = avg.localdata.image[index].getAlpha();
		xcenter = avg.localdata.image[index].getXcenter();
		ycenter = avg.localdata.image[index].getYcenter();
		if (fname != null) {
			// loadImage resets alpha, scale and centers to defaults, so the values saved above are
			// written back right after it.
			loadImage(fname); 
			avg.localdata.image[index].setAlpha(opacity);
			avg.localdata.image[index].setScale(scale);
			avg.localdata.image[index].setXcenter(xcenter);
			avg.localdata.image[index].setYcenter(ycenter);
		} else {
			int color = avg.localdata.image[index].getColor();
			// A color of 0 means the record names no fill, so nothing is rebuilt.
			if (color != 0) {
				loadImageColor(color);				
			}
		}
	}
	
	/**
	 * 画像をロードする
	 * @param filename	// ファイル名
	 * @return true/false
	 */
	public boolean loadImage(String filename) {
		// 実ロード
		if (loadImageSub(filename)) {
			// On success the record takes default effects: alpha 255, scale 100 and centers at
			// half size, e.g. an 800x600 image gets 400, 300.
			avg.localdata.image[index].setFileName(filename);
			avg.localdata.image[index].setColor(0);
			avg.localdata.image[index].setAlpha(255);
			avg.localdata.image[index].setScale(100f);
			avg.localdata.image[index].setXcenter(image.getWidth() / 2);
			avg.localdata.image[index].setYcenter(image.getHeight() / 2);
		}else{
			// On failure the record keeps no file name and a black fill, while loadImageSub has
			// already put a white placeholder bitmap in place.
			avg.localdata.image[index].setFileName(null);
			avg.localdata.image[index].setColor(0xff000000);
		}
		// 表示
		setVisible(true);
		// Returns true whether or not the file loaded; the loadImageSub result only decides which
		// record values are written.
		return true;
	}

	/**
	 * 画像を塗つぶす
	 * @param	int color
	 */
	public boolean loadImageColor(int color) {
		avg.localdata.image[index].setFileName(null);
		avg.localdata.image[index].setColor(color);
		avg.localdata.image[index].setVisible(true);
		// The old bitmap is reused only when it already has the canvas size and ARGB_4444 format;
		// otherwise it is recycled and a new one allocated.
		if(image != null &&
			image.getWidth() == avg.tScreenStatus.canvasWidth &&	// 幅
			image.getHeight() == avg.tScreenStatus.canvasHeight &&	// 高さ
			image.getConfig() == Bitmap.Config.ARGB_4444) {			// フォーマット
			image.eraseColor(color);
		}else {
			if (image != null) {
				image.recycle();
				image = null;
				drawable = null;
			}
			try {
				image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_4444);
			}catch (OutOfMemoryError e) {
				System.gc();
				// After an OutOfMemoryError it asks for garbage collection and retries in RGB_565,
				// also 2 bytes per pixel but with no alpha channel.
				image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.RGB_565);
			}
			image.eraseColor(color);
			drawable = new BitmapDrawable(image);
		}
		
		return true;
	}
	
	/**
	 * メイン
	 * @param filename
	 * @return
	 */
	public boolean loadImageSub(String filename) {
		boolean ret = true;
		if (image != null) {
			image.recycle();
			image = null;
			drawable = null;
		}

		// A name whose third character is a comma is a composed character of the form
		// "NN,dress,dress,part,...": NN indexes chrInfo and yoffset, and any name must be at least
		// three characters long.
		if (filename.charAt(2) == ',') {
			String str[] = filename.split(",");
			int ci = Integer.parseInt(str[0]);
			int width = avg.tcanvas.chrInfo[ci].width;
			int height = avg.tcanvas.chrInfo[ci].height;
			TCanvasGamma.ChrInfo.Status s;
			Canvas c;

			try {
				// The bitmap takes the character's full chrInfo size; on OutOfMemoryError it
				// retries in ARGB_4444.
				image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				c = new Canvas(image);
			}catch (OutOfMemoryError e) {
				System.gc();
				image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
				c = new Canvas(image);
			}

			s = avg.tcanvas.chrInfo[ci].getDress(str[1], str[2]);
			if (s != null) {
				c.drawBitmap(avg.tstorage.loadImage(s.name), s.x, s.y, null);
			}

			boolean sepia = false;
			// A final "セピア化" token is not drawn as a part; it only turns on the sepia pass.
			int start = str.length - 1;
			if ("セピア化".equals(str[str.length - 1])) {
				start--;
				sepia = true;
			}

			// Parts are drawn from the last token down to index 3, so tokens listed earlier land
			// on top.
			for (int i = start; i >= 3; i--) {
				s = avg.tcanvas.chrInfo[ci].getFace(str[i]);
				if (s != null) {
					c.drawBitmap(avg.tstorage.loadImage(s.name), s.x, s.y, null);
				}
			}

			if (sepia) {
				int[] temp = new int[width];
				int color;
				for (int y = 0; y < height; y++) {
					// Works row by row so the buffer needs only one row of width pixels.
					image.getPixels(temp, 0, width, 0, y, width, 1);
					for (int x = 0; x < width; x++) {
						color = temp[x];
						int R = (color & 0x00FF0000) >> 16;
						int G = (color & 0x0000FF00) >> 8;
						int B = color & 0x000000FF;

						// Weights 77, 150 and 29 sum to 256, so the shift by 8 gives a weighted
						// gray, e.g. white gives 255; G and B then follow at 90% and 85%, so R 200
						// gives 180 and 170, and source alpha is kept.
						R = Math.min(255, R * 77 + G * 150 + B * 29 >> 8);
						G = (int)(R * 0.9);
						B = (int)(R * 0.85);

				    	temp[x] = Color.argb(Color.alpha(color), R, G, B);
					}
					image.setPixels(temp, 0, width, 0, y, width, 1);
				}
			}
		}else {
			image = avg.tstorage.loadImage(filename);
		}

		// When nothing loaded, a white canvas-size bitmap stands in and false is returned.
		if (image == null) {
			image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_4444);
			image.eraseColor(0xffffffff);
			ret = false;
		}
		drawable = new BitmapDrawable(image);
		return ret;
	}

	/**
	 * 画像を破棄して、定義を初期化
	 */
	public void destroyImage() {
		// 画像を破棄
		if (image != null)
			image.recycle();
		
		// initialize
		initialize(index);
	}

	/**
	 * 画像のパラメータを確定させる
	 */
	public void setImageData() {
		// 画像を破棄
		if (getVisible() == false) {
			// A hidden record means the layer is torn down: destroyImage recycles and initialize
			// nulls the bitmap, so the return below follows.
			if (image != null) {
				destroyImage();
			}
		}
		if (image == null) {
			return;
		}
		
		// データ設置
		x = getX();
		// Copies the record into the snapshot that render reads for every frame until the next
		// commit.
		y = getY();
		scale = getScale();		// 拡大率
		opacity = getAlpha();		// 透明度
		xcenter = getXcenter();
		ycenter = getYcenter();
	
		// アニメ・フラグ
		if (move == 1 && setm == true)
			move = 0;
		// A running animation (1) is cancelled when the matching setter was called since the last
		// commit, so a direct set jumps to its value; reserved ones (2) are kept.
		if (zoom == 1 && setz == true)
			zoom = 0;
		if (alpha == 1 && seta == true)
			alpha = 0;
		
		// フラグのクリア
		seta = false;
		setz = false;
		setm = false;
		
		visible = true;
	}
	
	/**
	 * パラメータから描画内容を構築
	 * @param canvas	
	 * @param nowTime
	 */
	public void render(Canvas canvas, long nowTime){
		// Draws only after a commit that found a bitmap.
		if (visible == false)		// 表示・非表示の判定
			return;
		if (image == null)			// ImageがNULLの時は返す
			return;

		// 初期化
		int w = image.getWidth();	// 幅を取得
		int h = image.getHeight();	// 高さを取得
		int x = 0;							// 横幅
		int y = 0;							// 縦幅
		int a_alpha = opacity;				// 透明度
		float scale = this.scale;			// 拡大

		// 位置調整（移動アニメの処理）
		// ターゲット時間を超えてたら、アニメ終了にする
		if ( move == 1 ) {
			if (nowTime < ttime) {
				// Linear interpolation, e.g. sx 0, tx 100, stime 1000, ttime 2000 and nowTime 1500
				// give x 50; from ttime on the move ends and the committed position is used.
				x = (int)Math.round((double)sx + ((double)(tx - sx) * (nowTime - stime)) / (ttime - stime));
				y = (int)Math.round((double)sy + ((double)(ty - sy) * (nowTime - stime)) / (ttime - stime));
			}else{
				move = 0;
			}
		}
		
		// アニメ終了・予約中の時は値を固定
		if(move != 1){
			x = this.x;
			y = this.y;
		}

		// キャラ表示は上に補正をする
		String fn = avg.localdata.image[index].getFileName();
		if (fn != null && fn.charAt(2) == ',') {
			// Composed characters are pushed down by 60% of the yoffset entry for their two-digit
			// prefix, e.g. prefix 00 adds 360; the prefix must be 00 to 23.
			y += (int)(yoffset[Integer.parseInt(fn.substring(0, 2))]*0.6f);
		}
		// 右下の座標
		int x1 = x + w;
		// Bottom-right corner at natural size, before scaling.
		int y1 = y + h;
		
		// 透明度の調整
		// ターゲット時間を超えてたら、アニメ終了にする
		if ( alpha == 1) {
			if (nowTime < this.ttime_a) {
				// Linear fade rounded by adding 0.5; for example salpha 0, talpha 255 and halfway
				// through gives 127.5 + 0.5, which truncates to 128.
				a_alpha = (int)(salpha + (double)(talpha - salpha ) * (nowTime - this.stime_a) / (this.ttime_a - this.stime_a) + 0.5);
			} else {
				alpha = 0;
			}
		}
		
		// An idle or reserved alpha animation uses the committed opacity.
		if(alpha == 0)
			a_alpha = opacity;
		
		// ズーム調整
		// ターゲット時間を超えてたら、アニメ終了にする
		if ( zoom == 1 ) {
			if (nowTime < ttime_z) {
				// Float interpolation of the percentage between szoom and tzoom over
				// stime_z..ttime_z.
				scale = szoom + (tzoom - szoom) * (float)(nowTime - stime_z) / (float)(ttime_z - stime_z);
			}else{
				zoom = 0;
			}
		}
		
		if(zoom == 0)
			scale = this.scale;
		
		// サイズ変更による調整
		int x_diff =0 ;
		int y_diff = 0;
		// Extra size is split around the center in the ratio xcenter to w - xcenter, e.g. w 200,
		// scale 150 gives scale_w 100, and xcenter 50 moves the left edge 25 and the right edge
		// 75; the compound assignments truncate to int.
		if (scale != 100.0) {
			int scale_w = (int)(w * scale/100 - w);
			int scale_h = (int)(h * scale/100 - h);

			float diff1 = xcenter / (float)w * scale_w;
			float diff2 = (w - xcenter) / (float)w * scale_w;
			float diff3 = ycenter / (float)h * scale_h;
			float diff4 = (h -ycenter) / (float)h * scale_h;
			
			x -= diff1;
			x1 += diff2;
			y -= diff3;
			y1 += diff4;
		}
		
		// 座標の補正
		x_diff = avg.tScreenStatus.canvasWidth / 2;
		y_diff = avg.tScreenStatus.canvasHeight / 2;
		
		// Positions are offsets from the screen center: x 0 puts the image's center at the canvas
		// center, e.g. canvas 800 and w 200 give a left edge of 300.
		x = x - w / 2 + x_diff;
		x1 = x1 - w / 2 + x_diff;
		y = y - h / 2 + y_diff;
		y1 = y1 - h / 2 + y_diff;

		// 透明度のチェク
		if (a_alpha != 0) {
			drawable.setBounds(x, y, x1, y1);		// 座標設定
			drawable.setAlpha(a_alpha);			// 透明度設定
			drawable.draw(canvas);
		}
	}

	/**
	 * 座標を設定する
	 * @param  x	座標、 y 座標
	 */
	public void setXY(int x, int y) {
		avg.localdata.image[index].setXY(x, y);
		// Only this setter and not setX, setY or the add methods raises setm, so only it cancels a
		// running move at the next commit.
		setm = true;
	}
	public void setX(int x) {
		avg.localdata.image[index].setX(x);
	}
	public void setY(int y) {
		avg.localdata.image[index].setY(y);
	}
	public void addXY(int x, int y) {
		avg.localdata.image[index].addXY(x, y);
	}
	public void addX(int x) {
		avg.localdata.image[index].addX(x);
	}
	public void addY(int y) {
		avg.localdata.image[index].addY(y);
	}
	public int getX() {
		return avg.localdata.image[index].getX();
	}
	public int getY() {
		return avg.localdata.image[index].getY();
	}

	/**
	 * 座標セット 
	 * @param center
	 */
	public void setCenter(boolean center) {
		avg.localdata.image[index].setCenter(center);
	}
	
	/**
	 * 画像のサイズを取得
	 * @return
	 */
	public int getWidth() {
		// Needs a loaded bitmap; after destroyImage the bitmap is null.
		return image.getWidth();
	}
	public int getHeight() {
		return image.getHeight();
	}
	
	/**
	 * 拡大縮小をセット
	 * @param  scale 拡大率
	 */
	public void setScale(float scale) {
		avg.localdata.image[index].setScale(scale);
		setz = true;
	}
	public float getScale() {
		return avg.localdata.image[index].getScale();
	}


	/**
	 * 透明度を設定
	 * @param  alpha 0 〜 255
	 */
	public void setAlpha(int alpha) {
		avg.localdata.image[index].setAlpha(alpha);
		seta = true;
	}
	public int getAlpha() {
		return avg.localdata.image[index].getAlpha();
	}

	/**
	 * 拡大・縮小の中心をセット
	 * @param x, y
	 */
	public void setXcenter(int xcenter) {
		avg.localdata.image[index].setXcenter(xcenter);
	}
	public void setYcenter(int ycenter) {
		avg.localdata.image[index].setYcenter(ycenter);
	}
	public int getXcenter() {
		return avg.localdata.image[index].getXcenter();
	}
	public int getYcenter() {
		return avg.localdata.image[index].getYcenter();
	}
	
	/**
	 * レイヤの順番をセットする
	 * @param priority	順番
	 */
	public void setPriority(int priority) {
		avg.localdata.image[index].setPriority(priority);
	}
	public int getPriority() {
		return avg.localdata.image[index].getPriority();
	}
	
	
// ----- 以下、アニメーションを設定するメソッド -------------------------

  	/**
  	 * 座標を移動するアニメーション
  	 * 
  	 * @param x y	終了時の座標 
  	 * @param time アニメ時間
  	 * @param reserve アニメ処理を予約する場合は、真
  	 */
  	public void setMove(int x, int y, int time, boolean reserve){
		// 開始位置の退避
		sx = getX();
		// The start is the record position, i.e. the end point of any earlier move, not its
		// current interpolated position.
		sy = getY();
		// 終了位置の設定
		tx = x;
		// The record takes the end point at once, so the stored state already shows where the move
		// finishes.
		setX(x);
		ty = y;
		setY(y);
		// アニメ時間の設定
		if (reserve) {
			// アニメ前の時間
			stime = -1;
			// Only the duration is kept; animeStart adds the real start time.
			ttime = time;
			// フラグを特殊に
			move = 2;
		}else {
			// 実時間
			stime = SystemClock.uptimeMillis();
			// The snapshot also jumps to the end point so render shows it once the move ends.
			ttime = stime + time;
			// 移動したことにする
			this.x = x;
			this.y = y;
			// アニメ開始ー
			move = 1;
		}
	}
	/**
	 * 座標を移動するアニメーション ＋ α変化
	 * @param x
	 * @param y
	 * @param time
	 * @param c_alpha
	 * @param reserve
	 */
	public void setMove(int x, int y, int time, int c_alpha, boolean reserve){
		// Both parts share the reserve flag, so a reserved pair is launched together by
		// animeStart.
		setMove(x, y, time, reserve);
		setAlpha( c_alpha, time, reserve);
	}

  	/**
  	 * ズームのアニメーション
  	 * @param scale 変化率
  	 * @param time アニメ時間
  	 * @param reserve アニメ処理を予約する場合は、真
  	 */
	public void setZoom(float scale, int time, boolean reserve){
		// Both ends are truncated percentages, e.g. a scale argument of 1.255 gives tzoom 125.
		szoom = (int)avg.localdata.image[index].getScale();
		tzoom = (int)(100 * scale);
		avg.localdata.image[index].setScale(tzoom);
		// アニメ時間の設定
		if (reserve) {
			// アニメ前の時間
			stime_z = -1;
			ttime_z = time;
			// フラグを特殊に
			zoom = 2;
		}else {
			// 実時間
			stime_z = SystemClock.uptimeMillis();
			ttime_z = stime_z + time;
			// 移動したことにする
			this.scale = tzoom;
			// アニメ開始ー
			zoom = 1;
		}
	}
	/**
	 * 
	 * @param scale	変化率
	 * @param time	アニメ時間
	 * @param xcen	中点X
	 * @param ycen	中点Y
	 * @param reserve	アニメ処理を予約する場合は、真
	 */
	public void setZoom(float scale, int time, int xcen, int ycen, boolean reserve){
		setZoom(scale, time, reserve);
		// The centers always go to the record, but reach the snapshot here only for an immediate
		// zoom; otherwise the next setImageData copies them.
		setXcenter(xcen);
		setYcenter(ycen);
		if (reserve == false) {
			xcenter = xcen;
			ycenter = ycen;
		}
	}

  	/**
  	 * 透明度を操作するアニメーション
  	 * @param opacity	オパシティ0〜255
  	 * @param time アニメ時間
  	 * @param reserve アニメ処理を予約する場合は、真
  	 */
  	public void setAlpha(int opacity, int time, boolean reserve){
		// 前の値を保存
		salpha = avg.localdata.image[index].getAlpha();

		// Clamped to 0..255, e.g. 300 becomes 255.
		if ( opacity < 0 ){
			opacity = 0;
		}else if (opacity > 255) {
			opacity = 255;
		}
		talpha = opacity;
		avg.localdata.image[index].setAlpha(talpha);

		// アニメ時間の設定
		if (reserve) {
			// アニメ前の時間
			stime_a = -1;
			ttime_a = time;
			// フラグを特殊に
			alpha = 2;
		}else {
			// 実時間
			stime_a = SystemClock.uptimeMillis();
			ttime_a = stime_a + time;
			// Alpha Fig
			alpha = 1;
			this.opacity = opacity;
		}
	}
	
	// アニメ停止
 	public void stopMove(){
		move = 0;
	}
	public void stopZoom(){
		zoom = 0;
	}
	public void stopAlpha(){
		alpha = 0;
	}
	// アニメ状態の確認
	public boolean isMove(){
		// Only a running move counts; a reserved one does not.
		return (move == 1) ?  true :  false;
	}
	public boolean isZoom(){
		return (zoom == 1) ?  true :  false;
	}
	public boolean isAlpha(){
		return (alpha == 1) ?  true :  false;
	}
	public boolean isAnime(){
		return (move == 1 || zoom == 1 || alpha == 1) ?  true :  false;
	}

	// アニメ予約開始	// スレッドで使うのアニメ実行
 	public void animeStart(long nowTime){
		// Stored durations become absolute end times from one shared nowTime, e.g. duration 500 at
		// 10000 gives 10500; the snapshot takes the record's position, already the end point.
		if (move == 2) {
			// アニメ時間の再設定
			stime = nowTime;
			ttime += stime;
			// 移動したことにする		
			x = getX();
			y = getY();
			// アニメ開始ー
			move = 1;
		}
		
		if (alpha == 2) {
			// アニメ時間の再設定
			stime_a = nowTime;
			ttime_a += stime_a;
			// Alpha Fig
			alpha = 1;
			// Snapshot opacity takes the target alpha that setAlpha already wrote to the record.
			opacity = getAlpha();
		}
		if (zoom == 2) {
			// アニメ時間の再設定
			stime_z = nowTime;
			ttime_z += stime_z;
			scale = getScale();
			zoom = 1;
		}
	}
	
	/**
	 * Clears reserved states as well as running ones.
	 */
	public void stopAnime(){
		move = 0;
		alpha = 0;
		zoom = 0;
	}

	// アニメ予約確認確認
	public void isMoveStop(){
		// Puts the move in the reserved state, which render treats as not running until
		// animeStart.
		move = 2;
	}
	public void isZoomStop(){
		zoom = 2;
	}
	public void isAlphaStop(){
		alpha = 2;
	}

	// アニメを予約できる状態へ
	public void animeReserve(){
		// 予約状態を保存
		if (move == 2) {
			// Drops pending reservations without starting them and makes the record visible.
			move = 0;
		}
		if (zoom == 2) {
			zoom = 0;
		}
		if (alpha == 2) {
			alpha = 0;
		}
		
		// 画面表示
		avg.localdata.image[index].setVisible(true);
	}
	
	// 画像のクリア
	public void clearImage(){
		// 画像をクリア
		avg.localdata.image[index].setFileName(null);
		// 非表示にする
		setVisible(false);
	}
}
