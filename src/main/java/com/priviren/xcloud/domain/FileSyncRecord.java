/*
 * A mutable record of one synchronized file, filled through setters with no checks, so any field
 * can be null until it is set. The watched folder and the device key together say where the file
 * came from and where it went.
 */
package com.priviren.xcloud.domain;

import com.priviren.xcloud.type.FileType;

/**
 * 同步记录：a file of a watched folder already synchronized to a device.
 */
public class FileSyncRecord {

	private String filePath;
	/**
	 * Nothing here ties fileMD5 to the content at filePath; it holds whatever the setter was
	 * given.
	 */
	private String fileMD5;
	private FileType fileType;
	/** 文件所在的监视目录 */
	private String watchedFolder;
	/** 同步到的设备 */
	private String deviceUniqueNum;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileMD5() {
		return fileMD5;
	}

	public void setFileMD5(String fileMD5) {
		this.fileMD5 = fileMD5;
	}

	public FileType getFileType() {
		return fileType;
	}

	public void setFileType(FileType fileType) {
		this.fileType = fileType;
	}

	public String getWatchedFolder() {
		return watchedFolder;
	}

	public void setWatchedFolder(String watchedFolder) {
		this.watchedFolder = watchedFolder;
	}

	public String getDeviceUniqueNum() {
		return deviceUniqueNum;
	}

	public void setDeviceUniqueNum(String deviceUniqueNum) {
		this.deviceUniqueNum = deviceUniqueNum;
	}
}
