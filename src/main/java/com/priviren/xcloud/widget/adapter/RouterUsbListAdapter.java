/*
 * Shows the router's USB storage devices in a list and lets the user unmount one from its row.
 * Callers pass router device records through setDataAndUpdateUI or addDataAndUpdateUI; each record
 * is wrapped as a RouterUsbDevice marked mounted, and the wrappers are then merged into usbList
 * inside a runnable handed to ThreadUtils.runOnUIThread with mHandler. getView binds each wrapper
 * and shows either the unmount button or the unplugged text, depending on its flag. A button tap
 * goes through pullOutUsb: a confirm dialog, then a routerManger call on a worker thread, and the
 * result is posted back to flip the flag and refresh the list.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.domain.router.basic.RouterMountedUsbList;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.services.impl.RemoteStorageServiceImpl;
import com.priviren.xcloud.services.impl.RouterManger;
import com.priviren.xcloud.util.ThreadUtils;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Router usb 设备列表适配器。
 */
public class RouterUsbListAdapter extends BaseAdapter implements
        AdapterInterface {

    /**
     * 该Context对象用于构造LayoutInflater, 进而用该对象进行视图的加载.
     */
    private Context mContext;
    /**
     * 数据应该放在该List中.
     */
    private List<RouterUsbDevice> usbList = new ArrayList<RouterUsbListAdapter.RouterUsbDevice>();
    /**
     * 主线程的handler
     */
    private Handler mHandler = new Handler();
    /**
     * 布局填加器
     */
    private LayoutInflater layoutInflater;

    /**
     * 路由管理类，主要用来拔出usb
     */
    private RouterManger routerManger;

    /**
     * @param context LayoutInflater will use this Context.
     */
    public RouterUsbListAdapter(Context context, RouterManger routerManger) {
        super();
        // The context is kept for building dialogs, resolving strings and the remote storage
        // re-detect after an unmount, not only for inflation.
        this.mContext = context;
        layoutInflater = LayoutInflater.from(context);
        this.routerManger = routerManger;
    }

    @Override
    public int getCount() {
        // Guards against a null list, although usbList is assigned at construction and never
        // reassigned in the code shown.
        return usbList == null ? 0 : usbList.size();
    }

    @Override
    public Object getItem(int position) {
        return usbList == null ? null : usbList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Row recycling: a fresh row is inflated once and its child views are cached in a
        // ViewHolder stored as the row's tag, so reused rows skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            // convertView为空时加载布局
            convertView = layoutInflater.inflate(R.layout.router_manager_usb_list_item, null);
            holder.usbName = (TextView) convertView.findViewById(R.id.usbName);
            holder.usbOptBtn = (Button) convertView.findViewById(R.id.usbOptBtn);
            holder.unpluggedText = (TextView) convertView.findViewById(R.id.unpluggedText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final RouterUsbDevice remoteStorageDevice = (RouterUsbDevice) getItem(position);
        if (remoteStorageDevice != null) {
            RouterMountedUsbList.RouterMontedUsbDevice mountedUsbDevice = remoteStorageDevice.getRouterMontedUsbDevice();
            // Both branches set both views because a recycled row may still carry the visibility
            // of the device it showed before.
            if(remoteStorageDevice.isMounted){
                holder.unpluggedText.setVisibility(View.GONE);
                holder.usbOptBtn.setVisibility(View.VISIBLE);
            }else{
                holder.unpluggedText.setVisibility(View.VISIBLE);
                holder.usbOptBtn.setVisibility(View.GONE);
            }
            holder.usbName.setText(mountedUsbDevice.getDeviceName());
            // A new listener is attached on every bind so that a recycled button acts on the
            // position it now shows, not the one it was first built for.
            holder.usbOptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pullOutUsb(position);
                }
            });
        }
        return convertView;
    }

    /**
     * 拔出usb设置（通知设备进行卸载操作）
     */
    private void pullOutUsb(int position){
        final RouterUsbDevice remoteStorageDevice = (RouterUsbDevice) getItem(position);
        // The alias name, read when the button is tapped, is what identifies the device to the
        // router in setRouterUnmounteUsb.
        final String aliasName = remoteStorageDevice.getRouterMontedUsbDevice().getAliasName();

        XAlertDialog pullOutUsbAlert = new XAlertDialog.Builder(mContext).setTitle(R.string.dialog_title)
                .setMessage(mContext.getString(R.string.router_usb_pullout_msg))
                .setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The progress dialog is shown on the click thread before the worker
                        // starts, and it is dismissed only from the posted result runnable.
                        final XProgressDialog progressDialog = XProgressDialog.show(mContext, mContext
                                .getString(R.string.router_usb_pull_out_dialog_msg));

                        // This Handler is created inside the dialog's click callback, so it binds
                        // to the UI thread's looper and carries the result back there.
                        final Handler handler = new Handler();
                        new Thread() {
                            public void run() {

                                // The router call blocks, so it runs on a separate thread rather
                                // than in the click handler.
                                final RouterBaseResponse response = routerManger.setRouterUnmounteUsb(aliasName);

                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The dialog may already be gone by the time the result
                                        // arrives, so it is dismissed only while still showing.
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }

                                        // 拔出成功后标记为未挂载，并强制重新检测一次远程存储
                                       if(response.isSuccess()){
                                           XToast.showToast(R.string.router_usb_pullout_success, Toast.LENGTH_SHORT);
                                           // remoteStorageDevice is the same wrapper object that
                                           // getItem returned from usbList, so flipping its flag
                                           // and calling notifyDataSetChanged rebinds that row
                                           // with the unplugged text and the button hidden.
                                           remoteStorageDevice.setMounted(false);
                                           RemoteStorageServiceImpl.forceDetectOnce(mContext);
                                           RouterUsbListAdapter.this.notifyDataSetChanged();
                                       }else{
                                           XToast.showToast(R.string.router_usb_pullout_failed, Toast.LENGTH_SHORT);
                                       }
                                    }
                                });
                            }
                        }.start();

                    }
                }).create();

        pullOutUsbAlert.show();
    }

    /**
     * 更新UI,其实也就是执行ListView的notifyDataSetChanged()函数
     */
    public void updateUI() {
        // Only re-renders the current rows; it never changes usbList.
        ThreadUtils.runOnUIThread(mHandler, new Runnable() {
            public void run() {
                RouterUsbListAdapter.this.notifyDataSetChanged();
            }
        });
    }


    public void addDataAndUpdateUI(List<? extends Domain> dataListTemp){
        // A null list is ignored, and no UI update is scheduled.
        if (dataListTemp != null) {
            addData(dataListTemp);
        }
    }

    /**
     * 为UI添加数据,该数据会附加到某个列表的最后, 之前的数据不会被删除
     */
    private void addData(final List<? extends Domain> dataListTemp) {
        List<RouterMountedUsbList.RouterMontedUsbDevice> mountedUsbDevices = new ArrayList<RouterMountedUsbList.RouterMontedUsbDevice>();
        // The cast is unchecked: callers must pass RouterMontedUsbDevice elements, and any other
        // element type fails with a ClassCastException in the loop below, on the calling thread.
        mountedUsbDevices.addAll((Collection<? extends RouterMountedUsbList.RouterMontedUsbDevice>)dataListTemp);

        final List<RouterUsbDevice> routerUsbDeviceList = new ArrayList<RouterUsbDevice>();
        for(RouterMountedUsbList.RouterMontedUsbDevice mountedUsbDevice : mountedUsbDevices){
            // Every incoming device starts out mounted, whatever its state was in an earlier
            // wrapper.
            RouterUsbDevice routerUsbDevice = new RouterUsbDevice(mountedUsbDevice,true);
            routerUsbDeviceList.add(routerUsbDevice);
        }

        // Wrapping is done on the calling thread, but usbList is mutated only inside this
        // runnable, so reads in getView and writes stay on one thread.
        ThreadUtils.runOnUIThread(mHandler, new Runnable() {
            public void run() {
                if (dataListTemp != null) {
                    usbList.addAll(routerUsbDeviceList);
                    notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * 为UI重新设置数据,调用该方法后,该列表之前的数据会被新列表的数据覆盖
     */
    public void setDataAndUpdateUI(List<? extends Domain> dataListTemp) {
        // Same as the two-argument form with no completion callback.
        setDataAndUpdateUI(dataListTemp, null);
    }

    /**
     * 为UI重新设置数据,调用该方法后,该列表之前的数据会被新列表的数据覆盖
     *
     * @param callback     对于异步情况的回调
     */
    public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp,
                                   final CallBack callback) {
        if (dataListTemp != null) {
            setData(dataListTemp,callback);
        }
    }

    /**
     * 为UI重新设置数据,调用该方法后,该列表之前的数据会被新列表的数据覆盖.
     * @param dataListTemp 待设置的数据列表
     * @param callback 设置数据完成后的回调，可以为null
     */
    private void setData(final List<? extends Domain> dataListTemp,final CallBack callback){
        List<RouterMountedUsbList.RouterMontedUsbDevice> mountedUsbDevices = new ArrayList<RouterMountedUsbList.RouterMontedUsbDevice>();
        mountedUsbDevices.addAll((Collection<? extends RouterMountedUsbList.RouterMontedUsbDevice>)dataListTemp);

        final List<RouterUsbDevice> routerUsbDeviceList = new ArrayList<RouterUsbDevice>();
        for(RouterMountedUsbList.RouterMontedUsbDevice mountedUsbDevice : mountedUsbDevices){
            RouterUsbDevice routerUsbDevice = new RouterUsbDevice(mountedUsbDevice,true);
            routerUsbDeviceList.add(routerUsbDevice);
        }

        ThreadUtils.runOnUIThread(mHandler, new Runnable() {
            public void run() {
                if (dataListTemp != null) {
                    // Clearing first makes this a full replacement. For example, with 3 rows
                    // shown, setting a 2-device list leaves 2 rows, all marked mounted again, so
                    // earlier unmount flags are lost.
                    usbList.clear();
                    usbList.addAll(routerUsbDeviceList);

                    notifyDataSetChanged();

                    // The callback runs after notifyDataSetChanged, so it sees the new count;
                    // nothing runs when the list was null.
                    if (null != callback) {
                        callback.call();
                    }

                }
            }
        });
    }

    /**
     * 清空数据，并且调用该方法后，会通知UI更新，即调用notifyDataSetChanged()
     */
    public void clearDataAndUpdateUI() {
        ThreadUtils.runOnUIThread(mHandler, new Runnable() {
            public void run() {
                // Clears inside the runnable, like the other mutators, so the change and the
                // refresh happen together.
                usbList.clear();
                notifyDataSetChanged();

            }
        });
    }

    /**
     * 描述：路由器usb设备.
     */
    class RouterUsbDevice extends Domain {
        /**
         * Pairs the router's record with a mounted flag that only this adapter changes, after a
         * successful unmount.
         */
        RouterMountedUsbList.RouterMontedUsbDevice routerMontedUsbDevice;
        boolean isMounted;

        RouterUsbDevice(RouterMountedUsbList.RouterMontedUsbDevice routerMontedUsbDevice,boolean isMounted){
            this.routerMontedUsbDevice = routerMontedUsbDevice;
            this.isMounted = isMounted;
        }

        public RouterMountedUsbList.RouterMontedUsbDevice getRouterMontedUsbDevice() {
            return routerMontedUsbDevice;
        }

        public void setRouterMontedUsbDevice(RouterMountedUsbList.RouterMontedUsbDevice routerMontedUsbDevice) {
            this.routerMontedUsbDevice = routerMontedUsbDevice;
        }

        public boolean isMounted() {
            return isMounted;
        }

        public void setMounted(boolean isMounted) {
            this.isMounted = isMounted;
        }
    }

    /**
     * Caches one row's child views; the instance lives in the row view's tag.
     */
    class ViewHolder {
        TextView usbName;
        Button usbOptBtn;
        TextView unpluggedText;
    }
}
