/*
 * Posts to Tencent Weibo and loads the followed accounts page by page through the Tencent SDK,
 * using the sign-in flow of TokenShare. Sign-in runs from requestToken through AuthHelper to
 * onAuthPassed or onAuthFail. Both unregister and finish through endLogin, and onAuthPassed first
 * stores the token and its expiry. update and nextGetFriend use the access token held in memory.
 * Their results come back through HttpCallback into reportUpdate and the friend-page helpers.
 * nextIndex carries the offset of the next page from one call to the next.
 */
package com.priviren.xcloud.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.priviren.xcloud.widget.activity.ShareActivity;
import com.tencent.weibo.sdk.android.api.FriendAPI;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 腾讯微博分享
 */
public class TencentShare extends TokenShare implements OnAuthListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Preferences file that holds the keys "token", "expiresTime" and "openId".
	 */
	private static final String PREFERENCES_NAME = "TencentShare";
	private static final String APP_KEY = "YOUR_TENCENT_APP_KEY";
	private static final String APP_SECRET = "YOUR_TENCENT_APP_SECRET";

	// isLogin(Context) sets these during the super constructor, so they have no initializers.
	private String accessToken;
	private long expiresTime;
	private int nextIndex;

	public TencentShare(Context context, int rIconId, int rUnIconId, int rStringId) {
		super(context, rIconId, rUnIconId, rStringId);
	}

	@Override
	protected String getPreferencesName() {
		return PREFERENCES_NAME;
	}

	@Override
	protected void requestToken(Context context) {
		// Clearing first drops the old token and friend list before the new sign-in. Registering
		// before auth lets the callbacks reach this object.
		clear(context);
		AuthHelper.register(context, APP_KEY, APP_SECRET, this);
		// When the sign-in cannot start, it fails at once with code -1 and no message, through the
		// same path as a refused sign-in.
		if (!AuthHelper.auth(context, "")) {
			onAuthFail(-1, null);
		}
	}

	@Override
	public void onAuthPassed(String name, WeiboToken token) {
		AuthHelper.unregister(context);
		accessToken = token.accessToken;
		// expiresIn is in seconds, so 7200 gives an expiry 7,200,000 ms from now.
		expiresTime = System.currentTimeMillis() + token.expiresIn * 1000;
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString("token", accessToken);
		editor.putLong("expiresTime", expiresTime);
		editor.putString("openId", token.openID);
		editor.commit();
		endLogin(true, null);
	}

	@Override
	public void onAuthFail(int result, String error) {
		AuthHelper.unregister(context);
		endLogin(false, error);
	}

	@Override
	protected boolean hasToken() {
		// A token needs both a non-empty string and an expiry still in the future. A token past
		// its expiry counts as none, so authorize signs in again.
		return !TextUtils.isEmpty(accessToken) && System.currentTimeMillis() < expiresTime;
	}

	@Override
	protected void clearToken(Context context) {
		accessToken = null;
		expiresTime = 0;
	}

	@Override
	protected void readToken(Context context) {
		SharedPreferences preferences = getPreferences(context);
		// Missing keys give an empty token and expiry 0, which hasToken treats as no token.
		accessToken = preferences.getString("token", "");
		expiresTime = preferences.getLong("expiresTime", 0);
	}

	@Override
	public void update(String content, String file, String lat, String lon, final OnShareEventsListener listener) {
		content = addMentions(content);
		double latitude = 0;
		double longitude = 0;
		// The coordinates stay 0 when a string is null or not a number. Parsing stops at the first
		// failure, so lat "30.5" with lon "x" gives 30.5, 0.
		try {
			latitude = Double.parseDouble(lat);
			longitude = Double.parseDouble(lon);
		} catch (Exception e) {
		}
		HttpCallback callback = new HttpCallback() {
			@Override
			public void onResult(Object object) {
				// Only a ModelResult that reports success counts. Any other object, null included,
				// is reported as a failure.
				reportUpdate(listener, object instanceof ModelResult && ((ModelResult) object).isSuccess());
			}
		};
		WeiboAPI api = new WeiboAPI(new AccountModel(accessToken));
		// The picture is only sent when the path points to an existing image. Otherwise a
		// text-only post is made.
		Bitmap picture = null;
		if (file != null && new File(file).exists()) {
			picture = BitmapFactory.decodeFile(file);
		}
		if (picture != null) {
			api.addPic(context, content, "json", longitude, latitude, picture, callback);
		} else {
			api.addWeibo(context, content, "json", longitude, latitude, callback);
		}
	}

	@Override
	public void nextGetFriend(boolean restart, final OnShareEventsListener onGetFriend) {
		startFriendPage(restart, onGetFriend);
		if (restart) {
			// The offset is reset after startFriendPage has emptied the list, so offsets and list
			// entries start together.
			nextIndex = 0;
		}
		FriendAPI api = new FriendAPI(new AccountModel(accessToken));
		// Asks for up to count entries, starting at nextIndex.
		api.getIdolList(context, "json", count, nextIndex, new HttpCallback() {
			@Override
			public void onResult(Object object) {
				try {
					ModelResult result = (ModelResult) object;
					if (!result.isSuccess()) {
						throw new Exception(result.getError_message());
					}
					// Any failed result, missing key or wrong type throws and ends in
					// failFriendPage. Friends added before the throw stay in the list.
					JSONObject data = ((JSONObject) result.getObj()).getJSONObject("data");
					JSONArray info = data.getJSONArray("info");
					for (int i = 0; i < info.length(); i++) {
						JSONObject o = info.getJSONObject(i);
						friendLists.add(new Friend(o.getString("openid"), o.getString("name"), false));
					}
					// Moves by the number actually received, so two pages of 30 give offset 60.
					nextIndex += info.length();
					// hasnext 0 means more pages follow.
					hasnext = data.getInt("hasnext") == 0;
					endFriendPage(onGetFriend);
				} catch (Exception e) {
					failFriendPage(onGetFriend, e);
				}
			}
		});
	}

	@Override
	public void shutdown() {
		// Only the auth listener is unregistered. The token and friend list stay.
		AuthHelper.unregister(context);
	}
}
