/*
 * Reads image, video and audio entries from the system MediaStore and keeps, for each media type,
 * an in-memory index of folders, files per folder and files per folder per month. A scan builds
 * fresh maps locally and swaps them into that type's MediaData under its lock, so readers see
 * either the old set or the new one, and the getters hand out copies. A counter of running scans
 * lets restoreData tell a lost index from one still being built, and listeners hear about each
 * finished scan only after the counter has dropped.
 */
package com.priviren.xcloud.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.LocalMediaFolder;
import com.priviren.xcloud.domain.LocalMonthMedia;
import com.priviren.xcloud.interfaces.OnScanFileListener;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.widget.service.ScanFileService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地媒体（图片、视频、音乐）扫描：从系统媒体库中读出文件，按目录和月份分组保存在内存中。
 * 扫描在 ScanFileService 中进行，扫描结束后通知 OnScanFileListener。
 */
public class ScanUtil {

	/**
	 * ScanFileService 的参数：扫描的文件类型 all/image/video/audio
	 */
	public static final String SCAN_FILE_TYPE_PARAM = "fileType";

	private static ScanUtil instance;

	/**
	 * 每种媒体的扫描结果
	 */
	private static final MediaData imageData = new MediaData();
	private static final MediaData videoData = new MediaData();
	private static final MediaData audioData = new MediaData();

	/**
	 * Listeners are notified from a snapshot copy, so they may unregister themselves inside the
	 * callback.
	 */
	private static final List<OnScanFileListener> onScanFileListenerList = new ArrayList<OnScanFileListener>();

	/**
	 * 正在进行的扫描数
	 */
	private static int scanningCount = 0;

	private ScanUtil() {
	}

	public static synchronized ScanUtil getInstance() {
		if (instance == null) {
			instance = new ScanUtil();
		}
		return instance;
	}

	public static void registerOnScanFileListener(OnScanFileListener onScanFileListener) {
		synchronized (onScanFileListenerList) {
			if (onScanFileListener != null && !onScanFileListenerList.contains(onScanFileListener)) {
				onScanFileListenerList.add(onScanFileListener);
			}
		}
	}

	public static void unregisterOnScanFileListener(OnScanFileListener onScanFileListener) {
		synchronized (onScanFileListenerList) {
			onScanFileListenerList.remove(onScanFileListener);
		}
	}

	/**
	 * 启动扫描服务
	 *
	 * @param fileType 扫描的文件类型，为null时扫描全部
	 */
	public static void openScanFileService(Context context, FileType fileType) {
		// Null and any type other than image, video or audio fall back to "all".
		String type = "all";
		if (fileType != null) {
			switch (fileType) {
			case IMAGE:
				type = "image";
				break;
			case VIDEO:
				type = "video";
				break;
			case AUDIO:
				type = "audio";
				break;
			default:
				break;
			}
		}
		Intent intent = new Intent(context, ScanFileService.class);
		intent.putExtra(SCAN_FILE_TYPE_PARAM, type);
		context.startService(intent);
	}

	/**
	 * 内存中的扫描结果已不存在（如程序被系统回收后重启）且没有在扫描时返回true，调用者需重新扫描全部文件
	 */
	public static boolean restoreData() {
		synchronized (ScanUtil.class) {
			// An index that is still being built counts as present, so callers do not start a
			// second full scan over a running one.
			if (scanningCount > 0) {
				return false;
			}
		}
		// One missing type means the whole index must be rebuilt; folderList stays null until that
		// type's first scan completes.
		return imageData.folderList == null || videoData.folderList == null || audioData.folderList == null;
	}

	/**
	 * 系统媒体库中该类型的文件数与上次扫描时是否不同
	 */
	public static boolean fileCountHasChange(Context context, FileType fileType) {
		MediaData mediaData = getMediaData(fileType);
		Uri uri = getMediaUri(fileType);
		if (mediaData == null || uri == null) {
			return false;
		}
		// If the query fails, count stays -1, which equals the initial fileCount of an unscanned
		// type, so a failure before any scan reports no change and a failure after a scan reports
		// one. Example: 120 images now against 118 recorded gives true.
		int count = -1;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count != mediaData.fileCount;
	}

	public static void scanAllLocalMedia(Context context) {
		// The counter is raised for the whole batch and lowered before listeners run, so a
		// listener that calls restoreData already sees the scan as finished.
		beginScan();
		try {
			scan(context, FileType.IMAGE);
			scan(context, FileType.VIDEO);
			scan(context, FileType.AUDIO);
		} finally {
			endScan();
		}
		notifyScanFinished(true, null);
	}

	public static void scanLocalImage(Context context) {
		scanOne(context, FileType.IMAGE);
	}

