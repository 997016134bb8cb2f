/*
 * Supplies ListView rows for devices, each with the device name, an icon picked by device type and
 * a status icon for its connect state. The update methods change the single backing list only
 * inside runnables handed to ThreadUtils.runOnUIThread with the adapter's handler, and each one
 * ends with notifyDataSetChanged. A single rotation animation is loaded once and shared by every
 * connecting or waiting row. Each notify cancels it first, and getView restarts it on rows that
 * still need it.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceListViewAdapter extends BaseAdapter implements AdapterInterface {

	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Assigned once and never nulled, so the null guards in getCount and getItem do not apply;
	 * getDataList hands out this same list.
	 */
	private List<Device> dataList = new ArrayList<Device>();
	private Handler handler = new Handler();
	/**
	 * One Animation instance shared by all rows, so cancelling it from any row or notify stops it
	 * on every view running it.
	 */
	private Animation anim;
	private ListView listView;

	public DeviceListViewAdapter(Context context, ListView listView) {
		this.context = context;
		this.listView = listView;
		layoutInflater = LayoutInflater.from(context);
		anim = AnimationUtils.loadAnimation(context, R.anim.public_rotate_anim);
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList == null ? Integer.valueOf(0) : dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Stops the shared spin before rows are rebound; getView starts it again for rows that are
		// still connecting or waiting.
		if (anim != null) {
			anim.cancel();
		}
		super.notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetInvalidated() {
		if (anim != null) {
			anim.cancel();
		}
		super.notifyDataSetInvalidated();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder = null;
		// Child views are looked up and cached in a ViewHolder tag only for a fresh view, and
		// recycled views reuse theirs, so every state must set the icon and visibility or the
		// values of an earlier row carry over.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.device_list_view_item_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.deviceStatusIcon = (ImageView) convertView.findViewById(R.id.mainDeviceItemStatusIcon);
			viewHolder.deviceName = (TextView) convertView.findViewById(R.id.mainDeviceItemDeviceName);
			viewHolder.deviceIcon = (ImageView) convertView.findViewById(R.id.mainDeviceItemDeviceIcon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Only positions 0 through getCount()-1 are bound; with 3 devices, position 3 returns the
		// view unchanged.
		if (position >= 0 && position <= getCount() - 1) {
			Device device = (Device) getItem(position);
			if (device != null) {
				String name = device.getName();
				viewHolder.deviceName.setText(name);

				// Any type that is neither NAS nor router falls back to the PC icon.
				int devTypeValue = device.getDeviceType().getValue();
				if (Device.DeviceType.isNAS(devTypeValue)) {
					viewHolder.deviceIcon.setBackgroundResource(R.drawable.main_device_device_icon_nas);
				} else if (Device.DeviceType.isRouter(devTypeValue)) {
					viewHolder.deviceIcon.setBackgroundResource(R.drawable.main_device_device_icon_router);
				} else {
					viewHolder.deviceIcon.setBackgroundResource(R.drawable.main_device_device_icon_pc);
				}

				Device.DeviceConnectStatus deviceConnectStatus = device.getConnectStatus(); 
				// DISCONNECT and unknown states hide the status icon and clear its animation,
				// CONNECTING and WAITING show the connecting icon spinning, and CONNECTED shows
				// the connected icon without motion.
				switch (deviceConnectStatus) {
				case DISCONNECT:
					viewHolder.deviceStatusIcon.clearAnimation();
					viewHolder.deviceStatusIcon.setVisibility(View.INVISIBLE);
					break;
				case CONNECTING:
					viewHolder.deviceStatusIcon.setBackgroundResource(R.drawable.main_device_connecting_icon);
					viewHolder.deviceStatusIcon.setVisibility(View.VISIBLE);
					viewHolder.deviceStatusIcon.startAnimation(anim);
					break;
				case CONNECTED:
					viewHolder.deviceStatusIcon.setBackgroundResource(R.drawable.main_device_connected_icon);
					viewHolder.deviceStatusIcon.setVisibility(View.VISIBLE);
					// Because anim is shared, cancelling and resetting it here also stops the spin
					// on other rows until they are rebound.
					anim.cancel();
					anim.reset();
					viewHolder.deviceStatusIcon.clearAnimation();
					break;
				case WAITING:
					viewHolder.deviceStatusIcon.setBackgroundResource(R.drawable.main_device_connecting_icon);
					viewHolder.deviceStatusIcon.setVisibility(View.VISIBLE);
					viewHolder.deviceStatusIcon.startAnimation(anim); 
					break;

				default:
					viewHolder.deviceStatusIcon.clearAnimation();
					viewHolder.deviceStatusIcon.setVisibility(View.INVISIBLE);
					break;
				}
			}
		}
		return convertView;
	}

	private final class ViewHolder {

		ImageView deviceStatusIcon;
		TextView deviceName;
		ImageView deviceIcon;
	}

	@Override
	public void updateUI() {
		// Refreshes the rows from the current list contents without changing them.
		ThreadUtils.runOnUIThread(handler, new Runnable() {

			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		ThreadUtils.runOnUIThread(handler, new Runnable() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				if (dataListTemp != null) {
					// Appends to the current rows. The cast is unchecked, so non-Device elements
					// fail only later when getView casts an item, and a null list is ignored with
					// no refresh.
					dataList.addAll((List<? extends Device>) dataListTemp);
					notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		setDataAndUpdateUI(dataListTemp, null);
	}

	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp, final CallBack callback) {
		ThreadUtils.runOnUIThread(handler, new Runnable() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// Replaces all rows, refreshes, and then runs the optional callback on the same
				// thread; a null list skips all three.
				if (dataListTemp != null) {
					dataList.clear();
					dataList.addAll((List<? extends Device>) dataListTemp);
					notifyDataSetChanged();
					
					if (callback != null) {
						callback.call();
					}
				}
			}
		});
	}
	
	/**
	 * Returns the backing list itself, so changes made through it show only after updateUI or
	 * another notify.
	 */
	public List<Device> getDataList() {
		return dataList;
	}

	@Override
	public void clearDataAndUpdateUI() {
		ThreadUtils.runOnUIThread(handler, new Runnable() {

			@Override
			public void run() {
				dataList.clear();
				// Clearing inside the same runnable as the refresh keeps getCount and the
				// displayed rows in step.
				notifyDataSetChanged();
			}
		});
	}
}
