package cn.melvono.vip.feng.utils;

/**
 * Stand-in: the SDK's hidden addresses stay hidden, so this decodes nothing and returns the
 * given text's bytes as they are.
 */
public class StringCipher {

	public static byte[] decode(String text) {
		return text.getBytes();
	}
}
