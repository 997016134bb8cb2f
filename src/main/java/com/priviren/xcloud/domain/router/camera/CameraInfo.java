/*
 * Holds one scanned camera's display name for the camera settings screen, set and read through a
 * plain getter and setter pair.
 */
package com.priviren.xcloud.domain.router.camera;

import com.priviren.xcloud.domain.Domain;

/**
 * 扫描到的摄像机，传给摄像机设置界面
 */
public class CameraInfo extends Domain {
	private static final long serialVersionUID = 1L;
	// 摄像机名称
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
