package com.priviren.xcloud.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.interfaces.OnFileDownloadListener;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.type.TransmissionStatus;
import com.priviren.xcloud.type.TransmissionTaskType;
import com.priviren.xcloud.type.XCloudShareType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载一个文件：the file is written to "<local path>.temp" and renamed when complete, so a
 * stopped download resumes from the size of the temporary file. Files of a share are asked for
 * through the share calls, with the share device's uuid (the task's destination device key).
 * startTask blocks until the file is received, fails or is stopped. The queue's task thread sets
 * SUCCESS and tells the complete and error listeners; this task only tells started and progress.
 */
public class DownloadTask {
	/** 每块数据的大小 */
	private static final int BLOCK_SIZE = 64 * 1024;
	/** 速度的计算周期（毫秒） */
	private static final int SPEED_INTERVAL = 1000;
	/** 未完成文件的后缀 */
	private static final String TEMP_SUFFIX = ".temp";

	private DownloadFile downloadFile;
	/** The queue's listener list itself, so listeners registered later are told too. */
	private List<OnFileDownloadListener> onFileDownloadListenerList;
	private volatile boolean isStarted = false;
	private volatile boolean isListening = false;
	private volatile boolean isSucceed = false;
	private volatile boolean isStopped = false;
	private volatile boolean isPause = true;

	public DownloadTask(Context context, DownloadFile downloadFile,
			List<OnFileDownloadListener> onFileDownloadListenerList) {
		this.downloadFile = downloadFile;
		this.onFileDownloadListenerList = onFileDownloadListenerList;
	}

	public DownloadFile getDownloadFile() {
		return downloadFile;
	}

	/**
	 * True while the transfer loop runs and a stop is heard.
	 */
	public boolean isListening() {
		return isListening;
	}

	public boolean isStarted() {
		return isStarted;
	}

	public boolean isSucceed() {
		return isSucceed;
	}

