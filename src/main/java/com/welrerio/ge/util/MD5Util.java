/*
 * Computes a file's MD5 as lowercase hex by streaming it through MessageDigest in 8 KB chunks; any
 * failure is logged through MMYLog and gives null.
 */
package com.welrerio.ge.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util {

	/** 文件的 md5（十六进制），读不到时返回 null */
	public static String GetFileMD5(String path) {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// %02x keeps leading zeros, so each byte adds two characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			MMYLog.e("MD5Util", e);
			return null;
		}
	}
}
