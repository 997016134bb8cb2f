/*
 * Describes one camera attached to the router as plain mutable fields: mac serves as its identity,
 * active is a three-way status code, and a flag marks manual recording. Every field stays null, 0
 * or false until its setter is called.
 */
package com.priviren.xcloud.domain.router.dragoneye;

import com.priviren.xcloud.domain.Domain;

/**
 * 路由器上的龙眼摄像机
 */
public class RouterDragonEyeCamera extends Domain {
	private static final long serialVersionUID = 1L;
	// 摄像机名称
	private String name;
	// 摄像机IP
	private String ip;
	// 摄像机MAC，作为摄像机的标识
	private String mac;
	// 型号，USB摄像机为"USB"
	private String model;
	// 厂商
	private String vendor;
	/**
	 * 1 online, 0 offline, any other value: online but the router has no user for it yet.
	 */
	private int active;
	// 是否正在手动录像
	private boolean isManualRecording;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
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

	/**
	 * Returns the raw code, so a caller must compare it with 1 and 0 and treat any other value,
	 * for example 2, as the online-but-no-user case.
	 */
	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public boolean isManualRecording() {
		return isManualRecording;
	}

	public void setManualRecording(boolean isManualRecording) {
		this.isManualRecording = isManualRecording;
	}
}
