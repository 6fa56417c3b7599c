/*
 * Singleton that loads images either from the app's assets or from a URL, and builds
 * pressed/normal background drawables. Loaders log any failure and return null, and close their
 * stream in finally whether or not reading worked. loadDrawable and stateDrawable just forward to
 * getDrawable and createStateListDrawable.
 */
package cn.melvono.vip.feng.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.io.InputStream;
import java.net.URL;

public class ImageUtil {

	private static ImageUtil instance = null;

	public static ImageUtil getInstance() {
		if (instance == null) {
			instance = new ImageUtil();
		}
		return instance;
	}

	/**
	 * url 为空时读取 assets 中名为 assetName 的图片，否则从 url 下载；失败返回 null
	 */
	public Drawable getDrawable(Context context, String assetName, String url) {
		InputStream in = null;
		try {
			in = url == null ? context.getAssets().open(assetName) : new URL(url).openStream();
			return Drawable.createFromStream(in, assetName);
		} catch (Exception e) {
			DevLog.logError("getDrawable " + assetName + " " + url + ": " + e);
			return null;
		} finally {
			close(in);
		}
	}

	public Drawable loadDrawable(Context context, String assetName, String url) {
		return getDrawable(context, assetName, url);
	}

	/** 按下状态与默认状态的背景 */
	public StateListDrawable createStateListDrawable(Drawable pressed, Drawable normal) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
		// The empty state set matches every state, so it must come after the pressed entry:
		// StateListDrawable uses the first entry that matches.
		drawable.addState(new int[] {}, normal);
		return drawable;
	}

	public StateListDrawable stateDrawable(Drawable pressed, Drawable normal) {
		return createStateListDrawable(pressed, normal);
	}

	/** 从 url 下载图片，失败返回 null */
	public Bitmap loadBitmap(Context context, String assetName, String url) {
		InputStream in = null;
		try {
			in = new URL(url).openStream();
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			DevLog.logError("loadBitmap " + url + ": " + e);
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Close errors are logged and swallowed so they can't replace the value already being
	 * returned.
	 */
	private static void close(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
			DevLog.logError(e.toString());
		}
	}
}
