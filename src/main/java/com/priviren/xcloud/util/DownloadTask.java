/*
 * Implements the download side of TransferTask. The constructor fixes the failure status used for
 * storage errors, transfer does the work, saveStatus persists the task through
 * DownloadQueueManager's SQLite update, and the notify methods adapt events to download listeners.
 * transfer chooses between share calls and ordinary calls once and uses that choice for both the
 * request and every block. It signals success only by setting isSucceed; every other exit sets an
 * end status or the stopped status.
 */
package com.priviren.xcloud.util;

import android.content.Context;
import android.text.TextUtils;

import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.interfaces.OnFileDownloadListener;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.type.TransmissionStatus;
import com.priviren.xcloud.type.TransmissionTaskType;
import com.priviren.xcloud.type.XCloudShareType;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * 下载一个文件：the file is written to "<local path>.temp" and renamed when complete, so a
 * stopped download resumes from the size of the temporary file. Files of a share are asked for
 * through the share calls, with the share device's uuid (the task's destination device key).
 * startTask blocks until the file is received, fails or is stopped. The queue's task thread sets
 * SUCCESS and tells the complete and error listeners; this task only tells started and progress.
 */
public class DownloadTask extends TransferTask<DownloadFile, OnFileDownloadListener> {
	/** 未完成文件的后缀 */
	private static final String TEMP_SUFFIX = ".temp";

	public DownloadTask(Context context, DownloadFile downloadFile,
			List<OnFileDownloadListener> onFileDownloadListenerList) {
		// The phone's storage could not be written: FAILED.
		super(downloadFile, onFileDownloadListenerList, "下载", TransmissionStatus.FAILED);
	}

	public DownloadFile getDownloadFile() {
		return transferFile;
	}

	@Override
	protected void saveStatus() {
		DownloadQueueManager.updateDownloadFileToSqlite(transferFile);
	}

	/**
	 * Downloads the file. A local file that cannot be written ends FAILED; a refused request or a
	 * broken transfer ends PAUSE, so the queue tries again later.
	 */
	@Override
	protected void transfer() throws Exception {
		DownloadFile downloadFile = transferFile;
		String localPath = downloadFile.getDownloadFileLocalAbsPath();
		String remotePath = downloadFile.getDownloadFileRemotePath();
		// Missing paths would not succeed on a retry either, so they end FAILED rather than PAUSE.
		if (TextUtils.isEmpty(localPath) || TextUtils.isEmpty(remotePath)) {
			setEndStatus(TransmissionStatus.FAILED);
			return;
		}
		File localFile = new File(localPath);
		File parent = localFile.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			XLog.d("xCloud", "无法创建下载目录：" + parent);
			setEndStatus(TransmissionStatus.FAILED);
			return;
		}
		File tempFile = new File(localPath + TEMP_SUFFIX);
		// This is the resume point: if 4096 bytes are left from an earlier run, the request asks
		// for the file from byte 4096.
		long offset = tempFile.exists() ? tempFile.length() : 0;

		boolean isShare = downloadFile.getTransmissionTaskType() == TransmissionTaskType.TASK_XCLOUD_SHARE_DOWNLOAD;
		String uuid = downloadFile.getDestDeviceKey();
		long remoteSize = isShare ? askShareDownload(uuid, remotePath, localPath, offset)
				: ConnectionUtil.askDownload(remotePath, localPath, offset);
		if (remoteSize < 0) {
			XLog.d("xCloud", "请求下载失败：" + remotePath);
			setEndStatus(TransmissionStatus.PAUSE);
			return;
		}
		// A positive remote size replaces the stored size, so the end checks below use the
		// server's figure; a remote size of 0 leaves the stored size unchanged.
		if (remoteSize > 0 && remoteSize != downloadFile.getFileSize()) {
			downloadFile.setFileSize(remoteSize);
		}
		// The temporary file belongs to another version of the file: start again.
		if (offset > downloadFile.getFileSize()) {
			// The request is repeated from 0 because the first request was made with the stale
			// offset.
			offset = 0;
			remoteSize = isShare ? askShareDownload(uuid, remotePath, localPath, offset)
					: ConnectionUtil.askDownload(remotePath, localPath, offset);
			if (remoteSize < 0) {
				setEndStatus(TransmissionStatus.PAUSE);
				return;
			}
		}

