/*
 * onMeasure gives every child the full size, and onLayout lines up the visible children and keeps
 * the scroll on the page of curScreen. Touches pass through onInterceptTouchEvent, which takes
 * over horizontal drags, and then onTouchEvent, which moves the content with the finger. On
 * release onTouchEvent picks a page by fling speed or by the nearest page and hands it to
 * snapToScreen. snapToScreen starts the Scroller, and computeScroll advances it one frame at a
 * time. onTouchEvent sets isScrollByUser just before calling snapToScreen, which clears it, so the
 * listener can tell swipes from calls made by code.
 */
package com.priviren.xcloud.widget.expand;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.priviren.xcloud.interfaces.OnViewChangeListener;

/**
 * 左右滑动翻页的布局(引导页)<br>
 * Lays its children side by side, each as wide as the layout, and shows one at a time. A swipe
 * or fling moves to the neighbouring page; a short drag springs back. The listener hears the new
 * page index once a page has settled.
 */
public class MyScrollLayout extends ViewGroup {
	/**
	 * Fling threshold in dp per second; it is converted to pixels with the display density each
	 * time a finger lifts.
	 */
	private static final int SNAP_VELOCITY_DP = 300;

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	/**
	 * Index of the current page; snapToScreen updates it at once, while the scroll animation is
	 * still running.
	 */
	private int curScreen = 0;
	private int touchSlop;
	/**
	 * lastMotionX is the x of the previous event and gives the drag step; downX and downY hold the
	 * ACTION_DOWN point for the slop test.
	 */
	private float lastMotionX, downX, downY;
	private boolean isDragging = false;
	/** 当前滚动是否由用户手势引起 */
	private boolean isScrollByUser = false;
	private OnViewChangeListener onViewChangeListener;

	public MyScrollLayout(Context context) {
		super(context);
		init(context);
	}

	public MyScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnViewChangeListener(OnViewChangeListener onViewChangeListener) {
		this.onViewChangeListener = onViewChangeListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(left, 0, left + width, b - t);
				left += width;
			}
		}
		// The scroll is reset only when no animation runs, so a layout pass does not jump in the
		// middle of one. After a resize this keeps the current page in view: page 2 at width 1080
		// gives scrollX 2160.
		if (scroller.isFinished()) {
			scrollTo(curScreen * width, 0);
		}
	}

	/**
	 * 滚动到第whichScreen页
	 */
	public void snapToScreen(int whichScreen) {
		// Clamped to a real page. With no children, min gives -1 and max raises it to 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			// Duration is twice the distance in pixels, capped at 600 ms: 150 px takes 300 ms, and
			// 1080 px is capped at 600 ms.
			scroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 600));
		}
		// The listener is told when the snap starts, not when it ends, and only for a new index;
		// springing back to the same page reports nothing.
		boolean changed = whichScreen != curScreen;
		curScreen = whichScreen;
		invalidate();
		if (changed && onViewChangeListener != null) {
			onViewChangeListener.OnViewChange(curScreen, isScrollByUser);
		}
		// Cleared so that a later snapToScreen called from code reports fromUser as false.
		isScrollByUser = false;
	}

	public int getCurScreen() {
		return curScreen;
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset is true while the animation runs; postInvalidate asks for another
		// frame, which calls computeScroll again until the Scroller finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			lastMotionX = downX;
			// A touch during a scroll catches the page.
			isDragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			// A drag counts as horizontal once it passes the touch slop and is wider than it is
			// tall; vertical drags stay with the children.
			if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
				isDragging = true;
				// Restarting from the current point keeps the first move in onTouchEvent from
				// jumping by the slop distance.
				lastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isDragging = false;
			break;
		}
		// Returning true sends the rest of the gesture to onTouchEvent, and the children get
		// ACTION_CANCEL.
		return isDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// One tracker per gesture, obtained on the first event and recycled on up or cancel.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Stops the running snap, so the finger catches the page where it is.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// deltaX is positive when the finger moves left, which scrolls toward the next page.
			int deltaX = (int) (lastMotionX - x);
			lastMotionX = x;
			// Drags are clamped to [0, (pages-1)*width], so there is no overscroll past the first
			// or the last page.
			int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
			int newScroll = Math.max(0, Math.min(getScrollX() + deltaX, maxScroll));
			scrollTo(newScroll, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			float velocityX = velocityTracker.getXVelocity();
			// At density 3 the threshold is 900 px/s.
			float snapVelocity = SNAP_VELOCITY_DP * getResources().getDisplayMetrics().density;
			isScrollByUser = true;
			// A positive velocity means the finger moved right, which goes back one page, but only
			// if a page exists on that side.
			if (velocityX > snapVelocity && curScreen > 0) {
				snapToScreen(curScreen - 1);
			} else if (velocityX < -snapVelocity && curScreen < getChildCount() - 1) {
				snapToScreen(curScreen + 1);
			} else {
				int width = getWidth();
				// Nearest page, rounding at the halfway point. At width 1080, scrollX 1700 gives
				// (1700+540)/1080 = 2, and scrollX 1600 gives 2140/1080 = 1. Width 0 keeps the
				// current page and avoids a division by zero.
				snapToScreen(width == 0 ? curScreen : (getScrollX() + width / 2) / width);
			}
			velocityTracker.recycle();
			velocityTracker = null;
			isDragging = false;
			break;
		}
		// Always consumes the event, so this layout keeps getting the rest of the gesture.
		return true;
	}
}
