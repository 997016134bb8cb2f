/*
 * Lists local image folders and loads their thumbnails lazily. Folder lists come from ScanUtil on
 * a low-priority thread on each onResume, and again when a scan reports images done. Both paths
 * put the system camera folder first and the xCloud photo folder near the front, then swap the
 * contents of the shared albumFolders list on the UI thread. Thumbnails load only for visible
 * rows: on scroll idle, and once after a new adapter, for the first ten. The loadImage flag stops
 * pending loads after onDestroy, and tapping a folder opens AlbumsActivity with its path.
 */
package com.priviren.xcloud.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.adapter.AlbumFolderAdapter;
import com.priviren.xcloud.domain.LocalMediaFolder;
import com.priviren.xcloud.interfaces.OnScanFileListener;
import com.priviren.xcloud.service.LocalInspectService;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ScanUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumFolderActivity extends BaseActivity implements
		OnScanFileListener, AdapterView.OnItemClickListener {

	private RelativeLayout noDataLayout, dataLayout;
	private ListView listView;
	private AlbumFolderAdapter albumFolderAdapter;
	/**
	 * Shared with background thumbnail threads, so every replace or read off the UI thread
	 * synchronizes on this list.
	 */
	private List<LocalMediaFolder> albumFolders = new ArrayList<LocalMediaFolder>();

	private Handler handler = new Handler();
	private ImageCacheUtil imageCacheUtil;

	/**
	 * startPosition and endPosition form the half-open range of visible rows, updated by onScroll
	 * and used when scrolling stops.
	 */
	private int startPosition;
	private int endPosition;
	/**
	 * Number of leading rows whose thumbnails load after the adapter is first filled.
	 */
	private int INIT_END_INDEX = 10;
	/**
	 * One-shot flag: set once folders are shown, then cleared by the next onScroll after it starts
	 * the delayed first thumbnail load.
	 */
	private boolean initSuccess = false;
	/**
	 * Cleared in onDestroy so running loops and late image callbacks stop touching the list and
	 * views.
	 */
	private boolean loadImage = true;
	private String xCloudPath = FileUtil.getSDCardPath() + "/xCloud/photo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.album_folder_layout);
		super.onCreate(savedInstanceState);
		
		initView();
		this.imageCacheUtil = ImageCacheUtil.getInstance();
		ScanUtil.registerOnScanFileListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}

	private void initData() {
		Thread initDataThread = new Thread() {
			@Override
			public void run() {
				List<LocalMediaFolder> localMediaFolderList = ScanUtil
						.getAlbumsFolderList();
				final List<LocalMediaFolder> folders = new ArrayList<LocalMediaFolder>();
				if (localMediaFolderList != null
						&& !localMediaFolderList.isEmpty()) {
					for (LocalMediaFolder lmFolder : localMediaFolderList) {
						String parentFilePath = lmFolder.getFile()
								.getAbsolutePath();
						if (LocalInspectService.SYSTEM_CAMERA_PATH
								.equals(parentFilePath)) {
							lmFolder.setFolderName(getString(R.string.album_title));
							// Camera folder goes to index 0 whenever it is met, pushing earlier
							// entries down.
							folders.add(0, lmFolder);
						}else if(xCloudPath.equals(parentFilePath)){
							lmFolder.setFolderName(getString(R.string.xcloud_album));
							// xCloud goes to index 1, or is appended while fewer than two folders
							// are collected. For scan order A, B, xCloud, camera the result is
							// camera, A, xCloud, B, so a camera folder met later shifts it to
							// index 2.
							if(folders.size() < 2){
								folders.add(lmFolder);
							}else{
								folders.add(1, lmFolder);
							}
						} else{
							folders.add(lmFolder);
						}
					}
				}
				final boolean isScanning = LocalInspectService.isScanning();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// An empty result keeps the list shown before rather than clearing it.
						if (!folders.isEmpty()) {
							synchronized (albumFolders) {
								albumFolders.clear();
								albumFolders.addAll(folders);
							}
							if (albumFolderAdapter != null) {
								albumFolderAdapter.notifyDataSetChanged();
							}
						}
						// With no folders, a running scan only shows a tip, since
						// onScanFileFinished will fill the list later; otherwise the empty-state
						// layout replaces the list.
						if (isScanning) {
							if (albumFolders != null && !albumFolders.isEmpty()) {
								if (albumFolderAdapter == null) {
									albumFolderAdapter = new AlbumFolderAdapter(
											AlbumFolderActivity.this,
											albumFolders, listView);
									listView.setAdapter(albumFolderAdapter);
								}
								initSuccess = true;
							} else {
								// 正在扫描，提示
								Toast.makeText(AlbumFolderActivity.this,
										R.string.scanning_file_tip,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							if (albumFolders != null && !albumFolders.isEmpty()) {
								if (albumFolderAdapter == null) {
									albumFolderAdapter = new AlbumFolderAdapter(
											AlbumFolderActivity.this,
											albumFolders, listView);
									listView.setAdapter(albumFolderAdapter);
								}
								initSuccess = true;
							} else {
								dataLayout.setVisibility(View.GONE);
								noDataLayout.setVisibility(View.VISIBLE);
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
	 * 初始加载图片
	 */
	private void initStartImages() {
		Thread initImgThread = new Thread() {
			@Override
			public void run() {
				try {
					// Waits about a second before loading, then loads rows 0 to min(count, 10); a
					// list of 4 folders loads rows 0 to 3.
					Thread.sleep(1100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (albumFolderAdapter != null) {
					if (albumFolderAdapter.getCount() >= INIT_END_INDEX) {
						loadImage(0, INIT_END_INDEX);
					} else {
						loadImage(0, albumFolderAdapter.getCount());
					}
				}
			}
		};
		initImgThread.setPriority(Thread.MIN_PRIORITY);
		initImgThread.start();
	}
	
	protected void loadImage(int start, int end) {
		// Runs on background threads as well as the UI thread, so the bound is checked against the
		// live list size inside the lock and the loop breaks if the list has shrunk.
		for (int i = start; i < end && loadImage; i++) {
			final LocalMediaFolder localMediaFolder;
			synchronized (albumFolders) {
				if (i >= albumFolders.size()) {
					break;
				}
				localMediaFolder = albumFolders.get(i);
			}
			// Folders that already have a cached bitmap or have no file are skipped.
			if(localMediaFolder.getBitmap() == null && localMediaFolder.getFile() != null){
				final String path = localMediaFolder.getFile().getAbsolutePath();
				this.imageCacheUtil.loadFolderThumbnailBitmap(this, localMediaFolder,
						FileType.IMAGE, new ImageCacheUtil.ImageCallback() {
							@Override
							public void imageLoaded(final Bitmap bitmap) {
								if (bitmap != null && loadImage) {
									// Finds the row's image by a tag equal to the folder path; if
									// no visible row has it, findViewWithTag returns null and the
									// bitmap is neither shown nor cached.
									final ImageView imageView = (ImageView) listView.findViewWithTag(path);
									if (imageView != null && bitmap != null) {
										// The image is set through runOnUiThread, since the
										// callback's thread is not guaranteed to be the UI thread.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												imageView.setImageBitmap(bitmap);
											}
										});
										localMediaFolder.setBitmap(bitmap);
									}
								}
							}
						});
			}
		}
	}

	private void initView() {
		topTitleTxv.setText(R.string.album_title);
		topBarLayout.setBackgroundResource(R.drawable.top_bar_bg);
		noDataLayout = (RelativeLayout) findViewById(R.id.noDataLayout);
		dataLayout = (RelativeLayout) findViewById(R.id.dataLayout);
		listView = (ListView) findViewById(R.id.albumsListView);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(onScrollListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScanUtil.unregisterOnScanFileListener(this);
		if(loadImage){
			loadImage = false;
		}
		if (albumFolderAdapter != null) {
			albumFolderAdapter.clear();
			albumFolderAdapter = null;
		}
	}

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// 空闲状态
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Thumbnails load only once scrolling stops; touch scrolling and flinging load
				// nothing.
				loadImage(startPosition, endPosition);
				break;
			// 滚动状态
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;
			// 滑翔状态
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			startPosition = firstVisibleItem;
			endPosition = firstVisibleItem + visibleItemCount;
			// Clamps the end to the row count, e.g. first 8 with 5 visible of 10 gives 13, cut to
			// 10.
			if (endPosition >= totalItemCount) {
				endPosition = totalItemCount;
			}
			if (initSuccess) {
				initStartImages();
				initSuccess = false;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LocalMediaFolder folder = (LocalMediaFolder) albumFolderAdapter.getItem(position);
		if(folder != null){
			File file = folder.getFile();
			// The folder may have been deleted since the scan, so it opens only if it still
			// exists.
			if(file != null && file.exists()){
				// 跳转相册详情页面
				Intent albumIntent = new Intent(this, AlbumsActivity.class);
				albumIntent.putExtra(AlbumsActivity.FOLDER_PATH_PARAM, file.getAbsolutePath());
				startActivity(albumIntent);
			}
		}
	}

	@Override
	public void onScanFileFinished(boolean isAll, FileType fileType) {
		// Reacts to a full scan or an image-only scan; other file types are ignored.
		if (isAll || (fileType != null && fileType == FileType.IMAGE)) {
			List<LocalMediaFolder> localFileList = ScanUtil
					.getAlbumsFolderList();
			if (localFileList != null && !localFileList.isEmpty()) {
				final List<LocalMediaFolder> folders = new ArrayList<LocalMediaFolder>();
				for (LocalMediaFolder lmFolder : localFileList) {
					String parentFilePath = lmFolder.getFile()
							.getAbsolutePath();
					if (LocalInspectService.SYSTEM_CAMERA_PATH
							.equals(parentFilePath)) {
						lmFolder.setFolderName(getString(R.string.album_title));
						folders.add(0, lmFolder);
					}else if(xCloudPath.equals(parentFilePath)){
						lmFolder.setFolderName(getString(R.string.xcloud_album));
						if(folders.size() < 2){
							folders.add(lmFolder);
						}else{
							folders.add(1, lmFolder);
						}
					} else{
						folders.add(lmFolder);
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (albumFolders) {
							albumFolders.clear();
							albumFolders.addAll(folders);
						}
						// Unlike initData, this path always makes the adapter and starts the first
						// thumbnail load itself instead of waiting for initSuccess.
						if (albumFolderAdapter == null) {
							albumFolderAdapter = new AlbumFolderAdapter(
									AlbumFolderActivity.this, albumFolders,
									listView);
							listView.setAdapter(albumFolderAdapter);
						}
						initStartImages();
						albumFolderAdapter.notifyDataSetChanged();
					}
				});
			} else {
				// An empty scan result always switches to the empty-state layout, even if folders
				// were listed before.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dataLayout.setVisibility(View.GONE);
						noDataLayout.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}
}
