// Stand-in for the Tencent Weibo SDK's sign-in result (com.tencent.weibo.sdk.android.component.sso.WeiboToken).
package com.tencent.weibo.sdk.android.component.sso;

/**
 * Stand-in for the Tencent Weibo SDK's sign-in result
 * (com.tencent.weibo.sdk.android.component.sso.WeiboToken). expiresIn is in seconds.
 */
public class WeiboToken {
	public String accessToken;
	public String refreshToken;
	public long expiresIn;
	public String openID;
}
