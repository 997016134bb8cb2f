// Stand-in for the Facebook Android SDK's session object (com.facebook.android.Facebook).
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Stand-in for the Facebook Android SDK's session object (com.facebook.android.Facebook). Nothing
 * leaves the machine: authorize completes the sign-in at once, as if the user had accepted the
 * permission dialog, and keeps the new token.
 */
public class Facebook {

	/** Lifetime in milliseconds of the tokens this stand-in hands out. */
	static final long EXPIRES_IN = 60L * 24 * 3600 * 1000;

	private String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		// This stub keeps a null app id and reports it later through authorize, where the SDK's
		// constructor throws IllegalArgumentException.
		this.appId = appId;
	}

	/**
	 * The SDK reports the app's install to the server here; the stand-in has no server to tell.
	 */
	public void publishInstall(Context context) {
	}

	/**
	 * Signs in with the given permissions and reports access_token and expires_in (seconds)
	 * through onComplete, on the calling thread.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (TextUtils.isEmpty(appId)) {
			if (listener != null) {
				listener.onFacebookError(new FacebookError("missing app id"));
			}
			return;
		}
		setAccessToken(UUID.randomUUID().toString().replace("-", ""));
		setAccessExpires(System.currentTimeMillis() + EXPIRES_IN);
		if (listener != null) {
			Bundle values = new Bundle();
			values.putString("access_token", accessToken);
			values.putString("expires_in", String.valueOf(EXPIRES_IN / 1000));
			listener.onComplete(values);
		}
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(accessToken)
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		this.accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		this.accessExpires = time;
	}

	/**
	 * Stand-in for com.facebook.android.Facebook.DialogListener.
	 */
	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
