/*
 * Keeps an Android app's server connection alive with a low-priority background thread that sends
 * a heartbeat packet at a fixed interval and counts consecutive failures. When the device is
 * reported offline or failures pass a limit, the thread uses configuration, foreground state and a
 * retry count to decide whether to reconnect at once with the last device key and stored
 * credentials. Otherwise it marks the connection cut, may show a reconnect hint, calls every
 * registered listener, stops itself and may start a Timer that retries every 30 seconds. The
 * heartbeat thread belongs to one instance, while the listener list, the timer and its started
 * flag are static and shared by all instances. forceHeart and stopHeart do nothing until
 * startHeart has created a live thread.
 */
package com.priviren.xcloud.services.impl;

import android.content.Context;
import android.content.Intent;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.services.BaseService;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.XLog;
import com.priviren.xcloud.widget.service.NetTransmissionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 管理与服务器长连接的类。 它根据{@link #startHeart startHeart()}和{@link #stopHeart stopHeart()}启动/停止心跳，
 * 心跳是通过{@link HeartThread HeartThread}实现的。
 * 
 */
public class LongConnectManager implements BaseService {
	/** 掉线监听者列表 */
	private static List<OnConnectionCutListener> onConnectionCutListenerList = new ArrayList<OnConnectionCutListener>();

	/**
	 * Used to load the disconnect hint text and check whether the app is on top, and used for
	 * reconnecting when there is no current activity.
	 */
	private Context context;
	/**
	 * Replaced by a new thread whenever startHeart finds none usable, because a Java Thread can't
	 * be started again once it has run.
	 */
	private HeartThread heartThread;

	public interface OnConnectionCutListener {
		/** 连接断开 */
		void onConnectionCut();
	}

	public synchronized static void registerOnConnectionCutListener(
			OnConnectionCutListener onConnectionCutListener) {
		// Null and duplicate listeners are ignored; contains compares with equals, so an equal
		// listener counts as already registered.
		if (onConnectionCutListener != null
				&& !onConnectionCutListenerList.contains(onConnectionCutListener)) {
			onConnectionCutListenerList.add(onConnectionCutListener);
		}
	}

	public synchronized static void unregisterOnConnectionCutListener(
			OnConnectionCutListener onConnectionCutListener) {
		if (onConnectionCutListener != null
				&& onConnectionCutListenerList
						.contains(onConnectionCutListener)) {
			onConnectionCutListenerList.remove(onConnectionCutListener);
		}
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public LongConnectManager(Context context) {
		this.context = context;
	}

	/**
	 * 开始心跳监听线程，如果心跳线程已经启动或正在运行，则直接返回，不重复启动。
	 */
	public synchronized void startHeart() {
		XLog.d("xCloud", "准备启动心跳监听线程");
		// 没有线程
		// 或者线程虽然已经启动，但是不在运行
		// 或者线程已经结束
		if (heartThread == null
				|| (heartThread.isAlive() && !heartThread.isRunning)
				|| (heartThread != null && heartThread.getState() == Thread.State.TERMINATED)) {
			// Reached only when there is no thread, a live thread already told to stop, or a
			// finished one. A configured interval of 0 or less falls back to 20000 ms, and three
			// consecutive failures are allowed.
			int interval = Global.getInstance().getConfigHeartbeatInterval();
			heartThread = new HeartThread(interval > 0 ? interval : 20000, 3);
			heartThread.start();
			XLog.d("xCloud", "心跳监听线程启动");
		}
	}

	/**
	 * 停止心跳线程
	 */
	public void stopHeart() {
		// 若线程已经结束，不再继续停止。
		// 已经启动，则停止
		if (heartThread != null && heartThread.isAlive()) {
			// Clears the running flag and interrupts the thread so a sleeping loop wakes up and
			// exits, but does not wait for it to end.
			heartThread.stopHeartThread();
			XLog.d("xCloud", "心跳监听线程停止," + Thread.currentThread().getName());
		}
	}

	/**
	 * 停止心跳线程
	 * 
	 * @param millis
	 *            停止心跳后，阻塞调用线程的时间，如果调用线程为心跳线程，则不阻塞
	 */
	public void stopHeart(long millis) {
		// 若线程已经结束，不再继续停止。
		// 已经启动，则停止
		if (heartThread != null && heartThread.isAlive()) {
			heartThread.stopHeartThread();
			// notAutoReconnect runs on the heartbeat thread itself. A thread joining itself can't
			// finish, so the wait would last the whole timeout, or forever when millis is 0.
			if (Thread.currentThread() == heartThread) {
				// 无法对当前线程进行join
			} else {
				try {
					// Waits at most millis for the loop to exit; by Thread.join rules, 0 means
					// wait with no limit.
					heartThread.join(millis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			XLog.d("xCloud", "心跳监听线程停止");
		}
	}

	/**
	 * 线程是否在运行
	 * 
	 * @return
	 */
	public boolean isRunning() {
		// Reports the loop flag, not thread liveness. After stopHeartThread this is false even
		// while the thread is still finishing its last sleep.
		return (heartThread != null) ? heartThread.isRunning : false;
	}

	/**
	 * 打断心跳sleep，即立即执行心跳
	 */
	public void forceHeart() {
		if (heartThread != null && heartThread.isAlive() && heartThread.isRunning) {
			// The interrupt cuts short the current sleep. The loop catches the exception and goes
			// straight to the next heartbeat; during a retry sleep it still counts the failure
			// first.
			heartThread.interrupt();
		}
	}

	/**
	 * 立即执行一次心跳服务
	 */
	public static void forceHeartTask(Context context) {
		Intent intent = new Intent(context, NetTransmissionService.class);
		// The action string selects which request the service handles; forceHeartTask and
		// stopHeartTask differ only in this value.
		intent.setAction("7");
		context.startService(intent);
	}

	/**
	 * 停止心跳服务
	 */
	public static void stopHeartTask(Context context) {
		Intent intent = new Intent(context, NetTransmissionService.class);
		intent.setAction("6");
		context.startService(intent);
	}

	/** 自动连接的定时器 */
	private static Timer reconnectTimer;
	/** 定时器扫描周期 */
	private static final int RECONNECT_TIMER_INTERVAL = 30000;
	/** 是否已经启动 */
	private static volatile boolean isStartedTimer = false;

	/**
	 * 启动后台的自动重连定时器
	 */
	public synchronized void startReconnectTimer() {
		// The static flag prevents a second timer, and any leftover timer is cancelled before it
		// is replaced.
		if (!isStartedTimer) {
			if (reconnectTimer != null) {
				reconnectTimer.cancel();
			}
			XLog.d("xCloud", "后台自动重连定时器启动");
			reconnectTimer = new Timer();
			isStartedTimer = true;
			// Runs first with no delay, then every 30000 ms at a fixed delay. The task cancels its
			// own timer on success, on a still-connected state, or after repeated missing-device
			// results.
			reconnectTimer.schedule(new TimerTask() {
				/** 发现设备多少次不在线后，就不再重连 */
				private static final int ALLOW_NO_DEVICE_TIMES = 3;
				// Belongs to this task instance, so the count starts again at 0 each time the
				// timer is restarted.
				private int noDeviceTimes = 0;

				@Override
				public void run() {
					// 当前没有连接
					// 并且系统有发现服务器断开的标志
					Global global = Global.getInstance();
					// Retries only when the app is not connected and the cut flag is set; any
					// other state stops the timer on the first run.
					if (!global.isConnected() && global.isConnectCut()) {
						// Drops any half-open connection, with a 3000 ms limit, before the new
						// login.
						ConnectionUtil.disconnectServer(3000);
						XLog.d("xCloud", "后台定时器正在尝试自动重连");
						LoginResult result;
						String reconnectDeviceKey = global
								.getLastLoginDeviceKey();//获得用户上次连接的设备密钥

						// 游客登录
						if (global.isTourist()) {
							// A tourist login passes no user name or password.
							result = ConnectionUtil.reConnect(Global.getInstance().getApplicationContext(),
									reconnectDeviceKey, null, null);
						}
						// 用户登录
						else {
							result = ConnectionUtil.reConnect(
									Global.getInstance().getApplicationContext(), reconnectDeviceKey,
									global.getUser().getUserName(), global
											.getUser().getPassword());
						}

						// 重连成功
						if (result == LoginResult.SUCCESS_AND_CONNECTED) {
							XLog.d("xCloud", "后台定时器自动重连成功");
							// 标示已经重连成功
							global.setConnectCut(false);
							// 关闭重连定时器
							reconnectTimer.cancel();
							// Clearing the flag lets a later startReconnectTimer call build a
							// fresh timer.
							isStartedTimer = false;
						}
						// 设备不在线
						else if (result == LoginResult.FAILED_NO_DEVICE) {
							noDeviceTimes++;

							// Example: FAILED_NO_DEVICE on runs one, two and three brings the
							// count to 3. The timer then gives up about 60 seconds after it
							// started, and other failures don't reset the count.
							if (noDeviceTimes >= ALLOW_NO_DEVICE_TIMES) {
								// 关闭重连定时器
								reconnectTimer.cancel();
								isStartedTimer = false;
								XLog.d("xCloud", "后台重连定时器发现设备多次不在线，不再自动重连");

								// 标示已经重连失败
								global.setConnectCut(true);
								global.setConnected(false, null, null);
								final String reconnectDevKey = global
										.getLastLoginDeviceKey();
								XLog.d("xCloud",
										"后台重连定时器弹出断开连接的通知，断开的设备是：" + reconnectDevKey);
								String cutDeviceName = (global.getPreConnectedDevice() != null) ? global.getPreConnectedDevice()
										.getName() :"";
								if (global.isAutoShowReconnectDialogWhenDisconnected()) {
									ConnectionUtil
											.reConnectHint(
													context,
													context.getString(
															R.string.connection_cut,
															cutDeviceName),
													reconnectDevKey);
								}
							}
						}
						// 其他原因
						else {
							// The timer keeps running, so the next attempt comes 30000 ms later.
							XLog.d("xCloud", "后台定时器自动重连失败");
							// 标示已经重连失败
							global.setConnectCut(true);
						}
					} else {
						XLog.d("xCloud", "后台定时器发现已经连上或未断开，停止定时器");
						reconnectTimer.cancel();
						isStartedTimer = false;
					}
				}
			}, 0, RECONNECT_TIMER_INTERVAL);
		}
	}

	/**
	 * 停止自动重连定时器
	 */
	public synchronized static void stopReconnectTimer() {
		// Both the flag and a timer object are required, so calling this when nothing was started
		// does nothing.
		if (isStartedTimer && reconnectTimer != null) {
			XLog.d("xCloud", "后台自动重连定时器停止");
			reconnectTimer.cancel();
			isStartedTimer = false;
		}
	}

	/**
	 * <p>
	 * <b>心跳检测线程</b>
	 * </p>
	 * 
	 */
	private class HeartThread extends Thread {
		/** 重连次数（心跳断线后，重连的次数） */
		private int autoReconnectTime = 0;
		/** 允许尝试重连的最大次数 */
		public static final int maxAutoReconnectTimes = 1;
		/** 非允许后台操作时，最多自动重连的次数 */
		public static final int maxAutoReconnectTimesBackground = 10;
		/** 重连尝试的间隔时间 */
		public static final int autoReconnectInterval = 3000;
		/** 非允许后台操作时，重连尝试的间隔时间 */
		public static final int autoReconnectIntervalBackground = 10000;
		/** 心跳允许的网络最大超时时间 */
		public static final int heartAllowNativeTimout = 60000;
		/** 设备序列号 */
		private String deviceSerNum = "";
		/** 心跳发包间隔时间（单位毫秒） */
		private long interval = 20000;
		/** 心跳数据包连续发送失败多少次，才执行断线处理 */
		private int maxFailedTimes = 3;
		/** 心跳数据包连续发送失败次数 */
		private int failedTimes;
		/** 心跳线程True心跳;False停止心跳 */
		private volatile boolean isRunning = true;
		/** 全局变量 */
		private Global global;

		/**
		 * 构造方法
		 * 
		 * @param interval
		 *            心跳发包间隔时间（毫秒）
		 * @param maxFailTimes
		 *            心跳数据包连续发送失败多少次，才执行断线处理
		 */
		public HeartThread(long interval, int maxFailTimes) {
			global = Global.getInstance();

			this.interval = interval;
			// The serial is read once here and sent with every heartbeat.
			deviceSerNum = SystemUtil.getDeviceSerNum(global
					.getApplicationContext());
			this.maxFailedTimes = maxFailTimes;
			// 设置本线程优先级
			setPriority(MIN_PRIORITY);
		}

		@Override
		public void run() {
			try {
				// Waits one second before the first heartbeat; an interrupt here is printed and
				// the loop starts anyway.
				sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			String curThreadName = Thread.currentThread().getName();
			// 一直执行
			while (isRunning) {
				XLog.d("xCloud", "正在发送心跳包," + curThreadName);
				// A result of 0 means online and 8 means the device is offline. Any other value
				// counts as an uncertain failure. The network timeout is 60000 ms.
				int returnInt = ConnectionUtil.heartBeat(deviceSerNum,
						heartAllowNativeTimout);
				XLog.d("xCloud", "发送心跳包结果：" + returnInt + "," + curThreadName);
				// 心跳发送成功
				if (returnInt == 0) {
					XLog.d("xCloud", "心跳成功，在线," + curThreadName);
					// 标示连续检测失败的次数已经归零
					failedTimes = 0;
				}
				// 设备已下线，直接执行断线处理
				else if (returnInt == 8) {
					handleDisconnection();
				}
				// 心跳失败
				else {
					XLog.d("xCloud", "心跳失败，不确定," + curThreadName);

					// 若失败次数达到最大值
					// 则执行断线处理
					if (failedTimes >= maxFailedTimes) {
						XLog.d("xCloud", "心跳失败，不确定，超过最大重试次数，断线," + curThreadName);
						handleDisconnection();
					}
					XLog.d("xCloud", "心跳失败，不确定，正准备重试," + curThreadName);
					try {
						sleep(autoReconnectInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// 标示连续检测失败的次数增加1
					failedTimes++;
					// Skips the normal interval, so uncertain failures are retried every 3000 ms.
					continue;
				}

				// Sleeps after a success or a code 8; forceHeart or stopHeartThread can wake it
				// early.
				try {
					// 开始睡眠
					sleep(interval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			XLog.d("xCloud", "停止心跳检测," + curThreadName);
		}

		/**
		 * 终止心跳线程
		 */
		public synchronized void stopHeartThread() {
			// The flag is never set back to true, so a stopped HeartThread is never reused and
			// startHeart builds a new one.
			if (isRunning) {
				isRunning = false;
				interrupt();
			}
		}

		/**
		 * 重连
		 * 
		 * @return true连接成功，false连接失败
		 */
		private boolean autoReconnect() {
			boolean result = false;
			XLog.d("xCloud", "断线,正在尝试自动重连");
			LoginResult returnLog = null;
			// Reconnects to the device from the last login.
			String reconnectDeviceKey = global.getLastLoginDeviceKey();
			// 游客登录
			if (global.isTourist()) {
				returnLog = ConnectionUtil.reConnect(getReconnectContext(),
						reconnectDeviceKey, null, null);
			}
			// 用户登录
			else {
				returnLog = ConnectionUtil.reConnect(getReconnectContext(),
						reconnectDeviceKey, global.getUser().getUserName(),
						global.getUser().getPassword());
			}

			// 重连成功
			if (returnLog == LoginResult.SUCCESS_AND_CONNECTED) {
				XLog.d("xCloud", "自动重连成功");
				result = true;
				// 标示重连次数为0
				autoReconnectTime = 0;
				global.setConnectCut(false);
			}
			// 其他原因
			else {
				// autoReconnectTime counts failed attempts in this thread and is reset only by a
				// success; handleDisconnection compares it with the foreground and background
				// limits.
				XLog.d("xCloud", "自动重连失败");
				// 标示已经重连失败
				global.setConnectCut(true);
				// 重连次数+1
				autoReconnectTime++;
			}
			return result;
		}

		/**
		 * The current screen, or in the background (no screen) the manager's context.
		 */
		private Context getReconnectContext() {
			Context curActivity = global.getCurActivity();
			// Prefers the screen currently shown and falls back to the manager's context in the
			// background.
			return curActivity != null ? curActivity : context;
		}

		/**
		 * 不再自动重连
		 * @param isStartReconnectTimer 是否在弹出的不再重连通知之后，启动定时器进行重连
		 */
		private void notAutoReconnect(boolean isStartReconnectTimer) {
			XLog.d("xCloud", "断线,不再自动重连," + Thread.currentThread().getName());
			// State is updated before the hint and listeners run, so they see the connection as
			// cut.
			global.setConnected(false, null, null);
			global.setConnectCut(true);
			// 给用户弹出不再重连的通知
			final String reconnectDevKey = global.getLastLoginDeviceKey();
			XLog.d("xCloud", "心跳检测到连接断开，重连的设备：" + reconnectDevKey);
			String cutDeviceName;
			if(global.getPreConnectedDevice() != null) {
				cutDeviceName = global.getPreConnectedDevice().getName();
			}
			else {
				cutDeviceName = "";
			}
			// 是否能弹出重连的窗口
			if (global.isAutoShowReconnectDialogWhenDisconnected()) {
				ConnectionUtil.reConnectHint(context,
						context.getString(R.string.connection_cut, cutDeviceName),
						reconnectDevKey);
			}
			// 通知全部的掉线监听
			for (OnConnectionCutListener onConnectionCutListener : onConnectionCutListenerList) {
				// Listeners are called on the heartbeat thread, not the main thread.
				onConnectionCutListener.onConnectionCut();
			}
			// 启动后台的自动重连定时器
			if(global.isConfigAutoReconnect()) {
				// The fallback timer starts only when auto-reconnect is configured, the caller
				// asks for it, and the system is waiting or the app is not on top.
				if (isStartReconnectTimer) {
					if (global.isSystemWaiting()
							|| !SystemUtil.isTopActivity(context)) {
						startReconnectTimer();
					}
				}
			}
			// Called from the heartbeat thread, this sets the flag and interrupts the thread
			// itself, so the next sleep throws at once and the loop ends.
			stopHeart();
		}

		/**
		 * 处理断线
		 */
		private void handleDisconnection() {
			try {
				// 是否需要自动重连
				boolean needAutoReconnect = false;
				
				// Auto-reconnect needs configuration, a LAN device, a connected state and a retry
				// count below the limit: 1 in the foreground, 10 in the background. Example: a
				// foreground count of 0 passes 0 < 1.
				if(global.isConfigAutoReconnect()) {
					//断线的设备必须是局域网连接
					if(global.getCurConnectedDevice() != null && global.getCurConnectedDevice().isLanDevice()) {
						// 前台运行时的自动重连
						if (SystemUtil.isTopActivity(context)) {
							if ((autoReconnectTime < maxAutoReconnectTimes)
									&& global.isConnected()
									&& (global.getCurConnectedDevice() != null)) {
								XLog.d("xCloud",
										"程序在前台运行，需要自动重连,已重连次数:"
												+ autoReconnectTime);
								needAutoReconnect = true;
							}
						}
						// 后台运行尝试重连
						else {
							if ((autoReconnectTime < maxAutoReconnectTimesBackground)
									&& global.isConnected()
									&& (global.getCurConnectedDevice() != null)) {
								XLog.d("xCloud",
										"程序在后台运行，需要自动重连,已重连次数:"
												+ autoReconnectTime);
								needAutoReconnect = true;
							}
						}
					}
				}

				// 需要自动重连
				if (needAutoReconnect) {
					XLog.d("xCloud", "开始尝试自动重连");
					// A failed attempt raises the count, for example from 0 to 1, which already
					// meets the foreground limit.
					boolean isReconnected = autoReconnect();
					if (!isReconnected) {
						while (autoReconnectTime < maxAutoReconnectTimes) {
							isReconnected = autoReconnect();
						}
					}
					if (!isReconnected) {
						XLog.d("xCloud", "自动重连已经尽力了,不再执行自动重连,由用户手动重连");
						// 不再自动重连，但是可以弹出通知
						notAutoReconnect(true);
					}
				}
				// 不需要自动重连
				else {
					XLog.d("xCloud", "不再执行自动重连,由用户手动重连");
					// 不再自动重连，但是可以弹出通知
					notAutoReconnect(true);
				}
			} catch (Exception e) {
				// Any exception here is printed and swallowed so the heartbeat loop keeps going.
				e.printStackTrace();
			}
		}
	}
}
