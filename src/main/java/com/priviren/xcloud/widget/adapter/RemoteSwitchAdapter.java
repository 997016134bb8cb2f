/*
 * Backs the remote-device list: each row shows a PC's name, its "ip:port" and a status icon, and
 * tapping the icon either wakes an offline PC or shuts down the connected one. Waking asks for
 * confirmation, then a background thread sends wake commands and posts the outcome back to the UI
 * thread. Each device being woken gets a countdown in hashMap, keyed by device key. A per-device
 * runnable takes one second off that countdown on mHandler each second, while refresRun redraws
 * the list every half second. getView shows the remaining time in place of the icon. Shutdown runs
 * a confirm dialog, a five-second countdown thread and then a background shutdown request, tied
 * together by the isNeedShutDown and isShutingDown flags. List contents are changed only inside
 * runnables posted to mHandler.
 */
package com.priviren.xcloud.widget.adapter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.expandwidget.ProgressDialogExp;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.MusicUtils;
import com.priviren.xcloud.widget.activity.RemoteSwitchActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoteSwitchAdapter extends BaseAdapter {
    private RemoteSwitchActivity context;
    private LayoutInflater layoutInflater;
    /**
     * Rows in display order; setDataAndUpdateUI replaces them and addDataAndUpdateUI appends to
     * them.
     */
    private List<PCDevice> dataList = new ArrayList<PCDevice>();

    /**
     * Bound to the looper of the thread that builds the adapter, so every runnable posted here
     * shares that thread with notifyDataSetChanged.
     */
    private Handler mHandler = new Handler();

    /**
     * Device key to remaining boot wait in milliseconds; a key's presence is what makes getView
     * show the countdown text instead of the status icon.
     */
    HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
    /**
     * True while refresRun has a repost pending, so a second successful boot does not start a
     * second refresh loop.
     */
    private boolean isRefresRun = false;
    /**
     * Redraws every 500 ms while any countdown remains. Once the map is empty it does one last
     * redraw, so rows go back to their icons, and then clears the flag so the next boot can
     * restart the loop.
     */
    Runnable refresRun = new Runnable() {

        public void run() {
            if (hashMap.size() == 0) {
                notifyDataSetChanged();
                isRefresRun = false;
            } else {
                isRefresRun = true;
                notifyDataSetChanged();
                // 每0.5秒刷新一次UI
                mHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Kept as RemoteSwitchActivity because the boot countdown calls refreshDeviceList on it when
     * it runs out.
     */
    public RemoteSwitchAdapter(RemoteSwitchActivity context) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Confirms the wake, then a background thread fetches the current user's wake-up device list
     * and sends a wake command to every entry whose name equals this device's name; the result is
     * handled on Global's handler. A null device does nothing.
     */
    private void sendBootStrap(final PCDevice pcDevice) {
        if (pcDevice != null) {
            final String wakeupPCDeviceName = pcDevice.getName();
            final AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);
            builder.setTitle(wakeupPCDeviceName);
            builder.setMessage(R.string.connection_boot_start_device_tip);
            builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    final ProgressDialog bootStrapDialog = ProgressDialogExp.show(context, null,
                            context.getString(R.string.connection_send_boot_start_commond_tip));
                    // Not cancelable, so the progress stays up until the posted result dismisses
                    // it.
                    bootStrapDialog.setCancelable(false);
                    new Thread() {
                        public void run() {
                            List<PCDevice> wakeupDeviceList = ConnectionUtil.getWakeupDeviceList(Global
                                    .getInstance().getUser().getUserName());
                            // isUnKnowResult is passed into each wakeupDevice call and reset from
                            // its result, so each matching entry sees what the previous one
                            // returned; finalFind records whether any call succeeded.
                            boolean isUnKnowResult = true;
                            boolean finalFind = false;
                            // Starts the countdown at 2 * 60 * 1000 = 120000 ms before any wake
                            // command is sent; the failure branch removes it again.
                            hashMap.put(pcDevice.getKey(), 2 * 60 * 1000);

                            // One tick per second: 120000 becomes 119000 and so on, so after 120
                            // ticks the entry is removed and the activity reloads its device list.
                            // If the key was already removed, the tick ends without reposting.
                            final Runnable run = new Runnable() {
                                public void run() {

                                    Integer tempIntege = hashMap.get(pcDevice.getKey());

                                    if (tempIntege != null) {
                                        tempIntege = tempIntege - 1 * 1000;

                                        if (tempIntege <= 0) {

                                            hashMap.remove(pcDevice.getKey());
                                            context.refreshDeviceList();

                                        } else {

                                            hashMap.put(pcDevice.getKey(), tempIntege);
                                            mHandler.postDelayed(this, 1000);
                                        }

                                    }

                                }
                            };

                            // Entries are matched by name, not by key; if none match, finalFind
                            // stays false and the failure toast is shown.
                            for (PCDevice entry : wakeupDeviceList) {
                                if (wakeupPCDeviceName.equals(entry.getName())) {
                                    int realTimeResult = ConnectionUtil.wakeupDevice(entry, context, isUnKnowResult,
                                            pcDevice.getKey());
                                    // Example: results -1 and then 0 leave isUnKnowResult true and
                                    // finalFind false after the first call, then false and true
                                    // after the second, so the wake counts as a success.
                                    isUnKnowResult = (realTimeResult == -1) || (realTimeResult == 1);
                                    finalFind = finalFind || (realTimeResult == 0) || (realTimeResult == 1)
                                            || (realTimeResult == 2);
                                }
                            }

                            final boolean finalin = finalFind;
                            Global.getInstance().getHandler().post(new Runnable() {
                                public void run() {
                                    if (bootStrapDialog != null && bootStrapDialog.isShowing()) {
                                        bootStrapDialog.dismiss();
                                    }
                                    if (finalin) {
                                        ToastExp.makeText(context, R.string.connection_send_boot_start_commond_success_tip,
                                                Toast.LENGTH_SHORT).show();
                                        // The first tick is scheduled one second out; the redraw
                                        // loop starts only if it is not already running.
                                        mHandler.postDelayed(run, 1 * 1000);

                                        if (!isRefresRun) {
                                            refresRun.run();
                                        }

                                    } else {
                                        // On failure, removes the countdown and any pending tick
                                        // so the row returns to showing the icon.
                                        hashMap.remove(pcDevice.getKey());
                                        mHandler.removeCallbacks(run);
                                        ToastExp.makeText(context, R.string.connection_send_boot_start_commond_failed_tip,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }.start();
                }
            });
            builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            // Dialogs are only shown while the activity is still alive.
            if (context != null && !context.isFinishing()) {
                builder.create().show();
            }
        }
    }

    /**
     * Read by the countdown thread and written on the UI thread. It is cleared once shutdown fires
     * or the countdown dialog is dismissed, which ends the countdown loop and stops a second
     * shutDown from the same dialog.
     */
    private volatile boolean isNeedShutDown = true;
    /**
     * Countdown length in seconds, used both for the first message and for the thread's starting
     * value.
     */
    private final int shutdownTimer = 5;

    /**
     * Two steps: a yes/no confirmation, then a countdown dialog offering "shut down now" or cancel
     * while a thread counts down and shuts down on its own at zero.
     */
    private void sendShutDown() {
        isNeedShutDown = true;
        final AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);
        builder.setTitle(R.string.dialog_title);
        builder.setMessage(R.string.connection_shutdown_device_tip);
        builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AlertDialogExp.Builder builder5 = new AlertDialogExp.Builder(context);
                builder5.setMessage(String.format(context.getString(R.string.device_shut_down_count_timer_tip),
                        shutdownTimer));
                builder5.setPositiveButton(R.string.device_shut_down_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 马上关机
                        if (isNeedShutDown) {
                            shutDown();
                            isNeedShutDown = false;
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                builder5.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                final AlertDialogExp dialogShutDown = builder5.create();
                // Any way the countdown dialog closes stops the countdown: the flag is cleared,
                // the thread is interrupted out of its sleep, and join waits for it to finish.
                dialogShutDown.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    public void onDismiss(DialogInterface arg0) {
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

                if (context != null && !context.isFinishing()) {
                    dialogShutDown.show();
                }
                // Sleeps one second, decrements, and posts a message update. Starting from 5,
                // delay reaches 0 after five sleeps, and the posted runnable then fires the
                // shutdown if the flag is still set.
                shutDownThread = new Thread() {
                    int delay = shutdownTimer;

                    public void run() {
                        // Exits when the flag is cleared by dismiss or by an immediate shutdown,
                        // when delay reaches 0, or when an interrupt breaks the sleep.
                        while (isNeedShutDown && delay > 0) {
                            try {
                                Thread.sleep(1 * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Log.d("xCloud", "停止计时器");
                                break;
                            }

                            delay--;

                            final int finalDelay = delay;
                            mHandler.post(new Runnable() {

                                public void run() {
                                    dialogShutDown.setMessage(String.format(
                                            context.getString(R.string.device_shut_down_count_timer_tip), delay));
                                    // The flag is checked before dismiss is called, so shutDown
                                    // still runs here even though dismissing clears the flag.
                                    if (finalDelay == 0 && isNeedShutDown) {
                                        if (dialogShutDown != null && dialogShutDown.isShowing()) {
                                            dialogShutDown.dismiss();
                                        }
                                        shutDown();
                                        isNeedShutDown = false;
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
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        if (context != null && !context.isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * Set for the duration of the background shutdown request; shutDown does nothing while it is
     * true.
     */
    private boolean isShutingDown = false;
    private Thread shutDownThread;

    /**
     * Shows a non-cancelable progress dialog and sends the shutdown from a background thread. The
     * result is handled on Global's handler: success shows a toast and disconnects, while a false
     * result or an exception dismisses the dialog and shows the failure toast.
     */
    private void shutDown() {
        if (!isShutingDown) {
            final ProgressDialog shutDownDialog = ProgressDialogExp.show(context, null,
                    context.getString(R.string.connection_send_shutdown_commond_tip));
            shutDownDialog.setCancelable(false);
            new Thread() {
                public void run() {
                    isShutingDown = true;
                    try {
                        final boolean result = ConnectionUtil.shutdownDevice();
                        Global.getInstance().getHandler().post(new Runnable() {
                            public void run() {
                                if (shutDownDialog != null && shutDownDialog.isShowing()) {
                                    shutDownDialog.dismiss();
                                }
                                if (result) {
                                    ToastExp.makeText(context, R.string.connection_send_shutdown_commond_success_tip,
                                            Toast.LENGTH_SHORT).show();
                                    ConnectionUtil.disConnect(context);
                                } else {
                                    ToastExp.makeText(context, R.string.connection_send_shutdown_commond_failed_tip,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Global.getInstance().getHandler().post(new Runnable() {
                            public void run() {
                                if (shutDownDialog != null && shutDownDialog.isShowing()) {
                                    shutDownDialog.dismiss();
                                }
                                ToastExp.makeText(context, R.string.connection_send_shutdown_commond_failed_tip,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    isShutingDown = false;
                }
            }.start();

        }
    }

    /**
     * Appends on mHandler's thread; a null list is ignored and does not trigger a redraw.
     */
    public void addDataAndUpdateUI(final List<PCDevice> dataListTemp) {
        mHandler.post(new Runnable() {

            public void run() {
                if (dataListTemp != null) {
                    dataList.addAll(dataListTemp);
                    notifyDataSetChanged();
                }

            }
        });
    }

    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    public Object getItem(int position) {
        return dataList == null ? 0 : dataList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses rows through the ViewHolder kept in the view's tag. Because a recycled row carries
     * the previous device's state, every visibility and enabled setting below is set on every
     * bind.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.remote_switch_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceNameTxv = (TextView) convertView.findViewById(R.id.deviceNameTxv);
            viewHolder.deviceIPTxv = (TextView) convertView.findViewById(R.id.deviceIPTxv);
            viewHolder.txtTime = (TextView) convertView.findViewById(R.id.txtTip);
            viewHolder.deviceStatusImg = (ImageView) convertView.findViewById(R.id.deviceStatusImg);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Only binds positions within the current list; anything else returns the row unchanged.
        if (position >= 0 && position <= getCount() - 1) {
            final PCDevice pcDevice = (PCDevice) getItem(position);
            if (pcDevice != null) {
                String deviceKey = pcDevice.getKey();
                String deviceName = pcDevice.getName();
                String deviceIP = pcDevice.getIp();
                String deviceShowIPStr = deviceIP;
                if (!TextUtils.isEmpty(deviceShowIPStr)) {
                    deviceShowIPStr = deviceShowIPStr + ":" + pcDevice.getPort();
                }
                viewHolder.deviceNameTxv.setText(deviceName);
                viewHolder.deviceIPTxv.setText(deviceShowIPStr);

                final PCDevice.PCDeviceOnlineStatus pcDeviceOnlineStatus = pcDevice.getStatus();
                viewHolder.deviceStatusImg.setEnabled(true);
                // An ONLINE device gets the online drawable and stays clickable only if it is the
                // current connected device; other online devices get the enabled drawable but are
                // disabled. Any other status keeps whatever drawable the recycled row had.
                switch (pcDeviceOnlineStatus) {
                    case ONLINE:
                        PCDevice currentPCDevice = Global.getInstance().getCurPCDevice();
                        try {
                            if (currentPCDevice != null) {
                                if (currentPCDevice.getKey().equals(deviceKey)) {
                                    viewHolder.deviceStatusImg.setImageResource(R.drawable.device_status_online);
                                    viewHolder.deviceStatusImg.setEnabled(true);
                                } else {
                                    viewHolder.deviceStatusImg.setImageResource(R.drawable.device_status_enabled);
                                    viewHolder.deviceStatusImg.setEnabled(false);
                                }
                            } else {
                                viewHolder.deviceStatusImg.setImageResource(R.drawable.device_status_enabled);
                                viewHolder.deviceStatusImg.setEnabled(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case OFFLINE:
                        viewHolder.deviceStatusImg.setImageResource(R.drawable.device_status_offline);
                        viewHolder.deviceStatusImg.setVisibility(View.VISIBLE);
                        viewHolder.deviceStatusImg.setEnabled(true);
                        break;
                    default:
                        break;
                }
                // Uses the status captured at bind time. An online tap shuts down only when
                // connected and the device's key matches the current device's key, while an
                // offline tap starts the wake flow.
                viewHolder.deviceStatusImg.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        switch (pcDeviceOnlineStatus) {
                            case ONLINE:
                                if (Global.getInstance().isConnected()) {
                                    if (pcDevice.getKey().equals(Global.getInstance().getCurPCDevice().getKey())) {
                                        sendShutDown();
                                    }
                                }
                                break;
                            case OFFLINE:
                                sendBootStrap(pcDevice);
                                break;
                            default:
                                break;
                        }
                    }
                });

                // A device with a countdown shows "starting up" with the remaining time formatted
                // by makeTimeString. The icon is made INVISIBLE rather than GONE, so the row
                // layout does not shift.
                Integer tempIntege = Integer.valueOf(0);

                if (hashMap.containsKey(pcDevice.getKey())) {
                    tempIntege = hashMap.get(pcDevice.getKey());
                    if (tempIntege != null) {
                        viewHolder.txtTime.setVisibility(View.VISIBLE);
                        viewHolder.deviceStatusImg.setVisibility(View.INVISIBLE);
                        String str = context.getResources().getString(R.string.starting_up,
                                MusicUtils.makeTimeString(tempIntege.longValue()));
                        viewHolder.txtTime.setText(str);

                    } else {
                        hashMap.remove(pcDevice.getKey());
                        viewHolder.txtTime.setVisibility(View.INVISIBLE);
                        viewHolder.deviceStatusImg.setVisibility(View.VISIBLE);

                    }

                } else {

                    // Restores the icon, since a recycled row may still have countdown visibility
                    // set.
                    viewHolder.txtTime.setVisibility(View.INVISIBLE);
                    viewHolder.deviceStatusImg.setVisibility(View.VISIBLE);
                }

            }
        }
        return convertView;
    }

    /**
     * Clears the list and refills it on mHandler's thread, so the list never changes in the middle
     * of a layout pass; a null list leaves the current rows as they are.
     */
    public void setDataAndUpdateUI(final List<PCDevice> dataListTemp) {
        mHandler.post(new Runnable() {

            public void run() {
                if (dataListTemp != null) {
                    dataList.clear();
                    dataList.addAll(dataListTemp);
                    notifyDataSetChanged();
                }

            }
        });
    }

    class ViewHolder {
        TextView deviceNameTxv;
        TextView deviceIPTxv;
        TextView txtTime;
        ImageView deviceStatusImg;
    }

}
