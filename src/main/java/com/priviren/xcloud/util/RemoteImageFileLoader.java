/*
 * Fetches a remote picture for display through one shared loader, where each request stops the
 * previous worker thread and starts a new one. The worker uses a complete cached copy if there is
 * one; otherwise it streams the file block by block into a temporary file, renames that into the
 * cache and reports progress to the listener. If the download fails, it fetches a small thumbnail
 * instead. Stopping is cooperative, through a flag the worker checks between blocks.
 */
package com.priviren.xcloud.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.ImageFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 加载设备上的图片：把原图下载到本地缓存；下载失败时改取缩略图。
 * 同一时间只加载一张图片，新的加载会停止之前的加载。回调在加载线程中执行。
 */
public class RemoteImageFileLoader {

	/**
	 * 每次下载的数据块大小
	 */
	private static final int BLOCK_SIZE = 64 * 1024;

	private static RemoteImageFileLoader instance;

	/**
	 * Only the newest worker is referenced; a stopped worker may still finish the block in
	 * progress before it notices the flag.
	 */
	private LoadThread loadThread;

	/**
	 * 图片加载结果的回调
	 */
	public interface RemoteImageCallBack {
		/**
		 * 缩略图已加载，失败时为null
		 */
		public void imageThumbnailsLoaded(Bitmap imageBitmap);

		/**
		 * 原图已下载到本地
		 *
		 * @param loadUrl       设备上的路径
		 * @param localFilePath 本地文件
		 */
		public void downloadImageLoaded(String loadUrl, String localFilePath);
	}

	/**
	 * 原图下载的进度
	 */
	public interface OnRemoteImageLoadListener {
		public void onLoadStart(String loadUrl, File localSaveFile, long fileSize);

		public void onLoadingFile(String loadUrl, long fileSize, long downloadedSize);

		public void onLoadStop(String loadUrl, File localSaveFile, long downloadedSize);

		public void onLoadFinish(String loadUrl, File localPath);

		public void onLoadError(String loadUrl);
	}

	public static synchronized RemoteImageFileLoader getInstance() {
		if (instance == null) {
			instance = new RemoteImageFileLoader();
		}
		return instance;
	}

	private RemoteImageFileLoader() {
	}

	/**
	 * 加载设备上的图片
	 *
	 * @param width  缩略图宽度
	 * @param height 缩略图高度
	 */
	public synchronized void loadRemoteImageFile(ImageFile imageFile, int width, int height,
			RemoteImageCallBack callBack, OnRemoteImageLoadListener listener) {
		if (imageFile == null || imageFile.getFileRemotePath() == null) {
			return;
		}
		// Stopping first means only the newest request's worker delivers results, while the
		// previous one winds down on its own.
		stopDownloadTask();
		loadThread = new LoadThread(imageFile, width, height, callBack, listener);
		loadThread.start();
	}

	/**
	 * 停止当前的加载
	 */
	public synchronized void stopDownloadTask() {
		if (loadThread != null) {
			// Only a flag is set and the thread is not interrupted, so a block download already
			// under way runs to its end.
			loadThread.isStop = true;
			loadThread = null;
		}
	}

	/**
	 * 原图在本地缓存中的文件
	 */
	private static File getCacheFile(ImageFile imageFile) {
		String remotePath = imageFile.getFileRemotePath();
		String name = imageFile.getFileName();
		if (name == null) {
			name = FileUtil.getFileName(remotePath);
		}
		String dir = FileUtil.getSDCardPath() + FileConstant.FILE_CACHE_ALBUM_PATH;
		// Prefixing the MD5 of the remote path keeps files with the same name from different
		// folders apart in the single cache directory.
		return new File(dir, MD5Util.getMD5String(remotePath) + "_" + name);
	}

	private static class LoadThread extends Thread {

		private final ImageFile imageFile;
		private final int width;
		private final int height;
		private final RemoteImageCallBack callBack;
		private final OnRemoteImageLoadListener listener;
		private volatile boolean isStop = false;

