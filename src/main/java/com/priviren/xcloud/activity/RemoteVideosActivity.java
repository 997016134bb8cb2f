/*
 * Shows the cloud drive's video files and folders in a pull-to-refresh list, lets the user browse
 * into folders, select files and queue them for download. onCreate builds the views and starts a
 * GetVideosThread on a root directory marker. That thread fetches the listing off the UI thread,
 * keeps only videos and folders, and posts the result through handler, where it becomes
 * curRemoteFile's child list and the adapter's data. Going back walks up through curRemoteFile's
 * parent and reuses the stored child lists rather than fetching again. DownloadRemoteFileThread
 * turns the selected entries into DownloadFile records and hands them to DownloadQueueManager.
 */
package com.priviren.xcloud.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.adapter.RemoteVideosAdapter;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.expandwidget.ListViewExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.RemoteFileFilter;
import com.priviren.xcloud.manager.DownloadQueueManager;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.ConnectionUtil;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

/**
 * 远程视频列表
 *
 */
public class RemoteVideosActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, ListViewExp.OnRefreshListener {
	/** 显示云盘中视频文件列表 */
	private ListViewExp videosListView;
	/** 视频文件列表 */
	private List<RemoteFile> videosList = new ArrayList<RemoteFile>();
	/** 无数据布局 */
	private RelativeLayout noDataLayout;
	/** 列表布局 */
	private RelativeLayout dataLayout;
	/** 底部工具条 */
	private RelativeLayout bottomLayout;
	/** 下载按钮 */
	private Button downloadBtn;
	/** 全选按钮 */
	private Button allChooseBtn;

	/**
	 * Holds the selection and edit-mode state; the activity reads it through isEditModel,
	 * isAllChoose and getDownloadRemoteFile.
	 */
	private RemoteVideosAdapter remoteVideosAdapter;

	/**
	 * Created during field initialisation on the UI thread, so runnables the worker threads post
	 * here run on the UI thread and may touch views.
	 */
	private Handler handler = new Handler();

	/**
	 * Directory whose children are on screen; set only when a listing completes on the UI thread
	 * and moved to its parent by goBack. It is null until the first listing finishes, so a refresh
	 * before then hands null to GetVideosThread, which returns without doing anything.
	 */
	private RemoteFile curRemoteFile;

	/**
	 * Guide overlay shown until the user taps it once; that choice is persisted through Global.
	 */
	protected ImageView maskImageView;

	private ProgressDialog progressDialog;
	
	/** 获取视频文件线程 */
	private GetVideosThread getVideosThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before super.onCreate, and initView runs after both calls, when
		// the top bar fields inherited from BaseActivity are used.
		setContentView(R.layout.remote_videos_layout);
		super.onCreate(savedInstanceState);

