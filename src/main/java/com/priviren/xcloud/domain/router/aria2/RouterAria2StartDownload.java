/*
 * Request to add a download task. It holds the same target and download type as
 * RouterAria2ReqDownload and reuses its Aria2DownloadType enum. The result is read through the
 * inherited success flag, type and error message.
 */
package com.priviren.xcloud.domain.router.aria2;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 请求路由器添加下载任务
 */
public class RouterAria2StartDownload extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 下载地址（链接）或路由器上BT种子文件的路径
	private String destFileName;
	// 下载方式
	private RouterAria2ReqDownload.Aria2DownloadType downloadType;

	public String getDestFileName() {
		return destFileName;
	}

	public void setDestFileName(String destFileName) {
		this.destFileName = destFileName;
	}

	public RouterAria2ReqDownload.Aria2DownloadType getDownloadType() {
		return downloadType;
	}

	public void setDownloadType(RouterAria2ReqDownload.Aria2DownloadType downloadType) {
		this.downloadType = downloadType;
	}
}
