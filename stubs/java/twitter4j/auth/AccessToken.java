// Stand-in for Twitter4J's OAuth access token (twitter4j.auth.AccessToken).
package twitter4j.auth;

/**
 * Stand-in for Twitter4J's OAuth access token (twitter4j.auth.AccessToken).
 */
public class AccessToken {
	private final String token;
	private final String tokenSecret;
	private final long userId;

	public AccessToken(String token, String tokenSecret, long userId) {
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public long getUserId() {
		return userId;
	}
}
