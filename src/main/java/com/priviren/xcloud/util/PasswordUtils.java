/*
 * Turns a plain password into ENCRYPTION_PREFIX followed by its MD5 hex, and strips that prefix
 * off again; the recognizer lets both operations pass already converted values through, so
 * applying either one twice changes nothing.
 */
package com.priviren.xcloud.util;

import android.text.TextUtils;

/**
 * 密码加密。
 * 本地保存的加密密码为 前缀 + 密码的MD5；发给服务器的是去掉前缀的MD5（真实的加密密码）。
 */
public class PasswordUtils {

	/**
	 * 加密密码的前缀
	 */
	private static final String ENCRYPTION_PREFIX = "xce:";

	/**
	 * MD5的长度
	 */
	private static final int MD5_LENGTH = 32;

	/**
	 * 加密明文密码
	 */
	public static String encryptionPassword(String password) {
		if (password == null) {
			return null;
		}
		if (isEncryptionPassword(password)) {
			return password;
		}
		return ENCRYPTION_PREFIX + MD5Util.getMD5String(password);
	}

	/**
	 * 是否是已加密的密码
	 */
	public static boolean isEncryptionPassword(String password) {
		// A match needs the prefix followed by exactly 32 hex digits, so a plain password that
		// merely starts with the prefix is still hashed.
		if (TextUtils.isEmpty(password) || !password.startsWith(ENCRYPTION_PREFIX)
				|| password.length() != ENCRYPTION_PREFIX.length() + MD5_LENGTH) {
			return false;
		}
		for (int i = ENCRYPTION_PREFIX.length(); i < password.length(); i++) {
			if (Character.digit(password.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 已加密密码中真实的加密内容（发给服务器）；不是已加密的密码时原样返回
	 */
	public static String getRealEncryptionPassword(String password) {
		if (!isEncryptionPassword(password)) {
			return password;
		}
		return password.substring(ENCRYPTION_PREFIX.length());
	}
}
