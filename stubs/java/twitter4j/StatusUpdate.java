// Stand-in for Twitter4J's status to post (twitter4j.StatusUpdate).
package twitter4j;

import java.io.File;

/**
 * Stand-in for Twitter4J's status to post (twitter4j.StatusUpdate).
 */
public class StatusUpdate {
	private final String status;
	private File mediaFile;
	private GeoLocation location;

	public StatusUpdate(String status) {
		this.status = status;
	}

	public StatusUpdate media(File file) {
		this.mediaFile = file;
		return this;
	}

	public StatusUpdate location(GeoLocation location) {
		this.location = location;
		return this;
	}

	public String getStatus() {
		return status;
	}

	public File getMediaFile() {
		return mediaFile;
	}

	public GeoLocation getLocation() {
		return location;
	}
}
