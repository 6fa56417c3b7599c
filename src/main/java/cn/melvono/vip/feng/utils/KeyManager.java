/*
 * Keeps one string key in three places (the key field, a private SharedPreferences entry and a
 * FileCrypto-written file on external storage) and reconciles them in syncKey. getInstance builds
 * the single shared object; syncKey reads both stores, treats blank values as absent, and copies
 * whichever exists to the other, with the preference value winning when the two differ. When
 * neither store has a key, it posts to a URL from NetUtil and saves the returned token in all
 * three places. getKey returns only the field, so it reflects stored values only after syncKey has
 * run.
 */
package cn.melvono.vip.feng.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyManager {

	private static KeyManager instance = null;
	private String sdcardDir = Environment.getExternalStorageDirectory() + "/system/android/data/mobile7";
	private String keyFileName = "ini.dat";

	private Context context = null;
	private String key = null;
	
	private String prefKeyName = "sharedonlyma";

	private KeyManager(Context context, String key) {
		this.context = context;
		this.key = key;
	}

	/**
	 * Creates the object on the first call only; the context and key passed on any later call are
	 * ignored and the first ones are kept.
	 */
	public static KeyManager getInstance(Context context, String key) {
		
		if (instance == null) {
			
			instance = new KeyManager(context,key);
			
		}

		return instance;
	}

	/******缓存Key****/
	public void setKey(String key) {
		
		this.key = key;

	}

	/****获取内存Key******/
	public String getKey() {
		
		return this.key;
	}

	/******同步Key******/
	public void syncKey() {

		//SD卡数据key
		String sdcardKey = readKeyFile(this.sdcardDir, this.keyFileName);

		//内存数据key
		String memoryKey = readPrefKey(this.context);
		
		// Whitespace-only values count as absent, so a file holding only spaces is overwritten
		// from the preference copy.
		if (sdcardKey == null || sdcardKey.trim().equals("")) {
			
			sdcardKey = null;
			
		}

		if (memoryKey == null || memoryKey.trim().equals("")) {
			
			memoryKey = null;
			
		}

		DevLog.logDebug("GEMayiKeyManager", "sdcardKey = " + sdcardKey+ " memoryKey = " + memoryKey);

		//内存和SD卡Key都不存在
		if (sdcardKey == null && memoryKey == null) {
			
			//数据抓取Key
			String key = null;

			try {
				
				String url = new NetUtil().decodeDefault();

				//请求数据
				key = requestToken(context,url, null, null);
				
				// A null token (empty response or a status other than 1) leaves every store
				// untouched, so the next syncKey sends the request again.
				if (key != null) {

					//保存内存
					savePrefKey(key, this.context);

					//保存SD卡
					writeKeyFile(key, this.sdcardDir);

					//内存缓存
					setKey(key);
				}
			} catch (Exception e) {
				
				// Network, JSON and file errors all end here; the key field keeps whatever value
				// it had before the call.
				DevLog.logErrorTag(this.getClass().getName(), e.toString());
				
			}
		} else if (sdcardKey != null && memoryKey == null) {
			//保存内存
			savePrefKey(sdcardKey, this.context);

			//内存缓存
			setKey(sdcardKey);
	
		} else if (sdcardKey == null && memoryKey != null) {
			//保存SD卡
			writeKeyFile(memoryKey, this.sdcardDir);

			//内存缓存
			setKey(memoryKey);
		} else if (sdcardKey != null && memoryKey != null
				&& !memoryKey.equals(sdcardKey)) {
			//保存SD卡
			writeKeyFile(memoryKey, this.sdcardDir);

			//内存缓存
			setKey(memoryKey);
		} else if (sdcardKey != null && memoryKey != null
				&& memoryKey.equals(sdcardKey)) {

			// Only reached when both copies are equal, so nothing is rewritten and only the field
			// is refreshed.
			setKey(memoryKey);
		}
	}

	//读取SD卡数据
	private String readKeyFile(String dir, String fileName) {
		
		String key = null;
		
		File file = new File(dir);
		
		File shadowFile = new File(dir + "/" + fileName);
		
		try {
			
			// The directory is created as a side effect of reading, even when no key file exists
			// yet.
			if (!file.exists()) {
				
				file.mkdirs();
			}
			
			if (shadowFile.isFile() && shadowFile.exists()) {
				
				byte[] b = FileCrypto.getInstance().readFile(shadowFile);
				
				// Decodes with the platform default charset, matching the getBytes() call in
				// writeKeyFile.
				key = new String(b);

			} else {
				
				key = null;
			}
			
		} catch (Exception e) {
			
			DevLog.logErrorTag("DevOnlyKeyManager", e.getMessage());
		}

		return key;
	}

	//读取内存数据
	private String readPrefKey(Context context) {

		SharedPreferences sharedPreferences = context.getSharedPreferences("spname", Context.MODE_PRIVATE);

		// Yields "" rather than null when the entry is unset; syncKey's blank check turns that
		// into absent.
		return sharedPreferences.getString(prefKeyName, "");

	}

	//请求服务端
	private String requestToken(Context context, String url, String[] keys, String[] values) throws JSONException, IOException {
		
		String token = null;
		
		NetUtil netUtil = new NetUtil();
		
		String result = netUtil.postDeviceInfo(context,url, "", "");
		
		DevLog.logDebug("DevOnlykeyManager", "Onlykey数据：" + result);
		
		if (null != result && result.trim().length() > 0) {
			
			JSONObject json =new JSONObject(result);
			
			//返回数据 
			int status = json.getInt("status");
			
			// Only status 1 yields a token; a missing "status" or "token" field throws
			// JSONException to syncKey.
			if (status == 1) {
				
				token = json.getString("token");
				
			}
		}
		
		
		return token;
	}

	//写入SD卡Key
	private boolean writeKeyFile(String key, String dir) {
		boolean isSuccess = false;

		try {
			File file = new File(dir);
			if (!file.exists()) {
				file.mkdirs();
			}
			file = new File(file, this.keyFileName);
			file.createNewFile();
			// The result is false when any step throws; syncKey ignores this value.
			isSuccess = FileCrypto.getInstance().writeFile(file, key.getBytes());
		} catch (Exception e) {
			DevLog.logErrorTag(this.getClass().getName(), e.toString());
		}

		return isSuccess;
	}

	//保存内存
	private void savePrefKey(String key, Context context) {

		SharedPreferences sharedPreferences = context.getSharedPreferences("spname", Context.MODE_PRIVATE);

		sharedPreferences.edit().putString(prefKeyName, key).commit();

	}
}
