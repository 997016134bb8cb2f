// Stand-in for the Baidu location SDK's request options (com.baidu.location.LocationClientOption).
package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's request options (com.baidu.location.LocationClientOption).
 * The values are kept; the stand-in client reads none of them.
 */
public class LocationClientOption {
	private String prodName;
	private String addrType;
	private int scanSpan;
	private boolean openGps;
	private String coorType;
	private String serviceName;
	private boolean poiExtraInfo;
	private boolean disableCache;
	private int priority;

	public LocationClientOption() {
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setPoiExtraInfo(boolean poiExtraInfo) {
		this.poiExtraInfo = poiExtraInfo;
	}

	public void disableCache(boolean disableCache) {
		this.disableCache = disableCache;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
