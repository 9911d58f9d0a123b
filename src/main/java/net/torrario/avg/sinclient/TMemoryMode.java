package net.torrario.avg.sinclient;

import android.content.Context;

public class TMemoryMode {
	private Context context;

	public TMemoryMode(Context context) {
		this.context = context;
	}

	public void show() {
	}

	public boolean tick(TKey tkey) {
		return false;
	}
}
