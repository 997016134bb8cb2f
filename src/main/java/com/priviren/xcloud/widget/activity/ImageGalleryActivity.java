/*
 * Shows a list of images in a swiping full-screen gallery, with top and bottom menus that appear
 * on a tap and hide themselves after a delay. The list, the starting index and the page type
 * arrive as intent extras, and the adapter is filled from a background thread. Each time the
 * gallery settles on an item, its full bitmap is loaded: local files are decoded through
 * ImageCacheUtil, and remote files are downloaded by RemoteImageFileLoader with percentage
 * progress and then decoded the same way. Progress views are found by string tags inside the
 * gallery. curRemoteImageFile and curPosition tie loader callbacks to the current download, and
 * gallery scrolling stays off until a remote load finishes. Share and upload act on the item at
 * currentPosition.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.correspondence.ConnectionUtil.CheckStatusCallback;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.Device.ConnectedNetType;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.ImageFile;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.AddTransmissionTaskResult;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ImageCacheUtil.ImageCallback;
import com.priviren.xcloud.util.MathUtils;
import com.priviren.xcloud.util.RemoteImageFileLoader;
import com.priviren.xcloud.util.RemoteImageFileLoader.OnRemoteImageLoadListener;
import com.priviren.xcloud.util.RemoteImageFileLoader.RemoteImageCallBack;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.adapter.MyGalleryAdapter;
import com.priviren.xcloud.widget.expand.CircleProgressBar;
import com.priviren.xcloud.widget.expand.ImageViewTouchBase;
import com.priviren.xcloud.widget.expand.MyGallery;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageGalleryActivity extends BaseXCloudActivity implements
		OnItemClickListener, OnItemSelectedListener, OnClickListener {

	/**
	 * Intent extra keys. FILE_LIST_PARAM must hold a Serializable List of ImageFile, and
	 * CUR_PAGE_PARAM must be non-empty; otherwise onCreate shows an error toast and finishes.
	 */
	public static String FILE_LIST_PARAM = "fileList";
	public static String FILE_POSITION_PARAM = "curPosition";
	/**
	 * startPosition is the offset of this list inside the caller's larger list. onBackPressed adds
	 * it to the selected index, so startPosition 40 with item 3 selected returns 43.
	 */
	public static String FILE_TOTAL_START_POSITION_PARAM = "startPosition";
	public static String FILE_TOTAL_END_POSITION_PARAM = "endPosition";
	public static String CUR_PAGE_PARAM = "curPage";

	/**
	 * Values for CUR_PAGE_PARAM. When it equals REMOTE_FILE_PAGE, initView hides the share and
	 * upload buttons.
	 */
	public static String ALBUM_PAGE = "album";
	public static String REMOTE_FILE_PAGE = "remote";

	/**
	 * Extra key under which onBackPressed returns the selected image's index in the caller's list.
	 */
	public static final String RESULT_IMAGE_INDEX = "resultImageIndex";

	/**
	 * Bounds for the random progress shown when a local image is selected. Local decoding reports
	 * no real progress, so the ring jumps to a value between 30 and 80 and then to 100 when the
	 * bitmap arrives.
	 */
	private static final int min_progress = 30;
	private static final int max_progress = 80;

	/**
	 * Bounds for the random animation-duration argument passed to CircleProgressBar.setProgress.
	 */
	private static final int min_anim_duration = 10;
	private static final int max_anim_duration = 100;

	private MyGallery myGallery;

	private RelativeLayout bottomLayout;

	private RelativeLayout topLayOut;

	private ImageButton uploadBtn;
	private Button shareBtn;

	private TextView topTextView;
	private ImageView loadImageBgView;
	private MyGalleryAdapter myGalleryAdapter;

	/**
	 * True while the menus are shown. onItemClick uses it to choose between showing and hiding.
	 */
	private boolean isClick = false;

	/**
	 * Runs menuOutrun delayMillis (5000 ms) after menuIn, so the menus hide on their own.
	 */
	Handler handler = new Handler();
	/**
	 * Time of the last gallery tap. A tap that comes within 600 ms of the previous one does not
	 * toggle the menus.
	 */
	private long clickTime = 0;
	private long delayMillis = 5000;

	/**
	 * Index first selected, read from the intent. It is reset to 0 when it lies outside the list.
	 */
	private int imgPosition;

	/**
	 * Set in onItemSelected. Share and upload read the adapter item at this index.
	 */
	private int currentPosition = 0;

	/**
	 * Last position whose load started. After a missing file is removed from the adapter, the
	 * gallery reselects this position.
	 */
	private int perPosition = 0;

	private String curPage = null;

	private int startPosition;
	private int endPosition;

	private List<DownloadFile> downloadFileList = new ArrayList<DownloadFile>();
	/**
	 * Set once a remote download completes. onDestroy clears the adapter and drops the gallery
	 * only when this is true.
	 */
	private boolean isLoadRemoteDownload = false;

	/**
	 * Size of the gallery image view, measured once from the first remote image's view and passed
	 * to the remote loader. It stays 0 if that view is not found.
	 */
	private int imageViewW = 0;
	private int imageViewH = 0;

	/**
	 * The remote file and position of the load in progress. Loader callbacks compare their URL
	 * with this file's remote path, so events from an older download are ignored.
	 */
	private ImageFile curRemoteImageFile = null;

	private int curPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.image_gallery_layout);
		super.onCreate(savedInstanceState);

		List<ImageFile> fileList = (List<ImageFile>) getIntent()
				.getSerializableExtra(FILE_LIST_PARAM);
		curPage = getIntent().getStringExtra(CUR_PAGE_PARAM);
		imgPosition = getIntent().getIntExtra(FILE_POSITION_PARAM, 0);
		startPosition = getIntent().getIntExtra(
				FILE_TOTAL_START_POSITION_PARAM, 0);
		endPosition = getIntent().getIntExtra(FILE_TOTAL_END_POSITION_PARAM, 0);

		// The list and page type are checked before any view setup, so a bad launch ends here with
		// only a toast.
		if (fileList == null || fileList.isEmpty()
				|| TextUtils.isEmpty(curPage)) {
			XToast.showToast(R.string.open_img_error, Toast.LENGTH_SHORT);
			finish();
			return;
		}

		// Example: with 5 files, a position of 7 or -1 becomes 0.
		if (imgPosition < 0 || imgPosition > fileList.size() - 1) {
			imgPosition = 0;
		}

		initView();
		initData(fileList);
	}

	/**
	 * The background thread only posts to the UI thread, where the adapter is filled, the start
	 * item is selected and the menus are shown, which also schedules their auto-hide.
	 */
	private void initData(final List<ImageFile> fileList) {
		new Thread() {
			@Override
			public void run() {

				if (fileList == null || fileList.isEmpty()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							XToast.showToast(
									R.string.open_img_error, Toast.LENGTH_SHORT);
							finish();
						}
					});
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (myGalleryAdapter != null) {
							myGalleryAdapter.setDataAndUpdateUI(fileList);
							myGallery.setSelection(imgPosition);
						}
						menuIn();
					}
				});
			}
		}.start();
	}

	private void initView() {
		topLayOut = (RelativeLayout) findViewById(R.id.topLayOut);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);

		shareBtn = (Button) findViewById(R.id.shareBtn);
		uploadBtn = (ImageButton) findViewById(R.id.uploadBtn);

		topTextView = (TextView) findViewById(R.id.topTitleTxv);

		loadImageBgView = (ImageView) findViewById(R.id.loadImageBgView);
		myGallery = (MyGallery) findViewById(R.id.myGallery);
		myGallery.setFadingEdgeLength(0);
		myGallery.setOnItemClickListener(this);
		myGallery.setOnItemSelectedListener(this);
		// Because callbacks are off during a fling, onItemSelected, and with it every image load,
		// fires only once the gallery settles on an item.
		myGallery.setCallbackDuringFling(false);
		// The adapter receives loadImageBgView, the placeholder that onItemSelected shows and the
		// load paths hide once a bitmap is displayed.
		myGalleryAdapter = new MyGalleryAdapter(this, loadImageBgView);
		myGallery.setAdapter(myGalleryAdapter);

		if (REMOTE_FILE_PAGE.equals(curPage)) {
			this.shareBtn.setVisibility(View.GONE);
			this.uploadBtn.setVisibility(View.GONE);
		}

		topTextView.setOnClickListener(this);
		shareBtn.setOnClickListener(this);
		uploadBtn.setOnClickListener(this);
		
		// Upload is enabled only while connected. onDeviceConnected and onDeviceDisconnect keep
		// the button current afterwards.
		refreshUploadBtnUI(global.isConnected());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {

		long time = System.currentTimeMillis();

		// clickTime is updated even for ignored taps. With taps at 0, 400 and 900 ms, both later
		// taps fall within 600 ms of the one before and are ignored.
		if (time - clickTime > 600) {
			if (!isClick) {
				menuIn();
			} else {
				// Removes the pending auto-hide before hiding by hand.
				handler.removeCallbacks(menuOutrun);
				menuOut();
			}
		}

		clickTime = time;
	}

	/**
	 * The top bar is set to GONE only at the end of its animation, so it stays visible while it
	 * slides out. The bottom bar is set to GONE at once, with its animation attached.
	 */
	private void menuOut() {

		if (topLayOut != null) {
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.top_menu_anim_out);
			animation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					topLayOut.setVisibility(View.GONE);
				}
			});
			topLayOut.startAnimation(animation);
		}

		if (bottomLayout != null) {
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.menu_anim_out);
			bottomLayout.setAnimation(animation);
			bottomLayout.setVisibility(View.GONE);

		}

		isClick = false;
	}

	/**
	 * Both bars become visible before their in-animations are attached. The auto-hide is posted
	 * delayMillis after each call.
	 */
	private void menuIn() {

		if (topLayOut != null) {
			topLayOut.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.top_menu_anim_in);
			topLayOut.setAnimation(animation);
		}

		if (bottomLayout != null) {
			bottomLayout.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.menu_anim_in);
			bottomLayout.setAnimation(animation);
		}

		isClick = true;

		handler.postDelayed(menuOutrun, delayMillis);

	}

	Runnable menuOutrun = new Runnable() {
		public void run() {
			menuOut();

		}
	};

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.shareBtn:
			ImageFile imageFile = (ImageFile) myGalleryAdapter.getItem(currentPosition);
			
			// A remote item that has no local copy yet has no local path, so sharing it shows a
			// toast instead.
			if (imageFile == null || TextUtils.isEmpty(imageFile.getLocalFileAbsolutePath())) {
				this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						XToast.showToast(R.string.share_file_is_null, Toast.LENGTH_SHORT);
					}
				});
			
				break;
			}
			
			String path = imageFile.getLocalFileAbsolutePath();
			Intent intent = new Intent(ImageGalleryActivity.this,
					ShareActivity.class);
			intent.putExtra("filePath", path);

			startActivity(intent);
			break;
		case R.id.uploadBtn:
			// The call returns true when the connection is usable now. Otherwise the callback runs
			// the upload later, if a reconnect succeeds.
			boolean isAvaliable = ConnectionUtil.checkStatus(this, false,
					false, null, new CheckStatusCallback() {
						@Override
						public void callback(boolean isReconnect) {
							if (isReconnect) {
								uploadLocalFile();
							}
						}
					}, true, true);
			if(isAvaliable){
				uploadLocalFile();
			}
			break;
		case R.id.topTitleTxv:
			onBackPressed();
			finish();
			break;
		}

	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		// Reports the gallery index shifted by startPosition, so the caller can select the same
		// image in its full list.
		i.putExtra(RESULT_IMAGE_INDEX, startPosition + myGallery.getSelectedItemPosition());
		
		setResult(RESULT_OK, i);
		
		finish();
	}

	private void uploadLocalFile(){
		new Thread(){
			@Override
			public void run() {
				// Runs on a worker thread and reads currentPosition when it runs, not when the
				// button was pressed.
				ImageFile ib = (ImageFile) myGalleryAdapter
						.getItem(currentPosition);

				if (ib == null || TextUtils.isEmpty(ib.getLocalFileAbsolutePath())) {
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							XToast.showToast(R.string.upload_file_is_null, Toast.LENGTH_SHORT);
						}
					});
					
					return;
				}
				String path = ib.getLocalFileAbsolutePath();

				UploadFile file = new UploadFile(path);
				
				// Over an INTERNET connection the pay status check must pass before anything is
				// queued. Other connection types skip it.
				if(global.isConnected() && global.getCurConnectedDevice().getConnectedNetType() == ConnectedNetType.INTERNET){
					if(!ConnectionUtil.checkPayStatus(global.getCurActivity(), true, null)){
						return;
					}
				}
					
				AddTransmissionTaskResult result = UploadQueueManager.addToUploadQueue(file,ImageGalleryActivity.this, false, false, false);

				// A task that already exists gets the same "added" toast as a new one. Other
				// results show nothing.
				if (result.SUCCESS.equals(result) || result.FAILED_TASK_EXISTS.equals(result)) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							XToast.showToast(R.string.image_all_add_to_uploadlist_tip, Toast.LENGTH_SHORT);
						}
					});
				}
			} 
		}.start();
		
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(myGalleryAdapter != null && isLoadRemoteDownload){
			myGalleryAdapter.clear();
			
			myGallery = null;
		}
		// Stops any remote download still in flight, so its callbacks do not keep updating this
		// activity.
		RemoteImageFileLoader.getInstance().stopDownloadTask();
		System.gc();
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, View view, final int position,
			long id) {
		
		currentPosition = position;
		final ImageFile imageFile = (ImageFile) myGalleryAdapter.getItem(position);
	
		if(imageFile != null){
			// The placeholder stays visible until a load path shows the bitmap and hides it again.
			loadImageBgView.setVisibility(View.VISIBLE);
			//加载远程文件
			if(imageFile.isRemote()){
				// A remote image whose bitmap is already decoded and not recycled is shown without
				// a reload. This returns before perPosition is updated.
				if(imageFile.getRealBitmap() != null && !imageFile.getRealBitmap().isRecycled()){
					loadImageBgView.setVisibility(View.INVISIBLE);
					return;
				} else {
					if(myGallery != null){						
						// Scrolling stays off while a remote image loads. It is turned back on
						// through the CallBack passed to refreshRemoteBitmapOnUI or
						// loadImageFileBitmap, or at once when no load can start.
						myGallery.setScrollable(false);
					}
					// If the connection comes back later, scrolling is switched off again and the
					// load starts from the callback.
					boolean isAvaliable = ConnectionUtil.checkStatus(this, false,
							false, null, new CheckStatusCallback() {
								@Override
								public void callback(boolean isReconnect) {
									if (isReconnect) {
										if(myGallery != null){
											myGallery.setScrollable(false);
										}
										loadRemoteImageFile(imageFile, position);
									}
								}
							}, true, true);
					if(isAvaliable){
						loadRemoteImageFile(imageFile, position);
					} else if(myGallery != null){
						// No load can start, so scrolling is turned back on at once and the user
						// can swipe away.
						myGallery.setScrollable(true);
					}
				}
			//加载本地文件
			} else {
				if(imageFile != null && !TextUtils.isEmpty(imageFile.getLocalFileAbsolutePath())){
					// Progress views are tagged with the path followed by the position, for
					// example "/sdcard/a.jpg" at position 2 gives "/sdcard/a.jpg2"; the percent
					// text adds "text".
					CircleProgressBar myCircleProgressBar = findCircleProgressBar(imageFile.getLocalFileAbsolutePath() + position);
					if(myCircleProgressBar != null){
						int progress = MathUtils.random(min_progress, max_progress);
						myCircleProgressBar.setProgress(progress , true, MathUtils.random(min_anim_duration, max_anim_duration));
					}
					loadImageFileBitmap(imageFile, position, null);
				} else {
					return;
				}
			}
			
			perPosition = position;
		}
	}
	
	/**
	 * Synchronized, and a repeated request for the same file and position returns early. This
	 * avoids starting a second download while that pair is current; resetRemoteTag clears the
	 * pair.
	 */
	private synchronized void loadRemoteImageFile(ImageFile imageFile, int position){
		if(curRemoteImageFile == imageFile && curPosition == position){
			return;
		}
		curRemoteImageFile = imageFile;
		curPosition = position;
		
		refreshRemoteFileProgressOnUI(curRemoteImageFile, curPosition, 0);
		
		if(imageViewW == 0 || imageViewH == 0){
			// The image view is tagged with the bare remote path, without the position.
			ImageViewTouchBase myImageView = (ImageViewTouchBase) myGallery.findViewWithTag(imageFile.getFileRemotePath());
			if(myImageView != null){
				imageViewW = myImageView.getWidth();
				imageViewH = myImageView.getHeight();
			}
		}
		
		RemoteImageFileLoader.getInstance().loadRemoteImageFile(curRemoteImageFile, imageViewW, imageViewH,
				new RemoteImageCallBack() {
					
					@Override
					public void imageThumbnailsLoaded(Bitmap imageBitmap) {
						refreshRemoteBitmapOnUI(curRemoteImageFile, curPosition, imageBitmap, new CallBack() {
							
							@Override
							public void call() {
								if(myGallery != null){
									resetRemoteTag();
									myGallery.setScrollable(true);
								}
							}
						});
					}
					
					@Override
					public void downloadImageLoaded(String loadUrl,
							final String localFilePath) {
						// A finished download is used only if it belongs to the current file. Its
						// local path is stored on the ImageFile before loadImageFileBitmap runs,
						// because that method returns at once when the local path is empty.
						if(curRemoteImageFile != null && curRemoteImageFile.getFileRemotePath().equals(loadUrl)){
							isLoadRemoteDownload = true;
							ImageGalleryActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									imageFile.setLocalFileAbsolutePath(localFilePath);
									CircleProgressBar circleProgressBar = findCircleProgressBar(imageFile.getFileRemotePath()+position);
									if(circleProgressBar != null){
										circleProgressBar.setProgress(100, true, MathUtils.random(min_anim_duration, max_anim_duration));
									}
									TextView progressText = findPercentTextView(imageFile.getFileRemotePath()+position+"text");
									if(progressText != null){
										progressText.setVisibility(View.VISIBLE);
										progressText.setText(100+"%");
									}
									// loadImageFileBitmap picks the remote path for its tags
									// because the item is remote, so it finds the same views
									// updated above.
									loadImageFileBitmap(imageFile, position, new CallBack() {
										
										@Override
										public void call() {
											if(myGallery != null){											
												myGallery.setScrollable(true);
											}
										}
									});
								}
							});
						}
					}
				}, new OnRemoteImageLoadListener() {
					
					@Override
					public void onLoadStop(String loadUrl, File localSaveFile,
							long downloadedSize) {
					}
					
					@Override
					public void onLoadStart(String loadUrl, File localSaveFile,
							long fileSize) {
						if(curRemoteImageFile != null && curRemoteImageFile.getFileRemotePath().equals(loadUrl)){
							refreshRemoteFileProgressOnUI(curRemoteImageFile, curPosition, 0);
						}
					}
					
					@Override
					public void onLoadingFile(String loadUrl, long fileSize,
							long downloadedSize) {
						
						if(curRemoteImageFile != null && curRemoteImageFile.getFileRemotePath().equals(loadUrl)){
							// Example: 3,000,000 of 4,000,000 bytes gives 75. When fileSize is 0,
							// the float division gives Infinity, which casts to Integer.MAX_VALUE
							// and is clamped to 100; 0 of 0 gives NaN, which casts to 0.
							int progress = (int)(((float)downloadedSize / (float)fileSize) * 100);
							if(progress > 100){
								progress = 100;
							}
							refreshRemoteFileProgressOnUI(curRemoteImageFile, curPosition, progress);
						}
					}
					
					@Override
					public void onLoadFinish(String loadUrl, File localPath) {
						
						if(curRemoteImageFile != null && curRemoteImageFile.getFileRemotePath().equals(loadUrl)){
							refreshRemoteFileProgressOnUI(curRemoteImageFile, curPosition, 100);
						}
					}
					
					@Override
					public void onLoadError(String loadUrl) {
					}
				});
	}
	
	/**
	 * -1 matches no gallery position, so the next request for the same file passes the duplicate
	 * guard.
	 */
	private void resetRemoteTag(){
		this.curRemoteImageFile = null;
		this.curPosition = -1;
	}
	
	/**
	 * Runs on the UI thread. Tags use the remote path for remote items and the local path
	 * otherwise, matching the tags of the views. A null bitmap still calls callBack, so scrolling
	 * resumes after a failed load.
	 */
	private void refreshRemoteBitmapOnUI(final ImageFile imageFile, final int position, final Bitmap bitmap, final CallBack callBack){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String path;
				if(imageFile.isRemote()){
					path = imageFile.getFileRemotePath();
				} else {
					path = imageFile.getLocalFileAbsolutePath();
				}
				CircleProgressBar myCircleProgressBar = findCircleProgressBar(path+position);
				TextView progressText = findPercentTextView(path+position+"text");
				if(bitmap != null && myCircleProgressBar != null){						
					myCircleProgressBar.setProgress(100, false);
				}
				if(progressText != null){
					progressText.setVisibility(View.GONE);
				}
				ImageViewTouchBase itib = (ImageViewTouchBase) myGallery.findViewWithTag(path);
				if(itib != null){
					itib.setVisibility(View.VISIBLE);
				}
				if(bitmap == null){
					XToast.showToast(R.string.image_gallery_no_pic_tip, Toast.LENGTH_SHORT);
					if(myCircleProgressBar != null){
						myCircleProgressBar.setVisibility(View.GONE);
					}
					if(callBack != null){
						callBack.call();
					}
				} else {
					imageFile.setRealBitmap(bitmap);
					if(myCircleProgressBar != null){
						myCircleProgressBar.setVisibility(View.GONE);
					}
					if(itib != null){
						itib.setImageBitmapResetBase(bitmap, true);
					}
					loadImageBgView.setVisibility(View.INVISIBLE);
					if(callBack != null){
						callBack.call();
					}
				}
			}
		});
	}
	
	/**
	 * Posted to the UI thread because loader progress callbacks can arrive on other threads. Tags
	 * always use the remote path, since only remote loads report progress.
	 */
	private synchronized void refreshRemoteFileProgressOnUI(final ImageFile imageFile, final int position, final int progress){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				TextView progressText = findPercentTextView(imageFile.getFileRemotePath()+position+"text");
				if(progressText != null){
					progressText.setVisibility(View.VISIBLE);
					progressText.setText(progress+"%");
				}
				CircleProgressBar circleProgressBar = findCircleProgressBar(imageFile.getFileRemotePath()+position);
				if(circleProgressBar != null){
					circleProgressBar.setProgress(progress);
				}
			}
		});
	}

	/**
	 * Checks run in this order: no local path returns without calling callBack; a missing, hidden
	 * or directory file is deleted and removed from the adapter; an empty file hides the progress
	 * views; a decoded bitmap is reused. Only then is the file decoded. Every exit after the first
	 * check calls callBack.
	 */
	private synchronized void loadImageFileBitmap(final ImageFile imageFile, final int position, final CallBack callBack) {
		if(imageFile == null || TextUtils.isEmpty(imageFile.getLocalFileAbsolutePath())){
			return;
		}
		
		File file = new File(imageFile.getLocalFileAbsolutePath());
		final String path;
		if(imageFile.isRemote()){
			path = imageFile.getFileRemotePath();
		} else {
			path = imageFile.getLocalFileAbsolutePath();
		}
		if (file == null || !file.exists() || file.isHidden() || file.isDirectory()) {
			XToast.showToast(R.string.image_not_exist_tip, Toast.LENGTH_SHORT);
			if(file != null){				
				SystemUtil.deleteFileURI(file.getAbsolutePath());	
				myGalleryAdapter.remove(position);
				// The removed entry shifts the adapter, so the gallery returns to the previously
				// loaded position.
				myGallery.setSelection(perPosition);
			}
			if(callBack != null){
				callBack.call();
			}
			return;
		}

		if (file.length() == 0) {
			XToast.showToast(R.string.file_size_is_zero_tip,Toast.LENGTH_SHORT);
			CircleProgressBar myCircleProgressBar = findCircleProgressBar(path+position);
			TextView progressText = (TextView) myGallery.findViewWithTag(path+position+"text");
			if(myCircleProgressBar != null){
				myCircleProgressBar.setVisibility(View.GONE);
			}
			if(progressText != null){
				progressText.setVisibility(View.GONE);
			}
			if(callBack != null){
				callBack.call();
			}
			return;
		}
		
		if(imageFile.getRealBitmap() != null && !imageFile.getRealBitmap().isRecycled()){
			loadImageBgView.setVisibility(View.INVISIBLE);
			if(callBack != null){
				callBack.call();
			}
			return;
		}
		
		final String pathTag = path;
		LocalFile lf = LocalFile.getLocalFile(file);
		
		ImageCacheUtil.getInstance().loadRealBitmap(lf, new ImageCallback() {
			
			@Override
			public void imageLoaded(Bitmap imageBitmap) {
				// myGallery is set to null in onDestroy after a remote download, so a late decode
				// result is dropped.
				if(myGallery == null){
					return;
				}
				CircleProgressBar myCircleProgressBar = findCircleProgressBar(pathTag+position);
				TextView progressText = (TextView) myGallery.findViewWithTag(pathTag+position+"text");
				if(myCircleProgressBar != null){
					myCircleProgressBar.setProgress(100 , false);
					myCircleProgressBar.setVisibility(View.GONE);
				}
				if(progressText != null){
					progressText.setVisibility(View.GONE);
				}
				ImageViewTouchBase itib = (ImageViewTouchBase) myGallery.findViewWithTag(pathTag);
				if(itib != null){
					itib.setVisibility(View.VISIBLE);
				}
				// A null bitmap shows a toast but leaves the placeholder visible. callBack still
				// runs so scrolling is restored.
				if(imageBitmap == null){
					XToast.showToast(R.string.image_gallery_no_pic_tip, Toast.LENGTH_SHORT);
					if(callBack != null){
						callBack.call();
					}
				} else {
					imageFile.setRealBitmap(imageBitmap);
					if(itib != null){
						itib.setImageBitmapResetBase(imageBitmap, true);
					}
					loadImageBgView.setVisibility(View.INVISIBLE);
					if(callBack != null){
						callBack.call();
					}
				}
			}
		});
	}
	
	/**
	 * Searches only views the gallery currently holds. Items without created views return null,
	 * and the callers check for that.
	 */
	private CircleProgressBar findCircleProgressBar(String tag){
		return (CircleProgressBar) myGallery.findViewWithTag(tag);
	}
	
	private TextView findPercentTextView(String tag){
		return (TextView) myGallery.findViewWithTag(tag);
	}

	/**
	 * The enabled state follows the connection flag directly.
	 */
	private void refreshUploadBtnUI(boolean isConnect){
		if(isConnect){
			uploadBtn.setEnabled(true);
		} else {
			uploadBtn.setEnabled(false);
		}
	}
	
	/**
	 * Connection events update the button through runOnUiThread, since views must be changed on
	 * the UI thread.
	 */
	@Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
		super.onDeviceConnected(curConnectedDevice, isReconnect);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				refreshUploadBtnUI(true);
			}
		});
	}
	@Override
	public void onDeviceDisconnect() {
		super.onDeviceDisconnect();
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				refreshUploadBtnUI(false);
			}
		});
	}
}
