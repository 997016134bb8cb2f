package com.priviren.xcloud.widget.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.expandwidget.ProgressDialogExp;
import com.priviren.xcloud.expandwidget.mjpg.MjpegInputStream;
import com.priviren.xcloud.expandwidget.mjpg.MjpegView;

/**
 * 视频监控画面显示
 * 
 */
public class DigitalVideoActivity extends BaseActivity implements MjpegView.OnFailedListener {
	public static final String PARAMS_IP   = "ip";
	public static final String PARAMS_PORT = "port";

	private MjpegView mv;
	private String ipAddress = "";
	private int port = 8080;

	ProgressDialog connectDialog;

	Thread connectThread;
	boolean isFirstConnect = true;
	boolean isReconnect = false;

	boolean isConnecting = false;

	// Set while the screen is paused or gone, so a connect that ends then does not play.
	boolean isPaused = false;

	/**
	 * isConnecting is checked and set under the lock. A call made while an attempt is running
	 * returns before any new view or dialog is created.
	 */
	private synchronized void connect() {
		if (isConnecting) {
			return;
		}
		isConnecting = true;
		// The first connect uses a non-cancelable dialog, while a reconnect uses a cancelable one.
		if (isFirstConnect) {
			if (connectDialog == null || !connectDialog.isShowing()) {
				connectDialog = ProgressDialogExp.show(this, null, R.string.digital_video_connect_tip);
				connectDialog.setCancelable(false);
			}
		}
		if (isReconnect) {
			if (connectDialog == null || !connectDialog.isShowing()) {
				connectDialog = ProgressDialogExp.show(this, null, R.string.digital_video_reconnect_tip);
				connectDialog.setCancelable(true);
			}
		}

		String URL = "http://" + ipAddress + ":" + port + "/?action=stream";
		mv = new MjpegView(this);
		mv.setOnFailedListener(this);
		setContentView(mv);

		connectThread = new Thread() {
			public void run() {
				MjpegInputStream mis = null;

				// The first connect tries once and gives up immediately. A reconnect reads up to
				// three times, 2 s apart, for example at 0, 2 and 4 s, before the toast and
				// finish.
				int maxCount = 3;
				int failCount = 0;
				if (isFirstConnect) {
					maxCount = 1;
				}

				while (true) {
					mis = MjpegInputStream.read(URL);
					if (mis != null) {
						synchronized (DigitalVideoActivity.this) {
							mv.setSource(mis);
							if (isPaused) {
								mv.stopPlayback();
							}
						}
						break;
					}

					failCount++; // 链接失败，调大链接次数
					if (failCount < maxCount) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!isFinishing()) {
									Toast.makeText(DigitalVideoActivity.this,
											R.string.digital_video_not_find_service,
											Toast.LENGTH_SHORT).show();
									DigitalVideoActivity.this.finish();
								}
							}
						});
						break;
					}
				}

				// These flags are cleared after either success or giving up, so a later onFailed
				// or onResume can connect again. From then on every attempt uses the three-try
				// limit.
				DigitalVideoActivity.this.isConnecting = false;
				DigitalVideoActivity.this.isReconnect = false;
				DigitalVideoActivity.this.isFirstConnect = false;

				DigitalVideoActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing() && connectDialog != null
								&& connectDialog.isShowing()) {
							connectDialog.dismiss();
						}
					}
				});
			};
		};
		connectThread.start();

		mv.setDisplayMode(4);
		mv.showFps(false);
		mv.showTime(true);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// super.onCreate and before connect's setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		// 使屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		String ip = getIntent().getStringExtra(PARAMS_IP);
		int port = getIntent().getIntExtra(PARAMS_PORT, 8080);
		if (ip == null) {
			this.finish();
		}
		this.ipAddress = ip;
		this.port = port;

		// Ports outside 1–65535 fall back to 8080; for example, 70000 or 0 become 8080.
		if (this.port > 65535 || this.port <= 0) {
			this.port = 8080;
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing the dialog here keeps its window from outliving the destroyed activity.
		if (connectDialog != null && connectDialog.isShowing()) {
			connectDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DigitalVideoActivity.this.isReconnect = true;
				DigitalVideoActivity.this.onResume();
			}
		});
	}

	public void onPause() {
		super.onPause();
		synchronized (this) {
			isPaused = true;
			mv.stopPlayback();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
		connect();
	}
}
