/*
 * Computes lowercase hex MD5 digests of file contents or of UTF-8 strings; both paths pass the raw
 * 16-byte digest through toHex, so a result is always 32 characters.
 */
package com.priviren.xcloud.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5计算
 */
public class MD5Util {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * 文件内容的MD5（32位小写十六进制），读取失败时为null
	 */
	public static String getFileMD5String(File file) {
		// Missing files and directories give null instead of an exception.
		if (file == null || !file.isFile()) {
			return null;
		}
		InputStream is = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			is = new FileInputStream(file);
			// The file is streamed in 8 KB chunks, so memory use does not grow with the file size.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			return toHex(digest.digest());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 字符串（UTF-8）的MD5
	 */
	static String getMD5String(String content) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return toHex(digest.digest(content.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			// Only UnsupportedEncodingException from getBytes can arrive here, because it extends
			// IOException.
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking after the shift removes sign extension: byte 0xA5 is -91, -91 >> 4 is -6,
			// and -6 & 0x0f is 10, which gives 'a'; the low nibble 5 gives '5', so the pair is
			// "a5".
			chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
			chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
		}
		return new String(chars);
	}
}
