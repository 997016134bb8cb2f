/*
 * Builds the camera list screen from the shared camera layout, hides the controls it does not use,
 * then reads the cameras from RouterDragonEyeManager on a worker thread. Until that read ends only
 * the loading text shows; afterwards either the list or the not-found text does. The adapter is
 * given the cameras from the worker thread, while the visibility switch is posted to the UI
 * thread. Taps reach onItemClick, which hands the chosen camera to the preview screen.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCamera;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeGetCameraListResponse;
import com.priviren.xcloud.services.impl.RouterDragonEyeManager;
import com.priviren.xcloud.widget.adapter.RouterDragonEyeAdapter;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.List;

/**
 * The cameras found by a scan (RouterDragonEyeScanActivity): the router's camera list, read once
 * when the screen opens. Tapping an online camera opens its preview.
 */
public class RouterDragonEyeListActivity extends BaseXCloudActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private TextView topBackTitleTxv;
	private TextView cameraNotFoundTxv;
	private TextView cameraListInitTxv;
	private ListView cameraListView;
	private RouterDragonEyeAdapter routerDragonEyeAdapter;
	private RouterDragonEyeManager routerDragonEyeManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dragon_eye_camera_list);
		super.onCreate(savedInstanceState);
		// The same manager instance is handed to the adapter below.
		routerDragonEyeManager = RouterDragonEyeManager.getInstance();

		topBackTitleTxv = (TextView) findViewById(R.id.topBackTitleTxv);
		topBackTitleTxv.setText(R.string.router_dragon_eye_title);
		topBackTitleTxv.setOnClickListener(this);
		// This screen only lists; the rename, record and reconnect controls of the layout are
		// not used.
		findViewById(R.id.changeNameView).setVisibility(View.GONE);
		findViewById(R.id.reconnectLayout).setVisibility(View.GONE);
		findViewById(R.id.videoFile).setVisibility(View.GONE);
		findViewById(R.id.topRightBtn).setVisibility(View.GONE);

		cameraNotFoundTxv = (TextView) findViewById(R.id.cameraNotFoundTxv);
		// Only the loading text shows until loadCameraList ends; the list and the not-found text
		// stay hidden.
		cameraNotFoundTxv.setVisibility(View.GONE);
		cameraListInitTxv = (TextView) findViewById(R.id.cameraListInitTxv);
		cameraListInitTxv.setVisibility(View.VISIBLE);
		cameraListView = (ListView) findViewById(R.id.cameraListView);
		cameraListView.setVisibility(View.GONE);
		routerDragonEyeAdapter = new RouterDragonEyeAdapter(this, cameraListView, routerDragonEyeManager);
		routerDragonEyeAdapter.setCheckMode(false);
		cameraListView.setAdapter(routerDragonEyeAdapter);
		cameraListView.setOnItemClickListener(this);

		// The read starts on every onCreate, so a recreated screen reads the list again.
		loadCameraList();
	}

	/**
	 * The list is read off the UI thread; a failed read shows the not-found text.
	 */
	private void loadCameraList() {
		new Thread() {
			@Override
			public void run() {
				RouterDragonEyeGetCameraListResponse response = routerDragonEyeManager.getCameraList();
				// A failed read counts as no cameras and gives null.
				final List<RouterDragonEyeCamera> cameraList = response.isGetSuccess() ? response.getCameraList() : null;
				if (cameraList != null && !cameraList.isEmpty()) {
					// Called from the worker thread. The adapter is only fed when there are
					// cameras; otherwise it is left as it was.
					routerDragonEyeAdapter.setDataAndUpdateUI(cameraList);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Uses the same null-or-empty test as above, so the view that shows
						// matches what the adapter was given.
						boolean isEmpty = cameraList == null || cameraList.isEmpty();
						cameraListInitTxv.setVisibility(View.GONE);
						cameraNotFoundTxv.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
						cameraListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
					}
				});
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		// Only the back title is wired to this listener; finish returns to the previous screen.
		switch (v.getId()) {
		case R.id.topBackTitleTxv:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RouterDragonEyeCamera camera = (RouterDragonEyeCamera) routerDragonEyeAdapter.getItem(position);
		// Only active 1 opens the preview; any other value shows the not-online toast.
		if (camera.getActive() == 1) {
			Intent intent = new Intent(this, RouterDragonEyePreviewActivity.class);
			// The camera object goes to the preview under the key "camera".
			intent.putExtra("camera", camera);
			startActivity(intent);
		} else {
			XToast.showToast(R.string.dragon_eye_camera_not_online, 0);
		}
	}
}
