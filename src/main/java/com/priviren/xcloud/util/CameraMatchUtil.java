/*
 * Finds images in a folder that have not yet been synced to the current user's sync device.
 * cameraMatchByPath looks up the device number, loads the MD5s already recorded for that device
 * from the local database, then walks the folder with matchFolder and returns the unsynced images
 * keyed by absolute path. Matching is by content MD5, not by name, so a renamed copy of a synced
 * photo is skipped. The walk can be cancelled by interrupting the calling thread.
 */
package com.priviren.xcloud.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.priviren.xcloud.database.LocalSqLiteHelper;
import com.priviren.xcloud.domain.FileSyncRecord;
import com.priviren.xcloud.type.FileType;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 相册同步的文件匹配：找出文件夹中还没有同步到当前同步设备的图片
 */
public class CameraMatchUtil {

	/**
	 * 匹配文件夹中的图片
	 *
	 * @param path         文件夹
	 * @param isMatchChild 是否包括子文件夹
	 * @return 键为文件路径的同步记录（还没有同步的图片）
	 */
	public static Map<String, FileSyncRecord> cameraMatchByPath(Context context, String path, boolean isMatchChild)
			throws InterruptedException {
		Map<String, FileSyncRecord> resultMap = new LinkedHashMap<String, FileSyncRecord>();
		if (context == null || TextUtils.isEmpty(path)) {
			return resultMap;
		}
		String deviceUniqueNum = DeviceKeyChangeUtil.getDeviceUniqueNum(context);
		// With no device number the set is empty, so every image in the folder counts as unsynced.
		Set<String> syncedMd5Set = getSyncedMd5Set(context, deviceUniqueNum);
		matchFolder(new File(path), path, isMatchChild, syncedMd5Set, resultMap);
		return resultMap;
	}

	private static void matchFolder(File folder, String watchedFolder, boolean isMatchChild, Set<String> syncedMd5Set,
			Map<String, FileSyncRecord> resultMap) throws InterruptedException {
		// listFiles gives null for a missing or unreadable folder, which ends this branch without
		// an error.
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// The flag is checked before every entry because hashing each image can take long;
			// isInterrupted does not clear the flag, so it is still set when the exception reaches
			// the caller.
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			if (file.isHidden()) {
				continue;
			}
			if (file.isDirectory()) {
				if (isMatchChild) {
					// Subfolders keep the top watchedFolder, so every record points at the folder
					// the caller asked for.
					matchFolder(file, watchedFolder, true, syncedMd5Set, resultMap);
				}
				continue;
			}
			if (FileType.getFileType(file.getName()) != FileType.IMAGE || file.length() == 0) {
				continue;
			}
			String md5 = MD5Util.getFileMD5String(file);
			// A null hash also skips the file. The set is not updated during the walk, so two
			// unsynced files with the same content are both returned.
			if (md5 == null || syncedMd5Set.contains(md5)) {
				continue;
			}
			FileSyncRecord fileSyncRecord = new FileSyncRecord();
			fileSyncRecord.setFilePath(file.getAbsolutePath());
			fileSyncRecord.setFileMD5(md5);
			fileSyncRecord.setFileType(FileType.IMAGE);
			fileSyncRecord.setWatchedFolder(watchedFolder);
			resultMap.put(file.getAbsolutePath(), fileSyncRecord);
		}
	}

	/**
	 * 已同步到该设备的文件的MD5
	 */
	private static Set<String> getSyncedMd5Set(Context context, String deviceUniqueNum) {
		Set<String> md5Set = new HashSet<String>();
		if (TextUtils.isEmpty(deviceUniqueNum)) {
			return md5Set;
		}
		// The database is opened directly by name and version. An exception while querying is
		// logged, and whatever MD5s were read so far are returned.
		LocalSqLiteHelper localSqLiteHelper = new LocalSqLiteHelper(context, "xcloud.db", null, 15);
		Cursor cursor = null;
		try {
			SQLiteDatabase db = localSqLiteHelper.getReadableDatabase();
			cursor = db.rawQuery("select file_md5 from t_file_sync_record where device_unique_num = ?",
					new String[]{deviceUniqueNum});
			while (cursor.moveToNext()) {
				String md5 = cursor.getString(0);
				if (md5 != null) {
					md5Set.add(md5);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			localSqLiteHelper.close();
		}
		return md5Set;
	}
}
