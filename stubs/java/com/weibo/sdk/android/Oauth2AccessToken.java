// Stand-in for the Sina Weibo SDK's OAuth2 token (com.weibo.sdk.android.Oauth2AccessToken).
package com.weibo.sdk.android;

import android.text.TextUtils;

/**
 * Stand-in for the Sina Weibo SDK's OAuth2 token (com.weibo.sdk.android.Oauth2AccessToken). The
 * expiry is kept as an absolute time in milliseconds; 0 means it never expires.
 */
public class Oauth2AccessToken {
	private String token = "";
	private String refreshToken = "";
	private long expiresTime = 0;

	public Oauth2AccessToken() {
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token)
				&& (expiresTime == 0 || System.currentTimeMillis() < expiresTime);
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}

	/**
	 * Takes the lifetime in seconds, as the authorization result gives it. A value that is not a
	 * number leaves the expiry as it was.
	 */
	public void setExpiresIn(String expiresIn) {
		if (!TextUtils.isEmpty(expiresIn) && !"0".equals(expiresIn)) {
			try {
				// This stub ignores a value that is not a number; the SDK parses it unguarded and
				// throws NumberFormatException.
				setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
			} catch (NumberFormatException e) {
			}
		}
	}
}
