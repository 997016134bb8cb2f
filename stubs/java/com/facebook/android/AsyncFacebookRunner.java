// Stand-in for the Facebook Android SDK's background Graph API runner
// (com.facebook.android.AsyncFacebookRunner).
package com.facebook.android;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Facebook Android SDK's background Graph API runner
 * (com.facebook.android.AsyncFacebookRunner). It plays the Graph API for one account on this
 * machine: each request runs on a new thread, as the SDK's do; posts are kept in POSTS.
 */
public class AsyncFacebookRunner {

	/** The signed-in account's friends, each as {id, name}; tests may change it. */
	public static final List<String[]> FRIENDS = Collections.synchronizedList(new ArrayList<String[]>());

	/** Every post, in order, as {graph path, message, picture bytes or null}. */
	public static final List<Object[]> POSTS = Collections.synchronizedList(new ArrayList<Object[]>());

	static {
		FRIENDS.add(new String[] { "2000002", "facebook_friend_1" });
		FRIENDS.add(new String[] { "2000003", "facebook_friend_2" });
	}

	private Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	/**
	 * Answers GET me/friends with {"data": [{"id", "name"}]} and POST me/feed or me/photos with
	 * {"id"}. Without a valid session, or for any other path, onFacebookError is called.
	 */
	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				// The session is checked first and a failure goes to onFacebookError; the SDK's
				// runner sends the request anyway and hands the server's reply, error or not, to
				// onComplete.
				if (facebook == null || !facebook.isSessionValid()) {
					listener.onFacebookError(new FacebookError("OAuthException: no valid session"), state);
					return;
				}
				try {
					String response;
					if ("GET".equals(httpMethod) && "me/friends".equals(graphPath)) {
						JSONArray data = new JSONArray();
						synchronized (FRIENDS) {
							for (String[] friend : FRIENDS) {
								data.put(new JSONObject().put("id", friend[0]).put("name", friend[1]));
							}
						}
						response = new JSONObject().put("data", data).toString();
					} else if ("POST".equals(httpMethod)
							&& ("me/feed".equals(graphPath) || "me/photos".equals(graphPath))) {
						int id;
						synchronized (POSTS) {
							POSTS.add(new Object[] { graphPath, parameters.getString("message"),
									parameters.getByteArray("picture") });
							id = POSTS.size();
						}
						response = new JSONObject().put("id", String.valueOf(id)).toString();
					} else {
						listener.onFacebookError(new FacebookError("unknown path " + httpMethod + " " + graphPath),
								state);
						return;
					}
					listener.onComplete(response, state);
				} catch (Exception e) {
					// Every failure becomes a FacebookError in this stub, so onIOException,
					// onFileNotFoundException and onMalformedURLException are never called, unlike
					// the SDK's runner.
					listener.onFacebookError(new FacebookError(e.getMessage()), state);
				}
			}
		}.start();
	}

	/**
	 * Stand-in for com.facebook.android.AsyncFacebookRunner.RequestListener. Called on the
	 * request's own thread.
	 */
	public static interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}
}
