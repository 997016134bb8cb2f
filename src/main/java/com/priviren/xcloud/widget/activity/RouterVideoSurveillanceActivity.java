/*
 * Plays a live MJPEG stream from a router camera full screen, using the ip and port extras, and
 * lets the user save the current frame as a JPEG. onCreate checks the port, wires the buttons and
 * calls connect. connect opens the stream on a worker thread with retries and hands it to the
 * MjpegView; when the view reports failure through onFailed, connect runs again as a reconnect.
 * Playback and a one-second clock ticker start in onResume and stop in onPause and on back.
 * isFirstConnect, isReconnect and isConnecting decide which progress text is shown, how many
 * attempts are made and whether a connect is already running.
 */
package com.priviren.xcloud.widget.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.thirdparty.mjpg.MjpegInputStream;
import com.priviren.xcloud.thirdparty.mjpg.MjpegView;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 路由视频监控Activity
 * 
 */
public class RouterVideoSurveillanceActivity extends BaseXCloudActivity implements MjpegView.OnFailedListener, View.OnClickListener {

	/** 参数 IP地址 */
	public static final String PARAMS_IP = "ip";
	/** 参数 端口 */
	public static final String PARAMS_PORT = "port";

	private TextView timeTxv;

	private String ipAddress = "";
	/**
	 * Used when the port extra is missing or out of range.
	 */
	private int port = 8080;
	private MjpegView mv;
	private SimpleDateFormat sdf = new SimpleDateFormat("HH : mm : ss");
	/**
	 * Volatile so that stopUpdateTime on the UI thread is seen by the ticker thread.
	 */
	volatile boolean isTimeUpdating;
	Thread updateTimeThread;
	/**
	 * The first connect gets one attempt with the "get data" text; later ones get three.
	 */
	boolean isFirstConnect = true;
	boolean isReconnect = false;
	/**
	 * True while a connect thread is running; connect returns without doing anything while it is
	 * set.
	 */
	boolean isConnecting = false;

	XProgressDialog connectDialog;
	Thread connectThread;
	private ImageButton routerVideoSurveillanceCaptureBtn;
	private ImageButton routerVideoSurveillanceBackBtn;
	/**
	 * A capture file name is pathPrefix, then a yyyyMMddHHmmss timestamp, then ".jpg".
	 */
	private final String formate = "yyyyMMddHHmmss";
	private final String pathPrefix = "xCloud_surveillance_";
	private SimpleDateFormat pathSDF = new SimpleDateFormat(formate);

