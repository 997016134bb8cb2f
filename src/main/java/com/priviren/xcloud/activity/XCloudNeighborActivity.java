/*
 * Shows the name of the current network and the last connected PC device. It also lists PC devices
 * found on the local Wi-Fi network and lets the user connect to one of them. onCreate builds the
 * views and registers for connection-cut callbacks, and onResume refreshes the header and then
 * either starts a scan or resets device statuses. Scanning and connecting each run on a background
 * thread kept in a field, and isAlive checks stop a second scan or connect while one is running.
 * Results come back through runOnUiThread, where the adapter and the header are refreshed. The
 * device list and the adapter are static, so the static clearXCloudNeighborDeviceList can empty
 * the list without an instance.
 */
package com.priviren.xcloud.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.adapter.XCloudNeighborAdapter;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.manager.LongConnectManager;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * NAME : XCloudNeighborActivity.java<br>
 * DESCRIPTION : 群联
 */

public class XCloudNeighborActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, LongConnectManager.OnConnectionCutListener
{
    /**
     * Static so clearXCloudNeighborDeviceList can reach it; initView replaces it with a new
     * adapter each time the activity is created.
     */
    private static XCloudNeighborAdapter xCloudNeighborAdapter;
    private TextView networkTxv;
    private TextView deviceNameTxv;   //PC设备名称
    private TextView noDataTxv;       //无数据显示
    private ListView listView;
    private Button findDeviceBtn;
    private Global global;

    /** 工作线程 */
    private Thread scanDeviceThread;  //扫描局域网机分线程代码
    /**
     * Holds the running connect attempt; both the item tap and the dialog confirm check isAlive on
     * it so only one connect runs at a time.
     */
    private Thread connectThread;

