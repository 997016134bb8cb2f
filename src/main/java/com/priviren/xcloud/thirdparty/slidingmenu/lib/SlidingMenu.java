/*
 * Slides a content layer over a menu layer inside a RelativeLayout. All motion is one number,
 * offset, the content's horizontal translation. applyOffset turns it into translation, dimming and
 * menu visibility; moveTo changes it at once or through a posted frame-by-frame animation; touch
 * handling changes it directly during a drag. isMenuShowing is the state being moved to, so it
 * flips when a move starts. The open and close listeners fire at the start and end of the
 * movement. Width-based values only hold after layout, so onSizeChanged puts the content where the
 * state says once the width is known.
 */
package com.priviren.xcloud.thirdparty.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.priviren.xcloud.R;

/**
 * 侧滑菜单<br>
 * Holds two layers: the menu ("behind") and the content ("above") on top of it. Opening the menu
 * slides the content sideways until only behindOffset pixels of it stay on screen, uncovering the
 * menu on the left (LEFT) or on the right (RIGHT). The content can be dragged open or shut
 * depending on the touch mode; a tap on the visible strip of content closes an open menu.
 */
public class SlidingMenu extends RelativeLayout {
	/** 菜单在左侧 */
	public static final int LEFT = 0;
	/** 菜单在右侧 */
	public static final int RIGHT = 1;
	/** 只能从边缘拖出菜单 */
	public static final int TOUCHMODE_MARGIN = 0;
	/** 在整个内容区域都可以拖出菜单 */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** 不能拖出菜单 */
	public static final int TOUCHMODE_NONE = 2;

	/**
	 * Length of a moveTo animation in milliseconds.
	 */
	private static final int ANIM_DURATION = 250;
	/** 边缘拖动区域宽度(dp) */
	private static final int MARGIN_DP = 48;
	/**
	 * Fling threshold in dp per second: at density 3, a release faster than 1200 px/s decides by
	 * its direction.
	 */
	private static final int MIN_FLING_DP = 400;

	public interface OnOpenListener {
		public void onOpen();
	}

	public interface OnOpenedListener {
		public void onOpened();
	}

	public interface OnCloseListener {
		public void onClose();
	}

	public interface OnClosedListener {
		public void onClosed();
	}

	private FrameLayout behindLayout;
	/**
	 * Black view laid over the menu; its alpha is the dimming.
	 */
	private View fadeView;
	private FrameLayout aboveLayout;

	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	/**
	 * Pixels of content left on screen when open; the menu gets the rest of the width.
	 */
	private int behindOffset = 0;
	private boolean fadeEnabled = true;
	private float fadeDegree = 0.33f;
	private int shadowWidth = 0;
	private GradientDrawable shadowDrawable;

	/** 内容层的水平位移，0为关闭 */
	private float offset = 0;
	/** 菜单是否打开(动画的目标状态) */
	private boolean isMenuShowing = false;
	/**
	 * The pending animation step, or null when nothing animates; a new move or a drag cancels it.
	 */
	private Runnable animRunnable;
	private Interpolator interpolator = new DecelerateInterpolator();

	private OnOpenListener onOpenListener;
	private OnOpenedListener onOpenedListener;
	private OnCloseListener onCloseListener;
	private OnClosedListener onClosedListener;

	private int touchSlop;
	private float density;
	private float downX, downY, lastX;
	private boolean isDragging = false;
	/**
	 * Marks a touch that began on the visible content of an open menu; it closes the menu on
	 * release unless it turns into a drag.
	 */
	private boolean isTapToClose = false;
	private VelocityTracker velocityTracker;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		density = getResources().getDisplayMetrics().density;

		behindLayout = new FrameLayout(context);
		// Added first, so the content layer added next draws above it and gets touches first.
		addView(behindLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		fadeView = new View(context);
		fadeView.setBackgroundColor(Color.BLACK);
		// Last child of the menu layer, so the dimming covers the menu.
		behindLayout.addView(fadeView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		aboveLayout = new FrameLayout(context);
		addView(aboveLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingMenu);
			// Each attribute falls back to the field's current default when it is absent.
			mode = array.getInt(R.styleable.SlidingMenu_mode, mode);
			touchModeAbove = array.getInt(R.styleable.SlidingMenu_touchModeAbove, touchModeAbove);
			behindOffset = array.getDimensionPixelSize(R.styleable.SlidingMenu_behindOffset, behindOffset);
			fadeEnabled = array.getBoolean(R.styleable.SlidingMenu_fadeEnabled, fadeEnabled);
			fadeDegree = array.getFloat(R.styleable.SlidingMenu_fadeDegree, fadeDegree);
			shadowWidth = array.getDimensionPixelSize(R.styleable.SlidingMenu_shadowWidth, shadowWidth);
			int aboveId = array.getResourceId(R.styleable.SlidingMenu_viewAbove, 0);
			int behindId = array.getResourceId(R.styleable.SlidingMenu_viewBehind, 0);
			array.recycle();
			if (aboveId != 0) {
				// Inflated with the layer as parent only for its layout params; setContent and
				// setMenu attach the views.
				setContent(LayoutInflater.from(context).inflate(aboveId, aboveLayout, false));
			}
			if (behindId != 0) {
				setMenu(LayoutInflater.from(context).inflate(behindId, behindLayout, false));
			}
		}
		// Applies the margins and the closed offset; the width is still 0 here, so the open offset
		// waits for onSizeChanged.
		updateBehindLayout();
		applyOffset();
	}

