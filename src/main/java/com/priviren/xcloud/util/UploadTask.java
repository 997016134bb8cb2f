package com.priviren.xcloud.util;

import android.content.Context;
import android.util.Log;

import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.interfaces.OnFileUploadListener;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.TransmissionStatus;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * 上传一个文件：asks the device where to resume (askUpload), then sends the file in blocks from
 * there. startTask blocks until the file is sent, fails or is stopped. The queue's task thread
 * sets SUCCESS and tells the complete and error listeners; this task only tells started and
 * progress.
 */
public class UploadTask {
	/** 每块数据的大小 */
	private static final int BLOCK_SIZE = 64 * 1024;
	/** 速度的计算周期（毫秒） */
	private static final int SPEED_INTERVAL = 1000;

	private UploadFile uploadFile;
	/** The queue's listener list itself, so listeners registered later are told too. */
	private List<OnFileUploadListener> onFileUploadListenerList;
	private volatile boolean isStarted = false;
	private volatile boolean isListening = false;
	private volatile boolean isSucceed = false;
	private volatile boolean isStopped = false;
	private volatile boolean isPause = true;

	public UploadTask(Context context, UploadFile uploadFile,
			List<OnFileUploadListener> onFileUploadListenerList) {
		this.uploadFile = uploadFile;
		this.onFileUploadListenerList = onFileUploadListenerList;
	}

	public UploadFile getUploadFile() {
		return uploadFile;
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
	 * Uploads the file. A task that is no longer WAITING or PAUSE when it starts (for example paused
	 * by the user in between) does nothing. A missing local file ends FAILED; a refused request or
	 * a broken transfer ends PAUSE, so the queue tries again later.
	 */
	public void startTask() {
		if (uploadFile == null) {
			return;
		}
		TransmissionStatus status = uploadFile.getTransmissionStatus();
		if (status != TransmissionStatus.WAITING && status != TransmissionStatus.PAUSE) {
			return;
		}
		isStarted = true;
		isListening = true;
		isSucceed = false;
		RandomAccessFile randomAccessFile = null;
		try {
			uploadFile.setTransmissionStatus(TransmissionStatus.TRANSMITING);
			UploadQueueManager.updateUploadFileToSqlite(uploadFile);
			notifyStarted();

			File file = new File(uploadFile.getUploadFileLocalPath());
			if (!file.exists() || file.isDirectory()) {
				XLog.d("xCloud", "上传文件不存在：" + uploadFile.getUploadFileLocalPath());
				setEndStatus(TransmissionStatus.FAILED);
				return;
			}
			long fileSize = file.length();
			uploadFile.setFileSize(fileSize);
			String remotePath = uploadFile.getUploadFileRemotePath();
			long offset = ConnectionUtil.askUpload(file.getAbsolutePath(), remotePath, fileSize);
			if (offset < 0) {
				XLog.d("xCloud", "请求上传失败：" + remotePath);
				setEndStatus(TransmissionStatus.PAUSE);
				return;
			}
			if (offset > fileSize) {
				offset = 0;
			}
			uploadFile.setTransferredFileSize(offset);

			randomAccessFile = new RandomAccessFile(file, "r");
			randomAccessFile.seek(offset);
			byte[] buffer = new byte[BLOCK_SIZE];
			long uploadedSize = offset;
			long speedStartTime = System.currentTimeMillis();
			long speedStartSize = uploadedSize;
			// An empty rest (e.g. a file already complete on the device) still sends the end block.
			boolean isFileEnd = uploadedSize >= fileSize;
			while (!isStopped) {
				int length = 0;
				if (!isFileEnd) {
					length = randomAccessFile.read(buffer);
					// The file got shorter since it was asked for: what is there is the end.
					if (length < 0) {
						length = 0;
						isFileEnd = true;
					}
				}
				isFileEnd = isFileEnd || uploadedSize + length >= fileSize;
				int result = ConnectionUtil.upload(remotePath, buffer, length, isFileEnd);
				if (result < 0) {
					XLog.d("xCloud", "上传数据失败：" + remotePath + "，结果：" + result);
					setEndStatus(TransmissionStatus.PAUSE);
					return;
				}
				uploadedSize += length;
				uploadFile.setTransferredFileSize(uploadedSize);
				long now = System.currentTimeMillis();
				if (now - speedStartTime >= SPEED_INTERVAL) {
					uploadFile.setTransferSpeed((uploadedSize - speedStartSize) * 1000 / (now - speedStartTime));
					speedStartTime = now;
					speedStartSize = uploadedSize;
				}
				notifyUploading(uploadedSize);
				if (isFileEnd) {
					isSucceed = true;
					return;
				}
			}
			// Stopped: a pause ends PAUSE, a yield to another task ends WAITING; both run again.
			setEndStatus(isPause ? TransmissionStatus.PAUSE : TransmissionStatus.WAITING);
		} catch (IOException e) {
			e.printStackTrace();
			setEndStatus(TransmissionStatus.PAUSE);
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
	 * Stops the transfer after the block being sent.
	 * 
	 * @param isPause
	 *            true: the task ends PAUSE and the stop counts as a failed attempt; false: it ends
	 *            WAITING (it only gives way to another task)
	 */
	public void stopTask(boolean isPause) {
		this.isPause = isPause;
		this.isStopped = true;
		Log.d("xCloud", "停止上传任务：" + uploadFile);
	}

	/**
	 * A status set from outside while the task ran (e.g. paused by the user) is kept.
	 */
	private void setEndStatus(TransmissionStatus status) {
		if (uploadFile.getTransmissionStatus() == TransmissionStatus.TRANSMITING) {
			uploadFile.setTransmissionStatus(status);
		}
		uploadFile.setSpeed("");
	}

	private void notifyStarted() {
		if (onFileUploadListenerList == null) {
			return;
		}
		// A copy is walked, so a listener may unregister itself from its callback.
		List<OnFileUploadListener> listeners;
		synchronized (onFileUploadListenerList) {
			listeners = new ArrayList<OnFileUploadListener>(onFileUploadListenerList);
		}
		for (OnFileUploadListener listener : listeners) {
			try {
				listener.onFileUploadStarted(uploadFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void notifyUploading(long uploadedSize) {
		if (onFileUploadListenerList == null) {
			return;
		}
		// A copy is walked, so a listener may unregister itself from its callback.
		List<OnFileUploadListener> listeners;
		synchronized (onFileUploadListenerList) {
			listeners = new ArrayList<OnFileUploadListener>(onFileUploadListenerList);
		}
		for (OnFileUploadListener listener : listeners) {
			try {
				listener.onFileUploading(uploadFile, uploadedSize);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
