// Stand-in for the Sina Weibo Android SDK's Weibo entry point (com.weibo.sdk.android.Weibo).
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the Sina Weibo Android SDK's Weibo entry point (com.weibo.sdk.android.Weibo).
 * Nothing leaves the machine: authorize completes the sign-in at once, as if the user had
 * accepted the authorization page, and hands the listener a new token.
 */
public class Weibo {

	/** Lifetime in seconds of the tokens this stand-in hands out. */
	static final long EXPIRES_IN = 30L * 24 * 3600;

	private static Weibo instance;

	private String appKey;
	private String redirectUrl;

	private Weibo() {
	}

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		instance.appKey = appKey;
		instance.redirectUrl = redirectUrl;
		return instance;
	}

	/**
	 * Signs in and reports the token through onComplete with the keys access_token, expires_in
	 * and refresh_token, on the calling thread.
	 */
	public void authorize(Context context, WeiboAuthListener listener) {
		if (listener == null) {
			return;
		}
		if (appKey == null || redirectUrl == null) {
			listener.onWeiboException(new WeiboException("app key or redirect url missing"));
			return;
		}
		Bundle values = new Bundle();
		values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
		// The lifetime is fixed here at 2592000 seconds (30 days); the Weibo server sets it per
		// token.
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		values.putString("refresh_token", UUID.randomUUID().toString().replace("-", ""));
		listener.onComplete(values);
	}
}
