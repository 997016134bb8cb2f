/*
 * Shows the router's camera list as the way into recorded files, and refreshes it from a
 * background poller about every five seconds while the screen is in front. onCreate builds the
 * views and marks the list as initializing. onResume starts the poller, and onPause, onBackPressed
 * and the back title stop it, all through the same flag and thread pair. Each poll asks the shared
 * RouterDragonEyeManager for cameras, replaces the stored list on success, hides the loading text,
 * feeds non-empty lists to the adapter and switches between the list and the empty view on the UI
 * thread. Tapping a row opens RouterDragonEyeCalendarActivity with that camera under the "camera"
 * extra.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCamera;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeGetCameraListResponse;
import com.priviren.xcloud.services.impl.RouterDragonEyeManager;
import com.priviren.xcloud.widget.adapter.RouterDragonEyeRecordFileAdapter;
import com.priviren.xcloud.widget.expand.XProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看云眼录像文件
 * 
 */
public class RouterDragonEyeRecordFileActivity extends BaseXCloudActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private TextView topBackTitleTxv;
	private ImageView topVideoFile;
	private ImageButton topRightBtn;
	private ListView cameraListView;
	private RouterDragonEyeRecordFileAdapter dragonEyeRecordFileAdapter;
	private Context mContext;
	private XProgressDialog xProgressDialog;
	private View noCameraRecordView;
	private TextView recordcameraListInitTxv;
	/**
	 * True from onCreate until the first poll finishes; the poller clears it whether or not the
	 * request succeeded.
	 */
	private boolean isCameraListInitializing;
	/**
	 * The current poller; its loop keeps running only while it is still the thread stored here, so
	 * a replaced thread exits on its next pass even after the flag is set true again.
	 */
	private Thread updateDragonEyeListThread;
	/**
	 * Milliseconds slept between polls, so each request starts about five seconds plus the request
	 * time after the previous one.
	 */
	private static final int DRAGON_EYE_LIST_UPDATE_INTERVAL = 5000;
	/**
	 * Starts empty so that updateDragonEyeRecordFileListUI can call isEmpty before any poll has
	 * succeeded; each successful poll replaces it with the response's list.
	 */
	private List<RouterDragonEyeCamera> routerDragonEyeCameraList = new ArrayList<RouterDragonEyeCamera>();
	/**
	 * Loop flag for the poller: set by startUpdateDragonEyeListThread and cleared by
	 * stopUpdateDragonEyeListThread.
	 */
	private boolean isUpdateDragonEyeListRunning;
	private RouterDragonEyeManager routerDragonEyeManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dragon_eye_record_list);
		routerDragonEyeManager = RouterDragonEyeManager.getInstance();
		mContext = this;
		// Keeps the loading text visible until the first poll completes.
		isCameraListInitializing = true;
		initView();
	}

	@Override
	protected void onResume() {
		// onPause stopped the poller, so each return to the foreground starts it again.
		startUpdateDragonEyeListThread();
		super.onResume();
	}

	/**
	 * Starts the polling loop only if no poller is running, so repeated onResume calls never
	 * stack a second thread. It is synchronized together with stopUpdateDragonEyeListThread.
	 */
	private synchronized void startUpdateDragonEyeListThread() {
		// A new thread is started when the flag is off, no thread exists, or the last one has
		// died. For example, after onPause the old thread may still be asleep; a new one replaces
		// it here and the old one leaves through the identity check.
		if (!isUpdateDragonEyeListRunning || updateDragonEyeListThread == null || !updateDragonEyeListThread.isAlive()) {
			isUpdateDragonEyeListRunning = true;
			updateDragonEyeListThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (isUpdateDragonEyeListRunning && Thread.currentThread() == updateDragonEyeListThread) {
						RouterDragonEyeGetCameraListResponse routerDragonEyeGetCameraListResponse = routerDragonEyeManager.getCameraList();
						// On a failed request the previous list is kept, so the screen goes on
						// showing the last cameras it received.
						if (routerDragonEyeGetCameraListResponse.isGetSuccess()) {
							routerDragonEyeCameraList.clear();
							routerDragonEyeCameraList = routerDragonEyeGetCameraListResponse.getCameraList();
						}
						isCameraListInitializing = false;
						if (!isCameraListInitializing) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									recordcameraListInitTxv.setVisibility(View.INVISIBLE);
								}
							});
						}
						// Only a non-empty list is handed to the adapter; for an empty list the
						// empty view is shown by the next call instead.
						if (routerDragonEyeCameraList != null && !routerDragonEyeCameraList.isEmpty()) {
							dragonEyeRecordFileAdapter.setDataAndUpdateUI(routerDragonEyeCameraList);
						}
						updateDragonEyeRecordFileListUI();
						try {
							// An interrupt from stopUpdateDragonEyeListThread ends this sleep
							// early, and the loop condition then sees the cleared flag.
							Thread.sleep(DRAGON_EYE_LIST_UPDATE_INTERVAL);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			updateDragonEyeListThread.start();
		}
	}

	/**
	 * Posts to the UI thread, showing the empty-state view when the stored list is empty and the
	 * list view otherwise.
	 */
	private void updateDragonEyeRecordFileListUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (routerDragonEyeCameraList.isEmpty()) {
					cameraListView.setVisibility(View.INVISIBLE);
					noCameraRecordView.setVisibility(View.VISIBLE);
				} else {
					cameraListView.setVisibility(View.VISIBLE);
					noCameraRecordView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Clears the flag and interrupts so that a sleeping poller wakes and exits at its loop check;
	 * it does nothing when no thread is alive.
	 */
	private synchronized void stopUpdateDragonEyeListThread() {
		if (updateDragonEyeListThread != null && updateDragonEyeListThread.isAlive()) {
			isUpdateDragonEyeListRunning = false;
			updateDragonEyeListThread.interrupt();
		}
	}

	private void initView() {
		topVideoFile = (ImageView) findViewById(R.id.videoFile);
		topVideoFile.setVisibility(View.INVISIBLE);
		topRightBtn = (ImageButton) findViewById(R.id.topRightBtn);
		topRightBtn.setVisibility(View.INVISIBLE);
		topBackTitleTxv = (TextView) findViewById(R.id.topBackTitleTxv);
		topBackTitleTxv.setText(R.string.dragon_eye_record_file_title);
		topBackTitleTxv.setOnClickListener(this);
		cameraListView = (ListView) findViewById(R.id.recordListView);
		dragonEyeRecordFileAdapter = new RouterDragonEyeRecordFileAdapter(mContext, cameraListView);
		cameraListView.setAdapter(dragonEyeRecordFileAdapter);
		cameraListView.setOnItemClickListener(this);
		noCameraRecordView = (View) findViewById(R.id.noCameraRecordView);
		noCameraRecordView.setVisibility(View.INVISIBLE);
		recordcameraListInitTxv = (TextView) findViewById(R.id.recordcameraListInitTxv);
		recordcameraListInitTxv.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topBackTitleTxv:
			// onBackPressed stops the poller again; the repeat only clears the flag and interrupts
			// once more.
			stopUpdateDragonEyeListThread();
			onBackPressed();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's item at the tapped position is cast to a camera and passed on as a
		// Serializable or Parcelable extra.
		RouterDragonEyeCamera camera = (RouterDragonEyeCamera) dragonEyeRecordFileAdapter.getItem(position);
		Intent intent = new Intent(mContext, RouterDragonEyeCalendarActivity.class);
		intent.putExtra("camera", camera);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		stopUpdateDragonEyeListThread();
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// Stops network polling while the screen is not in front; onResume starts it again.
		stopUpdateDragonEyeListThread();
		super.onPause();
	}
}
