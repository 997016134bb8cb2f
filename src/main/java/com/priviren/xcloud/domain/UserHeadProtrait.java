/*
 * Holds one user's head portrait. The user name is fixed when the object is built. The server path
 * and the local file path start as null and are filled in later through their setters.
 */
package com.priviren.xcloud.domain;

/**
 * A user's head portrait: its address on the server and the local copy.
 */
public class UserHeadProtrait {

	private String userName;
	private String userHeadPortraitPath;
	private String localFilePath;

	public UserHeadProtrait(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserHeadPortraitPath() {
		return userHeadPortraitPath;
	}

	public void setUserHeadPortraitPath(String userHeadPortraitPath) {
		this.userHeadPortraitPath = userHeadPortraitPath;
	}

	public String getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}
}
