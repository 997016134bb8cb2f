// Stand-in for Twitter4J's posted status (twitter4j.Status, an interface in Twitter4J).
package twitter4j;

/**
 * Stand-in for Twitter4J's posted status (twitter4j.Status, an interface in Twitter4J).
 */
public class Status {
	private final long id;
	private final String text;

	Status(long id, String text) {
		this.id = id;
		this.text = text;
	}

	public long getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}
