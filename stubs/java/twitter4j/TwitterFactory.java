// Stand-in for Twitter4J's factory (twitter4j.TwitterFactory).
package twitter4j;

/**
 * Stand-in for Twitter4J's factory (twitter4j.TwitterFactory).
 */
public class TwitterFactory {

	public TwitterFactory() {
	}

	public Twitter getInstance() {
		return new Twitter();
	}
}
