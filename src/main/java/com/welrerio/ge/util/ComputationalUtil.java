/*
 * Formats a bytes-per-second rate for display, moving to the next unit at 1024 and at 1024 * 1024.
 */
package com.welrerio.ge.util;

public class ComputationalUtil {

	/** 每秒字节数换成可读的速度 */
	public static String getDownloadSpeed(int bytesPerSecond) {
		if (bytesPerSecond < 1024) {
			return bytesPerSecond + "B/S";
		} else if (bytesPerSecond < 1024 * 1024) {
			// For example, 1536 gives 1536 / 1024 = 1.5KB/S.
			return String.format("%.1fKB/S", bytesPerSecond / 1024f);
		}
		return String.format("%.2fMB/S", bytesPerSecond / 1024f / 1024f);
	}
}
