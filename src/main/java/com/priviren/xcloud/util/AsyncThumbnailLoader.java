/*
 * Loads thumbnail drawables for a URL and size, returning a memory-cached copy at once or fetching
 * one on a single worker thread and handing it to a callback. Each request is identified by the
 * key imageUrl + width + height, and that key indexes the soft-reference memory map, the SQLite
 * cache-file table and the saved file record. A miss first checks the table for a saved file, then
 * falls back to loadImageFromUrl (a plain HTTP GET or the ConnectionUtil thumbnail download),
 * applies the requested ImageHandleType, caches the result and posts the callback through Global's
 * handler. stopLoadingTask shuts the pool down, and the next load creates a fresh one.
 */
package com.priviren.xcloud.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.database.CacheFileSqliteHelper;
import com.priviren.xcloud.domain.CacheFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 此单例类的职责： 1.管理图片缓存 , 不造成OOM 2.异步加载图片 , 加载后回调接口 允许使图片按照特定效果显示 , 比如：正常显示 , 灰白色图 ,
 * ...
 */
public class AsyncThumbnailLoader
{
  /**
   * One worker thread, so queued loads run one at a time in submission order.
   */
  private static final int THREAD_COUNT = 1;

  /**
   * Default thumbnail size for the overloads without width and height; it is also part of the
   * cache key, so "a.jpg" becomes "a.jpg100100".
   */
  private static final int WIDTH = 100;

  private static final int HEIGHT = 100;

  /**
   * 利用缓存机制，防止大批图片加载时的OOM
   */
  public Map<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();

  /**
   * 单线程加载图片
   */
  private ExecutorService executorService = Executors.newFixedThreadPool(THREAD_COUNT);

  /**
   * 图片加载完成的回调（loadDrawable 也接受 interfaces.ImageCallback）
   */
  public interface ImageCallback extends com.priviren.xcloud.interfaces.ImageCallback
  {
  }

  /**
   * 图片处理效果类型
   */
  public static enum ImageHandleType
  {
    /**
     * 不对图片做处理
     */
    NONE,
    /**
     * 把彩色图片转换成灰白图
     */
    BLACK_WHITE,

    /**
     * 把彩色图片四周转换成圆角
     */
    ROUND_CORNER,
    /**
     * 把彩色图片转换成灰白图并且四周转换成圆角
     */
    BLACK_WHILE_AND_ROUND_CORNER,
    /**
     * 图片水面倒影
     */
    REFLECT_SHADOW
  }

  /**
   * Lazily created singleton; only the Context from the first getInstance call is used to build
   * the cache-file helper.
   */
  private static AsyncThumbnailLoader asyncImageLoader = null;

  /**
   * 停止图片加载
   */
  public synchronized void stopLoadingTask()
  {
    // shutdownNow attempts to interrupt the running load and drops queued ones; loadDrawable sees
    // the shut-down pool and replaces it, so loading can resume afterward.
    if (!executorService.isShutdown() && !executorService.isTerminated())
    {
      executorService.shutdownNow();
    }
  }

  /**
   * Persistent table mapping a cache key to a saved thumbnail file; it survives clearing
   * imageCache, which exists only in memory.
   */
  private CacheFileSqliteHelper mCacheFileSqliteHelper = null;

  /**
   * Synchronized so concurrent first calls cannot create two loaders.
   */
  public static synchronized AsyncThumbnailLoader getInstance(Context context)
  {
    if (asyncImageLoader == null)
    {
      asyncImageLoader = new AsyncThumbnailLoader(context);
    }
    return asyncImageLoader;
  }

  private AsyncThumbnailLoader(Context context)
  {
    mCacheFileSqliteHelper = new CacheFileSqliteHelper(context);
  }

  public void removeDrawableFromCache(String imageUrl)
  {
    removeDrawableFromCache(imageUrl, WIDTH, HEIGHT);
  }

