// Stand-in for the Baidu location SDK's position fix (com.baidu.location.BDLocation).
package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's position fix (com.baidu.location.BDLocation).
 */
public class BDLocation {
	private double latitude;
	private double longitude;
	private String addrStr;

	BDLocation(double latitude, double longitude, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
