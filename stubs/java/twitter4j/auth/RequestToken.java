// Stand-in for Twitter4J's OAuth request token (twitter4j.auth.RequestToken).
package twitter4j.auth;

/**
 * Stand-in for Twitter4J's OAuth request token (twitter4j.auth.RequestToken).
 */
public class RequestToken {
	private final String token;
	private final String tokenSecret;
	private final String authorizationURL;

	public RequestToken(String token, String tokenSecret, String authorizationURL) {
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.authorizationURL = authorizationURL;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	/**
	 * Twitter4J derives this from the token, pointing at Twitter's authorize page.
	 */
	public String getAuthorizationURL() {
		return authorizationURL;
	}
}
