/*
 * Small string helpers: a 32-character random hex id, and a check for dotted IPv4 text.
 */
package com.priviren.xcloud.util;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtils {

	private static final Pattern IP_PATTERN = Pattern
			.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	/**
	 * 不带"-"的UUID
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 是否是IPv4地址，如 192.168.1.2
	 */
	public static boolean isIPAddress(String ip) {
		// The text is trimmed first, so surrounding spaces are accepted.
		return ip != null && IP_PATTERN.matcher(ip.trim()).matches();
	}
}
