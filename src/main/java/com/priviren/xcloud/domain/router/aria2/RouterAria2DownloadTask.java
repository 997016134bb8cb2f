/*
 * Describes one Aria2 download task on the router: its ID, name, status, byte counts, rate and a
 * selection flag for the interface. getDownloadPercent derives progress from the two sizes. The
 * nested status enum maps Aria2 status strings to constants.
 */
package com.priviren.xcloud.domain.router.aria2;

import com.priviren.xcloud.domain.Domain;

/**
 * 路由器Aria2下载任务
 */
public class RouterAria2DownloadTask extends Domain {
	private static final long serialVersionUID = 1L;
	// 任务ID
	private String gID;
	// 文件名
	private String fileName;
	// 任务状态
	private Aria2DownloadTaskStatus status;
	// 已下载大小，单位B
	private long downloadedFileSize;
	// 文件总大小，单位B
	private long downloadTotalFileSize;
	// 下载速度，单位B/s
	private long downloadRate;
	// 界面上是否选中
	private boolean isChecked;

	public String getgID() {
		return gID;
	}

	public void setgID(String gID) {
		this.gID = gID;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Aria2DownloadTaskStatus getStatus() {
		return status;
	}

	public void setStatus(Aria2DownloadTaskStatus status) {
		this.status = status;
	}

	public long getDownloadedFileSize() {
		return downloadedFileSize;
	}

	public void setDownloadedFileSize(long downloadedFileSize) {
		this.downloadedFileSize = downloadedFileSize;
	}

	public long getDownloadTotalFileSize() {
		return downloadTotalFileSize;
	}

	public void setDownloadTotalFileSize(long downloadTotalFileSize) {
		this.downloadTotalFileSize = downloadTotalFileSize;
	}

	public long getDownloadRate() {
		return downloadRate;
	}

	public void setDownloadRate(long downloadRate) {
		this.downloadRate = downloadRate;
	}

	/**
	 * 下载百分比，总大小未知时为0
	 */
	public int getDownloadPercent() {
		if (downloadTotalFileSize <= 0) {
			return 0;
		}
		// Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives 51200 /
		// 2048 = 25. Fractions are truncated, so 2047 of 2048 gives 99.
		return (int) (downloadedFileSize * 100 / downloadTotalFileSize);
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	/**
	 * 任务状态，值为Aria2的状态名
	 */
	public enum Aria2DownloadTaskStatus {
		STATUS_DOWNLOADING("active"), // 下载中
		STATUS_DOWNLOAD_WAITING("waiting"), // 等待下载
		STATUS_DOWNLOAD_PAUSED("paused"), // 已暂停
		STATUS_DOWNLOAD_ERROR("error"), // 下载出错
		STATUS_DOWNLOAD_FINISHED("complete"), // 下载完成
		STATUS_DOWNLOAD_STOPPED("removed"), // 已停止
		STATUS_TASK_NOT_EXIST(""); // 任务不存在

		private String value;

		private Aria2DownloadTaskStatus(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Looks up a status by its Aria2 name with exact, case-sensitive matching. An unknown name
		 * gives STATUS_TASK_NOT_EXIST, as does "" itself.
		 */
		public static Aria2DownloadTaskStatus getTypeByValue(String value) {
			for (Aria2DownloadTaskStatus status : Aria2DownloadTaskStatus.values()) {
				// equals is called on the constant's value, so a null argument matches nothing and
				// falls through to STATUS_TASK_NOT_EXIST instead of throwing.
				if (status.value.equals(value)) {
					return status;
				}
			}
			return STATUS_TASK_NOT_EXIST;
		}
	}
}
