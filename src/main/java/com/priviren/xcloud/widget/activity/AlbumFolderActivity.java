/*
 * Lists local album folders and lets the user open one in LocalAlbumsActivity. Folder lists come
 * from ScanUtil either directly in initData on each resume or through onScanFileFinished when a
 * scan reports; both reorder them so the camera folder leads and the xCloud folder sits second,
 * then hand them to the adapter on the UI thread. Thumbnails load lazily: initStartImages loads
 * the first screen after a delay, and the scroll listener loads the visible range when scrolling
 * stops. The loadImage flag, cleared in onDestroy, halts further thumbnail work.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.LocalMediaFolder;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.interfaces.OnScanFileListener;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.adapter.AlbumFolderAdapter;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册文件夹列表
 * 
 * 
 */
public class AlbumFolderActivity extends BaseActivity implements OnScanFileListener, AdapterView.OnItemClickListener {

	
	/**
	 * 相册文件夹
	 */
	private List<LocalMediaFolder> albumFolders = new ArrayList<LocalMediaFolder>();
	/**
	 * 相册文件夹适配器
	 */
	private AlbumFolderAdapter albumFolderAdapter;
	private LinearLayout rootLayout;
	private ListView listView;
	
	/**
	 * Visible row range kept by onScroll, end exclusive, read when scrolling goes idle.
	 */
	private int startPosition, endPosition;
	private ImageCacheUtil imageCacheUtil;
	/**
	 * 加载图片开关
	 */
	private boolean loadImage = true;
	/**
	 * 首屏显示个数
	 */
	private int INIT_END_INDEX = 10;
	/**
	 * 执行定时器
	 */
	private Handler handler = new Handler();
	
