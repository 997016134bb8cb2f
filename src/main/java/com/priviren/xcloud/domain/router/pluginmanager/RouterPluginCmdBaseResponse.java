/*
 * Adds nothing to RouterBaseResponse, so a command result carries only what that base type holds.
 */
package com.priviren.xcloud.domain.router.pluginmanager;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 插件启动、停止等命令的响应
 */
public class RouterPluginCmdBaseResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
}
