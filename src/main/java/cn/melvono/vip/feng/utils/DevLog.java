/*
 * Static wrappers around android.util.Log that print only while DevInstance.isDevOpenTest is set;
 * titled variants put the title above an arrow-prefixed message under the fixed tag.
 */
package cn.melvono.vip.feng.utils;

import android.util.Log;

import cn.melvono.vip.feng.ui.DevInstance;

public class DevLog {
	private static String TAG = "DEV";
	private static String DEFAULT_TAG = "DEVLOG";
	public static void logDebug(String title, String message){
		if (DevInstance.isDevOpenTest) {
			Log.d(TAG, title + "\n - > " + message);
		}
	}
	public static void logDebugTag(String tag, String message){
		if (DevInstance.isDevOpenTest) {
			Log.d(tag, "\n - > " + message);
		}
	}
	public static void logErrorTag(String title, String message){
		if (DevInstance.isDevOpenTest) {
			Log.e(TAG, title + "\n - > " + message);
		}
	}
	public static void logError(String message){
		if (DevInstance.isDevOpenTest) {
			Log.e(TAG, "\n - > " + message);
		}
	}
	/**
	 * Unlike the other methods this one logs even with the test flag off, and passes the throwable
	 * so its stack trace is printed.
	 */
	public static void logException(String title, Throwable throwable){
		Log.e(TAG, title + "\n - > " + throwable.getMessage(), throwable);
	}
	
	
}
