/*
 * Pairs a device type with the days of paid time left for it. Both start unset, with a null type
 * and zero days, until the setters fill them.
 */
package com.priviren.xcloud.domain;

/**
 * Paid time of the account for one kind of device.
 */
public class UserPayInfo {

	private Device.DeviceType deviceType;
	/** 剩余付费时间，天 */
	private int leavingTime;

	public Device.DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(Device.DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public int getLeavingTime() {
		return leavingTime;
	}

	public void setLeavingTime(int leavingTime) {
		this.leavingTime = leavingTime;
	}
}
