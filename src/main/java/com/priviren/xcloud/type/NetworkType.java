/*
 * Gives each network state an int code and turns a code back into a state, with no network as the
 * default.
 */
package com.priviren.xcloud.type;

/**
 * Network the phone is on. The value is kept in saved instance state, where a missing entry reads
 * as 0 (no network).
 */
public enum NetworkType {
	NETWORK_TYPE_NONE(0),
	NETWORK_TYPE_WIFI(1),
	NETWORK_TYPE_NET(2);

	private int value;

	private NetworkType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Unknown values give NETWORK_TYPE_NONE.
	 */
	public static NetworkType getNetworkTypeByValue(int value) {
		// This is a linear search over three values. Any code other than 1 or 2, including a
		// missing entry read as 0, gives NETWORK_TYPE_NONE.
		for (NetworkType networkType : NetworkType.values()) {
			if (networkType.getValue() == value) {
				return networkType;
			}
		}
		return NETWORK_TYPE_NONE;
	}
}
