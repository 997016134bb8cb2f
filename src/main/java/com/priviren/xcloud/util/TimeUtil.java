/*
 * Formats a count of seconds as zero-padded hours:minutes:seconds.
 */
package com.priviren.xcloud.util;

import java.util.Locale;

/**
 * 时间格式化
 */
public class TimeUtil {

	/**
	 * 秒数转为 时:分:秒，如 65 -> 00:01:05
	 */
	public static String secondToTime(int second) {
		if (second < 0) {
			second = 0;
		}
		// Hours are not capped, so 360000 gives "100:00:00"; a negative count is clamped earlier
		// to "00:00:00".
		int hour = second / 3600;
		int minute = (second % 3600) / 60;
		int sec = second % 60;
		return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, sec);
	}
}
