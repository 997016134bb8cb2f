/*
 * Lets the user choose which local photo folders are synced and saves that choice for the current
 * user when the screen pauses. On each resume, a low-priority thread reads the user's stored sync
 * directories from SQLite and scans for photo folders. It drops the system camera folder and the
 * app's own photo save folder, marks stored folders as checked and hands the list to the adapter
 * on the UI thread. Thumbnails load for the visible rows once scrolling stops, and a delayed first
 * batch loads after the data arrives. On pause, the adapter's selection becomes SyncDirectory
 * records, which are compared with the loaded snapshot and rewritten only if they differ.
 */
package com.priviren.xcloud.widget.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.database.SyncDirectorySqLiteHelper;
import com.priviren.xcloud.domain.LocalMediaFolder;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.SyncDirectory;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.widget.adapter.PhotoSourceAdapter;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 选择需要同步的相册目录
 */
public class PhotoSourceActivity extends BaseXCloudActivity implements AdapterView.OnItemClickListener, View.OnClickListener{
	/**
	 * Number of leading rows whose thumbnails load in the first batch, before any scroll-idle
	 * event.
	 */
	private int INIT_END_INDEX = 10;
	/**
	 * Set on the UI thread once folders reach the adapter; the next onScroll consumes it so the
	 * first thumbnail batch starts once per load.
	 */
	private boolean initSuccess = false;
	/**
	 * Cleared in onDestroy so that running loadImage loops and pending callbacks stop touching
	 * views.
	 */
	private boolean loadImage = true;

	private Setting setting;
	private User user;
	private TextView noDataTxv;

	private ListView listView;
	private PhotoSourceAdapter photoSourceAdapter;
	
	private ImageCacheUtil imageCacheUtil;
	private List<LocalMediaFolder> albumFolders = new ArrayList<LocalMediaFolder>();
	private String observerPath = null;
	/**
	 * The app's own photo save folder, which is never offered as a sync source.
	 */
	private String xCloudPath = FileUtil.getSDCardPath() + FileConstant.FILE_PHOTO_SAVE_PATH;
	/**
	 * Half-open range [startPosition, endPosition) of visible rows, recorded by onScroll and
	 * loaded when scrolling goes idle.
	 */
	private int startPosition,endPosition;

	private List<SyncDirectory> syncDirectoryList = new ArrayList<SyncDirectory>();
	/**
	 * Filled from the directories read at load time; dataHasChange compares the rebuilt selection
	 * against it.
	 */
	private List<SyncDirectory> tempSyncDirectoryList = new ArrayList<SyncDirectory>();
	
	private SyncDirectorySqLiteHelper syncDirectorySqLiteHelper;
	
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loading only when idle avoids decoding thumbnails for rows that fly past during a
			// fling.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				loadImage(startPosition, endPosition);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			startPosition = firstVisibleItem;
			endPosition = firstVisibleItem + visibleItemCount;
			// Clamps the end to the item count, e.g. first 18, 5 visible, 20 total gives 23,
			// clamped to 20.
			if (endPosition >= totalItemCount) {
				endPosition = totalItemCount;
			}
			if(initSuccess){
				initStartImages();
				initSuccess = false;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.photo_source_layout);
		super.onCreate(savedInstanceState);
		
