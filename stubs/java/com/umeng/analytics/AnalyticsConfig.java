// Stand-in for the Umeng analytics settings (com.umeng.analytics.AnalyticsConfig).
package com.umeng.analytics;

/**
 * Stand-in for the Umeng analytics settings (com.umeng.analytics.AnalyticsConfig). Nothing is
 * sent, so the setting is only kept.
 */
public class AnalyticsConfig {

	private static boolean encrypt = false;

	public static void enableEncrypt(boolean enable) {
		encrypt = enable;
	}
}
