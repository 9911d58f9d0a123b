/*
 * Drives the game's message window. startMessage either types the text out one character at a time
 * (PhaseMessage) or shows all of it at once (PhaseMessageWait). tickMessage and tickMessageWait
 * are then called once per frame: the first advances the text, the second waits for a centre key
 * press, the auto timeout, skip mode or no wait before handing control back to the script through
 * setInitScriptTick. The inner Message class reads its layout from the xml_meswin resource and
 * loads the frame, name-plate, face and key-wait bitmaps. It draws shadowed glyphs into an
 * offscreen string bitmap and composes everything into a full-canvas bitmap that an ImageView
 * shows, and renderMessageView copies part of that view onto the game canvas. Skip, auto, speed
 * and phase come from the Avg activity and its global data, while the face, font size and message
 * mode are written into the script state.
 */
package net.torrario.avg.sinclient;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the timing state shared by the three tick methods (the typing counter, the auto timer and
 * whether a key wait is needed), plus the one Message window built in the constructor.
 */
public class TMessage {
	private Context context;
	public Message meswin;
	private TScreenStatus tScreenStatus;
	private Avg activity;
	private GlobalData globaldata;
	/**
	 * When false, tickMessageWait continues on its first call without waiting for a key.
	 */
	private boolean messageWait;
	/**
	 * Ticks left before the next character is drawn; it is reset from the message speed and the
	 * last character's wait.
	 */
	private int messageWaitCounter;
	/**
	 * Time in milliseconds at which the text finished showing; auto mode measures its delay from
	 * here.
	 */
	private long autoTimer;

	TMessage(Context activity, TScreenStatus tScreenStatus) {
		super();
		context = activity;
		this.activity = (Avg)context;
		globaldata = ((Avg)activity).globaldata;

		this.tScreenStatus = tScreenStatus;
		// tScreenStatus must be assigned before this line, because the Message constructor reads
		// canvasWidth and canvasHeight from it in setMode and for its base bitmap.
		meswin = new Message(context);
	}

	// -- メッセージ表示・跳躍・クリック実行 --

	public void startMessage(boolean messageWait) {
		// Skip mode or message speed 2 draws the whole text at once and goes straight to the key
		// wait; any other speed starts character-by-character typing in PhaseMessage.
		this.messageWait = messageWait;
		// The counter is 2 - speed, so speed 0 waits 2 ticks before the first character, speed 1
		// waits 1 tick, and speed 2 would wait 0 ticks, though that speed takes the else branch.
		messageWaitCounter = 2 - globaldata.environment.getMessageSpeed();
		if (! activity.isSkip() && globaldata.environment.getMessageSpeed() != 2) {
			activity.setPhase(Avg.PhaseMessage);
		} else {
			meswin.setVisible(true);
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
			activity.setPhase(Avg.PhaseMessageWait);
		}
	}

	/**
	 * Resumes typing in PhaseMessage from the current cursor, with the first-character delay reset
	 * from the speed.
	 */
	public void restartMessage() {
		messageWaitCounter = 2 - globaldata.environment.getMessageSpeed();
		activity.setPhase(Avg.PhaseMessage);
	}

