/*
 * encrypt swaps each digit d for the d-th character of LETTERS, and decrypt maps those characters
 * back to digits; anything else passes through both. As decrypt turns any of those characters into
 * digits, one already in the plain input does not survive a round trip.
 */
package cn.melvono.vip.feng.utils;

/**
 * 积分加密：每个数字换成一个字母；解密时换回，原本的数字保持不变
 */
public class ScoreCipher {

	private static final String LETTERS = "kdmtqwzxbp";

	public static String encrypt(String score) {
		StringBuilder result = new StringBuilder();
		for (char c : score.toCharArray()) {
			result.append(c >= '0' && c <= '9' ? LETTERS.charAt(c - '0') : c);
		}
		return result.toString();
	}

	public static String decrypt(String text) {
		StringBuilder result = new StringBuilder();
		for (char c : text.toCharArray()) {
			int digit = LETTERS.indexOf(c);
			result.append(digit >= 0 ? (char) ('0' + digit) : c);
		}
		return result.toString();
	}
}
