/*
 * Shows the images of one local folder in a grid and lets the user check some of them, then upload
 * or delete the checked files. The folder path comes from the launching intent. initData scans the
 * folder on a worker thread and fills localPhotoList. Back on the main thread, through handler, it
 * binds an AlbumsAdapter over that same list. Thumbnails are decoded only for the visible range,
 * which the scroll listener records and passes to loadImage when scrolling stops; the first scroll
 * after binding loads the first INIT_END_INDEX items. Upload and delete each run on their own
 * thread and report back to the main thread.
 */
package com.priviren.xcloud.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.adapter.AlbumsAdapter;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.manager.UploadQueueManager;
import com.priviren.xcloud.service.LocalInspectService;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ScanUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlbumsActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	/**
	 * Intent extra key under which the caller passes the folder path; an empty or missing value
	 * makes onCreate finish the activity.
	 */
	public static String FOLDER_PATH_PARAM = "parentFilePath";
	protected ImageView maskImageView;
	private RelativeLayout noDataLayout, dataLayout, bottomLayout;
	private GridView gridView;
	//List<LocalFile> adapter data
	private List<LocalFile> localPhotoList = new ArrayList<LocalFile>();
	private AlbumsAdapter albumsAdapter;
	private Button  uploadBtn, allChooseBtn, deleteBtn;
	private Global global;
	private Handler handler = new Handler();
	private ImageCacheUtil imageCacheUtil;
	//thread object for upload data
	private UploadLocalFileThread uploadLocalFileThread;
	//static init end index
	private int INIT_END_INDEX = 24;
	//init data success
	private boolean initSuccess = false;
	/**
	 * Cleared on back press and in onDestroy; the loadImage loop and its callbacks check it, so no
	 * further thumbnails are requested or drawn once the screen is leaving.
	 */
	private boolean loadImage = true;
	//page scroll position
	private int startPosition, endPosition;
	//file parent path
	private String parentFilePath;
	/**
	 * Tracks the visible window of the grid so that images are decoded only for cells on screen.
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loading waits for the idle state, so a fling does not queue decodes for rows that
			// are already gone.
			if(scrollState == SCROLL_STATE_IDLE){
				loadImage(startPosition, endPosition);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			startPosition = firstVisibleItem;
			// endPosition is exclusive and never above the item count, matching the start < end
			// loop in loadImage.
			endPosition = firstVisibleItem + visibleItemCount;
			if(endPosition >= totalItemCount){
				endPosition = totalItemCount;
			}
			
			// Consumed once: the flag is reset right away, so only the first scroll callback after
			// binding starts the initial load.
			if(initSuccess){
				initStartImages();
				initSuccess = false;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView comes before super.onCreate because BaseActivity.onCreate looks up the
		// top bar views by id, which needs the layout in place.
		setContentView(R.layout.albums_layout);
		super.onCreate(savedInstanceState);
		parentFilePath = getIntent().getStringExtra(FOLDER_PATH_PARAM);
		if(TextUtils.isEmpty(parentFilePath)){
			this.finish();
		}
		resources = getResources();
		global = Global.getInstance();
		imageCacheUtil = ImageCacheUtil.getInstance();
		initView();
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * init data page
	 */
	private void initData(){
		// The folder scan touches the file system, so it runs off the main thread; all view work
		// is posted back through handler.
		new Thread(){
			@Override
			public void run() {
				//get current album`s image data
				List<LocalFile> localFileList = ScanUtil.getLocalImageListByFolder(parentFilePath);
				final List<LocalFile> photoList = localPhotoList;
				// The shared list is replaced only when the scan found images; a null or empty
				// result leaves it as it was.
				if(photoList != null && localFileList != null && !localFileList.isEmpty()){
					photoList.clear();
					for(LocalFile localFile : localFileList){
						localFile.setUpload(false);
					}
					photoList.addAll(localFileList);
				}
				//judge local scan is finish
				final boolean isScanning = LocalInspectService.isScanning();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(localPhotoList == null) return;
						// While the scan service is still running, an empty list shows a toast
						// instead of the no-data layout, since more files may yet appear.
						if(isScanning){
							if(localPhotoList != null && !localPhotoList.isEmpty()){
								// The adapter is created once and wraps localPhotoList itself, so
								// later removals from that list act on the adapter's data.
								if(albumsAdapter == null){
									albumsAdapter = new AlbumsAdapter(localPhotoList, AlbumsActivity.this, gridView, bottomLayout);
									gridView.setAdapter(albumsAdapter);
									albumsAdapter.setEditModel(true, true);
								}
								// Lets the next onScroll call initStartImages.
								initSuccess = true;
							}else{
								Toast.makeText(AlbumsActivity.this, R.string.scanning_file_tip, Toast.LENGTH_SHORT).show();
							}
						}else{
							if(localPhotoList != null && !localPhotoList.isEmpty()){
								if(albumsAdapter == null){
									albumsAdapter = new AlbumsAdapter(localPhotoList, AlbumsActivity.this, gridView, bottomLayout);
									gridView.setAdapter(albumsAdapter);
									albumsAdapter.setEditModel(true, true);
								}
								initSuccess = true;
							}else{
								dataLayout.setVisibility(View.GONE);
								noDataLayout.setVisibility(View.VISIBLE);
								topRightBtn.setVisibility(View.GONE);
							}
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * start in page init images
	 */
	private void initStartImages(){
		new Thread(){
			@Override
			public void run() {
				if(albumsAdapter != null){
					// Loads at most INIT_END_INDEX items: with 40 photos that is indices 0 to 23,
					// with 10 photos indices 0 to 9.
					if(albumsAdapter.getCount() >= INIT_END_INDEX){
						loadImage(0, INIT_END_INDEX);
					}else{
						loadImage(0, albumsAdapter.getCount());
					}
				}
			};
		}.start();
	}

	/**
	 * init views and listeners
	 */
	private void initView() {
		maskImageView = (ImageView) findViewById(R.id.maskImage);
		if(!global.isShownLocalFileGuide()){
			maskImageView.setVisibility(View.VISIBLE);
			maskImageView.setOnClickListener(this);
		}
		gridView = (GridView) findViewById(R.id.gridView);
		uploadBtn = (Button) findViewById(R.id.uploadBtn);
		allChooseBtn = (Button) findViewById(R.id.allChooseBtn);
		deleteBtn = (Button) findViewById(R.id.deleteBtn);
		topRightBtn.setVisibility(View.VISIBLE);
		topRightBtn.setOnClickListener(this);
		topBarLayout.setBackgroundResource(R.drawable.top_bar_bg);
		noDataLayout = (RelativeLayout) findViewById(R.id.noDataLayout);
		dataLayout = (RelativeLayout) findViewById(R.id.dataLayout);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		uploadBtn.setOnClickListener(this);
		allChooseBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		gridView.setOnItemClickListener(this);
		gridView.setOnScrollListener(onScrollListener);
		goBackBtn.setOnClickListener(this);
		topTitleTxv.setText(R.string.album_title);
	}
	
	/**
	 * load image drawable
	 * @param start
	 * @param end
	 */
	protected void loadImage(int start, int end) {
		// Walks the half-open range [start, end). It runs on the main thread from the scroll
		// listener and on a worker thread from initStartImages, and stops early when loading is
		// switched off or onDestroy has nulled the list or cache.
		while (loadImage && start < end) {
			final List<LocalFile> photoList = localPhotoList;
			final ImageCacheUtil cacheUtil = imageCacheUtil;
			if (photoList == null || cacheUtil == null) break;
			final LocalFile localFile = photoList.get(start++);
			// Entries that already hold a bitmap or have no file are skipped.
			if (localFile.getBitmap() == null && localFile.getFile() != null) {
				final String path = localFile.getFile().getAbsolutePath();
				// A bitmap can arrive two ways: as the return value, handled below, or through
				// imageLoaded in the callback.
				Bitmap bitmap = cacheUtil
						.loadBitmap(path, new ImageCacheUtil.ImageCallback() {
							@Override
							public void imageLoaded(Bitmap bitmap) {
								if (bitmap != null) {
									localFile.setBitmap(bitmap);
									if (loadImage) {
										// Views in the grid are matched by the file path as tag;
										// if no view carries that tag, the bitmap is only stored
										// on the LocalFile.
										ImageView imageView = (ImageView) gridView
												.findViewWithTag(path);
										if (imageView != null) {
											imageView.setImageBitmap(localFile.getBitmap());
										}
									}
								}
							}
						});

				if (bitmap != null) {
					localFile.setBitmap(bitmap);
					// Posted through handler because this loop may run on a worker thread, while
					// views must be touched on the main thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (loadImage) {
								ImageView imageView = (ImageView) gridView
										.findViewWithTag(path);
								if (imageView != null) {
									imageView.setImageBitmap(localFile.getBitmap());
									imageView.postInvalidate();
								}
							}
						}
					});
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        Log.i("xCloud", "AlbumsActivity onDestroy === ");
		// Stops any running loadImage loop and pending posts from drawing into views.
		loadImage = false;
		if(localPhotoList != null){
			for(LocalFile localFile : localPhotoList){
				// Each decoded thumbnail is released, then the list is nulled; the background
				// tasks check for null before using it.
				localFile.recycleBitmap();
			}
            localPhotoList.clear();
            localPhotoList = null;
        }
		if(albumsAdapter != null){
			albumsAdapter.clear();
			albumsAdapter = null;
		}
		imageCacheUtil.clear();
		imageCacheUtil = null;
		uploadLocalFileThread = null;
		System.gc();
	}
	
	@Override
	public void onBackPressed() {
		if (loadImage) {
			loadImage = false;
		}
		// Image loading and the cache's executor are stopped before the activity leaves.
		imageCacheUtil.stopExecutorService();
		super.onBackPressed();
		// After the back press is handled, the checks and the select-all state are reset.
		if (albumsAdapter != null) {
			albumsAdapter.resetCheck(true);
		}
		if (albumsAdapter != null && albumsAdapter.isAllChoose()) {
			albumsAdapter.chooseAllFile(false);
			allChooseBtn.setText(R.string.bottom_all_choose);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.allChooseBtn:
			// Toggles select-all; the button text then names the opposite action.
			if (albumsAdapter.isAllChoose()) {
				albumsAdapter.chooseAllFile(false);
				allChooseBtn.setText(R.string.bottom_all_choose);
			} else {
				albumsAdapter.chooseAllFile(true);
				allChooseBtn.setText(R.string.bottom_no_choose);
			}
			break;

		case R.id.uploadBtn:
			// Nothing happens unless ConnectionUtil reports a usable connection.
			if (ConnectionUtil.checkStatus(this, false)) {
				final List<LocalFile> uploadList = albumsAdapter.getIsCheckLocalFile();
				if (uploadList == null || uploadList.isEmpty()) {
					Toast.makeText(AlbumsActivity.this, R.string.please_choose_file_tip, Toast.LENGTH_SHORT).show();
				} else {
					// The checked list is taken before the checks are reset.
					albumsAdapter.resetCheck(false);
					// The thread takes over uploadList and clears it when the files are queued.
					uploadLocalFileThread = new UploadLocalFileThread(uploadList,this);
					uploadLocalFileThread.start();
				}
			}
			break;

		case R.id.deleteBtn:
			deleteCheckFile();
			break;

		case R.id.maskImage:
			maskImageView.setVisibility(View.GONE);
			// The guide mask is dismissed, and the flag is saved so it is not shown on later
			// visits.
			global.setShownLocalFileGuide(true);
			global.saveGlobalConfigToPref(this);
			break;
			
			case R.id.goBackBtn:
				onBackPressed();
				break;
				
		case R.id.topRightBtn:
			// Before the data has loaded there is no adapter, so the button does nothing.
			if(albumsAdapter == null){
				break;
			}
			// Enters edit mode, or when already in it, resets the checks and clears select-all.
			if(!albumsAdapter.isEditModel()){
				albumsAdapter.setEditModel(true, true);
			}else{
				albumsAdapter.resetCheck(true);
				if (albumsAdapter.isAllChoose()) {
					albumsAdapter.chooseAllFile(false);
					allChooseBtn.setText(R.string.bottom_all_choose);
				}
			}
			break;
			
		default:
			break;
		}
	}

	/**
	 * delete check file after this method
	 */
	private void deleteCheckFile() {
		if (albumsAdapter != null) {
			// The selection is captured now and handed to the confirm dialog, so the delete works
			// on what was checked at the time of the tap.
			final List<LocalFile> checkLocalFileList = albumsAdapter.getIsCheckLocalFile();
			if (checkLocalFileList == null || checkLocalFileList.isEmpty()) {
				Toast.makeText(AlbumsActivity.this, R.string.please_choose_delete_file_tip, Toast.LENGTH_SHORT).show();
			} else {
				AlertDialogExp.Builder builder = new AlertDialogExp.Builder(this);
				builder.setTitle(R.string.delete_file_title);
				builder.setMessage(R.string.delete_file_tip);
				builder.setPositiveButton(R.string.app_ok_btn,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteLocalFileList(checkLocalFileList);
					}
				});
				builder.setNegativeButton(R.string.app_cancel_btn, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				// The dialog is shown only while the activity is not finishing, since a dialog
				// cannot be shown on a finishing activity.
				if (AlbumsActivity.this != null && !AlbumsActivity.this.isFinishing()) {
					builder.create().show();
				}
			}
		}
	}

	/**
	 * Set by the delete thread once any file has been removed from disk.
	 */
	private boolean deleteFile = false;

	/**
	* get AlbumsAdapter albumsAdapter delete file from data and list view update data
	* @param checkLocalFileList
	*/
	private void deleteLocalFileList(final List<LocalFile>checkLocalFileList) {
		if (checkLocalFileList == null || checkLocalFileList.isEmpty()) {
			return;
		}
		
		// The progress dialog covers the whole delete and is dismissed from the worker thread
		// after the loop.
		final ProgressDialog progressDialog = ProgressDialog.show(this, "",
				getString(R.string.global_operating));
		new Thread() {
			public void run() {
				// An entry leaves the grid's list only if its file was deleted from disk; files
				// that fail to delete stay listed.
				for (LocalFile localFile : checkLocalFileList) {
					boolean flag = FileUtil.deleteFileByFile(localFile.getFile());
					if (flag) {
						deleteFile = true;
						final List<LocalFile> photoList = localPhotoList;
						if (photoList != null) {
							synchronized (photoList) {
								photoList.remove(localFile);
							}
						}
					}
				}

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Skipped when onDestroy has already nulled the list or the adapter.
						if (localPhotoList == null || albumsAdapter == null) return;
						// Once the last photo is gone, the no-data layout replaces the grid and
						// the edit button is hidden.
						if (localPhotoList.isEmpty()) {
							dataLayout.setVisibility(View.GONE);
							noDataLayout.setVisibility(View.VISIBLE);
							topRightBtn.setVisibility(View.GONE);
						}
						albumsAdapter.resetCheck(false);
						if (albumsAdapter.isAllChoose()) {
							albumsAdapter.chooseAllFile(false);
							allChooseBtn.setText(R.string.bottom_all_choose);
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * change topRightBtn text
	 * @param resId
	 */
	public void setTopRightBtnText(int resId){
		if(topRightBtn != null){
			topRightBtn.setText(resId);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			final int position, long id) {
		// Outside edit mode a tap opens the gallery with every file of the album and the tapped
		// position; in edit mode it toggles that item's check.
		if (!albumsAdapter.isEditModel()) {
			Intent imgGalleryIntent = new Intent(AlbumsActivity.this, ImageGalleryActivity.class);
			List<File> fileList = new ArrayList<File>();
			for(LocalFile localFile : localPhotoList){
				fileList.add(localFile.getFile());
			}
			imgGalleryIntent.putExtra(ImageGalleryActivity.FILE_LIST_PARAM, (Serializable) fileList);
			imgGalleryIntent.putExtra(ImageGalleryActivity.FILE_POSITION_PARAM, position);
			startActivity(imgGalleryIntent);
		} else {
			albumsAdapter.changeCheckBox(position);
		}
	}

	/**
	 * change uploadBtn text
	 * @param resId
	 * @param setCount
	 * @param count
	 */
	public void setUploadBtnText(int resId, boolean setCount, int count) {
		if (uploadBtn != null) {
			// With setCount, resId is used as a format string filled with count and the button is
			// enabled; otherwise the plain text is shown and the button disabled.
			if (setCount) {
				uploadBtn.setEnabled(true);
				uploadBtn.setText(getString(resId, count));
			} else {
				uploadBtn.setEnabled(false);
				uploadBtn.setText(resId);
			}
		}
	}
	
	/**
	 * change deleteBtn text
	 * @param hasCount
	 */
	public void setDeleteBtnText(boolean hasCount) {
		if (deleteBtn != null) {
			if (hasCount) {
				deleteBtn.setEnabled(true);
			} else {
				deleteBtn.setEnabled(false);
			}
		}
	}

	/**
	 * Upload button for upload thread
	 * 
	 */
	private class UploadLocalFileThread extends Thread {
		//files to upload and the context for the upload queue
		private List<LocalFile> localFileList;
		private Context context;
		/**
		 * Checked only when run starts, so disable has an effect only before the thread begins.
		 */
		private boolean isValidate = true;
		
		private UploadLocalFileThread(List<LocalFile> localFileList,Context context) {
			this.localFileList = localFileList;
			this.context = context;
		}

		public void run() {
			if(!isValidate) return;
			if (localFileList != null && !localFileList.isEmpty()) {
				List<UploadFile> uploadFileList = new ArrayList<UploadFile>();
				for (LocalFile localFile : localFileList) {
					// Entries without a file are left out of the upload queue.
					if (localFile.getFile() != null) {
						String path = localFile.getFile().getAbsolutePath();
						UploadFile uploadFile = new UploadFile(path);
						uploadFileList.add(uploadFile);
					}
				}
				UploadQueueManager.addToUploadQueue(uploadFileList,
						context, true);
				// Clears the list passed in, which is the adapter's checked list taken in onClick.
				localFileList.clear();
				uploadFileList.clear();
				// The select-all state is cleared on the main thread because it changes views.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (albumsAdapter != null && albumsAdapter.isAllChoose()) {
							albumsAdapter.chooseAllFile(false);
							allChooseBtn.setText(R.string.bottom_all_choose);
						}
					}
				});
			}
		}
		
		public void disable(){
			isValidate = false;
		}
	}

}
