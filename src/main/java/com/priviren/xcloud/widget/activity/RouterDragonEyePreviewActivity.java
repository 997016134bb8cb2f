/*
 * Shows one camera's live stream, passed in as a serialized extra, and lets the user switch stream
 * quality, start or stop manual recording, and open a file list or a multi-camera screen.
 * Connecting runs in stages on worker threads. initDragonAndConnect releases any old player, then
 * initDragonEyePlayer builds a DragonEyePlayer, over a P2P socket for remote devices or on a free
 * local TCP port for LAN devices. requestOpenDragonEye then asks the router to open the video
 * toward that endpoint and starts the player. The volatile isInitConnection flag makes a second
 * connect call return at once while a chain is in progress. A player timeout listener checks the
 * router's camera list and then reports the camera unplugged, gives up, or reconnects.
 */
package com.priviren.xcloud.widget.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.PublicConstant;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.DeviceDiskInfo;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCamera;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeChangeVideoResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCloseVideoResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCloseVideoResponse.CloseVideoErrorType;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeGetCameraListResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeManualRecordResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeManualRecordResponse.DragonEyeManualRecordType;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeManualRecordResponse.ManualRecordErrorType;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeOpenVideoResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeP2pRegisterResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyePlayInfo;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyePlayInfo.RouterDragonEyeChangeVideoType;
import com.priviren.xcloud.dragoneye.DragonEyePlayer;
import com.priviren.xcloud.dragoneye.DragonEyePlayer.DragonEyeEncodeType;
import com.priviren.xcloud.dragoneye.DragonEyePlayer.DragonTypeConnectNet;
import com.priviren.xcloud.dragoneye.DragonEyePlayer.DragonTypeNet;
import com.priviren.xcloud.dragoneye.DragonEyePlayer.OnTimeoutListener;
import com.priviren.xcloud.dragoneye.DragonEyeVideoView;
import com.priviren.xcloud.interfaces.DeviceFilter;
import com.priviren.xcloud.interfaces.OnRemoteStorageChangedListener;
import com.priviren.xcloud.services.impl.DeviceServiceImpl;
import com.priviren.xcloud.services.impl.RouterDragonEyeManager;
import com.priviren.xcloud.type.DeviceDiskStatus;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.type.RouterDargonEyeLivePlayStreamType;
import com.priviren.xcloud.type.RouterDargonEyePlayBackType;
import com.priviren.xcloud.type.RouterDargonEyeVideoType;
import com.priviren.xcloud.util.MathUtils;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.TimeUtil;
import com.priviren.xcloud.util.XLog;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

/**
 * Listens for remote storage mount changes so an active manual recording can be stopped when the
 * storage goes away.
 */
