/*
 * Browses a remote PC's shared folders one level at a time. The user can tick files and queue them
 * for download, or request a share code for the current folder. Listings are fetched on background
 * threads through ConnectionUtil, and the results are posted to the UI thread via mHandler, where
 * they are sorted and handed to the adapter. curRemoteFile is shared between those threads and the
 * UI; each folder opened by tapping is linked to its parent, so Back can walk up using cached
 * child lists. Thumbnails load for the visible rows after scrolling stops or after a folder is
 * shown.
 */
package com.priviren.xcloud.widget.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.DTConnection;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.expandwidget.ListViewExp;
import com.priviren.xcloud.expandwidget.ProgressDialogExp;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.interfaces.OnPCConnectChangedListener;
import com.priviren.xcloud.manager.DownloadQueueManager;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.widget.adapter.RemoteFileListAdapter;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 远程文件夹浏览
 */
public class RemoteShareFloderActivity extends RemoteBaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, ListViewExp.OnRefreshListener,
		AbsListView.OnScrollListener, OnPCConnectChangedListener {
	/**
	 * Sentinel name and path for the synthetic root node; isRoot compares the current node's path
	 * against it.
	 */
	public static final String DIRECTORY_ROOT = "ROOT";
	private ListViewExp remoteFileListView;// 远程盘文件列表
	private RemoteFileListAdapter remoteFileListAdapter;// 远程盘文件列表适配器
	private LinearLayout rootLayout;// 远程盘根布局
	private View bottomLayout;// 底部布局
	private CheckBox allChooseCBox;// 全选按钮
	private ImageButton downloadBtn;// 下载按钮
	private TextView remoteFileNumTxv;// 选中文件数量

	private ProgressDialog progressDialog;// 进度条对话框
	/**
	 * Holds only the latest folder-opening thread, so a new tap can disable the previous one and
	 * its late reply is dropped. The root load in onCreate uses a local thread instead.
	 */
	private GetRemoteFileListThread getRemoteFileListThread;// 远程文件列表更新线程
	/**
	 * Passed to the adapter in onCreate; loadImage and onScroll index into this list by row
	 * position.
	 */
	private List<RemoteFile> remoteFileList = new ArrayList<RemoteFile>();// 远程文件列表
	/**
	 * Written by background threads and read on the UI thread; null until the root-loading thread
	 * in onCreate assigns a root node.
	 */
	private RemoteFile curRemoteFile;// 当前远程文件
	private boolean isEditMode;// 是否编辑模式
	private boolean isCheckAll;// 是否全选
	/**
	 * Set by onScroll and consumed by loadImage when scrolling stops; endPosition is exclusive.
	 */
	private int startPosition;// 当前界面显示列表项中的开始位置
	private int endPosition;// 当前界面显示列表项中的结束位置
	private Global global;
	/**
	 * Number of leading rows whose thumbnails are loaded right after a folder is shown.
	 */
	private int INIT_END_INDEX = 10;

	/**
	 * 初始化图片
	 */
	private void initStartImages() {
		// Sleeps 100 ms before reading the adapter count, then loads the first min(count, 10) rows
		// off the UI thread. For example, a 4-item folder gives loadImage(0, 4).
		Thread initImageThread = new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (remoteFileListAdapter.getCount() >= INIT_END_INDEX) {
					loadImage(0, INIT_END_INDEX);
				} else {
					loadImage(0, remoteFileListAdapter.getCount());
				}
			}
		};
		initImageThread.setPriority(Thread.MIN_PRIORITY);
		initImageThread.start();
	}

	/**
	 * 是否根目录
	 */
	private boolean isRoot() {
		// A null current node counts as root, so Back and share treat the not-yet-loaded state as
		// the top level.
		return null == curRemoteFile ? true : DIRECTORY_ROOT
				.equals(curRemoteFile.getAbsolutePath());
	}
	
	/**
	 * 设置是否全选
	 * 
	 * @param isCheckAll 是否全选
	 */
	private void setCheckAll(boolean isCheckAll) {
		// Keeps the checkbox, the adapter's checks and the isCheckAll flag in step; onClick
		// toggles from the flag, so all three must change together.
		allChooseCBox.setChecked(isCheckAll);
		if (isCheckAll) {
			remoteFileListAdapter.checkAll();
		} else {
			remoteFileListAdapter.resetCheck();
		}
		this.isCheckAll = isCheckAll;
	}

	/**
	 * 设置编辑模式
	 * 
	 * @param isEditMode 编辑模式
	 */
	private void setEditModel(boolean isEditMode) {
		// Returns early if the mode is unchanged; leaving edit mode also clears every check.
		if (isEditMode == this.isEditMode) {
			return;
		}
		if (!isEditMode) {
			setCheckAll(false);
		}
		this.isEditMode = isEditMode;
	}

	/**
	 * 对远程文件列表进行排序
	 */
	private void sortFiles(List<RemoteFile> fileList) {
		Collections.sort(fileList, new Comparator<RemoteFile>() {
			@Override
			public int compare(RemoteFile lhs, RemoteFile rhs) {
				boolean lDirectory = lhs.isDirectory();
				boolean rDirectory = rhs.isDirectory();
				// Directories sort before files. With a file on the left and a directory on the
				// right, 1 - 0 = 1 puts the directory first. Equal kinds fall back to a
				// case-insensitive name comparison.
				int compare = (rDirectory ? 1 : 0) - (lDirectory ? 1 : 0);
				if (compare == 0) {
					compare = lhs.getName().compareToIgnoreCase(rhs.getName());
				}
				return compare;
			}
		});
	}

	/**
	 * 获取当前是否编辑模式
	 */
	public boolean isEditMode() {
		return isEditMode;
	}

	/**
	 * 加载图片
	 */
	protected void loadImage(int start, int end) {
		// Indices into remoteFileList with end exclusive; an empty or inverted range does nothing.
		if (start < end) {
			for (int i = start; i < end; i++) {
				try {
					final RemoteFile remoteFile = remoteFileList.get(i);
					// Folder rows get the folder icon directly; the row's ImageView is found by
					// its path tag.
					if (remoteFile.isDirectory()) {
						ImageView imageView = (ImageView) remoteFileListView
								.findViewWithTag(remoteFile.getAbsolutePath());
						if (null != imageView) {
							imageView.setImageResource(R.drawable.folder_type);
						}
					}
					// Only files whose name FileType classifies as IMAGE get thumbnails.
					if (remoteFile != null && !remoteFile.isDirectory()
							&& FileType.getFileType(remoteFile.getName()) == FileType.IMAGE) {
						final String url = remoteFile.getAbsolutePath();
						// The loader either returns a drawable at once, which is applied below, or
						// delivers it later through the callback. The callback looks the row up by
						// tag again and skips it if that view is no longer found.
						Drawable drawable = AsyncThumbnailLoader.getInstance(
								getApplicationContext()).loadDrawable(url,
								new AsyncThumbnailLoader.ImageCallback() {
									@Override
									public void imageLoaded(
											Drawable imageDrawable) {
										if (null != imageDrawable) {
											ImageView imageView = (ImageView) remoteFileListView
													.findViewWithTag(url);
											if (null != imageView) {
												imageView
														.setImageDrawable(imageDrawable);
											}
										}
									}
								});
						if (null != drawable) {
							final ImageView imageView = (ImageView) remoteFileListView
									.findViewWithTag(url);
							if (null != imageView) {
								final Drawable imageDrawable = drawable;
								// loadImage also runs on the background thread started by
								// initStartImages, so the view update is posted to the UI thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										imageView
										.setImageDrawable(imageDrawable);										
									}
								});
							}
						}
					}
				} catch (Exception e) {
					// A failure on one row, such as an index beyond a list that has since shrunk,
					// skips only that row.
					continue;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving the screen disables any pending folder load so that its result is ignored.
		if (null != curRemoteFile) {
			if (isRoot()) {
				if (null != getRemoteFileListThread && getRemoteFileListThread.isAlive()) {
					getRemoteFileListThread.disable();
				}
				super.onBackPressed();
			} else {
				// Going up uses the parent's cached child list with no network call. After the
				// adapter updates, the parent's saved scroll position is restored.
				RemoteFile parent = curRemoteFile.getParent();
				if (null != parent) {
					setCheckAll(false);
					final List<RemoteFile> remoteFileList = curRemoteFile.getParent().getChildList();
					sortFiles(remoteFileList);
					// Pending thumbnail loads for the folder being left are stopped.
					AsyncThumbnailLoader.getInstance(getApplicationContext()).stopLoadingTask();
					curRemoteFile = parent;
					if (!isRoot()) {
						topTitleTxv.setText(curRemoteFile.getName());
					} else {
						topTitleTxv.setText(R.string.nas_pc_menu_name);
					}
					this.remoteFileListAdapter.setDataAndUpdateUI(remoteFileList, new CallBack() {
						@Override
						public void call() {
							// listviewFirstPosition was saved by onScrollStateChanged while the
							// parent was on screen.
							remoteFileListView.setSelection(curRemoteFile.listviewFirstPosition);
						}
					});
					rootLayout.setBackgroundResource(R.drawable.remote_list_bg);
				} else {
					// A non-root node with no parent link simply leaves the screen.
					if (null != getRemoteFileListThread && getRemoteFileListThread.isAlive()) {
						getRemoteFileListThread.disable();
					}
					super.onBackPressed();
				}
			}
		} else {
			if (null != getRemoteFileListThread && getRemoteFileListThread.isAlive()) {
				getRemoteFileListThread.disable();
			}
			super.onBackPressed();
		}
	}
	
	/**
	 * {@inheritDoc} <br>
	 * Description: 1.全选/取消<br>
	 * 2.下载文件<br>
	 * 3.切换编辑模式<br>
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.allChooseCBox:// 全选
			setCheckAll(!isCheckAll);
			break;
		case R.id.downloadBtn:// 下载
			// When the connection check fails, nothing is queued and the selection is kept.
			if (!ConnectionUtil.checkStatus(this, true)) {
				break;
			}
			final List<RemoteFile> checkedFileList = remoteFileListAdapter
					.getCheckedFileList();
			if (checkedFileList.isEmpty()) {
				ToastExp.makeText(this, R.string.please_choose_file_tip,
						Toast.LENGTH_SHORT).show();
			} else {
				// Conversion and queueing run off the UI thread. Checked directories are skipped;
				// only files become DownloadFile entries.
				new Thread() {
					public void run() {
						final List<DownloadFile> downloadFileList = new ArrayList<DownloadFile>();
						for (RemoteFile remoteFile : checkedFileList) {
							if (!remoteFile.isDirectory()) {
								DownloadFile downloadFile = new DownloadFile();
								downloadFile.setDownloadFileRemotePath(remoteFile
										.getAbsolutePath());
								downloadFile.setFileName(remoteFile.getName());
								downloadFile.setDownloadFileSize(remoteFile
										.getSize());
								downloadFileList.add(downloadFile);
							}
						}
						// When connected and connectInfo(1) returns 1, queueing also requires
						// checkPayStatus to pass; otherwise the files are queued without that
						// check. In both cases the checks are then cleared on the UI thread.
						if (Global.getInstance().isConnected() && DTConnection.getInstance().connectInfo(1) == 1) {
							if (ConnectionUtil.checkPayStatus(Global.getInstance().getCurActivity(), true, null)) {
								DownloadQueueManager.addToDownloadQueue(downloadFileList, RemoteShareFloderActivity.this, true);
							}
						} else {
							DownloadQueueManager.addToDownloadQueue(downloadFileList, RemoteShareFloderActivity.this, true);
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								setCheckAll(false);
							}
						});
					}
				}.start();
			}
			break;
		case R.id.topRightBtn:
			setEditModel(!isEditMode);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate; topTitleTxv and mHandler are not declared in
		// this class and come from RemoteBaseActivity.
		setContentView(R.layout.remote_file_list);
		super.onCreate(savedInstanceState);
		topTitleTxv.setText(R.string.nas_pc_menu_name);
		global = Global.getInstance();
		// Registered here and unregistered in onDestroy; the callbacks enable or disable the
		// download button.
		global.registerOnPCConnectChangedListener(this);
		resources = getResources();
		remoteFileListView = (ListViewExp) findViewById(R.id.remoteFileListView);
		bottomLayout = (View) findViewById(R.id.bottomLayout);
		rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
		downloadBtn = (ImageButton) findViewById(R.id.downloadBtn);
		allChooseCBox = (CheckBox) findViewById(R.id.allChooseCBox);

		remoteFileNumTxv = (TextView) findViewById(R.id.remoteFileNumTxv);

		allChooseCBox.setOnClickListener(this);
		allChooseCBox.setChecked(false);
		downloadBtn.setOnClickListener(this);
		refreshDownloadBtn(global.isConnected());

		remoteFileListAdapter = new RemoteFileListAdapter(this, remoteFileList,
				remoteFileListView);
		remoteFileListView.setAdapter(remoteFileListAdapter);
		remoteFileListView.setOnItemClickListener(this);// 设置ListView的单击事件
		remoteFileListView.setonRefreshListener(this);// 设置监听器
		remoteFileListView.setOnScrollListener(this);

		// Edit mode starts on, so tapping a file row toggles its checkbox straight away.
		setEditModel(true);

		// The dialog is dismissed in the loading thread's finally block, whether the listing
		// succeeds or fails.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialogExp.show(this,
					"", resources.getString(R.string.global_operating));
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		// This local variable shadows the field, so Back and folder taps cannot disable this root
		// load.
		Thread getRemoteFileListThread = new Thread() {
			public void run() {
				// A fresh root node is assigned before the network call, so isRoot is already true
				// while the load runs.
				curRemoteFile = new RemoteFile();
				curRemoteFile.setName(DIRECTORY_ROOT);
				curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
				curRemoteFile.setDirectory(true);
				try {
					final List<RemoteFile> remoteFileList = ConnectionUtil.getRootDirectory();
					// A null or empty root listing only switches the background; the adapter keeps
					// its empty list.
					if (null == remoteFileList || remoteFileList.isEmpty()) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								rootLayout
								.setBackgroundResource(R.drawable.remote_no_data_bg);
							}
						});
					} else {
						curRemoteFile.setName(DIRECTORY_ROOT);
						curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
						curRemoteFile.setDirectory(true);
						curRemoteFile.setChildList(remoteFileList);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Sorting happens on the UI thread just before the list reaches
								// the adapter.
								sortFiles(remoteFileList);								
								remoteFileListAdapter.setDataAndUpdateUI(remoteFileList);																
							}
						});
					}
				} catch (ConnectException e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							String format = resources.getString(R.string.remote_share_get_folder_failed);
							// The root has no display name here, so an empty string fills the
							// failure message.
							String string = String.format(format, "");
							ToastExp.makeText(RemoteShareFloderActivity.this, string, Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					if (null != progressDialog && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			};
		};
		getRemoteFileListThread.start();
	}

	@Override
	protected void onDestroy() {
		// Stops thumbnail work and detaches from connection callbacks before the activity is torn
		// down.
		AsyncThumbnailLoader.getInstance(getApplicationContext()).stopLoadingTask();
		global.unregisterOnPCConnectChangedListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions are one higher than adapter positions: a tap on list position 3 reads
		// adapter item 2. onScroll applies the same shift.
		final int fixedPosition = position - 1;
		final RemoteFile remoteFile = (RemoteFile) remoteFileListAdapter
				.getItem(fixedPosition);
		if (!ConnectionUtil.checkStatus(this, true)) {
			return;
		}
		if (null == remoteFile) {
			return;
		}
		// Opening a folder disables any earlier load, clears checks, stops thumbnails and starts a
		// new thread for this folder.
		if (remoteFile.isDirectory()) {
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = ProgressDialogExp.show(this,
						"", resources.getString(R.string.global_operating));
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				// The listener reads the field when the cancel happens, so it disables the thread
				// assigned below.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						getRemoteFileListThread.disable();
					}
				});
			}
			setCheckAll(false);
			if (null != getRemoteFileListThread) {
				getRemoteFileListThread.disable();
			}
			AsyncThumbnailLoader.getInstance(getApplicationContext()).stopLoadingTask();
			getRemoteFileListThread = new GetRemoteFileListThread(remoteFile);
			getRemoteFileListThread.start();
		} else {
			// File rows toggle only in edit mode; otherwise a tap does nothing.
			if (isEditMode) {
				remoteFileListAdapter.changeCheckBox(fixedPosition);
			}
		}
	}
	
	@Override
	public void onPCConnected(PCDevice pcDevice, boolean isMatch) {
		// The button update is posted to the UI thread because these callbacks are not bound to
		// it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshDownloadBtn(true);
			}
		});
	}

	@Override
	public void onPCDisconnect() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshDownloadBtn(false);
			}
		});
	}
	
	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads the current level: the root through getRootDirectory, otherwise
		// curRemoteFile through getDirectory, replacing its cached children.
		setCheckAll(false);
		new Thread() {
			public void run() {
				try {
					if (isRoot()) {
						final List<RemoteFile> remoteFileList = ConnectionUtil.getRootDirectory();
						if (null == remoteFileList || remoteFileList.isEmpty()) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									rootLayout.setBackgroundResource(R.drawable.remote_no_data_bg);
								}
							});
						} else {
							// The existing root node object is kept and only its child list is
							// replaced.
							curRemoteFile.setName(DIRECTORY_ROOT);
							curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
							curRemoteFile.setDirectory(true);
							curRemoteFile.setChildList(remoteFileList);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									sortFiles(remoteFileList);									 
									topTitleTxv.setText(R.string.nas_pc_menu_name);
									remoteFileListAdapter.setDataAndUpdateUI(remoteFileList);
								}
							});
						}
					} else {
						// Unlike the root case, an empty result here still updates the adapter and
						// then switches the background.
						final List<RemoteFile> curFolderList = ConnectionUtil.getDirectory(curRemoteFile);
						curRemoteFile.setChildList(curFolderList);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								sortFiles(curFolderList);								
								topTitleTxv.setText(curRemoteFile.getName());
								remoteFileListAdapter.setDataAndUpdateUI(curFolderList);
								if (curFolderList.isEmpty()) {
									rootLayout.setBackgroundResource(R.drawable.remote_no_data_bg);
								} else {
									initStartImages();
								}
							}
						});
					}
				} catch (ConnectException e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							String format = resources.getString(R.string.remote_share_get_folder_failed);
							// The failure message names the current folder.
							String string = String.format(format, curRemoteFile.getName());
							ToastExp.makeText(RemoteShareFloderActivity.this, string, Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					if (null != progressDialog && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// onRefreshComplete is always posted, on success or failure, so the pull
					// header resets.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							remoteFileListView.onRefreshComplete();
						}
					});
				}
			}
		}.start();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The first visible index counts a leading row, so start is first - 1 clamped at 0, and
		// end is clamped to the list size. For example, first 5, 8 visible and 20 items gives
		// 4..12; first 1 gives start 0.
		remoteFileListView.setFirstItemIndex(firstVisibleItem);
		startPosition = firstVisibleItem - 1;
		if (startPosition <= 0) {
			startPosition = 0;
		}
		endPosition = startPosition + visibleItemCount;
		if (endPosition >= remoteFileList.size()) {
			endPosition = remoteFileList.size();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Images load only once scrolling stops. The first visible position is saved on the
		// current node for Back to restore.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// 加载可见项目的图片
			loadImage(startPosition, endPosition);
			if (null != curRemoteFile) {
				curRemoteFile.listviewFirstPosition = remoteFileListView
						.getFirstVisiblePosition();
			}
		}
	}
	
	/**
	 * 获取远程文件列表线程
	 */
	private class GetRemoteFileListThread extends Thread {
		/**
		 * The folder to open; it becomes curRemoteFile only if the load succeeds while still
		 * enabled.
		 */
		private RemoteFile remoteFile;
		/**
		 * Cleared by disable from the UI thread and read only after the network call returns.
		 */
		private boolean isValidate = true;

		public GetRemoteFileListThread(RemoteFile remoteFile) {
			this.remoteFile = remoteFile;
		}

		public void disable() {
			isValidate = false;
		}

		@Override
		public void run() {
			try {
				final List<RemoteFile> nextLevelFolderList = ConnectionUtil
						.getDirectory(remoteFile);
				// A disabled thread still finishes its network call but discards the result; the
				// dialog is dismissed in finally either way.
				if (isValidate) {
					// This parent link is what onBackPressed follows to go up.
					remoteFile.setParent(curRemoteFile);
					curRemoteFile = remoteFile;
					curRemoteFile.setChildList(nextLevelFolderList);
					mHandler.post(new Runnable() {
						@Override
						public void run() {							
							sortFiles(nextLevelFolderList);							
							if (!isRoot()) {
								topTitleTxv.setText(curRemoteFile.getName());
							} else {
								topTitleTxv.setText(R.string.nas_pc_menu_name);
							}
							remoteFileListAdapter.setDataAndUpdateUI(
									nextLevelFolderList, new CallBack() {
										@Override
										public void call() {
											// A newly opened folder always starts scrolled to the
											// top.
											remoteFileListView.setSelection(0);
										}
									});
							if (nextLevelFolderList.isEmpty()) {
								rootLayout
								.setBackgroundResource(R.drawable.remote_no_data_bg);
							} else {
								remoteFileListView
								.startLayoutAnimation();
								initStartImages();
							}
						}
					});
				}
			} catch (ConnectException e) {
				e.printStackTrace();
				if (isValidate) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							String format = resources.getString(R.string.remote_share_get_folder_failed);
							String string = String.format(format, remoteFile
									.getName());
							ToastExp.makeText(RemoteShareFloderActivity.this, string,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			} finally {
				if (null != progressDialog && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * 刷新下载按钮状态
	 */
	public void refreshDownloadBtn(boolean isEnabled) {
		// Null check lets connection callbacks arrive before onCreate has found the button.
		if (null != downloadBtn) {
			if (isEnabled) {
				downloadBtn.setEnabled(true);
			} else {
				downloadBtn.setEnabled(false);
			}
		}
	}

	/**
	 * 设置选中文件数量
	 * 
	 * @param checkedNums 选中文件数量
	 */
	public void setCheckedNumText(int checkedNums) {
		if (null != remoteFileNumTxv) {
			// Uses the plural string only for more than one checked item; 0 and 1 use the
			// singular.
			String format = checkedNums > 1 ? getString(R.string.local_file_checked_nums)
					: getString(R.string.local_file_checked_num);
			String string = String.format(format, checkedNums);
			remoteFileNumTxv.setText(string);
		}
	}

	@Override
	void shareRemoteFile() {
		// Requests a share code for the current node off the UI thread. A null or empty code shows
		// a failure toast; otherwise RemoteFileSharedActivity opens with the code and a display
		// name.
		progressDialog = ProgressDialogExp.show(this, "",
				resources.getString(R.string.global_operating));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);

		new Thread(new Runnable() {
			@Override
			public void run() {
				final String shareCode = ConnectionUtil.shareRemoteFile(curRemoteFile, null);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (TextUtils.isEmpty(shareCode)) {
							ToastExp.makeText(RemoteShareFloderActivity.this,
									getString(R.string.share_file_fail_tip), 0).show();
						} else {
							Intent intent = new Intent();
							intent.setClass(RemoteShareFloderActivity.this, RemoteFileSharedActivity.class);
							intent.putExtra("share_code", shareCode);
							// At the root, the menu name is shown instead of the sentinel node
							// name.
							if (isRoot()) {
								intent.putExtra("share_name", getString(R.string.nas_pc_menu_name));
							} else {
								intent.putExtra("share_name", curRemoteFile.getName());
							}
							startActivity(intent);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 显示/隐藏底部按钮栏
	 */
	public void showMenu(boolean isShow) {
		// Animates only when the visibility actually changes. Showing the bar also scales the
		// download button; hiding it clears that button's animation.
		if (isShow) {
			if (!bottomLayout.isShown()) {
				bottomLayout.setVisibility(View.VISIBLE);
				Animation menuAnimation = AnimationUtils.loadAnimation(this,
						R.anim.menu_anim_in);
				bottomLayout.setAnimation(menuAnimation);
				
				Animation btAnimation = AnimationUtils.loadAnimation(this, R.anim.button_scale_anim);
				downloadBtn.setAnimation(btAnimation);
			}
		} else {
			if (bottomLayout.isShown()) {
				Animation menuAnimation = AnimationUtils.loadAnimation(this,
						R.anim.menu_anim_out);
				bottomLayout.setAnimation(menuAnimation);
				bottomLayout.setVisibility(View.GONE);				
				downloadBtn.clearAnimation();
			}
		}
	}

}
