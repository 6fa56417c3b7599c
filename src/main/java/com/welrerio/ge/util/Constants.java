/*
 * Shared static settings: download paths under the external storage root, a timeout, and a server
 * endpoint whose base address the dev.search system property can override.
 */
package com.welrerio.ge.util;

import android.os.Environment;

public class Constants {

	public static final int TIME_OUT = 5000;
	//原始文件存储路径
	public static final String ORIGINAL_ROOT_DIRECTORY = Environment.getExternalStorageDirectory().toString();
	public static final String SAVE_PATH = "market_dwon/";
	/**
	 * Root, then a slash, then SAVE_PATH, so the result ends with a slash.
	 */
	public static final String FILE_DOWNLOAD_PATH = Environment.getExternalStorageDirectory() + "/" + SAVE_PATH;
	private static final String SEARCH_MASTER = System.getProperty("dev.search", "http://search.example");
	public Constants() {
		
	}

	public static final String GET_SERVER_MD5 = SEARCH_MASTER + "/md5.php";
	
	
}
