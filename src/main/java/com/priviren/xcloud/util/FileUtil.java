/*
 * Static helpers for checking external storage, formatting byte counts for display, tidying paths,
 * listing files, looking up MIME types, creating and recursively deleting files, and reading a
 * stream into memory. All size formatters go through one private routine that divides by 1024 and
 * rounds half-up. Both delete entry points share one recursive deleter. No state is kept between
 * calls.
 */
package com.priviren.xcloud.util;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 文件操作工具
 */
public class FileUtil {

	/**
	 * 文件大小单位
	 */
	private static final String[] FILE_SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

	/**
	 * 默认保留的小数位数
	 */
	private static final int DEFAULT_DECIMAL_NUM = 2;

	/**
	 * SD卡是否可用（已挂载且可写）
	 */
	public static boolean isAvaiableSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * SD卡根目录
	 */
	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * SD卡可用空间（字节），SD卡不可用时为0
	 */
	public static long getSDCardAvailableSize() {
		if (!isAvaiableSDCard()) {
			return 0;
		}
		try {
			StatFs statFs = new StatFs(getSDCardPath());
			// Any exception while reading file system stats, such as a bad path passed to StatFs,
			// yields 0, the same result as an unmounted card.
			return statFs.getAvailableBytes();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * SD卡是否有足够的空间存放size字节
	 */
	public static boolean isAvaiableSpace(long size) {
		// The comparison is strict, so a card with exactly size bytes free counts as too small.
		return isAvaiableSDCard() && getSDCardAvailableSize() > size;
	}

	/**
	 * 文件大小格式化，保留两位小数，如 1.5MB
	 */
	public static String formateFileSizeUnit(long size) {
		return formateFileSizeUnit(size, DEFAULT_DECIMAL_NUM);
	}

	/**
	 * 文件大小格式化
	 *
	 * @param size       字节数
	 * @param decimalNum 保留的小数位数
	 */
	public static String formateFileSizeUnit(long size, int decimalNum) {
		String[] result = formateFileSizeUnitForResult(size, decimalNum);
		return result[0] + result[1];
	}

	/**
	 * 文件大小格式化，结果分开返回：[0]数值，[1]单位
	 */
	public static String[] formateFileSizeUnitForResult(long size) {
		return formateFileSizeUnitForResult(size, DEFAULT_DECIMAL_NUM);
	}

	/**
	 * Returns the number and the unit separately. Example: 1536 is at least 1024, so it becomes
	 * 1.5 with unit index 1; scaled to two places this gives "1.50" and "KB".
	 */
	private static String[] formateFileSizeUnitForResult(long size, int decimalNum) {
		if (size < 0) {
			size = 0;
		}
		double value = size;
		int unitIndex = 0;
		// Division stops at TB, the last unit, so 2048 TB stays as "2048.00" TB rather than
		// overflowing the unit table.
		while (value >= 1024 && unitIndex < FILE_SIZE_UNITS.length - 1) {
			value /= 1024;
			unitIndex++;
		}
		// Plain bytes are always whole numbers, so 512 gives "512" and "B" whatever decimalNum is.
		// A negative decimalNum also means no decimals.
		if (decimalNum < 0 || unitIndex == 0) {
			decimalNum = 0;
		}
		// new BigDecimal(double) takes the exact binary value of the quotient, and only then is it
		// rounded half-up to the scale.
		BigDecimal decimal = new BigDecimal(value).setScale(decimalNum, BigDecimal.ROUND_HALF_UP);
		return new String[]{decimal.toPlainString(), FILE_SIZE_UNITS[unitIndex]};
	}

	/**
	 * 规范路径：连续的分隔符合并为一个，如 /sdcard//xCloud/a.mp4 为 /sdcard/xCloud/a.mp4
	 */
	public static String formatFilePath(String path, String separator) {
		if (path == null || separator == null || separator.length() == 0) {
			return path;
		}
		String doubled = separator + separator;
		// A loop is needed because one replace pass can leave doubles behind. "a///b" becomes
		// "a//b" after the first pass and "a/b" after the second.
		while (path.contains(doubled)) {
			path = path.replace(doubled, separator);
		}
		return path;
	}

	/**
	 * 路径中的文件名
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}
		// If the path has no '/', File.separatorChar is tried next. A path with neither is
		// returned whole, and a trailing separator yields an empty name.
		int index = path.lastIndexOf('/');
		if (index < 0) {
			index = path.lastIndexOf(File.separatorChar);
		}
		return index < 0 ? path : path.substring(index + 1);
	}

	/**
	 * 目录下的所有文件（不含子目录）
	 */
	public static List<File> getFiles(String dirPath) {
		List<File> fileList = new ArrayList<File>();
		if (TextUtils.isEmpty(dirPath)) {
			return fileList;
		}
		// listFiles returns null when the path is not a readable directory, so a missing directory
		// gives an empty list rather than an error.
		File[] files = new File(dirPath).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					fileList.add(file);
				}
			}
		}
		return fileList;
	}

	/**
	 * 根据文件名的后缀得到MIME类型，未知时为 *&#47;*
	 */
	public static String getMIMEType(String fileName) {
		String type = null;
		if (fileName != null) {
			int dotIndex = fileName.lastIndexOf('.');
			if (dotIndex >= 0 && dotIndex < fileName.length() - 1) {
				// Lowercasing lets "A.JPG" find the same MimeTypeMap entry as "a.jpg".
				String suffix = fileName.substring(dotIndex + 1).toLowerCase(Locale.getDefault());
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
			}
		}
		return type == null ? "*/*" : type;
	}

	public static String getMIMEType(File file) {
		return getMIMEType(file == null ? null : file.getName());
	}

	/**
	 * 文件不存在时创建（包括上级目录）
	 */
	public static void createFileIfNotExist(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return;
		}
		File file = new File(filePath);
		if (file.exists()) {
			return;
		}
		File parent = file.getParentFile();
		// Failures of mkdirs and createNewFile are only logged, so callers cannot tell whether the
		// file now exists.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除文件或目录（包括目录下的所有内容）
	 */
	public static boolean deleteFileByFile(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		if (file.isDirectory()) {
			// Children are removed first because File.delete fails on a non-empty directory. A
			// child that cannot be removed makes the final delete of this directory return false.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFileByFile(child);
				}
			}
		}
		return file.delete();
	}

	public static void deleteFileByPath(String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			deleteFileByFile(new File(filePath));
		}
	}

	/**
	 * 删除目录下的所有文件和子目录，目录本身保留
	 *
	 * @return 全部删除成功时为true
	 */
	public static boolean delAllFile(String dirPath) {
		if (TextUtils.isEmpty(dirPath)) {
			return false;
		}
		File dir = new File(dirPath);
		if (!dir.exists() || !dir.isDirectory()) {
			return false;
		}
		boolean result = true;
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// Keeps deleting after a failure so that as many entries as possible are removed;
				// the result is false if any single entry fails.
				if (!deleteFileByFile(child)) {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * 读出流中的全部字节
	 */
	public static byte[] streamToBytes(FileInputStream inputStream) throws IOException {
		// The whole content is held in memory until the end of the stream. This method does not
		// close the stream; the caller still owns it.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, len);
		}
		return outputStream.toByteArray();
	}
}
