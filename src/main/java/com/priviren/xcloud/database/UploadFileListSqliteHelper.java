/*
 * Fills in the generic queue code for uploads. The local path is written once, on insert. The
 * remote path and the remove-if-failed flag are written on every save and update. readFile
 * rebuilds an UploadFile from those three columns. The static lock serializes writes to
 * t_upload_file across all instances.
 */
package com.priviren.xcloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.priviren.xcloud.domain.UploadFile;

/**
 * The upload queue of each device (t_upload_file), kept so the queue and the finished list survive
 * a restart. Rows belong to the device whose key is dest_device_key; statuses and task types are
 * stored by their enum names, times in milliseconds.
 */
public class UploadFileListSqliteHelper extends TransferFileListSqliteHelper<UploadFile> {
	private static final Object lock = new Object();

	public UploadFileListSqliteHelper(Context context) {
		super(context, "t_upload_file", lock);
	}

	@Override
	protected void putFixedValues(ContentValues values, UploadFile uploadFile) {
		// A fixed column, so update never changes a task's local path.
		values.put("local_path", uploadFile.getUploadFileLocalPath());
	}

	@Override
	protected void putChangingValues(ContentValues values, UploadFile uploadFile) {
		values.put("remote_path", uploadFile.getUploadFileRemotePath());
		// Stored as 1 or 0; readFile treats only 1 as true.
		values.put("remove_if_failed", uploadFile.isRemoveIfFailed() ? 1 : 0);
	}

	@Override
	protected UploadFile readFile(Cursor cursor) {
		UploadFile uploadFile = new UploadFile(cursor.getString(cursor.getColumnIndex("local_path")));
		uploadFile.setUploadFileRemotePath(cursor.getString(cursor.getColumnIndex("remote_path")));
		uploadFile.setRemoveIfFailed(cursor.getInt(cursor.getColumnIndex("remove_if_failed")) == 1);
		return uploadFile;
	}
}
