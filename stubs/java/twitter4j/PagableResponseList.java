// Stand-in for Twitter4J's paged list (twitter4j.PagableResponseList, an interface in Twitter4J).
package twitter4j;

import java.util.ArrayList;

/**
 * Stand-in for Twitter4J's paged list (twitter4j.PagableResponseList, an interface in Twitter4J).
 */
public class PagableResponseList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;
	private final long nextCursor;

	PagableResponseList(long nextCursor) {
		this.nextCursor = nextCursor;
	}

	public boolean hasNext() {
		return nextCursor != 0;
	}

	public long getNextCursor() {
		return nextCursor;
	}
}
