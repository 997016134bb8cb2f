/*
 * Shows, in a ListView, one row per share entry with the name of the user who shared it. The
 * constructor rejects a null list, and the list is shared with the caller, not copied. Appends and
 * replacements are posted to a Handler created with the adapter and end with notifyDataSetChanged,
 * so the list only changes on that Handler's thread.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.ShareDevsResult;

import java.util.List;

public class XCloudShareInceptAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<ShareDevsResult> dataList;
	private ListView listView;
	final private Handler mHandler = new Handler();

	public XCloudShareInceptAdapter(Context context,
			List<ShareDevsResult> dataList, ListView listView) {
		// Failing early here means the posted updates can call methods on dataList with no null
		// checks.
		if (dataList == null) {
			throw new RuntimeException();
		}
		this.context = context;
		this.listView = listView;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
	}

	public void addDataAndUpdateUI(final List<ShareDevsResult> dataListTemp) {
		mHandler.post(new Runnable() {
			public void run() {
				if (dataListTemp != null) {
					dataList.addAll(dataListTemp);
					notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public int getCount() {
		return dataList != null ? dataList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Null is returned only for an empty list; an out-of-range position on a non-empty list
		// throws from List.get.
		return getCount() > 0 ? dataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder itemHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.xcloud_share_incept_listview_item, null);
			itemHolder = new ItemHolder();
			itemHolder.userName = (TextView) convertView
					.findViewById(R.id.userName);
			itemHolder.mark = (ImageView) convertView.findViewById(R.id.mark);
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ItemHolder) convertView.getTag();
		}

		// Outside 0 to getCount()-1 the recycled row keeps the name it showed before.
		if (position >= 0 && position <= getCount() - 1) {
			ShareDevsResult shareDevsResult = (ShareDevsResult) getItem(position);
			itemHolder.userName.setText(shareDevsResult.getShareSrcUserName());
		}

		return convertView;
	}

	/**
	 * A null argument is ignored and leaves the current rows unchanged.
	 */
	public void setDataAndUpdateUI(final List<ShareDevsResult> dataListTemp) {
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

	private final class ItemHolder {
		TextView userName;
		ImageView mark;
	}

}
