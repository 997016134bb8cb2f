/*
 * Holds a single flag telling whether the camera edit took effect; it stays false unless
 * setSetCameraInfoSuccess(true) is called.
 */
package com.priviren.xcloud.domain.router.dragoneye;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 修改摄像机信息的响应
 */
public class RouterDragonEyeSetCameraInfoResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 修改是否成功
	private boolean isSetCameraInfoSuccess;

	public boolean isSetCameraInfoSuccess() {
		return isSetCameraInfoSuccess;
	}

	public void setSetCameraInfoSuccess(boolean isSetCameraInfoSuccess) {
		this.isSetCameraInfoSuccess = isSetCameraInfoSuccess;
	}
}
