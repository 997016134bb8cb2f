// Stand-in for the Tencent Weibo SDK's request callback (com.tencent.weibo.sdk.android.network.HttpCallback).
package com.tencent.weibo.sdk.android.network;

/**
 * Stand-in for the Tencent Weibo SDK's request callback (com.tencent.weibo.sdk.android.network.HttpCallback).
 * The result is a ModelResult; it arrives on the request's own thread.
 */
public interface HttpCallback {
	public void onResult(Object object);
}
