/*
 * Has two callbacks, each handing over the full new list of UploadFile entries: one for the queue
 * and one for the finished uploads.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.domain.UploadFile;
import java.util.List;

/**
 * Told when the upload queue or the finished uploads change.
 */
public interface OnFileUploadListChangedListener {
	public void onFileUploadListChanged(List<UploadFile> uploadFileList);
	public void onFileUploadFinishedListChanged(List<UploadFile> uploadFinishedFileList);
}
