/*
 * Lists local folders that contain audio and opens LocalMusicActivity for the tapped folder. On
 * every resume, loadData either starts a full scan through LocalInspectService, when ScanUtil says
 * its data must be restored, or loads the folder list on a background thread. While a scan is
 * running, only a toast is shown. The activity registers as a scan listener in onCreate and
 * unregisters in onDestroy. onScanFileFinished refills the list when a full or audio scan
 * completes.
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
import com.priviren.xcloud.widget.adapter.LocalMusicFolderAdapter;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.io.File;
import java.util.List;

/**
 * 本地音乐文件夹
 *
 */
public class LocalMusicFolderActivity extends BaseXCloudActivity implements OnScanFileListener, AdapterView.OnItemClickListener{
	private ListView listView;
	private LocalMusicFolderAdapter localMusicFolderAdapter;
	
	private RelativeLayout noDataTipLayout;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.local_musicfolder_activity);
		super.onCreate(savedInstanceState);
		
		initViews();
		
		//注册文件扫描完成的监听事件
		ScanUtil.getInstance().registerOnScanFileListener(this);
	}

	private void initViews() {
		topTitleTxv.setText(getString(R.string.local_music_folder_top_bar_title));
		noDataTipLayout = (RelativeLayout)findViewById(R.id.noDataTipLayout);
		listView = (ListView) findViewById(R.id.musicListView);		
		localMusicFolderAdapter = new LocalMusicFolderAdapter(this, listView);
		
		listView.setAdapter(localMusicFolderAdapter);
		listView.setOnItemClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Loading on every resume refreshes the list when the user returns from a folder.
		loadData();
	}
	
	/**
	 * 加载数据
	 */
	private void loadData(){
		//是否正在扫描文件
		boolean isScanning = LocalInspectService.isScanning();
		//需要恢复数据时启动文件扫描服务
		boolean needRestore = ScanUtil.getInstance().restoreData();
		if(needRestore){
			Intent localInspectServiceIntent = new Intent(getApplicationContext(), LocalInspectService.class);
			localInspectServiceIntent.putExtra(LocalInspectService.SCAN_FILE_TYPE_PARAM, "all");//扫描所有文件
			startService(localInspectServiceIntent);
			// Forced true after starting the service so that no load starts now; the list is
			// filled later by onScanFileFinished.
			isScanning = true;
		}
		//当前没在扫描文件时加载数据
		//否则，停止加载数据，并显示“文件正在扫描中”
		if (isScanning) {
			XToast.showToast(R.string.scanning_file_tip, Toast.LENGTH_SHORT);
		} else {
			new Thread() {
				
				@Override
				public void run() {
					final List<LocalMediaFolder> localMediaFolderList = ScanUtil.getInstance().getAudiosFolderList();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// For a null or empty result the tip is shown and the adapter keeps
							// its previous data.
							if (localMediaFolderList == null || localMediaFolderList.isEmpty()) {
								noDataTipLayout.setVisibility(View.VISIBLE);
								return;
							}
							noDataTipLayout.setVisibility(View.GONE);
							localMusicFolderAdapter.setDataAndUpdateUI(localMediaFolderList);
						}
					});
				}
				
			}.start();
		}
	}
	

	@Override
	protected void onDestroy() {
		//销毁文件扫描监听事件
		ScanUtil.getInstance().unregisterOnScanFileListener(this);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LocalMediaFolder localMediaFolder = (LocalMediaFolder) localMusicFolderAdapter.getItem(position);
		
		if (localMediaFolder != null) {
			File file = localMediaFolder.getFile();
			
			// Only folders that still exist open. The path goes under FOLDER_PATH_PARAM, which
			// LocalMusicActivity reads in onInitEnd.
			if (file != null && file.exists()) {
				Intent albumIntent = new Intent(this, LocalMusicActivity.class);
				albumIntent.putExtra(LocalMusicActivity.FOLDER_PATH_PARAM, file.getAbsolutePath());
				startActivity(albumIntent);
			}
		}
	}

	
	@Override
	public void onScanFileFinished(boolean isAllScan,FileType fileType) {
		// Scans of other file types are ignored. The folder list is read on the callback's thread,
		// and only the view update is posted to the UI thread.
		if(isAllScan || (fileType!=null && fileType ==  FileType.AUDIO )){
			final List<LocalMediaFolder> localFileList = ScanUtil.getInstance().getAudiosFolderList();
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (localFileList == null || localFileList.isEmpty()) {
						noDataTipLayout.setVisibility(View.VISIBLE);
						return;
					}
					noDataTipLayout.setVisibility(View.GONE);
					localMusicFolderAdapter.setDataAndUpdateUI(localFileList);
				}
			});
		}
	}
	
	
}
