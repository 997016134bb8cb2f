/*
 * Owns the camera from openAndStartPreview to close, both called on the main thread. While the
 * preview runs, a runnable on the main looper starts auto focus and reposts itself
 * AUTO_FOCUS_INTERVAL ms after each focus ends. close removes that runnable and clears the frame
 * callback before releasing the camera. Frames are handed out one at a time through one-shot
 * callbacks.
 */
package com.priviren.xcloud.thirdparty.zxing.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 扫码相机<br>
 * Opens the back camera into a preview surface in portrait and hands out single preview frames
 * (NV21) on request. While previewing it keeps focusing every few seconds.
 */
public class CameraManager {
	private static final long AUTO_FOCUS_INTERVAL = 2000;

	private Camera camera;
	private boolean isPreviewing = false;
	private int previewWidth, previewHeight;
	private Handler handler = new Handler(Looper.getMainLooper());

	private Runnable autoFocusRunnable = new Runnable() {
		@Override
		public void run() {
			// Checked when it runs, because close may happen between posting and running.
			if (camera != null && isPreviewing) {
				try {
					camera.autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							handler.postDelayed(autoFocusRunnable, AUTO_FOCUS_INTERVAL);
						}
					});
				} catch (RuntimeException e) {
					// Cameras without auto focus just keep the fixed focus.
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 打开相机并开始预览
	 */
	public void openAndStartPreview(SurfaceHolder holder) throws IOException {
		// A camera left open from an earlier call is reused rather than opened again.
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("No camera");
			}
		}
		camera.setPreviewDisplay(holder);
		// This rotates only the on-screen preview; frames and the stored size stay in the sensor's
		// orientation.
		camera.setDisplayOrientation(90);
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size size = parameters.getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		camera.startPreview();
		isPreviewing = true;
		// Starts the focus cycle, which repeats only while focus calls succeed and the preview is
		// running.
		handler.post(autoFocusRunnable);
	}

	/**
	 * 停止预览并释放相机
	 */
	public void close() {
		handler.removeCallbacks(autoFocusRunnable);
		if (camera != null) {
			if (isPreviewing) {
				// The pending one-shot callback is cleared before stopping, so no frame is
				// delivered for a stopped preview.
				camera.setOneShotPreviewCallback(null);
				camera.stopPreview();
				isPreviewing = false;
			}
			camera.release();
			camera = null;
		}
	}

	/**
	 * 请求下一帧预览图像
	 */
	public void requestPreviewFrame(Camera.PreviewCallback callback) {
		// Requests made before the preview starts or after close are ignored.
		if (camera != null && isPreviewing) {
			camera.setOneShotPreviewCallback(callback);
		}
	}

	public int getPreviewWidth() {
		return previewWidth;
	}

	public int getPreviewHeight() {
		return previewHeight;
	}
}
