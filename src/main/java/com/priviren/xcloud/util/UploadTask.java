/*
 * The upload side of TransferTask. It checks that the local file exists, asks
 * ConnectionUtil.askUpload for the offset to resume from, then reads the file from that offset in
 * BLOCK_SIZE pieces and sends each one with ConnectionUtil.upload, with the last piece flagged.
 * Progress is reported after each accepted block, and a stop is only heard between blocks.
 */
package com.priviren.xcloud.util;

import android.content.Context;

import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.interfaces.OnFileUploadListener;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.TransmissionStatus;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * 上传一个文件：asks the device where to resume (askUpload), then sends the file in blocks from
 * there. startTask blocks until the file is sent, fails or is stopped. The queue's task thread
 * sets SUCCESS and tells the complete and error listeners; this task only tells started and
 * progress.
 */
public class UploadTask extends TransferTask<UploadFile, OnFileUploadListener> {

	public UploadTask(Context context, UploadFile uploadFile,
			List<OnFileUploadListener> onFileUploadListenerList) {
		// For uploads an IOException ends PAUSE, like any other failure, so the queue can try
		// again.
		super(uploadFile, onFileUploadListenerList, "上传", TransmissionStatus.PAUSE);
	}

	public UploadFile getUploadFile() {
		return transferFile;
	}

	@Override
	protected void saveStatus() {
		UploadQueueManager.updateUploadFileToSqlite(transferFile);
	}

	/**
	 * Uploads the file. A missing local file ends FAILED; a refused request or a broken transfer
	 * ends PAUSE, so the queue tries again later.
	 */
	@Override
	protected void transfer() throws Exception {
		UploadFile uploadFile = transferFile;
		File file = new File(uploadFile.getUploadFileLocalPath());
		if (!file.exists() || file.isDirectory()) {
			XLog.d("xCloud", "上传文件不存在：" + uploadFile.getUploadFileLocalPath());
			setEndStatus(TransmissionStatus.FAILED);
			return;
		}
		// The size is read once; it is sent to askUpload and used to decide which block is the
		// last.
		long fileSize = file.length();
		uploadFile.setFileSize(fileSize);
		String remotePath = uploadFile.getUploadFileRemotePath();
		long offset = ConnectionUtil.askUpload(file.getAbsolutePath(), remotePath, fileSize);
		if (offset < 0) {
			XLog.d("xCloud", "请求上传失败：" + remotePath);
			setEndStatus(TransmissionStatus.PAUSE);
			return;
		}
		// An offset past the end restarts from the beginning; for example, a 1000-byte file with
		// offset 1500 starts at 0.
		if (offset > fileSize) {
			offset = 0;
		}
		startProgress(offset);

		randomAccessFile = new RandomAccessFile(file, "r");
		randomAccessFile.seek(offset);
		byte[] buffer = new byte[BLOCK_SIZE];
		long uploadedSize = offset;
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
			// For example, a 150000-byte file from offset 0 is sent as 65536, 65536 and 18928
			// bytes, and the third block is flagged because 131072 + 18928 >= 150000. A file of
			// exactly 131072 bytes flags its second block, so no empty block follows.
			isFileEnd = isFileEnd || uploadedSize + length >= fileSize;
			int result = ConnectionUtil.upload(remotePath, buffer, length, isFileEnd);
			// uploadedSize only grows after a block is accepted, so the progress reported never
			// counts a block the device refused.
			if (result < 0) {
				XLog.d("xCloud", "上传数据失败：" + remotePath + "，结果：" + result);
				setEndStatus(TransmissionStatus.PAUSE);
				return;
			}
			uploadedSize += length;
			setProgress(uploadedSize);
			if (isFileEnd) {
				// The status stays TRANSMITING here; only isSucceed tells the queue that the
				// upload is done.
				isSucceed = true;
				return;
			}
		}
		// Reached only when isStopped ends the loop before the last block.
		setStoppedStatus();
	}

	@Override
	protected void notifyStarted(OnFileUploadListener listener) {
		listener.onFileUploadStarted(transferFile);
	}

	@Override
	protected void notifyProgress(OnFileUploadListener listener, long uploadedSize) {
		listener.onFileUploading(transferFile, uploadedSize);
	}
}
