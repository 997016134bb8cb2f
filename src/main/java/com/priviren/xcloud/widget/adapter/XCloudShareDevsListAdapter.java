/*
 * Feeds an expandable list with one group per ShareDev, shown by its device description, and one
 * child per ShareFileInfo in that device's file list, shown by file name. Children of devices that
 * are not online get the sub-text colour, and isChildSelectable returns false for them. The list
 * is replaced, appended to or cleared through the AdapterInterface methods, each of which posts
 * the change and notifyDataSetChanged through ThreadUtils.runOnUIThread with mHandler.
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
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.ShareDev;
import com.priviren.xcloud.domain.ShareFileInfo;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class XCloudShareDevsListAdapter extends BaseExpandableListAdapter implements AdapterInterface{
	/**
	 * Assigned once and never set to null in this class, so the null checks below do not trigger
	 * here.
	 */
	private List<ShareDev> dataList = new ArrayList<ShareDev>();
	private Context context;
	private LayoutInflater layoutInflater;
	private final Handler mHandler = new Handler();
	
	public XCloudShareDevsListAdapter(Context context) {
		super();
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getGroupCount() {
		return dataList == null ? 0 : dataList.size();
	}

	/**
	 * A null device or null file list counts as 0 children. groupPosition must be a valid index,
	 * because dataList.get is not guarded.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		if(dataList != null){
			ShareDev shareDev = dataList.get(groupPosition);
			if(shareDev != null && shareDev.getFileInfoList()!= null){
				return shareDev.getFileInfoList().size();
			}
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return dataList == null ? null : dataList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if(dataList != null){
			ShareDev shareDev = dataList.get(groupPosition);
			if(shareDev != null && shareDev.getFileInfoList()!= null){
				return shareDev.getFileInfoList().get(childPosition);
			}
		}
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Only the child position is used, so children in different groups share ids; hasStableIds
	 * returning false matches this.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup viewGroup) {
		GroupViewHolder viewHolder;
		if(convertView == null){
			// Inflating against the parent with attachToRoot false lets the header's root layout
			// parameters take effect without adding the view twice.
			convertView = layoutInflater.inflate(R.layout.xcloud_share_dev_group_header_layout, viewGroup, false);
			viewHolder = new GroupViewHolder();
			viewHolder.textView = (TextView)convertView.findViewById(R.id.shareDevsName);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (GroupViewHolder) convertView.getTag();
		}
		
		// Binds only group positions inside the list; any other position returns the view
		// unchanged.
		if(groupPosition >= 0 && groupPosition <= getGroupCount()-1){
			ShareDev shareDev = dataList.get(groupPosition);
			if(shareDev != null){
				viewHolder.textView.setText(shareDev.getSharedDeviceDesc());
			}
		}
		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.xcloud_share_dev_group_item_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.itemLayout);
			viewHolder.textView = (TextView) convertView.findViewById(R.id.folderName);
			convertView.setTag(viewHolder);
		}else{
			 viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if(groupPosition >= 0 && groupPosition <= getGroupCount()-1){
			ShareDev shareDev = dataList.get(groupPosition);
			// Binds only when the device has a non-empty file list and childPosition is inside it;
			// with two files, only children 0 and 1 are bound.
			if(shareDev != null && shareDev.getFileInfoList() != null && !shareDev.getFileInfoList().isEmpty() && childPosition >= 0 && childPosition <= getChildrenCount(groupPosition)-1){
				ShareFileInfo shareFileInfo = shareDev.getFileInfoList().get(childPosition);
				// The device's online flag sets the text colour, matching isChildSelectable, which
				// blocks selection of offline children.
				if(shareDev.isOnline()){
					viewHolder.textView.setTextColor(context.getResources().getColor(R.color.list_item_text_color_public));
				}else{
					viewHolder.textView.setTextColor(context.getResources().getColor(R.color.list_item_sub_text_color_public));
				}
				viewHolder.textView.setText(shareFileInfo.getFileName());
			}
		}
				
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// No bounds or null check, so groupPosition must be valid and its ShareDev non-null.
		ShareDev shareDev = dataList.get(groupPosition);
		return shareDev.isOnline();
	}

	@Override
	public void updateUI() {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
				
			}
		});
		
	}

	@Override
	public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			
			@Override
			public void run() {
				if(dataListTemp != null){
					dataList.addAll((List<ShareDev>) dataListTemp);
					notifyDataSetChanged();
				}
				
			}
		});
		
	}

	@Override
	public void setDataAndUpdateUI(List<? extends Domain> dataListTemp) {
		setDataAndUpdateUI(dataListTemp, null);
		
	}

	/**
	 * Replaces the list, then runs the callback before notifyDataSetChanged, so the callback sees
	 * the new data before the views are told. A null list changes nothing and skips the callback.
	 */
	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp,
			final CallBack callback) {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			
			@Override
			public void run() {
				if(dataListTemp != null){
					dataList.clear();
					dataList.addAll((List<ShareDev>) dataListTemp);
					if(callback != null){
						callback.call();
					}
					notifyDataSetChanged();
				}
			}
		});
		
	}

	@Override
	public void clearDataAndUpdateUI() {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			
			@Override
			public void run() {
				dataList.clear();
				notifyDataSetChanged();
				
			}
		});
	}

	/**
	 * Caches the header's name TextView so recycled group views skip findViewById.
	 */
	protected class GroupViewHolder {
		TextView textView;
	}
	
	/**
	 * Holds the child row's layout and file-name TextView; only the TextView is updated in
	 * getChildView.
	 */
	class ViewHolder{
		RelativeLayout layout;
		TextView textView;
	}
}
