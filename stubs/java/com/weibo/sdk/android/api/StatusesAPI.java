// Stand-in for the Sina Weibo SDK's statuses API (com.weibo.sdk.android.api.StatusesAPI).
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stand-in for the Sina Weibo SDK's statuses API (com.weibo.sdk.android.api.StatusesAPI). Each
 * post is kept in POSTS instead of being sent anywhere.
 */
public class StatusesAPI extends WeiboAPI {

	/** Every status posted, in order, as {text, picture path or null, lat, lon}. */
	public static final List<String[]> POSTS = Collections.synchronizedList(new ArrayList<String[]>());

	public StatusesAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	public void update(String content, String lat, String lon, RequestListener listener) {
		post(content, null, lat, lon, listener);
	}

	/**
	 * As update, with a picture; a picture that does not exist is refused.
	 */
	public void upload(String content, String file, String lat, String lon, RequestListener listener) {
		post(content, file, lat, lon, listener);
	}

	private void post(final String content, final String file, final String lat, final String lon,
			RequestListener listener) {
		request(new Callable<String>() {
			@Override
			public String call() throws Exception {
				if (file != null && !new File(file).isFile()) {
					throw new FileNotFoundException(file);
				}
				long id;
				synchronized (POSTS) {
					POSTS.add(new String[] { content, file, lat, lon });
					id = POSTS.size();
				}
				// Only id and text come back, and the id is the post's 1-based place in POSTS;
				// Weibo returns the whole status with its own id.
				return new JSONObject().put("id", id).put("text", content).toString();
			}
		}, listener);
	}
}
