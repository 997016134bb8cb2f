/*
 * Reads the access token on the UI thread, asks RemoteDownloadAPI for all devices on a worker
 * thread, and collects their pids in the order given. The result is posted back to the UI thread,
 * where a null list, an empty list and a filled list each get their own display.
 */
package com.priviren.xcloud.widget.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xunlei_lib.api.GlobalThunderLib;
import com.priviren.xunlei_lib.api.RemoteDownloadAPI;
import com.priviren.xunlei_lib.constant.API_CommonCode;
import com.priviren.xunlei_lib.domain.DeviceResponseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Opened by XunleiLoginActivity once the router is bound to the Xunlei account: lists the
 * download devices bound to the account (by pid, whose first 12 characters are the device's MAC),
 * read with the stored access token when the screen opens.
 */
public class XunleiActivity extends BaseXCloudActivity {

	private ListView deviceListView;
	private TextView noDataTxv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.xunlei_mian_activity);
		super.onCreate(savedInstanceState);
		// topTitleTxv is inherited and may be null, so the title is only set when the view exists.
		if (topTitleTxv != null) {
			topTitleTxv.setText(R.string.xunlei_titlename);
		}
		deviceListView = (ListView) findViewById(R.id.listView);
		noDataTxv = (TextView) findViewById(R.id.noDataTxv);
		noDataTxv.setVisibility(View.GONE);
		loadDeviceList();
	}

	/**
	 * The request runs off the UI thread. A failed request shows the error text, an empty list the
	 * not-found text.
	 */
	private void loadDeviceList() {
		final String accessToken = GlobalThunderLib.getInstance().getAccess_token();
		new Thread() {
			@Override
			public void run() {
				List<String> pidList = null;
				try {
					DeviceResponseModel response = RemoteDownloadAPI.GetDeviceList(API_CommonCode.SearchDeviceType.ALL,
							accessToken);
					// The list is created only after the request returns. An exception from the
					// call therefore leaves pidList null and shows the error text, not the
					// not-found text.
					pidList = new ArrayList<String>();
					for (DeviceResponseModel.DeviceModel deviceModel : response.getPeerList()) {
						pidList.add(deviceModel.getPid());
					}
				} catch (Exception e) {
					// Any exception, including one from a missing response or a missing peer list,
					// ends in the error case instead of closing the screen.
					e.printStackTrace();
				}
				final List<String> finalPidList = pidList;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (finalPidList == null) {
							noDataTxv.setText(R.string.xunlei_error);
							noDataTxv.setVisibility(View.VISIBLE);
						} else if (finalPidList.isEmpty()) {
							noDataTxv.setText(R.string.xunlei_unfind_message);
							noDataTxv.setVisibility(View.VISIBLE);
						} else {
							// Each row is the raw pid text in the platform's one-line item layout.
							deviceListView.setAdapter(new ArrayAdapter<String>(XunleiActivity.this,
									android.R.layout.simple_list_item_1, finalPidList));
						}
					}
				});
			}
		}.start();
	}
}