    /** 数据源 */
    private static List<PCDevice> dataList = new ArrayList<PCDevice>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // initView runs after both setContentView and super.onCreate, because it looks up views in
        // this layout and sets the text of topTitleTxv.
        setContentView(R.layout.xcloud_neighbor_layout);
        super.onCreate(savedInstanceState);
        initView();
        global = Global.getInstance();
        // Paired with the unregister in onDestroy; while registered, onConnectionCut refreshes the
        // header.
        LongConnectManager.registerOnConnectionCutListener(this);
    }

    /**
     * DESCRIPTION : 清空XCloudNeighborAdapter的列表数据
     */
    public static void clearXCloudNeighborDeviceList()
    {
        // Posting to mHandler lets this be called from any thread; the null check covers the case
        // where no adapter has been created yet.
        mHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                if (xCloudNeighborAdapter != null)
                {
                    xCloudNeighborAdapter.setDataAndUpdateUI(new ArrayList<PCDevice>());
                }
            }
        });
    }

    private void loadData()
    {
        NetworkType nt = global.getNetworkType();
        String networkName = SystemUtil.getNetworkName(this);
        // When SystemUtil reports "unknow", the label is set only for NETWORK_TYPE_NET (the
        // mobile-network string); for any other type the label keeps its previous text.
        if ("unknow".equals(networkName))
        {
            if (NetworkType.NETWORK_TYPE_NET.equals(nt))
            {
                networkTxv.setText(getString(R.string.mobile_network));
            }
        }
        else
        {
            networkTxv.setText(networkName);
        }

        /** 加载最新连接的设备信息 */
        if (global.isConnected())
        {
            // A connected session shows the last login device name, otherwise a "no device"
            // string.
            deviceNameTxv.setText(global.getLastLoginDeviceName(this));
        }
        else
        {
            deviceNameTxv.setText(R.string.user_cnn_device_is_null);
        }
    }

    /**
     * DESCRIPTION : 根据查找的设备列表显示是否为空(1:为空显示无设备；2-不为空显示设备)
     */
    private void refreshContentVisible()
    {
        // Exactly one of the placeholder text and the list is visible afterwards, so it also
        // restores the views hidden when a scan starts.
        if (dataList == null || dataList.isEmpty())
        {
            noDataTxv.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        else
        {
            noDataTxv.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        //初始化头尾
        loadData();
        // An empty list starts a scan on every resume until a scan fills it; a filled list is kept
        // and, without a connection, every device is marked DISCONNECT so stale CONNECTED marks
        // from a cut connection go away.
        if (dataList == null || dataList.isEmpty())
        {
            findDevices();
        }
        else
        {
            //未连接时复位数据源中设备的连接状态
            if (!global.isConnected())
            {
                for (PCDevice pcDevice : dataList)
                {
                    pcDevice.setConnectStatus(PCDevice.PCDeviceConnectStatus.DISCONNECT);
                    xCloudNeighborAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * DESCRIPTION : 重新发现网络设备
     */
    private void findDevices()
    {
        // Only Wi-Fi allows a scan; any other network type just shows a tip toast.
        if (global.getNetworkType() == NetworkType.NETWORK_TYPE_WIFI)
        {
            Toast.makeText(this, R.string.connection_find_lan_dev_tip, Toast.LENGTH_SHORT).show();
            // The start toast shows on every tap, but a scan that is still alive is not restarted;
            // both views stay hidden until the scan's UI callback calls refreshContentVisible.
            if (scanDeviceThread == null || !scanDeviceThread.isAlive())
            {
                noDataTxv.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                scanDeviceThread = new Thread()
                {

                    @Override
                    public void run()
                    {
                        // Tourist sessions search with empty credentials.
                        String userName = "";
                        String password = "";
                        if (!global.isTourist())
                        {
                            userName = global.getUser().getUserName();
                            password = global.getUser().getPassword();
                        }
                        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        // Android filters incoming multicast packets on Wi-Fi unless a
                        // MulticastLock is held, so the lock is held only for the duration of
                        // findLanDevice.
                        WifiManager.MulticastLock ml = manager.createMulticastLock("xcloud");
                        ml.acquire();
                        final boolean result = ConnectionUtil.findLanDevice(XCloudNeighborActivity.this, userName, password);
                        ml.release();
                        if (result)
                        {
                            // The list is fetched only on success; a null list leaves the
                            // adapter's data unchanged.
                            final List<PCDevice> newPCDeviceList = ConnectionUtil.getLanDeviceList();
                            if (newPCDeviceList != null)
                            {
                                //对搜索到的PC进行连接状态恢复
                                if (global.isConnected())
                                {
                                    // When connected, only the first device whose name equals the
                                    // last login device name is marked CONNECTED; the break leaves
                                    // any later device with the same name as it was.
                                    int sizeI = newPCDeviceList.size();
                                    for (int i = 0; i < sizeI; i++)
                                    {
                                        PCDevice newPCDevice = newPCDeviceList.get(i);
                                        if (newPCDevice.getName().equals(
                                                global.getLastLoginDeviceName(XCloudNeighborActivity.this)))
                                        {
                                            newPCDevice.setConnectStatus(PCDevice.PCDeviceConnectStatus.CONNECTED);
                                            break;
                                        }
                                    }
                                }
                                // The adapter is touched only on the UI thread; this runnable is
                                // queued before the toast runnable, so the visibility refresh sees
                                // the new data.
                                runOnUiThread(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        xCloudNeighborAdapter.setDataAndUpdateUI(newPCDeviceList);
                                    }
                                });
                            }
                        }

                        //Toast
                        runOnUiThread(new Runnable()
                        {

                            // Runs on success and on failure, so the views hidden before the scan
                            // are always shown again.
                            @Override
                            public void run()
                            {
                                if (result)
                                {
                                    Toast.makeText(XCloudNeighborActivity.this, R.string.connection_find_lan_dev_success_tip,
                                            Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                    Toast.makeText(XCloudNeighborActivity.this, R.string.connection_find_lan_dev_failed_tip,
                                            Toast.LENGTH_SHORT).show();
                                }
                                //加载PC
                                refreshContentVisible();
                            }
                        });
                    }
                };
                scanDeviceThread.start();
            }
        }
        else
        {
            Toast.makeText(this, R.string.connection_can_find_lan_dev_tip, Toast.LENGTH_SHORT).show();
        }
    }

    private void initView()
    {
        topTitleTxv.setText(R.string.setting_neighbor);
        networkTxv = (TextView) this.findViewById(R.id.networkNameTxv);
        deviceNameTxv = (TextView) this.findViewById(R.id.deviceNameTxv);
        noDataTxv = (TextView) this.findViewById(R.id.noDataTxv);
        listView = (ListView) this.findViewById(R.id.deviceListView);
        listView.setOnItemClickListener(this);
        // Each new adapter is built on the shared static dataList.
        xCloudNeighborAdapter = new XCloudNeighborAdapter(this, dataList, listView);
        listView.setAdapter(xCloudNeighborAdapter);
        findDeviceBtn = (Button) this.findViewById(R.id.findDeviceBtn);
        findDeviceBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.findDeviceBtn:
                findDevices();
                break;

            default :
                break;
        }
    }

    /**
     * DESCRIPTION : 连接设备
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            // Positions map directly into dataList; an out-of-range index throws and is swallowed
            // by the catch below, and a null entry or a running connect makes the tap do nothing.
            final PCDevice pcDevice = dataList.get(position);
            if (pcDevice == null || (connectThread != null && connectThread.isAlive()))
            {
                return;
            }
            AlertDialogExp.Builder builder = new AlertDialogExp.Builder(this);
            builder.setTitle(pcDevice.getName());
            builder.setMessage(R.string.connection_connect_device_tip);
            builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Checked again because another connect may have started while the dialog was
                    // open.
                    if (connectThread != null && connectThread.isAlive())
                    {
                        return;
                    }
                    //模拟连接中
                    pcDevice.setConnectStatus(PCDevice.PCDeviceConnectStatus.CONNETING);
                    xCloudNeighborAdapter.notifyDataSetChanged();
                    connectThread = new Thread()
                    {

                        @Override
                        public void run()
                        {
                            // Blocking call, run off the UI thread; its result is applied in the
                            // runnable below.
                            final boolean result = ConnectionUtil.connectLanDevice(XCloudNeighborActivity.this, pcDevice, true);
                            //Toast
                            runOnUiThread(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    if (result)
                                    {
                                        // On success every device is reset first, so at most one
                                        // row shows CONNECTED; the loop variable shadows the
                                        // tapped device only inside the loop, and the next line
                                        // marks the tapped device.
                                        for (PCDevice pcDevice : dataList)
                                        {
                                            pcDevice.setConnectStatus(PCDevice.PCDeviceConnectStatus.DISCONNECT);
                                        }
                                        pcDevice.setConnectStatus(PCDevice.PCDeviceConnectStatus.CONNECTED);
                                        Toast.makeText(XCloudNeighborActivity.this, R.string.connection_connect_success_tip,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        // On failure the row falls back to what Global reports:
                                        // for example, retrying a device named "PC-A" while
                                        // Global's current device is also "PC-A" fails but still
                                        // shows CONNECTED; with no current device, or a different
                                        // name, it shows DISCONNECT.
                                        PCDevice curPCDevice = global.getCurPCDevice();
                                        if (curPCDevice == null)
                                        {
                                            pcDevice.setConnectStatus(PCDevice.PCDeviceConnectStatus.DISCONNECT);
                                        }
                                        else
                                        {
                                            if (curPCDevice.getName().equals(pcDevice.getName()))
                                            {
                                                pcDevice.setConnectStatus(PCDevice.PCDeviceConnectStatus.CONNECTED);
                                            }
                                            else
                                            {
                                                pcDevice.setConnectStatus(PCDevice.PCDeviceConnectStatus.DISCONNECT);
                                            }
                                        }
                                        Toast.makeText(XCloudNeighborActivity.this, R.string.connection_connect_failed_tip,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    // In both outcomes the list is redrawn and the header reloaded
                                    // so it shows the device name or the "no device" text.
                                    xCloudNeighborAdapter.notifyDataSetChanged();
                                    //更新设备信息
                                    loadData();
                                }
                            });
                        }
                    };
                    connectThread.start();
                }
            });

            builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (dialog != null)
                    {
                        dialog.dismiss();
                    }
                }
            });
            // Showing a dialog for a finishing activity can fail with a window token error, so it
            // is shown only while the activity is alive.
            if (XCloudNeighborActivity.this != null && !XCloudNeighborActivity.this.isFinishing())
            {
                builder.create().show();
            }
        }
        catch (Exception e2)
        {
            // Any exception from building or showing the dialog, including a bad position, is only
            // logged.
            e2.printStackTrace();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Unregistered before super.onDestroy so no cut callback reaches a destroyed activity.
        LongConnectManager.unregisterOnConnectionCutListener(this);
        super.onDestroy();
    }

    @Override
    public void onConnectionCut()
    {
        // loadData changes views, so it goes through runOnUiThread, which runs it at once when
        // already on the main thread.
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                //加载PC
                loadData();
            }
        });
    }

}
