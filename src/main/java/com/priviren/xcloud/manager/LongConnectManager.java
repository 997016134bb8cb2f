/*
 * Keeps a device connection alive with a background heartbeat thread and recovers when it drops.
 * startHeart runs a HeartThread that calls ConnectionUtil.heartBeat in a loop; a rejected or
 * repeatedly failing heartbeat goes to handleDisconnection, which either reconnects in place or
 * gives up. Giving up clears the Global connection state, shows the reconnect hint, notifies every
 * registered OnConnectionCutListener and may start a timer that keeps retrying every 30 seconds.
 * The listener list, the timer and its started flag are static, so all instances share them, while
 * each instance owns its own heartbeat thread.
 */
package com.priviren.xcloud.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.priviren.xcloud.R;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.service.NetTransmissionService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 长连接管理器<br>
 * 设备断开连接处理，设备断开后的自动重连
 */
public class LongConnectManager {

    /**
     * 重连定时器的间隔
     */
    private static final int RECONNECT_TIMER_INTERVAL = 30000;
    /**
     * 后台自动重连定时器
     */
    private static Timer reconnectTimer;
    /**
     * Shared by every instance; notAutoReconnect walks this list, while register and unregister
     * change it under the class lock.
     */
    private static List<OnConnectionCutListener> onConnectionCutListenerList = new ArrayList<OnConnectionCutListener>();
    /**
     * Volatile because the timer task clears it on the timer thread while callers on other threads
     * read it.
     */
    private static volatile boolean isStartedTimer = false;
    private Context context;
    /**
     * Replaced by a new thread in startHeart only when there is none or the old one has ended, so
     * one instance runs at most one heartbeat loop at a time.
     */
    private HeartThread heartThread;

    /**
     * The context is used later by the heartbeat thread and the timer task for the foreground
     * check, string resources and the reconnect hint.
     */
    public LongConnectManager(Context context) {
        this.context = context;
    }

    /**
     * 开始强制一次心跳
     */
    public static void forceHeartTask(Context context) {
        // The heartbeat is not run here; the request is sent to NetTransmissionService, and the
        // action string is what that service reads.
        Intent n = new Intent(context, NetTransmissionService.class);
        n.setAction("7");
        context.startService(n);
    }

    /**
     * Null is ignored, and the contains check keeps a listener from being added twice, so it is
     * called at most once per disconnection.
     */
    public static synchronized void registerOnConnectionCutListener(
            OnConnectionCutListener onConnectionCutListener) {
        if (onConnectionCutListener != null) {
            if (!onConnectionCutListenerList.contains(onConnectionCutListener)) {
                onConnectionCutListenerList.add(onConnectionCutListener);
            }
        }
    }

    /**
     * 停止心跳
     */
    public static void stopHeartTask(Context context) {
        // Like forceHeartTask, this only sends an action to NetTransmissionService and does not
        // touch this class's own heartbeat thread.
        Intent n = new Intent(context, NetTransmissionService.class);
        n.setAction("6");
        context.startService(n);
    }

    /**
     * 停止自动重连的定时器
     */
    public static synchronized void stopReconnectTimer() {
        // Does nothing unless a timer was started, so calling it repeatedly or before any start is
        // harmless.
        if (isStartedTimer) {
            if (reconnectTimer != null) {
                Log.d("xCloud", "后台自动重连定时器停止");
                reconnectTimer.cancel();
                isStartedTimer = false;
            }
        }
    }

    /**
     * 解除断开连接的事件监听
     *
     * @param onConnectionCutListener
     */
    public static synchronized void unregisterOnConnectionCutListener(
            OnConnectionCutListener onConnectionCutListener) {
        // Null is ignored; removing an unregistered listener leaves the list unchanged.
        if (onConnectionCutListener != null) {
            if (onConnectionCutListenerList.contains(onConnectionCutListener)) {
                onConnectionCutListenerList.remove(onConnectionCutListener);
            }
        }
    }

