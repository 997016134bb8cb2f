// Stand-in for the Tencent Weibo SDK's friends API (com.tencent.weibo.sdk.android.api.FriendAPI).
package com.tencent.weibo.sdk.android.api;

import android.content.Context;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stand-in for the Tencent Weibo SDK's friends API (com.tencent.weibo.sdk.android.api.FriendAPI).
 */
public class FriendAPI extends BaseAPI {

	/** The people the account follows, each as {openid, name}; tests may change it. */
	public static final List<String[]> IDOLS = Collections.synchronizedList(new ArrayList<String[]>());

	static {
		IDOLS.add(new String[] { "4000002", "tencent_friend_1" });
		IDOLS.add(new String[] { "4000003", "tencent_friend_2" });
	}

	public FriendAPI(AccountModel accountModel) {
		super(accountModel);
	}

	/**
	 * One page of the people the account follows: data is {"info": [{"openid", "name"}],
	 * "hasnext": n}, where, as in the Tencent API, hasnext 0 means more pages follow and 1 means
	 * this is the last.
	 */
	public void getIdolList(Context context, String format, final int reqnum, final int startindex,
			HttpCallback callback) {
		request(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				List<String[]> all = new ArrayList<String[]>(IDOLS);
				int start = Math.max(0, startindex);
				int end = Math.min(all.size(), start + Math.max(1, reqnum));
				JSONArray info = new JSONArray();
				for (int i = start; i < end; i++) {
					info.put(new JSONObject().put("openid", all.get(i)[0]).put("name", all.get(i)[1]));
				}
				return new JSONObject().put("info", info).put("hasnext", end < all.size() ? 0 : 1);
			}
		}, callback);
	}
}
