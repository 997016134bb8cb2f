/*
 * Pairs each share kind with a short code and maps a code back to its kind.
 */
package com.priviren.xcloud.type;

/**
 * Kind of share: public (extracted by share code) or private (to a friend's account). The value
 * is passed as a short extra "shareTypeCode", where a missing extra reads as 0.
 */
public enum XCloudShareType {
	SHARE_TYPE_PUBLIC((short) 0),
	SHARE_TYPE_PRIVATE((short) 1);

	private short value;

	private XCloudShareType(short value) {
		this.value = value;
	}

	public short getValue() {
		return value;
	}

	/**
	 * Unknown values give SHARE_TYPE_PUBLIC.
	 */
	public static XCloudShareType getObjectByValue(short value) {
		// Any code other than 1 gives SHARE_TYPE_PUBLIC, so a missing or unknown extra is treated
		// as a public share.
		for (XCloudShareType type : XCloudShareType.values()) {
			if (type.getValue() == value) {
				return type;
			}
		}
		return SHARE_TYPE_PUBLIC;
	}
}
