/*
 * Holds the router's current upload and download rates in bytes per second, as int values.
 * TransmissionConnectType gives the request parameter naming which link is measured, and WAN is
 * its only value.
 */
package com.priviren.xcloud.domain.router.basic;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 路由器当前的传输速度
 */
public class RouterTransmissionRate extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 上传速度，单位B/s
	private int uploadRate;
	// 下载速度，单位B/s
	private int downloadRate;

	public int getUploadRate() {
		return uploadRate;
	}

	public void setUploadRate(int uploadRate) {
		this.uploadRate = uploadRate;
	}

	public int getDownloadRate() {
		return downloadRate;
	}

	public void setDownloadRate(int downloadRate) {
		this.downloadRate = downloadRate;
	}

	/**
	 * 统计的连接，值为请求参数
	 */
	public enum TransmissionConnectType {
		WAN("wan"); // 外网

		private String value;

		private TransmissionConnectType(String value) {
			this.value = value;
		}

		/**
		 * Returns "wan", the only value there is to send.
		 */
		public String getValue() {
			return value;
		}
	}
}
