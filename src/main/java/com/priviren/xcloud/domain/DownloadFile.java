/*
 * A download task: the remote path to fetch, which also serves as its key, where to store the
 * file, an expected md5 and two flags. Size and progress are not stored here but delegate to the
 * counters of TransferFile, so the download-named getters are aliases. toString prints the
 * resolved target path rather than the raw local path.
 */
package com.priviren.xcloud.domain;

/**
 * 下载文件：a file of the connected device saved on the phone. downloadFileLocalPath is where
 * the queue puts it by default; downloadFileLocalAbsPath, when set, is the exact file to write
 * (e.g. the preview cache).
 */
public class DownloadFile extends TransferFile {

	private static final long serialVersionUID = 1L;

	private String downloadFileRemotePath;
	private String downloadFileLocalPath;
	private String downloadFileLocalAbsPath;
	private String md5;
	/** 是否立即下载 */
	private boolean isDownloadNow;
	/** 临时任务（如在线预览），完成后不进入下载完成列表 */
	private boolean isTempTask;

	public DownloadFile() {
		super();
	}

	@Override
	public String getKey() {
		// The remote path is the key, so two tasks for the same remote file share one key.
		return downloadFileRemotePath;
	}

	public String getDownloadFileRemotePath() {
		return downloadFileRemotePath;
	}

	public void setDownloadFileRemotePath(String downloadFileRemotePath) {
		this.downloadFileRemotePath = downloadFileRemotePath;
	}

	public String getDownloadFileLocalPath() {
		return downloadFileLocalPath;
	}

	public void setDownloadFileLocalPath(String downloadFileLocalPath) {
		this.downloadFileLocalPath = downloadFileLocalPath;
	}

	/**
	 * The file written to: the absolute path when one was set, else the local path.
	 */
	public String getDownloadFileLocalAbsPath() {
		// Example: with a local path set and no absolute path, the local path is returned; once an
		// absolute path is set, it wins.
		return downloadFileLocalAbsPath != null ? downloadFileLocalAbsPath : downloadFileLocalPath;
	}

	public void setDownloadFileLocalAbsPath(String downloadFileLocalAbsPath) {
		this.downloadFileLocalAbsPath = downloadFileLocalAbsPath;
	}

	public long getDownloadFileSize() {
		// The same value as getFileSize; setDownloadFileSize writes that same counter.
		return getFileSize();
	}

	public void setDownloadFileSize(long downloadFileSize) {
		setFileSize(downloadFileSize);
	}

	public long getDownloadedFileSize() {
		return getTransferredFileSize();
	}

	public int getTransmissionPercent() {
		return getTransferredPercent();
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public boolean isDownloadNow() {
		return isDownloadNow;
	}

	public void setDownloadNow(boolean isDownloadNow) {
		this.isDownloadNow = isDownloadNow;
	}

	public boolean isTempTask() {
		return isTempTask;
	}

	public void setTempTask(boolean isTempTask) {
		this.isTempTask = isTempTask;
	}

	@Override
	public String toString() {
		// The label says downloadFileLocalPath, but the value is the resolved path from
		// getDownloadFileLocalAbsPath.
		return "DownloadFile [downloadFileRemotePath=" + downloadFileRemotePath + ", downloadFileLocalPath="
			+ getDownloadFileLocalAbsPath() + ", status=" + getTransmissionStatus() + "]";
	}
}