	public void tickMessage(TKey key) {
		// A centre key press or skip mode completes the message at once: every remaining character
		// is drawn and the key-wait phase PhaseMessageWait starts with a fresh auto timer.
		if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || activity.isSkip()) {
			if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				key.clear();
				key.clearKeyCode();
			}
			messageWaitCounter = 0;
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
			activity.setPhase(Avg.PhaseMessageWait);
		} else {
			// With speed 1 the counter is 1 here, so the first call brings it to 0 and draws a
			// character at once.
			messageWaitCounter--;
			if (messageWaitCounter <= 0) {
				int wait = meswin.tick();
				if (wait == -1) {
					autoTimer = System.currentTimeMillis();
					activity.setPhase(Avg.PhaseMessageWait);
				}
				// The wait returned by the character is scaled by the speed: with speed 0 and a
				// character wait of 3 the next character comes after (2 - 0) * (3 + 1) = 8 ticks.
				// A wait of -1 means the text has ended, so PhaseMessageWait is entered.
				messageWaitCounter = (2 - globaldata.environment.getMessageSpeed()) * (wait + 1);
			}
		}
	}

	/**
	 * Runs once per frame while the finished text is on screen; the auto check and the continue
	 * check are separate, so both can call setInitScriptTick in the same frame.
	 */
	public void tickMessageWait(TKey key) {

		if (activity.isAuto()) {
			// With auto speed 0 the script resumes 2000 ms after autoTimer; with auto speed 1 it
			// resumes after 1000 ms.
			if (autoTimer + (2 - globaldata.environment.getAutoSpeed()) * 1000 < System.currentTimeMillis()) {
				// Auto mode also waits for any playing voice to end, so a long voice line holds
				// the text on screen past the delay.
				if(!((Avg)context).tmediaplayer.isPlayingVoice()) {
					((Avg)context).localdata.script.setVoice(null);
					activity.setInitScriptTick();
				}
			}
		}

		// A false messageWait makes this branch run on the first frame, so such a message
		// continues without input.
		if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || activity.isSkip() || ! messageWait) {

			if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				key.clear();
				key.clearKeyCode();
			}

			// The voice is stopped on continue only when the voice-cut setting is on; otherwise it
			// keeps playing into the next message.
			if (activity.tmediaplayer.isPlayingVoice() && ((Avg)context).globaldata.environment.getVoiceCut()) {
				activity.tmediaplayer.stopVoice(false);
			}
			meswin.setKeyWait(false);
			activity.localdata.script.setVoice(null);
			activity.setInitScriptTick();

			// In skip mode nowait is set on the activity as the script resumes.
			if (((Avg)context).isSkip()) {
				((Avg)context).nowait = true;
			}
		}
	}

	/**
	 * Hides the window; the renew flag that setVisible raises when hiding asks the game canvas to
	 * redraw without it.
	 */
	public void startMessageWindowOff() {
		if (meswin.getVisible()) {
			meswin.setVisible(false);
		}
	}

	/**
	 * The frame argument is not read; the window is shown again straight away.
	 */
	public void tickMessageWindowOff(int frame) {
		meswin.setVisible(true);
	}

	/**
	 * Copies the window's composed image onto the game canvas, scaling the visible surface region
	 * to the whole canvas.
	 */
	public void renderMessageView(Canvas canvas) {
		if (meswin.getVisible()) {
			// Turning the drawing cache off and on again discards the old cache, so
			// getDrawingCache builds a new bitmap from the current imageBase.
			meswin.imageView.setDrawingCacheEnabled(false);
			meswin.imageView.setDrawingCacheEnabled(true);
			Bitmap image = meswin.imageView.getDrawingCache();
			if (image != null) {
				int srcx1, srcy1, srcx2, srcy2;
				int dstx2, dsty2;

				// The source rectangle is the surface area at offset (left, top) in the view; for
				// example left 0, top 30 and a 960x540 surface take rows 30 to 570.
				srcx1 = ((Avg)context).tScreenStatus.left;
				srcy1 = ((Avg)context).tScreenStatus.top;
				srcx2 = ((Avg)context).tScreenStatus.left + ((Avg)context).tScreenStatus.surfaceWidth;
				srcy2 = ((Avg)context).tScreenStatus.top + ((Avg)context).tScreenStatus.surfaceHeight;
				Rect src_rect = new Rect(srcx1, srcy1, srcx2, srcy2);

				dstx2 = canvas.getWidth();
				dsty2 = canvas.getHeight();
				Rect dst_rect = new Rect(0, 0, dstx2, dsty2);

				canvas.drawBitmap(image, src_rect, dst_rect, null);
			}
		}
	}

	/**
	 * Keeps layout values, the text cursor and the bitmaps for one message window. Characters are
	 * drawn into stringimage as they arrive, and render composes frame, face, text, name plate and
	 * key-wait sprite into imageBase, which imageView shows.
	 */
	class Message {
		public static final int ModeWindow = 0;
		public static final int ModeNovel = 1;
		public static final int ModeWindow2 = 2;
		public static final int ModeNovel2 = 3;

		private Bitmap frameimage;
		public Bitmap faceimage;
		private Bitmap nameimage;
		private Bitmap nameimagel;
		private Bitmap nameimagec;
		private Bitmap nameimager;

		private Bitmap stringimage;
		private Bitmap exstringimage;
		private Bitmap keywaitimage;
		private Canvas stringcanvas;
		private Canvas namecanvas;
		private ImageView imageView;
		private Bitmap imageBase;
		private Canvas canvasBase;
		private Avg avg;

		private Paint.FontMetrics fontMetrics;

		private TString string;
		private Paint textPaint;

		/**
		 * One of the four Mode constants, or -1 before the first setMode call.
		 */
		private int mode;
		private int frameType;

		/**
		 * Set by the script side to show the animated key-wait sprite once messagefinish is also
		 * true.
		 */
		private boolean keywait;
		/**
		 * True once every character has been drawn; render draws the key-wait sprite only while
		 * this and keywait are both set.
		 */
		private boolean messagefinish;
		private int window_x;
		private int window_y;
		private int windowwidth;
		private int windowheight;
		/**
		 * Pen position in stringimage coordinates; it moves right by each character's pitch and
		 * down one line on a newline.
		 */
		private int fx;
		private int fy;
		/**
		 * Pen position just after the last character drawn; the novel modes place the key-wait
		 * sprite here.
		 */
		private int lastfx;
		private int lastfy;
		private int messagex;
		private int messagey;
		private int messagewidth;
		private int font_size = 24;
		private int font_size_default = 24;
		private int name_font_size = 24;
		private int font_Pitch_x = 24;
		private int font_Pitch_y = 26;
		private int win_Pitch_x = 24;
		private int win_Pitch_y = 26;
		private int novel_Pitch_x = 24;
		private int novel_Pitch_y = 26;
		/**
		 * Extra spacing added to the X pitch, taken from the window or novel adjustment when the
		 * mode is set.
		 */
		private int fontPitchXAd = 0;
		private int fontPitchYAd = 2;
		private int winPitchXAd = 0;
		private int winPitchYAd = 2;
		private int novelPitchXAd = 0;
		private int novelPitchYAd = 2;
		/**
		 * Number of characters drawn in the current message, counted by putChar() and set to
		 * Integer.MAX_VALUE by flashChar.
		 */
		private int fcnt;
		private boolean visible;
		/**
		 * Width of the name plate's middle section; 0 means no name plate is drawn.
		 */
		private int namewidth;
		/**
		 * Frame counter for the key-wait animation, kept in 0 to 79.
		 */
		private int keywaitcount;

		// ディスプレイデータ
		private int messagex1;
		private int messagey1;
		private int messagex2;
		private int messagey2;
		/**
		 * Fields ending in 1 and 2 hold the two window layouts read from XML; the unsuffixed
		 * copies hold the active layout, which setMode fills from set 1 or set 2.
		 */
		private int winMessagex;
		private int winMessagey;
		private int novel_Messagex1;
		private int novel_Messagey1;
		private int novel_Messagex2;
		private int novel_Messagey2;
		private int novel_Messagex;
		private int novel_Messagey;
		private int messageLength;
		private int winMessageLength;
		private int novel_messageLength;
		private int windowLineCount;
		private int nameOffsetX;
		private int nameOffsetY;
		private int nameOffsetX1;
		private int nameOffsetY1;
		private int nameOffsetX2;
		private int nameOffsetY2;
		private int nameStringOffsetX;
		private int nameStringOffsetY;
		private int nameStringOffsetX1;
		private int nameStringOffsetY1;
		private int nameStringOffsetX2;
		private int nameStringOffsetY2;
		private int waitx;
		private int waity;
		private int waitx1;
		private int waity1;
		private int waitx2;
		private int waity2;
		private int exOffsetY;
		public int faceDefaultX;
		public int faceDefaultY;

		/**
		 * Reads layout numbers from the xml_meswin resource, derives pitch adjustments, sets
		 * window mode, and creates the ImageView, base bitmap, paint and key-wait sprite.
		 */
		public Message(Context activity) {
			super();

			avg = (Avg)activity;

			Resources r = activity.getResources();
			XmlResourceParser xml_res = r.getXml(R.xml.xml_meswin);

			try {
				int et = xml_res.getEventType();

				// Each start tag with a known name has its text parsed as an int into the matching
				// field; unknown tags are passed over, and an IO or XML parse error ends the loop,
				// leaving later fields at their initial values.
				while(et != XmlPullParser.END_DOCUMENT) {
					switch(et) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.END_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							if(xml_res.getName().equals("FontSize")) {
								font_size_default = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("WinOffsetX")) {
								// A first-layout value is copied into its active field too, so the
								// first layout is in place before setMode runs.
								messagex1 = Integer.parseInt(xml_res.nextText());
								winMessagex = messagex1;
							} else if(xml_res.getName().equals("WinOffsetY")) {
								messagey1 = Integer.parseInt(xml_res.nextText());
								winMessagey = messagey1;
							} else if(xml_res.getName().equals("WinOffsetX2")) {
								messagex2 = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("WinOffsetY2")) {
								messagey2 = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("NovelOffsetX")) {
								novel_Messagex1 = Integer.parseInt(xml_res.nextText());
								novel_Messagex = novel_Messagex1;
							} else if(xml_res.getName().equals("NovelOffsetY")) {
								novel_Messagey1 = Integer.parseInt(xml_res.nextText());
								novel_Messagey = novel_Messagey1;
							} else if(xml_res.getName().equals("NovelOffsetX2")) {
								novel_Messagex2 = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("NovelOffsetY2")) {
								novel_Messagey2 = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("WinPitchX")) {
								win_Pitch_x = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("WinPitchY")) {
								win_Pitch_y = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("NovelPitchX")) {
								novel_Pitch_x = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("NovelPitchY")) {
								novel_Pitch_y = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("WinLength")) {
								winMessageLength = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("WinLineCount")) {
								windowLineCount = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("NovelLength")) {
								novel_messageLength = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("NameFontSize")) {
								name_font_size = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("NameOffsetX")) {
								nameOffsetX = Integer.parseInt(xml_res.nextText());
								nameOffsetX1 = nameOffsetX;
							} else if(xml_res.getName().equals("NameOffsetY")) {
								nameOffsetY = Integer.parseInt(xml_res.nextText());
								nameOffsetY1 = nameOffsetY;
							} else if(xml_res.getName().equals("NameOffsetX2")) {
								nameOffsetX2 = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("NameOffsetY2")) {
								nameOffsetY2 = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("NameStringOffsetX")) {
								nameStringOffsetX1 = Integer.parseInt(xml_res.nextText());
								nameStringOffsetX = nameStringOffsetX1;
							} else if(xml_res.getName().equals("NameStringOffsetY")) {
								nameStringOffsetY1 = Integer.parseInt(xml_res.nextText());
								nameStringOffsetY = nameStringOffsetY1;
							} else if(xml_res.getName().equals("NameStringOffsetX2")) {
								nameStringOffsetX2 = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("NameStringOffsetY2")) {
								nameStringOffsetY2 = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("WaitX")) {
								waitx1 = Integer.parseInt(xml_res.nextText());
								waitx = waitx1;
							} else if(xml_res.getName().equals("WaitY")) {
								waity1 = Integer.parseInt(xml_res.nextText());
								waity = waity1;
							} else if(xml_res.getName().equals("WaitX2")) {
								waitx2 = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("WaitY2")) {
								waity2 = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("ExWinOffsety")) {
								exOffsetY = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("FaceX")) {
								faceDefaultX = Integer.parseInt(xml_res.nextText());
							} else if(xml_res.getName().equals("FaceY")) {
								faceDefaultY = Integer.parseInt(xml_res.nextText());
							}
							break;
						case XmlPullParser.END_TAG:
							break;
					}
					et = xml_res.next();
				}
			} catch (IOException e) {
			}catch (XmlPullParserException e) {
			} finally {
				xml_res.close();
			}

			// The font size setting starts at the XML default and is also written into the script
			// state as both the default and the current size.
			font_size = font_size_default;
			((Avg)context).localdata.script.setFontSizeDefault(font_size_default);
			// Pitch adjustments are the pitch minus the default font size; for example WinPitchY
			// 26 with FontSize 24 gives winPitchYAd 2.
			winPitchXAd = win_Pitch_x - font_size_default;
			winPitchYAd = win_Pitch_y - font_size_default;
			novelPitchXAd = novel_Pitch_x - font_size_default;
			novelPitchYAd = novel_Pitch_y - font_size_default;

			avg.localdata.script.setFontSize(font_size);

			// message modify
			mode = -1;
			frameType = 0;
			// mode was set to -1 just before, so setMode sees a change and loads the window
			// frames. imageView is still null at this point, which is why setMode checks it before
			// use.
			setMode(ModeWindow);

			// create ImageView
	    imageView = new ImageView(avg);
	    avg.addContentView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

	    // create base image
	    imageBase = Bitmap.createBitmap(tScreenStatus.canvasWidth, tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);

	    // create base canvas
	    canvasBase = new Canvas(imageBase);
	    // imageBase covers the whole canvas and everything render draws goes into it; the
	    // ImageView fills the parent layout.
	    imageView.setImageBitmap(imageBase);

	    // create paint
	    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    // White anti-aliased text at the current font size in the game's font family and style;
	    // drawChar sets the colour again for each glyph.
	    textPaint.setTextSize(font_size);
	    textPaint.setColor(Color.WHITE);
	    textPaint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
	    fontMetrics = textPaint.getFontMetrics();

	    // get resources
	    BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
	    bitmapFactoryOptions.inScaled = false;
	    bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    // The key-wait image is a strip of 10 equal-width frames, decoded unscaled so frame widths
	    // stay exact.
	    keywaitimage = BitmapFactory.decodeResource(context.getResources(), R.drawable.keywait, bitmapFactoryOptions);

	    // The window starts hidden until setString or setVisible(true) shows it.
	    visible = false;
	    imageView.setVisibility(View.INVISIBLE);
			namewidth = 0;
		}

		/**
		 * Changing from shown to hidden raises the canvas renew flag; the view's visibility is set
		 * on every call, even when the value is the same.
		 */
		public void setVisible(boolean r) {
			if (visible != r) {
				if (!r) {
					((Avg)context).tcanvas.setRenewFlag();
				}
			}
			visible = r;
			imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}

		/**
		 * When the state changes, a wipe (3 for showing, 4 for hiding) is started on the game
		 * canvas and the window is rendered, then the window is marked visible.
		 */
		public void fadeVisible(boolean r) {
			if (visible != r) {
				((Avg)context).tcanvas.setWipe(r ? 3 : 4, null, 0L);
				render();
				((Avg)context).tcanvas.setRenewFlag();

				visible = true;
		    imageView.setVisibility(View.VISIBLE);
			}
		}

		public boolean getVisible() {
			return visible;
		}

		/**
		 * Reloads bitmaps and layout for mode m. If m equals the current mode, the reload runs
		 * only when the script's frame type has changed; otherwise the method returns after
		 * clearing messagefinish.
		 */
		public void setMode(int m) {
			messagefinish = false;

			if (mode != m) {
				mode = m;
				((Avg)context).localdata.script.setMessageMode(mode);

			} else {
				if(frameType != ((Avg)context).localdata.script.getFrameType()) {
					frameType = ((Avg)context).localdata.script.getFrameType();

				} else {
					return;
				}
			}

			// Alpha is reset to opaque whenever a reload happens.
			if(imageView != null) {
				imageView.setAlpha(255);
			}
			System.gc();

			// Window modes use a bottom-centred frame with a name plate; the novel modes use a
			// frame at (0, 0) with no name plate.
			if(mode == ModeWindow || mode == ModeWindow2) {
				if (mode == ModeWindow2) {
					winMessagex = messagex2;
					winMessagey = messagey2;
					nameOffsetX = nameOffsetX2;
					nameOffsetY = nameOffsetY2;
					nameStringOffsetX = nameStringOffsetX2;
					nameStringOffsetY = nameStringOffsetY2;
					waitx = waitx2;
					waity = waity2;
				} else {
					winMessagex = messagex1;
					winMessagey = messagey1;
					nameOffsetX = nameOffsetX1;
					nameOffsetY = nameOffsetY1;
					nameStringOffsetX = nameStringOffsetX1;
					nameStringOffsetY = nameStringOffsetY1;
					waitx = waitx1;
					waity = waity1;
				}

				// The pen and the message origin both move to the start of the new layout, so any
				// text in progress begins again at the top-left of the text area.
				fx = messagex = winMessagex;
				fy = messagey = winMessagey;
				messageLength = winMessageLength;

				BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
				bitmapFactoryOptions.inScaled = false;
				bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
				int resid = 0;

				// The script supplies four drawable names: the frame, then the left, middle and
				// right name-plate pieces. ModeWindow2 replaces only the frame, with
				// meswin_center.
				String frameFileName[] = ((Avg)context).localdata.script.getFrameImage();

				String frameWindowFileName;
				if (mode == ModeWindow2) {
					frameWindowFileName = "meswin_center";
				} else {
					frameWindowFileName = frameFileName[0];
				}
				resid = context.getResources().getIdentifier(frameWindowFileName, "drawable", context.getPackageName());
				frameimage = BitmapFactory.decodeResource(context.getResources(), resid, bitmapFactoryOptions);
				resid = context.getResources().getIdentifier(frameFileName[1], "drawable", context.getPackageName());
				nameimagel = BitmapFactory.decodeResource(context.getResources(), resid, bitmapFactoryOptions);
				resid = context.getResources().getIdentifier(frameFileName[2], "drawable", context.getPackageName());
				nameimagec = BitmapFactory.decodeResource(context.getResources(), resid, bitmapFactoryOptions);
				resid = context.getResources().getIdentifier(frameFileName[3], "drawable", context.getPackageName());
				nameimager = BitmapFactory.decodeResource(context.getResources(), resid, bitmapFactoryOptions);

				windowwidth = frameimage.getWidth();
				windowheight = frameimage.getHeight();

				// The frame is centred horizontally and sits on the bottom edge; for example a
				// 960x540 canvas with a 900x200 frame gives window_x 30 and window_y 340.
				window_x = (tScreenStatus.canvasWidth - windowwidth) / 2;
				window_y = tScreenStatus.canvasHeight - windowheight;

				font_Pitch_x = win_Pitch_x;
				font_Pitch_y = win_Pitch_y;
				fontPitchXAd = winPitchXAd;

				// Line width in pixels; for example pitch 24, adjustment 0 and WinLength 20 give
				// 480.
				messagewidth = (font_Pitch_x + fontPitchXAd) * messageLength;

				// The text bitmap matches the frame size and falls back to the smaller ARGB_4444
				// format if the ARGB_8888 allocation runs out of memory.
				try {
					stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e) {
					stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_4444);
				}
				stringimage.eraseColor(0x0);
				stringcanvas = new Canvas(stringimage);

				// The name bitmap is 1.5 times the name font size high, so 24 gives 36 pixels.
				nameimage = Bitmap.createBitmap(windowwidth, name_font_size * 3 / 2, Bitmap.Config.ARGB_8888);
				nameimage.eraseColor(0x0);
				namecanvas = new Canvas(nameimage);

			} else if(mode == ModeNovel || mode == ModeNovel2) {
				if (mode == ModeNovel2) {
					novel_Messagex = novel_Messagex2;
					novel_Messagey = novel_Messagey2;
				} else {
					novel_Messagex = novel_Messagex1;
					novel_Messagey = novel_Messagey1;
				}
				fx = messagex = novel_Messagex;
				fy = messagey = novel_Messagey;
				messageLength = novel_messageLength;

				BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
				bitmapFactoryOptions.inScaled = false;
				bitmapFactoryOptions.inPurgeable = true;
				bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

				String resource_name = "";
				if (mode == ModeNovel2) {
					resource_name = "novel_right";
				} else {
					resource_name = "novel_center";
				}

				// Novel frames come from novel_right for ModeNovel2 and novel_center for
				// ModeNovel, with a second decode in ARGB_4444 after an out-of-memory error.
				int resid = context.getResources().getIdentifier(resource_name, "drawable", context.getPackageName());

				try {
					frameimage = BitmapFactory.decodeResource(context.getResources(), resid, bitmapFactoryOptions);
				} catch (OutOfMemoryError e) {
					System.gc();
					bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
					frameimage = BitmapFactory.decodeResource(context.getResources(), resid,  bitmapFactoryOptions);
				}
				// Name pieces are set to null in novel modes, and render only draws the name plate
				// in window modes.
				nameimagel = null;
				nameimager = null;
				nameimagec = null;

				windowwidth = frameimage.getWidth();
				windowheight = frameimage.getHeight();
				window_x = 0;
				window_y = 0;

				font_Pitch_x = novel_Pitch_x;
				font_Pitch_y = novel_Pitch_y;
				fontPitchXAd = novelPitchXAd;

				messagewidth = (font_Pitch_x + fontPitchXAd) * messageLength;

				try {
					stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e) {
					System.gc();
					stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_4444);
				}
				stringimage.eraseColor(0x0);
				stringcanvas = new Canvas(stringimage);
				nameimage = null;
				namecanvas = null;
			}
		}

		public int getMode() {
			return mode;
		}

		public void render() {
			this.render(0, 0);
		}

		/**
		 * Redraws imageBase from scratch, moving every layer by (shx, shy). When hidden, only the
		 * clear is done and faceimage is dropped.
		 */
		public void render(int shx, int shy) {
			Canvas canvas = canvasBase;
			imageBase.eraseColor(0);

			if (visible) {
				// draw frame
				TF.DrawBitmap(canvas, frameimage, window_x + shx, window_y + shy);

				// draw face image
				if(faceimage == null) {
					// A face the script still names but that is no longer loaded, for example
					// after the window was hidden, is loaded again at the script's saved position.
					if (! "clear".equals(((Avg)context).localdata.script.getFaceFileName())) {
						setFaceWindow(((Avg)context).localdata.script.getFaceFileName(),
								((Avg)context).localdata.script.getFaceX(),
								((Avg)context).localdata.script.getFaceY());
					}
				}
				if(faceimage != null) {
					TF.DrawBitmap(canvas, faceimage, ((Avg)context).localdata.script.getFaceX() + shx, ((Avg)context).localdata.script.getFaceY() + shy);
				}

				// draw string image
				TF.DrawBitmap(canvas, stringimage, window_x + shx, window_y + shy);

				// The name plate is built from a left cap, a middle piece stretched to namewidth,
				// the name text over the middle, and a right cap.
				if (mode == ModeWindow || mode == ModeWindow2) {
					if (namewidth > 0) {
						int nameStartX = window_x + nameOffsetX + shx;
						// The plate sits above the window by the cap height, shifted by the name
						// offsets; for example window_y 340, cap height 40 and nameOffsetY 10 give
						// 310.
						int nameStartY = window_y - nameimagel.getHeight() + nameOffsetY + shy;

						int x1 = nameStartX;
						int y1 = nameStartY;
						TF.DrawBitmap(canvas, nameimagel, x1, y1);
						x1 += nameimagel.getWidth();

						Rect src_rect = new Rect(0, 0, nameimagec.getWidth(), nameimagec.getHeight());

						int x2 = nameStartX + nameimagel.getWidth() + namewidth;
						int y2 = nameStartY + nameimagec.getHeight();
						Rect dst_rect = new Rect(x1, y1, x2, y2);
						canvas.drawBitmap(nameimagec, src_rect, dst_rect, null);

						TF.DrawBitmap(canvas, nameimage, x1 + nameStringOffsetX, y1 + nameStringOffsetY);

						x1 += namewidth;
						TF.DrawBitmap(canvas, nameimager, x1, y1);
					}
				}

				// draw key wait
				if (messagefinish && keywait) {
					// Each of the 10 frames is a tenth of the strip's width; keywaitcount / 8
					// chooses the frame, so count 35 shows frame 4 and a full cycle takes 80
					// renders.
					int keywaitwidth = keywaitimage.getWidth() / 10;
					int keywaitheight = keywaitimage.getHeight();
	        int x1 = shx;
	        int y1 = shy;
					int keywaitframe = keywaitcount / 8;
					Rect src_rect;
					Rect dst_rect;

					if (mode == ModeWindow || mode == ModeWindow2) {
						// In window modes the sprite sits in the frame's bottom-right corner,
						// inset by waitx and waity.
						x1 = window_x + windowwidth - keywaitwidth - waitx + shx;
						y1 = window_y + windowheight - keywaitheight - waity + shy;
					} else if (mode == ModeNovel) {
						// In novel modes the sprite sits 8 pixels after the last drawn character,
						// with its bottom edge at the line's font-size height.
						x1 = lastfx + 8 + shx;
						y1 = lastfy + font_size - keywaitimage.getHeight() + shy;
					} else if (mode == ModeNovel2) {
						x1 = lastfx + 8 + shx;
						y1 = lastfy + font_size - keywaitimage.getHeight() + shy;
					}

					src_rect = new Rect(keywaitwidth * keywaitframe, 0, keywaitwidth * keywaitframe + keywaitwidth, keywaitheight);

					int x2 = x1 + keywaitwidth;
					int y2 = y1 + keywaitheight;
					dst_rect = new Rect(x1, y1, x2, y2);
					canvas.drawBitmap(keywaitimage, src_rect, dst_rect, null);

					// The count wraps from 79 back to 0, keeping the frame index in 0 to 9.
					if (keywaitcount >= 79) {
						keywaitcount = 0;
					} else {
						keywaitcount++;
					}
					((Avg)context).tcanvas.invalidate();
					imageView.invalidate();
				}
			} else {
				faceimage = null;
			}
		}

		public void setAlpha(int alpha) {
			imageView.setAlpha(alpha);
		}

		/**
		 * Draws the next character, or a name run, and returns its wait value; -1 means the text
		 * has ended and marks the message finished.
		 */
		public int tick() {
			int ret = putChar();
			if (ret == -1) messagefinish = true;
			return ret;
		}

		/**
		 * Starts a new message: resets the count, the finish flag and the key-wait animation,
		 * shows the window, and in window modes draws the name plate text.
		 */
		public void setString(String s) {
			setNameFontSize(name_font_size);
			// This first TString uses the name font size only to find the name and its width; it
			// is rebuilt below with the message font size.
			string = new TString(s, name_font_size, 0, textPaint);
			fcnt = 0;
			messagefinish = false;
			keywaitcount = 0;
			setVisible(true);
			String name;

			if (mode == ModeWindow || mode == ModeWindow2) {
				fx = messagex;
				fy = messagey;
				stringimage.eraseColor(0x0);
				// The name width, and with it the plate's middle section, comes from this
				// name-sized parse.
				namewidth = string.getNameWidth(true);
				nameimage.eraseColor(0x0);

				name = string.getName();

				// Names of 1 to 10 characters get leading full-width and ASCII spaces, fewer as
				// the name grows; for example a 3-character name gets four full-width spaces.
				// Empty names and names of more than 10 characters are drawn as they are.
				if (name.length() == 1) {
					name = "　　　　　" + name;
				} else if (name.length() == 2) {
					name = "　　　　 " + name;
				} else if (name.length() == 3) {
					name = "　　　　" + name;
				} else if (name.length() == 4) {
					name = "　　　 " + name;
				} else if (name.length() == 5) {
					name = "　　　" + name;
				} else if (name.length() == 6) {
					name = "　　 " + name;
				} else if (name.length() == 7) {
					name = "　　" + name;
				} else if (name.length() == 8) {
					name = "　 " + name;
				} else if (name.length() == 9) {
					name = "　" + name;
				} else if (name.length() == 10) {
					name = " " + name;
				}
				// The name is drawn twice, black one pixel down and right, then white on top,
				// giving a one-pixel shadow.
				drawChars(namecanvas, name, 1, 1, Color.BLACK);
				drawChars(namecanvas, name, 0, 0, Color.WHITE);
			} else if (mode == ModeNovel || mode == ModeNovel2){
				string.setDefaultStringIndex();
			}

			// Both branches call setFontSize, which also restores the text size after
			// setNameFontSize changed it.
			if (font_size != ((Avg)context).localdata.script.getFontSize()) {
				setFontSize(((Avg)context).localdata.script.getFontSize());
			} else {
				setFontSize(font_size);
			}

			// The TString that putChar reads from is rebuilt with the message font size and pitch
			// adjustment.
			string = new TString(s, font_size, fontPitchXAd, textPaint);
		}

		/**
		 * A size of 0 selects the XML default, so setFontSize(0) with FontSize 24 gives 24; the
		 * result is written back to the script state.
		 */
		public void setFontSize(int r) {
			if(r == 0) {
				font_size = font_size_default;
			} else {
				font_size = r;
			}
			avg.localdata.script.setFontSize(font_size);

			textPaint.setTextSize(font_size);
			fontMetrics = textPaint.getFontMetrics();

			messagewidth = (font_Pitch_x + fontPitchXAd) * messageLength;
		}

		/**
		 * Changes only the paint size, for measuring and drawing the name; setFontSize must run
		 * afterwards to restore the message size.
		 */
		public void setNameFontSize(int r) {
			textPaint.setTextSize(r);
			fontMetrics = textPaint.getFontMetrics();

			messagewidth = (font_Pitch_x + fontPitchXAd) * messageLength;
		}

		/**
		 * The name clear drops the face; any other name loads that face and resets its position in
		 * the script state to the XML defaults.
		 */
		public void setFaceWindow(String s) {
			if(!"clear".equals(s)) {
				((Avg)context).localdata.script.setFaceFileName(s);
				faceimage = ((Avg)context).tstorage.loadImage(((Avg)context).localdata.script.getFaceFileName());
				((Avg)context).localdata.script.setFaceX(faceDefaultX);
				((Avg)context).localdata.script.setFaceY(faceDefaultY);
			} else {
				((Avg)context).localdata.script.setFaceFileName("clear");
				faceimage = null;
			}
		}

		/**
		 * Loads the face at an explicit position with no check for clear; render calls this only
		 * when the saved name is not clear.
		 */
		public void setFaceWindow(String s, int x, int y) {
			((Avg)context).localdata.script.setFaceFileName(s);
			((Avg)context).localdata.script.setFaceX(x);
			((Avg)context).localdata.script.setFaceY(y);
			faceimage = ((Avg)context).tstorage.loadImage(((Avg)context).localdata.script.getFaceFileName());
		}

		/**
		 * Moves the pen to the start of the next line; with font_Pitch_y 26 and fontPitchYAd 2
		 * each line is 28 pixels lower.
		 */
		public void setCR() {
			fx = messagex;
			fy+=(font_Pitch_y + fontPitchYAd);
		}

		public void setKeyWait(boolean r) {
			keywait = r;
		}

		/**
		 * Shows the key-wait sprite without drawing any remaining text.
		 */
		public void setKeyWait2() {
			messagefinish = true;
			keywait = true;
		}

		/**
		 * Drops the text and the name plate, clears the drawn glyphs and moves the pen back to the
		 * message origin.
		 */
		public void clearString() {
			string = null;
			fx = messagex;
			fy = messagey;
			namewidth = 0;
			stringimage.eraseColor(Color.TRANSPARENT);
			((Avg)context).tcanvas.invalidate();
			imageView.invalidate();
			return;
		}

		// 1文字描写し、名前の文字なら続けて次の文字も描写する
		public int putChar() {
			// Returns -1 only if no character was drawn in this call; after a run of name
			// characters it returns the last one's wait.
			int ret = -1;
			if (string == null) return ret;

			TCharacter cp;
			while (true) {
				while (true) {
					// Newlines are consumed here, each moving the pen to a new line, so a returned
					// character is never a newline.
					cp =  string.getCharacter(textPaint);
					if (cp == null || cp.character != '\n') {
						break;
					}
					// 改行出力
					fx = messagex;
					fy += (font_Pitch_y + fontPitchYAd);
				}
				if (cp == null || cp.character == '\0') {
					// 文字列終端か終了コード
					return ret;
				}

				// A character with an excharacter name is drawn as the drawable of that name at
				// exOffsetY below the pen instead of as a glyph; the field is then cleared, so a
				// redraw uses the glyph.
				if ("".equals(cp.excharacter)) {
					// 文字描写
					drawChar(stringcanvas, cp.character, fx + 2, fy + 2, Color.BLACK);
					drawChar(stringcanvas, cp.character, fx, fy, cp.color);
				} else {
					BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
					bitmapFactoryOptions.inScaled = false;
					bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
					int resid = 0;

					switch(cp.character){
					case 8213: //「―」
					case 8230: //「…」
					case 9675: //「○」
					case 22806: //「外」
					case 65374: //「～」
						resid = context.getResources().getIdentifier(cp.excharacter, "drawable", context.getPackageName());
						exstringimage = BitmapFactory.decodeResource(context.getResources(), resid, bitmapFactoryOptions);
						break;
					default:
						break;
					} // switch

					stringcanvas.drawBitmap(exstringimage, fx, fy + exOffsetY, null);
					cp.excharacter = "";
				} // if
				((Avg)context).tcanvas.invalidate();
				imageView.invalidate();

				// The pen, lastfx and lastfy advance only after drawing, so the key-wait sprite
				// follows the last character.
				ret = cp.wait;
				fx += cp.pitch;
				lastfx = fx;
				lastfy = fy;
				fcnt++;

				// Name characters are drawn in the same call until a non-name character, so a
				// whole name shows in one tick.
				if (!cp.isName) {
					return ret;
				}
			}
		}

		// 描写済み文字数(fcnt)からcountに達するまで描写
		public void putChar(int count) {
			// Draws characters until a counter that starts at fcnt reaches count, stopping early
			// at the end of the text; fcnt itself is not updated here.
			if (string == null || count <= 0) {
				return;
			}

			TCharacter cp;
			int cnt = fcnt;
			while (true) {
				while (true) {
					cp = string.getCharacter(textPaint);

					if (cp == null || cp.character != '\n') {
						break;
					}
					fx = messagex;
					fy += (font_Pitch_y + fontPitchYAd);
				}

				// Unlike putChar(), this loop ends only on null, so a zero terminator is drawn
				// like any other character.
				if (cp == null) return;

				if (cp.excharacter == "") {
					// 文字描写
					drawChar(stringcanvas, cp.character, fx + 2, fy + 2, Color.BLACK);
					drawChar(stringcanvas, cp.character, fx, fy, cp.color);
				} else {
					BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
					bitmapFactoryOptions.inScaled = false;
					bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
					int resid = 0;

					switch(cp.character){
					case 8213: //「―」
					case 8230: //「…」
					case 9675: //「○」
					case 22806: //「外」
					case 65374: //「～」
						resid = context.getResources().getIdentifier(cp.excharacter, "drawable", context.getPackageName());
						exstringimage = BitmapFactory.decodeResource(context.getResources(), resid, bitmapFactoryOptions);
						break;
					default:
						break;
					} // switch

					stringcanvas.drawBitmap(exstringimage, fx, fy + exOffsetY, null);
					cp.excharacter = "";
				}
				((Avg)context).tcanvas.invalidate();
				imageView.invalidate();

				fx += cp.pitch;
				lastfx = fx;
				lastfy = fy;

				cnt++;
				if (cnt >= count)
					return;
			}
		}

		public void reputChar() {
			putChar(fcnt);
		}

		public void flashChar() {
			// With fcnt and count at Integer.MAX_VALUE, the first increment of cnt wraps to
			// Integer.MIN_VALUE and never reaches count again, so every remaining character is
			// drawn until the text runs out.
			int cnt = Integer.MAX_VALUE;
			fcnt = cnt;
			putChar(cnt);
			messagefinish = true;
		}

		public int drawChars(Canvas c, String str, int x, int y, int color) {
			return drawChars(c, str, x, y, color, 0);
		}

		/**
		 * Draws a whole string at (x, y), going back to x for each newline, and returns the colour
		 * of the last character drawn, or the given colour if none were drawn.
		 */
		public int drawChars(Canvas c, String str, int x, int y, int color, int align) {
			int tmp_x = x;
			TString string = new TString(str, color, font_size, fontPitchXAd, textPaint);
			TCharacter cp = null;
			while (true) {
				cp = string.getCharacter(textPaint);
				if (cp == null)
					break;
				else if (cp.character == '\n') {
					x = tmp_x;
					y += (font_Pitch_y + fontPitchYAd);
					continue;
				}
				color = cp.color;
				drawChar(c, cp.character, x, y, cp.color, align);
				x += cp.pitch;
			}

			return color;
		}

		public int centeringChars(Canvas canvas, String str, int centerX, int y, int color) {
			return centeringChars(canvas, str, centerX, y, color, 0);
		}

		/**
		 * Adds up every character's pitch and starts drawing half that width left of centerX; for
		 * example a width of 120 at centerX 480 starts at 420.
		 */
		public int centeringChars(Canvas canvas, String str, int centerX, int y, int color, int align) {
			int x = 0;
			TString string = new TString(str, font_size, fontPitchXAd, textPaint);
			TCharacter cp = null;
			while (true) {
				cp = string.getCharacter(textPaint);
				if (cp == null)
					break;
				x += cp.pitch;
			}

			return drawChars(canvas, str, centerX - x / 2, y, color, align);
		}

		public void drawChar(Canvas canvas, char c, int x, int y, int color) {
			drawChar(canvas, c, x, y, color, 0);
		}

		/**
		 * y is the top of the glyph box; fontMetrics.top is negative, so subtracting it moves down
		 * to the baseline, for example y 100 with top -22.3 gives 122.
		 */
		public void drawChar(Canvas canvas, char c, int x, int y, int color, int align) {
			char[] tc = new char[1];
			tc[0] = c;
			float descent = fontMetrics.top;
			int new_x = x;
			int new_y = (int)(y - descent);
			// When the kindle flag is set, the baseline also moves down by fontMetrics.bottom,
			// rounded to the nearest pixel.
			if(TCanvas.kindle) {
				descent = fontMetrics.bottom;
				new_y = (int)(new_y + (descent + 0.5f));
			}
			textPaint.setColor(color);

			canvas.drawText(tc, 0, 1, new_x, new_y, textPaint);
		}

		/**
		 * Returns the WinLineCount value read from the XML, or 0 if the tag was absent.
		 */
		public int getWindowLineCount() {
			return windowLineCount;
		}
	}
}
