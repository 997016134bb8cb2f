/*
 * Decodes an image file at full size and, on OutOfMemoryError, retries with inSampleSize 2, 4 and
 * then 8, so a 4000x3000 picture may come back as 500x375; it gives null once the attempt at 8
 * also fails.
 */
package com.priviren.xcloud.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片文件解码
 */
public class LoadImageUtil {

	/**
	 * 按原尺寸解码图片文件；内存不足时缩小一半重试，仍失败或不是图片时为null
	 */
	public static Bitmap getFullSizeBitmap(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (options.inSampleSize <= 8) {
			try {
				return BitmapFactory.decodeFile(path, options);
			} catch (OutOfMemoryError e) {
				options.inSampleSize *= 2;
			}
		}
		return null;
	}
}
