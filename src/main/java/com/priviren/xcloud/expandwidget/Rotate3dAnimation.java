/*
 * Builds a matrix for each frame that turns the view about the Y axis and moves it along Z. It
 * uses an android.graphics.Camera that is created once the animation is initialized.
 */
package com.priviren.xcloud.expandwidget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis through (centerX, centerY), from fromDegrees to toDegrees,
 * while moving it depthZ away from the viewer (reverse) or back from depthZ to the front.
 * bendRotation is taken off the angle, so the face shown after a half turn is not mirrored;
 * reverseY turns the other way.
 */
public class Rotate3dAnimation extends Animation {
	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	private final float depthZ;
	private final boolean reverse;
	private final int bendRotation;
	private final boolean reverseY;
	private Camera camera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
			float depthZ, boolean reverse, int bendRotation, boolean reverseY) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depthZ = depthZ;
		this.reverse = reverse;
		this.bendRotation = bendRotation;
		this.reverseY = reverseY;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// initialize runs before the first frame, so camera is already set when
		// applyTransformation first uses it.
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear interpolation minus the bend. With 0 to 180 degrees and bendRotation 180, time
		// 0.5 gives 90 - 180 = -90 degrees.
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime - bendRotation;
		if (reverseY) {
			degrees = -degrees;
		}
		Matrix matrix = t.getMatrix();
		// save and restore wrap the translate and rotate, so this frame's moves do not pile onto
		// the next frame's.
		camera.save();
		// With reverse the depth grows from 0 to depthZ; otherwise it shrinks from depthZ to 0.
		// For example, depthZ 300 at time 0.25 gives 75 or 225.
		if (reverse) {
			camera.translate(0.0f, 0.0f, depthZ * interpolatedTime);
		} else {
			camera.translate(0.0f, 0.0f, depthZ * (1.0f - interpolatedTime));
		}
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// Camera turns about the origin. Moving the pivot to the origin before the turn and back
		// after it makes the turn happen about (centerX, centerY).
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
