/*
 * Runs a loop between the main thread and one decode thread. startScan opens the camera once the
 * preview surface exists and asks for a single frame. onPreviewFrame passes that frame to the
 * decode thread, and decode posts its outcome back to the main thread, which either returns the
 * text or asks for the next frame. isScanning, cleared in onPause and once a result is handled,
 * stops the loop at whichever step it has reached. At most one frame is in flight, since the next
 * is requested only after the previous decode ends.
 */
package com.priviren.xcloud.thirdparty.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.priviren.xcloud.R;
import com.priviren.xcloud.thirdparty.zxing.camera.CameraManager;
import com.priviren.xcloud.thirdparty.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码扫描界面<br>
 * Shows the camera preview and decodes QR codes from its frames on a worker thread, one frame at a
 * time, looking at the square of the viewfinder. The first code read ends the screen with
 * RESULT_OK: the text under "code" and the "device" extra it was started with under "device".
 * The cancel button ends it with RESULT_CANCELED. The layout zxing_camera holds the SurfaceView
 * preview_view, a ViewfinderView over it and the button btn_cancel_scan.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
	private static final String EXTRA_CODE = "code";
	private static final String EXTRA_DEVICE = "device";

	private CameraManager cameraManager = new CameraManager();
	private SurfaceView previewView;
	/**
	 * Tells onResume whether it can start the camera at once or must wait for surfaceCreated.
	 */
	private boolean hasSurface = false;
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	private Handler mainHandler = new Handler();
	private MultiFormatReader reader = new MultiFormatReader();
	private volatile boolean isScanning = false;

	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(final byte[] data, Camera camera) {
			if (!isScanning || data == null) {
				return;
			}
			final int width = cameraManager.getPreviewWidth();
			final int height = cameraManager.getPreviewHeight();
			// Only one frame is requested at a time, so at most one decode is queued here.
			decodeHandler.post(new Runnable() {
				@Override
				public void run() {
					decode(data, width, height);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zxing_camera);
		previewView = (SurfaceView) findViewById(R.id.preview_view);
		View cancelBtn = findViewById(R.id.btn_cancel_scan);
		if (cancelBtn != null) {
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		}
		// Limiting the hints to QR codes keeps MultiFormatReader from trying other formats on
		// every frame.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		reader.setHints(hints);
		// The decode thread lives from onCreate to onDestroy and survives pause and resume.
		decodeThread = new HandlerThread("QRDecode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = previewView.getHolder();
		// After a pause that kept the surface, surfaceCreated does not fire again, so scanning
		// restarts here.
		if (hasSurface) {
			startScan(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// Cleared before the camera closes, so a decode result posted afterwards is dropped
		// instead of requesting a frame or finishing.
		isScanning = false;
		cameraManager.close();
		// If the surface never appeared, the callback is removed so a later surfaceCreated cannot
		// start the camera while paused.
		if (!hasSurface) {
			previewView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// quit drops decodes still queued; a running one still posts back, where isScanning,
		// already false after onPause, stops it.
		decodeThread.quit();
		super.onDestroy();
	}

	private void startScan(SurfaceHolder holder) {
		try {
			cameraManager.openAndStartPreview(holder);
		} catch (IOException e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
			finish();
			return;
		} catch (RuntimeException e) {
			// The camera is missing or held by another app.
			e.printStackTrace();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Set only after the preview started, so a failed open never leads to frame requests.
		isScanning = true;
		cameraManager.requestPreviewFrame(previewCallback);
	}

	/**
	 * Decodes the viewfinder square of one NV21 frame; asks for the next frame when no code is found.
	 */
	private void decode(byte[] data, int width, int height) {
		// The square is taken in camera-frame coordinates with the same 5/8 rule the view uses.
		// For example, a 1280x720 frame gives side 450, left 415 and top 135.
		Rect rect = ViewfinderView.getFramingRect(width, height, new Rect());
		Result result = null;
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
					rect.left, rect.top, rect.width(), rect.height(), false);
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No code in this frame.
		} catch (IllegalArgumentException e) {
			// The frame does not match the preview size.
			e.printStackTrace();
		} finally {
			// Reset after every attempt, success or not, because decodeWithState keeps state
			// between calls.
			reader.reset();
		}
		final Result found = result;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the main thread, so a result arriving after onPause or after a handled
				// code does nothing.
				if (!isScanning) {
					return;
				}
				if (found != null) {
					handleDecode(found.getText());
				} else {
					cameraManager.requestPreviewFrame(previewCallback);
				}
			}
		});
	}

	private void handleDecode(String text) {
		isScanning = false;
		Intent intent = new Intent();
		intent.putExtra(EXTRA_CODE, text);
		// The device extra is passed back unchanged, and is null when the caller gave none.
		intent.putExtra(EXTRA_DEVICE, getIntent().getSerializableExtra(EXTRA_DEVICE));
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Starts the camera only on the first creation, matching the flag cleared in
		// surfaceDestroyed.
		if (!hasSurface) {
			hasSurface = true;
			startScan(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared here; the camera is released in onPause.
		hasSurface = false;
	}
}