  /**
   * Evicts only the memory entry; the table record and the file on disk stay, so the next load
   * rebuilds the drawable from disk.
   */
  public void removeDrawableFromCache(String imageUrl, int width, int height)
  {
    imageCache.remove(imageUrl + String.valueOf(width) + String.valueOf(height));
  }

  /**
   * Clears memory only; the disk cache and its table are untouched.
   */
  public void clearAllImageCache()
  {
    imageCache.clear();
  }

  public boolean hasCacheFile(String url)
  {
    return hasCacheFile(url, WIDTH, HEIGHT);
  }

  /**
   * Checks key presence only; an entry whose soft reference was cleared, or that wraps the null
   * result of a failed load, still counts as present.
   */
  public boolean hasCacheFile(String url, int width, int height)
  {
    return imageCache.containsKey(url + String.valueOf(width) + String.valueOf(height));
  }

  /**
   * 加载图片，内存缓存中没有时异步加载并回调
   * 
   * @param imageUrl
   *          远程资源路径
   * @param callback
   *          回调接口
   * @return 缓存的 Drawable对象
   */
  public Drawable loadDrawable(final String imageUrl, final com.priviren.xcloud.interfaces.ImageCallback callback)
  {
    // Uses the default 100x100 size, no effect, the default cache directory and the non-HTTP
    // thumbnail path.
    return loadDrawable(imageUrl, callback, null, null, false, WIDTH, HEIGHT);
  }

  /**
   * 添加了下载进度监听
   * 
   * @param imageUrl
   *          远程资源路径
   * @param callback
   *          回调接口
   * @param onDownloadFileListener
   *          文件下载监听器
   * @return 缓存的 Drawable对象
   */
  public Drawable loadDrawable(final String imageUrl, final com.priviren.xcloud.interfaces.ImageCallback callback, HttpUtil.OnDownloadFileListener onDownloadFileListener)
  {
    return loadDrawable(imageUrl, callback, null, null, false, WIDTH, HEIGHT, onDownloadFileListener);
  }

  /**
   * 
   * @param imageUrl
   *          远程资源路径
   * @param callback
   *          回调接口
   * @param imageHandleType
   *          图片效果类型 ， 需要对图片做怎么样的特殊处理
   * @param width
   *          图片的宽度
   * @param height
   *          图片的高度
   * @return 缓存的 Drawable对象
   */
  public Drawable loadDrawable(final String imageUrl, final com.priviren.xcloud.interfaces.ImageCallback callback, final ImageHandleType imageHandleType, final int width,
      final int height)
  {
    return loadDrawable(imageUrl, callback, imageHandleType, null, false, width, height);
  }

  /**
   * 
   * @param imageUrl
   *          远程资源路径
   * @param isLoadHttpNetWorkImage
   *          是否通过HTTP请求 加载图片
   * @param imageHandleType
   *          图片效果类型 ， 需要对图片做怎么样的特殊处理
   * @param width
   *          图片的宽度
   * @param height
   *          图片的高度
   * @param callback
   *          回调接口
   * @return 缓存的 Drawable对象
   */
  public Drawable loadDrawable(final String imageUrl, final boolean isLoadHttpNetWorkImage, final ImageHandleType imageHandleType,
      final com.priviren.xcloud.interfaces.ImageCallback callback, final int width, final int height)
  {
    // Argument order differs from the other overloads; like them, it funnels into the
    // eight-argument version.
    return loadDrawable(imageUrl, callback, imageHandleType, null, isLoadHttpNetWorkImage, width, height);
  }

  /**
   * 加载图片
   * 
   * @param imageUrl
   *          远程资源路径
   * @param callback
   *          回调接口
   * @param cachePath
   *          保存缩略图的文件夹新路径
   * @return 缓存的 Drawable对象
   */
  public Drawable loadDrawable(final String imageUrl, final String cachePath, final com.priviren.xcloud.interfaces.ImageCallback callback)
  {
    return loadDrawable(imageUrl, callback, null, cachePath, false, WIDTH, HEIGHT);
  }

