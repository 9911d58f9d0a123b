/*
 * Keeps the text of each message added, in order and in memory only; clear empties the list.
 */
package net.torrario.avg.sinclient;

import java.util.ArrayList;
import java.util.List;

/**
 * 表示したメッセージの履歴
 */
public class TLog {
	private List<String> list = new ArrayList<String>();

	public void add(String message) {
		list.add(message);
	}

	public void clear() {
		list.clear();
	}
}
