/*
 * Shows the shared folders of a remote host as a browsable list, fetching each level over the
 * network on worker threads and handing results to the adapter through mHandler on the UI thread.
 * curRemoteFile is the folder being shown; opening a directory links it to its parent and caches
 * its children, so going back redisplays the parent's cached list without a new fetch.
 * Pull-to-refresh refetches the current level. Edit mode shows a bottom bar for checking files and
 * queuing them for download. Image thumbnails are loaded for the visible rows once scrolling
 * stops, and every displayed list is first sorted with directories ahead of files.
 */
package com.priviren.xcloud.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.adapter.RemoteFileListAdapter;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.expandwidget.ListViewExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.manager.DownloadQueueManager;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.ConnectionUtil;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 已分享数据类 
 */
public class RemoteShareFloderActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener, ListViewExp.OnRefreshListener, AbsListView.OnScrollListener {

	/**
	 * 根目录名常量
	 */
	public static final String DIRECTORY_ROOT = "ROOT";
	/**
	 * 当前远程文件夹
	 */
	private RemoteFile curRemoteFile;
	/**
	 * Guide overlay, shown only until the user taps it once; the tap is saved in the global
	 * preferences.
	 */
	protected ImageView maskImageView;
	/**
	 * 远程文件列表数据源
	 */
	private List<RemoteFile> remoteFileList = new ArrayList<RemoteFile>();

	/**
	 * 远程文件列表显示view
	 */
	private ListViewExp remoteFileListView;
	/**
	 * 远程文件列表适配器
	 */
	private RemoteFileListAdapter remoteFileListAdapter;
	/**
	 * 下载按钮，全选按钮
	 */
	private Button downloadBtn, allChooseBtn;
	/**
	 * 是否为编辑模式，是否全选
	 */
	private boolean isEditMode, isCheckAll;
	/**
	 * 编辑模式下需要显示和隐藏的底部菜单的布局
	 */
	private View bottomLayout, noDataLayout;

	/**
	 * At most one listing fetch matters at a time: before a new one starts, the previous one is
	 * disabled so its late result is dropped.
	 */
	private GetRemoteFileListThread getRemoteFileListThread;
	private ProgressDialog progressDialog;
	/**
	 * Number of rows whose thumbnails are loaded right after a folder is shown.
	 */
	private int INIT_END_INDEX = 10;
	/**
	 * Half-open row range [startPosition, endPosition) of visible items, kept by onScroll and used
	 * for thumbnail loading when scrolling stops.
	 */
	private int startPosition, endPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base onCreate; the inherited topBarLayout, topTitleTxv and
		// topRightBtn are used only after that call.
		setContentView(R.layout.remote_file_list);
		super.onCreate(savedInstanceState);
		topBarLayout.setBackgroundResource(R.drawable.list_item_pc_bg);
		topTitleTxv.setText(R.string.remote_share_folder);
		maskImageView = (ImageView) findViewById(R.id.maskImage);
		if (!Global.getInstance().isShownRemoteFileGuide()) {
			maskImageView.setVisibility(View.VISIBLE);
			maskImageView.setOnClickListener(this);
		}
		topRightBtn.setVisibility(View.VISIBLE);
		topRightBtn.setOnClickListener(this);
		resources = getResources();
		remoteFileListView = (ListViewExp) findViewById(R.id.remoteFileListView);
		bottomLayout = findViewById(R.id.bottomLayout);
		noDataLayout = findViewById(R.id.noDataLayout);
		downloadBtn = (Button) findViewById(R.id.downloadBtn);
		allChooseBtn = (Button) findViewById(R.id.allChooseBtn);

		allChooseBtn.setOnClickListener(this);
		downloadBtn.setOnClickListener(this);
		remoteFileListAdapter = new RemoteFileListAdapter(this, remoteFileList, remoteFileListView);
		remoteFileListView.setAdapter(remoteFileListAdapter);
		remoteFileListView.setOnItemClickListener(this);
		remoteFileListView.setonRefreshListener(this);
		remoteFileListView.setOnScrollListener(this);

