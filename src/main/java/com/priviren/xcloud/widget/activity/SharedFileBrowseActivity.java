/*
 * Browses a folder tree shared by a remote device, starting from a root path and device key taken
 * from the launching intent, and lets the user check files and queue them for download. Listings
 * are fetched on background threads with ConnectionUtil.getShareFileList, then sorted and handed
 * to the adapter on the UI thread through mHandler. curRemoteFile is the folder node on screen;
 * entering a folder links the new node under the current one and stores its children, so Back can
 * show the parent's stored list again without a new fetch. Before a new folder fetch starts, the
 * previous fetch thread is disabled so its late result is not shown. Thumbnails load for the
 * visible range when scrolling stops and after a non-empty listing appears.
 */
package com.priviren.xcloud.widget.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.DTConnection;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.expandwidget.ProgressDialogExp;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.manager.DownloadQueueManager;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.type.TransmissionTaskType;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.widget.adapter.SharedFileBrowseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as its own listener for button clicks, list item clicks and list scrolling.
 */
public class SharedFileBrowseActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener{
	
	/**
	 * Root path from the intent, compared by isRoot against the current node's absolute path;
	 * being static, it is shared by every instance of this activity and holds the value set by the
	 * most recent onCreate.
	 */
	private static String DIRECTORY_ROOT;
	/**
	 * Intent extra keys read in onCreate: the root path, an optional display name and the device
	 * key.
	 */
	public static final String REMOTE_PATH_PARAM = "remotePath";
	public static final String REMOTE_NAME_PARAM = "remoteName";
	public static final String DEVICE_UUID_PARAM = "deviceUUID";

	private ListView sharedFileListView;
	private SharedFileBrowseAdapter sharedFileBrowseAdapter;
	/**
	 * List handed to the adapter at construction; onScroll clamps its range to this list's size
	 * and loadImage reads items from it by index.
	 */
	private List<RemoteFile> remoteFileList = new ArrayList<RemoteFile>();
	
	private View bottomLayout;
	private ImageButton downloadBtn;
	/**
	 * Folder node currently on screen; null until the first fetch thread in initData builds it,
	 * and replaced as the user enters and leaves folders.
	 */
	private RemoteFile curRemoteFile;
	private LinearLayout rootLayout;
	
	private Global global;
	private ProgressDialog progressDialog;
	/** 是否处于选择模式状态 */
	private boolean isEditMode;
	/** 全选框 */
	private CheckBox allChooseCBox;
	/** 显示当前选中文件个数 */
	private TextView remoteFileNumTxv;
	/** 是否已经全选 */
	private boolean isCheckAll;
	/** 刷新按钮 */
	private ImageView refreshBtn;
	
	/** 初始状态时加载图片个数 */
	private int INIT_END_INDEX = 10;
	/** 滚动状态时图片开始加载位置 */
	private int startPosition;
	/** 滚动状态时图片结束加载位置 */
	private int endPosition;
	