	/**
	 * 设置内容层
	 */
	public void setContent(View content) {
		// Any previous content is replaced; getContent reads only the first child.
		aboveLayout.removeAllViews();
		aboveLayout.addView(content, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 内容层的视图，没有时为null
	 */
	public View getContent() {
		return aboveLayout.getChildCount() > 0 ? aboveLayout.getChildAt(0) : null;
	}

	/**
	 * 设置菜单层
	 */
	public void setMenu(View menu) {
		// removeAllViews also takes fadeView out. It is then added back after the menu, so it
		// stays on top and has a single parent.
		behindLayout.removeAllViews();
		behindLayout.addView(menu, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		behindLayout.addView(fadeView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT) {
			throw new IllegalArgumentException("SlidingMenu mode must be LEFT or RIGHT");
		}
		this.mode = mode;
		updateBehindLayout();
		// An open menu jumps to the open offset of the new side without animation.
		if (isMenuShowing) {
			offset = getOpenOffset();
		}
		applyOffset();
	}

	public int getMode() {
		return mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	/**
	 * 菜单打开时内容层留在屏幕上的宽度
	 */
	public void setBehindOffset(int behindOffset) {
		this.behindOffset = behindOffset;
		updateBehindLayout();
		// A closed menu keeps offset 0, so only the margins change.
		if (isMenuShowing) {
			offset = getOpenOffset();
			applyOffset();
		}
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setFadeEnabled(boolean fadeEnabled) {
		this.fadeEnabled = fadeEnabled;
		applyOffset();
	}

	/**
	 * 菜单关闭时的变暗程度(0..1)，菜单随打开逐渐变亮
	 */
	public void setFadeDegree(float fadeDegree) {
		// Checked because fadeDegree becomes the dimming alpha directly.
		if (fadeDegree < 0 || fadeDegree > 1) {
			throw new IllegalArgumentException("The fade degree must be between 0 and 1");
		}
		this.fadeDegree = fadeDegree;
		applyOffset();
	}

	/**
	 * 内容层边缘阴影的宽度，0为不显示
	 */
	public void setShadowWidth(int shadowWidth) {
		this.shadowWidth = shadowWidth;
		invalidate();
	}

	public void setOnOpenListener(OnOpenListener onOpenListener) {
		this.onOpenListener = onOpenListener;
	}

	public void setOnOpenedListener(OnOpenedListener onOpenedListener) {
		this.onOpenedListener = onOpenedListener;
	}

	public void setOnCloseListener(OnCloseListener onCloseListener) {
		this.onCloseListener = onCloseListener;
	}

	public void setOnClosedListener(OnClosedListener onClosedListener) {
		this.onClosedListener = onClosedListener;
	}

	public boolean isMenuShowing() {
		return isMenuShowing;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		moveTo(true, animate);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		moveTo(false, animate);
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		moveTo(!isMenuShowing, animate);
	}

	private void updateBehindLayout() {
		LayoutParams params = (LayoutParams) behindLayout.getLayoutParams();
		// The margin sits on the side the content stays on: LEFT gets a right margin, so the menu
		// fills exactly the strip the content uncovers.
		params.leftMargin = mode == RIGHT ? behindOffset : 0;
		params.rightMargin = mode == LEFT ? behindOffset : 0;
		behindLayout.setLayoutParams(params);
	}

	private int getMenuWidth() {
		// For example, width 1080 and behindOffset 120 give 960; the result is 0 when the offset
		// exceeds the width.
		return Math.max(0, getWidth() - behindOffset);
	}

	/** Content offset of the open menu: to the right for LEFT, to the left for RIGHT. */
	private float getOpenOffset() {
		// With the example above, 960 for LEFT and -960 for RIGHT.
		return mode == LEFT ? getMenuWidth() : -getMenuWidth();
	}

	/** 0 when closed, 1 when open. */
	private float getOpenFraction() {
		int menuWidth = getMenuWidth();
		// Before layout the width is 0 and the fraction follows the state alone; otherwise offset
		// 480 of 960 gives 0.5, capped at 1.
		return menuWidth == 0 ? (isMenuShowing ? 1 : 0) : Math.min(1f, Math.abs(offset) / menuWidth);
	}

	private void applyOffset() {
		aboveLayout.setTranslationX(offset);
		float fraction = getOpenFraction();
		// The dimming fades as the menu opens: with fadeDegree 0.33 the alpha is 0.33 closed,
		// 0.165 half open and 0 open.
		fadeView.setAlpha(fadeEnabled ? fadeDegree * (1 - fraction) : 0);
		// The menu is hidden while closed, so it takes no touches and costs no drawing.
		behindLayout.setVisibility(fraction == 0 && !isMenuShowing ? View.INVISIBLE : View.VISIBLE);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Without a running animation the content is put where the state says it is.
		if (animRunnable == null) {
			offset = isMenuShowing ? getOpenOffset() : 0;
			applyOffset();
		}
	}

	/**
	 * Moves to open (true) or closed (false). Listeners: onOpen/onClose when the move starts,
	 * onOpened/onClosed when it has finished.
	 */
	private void moveTo(final boolean open, boolean animate) {
		// Compared before the flag changes, so listeners fire only on a real change and not when a
		// move repeats the current state.
		boolean changed = open != isMenuShowing;
		isMenuShowing = open;
		// A running animation is dropped and the new one starts from the current offset, so
		// reversing midway is smooth; the dropped move's end listener never fires.
		if (animRunnable != null) {
			removeCallbacks(animRunnable);
			animRunnable = null;
		}
		if (changed) {
			if (open && onOpenListener != null) {
				onOpenListener.onOpen();
			} else if (!open && onCloseListener != null) {
				onCloseListener.onClose();
			}
		}
		final float target = open ? getOpenOffset() : 0;
		// Jumps directly when not animating, before layout, or when already at the target; the end
		// listener then fires at once.
		if (!animate || getWidth() == 0 || offset == target) {
			offset = target;
			applyOffset();
			if (changed) {
				notifyMoveEnd(open);
			}
			return;
		}
		final float start = offset;
		final long startTime = SystemClock.uptimeMillis();
		final boolean notify = changed;
		animRunnable = new Runnable() {
			@Override
			public void run() {
				// t runs from 0 to 1 over 250 ms, and the decelerating curve gives 1-(1-t)^2. At
				// 125 ms the content is three quarters of the way there.
				float t = Math.min(1f, (float) (SystemClock.uptimeMillis() - startTime) / ANIM_DURATION);
				offset = start + (target - start) * interpolator.getInterpolation(t);
				applyOffset();
				if (t < 1f) {
					// Steps roughly every 16 ms until t reaches 1.
					postDelayed(this, 16);
				} else {
					// Cleared before the listener runs, so a move started inside onOpened or
					// onClosed is not undone here.
					animRunnable = null;
					if (notify) {
						notifyMoveEnd(open);
					}
				}
			}
		};
		post(animRunnable);
	}

	private void notifyMoveEnd(boolean open) {
		if (open && onOpenedListener != null) {
			onOpenedListener.onOpened();
		} else if (!open && onClosedListener != null) {
			onClosedListener.onClosed();
		}
	}

	/** Whether a point lies on the part of the content that is visible. */
	private boolean isOnContent(float x) {
		// In this view's coordinates the content spans offset to offset plus width. For example,
		// RIGHT with offset -960 on width 1080 leaves 0 to 120 visible.
		float left = offset;
		return x >= left && x <= left + getWidth();
	}

	/**
	 * Whether a horizontal drag of dx that started at startX may move the content now.
	 */
	private boolean canStartDrag(float startX, float dx) {
		if (isMenuShowing) {
			// An open menu is closed by dragging the visible content back.
			return isOnContent(startX) && (mode == LEFT ? dx < 0 : dx > 0);
		}
		// When closed, only a drag toward the menu's side can start, e.g. rightward for LEFT.
		boolean opening = mode == LEFT ? dx > 0 : dx < 0;
		if (!opening) {
			return false;
		}
		switch (touchModeAbove) {
		case TOUCHMODE_FULLSCREEN:
			return true;
		case TOUCHMODE_MARGIN:
			// 48 dp of edge, e.g. 144 px at density 3: LEFT needs startX at most 144, RIGHT at
			// least the width minus 144.
			float margin = MARGIN_DP * density;
			return mode == LEFT ? startX <= margin : startX >= getWidth() - margin;
		// TOUCHMODE_NONE and unknown values never start a drag from the closed state.
		default:
			return false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The down point is kept for the slop and direction checks on later moves.
			downX = ev.getX();
			downY = ev.getY();
			lastX = downX;
			isDragging = false;
			// While the menu is open, touches on the content strip belong to the menu: a tap closes
			// it and a drag moves it.
			isTapToClose = isMenuShowing && isOnContent(downX);
			if (isTapToClose) {
				startTracking(ev);
				return true;
			}
			// Otherwise children get the touch first; a later MOVE may still take it from them.
			return false;
		case MotionEvent.ACTION_MOVE:
			// Returning true takes the gesture from the children, which receive a cancel, and
			// sends the rest to onTouchEvent.
			if (!isDragging && checkStartDrag(ev)) {
				startTracking(ev);
				return true;
			}
			return isDragging;
		default:
			return isDragging;
		}
	}

	private boolean checkStartDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		// The move must pass the touch slop and be more horizontal than vertical, so vertical
		// scrolling in the content is left alone.
		if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && canStartDrag(downX, dx)) {
			isDragging = true;
			isTapToClose = false;
			// lastX restarts here, so the slop distance is not added to the offset.
			lastX = ev.getX();
			// A drag takes over from a running animation at the current offset.
			if (animRunnable != null) {
				removeCallbacks(animRunnable);
				animRunnable = null;
			}
			ViewGroup parent = (ViewGroup) getParent();
			if (parent != null) {
				// Keeps an enclosing scrolling parent from taking the gesture mid-drag.
				parent.requestDisallowInterceptTouchEvent(true);
			}
			return true;
		}
		return false;
	}

	private void startTracking(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the touch; keep it if it may turn into a drag.
			downX = ev.getX();
			downY = ev.getY();
			lastX = downX;
			isDragging = false;
			isTapToClose = isMenuShowing && isOnContent(downX);
			startTracking(ev);
			// Claiming the down keeps later events coming here; with TOUCHMODE_NONE and a closed
			// menu the touch is refused.
			return isMenuShowing || touchModeAbove != TOUCHMODE_NONE;
		case MotionEvent.ACTION_MOVE:
			startTracking(ev);
			if (!isDragging) {
				checkStartDrag(ev);
			}
			if (isDragging) {
				float x = ev.getX();
				float open = getOpenOffset();
				// The offset follows the finger by the movement since the previous event.
				offset += x - lastX;
				lastX = x;
				// Clamped between closed and open: [0, 960] for LEFT and [-960, 0] for RIGHT with
				// the example widths.
				offset = open > 0 ? Math.max(0, Math.min(offset, open)) : Math.min(0, Math.max(offset, open));
				applyOffset();
			}
			return true;
		case MotionEvent.ACTION_UP:
			startTracking(ev);
			if (isDragging) {
				// Velocity in pixels per second.
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = velocityTracker.getXVelocity();
				boolean open;
				if (Math.abs(velocity) > MIN_FLING_DP * density) {
					// A fling decides by its direction.
					open = mode == LEFT ? velocity > 0 : velocity < 0;
				} else {
					// A slow release settles on whichever end is nearer.
					open = getOpenFraction() > 0.5f;
				}
				// The tracker is recycled before moveTo, which may call listeners.
				endDrag();
				moveTo(open, true);
			} else if (isTapToClose) {
				endDrag();
				showContent(true);
			} else {
				// A touch that neither dragged nor began on an open menu's content changes
				// nothing.
				endDrag();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (isDragging) {
				endDrag();
				// A cancelled drag settles on the nearer end, as a slow release does.
				moveTo(getOpenFraction() > 0.5f, true);
			} else {
				endDrag();
			}
			return true;
		}
		// Other actions, such as extra pointers, are consumed too.
		return true;
	}

	private void endDrag() {
		isDragging = false;
		isTapToClose = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The shadow lies on the menu, along the edge of the content that faces it.
		if (shadowWidth > 0 && offset != 0) {
			// Created once and reused; only orientation and bounds change per draw.
			if (shadowDrawable == null) {
				shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
						new int[] { Color.TRANSPARENT, Color.argb(0x66, 0, 0, 0) });
			}
			int edge;
			if (mode == LEFT) {
				// LEFT: the band lies just left of the content's left edge and darkens toward it.
				edge = (int) offset;
				shadowDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
				shadowDrawable.setBounds(edge - shadowWidth, 0, edge, getHeight());
			} else {
				// RIGHT: the content's right edge is the width plus the negative offset, e.g. 1080
				// - 960 = 120, and the band lies to its right.
				edge = (int) (getWidth() + offset);
				shadowDrawable.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
				shadowDrawable.setBounds(edge, 0, edge + shadowWidth, getHeight());
			}
			shadowDrawable.draw(canvas);
		}
	}
}
