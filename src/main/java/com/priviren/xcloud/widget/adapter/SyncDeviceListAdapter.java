/*
 * Copies the devices into its own list at construction, so later changes to the caller's list are
 * not shown; a null list gives no rows. Each row is the platform's single-choice item, whose
 * CheckedTextView shows the name and is checked by comparing keys.
 */
package com.priviren.xcloud.widget.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.priviren.xcloud.domain.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Devices to choose the sync device from, one checkable row per device with its name. The row of
 * the current sync device (its key equals syncDeviceKey) is checked.
 */
public class SyncDeviceListAdapter extends BaseAdapter {

	private List<Device> deviceList = new ArrayList<Device>();
	private String syncDeviceKey;
	private LayoutInflater layoutInflater;

	public SyncDeviceListAdapter(Activity activity, List<Device> deviceList, String syncDeviceKey) {
		if (deviceList != null) {
			this.deviceList.addAll(deviceList);
		}
		this.syncDeviceKey = syncDeviceKey;
		this.layoutInflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return deviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return deviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with the parent but not attached to it, so the row gets the list's layout
			// params.
			convertView = layoutInflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		}
		Device device = deviceList.get(position);
		CheckedTextView nameTxv = (CheckedTextView) convertView.findViewById(android.R.id.text1);
		nameTxv.setText(device.getName());
		// A null syncDeviceKey checks no row; several devices with the same key would all be
		// checked.
		nameTxv.setChecked(syncDeviceKey != null && syncDeviceKey.equals(device.getKey()));
		return convertView;
	}
}
