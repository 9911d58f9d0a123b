package net.torrario.avg.sinclient;

import android.content.Context;
import android.view.View;

/**
 * 選択肢の表示
 */
public class TSelect extends View {
	private boolean visible;

	public TSelect(Context context) {
		super(context);
	}

	public boolean getVisible() {
		return visible;
	}
}
