/*
 * Follows one upload through its start, repeated progress with the size uploaded so far, and then
 * completion or error.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.domain.UploadFile;

/**
 * Progress of one upload.
 */
public interface OnFileUploadListener {
	public void onFileUploadStarted(UploadFile uploadFile);
	public void onFileUploading(UploadFile uploadFile, long uploadedSize);
	public void onFileUploadComplete(UploadFile uploadFile);
	public void onFileUploadError(UploadFile uploadFile);
}
