/*
 * Lists the device folders that contain audio and opens MusicActivity for the tapped folder. The
 * list is loaded on a background thread each time the activity resumes. It is loaded again
 * whenever the scan service reports a finished scan that covers audio, through the listener
 * registered in onCreate and removed in onDestroy. Both paths replace musicFolders on the UI
 * thread and switch between the data and no-data layouts.
 */
package com.priviren.xcloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.adapter.MusicFolderAdapter;
import com.priviren.xcloud.domain.LocalMediaFolder;
import com.priviren.xcloud.interfaces.OnScanFileListener;
import com.priviren.xcloud.service.LocalInspectService;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.ScanUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicFolderActivity extends BaseActivity implements OnScanFileListener , AdapterView.OnItemClickListener
{
	private RelativeLayout noDataLayout;
	private RelativeLayout dataLayout;
	
	/**
	 * Shared with MusicFolderAdapter; it is only cleared and refilled in place on the UI thread,
	 * so the adapter keeps seeing the same list.
	 */
	private List<LocalMediaFolder> musicFolders = new ArrayList<LocalMediaFolder>();
	private Handler handler = new Handler();
	private MusicFolderAdapter musicFolderAdapter;
	
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setContentView(R.layout.music_folder_layout);
		super.onCreate(savedInstanceState);
		
		initView();
		
		//添加扫描文件监听事件
		ScanUtil.registerOnScanFileListener(this);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Reloads on every resume, so returning from MusicActivity shows the current folders.
		initData();
	}
	
	private void initData()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				final List<LocalMediaFolder> localMediaFolderList = ScanUtil.getAudiosFolderList();
				
				final boolean isScanning = LocalInspectService.isScanning();
				
				handler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						// Non-empty results replace the folders and show the data layout. An empty
						// result keeps the old contents; it leads to a toast while scanning is
						// still running, or to the no-data layout once it has finished.
						if(null != localMediaFolderList && !localMediaFolderList.isEmpty())
						{
							musicFolders.clear();
							musicFolders.addAll(localMediaFolderList);
							noDataLayout.setVisibility(View.GONE);
							dataLayout.setVisibility(View.VISIBLE);
							if (null != musicFolderAdapter)
							{
								musicFolderAdapter.notifyDataSetChanged();
							}
						}
						if(isScanning)
						{
							if (null == musicFolders || musicFolders.isEmpty())
							{
								Toast.makeText(MusicFolderActivity.this, R.string.scanning_file_tip, Toast.LENGTH_SHORT).show();
							}
							else if(null == musicFolderAdapter)
							{
								// The adapter is created only once there is at least one folder to
								// show.
								musicFolderAdapter = new MusicFolderAdapter(MusicFolderActivity.this , musicFolders, listView);
								listView.setAdapter(musicFolderAdapter);
							}
						}
						else
						{
							if (null == musicFolders || musicFolders.isEmpty())
							{
								dataLayout.setVisibility(View.GONE);
								noDataLayout.setVisibility(View.VISIBLE);
							}
							else if (null == musicFolderAdapter)
							{
								musicFolderAdapter = new MusicFolderAdapter(MusicFolderActivity.this , musicFolders, listView);
								listView.setAdapter(musicFolderAdapter);
							}
						}
					}
				});
				
			};
		}.start();
	}
	
	private void initView()
	{
		topTitleTxv.setText(R.string.music_title);
		topBarLayout.setBackgroundResource(R.drawable.list_item_phone_bg);
		
		noDataLayout = (RelativeLayout) findViewById(R.id.noDataLayout);
		dataLayout = (RelativeLayout) findViewById(R.id.dataLayout);
		
		listView = (ListView) findViewById(R.id.musicListView);
		listView.setOnItemClickListener(this);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// Stops scan callbacks before the adapter is cleared and released.
		ScanUtil.unregisterOnScanFileListener(this);
		
		if (null != musicFolderAdapter)
		{
			musicFolderAdapter.clear();
			musicFolderAdapter = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		LocalMediaFolder mediaFolder = (LocalMediaFolder) musicFolderAdapter.getItem(position);
		
		if(null != mediaFolder)
		{
			File file = mediaFolder.getFile();
			// Folders that no longer exist on disk are ignored on tap.
			if(null != file && file.exists())
			{
				Intent intent = new Intent(this , MusicActivity.class);
				intent.putExtra(MusicActivity.FOLDER_PATH_PARAM, file.getAbsolutePath());
				
				startActivity(intent);
			}
		}
	}

	@Override
	public void onScanFileFinished(boolean isAllScan, FileType fileType)
	{
		// Reacts to full scans and to audio-only scans; scans of other file types are ignored.
		if(isAllScan || (fileType != null && fileType == FileType.AUDIO))
		{
			final List<LocalMediaFolder> localFileList = ScanUtil.getAudiosFolderList();
			
			if(null != localFileList && !localFileList.isEmpty())
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						musicFolders.clear();
						musicFolders.addAll(localFileList);
						noDataLayout.setVisibility(View.GONE);
						dataLayout.setVisibility(View.VISIBLE);
						// A scan can finish before initData ever built an adapter, so it is
						// created here on demand and then notified.
						if (null == musicFolderAdapter)
						{
							musicFolderAdapter = new MusicFolderAdapter(MusicFolderActivity.this,musicFolders, listView);
							listView.setAdapter(musicFolderAdapter);
						}
						musicFolderAdapter.notifyDataSetChanged();
					}
				});
				
			}
			else
			{
				// An empty result always switches to the no-data layout, even if folders were
				// shown before.
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						dataLayout.setVisibility(View.GONE);
						noDataLayout.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}
}
