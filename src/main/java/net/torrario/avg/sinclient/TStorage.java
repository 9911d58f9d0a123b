/*
 * Loads and saves game files: images, UTF-8 text, xml resource entries, JPEG thumbnails and
 * serialized objects. A name without '/' is looked up as an app resource by name. A name with '/'
 * is a path under the app's internal files directory. Failures come back as null or false instead
 * of exceptions, apart from those the shown catches do not cover.
 */
package net.torrario.avg.sinclient;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * アプリのストレージ上のファイルとリソースの読み書き。
 * '/' を含まない名前はリソース、含む名前はストレージのファイル（例 "scr/start.txt"）
 */
public class TStorage {
	/** グローバルデータのファイル名 */
	private static final String GlobalDataFile = "save/global.dat";

	private Context context;
	private File root;
	private BitmapFactory.Options options;

	public TStorage(Context context) {
		this.context = context;
		root = context.getFilesDir();
		options = new BitmapFactory.Options();
		// inScaled false keeps bitmaps at their pixel size whatever the screen density. ARGB_8888
		// keeps full colour with alpha.
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	/**
	 * ストレージ上のファイル
	 */
	public File getFile(String name) {
		return new File(root, name);
	}

	public boolean checkFile(String name) {
		return getFile(name).isFile();
	}

	/**
	 * 画像を読む。無ければ null
	 */
	public Bitmap loadImage(String name) {
		if (name.indexOf('/') == -1) {
			// getIdentifier returns 0 for an unknown name, and that is reported as null.
			int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
			return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id, options);
		}
		// decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(getFile(name).getPath(), options);
	}

	/**
	 * UTF-8 のテキストを行ごとに読む。無ければ null。
	 * リソースは拡張子を除いた名前の raw リソース（chr00.txt は R.raw.chr00）
	 */
	public List<String> loadText(String name) {
		InputStream in;
		try {
			if (name.indexOf('/') == -1) {
				int id = context.getResources().getIdentifier(FilePath.getName(name), "raw", context.getPackageName());
				if (id == 0) {
					return null;
				}
				in = context.getResources().openRawResource(id);
			} else {
				in = new FileInputStream(getFile(name));
			}
		} catch (IOException e) {
			return null;
		}
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lines.add(line);
			}
			reader.close();
		} catch (IOException e) {
			// A read error discards the lines already read and returns null.
			return null;
		}
		return lines;
	}

	/**
	 * xml リソースの tag 要素の文字列を順に読む
	 */
	public List<String> loadXmlTexts(int id, String tag) {
		List<String> texts = new ArrayList<String>();
		XmlResourceParser parser = context.getResources().getXml(id);
		try {
			// Parse errors are swallowed, so the list holds only the entries read before the
			// error. An empty or unreadable resource gives an empty list.
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e == XmlPullParser.START_TAG && parser.getName().equals(tag)) {
					texts.add(parser.nextText());
				}
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		} finally {
			parser.close();
		}
		return texts;
	}

	public void putStorageJpeg(String name, Bitmap bitmap) {
		File file = getFile(name);
		// mkdirs creates the parent directory on first use. Write errors are ignored and give the
		// caller no signal.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
		}
	}

	/**
	 * オブジェクトを保存する
	 */
	public boolean saveObject(String name, Object object) {
		File file = getFile(name);
		// Creates the parent directory first, so the first save into save/ succeeds.
		file.getParentFile().mkdirs();
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(object);
			out.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 保存したオブジェクトを読む。無い、または読めなければ null
	 */
	public Object loadObject(String name) {
		try {
			// A missing file, a stream that is not serialized data, or an unknown class all give
			// null.
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(getFile(name)));
			Object object = in.readObject();
			in.close();
			return object;
		} catch (IOException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public void saveGlobalData() {
		saveObject(GlobalDataFile, ((Avg)context).globaldata);
	}

	/**
	 * 保存したグローバルデータ。無ければ新しく作る
	 */
	public GlobalData loadGlobalData() {
		Object object = loadObject(GlobalDataFile);
		// A missing, unreadable or differently typed file falls back to a fresh GlobalData.
		return object instanceof GlobalData ? (GlobalData)object : new GlobalData();
	}
}