	/** 目录名 */
	private String fileName;
	
	
	/**
	 * Device key from the intent, used as the share key of the root node and as the destination
	 * device key of each queued download.
	 */
	private String deviceUUID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.shared_file_browse_layout);
		super.onCreate(savedInstanceState);
		
		if(getIntent() != null) {
			DIRECTORY_ROOT = getIntent().getStringExtra(REMOTE_PATH_PARAM);
			fileName = getIntent().getStringExtra(REMOTE_NAME_PARAM);
			if(TextUtils.isEmpty(fileName)) {
				// With no name supplied, the title falls back to the last segment of the root
				// path.
				fileName = getFileName(DIRECTORY_ROOT);
			}
			deviceUUID = getIntent().getStringExtra(DEVICE_UUID_PARAM);
		}
		// finish() only asks for the activity to close, so the views and the first fetch below are
		// still set up when either value is missing.
		if(TextUtils.isEmpty(DIRECTORY_ROOT) || TextUtils.isEmpty(deviceUUID)) {
			finish();
		}
		
		global =  Global.getInstance();
		// initViews must run before initData: it assigns resources, which initData reads for the
		// dialog text, and the adapter and rootLayout that initData's posted runnables use.
		initViews();
		initData();
	}
	
	/**
	 * Returns the last path segment, ignoring one trailing separator by recursing on the path
	 * without it; with Android's "/" separator, "/a/b/" becomes "/a/b" and then "b", "abc" returns
	 * "abc", and a null or empty path returns null.
	 */
	private String getFileName(String path) {
		String filename = null;
		if(!TextUtils.isEmpty(path)) {
			if(path.contains(File.separator)) {
				int position = path.lastIndexOf(File.separator);
				int pathLength = path.length() -1;
				if(pathLength == position) {
					filename = getFileName(path.substring(0, pathLength));
				}else {
					filename = path.substring(position+1, pathLength+1);
				}
			}else {
				filename = path;
			}
		}
		return filename;
	}
	
	/**
	 * 初始化数据，起动一个线程获取当前远端设备根目录下的文件列表
	 */
	private void initData() {
		// The dialog can be cancelled with Back, but that only hides it; the fetch thread keeps
		// running and still posts its result.
		progressDialog = ProgressDialogExp.show(this, "", resources.getString(R.string.global_operating));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		new Thread() {
			public void run() {
				// The root node is created here on the worker thread, so isRoot treats the null
				// node as root until this runs.
				curRemoteFile = new RemoteFile();
				curRemoteFile.setName(DIRECTORY_ROOT);
				curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
				curRemoteFile.setDirectory(true);
				curRemoteFile.setShareKey(deviceUUID);
				try {
					final List<RemoteFile> rootDirectory = ConnectionUtil.getShareFileList(curRemoteFile, null);
					// A null or empty root listing leaves the adapter's current data in place and
					// only switches to the no-data background.
					if(rootDirectory != null && !rootDirectory.isEmpty()) {
						curRemoteFile.setChildList(rootDirectory);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								sortFiles(rootDirectory);
								sharedFileBrowseAdapter.setDataAndUpdateUI(rootDirectory);
							}
						});
					}else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								rootLayout.setBackgroundResource(R.drawable.remote_no_data_bg);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The failure message is formatted with an empty folder name for the
							// root.
							String content = String.format(resources.getString(R.string.remote_share_get_folder_failed), "");
							ToastExp.makeText(SharedFileBrowseActivity.this, content, Toast.LENGTH_SHORT).show();
						}
					});
					// Returning from the catch still runs the finally block, so the dialog is
					// dismissed on success, empty and failure alike.
					return;
				}finally {
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
		}.start();
	}
	
	/**
	 * 在页面加载完成之后调用，用于第一次加载时加载多张图片
	 */
	private void initStartImages() {
		// Loads thumbnails for the first rows, at most INIT_END_INDEX: with 25 items this calls
		// loadImage(0, 10), with 4 items loadImage(0, 4). It runs at minimum priority after a 100
		// ms pause.
		Thread task = new Thread() {
			@Override
			public void run() {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(sharedFileBrowseAdapter.getCount() >= INIT_END_INDEX) {
					loadImage(0 , INIT_END_INDEX);
				}else {
					loadImage(0 , sharedFileBrowseAdapter.getCount());
				}
			}
		};
		task.setPriority(Thread.MIN_PRIORITY);
		task.start();
	}
	
	/**
	 * 初始化页面控件
	 */
	private void initViews() {
		showRootTitle();
		// resources is assigned here, so code that reads it for dialog and toast text depends on
		// initViews having run.
		resources = getResources();
		sharedFileListView = (ListView) findViewById(R.id.sharedFileListView);
		bottomLayout = findViewById(R.id.bottomLayout);
		rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
		
		downloadBtn = (ImageButton) findViewById(R.id.downloadBtn);
		allChooseCBox = (CheckBox) findViewById(R.id.allChooseCBox);
		remoteFileNumTxv = (TextView) findViewById(R.id.remoteFileNumTxv);
		// The title bar's right button serves as the refresh button and is handled by the rightBtn
		// case in onClick.
		refreshBtn = (ImageView) findViewById(R.id.rightBtn);
		refreshBtn.setOnClickListener(this);
		allChooseCBox.setOnClickListener(this);
		allChooseCBox.setChecked(false);
		downloadBtn.setOnClickListener(this);
		
		sharedFileBrowseAdapter = new SharedFileBrowseAdapter(this, remoteFileList, sharedFileListView);
		sharedFileListView.setAdapter(sharedFileBrowseAdapter);
		sharedFileListView.setOnItemClickListener(this);
		sharedFileListView.setOnScrollListener(this);
		// isEditMode starts false, so this switches it on without touching the checks; from then
		// on tapping a file toggles its checkbox.
		setEditModel(true);
		
	}
	
	/**
	 * 判断当前目录是否为根目录
	 */
	private boolean isRoot() {
		// A null node counts as root; otherwise root means the node's absolute path equals the
		// intent's root path.
		return curRemoteFile == null ? true : DIRECTORY_ROOT.equals(curRemoteFile.getAbsolutePath());
	}
	
	/**
	 * 重新获取远端设备当前路径下的文件列表
	 */
	private void onRefresh() {
		progressDialog = ProgressDialogExp.show(this, "", resources.getString(R.string.global_operating));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		// Checks are cleared before fetching, since the list they refer to is about to be
		// replaced.
		setCheckAll(false);
		new Thread() {
			@Override
			public void run() {
				
				try {
					// The root branch refetches into the existing node and, on an empty result,
					// keeps the previous rows and only shows the no-data background.
					if(isRoot()) {
						curRemoteFile.setName(DIRECTORY_ROOT);
						curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
						curRemoteFile.setDirectory(true);
						final List<RemoteFile> rootDirectory = ConnectionUtil.getShareFileList(curRemoteFile, null);
						if(rootDirectory != null && !rootDirectory.isEmpty()) {
							curRemoteFile.setChildList(rootDirectory);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									sortFiles(rootDirectory);
									showRootTitle();
									sharedFileBrowseAdapter.setDataAndUpdateUI(rootDirectory);
								}
							});
						}else {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									rootLayout.setBackgroundResource(R.drawable.remote_no_data_bg);
								}
							});
						}
					}else {
						// A sub-folder's stored child list is replaced even when empty, so the
						// adapter shows the empty list along with the no-data background.
						final List<RemoteFile> curFolderList = ConnectionUtil.getShareFileList(curRemoteFile, null);
						curRemoteFile.setChildList(curFolderList);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								sortFiles(curFolderList);
								topTitleTxv.setText(curRemoteFile.getName());
								sharedFileBrowseAdapter.setDataAndUpdateUI(curFolderList);
								if(curFolderList.isEmpty()) {
									rootLayout.setBackgroundResource(R.drawable.remote_no_data_bg);
								}else {
									initStartImages();
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							String content = String.format(resources.getString(R.string.remote_share_get_folder_failed), curRemoteFile.getName());
							ToastExp.makeText(SharedFileBrowseActivity.this, content, Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}finally {
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Stops the spinning refresh icon started in onClick, on the UI thread,
					// whatever the fetch outcome.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshBtn.clearAnimation();
						}
					});
				}
			}
		}.start();
	}
	
	
	
	/**
	 * 设置全选或全不选操作
	 */
	private void setCheckAll(boolean checkAll) {
		// Keeps the checkbox, the adapter's checks and the isCheckAll flag in step; onClick
		// toggles from the flag.
		allChooseCBox.setChecked(checkAll);
		if(checkAll) {
			sharedFileBrowseAdapter.checkAll();
		}else {
			sharedFileBrowseAdapter.resetCheck();
		}
		isCheckAll = checkAll;
	}
	
	public boolean isEditMode() {
		return isEditMode;
	}
	
	private void setEditModel(boolean isEditModel) {
		// Nothing happens when the mode is unchanged; leaving edit mode also clears every check.
		if(isEditModel == isEditMode) {
			return;
		}
		if(!isEditModel) {
			setCheckAll(false);
		}
		isEditMode = isEditModel;
	}
	
	public void setCheckedNumText(int checkNum) {
		if(remoteFileNumTxv != null) {
			// A count above 1 uses the plural string; 0 and 1 both use the singular one.
			String checkedNumStr = checkNum > 1 ? getString(R.string.local_file_checked_nums) : getString(R.string.local_file_checked_num);
			String checkedNumTip = String.format(checkedNumStr, checkNum);
			remoteFileNumTxv.setText(checkedNumTip);
		}
	}
	
	/**
	 * @param isEnable 是否允许下载按钮可点击
	 * 设置下载按钮是否可以点击
	 */
	public void refreshDownloadBtn(boolean isEnable) {
		if(downloadBtn != null) {
			if(isEnable) {
				downloadBtn.setEnabled(true);
			}else {
				downloadBtn.setEnabled(false);
			}
		}
	}
	
	/**
	 * 初始化标题栏
	 */
	private void showRootTitle() {
		if(TextUtils.isEmpty(fileName)) {
			topTitleTxv.setText(R.string.xcloud_share_title);
		}else {
			topTitleTxv.setText(fileName);
		}
	}
	
	/*
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back leaves the page when the node is null, at root, or has no parent; otherwise it
		// moves up one level using stored data, with no network call.
		if(curRemoteFile != null) {
			if(isRoot()) {																//当前目录已经是根目录，点击后退，退出当前页面
				// Disabling a running fetch keeps its result from being applied after the page is
				// left.
				if(getRemoteFileListThread != null && getRemoteFileListThread.isAlive()) {
					getRemoteFileListThread.disable();
				}
				super.onBackPressed();
			}else {
				RemoteFile temp = curRemoteFile.getParent();			//获取当前目录的父目录
				if(temp != null) {
					setCheckAll(false);
					// The parent's stored child list is re-sorted and shown again, and the
					// callback restores the scroll position onScrollStateChanged saved on that
					// node.
					List<RemoteFile> oldList = curRemoteFile.getParent().getChildList();
					sortFiles(oldList);
					curRemoteFile = temp;
					if(!isRoot()) {
						topTitleTxv.setText(curRemoteFile.getName());
					}else {
						showRootTitle();
					}
					sharedFileBrowseAdapter.setDataAndUpdateUI(oldList, new CallBack() {
						@Override
						public void call() {
							sharedFileListView.setSelection(curRemoteFile.listviewFirstPosition);
						}
					});
					// Restores the normal background, which the child folder may have switched to
					// the no-data image.
					rootLayout.setBackgroundResource(R.drawable.remote_list_bg);
				}else {													//当前目录没有父目录，退出当前页面
					if(getRemoteFileListThread != null && getRemoteFileListThread.isAlive()) {
						getRemoteFileListThread.disable();
					}
					super.onBackPressed();
				}
			}
		}else {																	//当前目录对象为null，退出当前页面
			if(getRemoteFileListThread != null && getRemoteFileListThread.isAlive()) {
				getRemoteFileListThread.disable();
			}
			super.onBackPressed();
		}
	}
	
	/**
	 * 对远端文件列表按照文件类型(目录在前，文件在后)和文件名称(字母)进行排列
	 */
	private void sortFiles(List<RemoteFile> fileList) {
		// Sorts in place, folders before files, then by name ignoring case: folder "b", file "A",
		// folder "a" become "a", "b", "A".
		Collections.sort(fileList , new Comparator<RemoteFile>() {
			@Override
			public int compare(RemoteFile obj1, RemoteFile obj2) {
				int d1 = obj1.isDirectory() ? 1 : 0;				//如果obj1为目录则d1设为1，否则d1设为0
				int d2 = obj2.isDirectory() ? 1 : 0;				//如果obj2为目录则d2设为1，否则d2设为0
				int result = d2 - d1;								//如果obj1为目录obj2为文件，则result为-1；如果obj1为非目录obj2为目录，则result为1；Obj1和obj2都为目录或都为文件，则result为0
				if(result == 0) {									//如果两个对象都是目录或者文件，则result为0
					result = obj1.getName().compareToIgnoreCase(obj2.getName());
				}
				return result;
			}
		});
	}

	/*
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.downloadBtn:
			final List<RemoteFile> checkedFileList = sharedFileBrowseAdapter.getCheckedFileList();
			// With nothing checked only a hint is shown and no thread starts.
			if(checkedFileList.isEmpty()) {
				ToastExp.makeText(SharedFileBrowseActivity.this, R.string.please_choose_file_tip, Toast.LENGTH_SHORT).show();
				return;
			}
			// Builds download tasks off the UI thread; checked folders are skipped, so only plain
			// files are queued.
			new Thread() {
				@Override
				public void run() {
					List<DownloadFile> downloadFileList = new ArrayList<DownloadFile>();
					for (RemoteFile remoteFile : checkedFileList) {
						if(!remoteFile.isDirectory()) {
							DownloadFile downloadFile = new DownloadFile();
							downloadFile.setDownloadFileRemotePath(remoteFile.getAbsolutePath());
							downloadFile.setFileName(remoteFile.getName());
							downloadFile.setDownloadFileSize(remoteFile.getSize());
							downloadFile.setTransmissionTaskType(TransmissionTaskType.TASK_XCLOUD_SHARE_DOWNLOAD);
							downloadFile.setDestDeviceKey(deviceUUID);
							downloadFileList.add(downloadFile);
						}
					}
					// When either connection check fails the files are queued at once; otherwise
					// they are queued only if checkPayStatus returns true.
					if(!Global.getInstance().isConnected() || DTConnection.getInstance().connectInfo(1) != 1) {
						DownloadQueueManager.addToDownloadQueue(downloadFileList, SharedFileBrowseActivity.this, true);
					}else {
						if(ConnectionUtil.checkPayStatus(Global.getInstance().getCurActivity(), true, null)) {
							DownloadQueueManager.addToDownloadQueue(downloadFileList, SharedFileBrowseActivity.this, true);
						}
					}
					// Checks are cleared on the UI thread in both cases, whether or not anything
					// was queued.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							setCheckAll(false);
						}
					});
				}
			}.start();
			
			break;
		case R.id.allChooseCBox:
			// The toggle follows the isCheckAll flag rather than the checkbox's own state, and
			// setCheckAll then sets the checkbox to match.
			boolean checkAll = isCheckAll;
			setCheckAll(!checkAll);
			break;
		case R.id.rightBtn:
			// Spins the icon around its center, 550 ms per turn, repeating until onRefresh's
			// finally block clears it.
			RotateAnimation roateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			roateAnimation.setDuration(550);
			roateAnimation.setRepeatMode(Animation.RESTART);
			roateAnimation.setRepeatCount(Animation.INFINITE);
			refreshBtn.startAnimation(roateAnimation);
			onRefresh();
			break;
		}
	}
	
	public void showMenu(boolean isShow) {
		if(isShow) {
			// The bar is animated in only when hidden and out only when shown, so repeated calls
			// with the same value do nothing.
			if(!bottomLayout.isShown()) {
				bottomLayout.setVisibility(View.VISIBLE);
				Animation menuAnim = AnimationUtils.loadAnimation(this, R.anim.menu_anim_in);
				bottomLayout.setAnimation(menuAnim);
				Animation btnAnim = AnimationUtils.loadAnimation(this, R.anim.button_scale_anim);
				downloadBtn.setAnimation(btnAnim);
			}
		}else {
			if(bottomLayout.isShown()) {
				Animation menuAnim = AnimationUtils.loadAnimation(this, R.anim.menu_anim_out);
				bottomLayout.setAnimation(menuAnim);
				bottomLayout.setVisibility(View.GONE);
				downloadBtn.clearAnimation();
			}
		}
	}
	
	/**
	 * Most recent folder fetch; onItemClick disables it before starting another, and onBackPressed
	 * disables it when leaving.
	 */
	private GetRemoteFileListThread getRemoteFileListThread;
	
	/**
	 * 获取远程文件列表(只获取下一级目录)
	 */
	private class GetRemoteFileListThread extends Thread {
		private RemoteFile remoteFile;
		/**
		 * Cleared by disable and checked after the network call returns, which decides whether the
		 * result and any error are shown.
		 */
		private boolean isValidate = true;
		
		public GetRemoteFileListThread(RemoteFile object) {
			this.remoteFile = object;
		}
		
		/**
		 * 将标志位设为false，线程获取到的结果不再显示
		 */
		public void disable() {
			isValidate = false;
		}
		
		@Override
		public void run() {
			try {
				List<RemoteFile> nextLevelFolderList = ConnectionUtil.getShareFileList(remoteFile, null);
				if(isValidate) {
					// Links the fetched folder under the current node before making it current;
					// onBackPressed walks back up through this parent link.
					remoteFile.setParent(curRemoteFile);
					curRemoteFile = remoteFile;
					curRemoteFile.setChildList(nextLevelFolderList);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							sortFiles(nextLevelFolderList);
							if(!isRoot()) {
								topTitleTxv.setText(curRemoteFile.getName());
							}else {
								showRootTitle();
							}
							sharedFileBrowseAdapter.setDataAndUpdateUI(nextLevelFolderList, new CallBack() {
								@Override
								public void call() {
									// A newly entered folder opens scrolled to the top.
									sharedFileListView.setSelection(0);
								}
							});
							if(nextLevelFolderList.isEmpty()) {
								rootLayout.setBackgroundResource(R.drawable.remote_no_data_bg);
							}else {
								// For a non-empty folder the rows animate in and the first
								// thumbnails start loading.
								sharedFileListView.startLayoutAnimation();
								initStartImages();
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(isValidate) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							String content = String.format(resources.getString(R.string.remote_share_get_folder_failed), remoteFile.getName());
							ToastExp.makeText(SharedFileBrowseActivity.this, content, Toast.LENGTH_SHORT).show();
						}
					});
				}
				return;
			} finally {
				// Dismisses whichever dialog the shared progressDialog field holds at that moment,
				// in every outcome including a disabled fetch.
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	};
	
	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final RemoteFile remoteFile = (RemoteFile) sharedFileBrowseAdapter.getItem(position);
		if(remoteFile != null) {
			if(remoteFile.isDirectory()) {
					// Checks are cleared and the previous fetch disabled so only the newest folder
					// tap changes the screen.
					setCheckAll(false);
					if(getRemoteFileListThread != null) {
						getRemoteFileListThread.disable();				//将线程中的标志位设为false，不再显示其结果
					}
					progressDialog = ProgressDialogExp.show(this, "", resources.getString(R.string.global_operating));
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(false);
					// The listener reads the field when the dialog is cancelled, so it disables
					// the thread assigned just below.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							getRemoteFileListThread.disable();		//将线程中的标志位设为false，不再显示其结果
						}
					});
					getRemoteFileListThread = new GetRemoteFileListThread(remoteFile);
					getRemoteFileListThread.start();
			}else {
				// Tapping a file only toggles its check, and only in edit mode.
				if(isEditMode) {
					sharedFileBrowseAdapter.changeCheckBox(position);
				}
			}
		}
	}
	

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Takes one row before the first visible one, clamped to 0, through first plus visible
		// count, clamped to the list size: first 5, visible 8, size 20 gives 4 to 12; first 0
		// gives 0 to 8.
		startPosition = firstVisibleItem - 1;
		if(startPosition <= 0) {
			startPosition = 0;
		}
		endPosition = startPosition + visibleItemCount;
		if(endPosition >= remoteFileList.size()) {
			endPosition = remoteFileList.size();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Thumbnails load only once scrolling stops, and the first visible row is stored on
			// the current node for Back to restore.
			loadImage(startPosition, endPosition);
			if(curRemoteFile != null) {
				curRemoteFile.listviewFirstPosition = sharedFileListView.getFirstVisiblePosition();
			}
		}
	}
	
	/**
	 * 加载远端文件的图片
	 */
	protected void loadImage(int startPosition, int endPosition) {
		// An empty or reversed range loads nothing.
		if (startPosition >= endPosition) {
			return;
		}
		for(int i = startPosition ; i < endPosition ; i++) {
			try {
				final RemoteFile remoteFile = remoteFileList.get(i);
				if(remoteFile.isDirectory()) {
					// Row image views are found by a tag equal to the file's absolute path; rows
					// not on screen give null and are skipped.
					ImageView imgView = (ImageView) sharedFileListView.findViewWithTag(remoteFile.getAbsolutePath());
					if(imgView != null) {
						imgView.setImageResource(R.drawable.folder_type);
					}
				}
				// Only non-folder files whose name maps to the image type get a thumbnail.
				if(remoteFile != null && !remoteFile.isDirectory() && FileType.getFileType(remoteFile.getName()) == FileType.IMAGE) {
					final String url = remoteFile.getAbsolutePath();
					final Drawable drawable = AsyncThumbnailLoader.getInstance(getApplicationContext()).loadDrawable(url, new AsyncThumbnailLoader.ImageCallback() {
				    	 @Override
				         public void imageLoaded(Drawable imageDrawable) {
				    		 if(imageDrawable != null) {
				    			 ImageView imageView = (ImageView) sharedFileListView.findViewWithTag(url);
				    			 if(imageView != null) {
				    				 imageView.setImageDrawable(imageDrawable);
				    			 }
				    		 }
				     	 }
					  });
					// A drawable returned at once is set on the UI thread; otherwise the callback
					// sets the one it receives later.
					if(drawable != null) {
						final ImageView imageView = (ImageView) sharedFileListView.findViewWithTag(url);
						if(imageView != null) {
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
				// Each item's failure is caught on its own, so an out-of-range index or bad item
				// does not stop the rest of the range.
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Stops pending thumbnail loads before the activity is destroyed.
		AsyncThumbnailLoader.getInstance(getApplicationContext()).stopLoadingTask();
		super.onDestroy();
	}
}