	@Override
	public void onCreate(Bundle icicle) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.router_video_surveillance_activity);
		super.onCreate(icicle);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		String ipAddress = this.getIntent().getStringExtra(PARAMS_IP);
		int port = this.getIntent().getIntExtra(PARAMS_PORT, 8080);
		if (ipAddress == null) {
			finish();
		}
		this.ipAddress = ipAddress;
		this.port = port;
		// Valid ports are 1 to 65535; for example 0 or 70000 become 8080.
		if (this.port > 65535 || this.port <= 0) {
			this.port = 8080;
		}
		timeTxv = (TextView) findViewById(R.id.routerVideoSurveillanceTimeTxv);
		if (timeTxv != null) {
			timeTxv.setVisibility(View.GONE);
		}

		mv = (MjpegView) findViewById(R.id.routerVideoSurveillanceMV);
		routerVideoSurveillanceCaptureBtn = (ImageButton) findViewById(R.id.routerVideoSurveillanceCaptureBtn);
		routerVideoSurveillanceBackBtn = (ImageButton) findViewById(R.id.routerVideoSurveillanceBackBtn);
		routerVideoSurveillanceCaptureBtn.setOnClickListener(this);
		routerVideoSurveillanceBackBtn.setOnClickListener(this);
		mv.setOnFailedListener(this);
		mv.setDisplayMode(4);
		mv.showFps(false);
		mv.showTime(false);
		connect();

	}

	/**
	 * Starts the one-second clock ticker only if none is running. It is started in onResume and
	 * stopped in onPause and onBackPressed.
	 */
	private synchronized void startUpdateTime() {
		// Same guard as the other pollers: start a ticker unless one is flagged as running and
		// alive.
		if (!isTimeUpdating || updateTimeThread == null || !updateTimeThread.isAlive()) {
			isTimeUpdating = true;
			updateTimeThread = new Thread() {
				@Override
				public void run() {
					// The identity check makes a replaced ticker exit even if the flag is set
					// again.
					while (isTimeUpdating && Thread.currentThread() == updateTimeThread) {
						refreshTimeUIOnUI();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
				}
			};
			updateTimeThread.start();
		}
	}

	/**
	 * Clearing the flag and interrupting ends the one-second sleep so the ticker exits at once.
	 */
	private synchronized void stopUpdateTime() {
		if (updateTimeThread != null && updateTimeThread.isAlive()) {
			isTimeUpdating = false;
			updateTimeThread.interrupt();
		}
	}

	private void refreshTimeUIOnUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				timeTxv.setText(sdf.format(new Date(System.currentTimeMillis())));
			}
		});
	}

	public void onPause() {
		super.onPause();
		stopUpdateTime();
		mv.stopPlayback();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startUpdateTime();
		mv.startPlayback();
	}

	@Override
	protected void onDestroy() {
		if (connectDialog != null && connectDialog.isShowing()) {
			connectDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * synchronized together with isConnecting keeps a second connect thread from starting while
	 * one is running.
	 */
	private synchronized void connect() {
		if (!isConnecting) {
			isConnecting = true;
			// The first connect and a reconnect show different texts, and neither opens a dialog
			// if one is already showing.
			if (isFirstConnect && (connectDialog == null || !connectDialog.isShowing())) {
				connectDialog = XProgressDialog.show(this, R.string.router_video_surveillance_get_data_tip);
				connectDialog.setCancelable(true);
			}
			if (isReconnect && (connectDialog == null || !connectDialog.isShowing())) {
				connectDialog = XProgressDialog.show(this, R.string.router_video_surveillance_reconnecting_tip);
				connectDialog.setCancelable(true);
			}
			final String URL = "http://" + ipAddress + ":" + port + "/?action=stream";

			connectThread = new Thread() {

				@Override
				public void run() {
					// Attempts are counted against countMax. On a reconnect, failures at about 0
					// s, 2 s and 4 s bring count to 3, which is not below 3, so it gives up after
					// three tries. A first connect gives up after its single try with no wait.
					int count = 0;
					int countMax;
					if (isFirstConnect) {// 如果是第一次连接
						countMax = 1;
					} else if (isReconnect) {// 如果是重新连接
						countMax = 3;
					} else {// 其他情况
						countMax = 3;
					}
					while (true) {
						MjpegInputStream is = MjpegInputStream.read(URL);
						if (is == null) {
							count++;
							if (count < countMax) {
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								continue;
							} else {
								// Giving up shows a failure toast only when this was not a
								// reconnect, then closes the screen.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (!isFinishing()) {
											if (!isReconnect) {
												XToast.showToast(R.string.router_video_surveillance_failed_tip, Toast.LENGTH_SHORT);
											}
											finish();
										}
									}
								});
								break;
							}
						} else {
							// On success the stream goes to the view, which plays it and calls
							// onFailed if it breaks.
							mv.setSource(is);
							break;
						}
					}
					// Reset after either outcome, so a later onFailed is treated as a reconnect
					// with three tries.
					isConnecting = false;
					isReconnect = false;
					isFirstConnect = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The dialog is dismissed on the UI thread only if the screen is still
							// open.
							if (!isFinishing() && connectDialog != null && connectDialog.isShowing()) {
								connectDialog.dismiss();
							}
						}
					});
				}
			};
			connectThread.start();
		}
	}

	@Override
	public void onBackPressed() {
		stopUpdateTime();
		mv.stopPlayback();
		super.onBackPressed();
	}

	/**
	 * connect is called from the UI thread because it may open a progress dialog.
	 */
	@Override
	public void onFailed() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				isReconnect = true;
				connect();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.routerVideoSurveillanceBackBtn:
			onBackPressed();
			break;
		case R.id.routerVideoSurveillanceCaptureBtn:
			// A frame can be captured only while the view is playing.
			if (mv != null && mv.isRunning() ) {
				boolean result = false;
				Bitmap bmp = mv.capture();
				if (bmp != null) {
					// The save folder under the SD card path is created if it does not exist.
					String capturePath = FileUtil.getSDCardPath() + FileConstant.FILE_PHOTO_SAVE_PATH;
					File captureSaveDir = new File(capturePath);
					if (!captureSaveDir.exists()) {
						captureSaveDir.mkdirs();
					}
					String fileName = pathPrefix + pathSDF.format(new Date(System.currentTimeMillis())) + ".jpg";
					File saveFile = new File(capturePath + File.separator + fileName);
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(saveFile);
						// Written at JPEG quality 100; the file goes to SystemUtil.addFileURI only
						// when compress reports success.
						result = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						if (result) {
							SystemUtil.addFileURI(saveFile);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Closed in finally so the stream is released even when writing throws.
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// result stays false when there is no bitmap or any step threw, which leads to the
				// failure toast.
				if (result) {
					XToast.showToast(R.string.router_video_surveillance_capture_success_tip, Toast.LENGTH_SHORT);
				} else {
					XToast.showToast(R.string.router_video_surveillance_capture_failed_tip, Toast.LENGTH_SHORT);
				}
			}
			break;
		}
	}
}
