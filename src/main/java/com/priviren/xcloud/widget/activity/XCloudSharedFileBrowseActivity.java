/*
 * Browses a folder tree that another device shares, starting from a root path and device UUID
 * passed in the intent. Each folder listing is fetched from the sharing device on a worker thread,
 * sorted folders-first and shown in the list, with a select bar for checking files and queuing
 * them for download. curRemoteFile holds the folder on screen; each listing links it to its parent
 * and stores its child list, so going back rebuilds the parent list from memory without a new
 * request. Each of the three worker thread classes has an isValidate flag that dialog cancel or
 * back press clears, and each dismisses the shared progressDialog in its finally block.
 */
package com.priviren.xcloud.widget.activity;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.domain.dtconnection.XCloudShareGetFileListToMeResponse;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.interfaces.ImageCallback;
import com.priviren.xcloud.interfaces.RemoteFileFilter;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.type.TransmissionTaskType;
import com.priviren.xcloud.type.XCloudShareType;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.widget.adapter.XCloudShareFileAdapter;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.File;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The activity is its own listener for taps, list item clicks and scroll events; onClick
 * dispatches on the view id.
 */
public class XCloudSharedFileBrowseActivity extends BaseXCloudActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	
	/**
	 * Intent extra keys read in onCreate; the path and the device UUID must both be non-empty, or
	 * finish() is called.
	 */
	public static final String DEVICE_UUID_PARAM = "deviceUUID";
	public static final String REMOTE_PATH_PARAM = "remotePath";
	public static final String REMOTE_NAME_PARAM = "remoteName";
	public static final String XCLOUD_SHARE_TYPE_CODE = "shareTypeCode";
	
	/**
	 * Root path of the share. It is static, so every instance of this activity shares one value
	 * and each launch replaces it; isRoot compares the current folder's path against it.
	 */
	private static String DIRECTORY_ROOT;
	
	private String fileName;
	
	/**
	 * Folder shown in the list, null until InitThread runs; its parent chain and child lists drive
	 * back navigation.
	 */
	private RemoteFile curRemoteFile;

	private ListView sharedFileListView;
	private XCloudShareFileAdapter xCloudShareFileAdapter;
	private View bottomLayout;
	private ImageButton downloadBtn;
	/**
	 * Visible row range kept by onScroll, end exclusive and clamped to the adapter count, and used
	 * by onScrollStateChanged to load thumbnails.
	 */
	private int startPosition, endPosition;
	private LinearLayout rootLayout;
	private RelativeLayout noDataTipLayout;

	private Animation refreshDataAnim;
	private ImageButton refreshBtn;
	private LinearLayout allChooseCBLayout;
	private boolean isCheckAll;
	/**
	 * Starts false, and initViews switches it on; a click on a file row toggles its check only
	 * while this is true.
	 */
	private boolean isEditMode;

	private CheckBox allChooseCBox;
	private TextView remoteFileNumTxv;
	private TextView backRootTxv;
	
	protected ImageView maskImageView;
	/**
	 * At most this many leading rows get thumbnails when a listing is first shown.
	 */
	private int INIT_END_INDEX = 10;
	/**
	 * One dialog field is shared by all loading paths; whichever worker finishes dismisses the
	 * dialog that is current at that moment.
	 */
	private XProgressDialog progressDialog;

	private XCloudShareType xCloudShareType;
	
	private String deviceUUID;
	
	/**
	 * Worker references are kept so that a newer request, a dialog cancel or a back press can
	 * disable the older worker.
	 */
	private GetRemoteFileListThread getRemoteFileListThread;
	
	private RefreshThread refreshThread;
	
	private InitThread initThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.xcloud_share_file_browse_activity);
		
		super.onCreate(savedInstanceState);
		
		if (getIntent() != null) {
			DIRECTORY_ROOT = getIntent().getStringExtra(REMOTE_PATH_PARAM);
			fileName = getIntent().getStringExtra(REMOTE_NAME_PARAM);
			// With no name extra, the title comes from the last segment of the root path.
			if (TextUtils.isEmpty(fileName)) {
				fileName = getFileName(DIRECTORY_ROOT);
			}
			deviceUUID = getIntent().getStringExtra(DEVICE_UUID_PARAM);
			// A missing extra gives code 0, which XCloudShareType.getObjectByValue maps to a share
			// type.
			short code = getIntent().getShortExtra(XCLOUD_SHARE_TYPE_CODE, (short)0);
			xCloudShareType = XCloudShareType.getObjectByValue(code);
		}
		
		// finish() only asks for the activity to close, so initViews and initData still run after
		// it in this call.
		if (TextUtils.isEmpty(DIRECTORY_ROOT) || 
				TextUtils.isEmpty(deviceUUID)) {
			finish();
		}
		
		initViews();
		initData();
	}
	
	/**
	 * Starts true so that the first setDownloadBtnEnable(false) in initViews sees a change and
	 * sets the disabled image.
	 */
	private boolean preHasFile = true;
	private void initViews() {
		showRootTitle();
		
		resources = getResources();
		
		sharedFileListView = (ListView)findViewById(R.id.remoteFileListView);
		
		bottomLayout = findViewById(R.id.bottomLayout);
		downloadBtn = (ImageButton)findViewById(R.id.downloadBtn);
		allChooseCBox = (CheckBox) findViewById(R.id.allChooseCBox);
		allChooseCBLayout = (LinearLayout) findViewById(R.id.allChooseCBLayout);
		noDataTipLayout = (RelativeLayout) findViewById(R.id.noDataTipLayout);
		remoteFileNumTxv = (TextView) findViewById(R.id.remoteFileNumTxv);
		backRootTxv = (TextView) findViewById(R.id.backRootTxv);
		refreshBtn = (ImageButton) findViewById(R.id.refreshBtn);
		
		// Hidden at the root; listing code shows it only when the current folder is below
		// DIRECTORY_ROOT.
		backRootTxv.setVisibility(View.INVISIBLE);
		
		topTitleTxv.setOnClickListener(this);
		backRootTxv.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);
		allChooseCBLayout.setOnClickListener(this);
		allChooseCBox.setChecked(false);
		downloadBtn.setOnClickListener(this);
		/* 默认无数据，禁用下载按钮。 此时，回退背景为灰图 */
		setDownloadBtnEnable(false);
		
		xCloudShareFileAdapter = new XCloudShareFileAdapter(this, sharedFileListView);
		sharedFileListView.setAdapter(xCloudShareFileAdapter);
		sharedFileListView.setOnItemClickListener(this);
		sharedFileListView.setOnScrollListener(this);
		
		// isEditMode starts false, so this call takes the change path and setCheckedNumText(0)
		// shows the nothing-chosen text.
		this.setEditModel(true);
	}
	
	/**
	 * Shows a cancellable dialog and starts InitThread; cancelling only disables the thread, so
	 * its late result is dropped while the request itself runs to its end.
	 */
	private void initData() {
		progressDialog = XProgressDialog.show(this, getString(R.string.xcloud_loding_xcloud_share_data));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The listener reads the initThread field when the cancel happens, so it reaches
				// the thread assigned below.
				initThread.disable();
			}
		});
		// An older initial load that is still running is disabled before it is replaced.
		if (initThread != null && initThread.isAlive()) {
			initThread.disable();
		}
		initThread = new InitThread();
		initThread.start();
	}
	
	private boolean isRoot() {
		// A null current folder counts as root. Otherwise the test is an exact string match of the
		// absolute path with DIRECTORY_ROOT.
		return curRemoteFile == null ? true : DIRECTORY_ROOT.equals(curRemoteFile.getAbsolutePath());
	}
	
	/**
	 * 根据需要显示 或 隐藏菜单.
	 * @param isShow
	 * 					true 显示菜单； false 隐藏菜单
	 * 
	 */
	public void showMenu(boolean isShow) {
		// isShown is checked first, so the slide animation plays only when visibility actually
		// changes.
		if (isShow) {
			if (!bottomLayout.isShown()) {
				bottomLayout.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_anim_in);
				bottomLayout.setAnimation(animation);
			}
		} else {
			if (bottomLayout.isShown()) {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_anim_out);
				bottomLayout.setAnimation(animation);
				bottomLayout.setVisibility(View.GONE);
			}
		}
	}
	
	private void showRootTitle() {
		if (TextUtils.isEmpty(fileName)) {
			topTitleTxv.setText(R.string.xcloud_share_title);
		} else {
			topTitleTxv.setText(fileName);
		}
	}
	
	/**
	 * Returns the last path segment and strips one trailing separator at a time by recursing.
	 * Example: "/share/docs/" has its last separator at index 11, equal to its last index, so it
	 * becomes "/share/docs"; there the last separator is at 6 and substring(7, 11) gives "docs". A
	 * path with no separator is returned whole, and "/" reduces to an empty string, which returns
	 * null.
	 */
	private String getFileName(String directory_ROOT) {
		if (TextUtils.isEmpty(directory_ROOT)) {
			return null;
		}
		String fileName = directory_ROOT;
		if (directory_ROOT.contains(File.separator)) {
			int endIndex = directory_ROOT.length() - 1;
			int endSp = directory_ROOT.lastIndexOf(File.separator);
			if (endIndex == endSp) {
				directory_ROOT = directory_ROOT.substring(0, endIndex);
				fileName = getFileName(directory_ROOT);
				
			} else {
				fileName = directory_ROOT.substring(endSp + 1, endIndex + 1);
			}
		}
		return fileName;
	}
	
	/**
	 * Acts only on a change: leaving edit mode clears every check, and entering it resets the
	 * count text to zero.
	 */
	private void setEditModel(boolean isEditMode) {
		if (isEditMode != this.isEditMode) {
			if (! isEditMode) {
				setCheckAll(false);
			} else {
				setCheckedNumText(0);
			}
			
			this.isEditMode = isEditMode;
		}
	}
	
	public boolean isEditMode() {
		return isEditMode;
	}
	
	/**
	 * Keeps the checkbox, the adapter's checks and isCheckAll in step, so the next tap on
	 * allChooseCBLayout toggles the other way.
	 */
	private void setCheckAll(boolean isCheckAll) {
		allChooseCBox.setChecked(isCheckAll);
		if (isCheckAll) {
			xCloudShareFileAdapter.checkAll();
		} else {
			xCloudShareFileAdapter.resetCheck();
		}
		this.isCheckAll = isCheckAll;
	}
	
	/**
	 * One checked file uses the singular string and more than one the plural, both rendered as
	 * HTML; zero or less shows the nothing-chosen text. Download button state follows the same
	 * test.
	 */
	public void setCheckedNumText(int num) {
		if (remoteFileNumTxv != null) {
			if (num > 0) {
				if (num > 1) {
					remoteFileNumTxv.setText(Html.fromHtml(getString(R.string.local_file_checked_nums, num)));
				} else {
					remoteFileNumTxv.setText(Html.fromHtml(getString(R.string.local_file_checked_num, num)));
				}
				/* 有数据，设置下载按钮为可下载状态。 此时，回退背景为绿图 */
				setDownloadBtnEnable(true);
			} else {
				remoteFileNumTxv.setText(getString(R.string.unchoose_file_text));
				/* 无数据，设置下载按钮为不可下载状态。 此时，回退背景为灰图 */
				setDownloadBtnEnable(false);
			}
		}
	}
	
	/**
	 * Swaps only the button image and leaves its click listener in place, so the download branch
	 * of onClick does its own empty-list check. preHasFile skips the swap when the state is
	 * unchanged.
	 */
	public void setDownloadBtnEnable(boolean hasFile) {
		if (preHasFile != hasFile) {
			if (hasFile) {
				downloadBtn.setImageResource(R.drawable.bottom_download_btn_bg);
			} else {
				downloadBtn.setImageResource(R.drawable.bottom_download_btn_disable);
			}
			preHasFile = hasFile;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topTitleTxv:
			// Calls the base back handler directly, which skips the folder-up logic and thread
			// disabling in this class's onBackPressed and leaves the activity even inside a
			// subfolder.
			super.onBackPressed();
			break;

		case R.id.allChooseCBLayout: /* 全选 */
			setCheckAll(!isCheckAll);
			break;

		case R.id.backRootTxv:
			// Goes through the overridden onBackPressed, which moves up one folder level per tap.
			this.onBackPressed();
			break;

		case R.id.refreshBtn: /* 刷新 */
			
			// The animation is loaded lazily, and it must exist before RefreshThread starts
			// because that thread's finally block cancels it.
			if (refreshDataAnim == null) {
				refreshDataAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.public_rotate_anim);
			}
			onRefreshRemoteFiles();
			break;
			
		case R.id.downloadBtn: /* 下载 */
			
			final List<RemoteFile> checkedFileList = xCloudShareFileAdapter.getCheckedFileList();
			if (checkedFileList.isEmpty()) {
				XToast.showToast(R.string.please_choose_file_tip, Toast.LENGTH_SHORT);
			} else {
				new Thread() {
					@Override
					public void run() {
						DownloadFile downloadFile;
						List<DownloadFile> downloadFileList = new ArrayList<DownloadFile>();
						
						for (RemoteFile remoteFile : checkedFileList) {
							// Folders are skipped, so a checked folder adds nothing to the queue.
							if (remoteFile.isDirectory()) {
								continue;
							}
							downloadFile = new DownloadFile();
							downloadFile.setDownloadFileRemotePath(remoteFile.getAbsolutePath());
							downloadFile.setFileName(remoteFile.getName());
							downloadFile.setFileSize(remoteFile.getSize());
							downloadFile.setTransmissionTaskType(TransmissionTaskType.TASK_XCLOUD_SHARE_DOWNLOAD);
							downloadFile.setDestDeviceKey(deviceUUID);
							
							downloadFileList.add(downloadFile);
						}
						
						// On an internet connection the files are queued only when checkPayStatus
						// returns true; on any other connection they are queued directly.
						if (Global.getInstance().isConnected() && XCloudSharedFileBrowseActivity.this.global.getCurConnectedDevice().getConnectedNetType() == Device.ConnectedNetType.INTERNET) {
							if (ConnectionUtil.checkPayStatus(Global.getInstance().getCurActivity(), true, null)) {
								DownloadQueueManager.addToDownloadQueue(downloadFileList, XCloudSharedFileBrowseActivity.this, true);
							}
						} else {
							DownloadQueueManager.addToDownloadQueue(downloadFileList, XCloudSharedFileBrowseActivity.this, true);
						}
						// Runs after either branch, so checks are cleared even when the pay check
						// declined the download.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								/* 添加到下载队列之后，取消全选状态，避免使用残留 */
								setCheckAll(false);
							}
						});
					};
				}.start();
				
			}
			
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A folder row opens that folder on a new worker after disabling any earlier one; a file
		// row toggles its check in edit mode.
		RemoteFile remoteFile = (RemoteFile) xCloudShareFileAdapter.getItem(position);
		if (remoteFile != null) {
			if (remoteFile.isDirectory()) {
				setCheckAll(false);
				if (getRemoteFileListThread != null) {
					getRemoteFileListThread.disable();
				}
				progressDialog = XProgressDialog.show(XCloudSharedFileBrowseActivity.this, resources.getString(R.string.xcloud_loding_data));
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// Disables whichever folder worker the field refers to at cancel time.
						getRemoteFileListThread.disable();
						
					}
				});
				getRemoteFileListThread = new GetRemoteFileListThread(remoteFile);
				getRemoteFileListThread.start();
			} else if (isEditMode) {
				xCloudShareFileAdapter.changeCheckBox(position);
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Thumbnails load only when scrolling stops. The first visible row is saved on the current
		// folder so onBackPressed can restore the scroll position later.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// 加载可见项
			loadImage(startPosition, endPosition);
			if (curRemoteFile != null) {
				curRemoteFile.listviewFirstPosition = sharedFileListView.getFirstVisiblePosition();
			}
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: firstVisibleItem 5, visibleItemCount 8 and 10 rows give start 5 and end 13,
		// clamped to 10, so loadImage(5, 10) runs once scrolling stops.
		startPosition = firstVisibleItem;
		if (startPosition <= 0) {
			startPosition = 0;
		}
		endPosition = startPosition + visibleItemCount;
		if (endPosition >= xCloudShareFileAdapter.getCount()) {
			endPosition = xCloudShareFileAdapter.getCount();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Three cases: at the root, leave the activity; below the root with a parent, show the
		// parent's cached list; with no current folder, disable every worker and leave.
		if (curRemoteFile != null) {
			if (isRoot()) {
				if (getRemoteFileListThread != null && getRemoteFileListThread.isAlive()) {
					getRemoteFileListThread.disable();
				}
				super.onBackPressed();
			} else {
				// No request is made here; the parent's child list stored during the earlier
				// listing is reused.
				RemoteFile parentRemoteFile = curRemoteFile.getParent();
				if (parentRemoteFile != null) {
					/* 取消全选，避免呈现于界面上 */
					setCheckAll(false);
					List<RemoteFile> preLevelFolderList = curRemoteFile.getParent().getChildList();
					sortFiles(preLevelFolderList);
					// curRemoteFile is moved to the parent before the isRoot test and before the
					// callback reads listviewFirstPosition, so the restored position is the
					// parent's saved one.
					curRemoteFile = parentRemoteFile;
					
					if (!isRoot()) { /* 不在根目录了，显示 回根目录 的按钮 */
						backRootTxv.setVisibility(View.VISIBLE);
					} else {
						backRootTxv.setVisibility(View.INVISIBLE);
					}
					
					xCloudShareFileAdapter.setDataAndUpdateUI(preLevelFolderList, new CallBack() {
						@Override
						public void call() {
							sharedFileListView.setSelection(curRemoteFile.listviewFirstPosition);
							showMenu(true);
						}
					});
					noDataTipLayout.setVisibility(View.GONE);
					
				} else {
					if (getRemoteFileListThread != null && getRemoteFileListThread.isAlive()) {
						getRemoteFileListThread.disable();
					}
					super.onBackPressed();
				}
			}
		} else {
			if (getRemoteFileListThread != null && getRemoteFileListThread.isAlive()) {
				getRemoteFileListThread.disable();
			}
			if (refreshThread != null && refreshThread.isAlive()) {
				refreshThread.disable();
			}
			if (initThread != null && initThread.isAlive()) {
				initThread.disable();
			}
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops pending thumbnail loads from the loader instance obtained with the application
		// context.
		AsyncThumbnailLoader.getInstance(getApplicationContext()).stopLoadingTask();
		super.onDestroy();
	}
	
	/**
	 * Starts the spinner, clears checks and shows a cancellable dialog, then replaces any running
	 * refresh worker with a new one.
	 */
	private void onRefreshRemoteFiles() {
		refreshBtn.startAnimation(refreshDataAnim);
		setCheckAll(false);
		progressDialog = XProgressDialog.show(XCloudSharedFileBrowseActivity.this, resources.getString(R.string.xcloud_refresh_data));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				refreshThread.disable();
			}
		});
		if (refreshThread != null && refreshThread.isAlive()) {
			refreshThread.disable();
		}
		refreshThread = new RefreshThread();
		refreshThread.start();
	}
	
	/**
	 * 初始化图片
	 */
	private void initStartImages() {
		// Runs at minimum priority after a 100 ms sleep. loadImage finds rows by view tag, so only
		// rows that exist when it runs are updated. Example: with 4 rows it loads rows 0 to 3;
		// with 25 rows it loads rows 0 to 9.
		Thread initImgThread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (xCloudShareFileAdapter.getCount() >= INIT_END_INDEX) {
					loadImage(0, INIT_END_INDEX);
				} else {
					loadImage(0, xCloudShareFileAdapter.getCount());
				}
			}
		};
		initImgThread.setPriority(Thread.MIN_PRIORITY);
		initImgThread.start();
	}
	
	/**
	 * 加载图片，start为起始索引，end为结束索引
	 * 
	 * @param start
	 * @param end
	 */
	protected void loadImage(int start, int end) {
		// For each index in [start, end), a folder row gets the folder icon and an image file gets
		// a thumbnail keyed by its absolute path, which is also the tag looked up on its row. A
		// cached drawable is set at once on the UI thread; otherwise the callback sets it when
		// loading ends. Any exception for one item is caught, so the loop goes on to the next.
		if (start < end) {
			for (int i = start; i < end; i++) {
				try {
					RemoteFile remoteFile = (RemoteFile) xCloudShareFileAdapter.getItem(i);
					if (remoteFile.isDirectory()) {
						ImageView imageView = (ImageView) sharedFileListView.findViewWithTag(remoteFile.getAbsolutePath());
						if (imageView != null) {
							imageView.setImageResource(R.drawable.public_file_type_icon_folder);
						}
					}
					if (remoteFile != null && !remoteFile.isDirectory() && FileType.getFileType(remoteFile.getName()) == FileType.IMAGE) {
						final String url = remoteFile.getAbsolutePath();
						Drawable cachedImage = AsyncThumbnailLoader.getInstance(getApplicationContext()).loadDrawable(url, new ImageCallback() {

							@Override
							public void imageLoaded(Drawable imageDrawable) {
								// The row is looked up again by tag when the drawable arrives, so
								// it is set only if a row for this path is still in the list.
								if (imageDrawable != null) {
									ImageView imageViewByTag = (ImageView) sharedFileListView.findViewWithTag(url);
									if (imageViewByTag != null) {
										imageViewByTag.setImageDrawable(imageDrawable);
									}
								}
							}
						});
						if (cachedImage != null) {
							final ImageView imageView = (ImageView) sharedFileListView.findViewWithTag(url);
							if (imageView != null) {
								final Drawable drawable = cachedImage;
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										imageView.setImageDrawable(drawable);
									}
								});
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Sorts in place, so the same list stored as a folder's child list is reordered too. Example:
	 * a folder against a file gives 0 - 1 = -1, so the folder comes first; two entries of the same
	 * kind compare names ignoring case, and an empty first name leaves them equal.
	 */
	private void sortFiles(List<RemoteFile> remoteFileList) {
		Collections.sort(remoteFileList, new Comparator<RemoteFile>() {
			@Override
			public int compare(RemoteFile object1, RemoteFile object2) {
				int value = (object2.isDirectory() ? 1 : 0) - (object1.isDirectory() ? 1 : 0);
				if (value == 0) {
					if (!TextUtils.isEmpty(object1.getName())) {
						value = object1.getName().compareToIgnoreCase(object2.getName());
					}
				}
				return value;
			}
		});
	}
	
	/**
	 * Lists one folder. On success it links the folder to the one currently shown, makes it
	 * current and stores its children before posting the UI update.
	 */
	private class GetRemoteFileListThread extends Thread {
		
		private boolean isValidate = true;

		private RemoteFile remoteFile;
		
		public GetRemoteFileListThread(RemoteFile remoteFile) {
			this.remoteFile = remoteFile;
		}

		@Override
		public void run() {
			try {
				final XCloudShareGetFileListToMeResponse xCloudShareGetFileListToMeResponse = ConnectionUtil.shareGetFileListToMe(deviceUUID, xCloudShareType, remoteFile.getAbsolutePath());
				// A disabled worker returns here, and the finally block still runs and dismisses
				// the dialog.
				if (!isValidate) {
					return;
				}
				if (xCloudShareGetFileListToMeResponse.isSuccess()) {
					final List<RemoteFile> nextLevelFolderList = xCloudShareGetFileListToMeResponse.getRemoteFileList();
					// The parent is whatever folder is current when the response arrives, and back
					// navigation follows this link.
					remoteFile.setParent(curRemoteFile);
					curRemoteFile = remoteFile;
					curRemoteFile.setChildList(nextLevelFolderList); /* 设置下一级文件夹的子列表 */
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							sortFiles(nextLevelFolderList);
							
							if (! isRoot()) { /* 不在根目录了，显示 回根目录 的按钮 */
								backRootTxv.setVisibility(View.VISIBLE);
							} else {
								backRootTxv.setVisibility(View.INVISIBLE);
							}
							
							xCloudShareFileAdapter.setDataAndUpdateUI(nextLevelFolderList, new CallBack() {
								@Override
								public void call() {
									// A newly opened folder always starts scrolled to the top.
									sharedFileListView.setSelection(0);
								}
							});
							if (nextLevelFolderList.isEmpty()) {
								showMenu(false);
								noDataTipLayout.setVisibility(View.VISIBLE);
							} else {
								noDataTipLayout.setVisibility(View.GONE);
								sharedFileListView.startLayoutAnimation();
								showMenu(true);
								initStartImages();
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Error code -3 gets its own tip; every other failure code shows the
							// generic failure tip.
							if (xCloudShareGetFileListToMeResponse.getErrorCode() == -3) {
								XToast.showToast(R.string.share_is_not_exist_tip, Toast.LENGTH_SHORT);
							} else {
								XToast.showToast(R.string.plugin_detail_info_get_failed_text, Toast.LENGTH_SHORT);
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Exception toasts are shown only when the worker is still enabled; the folder
				// name fills the format argument.
				if (isValidate) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							String tip = resources.getString(R.string.remote_share_get_folder_failed);
							XToast.showToast(String.format(tip, remoteFile.getName()), Toast.LENGTH_SHORT);
						}
					});
				}
			} finally {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
		public void disable() {
			isValidate = false;
		}
	}
	
	/**
	 * Builds the root folder as curRemoteFile before the request, so isRoot holds and back
	 * navigation has a folder to test even if the request fails.
	 */
	class InitThread extends Thread {
		
		private boolean isValidate = true;
		
		public void disable() {
			isValidate = false;
		}
		
		@Override
		public void run() {
			curRemoteFile = new RemoteFile();
			curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
			curRemoteFile.setDirectory(true);
			curRemoteFile.setShareKey(deviceUUID);
			
			try {
				final XCloudShareGetFileListToMeResponse xCloudShareGetFileListToMeResponse = ConnectionUtil.shareGetFileListToMe(deviceUUID, xCloudShareType, DIRECTORY_ROOT);
				if (!isValidate) {
					return;
				}
				if (xCloudShareGetFileListToMeResponse.isSuccess()) {
					final List<RemoteFile> rootDirectory = xCloudShareGetFileListToMeResponse.getRemoteFileList();
					// A null or empty root list is shown as the no-data tip with the menu hidden.
					if (rootDirectory != null && !rootDirectory.isEmpty()) {
						curRemoteFile.setChildList(rootDirectory);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								noDataTipLayout.setVisibility(View.GONE);
								sortFiles(rootDirectory); /* 对文件夹进行排序 */
								xCloudShareFileAdapter.setDataAndUpdateUI(rootDirectory);
								backRootTxv.setVisibility(View.INVISIBLE);
								showMenu(true);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								showMenu(false);
								noDataTipLayout.setVisibility(View.VISIBLE);
							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							noDataTipLayout.setVisibility(View.GONE);
							backRootTxv.setVisibility(View.INVISIBLE);
							if (xCloudShareGetFileListToMeResponse.getErrorCode() == -3) {
								XToast.showToast(R.string.share_is_not_exist_tip, Toast.LENGTH_SHORT);
							} else {
								XToast.showToast(R.string.plugin_detail_info_get_failed_text, Toast.LENGTH_SHORT);
							}
							// On failure the list is emptied, so no rows from an earlier listing
							// stay on screen.
							xCloudShareFileAdapter.setDataAndUpdateUI(new ArrayList<RemoteFile>());
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (isValidate) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							String tip = resources.getString(R.string.remote_share_get_folder_failed);
							// At the root there is no folder name, so the format argument is
							// empty.
							XToast.showToast(String.format(tip, ""), Toast.LENGTH_SHORT);
						}
					});
				}
			} finally {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			
		}
		
	}
	
	/**
	 * Lists the current folder again; the root and subfolder paths handle failure differently.
	 */
	class RefreshThread extends Thread {
		
		private boolean isValidate = true;
		
		public void disable() {
			isValidate = false;
		}
		
		@Override
		public void run() {
			try {
				// Below the root, the folder is listed again from the sharing device, as it was opened.
				if (!isRoot()) {
					XCloudShareGetFileListToMeResponse folderResponse = ConnectionUtil.shareGetFileListToMe(deviceUUID, xCloudShareType, curRemoteFile.getAbsolutePath());
					// A failed response or a null list both become an empty list, so a failed
					// subfolder refresh shows the no-data tip and no error toast.
					final List<RemoteFile> curFolderList = folderResponse.isSuccess() && folderResponse.getRemoteFileList() != null
							? folderResponse.getRemoteFileList() : new ArrayList<RemoteFile>();
					// Replacing the child list means a later back press into this folder shows the
					// refreshed entries.
					curRemoteFile.setChildList(curFolderList);
					/* 下面的是异步更新UI */
					if (isValidate) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								sortFiles(curFolderList);
								xCloudShareFileAdapter.setDataAndUpdateUI(curFolderList);

								if (curFolderList.isEmpty()) {
									noDataTipLayout.setVisibility(View.VISIBLE);
								} else {
									noDataTipLayout.setVisibility(View.GONE);
									initStartImages();
								}
							}
						});
					}
				} else {
					
					// The root path and folder flag are set again before the request, so the root
					// listing always uses DIRECTORY_ROOT.
					curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
					curRemoteFile.setDirectory(true);
					final XCloudShareGetFileListToMeResponse xCloudShareGetFileListToMeResponse = ConnectionUtil.shareGetFileListToMe(deviceUUID, xCloudShareType, curRemoteFile.getAbsolutePath());
					if (!isValidate) {
						return;
					}
					if (xCloudShareGetFileListToMeResponse.isSuccess()) {
						final List<RemoteFile> rootDirectory = xCloudShareGetFileListToMeResponse.getRemoteFileList();
						if (rootDirectory != null && !rootDirectory.isEmpty()) {
							curRemoteFile.setChildList(rootDirectory);
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									noDataTipLayout.setVisibility(View.GONE);
									sortFiles(rootDirectory); /* 对文件夹进行排序 */
									backRootTxv.setVisibility(View.INVISIBLE);
									xCloudShareFileAdapter.setDataAndUpdateUI(rootDirectory);
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									noDataTipLayout.setVisibility(View.VISIBLE);
									backRootTxv.setVisibility(View.INVISIBLE);
								}
							});
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								noDataTipLayout.setVisibility(View.GONE);
								backRootTxv.setVisibility(View.INVISIBLE);
								noDataTipLayout.setVisibility(View.GONE);
								backRootTxv.setVisibility(View.INVISIBLE);
								if (xCloudShareGetFileListToMeResponse.getErrorCode() == -3) {
									XToast.showToast(R.string.share_is_not_exist_tip, Toast.LENGTH_SHORT);
								} else {
									XToast.showToast(R.string.plugin_detail_info_get_failed_text, Toast.LENGTH_SHORT);
								}
								xCloudShareFileAdapter.setDataAndUpdateUI(new ArrayList<RemoteFile>());
							}
						});
					}
					
				}
			} catch (ConnectException e) {
				e.printStackTrace();
				if (isValidate) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							String tip = resources.getString(R.string.remote_share_get_folder_failed);
							if (! isRoot()) {
								tip = String.format(tip, curRemoteFile.getName());
							} else {
								tip = String.format(tip, "");
							}
							XToast.showToast(tip, Toast.LENGTH_SHORT);
						}
					});
				}
			} finally {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// The spinner is stopped on the UI thread whatever the outcome, including a
				// disabled worker.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						refreshDataAnim.cancel();
						refreshDataAnim.reset();
						refreshBtn.clearAnimation();
					}
				});
			}
		}
		
	}

}
