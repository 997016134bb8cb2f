/*
 * Lists share targets, each a BaseShare, with its name, its icon and a button that reads
 * unsubscribe when logged in and login otherwise. The button calls authorize on its target and
 * passes this adapter as the events listener. When the target is logged out and hasInternet is
 * false, the button only shows a no-network toast instead. The adapter redraws after onComplete or
 * onError, so each button's text follows the target's current isLogin.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.share.BaseShare;
import com.priviren.xcloud.share.OnShareEventsListener;

import java.util.ArrayList;

public class ShareSettingAdapter extends BaseAdapter implements
		OnShareEventsListener {

	/**
	 * The list is kept as given. It must not be null, since getCount calls size on it.
	 */
	public ShareSettingAdapter(Context context, ArrayList<BaseShare> list) {
		this.context = context;
		lists = list;
	}

	private Context context;
	private ArrayList<BaseShare> lists;

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public BaseShare getItem(int arg0) {
		return lists.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0.
		return 0;
	}

	class ViewHolder {
		ImageView imgIcon;
		TextView txtName;
		Button btnLogin;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		ViewHolder holder;
		BaseShare baseShare = getItem(arg0);
		if (arg1 == null) {
			holder = new ViewHolder();
			arg1 = LayoutInflater.from(context).inflate(
					R.layout.share_setting_layout_list_item, null);
			holder.imgIcon = (ImageView) arg1.findViewById(R.id.imgIcon);
			holder.txtName = (TextView) arg1.findViewById(R.id.txtName);
			holder.btnLogin = (Button) arg1.findViewById(R.id.btnlogin);

			arg1.setTag(holder);
		} else {
			holder = (ViewHolder) arg1.getTag();
		}
		// A new OnClick on every bind, so a recycled button acts on this row's share and not the
		// one it last showed.
		holder.btnLogin.setOnClickListener(new OnClick(baseShare));
		holder.txtName.setText(baseShare.getrStringId());
		holder.imgIcon.setImageResource(baseShare.getrIconId());
		if (baseShare.isLogin())
			holder.btnLogin.setText(R.string.unsubscribe);
		else
			holder.btnLogin.setText(R.string.login);
		return arg1;
	}

	class OnClick implements View.OnClickListener {
		BaseShare share;

		public OnClick(BaseShare baseShare) {
			share = baseShare;
		}

		@Override
		public void onClick(View arg0) {
			boolean isLogin = share.isLogin();
			// A logged-in share goes to authorize even without internet. A logged-out share needs
			// hasInternet to be true.
			if (isLogin || BaseShare.hasInternet(context)) {
				share.authorize(context, ShareSettingAdapter.this);
			} else {
				ToastExp.makeText(context, R.string.camera_net_off_text,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onComplete(Bundle values) {
		ToastExp.makeText(context, R.string.login_success_tip,
				Toast.LENGTH_SHORT).show();
		// The redraw re-reads isLogin, so the button switches to unsubscribe if the share now
		// reports logged in.
		notifyDataSetChanged();
	}

	@Override
	public void onError(String error) {
		// An error equal to "logout" skips the failure toast, but the list still redraws so the
		// button text updates.
		if (!"logout".equals(error)) {
			ToastExp.makeText(context, R.string.login_failed,
					Toast.LENGTH_SHORT).show();
		}
		notifyDataSetChanged();
	}

}