		initView();
		initData();
	}
	
	/**
	 * Starts the first listing from a synthetic directory whose path and name are both the marker
	 * $DEFAULT_VIDEO$. If a listing thread is still alive it is only flagged invalid and nothing
	 * new starts. Cancelling the dialog closes it and then runs onBackPressed.
	 */
	private void initData() {
		if (null != getVideosThread && getVideosThread.isAlive()) {
			getVideosThread.disable();
		} else {
			progressDialog = ProgressDialog.show(this, "",
					getString(R.string.loading_remote_videos_tip));
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					progressDialog.dismiss();
					onBackPressed();
				}
			});
    	
	    	RemoteFile remoteFile = new RemoteFile();
	    	remoteFile.setAbsolutePath("$DEFAULT_VIDEO$");
	    	remoteFile.setName("$DEFAULT_VIDEO$");
	    	remoteFile.setChecked(false);
	    	// Must be flagged as a directory, because GetVideosThread ignores any target that is
	    	// not one.
	    	remoteFile.setDirectory(true);
			getVideosThread = new GetVideosThread(remoteFile, this, false);
			getVideosThread.start();
		}

	}
	
	private void initView() {
    	maskImageView = (ImageView) findViewById(R.id.maskImage);
    	if (! Global.getInstance().isShownRemoteFileGuide()) {
    		maskImageView.setVisibility(View.VISIBLE);
			maskImageView.setOnClickListener(this);
        }
        
		topTitleTxv.setText(R.string.video_title);
		topBarLayout.setBackgroundResource(R.drawable.list_item_pc_bg);
		topRightBtn.setOnClickListener(this);
		topRightBtn.setVisibility(View.VISIBLE);
		goBackBtn.setOnClickListener(this);

		noDataLayout = (RelativeLayout) findViewById(R.id.noDataLayout);
		dataLayout = (RelativeLayout) findViewById(R.id.dataLayout);

		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		allChooseBtn = (Button) findViewById(R.id.allChooseBtn);
		allChooseBtn.setOnClickListener(this);

		videosListView = (ListViewExp) findViewById(R.id.videosListView);
		downloadBtn = (Button) findViewById(R.id.downloadBtn);
		downloadBtn.setOnClickListener(this);

		// The adapter gets the shared videosList plus the list view and the bottom bar.
		remoteVideosAdapter = new RemoteVideosAdapter(videosList,
				videosListView, this, bottomLayout);
		videosListView.setAdapter(remoteVideosAdapter);
		videosListView.setOnItemClickListener(this);
		videosListView.setonRefreshListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.allChooseBtn:
			// Toggle: after each tap the button text names the action the next tap will perform.
			if (remoteVideosAdapter.isAllChoose()) {
				remoteVideosAdapter.chooseAllFile(false);
				allChooseBtn.setText(R.string.bottom_all_choose);
			} else {
				remoteVideosAdapter.chooseAllFile(true);
				allChooseBtn.setText(R.string.bottom_no_choose);
			}
			break;
		case R.id.maskImage:
			maskImageView.setVisibility(View.GONE);
			Global.getInstance().setShownRemoteFileGuide(true);
			Global.getInstance().saveGlobalConfigToPref(this);
			break;
		case R.id.goBackBtn:
			onBackPressed();
			break;
		case R.id.topRightBtn:
			// First press enters edit mode; a second press goes through resetCheck, which clears
			// the checks and returns to browse mode.
			if (!remoteVideosAdapter.isEditModel()) {
				remoteVideosAdapter.setEditModel(true);
				allChooseBtn.setText(R.string.bottom_all_choose);
			} else {
				remoteVideosAdapter.resetCheck();
			}
			break;
		case R.id.downloadBtn:
			List<RemoteFile> downloadRemoteFile = remoteVideosAdapter
					.getDownloadRemoteFile();
			// A null or empty selection only shows a hint. Otherwise the checks are cleared before
			// the thread starts, and the thread keeps the list it was given.
			if (null == downloadRemoteFile || downloadRemoteFile.isEmpty()) {
				Toast.makeText(this, R.string.please_choose_file_tip,
						Toast.LENGTH_SHORT).show();
			} else {
				remoteVideosAdapter.resetCheck();
				downloadRemoteFileThread = new DownloadRemoteFileThread(
						downloadRemoteFile, this);
				downloadRemoteFileThread.start();
			}

			break;
		default:
			break;
		}
	}

	/**
	 * In edit mode back only returns to browse mode; only in browse mode does it move up a level
	 * or close. The all-choose reset below runs in either case.
	 */
	@Override
	public void onBackPressed() {
		// 编辑状态下，设置成浏览状态
		if (null != remoteVideosAdapter && remoteVideosAdapter.isEditModel()) {
			remoteVideosAdapter.resetCheck();
		} else {
			goBack();
		}
		// 全选状态下，取消全选
		if (null != remoteVideosAdapter && remoteVideosAdapter.isAllChoose()) {
			remoteVideosAdapter.chooseAllFile(false);
			allChooseBtn.setText(R.string.bottom_all_choose);
		}
	}

	/**
	 * Moves up one level: if the current directory has a parent, that parent's stored child list
	 * is shown again and it becomes current, with no network call. With no parent, or before any
	 * listing has finished, the activity closes. A current path equal to $DEFAULT_PIC$ also closes
	 * it.
	 */
	private void goBack() {
		if (curRemoteFile != null) {
			// 是否跳转到首页（云盘）
			if ("$DEFAULT_PIC$".equals(
					curRemoteFile.getAbsolutePath())) {
				super.onBackPressed();
			} else {
				// The data layout is restored because an empty folder may have replaced it with
				// the no-data layout.
				noDataLayout.setVisibility(View.GONE);
				dataLayout.setVisibility(View.VISIBLE);
				RemoteFile parentRemoteFile = curRemoteFile.getParent();
				if (parentRemoteFile != null) {
					List<RemoteFile> preLevelFolderList = curRemoteFile
							.getParent().getChildList();
					remoteVideosAdapter.resetCheck();
					remoteVideosAdapter.setDataAndUpdateUI(preLevelFolderList);
					curRemoteFile = parentRemoteFile;
				} else {
					super.onBackPressed();
				}
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 屏蔽列表头
		RemoteFile item = (RemoteFile) remoteVideosAdapter.getItem(position - 1);
		if (null != item) {
			// In browse mode a folder opens and a file toggles its check; in edit mode every item
			// only toggles.
			if (!remoteVideosAdapter.isEditModel()) {
				// 点击文件夹，要转入下一级文件夹
				if (item.isDirectory()) {
					loadDirectory(item);
				} else {
					remoteVideosAdapter.changeCheckBox(position - 1);
				}
			} else {
				// 选中/取消选中
				remoteVideosAdapter.changeCheckBox(position - 1);
			}
		}

	}

	/**
	 * Clears the selection, then lists the folder only if ConnectionUtil.checkStatus passes. As in
	 * initData, if a listing thread is still alive it is only disabled and this tap starts
	 * nothing.
	 */
	private void loadDirectory(RemoteFile parentFile) {
		if (null != parentFile && parentFile.isDirectory()) {
			remoteVideosAdapter.resetCheck();
			if (ConnectionUtil.checkStatus(this, true)) {
				// 获取目录下子文件
				if (null != getVideosThread && getVideosThread.isAlive()) {
					getVideosThread.disable();
				} else {
					progressDialog = ProgressDialog.show(this, "",
							getString(R.string.loading_remote_videos_tip));
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							progressDialog.dismiss();
							onBackPressed();
						}
					});
					getVideosThread = new GetVideosThread(parentFile, this, false);
					getVideosThread.start();
				}
			}
		}
	}

	/**
	 * Re-lists curRemoteFile with isRefresh true, which shows no progress dialog, toasts on
	 * success and ends the list's refresh state when the update is posted.
	 */
	@Override
	public void onRefresh() {
		if (null != getVideosThread && getVideosThread.isAlive()) {
			getVideosThread.disable();
		} else {
			getVideosThread = new GetVideosThread(curRemoteFile, this, true);
			getVideosThread.start();
		}
	}

	/**
	 * Background lister for one directory. isValidate is read only once, at the start of run, so
	 * disable stops a thread that has not begun its work but not one that is already fetching.
	 */
	private class GetVideosThread extends Thread {
		private boolean isValidate = true;
		private RemoteFile remoteFile;
		private Context cxt;
		private boolean isRefresh = false;
		
		private GetVideosThread(RemoteFile remoteFile, Context cxt, boolean isRefresh) {
			this.remoteFile = remoteFile;
			this.cxt = cxt;
			this.isRefresh = isRefresh;
		}

		@Override
		public void run() {
			// Returns without posting anything, so no dialog is dismissed and no refresh is
			// completed on this path.
			if (!isValidate || null == remoteFile || !remoteFile.isDirectory()) {
				return;
			}

			List<RemoteFile> remoteFileList = new ArrayList<RemoteFile>();
			try {
				// The filter keeps folders and any name FileType classifies as VIDEO, so the user
				// can still descend into folders.
				remoteFileList = ConnectionUtil.getDirectory(remoteFile,
						new RemoteFileFilter() {

							@Override
							public boolean accept(RemoteFile file) {
								FileType fileType = FileType.getFileType(file
										.getName());
								return fileType == FileType.VIDEO
										|| file.isDirectory();
							}
						});
				if (isRefresh) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(RemoteVideosActivity.this, R.string.global_operate_succeed,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (ConnectException e) {
				// remoteFileList keeps the empty list created above, so after this toast the
				// update posted below still runs and shows the no-data layout.
				e.printStackTrace();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						Toast.makeText(cxt,
								R.string.get_remotefile_faile,
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			// When the result is empty the adapter is not updated, so its earlier rows stay behind
			// the no-data layout.
			final boolean hasData = !(null == remoteFileList || remoteFileList
					.isEmpty());
			final List<RemoteFile> finalRemoteFileList = remoteFileList;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (hasData) {
						remoteVideosAdapter
								.setDataAndUpdateUI(finalRemoteFileList);
					} else {
						noDataLayout.setVisibility(View.VISIBLE);
						dataLayout.setVisibility(View.GONE);
					}
					// The fetched list is stored on the directory, and the directory becomes
					// current, only here on the UI thread; goBack later reads both.
					remoteFile.setChildList(finalRemoteFileList);
					curRemoteFile = remoteFile;
					if (isRefresh) {
						videosListView.onRefreshComplete();
					}
				}
			});
		}

		public void disable() {
			isValidate = false;
		}
	}

	private DownloadRemoteFileThread downloadRemoteFileThread;

	/**
	 * Converts each selected RemoteFile into a DownloadFile carrying remote path, name and size,
	 * and queues them all in one call.
	 */
	private class DownloadRemoteFileThread extends Thread {
		private List<RemoteFile> remoteFileList;
		private boolean isValidate = true;
		private Context context;

		private DownloadRemoteFileThread(List<RemoteFile> remoteFileList, Context context) {
			this.remoteFileList = remoteFileList;
			this.context = context;
		}

		@Override
		public void run() {
			if (!isValidate) {
				return;
			}

			if (null != remoteFileList && !remoteFileList.isEmpty()) {
				List<DownloadFile> downloadFileList = new ArrayList<DownloadFile>();
				for (RemoteFile remoteFileInfo : remoteFileList) {
					DownloadFile downloadFile = new DownloadFile();
					downloadFile.setDownloadFileRemotePath(remoteFileInfo.getAbsolutePath());
					downloadFile.setFileName(remoteFileInfo.getName());
					downloadFile.setDownloadFileSize(remoteFileInfo.getSize());
					downloadFileList.add(downloadFile);
				}
				DownloadQueueManager.addToDownloadQueue(downloadFileList,
						context, true);
				// The list handed in by onClick is emptied once it has been queued.
				remoteFileList.clear();
				
				// Back on the UI thread, leaves all-choose state and resets the button text.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (null != remoteVideosAdapter && remoteVideosAdapter.isAllChoose()) {
							remoteVideosAdapter.chooseAllFile(false);
							allChooseBtn.setText(R.string.bottom_all_choose);
						}
					}
				});
			}
		}

		public void disable() {
			isValidate = false;
		}
	}
}
