/*
 * Lists neighbouring devices in a ListView, each row showing name, ip:port, an icon picked by
 * device type and a connection-status label. Data arrives through addDataAndUpdateUI, which
 * appends, or setDataAndUpdateUI, which replaces; both post to a Handler created with the adapter
 * and then call notifyDataSetChanged. getView rebinds every field on each call because rows are
 * recycled through a ViewHolder tag.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.type.DeviceType;

import java.util.List;

public class XCloudNeighborAdapter extends BaseAdapter {
	private Context context;
	final private Handler mHandler = new Handler();
	private List<PCDevice> dataList;
	private LayoutInflater layoutInflater;

	public XCloudNeighborAdapter(Context context, List<PCDevice> dataList) {
		this.context = context;
		// Stored without a null check, yet both update methods call methods on it directly, so the
		// constructor needs a non-null list.
		this.dataList = dataList;
		this.layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Appends without removing duplicates; a device sent twice gets two rows.
	 */
	public void addDataAndUpdateUI(final List<PCDevice> dataListTemp) {
		mHandler.post(new Runnable() {
			public void run() {
				if (dataListTemp == null) {
					return;
				}
				dataList.addAll(dataListTemp);
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Null is returned only for an empty list; on a non-empty list an out-of-range position
		// throws IndexOutOfBoundsException from List.get.
		return getCount() > 0 ? dataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.xcloud_neighbor_item_layout, null);
			holder = new ViewHolder();
			holder.imageIcon = (ImageView) convertView
					.findViewById(R.id.image_icon);
			holder.deviceNameTxv = (TextView) convertView
					.findViewById(R.id.deviceNameTxv);
			holder.deviceIPTxv = (TextView) convertView
					.findViewById(R.id.deviceIPTxv);
			holder.deviceStatusTxv = (TextView) convertView
					.findViewById(R.id.deviceStatusTxv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Positions outside 0 to getCount()-1 leave the recycled row as it was.
		if (position >= 0 && position <= getCount() - 1) {
			PCDevice tempDev = (PCDevice) getItem(position);
			if (tempDev != null) {
				String nameShow = tempDev.getName();
				String ipShow = tempDev.getIp();
				// An ip "host" with port 80 shows as "host:80"; an empty or null ip is shown as
				// is, without a port suffix.
				if (!TextUtils.isEmpty(ipShow)) {
					ipShow += ":" + tempDev.getPort();
				}
				holder.deviceNameTxv.setText(nameShow);
				holder.deviceIPTxv.setText(ipShow);
				
				String connectStatusStr;
				PCDevice.PCDeviceConnectStatus status = tempDev.getConnectStatus();
				DeviceType deviceType = tempDev.getDeviceType();
				// WIN and a null type use the PC icon, XROUTER, ASUS and THECUS share the router
				// icon, and any other type gets neighbor_lass.
				if (deviceType != null) {
					switch (deviceType) {
					case WIN:
						holder.imageIcon.setImageResource(R.drawable.neighbor_pc);
						break;
					case XROUTER:
						holder.imageIcon.setImageResource(R.drawable.neighbor_router);
						break;
					case ASUS:
						holder.imageIcon.setImageResource(R.drawable.neighbor_router);
						break;
					case THECUS:
						holder.imageIcon.setImageResource(R.drawable.neighbor_router);
						break;
					default:
						holder.imageIcon.setImageResource(R.drawable.neighbor_lass);
					}
				}else{
					holder.imageIcon.setImageResource(R.drawable.neighbor_pc);
				}
				
				// Visibility is set on every bind because a recycled row may have been hidden for
				// an earlier device.
				if (status != null) {
					holder.deviceStatusTxv.setVisibility(View.VISIBLE);
					
					switch (status) {
					case CONNECTED:
						connectStatusStr = context
								.getString(R.string.device_connect_status_connected);
						break;
					case CONNETING:
						connectStatusStr = context
								.getString(R.string.device_connect_status_connecting);
						break;
					case WAITING:
						connectStatusStr = context
								.getString(R.string.device_connect_status_wait);
						break;
					// The disconnect text is still set although the label is hidden, so the view
					// always holds the text for the current status.
					case DISCONNECT:
						holder.deviceStatusTxv.setVisibility(View.GONE);
						connectStatusStr = context
								.getString(R.string.device_connect_status_disconnect);
						break;
					default:
						holder.deviceStatusTxv.setVisibility(View.GONE);
						connectStatusStr = context
								.getString(R.string.device_connect_status_disconnect);
					}
					holder.deviceStatusTxv.setText(connectStatusStr);
				}else{
					holder.deviceStatusTxv.setVisibility(View.GONE);
				}
			}
		}
		return convertView;
	}

	/**
	 * Clears and refills the same list object inside the posted task, so the list is never empty
	 * while other posted work runs.
	 */
	public void setDataAndUpdateUI(final List<PCDevice> dataListTemp) {
		mHandler.post(new Runnable() {
			public void run() {
				if (dataListTemp == null) {
					return;
				}
				dataList.clear();
				dataList.addAll(dataListTemp);
				notifyDataSetChanged();
			}
		});
	}

	class ViewHolder {
		ImageView imageIcon;
		TextView deviceNameTxv;
		TextView deviceIPTxv;
		TextView deviceStatusTxv;
	}
}
