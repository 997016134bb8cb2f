/*
 * Runs a portrait camera screen that takes photos and queues each saved photo for upload to a
 * connected device, showing upload progress and the network state. The surface callbacks drive the
 * camera's life: the camera is opened when the preview surface is created, and sizes, flash and
 * focus are set and preview started when the surface changes. A shot runs the picture callback,
 * then a background save task, then refreshCamera, which restarts preview and re-enables the
 * shutter button. Accelerometer readings keep cameraDirection current, and it becomes the JPEG
 * rotation at capture time. Upload listener callbacks and device connect/disconnect callbacks
 * share the upload lists and flags to update the progress bar and text labels.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.interfaces.OnFileUploadListener;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.AddTransmissionTaskResult;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.type.TransmissionTaskType;
import com.priviren.xcloud.util.CameraUtil;
import com.priviren.xcloud.util.Reflection;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.XCloudCameraUtil;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 相机activity
 */
public class XCloudCameraActivity extends BaseXCloudActivity implements SensorEventListener,
	OnFileUploadListener, OnTouchListener {
	private final static String FLASH_MODE_VALUE_AUTO = "auto";
	private final static String FLASH_MODE_VALUE_ON = "on";
	private final static String FLASH_MODE_VALUE_OFF = "off";
	/**
	 * The array order sets the cycle used by the flash button: auto, on, off, then back to auto;
	 * flashModeIndex indexes into it.
	 */
	private final static String[] flashModes = new String[] { FLASH_MODE_VALUE_AUTO,
		FLASH_MODE_VALUE_ON, FLASH_MODE_VALUE_OFF };

	private Camera camera; // 相机对象
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	/**
	 * Filled in by setCameraParameters and reused later by the flash button and startTakePicture,
	 * so those changes build on the sizes already chosen.
	 */
	private Parameters parameters; // 拍摄参数
	private ToneGenerator tone;
	private SensorManager sensorManager;
	private Sensor sensor;
	private Thread refreshCameraThread;

	/**
	 * Set after startPreview succeeds and cleared when preview stops, so startCameraPreview never
	 * starts preview twice on the same camera.
	 */
	private boolean hasStartPreview = false;

	// 摄像头是否支持自动对焦
	private boolean isSupportAutoFocus = false;
	// 当前角度
	private int cameraDirection = 0;
	// 照片的方向
	private int pictureDirection;

	// 用来接收x值
	private float PHONE_X = 0;
	// 用来接收Y值
	private float PHONE_Y = 0;

	/**
	 * Set while the screen is closing so refreshCamera, called from the save task, doesn't restart
	 * preview on a camera that is being released.
	 */
	private boolean isFinish = false;
	/**
	 * True from an autoFocus request until its callback or failure; it blocks new focus requests
	 * and flash changes meanwhile.
	 */
	private boolean isFocus = false;
	// 当前闪光灯模式下标
	private int flashModeIndex = 0;

	private NetworkType networkType;

	private ImageButton takePicBtn;
	private ImageButton flashBtn;
	private ImageButton cancelBtn;

	private View focusView;
	private int focusWidth;
	private int focusHeight;

	private TextView netTypeTxv;
	private TextView uploadDescTxv;
	private ProgressBar uploadCameraPogressBar;
	/**
	 * Both counts are recomputed from the list sizes in refreshTextView and shown as "done of
	 * total".
	 */
	private int curUploadCount = 0;
	private int uploadPhotoCount = 0;
	/**
	 * Photos this screen queued successfully; a batch ends when completeUploadFileList catches up
	 * with it, and then both lists are cleared.
	 */
	private List<UploadFile> uploadFileList = new ArrayList<UploadFile>();
	private List<UploadFile> completeUploadFileList = new ArrayList<UploadFile>();
	private List<UploadFile> errorUploadFileList = new ArrayList<UploadFile>();

	/**
	 * Volatile because it is written by upload callbacks and the save flow and read when the UI
	 * thread refreshes the labels; while true, the description text keeps the upload counter
	 * rather than the idle hint.
	 */
	private volatile boolean isUploadCameraFile = false;
	/**
	 * The upload currently tracked; progress and completion callbacks are matched against it by
	 * reference, not by equals.
	 */
	private UploadFile curUploadFile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature has to be requested before setContentView, or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Read once here; when false, touches never move the focus marker or call autoFocus.
		this.isSupportAutoFocus =
			this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
		setContentView(R.layout.xcloud_camera_layout);

		super.onCreate(savedInstanceState);

		this.isFinish = false;

		this.initView();
		// Assumes a connection at start and reads the real network type from global to pick the
		// labels.
		refreshPCConnectInfo(true);
	}

	/**
	 * With isConnect false, or no network, both labels switch to offline text and the uploading
	 * flag drops. On Wi-Fi, or mobile data that is allowed, the description is rewritten only when
	 * no photo upload is running, so an active counter isn't overwritten. Mobile data with the
	 * Wi-Fi-only setting on shows a hint to turn that setting off.
	 */
	private void refreshPCConnectInfo(boolean isConnect) {
		if (!isConnect) {
			this.netTypeTxv.setText(R.string.camera_net_off_text);
			this.uploadDescTxv.setText(R.string.photo_will_save_tip);
			isUploadCameraFile = false;
		} else {
			this.networkType = global.getNetworkType();
			switch (networkType) {
			case NETWORK_TYPE_WIFI:
				this.netTypeTxv.setText(R.string.camera_wifi_on_text);
				if (!isUploadCameraFile) {
					this.uploadDescTxv.setText(R.string.camera_neton_desc_text);
				}
				break;
			case NETWORK_TYPE_NET:
				// 仅允许wifi传输时，提示关闭该设置
				if (global.isOnlyWifi()) {
					this.netTypeTxv.setText(R.string.camera_net_off_text);
					this.uploadDescTxv.setText(R.string.onwifi_on_please_off_des);
				} else {
					this.netTypeTxv.setText(getString(R.string.camera_net_on_text));
					if (!isUploadCameraFile) {
						this.uploadDescTxv.setText(R.string.camera_neton_desc_text);
					}
				}
				break;
			case NETWORK_TYPE_NONE:
				this.netTypeTxv.setText(R.string.camera_net_off_text);
				this.uploadDescTxv.setText(R.string.photo_will_save_tip);
				isUploadCameraFile = false;
				break;
			}
		}
	}

	private void initView() {
		this.surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		this.surfaceHolder = surfaceView.getHolder();
		// Push-buffer type is what older Android versions need for a camera preview surface.
		this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		this.surfaceHolder.addCallback(surfaceHolderCallBack);

		this.takePicBtn = (ImageButton) findViewById(R.id.takePicBtn);
		this.flashBtn = (ImageButton) findViewById(R.id.flashBtn);
		this.cancelBtn = (ImageButton) findViewById(R.id.cancelBtn);
		this.takePicBtn.setOnClickListener(onClickListener);
		this.flashBtn.setOnClickListener(onClickListener);
		this.cancelBtn.setOnClickListener(onClickListener);

		this.netTypeTxv = (TextView) findViewById(R.id.netTypeTxv);
		this.uploadDescTxv = (TextView) findViewById(R.id.uploadDescTxv);
		this.uploadCameraPogressBar = (ProgressBar) findViewById(R.id.uploadCameraPogressBar);

		// This ImageView is never added to the layout; the marker shown is the focusView from the
		// layout.
		ImageView img = new ImageView(this);
		Drawable backDrawable = this.getResources().getDrawable(R.drawable.focus_default);
		img.setBackgroundDrawable(backDrawable);
		this.focusView = findViewById(R.id.focusView);
		findViewById(R.id.focusViewLayout).setOnTouchListener(this);

		// The marker drawable's intrinsic size is kept so moveFocus can centre and clamp the
		// marker around a touch.
		Drawable drawable = this.getResources().getDrawable(R.drawable.focus_default);
		this.focusWidth = drawable.getIntrinsicWidth();
		this.focusHeight = drawable.getIntrinsicHeight();
	}

	/**
	 * surfaceHolder创建/摧毁 回调事件
	 */
	private SurfaceHolder.Callback surfaceHolderCallBack = new SurfaceHolder.Callback() {
		// Both the confirm button and cancelling the dialog finish the activity, so the screen
		// never stays open without a camera.
		private void showDialog() {
			XAlertDialog.Builder builder = new XAlertDialog.Builder(XCloudCameraActivity.this);
			builder.setTitle(R.string.dialog_title_tip);
			builder.setMessage(R.string.open_camera_failed_tip);
			builder.setPositiveButton(R.string.cue_confirm_btn,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			XAlertDialog dialog = builder.create();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// Camera.open() returns null when the device has no back-facing camera, so
				// CameraUtil.openDefaultCamera is tried next; the dialog appears only if both give
				// nothing or opening throws.
				camera = Camera.open();
				if (camera == null) {
					camera = CameraUtil.openDefaultCamera();
					if (camera == null) {
						showDialog();
					}
				}
			} catch (final Exception ex) {
				showDialog();
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Runs after surfaceCreated, and again on every size change; the camera's parameters
			// are applied before preview starts.
			setCameraParameters(camera, width, height);
			startCameraPreview();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Stops and releases here so the next surfaceCreated can open the camera again; camera
			// is set to null so later callbacks skip it.
			if (camera != null) {
				try {
					camera.stopPreview();
					hasStartPreview = false;
					camera.release();
					camera = null;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};

	/**
	 * 按钮点击事件
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancelBtn: // 取消
				onBackPressed();
				break;
			case R.id.flashBtn: // 闪光灯
				// Flash changes are ignored while autofocus is running; the index still moves when
				// parameters is null, but the camera and icon change only after
				// setCameraParameters has run.
				if (!isFocus) {
					// Example: index 2 (off) is the last entry, so the next press wraps to 0
					// (auto).
					if (flashModeIndex < flashModes.length - 1) {
						flashModeIndex++;
					} else {
						flashModeIndex = 0;
					}
					String flashMode = flashModes[flashModeIndex];
					if (parameters != null) {
						parameters.setFlashMode(flashMode);
						if (FLASH_MODE_VALUE_AUTO.equals(flashMode)) {
							flashBtn.setBackgroundResource(R.drawable.flash_auto_btn_bg);
						} else if (FLASH_MODE_VALUE_ON.equals(flashMode)) {
							flashBtn.setBackgroundResource(R.drawable.flash_on_btn_bg);
						} else if (FLASH_MODE_VALUE_OFF.equals(flashMode)) {
							flashBtn.setBackgroundResource(R.drawable.flash_off_btn_bg);
						}
						if (camera != null) {
							camera.setParameters(parameters);
						}
					}
				}
				break;
			case R.id.takePicBtn: // 拍照
				startTakePicture();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 拍照的回调接口
	 */
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) { // 获取照片数据
			SavePictureTask task = new SavePictureTask();
			task.execute(data);
		}
	};

	/**
	 * 保存图片并加入上传队列
	 */
	private class SavePictureTask extends AsyncTask<byte[], String, String> {
		@Override
		protected String doInBackground(byte[]... params) {
			byte[] data = params[0];
			String filePath = CameraUtil.storeCameraToFile(data);
			if (!TextUtils.isEmpty(filePath)) {
				// 刷新图库
				SystemUtil.addFileURI(new File(filePath));
				// 是否在连接
				if (global.isConnected()) {
					addPhotoUploadQueue(filePath, XCloudCameraActivity.this);
				}
			}
			refreshCamera();
			return null;
		}
	}

	/**
	 * 点击拍摄按钮快门响声
	 */
	protected Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			// The tone generator is made on the first shutter and reused for later shots.
			if (tone == null) { // 发出提示用户的声音
				tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
			}
			tone.startTone(ToneGenerator.TONE_PROP_BEEP);
		}
	};

	/**
	 * 相机对焦回调函数
	 */
	protected Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Clearing the flag here lets the next touch request focus again; the result marker
			// stays visible for 500 ms before dismissFocus hides it.
			isFocus = false;
			if (success) {
				focusView.setBackgroundResource(R.drawable.focus_succeed);
			} else {
				focusView.setBackgroundResource(R.drawable.focus_failed);
			}
			mHandler.postDelayed(dismissFocus, 500);
		}
	};

	/**
	 * 隐藏焦点View
	 */
	Runnable dismissFocus = new Runnable() {
		@Override
		public void run() {
			// Resets the marker to its default drawable so the next touch starts from the neutral
			// look.
			focusView.setVisibility(View.GONE);
			focusView.setBackgroundResource(R.drawable.focus_default);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();

		if (sensorManager != null) {
			// Paired with registration in onResume, so sensor and upload listeners are active only
			// while the screen is in front.
			sensorManager.unregisterListener(this);
		}

		UploadQueueManager.unregisterFileUploadListener(this);
		this.hasStartPreview = false;
		if (camera != null && hasStartPreview) {
			camera.stopPreview();
		}
	}

	@Override
	protected void onDestroy() {
		// Set before super.onDestroy so a save task still running sees the flag in refreshCamera
		// and skips restarting preview.
		this.isFinish = true;
		super.onDestroy();

		if (camera != null) {
			if (hasStartPreview) {
				camera.stopPreview();
			}
			// Stops preview only if it was running, then releases and clears the camera so no
			// later callback uses it.
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onResume() {
		this.isFinish = false;
		super.onResume();

		// The accelerometer feeds onSensorChanged at UI rate; its readings decide the photo
		// rotation.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (sensorManager != null) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}
		UploadQueueManager.registerFileUploadListener(this);
	}

	/**
	 * 打开预览
	 */
	private void startCameraPreview() {
		try {
			// A start failure can't be recovered, so the screen shows an error toast and closes on
			// the UI thread.
			if (camera != null && !hasStartPreview) {
				camera.startPreview();
				hasStartPreview = true;
			}
		} catch (Exception e1) {
			runOnUiThread(new Runnable() {
				public void run() {
					XToast.showToast(R.string.xcloud_camera_error_tip, Toast.LENGTH_SHORT);
					finish();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// Releases the camera before the normal back handling; hiding the SurfaceView also
		// destroys its surface, and surfaceDestroyed then finds camera already null.
		this.isFinish = true;
		// 关闭摄像头
		if (camera != null) {
			if (hasStartPreview) {
				camera.stopPreview();
			}
			camera.release();
			camera = null;
			this.surfaceView.setVisibility(View.GONE);
		}
		super.onBackPressed();
	}


	/**
	 * 设置相机参数
	 */
	private void setCameraParameters(Camera camera, int surfaceWidth, int surfaceHeight) {
		try {
			// Binds the preview to the holder and rotates the display 90 degrees, called through
			// Reflection; if rotation fails it is logged and setup goes on.
			camera.setPreviewDisplay(surfaceHolder);
			try {
				Reflection.invokeMethod(camera, "setDisplayOrientation", new Class[] { int.class },
					new Object[] {90});
			} catch (Exception e) {
				e.printStackTrace();
			}

			parameters = camera.getParameters();

			// 是否支持闪光灯
			List<String> flashModes = parameters.getSupportedFlashModes();
			// When the camera lists no flash modes the flash button is hidden; otherwise the mode
			// chosen by flashModeIndex is applied.
			if (flashModes != null && !flashModes.isEmpty()) {
				parameters.setFlashMode(this.flashModes[flashModeIndex]);
			} else {
				flashBtn.setVisibility(View.GONE);
			}

			// 照片大小和格式设置
			parameters.setPictureFormat(ImageFormat.JPEG);
			List<String> focusModes = parameters.getSupportedFocusModes();
			// Auto focus is set only when the camera lists it, since setting an unsupported mode
			// makes setParameters fail.
			if (focusModes != null && focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
			}
			String phoneName = SystemUtil.getPhoneName();
			// On the device model matched by this name, only flash, format and focus are applied
			// and no preview or picture size is chosen.
			if (phoneName != null && phoneName.indexOf("Meizu M9") != -1) {
				camera.setParameters(parameters);
			} else {
				// 获取所有支持的分辨率
				float scalePreviewScaleWidthHeight = -1;
				List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
				List<Camera.Size> picSizeList = parameters.getSupportedPictureSizes();

				// Height and width are passed swapped so the portrait surface is compared with
				// camera sizes, which are listed in sensor orientation; the 90-degree display
				// rotation set above makes up the difference.
				BestSize bestSize = getBestSize(previewSizeList, picSizeList, surfaceHeight, surfaceWidth);
				if (bestSize != null) {
					parameters.setPreviewSize(bestSize.previewSize.width, bestSize.previewSize.height);
					parameters.setPictureSize(bestSize.picSize.width, bestSize.picSize.height);
				} else {
					if (previewSizeList != null && !previewSizeList.isEmpty()) {
						Size finalPreviewSize = getOptimalPreviewSize(previewSizeList, surfaceHeight, surfaceWidth);
						parameters.setPreviewSize(finalPreviewSize.width, finalPreviewSize.height);
						scalePreviewScaleWidthHeight =
							(float) finalPreviewSize.width / (float) finalPreviewSize.height;
					}
					if (picSizeList != null && !picSizeList.isEmpty()) {
						Size finalPicSize = getOptimalMaxSize(picSizeList, scalePreviewScaleWidthHeight);
						parameters.setPictureSize(finalPicSize.width, finalPicSize.height);
					}
				}
				camera.setParameters(parameters);
			}
		} catch (Exception ex) {
			// Any failure releases the camera and logs; preview is still attempted afterwards by
			// surfaceChanged.
			if (camera != null) {
				camera.release();
			}
			ex.printStackTrace();
		}
	}

	@Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
		super.onDeviceConnected(curConnectedDevice, isReconnect);
		// Callbacks may come off the UI thread, so label updates are posted with runOnUiThread.
		if (curConnectedDevice != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					refreshPCConnectInfo(true);
				};
			});
		}
	}

	@Override
	public void onDeviceDisconnect() {
		super.onDeviceDisconnect();
		runOnUiThread(new Runnable() {
			public void run() {
				refreshPCConnectInfo(false);
			};
		});
	}

	/**
	 * Returns the largest preview/picture pair whose ratios are exactly equal, whose picture is at
	 * least the screen size in both sides, and whose ratio is within 0.1 of the screen's. Example:
	 * screen 1280x720 (ratio 1.78), preview 1280x720 and picture 1920x1080, both 1.78; 1920 >=
	 * 1280 and 1080 >= 720, so the pair qualifies. Candidates are sorted by descending width plus
	 * height and the first is returned; null means none qualified.
	 */
	private BestSize getBestSize(List<Size> previewSizeList, List<Size> picSizeList, int screenWidth,
		int screenHeight) {
		Collections.sort(picSizeList, new Comparator<Size>() {
			@Override
			public int compare(Size object1, Size object2) {
				return (object2.width - object1.width) + (object2.height - object1.height);
			}
		});
		if (previewSizeList != null && picSizeList != null) {
			float screenScale = (float) screenWidth / (float) screenHeight;
			float scaleDiffAllow = 0.1f;
			List<BestSize> bestSizeList = new ArrayList<BestSize>();
			for (Size pSize : previewSizeList) {
				float previewScale = (float) pSize.width / (float) pSize.height;
				for (Size finalPicSize : picSizeList) {
					float picScale = (float) finalPicSize.width / (float) finalPicSize.height;
					float diff = Math.abs(picScale - screenScale);
					if (picScale == previewScale) {
						// 大小 >= 屏幕最小需求的尺寸
						if (finalPicSize.width >= screenWidth
							&& finalPicSize.height >= screenHeight
							&& Math.abs(picScale - screenScale) <= scaleDiffAllow) {
							BestSize bestSize = new BestSize();
							bestSize.picSize = finalPicSize;
							bestSize.previewSize = pSize;
							bestSize.scale = picScale;
							bestSize.scaleDiff = diff;
							bestSizeList.add(bestSize);
						}
					}
				}
			}
			Collections.sort(bestSizeList, new Comparator<BestSize>() {
				@Override
				public int compare(BestSize object1, BestSize object2) {
					return (object2.picSize.width - object1.picSize.width)
						+ (object2.picSize.height - object1.picSize.height);
				}
			});
			return !bestSizeList.isEmpty() ? bestSizeList.get(0) : null;
		}
		return null;
	}

	/**
	 * Sorts ascending by width plus height, starts at the smallest size, and walks up, taking each
	 * size at least as large in both sides as the current pick; with a positive ratio it must also
	 * match exactly. Example: 640x480, 1280x720, 1600x1200 with ratio 1.333: 1280x720 is bigger
	 * but 1.78, so skipped; 1600x1200 is 1.333, so it wins. With -1 the largest dominating size
	 * wins.
	 */
	private Size getOptimalMaxSize(List<Size> sizeList, float scaleWidthHeihgt) {
		Size maxSize = null;
		if (sizeList != null && !sizeList.isEmpty()) {
			Collections.sort(sizeList, new Comparator<Size>() {
				@Override
				public int compare(Size object1, Size object2) {
					return (object1.width - object2.width) + (object1.height - object2.height);
				}
			});
			maxSize = sizeList.get(0);
			for (Size size : sizeList) {
				if (size.width >= maxSize.width && size.height >= maxSize.height) {
					if (scaleWidthHeihgt > 0) {
						float currentScaleWidthHeight = (float) size.width / (float) size.height;
						if (scaleWidthHeihgt == currentScaleWidthHeight) {
							maxSize = size;
						}
					} else {
						maxSize = size;
					}
				}
			}
		}
		return maxSize;
	}

	/**
	 * Among sizes within 0.05 of the target ratio w/h, picks the height closest to h; if none fits
	 * the ratio, the closest height wins regardless of ratio. Example: w=1280, h=720 gives target
	 * 1.78; 640x480 (1.33) is skipped, 1920x1080 differs by 360, and 1280x720 by 0, so 1280x720 is
	 * returned. A null list returns null.
	 */
	private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
		final double ASPECT_RATIO_TOLERANCE = 0.05;
		double targetRatio = (double) w / h;
		if (sizes != null) {
			Size optimalSize = null;
			double minDiff = Double.MAX_VALUE;
			int targetHeight = h;
			for (Size size : sizes) {
				double ratio = (double) size.width / size.height;
				if (Math.abs(ratio - targetRatio) > ASPECT_RATIO_TOLERANCE) continue;
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
			if (optimalSize == null) {
				minDiff = Double.MAX_VALUE;
				for (Size size : sizes) {
					if (Math.abs(size.height - targetHeight) < minDiff) {
						optimalSize = size;
						minDiff = Math.abs(size.height - targetHeight);
					}
				}
			}
			return optimalSize;
		}
		return null;
	}

	private void startTakePicture() {
		// The button stays disabled until refreshCamera re-enables it after saving, so shots can't
		// overlap.
		this.takePicBtn.setEnabled(false);
		// The direction is fixed at press time, and its mapped value is written as the "rotation"
		// parameter so the JPEG carries the device's orientation.
		this.pictureDirection = cameraDirection;
		String picRotation = XCloudCameraUtil.getPicRotation(pictureDirection);
		this.parameters.set("rotation", picRotation);
		if (camera != null) {
			camera.setParameters(parameters);
			if (isSupportAutoFocus) {
				takePicture();
			} else {
				takePicture();
			}
		}
	}

	private void takePicture() {
		// takePicture runs on its own thread; a failure shows the error toast and closes the
		// screen on the UI thread.
		new Thread() {
			@Override
			public void run() {
				try {
					if (camera != null) {
						// Only the JPEG callback is given, so pictureCallback gets compressed
						// data; the shutterCallback field isn't passed here.
						camera.takePicture(null, null, null, pictureCallback);
					}
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							XToast.showToast(R.string.xcloud_camera_error_tip,
								Toast.LENGTH_SHORT);
							finish();
						}
					});
				}
			}
		}.start();
	}

	public void onSensorChanged(final SensorEvent event) {
		if (sensorManager != null) {
			// 这里可以得到x,y,z 轴上的一些数值
			PHONE_X = event.values[SensorManager.DATA_X];
			PHONE_Y = event.values[SensorManager.DATA_Y];
			// The new direction is worked out from the previous one and the current X/Y gravity
			// readings.
			cameraDirection = XCloudCameraUtil.getNowDirection(cameraDirection, PHONE_X, PHONE_Y);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes ACTION_DOWN, which Android needs to keep delivering the later
		// ACTION_UP to this listener.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (isSupportAutoFocus && camera != null) {
				moveFocus(v, event);
				requestCameraFocus();
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A new touch cancels any pending delayed hide and hides the marker at once, so an old
			// focus result doesn't linger.
			mHandler.removeCallbacks(dismissFocus);
			dismissFocus.run();
		}
		return true;
	}

	private void requestCameraFocus() {
		// Only one autofocus runs at a time; if autoFocus throws, the flag is cleared and the
		// marker hidden so focus can be tried again.
		if (!isFocus) {
			isFocus = true;
			try {
				camera.autoFocus(autoFocusCallback);
			} catch (RuntimeException e) {
				e.printStackTrace();
				isFocus = false;
				dismissFocus.run();
			}
		}
	}

	private void moveFocus(View v, MotionEvent event) {
		// Puts the marker's top-left corner at the touch minus half its size, then clamps it
		// inside the view. Example with a 100-pixel marker in a 1080-wide view: a touch at x=30
		// gives -20, clamped to 0; a touch at x=1050 gives 1000, and 1000+100 > 1080, so it is
		// clamped to 980.
		int x = (int) event.getX() - focusWidth / 2;
		int y = (int) event.getY() - focusHeight / 2;
		if (x - focusWidth / 2 < 0) {
			x = 0;
		} else if (x + focusWidth > v.getWidth()) {
			x = v.getWidth() - focusWidth;
		}

		if (y - focusHeight / 2 < 0) {
			y = 0;
		} else if (y + focusHeight > v.getHeight()) {
			y = v.getHeight() - focusHeight;
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT);
		lp.leftMargin = x;
		lp.topMargin = y;
		focusView.setLayoutParams(lp);
		focusView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFileUploadStarted(UploadFile uploadFile) {
		// Only instant-photo uploads are tracked, and only while this screen has queued photos;
		// other queue tasks leave the progress bar alone.
		if (uploadFile != null && uploadFile.getFileSize() >= 0) {
			if (uploadFile.getTransmissionTaskType() == TransmissionTaskType.TASK_TYPE_INSTANT_TAKE_PHOTO) {
				if (uploadFileList.size() == 0) {
					return;
				}
				this.curUploadFile = uploadFile;
				this.isUploadCameraFile = true;
				final long fileSize = uploadFile.getFileSize();
				runOnUiThread(new Runnable() {
					public void run() {
						// The progress bar uses the file size in bytes as its maximum, cast to
						// int, and onFileUploading feeds uploaded bytes against it.
						uploadCameraPogressBar.setMax((int) fileSize);
					};
				});
				refreshTextView();
			}
		}
	}

	private void refreshTextView() {
		runOnUiThread(new Runnable() {
			public void run() {
				// When done equals total, including 0 of 0 after a batch is cleared, the bar is
				// reset and the connection labels are restored.
				curUploadCount = completeUploadFileList.size();
				uploadPhotoCount = uploadFileList.size();
				uploadDescTxv.setText(getString(R.string.camera_uloading_desc_text, curUploadCount,
						uploadPhotoCount));
				if (curUploadCount == uploadPhotoCount) {
					uploadCameraPogressBar.setProgress(0);
					refreshPCConnectInfo(global.isConnected());
				}
			};
		});
	}

	@Override
	public void onFileUploading(UploadFile uploadFile, final long uploadedSize) {
		if (curUploadFile != null && uploadFile == curUploadFile) {
			runOnUiThread(new Runnable() {
				public void run() {
					uploadCameraPogressBar.setProgress((int) uploadedSize);
				};
			});
		}
	}

	@Override
	public void onFileUploadComplete(UploadFile uploadFile) {
		if (uploadFile == curUploadFile) {
			this.completeUploadFileList.add(uploadFile);
			isUploadCameraFile = false;
			this.curUploadFile = null;
			final long fileSize = uploadFile.getFileSize();
			// Once every queued photo is done both lists are cleared, so the next shot starts a
			// new count at 1.
			if (completeUploadFileList.size() >= uploadFileList.size()) {
				completeUploadFileList.clear();
				uploadFileList.clear();
			}
			// The bar is filled to the full file size before refreshTextView runs, which may reset
			// it to 0 if the batch is finished.
			runOnUiThread(new Runnable() {
				public void run() {
					uploadCameraPogressBar.setProgress((int) fileSize);
				};
			});
			refreshTextView();
		}
	}

	@Override
	public void onFileUploadError(UploadFile uploadFile) {
		if (uploadFile == curUploadFile) {
			// An errored file is added to errorUploadFileList, not completeUploadFileList, so it
			// is not counted as done in the upload counter.
			this.errorUploadFileList.add(uploadFile);
			isUploadCameraFile = false;
			this.curUploadFile = null;
			runOnUiThread(new Runnable() {
				public void run() {
					uploadCameraPogressBar.setProgress(0);
				};
			});
			refreshTextView();
		}
	}

	public void refreshCamera() {
		// Skips everything once the screen is closing, including re-enabling the shutter button.
		if (isFinish || isFinishing()) {
			return;
		}
		// At most one restart thread runs at a time; a call made while one is alive only
		// re-enables the button.
		if (refreshCameraThread == null || !refreshCameraThread.isAlive()) {
			refreshCameraThread = new Thread() {
				@Override
				public void run() {
					try {
						if (camera != null) {
							camera.startPreview();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								XToast.showToast(R.string.xcloud_camera_error_tip,
									Toast.LENGTH_SHORT);
								finish();
							}
						});
					}
				}
			};
			refreshCameraThread.start();
		}

		runOnUiThread(new Runnable() {
			public void run() {
				takePicBtn.setEnabled(true);
			};
		});
	}

	public void addPhotoUploadQueue(String filePath, Context context) {
		// The file is tagged as an instant photo so the upload callbacks recognise it; it is added
		// to uploadFileList and counted only when the queue reports SUCCESS.
		if (!TextUtils.isEmpty(filePath) && context != null) {
			final UploadFile uploadFile = new UploadFile(filePath);
			uploadFile.setTransmissionTaskType(TransmissionTaskType.TASK_TYPE_INSTANT_TAKE_PHOTO);
			AddTransmissionTaskResult addTransmissionTaskResult =
				UploadQueueManager.addToUploadQueue(uploadFile, XCloudCameraActivity.this, false,
					true, false);
			if (AddTransmissionTaskResult.SUCCESS.equals(addTransmissionTaskResult)) {
				uploadFileList.add(uploadFile);
				refreshTextView();
			}
		}
	}

	/**
	 * 最优尺寸选择参数
	 */
	class BestSize {
		Camera.Size previewSize; // 预览尺寸
		Camera.Size picSize; // 图片尺寸
		float scale;
		float scaleDiff; // 比例差

		@Override
		public String toString() {
			return "BestSize [previewSize=" + previewSize.width + "," + previewSize.height
				+ ", picSize=" + picSize.width + "," + picSize.height + ", scale=" + scale
				+ ", scaleDiff=" + scaleDiff + "]";
		}
	}
}
