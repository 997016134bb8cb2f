/*
 * Posts text, optionally with a photo, to the user's Facebook account and loads the user's friend
 * list, using the Facebook Android SDK's Facebook and AsyncFacebookRunner objects. readAccessToken
 * builds both objects and restores the saved token from shared preferences. It first runs during
 * construction, when BaseShare calls isLogin(Context), and authorize, update and nextGetFriend
 * depend on it having run. authorize logs out, reuses a valid session, or opens the SDK login
 * dialog and saves the new token. update and nextGetFriend send Graph requests and report back
 * through OnShareEventsListener.
 */
package com.priviren.xcloud.share;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.widget.activity.ShareActivity;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook 分享
 */
public class FacebookShare extends BaseShare {
	private static final String PREFERENCES_NAME = "FacebookShare";
	private static final long serialVersionUID = 1L;
	private static final String app_id = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Has no field initializer, so the object created by readAccessToken during the super
	 * constructor is kept for the rest of construction.
	 */
	private Facebook facebook;
	private AsyncFacebookRunner asyncRunner;

	/**
	 * @param context
	 * @param rIconId
	 * @param rUnIconId
	 * @param rStringId
	 */
	public FacebookShare(Context context, int rIconId, int rUnIconId,
			int rStringId) {
		super(context, rIconId, rUnIconId, rStringId);
		// facebook is already set here because the super constructor called isLogin(Context),
		// which ran readAccessToken.
		facebook.publishInstall(context);
	}

	@Override
	public void update(final String content, final String file, final String lat,
			final String lon, final OnShareEventsListener listener) {
		// All the work, including reading the file, runs on a new thread. The listener callbacks
		// below are not posted to the main thread.
		new Thread() {
			public void run() {
		long txtNum =ShareActivity.calculateLength(content);
				String s = content;
				// Friend names are appended as " @name" only while the text stays at most 140 as
				// measured by ShareActivity.calculateLength. Example: text of length 130 plus "
				// @Ann" of length 5 gives 135; a following " @Bobby" of length 7 would give 142,
				// so the loop stops and later names are not tried. Text already at 140 or more
				// gets no names.
				if (txtNum < 140) {
					for (int i = 0; i < selectedFriends.size(); i++) {
						Friend tmp = selectedFriends.get(i);
						long tempNum = ShareActivity.calculateLength(s);
						String tmpStr = " @" + tmp.getName();
						long num = ShareActivity.calculateLength(tmpStr);
						if (tempNum + num > 140) {
							break;
						}
						s += tmpStr;
					}
				}
				
				final Bundle params = new Bundle();
				
				byte[] fileData = null;
				FileInputStream streamIn = null;
				// Any failure reading the file, including a null path, leaves fileData null, which
				// sends the post to the feed instead of photos.
				try {
					streamIn = new FileInputStream(file);
					fileData=FileUtil.streamToBytes(streamIn);
				} catch (Exception e) {
				} finally {
					if (streamIn != null) {
						try {
							streamIn.close();
						} catch (Exception e) {
						}
					}
				}
				// Every failure callback reports only shareName, and success returns a Bundle with
				// shareName under "name", so the listener can tell which target finished.
				AsyncFacebookRunner.RequestListener requestListener = new AsyncFacebookRunner.RequestListener() {
					@Override
					public void onMalformedURLException(
							MalformedURLException e, Object state) {
						if (listener != null) {
							listener.onError(shareName);
						}
					}

					@Override
					public void onIOException(IOException e, Object state) {
						if (listener != null) {
							listener.onError(shareName);
						}
					}

					@Override
					public void onFileNotFoundException(
							FileNotFoundException e, Object state) {
						if (listener != null) {
							listener.onError(shareName);
						}
					}

					@Override
					public void onFacebookError(FacebookError e, Object state) {
						if (listener != null) {
							listener.onError(shareName);
						}
					}

					@Override
					public void onComplete(String response, Object state) {
						if (listener != null) {
							Bundle b = new Bundle();
							b.putString("name", shareName);
							listener.onComplete(b);
						}
					}
				};
				params.putString("message", s);
				// With image bytes, the message goes with the photo to me/photos; otherwise it
				// becomes a status post on me/feed.
				if (fileData != null) {
					params.putByteArray("picture", fileData);
					asyncRunner.request("me/photos", params, "POST",
							requestListener, null);

				} else {
					// just update status
					asyncRunner.request("me/feed", params, "POST",
							requestListener, null);
				}
			}
		}.start();
	}

	@Override
	public void shutdown() {
		// After this, update, authorize and nextGetFriend need isLogin(Context) to run again,
		// which rebuilds both objects through readAccessToken.
		facebook = null;
		asyncRunner = null;
	}

