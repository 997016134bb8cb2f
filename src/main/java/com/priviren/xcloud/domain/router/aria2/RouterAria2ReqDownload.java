/*
 * Asks the router whether a download may be added. The request side carries the target and its
 * download type, and the answer comes back as the allow and already-exists flags.
 * Aria2DownloadType is shared with RouterAria2StartDownload, which holds the same two request
 * fields.
 */
package com.priviren.xcloud.domain.router.aria2;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 请求路由器校验是否允许添加下载任务
 */
public class RouterAria2ReqDownload extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 下载地址（链接）或路由器上BT种子文件的路径
	private String destFileName;
	// 下载方式
	private Aria2DownloadType downloadType;
	// 是否允许添加
	private boolean isAllow;
	// 任务是否已存在
	private boolean isExist;

	public String getDestFileName() {
		return destFileName;
	}

	public void setDestFileName(String destFileName) {
		this.destFileName = destFileName;
	}

	public Aria2DownloadType getDownloadType() {
		return downloadType;
	}

	public void setDownloadType(Aria2DownloadType downloadType) {
		this.downloadType = downloadType;
	}

	public boolean isAllow() {
		return isAllow;
	}

	public void setAllow(boolean isAllow) {
		this.isAllow = isAllow;
	}

	public boolean isExist() {
		return isExist;
	}

	public void setExist(boolean isExist) {
		this.isExist = isExist;
	}

	/**
	 * 下载方式，值为请求参数
	 */
	public enum Aria2DownloadType {
		LINK("link"), // HTTP/FTP等链接
		LOCAL_BT_TASK("bt"); // 已上传到路由器的BT种子

		private String value;

		private Aria2DownloadType(String value) {
			this.value = value;
		}

		/**
		 * Returns the request parameter, "link" or "bt".
		 */
		public String getValue() {
			return value;
		}
	}
}
