/*
 * Holds the router's model and firmware version strings as received, on top of the common router
 * response fields. Both stay null until set.
 */
package com.priviren.xcloud.domain.router.basic;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 路由器基本信息
 */
public class RouterBasicInfo extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 产品型号，见RouterType
	private String productType;
	// 固件版本号
	private String romVersion;

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getRomVersion() {
		return romVersion;
	}

	public void setRomVersion(String romVersion) {
		this.romVersion = romVersion;
	}
}