    /**
     * 强制启动一次心跳任务，如果心跳正在运行的时候调用此方法，将会立即唤醒心跳继续这次循环。
     */
    public void forceHeart() {
        // Interrupting the running thread ends its current sleep early, so the next heartbeat is
        // sent at once instead of after the full interval.
        if (heartThread != null && heartThread.isAlive() && heartThread.isRunning) {
            heartThread.interrupt();
        }
    }

    /**
     * 心跳线程是否在运行
     */
    public boolean isRunning() {
        // Returns false when no thread was ever created.
        return heartThread != null ? heartThread.isRunning : false;
    }

    /**
     * 开始心跳
     */
    public void startHeart() {
        if (heartThread == null || !heartThread.isAlive()) {
            // Heartbeats every 10 seconds, and allows 3 unclear failures before
            // handleDisconnection is asked to decide.
            heartThread = new HeartThread(10000, 3);
            heartThread.start();
            Log.d("xCloud", "心跳监听线程启动");
        }
    }

    /**
     * 开始自动重连的定时器
     */
    public synchronized void startReconnectTimer() {
        // Guards against a second timer; a timer that ended on its own has already cleared the
        // flag, so it can be started again.
        if (!isStartedTimer) {
            // Cancels any leftover timer so only one reconnect task runs.
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
            }
            Log.d("xCloud", "后台自动重连定时器启动");
            reconnectTimer = new Timer();
            // The delay of 0 runs the first attempt at once; after that it repeats every 30
            // seconds until a branch below cancels it.
            reconnectTimer.schedule(new TimerTask() {

                private static final int ALLOW_NO_DEVICE_TIMES = 3;
                // Each new timer gets a new task, so this count starts at zero per timer. It is
                // never reset between runs, so three no-device results in total, not only in a
                // row, end the timer.
                private int noDeviceTimes = 0;

                @Override
                public void run() {
                    Global global = Global.getInstance();
                    // Stops the timer when a connection is back or the cut flag was cleared
                    // elsewhere, for example by the heartbeat thread's own reconnect.
                    if (global.isConnected() || !global.isConnectCut()) {
                        Log.d("xCloud", "后台定时器发现已经连上或未断开，停止定时器");
                        reconnectTimer.cancel();
                        isStartedTimer = false;
                    } else {
                        // Drops the old server link, with a 3000 ms limit, before logging in
                        // again.
                        ConnectionUtil.disconnectServer(3000);
                        Log.d("xCloud", "后台定时器正在尝试自动重连");
                        String deviceKey = global.getLastLoginDeviceKey();
                        LoginResult loginResult = null;
                        // A tourist reconnects without credentials; otherwise the stored user name
                        // and password are sent.
                        if (global.isTourist()) {
                            loginResult = ConnectionUtil.reConnect(
                                    Global.getInstance().getCurActivity(),
                                    deviceKey, null, null);
                        } else {
                            loginResult = ConnectionUtil.reConnect(
                                    Global.getInstance().getCurActivity(),
                                    deviceKey, global.getUser().getUserName(),
                                    global.getUser().getPassword());
                        }
                        // On success the cut flag is cleared and the timer stops, so the next run
                        // will not retry.
                        if (loginResult == LoginResult.SUCCESS) {
                            Log.d("xCloud", "后台定时器自动重连成功");
                            global.setConnectCut(false);
                            reconnectTimer.cancel();
                            isStartedTimer = false;
                        } else if (loginResult == LoginResult.FAILED_NO_DEVICE) {
                            // Example: runs at 0 s, 30 s and 60 s that all report no device bring
                            // this to 3, and the third run cancels the timer and shows the hint.
                            noDeviceTimes++;
                            if (noDeviceTimes >= ALLOW_NO_DEVICE_TIMES) {
                                reconnectTimer.cancel();
                                isStartedTimer = false;
                                Log.d("xCloud", "后台重连定时器发现设备多次不在线，不再自动重连");
                                // Marks the connection as gone and cut so other code sees the same
                                // state as when the heartbeat thread gives up.
                                global.setConnected(false, null, null);
                                global.setConnectCut(true);
                                //记录断开连接的设备key
                                String deviceKey1 = global
                                        .getLastLoginDeviceKey();
                                Log.d("xCloud", "后台重连定时器弹出断开连接的通知，断开的设备是：" + deviceKey1);
                                // 弹出重连提示框
                                ConnectionUtil
                                        .reConnectHint(
                                                context,
                                                context.getString(R.string.connection_cut_tip),
                                                deviceKey1);
                            }
                        } else {
                            // Any other result keeps the timer going, so the next attempt comes 30
                            // seconds later.
                            Log.d("xCloud", "后台定时器自动重连失败");
                            global.setConnectCut(true);
                        }
                    }
                }
            }, 0, RECONNECT_TIMER_INTERVAL);
            // Set after scheduling; the first run may already have started on the timer thread.
            isStartedTimer = true;
        }
    }

    /**
     * 停止心跳<br>
     * 1.标识置为false，使其不再循环<br>
     * 2.将线程释放
     */
    public void stopHeart() {
        // Returns without waiting, so the thread may still finish its current heartbeat call after
        // this returns.
        if (heartThread != null && heartThread.isAlive()) {
            heartThread.stopHeartThread();
            Log.d("xCloud", "心跳监听线程停止");
        }
    }

    /**
     * 停止心跳<br>
     * 1.标识置为false，使其不再循环<br>
     * 2.将线程释放
     *
     * @param waitCount 等待心跳自动释放的时间
     */
    public void stopHeart(long waitCount) {
        if (heartThread != null && heartThread.isAlive()) {
            heartThread.stopHeartThread();
            // A thread that joins itself would block until the timeout, so the join is skipped
            // when this is called from the heartbeat thread.
            if (Thread.currentThread() != heartThread) {
                try {
                    heartThread.join(waitCount);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d("xCloud", "心跳监听线程停止");
        }
    }

    /**
     * 心跳检测线程<br>
     * 定时发送心跳包，断线时处理自动重连
     */
    private class HeartThread extends Thread {
        /**
         * 前台自动重连的间隔,单位毫秒
         */
        public static final int autoReconnectInterval = 3000;
        /**
         * 后台自动重连的间隔时间，单位毫秒
         */
        public static final int autoReconnectIntervalBackground = 10000;
        /**
         * 心跳等待底层响应的超时时间，单位毫秒
         */
        public static final int heartAllowNativeTimout = 60 * 1000;
        /**
         * 前台时最大的自动重连次数
         */
        public static final int maxAutoReconnectTimes = 1;
        /**
         * 后台允许的最大自动重连次数
         */
        public static final int maxAutoReconnectTimesBackground = 10;
        private Global global;
        /**
         * 当前设备标识码
         */
        private String deviceSerNum;
        /**
         * 自动心跳间隔
         */
        private long interval = 20 * 1000;
        /**
         * 标识当前心跳检测线程是否在运行
         */
        private volatile boolean isRunning;

        /**
         * 最大的失败次数(包括超时)
         */
        private int maxFailedTimes = 3;

        /**
         * 已经失败的次数(包括超时)
         */
        private int failedTimes;

        /**
         * 已经自动重连的次数统计
         */
        private int autoReconnectTime = 0;

        /**
         * Constants and limits are read from here; the MAC from SystemUtil serves as the
         * identifier sent with each heartbeat.
         */
        public HeartThread(long interval, int maxFailNum) {
            global = Global.getInstance();
            this.deviceSerNum = "";
            this.interval = interval;
            this.deviceSerNum = SystemUtil.getDeviceMac(context);
            this.maxFailedTimes = maxFailNum;
            setPriority(Thread.MIN_PRIORITY);
        }

        /**
         * 自动重连
         */
        private void autoReconnect() {
            // Clears the old server link, with a 3000 ms limit, before the login attempt, the same
            // as the timer task.
            ConnectionUtil.disconnectServer(3000);
            Log.d("xCloud", "断线,正在尝试自动重连");
            String deviceKey = global.getLastLoginDeviceKey();
            LoginResult loginResult = null;
            if (global.isTourist()) {
                loginResult = ConnectionUtil.reConnect(Global.getInstance().getCurActivity(), deviceKey, null, null);
            } else {
                loginResult = ConnectionUtil.reConnect(Global.getInstance().getCurActivity(), deviceKey, global.getUser().getUserName(), global.getUser().getPassword());
            }
            // A success resets the count so a later drop gets the full allowance again; a failure
            // adds one toward the foreground or background limit.
            if (loginResult == LoginResult.SUCCESS) {
                Log.d("xCloud", "自动重连成功");
                autoReconnectTime = 0;
                global.setConnectCut(false);
            } else {
                Log.d("xCloud", "自动重连失败");
                global.setConnectCut(true);
                autoReconnectTime++;
            }
        }

        /**
         * 处理断开连接的情况<br>
         * 1:app在前台或后台时分别有各自的最大自动重连次数<br>
         * 2:如果重连次数超过最大限制,则不再自动重连,改由用户手动重连
         *
         * @return 是否执行了自动重连
         */
        private boolean handleDisconnection() {
            try {
                boolean allowWork = false;
                boolean shouldReconn = false;
                // The limit depends on where the app is: in the foreground maxAutoReconnectTimes
                // is 1, so one attempt; in the background up to 10 attempts are allowed.
                if (SystemUtil.isTopActivity(context)) {
                    // 如果app在前台
                    if (autoReconnectTime < maxAutoReconnectTimes) {
                        if (global.isConnected() && global.getCurPCDevice() != null) {
                            // 如果之前保持了连接,且有当前设备,则需要重连
                            shouldReconn = true;
                            Log.d("xCloud", "程序在前台运行，需要自动重连,已重连次数:" + autoReconnectTime);
                        }
                    }
                } else {
                    // 如果app在后台运行
                    if (autoReconnectTime < maxAutoReconnectTimesBackground) {
                        if (global.isConnected() && global.getCurPCDevice() != null) {
                            // 如果之前保持了连接,且有当前设备,则需要重连
                            shouldReconn = true;
                            Log.d("xCloud", "程序在后台运行，需要自动重连,已重连次数:" + autoReconnectTime);
                        }
                    }
                }
                // Returns true when a reconnect was attempted, whether or not it worked, so run
                // keeps looping. It returns false when the limit is used up or no connected device
                // was recorded.
                if (shouldReconn) {
                    allowWork = true;
                    Log.d("xCloud", "开始尝试自动重连");
                    autoReconnect();
                } else {
                    Log.d("xCloud", "不再执行自动重连,由用户手动重连");
                    // Passing true lets notAutoReconnect start the 30-second timer when the app is
                    // waiting or not on top.
                    notAutoReconnect(true);
                }
                return allowWork;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * 不再自动重连的通知形式<br>
         * 1.global的状态变量<br>
         * 2.弹出notification<br>
         * 3.执行重连按钮的事件<br>
         *
         * @param shouldStartTimer
         */
        private void notAutoReconnect(boolean shouldStartTimer) {
            Log.d("xCloud", "断线,不再自动重连");
            // Clears the connection before the listeners run, so they already see the disconnected
            // state.
            global.setConnected(false, null, null);
            global.setConnectCut(true);
            //记录断开连接的设备key
            String deviceKey = global.getLastLoginDeviceKey();
            Log.d("xCloud", "心跳检测到连接断开，重连的设备：" + deviceKey);
            // 弹出重连提示框
            ConnectionUtil.reConnectHint(context, context.getString(R.string.connection_cut_tip), deviceKey);
            // 调用已注册的断开连接处理程序
            for (Iterator<OnConnectionCutListener> itr = onConnectionCutListenerList
                    .iterator(); itr.hasNext(); ) {
                // Listeners run in registration order on the heartbeat thread, and an exception
                // from one skips the rest.
                OnConnectionCutListener onConnectionCutListener = itr.next();
                onConnectionCutListener.onConnectionCut();
            }


            //开启自动重连定时器
            if (shouldStartTimer && (global.isSystemWaiting() || !SystemUtil.isTopActivity(context))) {
                // In the foreground, with the system not waiting, no timer starts and reconnecting
                // is left to the user through the hint.
                startReconnectTimer();
            }
        }

        @Override
        public void run() {
            // Set here rather than in the constructor, so the loop begins only once the thread is
            // actually running.
            isRunning = true;
        /* 延时一段时间,等待真正连接成功。 */
            try {
                // An interrupt here, for example from forceHeart, only cuts the wait short; the
                // loop still runs unless isRunning was cleared.
                sleep(3 * 1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            String tName = Thread.currentThread().getName();
            while (isRunning) {//只要isRunning为true,就继续心跳
                String heartInfo = "";
                Log.d("xCloud", "正在发送心跳包," + tName);
                // The call is given up to 60 seconds; the branches below tell apart -1, 0, 8 and
                // any other code.
                int heartResultCode = ConnectionUtil.heartBeat(this.deviceSerNum, heartAllowNativeTimout);
                Log.d("xCloud", "发送心跳包结果：" + heartResultCode + "," + tName);
                // This exit does not reconnect or notify listeners; it only marks native as down
                // and ends the loop.
                if (heartResultCode == -1) {
                    // localNative没响应
                    ConnectionUtil.showNativeDiedDialog();
                    heartInfo = "心跳超时，底层死亡，停止心跳检测";
                    Log.d("xCloud", heartInfo + "," + tName);
                    global.setNativeLive(false);
                    isRunning = false;
                    break;
                } else if (heartResultCode == 0) {
                    // 心跳成功,重置失败次数
                    heartInfo = "心跳成功，在线," + tName;
                    Log.d("xCloud", heartInfo);
                    // A success clears the failure count, so only unclear failures in a row lead
                    // to a disconnection.
                    failedTimes = 0;
                    try {
                        // forceHeart and stopHeartThread interrupt this sleep; the exception is
                        // caught, so the loop then checks isRunning again.
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (heartResultCode == 8) {
                    // 服务端拒绝,断线
                    if (!handleDisconnection()) {
                        heartInfo = "心跳失败，断线," + tName;
                        Log.d("xCloud", heartInfo);
                        isRunning = false;
                        break;
                    } else {
                        // The reconnect can take a while, and stopHeartThread may have cleared the
                        // flag meanwhile, so the loop exits before sleeping again.
                        if (!isRunning) {
                            break;
                        }
                        // A local that hides the heartbeat interval field: it waits 3000 ms in the
                        // foreground or 10000 ms in the background before the next heartbeat.
                        long interval = 0;
                        if (SystemUtil.isTopActivity(context)) {
                            // 如果app在前台
                            interval = autoReconnectInterval;
                        } else {
                            // 如果app在后台运行
                            interval = autoReconnectIntervalBackground;
                        }
                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // 出错,超时或返回不正常
                    heartInfo = "心跳失败，不确定," + tName;
                    Log.d("xCloud", heartInfo);
                    // 失败次数超过限定次数后交给handleDisconnection决定是否重连
                    if (failedTimes < maxFailedTimes || handleDisconnection()) {
                        heartInfo = "心跳失败，不确定，正准备重试," + tName;
                        Log.d("xCloud", heartInfo);
                        try {
                            sleep(3 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Incremented after the retry wait as well, so the count keeps growing
                        // while handleDisconnection keeps allowing retries.
                        failedTimes++;
                    } else {
                        heartInfo = "心跳失败，不确定，超过最大重试次数，断线," + tName;
                        Log.d("xCloud", heartInfo);
                        isRunning = false;
                        break;
                    }
                }
            }
            Log.d("xCloud", "停止心跳检测," + tName);
        }

        /**
         * 释放心跳所有资源的方法
         * 1. 更改标识置为false，不再进行心跳循环
         * 2. 尝试中断一次睡眠，来使其重新进入线程同步处的控制
         */
        public synchronized void stopHeartThread() {
            // Only acts while the loop is running, so a second call does not interrupt the thread
            // again.
            if (isRunning) {
                isRunning = false;
                // 唤醒因为sleep被暂停的线程来结束这次心跳，会抛出一个InterruptedException
                this.interrupt();
            }
        }

    }

    /**
     * 断开连接事件监听器
     */
    public interface OnConnectionCutListener {
        /**
         * 断开连接，在断开连接时需要处理的事件
         */
        public void onConnectionCut();
    }

}
