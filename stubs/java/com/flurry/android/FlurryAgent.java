// Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent).
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent). Nothing is sent:
 * sessions are not reported and errors go to the local log only.
 */
public class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onError(String errorId, String message, Throwable exception) {
		Log.w(TAG, errorId + ": " + message, exception);
	}
}
