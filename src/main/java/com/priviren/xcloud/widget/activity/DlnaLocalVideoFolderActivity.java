/*
 * Lists the folders that hold local videos and opens the video list of a tapped folder. Each
 * resume either starts a full scan through LocalInspectService, when ScanUtil reports that its
 * data needs restoring, or loads the folder list on a background thread and hands it to the
 * adapter on the UI thread. While a scan is running, only a toast is shown, and onScanFileFinished
 * fills the list later. The scan listener is registered in onCreate and removed in onDestroy,
 * where the adapter's data is also cleared.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.LocalMediaFolder;
import com.priviren.xcloud.interfaces.OnScanFileListener;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.widget.adapter.DlnaLocalVideoFolderAdapter;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.io.File;
import java.util.List;

public class DlnaLocalVideoFolderActivity extends BaseXCloudActivity implements
		OnScanFileListener, AdapterView.OnItemClickListener {

	private RelativeLayout noDataTipLayout;

	private ListView listView;

	private DlnaLocalVideoFolderAdapter localVideoFolderAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dlna_local_videofolder_activity);

		super.onCreate(savedInstanceState);

		initViews();
		// Registered so that a scan started from loadData can fill the list when it ends;
		// unregistered in onDestroy.
		ScanUtil.getInstance().registerOnScanFileListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so returning from a folder or from another app picks up changed
		// folders.
		loadData();
	}

	private void loadData() {
		boolean isScanning = LocalInspectService.isScanning();
		// When restoreData returns true, a full scan of type "all" is started and the method takes
		// the scanning branch, so the folder list is not read from data being rebuilt.
		boolean needRestore = ScanUtil.getInstance().restoreData();
		if (needRestore) {
			Intent localInspectServiceIntent = new Intent(
					getApplicationContext(), LocalInspectService.class);
			localInspectServiceIntent.putExtra(
					LocalInspectService.SCAN_FILE_TYPE_PARAM,
					"all");
			startService(localInspectServiceIntent);

			isScanning = true;
		}

		if (isScanning) {
			XToast.showToast(R.string.scanning_file_tip, Toast.LENGTH_SHORT);
		} else {
			// The folder list is read off the UI thread; views are touched only inside
			// runOnUiThread.
			new Thread() {
				@Override
				public void run() {
					final List<LocalMediaFolder> localMediaFolderList = ScanUtil
							.getInstance().getVideosFolderList();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A null or empty result only shows the empty tip; the adapter keeps
							// whatever it showed before.
							if (localMediaFolderList == null
									|| localMediaFolderList.isEmpty()) {
								noDataTipLayout.setVisibility(View.VISIBLE);
							} else {
								noDataTipLayout.setVisibility(View.GONE);

								localVideoFolderAdapter
										.setDataAndUpdateUI(localMediaFolderList);
							}
						}
					});
				};
			}.start();
		}
	}

	private void initViews() {
		topTitleTxv.setText(getString(R.string.local_video_folder_tap_bar_title));

		noDataTipLayout = (RelativeLayout) findViewById(R.id.noDataTipLayout);
		listView = (ListView) findViewById(R.id.videosListView);
		localVideoFolderAdapter = new DlnaLocalVideoFolderAdapter(this,
				listView);
		listView.setAdapter(localVideoFolderAdapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LocalMediaFolder localMediaFolder = (LocalMediaFolder) localVideoFolderAdapter
				.getItem(position);

		// Taps on null items or on folders deleted since the scan are ignored.
		if (localMediaFolder != null) {
			File file = localMediaFolder.getFile();

			if (file != null && file.exists()) {
				Intent albumIntent = new Intent(this,
						DlnaLocalVideosActivity.class);
				albumIntent.putExtra(
						DlnaLocalVideosActivity.FOLDER_PATH_PARAM,
						file.getAbsolutePath());

				startActivity(albumIntent);
			}
		}
	}

	@Override
	public void onScanFileFinished(boolean isAllScan, FileType fileType) {
		// Only a full scan or a video scan refreshes this list; scans of other file types are
		// ignored. The list is read on the calling thread and only the view updates are posted to
		// the UI thread.
		if (isAllScan
				|| (fileType != null && fileType == FileType.VIDEO)) {
			final List<LocalMediaFolder> localFileList = ScanUtil.getInstance()
					.getVideosFolderList();

			if (localFileList == null || localFileList.isEmpty()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						noDataTipLayout.setVisibility(View.VISIBLE);
					}
				});

				return;
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					noDataTipLayout.setVisibility(View.GONE);

					localVideoFolderAdapter.setDataAndUpdateUI(localFileList);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Removing the listener stops scan callbacks from reaching this activity after it is
		// destroyed.
		ScanUtil.getInstance().unregisterOnScanFileListener(this);
		if (localVideoFolderAdapter != null) {
			localVideoFolderAdapter.clear();
		}
		super.onDestroy();
	}
}
