/*
 * Flips a container between two child views as a two-stage 3D card turn. startRotate launches the
 * first Rotate3dAnimation on the container. When that animation ends, DisplayNextView posts a
 * SwapViews runnable, which toggles which of the two views is visible and starts a second
 * animation to finish the turn. Both stages share the duration and the decelerating interpolator,
 * and both keep their end state through fillAfter. The second-stage animations are built once, on
 * first use, and reused on later turns.
 */
package com.priviren.xcloud.expandwidget;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

public class Rotate3dAnimationImpl {
	public static final int CONVER_CLOCKWISE = 0;// 顺时针方向
	public static final int CONVER_ANTI_CLOCKWISE = 1;// 逆时针方向
	private View mContainer;
	private View layout1;
	private View layout2;
	private DecelerateInterpolator mDecelerateInterpolator = new DecelerateInterpolator();
	private Rotate3dAnimation rotationFrom1To2;
	private Rotate3dAnimation rotationFrom2To1;
	private boolean reverseX = false;
	private int duration = 500;

	public Rotate3dAnimationImpl(View mContainer, View layout1, View layout2, boolean reverseX,
			int duration) {
		// All three views are required; a null throws here at construction.
		if (mContainer == null || layout1 == null || layout2 == null) {
			throw new RuntimeException();
		}
		// A zero or negative duration keeps the 500 ms default.
		if (duration > 0) {
			this.duration = duration;
		}
		this.reverseX = reverseX;
		this.mContainer = mContainer;
		this.layout1 = layout1;
		this.layout2 = layout2;
	}

	/**
	 * The rotation is centred on the container's current size, so the container should be laid out
	 * before a turn starts. The direction is handed to the listener so that the second stage
	 * matches the first.
	 */
	private void applyRotation(int direcion, float start, float end, int bendRotation,
			boolean reverseY) {
		// Find the center of the container
		final float centerX = mContainer.getWidth() / 2.0f;
		final float centerY = mContainer.getHeight() / 2.0f;
		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY,
				310.0f, true, bendRotation, reverseY);
		rotation.setDuration(duration);
		rotation.setFillAfter(true);
		rotation.setInterpolator(mDecelerateInterpolator);
		rotation.setAnimationListener(new DisplayNextView(direcion));
		mContainer.startAnimation(rotation);
	}

	public void startRotate(int direcion) {
		switch (direcion) {
		case CONVER_CLOCKWISE:
			// Clockwise: the first stage goes from 0 to 90, the views swap at 90, and the second
			// stage continues from 90 to 180.
			this.applyRotation(0, 0, 90, 0, reverseX);
			break;
		case CONVER_ANTI_CLOCKWISE:
			// Anticlockwise mirrors the clockwise turn: 180 to 90, then the swap, then 90 to 0.
			// Any other value does nothing.
			this.applyRotation(1, 180, 90, -180, reverseX);
			break;
		default:
			break;
		}
	}

	private final class DisplayNextView implements Animation.AnimationListener {
		private final int direction;

		private DisplayNextView(int direction) {
			this.direction = direction;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// Posting defers the swap and the next animation until after the current animation
			// callback returns.
			mContainer.post(new SwapViews(direction));
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	private final class SwapViews implements Runnable {
		private final int mDirectoin;

		public SwapViews(int mDirectoin) {
			this.mDirectoin = mDirectoin;
		}

		public void run() {
			// The toggle depends on layout1's current state, so each finished first stage flips
			// which view shows, whatever the direction.
			if (layout1.getVisibility() == View.VISIBLE) {
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.VISIBLE);
			} else {
				layout1.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.GONE);
			}
			Rotate3dAnimation rotation = null;
			// Post the new 3D rotation to our container, this time to view the
			// new front of the card
			if (mDirectoin == CONVER_CLOCKWISE) {
				// The animation is built on first use and cached, so its centre is taken from the
				// container's size at that moment and kept for later turns.
				if (rotationFrom1To2 == null) {
					// Find the center of the container
					final float centerX = mContainer.getWidth() / 2.0f;
					final float centerY = mContainer.getHeight() / 2.0f;
					rotationFrom1To2 = new Rotate3dAnimation(90, 180, centerX, centerY, 310.0f,
							false, 180, reverseX);
				}
				rotation = rotationFrom1To2;
			} else if (mDirectoin == CONVER_ANTI_CLOCKWISE) {
				if (rotationFrom2To1 == null) {
					final float centerX = mContainer.getWidth() / 2.0f;
					final float centerY = mContainer.getHeight() / 2.0f;
					rotationFrom2To1 = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false,
							0, reverseX);
				}
				rotation = rotationFrom2To1;
			}

			rotation.setDuration(duration);
			rotation.setFillAfter(true);
			rotation.setInterpolator(mDecelerateInterpolator);
			mContainer.startAnimation(rotation);
		}
	}
}
