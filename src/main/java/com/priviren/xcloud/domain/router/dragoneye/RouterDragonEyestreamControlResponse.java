/*
 * Holds one flag telling whether a pause, resume or seek on playback was accepted; it stays false
 * until setStreamControlSuccess(true) runs.
 */
package com.priviren.xcloud.domain.router.dragoneye;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 回放控制（暂停、恢复、拖拽）的响应
 */
public class RouterDragonEyestreamControlResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 控制是否成功
	private boolean isStreamControlSuccess;

	public boolean isStreamControlSuccess() {
		return isStreamControlSuccess;
	}

	public void setStreamControlSuccess(boolean isStreamControlSuccess) {
		this.isStreamControlSuccess = isStreamControlSuccess;
	}
}
