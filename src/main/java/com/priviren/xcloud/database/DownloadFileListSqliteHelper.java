/*
 * Maps DownloadFile objects to and from rows of t_download_file for the generic transfer-list
 * helper it extends, which receives the table name and this class's lock. The three hooks cover
 * only the download-specific columns: name, remote path and size in one, the two local paths in
 * another, and a cursor row back into a DownloadFile in the third.
 */
package com.priviren.xcloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.priviren.xcloud.domain.DownloadFile;

/**
 * The download queue of each device (t_download_file), kept so the queue and the finished list survive
 * a restart. Rows belong to the device whose key is dest_device_key; statuses and task types are
 * stored by their enum names, times in milliseconds.
 */
public class DownloadFileListSqliteHelper extends TransferFileListSqliteHelper<DownloadFile> {
	/**
	 * Static, so every instance of this helper hands the same object to the base class.
	 */
	private static final Object lock = new Object();

	public DownloadFileListSqliteHelper(Context context) {
		super(context, "t_download_file", lock);
	}

	@Override
	protected void putFixedValues(ContentValues values, DownloadFile downloadFile) {
		values.put("file_name", downloadFile.getFileName());
		values.put("remote_path", downloadFile.getDownloadFileRemotePath());
		values.put("file_size", downloadFile.getFileSize());
	}

	@Override
	protected void putChangingValues(ContentValues values, DownloadFile downloadFile) {
		values.put("local_path", downloadFile.getDownloadFileLocalPath());
		values.put("local_abs_path", downloadFile.getDownloadFileLocalAbsPath());
	}

	/**
	 * Reads the current cursor row by column name; only these five columns are copied, so the
	 * returned DownloadFile's other fields stay as its constructor left them.
	 */
	@Override
	protected DownloadFile readFile(Cursor cursor) {
		DownloadFile downloadFile = new DownloadFile();
		downloadFile.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
		downloadFile.setDownloadFileRemotePath(cursor.getString(cursor.getColumnIndex("remote_path")));
		downloadFile.setDownloadFileLocalPath(cursor.getString(cursor.getColumnIndex("local_path")));
		downloadFile.setDownloadFileLocalAbsPath(cursor.getString(cursor.getColumnIndex("local_abs_path")));
		downloadFile.setFileSize(cursor.getLong(cursor.getColumnIndex("file_size")));
		return downloadFile;
	}
}