	/**
	 * Downloads the file. A task that is no longer WAITING or PAUSE when it starts (for example
	 * paused by the user in between) does nothing. A local file that cannot be written ends
	 * FAILED; a refused request or a broken transfer ends PAUSE, so the queue tries again later.
	 */
	public void startTask() {
		if (downloadFile == null) {
			return;
		}
		TransmissionStatus status = downloadFile.getTransmissionStatus();
		if (status != TransmissionStatus.WAITING && status != TransmissionStatus.PAUSE) {
			return;
		}
		isStarted = true;
		isListening = true;
		isSucceed = false;
		RandomAccessFile randomAccessFile = null;
		File tempFile = null;
		try {
			downloadFile.setTransmissionStatus(TransmissionStatus.TRANSMITING);
			DownloadQueueManager.updateDownloadFileToSqlite(downloadFile);
			notifyStarted();

			String localPath = downloadFile.getDownloadFileLocalAbsPath();
			String remotePath = downloadFile.getDownloadFileRemotePath();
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
			tempFile = new File(localPath + TEMP_SUFFIX);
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
			if (remoteSize > 0 && remoteSize != downloadFile.getFileSize()) {
				downloadFile.setFileSize(remoteSize);
			}
			// The temporary file belongs to another version of the file: start again.
			if (offset > downloadFile.getFileSize()) {
				offset = 0;
				remoteSize = isShare ? askShareDownload(uuid, remotePath, localPath, offset)
						: ConnectionUtil.askDownload(remotePath, localPath, offset);
				if (remoteSize < 0) {
					setEndStatus(TransmissionStatus.PAUSE);
					return;
				}
			}

			randomAccessFile = new RandomAccessFile(tempFile, "rw");
			randomAccessFile.setLength(offset);
			randomAccessFile.seek(offset);
			long downloadedSize = offset;
			downloadFile.setTransferredFileSize(downloadedSize);
			long speedStartTime = System.currentTimeMillis();
			long speedStartSize = downloadedSize;
			while (!isStopped) {
				byte[] data = isShare ? ConnectionUtil.shareDownload(uuid, remotePath, BLOCK_SIZE)
						: ConnectionUtil.download(remotePath, BLOCK_SIZE);
				if (data == null) {
					XLog.d("xCloud", "下载数据失败：" + remotePath);
					setEndStatus(TransmissionStatus.PAUSE);
					return;
				}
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
				downloadFile.setTransferredFileSize(downloadedSize);
				long now = System.currentTimeMillis();
				if (now - speedStartTime >= SPEED_INTERVAL) {
					downloadFile.setTransferSpeed((downloadedSize - speedStartSize) * 1000 / (now - speedStartTime));
					speedStartTime = now;
					speedStartSize = downloadedSize;
				}
				notifyDownloading(downloadedSize);
				if (downloadedSize >= downloadFile.getFileSize()) {
					break;
				}
			}
			if (isStopped) {
				// Stopped: a pause ends PAUSE, a yield to another task ends WAITING; both run again.
				setEndStatus(isPause ? TransmissionStatus.PAUSE : TransmissionStatus.WAITING);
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
			if (TextUtils.isEmpty(downloadFile.getMd5())) {
				downloadFile.setMd5(MD5Util.getFileMD5String(localFile));
			}
			isSucceed = true;
		} catch (IOException e) {
			e.printStackTrace();
			// The phone's storage could not be written.
			setEndStatus(TransmissionStatus.FAILED);
		} catch (Exception e) {
			e.printStackTrace();
			setEndStatus(TransmissionStatus.PAUSE);
		} finally {
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			isListening = false;
			isStarted = false;
		}
	}

	/**
	 * Stops the transfer after the block being received.
	 * 
	 * @param isPause
	 *            true: the task ends PAUSE and the stop counts as a failed attempt; false: it ends
	 *            WAITING (it only gives way to another task)
	 */
	public void stopTask(boolean isPause) {
		this.isPause = isPause;
		this.isStopped = true;
		Log.d("xCloud", "停止下载任务：" + downloadFile);
	}

	/**
	 * The task does not know whether the share is public or private, so each kind is asked in turn.
	 * 
	 * @return 远程文件的大小，失败时为-1
	 */
	private long askShareDownload(String uuid, String remotePath, String localPath, long offset) {
		for (XCloudShareType shareType : XCloudShareType.values()) {
			long remoteSize = ConnectionUtil.askShareDownload(uuid, shareType, remotePath, localPath, offset);
			if (remoteSize >= 0) {
				return remoteSize;
			}
		}
		return -1;
	}

	/**
	 * A status set from outside while the task ran (e.g. paused by the user) is kept.
	 */
	private void setEndStatus(TransmissionStatus status) {
		if (downloadFile.getTransmissionStatus() == TransmissionStatus.TRANSMITING) {
			downloadFile.setTransmissionStatus(status);
		}
		downloadFile.setSpeed("");
	}

	private void notifyStarted() {
		if (onFileDownloadListenerList == null) {
			return;
		}
		// A copy is walked, so a listener may unregister itself from its callback.
		List<OnFileDownloadListener> listeners;
		synchronized (onFileDownloadListenerList) {
			listeners = new ArrayList<OnFileDownloadListener>(onFileDownloadListenerList);
		}
		for (OnFileDownloadListener listener : listeners) {
			try {
				listener.onFileDownloadStarted(downloadFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void notifyDownloading(long downloadedSize) {
		if (onFileDownloadListenerList == null) {
			return;
		}
		// A copy is walked, so a listener may unregister itself from its callback.
		List<OnFileDownloadListener> listeners;
		synchronized (onFileDownloadListenerList) {
			listeners = new ArrayList<OnFileDownloadListener>(onFileDownloadListenerList);
		}
		for (OnFileDownloadListener listener : listeners) {
			try {
				listener.onFileDownloading(downloadFile, downloadedSize);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
