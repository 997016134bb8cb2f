/*
 * A bean pairing a local user id with a folder path text; nothing here checks that the path exists
 * or is a folder.
 */
package com.priviren.xcloud.domain;

/**
 * A local folder a user has chosen for automatic sync.
 */
public class SyncDirectory extends Domain {

	private static final long serialVersionUID = 1L;

	private long userId;
	private String syncDirectory;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getSyncDirectory() {
		return syncDirectory;
	}

	public void setSyncDirectory(String syncDirectory) {
		this.syncDirectory = syncDirectory;
	}
}
