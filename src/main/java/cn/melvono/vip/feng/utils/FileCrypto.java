/*
 * Saves byte arrays to disk XOR-masked with a fixed repeating key and unmasks them on read; XOR
 * undoes itself, so one xor routine serves both directions.
 */
package cn.melvono.vip.feng.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 加密保存到文件、读取时解密（与密钥逐字节异或）
 */
public class FileCrypto {

	private static final byte[] KEY = "mobile7dev".getBytes();

	private static FileCrypto instance = null;

	public static FileCrypto getInstance() {
		if (instance == null) {
			instance = new FileCrypto();
		}
		return instance;
	}

	/** 读取并解密文件，读不到时返回空数组 */
	public byte[] readFile(File file) {
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return xor(data);
		} catch (Exception e) {
			DevLog.logError("readFile " + file + ": " + e);
			// Any failure gives an empty array rather than null, so a caller can't tell a missing
			// file from an empty one.
			return new byte[0];
		}
	}

	/** 加密写入文件 */
	public boolean writeFile(File file, byte[] data) {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(xor(data));
			return true;
		} catch (Exception e) {
			DevLog.logError("writeFile " + file + ": " + e);
			return false;
		}
	}

	public boolean writeFile(byte[] data, File file) {
		return writeFile(file, data);
	}

	private static byte[] xor(byte[] data) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// Byte i is paired with key byte i mod key length: with a 10-byte key, byte 12 uses
			// key byte 2.
			result[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
		}
		return result;
	}
}
