package net.torrario.avg.sinclient;

import android.content.Context;

/**
 * 設定画面
 */
public class TConfig {
	private Context context;

	public TConfig(Context context) {
		this.context = context;
	}

	public void show() {
	}
}
