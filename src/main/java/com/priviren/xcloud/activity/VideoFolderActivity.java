/*
 * Shows the device's video folders in a list and loads each folder's thumbnail lazily. Folder
 * lists come from ScanUtil on each resume and again when a video or full scan finishes, and are
 * applied on the main thread through the handler into the shared videoFolders list given to the
 * adapter. Thumbnails for the first rows load after a short delay once the list is first filled.
 * Later thumbnails load for the visible range each time scrolling stops. onDestroy unregisters the
 * scan listener and clears loadImage so that pending loads stop.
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
import com.priviren.xcloud.adapter.VideoFolderAdapter;
import com.priviren.xcloud.domain.LocalMediaFolder;
import com.priviren.xcloud.interfaces.OnScanFileListener;
import com.priviren.xcloud.service.LocalInspectService;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ScanUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoFolderActivity extends BaseActivity implements OnScanFileListener, AdapterView.OnItemClickListener {
	
	/**
	 * Cleared and refilled in place and never reassigned, so the adapter is always built over this
	 * one instance.
	 */
	private List<LocalMediaFolder> videoFolders = new ArrayList<LocalMediaFolder>();
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there and may touch views.
	 */
	private Handler handler = new Handler();
	
	private RelativeLayout noDataLayout;
	private RelativeLayout dataLayout;
	private ListView listView;
	private VideoFolderAdapter videoFolderAdapter;
	/**
	 * Set once the adapter has data; the next onScroll uses it to start the first thumbnail pass
	 * and then resets it.
	 */
	private boolean initSuccess = false;
	private int INIT_END_INDEX = 10;
	private ImageCacheUtil imageCacheUtil;
	/**
	 * Cleared in onDestroy; loadImage's loop and its callbacks check it before doing more work.
	 */
	private boolean loadImage = true;
	/**
	 * Together with endPosition, this is the visible row range recorded by onScroll, with the end
	 * exclusive.
	 */
	private int startPosition;
	private int endPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.video_folder_layout);
		super.onCreate(savedInstanceState);
		initView();
		imageCacheUtil = ImageCacheUtil.getInstance();
		ScanUtil.registerOnScanFileListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the list is refreshed when the user returns to this screen.
		initData();
	}
	
	/**
	 * Reads the folders and the scan state off the main thread, then applies them on it. An empty
	 * result keeps any folders already shown. An empty list during a scan shows only a toast; the
	 * no-data layout appears only when no scan is running.
	 */
	private void initData() {
		new Thread(){
			@Override
			public void run() {
				final List<LocalMediaFolder> localMediaFolderList = ScanUtil.getVideosFolderList();
				final boolean isScanning = LocalInspectService.isScanning();
				handler.post(new Runnable(){
					@Override
					public void run() {
						if(localMediaFolderList != null && !localMediaFolderList.isEmpty()) {
							videoFolders.clear();
							videoFolders.addAll(localMediaFolderList);
							if(videoFolderAdapter != null) {
								videoFolderAdapter.notifyDataSetChanged();
							}
						}
						if(isScanning) {
							if(videoFolders == null || videoFolders.isEmpty()) {
								Toast.makeText(VideoFolderActivity.this, R.string.scanning_file_tip, Toast.LENGTH_SHORT).show();
							} else {
								if(videoFolderAdapter == null) {
									videoFolderAdapter = new VideoFolderAdapter(VideoFolderActivity.this, videoFolders, listView);
									listView.setAdapter(videoFolderAdapter);
								}
								initSuccess = true;
							}
						} else {
							if(videoFolders != null && !videoFolders.isEmpty()) {
								if(videoFolderAdapter == null) {
									videoFolderAdapter = new VideoFolderAdapter(VideoFolderActivity.this, videoFolders, listView);
									listView.setAdapter(videoFolderAdapter);
								}
								initSuccess = true;
							} else {
								dataLayout.setVisibility(View.GONE);
								noDataLayout.setVisibility(View.VISIBLE);
							}
						}
					}});
			}}.start();
	}
	
	/**
	 * Waits 1100 ms, then loads the first rows, capped at INIT_END_INDEX: 25 folders gives
	 * loadImage(0, 10), while 4 folders gives loadImage(0, 4).
	 */
	private void initStartImages() {
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(videoFolderAdapter != null) {
							if (videoFolderAdapter.getCount() >= INIT_END_INDEX) {
								loadImage(0, INIT_END_INDEX);
							} else {
								loadImage(0, videoFolderAdapter.getCount());
							}
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Walks indexes from start up to but not including end, and requests a thumbnail only for a
	 * folder that has a file and no stored bitmap. The result is stored in the folder only if a
	 * matching row view was found, so a folder whose row was missing is requested again on a later
	 * pass.
	 */
	protected void loadImage(int start, int end) {
		while (loadImage && start < end) {
			final LocalMediaFolder localMediaFolder = videoFolders.get(start);
			start++;
			if (localMediaFolder.getBitmap() == null && localMediaFolder.getFile() != null) {
				final String path = localMediaFolder.getFile().getAbsolutePath();
				imageCacheUtil.loadFolderThumbnailBitmap(this, localMediaFolder, FileType.VIDEO, new ImageCacheUtil.ImageCallback() {
					@Override
					public void imageLoaded(final Bitmap bitmap) {
						if(bitmap != null) {
							if (loadImage) {
								// Finds the row by the folder's absolute path used as its tag; if
								// no view carries that tag, nothing is set or stored.
								final ImageView imageView = (ImageView) listView.findViewWithTag(path);
								if (imageView != null && bitmap != null) {
									runOnUiThread(new Runnable() {
										public void run() {
											imageView.setImageBitmap(bitmap);
										}
									});
									localMediaFolder.setBitmap(bitmap);
								}
							}
						}
					}
				});
			}
		}
	}
	
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads only once scrolling stops, so rows passed during a fling get no requests.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				loadImage(startPosition, endPosition);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			startPosition = firstVisibleItem;
			// For example, first row 5 with 8 visible and 10 in total gives an end of 13, which is
			// clamped to 10.
			endPosition = firstVisibleItem + visibleItemCount;
			if (endPosition >= totalItemCount) {
				endPosition = totalItemCount;
			}
			// Load the first thumbnails once after the list has been filled
			if (initSuccess) {
				initStartImages();
				initSuccess = false;
			}
		}
	};
	
	private void initView() {
		topTitleTxv.setText(R.string.video_title);
		topBarLayout.setBackgroundResource(R.drawable.list_item_phone_bg);
		noDataLayout = (RelativeLayout) findViewById(R.id.noDataLayout);
		dataLayout = (RelativeLayout) findViewById(R.id.dataLayout);
		listView = (ListView) findViewById(R.id.videosListView);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(onScrollListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScanUtil.unregisterOnScanFileListener(this);
		if(loadImage) {
			loadImage = false;
		}
		if (videoFolderAdapter != null) {
			videoFolderAdapter.clear();
			videoFolderAdapter = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only an existing folder is opened; its absolute path is passed to VideosActivity.
		LocalMediaFolder localMediaFolder = (LocalMediaFolder) videoFolderAdapter.getItem(position);
		if (localMediaFolder != null) {
			File file = localMediaFolder.getFile();
			if(file!=null && file.exists()) {
				Intent albumIntent = new Intent(this, VideosActivity.class);
				albumIntent.putExtra(VideosActivity.FOLDER_PATH_PARAM, file.getAbsolutePath());
				startActivity(albumIntent);
			}
		}
	}

	@Override
	public void onScanFileFinished(boolean isAllScan, FileType fileType) {
		// Reacts only to a full scan or a video scan. The list is read on the calling thread, and
		// the UI changes are posted to the main thread.
		if(isAllScan || (fileType != null && fileType == FileType.VIDEO)) {
			final List<LocalMediaFolder> localFileList = ScanUtil.getVideosFolderList();
			if(localFileList != null && !localFileList.isEmpty()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						videoFolders.clear();
						videoFolders.addAll(localFileList);
						if(videoFolderAdapter == null) {
							videoFolderAdapter = new VideoFolderAdapter(VideoFolderActivity.this, videoFolders, listView);
							listView.setAdapter(videoFolderAdapter);
						} 
						// The 1100 ms delay inside initStartImages means the notifyDataSetChanged
						// below runs before any thumbnails are requested.
						initStartImages();
						videoFolderAdapter.notifyDataSetChanged();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dataLayout.setVisibility(View.GONE);
						noDataLayout.setVisibility(View.VISIBLE);
					}});
			}
		}
	}
}
