/*
 * Describes one gallery picture in one of two shapes, chosen by the constructor. One is a phone
 * file with its local path; the other is a device file with a remote path and size, whose local
 * path is filled in later through setLocalFileAbsolutePath. The decoded full-size bitmap is kept
 * beside it and released by recycleRealBitmap.
 */
package com.priviren.xcloud.domain;

import android.graphics.Bitmap;

/**
 * A picture shown in the gallery: a file of the phone, or a file of the connected device
 * (isRemote) whose local copy path is set once it has been fetched.
 */
public class ImageFile extends Domain {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private String fileRemotePath;
	private String localFileAbsolutePath;
	private long fileSize;
	private boolean isRemote;
	/**
	 * Transient, so a deserialized ImageFile has no bitmap and the picture must be decoded again.
	 */
	private transient Bitmap realBitmap;

	/**
	 * A picture of the phone.
	 */
	public ImageFile(String fileName, String localFileAbsolutePath) {
		super();
		this.fileName = fileName;
		this.localFileAbsolutePath = localFileAbsolutePath;
		// A phone picture keeps a null remote path and a size of 0.
		this.isRemote = false;
	}

	/**
	 * A picture of the connected device.
	 */
	public ImageFile(String fileName, String fileRemotePath, long fileSize) {
		super();
		this.fileName = fileName;
		this.fileRemotePath = fileRemotePath;
		this.fileSize = fileSize;
		this.isRemote = true;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getFileRemotePath() {
		return fileRemotePath;
	}

	public String getLocalFileAbsolutePath() {
		return localFileAbsolutePath;
	}

	public void setLocalFileAbsolutePath(String localFileAbsolutePath) {
		this.localFileAbsolutePath = localFileAbsolutePath;
	}

	public boolean isRemote() {
		return isRemote;
	}

	public Bitmap getRealBitmap() {
		return realBitmap;
	}

	public void setRealBitmap(Bitmap realBitmap) {
		this.realBitmap = realBitmap;
	}

	public void recycleRealBitmap() {
		// The isRecycled check stops a second call from recycling again; the field is cleared
		// either way, so getRealBitmap then returns null.
		if (realBitmap != null && !realBitmap.isRecycled()) {
			realBitmap.recycle();
		}
		realBitmap = null;
	}
}
