/*
 * The constructor fixes the file, the count and the cover path; only the display name and the
 * checked flag change afterwards.
 */
package com.priviren.xcloud.domain;

import java.io.File;

/**
 * 本地媒体目录：a folder of the phone holding pictures, music or videos, with the number of such
 * files in it and the path of the one shown as its cover.
 */
public class LocalMediaFolder extends ThumbnailDomain {

	private static final long serialVersionUID = 1L;

	private File file;
	private int fileNum;
	private String thumbnailPath;
	private String folderName;
	private boolean isChecked;

	/**
	 * The folder name starts as the name of the folder.
	 */
	public LocalMediaFolder(File file, int fileNum, String thumbnailPath) {
		super();
		this.file = file;
		// The count is stored as given; the constructor does not look into the folder.
		this.fileNum = fileNum;
		this.thumbnailPath = thumbnailPath;
		// A null file is accepted and leaves the name null instead of throwing.
		this.folderName = file == null ? null : file.getName();
	}

	public File getFile() {
		return file;
	}

	public int getFileNum() {
		return fileNum;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
}
