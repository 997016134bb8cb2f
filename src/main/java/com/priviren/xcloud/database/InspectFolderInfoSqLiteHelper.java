/*
 * Stores watched folders with the time each was last checked, in the t_inspect_folder_info table
 * of xcloud.db. One writable database is opened in the constructor and used by every method until
 * close. Rows are read positionally: column 0 is the id, 1 the folder path, 2 the time as text.
 * Times are written and parsed with one "yyyy-MM-dd HH:mm:ss" format, so milliseconds are lost on
 * a round trip.
 */
package com.priviren.xcloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.priviren.xcloud.domain.InspectFolderInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class InspectFolderInfoSqLiteHelper {
	private LocalSqLiteHelper localSqLiteHelper;
	private SQLiteDatabase sqLiteDatabase;
    private SimpleDateFormat sDateFormat;
	
	/**
	 * Opens the database at once; schema version 5 is passed to LocalSqLiteHelper, which handles
	 * create and upgrade.
	 */
	public InspectFolderInfoSqLiteHelper(Context context)
	{
		localSqLiteHelper = new LocalSqLiteHelper(context, "xcloud.db", null, 5);
		sqLiteDatabase = localSqLiteHelper.getWritableDatabase();
        sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	public void close()
	{
		localSqLiteHelper.close();
		sqLiteDatabase.close();
	}
	
	public long saveOrUpdateInspectFolderInfo(InspectFolderInfo inspectFolderInfo) {
    	// Returns -1 without writing when the path is empty or the time is missing.
    	if (inspectFolderInfo == null || TextUtils.isEmpty(inspectFolderInfo.getFolderPath()) || inspectFolderInfo.getLatestTime() == null) {
			return -1;
		}
		
		// An id of 0 or below is treated as a new row, so such an object is always inserted.
		if (hasInspectFolderInfo(inspectFolderInfo.getId())) {
			return updateInspectFolderInfoById(inspectFolderInfo);
		}
		
		ContentValues values = new ContentValues();
		values.put("folder_path", inspectFolderInfo.getFolderPath());
        String latestTimeStr = sDateFormat.format(inspectFolderInfo.getLatestTime());
		values.put("latest_time", latestTimeStr);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure.
        long id = sqLiteDatabase.insert("t_inspect_folder_info", null, values);
        return id;
    }
	
	private boolean hasInspectFolderInfo(long id) {
		// Non-positive ids are never stored, so the query is skipped for them.
		if (id <= 0) {
			return false;
		}
		
		String sql = "select count(*) from t_inspect_folder_info where id=" + id;
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        if (count > 0) {
        	return true;
        } else {
        	return false;
        }
    }

	/**
	 * Returns the object's id when a row changed, otherwise 0.
	 */
	private long updateInspectFolderInfoById(InspectFolderInfo inspectFolderInfo) {
		if (inspectFolderInfo == null) {
			return -1;
		}
		
		ContentValues values = new ContentValues();
		values.put("folder_path", inspectFolderInfo.getFolderPath());
        // Assumes a non-null time; only saveOrUpdateInspectFolderInfo calls this, after checking
        // it.
        String latestTimeStr = sDateFormat.format(inspectFolderInfo.getLatestTime());
		values.put("latest_time", latestTimeStr);
        int count = sqLiteDatabase.update("t_inspect_folder_info", values, "id= ? ", new String[] {String.valueOf(inspectFolderInfo.getId())});
        if (count > 0) {
			return inspectFolderInfo.getId();
		} else {
			return count;
		}
	}

	public InspectFolderInfo getInspectFolderInfoByPath(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return null;
		}

		InspectFolderInfo inspectFolderInfo = null;
		String sql = "select * from t_inspect_folder_info where  folder_path = ?";
		Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[] { filePath });
		// Only the first matching row is read; a row with a null path yields null.
		if (cursor.moveToFirst()) {
				if (cursor.getString(1) != null) {
					inspectFolderInfo = new InspectFolderInfo();
					inspectFolderInfo.setId(cursor.getLong(0));
					inspectFolderInfo.setFolderPath(cursor.getString(1));
					String date = cursor.getString(2);
					try {
						// On a parse failure the object is still returned, with its latest time
						// left unset.
						inspectFolderInfo.setLatestTime(sDateFormat.parse(date));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
		}
		cursor.close();
		return inspectFolderInfo;
	}

	public boolean deleteInspectFolderInfoByPath(String folderPath) {
		boolean isDeleteSuccess = false;
		if (!TextUtils.isEmpty(folderPath)) {
			int deleteRowCount = sqLiteDatabase.delete("t_inspect_folder_info", "folder_path = ?", new String[] { folderPath });
			if (deleteRowCount > 0) {
				isDeleteSuccess = true;
			}
		}
		return isDeleteSuccess;
	}
	

	public List<InspectFolderInfo> getAllInspectFolderInfos() {
		List<InspectFolderInfo> folderInfoList = new ArrayList<InspectFolderInfo>();
		InspectFolderInfo inspectFolderInfo = null;

		String sql = "select * from t_inspect_folder_info order by id";
		Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
		cursor.moveToFirst();
		// Reading stops at the first row whose path is null, so later rows are not returned even
		// if valid.
		while ((!cursor.isAfterLast()) && (cursor.getString(1) != null)) {
			inspectFolderInfo = new InspectFolderInfo();
			inspectFolderInfo.setId(cursor.getLong(0));
			inspectFolderInfo.setFolderPath(cursor.getString(1));
			String date = cursor.getString(2);
			try {
				inspectFolderInfo.setLatestTime(sDateFormat.parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			folderInfoList.add(inspectFolderInfo);
			cursor.moveToNext();
		}
		cursor.close();
		return folderInfoList;
	}

	public long getCount() {
		String sql = "select count(*) from t_inspect_folder_info";
		Cursor cursor = null;
		long count = 0;
		try {
			cursor = sqLiteDatabase.rawQuery(sql, null);
			cursor.moveToFirst();
			// Stays 0 when the query fails, since the exception is only logged.
			count = cursor.getLong(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return count;
	}

	public boolean clearAll() {
		String sql = "delete from t_inspect_folder_info";
		Cursor cursor = null;
		Boolean isClear = false;

		try {
			sqLiteDatabase.execSQL(sql);
			
			cursor = sqLiteDatabase.query("t_inspect_folder_info", null, null, null, null, null, null);
			// moveToFirst is true when any row survived the delete.
			isClear = cursor.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		// True means the table was found empty after the delete; a failing delete also leaves
		// isClear false.
		return !isClear;
	}
}
