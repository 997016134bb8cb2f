/*
 * Stores and reads the local folders chosen for backup in t_sync_directory, with one row per user
 * and folder. All instances share one static lock for writes, while reads take no lock. Every
 * method catches and prints database errors, so callers get -1, no effect or an empty list instead
 * of an exception.
 */
package com.priviren.xcloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.priviren.xcloud.domain.SyncDirectory;

import java.util.ArrayList;
import java.util.List;

/**
 * The local folders a user backs up (t_sync_directory), one row per folder.
 */
public class SyncDirectorySqLiteHelper extends BaseSqliteHelper {
	/**
	 * Static, so helpers created from different contexts still take turns on writes.
	 */
	private static final Object lock = new Object();


	public SyncDirectorySqLiteHelper(Context context) {
		super(context);
	}

	/**
	 * @return 新记录的id，失败返回-1
	 */
	public long save(SyncDirectory syncDirectory) {
		// Stays -1 when the object is null or insert throws; SQLiteDatabase.insert also returns -1
		// on its own failure.
		long id = -1;
		if (syncDirectory != null) {
			synchronized (lock) {
				ContentValues values = new ContentValues();
				values.put("user_id", syncDirectory.getUserId());
				values.put("sync_directory", syncDirectory.getSyncDirectory());
				try {
					id = sqLiteDatabase.insert("t_sync_directory", null, values);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return id;
	}

	/**
	 * 删除该用户的所有同步目录
	 */
	public void deleteSyncDirectoryByUserId(long userId) {
		synchronized (lock) {
			try {
				// Removes all of the user's folders in one statement; a user with no rows is not
				// an error.
				sqLiteDatabase.delete("t_sync_directory", "user_id = ?", new String[] { String.valueOf(userId) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return 该用户的同步目录，按保存顺序；没有时为空列表
	 */
	public List<SyncDirectory> selectSyncDirectoryByUserID(long userId) {
		List<SyncDirectory> list = new ArrayList<SyncDirectory>();
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.rawQuery("select sync_directory from t_sync_directory where user_id = ? order by id",
					new String[] { String.valueOf(userId) });
			while (cursor.moveToNext()) {
				SyncDirectory syncDirectory = new SyncDirectory();
				// The user id comes from the argument rather than the row, since the where clause
				// already fixes it.
				syncDirectory.setUserId(userId);
				syncDirectory.setSyncDirectory(cursor.getString(0));
				list.add(syncDirectory);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even when rawQuery throws, in which case cursor is still null.
			closeCursor(cursor);
		}
		return list;
	}
}
