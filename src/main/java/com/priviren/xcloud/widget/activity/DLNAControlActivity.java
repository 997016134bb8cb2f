/*
 * Remote-control screen for playing a list of files on a DLNA renderer. onCreate takes an optional
 * play list and start index from the intent and hands them to the DLNAControlServiceImpl from
 * getInstance. It also picks a target device from the DLNAContainer from getInstance, after a
 * 6-second scan or whenever the device list changes, preferring the device whose UDN was saved in
 * preferences on the last connection. The service reports progress through the
 * OnDLNAStatusChangedListener callbacks, which this activity turns into title, time, seek bar,
 * volume and button updates on the UI thread. Each callback ignores events whose play object is
 * not the very same instance the service currently holds. Listeners are registered in onCreate and
 * removed in onDestroy.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.DLNAPlay;
import com.priviren.xcloud.interfaces.ImageCallback;
import com.priviren.xcloud.services.impl.DLNAControlServiceImpl;
import com.priviren.xcloud.thirdparty.dlna.engine.DLNAContainer;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.XLog;
import com.priviren.xcloud.widget.expand.VerticalSeekBar;

import java.util.List;

import org.teleal.cling.model.meta.Device;

/**
 * DLNA控制面板
 * 
 */
public class DLNAControlActivity extends BaseXCloudActivity
		implements
			View.OnClickListener,
			DLNAControlServiceImpl.OnDLNAStatusChangedListener,
			DLNAContainer.DeviceConnectChangedListener {
	/**控制的文件列表数据*/
	public static String KEY_DLNA_PLAY_LIST = "dlnaPlayList";
	/**控制的文件索引*/
	public static String KEY_DLNA_PLAY_CUR_INDEX = "dlnaPlayCurIndex";

	/**
	 * Preference key for the flag saved when the user taps the mask to dismiss the device-switch
	 * guide; onCreate reads it back.
	 */
	private static final String PREFERENCE_KEY_IS_GUIDE_DEVICE_SHOWN = "isGuideDeviceShown";
	// 上次点击去连接的设备
	private static final String PREFERENCE_KEY_LAST_CONNECTED_DLNA_DEVICE = "lastConnectedDLNADevice";
	/**
	 * Activity-private preferences from getPreferences, holding the guide flag and the UDN string
	 * of the last connected device.
	 */
	private SharedPreferences sharedPreferences;

	/** 根目录容器 */
	private View rootLayout;
	/** 上方设备选择 */
	private TextView contentDeviceTxv;
	/**
	 * Drop-down list of discovered devices, fed by DLNADeviceListAdapter and shown or hidden by
	 * setDeviceListViewVisible with a vertical scale animation.
	 */
	private ListView contentDeviceListView;
	/** 中部图像内容 */
	private ImageView contentImageView;
	/**
	 * Holds the title, times and seek bar; updateControlProgressVisible shows it only for audio or
	 * video items.
	 */
	private View controlProgressLayout;
	private TextView titleTxv;
	private TextView currentTimeTxv;
	private TextView totalTimeTxv;
	/**
	 * Progress and max are in seconds; onStopTrackingTouch turns the progress into a time string
	 * with secondToTime before seeking.
	 */
	private SeekBar playSeekBar;
	/**
	 * Max and progress come from onVoiceChanged; a progress of 0 switches voiceBtn to the mute
	 * icon in updateVoiceSeekBarUI.
	 */
	private VerticalSeekBar voiceSeekBar;
	/** 播放 暂停 静音按钮 */
	private Button stopPlayBtn, preBtn, playPauseBtn, nextBtn, voiceBtn;
	/** 设备切换引导 */
	private View maskLayout;
	/**
	 * Its visibility decides whether the guide counts as showing, so the mask and the tip must be
	 * toggled together.
	 */
	private View guideTipTxv;

	/** 是否正在扫描设备 */
	private boolean isDeviceScaning = false;
	/** 是否已经显示过设备切换引导 */
	private boolean isGuideDeviceShown = false;
	/** 上次点击去连接的设备 */
	private String lastConnectedDLNADevice = "";

	/**
	 * Created in onCreate after the views are bound; its constructor also installs the container's
	 * device-change listener.
	 */
	private DLNADeviceListAdapter deviceListAdapter;

	/**
	 * Obtained from getInstance in onCreate; all playback commands and state queries in this class
	 * go through it.
	 */
	private DLNAControlServiceImpl dlnaControlService;
	/**
	 * Source of the device list and of the selected device; selection changes here reach this
	 * activity through onDeviceConnecteChanged.
	 */
	private DLNAContainer dlnaContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set and the views bound before super.onCreate runs; topTitleTxv is only
		// used after super.onCreate returns.
		setContentView(R.layout.dlna_activity_control);
		initView();
		super.onCreate(savedInstanceState);

		topTitleTxv.setText(R.string.dlna_control_title);

		dlnaControlService = DLNAControlServiceImpl.getInstance();
		dlnaControlService.startDLNAService();

		// Both preference values must be loaded before searchDevices or the adapter's listener
		// run, since they compare device UDNs against lastConnectedDLNADevice.
		sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		isGuideDeviceShown = sharedPreferences.getBoolean(
				PREFERENCE_KEY_IS_GUIDE_DEVICE_SHOWN, false);
		lastConnectedDLNADevice = sharedPreferences.getString(
				PREFERENCE_KEY_LAST_CONNECTED_DLNA_DEVICE, "");

		// The cast is unchecked. When the intent carries no list, this is null and the service
		// keeps whatever list it already had.
		List<DLNAPlay> dlnaPlayList = (List<DLNAPlay>) getIntent()
				.getSerializableExtra(KEY_DLNA_PLAY_LIST);
		// -1 is the marker for "no index passed"; in that case no play switch is requested below.
		int curIndex = getIntent()
				.getIntExtra(KEY_DLNA_PLAY_CUR_INDEX, -1);

		dlnaContainer = DLNAContainer.getInstance();

		dlnaControlService.setShowNotification(true);
		dlnaControlService.setActivityClass(DLNAControlActivity.class);
		// This activity becomes the service's single status listener; onDestroy clears it only if
		// it still points here.
		dlnaControlService.setDLNAStatusChangedListener(this);
		dlnaContainer.registerDeviceConnectChangedListener(this);

		// The current play is read before the new list is installed, so the comparison below is
		// against what the service was already playing.
		DLNAPlay curPlay = dlnaControlService.getCurDNLAPlay();
		if (dlnaPlayList != null) {
			dlnaControlService.setDLNAPlayList(dlnaPlayList);
		}

		if (-1 != curIndex) {
			// 有初始化需求，判断外部构建的播放数据是否与当前服务运行的数据一致
			DLNAPlay readyToPlay = null;
			// If the list is null or curIndex is out of range, get throws. The exception is
			// printed and readyToPlay stays null, which forces playIndex below.
			try {
				readyToPlay = dlnaPlayList.get(curIndex);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A restart is skipped only when the service is playing and both play paths match
			// ignoring case. For example, reopening the screen on the item that is already playing
			// keeps it running, while any state where isPlaying is false restarts at curIndex.
			if (readyToPlay == null || !dlnaControlService.isPlaying()
					|| curPlay == null
					|| !curPlay.getPlayPath().equalsIgnoreCase(
							readyToPlay.getPlayPath())) {
				// 如果为空、无播放任务、两个播放为不同文件，则重新切换
				dlnaControlService.playIndex(curIndex);
			}
		}

		// Brings the volume icon, progress area, play button and picture in line with the service
		// state before any callback arrives.
		updateVoiceSeekBarUI();
		updateControlProgressVisible();
		updatePlayPauseButtonUI();
		updateContentImage();

		deviceListAdapter = new DLNADeviceListAdapter(this,
				contentDeviceListView);
		contentDeviceListView.setAdapter(deviceListAdapter);

		// With no known devices a scan starts, and it picks a device when it finishes. Otherwise
		// the label is set at once from the existing list.
		if (dlnaContainer.getDevices().isEmpty()) {
			searchDevices();
		} else {
			System.out.print("oncreat--updateDeviceListTxv()--");
			updateDeviceListTxv();
		}

		// Replays the service state into the UI by calling this activity's own callbacks. The last
		// branch passes 1 and 99: |1−99| = 98 > 1, so onStopped shows "stopped" rather than "over"
		// and does not auto-play the next item.
		Device selectedDevice = dlnaContainer.getSelectedDevice();
		DLNAPlay curDLNAPlay = dlnaControlService.getCurDNLAPlay();
		if (selectedDevice != null && curDLNAPlay != null) {
			onPlay(curDLNAPlay);
			onTotalTimeChanged(curDLNAPlay,
					dlnaControlService.getTotalTimeString(),
					dlnaControlService.getTotalTimeInt());
			if (dlnaControlService.isInReady()) {
				onPlayReadyStart(curDLNAPlay);
			} else if (dlnaControlService.isPaused()) {
				onPaused(curDLNAPlay);
			} else if (dlnaControlService.isBuffering()) {
				onBuffering(curDLNAPlay);
			} else if (!dlnaControlService.isPlaying()) {
				onStopped(curDLNAPlay, 1, 99);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set in memory at once, so later resumes of this instance do not show the
		// guide again. It is only persisted when the mask is tapped.
		if (!isGuideDeviceShown) {
			isGuideDeviceShown = true;
			// Posted 100 ms later so the fade-in starts after the resumed layout is on screen.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					setDeviceGuideVisible(true);
				}
			}, 100);
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the listener only if it is still this activity, so another instance that
		// registered later keeps receiving events.
		if (dlnaControlService.getDLNAStatusChangedListener() == this) {
			dlnaControlService.setDLNAStatusChangedListener(null);
		}
		dlnaContainer.unregisterDeviceConnectChangedListener(this);
		super.onDestroy();
	}

	private void initView() {
		rootLayout = findViewById(R.id.rootLayout);
		rootLayout.setOnClickListener(this);

		contentDeviceTxv = (TextView) findViewById(R.id.contentDeviceTxv);
		contentDeviceListView = (ListView) findViewById(R.id.contentDeviceListView);
		contentDeviceListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Tapping the device that is already selected only closes the list. A
						// different device is stored as the container's selection, and the label
						// then shows its name.
						Device selectDevice = (Device) deviceListAdapter
								.getItem(position);
						Device preDevice = dlnaContainer.getSelectedDevice();
						if (preDevice == selectDevice) {
							setDeviceListViewVisible(false);
						} else {
							dlnaContainer.setSelectedDevice(selectDevice);
							System.out.print("ListView--onclick--updateDeviceListTxv()--");
							updateDeviceListTxv();
							setDeviceListViewVisible(false);
						}
					}
				});
		contentImageView = (ImageView) findViewById(R.id.contentImage);
		controlProgressLayout = findViewById(R.id.controlProgressLayout);
		titleTxv = (TextView) findViewById(R.id.titleTxv);
		currentTimeTxv = (TextView) findViewById(R.id.currentTimeTxv);
		totalTimeTxv = (TextView) findViewById(R.id.totalTimeTxv);
		stopPlayBtn = (Button) findViewById(R.id.stopPlayBtn);
		preBtn = (Button) findViewById(R.id.preBtn);
		nextBtn = (Button) findViewById(R.id.nextBtn);
		voiceBtn = (Button) findViewById(R.id.voiceBtn);
		maskLayout = findViewById(R.id.maskLayout);
		guideTipTxv = findViewById(R.id.guideTipTxv);
		playPauseBtn = (Button) findViewById(R.id.playPauseBtn);
		voiceSeekBar = (VerticalSeekBar) findViewById(R.id.voiceSeekBar);
		playSeekBar = (SeekBar) findViewById(R.id.playSeekBar);
		// The seek bar stays disabled until onTotalTimeChanged reports a nonzero total while
		// playing.
		setPlaySeekBarEnable(false);
		playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A seek is sent only on release, with the progress in seconds converted by
				// secondToTime.
				int progress = seekBar.getProgress();
				String targetPosition = DLNAControlServiceImpl
						.secondToTime(progress);
				dlnaControlService.seek(targetPosition);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Stops the service's automatic progress increase while the thumb is held, so
				// ticks do not move it under the finger.
				dlnaControlService.stopAutoIncreasing();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The time label follows every change, including programmatic ones from
				// onSeekChanged and onStopped, and not just user drags.
				setCurrentTime(DLNAControlServiceImpl
						.secondToTime(progress));
				if (fromUser) {
					dlnaControlService.stopAutoIncreasing();
				}
			}
		});
		voiceSeekBar
				.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(VerticalSeekBar seekBar) {
						// Volume is sent only when the drag ends, then the mute or volume icon is
						// refreshed from the new progress.
						dlnaControlService.setVoiceVolume(seekBar
								.getProgress());
						updateVoiceSeekBarUI();
					}

					@Override
					public void onStartTrackingTouch(VerticalSeekBar seekBar) {
						// Stops the service's voice status updates during a drag so incoming
						// volume reports do not reset the thumb.
						dlnaControlService.stopUpdateVoiceStatus();
					}

					@Override
					public void onProgressChanged(VerticalSeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							dlnaControlService.stopUpdateVoiceStatus();
						}
					}
				});

		maskLayout.setOnClickListener(this);
		contentDeviceTxv.setOnClickListener(this);
		stopPlayBtn.setOnClickListener(this);
		preBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		voiceBtn.setOnClickListener(this);
		playPauseBtn.setOnClickListener(this);
	}

	/**
	 * The isDeviceScaning guard keeps repeated taps from starting overlapping scans. The flag
	 * stays true for the 6000 ms window, and updateDeviceListTxv shows the scanning text during
	 * it.
	 */
	private void searchDevices() {
		if (!isDeviceScaning) {
			System.out.println("Activity----searchDevices----");
			dlnaControlService.searchDevice();
			isDeviceScaning = true;
			// When the window ends, auto-select runs only if nothing is selected. With several
			// devices it picks the one whose UDN equals the saved string ignoring case, or opens
			// the list if none matches. With exactly one device it picks that one. Either pick
			// refreshes volume info, updates the label and plays the current item.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					isDeviceScaning = false;
					System.out.print("searchDevices--updateDeviceListTxv()--");
					updateDeviceListTxv();

					if (dlnaContainer.getSelectedDevice() == null
							&& dlnaContainer.getDevices().size() > 1) {
						Device preDevice = null;
						for (Device device : dlnaContainer.getDevices()) {
							if (lastConnectedDLNADevice
									.equalsIgnoreCase(device.getIdentity()
											.getUdn().getIdentifierString())) {
								preDevice = device;
								break;
							}
						}
						if (null != preDevice) {
							dlnaContainer.setSelectedDevice(preDevice);
							dlnaControlService.updateVoiceInfo();
							System.out	.println("searchDevices--多台设备--null != preDevice--updateDeviceListTxv()--");
							updateDeviceListTxv();
							dlnaControlService.playCurrent();
						} else {
							setDeviceListViewVisible(true);
						}
					} else if (dlnaContainer.getSelectedDevice() == null
							&& dlnaContainer.getDevices().size() == 1) {
						dlnaContainer.setSelectedDevice(dlnaContainer.getDevices().get(0));
						dlnaControlService.updateVoiceInfo();
						System.out.println("searchDevices--一台设备--null != preDevice--updateDeviceListTxv()--");
						updateDeviceListTxv();
						dlnaControlService.playCurrent();
					}
				}
			}, 6000);
			System.out.print("Activity----searchDevices----lastupdateDeviceListTxv()--");
			// Because isDeviceScaning is already true, this sets the label to the scanning text
			// right away.
			updateDeviceListTxv();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// A tap on the background closes both pop-ups: the device list and the volume slider.
			case R.id.rootLayout :
				setDeviceListViewVisible(false);
				setVoiceSeekBarVisible(false);
				break;
			case R.id.stopPlayBtn :
				dlnaControlService.stop(false);
				break;
			case R.id.preBtn :
				dlnaControlService.playPrevious();
				break;
			// Three cases: playing pauses, paused resumes, and any other state calls playCurrent.
			// The button icon is refreshed at once only for pause and resume; for playCurrent it
			// changes through the later callbacks.
			case R.id.playPauseBtn :
				if (dlnaControlService.isPlaying()) {
					dlnaControlService.pause();
					updatePlayPauseButtonUI();
				} else if (dlnaControlService.isPaused()) {
					dlnaControlService.resume();
					updatePlayPauseButtonUI();
				} else {
					dlnaControlService.playCurrent();
				}
				break;
			case R.id.nextBtn :
				dlnaControlService.playNext();
				break;
			case R.id.voiceBtn :
				if (isVoiceSeekBarShowing()) {
					setVoiceSeekBarVisible(false);
				} else {
					setVoiceSeekBarVisible(true);
				}
				break;
			case R.id.contentDeviceTxv :
				// The label doubles as a button: with no devices it rescans, otherwise it toggles
				// the device list.
				if (dlnaContainer.getDevices().isEmpty()) {
					// 如果没有设备，则点击后扫描
					searchDevices();
				} else {
					// 如果有设备，则点击后展示设备列表
					if (isDeviceListViewShowing()) {
						setDeviceListViewVisible(false);
					} else {
						setDeviceListViewVisible(true);
					}
				}
				break;
			case R.id.maskLayout :
				// 点击遮罩后，去除
				setDeviceGuideVisible(false);
				// commit writes the flag synchronously, so onCreate of the next instance reads
				// true and the guide is not shown again.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(PREFERENCE_KEY_IS_GUIDE_DEVICE_SHOWN, true);
				editor.commit();
				break;
		}
	}

	/**
	 * Picks the centre picture from the current item's file type. Audio, video, other types and no
	 * item each get a fixed drawable. An image first gets a placeholder, then its thumbnail is
	 * loaded from a remote or local source.
	 */
	private void updateContentImage() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (dlnaControlService.getCurDNLAPlay() != null) {
					FileType fileType = dlnaControlService.getCurDNLAPlay()
							.getFileType();
					switch (fileType) {
						case IMAGE :
							// The placeholder is set first so an old picture does not stay up
							// while the new thumbnail loads or if it never loads.
							contentImageView
									.setImageResource(R.drawable.dlna_control_image_default);
							if (dlnaControlService.hasDLNAPlay()) {
								DLNAPlay curDLNAPlay = dlnaControlService
										.getCurDNLAPlay();
								if (curDLNAPlay.getFileType() == FileType.IMAGE) {
									String filePath = curDLNAPlay
											.getFilePath();
									if (!TextUtils.isEmpty(filePath)) {
										if (curDLNAPlay.isRemoteFile()) {
											// Pending thumbnail loads are stopped before a new
											// request, so earlier requests do not compete with
											// this one.
											AsyncThumbnailLoader.getInstance(
													getApplicationContext())
													.stopLoadingTask();
											// A non-null return is shown at once. A later load
											// arrives through the callback, which is applied only
											// if the service's current play still has this file
											// path, so a late thumbnail for a previous image
											// cannot replace the current one.
											Drawable drawable = AsyncThumbnailLoader
													.getInstance(
															getApplicationContext())
													.loadDrawable(
															filePath,
															new ImageCallback() {

																@Override
																public void imageLoaded(
																		Drawable imageDrawable) {
																	if (imageDrawable != null
																			&& dlnaControlService
																					.getCurDNLAPlay() != null
																			&& curDLNAPlay
																					.getFilePath()
																					.equals(dlnaControlService
																							.getCurDNLAPlay()
																							.getFilePath())) {
																		contentImageView
																				.setImageDrawable(imageDrawable);
																	}
																}
															}, null);
											if (drawable != null
													&& dlnaControlService
															.getCurDNLAPlay() != null
													&& curDLNAPlay
															.getFilePath()
															.equals(dlnaControlService
																	.getCurDNLAPlay()
																	.getFilePath())) {
												contentImageView
														.setImageDrawable(drawable);
											}
										} else {
											// Local files are read through ImageCacheUtil: a
											// cached bitmap is shown directly. Otherwise
											// loadBitmap is used, with the same current-path check
											// on its callback.
											ImageCacheUtil imageCacheUtil = ImageCacheUtil
													.getInstance();
											if (imageCacheUtil
													.hasBitmapInCache(filePath)) {
												Bitmap bitmap = imageCacheUtil
														.loadBitmapFromCache(filePath);
												contentImageView
														.setImageBitmap(bitmap);
											} else {
												Bitmap bitmap = imageCacheUtil
														.loadBitmap(
																filePath,
																new com.priviren.xcloud.util.ImageCacheUtil.ImageCallback() {

																	@Override
																	public void imageLoaded(
																			Bitmap bitmap) {
																		if (dlnaControlService
																				.getCurDNLAPlay() != null
																				&& curDLNAPlay
																						.getFilePath()
																						.equals(dlnaControlService
																								.getCurDNLAPlay()
																								.getFilePath())) {
																			contentImageView
																					.setImageBitmap(bitmap);
																		}
																	}
																});
												if (bitmap != null) {
													contentImageView
															.setImageBitmap(bitmap);
												}
											}
										}
									}
								}
							}
							break;
						case AUDIO :
							contentImageView
									.setImageResource(R.drawable.dlna_control_audio_default);
							break;
						case VIDEO :
							contentImageView
									.setImageResource(R.drawable.dlna_control_video_default);
							break;
						default :
							contentImageView
									.setImageResource(R.drawable.dlna_control_video_default);
							break;
					}
				} else {
					// With no current play the video placeholder is shown, the same as the default
					// branch.
					contentImageView
							.setImageResource(R.drawable.dlna_control_video_default);
				}
			}
		});
	}

	/**
	 * Sets the device label by priority: scanning text, then the selected device's friendly name,
	 * then the no-device text when the list is empty. Any non-empty list with no selection, even a
	 * single device, gets the multiple-devices text.
	 */
	private void updateDeviceListTxv() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isDeviceScaning) {
					contentDeviceTxv.setText(R.string.dlna_device_scaning);
					System.out.println("--正在扫描DLNA设备--");
				} else {
					Device selectedDevice = dlnaContainer
							.getSelectedDevice();
					if (selectedDevice != null) {
						contentDeviceTxv.setText(selectedDevice.getDetails()
								.getFriendlyName());
						System.out.println("--"
								+ selectedDevice.getDetails()
										.getFriendlyName());
					} else {
						if (dlnaContainer.getDevices().isEmpty()) {
							contentDeviceTxv
									.setText(R.string.dlna_device_no_device);
							System.out.println("--未发现DLNA设备");
						} else {
							contentDeviceTxv
									.setText(R.string.dlna_device_mult_device);
						}
					}
				}
			}
		});
	}

	/**
	 * Reads the tip's visibility, which setDeviceGuideVisible compares against the requested state
	 * before doing anything.
	 */
	private boolean isDeviceGuideShowing() {
		return guideTipTxv.getVisibility() == View.VISIBLE;
	}

	/**
	 * Does nothing when the guide is already in the requested state. Running fades are cancelled
	 * before new ones start. Showing sets VISIBLE immediately. Hiding sets GONE only in
	 * onAnimationEnd, so the 500 ms fade-out stays visible and the visibility check still reports
	 * VISIBLE until it ends.
	 */
	private void setDeviceGuideVisible(final boolean isShow) {
		if (isDeviceGuideShowing() != isShow) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Animation anim = maskLayout.getAnimation();
					Animation anim1 = guideTipTxv.getAnimation();
					if (anim != null) {
						anim.cancel();
					}
					if (anim1 != null) {
						anim1.cancel();
					}
					int duration = 500;
					if (isShow) {
						Animation animation = new AlphaAnimation(0, 1);
						animation.setDuration(duration);
						maskLayout.startAnimation(animation);
						maskLayout.setVisibility(View.VISIBLE);

						Animation animation1 = new AlphaAnimation(0, 1);
						animation1.setDuration(duration);
						guideTipTxv.startAnimation(animation1);
						guideTipTxv.setVisibility(View.VISIBLE);
					} else {
						Animation animation = new AlphaAnimation(1, 0);
						animation.setDuration(duration);
						maskLayout.startAnimation(animation);
						animation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(
									Animation animation) {
							}

							@Override
							public void onAnimationRepeat(
									Animation animation) {
							}

							@Override
							public void onAnimationEnd(
									Animation animation) {
								maskLayout.setVisibility(View.GONE);
							}
						});

						Animation animation1 = new AlphaAnimation(1, 0);
						animation1.setDuration(duration);
						guideTipTxv.startAnimation(animation1);
						animation1.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(
									Animation animation) {
							}

							@Override
							public void onAnimationRepeat(
									Animation animation) {
							}

							@Override
							public void onAnimationEnd(
									Animation animation) {
								guideTipTxv.setVisibility(View.GONE);
							}
						});
					}
				}
			});
		}
	}

	private boolean isDeviceListViewShowing() {
		return contentDeviceListView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Same pattern as the guide, with a 100 ms vertical scale pivoted at the top edge (pivotY 0),
	 * so the list unrolls downward from the label and rolls back up before becoming GONE.
	 */
	private void setDeviceListViewVisible(final boolean isShow) {
		if (isDeviceListViewShowing() != isShow) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Animation anim = contentDeviceListView.getAnimation();
					if (anim != null) {
						anim.cancel();
					}
					if (isShow) {
						Animation animation = new ScaleAnimation(1, 1, 0, 1,
								Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
						animation.setDuration(100);
						contentDeviceListView.startAnimation(animation);
						contentDeviceListView.setVisibility(View.VISIBLE);
					} else {
						Animation animation = new ScaleAnimation(1, 1, 1, 0,
								Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
						animation.setDuration(100);
						contentDeviceListView.startAnimation(animation);
						animation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(
									Animation animation) {
							}

							@Override
							public void onAnimationRepeat(
									Animation animation) {
							}

							@Override
							public void onAnimationEnd(
									Animation animation) {
								contentDeviceListView.setVisibility(View.GONE);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * The button is disabled when the service has no play or no device is selected. Otherwise it
	 * shows the pause image while playing and the play image in every other state.
	 */
	private void updatePlayPauseButtonUI() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!dlnaControlService.hasDLNAPlay()
						|| dlnaContainer.getSelectedDevice() == null) {
					// 如果播放列表为空或者尚未连接设备，则均禁用播放按钮
					playPauseBtn
							.setBackgroundResource(R.drawable.dlna_play_btn_selector);
					playPauseBtn.setEnabled(false);
				} else {
					if (dlnaControlService.isPlaying()) {
						playPauseBtn
								.setBackgroundResource(R.drawable.dlna_pause_btn_selector);
						playPauseBtn.setEnabled(true);
					} else {
						playPauseBtn
								.setBackgroundResource(R.drawable.dlna_play_btn_selector);
						playPauseBtn.setEnabled(true);
					}
				}
			}
		});
	}

	/**
	 * The icon follows the slider, not the device: progress 0, including the forced 0 from a mute
	 * report, shows the mute image.
	 */
	private void updateVoiceSeekBarUI() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int progress = voiceSeekBar.getProgress();
				if (progress == 0) {
					voiceBtn.setBackgroundResource(R.drawable.dlna_volume_mute_btn_selector);
				} else {
					voiceBtn.setBackgroundResource(R.drawable.dlna_volume_btn_selector);
				}
			}
		});
	}

	private void setPlaySeekBarEnable(final boolean enable) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				playSeekBar.setEnabled(enable);
			}
		});
	}

	private boolean isVoiceSeekBarShowing() {
		return voiceSeekBar.getVisibility() == View.VISIBLE;
	}

	/**
	 * Scaled with pivotY 1, so the slider grows up from its bottom edge toward the top and shrinks
	 * back down.
	 */
	private void setVoiceSeekBarVisible(final boolean isShow) {
		if (isVoiceSeekBarShowing() != isShow) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Animation anim = voiceSeekBar.getAnimation();
					if (anim != null) {
						anim.cancel();
					}
					if (isShow) {
						Animation animation = new ScaleAnimation(1, 1, 0, 1,
								Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
						animation.setDuration(100);
						voiceSeekBar.startAnimation(animation);
						voiceSeekBar.setVisibility(View.VISIBLE);
					} else {
						Animation animation = new ScaleAnimation(1, 1, 1, 0,
								Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
						animation.setDuration(100);
						voiceSeekBar.startAnimation(animation);
						animation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(
									Animation animation) {
							}

							@Override
							public void onAnimationRepeat(
									Animation animation) {
							}

							@Override
							public void onAnimationEnd(
									Animation animation) {
								voiceSeekBar.setVisibility(View.GONE);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Only audio and video items have a timeline, so images and other types hide the progress area
	 * as an empty play list does.
	 */
	private void updateControlProgressVisible() {
		if (!dlnaControlService.hasDLNAPlay()) {
			// 当前播放项为空，则隐藏
			setControlProgressVisible(false);
		} else if (dlnaControlService.getCurDNLAPlay().getFileType() != FileType.AUDIO
				&& dlnaControlService.getCurDNLAPlay().getFileType() != FileType.VIDEO) {
			// 当前播放项不为视频、音频，则隐藏
			setControlProgressVisible(false);
		} else {
			// 可播放项在播放列表中，视频或音频，则显示
			setControlProgressVisible(true);
		}
	}

	private void setControlProgressVisible(final boolean visible) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// INVISIBLE rather than GONE keeps the area's space in the layout, so the other
				// views do not shift when it hides.
				controlProgressLayout.setVisibility(visible
						? View.VISIBLE
						: View.INVISIBLE);
			}
		});
	}

	private void setPlayTitle(final String title) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				titleTxv.setText(title);
			}
		});
	}

	private void setCurrentTime(final String time) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				currentTimeTxv.setText(time);
			}
		});
	}

	private void setTotalTime(final String time) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				totalTimeTxv.setText(time);
			}
		});
	}

	/**
	 * Each status callback below first checks that the event's play object is the same instance
	 * the service currently holds, using reference equality, so events for an item that has since
	 * been replaced are ignored.
	 */
	@Override
	public void onPlay(final DLNAPlay curDLNAPlay) {
		if (curDLNAPlay != null
				&& curDLNAPlay == dlnaControlService.getCurDNLAPlay()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setPlayTitle(getString(R.string.dlna_play_title_playing,
							curDLNAPlay.getFileName()));
					setCurrentTime(dlnaControlService.getCurTimeString());
					setTotalTime(dlnaControlService.getTotalTimeString());
					// A new item starts at 0 with the seek bar disabled; onTotalTimeChanged
					// enables it once a nonzero total arrives while playing.
					playSeekBar.setProgress(0);
					setPlaySeekBarEnable(false);
					updateControlProgressVisible();
					updatePlayPauseButtonUI();
				}
			});
		}
	}

	@Override
	public void onPaused(final DLNAPlay curDLNAPlay) {
		if (curDLNAPlay != null
				&& curDLNAPlay == dlnaControlService.getCurDNLAPlay()) {
			XLog.d("dlna:onPaused:"
					+ curDLNAPlay.getFileName());
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setPlayTitle(getString(R.string.dlna_play_title_paused,
							curDLNAPlay.getFileName()));
					updatePlayPauseButtonUI();
				}
			});
		}
	}

	@Override
	public void onResumed(final DLNAPlay curDLNAPlay, String curTimeString,
			int curTimeInt) {
		if (curDLNAPlay != null
				&& curDLNAPlay == dlnaControlService.getCurDNLAPlay()) {
			XLog.d("dlna:onResumed:"
					+ curDLNAPlay.getFileName() + ",curTimeString:"
					+ curTimeString + ",curTimeInt:" + curTimeInt);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setPlayTitle(getString(R.string.dlna_play_title_playing,
							curDLNAPlay.getFileName()));
					updatePlayPauseButtonUI();
				}
			});
		}
	}

	@Override
	public void onBuffering(final DLNAPlay curDLNAPlay) {
		if (curDLNAPlay != null
				&& curDLNAPlay == dlnaControlService.getCurDNLAPlay()) {
			XLog.d("dlna:onBuffering:"
					+ curDLNAPlay.getFileName());
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setPlayTitle(getString(R.string.dlna_play_title_buffering,
							curDLNAPlay.getFileName()));
					updatePlayPauseButtonUI();
				}
			});
		}
	}

	/**
	 * Audio and video count as finished only when the total is nonzero and |played−total| ≤ 1. For
	 * example, 119 of 120 is over, while 0 of 0 is only stopped. Other types need just the
	 * difference check, so 0 of 0 counts as over. A finished audio or video item triggers playNext
	 * after 500 ms.
	 */
	@Override
	public void onStopped(final DLNAPlay curDLNAPlay,
			final int stoppedPlayTime, final int stoppedTotalTime) {
		if (curDLNAPlay != null
				&& curDLNAPlay == dlnaControlService.getCurDNLAPlay()) {
			XLog.d("dlna:onStopped:"
					+ curDLNAPlay.getFileName() + ",stoppedPlayTime:"
					+ stoppedPlayTime + ",stoppedTotalTime:" + stoppedTotalTime);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					FileType fileType = curDLNAPlay.getFileType();
					boolean isOver = false;
					if (fileType == FileType.AUDIO
							|| fileType == FileType.VIDEO) {
						if (stoppedTotalTime != 0
								&& Math.abs(stoppedPlayTime
										- stoppedTotalTime) <= 1) {
							// 播放完成的条件为：总时长不为0 && 播放时长与总时长相差小于1s
							isOver = true;
						}
					} else {
						if (Math.abs(stoppedPlayTime
								- stoppedTotalTime) <= 1) {
							isOver = true;
						}
					}

					boolean isAutoPlayNext = false;
					if (isOver) {
						setPlayTitle(getString(R.string.dlna_play_title_over,
								curDLNAPlay.getFileName()));
						isAutoPlayNext = true;
					} else {
						setPlayTitle(getString(R.string.dlna_play_title_stopped,
								curDLNAPlay.getFileName()));
					}

					if (isAutoPlayNext
							&& (fileType == FileType.AUDIO
							|| fileType == FileType.VIDEO)) {
						// 仅音频和视频可自动播放，且当回调为播放完成时，自动下一个
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								dlnaControlService.playNext();
							}
						}, 500);
					}

					updateControlProgressVisible();
					updatePlayPauseButtonUI();

					// Posted as a separate UI task, so it runs after the title, progress-area and
					// button updates queued above.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setCurrentTime(dlnaControlService
									.getCurTimeString());
							setTotalTime(dlnaControlService
									.getTotalTimeString());
							playSeekBar.setProgress(stoppedPlayTime);
							playSeekBar.setMax(stoppedTotalTime);
							setPlaySeekBarEnable(false);
						}
					});
				}
			});

		}
	}

	/**
	 * Moves the thumb to the reported second. The resulting onProgressChanged has fromUser false,
	 * so the time label updates without stopping auto-increase.
	 */
	@Override
	public void onSeekChanged(DLNAPlay curDLNAPlay,
			final String curTimeString, final int curTimeInt) {
		if (curDLNAPlay != null
				&& curDLNAPlay == dlnaControlService.getCurDNLAPlay()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					playSeekBar.setProgress(curTimeInt);
				}
			});
		}
	}

	/**
	 * The max is always updated. Seeking is enabled only when the total is nonzero and the service
	 * is playing; a zero total or any other state keeps the bar disabled.
	 */
	@Override
	public void onTotalTimeChanged(DLNAPlay curDLNAPlay,
			final String totalTimeString, final int totalTimeInt) {
		if (curDLNAPlay != null
				&& curDLNAPlay == dlnaControlService.getCurDNLAPlay()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					playSeekBar.setMax(totalTimeInt);
					setTotalTime(totalTimeString);
					if (totalTimeInt == 0) {
						setPlaySeekBarEnable(false);
					} else if (dlnaControlService.isPlaying()) {
						setPlaySeekBarEnable(true);
					} else {
						setPlaySeekBarEnable(false);
					}
				}
			});
		}
	}

	/**
	 * Unlike the other callbacks, this one has no current-play check, so any volume report updates
	 * the slider. A mute report shows 0 whatever curVolume is.
	 */
	@Override
	public void onVoiceChanged(DLNAPlay curDLNAPlay, final boolean isMute,
			final int curVolume, final int maxVolume) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				voiceSeekBar.setMax(maxVolume);
				voiceSeekBar.setProgress(curVolume);
				if (isMute) {
					voiceSeekBar.setProgress(0);
				}
				updateVoiceSeekBarUI();
			}
		});
	}

	/**
	 * A new item is being prepared, so the centre picture is refreshed here as well as the title.
	 */
	@Override
	public void onPlayReadyStart(final DLNAPlay curDLNAPlay) {
		if (curDLNAPlay != null
				&& curDLNAPlay == dlnaControlService.getCurDNLAPlay()) {
			XLog.d("dlna:onPlayReadyStart:"
					+ curDLNAPlay.getFileName());
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setPlayTitle(getString(R.string.dlna_play_title_ready,
							curDLNAPlay.getFileName()));
					updateContentImage();
				}
			});
		}
	}

	/**
	 * Only a failed preparation changes the UI, showing the failed title and re-evaluating the
	 * play button; success does nothing here.
	 */
	@Override
	public void onPlayReadyEnd(final DLNAPlay curDLNAPlay, final boolean isSuccess) {
		if (curDLNAPlay != null
				&& curDLNAPlay == dlnaControlService.getCurDNLAPlay()) {
			XLog.d("dlna:onPlayReadyEnd:"
					+ curDLNAPlay.getFileName() + ",isSuccess:" + isSuccess);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!isSuccess) {
						setPlayTitle(getString(R.string.dlna_play_title_failed,
								curDLNAPlay.getFileName()));
						updatePlayPauseButtonUI();
					}
				}
			});
		}
	}

	@Override
	public void onStopStart(final DLNAPlay curDLNAPlay) {
		if (curDLNAPlay != null
				&& curDLNAPlay == dlnaControlService.getCurDNLAPlay()) {
			XLog.d("dlna:onStopStart:"
					+ curDLNAPlay.getFileName());
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setPlayTitle(getString(R.string.dlna_play_title_stopping,
							curDLNAPlay.getFileName()));
				}
			});
		}
	}

	/**
	 * Only logged; stop results reach the UI through onStopped.
	 */
	@Override
	public void onStopEnd(DLNAPlay curDLNAPlay, boolean isSuccess) {
		if (curDLNAPlay != null
				&& curDLNAPlay == dlnaControlService.getCurDNLAPlay()) {
			XLog.d("dlna:onStopEnd:"
					+ curDLNAPlay.getFileName() + ",isSuccess:" + isSuccess);
		}
	}

	@Override
	public void onPauseStart(final DLNAPlay curDLNAPlay) {
		if (curDLNAPlay != null
				&& curDLNAPlay == dlnaControlService.getCurDNLAPlay()) {
			XLog.d("dlna:onPauseStart:"
					+ curDLNAPlay.getFileName());
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setPlayTitle(getString(R.string.dlna_play_title_pausing,
							curDLNAPlay.getFileName()));
				}
			});
		}
	}

	@Override
	public void onPauseEnd(DLNAPlay curDLNAPlay, boolean isSuccess) {
		if (curDLNAPlay != null
				&& curDLNAPlay == dlnaControlService.getCurDNLAPlay()) {
			XLog.d("dlna:onPauseEnd:"
					+ curDLNAPlay.getFileName() + ",isSuccess:" + isSuccess);
		}
	}

	@Override
	public void onSeekStart(DLNAPlay curDLNAPlay) {
		if (curDLNAPlay != null
				&& curDLNAPlay == dlnaControlService.getCurDNLAPlay()) {
			XLog.d("dlna:onSeekStart:"
					+ curDLNAPlay.getFileName());
		}
	}

	/**
	 * A failed seek puts the thumb back at the service's current time, undoing the position the
	 * user dragged to.
	 */
	@Override
	public void onSeekEnd(DLNAPlay curDLNAPlay, boolean isSuccess) {
		if (curDLNAPlay != null
				&& curDLNAPlay == dlnaControlService.getCurDNLAPlay()) {
			XLog.d("dlna:onSeekEnd:"
					+ curDLNAPlay.getFileName() + ",isSuccess:" + isSuccess);
			if (!isSuccess) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						playSeekBar.setProgress(dlnaControlService
								.getCurTimeInt());
					}
				});
			}
		}
	}

	@Override
	public void onResumeStart(DLNAPlay curDLNAPlay) {
		if (curDLNAPlay != null
				&& curDLNAPlay == dlnaControlService.getCurDNLAPlay()) {
			XLog.d("dlna:onResumeStart:"
					+ curDLNAPlay.getFileName());
		}
	}

	@Override
	public void onResumeEnd(DLNAPlay curDLNAPlay, boolean isSuccess) {
		if (curDLNAPlay != null
				&& curDLNAPlay == dlnaControlService.getCurDNLAPlay()) {
			XLog.d("dlna:onResumeEnd:"
					+ curDLNAPlay.getFileName() + ",isSuccess:" + isSuccess);
		}
	}

	/**
	 * Has no effect.
	 */
	@Override
	public void onSetVolumeStart(DLNAPlay curDLNAPlay) {
		if (curDLNAPlay != null
				&& curDLNAPlay != dlnaControlService.getCurDNLAPlay()) {
		}
	}

	@Override
	public void onSetVolumeEnd(DLNAPlay curDLNAPlay, boolean isSuccess,
			int volume) {
		if (curDLNAPlay != null
				&& curDLNAPlay == dlnaControlService.getCurDNLAPlay()) {
			XLog.d("dlna:onSetVolumeEnd:"
					+ curDLNAPlay.getFileName() + ",isSuccess:" + isSuccess);
		}
	}

	/**
	 * Backs the device drop-down. dataList holds what the container's getDevices returned when the
	 * adapter was built; findDevice reads it again.
	 */
	class DLNADeviceListAdapter extends BaseAdapter {
		private Context context;
		private ListView listView;
		private LayoutInflater layoutInflater;
		private List<Device> dataList;

		public DLNADeviceListAdapter(Context context, ListView listView) {
			this.context = context;
			this.listView = listView;
			layoutInflater = LayoutInflater.from(context);
			dataList = dlnaContainer.getDevices();
			// Installs the container's single device-change listener. On the UI thread it skips
			// auto-selection while a scan window is open, since searchDevices' timer handles that
			// case. Otherwise it applies the same selection rules as searchDevices, then refreshes
			// the list rows and the label.
			DLNAContainer.getInstance().setDeviceChangeListener(
					new DLNAContainer.DeviceChangeListener() {

						@Override
						public void onDeviceChange(final Device device) {
							runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The container keeps this listener after the screen is
										// closed; a closed screen selects and plays nothing.
										if (isFinishing()) {
											return;
										}
										if(!isDeviceScaning){
										if (dlnaContainer.getSelectedDevice() == null
												&& dlnaContainer.getDevices()
														.size() > 1) {
											Device preDevice = null;
											for (Device device : dlnaContainer
													.getDevices()) {
												if (lastConnectedDLNADevice
														.equalsIgnoreCase(device
																.getIdentity()
																.getUdn()
																.getIdentifierString())) {
													preDevice = device;
													break;
												}
											}
											if (preDevice != null) {
												dlnaContainer
														.setSelectedDevice(preDevice);
												dlnaControlService
														.updateVoiceInfo();
												System.out.println("DLNADeviceListAdapter--多台设备--setDeviceChangeListener--updateDeviceListTxv()--");
												updateDeviceListTxv();
												dlnaControlService
														.playCurrent();
											} else {
												setDeviceListViewVisible(true);
											}
										} else if (dlnaContainer
												.getSelectedDevice() == null
												&& dlnaContainer.getDevices()
														.size() == 1) {
											dlnaContainer
													.setSelectedDevice(dlnaContainer
															.getDevices()
															.get(0));
											dlnaControlService
													.updateVoiceInfo();
											System.out.println("DLNADeviceListAdapter--一台设备--setDeviceChangeListener--updateDeviceListTxv()--");
											updateDeviceListTxv();
											dlnaControlService.playCurrent();
										}}
										notifyDataSetChanged();
										System.out.println("DLNADeviceListAdapter--多台设备--setDeviceChangeListener--updateDeviceListTxv()--");
										updateDeviceListTxv();
								}
							});
						}
					});
		}

		/**
		 * Reloads dataList from the container; the caller must then call notifyDataSetChanged for
		 * the rows to change.
		 */
		public void findDevice() {
			dataList = DLNAContainer.getInstance().getDevices();
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the ListView shows no rows.
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList == null ? 0 : dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are reused through a ViewHolder kept in the view tag. The name is set only for
		 * positions within 0 to getCount()−1 and for non-null devices, so a reused row outside
		 * that range keeps its previous text.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = layoutInflater
						.inflate(R.layout.dlna_device_list_view_item_layout,
								null);
				viewHolder = new ViewHolder();
				viewHolder.deviceName = (TextView) convertView
						.findViewById(R.id.dlnaDeviceName);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (position >= 0
					&& position <= getCount() - 1) {
				Device device = (Device) getItem(position);
				if (device != null) {
					String name = device.getDetails().getFriendlyName();
					viewHolder.deviceName.setText(name);
				}
			}

			return convertView;
		}

		private final class ViewHolder {
			TextView deviceName;
		}
	}

	/**
	 * Has no effect.
	 */
	@Override
	public void onDeviceConnecteChangeBefore(Device preConnectedDevice,
			Device curConnnectedDevice) {
	}

	/**
	 * Refreshes volume info and the label on every change. When a device is now connected, the
	 * current item is played on it and its UDN is saved with commit, so later scans and device
	 * changes can auto-select it. A null device, meaning nothing is connected, only triggers the
	 * refreshes.
	 */
	@Override
	public void onDeviceConnecteChanged(Device preConnectedDevice,
			Device curConnnectedDevice) {
		dlnaControlService.updateVoiceInfo();
		System.out.print("Activity---DeviceConnecteChanged--onDeviceConnecteChanged---");
		updateDeviceListTxv();
		if (curConnnectedDevice != null) {
			dlnaControlService.playCurrent();
			lastConnectedDLNADevice = curConnnectedDevice.getIdentity()
					.getUdn().getIdentifierString();
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(PREFERENCE_KEY_LAST_CONNECTED_DLNA_DEVICE,
					lastConnectedDLNADevice);
			editor.commit();
		}
	}
}
