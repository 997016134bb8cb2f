/*
 * Holds the Aria2 download tasks the router returns, on top of the common router response fields.
 * ReqDownloadListType gives the string sent to ask for all tasks or only the downloading ones.
 */
package com.priviren.xcloud.domain.router.aria2;

import java.util.ArrayList;
import java.util.List;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 路由器Aria2下载任务列表
 */
public class RouterAria2DownloadList extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	private List<RouterAria2DownloadTask> downloadList = new ArrayList<RouterAria2DownloadTask>();

	public List<RouterAria2DownloadTask> getDownloadList() {
		return downloadList;
	}

	public void setDownloadList(List<RouterAria2DownloadTask> downloadList) {
		this.downloadList = downloadList;
	}

	/**
	 * 请求的列表类型，值为请求参数
	 */
	public enum ReqDownloadListType {
		LIST_ALL("all"), // 全部任务
		LIST_DOWNLOADING("downloading"); // 正在下载的任务

		private String value;

		private ReqDownloadListType(String value) {
			this.value = value;
		}

		/**
		 * Returns the request parameter, for example "downloading" for LIST_DOWNLOADING.
		 */
		public String getValue() {
			return value;
		}
	}
}
