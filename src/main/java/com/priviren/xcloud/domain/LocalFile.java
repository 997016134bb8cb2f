/*
 * Wraps a java.io.File for the phone's browsing lists and adds list state: a parent link for going
 * back, the list position to restore, the full-size bitmap, the upload choice and a visibility
 * flag. The static factories turn File arrays or lists into LocalFile lists, and the array form
 * can link each entry to the folder it was listed from. Without such a link, getParentLocalFile
 * derives the parent from the path and keeps it.
 */
package com.priviren.xcloud.domain;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地文件：a file or folder of the phone as shown in the local lists, with its thumbnail, the
 * full-size picture when one is shown, and whether it is chosen for upload.
 */
public class LocalFile extends ThumbnailDomain {

	private static final long serialVersionUID = 1L;

	/** 列表返回时恢复的第一个可见位置 */
	public int listviewFirstPosition;

	private File file;
	private LocalFile parentLocalFile;
	/** 原图 */
	private transient Bitmap realBitmap;
	/** 是否选中上传 */
	private boolean isUpload;
	/** 是否显示（占位项不显示） */
	private boolean isShow = true;

	public LocalFile() {
		super();
	}

	public LocalFile(String path) {
		super();
		this.file = new File(path);
	}

	public static LocalFile getLocalFile(File file) {
		// Only the file is set; the parent link stays null until getParentLocalFile derives it.
		LocalFile localFile = new LocalFile();
		localFile.setFile(file);
		return localFile;
	}

	/**
	 * One LocalFile per file, in the same order; null gives an empty list.
	 */
	public static List<LocalFile> getLocalFileList(File[] files) {
		return getLocalFileList(files, null);
	}

	/**
	 * Unlike the array forms, this one links no parent to its entries, and a null list gives an
	 * empty one.
	 */
	public static List<LocalFile> getLocalFileList(List<File> files) {
		List<LocalFile> localFileList = new ArrayList<LocalFile>();
		if (files != null) {
			for (File file : files) {
				localFileList.add(getLocalFile(file));
			}
		}
		return localFileList;
	}

	/**
	 * Like getLocalFileList(File[]), each entry knowing parent as its folder, so going back
	 * returns to it (with its list position).
	 */
	public static List<LocalFile> getLocalFileList(File[] files, LocalFile parent) {
		List<LocalFile> localFileList = new ArrayList<LocalFile>();
		if (files != null) {
			for (File file : files) {
				LocalFile localFile = getLocalFile(file);
				localFile.parentLocalFile = parent;
				localFileList.add(localFile);
			}
		}
		return localFileList;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * The folder this entry was listed from; without one, the parent folder of the file, or null
	 * at the top of the file system.
	 */
	public LocalFile getParentLocalFile() {
		// Computed once and cached, so later calls return the same object with its saved list
		// position. For /a/b/c.jpg the first call builds an entry for /a/b; a file with no parent
		// folder gives null on every call.
		if (parentLocalFile == null && file != null && file.getParentFile() != null) {
			parentLocalFile = getLocalFile(file.getParentFile());
		}
		return parentLocalFile;
	}

	public Bitmap getRealBitmap() {
		return realBitmap;
	}

	public void setRealBitmap(Bitmap realBitmap) {
		this.realBitmap = realBitmap;
	}

	public void recycleRealBitmap() {
		// The shared helper skips a null or already recycled bitmap.
		recycle(realBitmap);
		realBitmap = null;
	}

	public boolean isUpload() {
		return isUpload;
	}

	public void setUpload(boolean isUpload) {
		this.isUpload = isUpload;
	}

	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	@Override
	public String toString() {
		return "LocalFile [file=" + file + ", isUpload=" + isUpload + "]";
	}
}
