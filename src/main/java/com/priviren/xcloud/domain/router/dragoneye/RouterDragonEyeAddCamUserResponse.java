/*
 * Carries the outcome of adding a camera for a user: the camera that was asked for and a success
 * flag that defaults to false, on top of the common response fields.
 */
package com.priviren.xcloud.domain.router.dragoneye;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

public class RouterDragonEyeAddCamUserResponse extends RouterBaseResponse {
	// 增加用户的摄像机
	private RouterDragonEyeCamera requestCamera;
	private boolean isAddSuccess;

	public RouterDragonEyeCamera getRequestCamera() {
		return requestCamera;
	}

	public void setRequestCamera(RouterDragonEyeCamera requestCamera) {
		this.requestCamera = requestCamera;
	}

	public boolean isAddSuccess() {
		return isAddSuccess;
	}

	public void setAddSuccess(boolean isAddSuccess) {
		this.isAddSuccess = isAddSuccess;
	}

	private static final long serialVersionUID = 1L;
}
