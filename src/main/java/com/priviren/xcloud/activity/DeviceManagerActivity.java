/*
 * Shows the current user's PC devices in two lists, online and offline, and lets the user connect
 * to an online device or forget a saved one. On resume, loadData sets the header to the connected
 * device's name, and refreshDeviceList first shows rows from the local SQLite table, then on a
 * background thread merges the server's device list into those rows and shows them again. A
 * connect request runs ConnectionUtil.userConnectDevice on a worker thread and posts the outcome
 * back to the UI thread. The activity registers with Global for connect and disconnect events in
 * onCreate and unregisters in onDestroy, and each event reloads both the header and the lists.
 */
package com.priviren.xcloud.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.adapter.DeviceManageAdapter;
import com.priviren.xcloud.database.PCDeviceSqliteHelper;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.domain.PCDevice.PCDeviceConnectStatus;
import com.priviren.xcloud.domain.PCDevice.PCDeviceOnlineStatus;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.OnPCConnectChangedListener;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.util.ConnectionUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceManagerActivity extends BaseActivity implements OnPCConnectChangedListener,
		OnItemClickListener, OnItemLongClickListener {
	
	private TextView deviceNameTxv;

	private ListView deviceOnlineListView;
	private DeviceManageAdapter deviceOnlineManageAdapter;
	private TextView deviceOnlineNoDataView;
	private ListView deviceOfflineListView;
	private DeviceManageAdapter deviceOfflineManageAdapter;
	private TextView deviceOfflineNoDataView;
	
	private PCDeviceSqliteHelper pcDeviceSqliteHelper;
	/**
	 * These same list objects are handed to the adapters in initView; refreshDeviceListViewVisible
	 * decides visibility from these lists, not from the adapters.
	 */
	private List<PCDevice> onlineDataList = new ArrayList<PCDevice>();
	private List<PCDevice> offlineDataList = new ArrayList<PCDevice>();
	
	private Global global;
	/**
	 * Kept so onItemClick can check whether a connect attempt is still running.
	 */
	private Thread connectThread;
	Thread refreshDeviceThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.device_manager_layout);
		super.onCreate(savedInstanceState);

		// The activity owns this helper and closes it in onDestroy; getCurUserDeviceList opens and
		// closes a separate one of its own.
		this.pcDeviceSqliteHelper = new PCDeviceSqliteHelper(this);

		initView();
		
		global = Global.getInstance();
		
		// Paired with the unregister in onDestroy; both handlers post their work with
		// runOnUiThread, so they work from any calling thread.
		Global.getInstance().registerOnPCConnectChangedListener(this);
	}
	
	/**
	 * Posted to the UI thread because the background refresh in refreshDeviceList also calls it.
	 * Each list is shown only when its backing list is non-empty; otherwise its no-data text is
	 * shown instead.
	 */
	private void refreshDeviceListViewVisible() {
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(onlineDataList != null && !onlineDataList.isEmpty()) {
					deviceOnlineListView.setVisibility(View.VISIBLE);
					deviceOnlineNoDataView.setVisibility(View.GONE);
				} else {
					deviceOnlineListView.setVisibility(View.GONE);
					deviceOnlineNoDataView.setVisibility(View.VISIBLE);
				}
				if(offlineDataList != null && !offlineDataList.isEmpty()) {
					deviceOfflineListView.setVisibility(View.VISIBLE);
					deviceOfflineNoDataView.setVisibility(View.GONE);
				} else {
					deviceOfflineListView.setVisibility(View.GONE);
					deviceOfflineNoDataView.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadData();
		
		// Tourists and sessions with no user get two empty lists and no database or network
		// access; refreshDeviceList reads global.getUser().getId(), so it needs a non-null user.
		if(global.isTourist() || global.getUser() == null) {
			deviceOnlineManageAdapter.setDataAndUpdateUI(new ArrayList<PCDevice>());
			deviceOfflineManageAdapter.setDataAndUpdateUI(new ArrayList<PCDevice>());
			refreshDeviceListViewVisible();
		} else {
			refreshDeviceList();
		}
	}
	
	private void initView() {
		this.topTitleTxv.setText(R.string.setting_device_manager);
		
		deviceNameTxv = (TextView) this.findViewById(R.id.deviceNameTxv);
		
		deviceOnlineListView = (ListView) findViewById(R.id.deviceOnlineListView);
		deviceOnlineListView.setOnItemClickListener(this);
		deviceOnlineListView.setOnItemLongClickListener(this);
		deviceOnlineManageAdapter = new DeviceManageAdapter(this, onlineDataList, deviceOnlineListView);
		deviceOnlineListView.setAdapter(deviceOnlineManageAdapter);
		deviceOfflineListView = (ListView) findViewById(R.id.deviceOfflineListView);
		deviceOfflineListView.setOnItemClickListener(this);
		deviceOfflineListView.setOnItemLongClickListener(this);
		deviceOfflineManageAdapter = new DeviceManageAdapter(this, offlineDataList, deviceOfflineListView);
		deviceOfflineListView.setAdapter(deviceOfflineManageAdapter);
		
		deviceOnlineNoDataView = (TextView) findViewById(R.id.deviceOnlineNoDataTxv);
		deviceOfflineNoDataView = (TextView) findViewById(R.id.deviceOfflineNoDataTxv);
	}

	@Override
	protected void onDestroy() {
		if (pcDeviceSqliteHelper != null) {
			this.pcDeviceSqliteHelper.close();
		}

		Global.getInstance().unregisterOnPCConnectChangedListener(this);

		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Dispatches on the list view's id; clicks in the offline list do nothing.
		switch (adapterView.getId()) {
		case R.id.deviceOnlineListView:
			final PCDevice pcDevice = (PCDevice) deviceOnlineManageAdapter.getItem(position);
			// Only a non-null device whose status is ONLINE opens the confirm dialog; every other
			// case ends at the break.
			if(pcDevice == null && connectThread != null && connectThread.isAlive()) {
				return;
			} else if (pcDevice != null
					&& pcDevice.getStatus() == PCDeviceOnlineStatus.ONLINE) {
				AlertDialogExp.Builder builder = new AlertDialogExp.Builder(
						this);
				builder.setTitle(pcDevice.getName());
				builder.setMessage(R.string.connection_connect_device_tip);
				builder.setPositiveButton(R.string.global_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The row is marked as connecting and redrawn before the blocking
								// call starts.
								pcDevice.setConnectStatus(PCDeviceConnectStatus.CONNETING);
								deviceOnlineManageAdapter.notifyDataSetChanged();
								
								final ProgressDialog connectDialog = ProgressDialog.show(DeviceManagerActivity.this, null, 
										getString(R.string.global_operating));
								connectThread = new Thread() {
									@Override
									public void run() {
										// Blocking network call kept off the UI thread; a non-null
										// User means the connection succeeded. The credentials
										// come from Global, so a user must still be logged in when
										// the thread runs.
										final User user = ConnectionUtil
												.userConnectDevice(
														DeviceManagerActivity.this,
														Global.getInstance().getUser()
																.getUserName(),
														Global.getInstance().getUser()
																.getPassword(),
														pcDevice);
										DeviceManagerActivity.this
												.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														// The progress dialog is dismissed only if it is
														// still showing.
														if (connectDialog != null
																&& connectDialog
																		.isShowing()) {
															connectDialog
																	.dismiss();
														}

														// Both adapters are redrawn and loadData runs again,
														// so the header picks up the newly connected device
														// name.
														if (user != null) {
															pcDevice.setConnectStatus(PCDeviceConnectStatus.CONNECTED);
															Toast.makeText(
																	DeviceManagerActivity.this,
																	R.string.connection_connect_success_tip,
																	Toast.LENGTH_SHORT)
																	.show();
														} else {
															pcDevice.setConnectStatus(PCDeviceConnectStatus.DISCONNECT);
															Toast.makeText(
																	DeviceManagerActivity.this,
																	R.string.connection_connect_failed_tip,
																	Toast.LENGTH_SHORT)
																	.show();
														}
														deviceOnlineManageAdapter.notifyDataSetChanged();
														deviceOfflineManageAdapter.notifyDataSetChanged();
														refreshDeviceListViewVisible();
														loadData();
													}
												});
									}
								};
								connectThread.start();
							}
						});

				builder.setNegativeButton(R.string.global_cancel,
						new OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (dialog != null) {
									dialog.dismiss();
								}
							}
						});
				// Showing a dialog on a finishing activity would fail with a bad window token, so
				// it is skipped then.
				if (!this.isFinishing()) {
					builder.create().show();
				}
			}
			break;
		case R.id.deviceOfflineListView:
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		// Long clicks in either list are handled the same way; an unknown view id leaves the
		// device null and no dialog opens.
		PCDevice selectPCDevice = null;
		switch (adapterView.getId()) {
		case R.id.deviceOnlineListView:
			selectPCDevice = (PCDevice) deviceOnlineManageAdapter.getItem(position);
			break;
		case R.id.deviceOfflineListView:
			selectPCDevice = (PCDevice) deviceOfflineManageAdapter.getItem(position);
			break;
		default:
			break;
		}
		final PCDevice pcDevice = selectPCDevice;
		
		// The device last logged into, matched by name, cannot be forgotten, so no dialog is shown
		// for it.
		if (pcDevice != null && !pcDevice.getName().equals(global.getLastLoginDeviceName(this))) {
			AlertDialogExp.Builder builder = new AlertDialogExp.Builder(
					this);
			builder.setTitle(pcDevice.getName());
			builder.setMessage(R.string.device_forget_device_tip);
			builder.setPositiveButton(R.string.global_confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Deletes the local row by id, then refreshDeviceList re-reads the
							// table and re-fetches the server list.
							pcDeviceSqliteHelper.deleteById(pcDevice
									.getId());
							refreshDeviceList();
						}
					});

			builder.setNegativeButton(R.string.global_cancel,
					new OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					});
			if (!this.isFinishing()) {
				builder.create().show();
			}
		}
		// Returning true consumes the long click, so the item click does not also fire.
		return true;
	}
	
	/**
	 * Only updates the header: with no user it shows a toast and leaves the text unchanged; if
	 * connected it shows the last login device name, otherwise a placeholder string.
	 */
	private void loadData() {
		User user = global.getUser();
		if (user == null) {
			Toast.makeText(this, R.string.setting_user_offline_tip, Toast.LENGTH_SHORT).show();
		} else {
			if (global.isConnected()) {
				deviceNameTxv.setText(global.getLastLoginDeviceName(this));
			} else {
				deviceNameTxv.setText(R.string.user_cnn_device_is_null);
			}
		}
	}
	
	private void refreshDeviceList() {
		// Runs the refresh only when refreshDeviceThread is null or has finished.
		if(refreshDeviceThread == null || !refreshDeviceThread.isAlive()) {
			// 获取本地设备的设备列表
			List<PCDevice> localPCDeviceList = pcDeviceSqliteHelper.getByUserId(global.getUser().getId());
			// Devices whose status is neither ONLINE nor OFFLINE appear in neither list.
			List<PCDevice> onlinePCDeviceList = new ArrayList<PCDevice>();
			List<PCDevice> offlinePCDeviceList = new ArrayList<PCDevice>();
			// 将在线设备和离线设备区分开
			for(PCDevice pcDevice : localPCDeviceList) {
				if(pcDevice.getStatus() == PCDeviceOnlineStatus.ONLINE) {
					onlinePCDeviceList.add(pcDevice);
				} else if(pcDevice.getStatus() == PCDeviceOnlineStatus.OFFLINE) {
					offlinePCDeviceList.add(pcDevice);
				}
			}
			// 更新UI
			deviceOnlineManageAdapter.setDataAndUpdateUI(onlinePCDeviceList);
			// Local rows are shown at once so the screen fills in before the slower network pass
			// finishes.
			deviceOfflineManageAdapter.setDataAndUpdateUI(offlinePCDeviceList);
			refreshDeviceListViewVisible();
			
			// 远端获取设备列表，获取成功后更新UI
			new Thread() {
				public void run() {
					// The user may have logged out between the refresh starting and this thread
					// running.
					if (global.getUser() == null) {
						return;
					}
					
					// 获取远程设备的设备列表
					List<PCDevice> remotePCDeviceList = getCurUserDeviceList();
					// getCurUserDeviceList blocks on the network and falls back to the local rows
					// when login or listing fails.
					List<PCDevice> onlinePCDeviceList = new ArrayList<PCDevice>();
					List<PCDevice> offlinePCDeviceList = new ArrayList<PCDevice>();
					// 将在线设备和离线设备区分开
					for(PCDevice pcDevice : remotePCDeviceList) {
						if(pcDevice.getStatus() == PCDeviceOnlineStatus.ONLINE) {
							onlinePCDeviceList.add(pcDevice);
						} else if(pcDevice.getStatus() == PCDeviceOnlineStatus.OFFLINE) {
							offlinePCDeviceList.add(pcDevice);
						}
					}
					// 更新UI
					deviceOnlineManageAdapter.setDataAndUpdateUI(onlinePCDeviceList);
					deviceOfflineManageAdapter.setDataAndUpdateUI(offlinePCDeviceList);
					refreshDeviceListViewVisible();
				};
			}.start();
		}
	}
	
	/**
	 * Starting from the local rows for the user, sets each row's ip, port and status from the
	 * server list and saves it, then appends server devices not stored locally. Example: local A
	 * and B, remote B and C gives A offline with ip "" and port 0, B online with the remote ip and
	 * port, and C appended as online, so the result is A, B, C with only A and B saved. It returns
	 * an empty list for tourists or when an exception is thrown before the assignment below.
	 */
	private List<PCDevice> getCurUserDeviceList() {
		List<PCDevice> resultList = new ArrayList<PCDevice>();

		PCDeviceSqliteHelper pcDeviceSqliteHelper = null;
		try {
			pcDeviceSqliteHelper = new PCDeviceSqliteHelper(this);
			User user = global.getUser();
			// With no user, user.getId() throws here and the catch returns the empty list.
			List<PCDevice> localDeviceList = pcDeviceSqliteHelper
					.getByUserId(user.getId());
			LoginResult loginResult;
			if (user != null && !global.isTourist()) {
				resultList = localDeviceList;
				loginResult = ConnectionUtil.connectServer(user.getUserName(),
						user.getPassword());
				// FAILED_NO_DEVICE still counts as a login, so its device list is merged too.
				if (loginResult == LoginResult.SUCCESS
						|| loginResult == LoginResult.FAILED_NO_DEVICE) {
					List<PCDevice> remoteDeviceList = ConnectionUtil
							.getDeviceList();

					if (remoteDeviceList != null) {
						for (PCDevice pcDevice : localDeviceList) {
							// An empty server list turns every local device offline.
							if (remoteDeviceList.isEmpty()) {
								pcDevice.setIp("");
								pcDevice.setPort(0);
								pcDevice.setStatus(PCDeviceOnlineStatus.OFFLINE);
								continue;
							}
							// Each non-matching remote entry resets the device to offline until a
							// name match sets it online and breaks, so the final state shows
							// whether any remote name matched.
							for (PCDevice pcDevice1 : remoteDeviceList) {
								if (pcDevice.getName().equals(
										pcDevice1.getName())) {
									pcDevice.setIp(pcDevice1.getIp());
									pcDevice.setPort(pcDevice1.getPort());
									pcDevice.setStatus(PCDeviceOnlineStatus.ONLINE);
									break;
								} else {
									pcDevice.setIp("");
									pcDevice.setPort(0);
									pcDevice.setStatus(PCDeviceOnlineStatus.OFFLINE);
								}
							}
						}
						// Remote devices with no local name match; contains relies on PCDevice's
						// equals to skip repeats.
						List<PCDevice> extraDeviceList = new ArrayList<PCDevice>();
						for (PCDevice device_online : remoteDeviceList) {
							boolean isExtra = true;
							for (PCDevice device_local : localDeviceList) {
								if (device_online.getName().equals(
										device_local.getName())) {
									isExtra = false;
									break;
								}
							}

							if (isExtra) {
								device_online.setStatus(PCDeviceOnlineStatus.ONLINE);
								if (!extraDeviceList.contains(device_online)) {
									extraDeviceList.add(device_online);
								}
							}

						}
						// Only local rows are written back; the extras are appended afterwards, so
						// they are never saved here.
						for (PCDevice pcDevice : localDeviceList) {
							pcDeviceSqliteHelper.update(pcDevice);
						}
						// resultList refers to this same list object, so the appended devices
						// appear in the returned result.
						localDeviceList.addAll(extraDeviceList);
					}
				}
			}
		} catch (Exception e) {
			// On failure the stack trace is printed and whatever resultList holds at that point is
			// returned.
			e.printStackTrace();
		} finally {
			if (pcDeviceSqliteHelper != null) {
				pcDeviceSqliteHelper.close();
			}
		}
		return resultList;
	}

	@Override
	public void onPCConected(PCDevice curConnectedPCDevice) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadData();
				refreshDeviceList();
			}
		});
	}

	@Override
	public void onPCDisconnect() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadData();
				refreshDeviceList();
			}
		});
	}
}
