/*
 * Binds a list of PC devices to list rows that show the name, "ip:port" and a status icon, and
 * turns taps on that icon into power commands. Tapping an offline device opens a confirm dialog. A
 * background thread then fetches the user's wake-up device list, wakes the entries whose name
 * matches, and posts a toast back to the main thread. Tapping an online device works only when
 * connected and only for the last logged-in device; it opens a confirm dialog and then a countdown
 * dialog. The countdown thread and the dialog buttons share the isNeedShutDown flag, so whichever
 * path calls shutDown first clears the flag and stops the other. Data changes go through the
 * add/set methods, which mutate the held list and post notifyDataSetChanged.
 */
package com.priviren.xcloud.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.activity.BaseActivity;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.util.ConnectionUtil;

import java.util.List;

/**
 * Function:设备管理的Adapter数据绑定
 * 
 */
public class DeviceManageAdapter extends BaseAdapter {

	private Context context;
	private ListView listView;
	private LayoutInflater layoutInflater;
	private List<PCDevice> dataList;

	/**
	 * Created without a looper argument, so it posts to the thread that built the adapter;
	 * countdown message updates and notifyDataSetChanged run through it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Volatile because the countdown thread reads it while dialog callbacks on the main thread
	 * write it; true means a shutdown is still pending for the current countdown.
	 */
	private volatile boolean isNeedShutDown = true;
	/**
	 * Countdown length in ticks; each tick of the counting thread sleeps 1000 ms, so 5 gives about
	 * five seconds before the automatic shutdown.
	 */
	private final int shutdownTimer = 5;
	/**
	 * Keeps the latest countdown thread so the countdown dialog's dismiss listener can interrupt
	 * it and wait for it to end.
	 */
	private Thread shutDownThread;
	// 是否正在关机.
	private boolean isShutingDown = false;

	/**
	 * The list is stored as passed in, so the add/set methods below change the caller's list
	 * directly.
	 */
	public DeviceManageAdapter(Context context, List<PCDevice> pcDeviceList, ListView listView) {
		this.context = context;
		this.dataList = pcDeviceList;
		this.listView = listView;

		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list is shown as an empty list.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.device_manager_list_item, null);

