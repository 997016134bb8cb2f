/*
 * Gives LocalFile and LocalMediaFolder a thumbnail slot and the recycle helper they share.
 */
package com.priviren.xcloud.domain;

import android.graphics.Bitmap;

/**
 * A local item shown with a thumbnail. The bitmap is not serialized.
 */
public abstract class ThumbnailDomain extends Domain {

	private static final long serialVersionUID = 1L;

	/** 缩略图 */
	private transient Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void recycleBitmap() {
		recycle(bitmap);
		bitmap = null;
	}

	protected static void recycle(Bitmap bitmap) {
		// A null or already recycled bitmap is skipped, so a second recycleBitmap call does
		// nothing.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
