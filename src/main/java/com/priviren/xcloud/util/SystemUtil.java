/*
 * Static helpers over Android system services: exiting the process, media library updates,
 * launcher shortcuts, package archive inspection, device and Wi-Fi identity, locale mapping, and
 * keyboard, port and foreground checks. The methods are independent of each other, except that
 * getSystemCameraPath and getSystemRealCameraPath share the cached systemCameraPath, which both
 * fill through findCameraPath. The private intToIp decodes the int addresses that WifiManager
 * returns. addFileURI and deleteFileURI take their context from Global rather than from a
 * parameter, so they do nothing while Global has no application context.
 */
package com.priviren.xcloud.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.DHCPInfo;
import com.priviren.xcloud.type.Language;
import com.priviren.xcloud.widget.activity.BaseActivity;
import com.priviren.xcloud.widget.service.LocalInspectService;
import com.priviren.xcloud.widget.service.NetTransmissionService;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 系统相关的工具
 */
public class SystemUtil {

	/**
	 * 网络名称未知
	 */
	private static final String NETWORK_NAME_UNKNOW = "unknow";

	/**
	 * 系统相机的默认目录
	 */
	private static final String DEFAULT_CAMERA_DIR = "/DCIM/Camera";

	/**
	 * 系统相机拍照所在的目录，由 getSystemRealCameraPath 得到
	 */
	private static String systemCameraPath;

	/**
	 * 退出程序并停止后台服务
	 */
	public static void exitSystem(Context context) {
		// The one-argument form always takes the full path: it stops the services and kills the
		// process.
		exitSystem(context, true);
	}

