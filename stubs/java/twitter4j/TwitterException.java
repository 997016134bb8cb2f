// Stand-in for Twitter4J's error (twitter4j.TwitterException).
package twitter4j;

/**
 * Stand-in for Twitter4J's error (twitter4j.TwitterException).
 */
public class TwitterException extends Exception {
	private static final long serialVersionUID = 1L;

	public TwitterException(String message) {
		// Unlike Twitter4J's, it holds only a message, with no status code.
		super(message);
	}
}
