/*
 * Handles user avatars against an optional avatar server whose base address comes from a system
 * property. Without that property, every server call returns parse(null), and avatars stay local.
 * Uploading takes two steps: checkUploadStatus gets an upload parameter, which uploadHeadPortrait
 * sends back with the file in a hand-built multipart body. loadHeadPortraitPath works on its own
 * thread: it prefers a saved local file, otherwise downloads from the stored or server-supplied
 * URL onto the SD card and records both in the database. It then notifies the given listener and
 * the static listener list.
 */
package com.priviren.xcloud.services.impl;

import android.content.Context;
import android.text.TextUtils;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.database.UserHeadPortraitSqliteHelper;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.domain.UserHeadProtrait;
import com.priviren.xcloud.domain.http.HeadPortraitResponse;
import com.priviren.xcloud.interfaces.OnUserHeadPortraitUpdateListener;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.HttpUtil;
import com.priviren.xcloud.util.PasswordUtils;
import com.priviren.xcloud.util.XLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 用户头像：上传到头像服务器，下载到本地并通知头像变化。
 * <p>
 * 头像服务器（设置项 xcloud.headportrait.server）的请求，返回
 * {"Success":bool,"Status":"CHECK_SUCCESS|UPLOAD_SUCCESS|FAILED","Para":字符串}：
 * <ul>
 * <li>POST /app/headportrait/check，参数 user、password：检查能否上传，Para 为上传参数</li>
 * <li>POST /app/headportrait/upload，multipart 字段 para、file：上传头像，Para 为头像的URL</li>
 * <li>GET /app/headportrait/get，参数 user：Para 为头像的URL</li>
 * </ul>
 */
public class HeadPortraitServiceImpl {

	/**
	 * 设置项：头像服务器的地址（如 http://host:port），未设置时头像只保存在本地
	 */
	public static final String PROPERTY_HEAD_PORTRAIT_SERVER = "xcloud.headportrait.server";

	private static final String PATH_CHECK = "/app/headportrait/check";
	private static final String PATH_UPLOAD = "/app/headportrait/upload";
	private static final String PATH_GET = "/app/headportrait/get";

	/**
	 * Static, so every instance, including ones created per call, notifies the same listeners. All
	 * access locks on this list.
	 */
	private static final List<OnUserHeadPortraitUpdateListener> onUserHeadPortraitUpdateListenerList = new ArrayList<OnUserHeadPortraitUpdateListener>();

	public HeadPortraitServiceImpl() {
	}

	public static void registerOnUserHeadPortraitUpdateListener(OnUserHeadPortraitUpdateListener listener) {
		synchronized (onUserHeadPortraitUpdateListenerList) {
			// Null and duplicate listeners are ignored, so a listener registered twice is still
			// notified once.
			if (listener != null && !onUserHeadPortraitUpdateListenerList.contains(listener)) {
				onUserHeadPortraitUpdateListenerList.add(listener);
			}
		}
	}

	public static void unregisterOnUserHeadPortraitUpdateListener(OnUserHeadPortraitUpdateListener listener) {
		synchronized (onUserHeadPortraitUpdateListenerList) {
			onUserHeadPortraitUpdateListenerList.remove(listener);
		}
	}

