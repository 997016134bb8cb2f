// Stand-in for the Tencent Weibo SDK's sign-in callback
// (com.tencent.weibo.sdk.android.component.sso.OnAuthListener).
package com.tencent.weibo.sdk.android.component.sso;

/**
 * Stand-in for the Tencent Weibo SDK's sign-in callback
 * (com.tencent.weibo.sdk.android.component.sso.OnAuthListener).
 */
public interface OnAuthListener {
	public void onAuthPassed(String name, WeiboToken token);

	public void onAuthFail(int result, String error);
}
