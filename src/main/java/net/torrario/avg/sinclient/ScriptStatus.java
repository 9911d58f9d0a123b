/*
 * Serializable record of a script's read position: two file names reduced to their bare names,
 * plus a read counter.
 */
package net.torrario.avg.sinclient;

import java.io.Serializable;

/**
 * スクリプトの状態を保持する構造体
 */
class ScriptStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	/** スクリプトファイル名（ディレクトリと拡張子を除く） */
	String name;
	/** スクリプトファイル名（ディレクトリと拡張子を除く） */
	String name2;
	/** スクリプトファイルの読み取り位置 */
	int counter;

	public void setName(String name) {
		try {
			// Keeps the text between the last '/' and the last '.', e.g. "scr/op.txt" gives "op";
			// with no '.' the end index is -1, substring throws, and the whole string is kept.
			this.name = name.substring(name.lastIndexOf('/')+1, name.lastIndexOf('.'));
		}
		catch (StringIndexOutOfBoundsException e) {
			this.name = name;
		}
	}

	public String getName() {
		return name;
	}

	public void setName2(String name) {
		try {
			this.name2 = name.substring(name.lastIndexOf('/')+1, name.lastIndexOf('.'));
		}
		catch (StringIndexOutOfBoundsException e) {
			this.name2 = name;
		}
	}

	public String getName2() {
		return name2;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public int getCounter() {
		return counter;
	}
}
