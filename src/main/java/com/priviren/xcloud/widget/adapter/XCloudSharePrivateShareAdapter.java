/*
 * Backs an ExpandableListView in which each group is a shared file shown by its path and its
 * children are the user names it is shared with. All data changes are posted to a Handler created
 * with the adapter and finish with notifyDataSetChanged, and some overloads then run an optional
 * CallBack. expandAll opens each group on the held list view and only sees groups already added,
 * so it fits after a posted update has run, for example inside that callback.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.ShareFileInfo;
import com.priviren.xcloud.interfaces.CallBack;

import java.util.List;

public class XCloudSharePrivateShareAdapter extends BaseExpandableListAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ExpandableListView listView;
	private List<ShareFileInfo> dataList;
	final private Handler mHandler = new Handler();

	public XCloudSharePrivateShareAdapter(Context context,
			List<ShareFileInfo> dataList, ExpandableListView listView) {
		if (dataList == null) {
			// The list is shared with the caller, and rejecting null here lets every later call on
			// dataList skip null checks.
			throw new RuntimeException();
		}
		this.context = context;
		this.listView = listView;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
	}

	public void addDataAndUpdateUI(final List<ShareFileInfo> dataListTemp) {
		addDataAndUpdateUI(dataListTemp, null);
	}

	/**
	 * The callback runs only when dataListTemp is not null, and always after notifyDataSetChanged,
	 * so it sees the new group count.
	 */
	public void addDataAndUpdateUI(final List<ShareFileInfo> dataListTemp,
			final CallBack callBack) {
		mHandler.post(new Runnable() {
			public void run() {
				if (dataListTemp != null) {
					dataList.addAll(dataListTemp);
					notifyDataSetChanged();
					if (callBack != null) {
						callBack.call();
					}
				}
			}
		});
	}

	/**
	 * Posting keeps this clear in order with earlier posted adds and replacements on the same
	 * Handler.
	 */
	public void clearDataAndUpdateUI() {
		mHandler.post(new Runnable() {
			public void run() {
				dataList.clear();
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Expands groups 0 to getGroupCount()-1 as they stand at call time; groups added later stay
	 * collapsed until it is called again.
	 */
	public synchronized void expandAll() {
		int count = getGroupCount();
		for (int i = 0; i < count; i++) {
			listView.expandGroup(i);
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object object = null;
		// Returns null when there are no groups or the group's user list is null or empty;
		// otherwise childPosition must lie inside that list.
		if (getGroupCount() > 0) {
			List<String> shareUserList = dataList.get(groupPosition)
					.getShareUserList();
			object = (shareUserList != null && !shareUserList.isEmpty()) ? shareUserList
					.get(childPosition) : null;
		}
		return object;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ItemChildHolder itemHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.xcloud_share_private_share_listview_child_item,
					null);
			itemHolder = new ItemChildHolder();
			itemHolder.userName = (TextView) convertView
					.findViewById(R.id.userName);
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ItemChildHolder) convertView.getTag();
		}
		// A null child from getChild leaves the TextView empty.
		String userName = (String) getChild(groupPosition, childPosition);
		itemHolder.userName.setText(userName);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int rlt = 0;
		// A group whose user list is null reports 0 children, so it expands to nothing.
		if (getGroupCount() > 0) {
			List<String> shareUserList = dataList.get(groupPosition)
					.getShareUserList();
			rlt = shareUserList != null ? shareUserList.size() : 0;
		}
		return rlt;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupCount() > 0 ? dataList.get(groupPosition) : null;
	}

	@Override
	public int getGroupCount() {
		return dataList != null ? dataList.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ItemGroupHolder itemHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.xcloud_share_private_share_listview_group_item,
					null);
			itemHolder = new ItemGroupHolder();
			itemHolder.folderName = (TextView) convertView
					.findViewById(R.id.folderName);
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ItemGroupHolder) convertView.getTag();
		}

		ShareFileInfo shareFileInfo = (ShareFileInfo) getGroup(groupPosition);
		itemHolder.folderName.setText(shareFileInfo.getFilePath());

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void setDataAndUpdateUI(final List<ShareFileInfo> dataListTemp) {
		setDataAndUpdateUI(dataListTemp, null);
	}

	/**
	 * Replaces the groups in one posted step, so the list view is never told about a cleared but
	 * not refilled list.
	 */
	public void setDataAndUpdateUI(final List<ShareFileInfo> dataListTemp,
			final CallBack callBack) {
		mHandler.post(new Runnable() {
			public void run() {
				if (dataListTemp != null) {
					dataList.clear();
					dataList.addAll(dataListTemp);
					notifyDataSetChanged();
					if (callBack != null) {
						callBack.call();
					}
				}
			}
		});
	}

	private static final class ItemChildHolder {
		TextView userName;
	}

	private static final class ItemGroupHolder {
		TextView folderName;
	}
}
