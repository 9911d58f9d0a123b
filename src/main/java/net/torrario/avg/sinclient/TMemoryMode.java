/*
 * Lists memory scenes from xml_memorylist. Each comma-separated entry holds a global flag number,
 * a title, a script name and a label. Entries whose flag is zero show as ？？？ and ignore clicks.
 * Clicking an unlocked entry stores its script and label on the Avg activity and closes the panel.
 */
package net.torrario.avg.sinclient;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.List;

/**
 * 回想モード。xml_memorylist の場面を並べ（各要素は「解放するグローバルフラグ,見出し,スクリプト,ラベル」）、
 * 押した場面を選んで閉じる。タイトルがそのスクリプトをラベルから再生する
 */
public class TMemoryMode extends TPanel {
	private List<String[]> list;

	TMemoryMode(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
		super(context, absoluteLayout, tScreenStatus);
		list = readList(R.xml.xml_memorylist, "scene");
	}

	public void show() {
		show("回想");
	}

	@Override
	protected int getRowCount() {
		return list.size();
	}

	@Override
	protected View getRowView(int position) {
		// Numbering starts at 1, so position 0 is shown as No.1.
		return newText(String.format("No.%d  %s", position + 1, isOpen(list.get(position)) ? list.get(position)[1] : "？？？"));
	}

	@Override
	protected void onRowClick(int position) {
		if (isOpen(list.get(position))) {
			((Avg)context).memoryScriptFile = list.get(position)[2];
			((Avg)context).memoryLabelName = list.get(position)[3];
			hide();
		}
	}
}
