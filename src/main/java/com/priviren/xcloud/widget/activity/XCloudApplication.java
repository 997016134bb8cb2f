/*
 * Process entry point that prepares global state and background services before any screen runs.
 * onCreate stores the application context in Global and installs XCloudUncaughtExceptionHandler as
 * the default handler. init then updates and initialises the native library, loads preferences,
 * records the network type and starts the transmission and local scanning services. Afterwards,
 * receivers for screen off/on, unlock and battery changes are registered, Global's waiting flag is
 * cleared, and initChannel resolves the channel id last and stores its ChannelType in Global.
 */
package com.priviren.xcloud.widget.activity;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.services.impl.NativeLibController;
import com.priviren.xcloud.type.ChannelType;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.NetWorkUtil;
import com.priviren.xcloud.widget.broadcast.BatteryChangedReceiver;
import com.priviren.xcloud.widget.broadcast.ScreenChangeReceiver;
import com.priviren.xcloud.widget.service.LocalInspectService;
import com.priviren.xcloud.widget.service.NetTransmissionService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件名：XCloudApplication.java
 * 用途：系统启动入口
 */

public class XCloudApplication extends Application
{
    private ScreenChangeReceiver screenChangeReceiver = null;
    private BatteryChangedReceiver batteryChangedReceiver = null;

    private void init()
    {
        NativeLibController.getInstance().updateLocalNativeLib(
                getApplicationContext());

        // 初始化本地存储文件和库文件
        NativeLibController.getInstance().initNativeLib(
                getApplicationContext());

        // 加载全局参数配置
        Global.getInstance().loadGlobalConfigFromPref();

        // 判断网络模式
        NetworkType networkType = NetWorkUtil
                .getConnctedNetworkType(XCloudApplication.this);

        // The network type is stored in Global before either service is started, so it is already
        // set when they launch.
        Global.getInstance().setNetworkType(networkType);

        // 启动网络传输服务
        Intent intent = new Intent(getApplicationContext(),
                NetTransmissionService.class);
        getApplicationContext().startService(intent);

        // 启动本地文件扫描服务
        intent = new Intent(getApplicationContext(), LocalInspectService.class);
        getApplicationContext().startService(intent);
    }

    /**
     * Resolves the channel id, giving priority to the value saved in xCloud/.res/.channel under
     * the SD card path over the manifest's CHANNEL_ID meta-data. When the file is missing, the
     * meta-data value is written into it; when it exists, its first line is used and the meta-data
     * is the fallback if that line is empty. Example: meta-data "A", file holding "B" gives "B";
     * an empty file gives "A".
     */
    private void initChannel()
    {
        DataInputStream dis = null;
        DataOutputStream dos = null;
        File channelFile = null;
        String channelId = "";
        String metaChannelId = "";

        try
        {
            // 读取市场ID
            String channelName = this.getPackageManager()
                    .getApplicationInfo(this.getPackageName(),
                            PackageManager.GET_META_DATA).metaData
                    .getString("CHANNEL_ID");
            // Kept apart from channelName so the generic catch below can still fall back to the
            // manifest value after the file handling fails.
            metaChannelId = channelName;

            File dir = new File(FileUtil.getSDCardPath() + "/xCloud/.res");

            if (!dir.exists())
            {
                dir.mkdirs();
            }

            channelFile = new File(dir.getAbsolutePath() + File.separator
                    + ".channel");

            // 判断资源文件是否已存在
            if (!channelFile.exists())
            {
                // 创建资源文件
                if (channelFile.createNewFile())
                {
                    // The value is written with no line terminator, so the readLine on a later
                    // start returns the whole stored value.
                    dos = new DataOutputStream(
                            new FileOutputStream(channelFile));
                    dos.write(channelName.getBytes());
                }
            }
            else
            {
                dis = new DataInputStream(new FileInputStream(channelFile));
                // readLine returns null for an empty file; that null is turned into "" so the
                // meta-data fallback below applies.
                channelName = dis.readLine();
                channelName = TextUtils.isEmpty(channelName) ? "" : channelName;
            }

            channelId = TextUtils.isEmpty(channelName) ? metaChannelId
                    : channelName;

        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package info cannot be found, channelId stays "" and that empty id is passed
            // to getChannelType.
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any other exception, such as an I/O error on the channel file, falls back to the
            // meta-data value if it was read before the failure, otherwise to "".
            channelId = TextUtils.isEmpty(metaChannelId) ? "" : metaChannelId;
        }
        finally
        {
            // At most one stream is open per call (the writer when the file is created, the reader
            // when it already exists), and whichever it is gets closed here.
            if (dis != null)
            {
                try
                {
                    dis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (dos != null)
            {
                try
                {
                    dos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // 设置全局渠道类型
        ChannelType channelType = ChannelType.getChannelType(channelId);
        Global.getInstance().setChannelType(channelType);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d("xCloud", "启动小云Application：" + this);
        Global.getInstance().setApplicationContext(getApplicationContext());
        // 设置Android系统的Uncaught异常处理器
        Thread.setDefaultUncaughtExceptionHandler(new XCloudUncaughtExceptionHandler(
                this));
        init();
        // 屏幕相关
        screenChangeReceiver = new ScreenChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenChangeReceiver, filter);
        // 电量变化
        batteryChangedReceiver = new BatteryChangedReceiver();
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryChangedReceiver, filter);
        // The waiting flag is cleared only after both receivers are registered.
        Global.getInstance().setSystemWaiting(false);
        // 初始化渠道号
        this.initChannel();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // 低内存，暂时未知如何处理
    }

}