  /**
   * 
   * @param imageUrl
   *          远程资源路径
   * @param callback
   *          回调接口
   * @param imageHandleType
   *          图片效果类型 ， 需要对图片做怎么样的特殊处理
   * @param cachePath
   *          保存缩略图的文件夹新路径
   * @param width
   *          图片的宽度
   * @param height
   *          图片的高度
   * @return 缓存的 Drawable对象
   */
  public Drawable loadDrawable(final String imageUrl, final com.priviren.xcloud.interfaces.ImageCallback callback, final ImageHandleType imageHandleType, final String cachePath,
      final boolean isLoadHttpNetWorkImage, final int width, final int height)
  {
    // Passes no download progress listener.
    return loadDrawable(imageUrl, callback, imageHandleType, cachePath, isLoadHttpNetWorkImage, width, height, null);
  }

  /**
   * 
   * @param imageUrl
   *          远程资源路径
   * @param callback
   *          回调接口
   * @param imageHandleType
   *          图片效果类型 ， 需要对图片做怎么样的特殊处理
   * @param cachePath
   *          保存缩略图的文件夹新路径
   * @param width
   *          图片的宽度
   * @param height
   *          图片的高度
   * @return 缓存的 Drawable对象
   */
  public Drawable loadDrawable(final String imageUrl, final com.priviren.xcloud.interfaces.ImageCallback callback, final ImageHandleType imageHandleType, final String cachePath,
      final boolean isLoadHttpNetWorkImage, final int width, final int height, HttpUtil.OnDownloadFileListener onDownloadFileListener)
  {
    // 内存缓存 ， 如果之前已经下载过该图片， 从内存缓存中直接返回
    if (hasCacheFile(imageUrl, width, height))
    {
      // A hit needs both the entry and a live referent; a cleared reference or a stored null falls
      // through to a fresh load.
      SoftReference<Drawable> softReference = imageCache.get(imageUrl + String.valueOf(width) + String.valueOf(height));
      if (softReference != null && softReference.get() != null)
      {
        return softReference.get();
      }
    }

    // Recreates the pool if stopLoadingTask shut it down, since submit rejects tasks on a
    // shut-down executor.
    synchronized (executorService)
    {
      if (this.executorService.isShutdown() || this.executorService.isTerminated())
      {
        this.executorService = Executors.newFixedThreadPool(THREAD_COUNT);
      }
    }

    // 开启新线程加载图片
    this.executorService.submit(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // 先从缓存目录取图片
          CacheFile cacheFile = mCacheFileSqliteHelper.get(imageUrl + String.valueOf(width) + String.valueOf(height));
          Drawable drawable = null;
          // A saved record is used only if its file still decodes; createFromPath yields null for
          // a missing or unreadable file, and the record is then deleted so a new download
          // replaces it.
          if (cacheFile != null)
          {
            String cacheFileLocalAbsPath = cacheFile.getLocalAbsPath();
            try
            {
              drawable = Drawable.createFromPath(cacheFileLocalAbsPath);
            }
            catch (Exception e)
            {
              XLog.d("xCloud", "文件：" + cacheFileLocalAbsPath + "，被删除，开始重新下载");
            }

            if (drawable == null)
            {
              mCacheFileSqliteHelper.delete(imageUrl + String.valueOf(width) + String.valueOf(height));
            }
          }

          // Reached when there is no record or a stale one; the download may still return null,
          // and that null then passes through handleImage and the cache to the callback.
          if (drawable == null)
          {
            drawable = loadImageFromUrl(imageUrl, cachePath, isLoadHttpNetWorkImage, width, height, onDownloadFileListener);
          }

          // 转换成特别效果图片
          final Drawable afterHandleDrawable = handleImage(drawable, imageHandleType);

          // 加入内存缓存
          imageCache.put(imageUrl + String.valueOf(width) + String.valueOf(height), new SoftReference<Drawable>(afterHandleDrawable));

          // The callback runs through Global's handler rather than on the worker thread; an
          // exception thrown by the callback is caught there and only printed.
          Global.getInstance().getHandler().post(new Runnable()
          {
            @Override
            public void run()
            {
              try
              {
                if (callback != null)
                {
                  callback.imageLoaded(afterHandleDrawable);
                }
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
            }
          });
        }
        catch (Exception e)
        {
          // Because the task was given to submit, this exception is held in the returned Future,
          // which is not kept, so a failed load ends without any callback.
          throw new RuntimeException(e);
        }
      }
    });
    // A miss returns null at once; the drawable arrives later through the callback, which is also
    // invoked when the result is null.
    return null;
  }

  /**
   * 处理图片
   */
  private Drawable handleImage(Drawable drawable, final ImageHandleType imageHandleType)
  {
    Drawable handledDrawable = null;
    // A null drawable yields null whatever the effect, and a null effect type is treated as NONE.
    if (drawable != null)
    {
      final ImageHandleType handleType = imageHandleType == null ? ImageHandleType.NONE : imageHandleType;
      // The bitmap is converted before the switch even for NONE, which then returns the original
      // drawable rather than the converted one.
      Bitmap handleBitmap = ImageUtil.convertDrawableToBitmap(drawable);
      switch (handleType)
      {
      case NONE:
        // 不做处理，直接返回原图
        return drawable;
      case BLACK_WHITE:
        Bitmap drawWithoutColor = ImageUtil.getGrayPicture(handleBitmap);
        handledDrawable = ImageUtil.convertBitmapToDrawable(drawWithoutColor);
        break;
      case ROUND_CORNER:
        Bitmap handledBitmap = ImageUtil.createRoundedCornerBitmap(handleBitmap, 10.0f);
        handledDrawable = ImageUtil.convertBitmapToDrawable(handledBitmap);
        break;
      // The bitmap is turned gray first, and the rounded corners are then applied to the gray
      // bitmap.
      case BLACK_WHILE_AND_ROUND_CORNER:
        handledBitmap = ImageUtil.getGrayPicture(handleBitmap);
        handledBitmap = ImageUtil.createRoundedCornerBitmap(handledBitmap, 10.0f);
        handledDrawable = ImageUtil.convertBitmapToDrawable(handledBitmap);
        break;
      case REFLECT_SHADOW:
        handledBitmap = ImageUtil.createReflectionImageWithOrigin(handleBitmap);
        handledDrawable = ImageUtil.convertBitmapToDrawable(handledBitmap);
        break;
      }
    }
    return handledDrawable;
  }

  /**
   * 
   * 下载图片
   * 
   * @param imageUrl
   *          远程Image路径
   * @param cachePath
   *          缓存路径
   * @param isLoadHttpNetWorkImage
   *          是否通过http请求下载
   * @param width
   *          图片的宽度
   * @param height
   *          图片的高度
   * @param onFileDownloadListener
   *          文件下载监听器
   * @return 下载成功后的 Drawable对象，失败时为null
   */
  protected Drawable loadImageFromUrl(String imageUrl, String cachePath, boolean isLoadHttpNetWorkImage, int width, int height,
      HttpUtil.OnDownloadFileListener onFileDownloadListener)
  {
    Drawable imageDrawable = null;
    FileOutputStream fos = null;
    InputStream is = null;
    HttpURLConnection conn = null;
    boolean downLoadSuccess = false;

    // 找到文件的存储路径
    String dir = FileUtil.getSDCardPath() + FileConstant.FILE_CACHE_PATH;
    // A non-empty cachePath replaces the default SD-card cache directory.
    if (!TextUtils.isEmpty(cachePath))
    {
      dir = cachePath;
    }

    File dirFile = new File(dir);
    if (!dirFile.exists())
    {
      dirFile.mkdirs();
    }
    // Each download gets a fresh UUID file name, so repeated loads of one URL write separate
    // files; the record saved below stores this name.
    String localAbsPath = dirFile + File.separator + StringUtils.getUUID();
    File file = new File(localAbsPath);

    // The HTTP path streams the URL into the file itself; otherwise ConnectionUtil fetches a
    // thumbnail at the requested width and height into the same path, and its boolean result is
    // taken as success.
    if (isLoadHttpNetWorkImage)
    {
      try
      {
        fos = new FileOutputStream(file);

        conn = (HttpURLConnection)new URL(imageUrl).openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // a stalled server fails this load instead of holding the loader's thread
        conn.setConnectTimeout(HttpUtil.CONNECT_TIMEOUT);
        conn.setReadTimeout(HttpUtil.READ_TIMEOUT);
        conn.connect();
        // getContentLength returns -1 when the server sends no length, and that value is passed to
        // the listener as the total.
        long totalBytes = conn.getContentLength();

        if (onFileDownloadListener != null)
        {
          onFileDownloadListener.onDownloadFileStart(imageUrl, file, totalBytes);
        }

        // 获得输入流
        is = conn.getInputStream();
        int len = 0;
        byte[] bt = new byte[1024];
        long downloadedBytes = 0;
        // Progress callbacks are throttled to at most one per 50 ms: with chunks arriving every 10
        // ms, roughly every fifth chunk reports, and the last chunks may go unreported before
        // onDownloadFileFinish.
        int canCallBackInterval = 50;
        long preCallBackTime = System.currentTimeMillis();
        long nowTime = 0;
        while ((len = is.read(bt)) > 0)
        {
          fos.write(bt, 0, len);

          downloadedBytes += len;
          if (onFileDownloadListener != null)
          {
            nowTime = System.currentTimeMillis();
            if ((nowTime - preCallBackTime) >= canCallBackInterval)
            {
              preCallBackTime = nowTime;
              onFileDownloadListener.onDownloadingFile(imageUrl, totalBytes, downloadedBytes);
            }
          }

        }
        if (onFileDownloadListener != null)
        {
          onFileDownloadListener.onDownloadFileFinish(imageUrl, file);
        }
        downLoadSuccess = true;
      }
      catch (Exception e)
      {
        // Any failure, including a connect or read timeout, reports onDownloadError and leaves
        // downLoadSuccess false; a non-empty partial file stays on disk without a table record.
        if (onFileDownloadListener != null)
        {
          onFileDownloadListener.onDownloadError(imageUrl);
        }
        e.printStackTrace();
      }
      finally
      {
        // Cleanup runs on success and failure alike.
        if (conn != null)
        {
          conn.disconnect();
        }
        if (is != null)
        {
          try
          {
            is.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
        if (fos != null)
        {
          try
          {
            fos.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }

          // An empty file counts as a failure even after a clean read, e.g. a 0-byte response, and
          // it is deleted.
          if (file != null && file.exists())
          {
            if (file.length() == 0)
            {
              file.delete();
              downLoadSuccess = false;
            }
          }
        }
      }
    }
    else
    {
      downLoadSuccess = ConnectionUtil.downloadThumbnail(imageUrl, localAbsPath, width, height, onFileDownloadListener);
    }

    // Only a successful download is recorded, under the same key loadDrawable looks up, so a later
    // miss can reuse the file instead of fetching it again.
    if (downLoadSuccess)
    {
      CacheFile newCacheFile = new CacheFile(imageUrl + String.valueOf(width) + String.valueOf(height));
      newCacheFile.setLocalAbsPath(localAbsPath);
      mCacheFileSqliteHelper.save(newCacheFile);

      // The drawable is decoded from the saved file, not from the bytes read over the network.
      imageDrawable = ImageUtil.convertBitmapToDrawable(LoadImageUtil.getFullSizeBitmap(localAbsPath));
    }
    return imageDrawable;
  }
}
