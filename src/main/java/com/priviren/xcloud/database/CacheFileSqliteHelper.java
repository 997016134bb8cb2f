/*
 * Saves, looks up and removes thumbnail cache records in t_cache_file through the handle opened by
 * BaseSqliteHelper. Writes are serialized on one class-wide lock, and reads take no lock.
 */
package com.priviren.xcloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.priviren.xcloud.domain.CacheFile;

import java.text.SimpleDateFormat;

/**
 * Records of the thumbnails cached on the SD card (t_cache_file): the cache key (url + width +
 * height, see AsyncThumbnailLoader) and the absolute path of the local file.
 */
public class CacheFileSqliteHelper extends BaseSqliteHelper {
	/**
	 * Static, so the writes of every instance exclude each other; get takes no lock.
	 */
	private static final Object lock = new Object();

	private SimpleDateFormat sDateFormat;

	/**
	 * If the database cannot be opened, every call below returns its default (null or nothing).
	 */
	public CacheFileSqliteHelper(Context context) {
		super(context);
		// create_time is stored as text in this pattern, and nothing in this class reads it back.
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 保存缓存文件记录，已有同一key的记录时被替换
	 */
	public void save(CacheFile cacheFile) {
		// A null record or an empty key is ignored without touching the database.
		if (cacheFile == null || TextUtils.isEmpty(cacheFile.getKey())) {
			return;
		}
		synchronized (lock) {
			ContentValues values = new ContentValues();
			values.put("cache_key", cacheFile.getKey());
			values.put("local_abs_path", cacheFile.getLocalAbsPath());
			values.put("create_time", sDateFormat.format(System.currentTimeMillis()));
			try {
				// With CONFLICT_REPLACE, a row that breaks a unique or primary-key constraint is
				// deleted before this one is inserted. create_time then becomes the time of the
				// latest save.
				sqLiteDatabase.insertWithOnConflict("t_cache_file", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return 缓存文件记录，没有时返回null
	 */
	public CacheFile get(String key) {
		CacheFile cacheFile = null;
		if (TextUtils.isEmpty(key)) {
			return cacheFile;
		}
		Cursor cursor = null;
		try {
			// Reads only local_abs_path, so the returned record holds just the key and that path.
			cursor = sqLiteDatabase.rawQuery("select local_abs_path from t_cache_file where cache_key = ?",
					new String[] { key });
			if (cursor.moveToFirst()) {
				cacheFile = new CacheFile(key);
				cacheFile.setLocalAbsPath(cursor.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		return cacheFile;
	}

	public void delete(String key) {
		synchronized (lock) {
			try {
				// String.valueOf makes a null key the text "null", so delete(null) removes only a
				// row stored under that literal key.
				sqLiteDatabase.delete("t_cache_file", "cache_key = ?", new String[] { String.valueOf(key) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes every record; the files themselves are deleted by the caller.
	 */
	public void deleteAll() {
		synchronized (lock) {
			try {
				sqLiteDatabase.delete("t_cache_file", null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
