/*
 * Plays back one day's recorded video from a router-attached camera, with a timeline bar whose
 * sections are the recorded file intervals, measured in seconds from that day's midnight. onCreate
 * reads the camera, file list and day from the intent and builds the timeline.
 * initDragonAndConnect then creates a DragonEyePlayer on a worker thread, using a peer-to-peer UDP
 * socket for a remote device or a free local TCP port on a LAN, and requestOpenDragonEye asks the
 * router to open the playback stream. Seeking, pausing and resuming all send the shared playInfo
 * through setPlaybackControlParams, and its stream control type also decides what the play button
 * does. A polling thread moves the bar every 500 ms, and timeout listeners reconnect up to
 * MAX_RECONNECT_TIMES before giving up.
 */
package com.priviren.xcloud.widget.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.PublicConstant;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCamera;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCloseVideoResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCloseVideoResponse.CloseVideoErrorType;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeGetCameraListResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeOpenVideoResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeOpenVideoResponse.OpenVideoErrorType;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeP2pRegisterResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyePlayInfo;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyePlayInfo.RouterDragonEyeStreamControlType;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeVideoSearchResponse.RouterDragonEyeRecordEventInfo;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeVideoSearchResponse.RouterDragonEyeRecordFileInfo;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyestreamControlResponse;
import com.priviren.xcloud.dragoneye.DragonEyePlayer;
import com.priviren.xcloud.dragoneye.DragonEyePlayer.DragonEyeEncodeType;
import com.priviren.xcloud.dragoneye.DragonEyePlayer.DragonTypeConnectNet;
import com.priviren.xcloud.dragoneye.DragonEyePlayer.DragonTypeNet;
import com.priviren.xcloud.dragoneye.DragonEyePlayer.OnTimeoutListener;
import com.priviren.xcloud.dragoneye.DragonEyeVideoView;
import com.priviren.xcloud.interfaces.DeviceFilter;
import com.priviren.xcloud.services.impl.DeviceServiceImpl;
import com.priviren.xcloud.services.impl.RouterDragonEyeManager;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.type.RouterDargonEyeLivePlayStreamType;
import com.priviren.xcloud.type.RouterDargonEyePlayBackType;
import com.priviren.xcloud.type.RouterDargonEyeVideoType;
import com.priviren.xcloud.util.MathUtils;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.XLog;
import com.priviren.xcloud.widget.activity.RouterDragonEyePreviewActivity.DragonEyePlayerInitResult;
import com.priviren.xcloud.widget.expand.ProportionalProgressBar;
import com.priviren.xcloud.widget.expand.ProportionalProgressBar.OnProportionalProgressBarChangeListener;
import com.priviren.xcloud.widget.expand.ProportionalProgressBar.ProportionalDivideEquallyTextConverter;
import com.priviren.xcloud.widget.expand.ProportionalProgressBar.ProportionalProgressPointerTextConverter;
import com.priviren.xcloud.widget.expand.ProportionalProgressBar.Section;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class RouterDragonEyeRecordFilePlayerActivity extends BaseXCloudActivity
		implements View.OnClickListener {

	/**
	 * Intent extra key for the serialized camera; onCreate also reads the "filelist", "eventlist"
	 * and "calendar" extras.
	 */
	public static final String CAMERA = "recordcamera";

	/**
	 * Delay in ms between releasing the timeline and handling the seek, so a new touch within that
	 * second can cancel it.
	 */
	private static final int PUSHDELAYTIME = 1000;
	/**
	 * Message code for seek requests, which lets onStartTrackingTouch remove queued seeks by code.
	 */
	private static final int SEND_CMD = 99;
	/**
	 * Reconnect budget checked by the timeout listeners against curConnectedTimes: counts 0 and 1
	 * reconnect, and at 2 the failure path runs instead.
	 */
	private static final int MAX_RECONNECT_TIMES = 2;

	private DragonEyeVideoView dragonEyeRendererView;
	private DragonEyePlayer dragonEyePlayer;
	private TextView curPlayTime;

	private ImageView playBtn;
	private ImageView playBackBtn;
	private ImageView playForwardBtn;

	private Thread playRecordThread;
	private Thread loadVideoThread;
	private Thread refreshPpbThread;

	private RouterDragonEyeCamera camera;
	private RouterDragonEyePlayInfo playInfo;

	private RouterDragonEyeManager routerDragonEyeManager;

	private XProgressDialog xProgressDialog;

	ArrayList<RouterDragonEyeRecordFileInfo> fileRecordInfoList;
	ArrayList<RouterDragonEyeRecordEventInfo> eventRecordInfoList;
	ProportionalProgressBar ppb;

	/**
	 * The day being played, taken as is from the intent; its date is shown as the title.
	 */
	private Calendar curCalendar;
	/**
	 * Copy of curCalendar moved to midnight; it is also handed to the LAN player as its start
	 * time.
	 */
	Calendar calendar;
	/**
	 * Midnight of the played day in epoch seconds; every timeline value is an offset from it, and
	 * time + offset gives the absolute seek time.
	 */
	long time = 0;
	private List<Section> sectionList = new ArrayList<Section>();
	/**
	 * End offset of the last section in list order; playback within 2 seconds of it counts as
	 * finished.
	 */
	private int endSectionTime = 0;

	/**
	 * Handles a delayed seek whose arg1 is the released progress in seconds. Inside a section it
	 * seeks straight there. In a gap it takes the nearest section: if the player is already inside
	 * it, it only resumes refreshing (and resumes the stream if paused); otherwise it seeks to
	 * that section's start.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (ppb.indexOfSectionWithProgress(msg.arg1) != -1) {
				pushForward(time + msg.arg1);
			} else {
				Section cuSection = ppb.getNearestSectionWithProgress(msg.arg1);
				// The player's absolute position in ms becomes seconds, then an offset from
				// midnight, on the same scale as the section bounds.
				int progress = (int) (dragonEyePlayer
						.getCurrentPositionOfAbsoluteTime() / 1000 - time);
				if (cuSection != null) {
					if (progress >= cuSection.getStart()
							&& progress <= cuSection.getEnd()) {
						isNeedRefresh = true;
						// Stream control value 1 is treated as the paused state here, as in
						// onClick and pushForward.
						if (playInfo.getStreamControlType().getValue() == 1) {
							rePlay();
						}
					} else {
						pushForward(time + cuSection.getStart());
					}
				} else {
					isNeedRefresh = true;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Gates the polling thread's bar updates; cleared while the user drags and at the end of
	 * recording, so the bar doesn't fight the user or re-trigger the end dialog.
	 */
	private boolean isNeedRefresh = true;
	/**
	 * Stops the polling loop; set in onPause and onDestroy, cleared in onCreate and onResume.
	 */
	private boolean isOver = false;
	/**
	 * Reconnects since the last successful open; requestOpenDragonEye resets it to 0 on success.
	 */
	private int curConnectedTimes = 0;
	/**
	 * Volatile because worker threads clear it while initDragonAndConnect reads it.
	 */
	private volatile boolean isInitConnection = false;

	/**
	 * Consecutive failed seek requests in pushForward; a success resets it, and retries stop once
	 * it reaches 10.
	 */
	private int errorCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dragon_eye_record_file_player);
		super.onCreate(savedInstanceState);
		routerDragonEyeManager = RouterDragonEyeManager.getInstance();
		if (getIntent() != null) {
			camera = (RouterDragonEyeCamera) getIntent().getSerializableExtra(
					CAMERA);
			fileRecordInfoList = (ArrayList<RouterDragonEyeRecordFileInfo>) getIntent()
					.getSerializableExtra("filelist");
			eventRecordInfoList = (ArrayList<RouterDragonEyeRecordEventInfo>) getIntent()
					.getSerializableExtra("eventlist");
			curCalendar = (Calendar) getIntent().getSerializableExtra(
					"calendar");
		} else {
			finish();
		}
		// initTodayVideoData reads the last section and requestOpenDragonEye reads the first file,
		// so at least one file is required.
		if (camera == null || fileRecordInfoList.size() == 0) {
			finish();
		} else {
			playInfo = new RouterDragonEyePlayInfo();

			initView();
			initTodayVideoData(fileRecordInfoList);

			// The connection is built on its own thread, so the polling thread starts right away
			// and only moves the bar once the player reports started.
			initDragonAndConnect();
			isOver = false;
			refreshProportionalProgressBar();
		}
	}

	/**
	 * Turns each file's epoch-second start and end into offsets from midnight. For example, with
	 * midnight T, a file from T+3600 to T+5400 becomes section 3600..5400, shown as 01:00 to
	 * 01:30.
	 */
	private void initTodayVideoData(
			ArrayList<RouterDragonEyeRecordFileInfo> fileRecordInfoList) {
		calendar = (Calendar) curCalendar.clone();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		// MILLISECOND is not reset, but integer division by 1000 drops it.
		time = calendar.getTimeInMillis() / 1000;
		for (RouterDragonEyeRecordFileInfo info : fileRecordInfoList) {
			Section section = new Section((int) (info.getVideoRecordStartTime() - time),
					(int) (info.getVideoRecordEndTime() - time));
			sectionList.add(section);
		}
		Section endSection = sectionList.get(sectionList.size() - 1);
		endSectionTime = endSection.getEnd();

		ppb = (ProportionalProgressBar) findViewById(R.id.ppb);
		ppb.setLimitMinProportional(5);
		ppb.setPointerConverter(new ProportionalProgressPointerTextConverter() {
			Calendar calendarUtil = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",
					Locale.CHINESE);

			@Override
			public String onTextConvert(int progress) {
				calendarUtil.set(Calendar.HOUR_OF_DAY, 0);
				calendarUtil.set(Calendar.MINUTE, 0);
				calendarUtil.set(Calendar.SECOND, 0);
				calendarUtil.add(Calendar.SECOND, progress);
				return "";
			}
		});

		// Labels the 24 divisions by hour; index 9 gives "09:00".
		ppb.setDivideEquallyTextConverter(
				new ProportionalDivideEquallyTextConverter() {
					String format = "%02d:00";

					@Override
					public String onTextConvert(int index) {
						return String.format(format, index);
					}
				}, 24);
		if (sectionList != null) {
			ppb.setSectionList(sectionList);
		}
		// Dragging clears isNeedRefresh and cancels any queued seek. Releasing queues a new seek
		// PUSHDELAYTIME later, so only the last release within a second reaches mHandler.
		ppb.setOnProportionalProgressBarChangeListener(new OnProportionalProgressBarChangeListener() {

			@Override
			public void onStopTrackingTouch(
					ProportionalProgressBar proportionalProgressBar) {
				int progress = proportionalProgressBar.getProgress();
				Message msg = new Message();
				msg.what = SEND_CMD;
				msg.arg1 = progress;
				mHandler.sendMessageDelayed(msg, PUSHDELAYTIME);
			}

			@Override
			public void onStartTrackingTouch(
					ProportionalProgressBar proportionalProgressBar) {
				isNeedRefresh = false;
				mHandler.removeMessages(SEND_CMD);
			}

			// Shows the progress as clock time by adding its seconds to today's midnight; progress
			// 45296 is 12 h 34 min 56 s, so it displays 12:34:56.
			@Override
			public void onProgressChanged(
					ProportionalProgressBar proportionalProgressBar,
					int progress, boolean fromUser) {
				Calendar calendarUtil = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",
						Locale.CHINESE);
				calendarUtil.set(Calendar.HOUR_OF_DAY, 0);
				calendarUtil.set(Calendar.MINUTE, 0);
				calendarUtil.set(Calendar.SECOND, 0);
				calendarUtil.add(Calendar.SECOND,
						proportionalProgressBar.getProgress());
				curPlayTime.setText(sdf.format(calendarUtil.getTime()));
			}
		});
	}

	/**
	 * Starts at most one polling thread; synchronized together with the isAlive check, this keeps
	 * calls from onCreate and onResume from running two loops. Each pass posts a UI task that sets
	 * the bar from the player's position, then sleeps 500 ms until isOver is set.
	 */
	private synchronized void refreshProportionalProgressBar() {
		if (refreshPpbThread == null || !refreshPpbThread.isAlive()) {
			refreshPpbThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (!isOver) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (isNeedRefresh && dragonEyePlayer != null
										&& dragonEyePlayer.isStarted()) {
									int curtime = (int) (dragonEyePlayer
											.getCurrentPositionOfAbsoluteTime()
											/ 1000 - time);
									ppb.setProgress(curtime);
									// Clearing isNeedRefresh makes the end dialog appear once.
									// Replacing the timeout listener with null keeps the stream
									// ending from being treated as a connection loss.
									if (Math.abs(curtime - endSectionTime) <= 2) {
										isNeedRefresh = false;
										dragonEyePlayer.setOnTimeoutListener(
												10000,
												null);
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												XAlertDialog dialog = new XAlertDialog.Builder(
														RouterDragonEyeRecordFilePlayerActivity.this)
														.setMessage(
																R.string.dragon_eye_record_video_play_quit_tips)
														.setNegativeButton(
																R.string.dragon_eye_record_video_replay,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		// Replaying rebuilds the whole connection, so
																		// playback restarts at the first file's start time.
																		initDragonAndConnect();
																		isNeedRefresh = true;
																		dialog.dismiss();
																	}
																})
														.setPositiveButton(
																R.string.dragon_eye_record_video_play_quit,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		finish();
																	}
																}).create();
												dialog.show();
											}
										});
									}
								}
							}
						});
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			refreshPpbThread.start();
		}
	}

	/**
	 * When storage is unmounted or being rechecked the recordings can't be reached, so the only
	 * choice offered is to leave.
	 */
	@Override
	public void onRemoteStorageMountStatusChanged(
			RemoteStorageMountStatus preStatus, RemoteStorageMountStatus curStatus) {
		if (curStatus == RemoteStorageMountStatus.STATUS_NOT_MOUNT
				|| curStatus == RemoteStorageMountStatus.STATUS_INIT_AND_CHECKING) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					XAlertDialog dialog = new XAlertDialog.Builder(
							RouterDragonEyeRecordFilePlayerActivity.this)
							.setMessage(R.string.dragon_eye_replay_of_storage_off)
							.setPositiveButton(R.string.global_confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									}).create();
					dialog.show();
				}
			});
		}
	}

	private void initView() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd",
				Locale.CHINESE);
		topTitleTxv.setText(sdf.format(curCalendar.getTime()));
		dragonEyeRendererView = (DragonEyeVideoView) findViewById(R.id.videoView);
		dragonEyeRendererView.setDisplayMode(DragonEyeVideoView.DisplayMode.MODE_BEST_FIT);
		// The FPS overlay appears only when PublicConstant.DEBUGABLE is set.
		if (PublicConstant.DEBUGABLE) {
			dragonEyeRendererView.setShowFPS(true);
		} else {
			dragonEyeRendererView.setShowFPS(false);
		}
		dragonEyeRendererView.setOnClickListener(this);
		dragonEyeRendererView.setShowTime(true);
		playBtn = (ImageView) findViewById(R.id.dragonEyePlay);
		playBtn.setOnClickListener(this);
		playBackBtn = (ImageView) findViewById(R.id.dragonEyeBack);
		playBackBtn.setOnClickListener(this);
		playForwardBtn = (ImageView) findViewById(R.id.dragonEyeForward);
		playForwardBtn.setOnClickListener(this);
		curPlayTime = (TextView) findViewById(R.id.dragonEyePlayTime);
	}

	/**
	 * Runs on the worker thread started by initDragonAndConnect because it blocks on router
	 * requests and sleeps. It returns null after calling finish when the remote setup fails. When
	 * global reports no connection it creates no player and returns the result without setting
	 * success. Otherwise it fills in the session, ip and port that requestOpenDragonEye sends to
	 * the router.
	 */
	private DragonEyePlayerInitResult initDragonEyePlayer() {
		DragonEyePlayerInitResult result = new DragonEyePlayerInitResult();
		DragonEyeEncodeType targetEncodeType;

		DragonEyeEncodeType encodeType = DragonEyeEncodeType.TYPE_NULL;
		String model = camera.getModel();
		// USB cameras get TYPE_NONE and others H264; the choice also decides sound and the time
		// overlay below.
		if (model.equalsIgnoreCase("USB")) {
			targetEncodeType = DragonEyeEncodeType.TYPE_NONE;
		} else {
			targetEncodeType = DragonEyeEncodeType.TYPE_H264;
		}
		if (global.isConnected()) {
			Device curConnectedDevice = global.getCurConnectedDevice();
			boolean isConnectedInternetDevice = !curConnectedDevice
					.isLanDevice();

			// Remote path: register a P2P playback session, find the online device whose key
			// matches the returned uuid, open a P2P socket to it and build a UDP player on that
			// descriptor.
			if (isConnectedInternetDevice) {
				RouterDragonEyePlayInfo playInfo = new RouterDragonEyePlayInfo();
				playInfo.setType(RouterDargonEyeVideoType.PLAYBACK);
				RouterDragonEyeP2pRegisterResponse response = RouterDragonEyeManager
						.getInstance().dragonEyeP2pRegister(playInfo);
				if (!response.isRegisterSuccess()) {
					finish();
					return null;
				}
				final String uuid = response.getuUid();
				List<Device> deviceList = null;
				Device dragonDevice = null;
				// Up to three lookups, sleeping 1 s after each miss, the last one included.
				for (int i = 1; i <= 3; i++) {
					deviceList = DeviceServiceImpl.getInstance()
							.getOnlineDeviceListByUser(
									getApplicationContext(),
									global.getUser(),
									new DeviceFilter() {
										@Override
										public boolean accept(Device device) {
											return device.getKey()
													.equalsIgnoreCase(uuid);
										}
									});
					if (!deviceList.isEmpty()) {
						dragonDevice = deviceList.get(0);
					}
					if (dragonDevice != null) {
						break;
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
				if (dragonDevice == null) {
					finish();
					return null;
				}

				int resultFD = -1;
				// Three socket attempts back to back with no delay; -1 means failure.
				for (int i = 1; i <= 3; i++) {
					resultFD = ConnectionUtil.getP2pSocketRemote(
							dragonDevice.getIp(), dragonDevice.getPort());
					if (resultFD != -1) {
						break;
					}
				}
				if (resultFD == -1) {
					finish();
					return null;
				}
				dragonEyePlayer = DragonEyePlayer.createInstance(
						DragonTypeConnectNet.TYPE_INTERNET, DragonTypeNet.TYPE_UDP,
						resultFD, targetEncodeType);

				String resultSession = response.getuUid();
				result.success = true;
				result.session = resultSession;
				result.ip = "0.0.0.0";
				result.port = 0;
			} else {
				// LAN path: draw ports from MathUtils.random(10001, 60000) until SystemUtil
				// reports one free, and the router streams to this device's IP on that port over
				// TCP.
				int tryPort;
				do {
					tryPort = MathUtils.random(10001, 60000);
				} while (!SystemUtil.isAvailableLocalPort(tryPort));
				XLog.d("龙眼使用" + tryPort + "进行直播");
				dragonEyePlayer = DragonEyePlayer.createInstance(
						DragonTypeConnectNet.TYPE_INTRANET, DragonTypeNet.TYPE_TCP,
						tryPort, targetEncodeType);
				dragonEyePlayer.setStartTime(calendar);

				// The LAN session id is 10 random alphanumeric characters from getRandomString.
				String resultSession = getRandomString(10);

				result.success = true;
				result.session = resultSession;
				result.ip = SystemUtil.getLocalIpAddress();
				result.port = tryPort;
			}
		}
		if (null != dragonEyePlayer) {
			if (targetEncodeType == DragonEyeEncodeType.TYPE_H264) {
				dragonEyePlayer.setEnableSound(true);
				dragonEyeRendererView.setShowTime(false);
			} else {
				dragonEyePlayer.setEnableSound(false);
				dragonEyeRendererView.setShowTime(true);
			}
			dragonEyePlayer.setRendererView(dragonEyeRendererView);
			// After 10 s without data, a worker thread fetches the camera list. isCameraOnline
			// stays null if the fetch fails or the list is empty, becomes true only for a camera
			// with the same MAC and active 1, and is false otherwise. On the UI thread, an offline
			// camera or a used-up reconnect budget ends in a dialog that finishes the activity; a
			// null result or an online camera leads to a reconnect.
			dragonEyePlayer.setOnTimeoutListener(
					10000,
					new OnTimeoutListener() {
						@Override
						public void onTimeout(int timeout) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									Boolean isCameraOnline = null;
									RouterDragonEyeGetCameraListResponse routerDragonEyeGetCameraListResponse = routerDragonEyeManager
											.getCameraList();
									if (routerDragonEyeGetCameraListResponse
											.isGetSuccess()) {
										List<RouterDragonEyeCamera> routerDragonEyeCameraList = routerDragonEyeGetCameraListResponse
												.getCameraList();
										for (RouterDragonEyeCamera cam : routerDragonEyeCameraList) {
											if (camera
													.getMac()
													.equalsIgnoreCase(
															cam.getMac())) {
												if (cam.getActive() == 1) {
													isCameraOnline = true;
													break;
												}
											}
											isCameraOnline = false;
										}
									}
									final Boolean cameraOnline = isCameraOnline;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
									if (cameraOnline != null
											&& !cameraOnline) {
										XAlertDialog dialog = new XAlertDialog.Builder(
												RouterDragonEyeRecordFilePlayerActivity.this)
												.setMessage(
														R.string.dragon_eye_camera_uninstall_tip)
												.setPositiveButton(
														R.string.global_confirm,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																RouterDragonEyeRecordFilePlayerActivity.this
																		.finish();
															}
														}).create();
										dialog.setCancelable(false);
										dialog.show();
										// Clearing the listener keeps further timeouts from
										// stacking more dialogs.
										dragonEyePlayer
												.setOnTimeoutListener(0, null);
									} else if (curConnectedTimes >= MAX_RECONNECT_TIMES) {
										XAlertDialog dialog = new XAlertDialog.Builder(
												RouterDragonEyeRecordFilePlayerActivity.this)
												.setMessage(
														R.string.dragon_eye_camera_play_failed_tip)
												.setPositiveButton(
														R.string.global_confirm,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																RouterDragonEyeRecordFilePlayerActivity.this
																		.finish();
															}
														}).create();
										dialog.setCancelable(false);
										dialog.show();
										dragonEyePlayer
												.setOnTimeoutListener(0, null);
									} else {
										if (dragonEyePlayer != null) {
											DragonEyePlayer
													.releaseInstance(dragonEyePlayer
															.getId());
										}
										initDragonAndConnect();
										// Counted only on this branch, so two reconnects happen
										// before the limit dialog.
										curConnectedTimes++;
									}
										}
									});
								}
							}).start();
						}
					});
		}
		return result;
	}

	/**
	 * Swaps any open progress dialog for a connecting one. A worker thread then releases the old
	 * player and closes its video, builds a new player and, if that succeeds, hands off to
	 * requestOpenDragonEye.
	 */
	private synchronized void initDragonAndConnect() {
		// isInitConnection is cleared when the connect fails, or at the end of the open-video
		// thread in requestOpenDragonEye. While a connect is in progress, further calls do nothing.
		if (!isInitConnection) {
			isInitConnection = true;
			if (xProgressDialog != null && xProgressDialog.isShowing()) {
				xProgressDialog.dismiss();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					xProgressDialog = XProgressDialog
							.show(RouterDragonEyeRecordFilePlayerActivity.this,
									getString(R.string.load_dragon_eye_create_connection_tip));
				}
			});

			new Thread(new Runnable() {
				@Override
				public void run() {
					if (dragonEyePlayer != null) {
						DragonEyePlayer.releaseInstance(dragonEyePlayer.getId());
						dragonEyePlayer = null;
						// Closes with playInfo still holding the previous session, before
						// requestOpenDragonEye overwrites it.
						routerDragonEyeManager.closeVideo(camera, playInfo);
					}

					DragonEyePlayerInitResult result = (initDragonEyePlayer());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (xProgressDialog != null
									&& xProgressDialog.isShowing()) {
								xProgressDialog.dismiss();
							}
						}
					});
					// On success requestOpenDragonEye clears isInitConnection later; on failure it
					// is cleared here so a later call can retry.
					if (result != null && result.success) {
						requestOpenDragonEye(camera, result.session,
								result.ip, result.port);
					} else {
						isInitConnection = false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								XToast.showToast(
										R.string.load_dragon_eye_create_connection_failed_tip,
										Toast.LENGTH_SHORT);
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Used by onDestroy to release the player and close the router stream.
	 */
	private void releaseDragonAndDisconnect() {
		if (dragonEyePlayer != null) {
			DragonEyePlayer.releaseInstance(dragonEyePlayer.getId());
			requestCloseDragonEye();
		}
	}

	/**
	 * At most two close attempts; SESSIONNOTFOUND counts as already closed.
	 */
	private void requestCloseDragonEye() {
		new Thread() {
			@Override
			public void run() {
				for (int i = 0; i < 2; i++) {
					RouterDragonEyeCloseVideoResponse response = routerDragonEyeManager
							.closeVideo(camera, playInfo);
					if (response.isCloseVideoSccess()
							|| response.getErrorType() == CloseVideoErrorType.SESSIONNOTFOUND) {
						break;
					}
				}
			}
		}.start();
	}

	/**
	 * At most one open thread runs at a time. It fills playInfo for a fresh PLAYBACK stream from
	 * the first file's start, and on success resets the reconnect count and starts the player. An
	 * error type of NOIDORNOTFOUND shows not-found text and any other type shows a generic play
	 * error, as a dialog on the first attempt and as a toast during reconnects. A null type shows
	 * the plugin-not-installed toast.
	 */
	private void requestOpenDragonEye(final RouterDragonEyeCamera camera,
			final String session, final String targetIP, final int targetPort) {
		if (xProgressDialog != null && xProgressDialog.isShowing()) {
			xProgressDialog.dismiss();
		}
		if (loadVideoThread == null || !loadVideoThread.isAlive()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					xProgressDialog = XProgressDialog
							.show(RouterDragonEyeRecordFilePlayerActivity.this,
									getString(R.string.load_dragon_eye_open_text));
				}
			});
			loadVideoThread = new Thread(new Runnable() {
				@Override
				public void run() {
					playInfo.setIp(targetIP);
					playInfo.setRtpPort(targetPort);
					playInfo.setSessionId(session);
					playInfo.setType(RouterDargonEyeVideoType.PLAYBACK);
					playInfo.setStreamControlType(RouterDragonEyeStreamControlType.STREAMRENEW);
					playInfo.setStreamType(RouterDargonEyeLivePlayStreamType.STREAM_NORMAL);
					playInfo.setPlayBackType(RouterDargonEyePlayBackType.PLAYBACK);
					// Playback starts at the first file's start time, sent as epoch seconds in
					// text.
					long startTime  = fileRecordInfoList.get(0).getVideoRecordStartTime();
					playInfo.setTimeParams(String.valueOf(startTime));
					RouterDragonEyeOpenVideoResponse response = routerDragonEyeManager
							.openVideo(camera, playInfo);
					if (response.isOpenVideoSuccess()) {
						// Resetting here gives later timeouts a fresh reconnect budget.
						curConnectedTimes = 0;
						if (dragonEyePlayer != null) {
							dragonEyePlayer.start();
						}
					} else {
						final OpenVideoErrorType type = response
								.getErrorType();
						if (type != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									String errorTips;
									if (type == OpenVideoErrorType.NOIDORNOTFOUND) {
										errorTips = getString(R.string.dragon_eye_camera_video_not_found);
									} else {
										errorTips = getString(R.string.dragon_eye_camera_video_play_error);
									}
									if (curConnectedTimes == 0) {
										XAlertDialog dialog = new XAlertDialog.Builder(
												RouterDragonEyeRecordFilePlayerActivity.this)
												.setMessage(errorTips)
												.setPositiveButton(
														R.string.global_confirm,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {

															}
														}).create();
										dialog.show();
									} else {
										XToast.showToast(errorTips,
												Toast.LENGTH_SHORT);
									}
								}
							});

						} else {
							XToast.showToast(
									R.string.dragon_eye_camera_plugin_not_install,
									Toast.LENGTH_SHORT);
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (xProgressDialog != null
									&& xProgressDialog.isShowing()) {
								xProgressDialog.dismiss();
							}
						}
					});
					// Cleared last so initDragonAndConnect accepts a new connect only after this
					// attempt is fully done.
					isInitConnection = false;
				}
			});
			loadVideoThread.start();
		} else {
			// Another open thread is still running, so this connect stops here and releases the
			// guard.
			isInitConnection = false;
		}

	}

	/**
	 * Builds a string of the given length from the 62 letters and digits; nextInt(62) gives 0..61,
	 * which covers every index of str, so length 10 allows 62^10 values.
	 */
	public static String getRandomString(int length) {
		String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		Random random = new SecureRandom();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(62);
			sb.append(str.charAt(number));
		}
		return sb.toString();
	}

	/**
	 * Back-button teardown: the close request runs on a background thread while the player is
	 * released right away.
	 */
	private void closeDragonEye() {
		if (xProgressDialog != null && xProgressDialog.isShowing()) {
			xProgressDialog.dismiss();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				routerDragonEyeManager.closeVideo(camera, playInfo);
			}
		}).start();

		if (dragonEyePlayer != null) {
			DragonEyePlayer.releaseInstance(dragonEyePlayer.getId());
		}
		if (playRecordThread != null && playRecordThread.isAlive()) {
			playRecordThread.interrupt();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the player and closes the stream with up to two attempts.
		releaseDragonAndDisconnect();
		if (playRecordThread != null && playRecordThread.isAlive()) {
			playRecordThread.interrupt();
		}
		if (refreshPpbThread != null && refreshPpbThread.isAlive()) {
			// isOver is set before the interrupt, so the loop exits whether the interrupt lands in
			// the sleep, where it is caught, or elsewhere.
			isOver = true;
			refreshPpbThread.interrupt();
		}
		super.onDestroy();
	}

	/**
	 * Restarts the player and the polling loop; if the previous polling thread is still alive, no
	 * second one starts.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (dragonEyePlayer != null) {
			dragonEyePlayer.start();
		}
		isOver = false;
		refreshProportionalProgressBar();
	}

	/**
	 * Stops the player and lets the polling loop end after its current sleep.
	 */
	@Override
	protected void onPause() {
		if (dragonEyePlayer != null) {
			dragonEyePlayer.stop();
		}
		isOver = true;
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		closeDragonEye();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dragonEyePlay:
			if (playInfo.getStreamControlType().getValue() == 1) {
				rePlay();
			} else {
				pausePlay();
			}
			break;

		// Jumps to the start of the previous section relative to the current progress, and does
		// nothing if there is none.
		case R.id.dragonEyeBack: {
			Section preSection = ppb.getPreviousSectionWithProgress(ppb
					.getProgress());
			if (preSection != null) {
				pushForward(time + preSection.getStart());
			}
			break;
		}
		// Jumps to the start of the next section, and does nothing if there is none.
		case R.id.dragonEyeForward: {
			Section preSection = ppb.getNextSectionWithProgress(ppb
					.getProgress());
			if (preSection != null) {
				pushForward(time + preSection.getStart());
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * ptime is absolute epoch seconds. It sends a drag command and on success re-enables bar
	 * refresh 1 s later, so stale player positions don't pull the bar back. On failure it retries
	 * at the start of the section nearest ptime while errorCount is below 10, so the tenth
	 * consecutive failure stops the chain.
	 */
	private void pushForward(final long ptime) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isPrePause = false;
				// The paused state must be read before the type is overwritten with the drag
				// command, so a seek made while paused resumes afterwards.
				if (playInfo.getStreamControlType().getValue() == 1) {
					isPrePause = true;
				}
				playInfo.setStreamControlType(RouterDragonEyeStreamControlType.SEREAMDRAG);
				playInfo.setStreamControlTime(ptime);
				RouterDragonEyestreamControlResponse response = routerDragonEyeManager
						.setPlaybackControlParams(camera, playInfo);
				if (response.isStreamControlSuccess()) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							isNeedRefresh = true;
						}
					}, 1000);
					errorCount = 0;
					if (isPrePause) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								rePlay();
							}
						});
                    }
				}else {
					errorCount ++;
					Section cuSection = ppb.getNearestSectionWithProgress((int)(ptime - time));
					if (cuSection != null) {
						if(errorCount < 10){
							pushForward(time + cuSection.getStart());
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Sends STREAMRENEW to resume. On success it arms a 10 s timeout that reconnects and shows the
	 * pause icon; on failure it shows the play icon.
	 */
	private void rePlay() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				playInfo.setStreamControlType(RouterDragonEyeStreamControlType.STREAMRENEW);
				RouterDragonEyestreamControlResponse response = routerDragonEyeManager
						.setPlaybackControlParams(camera, playInfo);
				if (response.isStreamControlSuccess()) {
					setPlayTimeOut(10000);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							playBtn.setImageResource(R.drawable.dragon_eye_record_pause_btn);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							playBtn.setImageResource(R.drawable.dragon_eye_record_play_btn);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Sends STREAMPAUSE. On success the timeout listener is cleared so a paused stream isn't taken
	 * for a dead one, and the play icon is shown; on failure the pause icon stays.
	 */
	private void pausePlay() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				playInfo.setStreamControlType(RouterDragonEyeStreamControlType.STREAMPAUSE);
				RouterDragonEyestreamControlResponse response = routerDragonEyeManager
						.setPlaybackControlParams(camera, playInfo);
				if (response.isStreamControlSuccess()) {
					dragonEyePlayer.setOnTimeoutListener(
							10000, null);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							playBtn.setImageResource(R.drawable.dragon_eye_record_play_btn);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							playBtn.setImageResource(R.drawable.dragon_eye_record_pause_btn);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The time parameter is a timeout in ms and shadows the midnight field. Once the reconnect
	 * budget is used up, a timeout shows a toast and finishes; before that, it releases the
	 * player, reconnects and increments the count.
	 */
	private void setPlayTimeOut(int time) {
		dragonEyePlayer.setOnTimeoutListener(time, new OnTimeoutListener() {
			@Override
			public void onTimeout(int timeout) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (curConnectedTimes >= MAX_RECONNECT_TIMES) {
							XToast.showToast(
									R.string.dragon_eye_camera_data_exception_tip,
									Toast.LENGTH_LONG);
							finish();
						} else {
							if (dragonEyePlayer != null) {
								DragonEyePlayer.releaseInstance(dragonEyePlayer
										.getId());
							}
							initDragonAndConnect();
							curConnectedTimes++;
						}
					}
				});
			}
		});

	}
}
