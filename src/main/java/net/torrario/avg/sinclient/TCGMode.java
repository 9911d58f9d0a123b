package net.torrario.avg.sinclient;

import android.content.Context;

public class TCGMode {
	private Context context;

	public TCGMode(Context context) {
		this.context = context;
	}

	public void show() {
	}

	public boolean tick(TKey tkey) {
		return false;
	}
}