		randomAccessFile = new RandomAccessFile(tempFile, "rw");
		// setLength cuts the temp file down to offset. This matters when offset was reset to 0,
		// because the old bytes are dropped before writing starts.
		randomAccessFile.setLength(offset);
		randomAccessFile.seek(offset);
		long downloadedSize = offset;
		startProgress(downloadedSize);
		// isStopped is checked before each block, so a stop takes effect only between blocks of up
		// to BLOCK_SIZE bytes.
		while (!isStopped) {
			byte[] data = isShare ? ConnectionUtil.shareDownload(uuid, remotePath, BLOCK_SIZE)
					: ConnectionUtil.download(remotePath, BLOCK_SIZE);
			if (data == null) {
				XLog.d("xCloud", "下载数据失败：" + remotePath);
				setEndStatus(TransmissionStatus.PAUSE);
				return;
			}
			// An empty block marks the end of the file. Ending short of the expected size counts
			// as a broken transfer: 900 of 1000 bytes gives PAUSE, and the next attempt resumes
			// from byte 900.
			if (data.length == 0) {
				// 文件结束
				if (downloadedSize < downloadFile.getFileSize()) {
					XLog.d("xCloud", "下载数据不完整：" + remotePath);
					setEndStatus(TransmissionStatus.PAUSE);
					return;
				}
				break;
			}
			randomAccessFile.write(data);
			downloadedSize += data.length;
			setProgress(downloadedSize);
			// The loop stops as soon as the expected size is reached, without waiting for an end
			// marker.
			if (downloadedSize >= downloadFile.getFileSize()) {
				break;
			}
		}
		// The temp file is kept, so a later run resumes from its length.
		if (isStopped) {
			setStoppedStatus();
			return;
		}
		randomAccessFile.close();
		randomAccessFile = null;
		// A file of the same name is replaced by the new download.
		if (localFile.exists() && !localFile.delete()) {
			setEndStatus(TransmissionStatus.FAILED);
			return;
		}
		if (!tempFile.renameTo(localFile)) {
			XLog.d("xCloud", "下载文件无法改名：" + localFile);
			setEndStatus(TransmissionStatus.FAILED);
			return;
		}
		// The MD5 is computed from the renamed final file, and only when the task had none.
		if (TextUtils.isEmpty(downloadFile.getMd5())) {
			downloadFile.setMd5(MD5Util.getFileMD5String(localFile));
		}
		// This is reached only after the rename succeeded, so when the flag is set the final file
		// exists.
		isSucceed = true;
	}

	/**
	 * The task does not know whether the share is public or private, so each kind is asked in turn.
	 * 
	 * @return 远程文件的大小，失败时为-1
	 */
	private long askShareDownload(String uuid, String remotePath, String localPath, long offset) {
		// SHARE_TYPE_PUBLIC is tried before SHARE_TYPE_PRIVATE, following declaration order. Any
		// non-negative answer ends the search, including 0.
		for (XCloudShareType shareType : XCloudShareType.values()) {
			long remoteSize = ConnectionUtil.askShareDownload(uuid, shareType, remotePath, localPath, offset);
			if (remoteSize >= 0) {
				return remoteSize;
			}
		}
		return -1;
	}

	@Override
	protected void notifyStarted(OnFileDownloadListener listener) {
		listener.onFileDownloadStarted(transferFile);
	}

	@Override
	protected void notifyProgress(OnFileDownloadListener listener, long downloadedSize) {
		listener.onFileDownloading(transferFile, downloadedSize);
	}
}