		this.initView();
		syncDirectorySqLiteHelper = new SyncDirectorySqLiteHelper(this);
		user = global.getUser();
		this.setting = this.global.getSettingClone();
		imageCacheUtil = ImageCacheUtil.getInstance();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up folders that appeared while the screen was in the
		// background.
		this.initData();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Selections made in tourist mode are not persisted.
		if(!global.isTourist()){
			refreshData();
			boolean hasChange = dataHasChange();
			Log.d("xCloud" ,"PhotoSourceActivity  hasChange :"+hasChange);
			if(hasChange){
				global.setSyncDirectoryList(syncDirectoryList);
				if(user != null){
					// The user's rows are deleted before the inserts, so the stored set is
					// replaced instead of growing with stale entries.
					syncDirectorySqLiteHelper.deleteSyncDirectoryByUserId(user.getId());
				}
				if(syncDirectoryList != null && !syncDirectoryList.isEmpty()){
					for(SyncDirectory syncDirectory : syncDirectoryList){
						syncDirectorySqLiteHelper.save(syncDirectory);
						Log.d("xCloud" ,"PhotoSourceActivity save syncDirectory :"+syncDirectory);
					}
				}
			}
		}
	}
	
	
	/**
	 * Reports a change when exactly one list is null, or when the sizes differ. Otherwise it
	 * copies the current list and removes every entry whose path appears in the snapshot, and any
	 * leftover entry means a change. For example, current {A, C} and snapshot {A, B} have equal
	 * sizes, removing A leaves {C}, so the result is true.
	 */
	private boolean dataHasChange(){
		boolean hasChange = false;
		if(syncDirectoryList == null){
			if(tempSyncDirectoryList == null){
				return hasChange;
			}else{
				hasChange = true;
			}
		}else{
			if(tempSyncDirectoryList != null){
				if(syncDirectoryList.isEmpty() && tempSyncDirectoryList.isEmpty()){
					hasChange =false;
					return hasChange;
				}
				if(syncDirectoryList.size() != tempSyncDirectoryList.size()){
					hasChange = true;
					return hasChange;
				}
				
				// 在副本上比较，避免删掉将要保存的目录
				List<SyncDirectory> changedDirectoryList = new ArrayList<SyncDirectory>(syncDirectoryList);
				String path;
				for(SyncDirectory syncDirectory : tempSyncDirectoryList){
					path = syncDirectory.getSyncDirectory();
					for(Iterator<SyncDirectory> iterator = changedDirectoryList.iterator();iterator.hasNext();){
						SyncDirectory currentDirectory = iterator.next();
						if(path.equals(currentDirectory.getSyncDirectory())){
							iterator.remove();
						}
					}
				}

				if(changedDirectoryList.isEmpty()){
					hasChange = false;
					return hasChange;
				}else{
					hasChange =true;
				}
			}else{
				hasChange = true;
			}
		}
		return hasChange;
	}

	private void initView() {
		topTitleTxv.setText(getString(R.string.photo_source_top_title));
		listView = (ListView)findViewById(R.id.albumsView);
		noDataTxv = (TextView)findViewById(R.id.noDataTxv);

		this.photoSourceAdapter = new PhotoSourceAdapter(this,this.listView);
		listView.setAdapter(this.photoSourceAdapter);
		
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(onScrollListener);
	}
	
	/**
	 * The database query and folder scan run off the UI thread, and all view updates are posted
	 * back through runOnUiThread.
	 */
	private void initData(){
		Thread initDataThread = new Thread(){
			public void run() {
				if (user != null) {
					syncDirectoryList = syncDirectorySqLiteHelper.selectSyncDirectoryByUserID(user.getId());
					if(syncDirectoryList != null && !syncDirectoryList.isEmpty()){
						tempSyncDirectoryList.addAll(syncDirectoryList);
					}
				} 
				
				List<LocalMediaFolder> localMediaFolderList = ScanUtil.getInstance().getPhotoSrcFolderList();
				if (localMediaFolderList != null && !localMediaFolderList.isEmpty()) {
					albumFolders.clear();
					String parentFilePath;

					// 跳过系统相机目录和本应用的照片保存目录
					for (LocalMediaFolder localMediaFolder : localMediaFolderList) {
						parentFilePath = localMediaFolder.getFile().getAbsolutePath();
						// Keeps a folder unless it lies under the system camera path (when that
						// path is known) or is exactly the app's save folder.
						if((TextUtils.isEmpty(parentFilePath) || (TextUtils.isEmpty(LocalInspectService.SYSTEM_CAMERA_PATH)) || !parentFilePath.startsWith(LocalInspectService.SYSTEM_CAMERA_PATH)) && !xCloudPath.equals(parentFilePath)){
							albumFolders.add(localMediaFolder);
						}
					}

					// Checks folders that were already stored, so the adapter shows the previous
					// selection.
					if(syncDirectoryList != null && !syncDirectoryList.isEmpty() ){
						for(SyncDirectory dir : syncDirectoryList){
							for(LocalMediaFolder localMediaFolder : albumFolders){
								if(localMediaFolder.getFile() != null && dir.getSyncDirectory().equals(localMediaFolder.getFile().getAbsolutePath() )){
									localMediaFolder.setChecked(true);
								}
							}
						}
					}
				}
				
				// With no folders found, a running scan only shows a toast because folders may
				// still turn up, while a finished scan swaps the list for the no-data text.
				final boolean isScanning = LocalInspectService.isScanning();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(isScanning){
							if(albumFolders != null && !albumFolders.isEmpty()){
								photoSourceAdapter.setDataAndUpdateUI(albumFolders);
								initSuccess = true;
							}else{
								XToast.showToast(R.string.scanning_file_tip, Toast.LENGTH_SHORT);
							}
						}else{
							if(albumFolders != null && !albumFolders.isEmpty()){
								photoSourceAdapter.setDataAndUpdateUI(albumFolders);
								initSuccess = true;
							}else{
								listView.setVisibility(View.GONE);
								noDataTxv.setVisibility(View.VISIBLE);
							}
						}
					}
				});
			}
		};
		initDataThread.setPriority(Thread.MIN_PRIORITY);
		initDataThread.start();
	}
	
	/**
	 * Waits 1100 ms on a background thread, then loads the first INIT_END_INDEX rows or fewer;
	 * with 4 folders it calls loadImage(0, 4).
	 */
	private void initStartImages(){
		Thread initImgThread =new Thread(){
			@Override
			public void run() {
				try {
					Thread.sleep(1100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
				if(photoSourceAdapter != null){
					if(photoSourceAdapter.getCount() >= INIT_END_INDEX){
						loadImage(0, INIT_END_INDEX);
					}else{
						loadImage(0, photoSourceAdapter.getCount());
					}
				}
			}
		};
		initImgThread.setPriority(Thread.MIN_PRIORITY);
		initImgThread.start();
	}
	
	/**
	 * Walks rows from start up to end, stopping early if loading is turned off or the list runs
	 * out. Rows that already have a bitmap or have no file are skipped. It is called both from the
	 * UI thread on scroll idle and from the background thread in initStartImages.
	 */
	protected void loadImage(int start,int end){
		while(loadImage&&start<end&&start<albumFolders.size()){
			final LocalMediaFolder localMediaFolder = albumFolders.get(start);
			start++;
			if(localMediaFolder.getBitmap() == null && localMediaFolder.getFile() != null){
				 final String path = localMediaFolder.getFile().getAbsolutePath();
				// Handles both the bitmap returned directly and the one passed to the callback.
				// Each looks up the row view tagged with this folder's path, so a recycled row now
				// showing another folder is left alone.
				final Bitmap bitmap = imageCacheUtil.loadBitmap(localMediaFolder.getThumbnailPath(), new ImageCacheUtil.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap) {
						if((bitmap != null )&&loadImage){
							ImageView imageView = (ImageView)listView.findViewWithTag(path);
							if(imageView != null){
								imageView.setImageBitmap(bitmap);
								localMediaFolder.setBitmap(bitmap);
							}
						}
					}
				});
				
				// Posted to the UI thread because this loop can run on a background thread;
				// recycled bitmaps are not shown.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(((bitmap != null) && (!bitmap.isRecycled())) && loadImage){
							localMediaFolder.setBitmap(bitmap);
							ImageView imageView = (ImageView)listView.findViewWithTag(path);
							if(imageView != null){
								imageView.setImageBitmap(bitmap);
							}
						}
					}
				});
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Only folders that still exist on disk can have their checked state changed.
		LocalMediaFolder localMediaFolder = (LocalMediaFolder)photoSourceAdapter.getItem(position);
		if(localMediaFolder != null){
			File file = localMediaFolder.getFile();
			if(file != null && file.exists()){
				photoSourceAdapter.setFolderChecked(position);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any loadImage loops and image callbacks that are still running.
		if(loadImage){
			loadImage =false;
		}
		if(albumFolders != null){
			albumFolders.clear();
		}
		if (syncDirectorySqLiteHelper != null) {
			syncDirectorySqLiteHelper.close();
		}
	}
	
	/**
	 * Rebuilds syncDirectoryList in place from the adapter's selected folders. It keeps only
	 * existing, non-hidden directories and tags each one with the current user's id.
	 */
	private void refreshData(){
		if(photoSourceAdapter != null){
			List<LocalMediaFolder> localMediaFolders =photoSourceAdapter.getSelectLocalMediaFolders();
			if(syncDirectoryList != null){
				syncDirectoryList.clear();
			}
			if(localMediaFolders != null ){
				for(LocalMediaFolder localMediaFolder : localMediaFolders){
					if(localMediaFolder == null){
						continue;
					}
					File file = localMediaFolder.getFile();
					if(file != null && file.exists() && file.isDirectory() && !file.isHidden()){
						SyncDirectory syncDirectory = new SyncDirectory();
						syncDirectory.setSyncDirectory(file.getAbsolutePath());
						syncDirectory.setUserId(user.getId());
						syncDirectoryList.add(syncDirectory);
					}
				}
			}
		}
	}
	
	@Override
	public void onClick(View view) {

	}
}
