/*
 * Lists neighbouring PC devices in a ListView, each row showing the device name, its address as
 * ip:port and a localized connection status. The backing list is the one passed to the constructor
 * and is changed in place. addDataAndUpdateUI appends to it and setDataAndUpdateUI replaces its
 * contents; both then post notifyDataSetChanged through a Handler, so the refresh runs on the
 * thread that built the adapter. Rows reuse a view holder kept as the view's tag.
 */
package com.priviren.xcloud.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.PCDevice;

import java.util.List;

/**
 * ClassName: XCloudNeighborAdapter
 * Function: 邻居设备适配器
 *
 */
public class XCloudNeighborAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private List<PCDevice> dataList;
    private ListView listView;
    /**
     * Bound to the constructing thread's Looper; updateUI posts refreshes to it.
     */
    private final Handler mHandler = new Handler();

    public XCloudNeighborAdapter(Context context, List<PCDevice> pcDeviceList, ListView listView) {
        this.context = context;
        this.dataList = pcDeviceList;
        this.listView = listView;
        layoutInflater = LayoutInflater.from(context);
    }

    class ViewHolder {
        TextView deviceNameTxv;
        TextView deviceIPTxv;
        TextView deviceStatusTxv;

    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the list is null or empty instead of indexing into it.
        return getCount() > 0 ? dataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.xcloud_neighbor_item_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceNameTxv = (TextView) convertView.findViewById(R.id.deviceNameTxv);
            viewHolder.deviceIPTxv = (TextView) convertView.findViewById(R.id.deviceIPTxv);
            viewHolder.deviceStatusTxv = (TextView) convertView.findViewById(R.id.deviceStatusTxv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (position >= 0 && position <= getCount() - 1) {
            PCDevice pcDevice = (PCDevice) getItem(position);
            if (pcDevice != null) {
                String name = pcDevice.getName();
                String ipStr = pcDevice.getIp();

                if (!TextUtils.isEmpty(ipStr)) {
                    ipStr += (":" + pcDevice.getPort());
                }
                viewHolder.deviceNameTxv.setText(name);
                viewHolder.deviceIPTxv.setText(ipStr);
                PCDevice.PCDeviceConnectStatus pcDeviceConnectStatus = pcDevice.getConnectStatus();
                // A device with no status hides the status view; because rows are recycled, it
                // must be hidden explicitly, or a reused row would keep showing another device's
                // status.
                if (pcDeviceConnectStatus != null) {
                    String connectStatusStr = "";
                    // Each known status maps to its own string, and any other value falls back to
                    // the disconnected text.
                    switch (pcDeviceConnectStatus) {
                        case DISCONNECT:
                            connectStatusStr = context.getString(R.string.device_connect_status_disconnect);
                            break;
                        case CONNETING:
                            connectStatusStr = context.getString(R.string.device_connect_status_connecting);
                            break;
                        case CONNECTED:
                            connectStatusStr = context.getString(R.string.device_connect_status_connected);
                            break;
                        default:
                            connectStatusStr = context.getString(R.string.device_connect_status_disconnect);
                            break;
                    }

                    viewHolder.deviceStatusTxv.setText(connectStatusStr);
                    viewHolder.deviceStatusTxv.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.deviceStatusTxv.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    /**
     * Appends to the existing devices, keeping earlier entries and any duplicates; a null argument
     * changes nothing and triggers no refresh.
     */
    public void addDataAndUpdateUI(List<PCDevice> list) {
        if (list != null) {
            dataList.addAll(list);
            updateUI();
        }

    }

    /**
     * Empties and refills the list passed to the constructor rather than swapping it; a null
     * argument leaves the list and the display untouched.
     */
    public void setDataAndUpdateUI(List<PCDevice> list) {
        if (list != null) {
            dataList.clear();
            dataList.addAll(list);
            updateUI();
        }
    }

    /**
     * Lets callers on background threads change the list and still have the refresh run on the
     * Handler's thread.
     */
    private void updateUI() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }
}
