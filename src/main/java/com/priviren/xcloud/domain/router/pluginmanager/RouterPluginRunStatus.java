/*
 * Records a plugin's run state as an error code, a response type and a run status, all written
 * through setters only. runStatus 1 means running, and every field starts at 0 or null.
 */
package com.priviren.xcloud.domain.router.pluginmanager;

import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.type.router.RouterPluginResponseType;

/**
 * 路由器插件的运行状态
 */
public class RouterPluginRunStatus extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 错误码
	private int errorCode;
	// 插件响应类型
	private RouterPluginResponseType routerPluginResponseType;
	// 1：运行中
	private int runStatus;

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setRouterPluginResponseType(RouterPluginResponseType routerPluginResponseType) {
		this.routerPluginResponseType = routerPluginResponseType;
	}

	public void setRunStatus(int runStatus) {
		this.runStatus = runStatus;
	}
}
