package net.torrario.avg.sinclient;

import android.content.Context;

/**
 * スクリプトの実行
 */
public class TScript {
	private Context context;

	public TScript(Context context) {
		this.context = context;
	}

	public boolean loadScript(String filename) {
		return false;
	}
}
