// Stand-in for the Sina Weibo SDK's request callback (com.weibo.sdk.android.net.RequestListener).
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

/**
 * Stand-in for the Sina Weibo SDK's request callback (com.weibo.sdk.android.net.RequestListener).
 * Called on the request's own thread, not the UI thread.
 */
public interface RequestListener {
	public void onComplete(String response);

	public void onIOException(IOException e);

	public void onError(WeiboException e);
}
