/*
 * Shows the files the current user has shared publicly in an expandable list, and links to the
 * file transfer screen for sharing more. Each onResume and each tap on the refresh button starts a
 * reload. The adapter is cleared, a background thread queries the public shares, and the UI thread
 * applies the result, shows a toast on failure and sets the visibility of the data layout, the
 * empty-state layout and the add button. isRefreshingPublicShareData and isRefreshFailed together
 * decide that visibility. A data-set observer on the adapter applies the same visibility rules
 * again whenever the adapter notifies a change.
 */
package com.priviren.xcloud.widget.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.ShareFileInfo;
import com.priviren.xcloud.domain.dtconnection.XCloudShareGetDirListFromMeResponse;
import com.priviren.xcloud.type.XCloudShareType;
import com.priviren.xcloud.widget.adapter.XCloudSharePublicShareAdapter;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.List;

public class XCloudShareManageActivity extends BaseXCloudActivity
		implements View.OnClickListener, ExpandableListView.OnGroupExpandListener,
		ExpandableListView.OnGroupCollapseListener {
	private LinearLayout dataLayout;// 有数据的布局
	private ExpandableListView publicShareListView;
	private RelativeLayout shareIsEmptyLayout;

	private XCloudSharePublicShareAdapter xCloudSharePublicShareAdapter;
	/**
	 * Records whether the last completed load failed; the visibility rules read it so that a
	 * failure shows the data layout rather than the empty-share layout.
	 */
	private boolean isRefreshFailed=false;
	
	private XProgressDialog publicShareProgressDialog;
	/**
	 * True from the start of a load until its result is applied on the UI thread; meanwhile
	 * further refresh calls are ignored and the visibility rules hide the empty layout.
	 */
	private volatile boolean isRefreshingPublicShareData;
	private ImageButton refreshBtn;
	private Animation refreshDataAnim;
	private Button xcloudShareManageShareBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.xcloud_share_manage_activity);
		super.onCreate(savedInstanceState);
		initViews();
		// The listener handed to the base activity simply finishes this screen when clicked.
		setOnRemoteStorageUnmountBtnClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

	private void initViews() {
		topTitleTxv.setText(R.string.xcloud_share_manage_title_label);
		topRightBtn.setImageResource(R.drawable.public_top_bar_add_btn_bg);
		shareIsEmptyLayout = (RelativeLayout) findViewById(R.id.shareIsEmptyLayout);
		dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
		publicShareListView = (ExpandableListView) findViewById(R.id.publicShareListView);
		refreshBtn = (ImageButton) findViewById(R.id.refreshBtn);
		// animation resource played on the refresh button
		refreshDataAnim = AnimationUtils.loadAnimation(this,
				R.anim.public_rotate_anim);

		xcloudShareManageShareBtn = (Button) findViewById(R.id.xcloudShareManageShareBtn);

		xcloudShareManageShareBtn.setOnClickListener(this);

		topRightBtn.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);
		xCloudSharePublicShareAdapter = new XCloudSharePublicShareAdapter(this, publicShareListView);
		publicShareListView.setAdapter(xCloudSharePublicShareAdapter);
		// Each time the adapter notifies its observers, the visibility rules run again with the
		// adapter's current list.
		xCloudSharePublicShareAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				refreshPublicShareHasNoContentOnUI(xCloudSharePublicShareAdapter.getDataList());
			}
		});
		publicShareListView.setOnGroupExpandListener(this);
		publicShareListView.setOnGroupCollapseListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, including returns from the file transfer screen, with the
		// dialog and the failure toast both enabled.
		refreshPublicShareData(true,true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topRightBtn:
			// Both the top add button and the share button open the file transfer screen with the
			// show extra set to showRemote.
			Intent intent = new Intent(this, FileTransferActivity.class);
			intent.putExtra("show", "showRemote");
			startActivity(intent);
			break;
		case R.id.refreshBtn:
			refreshPublicShareData(true,true);
			break;
		case R.id.xcloudShareManageShareBtn:
			Intent shareIntent = new Intent(this, FileTransferActivity.class);
			shareIntent.putExtra("show", "showRemote");
			startActivity(shareIntent);
			break;
		}

	}

	@Override
	public void onGroupExpand(int groupPosition) {
		// Passes the group's new expanded state to the adapter; the collapse handler below passes
		// false.
		xCloudSharePublicShareAdapter.refreshGroupView(groupPosition, true);
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		xCloudSharePublicShareAdapter.refreshGroupView(groupPosition, false);
	}

	private synchronized void refreshPublicShareData(
			boolean isShowProgressDialog, final boolean isShowResultToast) {
		if (!isRefreshingPublicShareData) {
			isRefreshingPublicShareData = true;
			if (isShowProgressDialog) {
				if (publicShareProgressDialog == null
						|| !publicShareProgressDialog.isShowing()) {
					publicShareProgressDialog = XProgressDialog.show(this,
							R.string.xcloud_share_manage_dialog_msg);
				}
			}
			// Called after the flag is set, so while loading it keeps the data layout and add
			// button visible and hides the empty layout.
			refreshPublicShareHasNoContentOnUI(null);
			refrehPublicShareRefreshButtonAnimOnUI();
			// Empties the list before the query, so old entries are not shown while the load runs.
			xCloudSharePublicShareAdapter.clearDataAndUpdateUI();
			new Thread() {
				@Override
				public void run() {
					final XCloudShareGetDirListFromMeResponse xCloudShareGetDirListFromMeResponse = ConnectionUtil
							.shareGetDirListFromMe(
									XCloudShareType.SHARE_TYPE_PUBLIC, null);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (publicShareProgressDialog != null
									&& publicShareProgressDialog.isShowing()) {
								publicShareProgressDialog.dismiss();
							}
							List<ShareFileInfo> publicShareDataList = xCloudShareGetDirListFromMeResponse
									.getShareFileInfoList();
							// The returned list is applied before the success check, so a failed
							// response still shows whatever list it carries.
							xCloudSharePublicShareAdapter
									.setDataAndUpdateUI(publicShareDataList);
							// On failure, isRefreshFailed makes the visibility rules keep the data
							// layout instead of switching to the empty layout.
							if (!xCloudShareGetDirListFromMeResponse.isSuccess()) {
								isRefreshFailed=true;
								if (isShowResultToast) {
									XToast.showToast(
											R.string.global_load_data_failed,0);
								}
							}else{
								isRefreshFailed=false;
								xCloudSharePublicShareAdapter
										.setDataAndUpdateUI(publicShareDataList);
							}
							// Cleared before the two calls below, so the visibility rules judge
							// the finished result and the animation helper stops the spin.
							isRefreshingPublicShareData = false;
							refreshPublicShareHasNoContentOnUI(publicShareDataList);
							refrehPublicShareRefreshButtonAnimOnUI();
						}
					});
				}
			}.start();
		}

	}

	/**
	 * The posted task reads the flag when it runs; the reset before starting makes the spin
	 * restart from its beginning.
	 */
	private void refrehPublicShareRefreshButtonAnimOnUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isRefreshingPublicShareData) {
					refreshBtn.clearAnimation();
					refreshDataAnim.reset();
					refreshBtn.startAnimation(refreshDataAnim);
				} else {
					refreshBtn.clearAnimation();
					refreshDataAnim.reset();
				}
			}
		});
	}

	/**
	 * Checks run in order: while a load is in progress, or after a failed load, the data layout
	 * and add button show and the empty layout is hidden. Otherwise the empty layout replaces them
	 * only when the list is null or empty; for example, a successful load that returns zero files
	 * shows the empty layout and hides the add button.
	 */
	private void refreshPublicShareHasNoContentOnUI(
			final List<ShareFileInfo> xCloudSharePublicShareDataListTemp) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Both start as visible, so only the empty branch below has to hide them.
				dataLayout.setVisibility(View.VISIBLE);
				topRightBtn.setVisibility(View.VISIBLE);
				if(isRefreshingPublicShareData){
					shareIsEmptyLayout.setVisibility(View.GONE);
				}else{
					if(isRefreshFailed){
						dataLayout.setVisibility(View.VISIBLE);
						topRightBtn.setVisibility(View.VISIBLE);
						shareIsEmptyLayout.setVisibility(View.GONE);
					}else{
						if (xCloudSharePublicShareDataListTemp != null
								&& !xCloudSharePublicShareDataListTemp.isEmpty()) {
							dataLayout.setVisibility(View.VISIBLE);
							topRightBtn.setVisibility(View.VISIBLE);
							shareIsEmptyLayout.setVisibility(View.GONE);
						} else {
							shareIsEmptyLayout.setVisibility(View.VISIBLE);
							dataLayout.setVisibility(View.GONE);
							topRightBtn.setVisibility(View.GONE);
						}
					}
					
				}
			}
		});
	}

}
