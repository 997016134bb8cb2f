/*
 * Carries the rtn code and message that responses share; DeviceResponseModel extends it, and
 * GetDeviceList fills only rtn.
 */
package com.priviren.xunlei_lib.domain;

/**
 * 远程下载接口响应的公共部分：rtn为0表示成功，msg为错误说明
 */
public class ResponeBase {
	private int rtn;
	private String msg;

	public ResponeBase() {
	}

	public int getRtn() {
		return rtn;
	}

	public void setRtn(int rtn) {
		this.rtn = rtn;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
