/*
 * Collects the new values for editing a camera: newName and newIp, with model and vendor carried
 * alongside. It has no base type and is filled field by field through its setters after the empty
 * constructor.
 */
package com.priviren.xcloud.domain.router.dragoneye;

/**
 * 修改摄像机信息的入参
 */
public class RouterDragonEyeCameraInfo {
	// 新名称
	private String newName;
	// 新IP
	private String newIp;
	private String model;
	private String vendor;

	public RouterDragonEyeCameraInfo() {
	}

	public String getNewName() {
		return newName;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}

	public String getNewIp() {
		return newIp;
	}

	public void setNewIp(String newIp) {
		this.newIp = newIp;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
}
