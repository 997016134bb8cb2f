/*
 * Lists the accounts that have shared devices privately with the current user, and opens a device
 * list for the account that is tapped. A refresh runs the account query on a background thread.
 * The UI thread then dismisses the progress dialog, fills the adapter or shows a failure toast,
 * toggles the empty-state tip and stops the refresh button's spin. The isRefreshingInceptShareData
 * flag blocks overlapping refreshes and also tells the animation helper whether to start or stop
 * the spin. needRefresh limits automatic reloads on resume to the first showing and to returns
 * from the device list that report RESULT_OK.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.ShareAccount;
import com.priviren.xcloud.domain.XCloudShareResult;
import com.priviren.xcloud.services.impl.XCloudShareManager;
import com.priviren.xcloud.type.XCloudShareType;
import com.priviren.xcloud.widget.adapter.XCloudShareFriendExtractAdapter;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.ArrayList;
import java.util.List;

public class XCloudShareFriendExtractActivity extends BaseXCloudActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private static final int REQUEST_SHARE_LIST_CODE = 1;
	private RelativeLayout xcloudShareFriendExtractTipLayout;
	private ListView xcloudShareFriendExtractListView;
	private XCloudShareFriendExtractAdapter xCloudShareFriendExtractAdapter;
	private XProgressDialog inceptShareProgressDialog;
	/**
	 * True from the start of a refresh until its result has been applied on the UI thread; while
	 * it is true, further refresh calls return without doing anything.
	 */
	private volatile boolean isRefreshingInceptShareData;
	private Animation animationRefreshInceptShare;
	/**
	 * Starts true so the first onResume loads the list; onActivityResult sets it again before the
	 * onResume that follows a return from the device list.
	 */
	private boolean needRefresh = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.xcloud_share_friend_extract_activity);
		super.onCreate(savedInstanceState);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (needRefresh) {
			refreshInceptShareData(true, true);
			needRefresh = false;
		}
	}

	private void initViews() {
		topTitleTxv.setText(R.string.xcloud_share_friend_extract_title_label);
		topRightBtn.setImageResource(R.drawable.refresh_white_btn);
		xcloudShareFriendExtractTipLayout = (RelativeLayout) findViewById(R.id.xcloudShareFriendExtractTipLayout);
		xcloudShareFriendExtractListView = (ListView) findViewById(R.id.xcloudShareFriendExtractListView);
		xCloudShareFriendExtractAdapter = new XCloudShareFriendExtractAdapter(
				this, xcloudShareFriendExtractListView);
		xcloudShareFriendExtractListView
				.setAdapter(xCloudShareFriendExtractAdapter);
		xcloudShareFriendExtractListView.setOnItemClickListener(this);
		// animation resource played on the refresh button
		animationRefreshInceptShare = AnimationUtils.loadAnimation(this,
				R.anim.public_rotate_anim);
		topRightBtn.setOnClickListener(this);

	}

	private synchronized void refreshInceptShareData(
			boolean isShowProgressDialog, final boolean isShowResultToast) {
		if (!isRefreshingInceptShareData) {
			isRefreshingInceptShareData = true;
			if (isShowProgressDialog) {
				// Reuses a dialog that is still showing rather than stacking a second one on top
				// of it.
				if (inceptShareProgressDialog == null
						|| !inceptShareProgressDialog.isShowing()) {
					inceptShareProgressDialog = XProgressDialog.show(this,
							R.string.xcloud_share_load_accout_dialog_msg);
				}
			}
			// The flag is already true at this point, so this call starts the spin.
			refrehInceptShareRefreshButtonAnimOnUI();
			new Thread() {
				@Override
				public void run() {
					// With no logged-in user, the query is made with a null user name.
					String userName = null;
					if (global.getUser() != null) {
						userName = global.getUser().getUserName();
					}
					final XCloudShareResult xCloudShareResult = XCloudShareManager
							.getInstance().getShareAccountList(
									XCloudShareType.SHARE_TYPE_PRIVATE,
									userName);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (inceptShareProgressDialog != null
									&& inceptShareProgressDialog.isShowing()) {
								inceptShareProgressDialog.dismiss();
							}
							List<ShareAccount> tempList = xCloudShareResult
									.getShareAccountList();
							// A null list is treated as a failed load; an empty list is a
							// successful load that has nothing to show.
							if (tempList == null) {
								if (isShowResultToast) {
									XToast.showToast(R.string.global_load_data_failed,0);
								}
							} else {
								xCloudShareFriendExtractAdapter
										.setDataAndUpdateUI(tempList);
							}
							// Runs for both outcomes, so a failed load also switches to the
							// empty-state tip and clears the adapter.
							refreshInceptHasNoContent(tempList);
							// Cleared before the animation helper runs, so the helper stops the
							// spin instead of restarting it.
							isRefreshingInceptShareData = false;
							refrehInceptShareRefreshButtonAnimOnUI();
						}
					});
				}
			}.start();
		}
	}

	/**
	 * For a null or empty list this shows the tip, hides both the list and the refresh button, and
	 * empties the adapter; otherwise it shows the list and the button and hides the tip.
	 */
	private void refreshInceptHasNoContent(List<ShareAccount> tempList) {
		if (tempList == null || tempList.isEmpty()) {
			xcloudShareFriendExtractTipLayout.setVisibility(View.VISIBLE);
			topRightBtn.setVisibility(View.GONE);
			xcloudShareFriendExtractListView.setVisibility(View.GONE);
			xCloudShareFriendExtractAdapter
					.setDataAndUpdateUI(new ArrayList<ShareAccount>());
		} else {
			topRightBtn.setVisibility(View.VISIBLE);
			xcloudShareFriendExtractListView.setVisibility(View.VISIBLE);
			xcloudShareFriendExtractTipLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The posted task reads the flag when it runs, not when it is queued; resetting the animation
	 * before starting it makes each spin begin from its first frame.
	 */
	private void refrehInceptShareRefreshButtonAnimOnUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isRefreshingInceptShareData) {
					topRightBtn.clearAnimation();
					animationRefreshInceptShare.reset();
					topRightBtn.startAnimation(animationRefreshInceptShare);
				} else {
					topRightBtn.clearAnimation();
					animationRefreshInceptShare.reset();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes the adapter's current list, and the chosen account's user account
		// travels as the accountName extra.
		ShareAccount shareAccount = (ShareAccount) xCloudShareFriendExtractAdapter
				.getItem(position);
		Intent intent = new Intent(this.getApplicationContext(),
				XCloudShareDevsListActivity.class);
		intent.putExtra("accountName",
				shareAccount.getShareUserAccount());
		// Started for a result so that the return can decide whether this list reloads.
		startActivityForResult(intent, REQUEST_SHARE_LIST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SHARE_LIST_CODE) {
			// Only RESULT_OK triggers a reload on the next onResume; any other result, including a
			// back press, keeps the list as it is.
			if (resultCode == RESULT_OK){
				needRefresh = true;
			}else{
				needRefresh = false;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topRightBtn:
			refreshInceptShareData(true, true);
			break;

		default:
			break;
		}

	}

}
