/*
 * Shows the folders other users share from their PCs, grouped by device in an expandable list, and
 * opens a chosen folder in SharedFileBrowseActivity once its device confirms it. The device list
 * and account name come from the starting Intent, and onCreate builds the views before it fills
 * the adapter. A child click starts a ConnectShareThread, which checks the share through
 * ConnectionUtil off the main thread and posts the outcome back through mHandler, either as a
 * toast or as a new activity. The field connectShareThread holds the latest lookup, so a new
 * click, a dialog cancel or Back can call disable() on it.
 */
package com.priviren.xcloud.widget.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.SelectDevByCodeResult;
import com.priviren.xcloud.domain.ShareDevs;
import com.priviren.xcloud.domain.ShareFileInfo;
import com.priviren.xcloud.expandwidget.ProgressDialogExp;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.widget.adapter.ShareDevsExpandableAdapter;

import java.util.List;

public class SharePCFoldersActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Intent extra keys; the device list must be Serializable, since onCreate reads it with
	 * getSerializableExtra.
	 */
	public static final String SHARE_DEVS_LIST_PARAM = "shareDevsList";
	public static final String ACCOUNT_NAME_PARAM = "accountName";
	private List<ShareDevs> shareDevsList;
	private ImageView refreshBtn;
	private ProgressDialog progressDialog;
	private ExpandableListView expandableListView;
	private ShareDevsExpandableAdapter shareDevsExpandableAdapter;
	private String accountName;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables the worker posts
	 * here run on the UI thread, where toasts and startActivity belong.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Stops any earlier lookup before starting a new one. disable() only sets a flag, which the
	 * thread reads before its lookup, before its error toast and before opening the browser.
	 */
	private void gotoSharedFileBrowse(ShareDevs shareDevs, int childPosition){
		if(connectShareThread != null){
			connectShareThread.disable();
		}
		// Kept in a field so the worker's finally block can dismiss it however the lookup ends.
		progressDialog = ProgressDialogExp.show(this, "", resources.getString(R.string.global_operating));

		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog (for example with Back while it shows) stops the thread's later
		// steps but does not interrupt a lookup that is already under way.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				connectShareThread.disable();
			}
		});
		
		connectShareThread = new ConnectShareThread(shareDevs, childPosition);
		connectShareThread.start();
	}
	
	private ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {
		
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				int childPosition, long id) {
			// Group positions index shareDevsList directly, and childPosition indexes that
			// device's file info list; a device with no file list ignores the click.
			ShareDevs shareDevs = shareDevsList.get(groupPosition);
			if(shareDevs != null && shareDevs.getFileInfoList() != null){
				gotoSharedFileBrowse(shareDevs, childPosition);
			}
			return false;
		}
	};
	
	private void initData(){
		// With a null or empty list nothing is bound and the list view stays empty.
		if(shareDevsList == null || shareDevsList.isEmpty()){
			return;
		}
		// The adapter is built once; later calls only notify it, so it keeps the list it was built
		// with.
		if(shareDevsExpandableAdapter == null){
			shareDevsExpandableAdapter = new ShareDevsExpandableAdapter(this, shareDevsList);
			expandableListView.setAdapter(shareDevsExpandableAdapter);
		}else{
			shareDevsExpandableAdapter.notifyDataSetChanged();
		}
		
		// Every group is expanded, and because group clicks are consumed below, a tap cannot
		// collapse one.
		for(int i=0; i<shareDevsList.size(); i++){
			expandableListView.expandGroup(i);
		}
	}
	
	private void initViews(){
		topTitleTxv.setText(accountName);
		refreshBtn = (ImageView)findViewById(R.id.rightBtn);
		expandableListView = (ExpandableListView)findViewById(R.id.expandableListView);
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes the click, so groups keep the expanded state set in
				// initData.
				return true;
			}
		}); 
		expandableListView.setOnChildClickListener(onChildClickListener);
		refreshBtn.setOnClickListener(this);
	}
	
	private void refreshPCList(){
		// One full turn about the view's centre every 550 ms, restarting forever until the
		// animation is cleared.
		RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(550);
		animation.setRepeatMode(Animation.RESTART);
		animation.setRepeatCount(Animation.INFINITE);
		refreshBtn.startAnimation(animation);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so its views already exist when BaseActivity's
		// onCreate runs.
		setContentView(R.layout.share_pc_folders_layout);
		super.onCreate(savedInstanceState);
		if(getIntent() != null){
			shareDevsList = (List<ShareDevs>)getIntent().getSerializableExtra(SHARE_DEVS_LIST_PARAM);
		}
		if(shareDevsList == null || shareDevsList.isEmpty()){
			finish();
		}
		accountName = getIntent().getStringExtra(ACCOUNT_NAME_PARAM);
		initViews();
		initData();
	}

	@Override
	public void onBackPressed() {
		// Only a thread that is still running needs to be disabled.
		if(connectShareThread != null && connectShareThread.isAlive()){
			connectShareThread.disable();
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		}
	}

	private ConnectShareThread connectShareThread;
	
	/**
	 * Each instance serves one click; the device and child position are fixed when it is
	 * constructed.
	 */
	private class ConnectShareThread extends Thread{
		private ShareDevs shareDevs;
		private int childPosition;
		/**
		 * Cleared by disable(); once false it is never set back to true.
		 */
		private boolean isValidate = true;
		
		private ConnectShareThread(ShareDevs shareDevs, int childPosition){
			this.shareDevs = shareDevs;
			this.childPosition = childPosition;
		}
		
		public void disable(){
			isValidate = false;
		}
		
		@Override
		public void run() {
			// A disabled thread or a negative position skips the lookup entirely.
			if(isValidate && shareDevs != null && childPosition >= 0){
				try{
					ShareFileInfo shareFileInfo = shareDevs.getFileInfoList().get(childPosition);
					// Declared final so the posted runnable can read it on the UI thread.
					final SelectDevByCodeResult selectDevByCodeResult = ConnectionUtil.selectShareDevByDevUUID(getApplicationContext(), shareDevs.getShareSrcUserName(), shareDevs.getPcUuid(), shareFileInfo.getFilePath());//验证UUID是否可用
					mHandler.post(new Runnable() {
						public void run() {
							int errId = 0;
							String msg = "";
							// A null result gets the same connection-failure message as
							// DEVCONNECTFAILED.
							if(selectDevByCodeResult == null){
								msg = getString(R.string.share_devs_conn_fail_tip);
							}else{
								switch (selectDevByCodeResult) {
								case DEVOFFLINE:
									msg = getString(R.string.xcloud_share_device_offline_tip);
									break;
								case GETFILEFAILED:
									msg = getString(R.string.get_share_file_fail_tip);
									break;
								case CODENOTEXIST:
									msg = getString(R.string.xcloud_share_incept_code_not_exist_tip);
									break;
								case FILENOTEXIST:
									msg = getString(R.string.xcloud_share_file_not_exist_tip);
									break;
								case DEVCONNECTFAILED:
									msg = getString(R.string.share_devs_conn_fail_tip);
									break;
								case SUCCESSED:
									// Checked again on the UI thread, because the user may cancel
									// while the result is in transit; a success on a disabled
									// thread shows nothing.
									if(!isValidate){
										return;
									}
									Intent intent = new Intent();
									intent.setClass(SharePCFoldersActivity.this, SharedFileBrowseActivity.class);
									intent.putExtra("remotePath", shareFileInfo.getFilePath());
									intent.putExtra("remoteName", shareFileInfo.getFileName());
									intent.putExtra("deviceUUID", shareDevs.getPcUuid());
									startActivity(intent);
									return;
								// Any other result leaves msg empty, so no toast is shown.
								default:
									break;
								}
							}
							if(!TextUtils.isEmpty(msg) && errId == 0){
								 ToastExp.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}catch(Exception e){
					e.printStackTrace();
					// The error toast appears only if the lookup was not cancelled meanwhile.
					if(isValidate){
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								ToastExp.makeText(SharePCFoldersActivity.this, getString(R.string.share_devs_conn_error_tip), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}finally{
					// This runs on the worker thread on every path through the try, after the
					// result has been posted but possibly before the posted runnable has run.
					if(progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				}
			}
		}
	}
}
