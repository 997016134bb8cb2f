/*
 * Deletes image-cache records older than a given number of days, together with the cached files
 * they name, under a static lock shared by all instances.
 */
package com.priviren.xcloud.database;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

/**
 * Records of cached images (t_image_cache): the image's path, the local file that holds it and
 * the time it was cached (milliseconds).
 */
public class ImageCacheSqliteHelper extends BaseSqliteHelper {
	private static final Object lock = new Object();


	public ImageCacheSqliteHelper(Context context) {
		super(context);
	}

	/**
	 * 清理day天以前缓存的图片：删除缓存文件及其记录
	 * @param day 保留的天数
	 * @return true-清理成功（没有过期的记录时也返回true）；出错时返回false
	 */
	public boolean deleteByDay(int day) {
		synchronized (lock) {
			boolean result = false;
			// The cutoff is in milliseconds. The 24L makes the product long, so day = 30 gives
			// 2,592,000,000 ms instead of overflowing int.
			String deadline = String.valueOf(System.currentTimeMillis() - day * 24L * 3600 * 1000);
			Cursor cursor = null;
			try {
				cursor = sqLiteDatabase.rawQuery("select local_abs_path from t_image_cache where create_time < ?",
						new String[] { deadline });
				// Files go first, while their paths are still in the table. A null path or a
				// non-file entry is skipped, and a failed delete is not checked.
				while (cursor.moveToNext()) {
					String path = cursor.getString(0);
					if (path != null) {
						File file = new File(path);
						if (file.isFile()) {
							file.delete();
						}
					}
				}
				// Reuses the query's deadline string, so the rows removed match the ones whose
				// files were just handled.
				sqLiteDatabase.delete("t_image_cache", "create_time < ?", new String[] { deadline });
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeCursor(cursor);
			}
			return result;
		}
	}
}
