/*
 * Lazily created singleton, not synchronized, that converts dp to pixels and reports screen size
 * in pixels, both from the context's display metrics.
 */
package cn.melvono.vip.feng.utils;

import android.content.Context;

public class DisplayUtil {

	private static DisplayUtil instance = null;

	public static DisplayUtil getInstance() {
		if (instance == null) {
			instance = new DisplayUtil();
		}
		return instance;
	}

	/** dip 转为像素 */
	public int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the int cast rounds to nearest: 10 dp at density 1.5 is 15.0 + 0.5,
		// giving 15, and 3 dp at 1.5 is 4.5 + 0.5, giving 5.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public int dp2px(Context context, float dpValue) {
		return dip2px(context, dpValue);
	}

	public int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
