/*
 * Reads the game configuration from a bundled XML resource once, in the constructor, by visiting
 * every start tag and copying the text of known tags into public fields. Unknown tags are skipped,
 * and a tag that appears twice keeps its last value. An I/O or XML error stops parsing silently,
 * leaving the fields not yet reached at their defaults (false, 0 or null). A non-numeric value in
 * a numeric tag throws NumberFormatException, which is not caught here.
 */
package net.torrario.avg.sinclient;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ゲームの設定（res/xml/xml_setting.xml）
 */
public class Settings {
	/** タイトル画像をグローバルフラグで選ぶか、そのフラグ番号 */
	public boolean TitleBgFlagNumUse;
	public int TitleBgFlagNum;
	/** タイトル BGM をグローバルフラグで選ぶか、そのフラグ番号 */
	public boolean TitleBgmFlagNumUse;
	public int TitleBgmFlagNum;
	/** タイトル SE をグローバルフラグで選ぶか、そのフラグ番号 */
	public boolean TitleSeFlagNumUse;
	public int TitleSeFlagNum;
	/** データ取得をしない */
	public boolean downloadDisabled;
	/** 体験版ロゴの位置 */
	public int tryalLogoX;
	public int tryalLogoY;
	/** 新しいゲームのスクリプト */
	public String startupScript;
	/** Start2 から Start4 のスクリプト */
	public String startupScript01;
	public String startupScript02;
	public String startupScript03;
	/** データを取得するサーバーの URL（末尾 /） */
	public String serverURL;
	/** ストアと購入ページの URL */
	public String storeURL;
	public String buyURL;

	public Settings(Context context) {
		// The finally below closes the parser whether parsing ends normally or with an error.
		XmlResourceParser parser = context.getResources().getXml(R.xml.xml_setting);
		try {
			// Only START_TAG events are examined; text and end tags are passed over by the
			// continue.
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("TitleBgFlagNumUse")) {
					// parseBoolean returns true only for "true" in any letter case, so any other
					// text, empty included, gives false.
					TitleBgFlagNumUse = Boolean.parseBoolean(parser.nextText());
				} else if (name.equals("TitleBgFlagNum")) {
					TitleBgFlagNum = Integer.parseInt(parser.nextText());
				} else if (name.equals("TitleBgmFlagNumUse")) {
					TitleBgmFlagNumUse = Boolean.parseBoolean(parser.nextText());
				} else if (name.equals("TitleBgmFlagNum")) {
					TitleBgmFlagNum = Integer.parseInt(parser.nextText());
				} else if (name.equals("TitleSeFlagNumUse")) {
					TitleSeFlagNumUse = Boolean.parseBoolean(parser.nextText());
				} else if (name.equals("TitleSeFlagNum")) {
					TitleSeFlagNum = Integer.parseInt(parser.nextText());
				} else if (name.equals("DownloadDisabled")) {
					downloadDisabled = Boolean.parseBoolean(parser.nextText());
				} else if (name.equals("TryalLogoX")) {
					tryalLogoX = Integer.parseInt(parser.nextText());
				} else if (name.equals("TryalLogoY")) {
					tryalLogoY = Integer.parseInt(parser.nextText());
				} else if (name.equals("StartupScript")) {
					// nextText returns the element's text and leaves the parser on its end tag, so
					// the loop's next() moves past that element.
					startupScript = parser.nextText();
				} else if (name.equals("StartupScript01")) {
					startupScript01 = parser.nextText();
				} else if (name.equals("StartupScript02")) {
					startupScript02 = parser.nextText();
				} else if (name.equals("StartupScript03")) {
					startupScript03 = parser.nextText();
				} else if (name.equals("ServerURL")) {
					// THttp appends file names directly to this value, so it must end with a
					// slash.
					serverURL = parser.nextText();
				} else if (name.equals("StoreURL")) {
					storeURL = parser.nextText();
				} else if (name.equals("BuyURL")) {
					buyURL = parser.nextText();
				}
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		} finally {
			parser.close();
		}
	}
}
