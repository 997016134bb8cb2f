/*
 * Holds only whether the router deleted the camera. The flag defaults to false, so a response that
 * was never filled in reads as a failed delete.
 */
package com.priviren.xcloud.domain.router.dragoneye;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 删除摄像机的响应
 */
public class RouterDragonEyeDeleteResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 删除是否成功，与请求本身是否成功（isSuccess）分开
	private boolean isDeleteSuccess;

	public boolean isDeleteSuccess() {
		return isDeleteSuccess;
	}

	public void setDeleteSuccess(boolean isDeleteSuccess) {
		this.isDeleteSuccess = isDeleteSuccess;
	}
}
