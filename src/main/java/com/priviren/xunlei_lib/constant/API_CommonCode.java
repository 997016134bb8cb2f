/*
 * Holds the enums shared by the remote download code: SearchDeviceType supplies the type query
 * parameter, and TaskStatus the state a task model carries.
 */
package com.priviren.xunlei_lib.constant;

/**
 * 远程下载接口的公共代码
 */
public class API_CommonCode {

	/**
	 * 查询设备列表的范围，值为请求参数
	 */
	public enum SearchDeviceType {
		ALL("all"); // 全部设备

		private String value;

		private SearchDeviceType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * 下载任务的状态
	 */
	public enum TaskStatus {
		DOWNLOADING, // 下载中
		WAITTING, // 等待中
		PAUSE // 已暂停
	}
}
