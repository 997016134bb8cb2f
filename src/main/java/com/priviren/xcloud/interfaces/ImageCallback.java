/*
 * Has one method, so the image loader can take a lambda to deliver the result.
 */
package com.priviren.xcloud.interfaces;

import android.graphics.drawable.Drawable;

/**
 * Receives an image once it has been loaded; the drawable is null when loading failed.
 */
public interface ImageCallback {
	public void imageLoaded(Drawable imageDrawable);
}
