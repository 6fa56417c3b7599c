/*
 * Checks connectivity through ConnectivityManager's active network, and opens HttpURLConnections
 * with Constants.TIME_OUT used for both the connect and the read timeout.
 */
package com.welrerio.ge.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetWorkUtil {

	/** 是否有可用于下载的网络连接 */
	public static boolean checkDownloadNetWork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// When there is no active network, getActiveNetworkInfo gives null, which counts as
		// offline.
		return info != null && info.isConnected();
	}

	public static HttpURLConnection getNetWorkConnect(String url) throws IOException {
		// openConnection does not connect yet, so callers can still set the method and headers.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(Constants.TIME_OUT);
		connection.setReadTimeout(Constants.TIME_OUT);
		return connection;
	}
}
