/*
 * Follows one download through its start, repeated progress with the size downloaded so far, and
 * then completion or error.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.domain.DownloadFile;

/**
 * Progress of one download.
 */
public interface OnFileDownloadListener {
	public void onFileDownloadStarted(DownloadFile downloadFile);
	public void onFileDownloading(DownloadFile downloadFile, long downloadedSize);
	public void onFileDownloadComplete(DownloadFile downloadFile);
	public void onFileDownloadError(DownloadFile downloadFile);
}