	/**
	 * 检查用户能否上传头像（联网）
	 */
	public HeadPortraitResponse checkUploadStatus(String userName, String password) {
		String server = getServer();
		if (server == null) {
			// parse(null) is the value this class returns for every failure, so callers always get
			// a response object to inspect.
			return HeadPortraitResponse.parse(null);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("user", userName);
		// The password goes out in the form PasswordUtils produces, not as the user typed it.
		params.put("password", PasswordUtils.getRealEncryptionPassword(password));
		return HeadPortraitResponse.parse(HttpUtil.httpPost(server + PATH_CHECK, params));
	}

	/**
	 * 上传头像（联网）
	 *
	 * @param para checkUploadStatus 返回的上传参数
	 */
	public HeadPortraitResponse uploadHeadPortrait(File file, String para) {
		String server = getServer();
		if (server == null || file == null || !file.isFile()) {
			return HeadPortraitResponse.parse(null);
		}
		// A random boundary is unlikely to occur inside the file bytes. It is "----xcloud"
		// followed by the UUID's 32 hex digits, since its four dashes are removed.
		String boundary = "----xcloud" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(server + PATH_UPLOAD).openConnection();
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// The body is written in this order: boundary, the para text field, boundary, the file
			// part headers with name and MIME type, the raw file bytes, then the closing boundary
			// with two trailing dashes.
			OutputStream os = conn.getOutputStream();
			try {
				StringBuilder head = new StringBuilder();
				head.append("--").append(boundary).append("\r\n");
				head.append("Content-Disposition: form-data; name=\"para\"\r\n\r\n");
				// A null para is sent as an empty field rather than the text "null".
				head.append(para == null ? "" : para).append("\r\n");
				head.append("--").append(boundary).append("\r\n");
				head.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName())
						.append("\"\r\n");
				head.append("Content-Type: ").append(FileUtil.getMIMEType(file)).append("\r\n\r\n");
				os.write(head.toString().getBytes("UTF-8"));
				InputStream is = new FileInputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = is.read(buffer)) != -1) {
						os.write(buffer, 0, len);
					}
				} finally {
					is.close();
				}
				os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			} finally {
				os.close();
			}
			// The body must be fully written and closed before this call, because getResponseCode
			// waits for the server's reply. Any status other than 200 is treated like a network
			// failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return HeadPortraitResponse.parse(null);
			}
			InputStream is = conn.getInputStream();
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = is.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
				}
				// The whole reply is buffered and decoded as UTF-8 before parsing.
				return HeadPortraitResponse.parse(new String(bos.toByteArray(), "UTF-8"));
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return HeadPortraitResponse.parse(null);
		} finally {
			if (conn != null) {
				// Runs on every path, including the early returns inside the try.
				conn.disconnect();
			}
		}
	}

	/**
	 * 在后台读取用户的头像：本地有头像文件时直接使用，否则从服务器下载。
	 * 得到头像后通知 listener（可为null）和所有注册的监听
	 */
	public void loadHeadPortraitPath(final User user, final OnUserHeadPortraitUpdateListener listener) {
		if (user == null || TextUtils.isEmpty(user.getUserName())) {
			return;
		}
		// Each call starts a new thread, and the listeners are called on that thread, not the
		// caller's.
		new Thread() {
			@Override
			public void run() {
				String path = getHeadPortraitPath(user);
				if (path == null) {
					return;
				}
				// The given listener is called separately and first, so if it is also registered
				// it is notified twice.
				if (listener != null) {
					try {
						listener.onHeadPortraitUpdate(user, path);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Nothing is sent when no path was found; a failed load is silent.
				onHeadPortraitUpdate(user, path);
			}
		}.start();
	}

	/**
	 * 头像已改变，通知所有注册的监听
	 */
	public void onHeadPortraitUpdate(User user, String headPortraitPath) {
		List<OnUserHeadPortraitUpdateListener> listeners;
		synchronized (onUserHeadPortraitUpdateListenerList) {
			// Works on a snapshot, so callbacks can register or unregister without a concurrent
			// modification error, and the lock is not held while listeners run.
			listeners = new ArrayList<OnUserHeadPortraitUpdateListener>(onUserHeadPortraitUpdateListenerList);
		}
		for (OnUserHeadPortraitUpdateListener listener : listeners) {
			try {
				// A throwing listener does not stop the listeners after it.
				listener.onHeadPortraitUpdate(user, headPortraitPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 用户头像的本地文件，没有时为null
	 */
	private String getHeadPortraitPath(User user) {
		Context context = Global.getInstance().getApplicationContext();
		if (context == null) {
			return null;
		}
		UserHeadPortraitSqliteHelper helper = new UserHeadPortraitSqliteHelper(context);
		try {
			UserHeadProtrait userHeadProtrait = helper.getUserHeadProtraitByUserName(user.getUserName());
			// A database row counts only while its file still exists. A deleted file falls through
			// to a fresh download.
			if (userHeadProtrait != null && !TextUtils.isEmpty(userHeadProtrait.getLocalFilePath())
					&& new File(userHeadProtrait.getLocalFilePath()).exists()) {
				return userHeadProtrait.getLocalFilePath();
			}
			// 本地没有时从服务器下载
			String url = userHeadProtrait == null ? null : userHeadProtrait.getUserHeadPortraitPath();
			if (TextUtils.isEmpty(url)) {
				url = getHeadPortraitUrl(user.getUserName());
			}
			// No URL or no SD card means no avatar.
			if (TextUtils.isEmpty(url) || !FileUtil.isAvaiableSDCard()) {
				return null;
			}
			// The timestamp gives every download a new file, of the form userName_millis.png.
			File file = new File(FileUtil.getSDCardPath() + FileConstant.FILE_RESOURCE_PATH,
					user.getUserName() + "_" + System.currentTimeMillis() + ".png");
			if (!downloadFile(url, file)) {
				return null;
			}
			if (userHeadProtrait == null) {
				userHeadProtrait = new UserHeadProtrait(user.getUserName());
			}
			// The row is saved only after a successful download, so a failed attempt leaves the
			// stored entry unchanged.
			userHeadProtrait.setUserHeadPortraitPath(url);
			userHeadProtrait.setLocalFilePath(file.getAbsolutePath());
			helper.saveOrUpdate(userHeadProtrait);
			return file.getAbsolutePath();
		} finally {
			// Closes the helper on every path, including the early returns.
			helper.close();
		}
	}

	/**
	 * 从服务器查询用户头像的URL
	 */
	private String getHeadPortraitUrl(String userName) {
		String server = getServer();
		if (server == null) {
			return null;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("user", userName);
		HeadPortraitResponse response = HeadPortraitResponse.parse(HttpUtil.httpGet(server + PATH_GET, params));
		// Para is returned only when the response reports success; otherwise the result is null.
		return response.isSuccess() ? response.getPara() : null;
	}

	private boolean downloadFile(String url, File file) {
		File parent = file.getParentFile();
		// Creates the resource folder on the first download.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(30 * 1000);
			// A status other than 200 returns before the file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			is = conn.getInputStream();
			os = new java.io.FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			// An empty body counts as failure even when the status was 200.
			return file.length() > 0;
		} catch (IOException e) {
			XLog.d("xCloud", "下载头像失败：" + url);
			// Removes whatever part of the file was written before the error.
			file.delete();
			return false;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String getServer() {
		// An empty property counts as unset, so callers only need to test for null.
		String server = System.getProperty(PROPERTY_HEAD_PORTRAIT_SERVER);
		return TextUtils.isEmpty(server) ? null : server;
	}
}
