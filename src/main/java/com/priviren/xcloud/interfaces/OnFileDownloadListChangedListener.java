/*
 * Has three separate callbacks, one for each list. Each hands over the whole new list of
 * DownloadFile entries, not just the change.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.domain.DownloadFile;
import java.util.List;

/**
 * Told when the download queue, the finished downloads or the share downloads change.
 */
public interface OnFileDownloadListChangedListener {
	public void onFileDownloadListChanged(List<DownloadFile> downloadFileList);
	public void onFileDownloadFinishedListChanged(List<DownloadFile> downloadFinishedFileList);
	public void onFileDownloadXCloudShareListChanged(List<DownloadFile> downloadXCloudShareFileList);
}