	public static void scanLocalVideo(Context context) {
		scanOne(context, FileType.VIDEO);
	}

	public static void scanLocalAudio(Context context) {
		scanOne(context, FileType.AUDIO);
	}

	/**
	 * 图片目录
	 */
	public static List<LocalMediaFolder> getAlbumsFolderList() {
		return copyList(imageData.folderList);
	}

	/**
	 * 可作为同步来源的图片目录
	 */
	public static List<LocalMediaFolder> getPhotoSrcFolderList() {
		return copyList(imageData.folderList);
	}

	public static List<LocalMediaFolder> getVideosFolderList() {
		return copyList(videoData.folderList);
	}

	public static List<LocalMediaFolder> getAudiosFolderList() {
		return copyList(audioData.folderList);
	}

	public static List<LocalFile> getLocalImageListByFolder(String folderPath) {
		return getFileListByFolder(imageData, folderPath);
	}

	public static List<LocalFile> getLocalVideoListByFolder(String folderPath) {
		return getFileListByFolder(videoData, folderPath);
	}

	public static List<LocalFile> getLocalAudioListByFolder(String folderPath) {
		return getFileListByFolder(audioData, folderPath);
	}

	/**
	 * 目录下的图片按月分组，键为月份（yyyy/MM）
	 */
	public static Map<String, LocalMonthMedia> getLocalMonthAlbumMapByFolder(String folderPath) {
		return getMonthMapByFolder(imageData, folderPath);
	}

	public static Map<String, LocalMonthMedia> getLocalMonthVideoMapByFolder(String folderPath) {
		return getMonthMapByFolder(videoData, folderPath);
	}

	private static void scanOne(Context context, FileType fileType) {
		beginScan();
		try {
			scan(context, fileType);
		} finally {
			endScan();
		}
		notifyScanFinished(false, fileType);
	}

	/**
	 * Both counter updates synchronize on ScanUtil.class, the same monitor restoreData uses to
	 * read the count.
	 */
	private static synchronized void beginScan() {
		scanningCount++;
	}

	private static synchronized void endScan() {
		scanningCount--;
	}

