/*
 * Turns script control codes into HTML for ExTextView to display.
 */
package net.torrario.avg.sinclient;

public class ExUtils {
	/**
	 * テキストの制御コードをHTMLタグに変換する
	 * @param str
	 * @return String
	 */
	public static String convertTag(String str) {
		// Strips color and wait codes, maps \h to a heart and both newline forms to breaks, and
		// replaces three characters with drawable images.
		return str.replaceAll("\\\\c0x[0-9a-f]{8}", "")
			.replaceAll("\\\\w[0-9]*", "")
			.replaceAll("\\\\h", "\u2665")
			.replaceAll("\\n", "<br />")
			.replaceAll("\\\\n", "<br />")
			.replaceAll("\u2026", "<img src=\"exch000\" />")
			.replaceAll("\uff5e", "<img src=\"exch001\" />")
			.replaceAll("\u2015", "<img src=\"exch002\" />");
	}

}
