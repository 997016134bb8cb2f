/*
 * Lists the folders that hold local videos and opens the tapped folder in LocalVideosActivity. On
 * each resume it asks ScanUtil whether scan data must be restored. If so, it starts
 * LocalInspectService for a full scan and only shows a tip. Otherwise it reads the folder list on
 * a worker thread and posts it to the adapter on the UI thread. The activity is registered as a
 * ScanUtil scan listener from onCreate to onDestroy, so a finished scan of all types or of videos
 * also refreshes the list; either path hides the empty tip only for a non-empty list.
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
import com.priviren.xcloud.widget.adapter.LocalVideoFolderAdapter;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.io.File;
import java.util.List;

public class LocalVideoFolderActivity extends BaseXCloudActivity implements
		OnScanFileListener, AdapterView.OnItemClickListener {
	
	private ListView listView;
	private RelativeLayout noDataTipLayout;
	private LocalVideoFolderAdapter localVideoFolderAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.local_videofolder_activity);
		super.onCreate(savedInstanceState);
		initViews();
		ScanUtil.getInstance().registerOnScanFileListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadData();
	}
	
	private void loadData() {
		boolean isScanning = LocalInspectService.isScanning();
		// When a restore is needed, isScanning is forced to true so no list is read now; the list
		// is filled later through onScanFileFinished once the scan reports back.
		boolean needRestore = ScanUtil.getInstance().restoreData();
		if(needRestore) {
			Intent localInspectServiceIntent = new Intent(getApplicationContext(), LocalInspectService.class);
			localInspectServiceIntent.putExtra(LocalInspectService.SCAN_FILE_TYPE_PARAM, "all");
			startService(localInspectServiceIntent);
			isScanning = true;
		}
		if(isScanning) {
			XToast.showToast(R.string.scanning_file_tip,Toast.LENGTH_SHORT);
		} else {
			// The folder list is read off the UI thread; views are only touched inside the posted
			// Runnable.
			new Thread() {
				public void run() {
					final List<LocalMediaFolder> localMediaFolderList = ScanUtil.getInstance().getVideosFolderList();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(localMediaFolderList != null && !localMediaFolderList.isEmpty()) {
								noDataTipLayout.setVisibility(View.GONE);
								localVideoFolderAdapter.setDataAndUpdateUI(localMediaFolderList);
							} else {
								noDataTipLayout.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}.start();
		}
	}
	
	private void initViews() {
		topTitleTxv.setText(getString(R.string.local_video_folder_tap_bar_title));
		noDataTipLayout = (RelativeLayout) findViewById(R.id.noDataTipLayout);
		listView = (ListView)findViewById(R.id.videosListView);
		localVideoFolderAdapter = new LocalVideoFolderAdapter(this, listView);
		listView.setAdapter(localVideoFolderAdapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the folder only while its File still exists on disk; otherwise the tap does
		// nothing.
		LocalMediaFolder localMediaFolder = (LocalMediaFolder) localVideoFolderAdapter.getItem(position);
		if(localMediaFolder != null) {
			File file = localMediaFolder.getFile();
			if(file != null && file.exists()) {
				Intent albumIntent = new Intent(this,LocalVideosActivity.class);
				albumIntent.putExtra(LocalVideosActivity.FOLDER_PATH_PARAM, file.getAbsolutePath());
				startActivity(albumIntent);
			}
		}
	}

	@Override
	public void onScanFileFinished(boolean isAllScan, FileType fileType) {
		// Ignores scans of other single file types, so only a full scan or a video scan reloads
		// the list.
		if(isAllScan || (fileType != null && fileType == FileType.VIDEO)) {
			final List<LocalMediaFolder> localFileList = ScanUtil.getInstance().getVideosFolderList();
			if(localFileList != null && !localFileList.isEmpty()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						noDataTipLayout.setVisibility(View.GONE);
						localVideoFolderAdapter.setDataAndUpdateUI(localFileList);
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						noDataTipLayout.setVisibility(View.VISIBLE);
					}
				});
				
			}
		}
	}

	/**
	 * Unregistering first keeps ScanUtil from calling back into this activity after it is
	 * destroyed.
	 */
	protected void onDestroy() {
		ScanUtil.getInstance().unregisterOnScanFileListener(this);
		if(localVideoFolderAdapter != null) {
			localVideoFolderAdapter.clear();
		}
		super.onDestroy();
	}
	
}
