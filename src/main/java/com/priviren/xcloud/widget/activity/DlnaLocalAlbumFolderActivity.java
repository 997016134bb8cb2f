/*
 * Shows the device's local image folders as a list of albums and fills in folder thumbnails only
 * for rows that are on screen. onCreate builds the views and registers the activity as a scan
 * listener, and onDestroy removes it again. Each onResume either starts a full scan or builds the
 * folder list on a background thread. The list is also rebuilt when onScanFileFinished reports an
 * image or full scan. Both paths end in initStartImages, which loads the first rows' thumbnails,
 * and the scroll listener loads the visible range whenever scrolling stops.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.domain.LocalMediaFolder;
import com.priviren.xcloud.interfaces.OnScanFileListener;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ImageCacheUtil.ImageCallback;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.adapter.DlnaLocalAlbumFolderAdapter;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * dlna本地相册类
 */
public class DlnaLocalAlbumFolderActivity extends BaseXCloudActivity implements OnScanFileListener, OnItemClickListener {
	private RelativeLayout noDataTipLayout;
	private DlnaLocalAlbumFolderAdapter localAlbumFolderAdapter;
	private ImageCacheUtil imageCacheUtil;
	/**
	 * Upper bound on how many rows get thumbnails in the first pass after the list is filled.
	 */
	private int INIT_END_INDEX = 10;
	/**
	 * startPosition and endPosition form a half-open range of visible rows; onScroll writes them
	 * and the idle-scroll handler reads them.
	 */
	private int startPosition;
	private int endPosition;
	private ListView listView;
	/**
	 * Compared for exact equality with each folder's absolute path to pick out the app's own photo
	 * folder.
	 */
	private String xCloudPath = FileUtil.getSDCardPath() + FileConstant.FILE_PHOTO_SAVE_PATH;
	private String systemCameraPath = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dlna_local_albumfolder_activity);
		super.onCreate(savedInstanceState);
		// initViews uses topTitleTxv, which is inherited rather than declared here, so it runs
		// after super.onCreate.
		initViews();
		imageCacheUtil = ImageCacheUtil.getInstance();
		systemCameraPath = SystemUtil.getSystemRealCameraPath(this);
		// Paired with the unregister call in onDestroy.
		ScanUtil.getInstance().registerOnScanFileListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadData();
	}
	
	/**
	 * 加载数据
	 */
	private void loadData() {
		boolean isScanning = LocalInspectService.isScanning();
		// When restoreData returns true, a full scan of type "all" is started and the list is left
		// for onScanFileFinished to fill.
		boolean needRestore = ScanUtil.getInstance().restoreData();
		if (needRestore) {
			Intent localInspectServiceIntent = new Intent(getApplicationContext(), LocalInspectService.class);
			localInspectServiceIntent.putExtra(LocalInspectService.SCAN_FILE_TYPE_PARAM, "all");
			startService(localInspectServiceIntent);
			isScanning = true;
		}
		// While a scan is running, only a toast is shown; the list is filled by the scan callback.
		if (isScanning) {
			XToast.showToast(R.string.scanning_file_tip, Toast.LENGTH_SHORT);
		} else {
			Thread initDataThread = new Thread() {
				public void run() {
					List<LocalMediaFolder> localMediaFolderList = ScanUtil.getInstance().getAlbumsFolderList();
					final ArrayList<LocalMediaFolder> localMediaFolders = new ArrayList<LocalMediaFolder>();
					if (localMediaFolderList != null && !localMediaFolderList.isEmpty()) {
						try {
							for (LocalMediaFolder localMediaFolder : localMediaFolderList) {
								String parentFilePath = localMediaFolder.getFile().getAbsolutePath();
								// Ordering example: folders A, B, camera, xcloud give [A,B], then
								// camera at index 0 gives [camera,A,B], then xcloud at index 1
								// gives [camera,xcloud,A,B]. If the order is A, xcloud, camera,
								// the result is [camera,A,xcloud].
								if (systemCameraPath.equals(parentFilePath)) {
									localMediaFolder.setFolderName(getString(R.string.album_title));
									localMediaFolders.add(0, localMediaFolder);
								} else if (xCloudPath.equals(parentFilePath)) {
									localMediaFolder.setFolderName(getString(R.string.xcloud_album));
									if (localMediaFolders.size() < 2) {
										localMediaFolders.add(localMediaFolder);
									} else {
										localMediaFolders.add(1, localMediaFolder);
									}
								} else {
									localMediaFolders.add(localMediaFolder);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									XToast.showToast(R.string.load_img_error_tip, Toast.LENGTH_SHORT);
								}
							});
						}
					}
					// View and adapter changes are posted to the UI thread because this code runs
					// on the worker thread.
					runOnUiThread(new Runnable() {
						public void run() {
							// An empty result only shows the tip; the adapter keeps whatever data
							// it already had.
							if (localMediaFolders.isEmpty()) {
								noDataTipLayout.setVisibility(View.VISIBLE);
							} else {
								noDataTipLayout.setVisibility(View.INVISIBLE);
								localAlbumFolderAdapter.setDataAndUpdateUI(localMediaFolders);
							}
							initStartImages();
						}
					});
				}
			};
			initDataThread.setPriority(Thread.MIN_PRIORITY);
			initDataThread.start();
		}
	}
	
	@Override
	protected void onDestroy() {
		ScanUtil.getInstance().unregisterOnScanFileListener(this);
		super.onDestroy();
	}

	private void initViews() {
		topTitleTxv.setText(getString(R.string.local_album_folder_top_bar_title));
		noDataTipLayout = (RelativeLayout)findViewById(R.id.noDataTipLayout);
		
		listView = (ListView)findViewById(R.id.albumListView);
		localAlbumFolderAdapter = new DlnaLocalAlbumFolderAdapter(this, listView);
		listView.setAdapter(localAlbumFolderAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(onScrollListener);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LocalMediaFolder localMediaFolder = (LocalMediaFolder) localAlbumFolderAdapter.getItem(position);
		if (localMediaFolder != null) {
			File file = localMediaFolder.getFile();
			// A folder deleted since the scan is ignored instead of opening an empty album.
			if (file != null && file.exists()) {
				Intent albumIntent = new Intent(DlnaLocalAlbumFolderActivity.this, DlnaLocalAlbumsActivity.class);
				albumIntent.putExtra(DlnaLocalAlbumsActivity.FOLDER_PATH_PARAM, file.getAbsolutePath());
				startActivity(albumIntent);
			}
		}	
	}

	@Override
	public void onScanFileFinished(boolean isAllScan, FileType fileType) {
		// Scans of other file types don't change the album list.
		if (isAllScan || (fileType != null && fileType == FileType.IMAGE)) {
			final List<LocalMediaFolder> localFileList = ScanUtil.getInstance().getAlbumsFolderList();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Unlike loadData, an empty list here skips initStartImages as well.
					if (localFileList == null || localFileList.isEmpty()) {
						noDataTipLayout.setVisibility(View.VISIBLE);
					} else {
						noDataTipLayout.setVisibility(View.INVISIBLE);
						ArrayList<LocalMediaFolder> localMediaFolders = new ArrayList<LocalMediaFolder>();
						// Uses the same camera-first, app-folder-second ordering as loadData.
						for (LocalMediaFolder localMediaFolder : localFileList) {
							String parentFilePath = localMediaFolder.getFile().getAbsolutePath();
							if (systemCameraPath.equals(parentFilePath)) {
								localMediaFolder.setFolderName(getString(R.string.album_title));
								localMediaFolders.add(0, localMediaFolder);
							} else if (xCloudPath.equals(parentFilePath)) {
								localMediaFolder.setFolderName(getString(R.string.xcloud_album));
								if (localMediaFolders.size() < 2) {
									localMediaFolders.add(localMediaFolder);
								} else {
									localMediaFolders.add(1, localMediaFolder);
								}
							} else {
								localMediaFolders.add(localMediaFolder);
							}
						}
						localAlbumFolderAdapter.setDataAndUpdateUI(localMediaFolders);
						initStartImages();
					}
				}
			});
		}
	}
	
	/**
	 * 初始化前几行照片
	 */
	private void initStartImages() {
		Thread initImgThread = new Thread() {
			public void run() {
				try {
					// The delay gives the list time to create its rows, because loadImage only
					// updates image views it can find by tag.
					Thread.sleep(1100); 
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (localAlbumFolderAdapter != null) {
					// With 25 folders this loads rows 0 to 9; with 4 folders it loads rows 0 to 3.
					if (localAlbumFolderAdapter.getCount() >= INIT_END_INDEX) {
						loadImage(0, INIT_END_INDEX);
					} else {
						loadImage(0, localAlbumFolderAdapter.getCount());
					}
				}
			}
		};
		initImgThread.setPriority(Thread.MIN_PRIORITY);
		initImgThread.start();
	}
	
	private OnScrollListener onScrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Thumbnails load only once scrolling stops, so a fling does not start a load for
			// every row it passes.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				loadImage(startPosition, endPosition);
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			startPosition = firstVisibleItem;
			// Example: firstVisibleItem 5 with 6 visible rows gives the range 5 to 11, exclusive.
			// The range is clamped to totalItemCount.
			endPosition = firstVisibleItem + visibleItemCount;
			if (endPosition >= totalItemCount)
				endPosition = totalItemCount;
		}
	};
	
	/**
	 * 加载图片
	 * @param start
	 * @param end
	 */
	protected void loadImage(int start, int end) {
        if (start < end) {
        	for (int i = start; i < end; i++) {
        		// The adapter may have shrunk since the range was computed, so the loop stops at
        		// its current count.
        		if (i >= localAlbumFolderAdapter.getCount()) {
        			break;
        		}
        		try {
                	LocalMediaFolder localMediaFolder = (LocalMediaFolder)localAlbumFolderAdapter.getItem(i);
                	if (localMediaFolder != null) {
                		final String url = localMediaFolder.getFile().getAbsolutePath();
                		String thumbnailPath = localMediaFolder.getThumbnailPath();
                		// A non-null return is applied right away below; the callback handles a
                		// bitmap that arrives later.
                		final Bitmap bitmap = imageCacheUtil.loadBitmap(thumbnailPath, new ImageCallback() {
    						@Override
    						public void imageLoaded(Bitmap bitmap) {
    							if (bitmap != null) {
    								// Row images are found by using the folder's absolute path as
    								// the view tag, so rows that are recycled or off screen return
    								// null and are skipped.
    								ImageView imageView = (ImageView) listView.findViewWithTag(url);
    								if (imageView != null) {
    									imageView.setImageBitmap(bitmap);
    								}
    							}
    						}
    					});
                		// The lookup is repeated here for a bitmap returned directly, and the UI
                		// update is posted because loadImage can run on a background thread.
                		final ImageView imageView = (ImageView) listView.findViewWithTag(url);
                		if (imageView != null && bitmap != null) {
                			runOnUiThread(new Runnable() {
        						@Override
        						public void run() {
        							imageView.setImageBitmap(bitmap);
        						}
        					});
                		}
                	}
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        }
	}

}
