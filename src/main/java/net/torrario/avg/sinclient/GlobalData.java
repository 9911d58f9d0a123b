/*
 * Holds the state kept across all plays, player preferences and global flags, as one Serializable
 * object that TStorage.saveGlobalData writes and tstorage.loadGlobalData restores in Avg.onCreate.
 * Both parts are inner classes, so each is serialized together with its GlobalData. The accessors
 * do no checks: a flag index outside its array throws ArrayIndexOutOfBoundsException, and speeds
 * are stored exactly as given.
 */
package net.torrario.avg.sinclient;

import java.io.Serializable;

/**
 * ゲーム全体で保持するデータ（環境設定、グローバルフラグ）。TStorage.saveGlobalData で保存する
 */
public class GlobalData implements Serializable {
	/**
	 * Changing this value makes data saved under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/** グローバルフラグの数 */
	public static final int GlobalFlagCount = 256;

	public Environment environment = new Environment();
	public Flags flags = new Flags();

	/**
	 * 環境設定
	 */
	public class Environment implements Serializable {
		private static final long serialVersionUID = 1L;
		/** メッセージ速度 0:遅い 1:普通 2:速い */
		private int messageSpeed = 1;
		/** オート速度 0:遅い 1:普通 2:速い */
		private int autoSpeed = 1;
		/** 画面効果 */
		private boolean effectMode = true;
		/** ボイスカット */
		private boolean voiceCut = true;
		/** データ取得状況 0:未取得 1:体験版 2:製品版 */
		private int downloadedFiles = 0;

		public int getMessageSpeed() {
			return messageSpeed;
		}

		/**
		 * TConfig uses the stored value as an index into its three-entry speed table, so only 0 to
		 * 2 may be stored.
		 */
		public void setMessageSpeed(int messageSpeed) {
			this.messageSpeed = messageSpeed;
		}

		public int getAutoSpeed() {
			return autoSpeed;
		}

		public void setAutoSpeed(int autoSpeed) {
			this.autoSpeed = autoSpeed;
		}

		public boolean getEffectMode() {
			return effectMode;
		}

		public void setEffectMode(boolean effectMode) {
			this.effectMode = effectMode;
		}

		public boolean getVoiceCut() {
			return voiceCut;
		}

		public void setVoiceCut(boolean voiceCut) {
			this.voiceCut = voiceCut;
		}

		public int getDownloadedFiles() {
			return downloadedFiles;
		}

		/**
		 * TDownloadFiles2 sets 1 after a trial download or 2 after a full download succeeds, then
		 * saves the global data.
		 */
		public void setDownloadedFiles(int downloadedFiles) {
			this.downloadedFiles = downloadedFiles;
		}
	}

	/**
	 * フラグ
	 */
	public class Flags implements Serializable {
		private static final long serialVersionUID = 1L;
		/** タイトルメニューの各ボタンを出すか */
		private boolean[] titleMenuFlag = new boolean[TTitleMenu.MenuBufferCount];
		/**
		 * 256 ints that are all 0 in a freshly created GlobalData.
		 */
		private int[] globalFlag = new int[GlobalFlagCount];

		/**
		 * Valid indexes run from 0 to TTitleMenu.MenuBufferCount - 1.
		 */
		public boolean getTitleMenuFlag(int index) {
			return titleMenuFlag[index];
		}

		public void setTitleMenuFlag(int index, boolean value) {
			titleMenuFlag[index] = value;
		}

		public int getGlobalFlag(int index) {
			return globalFlag[index];
		}

		public void setGlobalFlag(int index, int value) {
			globalFlag[index] = value;
		}
	}
}