		// A blocking progress dialog covers the initial root fetch; it can be dismissed with back
		// but not by touching outside.
		progressDialog = ProgressDialog.show(this, "", resources.getString(R.string.global_operating));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		new Thread() {
			@Override
			public void run() {
				// The root folder is a synthetic RemoteFile whose name and path are both ROOT;
				// isRoot depends on that path.
				curRemoteFile = new RemoteFile();
				curRemoteFile.setName(DIRECTORY_ROOT);
				curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
				curRemoteFile.setDirectory(true);
				try {
					final List<RemoteFile> rootDirectory = ConnectionUtil.getRootDirectory();
					// A null result leaves the list empty and shows no message; the dialog is
					// still dismissed in finally.
					if (rootDirectory != null) {
						curRemoteFile.setName(DIRECTORY_ROOT);
						curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
						curRemoteFile.setDirectory(true);
						curRemoteFile.setChildList(rootDirectory);
						mHandler.post(new Runnable() {
							public void run() {
								sortFiles(rootDirectory);
								remoteFileListAdapter.setDataAndUpdateUI(rootDirectory);
							}
						});
					}
				} catch (ConnectException e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						public void run() {
							String tip = resources.getString(R.string.remote_share_get_folder_failed);
							// The failure message takes a folder name; for the root an empty
							// string is filled in.
							tip = String.format(tip, "");
							Toast.makeText(RemoteShareFloderActivity.this, tip, Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
		}.start();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Adapter index is the list position minus one, so list position 1 reads item 0.
		position = position - 1;
		final RemoteFile remoteFile = (RemoteFile) remoteFileListAdapter.getItem(position);
		// With no connection nothing happens, not even checkbox toggling in edit mode.
		if (!ConnectionUtil.checkStatus(this, true)) {
			return;
		}
		if (null != remoteFile) {
			if (isEditMode) {
				// In edit mode only files can be checked; tapping a directory does nothing.
				if (!remoteFile.isDirectory()) {
					remoteFileListAdapter.changeCheckBox(position);
				}
			} else {
				if (remoteFile.isDirectory()) {
					if (getRemoteFileListThread != null) {
						getRemoteFileListThread.disable();
					}
					progressDialog = ProgressDialog.show(this, "", resources.getString(R.string.global_operating));
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(false);
					// Cancelling the dialog disables the thread stored in the field at that
					// moment, which is the one started just below.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							getRemoteFileListThread.disable();
						}
					});
					getRemoteFileListThread = new GetRemoteFileListThread(remoteFile);
					getRemoteFileListThread.start();
				}
			}
		}
	}

