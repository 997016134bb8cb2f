/*
 * Provides the sign-in, logout and friend-paging flow shared by the token-based shares. Subclasses
 * supply the token storage and the way to get a new token through the abstract hooks. authorize
 * toggles: a logged-in share logs out, and otherwise it uses the stored token or calls
 * requestToken, which must end in endLogin. A friend page starts with startFriendPage before the
 * request and ends with endFriendPage or failFriendPage in the callback. Posts go through
 * addMentions before sending and reportUpdate after.
 */
package com.priviren.xcloud.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.priviren.xcloud.widget.activity.ShareActivity;

/**
 * A share that keeps its sign-in token in a preferences file of its own and loads the friends page
 * by page. It has no fields: the super constructor calls isLogin(Context) before any initializer
 * of a subclass would run.
 */
public abstract class TokenShare extends BaseShare {
	private static final long serialVersionUID = 1L;

	public TokenShare(Context context, int rIconId, int rUnIconId, int rStringId) {
		super(context, rIconId, rUnIconId, rStringId);
	}

	/** The name of the preferences file that holds the token. */
	protected abstract String getPreferencesName();

	/** Reads the stored token, if any. */
	protected abstract void readToken(Context context);

	/** Drops the token read; the preferences file is already cleared. */
	protected abstract void clearToken(Context context);

	/** @return true when a token is held that can still be used */
	protected abstract boolean hasToken();

	/** Starts the sign-in of a share that holds no token; it ends with endLogin. */
	protected abstract void requestToken(Context context);

	@Override
	public void authorize(Context context, OnShareEventsListener onlogin) {
		// When already logged in, authorize logs out instead and reports "logout" through onError.
		if (isLogin) {
			// Logout also reports through onError, with ERR_LOGOUT as the message, so a listener
			// tells logout from failure by that value.
			clear(context);
			isLogin = false;
			if (onlogin != null) {
				onlogin.onError(ERR_LOGOUT);
			}
			return;
		}
		// Kept for endLogin and the subclasses, which may run later from a callback.
		this.context = context;
		this.onlogin = onlogin;
		// A stored token without a network connection falls through to requestToken.
		if (hasToken() && hasInternet(context)) {
			isLogin = true;
			if (onlogin != null) {
				onlogin.onComplete(null);
			}
		} else {
			requestToken(context);
		}
	}

	@Override
	protected boolean isLogin(Context context) {
		// The token is read first so that hasToken judges the stored value.
		readToken(context);
		return hasToken() && hasInternet(context);
	}

	protected SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
	}

	/** Drops the stored token and the friend state. */
	protected void clear(Context context) {
		// Removes every key in this share's preferences file. clearToken then drops the copy held
		// in memory.
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.clear();
		editor.commit();
		clearToken(context);
		// Friend state is dropped too, so a different account does not see the previous friends.
		friendLists.clear();
		selectedFriends.clear();
		isLoadFriend = false;
	}

	/** Ends a sign-in. The listener is dropped after one callback, so each authorization reports once. */
	protected void endLogin(boolean success, String error) {
		isLogin = success;
		if (onlogin != null) {
			if (success) {
				onlogin.onComplete(null);
			} else {
				onlogin.onError(error);
			}
		}
		onlogin = null;
	}

	/** Mentions the selected friends as long as the text stays within 140 characters. */
	protected String addMentions(String content) {
		// Text already at 140 gets no mentions. For example, if calculateLength gives 130 for the
		// text, " @Bob" (5) makes it 135 and " @Alice" (7) would make 142, so the loop stops
		// there.
		if (ShareActivity.calculateLength(content) < 140) {
			for (int i = 0; i < selectedFriends.size(); i++) {
				String tmpStr = " @" + selectedFriends.get(i).getName();
				// The loop breaks at the first mention that does not fit, so later friends are
				// skipped even when they are shorter.
				if (ShareActivity.calculateLength(content) + ShareActivity.calculateLength(tmpStr) > 140) {
					break;
				}
				content += tmpStr;
			}
		}
		return content;
	}

	/** Tells the listener of a post its result, with the share's name. */
	protected void reportUpdate(OnShareEventsListener listener, boolean success) {
		if (listener == null) {
			return;
		}
		if (success) {
			// On success the listener gets the share name under "name". On failure the name itself
			// is the error string.
			Bundle b = new Bundle();
			b.putString("name", shareName);
			listener.onComplete(b);
		} else {
			listener.onError(shareName);
		}
	}

	/**
	 * Before a page of friends is loaded: a restart drops the friends and the selection, a next
	 * page the "more" placeholder of the previous one.
	 */
	protected void startFriendPage(boolean restart, OnShareEventsListener onGetFriend) {
		if (restart) {
			selectedFriends.clear();
			friendLists.clear();
		} else {
			// Only the last entry is checked, which works because endFriendPage always appends the
			// placeholder last.
			int length = friendLists.size();
			// The entry with a null id is the "more" placeholder of the previous page.
			if (length > 0 && friendLists.get(length - 1).getId() == null) {
				friendLists.remove(length - 1);
			}
		}
		this.onGetFriend = onGetFriend;
	}

	/** After a page of friends was added, with hasnext set. */
	protected void endFriendPage(OnShareEventsListener onGetFriend) {
		isLoadFriend = true;
		// The placeholder goes after this page's friends, so it stays the last entry.
		if (hasnext) {
			// Placeholder entry marking that more friends can be loaded
			friendLists.add(new Friend(null, null, false));
		}
		if (onGetFriend != null) {
			onGetFriend.onComplete(null);
		}
	}

	protected void failFriendPage(OnShareEventsListener onGetFriend, Exception e) {
		// The listener gets the exception's message, which may be null.
		e.printStackTrace();
		if (onGetFriend != null) {
			onGetFriend.onError(e.getMessage());
		}
	}
}
