/*
 * Describes one file to be played on a DLNA device. Every field is set once by the constructor and
 * there are no setters. It is Serializable, so it can be passed around as a whole object.
 */
package com.priviren.xcloud.domain;

import com.priviren.xcloud.type.FileType;

import java.io.Serializable;

/**
 * 一个要推送到DLNA设备播放的文件
 */
public class DLNAPlay implements Serializable {
	private static final long serialVersionUID = 1L;
	// 是否为已连接设备上的文件（否则为本机文件）
	private boolean isRemoteFile;
	// 交给DLNA设备的HTTP地址
	private String playPath;
	// 文件名
	private String fileName;
	private FileType fileType;
	// 文件的绝对路径
	private String filePath;

	/**
	 * No argument is checked; every reference may be null.
	 */
	public DLNAPlay(boolean isRemoteFile, String playPath, String fileName, FileType fileType, String filePath) {
		this.isRemoteFile = isRemoteFile;
		this.playPath = playPath;
		this.fileName = fileName;
		this.fileType = fileType;
		this.filePath = filePath;
	}

	public boolean isRemoteFile() {
		return isRemoteFile;
	}

	public String getPlayPath() {
		return playPath;
	}

	public String getFileName() {
		return fileName;
	}

	public FileType getFileType() {
		return fileType;
	}

	public String getFilePath() {
		return filePath;
	}
}
