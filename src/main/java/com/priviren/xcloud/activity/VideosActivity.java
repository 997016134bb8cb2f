/*
 * Shows the videos found in one local folder as a thumbnail grid, lets the user select some to
 * upload or delete, and opens a video when it is tapped outside edit mode. A background thread
 * scans the folder into videoList and then posts to the UI handler, which builds the adapter and
 * arms the first thumbnail load. The scroll listener records the visible range and loads
 * thumbnails for it when scrolling stops. videoList is shared by the scan, thumbnail, delete and
 * UI code, and the loadImage flag stops thumbnail work once the screen is left.
 */
package com.priviren.xcloud.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.adapter.VideosAdapter;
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
import com.priviren.xcloud.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class VideosActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Intent extra key whose value is the folder that onCreate reads and initData scans.
	 */
	public static String					FOLDER_PATH_PARAM		= "parentFilePath";

	private RelativeLayout					noDataLayout;
	private RelativeLayout					dataLayout;
	private RelativeLayout					bottomLayout;
	private GridView						gridView;
	private Button							uploadBtn;
	private Button							allChooseBtn;
	private Button							deleteBtn;

	/**
	 * Filled by the scan thread, read by loadImage, pruned by the delete thread and set to null in
	 * onDestroy, so readers check for null.
	 */
	private List<LocalFile>					videoList				= new ArrayList<LocalFile>();
	private VideosAdapter					videosAdapter;

	// load image
	private ImageCacheUtil					imageCacheUtil;
	private Handler							handler					= new Handler();
	/**
	 * Size of the first thumbnail batch: with 30 videos positions 0 to 23 load, with 10 videos
	 * positions 0 to 9 load.
	 */
	private int								INIT_END_INDEX			= 24;
	/**
	 * Set once the adapter is installed; the next onScroll consumes it to start the first
	 * thumbnail batch and then clears it.
	 */
	private boolean							initSuccess				= false;
	/**
	 * Loop guard for loadImage and for the view updates it triggers; cleared on leaving the screen
	 * so running loaders stop.
	 */
	private boolean							loadImage				= true;

	/**
	 * Visible range recorded by onScroll, with the end exclusive and clamped to the item count.
	 */
	private int								startPosition;
	private int								endPosition;

	private UploadLocalFileThread			uploadLocalFileThread;

	private String							parentFilePath;
	private Global							global;
	protected ImageView						maskImageView;
	private boolean							isOpen					= false;
	private boolean							deleteFile				= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.local_videos_layout);
		super.onCreate(savedInstanceState);
		this.resources = getResources();
		this.global = Global.getInstance();

		this.parentFilePath = (String) getIntent().getStringExtra(FOLDER_PATH_PARAM);

		// load image
		imageCacheUtil = ImageCacheUtil.getInstance();

		initView();
		// Views are bound before the scan starts, so gridView and the layouts exist when the scan
		// result is posted back.
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initData() {
		new Thread() {
			public void run() {
				// The folder scan runs off the UI thread; only the posted Runnable touches views.
				List<LocalFile> localFileList = ScanUtil
						.getLocalVideoListByFolder(parentFilePath);
				List<LocalFile> list = videoList;
				// The list is replaced only when the scan found files, so an empty scan leaves it
				// as it was.
				if (list != null && localFileList != null && !localFileList.isEmpty()) {
					list.clear();

					for (LocalFile file : localFileList) {
						file.setUpload(false);
					}

					list.addAll(localFileList);
				}

				// The inspect service state is read on the worker thread and then captured for the
				// UI branch.
				final boolean isScanning = LocalInspectService.isScanning();
				handler.post(new Runnable() {
					public void run() {
						// While the service is still scanning, an empty result only shows a tip
						// and keeps the data layout, rather than switching to the empty screen.
						if (isScanning) {
							if (videoList == null || videoList.isEmpty()) {
								Toast.makeText(VideosActivity.this,
										R.string.scanning_file_tip,
										Toast.LENGTH_SHORT).show();
								return;
							}

							// The adapter is created only once; later it keeps sharing videoList.
							if (videosAdapter == null) {
								videosAdapter = new VideosAdapter(videoList,
										gridView, VideosActivity.this,
										bottomLayout);
								gridView.setAdapter(videosAdapter);
							}

							initSuccess = true;
						} else if (videoList == null || videoList.isEmpty()) {
							dataLayout.setVisibility(View.GONE);
							noDataLayout.setVisibility(View.VISIBLE);
						} else {
							if (videosAdapter == null) {
								videosAdapter = new VideosAdapter(videoList,
										gridView, VideosActivity.this,
										bottomLayout);
								gridView.setAdapter(videosAdapter);
							}

							initSuccess = true;
						}
					}
				});
			};
		}.start();
	}

	private void initStartImages() {
		new Thread() {
			public void run() {
				if (videosAdapter != null) {
					if (videosAdapter.getCount() >= INIT_END_INDEX) {
						loadImage(0, INIT_END_INDEX);
					} else {
						loadImage(0, videosAdapter.getCount());
					}
				}
			};
		}.start();
	}

	/**
	 * Walks positions from startPosition up to endPosition, skipping entries that already hold a
	 * bitmap or have no file. A bitmap returned directly from the cache is stored and shown
	 * through the handler. Otherwise the callback stores it later and sets the view directly. Runs
	 * on a worker thread from initStartImages and on the UI thread after a scroll stops.
	 */
	protected void loadImage(int startPosition, int endPosition) {
		while (loadImage) {
			List<LocalFile> list = videoList;
			// The loop ends when the range is used up, when deletions shrink the list below the
			// position, or when onDestroy has nulled it.
			if (list != null && startPosition < endPosition && startPosition < list.size()) {
				LocalFile localFile = list.get(startPosition++);
				if (localFile == null || localFile.getBitmap() != null
						|| localFile.getFile() == null) {
					continue;
				}

				final LocalFile localFile_ = localFile;
				final String path = localFile_.getFile().getAbsolutePath();
				Bitmap bitmap = imageCacheUtil.loadVideoBitmap(path,
						new ImageCacheUtil.ImageCallback() {
							@Override
							public void imageLoaded(Bitmap bitmap) {
								if (bitmap != null) {
									localFile_.setBitmap(bitmap);

									if (loadImage) {
										// Grid thumbnails are found by a view tag equal to the
										// file's absolute path, so a thumbnail whose cell has
										// scrolled away is stored but not drawn.
										ImageView imageView = (ImageView) gridView.findViewWithTag(path);
										if (imageView != null) {
											imageView.setImageBitmap(localFile_.getBitmap());
										}
									}
								}
							}
						});
				if (bitmap != null) {
					localFile.setBitmap(bitmap);

					// Posted because this method may run on a worker thread, and views must be
					// touched on the UI thread.
					handler.post(new Runnable() {
						public void run() {
							if (loadImage) {
								ImageView imageView = (ImageView) gridView.findViewWithTag(path);

								if (imageView != null) {
									imageView.setImageBitmap(localFile_.getBitmap());
								}
							}
						}
					});
				}

			} else {
				break;
			}
		}
	}

	private void initView() {
		maskImageView = (ImageView) findViewById(R.id.maskImage);

		// The guide overlay stays until it is tapped; the maskImage click saves the flag so it is
		// not shown again.
		if (!global.isShownLocalFileGuide()) {
			this.maskImageView.setVisibility(View.VISIBLE);
			this.maskImageView.setOnClickListener(this);
		}

		this.topTitleTxv.setText(R.string.video_title);
		this.goBackBtn.setOnClickListener(this);

		this.topRightBtn.setVisibility(View.VISIBLE);
		this.topRightBtn.setOnClickListener(this);

		this.topBarLayout.setBackgroundResource(R.drawable.list_item_phone_bg);

		this.noDataLayout = (RelativeLayout) findViewById(R.id.noDataLayout);
		this.dataLayout = (RelativeLayout) findViewById(R.id.dataLayout);
		this.bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		this.gridView = (GridView) findViewById(R.id.gridView);
		this.uploadBtn = (Button) findViewById(R.id.uploadBtn);
		this.allChooseBtn = (Button) findViewById(R.id.allChooseBtn);
		this.deleteBtn = (Button) findViewById(R.id.deleteBtn);

		this.uploadBtn.setOnClickListener(this);
		this.allChooseBtn.setOnClickListener(this);
		this.deleteBtn.setOnClickListener(this);

		this.gridView.setOnItemClickListener(this);
		this.gridView.setOnScrollListener(this.onScrollListener);
	}

	private AbsListView.OnScrollListener	onScrollListener	= new AbsListView.OnScrollListener() {

														@Override
														public void onScrollStateChanged(
																AbsListView view,
																int scrollState) {
															// Thumbnails load only once scrolling stops, for the
															// range recorded by the last onScroll.
															if (scrollState == SCROLL_STATE_IDLE) {
																loadImage(startPosition,
																		endPosition);
															}
														}

														@Override
														public void onScroll(
																AbsListView view,
																int firstVisibleItem,
																int visibleItemCount,
																int totalItemCount) {
															startPosition = firstVisibleItem;
															endPosition = firstVisibleItem
																	+ visibleItemCount;

															// Example: first visible 20, 12 visible and 28 total
															// gives 32, which is clamped to 28.
															if (endPosition >= totalItemCount) {
																endPosition = totalItemCount;
															}

															// Starts the first thumbnail batch exactly once
															// after initData installs the adapter.
															if (initSuccess) {
																initStartImages();
																initSuccess = false;
															}
														}
													};

	@Override
	public void onBackPressed() {
		// In edit mode Back only leaves selection, without closing the screen.
		if (videosAdapter != null && videosAdapter.isEditModel()) {
			videosAdapter.resetCheck(true);
		} else {
			if (loadImage) {
				loadImage = false;
			}

			// Thumbnail loading is stopped before the activity closes.
			imageCacheUtil.stopExecutorService();

			super.onBackPressed();
		}
		
		// Runs after either branch, so select-all is undone and the button label reset.
		if(videosAdapter != null && videosAdapter.isAllChoose()){
			videosAdapter.chooseAllFile(false);
			this.allChooseBtn.setText(R.string.bottom_all_choose);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cleared first so running loaders stop before the list is recycled and nulled.
		loadImage = false;

		if (videoList != null) {
			for (LocalFile localFile : videoList) {
				localFile.recycleBitmap();
			}

			videoList.clear();
			videoList = null;
		}

		if (videosAdapter != null) {
			videosAdapter.clear();
			videosAdapter = null;
		}

		imageCacheUtil.clear();
		imageCacheUtil = null;

		uploadLocalFileThread = null;

		System.gc();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.allChooseBtn: {
				if (videosAdapter.isAllChoose()) {
					videosAdapter.chooseAllFile(false);
					this.allChooseBtn.setText(R.string.bottom_all_choose);
				} else {
					videosAdapter.chooseAllFile(true);
					this.allChooseBtn.setText(R.string.bottom_no_choose);
				}
			}
				break;
			case R.id.uploadBtn: {
				// Nothing is queued unless the connection check passes.
				if (ConnectionUtil.checkStatus(this, false)) {
					final List<LocalFile> uploadList = videosAdapter.getIsCheckLocalFile();
					if (uploadList == null || uploadList.isEmpty()) {
						Toast.makeText(VideosActivity.this,
								R.string.please_choose_file_tip,
								Toast.LENGTH_SHORT).show();
						return;
					}

					// The selection is read before resetCheck, so uploadList still holds the
					// chosen files.
					videosAdapter.resetCheck(true);

					this.uploadLocalFileThread = new UploadLocalFileThread(
							uploadList, this);
					this.uploadLocalFileThread.start();
				}
			}
				break;
			case R.id.deleteBtn: {
				deleteCheckFile();
			}
				break;
			case R.id.maskImage: {
				this.maskImageView.setVisibility(View.GONE);
				global.setShownLocalFileGuide(true);
				global.saveGlobalConfigToPref(this);
			}
				break;
			case R.id.goBackBtn: {
				onBackPressed();
			}
				break;
			case R.id.topRightBtn: {
				if (videosAdapter == null) {
					break;
				}
				if (!videosAdapter.isEditModel()) {
					videosAdapter.setEditModel(true, true);
					this.allChooseBtn.setText(R.string.bottom_all_choose);
				} else {
					videosAdapter.resetCheck(true);
				}
			}
				break;
		}
	}

	/**
	 * Asks for confirmation before deleting the selected files; deletion runs only from the
	 * positive button.
	 */
	private void deleteCheckFile() {
		if (videosAdapter != null) {
			final List<LocalFile> checkLocalFileList = videosAdapter.getIsCheckLocalFile();
			if (checkLocalFileList == null || checkLocalFileList.isEmpty()) {
				Toast.makeText(VideosActivity.this,
						R.string.please_choose_delete_file_tip,
						Toast.LENGTH_SHORT).show();
				return;
			}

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

			builder.setNegativeButton(R.string.app_cancel_btn,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			// The dialog is shown only while the activity is not finishing.
			if (this != null && !this.isFinishing()) {
				builder.create().show();
			}
		}
	}

	private void deleteLocalFileList(final List<LocalFile> checkLocalFileList) {
		if (checkLocalFileList == null || checkLocalFileList.isEmpty()) {
			return;
		}

		final ProgressDialog progressDialog = ProgressDialog.show(
				VideosActivity.this, "", getString(R.string.global_operating));

		// A local reference is kept so the worker still has the list, and a lock object, after
		// onDestroy nulls the field.
		final List<LocalFile> list = videoList;
		new Thread() {
			public void run() {
				for (LocalFile localFile : checkLocalFileList) {
					boolean flag = FileUtil.deleteFileByFile(localFile.getFile());
					// Only files that were actually deleted are removed from the list; failures
					// stay visible and selectable.
					if (flag) {
						deleteFile = true;
						synchronized (list) {
							list.remove(localFile);
						}
					}
				}

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// Selection is reset on the UI thread once all deletions are done.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (videosAdapter != null) {
							videosAdapter.resetCheck(true);
						}
					}
				});
			};
		}.start();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// In edit mode a tap toggles that item's checkbox; otherwise the video file is handed to
		// SystemUtil.openFile.
		if (videosAdapter.isEditModel()) {
			videosAdapter.changeCheckBox(position);
		} else {
			LocalFile localFile = (LocalFile) videosAdapter.getItem(position);
			if (localFile != null && localFile.getFile() != null) {
				isOpen = true;
				SystemUtil.openFile(this, localFile.getFile().getAbsolutePath());
			} else {
				Toast.makeText(this, R.string.open_video_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Turns the selected LocalFiles into UploadFiles keyed by absolute path, adds them to the
	 * upload queue off the UI thread, then clears select-all on the UI thread.
	 */
	private class UploadLocalFileThread extends Thread {

		private boolean						isValidate	= true;
		private List<LocalFile>				localFileList;
		private Context						context;

		private UploadLocalFileThread(List<LocalFile> localFileList,
				Context context) {
			this.localFileList = localFileList;
			this.context = context;
		}

		public void run() {
			// disable() makes run return at once if it is called before the thread runs.
			if (!this.isValidate) {
				return;
			}

			if (localFileList == null || localFileList.isEmpty()) {
				return;
			}

			List<UploadFile> uploadFileList = new ArrayList<UploadFile>();

			for (LocalFile localFile : localFileList) {
				// Entries without a backing file are skipped, so the queued list can be shorter
				// than the selection.
				if (localFile.getFile() != null) {
					String path = localFile.getFile().getAbsolutePath();

					UploadFile uploadFile = new UploadFile(path);
					uploadFileList.add(uploadFile);
				}
			}

			UploadQueueManager.addToUploadQueue(uploadFileList, context, true);

			// Clears the list passed in by onClick after queueing, not only this thread's own
			// copy.
			localFileList.clear();
			uploadFileList.clear();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (videosAdapter != null && videosAdapter.isAllChoose()) {
						videosAdapter.chooseAllFile(false);
						allChooseBtn.setText(R.string.bottom_all_choose);
					}
				}
			});
		}

		public void disable() {
			this.isValidate = false;
		}

	}

}
