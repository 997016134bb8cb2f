/*
 * Loads thumbnails and screen-sized images off the main thread and keeps thumbnails in a two-level
 * memory cache keyed by file path. A byte-bounded LruCache holds strong references; entries it
 * evicts move to a soft-reference map, and a hit there is promoted back into the LRU. Decoding
 * runs on a two-thread pool that is recreated after a shutdown, and every result is delivered
 * through a main-looper Handler. Full-size images are not cached here; they are stored on the
 * LocalFile passed in.
 */
package com.priviren.xcloud.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.type.FileType;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地图片、视频缩略图的内存缓存与异步加载。
 * 缩略图先放在强引用的LRU缓存中，被挤出或 evictAllToSoft 时转为软引用；回调在主线程中执行。
 */
public class ImageCacheUtil {

	/**
	 * 缩略图的边长
	 */
	private static final int THUMBNAIL_SIZE = 200;

	/**
	 * 大图的最大边长（没有屏幕尺寸时）
	 */
	private static final int DEFAULT_REAL_SIZE = 1280;

	private static final int THREAD_COUNT = 2;

	private static ImageCacheUtil instance;

	/**
	 * The capacity is counted in bytes through sizeOf, not in number of entries.
	 */
	private final LruCache<String, Bitmap> hardCache;

	/**
	 * Guarded by synchronizing on the map itself, since LinkedHashMap is not thread-safe. Entries
	 * are removed only on a lookup that finds them cleared or recycled, and by clear.
	 */
	private final Map<String, SoftReference<Bitmap>> softCache = new LinkedHashMap<String, SoftReference<Bitmap>>();

	private ExecutorService executorService = Executors.newFixedThreadPool(THREAD_COUNT);

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 图片加载完成的回调，bitmap为null表示加载失败
	 */
	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap);
	}

	public static synchronized ImageCacheUtil getInstance() {
		if (instance == null) {
			instance = new ImageCacheUtil();
		}
		return instance;
	}

	private ImageCacheUtil() {
		// 使用可用内存的1/8作为强引用缓存
		int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		hardCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The pixel byte count: a 200×200 ARGB_8888 bitmap has 800-byte rows, so 800 × 200
				// = 160000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				// evicted is true for capacity trims and for evictAll, so those bitmaps go to soft
				// references. A value replaced by put or removed directly is not kept.
				if (evicted && oldValue != null) {
					synchronized (softCache) {
						softCache.put(key, new SoftReference<Bitmap>(oldValue));
					}
				}
			}
		};
	}

	/**
	 * 缓存中是否有可用的缩略图
	 */
	public boolean hasBitmapInCache(String path) {
		return loadBitmapFromCache(path) != null;
	}

	/**
	 * 从缓存中取缩略图，没有时为null
	 */
	public Bitmap loadBitmapFromCache(String path) {
		if (path == null) {
			return null;
		}
		Bitmap bitmap = hardCache.get(path);
		// A recycled bitmap is treated as a miss and falls through to the soft cache.
		if (bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		}
		synchronized (softCache) {
			SoftReference<Bitmap> reference = softCache.get(path);
			if (reference != null) {
				bitmap = reference.get();
				if (bitmap != null && !bitmap.isRecycled()) {
					// 重新放回强引用缓存
					softCache.remove(path);
					hardCache.put(path, bitmap);
					return bitmap;
				}
				softCache.remove(path);
			}
		}
		return null;
	}

	/**
	 * 加载缩略图（图片或视频，按文件后缀区分）。缓存中有时直接返回；否则返回null，异步加载后回调
	 *
	 * @param callback 可为null，此时只加载到缓存中
	 */
	public Bitmap loadBitmap(final String path, final ImageCallback callback) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		Bitmap bitmap = loadBitmapFromCache(path);
		if (bitmap != null) {
			return bitmap;
		}
		// Concurrent calls for the same uncached path are not merged; each one submits its own
		// decode.
		submit(new Runnable() {
			@Override
			public void run() {
				Bitmap thumbnail = null;
				try {
					// Video paths get a platform frame thumbnail; every other path is decoded
					// downsampled toward 200×200.
					if (FileType.getFileType(path) == FileType.VIDEO) {
						thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
					} else {
						thumbnail = decodeSampledBitmap(path, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
					}
				} catch (OutOfMemoryError e) {
					evictAllToSoft();
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (thumbnail != null) {
					// Failures are not cached, so a later call for the same path tries again.
					hardCache.put(path, thumbnail);
				}
				callBack(callback, thumbnail);
			}
		});
		return null;
	}

	/**
	 * 异步加载大图（按屏幕尺寸缩小），加载后存入 localFile 并回调
	 */
	public void loadRealBitmap(final LocalFile localFile, final ImageCallback callback) {
		// Invalid input still reports null through the main-thread callback, so callers always
		// hear back.
		if (localFile == null || localFile.getFile() == null) {
			callBack(callback, null);
			return;
		}
		submit(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					int maxSize = getRealMaxSize();
					bitmap = decodeSampledBitmap(localFile.getFile().getAbsolutePath(), maxSize, maxSize);
				} catch (OutOfMemoryError e) {
					evictAllToSoft();
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bitmap != null) {
					localFile.setRealBitmap(bitmap);
				}
				callBack(callback, bitmap);
			}
		});
	}

	/**
	 * 把强引用缓存中的图片全部转为软引用，内存不足时可被回收
	 */
	public void evictAllToSoft() {
		// evictAll passes every entry to entryRemoved with evicted set, so bitmaps move to the
		// soft map instead of being dropped.
		hardCache.evictAll();
	}

	/**
	 * 清空缓存
	 */
	public void clear() {
		hardCache.evictAll();
		synchronized (softCache) {
			softCache.clear();
		}
	}

	/**
	 * 取消还未执行的加载任务
	 */
	public synchronized void stopExecutorService() {
		if (!executorService.isShutdown()) {
			// shutdownNow interrupts running loads and discards queued ones. Discarded tasks never
			// invoke their callbacks. The next submit creates a new pool.
			executorService.shutdownNow();
		}
	}

	private synchronized void submit(Runnable runnable) {
		// Both methods are synchronized so that replacing the pool and submitting to it cannot
		// interleave with stopExecutorService.
		if (executorService.isShutdown() || executorService.isTerminated()) {
			executorService = Executors.newFixedThreadPool(THREAD_COUNT);
		}
		executorService.submit(runnable);
	}

	private void callBack(final ImageCallback callback, final Bitmap bitmap) {
		if (callback == null) {
			return;
		}
		// Posting to the main looper lets callers touch views. Exceptions thrown by the callback
		// are logged rather than allowed to crash the looper.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					callback.imageLoaded(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private int getRealMaxSize() {
		Context context = Global.getInstance().getApplicationContext();
		if (context != null) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Uses the longer screen side in both directions, so rotation does not matter; for
			// example, 1080×1920 gives 1920.
			int size = Math.max(metrics.widthPixels, metrics.heightPixels);
			if (size > 0) {
				return size;
			}
		}
		return DEFAULT_REAL_SIZE;
	}

	/**
	 * 按需要的尺寸缩小解码图片文件
	 */
	private static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		if (!new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		// An unreadable image leaves the sizes non-positive, so the sample stays 1 and the real
		// decode returns null.
		if (options.outWidth > 0 && options.outHeight > 0) {
			// The sample doubles while both halved sides still reach the target. For 4000×3000
			// with 200×200: at 16 the height would be 187, so it stops at 8, giving 500×375.
			while (options.outWidth / (inSampleSize * 2) >= reqWidth
					&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
				inSampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
