/*
 * Runs a three-stage router speed test (delay, then download, then upload) and shows the live and
 * final figures on a speed meter and three text rows. Pressing the button starts a worker thread
 * that calls checkRouterDelay, and each stage's callback starts the next stage only if the thread
 * is not interrupted, isCheck is still set and the stage reported true. After the download and
 * upload stages finish, startProgressAnim steps the meter towards the measured value before moving
 * on. The volatile isCheck flag is shared by the worker, the router callbacks, the animation
 * thread and the UI, and clearing it cancels the run. Every view change is posted with
 * runOnUiThread.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.interfaces.CallBackBoolean;
import com.priviren.xcloud.services.impl.RouterManger;
import com.priviren.xcloud.services.impl.RouterManger.CheckRouterNetCallback;
import com.priviren.xcloud.type.router.CheckRouterNetStatus;
import com.priviren.xcloud.type.router.CheckRouterNetType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.MathUtils;
import com.priviren.xcloud.widget.expand.XCircleNetSpeedMeterView;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

public class RouterNetSpeedDetectActivity extends BaseXCloudActivity implements
		OnClickListener {

	/**
	 * Obtained with the application context in onCreate; all three measurements go through its
	 * checkRouterNet, which reports progress through CheckRouterNetCallback.
	 */
	private RouterManger routerManger;
	/** 开始检测按钮 */
	private Button beginDetectBtn;
	/** 网速方向盘 View */
	private XCircleNetSpeedMeterView xCircleNetSpeedMeterView;
	/** 网络延迟 */
	private TextView networkDelayTxv;
	/** 下载速度 */
	private TextView downloadSpeedTxv;
	/** 上传速度 */
	private TextView uploadSpeedTxv;

	/** 网络延迟 检测 指示 */
	private ImageView networkDelayImage;
	/** 下载速度 检测 指示 */
	private ImageView downloadSpeedImage;
	/** 上传速度 检测 指示 */
	private ImageView uploadSpeedImage;

	/** 网络延迟 检测 动画 */
	private AnimationDrawable networkDelayAnim;
	/** 下载速度 检测 动画 */
	private AnimationDrawable downloadAnim;
	/** 上传速度 检测 动画 */
	private AnimationDrawable uploadAnim;

	/** netSpeed检查 是否正在检测 */
	private volatile boolean isCheck = false;
	/** 检测网速 的线程 */
	private Thread checkThread;
	/** 检测下载网速结果 */
	private long downloadResult = 0l;
	/** 检测上传网速结果 */
	private long uploadResult = 0l;
	/** 检测Ping值结果 */
	private long delayResult = 0l;

	/**
	 * Shown only while a cancel requested by the button is pending; refreshCancelUI dismisses it
	 * once a stage reports the cancel.
	 */
	private XProgressDialog xProgressDialog;

	/**
	 * The meter animation thread; the thread object is also the monitor that the animation loop
	 * waits on and that the UI-thread refresh callbacks notify.
	 */
	private Thread animThread;

	/** 延迟是否检测成功 */
	private volatile boolean isCheckDelaySuccess = false;
	/** 下载速度是否检测成功 */
	private volatile boolean isCheckDownloadSuccess = false;
	/** 上传速度是否检测成功 */
	private volatile boolean isCheckUploadSuccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		this.setContentView(R.layout.router_net_speed_detect_activity);
		super.onCreate(savedInstanceState);
		this.routerManger = RouterManger.getInstance(getApplicationContext());
		// initView writes to topTitleTxv, which this class inherits, so it runs only after
		// super.onCreate.
		initView();

	}

	private void initView() {
		topTitleTxv.setText(getString(R.string.router_net_speed_detect_title));
		networkDelayTxv = (TextView) findViewById(R.id.networkDelayTxv);
		downloadSpeedTxv = (TextView) findViewById(R.id.downloadSpeedTxv);
		uploadSpeedTxv = (TextView) findViewById(R.id.uploadSpeedTxv);

		networkDelayImage = (ImageView) findViewById(R.id.networkDelayImage);
		downloadSpeedImage = (ImageView) findViewById(R.id.downloadSpeedImage);
		uploadSpeedImage = (ImageView) findViewById(R.id.uploadSpeedImage);

		networkDelayAnim = (AnimationDrawable) this.getResources()
				.getDrawable(R.drawable.router_check_speed_anim);
		downloadAnim = (AnimationDrawable) this.getResources().getDrawable(
				R.drawable.router_check_speed_anim);
		uploadAnim = (AnimationDrawable) this.getResources().getDrawable(
				R.drawable.router_check_speed_anim);

		networkDelayImage.setImageDrawable(networkDelayAnim);
		downloadSpeedImage.setImageDrawable(downloadAnim);
		uploadSpeedImage.setImageDrawable(uploadAnim);

		xCircleNetSpeedMeterView = (XCircleNetSpeedMeterView) findViewById(R.id.netSpeedView);
		beginDetectBtn = (Button) findViewById(R.id.beginDetectBtn);
		beginDetectBtn.setOnClickListener(this);

		// Starts every row at zero, so delay reads "0ms" and each speed row shows FileUtil's
		// format of 0 followed by "/S" before any test has run.
		setResultTextOnUI(0, 0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.beginDetectBtn:
			// A press during a run only clears isCheck and locks the button behind a
			// non-cancelable dialog; the running stage sees the flag through its callback's return
			// value, and refreshCancelUI later dismisses the dialog and enables the button again.
			if (isCheck) {
				isCheck = false;
				if (xProgressDialog != null && xProgressDialog.isShowing()) {
					xProgressDialog.dismiss();
				}
				xProgressDialog = XProgressDialog.show(this,
						getString(R.string.router_net_speed_cancel_msg));
				xProgressDialog.setCancelable(false);
				beginDetectBtn.setEnabled(false);
			}
			else {
				checkRouterRate();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Back during a run clears isCheck and interrupts the worker, so the stage callbacks skip
	 * their follow-up work once they see the interrupt.
	 */
	public void onBackPressed() {
		if (isCheck) {
			isCheck = false;
			if (checkThread != null) {
				checkThread.interrupt();
			}
		}
		super.onBackPressed();
	}

	private synchronized void checkRouterRate() {
		// The method is synchronized and starts a new worker only when none is alive, so repeated
		// presses cannot start a second run at the same time.
		if (checkThread == null || !checkThread.isAlive()) {
			checkThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// The flag and the three result fields are reset on the worker thread before
					// any stage runs, because each stage keeps only the largest value it receives.
					isCheck = true;
					delayResult = 0;
					downloadResult = 0;
					uploadResult = 0;
					setResultTextOnUI(0, 0, 0);

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							beginDetectBtn
									.setText(R.string.router_net_detecting_btn_text);
							xCircleNetSpeedMeterView.setSpeed(0);
						}
					});

					// 1.检测网络延迟。
					checkRouterDelay(1, 800, new CallBackBoolean() {

						@Override
						public void call(boolean result) {
							// Each stage callback runs its follow-up only when the worker has not
							// been interrupted; a false result or a cleared isCheck leads to
							// refreshCancelUI instead of the next stage.
							if (!checkThread.isInterrupted()) {
								if (isCheck && result) {
									// 2.检测下载速度。
									checkRouterDownloadRate(1, 800,
											new CallBackBoolean() {

												@Override
												public void call(boolean result) {
													if (!checkThread
															.isInterrupted()) {
														if (isCheck && result) {
															// 3.检测上传速度。
															checkRouterUploadRate(1, 800,
																	new CallBackBoolean() {

																		@Override
																		public void call(boolean result) {
																			if (!checkThread.isInterrupted()) {
																				if (isCheck && result) {
																					// 检测圆满结束
																					refreshProgressBarAndUIEnd(
																							uploadResult,
																							downloadResult,
																							delayResult,
																							new CallBack() {

																								@Override
																								public void call() {
																									// 不需要再检测了
																									// 本次测速结束
																									isCheck = false;
																								}
																							});
																				} else {
																					refreshCancelUI();
																				}
																			}
																		}
																	});
														} else {
															refreshCancelUI();
														}

													}
												}
											});
								} else {
									refreshCancelUI();
								}
							}
						}
					});
				}
			});
			checkThread.start();
		}
	}

	/**
	 * Resets all three rows to their end state with a zero value, restores the button's start text
	 * and enables it again; it also dismisses the cancel dialog if it is showing.
	 */
	private synchronized void refreshCancelUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (xProgressDialog != null && xProgressDialog.isShowing()) {
					xProgressDialog.dismiss();
				}
				refreshNetworkDelayUI(true, 0, null);
				refreshDownloadSpeedUI(true, 0, null);
				refreshUploadSpeedUI(true, 0, null);
				beginDetectBtn
						.setText(R.string.router_net_detect_btn_text);
				beginDetectBtn.setEnabled(true);
			}
		});
	}

	/**
	 * 在测得的结果附近逐步刷新速度表，最后显示最终结果。
	 * 
	 * @param isDownload
	 * @param callBack
	 */
	private synchronized void startProgressAnim(final boolean isDownload,
			final CallBack callBack) {

		// Before each step the loop sleeps 800 ms, then posts one meter value and waits until the
		// UI thread has shown it. It stops early when isCheck is cleared, and it still runs
		// callBack when it ends either way.
		animThread = new Thread(new Runnable() {

			@Override
			public void run() {
				int k = 0;
				while (isCheck) {
					if (isDownload) {
						// Step k draws a value between (0.3 + 0.1k) and (0.4 + 0.1k) of the
						// result: with downloadResult 1000, k = 0 gives 300 to 400 and k = 4 gives
						// 700 to 800. That makes five rising steps before the real value.
						float rate = (float) (0.3f + 0.1 * k);
						long result = (long) MathUtils.random(
								(long) (downloadResult * rate),
								(long) (downloadResult * (rate + 0.1)));

						try {
							Thread.sleep(800);
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
						if (k < 5) {
							// The animation thread waits on itself until the UI thread has
							// applied the step and called notify, so one shown value never
							// overtakes the next. It holds the lock from the post to the wait, so
							// the notify cannot come first.
							synchronized (animThread) {
								refreshDownloadSpeedUI(false, result,
										new CallBack() {
											@Override
											public void call() {
												synchronized (animThread) {
													animThread.notify();
												}
											}
										});
								try {
									animThread.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
									break;
								}
							}
							k++;
						} else {
							// From k = 5 on, the measured download value is shown as final, which
							// stops the row's indicator and writes its text.
							synchronized (animThread) {
								refreshDownloadSpeedUI(true, downloadResult,
										new CallBack() {
											@Override
											public void call() {
												synchronized (animThread) {
													animThread.notify();
												}
											}
										});
								try {
									animThread.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							// A timed wait of up to 800 ms keeps the final value on the meter
							// briefly before the callback moves the test to the next stage.
							synchronized (animThread) {
								try {
									animThread.wait(800);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							break;
						}
					}
					// 上传结果 的 动画 效果
					else {
						// Upload steps are each drawn between 60% and 100% of uploadResult, so
						// with 500 they fall in 300 to 500. There are three such steps (k = 0, 1,
						// 2) before the final value.
						long result = (long) MathUtils.random(
								(long) (uploadResult * 0.6), uploadResult);

						// Unlike the download branch, an interrupt during this sleep does not stop
						// the loop.
						try {
							Thread.sleep(800);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (k < 3) {
							synchronized (animThread) {
								refreshUploadSpeedUI(false, result, new CallBack() {
									@Override
									public void call() {
										synchronized (animThread) {
											animThread.notify();
										}
									}
								});
								try {
									animThread.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} else {
							synchronized (animThread) {
								refreshUploadSpeedUI(true, uploadResult,
										new CallBack() {
											@Override
											public void call() {
												synchronized (animThread) {
													animThread.notify();
												}
											}
										});
								try {
									animThread.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							break;
						}
						k++;
					}
				}

				// Runs on the animation thread whether the loop finished its steps or stopped
				// because isCheck was cleared; the stage callbacks passed in here start the next
				// stage.
				if (callBack != null) {
					callBack.call();
				}

			}
		});
		animThread.start();

	}

	/**
	 * @param checkTime
	 * @param duration
	 * @param callBack
	 */
	private synchronized void checkRouterDelay(int checkTime, int duration,
			final CallBackBoolean callBack) {

		// 重新检测延迟，先刷新UI
		refreshNetworkDelayUI(false, 0, null);

		// The router manager calls back with the check type, a status and a value; the return
		// value hands the current isCheck back to it.
		routerManger.checkRouterNet(CheckRouterNetType.NET_DELAY, checkTime,
				duration, new CheckRouterNetCallback() {
					@Override
					public boolean callback(CheckRouterNetType checkType,
							CheckRouterNetStatus checkStatus, int result) {
						if (checkType == CheckRouterNetType.NET_DELAY) {
							// delayResult keeps the largest value reported, so the final row shows
							// the peak delay rather than the last sample.
							if (result > delayResult) {
								delayResult = result;
							}
							switch (checkStatus) {
							case STATUS_CHECKING:
								refreshNetworkDelayUI(false, result, null);
								break;
							// On STATUS_OVER the peak is shown as final and the chain continues
							// with true.
							case STATUS_OVER:
								isCheckDelaySuccess = true;
								refreshNetworkDelayUI(true, delayResult, null);
								if (callBack != null) {
									callBack.call(true);
								}
								break;
							// An error shows 0 and still passes true, so the download stage runs
							// anyway; only STATUS_CANCELED passes false, which ends the chain
							// through refreshCancelUI.
							case STATUS_ERROR:
								isCheckDelaySuccess = false;
								refreshNetworkDelayUI(true, 0, null);
								if (callBack != null) {
									callBack.call(true);
								}
								break;
							case STATUS_CANCELED:
								isCheckDelaySuccess = false;
								if (callBack != null) {
									callBack.call(false);
								}
								break;
							default:
								break;
							}
							return isCheck;
						}
						// Callbacks for any other check type are ignored and true is returned.
						return true;
					}
				});
	}

	/**
	 * @param checkTime
	 * @param duration
	 * @param callBack
	 */
	private synchronized void checkRouterDownloadRate(int checkTime,
			int duration, final CallBackBoolean callBack) {

		// 重新检测下载速度，先刷新UI
		refreshDownloadSpeedUI(false, 0, null);

		routerManger.checkRouterNet(CheckRouterNetType.NET_DOWNLOAD_RATE,
				checkTime, duration, new CheckRouterNetCallback() {
					@Override
					public boolean callback(CheckRouterNetType checkType,
							CheckRouterNetStatus checkStatus, int result) {
						if (checkType == CheckRouterNetType.NET_DOWNLOAD_RATE) {
							// As in the delay stage, only the largest reported speed is kept.
							if (result > downloadResult) {
								downloadResult = result;
							}
							switch (checkStatus) {
							case STATUS_CHECKING:
								refreshDownloadSpeedUI(false, result, null);
								break;
							case STATUS_OVER:
								isCheckDownloadSuccess = true;
								// On completion the next stage is not signalled at once:
								// startProgressAnim first steps the meter and calls back from the
								// animation thread when it is done.
								startProgressAnim(true, new CallBack() {
									public void call() {
										if (callBack != null) {
											callBack.call(true);
										}
									}
								});
								break;
							case STATUS_ERROR:
								isCheckDownloadSuccess = false;
								refreshDownloadSpeedUI(true, 0, null);
								if (callBack != null) {
									callBack.call(true);
								}
								break;
							case STATUS_CANCELED:
								isCheckDownloadSuccess = false;
								if (callBack != null) {
									callBack.call(false);
								}
								break;
							default:
								break;
							}
							return isCheck;
						}
						return true;

					}
				});

	}

	/**
	 * @param checkTime
	 * @param duration
	 * @param callBack
	 */
	private synchronized void checkRouterUploadRate(int checkTime,
			int duration, final CallBackBoolean callBack) {

		// 重新检测上传速度，先刷新UI
		refreshUploadSpeedUI(false, 0, null);

		routerManger.checkRouterNet(CheckRouterNetType.NET_UPLOAD_RATE,
				checkTime, duration, new CheckRouterNetCallback() {
					@Override
					public boolean callback(CheckRouterNetType checkType,
							CheckRouterNetStatus checkStatus, int result) {
						if (checkType == CheckRouterNetType.NET_UPLOAD_RATE) {
							if (result > uploadResult) {
								uploadResult = result;
							}
							switch (checkStatus) {
							case STATUS_CHECKING:
								refreshUploadSpeedUI(false, result, null);
								break;
							case STATUS_OVER:
								isCheckUploadSuccess = true;
								// The upload animation's callback is what reaches
								// refreshProgressBarAndUIEnd, so the final screen appears only
								// after the animation ends.
								startProgressAnim(false, new CallBack() {
									public void call() {
										if (callBack != null) {
											callBack.call(true);
										}
									}
								});
								break;
							case STATUS_ERROR:
								isCheckUploadSuccess = false;
								refreshUploadSpeedUI(true, 0, null);
								if (callBack != null) {
									callBack.call(true);
								}
								break;
							case STATUS_CANCELED:
								isCheckUploadSuccess = false;
								if (callBack != null) {
									callBack.call(false);
								}
								break;
							default:
								break;
							}
							return isCheck;
						}
						return true;
					}
				});
	}

	/**
	 * @param isEnd
	 * @param uploadSpeed
	 * @param callBack
	 */
	private synchronized void refreshUploadSpeedUI(final boolean isEnd,
			final long uploadSpeed, final CallBack callBack) {

		// The meter is set to the given value in both modes. isEnd true writes the formatted speed
		// and hides the indicator, while false starts the indicator and clears the text only when
		// it is not already running.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				xCircleNetSpeedMeterView.setSpeed(uploadSpeed);
				if (isEnd) {
					uploadSpeedTxv.setText(FileUtil.formateFileSizeUnit(
							uploadSpeed, 0) + "/S");
					if (uploadAnim.isRunning()) {
						uploadAnim.stop();
					}
					uploadSpeedImage.setVisibility(View.GONE);
				} else {
					if (!uploadAnim.isRunning()) {
						uploadAnim.run();
						uploadSpeedImage.setVisibility(View.VISIBLE);
						uploadSpeedTxv.setText("");
					}
				}
				// callBack runs on the UI thread after the views change; startProgressAnim relies
				// on this to notify its waiting thread.
				if (callBack != null) {
					callBack.call();
				}
			}
		});
	}

	/**
	 * @param isEnd
	 * @param downloadSpeed
	 * @param callBack
	 */
	private synchronized void refreshDownloadSpeedUI(final boolean isEnd,
			final long downloadSpeed, final CallBack callBack) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				xCircleNetSpeedMeterView.setSpeed(downloadSpeed);
				if (isEnd) {
					downloadSpeedTxv.setText(FileUtil.formateFileSizeUnit(
							downloadSpeed, 0) + "/S");
					if (downloadAnim.isRunning()) {
						downloadAnim.stop();
					}
					downloadSpeedImage.setVisibility(View.GONE);
				} else {
					if (!downloadAnim.isRunning()) {
						downloadAnim.run();
						downloadSpeedImage.setVisibility(View.VISIBLE);
						downloadSpeedTxv.setText("");
					}
				}
				if (callBack != null) {
					callBack.call();
				}

			}
		});
	}

	/**
	 * @param isEnd
	 * @param delayResult
	 * @param callBack
	 */
	private synchronized void refreshNetworkDelayUI(final boolean isEnd,
			final long delayResult, final CallBack callBack) {
		// Same end and in-progress handling as the speed rows, but the meter is not touched and
		// the text is the raw value with "ms".
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isEnd) {
					networkDelayTxv.setText(delayResult + "ms");
					if (networkDelayAnim.isRunning()) {
						networkDelayAnim.stop();
					}
					networkDelayImage.setVisibility(View.GONE);
				} else {
					if (!networkDelayAnim.isRunning()) {
						networkDelayAnim.run();
						networkDelayImage.setVisibility(View.VISIBLE);
						networkDelayTxv.setText("");
					}
				}
				if (callBack != null) {
					callBack.call();
				}
			}
		});
	}

	/**
	 * 检测圆满结束
	 * 
	 * @param uploadSpeed
	 * @param downloadSpeed
	 * @param delay
	 * @param callBack
	 */
	private synchronized void refreshProgressBarAndUIEnd(
			final long uploadSpeed, final long downloadSpeed,
			final long delay, final CallBack callBack) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// If the run was canceled before this posted block runs, the cancel UI is shown
				// and callBack is skipped.
				if (!isCheck) {
					refreshCancelUI();
				} else {
					setResultTextOnUI(uploadSpeed, downloadSpeed, delay);
					beginDetectBtn
							.setText(R.string.router_net_detect_btn_text);
					// The result screen opens when the delay and download stages both reached
					// STATUS_OVER. Otherwise a failure toast is shown, and an upload failure alone
					// does not block the result screen.
					if (isCheckDelaySuccess && isCheckDownloadSuccess) {
						Intent intent = new Intent(
								RouterNetSpeedDetectActivity.this,
								NetSpeedResultActivity.class);
						intent.putExtra("download", downloadSpeed);
						intent.putExtra("upload", uploadSpeed);
						intent.putExtra("delay", delayResult);
						startActivity(intent);
					} else {
						XToast.showToast(
								R.string.router_netspeed_check_failed_tip,
								Toast.LENGTH_SHORT);
					}
					if (callBack != null) {
						callBack.call();
					}
				}
			}
		});
	}

	/**
	 * @param uploadSpeed
	 * @param downloadSpeed
	 * @param netDelay
	 */
	public void setResultTextOnUI(final long uploadSpeed,
			final long downloadSpeed, final long netDelay) {
		// Posted to the UI thread, so it can be called from the worker as well as from initView; a
		// delay of 35 is written as "35ms".
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				networkDelayTxv.setText(netDelay + "ms");
				downloadSpeedTxv.setText(FileUtil.formateFileSizeUnit(
						downloadSpeed, 0) + "/S");
				uploadSpeedTxv.setText(FileUtil.formateFileSizeUnit(
						uploadSpeed, 0) + "/S");

			}
		});
	};

	@Override
	public void onDeviceConnected(Device curConnectedDevice,
			boolean isReconnect) {
		super.onDeviceConnected(curConnectedDevice, isReconnect);
	}

	@Override
	public void onDeviceDisconnect() {
		super.onDeviceDisconnect();

		// A disconnect during a run clears isCheck and disables the button; it is enabled again
		// only when refreshCancelUI runs after the stage reports the cancel.
		if (isCheck) {
			isCheck = false;
			this.beginDetectBtn.setEnabled(false);
		}
	}
}
