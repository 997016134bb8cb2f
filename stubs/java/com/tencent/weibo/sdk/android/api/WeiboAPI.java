// Stand-in for the Tencent Weibo SDK's posting API (com.tencent.weibo.sdk.android.api.WeiboAPI).
package com.tencent.weibo.sdk.android.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stand-in for the Tencent Weibo SDK's posting API (com.tencent.weibo.sdk.android.api.WeiboAPI).
 * Each post is kept in POSTS instead of being sent anywhere.
 */
public class WeiboAPI extends BaseAPI {

	/** Every post, in order, as {content, picture Bitmap or null, longitude, latitude}. */
	public static final List<Object[]> POSTS = Collections.synchronizedList(new ArrayList<Object[]>());

	public WeiboAPI(AccountModel accountModel) {
		super(accountModel);
	}

	/**
	 * The format argument is ignored, so the reply is always a JSON object, where the Tencent API
	 * also offers XML.
	 */
	public void addWeibo(Context context, String content, String format, double longitude, double latitude,
			HttpCallback callback) {
		post(content, null, longitude, latitude, callback);
	}

	public void addPic(Context context, String content, String format, double longitude, double latitude,
			Bitmap pic, HttpCallback callback) {
		post(content, pic, longitude, latitude, callback);
	}

	private void post(final String content, final Bitmap pic, final double longitude, final double latitude,
			HttpCallback callback) {
		request(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				long id;
				synchronized (POSTS) {
					POSTS.add(new Object[] { content, pic, longitude, latitude });
					id = POSTS.size();
				}
				return new JSONObject().put("id", String.valueOf(id));
			}
		}, callback);
	}
}
