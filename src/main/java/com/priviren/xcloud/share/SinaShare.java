/*
 * Connects a share target to the Weibo SDK for login, posting and friend listing. isLogin(Context)
 * builds the Weibo instance and restores a token from preferences, and authorize then either logs
 * out, accepts that token, or opens the SDK authorization dialog whose WeiboAuthListener callbacks
 * set isLogin and notify the stored listener. update posts a status, adding mentions of selected
 * friends while the text stays within 140, and uploads the file when it exists. nextGetFriend
 * fetches the account uid once, then requests friends 20 at a time by cursor, and
 * friendRequestListener appends each parsed page to friendLists on the main thread.
 */
package com.priviren.xcloud.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.priviren.xcloud.widget.activity.ShareActivity;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SinaShare extends BaseShare implements WeiboAuthListener {

    private static final long serialVersionUID = 1L;
    private Weibo mWeibo;
    private Oauth2AccessToken accessToken;
    private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String REDIRECT_URL = "http://www.redirect.example";
    private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
    /**
     * Cursor taken from the last page's next_cursor and sent as the start of the next friends
     * request; a restart resets it to 0.
     */
    private int nextIndex = 0;
    /**
     * Values of 0 or below mean the uid is unknown, so nextGetFriend asks AccountAPI first; clear
     * sets -1 and failed uid requests set 0.
     */
    private long uid = 0;

    public SinaShare(Context context, int rIconId, int rUnIconId, int rStringId) {
        super(context, rIconId, rUnIconId, rStringId);
    }

    @Override
    public void authorize(Context context, OnShareEventsListener onlogin) {
    	// When already logged in, this call acts as a logout: it wipes cookies, the stored token
    	// and friend state, then reports "logout" through onError.
    	if(isLogin) {
    		friendLists.clear();
    		clear(context);
    		isLogin = false;
            if (onlogin != null) {
                onlogin.onError("logout");
            }
    	} else {
	        // Kept so the auth callbacks can save the token with this context and notify this
	        // listener.
	        this.context = context;
	        this.onlogin = onlogin;
	        // A valid stored token plus a network connection counts as logged in without showing
	        // the dialog; without a network the token is discarded and the dialog opens anyway.
	        if (accessToken.isSessionValid()) {
	        	if (hasInternet(context)) {
		        	isLogin = true;
		            onlogin.onComplete(null);
	        	} else {
	        		clear(context);
		    		isLogin = false;
		    		mWeibo.authorize(context, this);
	        	}
	        } else {
	        	clear(context);
	    		isLogin = false;
	    		mWeibo.authorize(context, this);
	        }
    	}
    }
    
    @Override
    public void shutdown() {
    	mWeibo = null;
    }
    
    /**
     * Writes the same three keys that readAccessToken reads and clear removes, with the expiry
     * stored as an absolute time.
     */
    public void saveAccessToken(Context context, Oauth2AccessToken accessToken) {
        SharedPreferences p = context.getSharedPreferences(PREFERENCES_NAME, 
        	Context.MODE_APPEND);
        SharedPreferences.Editor editor = p.edit();
        editor.putString("token", accessToken.getToken());
        editor.putLong("expiresTime", accessToken.getExpiresTime());
        editor.putString("refresh_token", accessToken.getRefreshToken());
        editor.commit();
    }
    
    /**
     * Removes every WebView cookie and the stored token, and empties the friend lists; uid -1
     * forces a fresh uid lookup and the empty token fails isSessionValid.
     */
    private void clear(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance(); 
        cookieManager.removeAllCookie();
        
        SharedPreferences p = context.getSharedPreferences(PREFERENCES_NAME, 
        	Context.MODE_APPEND);
        SharedPreferences.Editor editor = p.edit();
        editor.clear();
        editor.commit();
        friendLists.clear();
        selectedFriends.clear();
        this.isLoadFriend = false;
        this.uid = -1;
        accessToken = new Oauth2AccessToken(); 
    }
    
    /**
     * Returns empty strings and 0 for any key that was never saved.
     */
    private Oauth2AccessToken readAccessToken(Context context){
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        SharedPreferences p = context.getSharedPreferences(PREFERENCES_NAME, 
        	Context.MODE_APPEND);
        accessToken.setToken(p.getString("token", ""));
        accessToken.setExpiresTime(p.getLong("expiresTime", 0));
        accessToken.setRefreshToken(p.getString("refresh_token", ""));
        return accessToken;
    }


	@Override
	public void onCancel() {
		isLogin = false;
        if (onlogin != null) {
            onlogin.onError("cancel");
        }
        onlogin = null;
	}


	@Override
	public void onComplete(Bundle values) {
		isLogin = true;
    	// The token is rebuilt from the dialog's bundle using the relative expires_in value, so
    	// saveAccessToken later stores the absolute time from getExpiresTime.
    	accessToken = new Oauth2AccessToken();
        accessToken.setToken(values.getString("access_token"));
        accessToken.setExpiresIn(values.getString("expires_in"));
        accessToken.setRefreshToken(values.getString("refresh_token"));
        // Only a valid token is reported and saved; an invalid one leaves the listener uncalled.
        if (accessToken.isSessionValid()) {
            if (onlogin != null) {
                onlogin.onComplete(values);
            } else if (onlogin != null) {
                onlogin.onError("faild");
            }
        	saveAccessToken(context, accessToken);
        }
        // Clearing the listener keeps a later callback from notifying the same caller twice.
        onlogin = null;
	}


	@Override
	public void onError(WeiboDialogError error) {
		isLogin = false;
        if (onlogin != null) {
            onlogin.onError(error.getMessage());
        }
        onlogin = null;
	}


	@Override
	public void onWeiboException(WeiboException exception) {
		isLogin = false;
        if (onlogin != null) {
            onlogin.onError(exception.getMessage());
        }
        onlogin = null;
	}

	/**
	 * Each call creates the Weibo instance and reloads the token; authorize, update and
	 * nextGetFriend depend on both being set.
	 */
	@Override
	protected boolean isLogin(Context context) {
        mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
        accessToken = readAccessToken(context);
        if (accessToken.isSessionValid()) {
        	if(hasInternet(context)) {
        		return true;
        	}
        }
        return false;
	}

	@Override
	public void update(String content, String file, String lat, String lon,
			final OnShareEventsListener listener) {
		// Mention selected friends as long as the text stays within 140 characters
		if (ShareActivity.calculateLength(content) < 140) {
			// Example: if the content counts 130 and " @name" counts 8, the total of 138 is
			// appended; a next mention counting 5 would reach 143, so the loop stops and later,
			// shorter names are skipped as well.
			for (int i = 0; i < selectedFriends.size(); i++) {
				Friend f = selectedFriends.get(i);
				long tempNum = ShareActivity.calculateLength(content);
				String tmpStr = " @" + f.getName();
				long num = ShareActivity.calculateLength(tmpStr);
				if (tempNum + num > 140) {
					break;
				}
				content += tmpStr;
			}
		}
		StatusesAPI api = new StatusesAPI(accessToken);
	    RequestListener requestListener = new RequestListener() {
			@Override
			public void onIOException(IOException e) {
		        if (listener != null) {
		            // Both failure paths report shareName rather than the error text, so the
		            // listener learns which target failed.
		            listener.onError(shareName);
		        }
			}
			@Override
			public void onError(WeiboException e) {
		        if (listener != null) {
		            listener.onError(shareName);
		        }
			}
			@Override
			public void onComplete(String response) {
		        if (listener != null) {
		            Bundle b = new Bundle();
		            b.putString("name", shareName);
		            listener.onComplete(b);	
		        }
			}
	    };
	    // A null or missing file path posts the text only; otherwise the file is uploaded with it.
	    if (file != null && new File(file).exists()) {
	    	api.upload(content, file, lat, lon, requestListener);
	    } else {
	    	api.update(content, lat, lon, requestListener);
	    }
	}

	/**
	 * One listener serves every page and reports to the onGetFriend field, so the most recent
	 * nextGetFriend caller receives the result.
	 */
	RequestListener friendRequestListener = new RequestListener() {
		@Override
		public void onIOException(IOException e) {
			if (onGetFriend != null) {
				onGetFriend.onError(e.getMessage());
			}
		}
		
		@Override
		public void onError(WeiboException e) {
			if (onGetFriend != null) {
				onGetFriend.onError(e.getMessage());
			}
		}
		
		@Override
		public void onComplete(final String response) {
			// The list the screen shows changes on the UI thread only.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject obj = new JSONObject(response);
						nextIndex = obj.getInt("next_cursor");
						// A next_cursor of 0 or below marks the last page.
						if (nextIndex <= 0) {
							hasnext = false;
						} else {
							hasnext = true;
						}
						JSONArray array = obj.getJSONArray("users");
						int length = array.length();
						for (int i = 0; i < length; i++) {
							Friend f = new Friend();
							JSONObject o = array.getJSONObject(i);
							f.setId(o.getString("id"));
							f.setName(o.getString("name"));
							friendLists.add(f);
						}
						isLoadFriend = true;
						// nextGetFriend removes this null-id entry before the next page is
						// appended, so it stays last in the list.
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
							onGetFriend.onError("");
						}
					}
				}
			});
		}
	};
	
	@Override
	public void nextGetFriend(boolean restart,
			final OnShareEventsListener onGetFriend) {
		// A restart drops the lists and rewinds the cursor but keeps a known uid.
		if (restart) {
			selectedFriends.clear();
			friendLists.clear();
			nextIndex = 0;
		} else {
			int length = friendLists.size();
			if (length > 0) {
				Friend f = friendLists.get(length - 1);
				// The trailing placeholder is recognised by its null id.
				if (f.getId() == null) {
					friendLists.remove(length - 1);
				}
			}
		}
		this.onGetFriend = onGetFriend;
		// Without a uid, the friends request is made inside the getUid callback, starting at the
		// current cursor with a page size of 20.
		if (uid <= 0) {
			AccountAPI accountAPI = new AccountAPI(accessToken);
			accountAPI.getUid(new RequestListener() {
				@Override
				public void onIOException(IOException e) {
					// Resetting to 0 makes the next call fetch the uid again.
					uid = 0;
					if (onGetFriend != null) {
						onGetFriend.onError(e.getMessage());
					}
				}
				
				@Override
				public void onError(WeiboException e) {
					uid = 0;
					if (onGetFriend != null) {
						onGetFriend.onError(e.getMessage());
					}
				}
				
				@Override
				public void onComplete(String response) {
					try {
						JSONObject obj = new JSONObject(response);
						uid = obj.getLong("uid");
						FriendshipsAPI api = new FriendshipsAPI(accessToken);
						api.friends(uid, 20, nextIndex, false, friendRequestListener);
					} catch (Exception e) {
						e.printStackTrace();
						if (onGetFriend != null) {
							onGetFriend.onError(e.getMessage());
						}
					}
				}
			});
		} else {
			FriendshipsAPI api = new FriendshipsAPI(accessToken);
			api.friends(uid, 20, nextIndex, false, friendRequestListener);
		}
	}

}
