/*
 * Lists the local folders that hold audio and opens DlnaLocalMusicActivity for the tapped folder.
 * Each onResume either starts or waits for a LocalInspectService scan, or else loads the folder
 * list on a background thread. From onCreate until onDestroy the activity is registered as a scan
 * listener, so onScanFileFinished refreshes the list when a full or audio scan ends. Both paths
 * post results to the UI thread and show the empty-data tip when the list is null or empty.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.LocalMediaFolder;
import com.priviren.xcloud.interfaces.OnScanFileListener;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.widget.adapter.DlnaLocalMusicFolderAdapter;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.io.File;
import java.util.List;

/**
 * 本地音乐文件夹界面
 */
public class DlnaLocalMusicFolderActivity extends BaseXCloudActivity implements OnScanFileListener, AdapterView.OnItemClickListener {

	private ListView listView;
	private DlnaLocalMusicFolderAdapter localMusicFolderAdapter;
	private RelativeLayout noDataTipLayout;//没有数据时度提示

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dlna_local_musicfolder_activity);
		super.onCreate(savedInstanceState);
		initViews();
		// Paired with the unregister call in onDestroy, so scan results stop reaching this screen
		// once it is destroyed.
		ScanUtil.getInstance().registerOnScanFileListener(this);
	}

	private void initViews() {
		topTitleTxv.setText(getString(R.string.local_music_folder_top_bar_title));

		noDataTipLayout = (RelativeLayout) findViewById(R.id.noDataTipLayout);
		listView = (ListView) findViewById(R.id.musicListView);
		localMusicFolderAdapter = new DlnaLocalMusicFolderAdapter(DlnaLocalMusicFolderActivity.this, listView);
		listView.setAdapter(localMusicFolderAdapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadData();
	}

	private void loadData() {
		boolean isScanning = LocalInspectService.isScanning();
		// When restoreData returns true, a full scan of every file type is started, and the screen
		// treats it as scanning.
		boolean needRestore = ScanUtil.getInstance().restoreData();
		if (needRestore) {
			Intent localInspectServiceIntent = new Intent(getApplicationContext(), LocalInspectService.class);
			localInspectServiceIntent.putExtra(LocalInspectService.SCAN_FILE_TYPE_PARAM, "all");
			startService(localInspectServiceIntent);
			isScanning = true;
		}
		// While a scan runs only a toast is shown; the list is filled later by onScanFileFinished.
		if (isScanning) {
			XToast.showToast(R.string.scanning_file_tip, 0);
		} else {
			// The folder list is read off the UI thread and applied through runOnUiThread.
			new Thread() {
				@Override
				public void run() {
					final List<LocalMediaFolder> localMediaFolderList = ScanUtil.getInstance().getAudiosFolderList();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 数据为空时，显示无数据提示界面
							if (localMediaFolderList == null || localMediaFolderList.isEmpty()) {
								noDataTipLayout.setVisibility(View.VISIBLE);
							} else {
								noDataTipLayout.setVisibility(View.GONE);
								localMusicFolderAdapter.setDataAndUpdateUI(localMediaFolderList);
							}
						}
					});
				}
			}.start();
		}
	}

	@Override
	protected void onDestroy() {
		ScanUtil.getInstance().unregisterOnScanFileListener(this);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LocalMediaFolder localMediaFolder = (LocalMediaFolder) localMusicFolderAdapter.getItem(position);
		if(localMediaFolder != null) {
			File file = localMediaFolder.getFile();
			// Folders that no longer exist on disk are ignored, so no screen opens for them.
			if(file != null && file.exists()) {
				Intent albumIntent = new Intent(this, DlnaLocalMusicActivity.class);
				albumIntent.putExtra(DlnaLocalMusicActivity.FOLDER_PATH_PARAM, file.getAbsolutePath());
				startActivity(albumIntent);
			}
		}
	}

	@Override
	public void onScanFileFinished(boolean isAllScan, FileType fileType) {
		// Only full scans and audio scans refresh this list; scans of other types are ignored.
		if(isAllScan || (fileType != null && fileType == FileType.AUDIO)) {
			final List<LocalMediaFolder> localFileList = ScanUtil.getInstance().getAudiosFolderList();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 数据为空时，显示无数据提示界面
					if (localFileList == null || localFileList.isEmpty()) {
						noDataTipLayout.setVisibility(View.VISIBLE);
					} else {
						noDataTipLayout.setVisibility(View.GONE);
						localMusicFolderAdapter.setDataAndUpdateUI(localFileList);
					}
				}
			});
		}
	}

}