public class RouterDragonEyePreviewActivity extends BaseXCloudActivity implements
		OnClickListener, OnRemoteStorageChangedListener {

	/**
	 * {@link #onCreate(Bundle)}
	 */
	public static final String CAMERA = "camera";

	/**
	 * 连接失败（播放失败）最大重连次数
	 */
	private static final int MAX_RECONNECT_TIMES = 2;

	/**
	 * 当前连接失败（播放失败）次数
	 */
	private int curConnectedTimes = 0;

	/**
	 * Request code for the multi-camera screen; onActivityResult reconnects only when that screen
	 * returns result code 10.
	 */
	public static final int REQUEST_CODE_MULTI_VIDEO = 1;

	/**
	 * Request code for the calendar file screen; onActivityResult reconnects only when it returns
	 * result code 11.
	 */
	public static final int REQUEST_CODE_FILE_VIDEO = 2;

	/**
	 * Whether the top and bottom bars are shown; each tap on the video view flips it.
	 */
	private boolean isShowExtendsView = true;

	/**
	 * Shared by the connect and open stages; each stage dismisses any dialog still showing before
	 * it shows its own.
	 */
	private XProgressDialog xProgressDialog;

	/**
	 * Non-cancelable dialog shown while a quality change request is in flight.
	 */
	private XProgressDialog progressChangeVideo;

	private RouterDragonEyeManager routerDragonEyeManager;

	private RouterDragonEyeCamera camera;

	private View topLayout;

	private TextView qualityMode;

	private TextView recordingTime;

	private View videoMode;

	private View bottomView;

	private TextView videoNormal;

	private TextView videoHd;

	private TextView videoAuto;

	private DragonEyeVideoView dragonEyeRendererView;

	/**
	 * The single play description sent to the router for open, change and close. Its stream type
	 * also serves as the current quality state that onClick compares against.
	 */
	private RouterDragonEyePlayInfo playInfo;

	/**
	 * Null until initDragonEyePlayer creates it. It is written on worker threads and read from the
	 * UI thread and other threads.
	 */
	private DragonEyePlayer dragonEyePlayer;

	private ImageView dragonEyeRecordingBtn;

	private ImageView dragonEyeMultiBtn;

	private ImageView dragonEyeFileBtn;

	/**
	 * 录制时间
	 */
	private View recordingTimeView;

	/**
	 * Seconds of recording. The timer thread increments it, stopRecordTimer resets it to 0, and
	 * TimeUtil.secondToTime formats it.
	 */
	private int recordTime;

	/**
	 * 标记是否正在录像中
	 */
	private boolean isRecordingVideo = false;

	/**
	 * 录制计时器是否运行
	 */
	private boolean isRecordTimerRunning;

	/**
	 * Set before the start thread launches and cleared at the end of its run, so taps made while a
	 * start request is pending are ignored.
	 */
	private volatile boolean isRequestingStartRecordingVideo;

	/**
	 * The counterpart of the start flag for stop requests.
	 */
	private volatile boolean isRequestingStopRecordingVideo;

	/**
	 * Kept so startRecordTimer can refuse to start a second timer and stopRecordTimer can
	 * interrupt its sleep.
	 */
	private Thread recordTimerThread;

	private Thread recordingVideoThread;

	private Thread stopRecordingVideoThread;

	/**
	 * requestOpenDragonEye refuses to start a new open request while this thread is alive.
	 */
	private Thread loadVideoThread;

	/**
	 * Set in initDragonAndConnect. It is cleared on the connect failure path, when an open is
	 * skipped, or at the end of the open thread.
	 */
	private volatile boolean isInitConnection = false;

	/**
	 * Set only when onPause actually stopped a started player, so onResume restarts it only in
	 * that case.
	 */
	private boolean isStopByPause = false;

	/**
	 * 初始化连接的信息
	 */
	public static class DragonEyePlayerInitResult {
		/**
		 * Stays false unless initDragonEyePlayer reaches a branch that builds a player, so a
		 * default result counts as a failure.
		 */
		boolean success;
		String session = "";
		String ip = "";
		int port = 0;
	}

	/**
	 * Without a camera extra the activity finishes at once. Finishing still leads to onDestroy,
	 * which unregisters the mount listener registered just before the check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dragon_eye_one_play_view);
		super.onCreate(savedInstanceState);
		global.registerOnRemoteStorageMountStatusListener(this);
		if (getIntent() != null) {
			camera = (RouterDragonEyeCamera) getIntent().getSerializableExtra(
					CAMERA);
		}
		if (camera == null) {
			finish();
			return;
		}
		global.registerOnRemoteStorageChangedListener(this);
		routerDragonEyeManager = RouterDragonEyeManager.getInstance();
		playInfo = new RouterDragonEyePlayInfo();
		initView();
		initDragonAndConnect();
		// A camera that already reports manual recording is shown in recording state. The timer
		// counts from 0, because recordTime starts at 0 here.
		if (camera.isManualRecording()) {
			isRecordingVideo = true;
			startRecordTimer();
			updateRecordingUI();
		}
		// Keeps the screen on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * USB-model cameras (compared ignoring case) get no quality selector. INVISIBLE rather than
	 * GONE keeps its space in the layout.
	 */
	private void initView() {
		qualityMode = (TextView) findViewById(R.id.qualityMode);
		qualityMode.setOnClickListener(this);
		if (camera != null) {
			topTitleTxv.setText(camera.getName());
			if (camera.getModel().equalsIgnoreCase("USB")) {
				qualityMode.setVisibility(View.INVISIBLE);
			} else {
				qualityMode.setVisibility(View.VISIBLE);
				qualityMode.setText(R.string.dragon_eye_video_quality_normal);
			}
		}
		// The quality picker stays hidden until qualityMode is tapped.
		videoMode = findViewById(R.id.videoMode);
		videoMode.setVisibility(View.GONE);
		recordingTime = (TextView) findViewById(R.id.recordingTime);
		dragonEyeRecordingBtn = (ImageView) findViewById(R.id.dragonEyeRecording);
		dragonEyeRecordingBtn.setOnClickListener(this);
		dragonEyeMultiBtn = (ImageView) findViewById(R.id.dragonEyeMulti);
		dragonEyeMultiBtn.setOnClickListener(this);
		dragonEyeFileBtn = (ImageView) findViewById(R.id.dragonEyeFile);
		dragonEyeFileBtn.setOnClickListener(this);
		recordingTimeView = findViewById(R.id.recordingTimeLayout);
		recordingTimeView.setVisibility(View.INVISIBLE);
		videoNormal = (TextView) findViewById(R.id.videoNormal);
		videoNormal.setOnClickListener(this);
		videoHd = (TextView) findViewById(R.id.videoHd);
		videoHd.setOnClickListener(this);
		videoAuto = (TextView) findViewById(R.id.videoAuto);
		videoAuto.setOnClickListener(this);
		dragonEyeRendererView = (DragonEyeVideoView) findViewById(R.id.videoView);
		dragonEyeRendererView
				.setDisplayMode(DragonEyeVideoView.DisplayMode.MODE_BEST_FIT);
		// The FPS overlay is shown only when PublicConstant.DEBUGABLE is set.
		if (PublicConstant.DEBUGABLE) {
			dragonEyeRendererView.setShowFPS(true);
		} else {
			dragonEyeRendererView.setShowFPS(false);
		}
		// 默认全部打开时间显示，如果在请求时能解码成功，之后会关闭时间显示
		dragonEyeRendererView.setShowTime(true);
		dragonEyeRendererView.setOnClickListener(this);
		topLayout = findViewById(R.id.videoTopLayout);
		bottomView = findViewById(R.id.bottomView);
		// Being clickable, the bar consumes touches itself instead of letting them reach views
		// behind it.
		bottomView.setFocusable(true);
		bottomView.setClickable(true);
	}

	/**
	 * Second connect stage, called from the connect worker thread with the endpoint returned by
	 * initDragonEyePlayer. If an earlier open thread is still alive, it only clears
	 * isInitConnection and lets that open finish.
	 */
	private void requestOpenDragonEye(final String session,
			final String targetIP, final int targetPort) {

		if (xProgressDialog != null && xProgressDialog.isShowing()) {
			xProgressDialog.dismiss();
		}

		if ((loadVideoThread != null && loadVideoThread.isAlive())) {
			isInitConnection = false;
			return;
		}

		// The dialog is posted because this method runs on a worker thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				xProgressDialog = XProgressDialog.show(
						RouterDragonEyePreviewActivity.this,
						getString(R.string.load_dragon_eye_open_text));
			}
		});

		loadVideoThread = new Thread(new Runnable() {
			@Override
			public void run() {

				playInfo.setIp(targetIP);
				playInfo.setRtpPort(targetPort);
				playInfo.setSessionId(session);
				playInfo.setType(RouterDargonEyeVideoType.LIVE);
				// The stream always starts as STREAM_SMOOTH, which matches the "normal" label set
				// on success, so onClick's quality comparisons begin from smooth.
				playInfo.setStreamType(RouterDargonEyeLivePlayStreamType.STREAM_SMOOTH);
				playInfo.setPlayBackType(RouterDargonEyePlayBackType.PLAYBACK);
				playInfo.setTimeParams("0");

				final RouterDragonEyeOpenVideoResponse response = routerDragonEyeManager
						.openVideo(camera, playInfo);
				final boolean isOpenSuccess = response.isOpenVideoSuccess();

				Boolean isCameraOnline = null;
				if (isOpenSuccess) {
					// The reconnect counter is reset after each successful open, which gives later
					// timeouts their full retry budget again.
					curConnectedTimes = 0;
					if (dragonEyePlayer != null) {
						dragonEyePlayer.start();
					}
				} else {
					// On failure the camera list tells an unplugged camera apart from other
					// errors. isCameraOnline ends true if any entry has the same MAC (ignoring
					// case) with active 1. It ends false if the list has entries but none match,
					// and stays null if the list is empty or the request fails.
					RouterDragonEyeGetCameraListResponse routerDragonEyeGetCameraListResponse = routerDragonEyeManager
							.getCameraList();
					if (routerDragonEyeGetCameraListResponse.isGetSuccess()) {
						List<RouterDragonEyeCamera> routerDragonEyeCameraList = routerDragonEyeGetCameraListResponse
								.getCameraList();
						for (RouterDragonEyeCamera cam : routerDragonEyeCameraList) {
							if (camera.getMac().equalsIgnoreCase(cam.getMac())
									&& cam.getActive() == 1) {
								isCameraOnline = true;
								break;
							}
							isCameraOnline = false;
						}
					}
				}

				final Boolean isCameraOnlineFinal = isCameraOnline;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (xProgressDialog != null && xProgressDialog.isShowing()) {
							xProgressDialog.dismiss();
						}

						if (isOpenSuccess == false) {
							String failedTip = "";
							// Only a definite false (camera not found active) gives the uninstall
							// tip; true and null both give the generic play-failed tip.
							if (isCameraOnlineFinal != null
									&& isCameraOnlineFinal == false) {
								failedTip = getString(R.string.dragon_eye_camera_uninstall_tip);
							} else {
								failedTip = getString(R.string.dragon_eye_camera_play_failed_tip);
							}
							// Whichever message is shown, pressing OK finishes the activity.
							XAlertDialog xAlertDialog = new XAlertDialog.Builder(
									RouterDragonEyePreviewActivity.this)
									.setMessage(failedTip)
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													RouterDragonEyePreviewActivity.this
															.finish();
												}
											})
									.create();
							xAlertDialog.show();
						} else {
							// Resets the label to "normal" to match the STREAM_SMOOTH just
							// requested.
							qualityMode
									.setText(R.string.dragon_eye_video_quality_normal);
						}
					}
				});
				// Clearing this flag here lets initDragonAndConnect run again. Here it is cleared
				// only after the UI result has been posted.
				isInitConnection = false;
			}
		});

		loadVideoThread.start();
	}

	/**
	 * Runs on its own thread and sends the close request at most MAX_RECONNECT_TIMES (2) times. It
	 * stops early on success or when the router reports no such session.
	 */
	private void requestCloseDragonEye() {

		new Thread() {
			@Override
			public void run() {
				for (int i = 0; i < MAX_RECONNECT_TIMES; i++) {
					RouterDragonEyeCloseVideoResponse response = routerDragonEyeManager
							.closeVideo(camera, playInfo);
					if (response.isCloseVideoSccess()) {
						break;
					}
					if (response.getErrorType() == CloseVideoErrorType.SESSIONNOTFOUND) {
						// 未找到请求关闭的播放，可能是有新请求连接进来，释放原来的播放
						break;
					}
				}
			}
		}.start();
	}

	/**
	 * Only delegates to the base class; nothing is rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds a string of length characters, each drawn with SecureRandom from a 62-character
	 * alphanumeric alphabet. A length of 0 gives an empty string. It serves as the LAN session id
	 * with length 10.
	 */
	public static String getRandomString(int length) { // length表示生成字符串的长度
		String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		Random random = new SecureRandom();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		return sb.toString();
	}

	/**
	 * 请求连接服务器
	 */
	private synchronized void initDragonAndConnect() {
		// The synchronized check-and-set makes a call made while a chain is in flight return at
		// once.
		if (isInitConnection == false) {
			isInitConnection = true;
		} else {
			return;
		}

		if (xProgressDialog != null && xProgressDialog.isShowing()) {
			xProgressDialog.dismiss();
		}

		// 更新Progress
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				xProgressDialog = XProgressDialog
						.show(RouterDragonEyePreviewActivity.this,
								getString(R.string.load_dragon_eye_create_connection_tip));
			}
		});

		// 开启线程去进行连接操作
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 先确保原来的连接和播放已经释放了
				if (dragonEyePlayer != null) {
					// The previous player is released and its video closed on this worker thread,
					// before initDragonEyePlayer creates the new one.
					DragonEyePlayer.releaseInstance(dragonEyePlayer.getId());
					dragonEyePlayer = null;
					routerDragonEyeManager.closeVideo(camera, playInfo);
				}

				// Runs here because it can block for many seconds, for example up to ten
				// one-second sleeps while it looks for the P2P device.
				final DragonEyePlayerInitResult result = initDragonEyePlayer();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (xProgressDialog != null
								&& xProgressDialog.isShowing()) {
							xProgressDialog.dismiss();
						}
					}
				});

				// A null result (remote path failures, which also finish the activity) or success
				// false (not connected, or a null device list) clears the flag and shows a toast.
				if (result != null && result.success == true) {
					requestOpenDragonEye(result.session, result.ip, result.port);
				} else {
					isInitConnection = false;
					// 弹出提示
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							XToast.showToast(
									R.string.load_dragon_eye_create_connection_failed_tip,
									0);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Acts only when a player exists. The field is not set to null here, so a later
	 * initDragonAndConnect again calls releaseInstance with the same id and closeVideo before
	 * building a new player.
	 */
	private void releaseDragonAndDisconnect() {
		if (dragonEyePlayer != null) {
			DragonEyePlayer.releaseInstance(dragonEyePlayer.getId());
			requestCloseDragonEye();
		}
	}

	/**
	 * The encode type follows the model: USB gives TYPE_NONE and anything else gives TYPE_H264.
	 * When global is not connected, no player is made and the result keeps success false.
	 */
	private DragonEyePlayerInitResult initDragonEyePlayer() {
		DragonEyePlayerInitResult result = new DragonEyePlayerInitResult();
		DragonEyeEncodeType targetEncodeType = DragonEyePlayer.DragonEyeEncodeType.TYPE_NULL;
		if (camera.getModel().equalsIgnoreCase("USB")) {
			targetEncodeType = DragonEyeEncodeType.TYPE_NONE;
		} else {
			targetEncodeType = DragonEyeEncodeType.TYPE_H264;
		}
		if (global.isConnected()) {
			Device curConnectedDevice = global.getCurConnectedDevice();
			// Remote path: P2P registration yields a uuid. The online device list is then polled
			// up to 10 times, one second apart, for a device whose key equals that uuid. A null
			// list aborts with success false, while an empty list retries.
			if (curConnectedDevice.isLanDevice() == false) {
				// 如果是远程连接则，需要进行P2pRegister获取到要P2p的地址及uuid
				RouterDragonEyePlayInfo playInfo = new RouterDragonEyePlayInfo();
				playInfo.setType(RouterDargonEyeVideoType.LIVE);
				// 调用P2pRegister
				RouterDragonEyeP2pRegisterResponse response = RouterDragonEyeManager
						.getInstance().dragonEyeP2pRegister(playInfo);
				if (response.isRegisterSuccess() == false) {
					finish();
					return null;
				}
				final String uuid = response.getuUid();
				// 创建Device用于P2p通信
				Device dragonDevice = null;
				// 获取设备列表
				for (int i = 1; i <= 10; i++) {
					List<Device> deviceList = DeviceServiceImpl.getInstance()
							.getOnlineDeviceListByUser(
									getApplicationContext(), global.getUser(),
									new DeviceFilter() {
										@Override
										public boolean accept(Device device) {
											return device.getKey()
													.equalsIgnoreCase(uuid);
										}
									});
					if (deviceList == null) {
						return result;
					}
					if (deviceList.size() > 0) {
						dragonDevice = deviceList.get(0);
					}
					if (dragonDevice != null) {
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// The activity finishes in this case even though the method runs on a worker
				// thread; the null result then makes the caller clear its flag.
				if (dragonDevice == null) {
					finish();
					return null;
				}

				// Up to 3 immediate attempts to get a P2P socket, with -1 meaning failure and no
				// pause between attempts.
				int resultFD = -1;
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
						DragonTypeConnectNet.TYPE_INTERNET,
						DragonTypeNet.TYPE_UDP, resultFD, targetEncodeType);

				// For P2P, the open request carries the uuid as session together with a zero
				// address and port, not a local endpoint.
				String resultSession = response.getuUid();
				result.success = true;
				result.session = resultSession;
				result.ip = "0.0.0.0";
				result.port = 0;
			} else {
				// LAN path: draws random ports from MathUtils.random(10001, 60000) and repeats
				// until SystemUtil reports one free.
				int tryPort = -1;
				boolean canUse = false;
				do {
					tryPort = MathUtils.random(10001, 60000);
					canUse = SystemUtil.isAvailableLocalPort(tryPort);
				} while (!canUse);

				XLog.d("龙眼使用" + tryPort + "进行直播");
				dragonEyePlayer = DragonEyePlayer.createInstance(
						DragonTypeConnectNet.TYPE_INTRANET, DragonTypeNet.TYPE_TCP,
						tryPort, targetEncodeType);
				String resultSession = getRandomString(10);

				result.success = true;
				result.session = resultSession;
				result.ip = SystemUtil.getLocalIpAddress();
				result.port = tryPort;
			}

		}
		// H264 turns sound on and hides the time overlay. TYPE_NONE turns sound off and keeps the
		// time overlay set by default in initView.
		if (dragonEyePlayer != null) {
			if (targetEncodeType == DragonEyePlayer.DragonEyeEncodeType.TYPE_H264) {
				dragonEyePlayer.setEnableSound(true);
				dragonEyeRendererView.setShowTime(false);
			} else {
				dragonEyePlayer.setEnableSound(false);
				dragonEyeRendererView.setShowTime(true);
			}
			dragonEyePlayer.setRendererView(dragonEyeRendererView);
			// Each timeout queries the camera list off the UI thread, then decides on the UI
			// thread. If the camera is found inactive or missing, the unplugged dialog is shown
			// and the listener cleared. If curConnectedTimes has reached MAX_RECONNECT_TIMES (2),
			// the play-failed dialog is shown. Otherwise the player is released and a reconnect
			// starts.
			dragonEyePlayer
					.setOnTimeoutListener(10000, new OnTimeoutListener() {

						@Override
						public void onTimeout(int lastTime) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									Boolean isCameraOnline = null;
									RouterDragonEyeGetCameraListResponse routerDragonEyeGetCameraListResponse = routerDragonEyeManager
											.getCameraList();
									if (routerDragonEyeGetCameraListResponse.isGetSuccess()) {
										List<RouterDragonEyeCamera> routerDragonEyeCameraList = routerDragonEyeGetCameraListResponse
												.getCameraList();
										for (RouterDragonEyeCamera cam : routerDragonEyeCameraList) {
											if (camera
													.getMac()
													.equalsIgnoreCase(
															cam.getMac())
													&& cam.getActive() == 1) {
												isCameraOnline = true;
												break;
											}
											isCameraOnline = false;
										}
									}

									final Boolean isCameraOnlineFinal = isCameraOnline;
									runOnUiThread(new Runnable() {

									@Override
									public void run() {
									if (isCameraOnlineFinal != null
											&& isCameraOnlineFinal == false) {// 拔出
										XAlertDialog xAlertDialog = new XAlertDialog.Builder(
												RouterDragonEyePreviewActivity.this)
												.setMessage(
														R.string.dragon_eye_camera_uninstall_tip)
												.setPositiveButton(
														R.string.ok,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																RouterDragonEyePreviewActivity.this
																		.finish();
															}
														}).create();
										xAlertDialog.setCancelable(false);
										xAlertDialog.show();
										dragonEyePlayer.setOnTimeoutListener(0,
												null);
									} else if (curConnectedTimes >= MAX_RECONNECT_TIMES) {
										XAlertDialog xAlertDialog = new XAlertDialog.Builder(
												RouterDragonEyePreviewActivity.this)
												.setMessage(
														R.string.dragon_eye_camera_play_failed_tip)
												.setPositiveButton(
														R.string.ok,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																RouterDragonEyePreviewActivity.this
																		.finish();
															}
														}).create();
										xAlertDialog.setCancelable(false);
										xAlertDialog.show();
										dragonEyePlayer.setOnTimeoutListener(0,
												null);
									} else {
										// 播放没有开始 或 开始了但是超过一定时间后未收到一个数据包，那么尝试重连
										if (dragonEyePlayer != null) {
											DragonEyePlayer
													.releaseInstance(dragonEyePlayer
															.getId());
										}
										// If a connect chain is already in progress this call
										// returns at once, yet the counter below is still
										// incremented. Each successful open later sets the counter
										// back to 0.
										initDragonAndConnect();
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
	 * Restarts the player on a worker thread only if onPause stopped it; the flag is cleared
	 * either way.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		new Thread() {
			@Override
			public void run() {
				if (dragonEyePlayer != null && isStopByPause == true) {
					dragonEyePlayer.start();
				}
				isStopByPause = false;
			}
		}.start();
	}

	/**
	 * Stopping runs on a worker thread and marks isStopByPause only when a started player was
	 * actually stopped.
	 */
	@Override
	protected void onPause() {
		new Thread() {
			@Override
			public void run() {
				if (dragonEyePlayer != null && dragonEyePlayer.isStarted()) {
					dragonEyePlayer.stop();
					isStopByPause = true;
				}
			}
		}.start();

		super.onPause();
	}

	/**
	 * Stops any manual recording when the screen is left; requestStopRecord returns at once when
	 * nothing is recording.
	 */
	@Override
	protected void onStop() {
		requestStopRecord();
		super.onStop();
	}

	/**
	 * Releases the player and closes the video asynchronously through releaseDragonAndDisconnect.
	 */
	@Override
	protected void onDestroy() {
		global.unregisterOnRemoteStorageMountStatusListener(this);
		global.unregisterOnRemoteStorageChangedListener(this);
		releaseDragonAndDisconnect();
		super.onDestroy();
	}

	/**
	 * Posts to the UI thread so the recording threads can call it. The timer's visibility and the
	 * button icon follow isRecordingVideo.
	 */
	private void updateRecordingUI() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isRecordingVideo) {
					recordingTimeView.setVisibility(View.VISIBLE);
					dragonEyeRecordingBtn
							.setImageResource(R.drawable.dragon_eye_recording_stop_btn_bg);
				} else {
					recordingTimeView.setVisibility(View.INVISIBLE);
					dragonEyeRecordingBtn
							.setImageResource(R.drawable.dragon_eye_recording_btn_bg);
				}
			}
		});
	}

	/**
	 * Calls to runOnUiThread here run immediately, because click callbacks already arrive on the
	 * UI thread.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.videoView:
			if (isShowExtendsView == true) {
				isShowExtendsView = false;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						topLayout.setVisibility(View.GONE);
						bottomView.setVisibility(View.GONE);
						// Hiding the bars also hides the quality picker if it is open.
						if (videoMode.getVisibility() == View.VISIBLE) {
							videoMode.setVisibility(View.INVISIBLE);
						}
					}

				});
			} else {
				isShowExtendsView = true;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						topLayout.setVisibility(View.VISIBLE);
						bottomView.setVisibility(View.VISIBLE);
					}
				});
			}
			break;
		case R.id.qualityMode:
			if (videoMode.getVisibility() != View.VISIBLE)
				videoMode.setVisibility(View.VISIBLE);
			else
				videoMode.setVisibility(View.GONE);
			break;
		// Sends a change only when the stream is not already smooth. CLEARTOFLUENCY lets
		// changeVideoQuelity revert to HD if the request fails.
		case R.id.videoNormal:
			videoMode.setVisibility(View.GONE);
			if (playInfo.getStreamType() != RouterDargonEyeLivePlayStreamType.STREAM_SMOOTH) {
				qualityMode.setText(R.string.dragon_eye_video_quality_normal);
				playInfo.setChangeVideoType(RouterDragonEyeChangeVideoType.CLEARTOFLUENCY);
				playInfo.setStreamType(RouterDargonEyeLivePlayStreamType.STREAM_SMOOTH);
				changeVideoQuelity();
			}
			break;
		// Sends a change only when the stream is not already HD. FLUENCYTOCLEAR lets a failed
		// request revert to smooth.
		case R.id.videoHd:
			videoMode.setVisibility(View.GONE);
			if (playInfo.getStreamType() != RouterDargonEyeLivePlayStreamType.STREAM_HD) {
				qualityMode.setText(R.string.dragon_eye_video_quality_hd);
				playInfo.setChangeVideoType(RouterDragonEyeChangeVideoType.FLUENCYTOCLEAR);
				playInfo.setStreamType(RouterDargonEyeLivePlayStreamType.STREAM_HD);
				changeVideoQuelity();
			}
			break;
		// "Auto" changes only the label; no request is sent and playInfo is left as it was.
		case R.id.videoAuto:
			videoMode.setVisibility(View.GONE);
			qualityMode.setText(R.string.dragon_eye_video_quality_auto);
			break;
		// The current stream is released before the file screen opens, and only result code 11
		// brings it back.
		case R.id.dragonEyeFile:
			releaseDragonAndDisconnect();
			Intent intent = new Intent(this,
					RouterDragonEyeCalendarFileActivity.class);
			intent.putExtra(CAMERA, camera);
			startActivityForResult(intent, REQUEST_CODE_FILE_VIDEO);
			break;
		// Starting a recording needs the remote storage mounted and not read-only. A read-only
		// disk gets a dialog and an unmounted one a toast. A tap while recording requests a stop.
		case R.id.dragonEyeRecording:
			if (isRecordingVideo == false) {
				RemoteStorageMountStatus status = global.getCurConnectedDevice()
						.getRemoteStorageMountStatus();
				if (status == RemoteStorageMountStatus.STATUS_MOUNTED) {
					if (global.getCurConnectedDevice().getDevDiskInfo()
							.getDiskStatus() == DeviceDiskStatus.STATUS_READONLY) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								XAlertDialog confirmDialog = new XAlertDialog.Builder(
										RouterDragonEyePreviewActivity.this)
										.setMessage(
												R.string.dragon_eye_record_of_readonly_storage)
										.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												}).create();
								confirmDialog.show();
							}
						});
					} else {
						requestStartRecord();
					}
				} else {
					XToast.showToast(
							R.string.dragon_eye_record_of_storage_not_mount_tip,
							0);
				}
			} else {
				requestStopRecord();
			}
			break;
		// As with the file screen, the stream is released first, and only result code 10 brings it
		// back.
		case R.id.dragonEyeMulti:
			releaseDragonAndDisconnect();
			Intent intentMulti = new Intent(this,
					RouterDragonEyeMultiPreviewActivity.class);
			startActivityForResult(intentMulti, REQUEST_CODE_MULTI_VIDEO);
			break;
		}

	}

	/**
	 * If storage goes to NOT_MOUNT or INIT_AND_CHECKING during a recording, the timer stops at
	 * once, but the stop request is sent only when the user presses OK. All other changes go to
	 * the base class handler.
	 */
	@Override
	public void onRemoteStorageMountStatusChanged(
			RemoteStorageMountStatus preStatus,
			RemoteStorageMountStatus curStatus) {
		if ((curStatus == RemoteStorageMountStatus.STATUS_NOT_MOUNT || curStatus == RemoteStorageMountStatus.STATUS_INIT_AND_CHECKING)
				&& isRecordingVideo == true) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopRecordTimer();
					// Tip: 您正在录像，如果存储器断开，录像被关闭
					XAlertDialog confirmDialog = new XAlertDialog.Builder(
							RouterDragonEyePreviewActivity.this)
							.setMessage(R.string.dragon_eye_record_of_storage_off)
							.setPositiveButton(
									R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											requestStopRecord();
											dialog.dismiss();
										}
									}).create();
					confirmDialog.show();
				}
			});
		} else {
			super.onRemoteStorageMountStatusChanged(preStatus, curStatus);
		}
	}

	/**
	 * Any other result code leaves the stream released, since each screen launch released it
	 * first.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_MULTI_VIDEO) {
			if (resultCode == 10) {
				initDragonAndConnect();
			}
		} else if (requestCode == REQUEST_CODE_FILE_VIDEO) {
			if (resultCode == 11) {
				initDragonAndConnect();
			}
		}
	}

	/**
	 * Required by the listener interface; disk info changes are ignored.
	 */
	@Override
	public void onRemoteStorageChanged(DeviceDiskInfo preDiskInfo,
			DeviceDiskInfo curDiskInfo) {
	}

	/**
	 * Posts the formatted recordTime, so the timer thread can call it.
	 */
	private void updateRecordTimeUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String result = TimeUtil.secondToTime(recordTime);
				recordingTime.setText(result);
			}
		});
	}

	/**
	 * Does nothing while a timer thread is alive. It shows the time at once, then adds one each
	 * second; after three ticks, for example, the text shows secondToTime(3).
	 */
	private synchronized void startRecordTimer() {
		if (recordTimerThread == null || !recordTimerThread.isAlive()) {
			isRecordTimerRunning = true;
			recordTimerThread = new Thread() {
				@Override
				public void run() {
					updateRecordTimeUI();
					while (isRecordTimerRunning) {
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							// An interrupt from stopRecordTimer wakes the sleep, and since the
							// running flag is already false the thread exits without counting that
							// second.
							e.printStackTrace();
							if (!isRecordTimerRunning) {
								return;
							}
						}
						recordTime++;
						updateRecordTimeUI();
					}
				}
			};
			recordTimerThread.start();
		}
	}

	/**
	 * The running flag is cleared before the interrupt, so the woken thread sees false. recordTime
	 * is reset only when a timer thread was alive.
	 */
	private synchronized void stopRecordTimer() {
		if ((recordTimerThread != null) && recordTimerThread.isAlive()) {
			isRecordTimerRunning = false;
			recordTimerThread.interrupt();
			recordTime = 0;
		}
	}

	/**
	 * Returns without doing anything when a start request is pending, a recording is already on,
	 * or the previous start thread is still running.
	 */
	private synchronized void requestStartRecord() {

		if (isRequestingStartRecordingVideo)
			return;

		if (isRecordingVideo)
			return;

		if (recordingVideoThread != null && recordingVideoThread.isAlive()) {
			return;
		}

		isRequestingStartRecordingVideo = true;

		recordingVideoThread = new Thread(new Runnable() {

			@Override
			public void run() {

				// 发送请求到服务器端
				RouterDragonEyeManualRecordResponse response = routerDragonEyeManager
						.setManualRecord(camera,
								DragonEyeManualRecordType.TYPE_START);
				// The router's reply decides the state. Success sets recording and starts the
				// timer. A null error type is reported as the plugin not being installed.
				if (response.isManualRecordSuccess()) {
					isRecordingVideo = true;
					startRecordTimer();
				} else {
					// 存在录像忙的错误，修改当前的状态
					final ManualRecordErrorType type = response.getErrorType();
					if (type != null) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								switch (type) {

								case GETFAILED: // 没有收到请求的回应信息
									XToast.showToast(
											R.string.dragon_eye_record_start_failed_tip,
											0);
									break;
								// The camera is already recording, so that state is adopted. This
								// runnable is posted before updateRecordingUI's, so the icon
								// update sees the flag set.
								case RECORDBUSY: // 龙眼正在录像中
									isRecordingVideo = true;
									startRecordTimer();
									break;
								case MESSAGESENDERROR: // 发送数据时出现错误
									XToast.showToast(
											R.string.dragon_eye_record_start_failed_tip,
											0);
									break;
								case STROGE_OVERFLOW:// 存储器空间不够
									XToast.showToast(
											R.string.dragon_eye_camera_record_storage_overflow,
											0);
									break;
								default:
									XToast.showToast(
											R.string.dragon_eye_record_start_failed_tip,
											0);
								}
							}
						});
					} else {
						XToast.showToast(
								R.string.dragon_eye_camera_plugin_not_install,
								0);
					}
					// Tip: 启动录像失败
				}
				// 更新ui界面
				updateRecordingUI();
				// Cleared only after the reply is handled and the UI update is posted, so a tap
				// made meanwhile is ignored.
				isRequestingStartRecordingVideo = false;
			}
		});

		recordingVideoThread.start();
	}

	/**
	 * Returns early when a stop is pending, nothing is recording, or the previous stop thread is
	 * alive. If the router refuses, the state stays recording and the UI is refreshed unchanged.
	 */
	private synchronized void requestStopRecord() {

		if (isRequestingStopRecordingVideo)
			return;

		if (!isRecordingVideo)
			return;

		if (stopRecordingVideoThread != null
				&& stopRecordingVideoThread.isAlive()) {
			return;
		}

		isRequestingStopRecordingVideo = true;
		stopRecordingVideoThread = new Thread(new Runnable() {

			@Override
			public void run() {

				RouterDragonEyeManualRecordResponse resopnse = routerDragonEyeManager
						.setManualRecord(camera,
								DragonEyeManualRecordType.TYPE_CLOSE);
				if (resopnse.isManualRecordSuccess()) {
					isRecordingVideo = false;
					stopRecordTimer();
				}

				// 更新ui界面
				updateRecordingUI();

				isRequestingStopRecordingVideo = false;
			}
		});
		stopRecordingVideoThread.start();
	}

	/**
	 * 更改清晰度
	 */
	private void changeVideoQuelity() {
		// The caller has already set the new stream type and change type in playInfo. On failure
		// both the label and the stream type revert according to the change type. For example, a
		// failed CLEARTOFLUENCY (HD to normal) puts back the HD label and STREAM_HD.
		progressChangeVideo = XProgressDialog
				.show(this,
						getString(R.string.dragon_eye_camera_change_videoing));
		progressChangeVideo.setCancelable(false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				RouterDragonEyeChangeVideoResponse resopnse = routerDragonEyeManager
						.changeVideo(playInfo);
				if (resopnse.isChangeVideoSuccess()) {
					// The renderer is detached and then attached again after a successful change.
					dragonEyePlayer.setRendererView(null);
					dragonEyePlayer.setRendererView(dragonEyeRendererView);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (progressChangeVideo != null
									&& progressChangeVideo.isShowing()) {
								progressChangeVideo.dismiss();
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (progressChangeVideo != null
									&& progressChangeVideo.isShowing()) {
								progressChangeVideo.dismiss();
							}
							if (playInfo.getChangeVideoType() == RouterDragonEyeChangeVideoType.CLEARTOFLUENCY) {
								qualityMode
										.setText(R.string.dragon_eye_video_quality_hd);
								playInfo.setStreamType(RouterDargonEyeLivePlayStreamType.STREAM_HD);
							} else {
								qualityMode
										.setText(R.string.dragon_eye_video_quality_normal);
								playInfo.setStreamType(RouterDargonEyeLivePlayStreamType.STREAM_SMOOTH);
							}
						}
					});
				}
			}
		}).start();
	}

}
