/*
 * Sends blocking GET and POST requests over HttpURLConnection and returns the response body as a
 * UTF-8 string, parses query strings into maps, and runs file downloads on background threads.
 * Every request goes through openConnection for its timeouts and readResponse, which rejects any
 * non-2xx code; httpGet and httpPost turn failures into null, while post(url, body) throws them.
 * Downloads are registered in a static map under a key of URL plus absolute save path, so one file
 * downloads at most once at a time. Each DownloadThread removes its own entry when it ends, and
 * stopDownloadFile sets a flag that the thread checks between reads.
 */
package com.priviren.xcloud.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP请求与文件下载
 */
public class HttpUtil {

	/**
	 * Used to encode query parameters and request bodies and to decode every response body.
	 */
	private static final String CHARSET = "UTF-8";

	/**
	 * The connect timeout is 15 s; the read timeout below, 30 s, limits each blocking read rather
	 * than the whole transfer.
	 */
	static final int CONNECT_TIMEOUT = 15 * 1000;

	static final int READ_TIMEOUT = 30 * 1000;

	/**
	 * 进度回调的最小间隔（毫秒）
	 */
	private static final long PROGRESS_INTERVAL = 200;

	/**
	 * 正在进行的下载，键为 url + 保存路径
	 */
	private static final Map<String, DownloadThread> downloadThreadMap = new HashMap<String, DownloadThread>();

	/**
	 * 文件下载的监听
	 */
	public interface OnDownloadFileListener {
		/**
		 * 开始下载
		 *
		 * @param fileSize 文件的总大小，未知时为-1
		 */
		public void onDownloadFileStart(String url, File file, long fileSize);

		/**
		 * 下载中
		 */
		public void onDownloadingFile(String url, long fileSize, long downloadedSize);

		/**
		 * 下载被停止
		 */
		public void onDownloadFileStop(String url, File file, long downloadedSize);

		/**
		 * 下载完成
		 */
		public void onDownloadFileFinish(String url, File file);

		/**
		 * 下载出错
		 */
		public void onDownloadError(String url);
	}

