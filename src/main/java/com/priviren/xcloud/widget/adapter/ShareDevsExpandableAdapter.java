/*
 * Shows sharing devices as groups titled by their PC description, with each device's shared file
 * names as children in an expandable list. The constructor keeps the given list and refuses null,
 * and no method here replaces it. Counts and lookups treat a null device or a null file list as
 * empty. Both view methods return the inflated or reused row unfilled when a position falls
 * outside getGroupCount or getChildrenCount.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.ShareDevs;
import com.priviren.xcloud.domain.ShareFileInfo;

import java.util.List;

public class ShareDevsExpandableAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<ShareDevs> dataList;
	private LayoutInflater layoutInflater;
	private final Handler mHandler = new Handler();

	/**
	 * A null list fails at once with a bare RuntimeException. The list is stored as given, not
	 * copied.
	 */
	public ShareDevsExpandableAdapter(Context context, List<ShareDevs> data) {
		if (data == null) {
			throw new RuntimeException();
		}
		this.context = context;
		this.dataList = data;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns null for a null device or a null file list. An index out of range throws from
		// List.get.
		ShareFileInfo result = null;
		if (dataList != null) {
			ShareDevs shareDevs = dataList.get(groupPosition);
			if (shareDevs != null) {
				result = shareDevs.getFileInfoList() == null ? null
						: shareDevs.getFileInfoList().get(childPosition);
			}
		}
		return result;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is the index within its group, so two groups can share the same child ids.
		// hasStableIds returns false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			// Inflated with no parent, unlike group rows, which pass the parent with attachToRoot
			// false.
			convertView = layoutInflater.inflate(
					R.layout.group_folder_item_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.layout = (RelativeLayout) convertView
					.findViewById(R.id.itemLayout);
			viewHolder.textView = (TextView) convertView
					.findViewById(R.id.folderName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// For example, with 3 groups, position 3 fails this check and the row is returned as it
		// is.
		if (groupPosition < 0
				|| groupPosition > this.getGroupCount() - 1) {
			return convertView;
		}
		ShareDevs shareDevs = dataList.get(groupPosition);
		// When a device has no files, the text is not set, so a reused row keeps its previous
		// name.
		if (shareDevs != null && shareDevs.getFileInfoList() != null
				&& !shareDevs.getFileInfoList().isEmpty()) {
			if (childPosition < 0
					|| childPosition > this.getChildrenCount(groupPosition) - 1) {
				return convertView;
			}
			ShareFileInfo shareFileInfo = shareDevs.getFileInfoList().get(
					childPosition);
			viewHolder.textView.setText(shareFileInfo.getFileName());
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int result = 0;
		if (dataList != null) {
			ShareDevs shareDevs = dataList.get(groupPosition);
			// A null device gives 0, a null file list gives 0, and otherwise the count is the list
			// size.
			result = shareDevs == null ? 0 : shareDevs.getFileInfoList() == null ? 0
					: shareDevs.getFileInfoList().size();
		}
		return result;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return dataList == null ? null : dataList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder viewHolder = null;
		if (convertView == null) {
			// Passing parent with false applies the parent's layout params without attaching the
			// row; the list view attaches it itself.
			convertView = layoutInflater.inflate(R.layout.group_header_layout,
					parent, false);
			viewHolder = new GroupViewHolder();
			viewHolder.textView = (TextView) convertView
					.findViewById(R.id.shareDevsName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder) convertView.getTag();
		}
		if (groupPosition < 0
				|| groupPosition > this.getGroupCount() - 1) {
			return convertView;
		}
		ShareDevs shareDevs = dataList.get(groupPosition);
		if (shareDevs != null) {
			viewHolder.textView.setText(shareDevs.getPcDesc());
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// true lets child rows take clicks and selection.
		return true;
	}
	
	/**
	 * Holds a child row's views, stored as the row's tag.
	 */
	class ViewHolder {
		TextView textView;
		RelativeLayout layout;
	}

	protected class GroupViewHolder {
		TextView textView;
	}

}
