package com.priviren.xcloud.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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
public class TencentShare extends BaseShare implements OnAuthListener {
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
	public void authorize(Context context, OnShareEventsListener onlogin) {
		// When already logged in, authorize logs out instead and reports "logout" through onError.
		if (isLogin) {
			clear(context);
			isLogin = false;
			if (onlogin != null) {
				onlogin.onError(ERR_LOGOUT);
			}
			return;
		}
		this.context = context;
		this.onlogin = onlogin;
		if (isSessionValid() && hasInternet(context)) {
			isLogin = true;
			if (onlogin != null) {
				onlogin.onComplete(null);
			}
		} else {
			clear(context);
			AuthHelper.register(context, APP_KEY, APP_SECRET, this);
			if (!AuthHelper.auth(context, "")) {
				onAuthFail(-1, null);
			}
		}
	}

	@Override
	public void onAuthPassed(String name, WeiboToken token) {
		AuthHelper.unregister(context);
		accessToken = token.accessToken;
		expiresTime = System.currentTimeMillis() + token.expiresIn * 1000;
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putString("token", accessToken);
		editor.putLong("expiresTime", expiresTime);
		editor.putString("openId", token.openID);
		editor.commit();
		isLogin = true;
		if (onlogin != null) {
			onlogin.onComplete(null);
		}
		// The listener is dropped after one callback, so each authorization reports once.
		onlogin = null;
	}

	@Override
	public void onAuthFail(int result, String error) {
		AuthHelper.unregister(context);
		isLogin = false;
		if (onlogin != null) {
			onlogin.onError(error);
		}
		onlogin = null;
	}

	private boolean isSessionValid() {
		return !TextUtils.isEmpty(accessToken) && System.currentTimeMillis() < expiresTime;
	}

	/**
	 * Drops the stored token and the friend state.
	 */
	private void clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
		accessToken = null;
		expiresTime = 0;
		friendLists.clear();
		selectedFriends.clear();
		isLoadFriend = false;
	}

	@Override
	protected boolean isLogin(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		accessToken = preferences.getString("token", "");
		expiresTime = preferences.getLong("expiresTime", 0);
		return isSessionValid() && hasInternet(context);
	}

	@Override
	public void update(String content, String file, String lat, String lon, final OnShareEventsListener listener) {
		// Mention selected friends as long as the text stays within 140 characters
		if (ShareActivity.calculateLength(content) < 140) {
			for (int i = 0; i < selectedFriends.size(); i++) {
				String tmpStr = " @" + selectedFriends.get(i).getName();
				if (ShareActivity.calculateLength(content) + ShareActivity.calculateLength(tmpStr) > 140) {
					break;
				}
				content += tmpStr;
			}
		}
		double latitude = 0;
		double longitude = 0;
		try {
			latitude = Double.parseDouble(lat);
			longitude = Double.parseDouble(lon);
		} catch (Exception e) {
		}
		HttpCallback callback = new HttpCallback() {
			@Override
			public void onResult(Object object) {
				if (listener == null) {
					return;
				}
				if (object instanceof ModelResult && ((ModelResult) object).isSuccess()) {
					Bundle b = new Bundle();
					b.putString("name", shareName);
					listener.onComplete(b);
				} else {
					listener.onError(shareName);
				}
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
		if (restart) {
			selectedFriends.clear();
			friendLists.clear();
			nextIndex = 0;
		} else {
			int length = friendLists.size();
			// The entry with a null id is the "more" placeholder of the previous page.
			if (length > 0 && friendLists.get(length - 1).getId() == null) {
				friendLists.remove(length - 1);
			}
		}
		this.onGetFriend = onGetFriend;
		FriendAPI api = new FriendAPI(new AccountModel(accessToken));
		api.getIdolList(context, "json", count, nextIndex, new HttpCallback() {
			@Override
			public void onResult(Object object) {
				try {
					ModelResult result = (ModelResult) object;
					if (!result.isSuccess()) {
						throw new Exception(result.getError_message());
					}
					JSONObject data = ((JSONObject) result.getObj()).getJSONObject("data");
					JSONArray info = data.getJSONArray("info");
					for (int i = 0; i < info.length(); i++) {
						JSONObject o = info.getJSONObject(i);
						friendLists.add(new Friend(o.getString("openid"), o.getString("name"), false));
					}
					nextIndex += info.length();
					// hasnext 0 means more pages follow.
					hasnext = data.getInt("hasnext") == 0;
					isLoadFriend = true;
					if (hasnext) {
						// Placeholder entry marking that more friends can be loaded
						friendLists.add(new Friend(null, null, false));
					}
					if (onGetFriend != null) {
						onGetFriend.onComplete(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (onGetFriend != null) {
						onGetFriend.onError(e.getMessage());
					}
				}
			}
		});
	}

	@Override
	public void shutdown() {
		AuthHelper.unregister(context);
	}
}