	/**
	 * 退出程序
	 *
	 * @param isStopService 是否同时停止后台服务并结束进程；否则只关闭界面
	 */
	public static void exitSystem(Context context, boolean isStopService) {
		// Activities are closed in both modes; with isStopService false the services and the
		// process stay alive.
		BaseActivity.exitAllAcitivty();
		if (!isStopService) {
			return;
		}
		// Order matters: the Global exit callback and the service stops run before killProcess,
		// because killing the own pid ends the process and nothing after it would run.
		Global.getInstance().callExit();
		if (context != null) {
			// Prefers the application context and falls back to the passed one; a null context
			// only skips the service stops, and the process is still killed.
			Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			appContext.stopService(new Intent(appContext, NetTransmissionService.class));
			appContext.stopService(new Intent(appContext, LocalInspectService.class));
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 通知媒体库有新文件
	 */
	public static void addFileURI(File file) {
		Context context = Global.getInstance().getApplicationContext();
		if (context == null || file == null) {
			return;
		}
		// One scan broadcast per file; a null file or a missing Global context returns before
		// anything is sent.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
		context.sendBroadcast(intent);
	}

	/**
	 * 从媒体库中删除文件的记录
	 */
	public static void deleteFileURI(String filePath) {
		Context context = Global.getInstance().getApplicationContext();
		if (context == null || TextUtils.isEmpty(filePath)) {
			return;
		}
		ContentResolver resolver = context.getContentResolver();
		// Matches rows whose DATA column equals the exact path string, so a path written
		// differently, for example with a trailing slash, is not removed.
		String where = MediaStore.MediaColumns.DATA + "=?";
		String[] whereArgs = new String[]{filePath};
		Uri[] uris = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI};
		// Each collection is tried on its own; a failure in one is logged and the others are still
		// tried.
		for (Uri uri : uris) {
			try {
				resolver.delete(uri, where, whereArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 在桌面上创建启动指定Activity的快捷方式
	 *
	 * @param className Activity的类名
	 * @param iconRes   图标
	 */
	public static void addShortcut(Context context, String className, int iconRes) {
		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launchIntent.setClassName(context.getPackageName(), className);

		// Uses the launcher's install-shortcut broadcast, with the app name as the label and an
		// intent that starts className in this package; "duplicate" false asks the launcher not to
		// add a second copy.
		Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		shortcutIntent.putExtra("duplicate", false);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, iconRes));
		context.sendBroadcast(shortcutIntent);
	}

	/**
	 * 读取安装包的信息，不是有效的安装包时为null
	 */
	public static PackageInfo getAPKPackageInfo(Context context, String apkPath) {
		// A null context, an empty path or a missing file returns null before PackageManager is
		// asked.
		if (context == null || TextUtils.isEmpty(apkPath) || !new File(apkPath).exists()) {
			return null;
		}
		try {
			// GET_ACTIVITIES adds the archive's activity list to the returned info; any exception
			// is logged and gives null.
			return context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 是否是有效的安装包
	 */
	public static boolean isAvailablyAPK(Context context, String apkPath) {
		return getAPKPackageInfo(context, apkPath) != null;
	}

	/**
	 * 当前Wi-Fi的DHCP信息：DHCP服务器地址和网关
	 */
	public static DHCPInfo getDHCPInfo(Context context) {
		DHCPInfo dhcpInfo = new DHCPInfo();
		// Asks the application context for WifiManager; when there is no manager or no DHCP info,
		// an empty DHCPInfo is returned rather than null.
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			DhcpInfo info = wifiManager.getDhcpInfo();
			if (info != null) {
				dhcpInfo.setServerAddress(intToIp(info.serverAddress));
				dhcpInfo.setGateway(intToIp(info.gateway));
			}
		}
		return dhcpInfo;
	}

	/**
	 * 本机Wi-Fi的MAC地址，各段用separator连接
	 */
	public static String getDeviceMac(String separator, Context context) {
		String mac = null;
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				mac = wifiInfo.getMacAddress();
			}
		}
		if (mac != null && separator != null) {
			// A null separator keeps the colons; for example "aa:bb:cc:dd:ee:ff" with "-" becomes
			// "aa-bb-cc-dd-ee-ff".
			mac = mac.replace(":", separator);
		}
		return mac;
	}

	/**
	 * 本机的唯一编号
	 */
	public static String getDeviceSerNum(Context context) {
		// Uses ANDROID_ID and falls back to Build.FINGERPRINT when that is null or empty.
		String serNum = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(serNum)) {
			serNum = Build.FINGERPRINT;
		}
		return serNum;
	}

	/**
	 * 手机上的第一个Google账号，没有时为null
	 */
	public static String getGooglePlayAccount(Activity activity) {
		try {
			// Only the first account of the type is returned; any exception, such as a refused
			// permission, is logged and gives null.
			Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
			if (accounts != null && accounts.length > 0) {
				return accounts[0].name;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 本机的IPv4地址（不含回环地址），没有时为null
	 */
	public static String getLocalIpAddress() {
		try {
			// Returns the first non-loopback IPv4 address, in the order the interfaces and their
			// addresses are listed, so on a device with several networks the choice follows that
			// order.
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface networkInterface : interfaces) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 本机在当前Wi-Fi上的IPv4地址，未连接Wi-Fi时为null
	 */
	public static String getWifiIpAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
				return intToIp(wifiInfo.getIpAddress());
			}
		}
		return null;
	}

	/**
	 * 当前Wi-Fi的名称，未知时为"unknow"
	 */
	public static String getNetworkName(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				String ssid = wifiInfo.getSSID();
				// Strips the quotes around an SSID, so "\"Home\"" becomes "Home"; the length check
				// stops a lone quote character from reaching substring(1, 0), which would throw.
				if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
					ssid = ssid.substring(1, ssid.length() - 1);
				}
				// The "<unknown ssid>" placeholder and empty names both give NETWORK_NAME_UNKNOW.
				if (!TextUtils.isEmpty(ssid) && !"<unknown ssid>".equals(ssid)) {
					return ssid;
				}
			}
		}
		return NETWORK_NAME_UNKNOW;
	}

	/**
	 * 手机型号
	 */
	public static String getPhoneName() {
		return Build.MODEL;
	}

	/**
	 * 由Uri得到文件的本地路径，得不到时为null
	 */
	public static String getRealPathFromURI(Uri uri, Activity activity) {
		if (uri == null) {
			return null;
		}
		// A file Uri already holds the path and needs no query.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			// Other Uris are queried for the DATA column, and only the first row is read; the
			// cursor is closed in every case.
			cursor = activity.getContentResolver().query(uri,
					new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				// The index is -1 when the provider has no DATA column, which leads to null.
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 系统相机的目录
	 */
	public static String getSystemCameraPath(Context context) {
		// Only the first call queries the media library; later calls reuse the cached path until
		// getSystemRealCameraPath refreshes it.
		if (systemCameraPath == null) {
			systemCameraPath = findCameraPath(context);
		}
		return systemCameraPath;
	}

	/**
	 * 重新查找系统相机拍照所在的目录：媒体库中最新一张"Camera"相册照片的目录，没有时为 DCIM/Camera
	 */
	public static String getSystemRealCameraPath(Activity activity) {
		// Always queries again and overwrites the cache that getSystemCameraPath reads.
		systemCameraPath = findCameraPath(activity);
		return systemCameraPath;
	}

	private static String findCameraPath(Context context) {
		String path = null;
		Cursor cursor = null;
		try {
			// Takes the newest image in the "Camera" bucket, sorted by DATE_ADDED descending, and
			// keeps its parent directory as the camera folder.
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.Media.DATA},
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?", new String[]{"Camera"},
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			if (cursor != null && cursor.moveToFirst()) {
				String filePath = cursor.getString(0);
				if (!TextUtils.isEmpty(filePath)) {
					path = new File(filePath).getParent();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (TextUtils.isEmpty(path)) {
			// Falls back to external storage plus /DCIM/Camera when there is no such image, the
			// path is empty, or the query threw.
			path = Environment.getExternalStorageDirectory().getPath() + DEFAULT_CAMERA_DIR;
		}
		return path;
	}

	/**
	 * 系统语言，不是中文（简体、繁体）和英文时返回defaultLanguage
	 */
	public static Language getSystemLanguage(Language defaultLanguage) {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		if ("zh".equals(language)) {
			String country = locale.getCountry();
			// Chinese with TW, HK or MO as the country maps to TW; Chinese with any other country,
			// or none, maps to ZH.
			if ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
				return Language.TW;
			}
			return Language.ZH;
		} else if ("en".equals(language)) {
			return Language.EN;
		}
		return defaultLanguage;
	}

	/**
	 * 系统的SDK版本号
	 */
	public static int getSystemVersionCode() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 隐藏软键盘
	 */
	public static void hideSoftInputMethod(Activity activity) {
		if (activity == null) {
			return;
		}
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if (inputMethodManager != null && view != null) {
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 本地端口是否可用
	 */
	public static boolean isAvailableLocalPort(int port) {
		ServerSocket serverSocket = null;
		try {
			// Binding succeeds only if the port is free now; the socket is closed at once, so
			// another process can still take the port before the caller binds it. Port 0 binds any
			// free port and so always gives true.
			serverSocket = new ServerSocket(port);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 本程序是否在前台运行
	 */
	public static boolean isTopActivity(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null) {
			return false;
		}
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// The process is matched by a processName equal to the package name, and the first
			// match decides; processes of this app with other names are not looked at.
			if (packageName.equals(process.processName)) {
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	/**
	 * 用系统中的程序打开文件
	 */
	public static void openFile(Activity activity, String filePath) {
		if (activity == null || TextUtils.isEmpty(filePath)) {
			return;
		}
		File file = new File(filePath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The MIME type from FileUtil.getMIMEType decides which apps can open the file.
		intent.setDataAndType(Uri.fromFile(file), FileUtil.getMIMEType(file));
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			// When no app can handle the type, or the start fails, the user sees a short toast
			// instead of a crash.
			Toast.makeText(activity, R.string.system_cant_open_file_type, Toast.LENGTH_SHORT).show();
		}
	}

	private static String intToIp(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}
}
