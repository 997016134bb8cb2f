/*
 * Shuts down, sleeps or hibernates the currently connected device, and lists offline PCs that can
 * be woken from the phone. onCreate binds the views, opens two SQLite helpers (closed in
 * onDestroy), sets the tip and button state, and loads the device list on a worker thread.
 * Shutdown and wakeup each start a worker thread that sends the command and then polls
 * connectServer, checking whether the target device's key is absent from or present in the online
 * list. Each thread posts its outcome back to the UI thread. isShutDowning blocks leaving the
 * screen while a shutdown runs, and isShutdownSuccess with userChioceShutdownType picks the tip
 * text once the connection drops.
 */
package com.priviren.xcloud.widget.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.database.DeviceConnectedWithUserSqliteHelper;
import com.priviren.xcloud.database.DeviceSqliteHelper;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.domain.dtconnection.ConnectServerResponse;
import com.priviren.xcloud.interfaces.OnItemViewClickListener;
import com.priviren.xcloud.services.impl.DeviceServiceImpl;
import com.priviren.xcloud.type.ShutdownType;
import com.priviren.xcloud.widget.adapter.DeviceOnOffListViewAdapter;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备远程关机
 */
public class DeviceOnOffActivity extends BaseXCloudActivity implements
		View.OnClickListener, OnItemViewClickListener {

	private TextView deviceOnOffTipTxv;// 提示

	private ImageButton deviceOnOffShutdownImgBtn;// 关机按钮

	private ImageButton deviceOnOffRefreshImgBtn;// 刷新按钮

	private ListView deviceOnOffListView;// Listview
	private DeviceOnOffListViewAdapter deviceOnOffListViewAdapter;

	private View deviceOnOffShutdownTypeLayout;// 关机方式Item

	private View deviceOnOffShutdowningLayout;// 关机中提示View

	private Button deviceOnOffShutdownTypeClose;// 关机

	private Button deviceOnOffShutdownTypeSleep;// 睡眠

	private Button deviceOnOffShutdownTypeDormancy;// 休眠

	private ImageView deviceOnOffShutdowningImg;// 关机中

	private TextView deviceOnOffDescTitleTxv;// 说明

	private TextView noWapkeupDeviceTxv;// 没有可唤醍的设备

	private DeviceSqliteHelper deviceSqliteHelper;
	private DeviceConnectedWithUserSqliteHelper deviceConnectedWithUserSqliteHelper;
	private DeviceServiceImpl deviceService = DeviceServiceImpl
			.getInstance();

	private Animation refreshUserDeviceListAnim;
	private Thread refreshUserDeviceListThread;

	/**
	 * Read after a shutdown to choose the failure toast, and the success tip once disconnected; it
	 * is only updated when a type button starts a shutdown.
	 */
	private ShutdownType userChioceShutdownType = ShutdownType.SHUTDOWN_TYPE_CLOSE; // 用户选择的关机方式
	/**
	 * Set only in the shutdown success path; refreshShutdownUIOnUI reads it in the not-connected
	 * branch.
	 */
	private boolean isShutdownSuccess = false; // 关机是否成功
	/**
	 * Read by finish and onBackPressed on the UI thread, so the screen cannot be left until the
	 * shutdown result has been posted back.
	 */
	private volatile boolean isShutDowning = false;// 是否正在关机过程中

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order here: layout first, then base setup, then initViews, which also sets the text of
		// topTitleTxv inherited from the base class.
		setContentView(R.layout.device_on_off_activity);
		super.onCreate(savedInstanceState);
		initViews();
		deviceSqliteHelper = new DeviceSqliteHelper(this);
		deviceConnectedWithUserSqliteHelper = new DeviceConnectedWithUserSqliteHelper(
				this);
		// Both refresh calls post their view work to the UI thread, and the list loads on a worker
		// thread, so onCreate returns without waiting for the device lookup.
		refreshShutdownUIOnUI();
		refreshUserDeviceListAndUI();
	}

	private void initViews() {
		deviceOnOffTipTxv = (TextView) findViewById(R.id.deviceOnOffTipTxv);
		deviceOnOffShutdownImgBtn = (ImageButton) findViewById(R.id.deviceOnOffShutdownImgBtn);
		deviceOnOffShutdownImgBtn.setOnClickListener(this);
		deviceOnOffRefreshImgBtn = (ImageButton) findViewById(R.id.deviceOnOffRefreshImgBtn);
		deviceOnOffRefreshImgBtn.setOnClickListener(this);
		deviceOnOffListView = (ListView) findViewById(R.id.deviceOnOffListView);
		deviceOnOffListViewAdapter = new DeviceOnOffListViewAdapter(this,
				deviceOnOffListView);
		deviceOnOffListViewAdapter.setOnItemViewClickListener(this);
		deviceOnOffListView.setAdapter(deviceOnOffListViewAdapter);
		deviceOnOffShutdownTypeLayout = findViewById(R.id.deviceOnOffShutdownTypeLayout);
		deviceOnOffShutdowningLayout = findViewById(R.id.deviceOnOffShutdowningLayout);
		deviceOnOffShutdownTypeClose = (Button) findViewById(R.id.deviceOnOffShutdownTypeClose);
		deviceOnOffShutdownTypeClose.setOnClickListener(this);
		deviceOnOffShutdownTypeSleep = (Button) findViewById(R.id.deviceOnOffShutdownTypeSleep);
		deviceOnOffShutdownTypeSleep.setOnClickListener(this);
		deviceOnOffShutdownTypeDormancy = (Button) findViewById(R.id.deviceOnOffShutdownTypeDormancy);
		deviceOnOffShutdownTypeDormancy.setOnClickListener(this);
		deviceOnOffShutdowningImg = (ImageView) findViewById(R.id.deviceOnOffShutdowningImg);
		deviceOnOffDescTitleTxv = (TextView) findViewById(R.id.deviceOnOffDescTitleTxv);
		deviceOnOffDescTitleTxv.setOnClickListener(this);
		noWapkeupDeviceTxv = (TextView) findViewById(R.id.noWapkeupDeviceTxv);

		// Stays hidden until the first list load decides whether any device qualifies.
		noWapkeupDeviceTxv.setVisibility(View.GONE);

		topTitleTxv.setText(R.string.device_on_off_title_label);
	}

	@Override
	protected void onDestroy() {
		// Closes the helpers opened in onCreate before the base teardown.
		deviceSqliteHelper.close();
		deviceConnectedWithUserSqliteHelper.close();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The shutdown button only reveals the type chooser; nothing is sent until a type is
		// picked.
		case R.id.deviceOnOffShutdownImgBtn:
			showShutdownType();
			break;
		case R.id.deviceOnOffRefreshImgBtn:
			refreshUserDeviceListAndUI();
			break;
		case R.id.deviceOnOffShutdownTypeClose:
			// The chooser always closes, but when not connected or not logged in no command is
			// sent and the choice is not recorded.
			hideShutdownType();
			if (global.isConnected() && global.isLogin()) {
				userChioceShutdownType = ShutdownType.SHUTDOWN_TYPE_CLOSE;
				shutdownDeviceAndRefreshUI(ShutdownType.SHUTDOWN_TYPE_CLOSE,
						global.getCurConnectedDevice(), global.getUser());
			}
			break;
		case R.id.deviceOnOffShutdownTypeSleep:
			hideShutdownType();
			if (global.isConnected() && global.isLogin()) {
				userChioceShutdownType = ShutdownType.SHUTDOWN_TYPE_SLEEP;
				shutdownDeviceAndRefreshUI(ShutdownType.SHUTDOWN_TYPE_SLEEP,
						global.getCurConnectedDevice(), global.getUser());
			}
			break;
		case R.id.deviceOnOffShutdownTypeDormancy:
			hideShutdownType();
			if (global.isConnected() && global.isLogin()) {
				userChioceShutdownType = ShutdownType.SHUTDOWN_TYPE_DORMANCY;
				shutdownDeviceAndRefreshUI(ShutdownType.SHUTDOWN_TYPE_DORMANCY,
						global.getCurConnectedDevice(), global.getUser());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void finish() {
		// While a shutdown is running the call is dropped, not deferred; it has to be made again
		// after the result arrives.
		if (!isShutDowning) {
			super.finish();
		}
	}

	@Override
	public void onBackPressed() {
		// During shutdown back does nothing; otherwise the first press closes an open chooser
		// instead of leaving.
		if (!isShutDowning) {
			if (isShowingShutdownType()) {
				hideShutdownType();
			} else {
				super.onBackPressed();
			}
		}
	}

	private void showShutdownType() {
		if (!isShowingShutdownType()) {
			// The slide-in starts before the layout becomes visible; hideShutdownType does the
			// reverse, hiding first and then running the slide-out.
			deviceOnOffShutdownTypeLayout.startAnimation(AnimationUtils
					.loadAnimation(getApplicationContext(),
							R.anim.public_slide_in_right_anim));
			deviceOnOffShutdownTypeLayout.setVisibility(View.VISIBLE);
		}
	}

	private boolean isShowingShutdownType() {
		return deviceOnOffShutdownTypeLayout.getVisibility() == View.VISIBLE;
	}

	private void hideShutdownType() {
		if (isShowingShutdownType()) {
			deviceOnOffShutdownTypeLayout.setVisibility(View.GONE);
			deviceOnOffShutdownTypeLayout.startAnimation(AnimationUtils
					.loadAnimation(getApplicationContext(),
							R.anim.public_slide_out_left_anim));
		}
	}

	private void showShutdowning() {
		if (!isShowingShutdowning()) {
			deviceOnOffShutdowningLayout.startAnimation(AnimationUtils
					.loadAnimation(getApplicationContext(),
							R.anim.public_fade_in_anim));
			((AnimationDrawable)deviceOnOffShutdowningImg.getDrawable()).start();
			deviceOnOffShutdowningLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean isShowingShutdowning() {
		return deviceOnOffShutdowningLayout.getVisibility() == View.VISIBLE;
	}

	private void hideShutdowning() {
		if (isShowingShutdowning()) {
			deviceOnOffShutdowningLayout.startAnimation(AnimationUtils
					.loadAnimation(getApplicationContext(), R.anim.public_fade_out_anim));
			((AnimationDrawable)deviceOnOffShutdowningImg.getDrawable()).stop();
			// Clearing and reloading the drawable gives the next showShutdowning a newly loaded
			// animation instead of the stopped one.
			deviceOnOffShutdowningImg.setImageDrawable(null);
			deviceOnOffShutdowningImg.setImageResource(R.drawable.device_on_off_shutdowning_anim);
			// INVISIBLE rather than GONE; isShowingShutdowning tests only VISIBLE, so either
			// hidden state counts as not showing.
			deviceOnOffShutdowningLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Synchronized with the isAlive check, so a refresh requested while one is still loading is
	 * ignored and no second thread starts.
	 */
	private synchronized void refreshUserDeviceListAndUI() {
		if (refreshUserDeviceListThread == null
				|| !refreshUserDeviceListThread.isAlive()) {
			// The rotate animation is loaded once, reused on every refresh, and reset when a load
			// finishes.
			if (refreshUserDeviceListAnim == null) {
				refreshUserDeviceListAnim = AnimationUtils.loadAnimation(this,
						R.anim.public_refresh_rotate_anim);
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					deviceOnOffRefreshImgBtn
							.startAnimation(refreshUserDeviceListAnim);
				}
			});
			refreshUserDeviceListThread = new Thread() {
				@Override
				public void run() {
					// Built only on the worker thread and read on the UI thread afterwards, so the
					// adapter never sees it half-filled.
					final List<Device> resultDeviceList = new ArrayList<Device>();
					List<Device> deviceList = deviceService
							.getLocalConnectedDeviceListByUser(
									getApplicationContext(), global.getUser());
					// 获取支持唤醍的设备列表
					List<Device> supportDeviceList = ConnectionUtil.isSurpportWakeUp(deviceList);
					if (deviceList != null && !deviceList.isEmpty()
							&& supportDeviceList != null) {
						for (Device device : deviceList) {
							if (device.getStatus() == Device.DeviceOnlineStatus.OFFLINE
									&& Device.DeviceType.isPC(device
											.getDeviceType().getValue())) {
								for (Device supportDevice : supportDeviceList) {
									if (device.getKey().equalsIgnoreCase(
											supportDevice.getKey())) {
										device.setSupportWakeup(true);
									}
								}
								resultDeviceList.add(device);
							}
						}
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// An empty result shows the no-wakeable-device hint.
							if (resultDeviceList.isEmpty()) {
								noWapkeupDeviceTxv.setVisibility(View.VISIBLE);
							} else {
								noWapkeupDeviceTxv.setVisibility(View.GONE);
							}
							deviceOnOffListViewAdapter
									.setDataAndUpdateUI(resultDeviceList);
							// Stops the spin started before the load.
							deviceOnOffRefreshImgBtn.clearAnimation();
							refreshUserDeviceListAnim.reset();
						}
					});
				}
			};
			refreshUserDeviceListThread.start();
		}
	}

	/**
	 * Posts to the UI thread, so callers on any thread can use it. While connected, shutdown is
	 * disabled for routers and NAS devices, and the tip names the device. When not connected, the
	 * button is disabled and the tip reports the last successful shutdown type, or the
	 * no-connection text if none succeeded.
	 */
	private void refreshShutdownUIOnUI() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (global.isConnected()) {
					Device curDevice = global.getCurConnectedDevice();
					if (Device.DeviceType.isRouter(curDevice.getDeviceType()
							.getValue())
							|| Device.DeviceType.isNAS(curDevice
									.getDeviceType().getValue())) {
						deviceOnOffShutdownImgBtn.setEnabled(false);
					} else {
						deviceOnOffShutdownImgBtn.setEnabled(true);
					}
					deviceOnOffTipTxv.setText(getString(
							R.string.device_on_off_tip_connected_label,
							curDevice.getName()));
				} else { // 未连接成功
					deviceOnOffShutdownImgBtn.setEnabled(false);
					if (isShutdownSuccess) {
						switch (userChioceShutdownType) {
						case SHUTDOWN_TYPE_SLEEP:
							deviceOnOffTipTxv
									.setText(R.string.device_on_off_shutdown_sleep_success_label);
							break;
						case SHUTDOWN_TYPE_DORMANCY:
							deviceOnOffTipTxv
									.setText(R.string.device_on_off_shutdown_dormancy_success_label);
							break;
						case SHUTDOWN_TYPE_CLOSE:
							deviceOnOffTipTxv
									.setText(R.string.device_on_off_shutdown_close_success_label);
							break;
						default:
							break;
						}
					} else {
						deviceOnOffTipTxv
								.setText(R.string.device_on_off_tip_no_connection_label);
					}
				}
			}
		});
	}

	private void shutdownDeviceAndRefreshUI(final ShutdownType shutType,
			final Device destDevice, final User user) {
		// Set on the calling thread before the worker starts, so back and finish are blocked at
		// once.
		isShutDowning = true;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showShutdowning();
			}
		});
		new Thread() {
			@Override
			public void run() {
				boolean result = false;
				boolean isOffline = false;
				// After a successful command, up to three reconnect attempts, 100 ms apart, check
				// whether the device's key is gone from the online list. A successful response
				// without the key ends the loop early; a failed response or a key still online
				// just waits and retries.
				result = ConnectionUtil.shutdownDevice(shutType);
				if (result) {// 关机成功
					final int max = 3;
					for (int i = 0; i < max; i++) {
						ConnectServerResponse response = ConnectionUtil
								.connectServer(getApplicationContext(),
										user.getUserName(), user.getPassword());
						if (response.isSuccess()) { // 连接成功
							List<Device> onlineDeviceList = response
									.getDeviceList();
							boolean isFound = false;
							for (Device onlineDevice : onlineDeviceList) {
								if (destDevice.getKey().equalsIgnoreCase(
										onlineDevice.getKey())) {
									isFound = true;
									break;
								}
							}
							if (!isFound) { // 连接成功并且设备不在线
								isOffline = true;
								break;
							}
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// isOffline is only computed when result is true.
				final boolean isSuccess = result || isOffline;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Cleared before the overlay hides, so back and finish work again by the
						// time the user sees the result.
						isShutDowning = false;
						hideShutdowning();
						if (isSuccess) {
							// On success the app disconnects and marks the shutdown as done, so
							// the tip shows the success text for the chosen type.
							ConnectionUtil.disConnect(getApplicationContext());
							isShutdownSuccess = true;
							refreshShutdownUIOnUI();
						} else {
							// The failure toast follows the recorded choice, which onClick sets to
							// the same value as shutType.
							switch (userChioceShutdownType) {
							case SHUTDOWN_TYPE_SLEEP:
								XToast.showToast(
										R.string.device_on_off_shutdown_sleep_failed_tip,
										Toast.LENGTH_SHORT);
								break;
							case SHUTDOWN_TYPE_DORMANCY:
								XToast.showToast(
										R.string.device_on_off_shutdown_dormancy_failed_tip,
										Toast.LENGTH_SHORT);
								break;
							case SHUTDOWN_TYPE_CLOSE:
								XToast.showToast(
										R.string.device_on_off_shutdown_close_failed_tip,
										Toast.LENGTH_SHORT);
								break;
							default:
								break;
							}

						}
					}
				});
			}
		}.start();
	}

	/**
	 * Marks the device BOOTING and redraws it at once, then a worker thread sends the wake packet.
	 * If the send succeeds, it makes up to five attempts one second apart, so about five seconds
	 * plus connect time, to find the device's key online.
	 */
	private void wakeupDeviceAndRefreshUI(final Device destDevice,
			final User user) {
		destDevice.setStatus(Device.DeviceOnlineStatus.BOOTING);
		deviceOnOffListViewAdapter.updateUI();
		new Thread() {
			@Override
			public void run() {
				boolean result = ConnectionUtil.wakeupDevice(destDevice,
						getApplicationContext());
				boolean isOnline = false;
				if (result) { // 发送唤醍数据包成功
					final int max = 5;
					for (int i = 0; i < max; i++) {
						ConnectServerResponse response = ConnectionUtil
								.connectServer(getApplicationContext(),
										user.getUserName(), user.getPassword());
						if (response.isSuccess()) {
							List<Device> onlineDeviceList = response
									.getDeviceList();
							boolean isFound = false;
							for (Device onlineDevice : onlineDeviceList) {
								if (destDevice.getKey().equalsIgnoreCase(
										onlineDevice.getKey())) {
									isFound = true;
									break;
								}
							}
							if (isFound) {
								isOnline = true;
								break;
							}
						}
						try {
							Thread.sleep(1 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				final boolean isSuccess = isOnline;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isSuccess) {
							// A successful wake reloads the list; the device is online now, so it
							// no longer passes the offline filter and drops off.
							refreshUserDeviceListAndUI();
						} else {
							// On failure the device reverts to OFFLINE locally, with no reload.
							destDevice
									.setStatus(Device.DeviceOnlineStatus.OFFLINE);
							deviceOnOffListViewAdapter.updateUI();
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onItemViewClick(AdapterView<?> adapterView, View view,
			int position) {
		Device device = (Device) deviceOnOffListViewAdapter.getItem(position);
		// Wakeup needs only a login, not a current connection.
		if (device != null && global.isLogin()) {
			wakeupDeviceAndRefreshUI(device, global.getUser());
		}
	}

	@Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
		super.onDeviceConnected(curConnectedDevice, isReconnect);
		// Re-evaluates the shutdown button and tip for the newly connected device.
		refreshShutdownUIOnUI();
	}

	@Override
	public void onDeviceDisconnect() {
		super.onDeviceDisconnect();
		// After a disconnect the tip may switch to a shutdown success message, and the list is
		// reloaded.
		refreshShutdownUIOnUI();
		refreshUserDeviceListAndUI();
	}
}
