/*
 * Shows a bitmap through the product of two matrices. baseMatrix fits and centres the bitmap and
 * is recomputed whenever the view size changes. suppMatrix holds the user's zoom and pan in view
 * coordinates and survives resizes. Zooming, panning and the timed animations all edit suppMatrix
 * and then apply getImageViewMatrix. Animations run as a single pendingAnim runnable, which a new
 * animation or a new bitmap cancels first.
 */
package com.priviren.xcloud.widget.expand;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可缩放、拖动的图片控件<br>
 * The bitmap is first fitted into the view (base matrix). Zoom and pan are kept in a second matrix,
 * so a scale of 1 always means "fitted". MyGallery drives it: pinch and double-tap zoom, panning
 * a zoomed image, and the small animations that put the image back in place on release.
 */
public class ImageViewTouchBase extends ImageView {
	/** 图片适应控件大小的矩阵 */
	protected Matrix baseMatrix = new Matrix();
	/** 用户缩放、拖动的矩阵 */
	protected Matrix suppMatrix = new Matrix();
	private Matrix displayMatrix = new Matrix();
	private float[] matrixValues = new float[9];
	protected Bitmap bitmap;
	/** 允许的最小缩放比例 */
	protected float minZoom = 0.5f;
	/**
	 * Starts at −1 so the first layout always counts as a size change.
	 */
	private int viewWidth = -1, viewHeight = -1;
	private Runnable pendingAnim;

	public ImageViewTouchBase(Context context) {
		super(context);
		init();
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Only the MATRIX scale type makes ImageView use the matrices set here.
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left;
		int height = bottom - top;
		// The fit is worked out again when the size changes; the user's zoom is kept.
		if (width != viewWidth || height != viewHeight) {
			viewWidth = width;
			viewHeight = height;
			if (bitmap != null) {
				setBaseMatrix();
				setImageMatrix(getImageViewMatrix());
			}
		}
	}

	/**
	 * 设置图片，resetSupp为true时清除缩放和拖动
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		// A running animation would otherwise keep moving the new bitmap.
		stopAnim();
		this.bitmap = bitmap;
		super.setImageBitmap(bitmap);
		if (bitmap == null) {
			baseMatrix.reset();
			suppMatrix.reset();
			setImageMatrix(null);
			return;
		}
		// Before the first layout the size is unknown, so onLayout computes the fit later.
		if (getWidth() > 0) {
			setBaseMatrix();
		}
		if (resetSupp) {
			suppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
	}

	/** Fits the bitmap into the view, centred, keeping its aspect ratio. */
	private void setBaseMatrix() {
		float viewW = getWidth();
		float viewH = getHeight();
		float bmpW = bitmap.getWidth();
		float bmpH = bitmap.getHeight();
		baseMatrix.reset();
		// Example: a 2000×1000 bitmap in a 1080×1920 view gives a scale of 0.54. The image is then
		// 1080×540, moved down 690 px.
		float scale = Math.min(viewW / bmpW, viewH / bmpH);
		baseMatrix.postScale(scale, scale);
		baseMatrix.postTranslate((viewW - bmpW * scale) / 2f, (viewH - bmpH * scale) / 2f);
	}

