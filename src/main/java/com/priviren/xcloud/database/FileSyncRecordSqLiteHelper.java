/*
 * Inserts one row into t_file_sync_record for each uploaded file and stamps it with the current
 * time as text; the insert runs under a static lock shared by all instances.
 */
package com.priviren.xcloud.database;

import android.content.ContentValues;
import android.content.Context;

import com.priviren.xcloud.domain.FileSyncRecord;

import java.text.SimpleDateFormat;

/**
 * Files that auto backup has uploaded (t_file_sync_record): path, MD5, file type, the watched
 * folder it was found in and the key of the device it went to.
 */
public class FileSyncRecordSqLiteHelper extends BaseSqliteHelper {
	private static final Object lock = new Object();

	/**
	 * Formats create_time as local-time text; only save uses it, and only inside the lock.
	 */
	private SimpleDateFormat sDateFormat;

	public FileSyncRecordSqLiteHelper(Context context) {
		super(context);
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 保存文件同步记录
	 * @return 新记录的id，失败返回-1
	 */
	public long save(FileSyncRecord fileSyncRecord) {
		// Stays -1 for a null record, for a thrown exception, or when insert itself reports
		// failure with -1.
		long id = -1;
		if (fileSyncRecord != null) {
			synchronized (lock) {
				ContentValues values = new ContentValues();
				values.put("file_path", fileSyncRecord.getFilePath());
				values.put("file_md5", fileSyncRecord.getFileMD5());
				// The enum is stored by its name.
				if (fileSyncRecord.getFileType() != null) {
					values.put("file_type", fileSyncRecord.getFileType().name());
				}
				values.put("watched_folder", fileSyncRecord.getWatchedFolder());
				values.put("device_unique_num", fileSyncRecord.getDeviceUniqueNum());
				// format accepts the millisecond count as a Number and writes it in the pattern
				// above.
				values.put("create_time", sDateFormat.format(System.currentTimeMillis()));
				try {
					id = sqLiteDatabase.insert("t_file_sync_record", null, values);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return id;
	}
}
