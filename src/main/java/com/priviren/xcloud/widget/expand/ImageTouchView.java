/*
 * Extends ImageViewTouchBase with its own touch handling for cropping. Moves and pinches change
 * suppMatrix directly. Each change, and each change of settings, bitmap or layout, goes through
 * limitAndApply. limitAndApply first enlarges the image to the strictest of three lower bounds,
 * then shifts it to cover the limit rectangle. When there is no limit rectangle, it recentres the
 * image instead.
 */
package com.priviren.xcloud.widget.expand;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可拖动、双指缩放的图片控件(用于头像裁剪)<br>
 * Handles its own touches: one finger moves the image, two fingers zoom it around their middle.
 * With a limit rectangle set (the cut-out), the image always covers that rectangle; with
 * setMinImageZoom(true) it is never shown smaller than the minimum width and height.
 */
public class ImageTouchView extends ImageViewTouchBase {
	/**
	 * Lower bound on the zoom relative to the fitted size. limitAndApply enforces it against the
	 * current scale.
	 */
	private float scaleMinRate = 0.5f;
	private boolean isMinImageZoom = false;
	private int minWidth = 0, minHeight = 0;
	private RectF limitRect;

	private float lastX, lastY;
	private float startDistance;
	private float startScale;
	private boolean isZooming = false;
	private float[] values = new float[9];

	public ImageTouchView(Context context) {
		super(context);
	}

	public ImageTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 最小缩放比例(相对于适应控件大小)
	 */
	public void setScaleMinRate(float scaleMinRate) {
		this.scaleMinRate = scaleMinRate;
		// Also sets the base class's minZoom, so zoomTo clamps pinches to the same floor.
		minZoom = scaleMinRate;
	}

	/**
	 * 是否限制图片不小于最小宽高
	 */
	public void setMinImageZoom(boolean isMinImageZoom) {
		this.isMinImageZoom = isMinImageZoom;
		limitAndApply();
	}

	public void setMinWithAndHeight(int minWidth, int minHeight) {
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		limitAndApply();
	}

	/**
	 * 图片必须覆盖的区域(控件坐标)
	 */
	public void setLimitPoint(float left, float top, float right, float bottom) {
		limitRect = new RectF(left, top, right, bottom);
		limitAndApply();
	}

	@Override
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		super.setImageBitmapResetBase(bitmap, resetSupp);
		limitAndApply();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			limitAndApply();
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getImageWidth() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public int getImageHeight() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	/**
	 * 图片像素到屏幕像素的缩放比例
	 */
	public float getDisplayScale() {
		getImageViewMatrix().getValues(values);
		// Reads the full display matrix, including the base fit, so the value converts bitmap
		// pixels to view pixels.
		return values[Matrix.MSCALE_X];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a bitmap, touches go to ImageView's normal handling.
		if (bitmap == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			isZooming = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				startDistance = distance(event);
				startScale = getScale();
				// Fingers closer than 10 px do not start a zoom, which avoids dividing by a
				// near-zero start distance.
				isZooming = startDistance > 10f;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isZooming && event.getPointerCount() >= 2) {
				// Example: start scale 1, with the fingers going from 100 to 150 px apart, asks
				// for 1.5. zoomTo clamps this to its range.
				float scale = startScale * distance(event) / startDistance;
				float midX = (event.getX(0) + event.getX(1)) / 2f;
				float midY = (event.getY(0) + event.getY(1)) / 2f;
				zoomTo(scale, midX, midY);
				limitAndApply();
			} else if (!isZooming) {
				float dx = event.getX() - lastX;
				float dy = event.getY() - lastY;
				lastX = event.getX();
				lastY = event.getY();
				// Panning writes suppMatrix directly, bypassing the base class's edge limits.
				// limitAndApply then enforces the cut-out.
				suppMatrix.postTranslate(dx, dy);
				limitAndApply();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left on screen continues the move from where it is now.
			isZooming = false;
			// The remaining finger's position becomes the new reference, so the image does not
			// jump when one finger lifts.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(index);
			lastY = event.getY(index);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isZooming = false;
			break;
		}
		// All touches are consumed, so the view keeps the gesture from the start.
		return true;
	}

	private float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Enlarges the image to the minimum size and the cut-out, then moves it so it covers the
	 * cut-out. Without a cut-out the image is only kept from leaving a gap like the base class.
	 */
	private void limitAndApply() {
		RectF rect = getRectF();
		// Before the first layout the fit is not known yet; onLayout applies the limits then.
		if (rect == null || getWidth() == 0) {
			return;
		}
		float needScale = 1f;
		// Example: a current scale of 0.4 with a floor of 0.5 needs a factor of 1.25.
		if (getScale() < scaleMinRate) {
			needScale = scaleMinRate / getScale();
		}
		if (isMinImageZoom && minWidth > 0 && minHeight > 0) {
			// The sizes are compared on screen. Example: a minimum width of 300 against a 200 px
			// wide image needs 1.5.
			needScale = Math.max(needScale, Math.max(minWidth / rect.width(), minHeight / rect.height()));
		}
		if (limitRect != null) {
			needScale = Math.max(needScale,
					Math.max(limitRect.width() / rect.width(), limitRect.height() / rect.height()));
		}
		if (needScale > 1f) {
			// Enlarging about the view's centre keeps the visible middle in place. The rectangle
			// is then read again for the move below.
			suppMatrix.postScale(needScale, needScale, getWidth() / 2f, getHeight() / 2f);
			setImageMatrix(getImageViewMatrix());
			rect = getRectF();
		}
		if (limitRect != null) {
			float dx = 0, dy = 0;
			// A gap on one side is closed by moving the image toward it. After the enlargement
			// above, the image is at least as large as the limit, so a gap cannot open on both
			// sides.
			if (rect.left > limitRect.left) {
				dx = limitRect.left - rect.left;
			} else if (rect.right < limitRect.right) {
				dx = limitRect.right - rect.right;
			}
			if (rect.top > limitRect.top) {
				dy = limitRect.top - rect.top;
			} else if (rect.bottom < limitRect.bottom) {
				dy = limitRect.bottom - rect.bottom;
			}
			suppMatrix.postTranslate(dx, dy);
			setImageMatrix(getImageViewMatrix());
		} else {
			center(true, true);
		}
	}
}
