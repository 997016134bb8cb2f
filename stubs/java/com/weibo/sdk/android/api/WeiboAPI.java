// Stand-in for the Sina Weibo SDK's API base class (com.weibo.sdk.android.api.WeiboAPI).
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stand-in for the Sina Weibo SDK's API base class (com.weibo.sdk.android.api.WeiboAPI). It plays
 * the Weibo server for one account on this machine: requests run on a new thread, as the SDK's
 * do, and answer from the data kept here.
 */
public abstract class WeiboAPI {

	/** The signed-in account's uid. */
	public static final long UID = 1000001L;

	/** The people the account follows, each as {id, name}; tests may change it. */
	public static final List<String[]> FRIENDS = Collections.synchronizedList(new ArrayList<String[]>());

	static {
		FRIENDS.add(new String[] { "1000002", "weibo_friend_1" });
		FRIENDS.add(new String[] { "1000003", "weibo_friend_2" });
		FRIENDS.add(new String[] { "1000004", "weibo_friend_3" });
	}

	protected Oauth2AccessToken accessToken;

	public WeiboAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Answers on a new thread. A missing or expired token is refused with onError, a file that
	 * cannot be read with onIOException.
	 */
	protected void request(final Callable<String> reply, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				if (accessToken == null || !accessToken.isSessionValid()) {
					if (listener != null) {
						listener.onError(new WeiboException("invalid_access_token"));
					}
					return;
				}
				String response;
				try {
					response = reply.call();
				} catch (IOException e) {
					if (listener != null) {
						listener.onIOException(e);
					}
					return;
				} catch (Exception e) {
					if (listener != null) {
						listener.onError(new WeiboException(e.getMessage()));
					}
					return;
				}
				if (listener != null) {
					listener.onComplete(response);
				}
			}
		}.start();
	}
}
