package net.torrario.avg.sinclient;

/**
 * メッセージの 1 文字
 */
public class TCharacter {
	/** 文字（'\n' は改行） */
	public char character;
	/** 画像で描く文字の drawable 名。文字で描くときは "" */
	public String excharacter = "";
	public int color;
	/** 次の文字までのウェイト */
	public int wait;
	/** 次の文字までの幅（文字幅 + ピッチ補正） */
	public int pitch;
	/** 話者名の文字 */
	public boolean isName;
}