	private static void notifyScanFinished(boolean isAllScan, FileType fileType) {
		List<OnScanFileListener> listeners;
		synchronized (onScanFileListenerList) {
			listeners = new ArrayList<OnScanFileListener>(onScanFileListenerList);
		}
		for (OnScanFileListener listener : listeners) {
			try {
				listener.onScanFileFinished(isAllScan, fileType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 从系统媒体库中读出该类型的全部文件（新的在前），按目录和月份分组
	 */
	private static void scan(Context context, FileType fileType) {
		MediaData mediaData = getMediaData(fileType);
		Uri uri = getMediaUri(fileType);
		// Only images and videos are queried for DATE_TAKEN, so for audio the column index 2 is
		// never read.
		boolean hasDateTaken = fileType != FileType.AUDIO;
		String[] projection = hasDateTaken
				? new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.Images.ImageColumns.DATE_TAKEN}
				: new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED};

		// Insertion order is kept: because rows arrive newest first, folders are listed by their
		// newest file and each folder's files run from newest to oldest.
		Map<String, List<LocalFile>> fileMap = new LinkedHashMap<String, List<LocalFile>>();
		Map<String, Map<String, LocalMonthMedia>> monthMap = new HashMap<String, Map<String, LocalMonthMedia>>();
		int fileCount = 0;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, null, null,
					MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
			if (cursor != null) {
				// This counts every row, including the ones skipped below, so it stays comparable
				// with the plain row count in fileCountHasChange.
				fileCount = cursor.getCount();
				while (cursor.moveToNext()) {
					String path = cursor.getString(0);
					if (TextUtils.isEmpty(path)) {
						continue;
					}
					File file = new File(path);
					// Rows whose file is gone from disk, or that have no parent folder, are left
					// out of the index.
					if (!file.exists() || file.getParent() == null) {
						continue;
					}
					// DATE_MODIFIED is in seconds and DATE_TAKEN in milliseconds: a DATE_MODIFIED
					// of 1,500 becomes 1,500,000 ms, and a positive DATE_TAKEN replaces it; if
					// both are 0, the file's own modification time is used.
					long time = cursor.getLong(1) * 1000;
					if (hasDateTaken && cursor.getLong(2) > 0) {
						time = cursor.getLong(2);
					}
					if (time <= 0) {
						time = file.lastModified();
					}
					String folderPath = file.getParent();
					LocalFile localFile = LocalFile.getLocalFile(file);

					List<LocalFile> folderFiles = fileMap.get(folderPath);
					if (folderFiles == null) {
						folderFiles = new ArrayList<LocalFile>();
						fileMap.put(folderPath, folderFiles);
					}
					folderFiles.add(localFile);

					Map<String, LocalMonthMedia> folderMonths = monthMap.get(folderPath);
					if (folderMonths == null) {
						folderMonths = new LinkedHashMap<String, LocalMonthMedia>();
						monthMap.put(folderPath, folderMonths);
					}
					// This object is built to compute the month key from the date; it is stored
					// only when the month is new for this folder, and then holds all of that
					// month's files.
					LocalMonthMedia monthMedia = new LocalMonthMedia();
					monthMedia.setCreateDate(new Date(time));
					String month = monthMedia.getMonth();
					LocalMonthMedia existMonthMedia = folderMonths.get(month);
					if (existMonthMedia == null) {
						monthMedia.setLocalFileList(new ArrayList<LocalFile>());
						folderMonths.put(month, monthMedia);
						existMonthMedia = monthMedia;
					}
					existMonthMedia.getLocalFileList().add(localFile);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// 目录的封面为目录中最新的文件
		List<LocalMediaFolder> folderList = new ArrayList<LocalMediaFolder>();
		// Every list in fileMap received its first file when it was created, so get(0) always
		// exists and, given the query order, is the newest file, which becomes the cover.
		for (Map.Entry<String, List<LocalFile>> entry : fileMap.entrySet()) {
			List<LocalFile> files = entry.getValue();
			folderList.add(new LocalMediaFolder(new File(entry.getKey()), files.size(),
					files.get(0).getFile().getAbsolutePath()));
		}
		// The maps are built outside the lock and only the reference swap happens inside it, so
		// readers holding the lock wait only for these assignments.
		synchronized (mediaData) {
			mediaData.folderList = folderList;
			mediaData.fileMap = fileMap;
			mediaData.monthMap = monthMap;
			mediaData.fileCount = fileCount;
		}
	}

	private static MediaData getMediaData(FileType fileType) {
		if (fileType == null) {
			return null;
		}
		switch (fileType) {
		case IMAGE:
			return imageData;
		case VIDEO:
			return videoData;
		case AUDIO:
			return audioData;
		default:
			// Types other than image, video and audio have no index; fileCountHasChange treats
			// that as no change.
			return null;
		}
	}

	private static Uri getMediaUri(FileType fileType) {
		if (fileType == null) {
			return null;
		}
		switch (fileType) {
		case IMAGE:
			return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		case VIDEO:
			return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		case AUDIO:
			return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		default:
			return null;
		}
	}

	private static List<LocalMediaFolder> copyList(List<LocalMediaFolder> list) {
		// A null list means the type was never scanned; the copy is shallow, so the
		// LocalMediaFolder objects are shared.
		return list == null ? null : new ArrayList<LocalMediaFolder>(list);
	}

	private static List<LocalFile> getFileListByFolder(MediaData mediaData, String folderPath) {
		synchronized (mediaData) {
			// Null means the type has not been scanned yet, while a folder absent from the index
			// gives an empty list; the returned lists and maps are copies the caller may change.
			if (mediaData.fileMap == null || folderPath == null) {
				return null;
			}
			List<LocalFile> files = mediaData.fileMap.get(trimFolderPath(folderPath));
			return files == null ? new ArrayList<LocalFile>() : new ArrayList<LocalFile>(files);
		}
	}

	private static Map<String, LocalMonthMedia> getMonthMapByFolder(MediaData mediaData, String folderPath) {
		synchronized (mediaData) {
			if (mediaData.monthMap == null || folderPath == null) {
				return null;
			}
			Map<String, LocalMonthMedia> months = mediaData.monthMap.get(trimFolderPath(folderPath));
			return months == null ? new LinkedHashMap<String, LocalMonthMedia>() : new LinkedHashMap<String, LocalMonthMedia>(months);
		}
	}

	/**
	 * 目录路径不带结尾的分隔符，与 File.getParent() 一致
	 */
	private static String trimFolderPath(String folderPath) {
		// "/sdcard/DCIM/" becomes "/sdcard/DCIM" to match keys taken from File.getParent(); the
		// length check keeps the root "/" intact.
		while (folderPath.length() > 1 && folderPath.endsWith(File.separator)) {
			folderPath = folderPath.substring(0, folderPath.length() - 1);
		}
		return folderPath;
	}

	/**
	 * 一种媒体的扫描结果
	 */
	private static class MediaData {
		List<LocalMediaFolder> folderList;
		Map<String, List<LocalFile>> fileMap;
		Map<String, Map<String, LocalMonthMedia>> monthMap;
		/**
		 * -1 marks a type that was never scanned, since a query count is never negative.
		 */
		int fileCount = -1;
	}
}