		LoadThread(ImageFile imageFile, int width, int height, RemoteImageCallBack callBack,
				OnRemoteImageLoadListener listener) {
			this.imageFile = imageFile;
			this.width = width;
			this.height = height;
			this.callBack = callBack;
			this.listener = listener;
		}

		@Override
		public void run() {
			String remotePath = imageFile.getFileRemotePath();
			File cacheFile = getCacheFile(imageFile);
			// 已下载过的原图直接使用
			if (cacheFile.exists() && cacheFile.length() > 0
					&& (imageFile.getFileSize() <= 0 || cacheFile.length() == imageFile.getFileSize())) {
				if (callBack != null) {
					callBack.downloadImageLoaded(remotePath, cacheFile.getAbsolutePath());
				}
				return;
			}

			// The gallery takes either callback as the end of the load, so only one is made: the
			// picture, or when it cannot be fetched its thumbnail (null when there is none).
			if (downloadFile(remotePath, cacheFile)) {
				if (!isStop && callBack != null) {
					callBack.downloadImageLoaded(remotePath, cacheFile.getAbsolutePath());
				}
			} else if (!isStop) {
				loadThumbnail(remotePath, cacheFile);
			}
		}

		private void loadThumbnail(String remotePath, File cacheFile) {
			Bitmap bitmap = null;
			File thumbnailFile = new File(cacheFile.getParentFile(), cacheFile.getName() + ".thumb");
			// Unset sizes default to 200 by 200.
			int thumbWidth = width > 0 ? width : 200;
			int thumbHeight = height > 0 ? height : 200;
			if (ConnectionUtil.downloadThumbnail(remotePath, thumbnailFile.getAbsolutePath(), thumbWidth, thumbHeight, null)) {
				bitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
			}
			// Only the decoded bitmap is used, so the thumbnail file is removed whether or not
			// decoding worked.
			thumbnailFile.delete();
			if (!isStop && callBack != null) {
				callBack.imageThumbnailsLoaded(bitmap);
			}
		}

		/**
		 * 把原图下载到缓存文件
		 */
		private boolean downloadFile(String remotePath, File cacheFile) {
			File parent = cacheFile.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			File tempFile = new File(cacheFile.getAbsolutePath() + ".temp");
			// Clears any partial file left behind by a stopped or failed earlier load of the same
			// image.
			tempFile.delete();
			long fileSize = ConnectionUtil.askDownload(remotePath, tempFile.getAbsolutePath(), 0);
			// A negative size from askDownload is treated as a refusal, before any file is opened.
			if (fileSize < 0) {
				if (listener != null) {
					listener.onLoadError(remotePath);
				}
				return false;
			}
			if (listener != null) {
				listener.onLoadStart(remotePath, tempFile, fileSize);
			}
			long downloadedSize = 0;
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(tempFile);
				while (true) {
					if (isStop) {
						if (listener != null) {
							listener.onLoadStop(remotePath, tempFile, downloadedSize);
						}
						return false;
					}
					byte[] data = ConnectionUtil.download(remotePath, BLOCK_SIZE);
					if (data == null) {
						// In this loop, null from download means failure and an empty array means
						// the end of the file.
						throw new IOException("download failed: " + remotePath);
					}
					if (data.length == 0) {
						break;
					}
					fos.write(data);
					downloadedSize += data.length;
					if (listener != null) {
						listener.onLoadingFile(remotePath, fileSize, downloadedSize);
					}
				}
				// The stream is closed before the rename so all data is in the temporary file
				// first; a download cut short therefore never appears under the cache name, which
				// is the name the cache check relies on.
				fos.close();
				fos = null;
				// Deleting first means the rename does not depend on whether the platform replaces
				// an existing target.
				cacheFile.delete();
				if (!tempFile.renameTo(cacheFile)) {
					throw new IOException("rename failed: " + cacheFile);
				}
				if (listener != null) {
					listener.onLoadFinish(remotePath, cacheFile);
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				tempFile.delete();
				if (listener != null) {
					listener.onLoadError(remotePath);
				}
				return false;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
