/*
 * Maps numeric device codes to named device kinds and groups some kinds into Linux-like and router
 * families; every lookup goes through getTypeByValue.
 */
package com.priviren.xcloud.type;

public enum DeviceType {

	UNKONW(-1),
	IOS(0),
	MAC(1),
	WIN(2),
	LINUX(3),
	IPHONE(4),
	ANDROID(5),
	SYNOLOGY(6),
	QNAP(7),
	ASUS(8),
	THECUS(9),
	XROUTER(10),;

	private int value = -1;

	private DeviceType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Linear scan over all constants; an unmatched code yields UNKONW, for which isLinux and
	 * isRouter both return false.
	 */
	public static DeviceType getTypeByValue(int value) {
		for (DeviceType deviceType : DeviceType.values()) {
			if (deviceType.getValue() == value) {
				return deviceType;
			}
		}
		
		return UNKONW;
	}
	
	public static boolean isLinux(int value){
		DeviceType deviceType = getTypeByValue(value);
		return deviceType == LINUX || deviceType == SYNOLOGY || deviceType == QNAP;
	}
	
	public static boolean isRouter(int value){
		DeviceType deviceType = getTypeByValue(value);
		return deviceType == ASUS || deviceType == THECUS || deviceType == XROUTER;
	}
}