	/**
	 * Fetches one folder's children; when disable has been called before the fetch returns, the
	 * result and any error message are ignored, though the network call itself runs to completion.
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
				final List<RemoteFile> nextLevelFolderList = ConnectionUtil.getDirectory(remoteFile);
				if (isValidate) {
					// The opened folder is linked to the folder shown so far before it becomes
					// current, which is what lets onBackPressed climb back up.
					remoteFile.setParent(curRemoteFile);
					curRemoteFile = remoteFile;
					curRemoteFile.setChildList(nextLevelFolderList);

					mHandler.post(new Runnable() {
						public void run() {
							sortFiles(nextLevelFolderList);
							remoteFileListAdapter.setDataAndUpdateUI(nextLevelFolderList);
							// An empty folder shows the no-data view and skips the layout
							// animation and thumbnail loading.
							if (nextLevelFolderList.isEmpty()) {
								noDataLayout.setVisibility(View.VISIBLE);
								return;
							}
							remoteFileListView.startLayoutAnimation();
							initStartImages();
						}
					});
				}
			} catch (ConnectException e) {
				e.printStackTrace();
				if (isValidate) {
					mHandler.post(new Runnable() {
						public void run() {
							String tip = resources.getString(R.string.remote_share_get_folder_failed);
							tip = String.format(tip, remoteFile.getName());
							Toast.makeText(RemoteShareFloderActivity.this, tip, Toast.LENGTH_SHORT).show();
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

	private boolean isRoot() {
		// A null current folder also counts as root.
		return curRemoteFile == null ? true : DIRECTORY_ROOT.equals(curRemoteFile.getAbsolutePath());
	}

	@Override
	public void onBackPressed() {
		// Order of handling: at the root, back first leaves edit mode, then leaves the screen;
		// below the root, back first leaves edit mode, then shows the parent from its cached child
		// list.
		if (curRemoteFile != null) {
			if (isRoot()) {
				if (isEditMode) {
					setEditModel(false);
				} else {
					if (getRemoteFileListThread != null && getRemoteFileListThread.isAlive()) {
						getRemoteFileListThread.disable();
					}
					super.onBackPressed();
				}
			} else {
				// The no-data view is hidden on every back press below the root, including one
				// that only leaves edit mode.
				noDataLayout.setVisibility(View.GONE);
				RemoteFile parentRemoteFile = curRemoteFile.getParent();
				if (parentRemoteFile != null) {
					if (isEditMode) {
						setEditModel(false);
					} else {
						final List<RemoteFile> preLevelFolderList = curRemoteFile.getParent().getChildList();
						sortFiles(preLevelFolderList);
						remoteFileListAdapter.setDataAndUpdateUI(preLevelFolderList);

						// Only the parent's cached list is redisplayed; no fetch is made, so
						// changes on the host since that level was loaded are not shown.
						curRemoteFile = parentRemoteFile;
					}
				} else {
					// A non-root folder without a parent has nowhere to go back to, so the screen
					// is closed.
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
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.allChooseBtn:
			// The select-all button toggles; its label switches to the opposite action.
			setCheckAll(!isCheckAll);
			break;
		case R.id.maskImage:
			maskImageView.setVisibility(View.GONE);
			Global.getInstance().setShownRemoteFileGuide(true);
			Global.getInstance().saveGlobalConfigToPref(this);
			break;
		case R.id.topRightBtn:
			setEditModel(!isEditMode);
			break;
		case R.id.downloadBtn:
			if (!ConnectionUtil.checkStatus(this, true)) {
				return;
			}
			final List<RemoteFile> checkedFileList = remoteFileListAdapter.getCheckedFileList();
			// An empty selection shows a hint and queues nothing.
			if (checkedFileList.isEmpty()) {
				Toast.makeText(this, R.string.please_choose_file_tip, Toast.LENGTH_SHORT).show();
				break;
			}
			new Thread() {
				public void run() {

					List<DownloadFile> downloadFileList = new ArrayList<DownloadFile>();
					for (RemoteFile remoteFile : checkedFileList) {
						// Only checked files are queued; checked directories are skipped, so a
						// selection of directories alone queues an empty list.
						if (!remoteFile.isDirectory()) {
							DownloadFile downloadFile = new DownloadFile();
							downloadFile.setDownloadFileRemotePath(remoteFile.getAbsolutePath());
							downloadFile.setFileName(remoteFile.getName());
							downloadFile.setDownloadFileSize(remoteFile.getSize());
							downloadFileList.add(downloadFile);
						}
					}
					// Queuing runs off the UI thread; edit mode is closed on the UI thread only
					// after it returns.
					DownloadQueueManager.addToDownloadQueue(downloadFileList, RemoteShareFloderActivity.this, true);
					mHandler.post(new Runnable() {
						public void run() {
							setEditModel(false);
						}
					});
				}
			}.start();
		}
	}

	@Override
	public void onRefresh() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Root refreshes reload the top level; any other folder is refetched and its
					// cached child list replaced, so later back navigation into it is not affected
					// but its parent's cache is.
					if (isRoot()) {
						final List<RemoteFile> rootDirectory = ConnectionUtil.getRootDirectory();
						if (rootDirectory != null) {
							curRemoteFile.setName(DIRECTORY_ROOT);
							curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
							curRemoteFile.setDirectory(true);
							curRemoteFile.setChildList(rootDirectory);
							mHandler.post(new Runnable() {
								public void run() {
									sortFiles(rootDirectory);
									remoteFileListAdapter.setDataAndUpdateUI(rootDirectory);
								}
							});
						}
					} else {
						final List<RemoteFile> curFolderList = ConnectionUtil.getDirectory(curRemoteFile);
						curRemoteFile.setChildList(curFolderList);
						mHandler.post(new Runnable() {
							public void run() {
								sortFiles(curFolderList);
								remoteFileListAdapter.setDataAndUpdateUI(curFolderList);
								if (curFolderList.isEmpty()) {
									noDataLayout.setVisibility(View.VISIBLE);
									return;
								}
								initStartImages();
							}
						});
					}
					// The success toast is shown after either branch, including when the root
					// fetch returned null.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(RemoteShareFloderActivity.this, R.string.global_operate_succeed,
									Toast.LENGTH_SHORT).show();
						}
					});
				} catch (ConnectException e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						public void run() {
							String tip = resources.getString(R.string.remote_share_get_folder_failed);
							tip = String.format(tip, curRemoteFile.getName());
							Toast.makeText(RemoteShareFloderActivity.this, tip, Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// The list's refresh header is always reset, whether the fetch succeeded or
					// failed.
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

	private void setCheckAll(boolean isCheckAll) {
		// Checking all changes the label to the clear-selection text and clearing restores the
		// select-all text, so the next tap does the opposite.
		if (isCheckAll) {
			remoteFileListAdapter.checkAll();
			allChooseBtn.setText(R.string.bottom_no_choose);
		} else {
			remoteFileListAdapter.resetCheck();
			allChooseBtn.setText(R.string.bottom_all_choose);
		}
		this.isCheckAll = isCheckAll;
	}

	private void setEditModel(boolean isEditMode) {
		// Repeated calls with the current mode are ignored, so the bar is not animated twice.
		if (isEditMode == this.isEditMode) {
			return;
		}
		if (!isEditMode) {
			// Leaving edit mode always clears the checked files.
			setCheckAll(false);
			if (bottomLayout != null) {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_anim_out);
				bottomLayout.setAnimation(animation);
				bottomLayout.setVisibility(View.GONE);
			}
		} else {
			if (bottomLayout != null) {
				// Entering makes the bar visible before attaching the slide-in animation; leaving
				// attaches the slide-out animation before hiding it.
				bottomLayout.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_anim_in);
				bottomLayout.setAnimation(animation);
			}
		}
		this.isEditMode = isEditMode;
	}

	private void initStartImages() {
        Thread initImgThread = new Thread(){
            public void run() {
                try {
                    // A short pause at minimum priority lets the new list settle before thumbnails
                    // are requested.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Loads at most INIT_END_INDEX rows: 25 items load rows 0 to 9, 4 items load rows
                // 0 to 3.
                if(remoteFileListAdapter.getCount() >= INIT_END_INDEX){
                    loadImage(0, INIT_END_INDEX);
                } else {
                    loadImage(0, remoteFileListAdapter.getCount());
                }
            }
        };
        initImgThread.setPriority(Thread.MIN_PRIORITY);
        initImgThread.start();
    }
	
	/**
	 * 异步加载图片
	 */
	protected void loadImage(int start, int end) {
		// The range is half-open; an empty or reversed range loads nothing.
		if (start >= end) {
			return;
		}
		for (int i = start; i < end; i++) {
			try {
				RemoteFile remoteFile = remoteFileList.get(i);
				// Only non-directory entries whose name maps to the image type get a thumbnail.
				if (remoteFile != null && !remoteFile.isDirectory() && FileType.getFileType(remoteFile.getName()) == FileType.IMAGE) {
					// The absolute path is both the loader key and the tag used to find the row's
					// ImageView, so a row not currently in the list view is skipped.
					final String url = remoteFile.getAbsolutePath();
					Drawable drawable = AsyncThumbnailLoader.getInstance(this).loadDrawable(url, new AsyncThumbnailLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable) {
							if (imageDrawable != null) {
								ImageView imageView = (ImageView) remoteFileListView.findViewWithTag(url);
								if (imageView != null) {
									imageView.setImageDrawable(imageDrawable);
								}
							}
						}
					});
					// A drawable returned directly is applied on the UI thread, since this loop
					// can run on the background image thread.
					if (drawable != null) {
						final ImageView imageView = (ImageView) remoteFileListView.findViewWithTag(url);
						if (imageView != null) {
							final Drawable d = drawable;
							runOnUiThread(new Runnable() {
								public void run() {
									imageView.setImageDrawable(d);
								}
							});
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Thumbnails are requested only once scrolling stops, using the range kept by onScroll.
		if (scrollState == SCROLL_STATE_IDLE) {
			loadImage(startPosition, endPosition);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		remoteFileListView.setFirstItemIndex(firstVisibleItem);
		// Start is the first visible position minus one, clamped at 0; end adds the visible count
		// and is clamped to the list size. For example, first 5, visible 8, size 10 gives start 4
		// and end 12, clamped to 10.
		startPosition = firstVisibleItem - 1;
		if (startPosition <= 0) {
			startPosition = 0;
		}
		endPosition = startPosition + visibleItemCount;
		if (endPosition >= remoteFileList.size()) {
			endPosition = remoteFileList.size();
		}
	}

	private void sortFiles(List<RemoteFile> remoteFileList) {
		Collections.sort(remoteFileList, new Comparator<RemoteFile>() {
			public int compare(RemoteFile object1, RemoteFile object2) {
				// Sorts in place, directories first: a directory before a file gives 0 - 1 = -1,
				// placing the directory ahead; entries of the same kind are ordered by name
				// ignoring case.
				int value = (object2.isDirectory() ? 1 : 0) - (object1.isDirectory() ? 1 : 0);
				if (value == 0) {
					value = object1.getName().compareToIgnoreCase(object2.getName());
				}
				return value;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Pending thumbnail work is stopped before the activity is torn down.
		AsyncThumbnailLoader.getInstance(this).stopLoadingTask();
		super.onDestroy();
	}
}
