// Stand-in for the Tencent Weibo SDK's sign-in helper (com.tencent.weibo.sdk.android.component.sso.AuthHelper).
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the Tencent Weibo SDK's sign-in helper
 * (com.tencent.weibo.sdk.android.component.sso.AuthHelper). Nothing leaves the machine: auth
 * completes the sign-in at once for the listener given to register, as if the user had allowed
 * the app, on the calling thread.
 */
public class AuthHelper {

	/** The signed-in account's name and open id. */
	public static final String ACCOUNT_NAME = "tencent_user";
	public static final String ACCOUNT_OPEN_ID = "4000001";

	/** Lifetime in seconds of the tokens this stand-in hands out. */
	static final long EXPIRES_IN = 30L * 24 * 3600;

	private static String appKey;
	private static OnAuthListener listener;

	public static void register(Context context, String appKey, String appSecret, OnAuthListener listener) {
		AuthHelper.appKey = appKey;
		AuthHelper.listener = listener;
	}

	public static void unregister(Context context) {
		appKey = null;
		listener = null;
	}

	/**
	 * @return false when register was not called first
	 */
	public static boolean auth(Context context, String extra) {
		// This stub never reports a missing Tencent Weibo client; the SDK's auth returns false
		// when that app is not installed, which here happens only when register was skipped.
		OnAuthListener target = listener;
		if (target == null) {
			return false;
		}
		if (appKey == null) {
			target.onAuthFail(-1, "app key missing");
			return true;
		}
		WeiboToken token = new WeiboToken();
		token.accessToken = UUID.randomUUID().toString().replace("-", "");
		token.refreshToken = UUID.randomUUID().toString().replace("-", "");
		token.expiresIn = EXPIRES_IN;
		token.openID = ACCOUNT_OPEN_ID;
		target.onAuthPassed(ACCOUNT_NAME, token);
		return true;
	}
}
