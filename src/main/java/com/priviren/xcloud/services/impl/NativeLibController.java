/*
 * Keeps a private copy of the device-connection native library and loads it at startup.
 * updateLocalNativeLib copies the packaged library into the app's private lib directory when the
 * stored version code differs from the installed one or the copy is missing. It records the
 * version only after a successful copy. initNativeLib, expected to run afterwards, creates the
 * SD-card folders and loads the private copy if it exists, otherwise the packaged library by name.
 * It records the outcome in the global native-live flag. Both methods lock the single instance.
 */
package com.priviren.xcloud.services.impl;

import android.content.Context;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.SimplePreferences;
import com.priviren.xcloud.util.VersionUtil;
import com.priviren.xcloud.util.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 本地库文件与本地存储文件夹。
 * 设备连接库随程序安装；程序版本改变后把它复制到程序私有的库目录，启动时从那里加载。
 */
public class NativeLibController {

	/**
	 * 设备连接库的名称
	 */
	private static final String LIB_NAME = "xcldtcpclt";

	/**
	 * 记录已复制的库对应的程序版本
	 */
	private static final String KEY_NATIVE_LIB_VERSION = "native_lib_version";

	private static NativeLibController instance;

	public static synchronized NativeLibController getInstance() {
		if (instance == null) {
			instance = new NativeLibController();
		}
		return instance;
	}

	private NativeLibController() {
	}

	/**
	 * 程序版本改变（安装或升级）后，把安装包中的库复制到私有库目录
	 */
	public synchronized void updateLocalNativeLib(Context context) {
		// Compared as a string with the stored preference. For example, installed 12 with stored
		// "12" and the copy present skips the copy; stored "11" or a deleted copy forces it.
		String versionCode = String.valueOf(VersionUtil.getVersionCode(context));
		File localLib = getLocalLibFile(context);
		if (versionCode.equals(SimplePreferences.getValue(context, KEY_NATIVE_LIB_VERSION, null)) && localLib.exists()) {
			return;
		}
		// mapLibraryName turns the short name into the platform file name, which is lib plus the
		// name plus .so on Android.
		File packagedLib = new File(context.getApplicationInfo().nativeLibraryDir, System.mapLibraryName(LIB_NAME));
		if (!packagedLib.exists()) {
			XLog.d("xCloud", "安装包中没有库文件：" + packagedLib);
			return;
		}
		// The version is stored only when the copy succeeds, so a failed copy is retried on the
		// next call.
		if (copyFile(packagedLib, localLib)) {
			SimplePreferences.setValue(context, KEY_NATIVE_LIB_VERSION, versionCode);
		}
	}

	/**
	 * 创建本地存储文件夹，并加载设备连接库；加载失败时标记本地库不可用
	 */
	public synchronized void initNativeLib(Context context) {
		// Folders are created only when the SD card is available; the library is loaded either
		// way.
		if (FileUtil.isAvaiableSDCard()) {
			String root = FileUtil.getSDCardPath();
			String[] dirs = {FileConstant.FILE_ROOT_SAVE_PATH, FileConstant.FILE_PHOTO_SAVE_PATH,
					FileConstant.FILE_RESOURCE_PATH, FileConstant.FILE_CACHE_PATH, FileConstant.FILE_TEMP_PATH};
			for (String dir : dirs) {
				File file = new File(root + dir);
				if (!file.exists()) {
					file.mkdirs();
				}
			}
		}
		try {
			File localLib = getLocalLibFile(context);
			// The private copy takes precedence over the packaged library.
			if (localLib.exists()) {
				System.load(localLib.getAbsolutePath());
			} else {
				System.loadLibrary(LIB_NAME);
			}
			Global.getInstance().setNativeLive(true);
		} catch (Throwable e) {
			XLog.d("xCloud", "加载库文件失败：" + e);
			Global.getInstance().setNativeLive(false);
		}
	}

	private File getLocalLibFile(Context context) {
		return new File(context.getDir("lib", Context.MODE_PRIVATE), System.mapLibraryName(LIB_NAME));
	}

	private boolean copyFile(File src, File dest) {
		InputStream is = null;
		OutputStream os = null;
		// The copy goes to a .temp sibling and is then renamed, so a failed copy never leaves dest
		// half-written.
		File temp = new File(dest.getAbsolutePath() + ".temp");
		try {
			is = new FileInputStream(src);
			os = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			// Closed before the rename so every byte is written. Setting it to null keeps finally
			// from closing it again.
			os.close();
			os = null;
			// The old copy is removed first, since renameTo may fail when the target already
			// exists.
			dest.delete();
			return temp.renameTo(dest);
		} catch (IOException e) {
			e.printStackTrace();
			temp.delete();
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
		}
	}
}
