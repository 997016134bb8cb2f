/*
 * A bean pairing a local user id with a device unique number; both are set through setters with no
 * checks, so either may be 0 or null.
 */
package com.priviren.xcloud.domain;

/**
 * A device a user synchronizes to, by its unique number (the device key).
 */
public class SyncDevice extends Domain {

	private static final long serialVersionUID = 1L;

	private long userId;
	private String deviceUniqueNum;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getDeviceUniqueNum() {
		return deviceUniqueNum;
	}

	public void setDeviceUniqueNum(String deviceUniqueNum) {
		this.deviceUniqueNum = deviceUniqueNum;
	}
}
