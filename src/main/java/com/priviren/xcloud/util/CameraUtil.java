/*
 * Tracks whether the in-app camera is in use, opens the first camera that opens successfully, and
 * writes photo bytes or bitmaps to files. Both store methods create the target folder when it is
 * missing and return the absolute path, or null on any failure.
 */
package com.priviren.xcloud.util;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.priviren.xcloud.constant.FileConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 相机与拍照文件
 */
public class CameraUtil {

	/**
	 * 是否正在用相机拍照（此时拍出的照片不由自动同步处理）
	 */
	private static volatile boolean isCamera = false;

	public static boolean isCamera() {
		return isCamera;
	}

	public static void setCamera(boolean isCamera) {
		CameraUtil.isCamera = isCamera;
	}

	/**
	 * 依次尝试打开手机上的相机，都打不开时为null
	 */
	public static Camera openDefaultCamera() {
		int count = Camera.getNumberOfCameras();
		// Cameras are tried by index starting at 0; an index whose open throws is logged and the
		// next one is tried.
		for (int i = 0; i < count; i++) {
			try {
				Camera camera = Camera.open(i);
				if (camera != null) {
					return camera;
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 保存拍照的数据（JPEG）到照片目录
	 *
	 * @return 文件路径，失败时为null
	 */
	public static String storeCameraToFile(byte[] data) {
		if (data == null || !FileUtil.isAvaiableSDCard()) {
			return null;
		}
		File dir = new File(FileUtil.getSDCardPath() + FileConstant.FILE_PHOTO_SAVE_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The time down to the millisecond keeps two shots from sharing a name unless they are
		// taken in the same millisecond; Locale.US keeps the digits ASCII.
		String fileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
		File file = new File(dir, fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written file is removed so that no broken image stays in the photo folder.
			file.delete();
			return null;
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

	/**
	 * 保存图片到文件
	 *
	 * @return 文件路径，失败时为null
	 */
	public static String storeBitmapToLocalFile(Bitmap bitmap, String dirPath, String fileName,
			Bitmap.CompressFormat format) {
		if (bitmap == null || bitmap.isRecycled() || dirPath == null || fileName == null) {
			return null;
		}
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// Quality 100 is the top of the 0 to 100 range. When compress returns false, null is
			// returned and, unlike storeCameraToFile, the file is not deleted.
			if (!bitmap.compress(format, 100, fos)) {
				return null;
			}
			fos.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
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
