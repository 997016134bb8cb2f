/*
 * Pairs an MD5 text with a local path; the constructor fixes both and they are only read
 * afterwards, so an instance never changes.
 */
package com.priviren.xcloud.domain;

/**
 * Links a file's MD5 to where a copy of it lies on the phone.
 */
public class FileMapping {

	private String md5;
	private String localPath;

	public FileMapping(String md5, String localPath) {
		this.md5 = md5;
		this.localPath = localPath;
	}

	public String getMd5() {
		return md5;
	}

	public String getLocalPath() {
		return localPath;
	}
}
