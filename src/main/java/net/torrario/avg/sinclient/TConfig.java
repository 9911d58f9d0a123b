/*
 * Settings panel with four rows, each showing a caption and the current value from
 * GlobalData.Environment. A click moves that row to its next value: speeds step slow, normal, fast
 * and wrap around, while the two switches toggle. Every click saves all global data and redraws
 * the rows through refresh().
 */
package net.torrario.avg.sinclient;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * 設定画面。メッセージ速度、オート速度（遅い、普通、速い）、画面効果、ボイスカット（有効、無効）。
 * 行を押すと次の値になり、GlobalData に保存する
 */
public class TConfig extends TPanel {
	private static final int[] Captions = { R.string.config_caption_message_speed, R.string.config_caption_auto_speed,
			R.string.config_caption_screen_effect, R.string.config_caption_voice_cut };
	/**
	 * The order gives stored speeds their meaning: 0 slow, 1 normal, 2 fast.
	 */
	private static final int[] Speeds = { R.string.config_speed_slow, R.string.config_speed_normal, R.string.config_speed_fast };

	TConfig(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
		super(context, absoluteLayout, tScreenStatus);
	}

	public void show() {
		show("設定");
	}

	@Override
	protected int getRowCount() {
		return Captions.length;
	}

	@Override
	protected View getRowView(int position) {
		GlobalData.Environment environment = ((Avg)context).globaldata.environment;
		int value;
		// Rows are matched by position, and every position past 2 is treated as voice cut, so this
		// order must match Captions.
		if (position == 0) {
			value = Speeds[environment.getMessageSpeed()];
		} else if (position == 1) {
			value = Speeds[environment.getAutoSpeed()];
		} else if (position == 2) {
			value = environment.getEffectMode() ? R.string.config_enabled : R.string.config_disabled;
		} else {
			value = environment.getVoiceCut() ? R.string.config_enabled : R.string.config_disabled;
		}
		return newText(context.getString(Captions[position]) + "：" + context.getString(value));
	}

	@Override
	protected void onRowClick(int position) {
		GlobalData.Environment environment = ((Avg)context).globaldata.environment;
		if (position == 0) {
			// Example: speed 2 gives (2 + 1) % 3 = 0, wrapping from fast back to slow.
			environment.setMessageSpeed((environment.getMessageSpeed() + 1) % Speeds.length);
		} else if (position == 1) {
			environment.setAutoSpeed((environment.getAutoSpeed() + 1) % Speeds.length);
		} else if (position == 2) {
			environment.setEffectMode(!environment.getEffectMode());
		} else {
			environment.setVoiceCut(!environment.getVoiceCut());
		}
		((Avg)context).tstorage.saveGlobalData();
		// Redrawn after saving, so the rows show the values just stored.
		refresh();
	}
}
