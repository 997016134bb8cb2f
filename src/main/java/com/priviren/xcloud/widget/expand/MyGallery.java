/*
 * An image-viewing Gallery whose items each hold an ImageViewTouchBase found by R.id.myImageView,
 * and which decides between paging the gallery and panning or zooming that image. A touch listener
 * does two-finger pinch zoom relative to the scale at touch-down. A scroll pans the image when it
 * is larger than the view and otherwise moves the gallery, and a fling pages only when the image
 * is not enlarged. On finger up the image is brought back to at least 1x and adjusted vertically,
 * and a double tap toggles between 3x and 1x.
 */
package com.priviren.xcloud.widget.expand;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.priviren.xcloud.R;

/**
 * <h3>Description：</h3>显示大图的画廊控件
 */
public class MyGallery extends Gallery {
	private GestureDetector gestureScanner;

	/** 是否允许滑动切换图片 */
	private boolean isScrollable = true;

	public MyGallery(Context context) {
		super(context);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor creates the gesture detector and the pinch listener, so views
		// built through the other two constructors have no double tap or pinch.
		gestureScanner = new GestureDetector(new MySimpleGesture());
		this.setOnTouchListener(new OnTouchListener() {
			/** 起始缩放值 */
			private float baseValue;

			/** 起始图像缩放 */
			private float originalScale;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageViewTouchBase imageView = getSelectedView();
				if (imageView != null) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Resetting baseValue makes the next two-finger move record the reference
						// distance instead of zooming.
						baseValue = 0.0f;
						originalScale = imageView.getScale();
					}
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						// 如果是两个手指时才会有缩放
						if (event.getPointerCount() == 2) {
							float x = event.getX(0) - event.getX(1);
							float y = event.getY(0) - event.getY(1);
							float value = (float) Math.sqrt(x * x + y * y);// 计算两点的距离
							// The first two-finger move only records the finger distance, because
							// the zoom is a ratio against it. Fingers 200 px apart at first and
							// 300 px later give a scale of 1.5, so an image at 2x at touch-down
							// goes to 3x.
							if (baseValue == 0.0f) {
								baseValue = value;
							} else {
								float scale = value / baseValue;
								// x + event.getX(1) works out to event.getX(0), and the y value
								// likewise, so the zoom is centred on the first pointer.
								imageView.zoomTo(scale * originalScale, x + event.getX(1),
										y + event.getY(1));
								// Consuming the event keeps the gallery from scrolling during a
								// pinch; single-finger moves fall through and return false.
								return true;
							}
						}
					}
				}
				return false;
			}
		});
	}

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public ImageViewTouchBase getSelectedView() {
		View view = super.getSelectedView();
		if (view == null) {
			return null;
		}
		// Returns the image inside the selected item, or null when no item is selected; each item
		// view is expected to contain R.id.myImageView.
		return (ImageViewTouchBase) view.findViewById(R.id.myImageView);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// While scrolling is off, a fling neither steps to another item nor moves the image.
		if (!isScrollable) {
			return true;
		}
		// 图像未放大时才切换到上一张或下一张
		int keyCode;
		// A finger moving right maps to DPAD_LEFT, which is the previous item, and a finger moving
		// left maps to the next item; onKeyDown steps the gallery one position.
		if (e2.getX() > e1.getX()) {
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		ImageViewTouchBase imageView = getSelectedView();
		if (imageView != null) {
			RectF rect = imageView.getRectF();
			if (rect != null) {
				// An enlarged image swallows the fling so it is not paged away while zoomed; a
				// null RectF also blocks paging.
				if (imageView.getScale() <= 1) {
					onKeyDown(keyCode, null);
				}
			}
		} else {
			onKeyDown(keyCode, null);
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// While scrolling is off, the scroll is ignored before any panning, so neither the image
		// nor the gallery moves.
		if (!isScrollable) {
			return false;
		}
		// 如果当前图像缩放后超出屏幕,则不处理,交由图像自身处理
		ImageViewTouchBase imageView = getSelectedView();
		if (imageView != null) {
			RectF rectF = imageView.getRectF();
			if (rectF != null) {
				// When the image's left edge is inside the view, the horizontal movement goes to
				// the gallery. The image is panned vertically only when it is zoomed and not
				// wholly inside the vertical bounds.
				if (rectF.left > 0) {// 放缩后的左边距大于0（出现了黑边）
					if ((rectF.top >= 0 && rectF.bottom <= imageView.getWidth()) || imageView.getScale() <= 1) {// 上下没有黑边，水平方向无法移动
						super.onScroll(e1, e2, distanceX, distanceY);
					} else {// 上下有黑边，水平方向可移动
						imageView.postTranslate(0, -distanceY);
						super.onScroll(e1, e2, distanceX, distanceY);
					}
				} else if (rectF.right < imageView.getWidth()) {// 右边距小于屏幕宽度时
					if ((rectF.top >= 0 && rectF.bottom <= imageView.getWidth()) || imageView.getScale() <= 1) {
						super.onScroll(e1, e2, distanceX, distanceY);
					} else {
						imageView.postTranslate(0, -distanceY);
						super.onScroll(e1, e2, distanceX, distanceY);
					}
				} else {
					// When the image covers both side edges it pans itself first, and the gallery
					// scrolls only if postTranslate reports that the image could not move.
					if (!imageView.postTranslate(-distanceX, -distanceY)) {
						super.onScroll(e1, e2, distanceX, distanceY);
					}
				}
			} else {
				super.onScroll(e1, e2, distanceX, distanceY);
			}
		} else {
			super.onScroll(e1, e2, distanceX, distanceY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When a gesture detector exists, every event reaches it first, so double taps are seen
		// whatever the gallery does with the touch.
		if (gestureScanner != null) {
			gestureScanner.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// 获取当前选中项
			ImageViewTouchBase imageView = getSelectedView();
			if (imageView != null) {
				// 获取当前图像Bitmap的Rectf
				RectF r = imageView.getRectF();
				// An image shrunk below 1x by a pinch animates back to 1x over 200 ms.
				if (imageView.getScale() < 1f) {
					// 恢复原比例过程中加入动画
					imageView.zoomToDur(1f, 200);
				} else {
					imageView.changepost();
				}
				// r was read before the zoom above, so the vertical correction uses the rectangle
				// from before the release.
				if (r != null) {
					int height = imageView.getHeight();
					float bitmapHeight = r.height();
					if (bitmapHeight < height) {
						// A shorter image is centred. With a view 800 high and an image 400 high
						// whose top is at 100, y = 200 - 100 = 100, which moves the image's top to
						// 200.
						float y = (height - bitmapHeight) / 2 - r.top;
						imageView.postTranslateDur(y, 200);
					} else {
						// A taller image is moved so that no gap shows at the top or bottom, with
						// a gap at the top corrected first.
						if (r.top > 0) {
							imageView.postTranslateDur(-r.top, 200);
						} else if (r.bottom < height) {
							imageView.postTranslateDur((height - r.bottom), 200);
						}
					}
				}
			}
			break;
		default:
			break;
		}
		// The gallery's own handling still runs for every event after this.
		return super.onTouchEvent(event);
	}

	public void setScrollable(boolean isScrollable) {
		this.isScrollable = isScrollable;
	}

	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// 双击放大到3倍，已放大时恢复原比例
			ImageViewTouchBase imageView = getSelectedView();
			if (imageView != null) {
				float scale = imageView.getScale();
				// Above 2x, or at the maximum zoom, a double tap returns the image to 1x;
				// otherwise it zooms to 3x around the tap point. At 1.5x, one double tap goes to
				// 3x and a second returns to 1x.
				if (scale > 2 || scale >= imageView.getMaxZoom()) {
					imageView.zoomTo(1f);
				} else {
					imageView.zoomToPoint(3, e.getX(), e.getY());
				}
			}
			return true;
		}
	}
}