	/**
	 * Store the auth token in the Shared Preferences
	 */
	public void saveAccessToken(Context context, String token, long expiresTime) {
		// Writes the token and expiresTime keys that readAccessToken reads back.
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("token", token);
		editor.putLong("expiresTime", expiresTime);
		editor.commit();
	}

	/**
	 * Logging out removes the app's WebView cookies, the stored token and expiry, and the Facebook
	 * object's in-memory token. It also empties both friend lists and marks friends as not loaded.
	 */
	private void clear(Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();

		facebook.setAccessExpires(0);
		facebook.setAccessToken("");

		friendLists.clear();
		selectedFriends.clear();
		isLoadFriend = false;
	}

	/*
	 * Get the auth token from Shared Preferences
	 */
	private void readAccessToken(Context context) {
		// Creates new Facebook and AsyncFacebookRunner objects on every call, replacing any
		// earlier ones. It then loads the saved token and expiry, using the getString and getLong
		// defaults when nothing was stored.
		facebook = new Facebook(app_id);
		asyncRunner = new AsyncFacebookRunner(facebook);
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_APPEND);
		String token = preferences.getString("token", "");
		long timestamp = preferences.getLong("expiresTime", 0);

		facebook.setAccessExpires(timestamp);
		facebook.setAccessToken(token);
	}

	@Override
	public void authorize(final Context context,
			final OnShareEventsListener onlogin) {
		if (isLogin) {// 注销
			clear(context);
			friendLists.clear();
			isLogin = false;
			if (onlogin != null) {//登出是用error进行传递的，方便进行区别
				onlogin.onError(ERR_LOGOUT);
			}
		} else {
			this.context = context;
			this.onlogin = onlogin;
			// A still-valid session with a working network counts as logged in without showing the
			// login dialog.
			if (facebook.isSessionValid()&&hasInternet(context)) {
				isLogin=true;
				if (onlogin != null) {
					onlogin.onComplete(null);
				}
				return;
			}
			// The context must be an Activity here, since it is cast to one for the SDK login
			// dialog, which requests the publish_stream permission.
			facebook.authorize((Activity) context, new String[] {
					"publish_stream" }, new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					// The new token and expiry are saved so a later readAccessToken can restore
					// the session. Facebook errors, dialog errors and cancel all clear isLogin and
					// call onError with null.
					isLogin = true;
					FacebookShare.this.saveAccessToken(context,
							facebook.getAccessToken(),
							facebook.getAccessExpires());
					if (onlogin != null) {
						onlogin.onComplete(null);
					}
				}

				@Override
				public void onFacebookError(FacebookError e) {
					isLogin = false;
					if (onlogin != null) {
						onlogin.onError(null);
					}
				}

				@Override
				public void onError(DialogError e) {
					isLogin = false;
					if (onlogin != null) {
						onlogin.onError(null);
					}
				}

				@Override
				public void onCancel() {
					isLogin = false;
					if (onlogin != null) {
						onlogin.onError(null);
					}
				}
			});
		}
	}

	@Override
	public boolean isLogin(Context context) {
		// Rebuilds the SDK objects and reloads the saved token through readAccessToken, then
		// returns true only when the session is valid and hasInternet passes.
		readAccessToken(context);
		return facebook.isSessionValid()&&hasInternet(context);
	}

	@Override
	public void nextGetFriend(boolean restart,
			final OnShareEventsListener onGetFriend) {
		// Both lists are emptied before the request, so a failed request leaves them empty. Every
		// failure passes the exception message to onError.
		friendLists.clear();
		selectedFriends.clear();
		asyncRunner.request("me/friends", new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				if (onGetFriend != null) {
					onGetFriend.onError(e.getMessage());
				}
			}

			@Override
			public void onIOException(IOException e, Object state) {
				if (onGetFriend != null) {
					onGetFriend.onError(e.getMessage());
				}
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
				if (onGetFriend != null) {
					onGetFriend.onError(e.getMessage());
				}
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
				if (onGetFriend != null) {
					onGetFriend.onError(e.getMessage());
				}
			}

			@Override
			public void onComplete(final String response, Object state) {
				// The list the screen shows changes on the UI thread only.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							// Expects a JSON object whose data array holds entries with name and
							// id strings. A missing field stops parsing and calls onError, keeping
							// friends already added and leaving isLoadFriend unchanged.
							JSONArray d = new JSONObject(response).getJSONArray("data");
							int l = d.length();
							for (int i = 0; i < l; i++) {
								JSONObject o = d.getJSONObject(i);
								String name = o.getString("name");
								String id = o.getString("id");

								Friend f = new Friend();
								f.setId(id);
								f.setName(name);
								friendLists.add(f);
							}
							isLoadFriend = true;
							if (onGetFriend != null) {
								onGetFriend.onComplete(null);
							}
						} catch (JSONException e) {
							if (onGetFriend != null) {
								onGetFriend.onError(e.getMessage());
							}
						}
					}
				});
			}
		});
	}
}
