package net.torrario.avg.sinclient;

class FilePath {
	/**
	 * ファイル名をとって、 拡張子を取り除く
	 * @param path
	 */
	public static String getName(String path) {
		// A dot found before the last slash belongs to a folder, so the name has no extension.
		int index = path.lastIndexOf('/');
		int index2 = path.lastIndexOf('.');
		
		if (index == -1) {
			index = 0;
		}else {
			index++;		// スラッシュの分を抜く
		}
		
		if (index2 < index) {
			index2 = path.length();
		}
		
		return path.substring(index, index2);
	}
	
	/**
	 * ファイル名をとって
	 * @param path
	 * @return
	 */
	public static String getNameExt(String path) {
		int index = path.lastIndexOf('/');
		
		if (index == -1) {
			index = 0;
		}else {
			index++;		// スラッシュの分を抜く
		}
		
		return path.substring(index);
	}

}
