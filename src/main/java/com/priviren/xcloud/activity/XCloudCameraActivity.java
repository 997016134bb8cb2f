/*
 * Takes photos with the legacy Camera API, saves each one, and, when a PC is connected, queues it
 * for upload while showing network state and upload progress. The surface callback opens and
 * configures the camera once the preview surface exists, and starts the preview once its size is
 * known. A shot is captured on a worker thread, and its JPEG callback hands the bytes to a
 * background task that stores the file, may queue it, and restarts the preview. Accelerometer
 * readings keep cameraDirection current so each shot gets a rotation value. Upload-queue and
 * PC-connection callbacks update the shared lists, counters and flag, and post view changes to the
 * UI thread.
 */
package com.priviren.xcloud.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.OnPCConnectChangedListener;
import com.priviren.xcloud.manager.UploadQueueManager;
import com.priviren.xcloud.type.AddTransmissionTaskResult;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.CameraUtil;
import com.priviren.xcloud.util.Reflection;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.XCloudCameraUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as sensor, upload and PC-connection listener in onResume. The sensor and upload
 * listeners are removed in onPause, the PC-connection listener only in onDestroy.
 */
public class XCloudCameraActivity extends BaseActivity implements SensorEventListener,
        UploadQueueManager.OnFileUploadListener, OnPCConnectChangedListener {

    /**
     * Order in which the flash button cycles. flashModeIndex starts at 0, so a newly configured
     * camera with flash support begins in auto.
     */
    private static final String[] flashModes = {"auto", "on", "off"};

    private Global global;
    private ImageButton flashBtn;
    private ImageButton takePicBtn;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private Camera camera;
    private Camera.Parameters parameters;
    private boolean hasStartPreview = false;

    private SensorManager sensorManager;

    /**
     * Latest direction from the accelerometer. It is passed back into
     * XCloudCameraUtil.getNowDirection as the previous direction, and copied into pictureDirection
     * at the moment a shot is taken.
     */
    private int cameraDirection = 0;
    private int pictureDirection;
    /**
     * Last x and y accelerometer values, overwritten on every sensor event.
     */
    private float PHONE_X = 0f;
    private float PHONE_Y = 0f;
    private Sensor sensor;
    private View cancelBtn;
    /**
     * Set when leaving through back or destroy, and cleared in onCreate and onResume.
     * refreshCamera checks it so a save task that finishes after exit does not restart the
     * preview.
     */
    private boolean isFinish = false;
    /**
     * Last preview-restart thread. refreshCamera starts a new one only when this is null or has
     * finished.
     */
    private Thread refreshCameraThread;
    private int flashModeIndex = 0;

    private ImageView indicatorLightImg;
    private TextView netTypeTxv;
    private TextView uploadDescTxv;
    private ProgressBar uploadCameraPogressBar;

    /**
     * Shown in the upload text as completed camera uploads versus camera photos queued in the
     * current batch. refreshTextView recomputes both from the lists below.
     */
    private int curUploadCount = 0;
    private int uploadPhotoCount = 0;
    /**
     * Photos queued from this screen. isCameraUploadFile matches upload events against these by
     * local path, so uploads from elsewhere do not drive this screen's progress bar.
     */
    private List<UploadFile> uploadFileList = new ArrayList<UploadFile>();

    /**
     * When its size equals uploadFileList's size, refreshTextView clears both lists and the batch
     * starts over.
     */
    private List<UploadFile> completeUploadFileList = new ArrayList<UploadFile>();
    /**
     * Failed camera uploads are collected here; refreshTextView does not count them.
     */
    private List<UploadFile> errorUploadFileList = new ArrayList<UploadFile>();

    private NetworkType networkType;
    private ToneGenerator tone;

    /**
     * True while an upload that matched uploadFileList is in progress. It gates progress-bar
     * updates and stops refreshPCConnectInfo from overwriting the upload text. It is cleared on
     * complete, on error, and when connection info shows no network.
     */
    private boolean isUploadCameraFile = false;
    /**
     * Threshold compared with SystemUtil.getSystemVersionCode() in onCreate to choose portrait or
     * landscape.
     */
    private int version_code_21 = 7;

    /**
     * The camera's lifetime follows the preview surface: it is opened on create, preview starts on
     * each size change (repeats are ignored by startCameraPreview), and it is stopped and released
     * on destroy.
     */
    private SurfaceHolder.Callback surfaceHolderCallBack = new SurfaceHolder.Callback() {


        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            camera = Camera.open();
            // setCameraParameters releases the camera and returns null if configuration throws, so
            // the field must take its return value; later code checks camera for null.
            camera = setCameraParameters(camera);

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            startCameraPreview();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                camera.stopPreview();
                // Reset so that a recreated surface starts the preview again through
                // startCameraPreview.
                hasStartPreview = false;
                camera.release();
                camera = null;
            }
        }
    };
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.takePicBtn:
                    takePicture();
                    break;
                case R.id.cancelBtn:
                    // Warns only while a camera upload is active and the batch is unfinished, for
                    // example 1 of 3. The warning cancels nothing, and back handling follows
                    // either way.
                    if (isUploadCameraFile && curUploadCount != uploadPhotoCount) {
                        Toast.makeText(XCloudCameraActivity.this, getString(R.string.photo_will_upload_onback_tip), Toast.LENGTH_SHORT).show();
                    }
                    XCloudCameraActivity.this.onBackPressed();
                    break;
                case R.id.flashBtn:
                    // Flash settings need parameters from an open camera, so the click is ignored
                    // when there is none.
                    if (camera == null) {
                        break;
                    }

                    // Advances auto, on, off and wraps around: index 2 (off) goes back to 0
                    // (auto).
                    if (flashModeIndex < flashModes.length - 1) {
                        flashModeIndex++;
                    } else {
                        flashModeIndex = 0;
                    }
                    String flashMode = flashModes[flashModeIndex];
                    parameters.setFlashMode(flashMode);
                    if ("auto".equals(flashMode)) {
                        flashBtn.setBackgroundResource(R.drawable.flash_btn_selector);
                    } else if ("on".equals(flashMode)) {
                        flashBtn.setBackgroundResource(R.drawable.flash_on_btn_selector);
                    } else if ("off".equals(flashMode)) {
                        flashBtn.setBackgroundResource(R.drawable.flash_off_btn_selector);

                    }
                    // Changes to parameters take effect only once they are pushed to the camera
                    // here.
                    camera.setParameters(parameters);
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window feature and flags are set before setContentView, as requestWindowFeature must
        // precede adding content. Orientation is portrait when the version code exceeds
        // version_code_21, otherwise landscape.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int versionCode = SystemUtil.getSystemVersionCode();
        if (versionCode > version_code_21) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.xcloud_camera_layout);
        super.onCreate(savedInstanceState);
        isFinish = false;
        global = Global.getInstance();
        initView();
        // Starts by assuming a connection; refreshPCConnectInfo then derives the display from the
        // current network type.
        refreshPCConnectInfo(true);
    }


    /**
     * Sets the network label, indicator light and upload hint, and touches views, so it must run
     * on the UI thread. Disconnected or NETWORK_TYPE_NONE shows the offline state and clears
     * isUploadCameraFile. The upload hint is left alone while a camera upload is running, so the
     * progress count is not replaced.
     */
    private void refreshPCConnectInfo(boolean isConnect) {
        if (!isConnect) {
            netTypeTxv.setText(R.string.camera_net_off_text);
            indicatorLightImg.setImageResource(R.drawable.net_off_light);
            uploadDescTxv.setText(R.string.photo_will_save_tip);
            isUploadCameraFile = false;
        } else {
            networkType = global.getNetworkType();
            switch (networkType) {
                case NETWORK_TYPE_WIFI:
                    netTypeTxv.setText(R.string.camera_wifi_on_text);
                    indicatorLightImg.setImageResource(R.drawable.net_on_light);
                    if (!isUploadCameraFile) {
                        uploadDescTxv.setText(R.string.camera_neton_desc_text);
                    }
                    break;

                case NETWORK_TYPE_NET:
                    // With the only-WiFi setting on, mobile data is displayed as offline, but
                    // isUploadCameraFile is not cleared in this branch.
                    if (global.isOnlyWifi()) {
                        netTypeTxv.setText(R.string.camera_net_off_text);
                        indicatorLightImg.setImageResource(R.drawable.net_off_light);
                        uploadDescTxv.setText(R.string.onwifi_on_please_off_des);
                    } else {
                        netTypeTxv.setText(getString(R.string.camera_net_on_text));
                        indicatorLightImg.setImageResource(R.drawable.net_on_light);
                        if (!isUploadCameraFile) {
                            uploadDescTxv.setText(R.string.camera_neton_desc_text);
                        }
                    }

                    break;

                case NETWORK_TYPE_NONE:
                    netTypeTxv.setText(R.string.camera_net_off_text);
                    indicatorLightImg.setImageResource(R.drawable.net_off_light);
                    uploadDescTxv.setText(R.string.photo_will_save_tip);
                    isUploadCameraFile = false;
                    break;

                default:
                    break;
            }
        }
    }

    private void initView() {
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(surfaceHolderCallBack);
        // Push-buffer type is set for the preview surface; newer platforms ignore this setting.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        takePicBtn = (ImageButton) findViewById(R.id.takePicBtn);
        cancelBtn = findViewById(R.id.cancelBtn);
        flashBtn = (ImageButton) findViewById(R.id.flashBtn);
        takePicBtn.setOnClickListener(onClickListener);
        cancelBtn.setOnClickListener(onClickListener);
        flashBtn.setOnClickListener(onClickListener);
        indicatorLightImg = (ImageView) findViewById(R.id.indicatorLightImg);
        netTypeTxv = (TextView) findViewById(R.id.netTypeTxv);
        uploadDescTxv = (TextView) findViewById(R.id.uploadDescTxv);
        uploadCameraPogressBar = (ProgressBar) findViewById(R.id.uploadCameraPogressBar);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // sensorManager is first assigned in onResume, which the activity lifecycle runs before
        // onPause.
        sensorManager.unregisterListener(this);
        UploadQueueManager.unregisterFileUploadListener(this);
        hasStartPreview = false;
        if (camera != null) {
            if (hasStartPreview) {
                camera.stopPreview();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Set before teardown so that a save task still running will not restart the preview on a
        // camera being released.
        isFinish = true;
        super.onDestroy();
        global.unregisterOnPCConnectChangedListener(this);
        if (camera != null) {

            if (hasStartPreview) {
                camera.stopPreview();
            }
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onResume() {
        isFinish = false;
        super.onResume();
        // The sensor service and accelerometer are fetched on every resume. SENSOR_DELAY_GAME
        // delivers frequent updates, so the direction follows the device closely.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        UploadQueueManager.registerFileUploadListener(this);
        global.registerOnPCConnectChangedListener(this);
    }

    /**
     * Starts the preview at most once per surface, using hasStartPreview to skip repeated
     * surfaceChanged calls. On failure it shows an error toast and closes the screen, posted
     * through runOnUiThread.
     */
    private void startCameraPreview() {
        try {
            if (camera != null) {
                if (!hasStartPreview) {
                    camera.startPreview();
                    hasStartPreview = true;
                }

            }
        } catch (Exception e1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(XCloudCameraActivity.this, getString(R.string.xcloud_camera_error_tip), Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }

    }

    @Override
    public void onBackPressed() {
        // Releases the camera and hides the surface before finishing. When surfaceDestroyed then
        // runs, camera is already null and it does nothing.
        isFinish = true;
        if (camera != null) {
            if (hasStartPreview) {
                camera.stopPreview();
            }
            camera.release();
            camera = null;
            surfaceView.setVisibility(View.GONE);
        }
        super.onBackPressed();
    }


    /**
     * Binds the preview to surfaceHolder, rotates the display 90 degrees through reflection, and
     * sets flash, JPEG output and, if supported, auto focus. The result is stored in the
     * parameters field used by flash toggling and takePicture. On any exception it releases the
     * camera and nulls only this parameter, which shadows the field, so callers must use the
     * returned value.
     */
    private Camera setCameraParameters(Camera camera) {

        try {
            camera.setPreviewDisplay(surfaceHolder);
            try {
                // A reflection failure is only logged, so the camera still works with an unrotated
                // preview.
                Reflection.invokeMethod(camera, "setDisplayOrientation", new Class[]{int.class}, new Object[]{90});
            } catch (Exception e) {
                e.printStackTrace();
            }

            parameters = camera.getParameters();
            List<String> flashModesList = parameters.getSupportedFlashModes();
            // With no supported flash modes, the flash button is hidden and the flash mode is left
            // unset.
            if (flashModesList == null || flashModesList.isEmpty()) {
                flashBtn.setVisibility(View.GONE);
            } else {
                parameters.setFlashMode(flashModes[flashModeIndex]);
            }
            parameters.setPictureFormat(ImageFormat.JPEG);
            List<String> focusModesList = parameters.getSupportedFocusModes();
            if (focusModesList != null && focusModesList.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            List<Camera.Size> picSizeList = parameters.getSupportedPictureSizes();
            if (picSizeList != null) {
                picSizeList.isEmpty();
            }
            camera.setParameters(parameters);


        } catch (Exception ex) {
            camera.release();
            camera = null;
            ex.printStackTrace();
        }
        return camera;
    }


    /**
     * The button stays disabled until refreshCamera re-enables it after saving, so a second
     * capture cannot start mid-shot. The current direction is snapshotted and converted into the
     * "rotation" parameter, so the saved JPEG matches how the device was held.
     */
    private void takePicture() {
        takePicBtn.setEnabled(false);
        pictureDirection = cameraDirection;
        String picRotation = XCloudCameraUtil.getPicRotation(pictureDirection);
        parameters.set("rotation", picRotation);
        if (camera != null) {
            camera.setParameters(parameters);
        }

        // The capture is started on a new thread; any exception shows an error toast and closes
        // the screen via the UI thread.
        new Thread() {
            @Override
            public void run() {
                try {

                    if (camera != null) {
                        // Only the JPEG callback is supplied; the shutter, raw and postview
                        // callbacks are null.
                        camera.takePicture(null, null, null, pictureCallback);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    XCloudCameraActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(XCloudCameraActivity.this, getString(R.string.xcloud_camera_error_tip), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });

                }
            }
        }.start();

    }

    /**
     * The camera stops its preview after a picture, so the save task ends with refreshCamera to
     * restart it.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            new SavePictureTask().execute(data);
        }
    };

    /**
     * Runs on a background thread. It stores the bytes, registers the file through
     * SystemUtil.addFileURI, and queues it only when global reports a connection. refreshCamera
     * runs even when storing returned an empty path, so the button comes back after a failed save
     * too, unless the screen is finishing.
     */
    private class SavePictureTask extends AsyncTask<byte[], String, String> {
        @Override
        protected String doInBackground(byte[]... params) {
            // Returns the saved path; an empty result means there is nothing to register or
            // upload.
            String filePath = CameraUtil.storeCameraToFile(params[0]);
            if (!TextUtils.isEmpty(filePath)) {
                SystemUtil.addFileURI(new File(filePath));
                if (global.isConnected()) {
                    addPhotoUploadQueue(filePath, XCloudCameraActivity.this);
                }
            }
            refreshCamera();
            return null;
        }
    }

    /**
     * Creates a ToneGenerator at maximum volume on the music stream on first use, then plays a
     * tone on each shutter event.
     */
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            if (tone == null) {
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            }
            tone.startTone(28);
        }
    };

    /**
     * Matches by local path rather than object identity, since the upload manager may report a
     * different UploadFile instance for the same photo. A null file or empty path gives false.
     */
    private boolean isCameraUploadFile(UploadFile uploadFile) {
        boolean isCameraUploadFile = false;
        if (uploadFile != null) {
            if (!TextUtils.isEmpty(uploadFile.getUploadFileLocalPath())) {
                String path = uploadFile.getUploadFileLocalPath();
                for (UploadFile myUploadFile : uploadFileList) {
                    String filePath = myUploadFile.getUploadFileLocalPath();
                    if (path.equals(filePath)) {
                        isCameraUploadFile = true;
                        break;
                    }
                }
            }
        }

        return isCameraUploadFile;
    }

    /**
     * Events with a negative size are ignored. For a file from this screen, the bar's maximum is
     * set to the file size in bytes. For example, a 3,000,000-byte photo gives max 3000000, and
     * onFileUploading reports progress in the same units.
     */
    @Override
    public void onFileUploadStarted(UploadFile uploadFile) {
        if (uploadFile != null) {
            if (uploadFile.getUploadFileSize() < 0) {
                return;
            }
            isUploadCameraFile = isCameraUploadFile(uploadFile);
            if (isUploadCameraFile) {
                final long fileSize = uploadFile.getUploadFileSize();
                XCloudCameraActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uploadCameraPogressBar.setMax((int) fileSize);
                    }
                });
                refreshTextView();
            }
        }

    }

    /**
     * Recomputes both counts from the lists. When every queued photo is done (including 0 of 0),
     * the lists are cleared, but the counts keep the finished numbers, for example 3 of 3, for the
     * text. On the UI thread it then resets the bar and refreshes connection info. After a
     * completion, isUploadCameraFile is already false, so refreshPCConnectInfo may write its own
     * hint over the count.
     */
    private void refreshTextView() {
        curUploadCount = completeUploadFileList.size();
        uploadPhotoCount = uploadFileList.size();
        if (curUploadCount == uploadPhotoCount) {
            completeUploadFileList.clear();
            uploadFileList.clear();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uploadDescTxv.setText(getString(R.string.camera_uloading_desc_text, curUploadCount, uploadPhotoCount));
                if (curUploadCount == uploadPhotoCount) {
                    uploadCameraPogressBar.setProgress(0);
                    boolean isConnect = global.isConnected();
                    refreshPCConnectInfo(isConnect);
                }
            }
        });
    }

    /**
     * Progress is applied only while isUploadCameraFile is set. The file itself is not rechecked,
     * so this relies on onFileUploadStarted having matched it.
     */
    @Override
    public void onFileUploading(UploadFile uploadFile, final long uploadedSize) {
        if (uploadFile != null) {
            if (uploadedSize < 0) {
                return;
            }

            if (isUploadCameraFile) {
                XCloudCameraActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uploadCameraPogressBar.setProgress((int) uploadedSize);
                    }
                });
            }
        }
    }

    /**
     * Counted only when the current upload was flagged as a camera file. It fills the bar to the
     * file size, then refreshTextView advances the count, for example from 1 of 2 to 2 of 2, which
     * finishes and clears the batch.
     */
    @Override
    public void onFileUploadComplete(UploadFile uploadFile) {
        if (uploadFile != null) {
            if (isUploadCameraFile) {
                completeUploadFileList.add(uploadFile);
                isUploadCameraFile = false;
                final long fileSize = uploadFile.getUploadFileSize();
                XCloudCameraActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uploadCameraPogressBar.setProgress((int) fileSize);
                    }
                });
                refreshTextView();
            }
        }
    }

    /**
     * Records the failure, clears the flag and empties the bar; the upload text is not refreshed
     * here.
     */
    @Override
    public void onFileUploadError(UploadFile uploadFile) {
        if (uploadFile != null) {
            if (isUploadCameraFile) {
                errorUploadFileList.add(uploadFile);
                isUploadCameraFile = false;
                XCloudCameraActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uploadCameraPogressBar.setProgress(0);
                    }
                });
            }
        }
    }

    /**
     * A null device is ignored. The update is posted to the UI thread because refreshPCConnectInfo
     * touches views.
     */
    @Override
    public void onPCConected(PCDevice curConnectedPCDevice) {
        if (curConnectedPCDevice != null) {
            XCloudCameraActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshPCConnectInfo(true);
                }
            });
        }
    }

    /**
     * Shows the offline state and clears isUploadCameraFile, so later progress events for a photo
     * still in flight no longer move the bar.
     */
    @Override
    public void onPCDisconnect() {
        XCloudCameraActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshPCConnectInfo(false);
            }

        });
    }

    /**
     * Called from the save task's background thread and skipped once the screen is leaving. It
     * restarts the preview on its own thread, unless a previous restart thread is still alive.
     * Re-enabling the take button is posted to the UI thread in both cases.
     */
    public void refreshCamera() {
        if (!isFinish && !isFinishing()) {
            if (refreshCameraThread == null || !refreshCameraThread.isAlive()) {
                refreshCameraThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            if (camera != null) {
                                // This start does not touch hasStartPreview, which is still true
                                // from the first start, so later stop calls still run.
                                camera.startPreview();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            XCloudCameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(XCloudCameraActivity.this, getString(R.string.xcloud_camera_error_tip), Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });

                        }

                    }
                };
                refreshCameraThread.start();

            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    takePicBtn.setEnabled(true);
                }
            });

        }
    }

    /**
     * Builds an upload marked to start now and hands it to UploadQueueManager. Only a SUCCESS
     * result adds it to uploadFileList and refreshes the count; any other result leaves the batch
     * unchanged.
     */
    public void addPhotoUploadQueue(final String filePath, Context context) {
        if (TextUtils.isEmpty(filePath) || context == null) {
            return;
        }
        UploadFile uploadFile = new UploadFile(filePath);
        uploadFile.setUploadNow(true);
        AddTransmissionTaskResult addTransmissionTaskResult = UploadQueueManager.addToUploadQueue(uploadFile, this, true, true, false);
        if (AddTransmissionTaskResult.SUCCESS.equals(addTransmissionTaskResult)) {
            uploadFileList.add(uploadFile);
            refreshTextView();
        }
    }

    /**
     * values[0] and values[1] are the accelerometer's x and y axes; z is not used.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        PHONE_X = event.values[0];
        PHONE_Y = event.values[1];
        // Track device orientation so the picture can be rotated accordingly
        cameraDirection = XCloudCameraUtil.getNowDirection(cameraDirection, PHONE_X, PHONE_Y);

    }

    /**
     * Required by SensorEventListener and left empty; accuracy plays no part in the direction
     * calculation.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
