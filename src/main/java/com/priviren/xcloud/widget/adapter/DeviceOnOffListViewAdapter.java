/*
 * Supplies ListView rows for devices that can be woken up; each row shows the device name and, by
 * online status, a wake-up button or a tip text. The backing list changes only inside runnables
 * handed to ThreadUtils.runOnUIThread with the adapter's handler, and each one is followed by
 * notifyDataSetChanged. Clicks on a row's wake-up button go to an optional OnItemViewClickListener
 * together with the ListView, the button and the row position.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.interfaces.OnItemViewClickListener;
import com.priviren.xcloud.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceOnOffListViewAdapter extends BaseAdapter implements AdapterInterface {

	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Assigned once and never nulled, so the null guards in getCount and getItem do not apply;
	 * getDataList returns this same list.
	 */
	private List<Device> dataList = new ArrayList<Device>();
	private Handler handler = new Handler();
	private Animation anim;
	private ListView listView;
	/**
	 * Read at click time rather than bind time, so a listener set after rows are shown still
	 * receives clicks; while it is null, clicks do nothing.
	 */
	private OnItemViewClickListener onItemViewClickListener;

	public DeviceOnOffListViewAdapter(Context context, ListView listView) {
		this.context = context;
		this.listView = listView;
		layoutInflater = LayoutInflater.from(context);
		anim = AnimationUtils.loadAnimation(context, R.anim.public_rotate_anim);
	}
	
	public OnItemViewClickListener getOnItemViewClickListener() {
		return onItemViewClickListener;
	}

	public void setOnItemViewClickListener(
			OnItemViewClickListener onItemViewClickListener) {
		this.onItemViewClickListener = onItemViewClickListener;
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
		// Cancels the rotation animation loaded in the constructor before refreshing, although no
		// row of this adapter starts it.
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
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		final ViewHolder viewHolder;
		// A fresh view gets its ViewHolder cached as the tag and recycled views reuse theirs, so
		// every status branch sets both visibilities to avoid keeping another row's state.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.device_on_off_list_view_item_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.deviceItemDeviceName = (TextView) convertView.findViewById(R.id.deviceItemDeviceName);
			viewHolder.deviceOnOffItemWakeupBtn = (Button) convertView.findViewById(R.id.deviceOnOffItemWakeupBtn);
			viewHolder.deviceOnOffItemWakeupTipTxv = (TextView) convertView.findViewById(R.id.deviceOnOffItemWakeupTipTxv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Only positions inside the list are bound; for an empty list nothing is set and the view
		// is returned as inflated or recycled.
		if (position >= 0 && position <= getCount() - 1) {
			Device device = (Device) getItem(position);
			if (device != null) {
				String name = device.getName();
				viewHolder.deviceItemDeviceName.setText(name);
				
				Device.DeviceOnlineStatus deviceOnlineStatus = device.getStatus();
				// OFFLINE shows the wake-up button only when the device supports wake-up, BOOTING
				// shows only the tip text, and any other status hides both.
				switch (deviceOnlineStatus) {
				case OFFLINE:
					if (device.isSupportWakeup()) {
						viewHolder.deviceOnOffItemWakeupBtn.setVisibility(View.VISIBLE);
						viewHolder.deviceOnOffItemWakeupTipTxv.setVisibility(View.INVISIBLE);
					} else {
						viewHolder.deviceOnOffItemWakeupBtn.setVisibility(View.INVISIBLE);
						viewHolder.deviceOnOffItemWakeupTipTxv.setVisibility(View.INVISIBLE);
					}
					break;
				case BOOTING:
					viewHolder.deviceOnOffItemWakeupBtn.setVisibility(View.INVISIBLE);
					viewHolder.deviceOnOffItemWakeupTipTxv.setVisibility(View.VISIBLE);
					break;

				default:
					viewHolder.deviceOnOffItemWakeupBtn.setVisibility(View.INVISIBLE);
					viewHolder.deviceOnOffItemWakeupTipTxv.setVisibility(View.INVISIBLE);
					break;
				}
				
				// Final copy of the holder so the anonymous click listener can reach the button.
				final ViewHolder holder = viewHolder;
				// The listener is replaced on every bind, so it reports the position of the device
				// now shown in this recycled view rather than the one it first showed.
				viewHolder.deviceOnOffItemWakeupBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (onItemViewClickListener != null) {
							onItemViewClickListener.onItemViewClick(listView, holder.deviceOnOffItemWakeupBtn, position);
						}
					}
				});
			}
		}
		return convertView;
	}

	private final class ViewHolder {

		TextView deviceItemDeviceName;
		Button deviceOnOffItemWakeupBtn;
		TextView deviceOnOffItemWakeupTipTxv;
	}

	@Override
	public void updateUI() {
		ThreadUtils.runOnUIThread(handler, new Runnable() {

			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		// Appends to the rows; the unchecked cast means non-Device elements fail only when getView
		// casts them, and a null list changes nothing and skips the refresh.
		ThreadUtils.runOnUIThread(handler, new Runnable() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				if (dataListTemp != null) {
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
		// Clears and refills the list, refreshes, then runs the optional callback; for a null list
		// the old rows stay and the callback never runs.
		ThreadUtils.runOnUIThread(handler, new Runnable() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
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
	 * Returns the live backing list, not a copy; edits through it appear only after updateUI or
	 * another notify.
	 */
	public List<Device> getDataList() {
		return dataList;
	}

	@Override
	public void clearDataAndUpdateUI() {
		// Clearing inside the same runnable as the refresh keeps the list change and the redraw
		// together on one thread.
		ThreadUtils.runOnUIThread(handler, new Runnable() {

			@Override
			public void run() {
				dataList.clear();
				notifyDataSetChanged();
			}
		});
	}
}
