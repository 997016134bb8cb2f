// Stand-in for the Sina Weibo SDK's account API (com.weibo.sdk.android.api.AccountAPI).
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONObject;

import java.util.concurrent.Callable;

/**
 * Stand-in for the Sina Weibo SDK's account API (com.weibo.sdk.android.api.AccountAPI).
 */
public class AccountAPI extends WeiboAPI {

	public AccountAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/**
	 * Replies {"uid": UID}.
	 */
	public void getUid(RequestListener listener) {
		request(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return new JSONObject().put("uid", UID).toString();
			}
		}, listener);
	}
}
