/*
 * A bean holding both ways of sharing one folder: a share code for public sharing and a list of
 * accounts for private sharing. The list starts empty and is returned by reference, so callers add
 * to it in place.
 */
package com.priviren.xcloud.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个共享的目录：路径、名称、共享码（公开共享）及被共享的用户（私有共享）
 */
public class ShareFileInfo extends Domain {
	private static final long serialVersionUID = 1L;
	// 目录名称
	private String fileName;
	// 目录在设备上的路径
	private String filePath;
	// 公开共享的共享码
	private String shareCode;
	// 私有共享的用户账号
	private List<String> shareUserList = new ArrayList<String>();

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getShareCode() {
		return shareCode;
	}

	public void setShareCode(String shareCode) {
		this.shareCode = shareCode;
	}

	public List<String> getShareUserList() {
		return shareUserList;
	}

	public void setShareUserList(List<String> shareUserList) {
		// Null is accepted and replaces the empty default.
		this.shareUserList = shareUserList;
	}
}
