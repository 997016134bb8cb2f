// Stand-in for the Sina Weibo SDK's friendships API (com.weibo.sdk.android.api.FriendshipsAPI).
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stand-in for the Sina Weibo SDK's friendships API (com.weibo.sdk.android.api.FriendshipsAPI).
 */
public class FriendshipsAPI extends WeiboAPI {

	public FriendshipsAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/**
	 * One page of FRIENDS from cursor on: {"users": [{"id", "name"}], "next_cursor": n}, where
	 * next_cursor is 0 on the last page. Only the account UID has friends.
	 */
	public void friends(final long uid, final int count, final int cursor, boolean trimStatus,
			RequestListener listener) {
		request(new Callable<String>() {
			@Override
			public String call() throws Exception {
				List<String[]> all = uid == UID ? new ArrayList<String[]>(FRIENDS) : new ArrayList<String[]>();
				int start = Math.max(0, cursor);
				int end = Math.min(all.size(), start + Math.max(1, count));
				JSONArray users = new JSONArray();
				for (int i = start; i < end; i++) {
					// Ids go out as JSON strings here, where Weibo sends a number; trimStatus is
					// ignored, and no user carries a status.
					users.put(new JSONObject().put("id", all.get(i)[0]).put("name", all.get(i)[1]));
				}
				return new JSONObject().put("users", users).put("next_cursor", end < all.size() ? end : 0)
						.toString();
			}
		}, listener);
	}
}
