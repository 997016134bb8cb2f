/*
 * Returns which cameras are manually recording as a list of MAC strings, the same key as
 * RouterDragonEyeCamera.mac, so a camera's state is found by list membership.
 */
package com.priviren.xcloud.domain.router.dragoneye;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询手动录像状态的响应
 */
public class RouterDragonEyeManualStatusResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 查询是否成功
	private boolean isManualStatusSuccess;
	// 正在手动录像的摄像机（MAC）
	private List<String> cameraIdList = new ArrayList<String>();

	public boolean isManualStatusSuccess() {
		return isManualStatusSuccess;
	}

	public void setManualStatusSuccess(boolean isManualStatusSuccess) {
		this.isManualStatusSuccess = isManualStatusSuccess;
	}

	public List<String> getCameraIdList() {
		return cameraIdList;
	}

	/**
	 * Passing null here removes the empty default that lets callers call contains or iterate
	 * without a null check.
	 */
	public void setCameraIdList(List<String> cameraIdList) {
		this.cameraIdList = cameraIdList;
	}
}
