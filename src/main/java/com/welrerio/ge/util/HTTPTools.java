/*
 * Sends a form-encoded POST through the Apache HTTP client and returns the response body as a
 * string. The URL, each parameter, the status code and the body are logged through MMYLog. A
 * single instance is created lazily and handed out by getInstance.
 */
package com.welrerio.ge.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HTTPTools {
	private static HTTPTools instance = null;

	private HTTPTools() {
	}

	/**
	 * The first call creates the instance; later calls return that same object.
	 */
	public static HTTPTools getInstance() {
		if (instance == null) {
			instance = new HTTPTools();
		}
		return instance;
	}


	/**
	 * Keys and values pair by index, so strValue needs at least strKey.length entries; a null
	 * strKey sends an empty form. The result is null when execute returns no response, and an
	 * IOException reaches the caller after the client is shut down.
	 */
	public String sendPostRegData(String url, String[] strKey, String[] strValue) throws IOException {
		String content = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		BasicHttpParams params = new BasicHttpParams();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		SystemLogCat("i", "url  -> " + url);
		if (strKey != null) {
			for (int i = 0; i < strKey.length; i++) {
				nameValuePairs.add(new BasicNameValuePair(strKey[i], strValue[i]));
				SystemLogCat("i", strKey[i] + "  -> " + strValue[i]);
			}
		}
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
		httppost.setEntity(entity);
		httppost.setParams(params);
		try {
			HttpResponse response = httpclient.execute(httppost);
			if (response != null) {
				SystemLogCat("i", "服务器返回状态  -> " + response.getStatusLine().getStatusCode());
				content = EntityUtils.toString(response.getEntity());
				SystemLogCat("i", "服务器返回的内容  -> " + content);
			}
		} finally {
			// A new client is made per call, and shutting it down in finally releases its
			// connections even when execute throws.
			httpclient.getConnectionManager().shutdown();
		}
		return content;
	}

	/**
	 * Any type other than i, v, d, w or e falls back to info level.
	 */
	private static void SystemLogCat(String type, String msg) {
		// Class.toString yields "class " followed by the fully qualified name, which serves as the
		// tag.
		String tag = HTTPTools.class.toString();

		if (type.equals("i")) {
			MMYLog.i(tag, msg);
		} else if (type.equals("v")) {
			MMYLog.v(tag, msg);
		} else if (type.equals("d")) {
			MMYLog.d(tag, msg);
		} else if (type.equals("w")) {
			MMYLog.w(tag, msg);
		} else if (type.equals("e")) {
			MMYLog.e(tag, msg);
		} else {
			MMYLog.i(tag, msg);
		}
	}

	/**
	 * Logs the throwable at error level under the same class-name tag.
	 */
	private static void SystemLogCat(Throwable tr) {
		MMYLog.e(HTTPTools.class.toString(), tr);
	}

}
