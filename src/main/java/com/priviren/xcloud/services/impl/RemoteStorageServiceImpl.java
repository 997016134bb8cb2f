/*
 * Polls the connected device from a background thread to learn whether its remote storage is
 * mounted, and publishes each change to Global. The singleton registers itself as a connect
 * listener when created, and connect and disconnect events overwrite the cached status.
 * startDetectStatus launches the single worker loop, stopDetectStatus ends it, and forceDetectOnce
 * cuts the worker's sleep short so a check runs at once. The worker ends by itself when Global
 * reports no connection, so it must be started again after a reconnect.
 */
package com.priviren.xcloud.services.impl;

import android.content.Context;
import android.content.Intent;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.DeviceDiskInfo;
import com.priviren.xcloud.interfaces.OnDeviceConnectChangedListener;
import com.priviren.xcloud.services.BaseService;
import com.priviren.xcloud.type.DeviceDiskStatus;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.widget.service.NetTransmissionService;

/**
 * <b>@UsePlace：</b> <br>
 * 盘符检测服务
 */
public class RemoteStorageServiceImpl implements BaseService,
        OnDeviceConnectChangedListener {
    /**
     * Created lazily by the synchronized getInstance, so every caller shares one poller and one
     * cached status.
     */
    private static RemoteStorageServiceImpl instance;

    /**
     * The status last published; each poll result is compared with it, so notifyChanged runs only
     * when the status changes.
     */
    private RemoteStorageMountStatus remoteStorageMountStatus = RemoteStorageMountStatus.STATUS_INIT_AND_CHECKING;

    private Global global;

    /**
     * While mounted, disk space is refreshed about every 20 seconds, measured by adding up the
     * sleep time in curPassTime.
     */
    private static final int INTERVAL_CHECK_DISK = 1000 * 20;

    /**
     * Sleep between successful polls in milliseconds; 20000 / 5000 means a disk refresh on roughly
     * every fifth mounted poll.
     */
    private static final int INTERVAL_CHECK = 1000 * 5;

    /**
     * Volatile so a running worker sees that it has been replaced and leaves its loop.
     */
    private volatile Thread detectThread;

    public static synchronized RemoteStorageServiceImpl getInstance() {
        if (instance == null) {
            instance = new RemoteStorageServiceImpl();
        }
        return instance;
    }

    private RemoteStorageServiceImpl() {
        this.global = Global.getInstance();
        // Registering here means connect events reach the singleton from its first getInstance
        // call.
        global.registerOnDeviceConnectChangedListener(this);
    }

    private volatile boolean isChecking = false;

    private void notifyChanged() {
        global.setRemoteStorageMountStatus(remoteStorageMountStatus);
    }

    /**
     * 开始盘符检测
     */
    public synchronized void startDetectStatus() {
        // Only one worker runs at a time. A worker still ending after stopDetectStatus is
        // replaced: it leaves its loop once it is no longer detectThread.
        if (detectThread == null || !detectThread.isAlive() || !isChecking) {
            isChecking = true;
            detectThread = new Thread() {
                @Override
                public void run() {
                    // Milliseconds since the last periodic disk refresh; it grows only after a
                    // sleep that was not interrupted.
                    int curPassTime = 0;
                    while (isChecking && detectThread == this) {
                        if (global.isConnected()) {
                            int result = ConnectionUtil
                                    .connectInfoRemote(8);
                            // A result of -1 counts as a failed check and takes the short-retry
                            // branch below.
                            if (result != -1) {
                                RemoteStorageMountStatus resultStatus = RemoteStorageMountStatus
                                        .getObject(result);

                                // A connected device that is not a router is always treated as
                                // mounted, whatever the remote check returned.
                                if (global.getCurConnectedDevice() != null
                                        && !global.getCurConnectedDevice().getDeviceType().isRouter()) {
                                    resultStatus = RemoteStorageMountStatus.STATUS_MOUNTED;
                                }

                                if (resultStatus == RemoteStorageMountStatus.STATUS_MOUNTED) {
                                    // Starting from 0, four uninterrupted 5000 ms sleeps bring
                                    // this to 20000, so the fifth mounted poll refreshes and
                                    // resets it.
                                    if (curPassTime >= INTERVAL_CHECK_DISK) {
                                        ConnectionUtil
                                                .getRemoteDevDiskSpaceInfoAndRefresh();
                                        curPassTime = 0;
                                    }
                                }
                                if (resultStatus != remoteStorageMountStatus) {
                                    // On switching into mounted, disk space is fetched right away
                                    // instead of waiting for the periodic refresh.
                                    if (resultStatus == RemoteStorageMountStatus.STATUS_MOUNTED) {
                                        ConnectionUtil
                                                .getRemoteDevDiskSpaceInfoAndRefresh();
                                    }
                                    remoteStorageMountStatus = resultStatus;
                                    // When storage becomes unmounted, an empty disk info marked
                                    // not mounted is stored, but only while a device is connected.
                                    if (remoteStorageMountStatus == RemoteStorageMountStatus.STATUS_NOT_MOUNT) {
                                        Device curDevice = global.getCurConnectedDevice();
                                        if (curDevice != null) {
                                            DeviceDiskInfo deviceDiskInfo = new DeviceDiskInfo();
                                            deviceDiskInfo.setDiskStatus(DeviceDiskStatus.STATUS_NOT_MOUNT);
                                            global.setRemoteStorage(deviceDiskInfo);
                                        }


                                    }
                                    notifyChanged();
                                }

                                // An interrupt from forceDetectOnce or stopDetectStatus lands
                                // here, skipping the time increment so the loop checks again at
                                // once.
                                try {
                                    Thread.sleep(INTERVAL_CHECK);
                                    curPassTime += INTERVAL_CHECK;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {// 如果该次检测失败了，则缩短检测的间隔
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // With no connection the worker clears the flag and ends; the identity
                            // check stops a replaced worker from clearing its successor's flag.
                            if (detectThread == this) {
                                RemoteStorageServiceImpl.this.isChecking = false;
                            }
                        }
                    }

                }
            };
            detectThread.start();
        }
    }

    /**
     * 停止盘符检测服务
     */
    public synchronized void stopDetectStatus() {
        if (detectThread != null && detectThread.isAlive()) {
            // The flag is cleared before the interrupt so the woken worker sees it and exits; join
            // waits at most 300 ms.
            isChecking = false;
            detectThread.interrupt();
            try {
                detectThread.join(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 强制盘符检测
     */
    public synchronized void forceDetectOnce() {
        // Interrupting the sleep makes the worker poll immediately instead of after the rest of
        // its interval.
        if (detectThread != null && detectThread.isAlive()) {
            detectThread.interrupt();
        }
    }

    public static void forceDetectOnce(Context context) {
        // Sends the request through NetTransmissionService as an Intent with action "12" instead
        // of touching the worker directly.
        Intent intent = new Intent(context, NetTransmissionService.class);
        intent.setAction("12");
        context.startService(intent);
    }

    /**
     * @see com.priviren.xcloud.interfaces.OnDeviceConnectChangedListener#onDeviceConnected(com.priviren.xcloud.domain.Device,
     * boolean)
     */
    @Override
    public void onDeviceConnected(Device curConnectedDevice,
                                  boolean isReconnect) {
        // Resetting to checking makes the next poll result differ from the cache, so it is
        // published.
        remoteStorageMountStatus = RemoteStorageMountStatus.STATUS_INIT_AND_CHECKING;
    }

    /**
     * @see com.priviren.xcloud.interfaces.OnDeviceConnectChangedListener#onDeviceDisconnect()
     */
    @Override
    public void onDeviceDisconnect() {
        // Only the cached value changes here; Global is updated on the next change the worker
        // detects.
        remoteStorageMountStatus = RemoteStorageMountStatus.STATUS_NOT_MOUNT;
    }

}
