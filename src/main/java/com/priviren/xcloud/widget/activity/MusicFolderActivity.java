/*
 * Lists the folders that hold audio files and opens MusicActivity for a tapped folder whose
 * directory still exists. The data is reloaded on every onResume. If a scan is running, or
 * restoreData returns true and a full LocalInspectService scan is started, only a toast is shown
 * and the list waits for onScanFileFinished. Otherwise the folder list is read on a background
 * thread and posted to the UI through handler. The scan listener is registered in onCreate and
 * removed in onDestroy, where the adapter is also cleared.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.LocalMediaFolder;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.interfaces.OnScanFileListener;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.widget.adapter.MusicFolderAdapter;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicFolderActivity extends BaseActivity implements OnScanFileListener,AdapterView.OnItemClickListener {
	
	private LinearLayout rootLayout;
	
	private RelativeLayout dataLayout;
	private ListView listView;
	
	private MusicFolderAdapter musicFolderAdapter;
	
	/**
	 * Passed to the adapter when it is created; setDataAndUpdateUI then supplies the real folder
	 * list.
	 */
	private List<LocalMediaFolder> musicFolders = new ArrayList<LocalMediaFolder>();
	
	/**
	 * Created when the activity is built, so its posts run on the main thread's looper.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.music_folder_layout);
		super.onCreate(savedInstanceState);

		initView();
		
		ScanUtil.getInstance().registerOnScanFileListener(this);
	}
	
	private void initData() {
		// A tip is needed whenever a scan is in progress, whether it was already running or is
		// started just below.
		boolean isNeedTip = LocalInspectService.isScanning();
		if(ScanUtil.getInstance().restoreData()) {
			Intent intent = new Intent(getApplicationContext(), LocalInspectService.class);
			intent.putExtra(LocalInspectService.SCAN_FILE_TYPE_PARAM, "all");
			startService(intent);
			
			isNeedTip = true;
		}
		
		if(isNeedTip) {
			ToastExp.makeText(this, R.string.scanning_file_tip, Toast.LENGTH_SHORT).show();
		}else {
			Thread tempThread = new Thread(){
				@Override
				public void run() {
					final List<LocalMediaFolder> localFileList = ScanUtil.getInstance().getAudiosFolderList();
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(localFileList != null&&!localFileList.isEmpty()) {
								dataLayout.setVisibility(View.VISIBLE);
								// The adapter is created on the first non-empty result and reused
								// afterwards, since initData runs on every resume.
								if(musicFolderAdapter == null) {
									musicFolderAdapter = new MusicFolderAdapter(MusicFolderActivity.this, musicFolders, listView);
									listView.setAdapter(musicFolderAdapter);
								}
								musicFolderAdapter.setDataAndUpdateUI(localFileList);
							}else {
								dataLayout.setVisibility(View.GONE);
								rootLayout.setBackgroundResource(R.drawable.local_no_data_bg);
							}
						}
					});
				} 
			};
			tempThread.start();
		}
	}
	
	private void initView() {
		topTitleTxv.setText(R.string.music_title);
		
		rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
		
		dataLayout = (RelativeLayout) findViewById(R.id.dataLayout);
		listView = (ListView) findViewById(R.id.musicListView);
		
		listView.setOnItemClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScanUtil.getInstance().unregisterOnScanFileListener(this);
		
		if(musicFolderAdapter != null) {
			musicFolderAdapter.clear();
			musicFolderAdapter = null;
		}
	}

	@Override
	public void onScanFileFinished(boolean isFinished,FileType type) {
		// Acts when the whole scan has finished or when an audio scan step reports; the result is
		// read on the calling thread and only the view changes are posted.
		if(isFinished||(type != null&&type == FileType.AUDIO)){
			final List<LocalMediaFolder> localFileList = ScanUtil.getInstance().getAudiosFolderList();
			if(localFileList != null&&!localFileList.isEmpty()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						dataLayout.setVisibility(View.VISIBLE);
						if(musicFolderAdapter == null) {
							musicFolderAdapter = new MusicFolderAdapter(MusicFolderActivity.this, musicFolders, listView);
							listView.setAdapter(musicFolderAdapter);
						}
						musicFolderAdapter.setDataAndUpdateUI(localFileList);
					}
				});
			}else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dataLayout.setVisibility(View.GONE);
						rootLayout.setBackgroundResource(R.drawable.local_list_bg);
					}
				});
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here picks up folders found by scans that finished while the screen was away.
		initData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only a folder whose File still exists is opened, and MusicActivity receives its absolute
		// path.
		LocalMediaFolder mediaFolder = (LocalMediaFolder) musicFolderAdapter.getItem(position);
		if(mediaFolder != null) {
			File file = mediaFolder.getFile();
			if(file != null&&file.exists()) {
				Intent intent = new Intent(MusicFolderActivity.this,MusicActivity.class);
				intent.putExtra(MusicActivity.FOLDER_PATH_PARAM, file.getAbsolutePath());
				startActivity(intent);
			}
		}
	}
}
