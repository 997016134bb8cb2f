/*
 * Each row shows a Friend's name and a box reflecting its selected flag. The flag lives in the
 * Friend objects, so the caller reads the choice straight from its own list. The host forwards row
 * clicks to onItemClick, which flips the flag and redraws. The row whose id is null is drawn as
 * "..." with a hidden box and never toggles.
 */
package com.priviren.xcloud.widget.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.share.Friend;

import java.util.ArrayList;

/**
 * 选择要@的好友。列表就是分享平台自己的好友列表，末尾id为null的一项表示还可加载更多
 */
public class ShareSelectFriendAdapter extends BaseAdapter {
	private ArrayList<Friend> friendList;
	private LayoutInflater layoutInflater;

	public ShareSelectFriendAdapter(Activity activity, ArrayList<Friend> friendList) {
		this.friendList = friendList;
		layoutInflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return friendList == null ? 0 : friendList.size();
	}

	@Override
	public Friend getItem(int position) {
		return friendList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 切换好友的选中状态；"更多"一项不能选中
	 */
	public void onItemClick(int position) {
		// Positions outside the list, including any position when the list is null, are ignored.
		if (position < 0 || position >= getCount()) {
			return;
		}
		Friend friend = getItem(position);
		if (friend.getId() != null) {
			friend.setSelected(!friend.isSelected());
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.share_select_friends_layout_item, null);
			viewHolder = new ViewHolder();
			viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			// The row click selects, so the box itself only shows the state.
			viewHolder.checkBox.setClickable(false);
			// Not focusable, since a focusable child in a list row keeps the row from receiving
			// item clicks.
			viewHolder.checkBox.setFocusable(false);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Friend friend = getItem(position);
		if (friend.getId() == null) {
			viewHolder.txtName.setText("...");
			// INVISIBLE keeps the box's space, so the text lines up with the other rows.
			viewHolder.checkBox.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.txtName.setText(friend.getName());
			viewHolder.checkBox.setVisibility(View.VISIBLE);
			// Set on every bind because the row may have been reused from another friend.
			viewHolder.checkBox.setChecked(friend.isSelected());
		}
		return convertView;
	}

	private final class ViewHolder {
		TextView txtName;
		CheckBox checkBox;
	}
}
