/*
 * Each row shows a share platform's name, plus an icon and a check box chosen by its login state.
 * A click on the row or on its box goes to onShareClick, which either flips the selection of a
 * logged-in share or starts its authorization. The authorization callbacks move back to the UI
 * thread, redraw the rows and, when hosted by ShareActivity, update its menu and buttons.
 * Selection lives in each BaseShare, not in the adapter.
 */
package com.priviren.xcloud.widget.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.share.BaseShare;
import com.priviren.xcloud.share.OnShareEventsListener;
import com.priviren.xcloud.widget.activity.ShareActivity;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.ArrayList;

/**
 * 分享界面的分享平台列表：已登录的平台可勾选是否分享，未登录的平台点击后登录
 */
public class ShareAdapter extends BaseAdapter {
	/**
	 * Kept for authorization, for posting to the UI thread, and for the ShareActivity check.
	 */
	private Activity activity;
	private ArrayList<BaseShare> shareList;
	private LayoutInflater layoutInflater;

	public ShareAdapter(Activity activity, ArrayList<BaseShare> shareList) {
		this.activity = activity;
		this.shareList = shareList;
		layoutInflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return shareList == null ? 0 : shareList.size();
	}

	@Override
	public BaseShare getItem(int position) {
		return shareList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.share_layout_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
			viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final BaseShare share = getItem(position);
		viewHolder.txtName.setText(share.getrStringId());
		// 未登录的平台显示灰色图标，且不能勾选
		if (share.isLogin()) {
			viewHolder.imgIcon.setImageResource(share.getrIconId());
			viewHolder.checkBox.setEnabled(true);
			// The box reflects share.isSelected, so a rebind after a click shows the flipped
			// state.
			viewHolder.checkBox.setChecked(share.isSelected());
		} else {
			viewHolder.imgIcon.setImageResource(share.getrUnIconId());
			viewHolder.checkBox.setEnabled(false);
			// Shown unticked without changing isSelected on the share.
			viewHolder.checkBox.setChecked(false);
		}
		// A listener on every bind, so a reused row acts on its current share.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShareClick(share);
			}
		};
		convertView.setOnClickListener(onClickListener);
		viewHolder.checkBox.setOnClickListener(onClickListener);
		return convertView;
	}

	/**
	 * A logged-in share is ticked or unticked; any other is signed in, which needs a connection.
	 */
	private void onShareClick(final BaseShare share) {
		if (share.isLogin()) {
			// notifyDataSetChanged redraws the box from the new isSelected, overriding the box's
			// own toggle.
			share.setSelected(!share.isSelected());
			notifyDataSetChanged();
		} else if (BaseShare.hasInternet(activity)) {
			share.authorize(activity, new OnShareEventsListener() {
				@Override
				public void onComplete(Bundle values) {
					// The callbacks are posted to the UI thread because they show toasts and
					// redraw rows.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							XToast.showToast(R.string.login_success_tip, 0);
							// A fresh login also ticks the share, so it is included without a
							// second tap.
							share.setSelected(true);
							refreshShareActivity();
						}
					});
				}

				@Override
				public void onError(final String e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// ERR_LOGOUT skips the failure toast; the rows are refreshed either
							// way.
							if (!BaseShare.ERR_LOGOUT.equals(e)) {
								XToast.showToast(R.string.login_failed, 0);
							}
							refreshShareActivity();
						}
					});
				}
			});
		} else {
			// Without a connection no authorization starts; only a toast is shown.
			XToast.showToast(R.string.camera_net_off_text, 0);
		}
	}

	/**
	 * Redraws the rows, and lets the share screen enable its buttons once any share is signed in.
	 */
	private void refreshShareActivity() {
		notifyDataSetChanged();
		// Any other host activity gets only the row refresh.
		if (activity instanceof ShareActivity) {
			ShareActivity shareActivity = (ShareActivity) activity;
			boolean hasLogin = shareActivity.hasLoginShareItem();
			// The menu and the buttons both follow whether any share is logged in.
			shareActivity.setShareMenuEnable(hasLogin);
			shareActivity.refreshButtonsEnable(hasLogin);
		}
	}

	private final class ViewHolder {
		ImageView imgIcon;
		TextView txtName;
		CheckBox checkBox;
	}
}