	private RelativeLayout dataLayout;
	/**
	 * xCloud相册路径
	 */
	private String xCloudPath = FileUtil.getSDCardPath() + "/xCloud/photo";
	/**
	 * 系统相机路径
	 */
	private String systemCameraPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.album_folder_layout);
		super.onCreate(savedInstanceState);
		initView();
		imageCacheUtil = ImageCacheUtil.getInstance();
		systemCameraPath = SystemUtil.getSystemRealCameraPath(this);
		ScanUtil.getInstance().registerOnScanFileListener(this);
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		topTitleTxv.setText(R.string.album_title);
		
		rootLayout = (LinearLayout)findViewById(R.id.rootLayout);
		dataLayout = (RelativeLayout) findViewById(R.id.dataLayout);
		
		listView = (ListView)findViewById(R.id.albumsListView);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(onScrollListener);
		
	}
	
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 用户操作屏幕是的事件触发，通常要做的延时加载逻辑放这里
			// scrollState是滚动状态
			// 有三种状态（常量）：
			// SCROLL_STATE_FLING 手指做了抛的动作（手指离开屏幕前，用力滑了一下） 
			// SCROLL_STATE_IDLE 停止滚动 
			// SCROLL_STATE_TOUCH_SCROLL 手指在持续接触屏幕的状态
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// Loading only on idle means no thumbnails are requested during touch scrolling or
				// a fling.
				loadImage(startPosition, endPosition);
			}
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			startPosition = firstVisibleItem;
			endPosition = firstVisibleItem + visibleItemCount;
			// Example: firstVisibleItem 5 and visibleItemCount 8 give 13, which with 10 items is
			// clamped to 10.
			if (endPosition >= totalItemCount) {
				endPosition = totalItemCount;
			}

		}
	};
	
	/**
	 * 加载图片
	 * 
	 * @param startIndex
	 * @param endIndex
	 */
	protected void loadImage(int startIndex, int endIndex) {
		// Stops at the range end, the list end or once loadImage is cleared; startIndex is
		// advanced before the skip check so continue still moves on.
		while (loadImage && startIndex < endIndex && startIndex < albumFolders.size()) {
			final LocalMediaFolder localMediaFolder = albumFolders.get(startIndex);
			startIndex++;
			// Folders that already hold a bitmap or have no file are skipped, so each thumbnail is
			// loaded once.
			if (localMediaFolder.getBitmap() != null || localMediaFolder.getFile() == null) {
				continue;
			}
            final String path = localMediaFolder.getFile().getAbsolutePath();
			// The thumbnail may arrive through the callback or as the return value; both paths
			// check loadImage, store the bitmap on the folder and update the row whose image view
			// is tagged with the folder's absolute path.
			final Bitmap bitmap = imageCacheUtil.loadBitmap(localMediaFolder.getThumbnailPath(), new ImageCacheUtil.ImageCallback() {
				
				@Override
				public void imageLoaded(Bitmap bitmap) {
					if (bitmap != null && loadImage) {
						localMediaFolder.setBitmap(bitmap);
						ImageView imageView = (ImageView) listView.findViewWithTag(path);
						if (imageView != null) {
							imageView.setImageBitmap(bitmap);
						}
					}
				}
			});
			
			// The return value is applied on the UI thread because this method also runs on the
			// background thread started by initStartImages; a recycled bitmap is not shown.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (bitmap != null && !bitmap.isRecycled() && loadImage) {
						localMediaFolder.setBitmap(bitmap);
						ImageView imageView = (ImageView) listView.findViewWithTag(path);
						if (imageView != null) {
							imageView.setImageBitmap(bitmap);
						}
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		ScanUtil.getInstance().unregisterOnScanFileListener(this);
		// Clearing loadImage stops running loops and makes pending callbacks ignore their bitmaps.
		if(loadImage)loadImage = false;
		if(albumFolders != null)albumFolders.clear();
		super.onDestroy();
	}

	@Override
	public void onScanFileFinished(boolean iSfinish, FileType fileType) {
		
		// Acts when the whole scan has finished or an image scan reports; other file types before
		// the end are ignored.
		if (iSfinish || (fileType!= null && fileType == FileType.IMAGE)) {
			final List<LocalMediaFolder> localFileList = ScanUtil.getInstance().getAlbumsFolderList();
			if(localFileList != null && !localFileList.isEmpty()){
				
				// handler was created with the activity on the main thread, so the list is
				// reordered and the adapter touched on the UI thread.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						List<LocalMediaFolder> data = new ArrayList<LocalMediaFolder>();
						for (LocalMediaFolder folder : localFileList) {
							String path = folder.getFile().getAbsolutePath();
							// The camera folder always goes to index 0, ahead of everything found
							// before it.
							if (systemCameraPath.equals(path)) { 
								//系统相机路径 > 系统相片路径
								folder.setFolderName(getString(R.string.album_title));
								data.add(0, folder);
							} else if (xCloudPath.equals(path)) {//Xcloud相册
								folder.setFolderName(getString(R.string.xcloud_album));
								// Example: data [A, B] becomes [A, xCloud, B]; with [A] the folder
								// is appended to give [A, xCloud]. A camera folder found later is
								// put at 0 and pushes the xCloud folder to third place.
								if (data.size() < 2) {
									data.add(folder);
								} else {
									data.add(1, folder);
								}
								
							} else {
								data.add(folder);
							}
						}
						
						// The adapter is created once, wrapping albumFolders, on the first
						// non-empty result; later results go through setDataAndUpdateUI.
						if(albumFolderAdapter == null){
							albumFolderAdapter = new AlbumFolderAdapter(AlbumFolderActivity.this, albumFolders, listView);
							listView.setAdapter(albumFolderAdapter);
						}
						albumFolderAdapter.setDataAndUpdateUI(data);
						dataLayout.setVisibility(View.VISIBLE);
						initStartImages();
					}
				});
				
			}else{
				// An empty or missing scan result hides the list and shows the local_list_bg
				// background.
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
	protected void onResume() {
		super.onResume();
		initData();
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		// A running scan, or restoreData returning true, which also starts LocalInspectService for
		// all types, means folders will arrive through onScanFileFinished, so only a toast is
		// shown here.
		boolean isScanFile = LocalInspectService.isScanning();
		if (ScanUtil.getInstance().restoreData()) {
			isScanFile = true;
			Intent intent = new Intent(getApplicationContext(), LocalInspectService.class);
			intent.putExtra(LocalInspectService.SCAN_FILE_TYPE_PARAM, "all");
			startService(intent); // 启动服务
		}
		if(isScanFile){
			
			ToastExp.makeText(this, R.string.scanning_file_tip, Toast.LENGTH_SHORT).show();
			
		}else{ 
			// Otherwise the list is read and reordered on a low-priority thread with the same
			// camera-first, xCloud-second rule as onScanFileFinished.
			Thread thread = new Thread(){
				public void run() {
					final List<LocalMediaFolder> localFileList = ScanUtil.getInstance().getAlbumsFolderList();
					final List<LocalMediaFolder> data = new ArrayList<LocalMediaFolder>();
					if(localFileList != null && !localFileList.isEmpty()){
						try {
							for (LocalMediaFolder folder : localFileList) {
								String path = folder.getFile().getAbsolutePath();
								if (systemCameraPath.equals(path)) { // 系统相机路径
									//系统相机路径 > 系统相片路径
									folder.setFolderName(getString(R.string.album_title));
									data.add(0, folder);
								} else if (xCloudPath.equals(path)) {//Xcloud相册
									folder.setFolderName(getString(R.string.xcloud_album));
									if (data.size() < 2) {
										data.add(folder);
									} else {
										data.add(1, folder);
									}
									
								} else {
									data.add(folder);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ToastExp.makeText(AlbumFolderActivity.this, getString(R.string.load_img_error_tip), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							
							
							// data is never null; an empty list hides the list and shows
							// local_no_data_bg, a different background from the scan path.
							if(data != null && !data.isEmpty()){
								
								if(albumFolderAdapter == null){
									albumFolderAdapter = new AlbumFolderAdapter(AlbumFolderActivity.this, albumFolders, listView);
									listView.setAdapter(albumFolderAdapter);
								}
								dataLayout.setVisibility(View.VISIBLE);
								albumFolderAdapter.setDataAndUpdateUI(data);
								
							}else{
								dataLayout.setVisibility(View.GONE);
								rootLayout.setBackgroundResource(R.drawable.local_no_data_bg);
							}
							// Called in both branches; with no adapter yet, initStartImages loads
							// nothing.
							initStartImages();
						}
					});
				}
			};
			
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		} 
	}
	
	/**
	 * Waits 1100 ms on a low-priority thread, then loads thumbnails for the first INIT_END_INDEX
	 * rows or all rows when fewer; 6 folders load indices 0 to 5, 25 folders load 0 to 9. An
	 * interrupt only cuts the wait short.
	 */
	private void initStartImages(){
		Thread thread = new Thread(){
			@Override
			public void run() {
				try {
					// 延迟后加载首屏图片
					sleep(1100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(albumFolderAdapter != null){
					if(albumFolderAdapter.getCount() >= INIT_END_INDEX){
						loadImage(0, INIT_END_INDEX);
					}else{
						loadImage(0, albumFolderAdapter.getCount());
					}
				}
			};
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LocalMediaFolder localMediaFolder = (LocalMediaFolder) albumFolderAdapter.getItem(position);
		if (localMediaFolder != null) {
			File mediaFolderFile = localMediaFolder.getFile();
			// Opens the folder only if its file is set and still exists on disk, passing its
			// absolute path under FOLDER_PATH_PARAM.
			if (mediaFolderFile != null && mediaFolderFile.exists()) { // 文件夹是否存在
				// 跳转到相册界面
				Intent intent = new Intent(this, LocalAlbumsActivity.class);
				intent.putExtra(LocalAlbumsActivity.FOLDER_PATH_PARAM, mediaFolderFile.getAbsolutePath());
				startActivity(intent);
			}
		}
	}
}
