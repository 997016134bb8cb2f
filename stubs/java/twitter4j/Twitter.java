// Stand-in for Twitter4J's client (twitter4j.Twitter, an interface in Twitter4J).
package twitter4j;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Twitter4J's client (twitter4j.Twitter, an interface in Twitter4J). It plays the
 * Twitter server for one account on this machine. The OAuth sign-in completes on its own: the
 * authorization address of a request token already is the callback address carrying the
 * verifier, as if the user had allowed the app. Posts are kept in POSTS.
 */
public class Twitter {

	/** The signed-in account's user id. */
	public static final long USER_ID = 3000001L;

	/** The people the account follows, each as {id, screen name}; tests may change it. */
	public static final List<String[]> FRIENDS = Collections.synchronizedList(new ArrayList<String[]>());

	/** Every status posted, in order. */
	public static final List<StatusUpdate> POSTS = Collections.synchronizedList(new ArrayList<StatusUpdate>());

	private static final int PAGE_SIZE = 20;

	/** Request token -> verifier, for sign-ins under way. */
	private static final Map<String, String> pendingVerifiers = new HashMap<String, String>();

	static {
		FRIENDS.add(new String[] { "3000002", "twitter_friend_1" });
		FRIENDS.add(new String[] { "3000003", "twitter_friend_2" });
	}

	private String consumerKey;
	private AccessToken accessToken;

	Twitter() {
	}

	public void setOAuthConsumer(String consumerKey, String consumerSecret) {
		// The secret is ignored and a second call replaces the key; Twitter4J signs with the
		// secret and throws IllegalStateException once a pair is set.
		this.consumerKey = consumerKey;
	}

	public RequestToken getOAuthRequestToken(String callbackURL) throws TwitterException {
		if (consumerKey == null) {
			throw new TwitterException("consumer key not set");
		}
		String token = newToken();
		String verifier = newToken();
		synchronized (pendingVerifiers) {
			pendingVerifiers.put(token, verifier);
		}
		String url = callbackURL + (callbackURL.indexOf('?') < 0 ? "?" : "&") + "oauth_token=" + token
				+ "&oauth_verifier=" + verifier;
		return new RequestToken(token, newToken(), url);
	}

	public AccessToken getOAuthAccessToken(RequestToken requestToken, String oauthVerifier) throws TwitterException {
		String verifier;
		synchronized (pendingVerifiers) {
			verifier = pendingVerifiers.remove(requestToken.getToken());
		}
		if (verifier == null || !verifier.equals(oauthVerifier)) {
			throw new TwitterException("invalid request token or verifier");
		}
		return new AccessToken(newToken(), newToken(), USER_ID);
	}

	public void setOAuthAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public Status updateStatus(StatusUpdate statusUpdate) throws TwitterException {
		checkSignedIn();
		File media = statusUpdate.getMediaFile();
		if (media != null && !media.isFile()) {
			throw new TwitterException("media not found: " + media);
		}
		long id;
		synchronized (POSTS) {
			POSTS.add(statusUpdate);
			// The id is the post's 1-based place in POSTS, so the first post gets 1; Twitter
			// assigns its own ids.
			id = POSTS.size();
		}
		return new Status(id, statusUpdate.getStatus());
	}

	/**
	 * Pages of 20 users; the first page is asked for with cursor -1, and getNextCursor() is 0 on
	 * the last page.
	 */
	public PagableResponseList<User> getFriendsList(long userId, long cursor) throws TwitterException {
		checkSignedIn();
		List<String[]> all = userId == USER_ID ? new ArrayList<String[]>(FRIENDS) : new ArrayList<String[]>();
		// The cursor here is the next friend's index, e.g. 20 after a first page of 45, not
		// Twitter's opaque value.
		int start = cursor < 0 ? 0 : (int) cursor;
		int end = Math.min(all.size(), start + PAGE_SIZE);
		PagableResponseList<User> page = new PagableResponseList<User>(end < all.size() ? end : 0);
		for (int i = start; i < end; i++) {
			page.add(new User(Long.parseLong(all.get(i)[0]), all.get(i)[1]));
		}
		return page;
	}

	/**
	 * Any access token the app holds is accepted, including one read back from its storage.
	 */
	private void checkSignedIn() throws TwitterException {
		if (accessToken == null || accessToken.getToken() == null || accessToken.getToken().length() == 0) {
			throw new TwitterException("not signed in");
		}
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