	protected Matrix getImageViewMatrix() {
		displayMatrix.set(baseMatrix);
		// The user matrix is applied after the fit, so its translations and pivots are in view
		// pixels.
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	/**
	 * 当前缩放比例，1表示适应控件大小
	 */
	public float getScale() {
		suppMatrix.getValues(matrixValues);
		// Reads only the user matrix's x scale, so 1 means fitted regardless of bitmap size.
		return matrixValues[Matrix.MSCALE_X];
	}

	/**
	 * 最大缩放比例: at least 4, or twice the size at which one bitmap pixel fills one screen pixel.
	 */
	public float getMaxZoom() {
		if (bitmap == null || getWidth() <= 0 || getHeight() <= 0) {
			return 4f;
		}
		float fw = (float) bitmap.getWidth() / getWidth();
		float fh = (float) bitmap.getHeight() / getHeight();
		// Example: a 4000 px wide bitmap in a 1000 px view gives 4 × 2 = 8.
		return Math.max(4f, Math.max(fw, fh) * 2f);
	}

	/**
	 * 图片当前在控件中的位置，没有图片时为null
	 */
	public RectF getRectF() {
		if (bitmap == null) {
			return null;
		}
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		getImageViewMatrix().mapRect(rect);
		return rect;
	}

	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	/**
	 * 以(centerX, centerY)为中心缩放到scale
	 */
	public void zoomTo(float scale, float centerX, float centerY) {
		if (bitmap == null) {
			return;
		}
		scale = Math.max(minZoom, Math.min(scale, getMaxZoom()));
		// The change is applied relative to the current scale. Example: at 2 with a target of 3,
		// the matrix is scaled by 1.5 about the centre point.
		float deltaScale = scale / getScale();
		suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * 以控件中心为中心，在durationMs毫秒内缩放到scale，结束后图片回到合适的位置
	 */
	public void zoomToDur(float scale, int durationMs) {
		animateZoom(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
	}

	/**
	 * 以点击的位置为中心放大到scale
	 */
	public void zoomToPoint(float scale, float x, float y) {
		animateZoom(scale, x, y, 200);
	}

	private void animateZoom(final float targetScale, final float centerX, final float centerY,
			final int durationMs) {
		if (bitmap == null) {
			return;
		}
		stopAnim();
		final float startScale = getScale();
		final long startTime = SystemClock.uptimeMillis();
		pendingAnim = new Runnable() {
			@Override
			public void run() {
				float t = Math.min(1f, (float) (SystemClock.uptimeMillis() - startTime) / durationMs);
				// The scale is interpolated linearly. zoomTo clamps every step, so a target out of
				// range stops at the limit.
				zoomTo(startScale + (targetScale - startScale) * t, centerX, centerY);
				if (t < 1f) {
					postDelayed(this, 16);
				} else {
					pendingAnim = null;
					// After the last frame the image is moved back so no gap shows.
					center(true, true);
				}
			}
		};
		post(pendingAnim);
	}

	/**
	 * 拖动图片。The move is limited so that no gap opens at an edge of an image larger than the
	 * view; an image smaller than the view does not move along that axis. Returns false when a
	 * horizontal move was asked for and none was possible (the image is at its edge), so the
	 * gallery can move to the next picture; otherwise whether the image moved at all.
	 */
	public boolean postTranslate(float dx, float dy) {
		RectF rect = getRectF();
		if (rect == null) {
			return false;
		}
		float moveX = limitMove(dx, rect.left, rect.right, getWidth());
		float moveY = limitMove(dy, rect.top, rect.bottom, getHeight());
		if (moveX != 0 || moveY != 0) {
			suppMatrix.postTranslate(moveX, moveY);
			setImageMatrix(getImageViewMatrix());
		}
		if (dx != 0) {
			// A horizontal request decides the result even if a vertical move happened.
			return moveX != 0;
		}
		return moveY != 0;
	}

	/**
	 * Returns how far an axis may move. Example: an image spanning −100 to 1200 in a 1080 view may
	 * move +50 when asked for +50, but only −120 when asked for −200.
	 */
	private float limitMove(float d, float start, float end, int size) {
		if (end - start <= size) {
			return 0;
		}
		if (d > 0) {
			// Moving towards the end: the start edge may not come past 0.
			return Math.max(0, Math.min(d, -start));
		} else if (d < 0) {
			return Math.min(0, Math.max(d, size - end));
		}
		return 0;
	}

	/**
	 * 在durationMs毫秒内垂直移动dy
	 */
	public void postTranslateDur(final float dy, final int durationMs) {
		if (bitmap == null) {
			return;
		}
		stopAnim();
		final long startTime = SystemClock.uptimeMillis();
		pendingAnim = new Runnable() {
			float moved = 0;

			@Override
			public void run() {
				float t = Math.min(1f, (float) (SystemClock.uptimeMillis() - startTime) / durationMs);
				// Each frame moves by the difference to the eased total, so the sum is exactly dy
				// however the frames are spaced. This move is not limited at the edges.
				float step = dy * t - moved;
				moved += step;
				suppMatrix.postTranslate(0, step);
				setImageMatrix(getImageViewMatrix());
				if (t < 1f) {
					postDelayed(this, 16);
				} else {
					pendingAnim = null;
				}
			}
		};
		post(pendingAnim);
	}

	/**
	 * 松手后调整水平位置: an image narrower than the view is centred, a wider one is moved so that no
	 * gap shows at its left or right edge.
	 */
	public void changepost() {
		center(true, false);
	}

	/**
	 * Puts the image back in place along the chosen axes: centred when smaller than the view,
	 * otherwise without a gap at either edge.
	 */
	protected void center(boolean horizontal, boolean vertical) {
		RectF rect = getRectF();
		if (rect == null) {
			return;
		}
		float dx = 0, dy = 0;
		if (horizontal) {
			dx = centerDelta(rect.left, rect.right, getWidth());
		}
		if (vertical) {
			dy = centerDelta(rect.top, rect.bottom, getHeight());
		}
		if (dx != 0 || dy != 0) {
			suppMatrix.postTranslate(dx, dy);
			setImageMatrix(getImageViewMatrix());
		}
	}

	private float centerDelta(float start, float end, int size) {
		float length = end - start;
		if (length < size) {
			// A shorter image is centred. Example: 540 px long in a 1920 px view starting at 100
			// moves by 590, so it starts at 690.
			return (size - length) / 2f - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}

	private void stopAnim() {
		if (pendingAnim != null) {
			removeCallbacks(pendingAnim);
			pendingAnim = null;
		}
	}
}
