/*
 * Networking and lookup helpers: form POSTs through Apache HttpClient, reflective lookup of R
 * resource IDs, and toasts posted to the UI handler. The remaining getters each run an embedded
 * string through StringCipher.decode. The two server-root getters also pass the result through
 * serverRoot, so the dev.server system property replaces it when set. Each POST creates its own
 * client and shuts its connection manager down afterwards.
 */
package cn.melvono.vip.feng.utils;

import android.content.Context;
import android.widget.Toast;

import cn.melvono.vip.feng.ui.DevInstance;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NetUtil {

	/**
	 * Posts the given pairs plus a "token" pair from KeyManager as UTF-8 form data. It returns the
	 * body on status 200; any other status or any failure returns the "Null" sentinel, which
	 * parseAppId checks for.
	 */
	public String postWithParams(Context context, String url, String[] keys, String[] values) {
		String rtnVal = this.nullResult;

		KeyManager km = KeyManager.getInstance(context, "");
		String token = km.getKey();
		HttpPost post = new HttpPost(url);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Pairs are added only when both arrays are non-empty; the loop runs over values, so keys
		// must be at least as long.
		if (null != keys && keys.length > 0 && null != values && values.length > 0) {
			for (int i = 0; i < values.length; i++) {
				params.add(new BasicNameValuePair(keys[i], values[i]));
			}
		}
		params.add(new BasicNameValuePair("token", token));

		try {
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			DevLog.logErrorTag("GEInstance:", "postJson:UnsupportedEncodingException");
		}

		HttpResponse response = null;
		HttpClient client = new DefaultHttpClient();
		try {
			// On failure response stays null; the next block then throws inside its own try and
			// the method returns "Null".
			response = client.execute(post);
		} catch (Exception e1) {
			e1.printStackTrace();
			DevLog.logErrorTag("GEInstance:", "postJson:ClientProtocolException");
		}

		try {
			int statusCode = response.getStatusLine().getStatusCode();
			DevLog.logDebug("DevMainUtil", "Url:" + url + "      statusCode = " + statusCode);
			if (statusCode == HttpStatus.SC_OK) {
				String content = EntityUtils.toString(response.getEntity());
				DevLog.logDebugTag("DevMainUtil-result", content);
				rtnVal = content;
			} else {
				DevLog.logErrorTag("GEInstance", url + "      statusCode = " + statusCode);
			}
		} catch (Exception e) {
			DevLog.logErrorTag("DevMainUtils:", "exception:" + e.getMessage());
		}
		// Reached on every path because each earlier exception is caught.
		client.getConnectionManager().shutdown();
		return rtnVal;
	}

	/**
	 * Sends a version placeholder with the IMEI and Wi-Fi MAC from DeviceInfo. Errors propagate,
	 * but finally still shuts the client down. The body is returned whatever the status, and null
	 * only if execute returned null.
	 */
	public String postDeviceInfo(Context context, String url, String deviceMac, String deviceName) throws IOException {
		String rtnVal = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		BasicHttpParams params = new BasicHttpParams();
		List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
		String versionCode = "versioncode";
		String imei = DeviceInfo.getInstance(context).getImei();
		String wifiMac = DeviceInfo.getInstance(context).getWifiMac();
		param.add(new BasicNameValuePair("xversioncode", versionCode));
		param.add(new BasicNameValuePair("ximei", imei));
		param.add(new BasicNameValuePair("xwifimac", wifiMac));

		httpPost.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
		httpPost.setParams(params);

		try {
			HttpResponse response = httpClient.execute(httpPost);
			if (null != response) {
				rtnVal = EntityUtils.toString(response.getEntity());
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return rtnVal;
	}

	/** 通过反射读取 R 类中的资源ID，失败返回0 */
	public static int getResourceId(Context context, String clazzName, String fieldName) {
		try {
			String pkgName = context.getPackageName();
			Class<?> r = Class.forName(pkgName + ".R$" + clazzName);
			Field field = r.getField(fieldName);
			// For a static field the argument to get is ignored; the int value goes through its
			// string form. E.g. "id" and "genotidownTitle" read <package>.R$id.genotidownTitle.
			return Integer.parseInt(field.get(field.getName()).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public void showToast(final Context context, final String msg) {
		// Posting to DevInstance.uiHandler lets worker threads such as ScoreCheckTask's show a
		// toast.
		DevInstance.uiHandler.post(new Runnable() {
			@Override
			public void run () {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Returns the server root that requestAppId prefixes to the app-check path.
	 */
	public String decodeForCode(String openType) {
		if(openType.equals("10000")){			
			String code = "";
			return serverRoot(new String(StringCipher.decode(new String(code))));
		}else{
			String code = "";
			return serverRoot(new String(StringCipher.decode(new String(code))));
		}
	}

	public String decodeDefault(){
		String code = "";
		return serverRoot(new String(StringCipher.decode(code)));

	}

	public String decodeScoreSend() {
		String code = "";
		return new String(StringCipher.decode(new String(code)));
	}

	public String decodeServerConfig() {
		String code = "";
		return new String(StringCipher.decode(new String(code)));
	}

	public String decodeServerOption() {
		String code = "";
		return new String(StringCipher.decode(new String(code)));
	}

	public String decodeChannelKey() {
		String code = "";
		return new String(StringCipher.decode(new String(code)));
	}

	public String decodeScoreRecord() {
		String code = "";
		return new String(StringCipher.decode(new String(code)));
	}

	public String decodeAppDetail() {
		String code = "";
		return new String(StringCipher.decode(new String(code)));
	}

	public String decodeMoreApps() {
		String code = "";
		return new String(StringCipher.decode(new String(code)));
	}

	// 检查应用能否得分的请求地址
	public String decodeAppCheckUrl() {
		String code = "";
		return new String(StringCipher.decode(new String(code)));
	}

	public String decodeWallType() {
		String code = "";
		return new String(StringCipher.decode(new String(code)));
	}

	public String decodeLotteryGame() {
		String code = "";
		return new String(StringCipher.decode(new String(code)));
	}

	public String decodePartnerValue() {
		String code = "";
		return new String(StringCipher.decode(new String(code)));
	}

	/** 设置了系统属性 dev.server 时，用它代替隐藏的服务器根地址 */
	private static String serverRoot(String hidden) {
		return System.getProperty("dev.server", hidden);
	}

	/**
	 * Failure sentinel from postWithParams; parseAppId compares against the same text.
	 */
	private String nullResult = "Null";
}
