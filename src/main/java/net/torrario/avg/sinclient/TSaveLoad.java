package net.torrario.avg.sinclient;

import android.content.Context;

/**
 * セーブ・ロード画面
 */
public class TSaveLoad {
	private Context context;

	public TSaveLoad(Context context) {
		this.context = context;
	}

	public void showLoad(int count) {
	}

	public boolean getVisible() {
		return false;
	}
}
