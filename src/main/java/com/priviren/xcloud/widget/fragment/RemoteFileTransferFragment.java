/*
 * Shows the remote file-transfer screen: its buttons open the share-folder, custom or XCloud
 * remote activities, and its sections are shown or hidden to match the current PC device
 * connection held in the Global singleton. onCreateView gets that singleton, inflates and binds
 * the views through initView, then calls refreshViews. refreshViews is public, so it can run again
 * later to update the same views. The XCloud button first calls ConnectionUtil.checkStatus, and
 * the activity opens either when that call returns true or when its callback later reports true.
 */
package com.priviren.xcloud.widget.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.type.DeviceType;
import com.priviren.xcloud.type.PCDeviceConnectedType;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.widget.activity.RemoteCustomActivity;
import com.priviren.xcloud.widget.activity.RemoteShareFloderActivity;
import com.priviren.xcloud.widget.activity.RemoteXCloudActivity;

public class RemoteFileTransferFragment extends Fragment implements
		View.OnClickListener {
	
	/**
	 * Set once refreshViews has run with a non-null global on the current view; initView clears it
	 * for each new view.
	 */
	private boolean isRefresh = false;
	
	private LinearLayout remoteTransferLayout;
	private Button remoteNASBtn;
	private Button remoteXCloudBtn;
	private Button remoteCustomBtn;

	private RelativeLayout nasPCLayout;
	private RelativeLayout remoteCustomLayout;
	private RelativeLayout otherLayout;

	/**
	 * Stays null until onCreateView runs, and refreshViews does nothing while it is null.
	 */
	private Global global;

	/**
	 * Used by both XCloud paths: the direct return value of checkStatus and the result passed to
	 * its callback.
	 */
	private void gotoRemoteXCloud() {
		Intent intent = new Intent(getActivity(), RemoteXCloudActivity.class);
		startActivity(intent);
	}

	private void initView(View view) {

		if (null != view) {
			// Cleared for each new view so that the refresh in onCreateView fills in the sections
			// of this view rather than skipping it.
			isRefresh = false;
			remoteTransferLayout = (LinearLayout) view
					.findViewById(R.id.remoteTransferLayout);
			remoteNASBtn = (Button) view.findViewById(R.id.remoteNASBtn);
			remoteXCloudBtn = (Button) view.findViewById(R.id.remoteXCloudBtn);
			remoteCustomBtn = (Button) view.findViewById(R.id.remoteCustomBtn);

			nasPCLayout = (RelativeLayout) view
					.findViewById(R.id.nasPCLayout);
			remoteCustomLayout = (RelativeLayout) view
					.findViewById(R.id.remoteCustomLayout);
			otherLayout = (RelativeLayout)view.findViewById(R.id.otherLayout);

			remoteNASBtn.setOnClickListener(this);
			remoteXCloudBtn.setOnClickListener(this);
			remoteCustomBtn.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.remoteNASBtn:
			intent = new Intent(getActivity(), RemoteShareFloderActivity.class);
			startActivity(intent);
			break;
		case R.id.remoteXCloudBtn:
			// checkStatus returns an answer at once and also reports through the callback; a true
			// value from either one opens the XCloud activity.
			boolean helpConnect = ConnectionUtil.checkStatus(
					getActivity(),
					false,
					true,
					null,
					new ConnectionUtil.CheckStatusCallback() {
						@Override
						public void callback(final boolean result) {
							// The callback result is handled on the UI thread before the activity
							// starts, unless the fragment has left its screen meanwhile.
							if (getActivity() == null) {
								return;
							}
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (result) {
										gotoRemoteXCloud();
									}
								}
							});
						}
					}, true, true);

			if (helpConnect) {
				gotoRemoteXCloud();
			}

			break;
		case R.id.remoteCustomBtn:
			intent = new Intent(getActivity(), RemoteCustomActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		global = Global.getInstance();

		View view = inflater
				.inflate(R.layout.file_transfer_pc_layout, null);
		initView(view);

		// initView has just cleared isRefresh whenever the view inflated, so in that case the
		// sections are always refreshed here.
		if (!isRefresh) {
			refreshViews();
		}

		return view;
	}

	public void refreshViews() {
		if (null != global) {
			PCDeviceConnectedType pdct = global.getCurPcDeviceConnectedType();

			// 恢复默认状态
			if (!PCDeviceConnectedType.TYPE_AUTHENTICATION.equals(pdct)) {
				// Any state other than TYPE_AUTHENTICATION, including a null type, because equals
				// on the constant then returns false, hides the NAS section and blanks the custom
				// and other sections.
				nasPCLayout.setVisibility(View.GONE);
				remoteCustomLayout.setVisibility(View.INVISIBLE);
				otherLayout.setVisibility(View.INVISIBLE);
			} else {
				PCDevice pcd = global.getCurPCDevice();
				// When the state is authenticated but no current device is set, every section
				// keeps the visibility it already had.
				if (null != pcd) {
					DeviceType deviceType = pcd.getDeviceType();
					// A router hides both the NAS and custom sections. Among other devices, WIN
					// shows only the custom section and every other type shows only the NAS
					// section.
					boolean isRouter = DeviceType.isRouter(deviceType.getValue());
					if (isRouter) {
						nasPCLayout.setVisibility(View.GONE);
						remoteCustomLayout.setVisibility(View.INVISIBLE);
					} else {
						switch (deviceType) {
						case WIN:
							nasPCLayout.setVisibility(View.GONE);
							remoteCustomLayout.setVisibility(View.VISIBLE);
							break;
						default:
							nasPCLayout.setVisibility(View.VISIBLE);
							remoteCustomLayout.setVisibility(View.GONE);
							break;
						}
					}
					
					otherLayout.setVisibility(View.INVISIBLE);
				}
			}
			
			// Set even when nothing changed, for example when the state is authenticated but no
			// device is set.
			isRefresh = true;
		}
	}
}
