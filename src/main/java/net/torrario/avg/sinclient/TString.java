/*
 * Walks a message string one display character at a time, applying inline control codes as it
 * goes. The constructor splits off a leading speaker name in 【】. getCharacter consumes any run of
 * control codes, then returns the next character with its colour, pixel pitch, wait and image
 * name, or null at the end. A colour set by a code carries over to every later character.
 */
package net.torrario.avg.sinclient;

import android.graphics.Paint;

/**
 * メッセージ文字列を 1 文字ずつ取り出す。
 * 先頭の【】は話者名。制御コード \n 改行、\c0xAARRGGBB 色、\wN ウェイト、\h ハート。
 * … ～ ― ○ は画像 exch000 から exch003 で描く。
 * 読み出しは話者名の後から始まる。setDefaultStringIndex() で先頭（話者名の【】、isName）から読み直す
 */
public class TString {
	private static final String ExCharacters = "\u2026\uff5e\u2015\u25cb";

	private String string;
	private String name;
	/** 本文の始まり（話者名の後） */
	private int bodyIndex;
	private int index;
	private int color;
	private int size;
	private int pitchAd;

	public TString(String s, int size, int pitchAd, Paint paint) {
		this(s, 0xffffffff, size, pitchAd, paint);
	}

	public TString(String s, int color, int size, int pitchAd, Paint paint) {
		this.string = s;
		this.color = color;
		this.size = size;
		this.pitchAd = pitchAd;
		name = "";
		int end = s.indexOf('\u3011');
		// Example: "【A】hi" gives name "A" and bodyIndex 3. Without a closing 】 after position 0,
		// there is no name and bodyIndex stays 0.
		if (s.startsWith("\u3010") && end > 0) {
			name = s.substring(1, end);
			bodyIndex = end + 1;
		}
		index = bodyIndex;
	}

	public String getName() {
		return name;
	}

	/**
	 * 名前欄の幅（ピクセル）。話者がいなければ 0
	 *
	 * @param field true は名前を右寄せする 10 文字分の欄の幅、false は名前そのものの幅
	 */
	public int getNameWidth(boolean field) {
		if (name.length() == 0) {
			return 0;
		}
		// Example: size 20, pitchAd 2 and a three-character name give 220 with field and 66
		// without.
		return (size + pitchAd) * (field ? Math.max(10, name.length()) : name.length());
	}

	/**
	 * 読み出しを先頭に戻し、話者名の【】から読む
	 */
	public void setDefaultStringIndex() {
		index = 0;
	}

	/**
	 * 次の文字。終わりなら null
	 */
	public TCharacter getCharacter(Paint paint) {
		TCharacter c = new TCharacter();
		while (index < string.length() && string.charAt(index) == '\\' && index + 1 < string.length()) {
			char code = string.charAt(index + 1);
			// Needs all 12 characters, \c0x plus eight hex digits. The value is parsed as long so
			// values with the top bit set fit, then cast to int.
			if (code == 'c' && string.startsWith("0x", index + 2) && index + 12 <= string.length()) {
				color = (int)Long.parseLong(string.substring(index + 4, index + 12), 16);
				index += 12;
			} else if (code == 'w') {
				int end = index + 2;
				while (end < string.length() && Character.isDigit(string.charAt(end))) {
					end++;
				}
				// A \w with no digits gives wait 0. The wait belongs to the character returned by
				// this same call.
				c.wait = end > index + 2 ? Integer.parseInt(string.substring(index + 2, end)) : 0;
				index = end;
			} else if (code == 'n') {
				index += 2;
				c.character = '\n';
				return c;
			} else if (code == 'h') {
				index += 2;
				return measure(c, '\u2665', paint);
			} else {
				// Any other code stops the loop, so the backslash is returned as an ordinary
				// character.
				break;
			}
		}
		if (index >= string.length()) {
			return null;
		}
		// True only while reading the 【】 part after setDefaultStringIndex.
		c.isName = index < bodyIndex;
		char ch = string.charAt(index++);
		int ex = ExCharacters.indexOf(ch);
		if (ex >= 0) {
			c.excharacter = "exch00" + ex;
		}
		return measure(c, ch, paint);
	}

	private TCharacter measure(TCharacter c, char ch, Paint paint) {
		c.character = ch;
		c.color = color;
		if (ch != '\n') {
			// Line breaks get no pitch or colour. Other characters advance by their measured width
			// plus pitchAd.
			c.pitch = (int)paint.measureText(String.valueOf(ch)) + pitchAd;
		}
		return c;
	}
}
