/*
 * Stateless bitmap helpers. They choose a window of at most 100 images around the current one for
 * a gallery, convert between Bitmap and Drawable, and draw new bitmaps with a fading mirror
 * reflection, rounded corners, grayscale or a new size. The reflection, rounded and gray helpers
 * draw into a newly created ARGB_8888 bitmap and leave the input unchanged. Every helper returns
 * null for null input.
 */
package com.priviren.xcloud.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 图片处理
 */
public class ImageUtil {

	/**
	 * 图片浏览时最多一次传入的图片数
	 */
	private static final int GALLERY_MAX_COUNT = 100;

	/**
	 * 倒影与原图之间的间隔
	 */
	private static final int REFLECTION_GAP = 4;

	/**
	 * 图片浏览的范围：在全部图片中的开始、结束位置（都包含），以及当前图片在范围中的位置
	 */
	public static class ImageGalleryPositionResult {
		/**
		 * The start and end positions are inclusive indexes into the full image list; the current
		 * position is relative to start.
		 */
		private final int resultStartPosition;
		private final int resultEndPosition;
		private final int resultCurPostion;

		ImageGalleryPositionResult(int resultStartPosition, int resultEndPosition, int resultCurPostion) {
			this.resultStartPosition = resultStartPosition;
			this.resultEndPosition = resultEndPosition;
			this.resultCurPostion = resultCurPostion;
		}

		public int getResultStartPosition() {
			return resultStartPosition;
		}

		public int getResultEndPosition() {
			return resultEndPosition;
		}

		public int getResultCurPostion() {
			return resultCurPostion;
		}
	}

	/**
	 * 以当前图片为中心，在全部图片中取最多 GALLERY_MAX_COUNT 张的范围
	 *
	 * @param totalCount 图片总数
	 * @param position   当前图片的位置
	 * @return 范围，位置不在图片中时为null
	 */
	public static ImageGalleryPositionResult calcBestPosition(int totalCount, int position) {
		if (totalCount <= 0 || position < 0 || position >= totalCount) {
			return null;
		}
		// Centers the window on the current image, then shifts it back when it runs past the end.
		// For 300 images at position 280: start 230 and end 329 become end 299 and start 200, with
		// current 80. Position 10 gives 0–99 with current 10; 30 images give 0–29.
		int start = position - GALLERY_MAX_COUNT / 2;
		if (start < 0) {
			start = 0;
		}
		int end = start + GALLERY_MAX_COUNT - 1;
		if (end > totalCount - 1) {
			end = totalCount - 1;
			start = Math.max(0, end - GALLERY_MAX_COUNT + 1);
		}
		return new ImageGalleryPositionResult(start, end, position - start);
	}

	public static Drawable convertBitmapToDrawable(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(bitmap);
	}

	public static Bitmap convertDrawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			// Returns the drawable's own bitmap, not a copy, so changes to it show in the
			// drawable.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size report -1. Clamping to 1 keeps createBitmap from
		// failing on a zero or negative size.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 带倒影的图片：原图下方接一半高度的渐隐倒影
	 */
	public static Bitmap createReflectionImageWithOrigin(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// Flips vertically and copies only the lower half. For height 200, rows 100–199 become a
		// 100-pixel reflection, and the result is 200 + 100 + 4 = 304 pixels tall.
		matrix.preScale(1, -1);
		Bitmap reflectionImage = Bitmap.createBitmap(bitmap, 0, height / 2, width, height / 2, matrix, false);
		Bitmap result = Bitmap.createBitmap(width, height + height / 2 + REFLECTION_GAP, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.drawBitmap(reflectionImage, 0, height + REFLECTION_GAP, null);

		Paint paint = new Paint();
		// The gradient runs from the bottom of the original to the bottom of the result, from
		// partly opaque to fully transparent. With DST_IN, the pixels already drawn keep only that
		// alpha, so the reflection fades out.
		paint.setShader(new LinearGradient(0, height, 0, result.getHeight(), 0x70ffffff, 0x00ffffff,
				Shader.TileMode.CLAMP));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, result.getHeight(), paint);
		return result;
	}

	/**
	 * 圆角图片
	 *
	 * @param roundPx 圆角半径
	 */
	public static Bitmap createRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		// The rounded mask must be drawn first: SRC_IN then keeps the source pixels only where the
		// mask is opaque, leaving the corners transparent.
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 灰度图
	 */
	public static Bitmap getGrayPicture(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(gray);
		ColorMatrix colorMatrix = new ColorMatrix();
		// Saturation 0 maps each pixel to its weighted luminance and keeps its alpha.
		colorMatrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return gray;
	}

	/**
	 * 缩放图片到指定宽高
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		// X and Y are scaled independently, so the aspect ratio can change. For example, 400×200
		// to 100×100 uses 0.25 and 0.5. The final true turns on filtering for smoother results.
		matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
