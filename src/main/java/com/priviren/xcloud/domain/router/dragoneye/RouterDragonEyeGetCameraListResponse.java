/*
 * Wraps the list of cameras the router reports plus a success flag, starting with an empty list
 * and a false flag.
 */
package com.priviren.xcloud.domain.router.dragoneye;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取摄像机列表的响应
 */
public class RouterDragonEyeGetCameraListResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 获取是否成功
	private boolean isGetSuccess;
	// Starts empty, so a failed request still gives a list to iterate.
	private List<RouterDragonEyeCamera> cameraList = new ArrayList<RouterDragonEyeCamera>();

	public boolean isGetSuccess() {
		return isGetSuccess;
	}

	public void setGetSuccess(boolean isGetSuccess) {
		this.isGetSuccess = isGetSuccess;
	}

	public List<RouterDragonEyeCamera> getCameraList() {
		return cameraList;
	}

	/**
	 * Replaces the list outright; passing null discards the empty default, after which
	 * getCameraList returns null.
	 */
	public void setCameraList(List<RouterDragonEyeCamera> cameraList) {
		this.cameraList = cameraList;
	}
}
