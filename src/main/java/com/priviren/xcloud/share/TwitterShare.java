/*
 * Signs in to Twitter and then posts statuses and pages through the followed accounts, using a
 * Twitter4J client. Sign-in has three hops: requestToken fetches a request token on a worker
 * thread, openAuthorization shows the page in a WebView dialog on the main thread, and
 * onAuthorizeCallback trades the verifier for an access token on another worker thread, then saves
 * it. The client is built only in readToken, from stored preferences. Every sign-in outcome
 * reaches endLogin on the main thread.
 */
package com.priviren.xcloud.share;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import twitter4j.GeoLocation;
import twitter4j.PagableResponseList;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter 分享
 * <p>
 * Sign-in is OAuth 1.0a: a request token, the authorization page in a WebView dialog, then the
 * verifier from the callback address is traded for an access token.
 */
public class TwitterShare extends TokenShare {
	private static final long serialVersionUID = 1L;
	/**
	 * Preferences file that holds the keys "token", "tokenSecret" and "userId".
	 */
	private static final String PREFERENCES_NAME = "TwitterShare";
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * The WebView never loads this address; any address starting with it is caught, and the
	 * verifier is read from its query.
	 */
	private static final String CALLBACK_URL = "http://www.redirect.example/twitter";

	// isLogin(Context) sets these during the super constructor, so they have no initializers.
	private Twitter twitter;
	private AccessToken accessToken;
	/**
	 * Holds -1 for the first friends page, then each page's getNextCursor(); 0 means no further
	 * page.
	 */
	private long nextCursor;

	public TwitterShare(Context context, int rIconId, int rUnIconId, int rStringId) {
		super(context, rIconId, rUnIconId, rStringId);
	}

	@Override
	protected String getPreferencesName() {
		return PREFERENCES_NAME;
	}

	@Override
	protected boolean hasToken() {
		// True once readToken found both stored strings or a sign-in finished; clearToken sets it
		// back to null.
		return accessToken != null;
	}

	@Override
	protected void requestToken(final Context context) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The request blocks on the network, so it runs here; the Dialog and WebView
					// must be built on the main looper, hence the post.
					final RequestToken requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							openAuthorization(context, requestToken);
						}
					});
				} catch (Exception e) {
					onLoginFailed(e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Shows the authorization page and waits for the callback address. An address that already is
	 * the callback is taken at once.
	 */
	private void openAuthorization(Context context, final RequestToken requestToken) {
		String url = requestToken.getAuthorizationURL();
		// If the authorization address already starts with the callback, no page is shown and the
		// verifier is read from it directly.
		if (url.startsWith(CALLBACK_URL)) {
			onAuthorizeCallback(requestToken, url);
			return;
		}
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(CALLBACK_URL)) {
					dialog.dismiss();
					onAuthorizeCallback(requestToken, url);
					return true;
				}
				return false;
			}
		});
		dialog.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Cancelling the dialog, as with the back key, ends the sign-in as failed with "cancel".
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				onLoginFailed("cancel");
			}
		});
		webView.loadUrl(url);
		dialog.show();
	}

	/**
	 * A callback without a verifier means the user refused.
	 */
	private void onAuthorizeCallback(final RequestToken requestToken, String url) {
		// For ...?oauth_token=a&oauth_verifier=b the verifier is "b". Without the parameter it is
		// null.
		final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
		if (verifier == null) {
			onLoginFailed("denied");
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					// The client gets the token, then the field, then preferences, all before
					// endLogin runs, so a later readToken finds the same token.
					AccessToken token = twitter.getOAuthAccessToken(requestToken, verifier);
					twitter.setOAuthAccessToken(token);
					accessToken = token;
					saveAccessToken(context, token);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							endLogin(true, null);
						}
					});
				} catch (TwitterException e) {
					onLoginFailed(e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Reports on the main thread, as the sign-in dialogs of the other shares do.
	 */
	private void onLoginFailed(final String error) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				endLogin(false, error);
			}
		});
	}

	/**
	 * Writes the keys that readToken reads back; commit() writes synchronously on the calling
	 * worker thread.
	 */
	public void saveAccessToken(Context context, AccessToken token) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString("token", token.getToken());
		editor.putString("tokenSecret", token.getTokenSecret());
		editor.putLong("userId", token.getUserId());
		editor.commit();
	}

	/**
	 * Drops the WebView cookies too, and builds a new client.
	 */
	@Override
	protected void clearToken(Context context) {
		CookieSyncManager.createInstance(context);
		// Clears the WebView cookies, so the next authorization page keeps no earlier Twitter web
		// session.
		CookieManager.getInstance().removeAllCookie();
		accessToken = null;
		readToken(context);
	}

	/**
	 * Builds a new client with the stored token, if any.
	 */
	@Override
	protected void readToken(Context context) {
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		SharedPreferences preferences = getPreferences(context);
		String token = preferences.getString("token", "");
		String tokenSecret = preferences.getString("tokenSecret", "");
		// Both strings must be non-empty, and a missing key gives "", so no token is set. A
		// missing userId gives 0.
		if (token.length() > 0 && tokenSecret.length() > 0) {
			accessToken = new AccessToken(token, tokenSecret, preferences.getLong("userId", 0));
			twitter.setOAuthAccessToken(accessToken);
		} else {
			accessToken = null;
		}
	}

	@Override
	public void update(final String content, final String file, final String lat, final String lon,
			final OnShareEventsListener listener) {
		new Thread() {
			@Override
			public void run() {
				StatusUpdate statusUpdate = new StatusUpdate(addMentions(content));
				// A null or missing file posts the text alone.
				if (file != null && new File(file).exists()) {
					statusUpdate.media(new File(file));
				}
				// A position of 0,0 means none was taken.
				try {
					// A null or unparsable lat or lon throws here and is swallowed, so the status
					// goes out without a position. "31.2","121.5" adds one; "0","0" does not.
					double latitude = Double.parseDouble(lat);
					double longitude = Double.parseDouble(lon);
					if (latitude != 0 || longitude != 0) {
						statusUpdate.location(new GeoLocation(latitude, longitude));
					}
				} catch (Exception e) {
				}
				try {
					// The outcome goes to reportUpdate from this worker thread.
					twitter.updateStatus(statusUpdate);
					reportUpdate(listener, true);
				} catch (Exception e) {
					e.printStackTrace();
					reportUpdate(listener, false);
				}
			}
		}.start();
	}

	@Override
	public void nextGetFriend(boolean restart, final OnShareEventsListener onGetFriend) {
		startFriendPage(restart, onGetFriend);
		if (restart) {
			// The cursor is reset after startFriendPage; -1 asks Twitter for the first page.
			nextCursor = -1;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					// A null accessToken or twitter throws here and ends in failFriendPage.
					final PagableResponseList<User> users = twitter.getFriendsList(accessToken.getUserId(), nextCursor);
					// The list the screen shows changes on the UI thread only.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							for (User user : users) {
								friendLists.add(new Friend(String.valueOf(user.getId()), user.getScreenName(), false));
							}
							// hasnext and the cursor change together with the list, so the next
							// call continues from this page.
							hasnext = users.hasNext();
							nextCursor = users.getNextCursor();
							endFriendPage(onGetFriend);
						}
					});
				} catch (Exception e) {
					failFriendPage(onGetFriend, e);
				}
			}
		}.start();
	}

	@Override
	public void shutdown() {
		// Later update or nextGetFriend calls fail through their catch blocks until readToken
		// builds a new client.
		twitter = null;
	}
}
