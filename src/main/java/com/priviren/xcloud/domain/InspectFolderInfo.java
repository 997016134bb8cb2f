/*
 * Plain getters and setters around an id, a folder path and a Date; getLatestTime returns the
 * stored Date object itself, so changing that object changes this record too.
 */
package com.priviren.xcloud.domain;

import java.util.Date;

/**
 * A folder watched for new media, with the time of the newest file already handled.
 */
public class InspectFolderInfo {

	private long id;
	private String folderPath;
	private Date latestTime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public Date getLatestTime() {
		return latestTime;
	}

	public void setLatestTime(Date latestTime) {
		this.latestTime = latestTime;
	}
}
