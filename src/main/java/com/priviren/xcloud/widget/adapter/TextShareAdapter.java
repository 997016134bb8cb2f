package com.priviren.xcloud.widget.adapter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviren.xcloud.R;

import java.util.List;

/**
 * Apps that can receive the shared text: icon and name of each target.
 */
public class TextShareAdapter extends BaseAdapter {
	private List<ResolveInfo> resolveInfoList;
	private PackageManager packageManager;
	private LayoutInflater layoutInflater;

	public TextShareAdapter(Activity activity, List<ResolveInfo> resolveInfoList) {
		this.resolveInfoList = resolveInfoList;
		packageManager = activity.getPackageManager();
		layoutInflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return resolveInfoList == null ? 0 : resolveInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return resolveInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.image_share_item, null);
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
			viewHolder.name = (TextView) convertView.findViewById(R.id.item_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ResolveInfo resolveInfo = resolveInfoList.get(position);
		viewHolder.icon.setImageDrawable(resolveInfo.loadIcon(packageManager));
		viewHolder.name.setText(resolveInfo.loadLabel(packageManager));
		return convertView;
	}

	private final class ViewHolder {
		ImageView icon;
		TextView name;
	}
}
