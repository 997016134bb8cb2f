/*
 * A TransferFile for one phone file, keyed by its local path. The constructor reads the name and
 * size from the file system once, so a later change to the file's size is not seen; isExists looks
 * again on each call.
 */
package com.priviren.xcloud.domain;

import java.io.File;

/**
 * 上传文件：a file of the phone sent to the connected device. An empty remote path lets the
 * upload queue choose the default folder of the file's type.
 */
public class UploadFile extends TransferFile {

	private static final long serialVersionUID = 1L;

	private String uploadFileLocalPath;
	private String uploadFileRemotePath;
	/** 失败后是否从队列移除 */
	private boolean isRemoveIfFailed;
	/** 是否立即上传 */
	private boolean isUploadNow;

	/**
	 * Takes the name and size from the file at the path; a missing file gets size 0.
	 */
	public UploadFile(String uploadFileLocalPath) {
		super();
		this.uploadFileLocalPath = uploadFileLocalPath;
		// With a null path the name stays null and the size stays 0, and a size of 0 makes
		// getTransmissionPercent report 0 however much was sent.
		if (uploadFileLocalPath != null) {
			File file = new File(uploadFileLocalPath);
			setFileName(file.getName());
			setFileSize(file.length());
		}
	}

	@Override
	public String getKey() {
		return uploadFileLocalPath;
	}

	public String getUploadFileLocalPath() {
		return uploadFileLocalPath;
	}

	public String getUploadFileRemotePath() {
		return uploadFileRemotePath;
	}

	public void setUploadFileRemotePath(String uploadFileRemotePath) {
		this.uploadFileRemotePath = uploadFileRemotePath;
	}

	/**
	 * These three are aliases of the TransferFile getters and hold no state of their own.
	 */
	public long getUploadFileSize() {
		return getFileSize();
	}

	public long getUploadedFileSize() {
		return getTransferredFileSize();
	}

	public int getTransmissionPercent() {
		return getTransferredPercent();
	}

	/**
	 * Whether the local file is (still) there.
	 */
	public boolean isExists() {
		// Checked anew on each call, so a file deleted after it was queued reads as missing.
		return uploadFileLocalPath != null && new File(uploadFileLocalPath).exists();
	}

	public boolean isRemoveIfFailed() {
		return isRemoveIfFailed;
	}

	public void setRemoveIfFailed(boolean isRemoveIfFailed) {
		this.isRemoveIfFailed = isRemoveIfFailed;
	}

	public boolean isUploadNow() {
		return isUploadNow;
	}

	public void setUploadNow(boolean isUploadNow) {
		this.isUploadNow = isUploadNow;
	}

	@Override
	public String toString() {
		return "UploadFile [uploadFileLocalPath=" + uploadFileLocalPath + ", uploadFileRemotePath="
			+ uploadFileRemotePath + ", status=" + getTransmissionStatus() + "]";
	}
}
