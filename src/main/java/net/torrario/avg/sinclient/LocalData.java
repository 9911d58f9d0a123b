/*
 * Snapshot of the game in progress: seven image layers, the look of the message window, local
 * flags and the running script position. All of it is Serializable, so one object write captures a
 * whole game. The constructor fills every image slot so none is null, Script starts from its own
 * initialize(), and Flags.initialize swaps in a zeroed array. The nested classes are inner
 * classes, so each is serialized together with its outer LocalData.
 */
package net.torrario.avg.sinclient;

import java.io.Serializable;

/**
 * プレイ中のゲームの状態（画像レイヤー、メッセージウィンドウ、ローカルフラグ）
 */
public class LocalData implements Serializable {
	private static final long serialVersionUID = 1L;
	/** ローカルフラグの数 */
	public static final int LocalFlagCount = 256;

	/** 背景と CG 6 枚 */
	public Image[] image = new Image[7];
	/**
	 * Holds the state of the message window, not the script text.
	 */
	public Script script = new Script();
	public Flags flags = new Flags();
	/** 実行中のスクリプトと行 */
	public ScriptStatus scriptStatus = new ScriptStatus();

	/**
	 * Fills all seven slots so callers can index any layer without a null check.
	 */
	public LocalData() {
		for (int i = 0; i < image.length; i++) {
			image[i] = new Image();
		}
	}

	/**
	 * 画像レイヤーの状態。座標はキャンバス中央からの位置
	 */
	public class Image implements Serializable {
		private static final long serialVersionUID = 1L;
		private String fileName;
		private boolean visible;
		private boolean center;
		private int x, y;
		private int alpha;
		private float scale;
		private int xcenter, ycenter;
		private int color;
		private int priority;

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public boolean getVisible() {
			return visible;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public void setCenter(boolean center) {
			this.center = center;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}

		public void setXY(int x, int y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * Relative moves add to the stored position; for example x = 100 followed by addX(-30)
		 * gives 70.
		 */
		public void addX(int x) {
			this.x += x;
		}

		public void addY(int y) {
			this.y += y;
		}

		public void addXY(int x, int y) {
			this.x += x;
			this.y += y;
		}

		public int getAlpha() {
			return alpha;
		}

		public void setAlpha(int alpha) {
			this.alpha = alpha;
		}

		public float getScale() {
			return scale;
		}

		public void setScale(float scale) {
			this.scale = scale;
		}

		public int getXcenter() {
			return xcenter;
		}

		public void setXcenter(int xcenter) {
			this.xcenter = xcenter;
		}

		public int getYcenter() {
			return ycenter;
		}

		public void setYcenter(int ycenter) {
			this.ycenter = ycenter;
		}

		public int getColor() {
			return color;
		}

		public void setColor(int color) {
			this.color = color;
		}

		public int getPriority() {
			return priority;
		}

		public void setPriority(int priority) {
			this.priority = priority;
		}
	}

	/**
	 * メッセージウィンドウの状態
	 */
	public class Script implements Serializable {
		private static final long serialVersionUID = 1L;
		/** 顔画像（"clear" は顔なし） */
		private String faceFileName;
		private int faceX, faceY;
		private int fontSize;
		private int fontSizeDefault;
		private int messageMode;
		/** ウィンドウ枠の種類 */
		private int frameType;
		/** 再生中のボイス（メッセージ終了まで） */
		private String voice;
		/** 再生中の BGM */
		private String bgm;

		/**
		 * Construction and later resets share initialize(), so both produce the same starting
		 * state.
		 */
		public Script() {
			initialize();
		}

		public void initialize() {
			faceFileName = "clear";
			faceX = faceY = 0;
			// When the constructor calls this, fontSizeDefault is still 0; setFontSizeDefault must
			// run before a later initialize() for the reset to use that size.
			fontSize = fontSizeDefault;
			messageMode = TMessage.Message.ModeWindow;
			frameType = 0;
			voice = null;
			bgm = null;
		}

		public String getFaceFileName() {
			return faceFileName;
		}

		public void setFaceFileName(String faceFileName) {
			this.faceFileName = faceFileName;
		}

		public int getFaceX() {
			return faceX;
		}

		public void setFaceX(int faceX) {
			this.faceX = faceX;
		}

		public int getFaceY() {
			return faceY;
		}

		public void setFaceY(int faceY) {
			this.faceY = faceY;
		}

		public int getFontSize() {
			return fontSize;
		}

		public void setFontSize(int fontSize) {
			this.fontSize = fontSize;
		}

		public void setFontSizeDefault(int fontSizeDefault) {
			this.fontSizeDefault = fontSizeDefault;
		}

		public int getMessageMode() {
			return messageMode;
		}

		public void setMessageMode(int messageMode) {
			this.messageMode = messageMode;
		}

		public int getFrameType() {
			return frameType;
		}

		/**
		 * ウィンドウ枠の画像名：枠、名前欄の左、中、右
		 */
		public String[] getFrameImage() {
			// Returns a new array on each call with the same four names whatever frameType is:
			// frame, name-box left, centre and right.
			return new String[] { "meswin", "meswinnamel", "meswinnamec", "meswinnamer" };
		}

		public void setVoice(String voice) {
			this.voice = voice;
		}

		public String getBgm() {
			return bgm;
		}

		public void setBgm(String bgm) {
			this.bgm = bgm;
		}
	}

	/**
	 * ローカルフラグ
	 */
	public class Flags implements Serializable {
		private static final long serialVersionUID = 1L;
		private int[] localFlag = new int[LocalFlagCount];

		/**
		 * Replaces the array with a new one holding 256 zeros.
		 */
		public void initialize() {
			localFlag = new int[LocalFlagCount];
		}

		/**
		 * No range check: an index outside 0 to 255 throws ArrayIndexOutOfBoundsException.
		 */
		public int getLocalFlag(int index) {
			return localFlag[index];
		}

		public void setLocalFlag(int index, int value) {
			localFlag[index] = value;
		}
	}
}
