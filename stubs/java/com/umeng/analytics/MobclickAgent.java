// Stand-in for the Umeng analytics agent (com.umeng.analytics.MobclickAgent).
package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics agent (com.umeng.analytics.MobclickAgent). Nothing is
 * collected or sent: the stand-in only keeps whether page durations are tracked.
 */
public class MobclickAgent {

	private static boolean activityDurationTrack = true;

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/**
	 * The SDK fetches its online parameters here; the stand-in has no server to ask.
	 */
	public static void updateOnlineConfig(Context context) {
	}

	public static void openActivityDurationTrack(boolean enable) {
		activityDurationTrack = enable;
	}
}