			viewHolder = new ViewHolder();
			viewHolder.deviceNameTxv = (TextView) convertView.findViewById(R.id.deviceNameTxv);
			viewHolder.deviceIPTxv = (TextView) convertView.findViewById(R.id.deviceIPTxv);
			viewHolder.deviceStatusImg = (ImageView) convertView.findViewById(R.id.deviceStatusImg);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Binds data only for positions inside the list; otherwise the recycled row is returned
		// unchanged.
		if (position >= 0 && position <= getCount() - 1) {
			final PCDevice pcDevice = (PCDevice) getItem(position);
			if (pcDevice != null) {
				String name = pcDevice.getName();
				String ipStr = pcDevice.getIp();
				if (!TextUtils.isEmpty(ipStr)) {
					ipStr += ":" + pcDevice.getPort();
				}

				viewHolder.deviceNameTxv.setText(name);
				viewHolder.deviceIPTxv.setText(ipStr);

				final PCDevice.PCDeviceOnlineStatus pcDeviceOnlineStatus = pcDevice.getStatus();
				switch (pcDeviceOnlineStatus) {
				case ONLINE:
					viewHolder.deviceStatusImg.setImageResource(R.drawable.device_status_online);

					// For online devices, the icon stays visible only on the row whose name equals
					// the current device's name, and every other online row hides it. Only that
					// one row can therefore start a shutdown. The catch covers a current device
					// with a null name.
					PCDevice curPCDevice = Global.getInstance().getCurPCDevice();
					try {
						if (curPCDevice != null) {
							if (curPCDevice.getName().equals(name)) {
								viewHolder.deviceStatusImg.setVisibility(View.VISIBLE);
							} else {
								viewHolder.deviceStatusImg.setVisibility(View.GONE);
							}
						} else {
							viewHolder.deviceStatusImg.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case OFFLINE:
					viewHolder.deviceStatusImg.setImageResource(R.drawable.device_status_offline);
					viewHolder.deviceStatusImg.setVisibility(View.VISIBLE);
					break;

				default:
					break;
				}

				// The listener is set again on every bind because rows are recycled; the captured
				// device and status belong to this position only.
				viewHolder.deviceStatusImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (pcDeviceOnlineStatus) {
						case ONLINE:
							// 在线的情况下是发送关机.根据需要进行关机
							if (Global.getInstance().isConnected()) {
								// A shutdown is offered only when the app is connected and the
								// row's device name equals the last login device name stored for
								// this context.
								if (pcDevice.getName().equals(Global.getInstance().getLastLoginDeviceName(context))) {
									sendShutDown();
								}
							}
							break;

						case OFFLINE:
							// 点击开机之后触发开机事件
							sendBootStrap(pcDevice);
							break;

						default:
							break;
						}
					}
				});
			}// if (pcDevice != null) end
		}

		return convertView;
	}

	class ViewHolder {
		TextView deviceNameTxv;
		TextView deviceIPTxv;
		ImageView deviceStatusImg;
	}

	/**
	 * Function:发送开机
	 * 
	 * @param pcDevice
	 *            电脑设备.
	 */
	private void sendBootStrap(PCDevice pcDevice) {
		if (pcDevice != null) {
			// The name is captured as final so the worker thread can match it against the fetched
			// wake-up list.
			final String wakeupPCDeviceName = pcDevice.getName();

			AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);
			builder.setTitle(wakeupPCDeviceName);
			builder.setMessage(R.string.connection_boot_start_device_tip);
			builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final ProgressDialog bootStrapDialog = ProgressDialog.show(context, null,
							context.getString(R.string.connection_send_boot_start_commond_tip));
					// Not cancelable, so the user waits until the worker thread posts the result
					// that dismisses it.
					bootStrapDialog.setCancelable(false);

					Thread thread = new Thread() {
						public void run() {
							// The lookup runs off the main thread. Every entry with a matching
							// name is woken, so duplicate names each get a wake call; if nothing
							// matches, the failure toast is shown.
							List<PCDevice> wakeupPCDeviceList = ConnectionUtil.getWakeupDeviceList(Global.getInstance()
									.getUser().getUserName());
							boolean isFind = false;
							for (PCDevice wakeupPcDevice : wakeupPCDeviceList) {
								if (wakeupPCDeviceName.equals(wakeupPcDevice.getName())) {
									ConnectionUtil.wakeupDevice(wakeupPcDevice);
									isFind = true;
								}
							}

							final boolean finalFind = isFind;
							// Posted through BaseActivity's shared handler because the dialog and
							// the Toast must be touched on the main thread.
							BaseActivity.mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (bootStrapDialog != null && bootStrapDialog.isShowing()) {
										bootStrapDialog.dismiss();
									}

									if (finalFind) {
										// 发送开机成功
										Toast.makeText(context, R.string.connection_send_boot_start_commond_success_tip, Toast.LENGTH_SHORT)
												.show();
									} else {
										// 发送开机失败
										Toast.makeText(context, R.string.connection_send_boot_start_commond_failed_tip, Toast.LENGTH_SHORT)
												.show();
									}
								}
							});
						}
					};
					thread.start();
				}
			});
			builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});

			// The dialog is shown only while the context, cast to Activity, is not finishing.
			if (context != null && !((Activity) context).isFinishing()) {
				builder.create().show();
			}
		}
	}

	/**
	 * Function:发送关机
	 */
	private void sendShutDown() {
		// Reset to true so each new confirmation starts with a pending shutdown.
		isNeedShutDown = true;

		AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);
		builder.setTitle(R.string.dialog_title);
		builder.setMessage(R.string.connection_shutdown_device_tip);
		builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 点击关机,提示用户不能正常操作电脑;
				AlertDialogExp.Builder builderShutDown = new AlertDialogExp.Builder(context);
				// The first message shows the full count (5); the counting thread rewrites it on
				// every tick.
				builderShutDown.setMessage(String.format(context.getString(R.string.device_shut_down_count_timer_tip), shutdownTimer));
				// 直接关机
				builderShutDown.setPositiveButton(R.string.device_shut_down_now, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Checking and then clearing the flag keeps the "now" button and the
						// countdown from both sending a shutdown.
						if (isNeedShutDown) {
							shutDown();
							isNeedShutDown = false;
						}
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
				// 取消
				builderShutDown.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});

				final AlertDialogExp dialogShutDown = builderShutDown.create();

				// Any dismissal (cancel, "now" or the automatic one) clears the flag, then
				// interrupts the counting thread's sleep and joins it so no further ticks are
				// posted.
				dialogShutDown.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						isNeedShutDown = false;

						if (shutDownThread != null && shutDownThread.isAlive()) {
							shutDownThread.interrupt();
							try {
								shutDownThread.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				});
				if (context != null && !((Activity) context).isFinishing()) {
					dialogShutDown.show();
				}

				// Each loop sleeps one second, decrements, and posts a message update. Starting
				// from 5, the posts carry 4, 3, 2, 1 and 0, and the post carrying 0 dismisses the
				// dialog and shuts down if the shutdown is still pending.
				shutDownThread = new Thread() {
					int delay = shutdownTimer;

					public void run() {
						while (isNeedShutDown && delay > 0) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
								Log.d("xCloud", "停止计时器");
								return;
							}
							delay--;
							final int finalDelay = delay; // 复制一个final变量供Runnable使用
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									dialogShutDown.setMessage(String.format(context.getString(R.string.device_shut_down_count_timer_tip), delay));
									if (finalDelay == 0) {
										if (isNeedShutDown) {
											if (dialogShutDown != null && dialogShutDown.isShowing()) {
												dialogShutDown.dismiss();
											}
											shutDown();
											isNeedShutDown = false;
										}
									}
								}
							});
						}
					}
				};
				shutDownThread.start();
			}
		});
		builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		if (context != null && !((Activity) context).isFinishing()) {
			builder.create().show();
		}
	}

	/**
	 * Function:关机操作.
	 */
	private void shutDown() {
		// The worker thread sets this flag, so a request that arrives while an earlier one is
		// still running is ignored.
		if (!isShutingDown) {
			final ProgressDialog shutDownDialog = ProgressDialog.show(context, null, context.getString(R.string.connection_send_shutdown_commond_tip));
			shutDownDialog.setCancelable(false);
			Thread thread = new Thread() {
				public void run() {
					isShutingDown = true;
					try {
						// A true or false result picks the success or failure toast; an exception
						// only dismisses the progress dialog, with no toast.
						final boolean shutDownResult = ConnectionUtil.shutdownDevice();
						BaseActivity.mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (shutDownDialog != null && shutDownDialog.isShowing()) {
									shutDownDialog.dismiss();
								}

								if (shutDownResult) {
									Toast.makeText(context, R.string.connection_send_shutdown_commond_success_tip, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context, R.string.connection_send_shutdown_commond_failed_tip, Toast.LENGTH_SHORT).show();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						BaseActivity.mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (shutDownDialog != null && shutDownDialog.isShowing()) {
									shutDownDialog.dismiss();
								}
							}
						});
					}
					// Cleared after either outcome so a later request can run.
					isShutingDown = false;
				}
			};
			thread.start();
		}
	}

	/**
	 * 增加数据
	 * 
	 * @param dataList
	 */
	public void addDataAndUpdateUI(List<PCDevice> dataList) {
		// A null argument is ignored; otherwise the new devices are appended after the existing
		// ones.
		if (dataList != null) {
			this.dataList.addAll(dataList);
			updateUI();
		}
	}

	/**
	 * Replaces the contents in place rather than swapping the list reference, so the list passed
	 * to the constructor keeps reflecting what is shown.
	 */
	public void setDataAndUpdateUI(List<PCDevice> dataList) {
		if (dataList != null) {
			this.dataList.clear();
			this.dataList.addAll(dataList);
			updateUI();
		}
	}

	/**
	 * 更新UI，需在UI线程
	 */
	private void updateUI() {
		// Posting through mHandler lets callers on other threads use the add/set methods, since
		// notifyDataSetChanged then runs on the handler's thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

}
