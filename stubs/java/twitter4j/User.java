// Stand-in for Twitter4J's user (twitter4j.User, an interface in Twitter4J).
package twitter4j;

/**
 * Stand-in for Twitter4J's user (twitter4j.User, an interface in Twitter4J).
 */
public class User {
	private final long id;
	private final String screenName;

	User(long id, String screenName) {
		this.id = id;
		this.screenName = screenName;
	}

	public long getId() {
		return id;
	}

	public String getScreenName() {
		return screenName;
	}
}
