/*
 * A hub screen with three buttons: two always open share-extraction screens, and a third opens
 * share management. That third button is hidden while the current connection is to a router
 * device, and it opens the management screen only after it checks login, connection,
 * authentication permission and storage mount status. Button visibility is recalculated when the
 * screen is created and again on each device-connected callback.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.widget.expand.XToast;

public class XCloudShareActivity extends BaseXCloudActivity implements View.OnClickListener {
	private Button xcloudShareCodeExtractBtn;
	private Button xcloudShareFriendExtractBtn;
	private Button xcloudShareManageBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.xcloud_share_activity);
		super.onCreate(savedInstanceState);
		initViews();
		refreshManagerUI();
	}
	
	private void refreshManagerUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The button is hidden only if the app is connected, a current device exists and
				// that device's type reports isRouter(). In any other state it stays visible.
				boolean isConnect = global.isConnected();
				if (isConnect && global.getCurConnectedDevice() != null 
						&& global.getCurConnectedDevice().getDeviceType().isRouter()) {
					xcloudShareManageBtn.setVisibility(View.GONE);
				} else {
					xcloudShareManageBtn.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	private void initViews() {
		xcloudShareManageBtn = (Button) findViewById(R.id.xcloudShareManageBtn);
		xcloudShareManageBtn.setOnClickListener(this);
		
		xcloudShareCodeExtractBtn = (Button) findViewById(R.id.xcloudShareCodeExtractBtn);
		xcloudShareCodeExtractBtn.setOnClickListener(this);
		
		xcloudShareFriendExtractBtn = (Button) findViewById(R.id.xcloudShareFriendExtractBtn);
		xcloudShareFriendExtractBtn.setOnClickListener(this);
		
		topTitleTxv.setText(R.string.xcloud_share_title_label);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.xcloudShareManageBtn:
			// Management needs login, a live connection and authentication-level permission,
			// otherwise a tip is shown. It also needs a current device whose remote storage is
			// STATUS_MOUNTED, otherwise a storage-not-mounted tip is shown.
			if (global.isLogin() && global.isConnected() && global.getCurDeviceConnectedPermissionType() == Device.DeviceConnectedPermissionType.TYPE_AUTHENTICATION) {
				if (global.getCurConnectedDevice() != null && global.getCurConnectedDevice().getRemoteStorageMountStatus() == RemoteStorageMountStatus.STATUS_MOUNTED) {
					Intent intent = new Intent(this, XCloudShareManageActivity.class);
					startActivity(intent);
				} else {
					XToast.showToast(R.string.xcloud_share_storage_not_mounted_tip, Toast.LENGTH_SHORT);
				}
			}  else {
				XToast.showToast(R.string.xcloud_share_connt_goto_manage_tip, Toast.LENGTH_SHORT);
			}
			
			break;
		case R.id.xcloudShareCodeExtractBtn:
			Intent intent = new Intent(this, XCloudShareCodeExtractActivity.class);
			startActivity(intent);
			break;
		case R.id.xcloudShareFriendExtractBtn:
			// Reuses the intent variable declared in the case above, since all switch cases share
			// one scope.
			intent = new Intent(this, XCloudShareFriendExtractActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
		// After the inherited handling, the manage button's visibility is re-evaluated for the
		// newly connected device.
		super.onDeviceConnected(curConnectedDevice, isReconnect);
		
		refreshManagerUI();
	}
}