	/**
	 * GET请求，参数附加在URL后
	 *
	 * @return 返回的内容，失败时为null
	 */
	public static String httpGet(String url, Map<String, String> params) {
		// Declared outside the try so the finally block can disconnect even when building the URL
		// or reading the response throws.
		HttpURLConnection conn = null;
		try {
			String query = buildQuery(params);
			String requestUrl = url;
			if (!TextUtils.isEmpty(query)) {
				requestUrl += (url.indexOf('?') >= 0 ? "&" : "?") + query;
			}
			conn = openConnection(requestUrl);
			conn.setRequestMethod("GET");
			// readResponse throws on a non-2xx code, and the catch turns that into null, so
			// callers can't tell an HTTP error from a network failure.
			return readResponse(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 表单POST请求
	 *
	 * @return 返回的内容，失败时为null
	 */
	public static String httpPost(String url, Map<String, String> params) {
		try {
			// The body is the same form-encoded string httpGet would append to the URL; an empty
			// or null map sends an empty body.
			return post(url, buildQuery(params), "application/x-www-form-urlencoded; charset=" + CHARSET);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * POST请求，请求体为给定的内容（如JSON）
	 *
	 * @return 返回的内容
	 */
	public static String post(String url, String body) throws IOException {
		// Unlike httpPost, this JSON variant lets IOException reach the caller.
		return post(url, body, "application/json; charset=" + CHARSET);
	}

	private static String post(String url, String body, String contentType) throws IOException {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			// A null body is sent as a zero-length body.
			byte[] data = (body == null ? "" : body).getBytes(CHARSET);
			// Sends a Content-Length header instead of buffering the body; it has to be set before
			// getOutputStream.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream os = conn.getOutputStream();
			try {
				os.write(data);
			} finally {
				os.close();
			}
			return readResponse(conn);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 解析URL（或"a=1&b=2"形式的字符串）中的参数
	 */
	public static Map<String, String> parseURLParams(String url) {
		// Returns an empty, modifiable map for null or empty input.
		Map<String, String> params = new HashMap<String, String>();
		if (TextUtils.isEmpty(url)) {
			return params;
		}
		String query = url;
		int index = url.indexOf('?');
		// Everything up to the first '?' is dropped; a string without '?' is taken as the query
		// itself.
		if (index >= 0) {
			query = url.substring(index + 1);
		}
		int fragment = query.indexOf('#');
		if (fragment >= 0) {
			query = query.substring(0, fragment);
		}
		for (String pair : query.split("&")) {
			if (TextUtils.isEmpty(pair)) {
				continue;
			}
			int eq = pair.indexOf('=');
			// A pair without '=' maps to an empty value, and a repeated key keeps its last value:
			// "a=1&flag&b=x%20y" gives a=1, flag="", b="x y".
			String key = eq >= 0 ? pair.substring(0, eq) : pair;
			String value = eq >= 0 ? pair.substring(eq + 1) : "";
			params.put(Uri.decode(key), Uri.decode(value));
		}
		return params;
	}

	/**
	 * 异步下载文件，不续传
	 *
	 * @param isOverride 保存路径已有文件时是否先删除
	 */
	public static void downloadFileAsyn(String url, String savePath, boolean isOverride,
			OnDownloadFileListener listener) {
		// With isContinue false, the thread deletes any existing file at savePath before
		// downloading.
		downloadFileAsyn(url, savePath, isOverride, false, listener);
	}

	/**
	 * 异步下载文件
	 *
	 * @param isOverride 保存路径已有文件时是否先删除
	 * @param isContinue 是否从已下载的部分继续下载（断点续传）
	 */
	public static void downloadFileAsyn(String url, String savePath, boolean isOverride, boolean isContinue,
			OnDownloadFileListener listener) {
		String key = getDownloadKey(url, savePath);
		synchronized (downloadThreadMap) {
			DownloadThread running = downloadThreadMap.get(key);
			// The check and the put share one lock, so two calls can't both start a thread for the
			// same key. A finished thread's stale entry is replaced. A duplicate call returns
			// without any listener callback.
			if (running != null && running.isAlive()) {
				// 同一个文件已在下载中
				return;
			}
			DownloadThread downloadThread = new DownloadThread(url, savePath, isOverride, isContinue, listener);
			downloadThreadMap.put(key, downloadThread);
			// Started while the lock is held; the thread's final removal also locks the map, so it
			// can't run before the put is done.
			downloadThread.start();
		}
	}

	/**
	 * 停止下载，最多等待 waitTime 毫秒
	 */
	public static void stopDownloadFile(String url, String savePath, long waitTime) {
		DownloadThread downloadThread;
		synchronized (downloadThreadMap) {
			// Only the lookup holds the lock. Stopping and joining happen outside it, because the
			// ending thread needs the lock in its finally block; joining under the lock would
			// always wait the full waitTime.
			downloadThread = downloadThreadMap.get(getDownloadKey(url, savePath));
		}
		if (downloadThread != null) {
			// The flag is read only after the next read returns, so a read that is blocked delays
			// the stop by up to the read timeout.
			downloadThread.stopDownload();
			try {
				// As with Thread.join, a waitTime of 0 waits until the thread ends.
				downloadThread.join(waitTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private static String getDownloadKey(String url, String savePath) {
		// The absolute path makes a relative and an absolute form of the same save path share one
		// key.
		return url + "|" + new File(savePath).getAbsolutePath();
	}

	private static HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setDoInput(true);
		return conn;
	}

	private static String readResponse(HttpURLConnection conn) throws IOException {
		// getResponseCode sends the request and waits for the status line.
		int code = conn.getResponseCode();
		if (code < 200 || code >= 300) {
			throw new IOException("HTTP " + code);
		}
		InputStream is = conn.getInputStream();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			// The whole body is held in memory before it is decoded.
			return new String(bos.toByteArray(), CHARSET);
		} finally {
			is.close();
		}
	}

	private static String buildQuery(Map<String, String> params) throws UnsupportedEncodingException {
		// Returning "" lets httpGet skip adding a query.
		if (params == null || params.isEmpty()) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (builder.length() > 0) {
				builder.append('&');
			}
			// URLEncoder form-encodes, so {"q"="a b"} becomes "q=a+b"; a null value is sent as an
			// empty one.
			builder.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), CHARSET));
		}
		return builder.toString();
	}

	/**
	 * 下载线程
	 */
	private static class DownloadThread extends Thread {

		private final String url;
		private final File file;
		private final boolean isOverride;
		private final boolean isContinue;
		private final OnDownloadFileListener listener;
		/**
		 * volatile because stopDownload writes it on the caller's thread while run reads it on the
		 * download thread.
		 */
		private volatile boolean isStop = false;

		DownloadThread(String url, String savePath, boolean isOverride, boolean isContinue,
				OnDownloadFileListener listener) {
			this.url = url;
			this.file = new File(savePath);
			this.isOverride = isOverride;
			this.isContinue = isContinue;
			this.listener = listener;
		}

		void stopDownload() {
			isStop = true;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream is = null;
			RandomAccessFile raf = null;
			long downloadedSize = 0;
			try {
				File parent = file.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				// An existing file survives only when continuing without override; in every other
				// case the download starts from an empty file.
				if (file.exists() && (isOverride || !isContinue)) {
					file.delete();
				}
				// A 1000-byte partial file gives startPosition 1000 and the header "Range:
				// bytes=1000-".
				long startPosition = isContinue && file.exists() ? file.length() : 0;

				conn = openConnection(url);
				conn.setRequestMethod("GET");
				if (startPosition > 0) {
					conn.setRequestProperty("Range", "bytes=" + startPosition + "-");
				}
				int code = conn.getResponseCode();
				// A 416 answer to a range request is taken to mean the partial file is already
				// complete, so start and finish are reported with the file's length as its size.
				if (code == 416 && startPosition > 0) {
					// 已下载完整
					downloadedSize = startPosition;
					if (listener != null) {
						listener.onDownloadFileStart(url, file, startPosition);
						listener.onDownloadFileFinish(url, file);
					}
					return;
				}
				if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
					throw new IOException("HTTP " + code);
				}
				// A 200 answer means the server sent the whole body, so writing starts at 0.
				if (code == HttpURLConnection.HTTP_OK) {
					// 服务器不支持续传，从头下载
					startPosition = 0;
				}
				long contentLength = conn.getContentLength();
				// A 206 body holds only the remaining bytes: 1000 on disk plus a Content-Length of
				// 4000 gives fileSize 5000. An unknown length gives -1.
				long fileSize = contentLength < 0 ? -1 : contentLength + startPosition;

				raf = new RandomAccessFile(file, "rw");
				// Truncates to the start position, so a restart from 0 leaves no stale tail from
				// the old file.
				raf.setLength(startPosition);
				raf.seek(startPosition);
				downloadedSize = startPosition;
				if (listener != null) {
					listener.onDownloadFileStart(url, file, fileSize);
				}

				is = conn.getInputStream();
				byte[] buffer = new byte[8192];
				int len;
				// Starting at 0 makes the first chunk report progress at once.
				long lastNotifyTime = 0;
				while ((len = is.read(buffer)) != -1) {
					// The chunk just read is discarded, so downloadedSize counts written bytes
					// only and the partial file stays ready to resume.
					if (isStop) {
						if (listener != null) {
							listener.onDownloadFileStop(url, file, downloadedSize);
						}
						return;
					}
					raf.write(buffer, 0, len);
					downloadedSize += len;
					long now = System.currentTimeMillis();
					if (listener != null && now - lastNotifyTime >= PROGRESS_INTERVAL) {
						lastNotifyTime = now;
						listener.onDownloadingFile(url, fileSize, downloadedSize);
					}
				}
				// Closed before finish is reported, so the file is complete on disk when the
				// listener sees it; set to null so the finally block doesn't close it again.
				raf.close();
				raf = null;
				if (listener != null) {
					// A last progress call, because the throttle may have skipped the final
					// chunks.
					listener.onDownloadingFile(url, fileSize, downloadedSize);
					listener.onDownloadFileFinish(url, file);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (listener != null) {
					// An exception after a stop request is reported as a stop, not as an error.
					if (isStop) {
						listener.onDownloadFileStop(url, file, downloadedSize);
					} else {
						listener.onDownloadError(url);
					}
				}
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
				synchronized (downloadThreadMap) {
					// Removes the entry only while it still maps to this thread, so an entry
					// registered for a newer thread is kept.
					if (downloadThreadMap.get(getDownloadKey(url, file.getPath())) == this) {
						downloadThreadMap.remove(getDownloadKey(url, file.getPath()));
					}
				}
			}
		}
	}
}
