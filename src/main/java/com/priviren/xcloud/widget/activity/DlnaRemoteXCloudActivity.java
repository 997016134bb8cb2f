/*
 * Browses the connected device's storage one folder at a time, listing only images, audio, video
 * and folders, and passes chosen media to DLNA playback or the download queue. Each listing is
 * fetched with ConnectionUtil.getDirectory on a background thread and handed to the adapter on the
 * UI thread. The open folder is held in curRemoteFile; its parent chain and cached child lists let
 * back navigation restore earlier levels without fetching again. One shared progressDialog covers
 * each fetch, and a folder fetch can be disabled so a late result is dropped. Edit mode shows a
 * bottom menu with select-all and download, and image thumbnails load for the visible range once
 * scrolling stops.
 */
package com.priviren.xcloud.widget.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import com.priviren.xcloud.correspondence.XCloudHttpServer;
import com.priviren.xcloud.domain.DLNAPlay;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.domain.dtconnection.XCloudShareAppendDirResponse;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.interfaces.ImageCallback;
import com.priviren.xcloud.interfaces.RemoteFileFilter;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.type.RemoteFileType;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.type.XCloudShareType;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.HttpUtil;
import com.priviren.xcloud.util.ImageUtil;
import com.priviren.xcloud.widget.adapter.DlnaRemoteXCloudAdapter;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.File;
import java.io.Serializable;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as its own click, item-click, long-click and scroll listener, so every handler in the
 * layout and list routes back into this activity.
 */
public class DlnaRemoteXCloudActivity extends RemoteBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {

	/**
	 * Marker path that asks the remote side for the root listing; isRoot compares curRemoteFile's
	 * path with it to decide whether the back link and the back-to-parent logic apply.
	 */
	public final static String DIRECTORY_ROOT = "$DEFAULT$";

	/** * 滚动条最后可见项的索引 */
	private int endPosition;
	/** * 滚动条第一个可见项的索引 */
	private int startPosition;
	/** * 获取远程文件列表的线程 */
	private GetRemoteFileListThread getRemoteFileListThread;
	/** 刷新按钮 */
	private ImageButton refreshBtn;
	/** 远程XCloud文件列表 */
	private ListView remoteFileListView;
	/** 远程XCloud文件适配器 */
	private DlnaRemoteXCloudAdapter remoteXCloudAdapter;
	/** 当前文件 */
	private RemoteFile curRemoteFile;
	/**
	 * The download button starts the download flow; the edit-mode button is hidden in initViews
	 * but keeps its click handler.
	 */
	private ImageButton downloadBtn, editModelBtn;
	/** 无数据提示布局 */
	private RelativeLayout noDataTipLayout;
	/** 远程盘非挂载状态显示 */
	private RelativeLayout remoteStorageNotMountLayout;

	/** 是否为编辑状态 */
	private boolean isEditMode;
	/**
	 * Loaded lazily on the first refresh click, before onRefreshRemoteFiles runs; that method's
	 * finally block cancels it, so it must be set by then.
	 */
	private Animation refreshDataAnim;
	/** 是否全选 */
	private boolean isCheckAll;
	/** 全选按钮 */
	private CheckBox allChooseCBox;
	/**
	 * Tapping this layout toggles select-all through setCheckAll.
	 */
	private LinearLayout allChooseCBLayout;
	/**
	 * Shared by every fetch and the share flow; each new operation replaces it, and background
	 * threads dismiss it in their finally blocks.
	 */
	private XProgressDialog progressDialog;
	/** 已选择多少项Txv */
	private TextView remoteFileNumTxv,backRootTxv;
	/**
	 * Bottom menu bar that showMenu slides in and out.
	 */
	private View bottomLayout;

	protected ImageView maskImageView;
	/**
	 * Number of list rows initStartImages preloads thumbnails for when the list is at least this
	 * long.
	 */
	private int INIT_END_INDEX = 10;
	/**
	 * Last values that setDownloadBtnEnable acted on. They start as "has files, not connected", so
	 * the first call with no files still repaints the button.
	 */
	private boolean preHasFile = true;
	private boolean preConnected = false;
	
	/**
	 * Request code that onActivityResult matches to restore the list position after image viewing.
	 */
	private static final int REQUEST_CODE_LOOK_BIG_IMAGE = 1;
	
	/**
	 * Lowest device version number at which playback URLs point at the device's own HTTP port
	 * rather than the local server.
	 */
	private final static int DLNA_REMOTE_HTTPSER_MIN_VERION = 515;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so it already exists when the base class's
		// onCreate runs.
		setContentView(R.layout.remote_xcloud_activity);

		super.onCreate(savedInstanceState);

		// Views must exist before initData, whose UI callbacks touch noDataTipLayout, the adapter
		// and backRootTxv.
		initViews();
		initData();
	}

	/**
	 * Reloads the root listing from scratch. It replaces curRemoteFile with a new root node, so
	 * any folder navigation is lost. It is called from onCreate and again when storage becomes
	 * mounted.
	 */
	private void initData() {
		// 刷新远程文件数据
		if (progressDialog != null && progressDialog.isShowing()) {
			// Dismisses any dialog still showing so a second load does not stack one dialog on
			// another.
			progressDialog.dismiss();
		}
		progressDialog = XProgressDialog.show(this, getString(R.string.xcloud_loding_remote_xcloud_data));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		new Thread() {
			public void run() {
				// A fresh root node with no parent, which makes isRoot true and lets onBackPressed
				// finish the activity from here.
				curRemoteFile = new RemoteFile();
				curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
				curRemoteFile.setDirectory(true);
				try {
					// The filter keeps only image, audio, video and directory entries; every other
					// file type never reaches the list.
					final List<RemoteFile> rootDirectory = ConnectionUtil.getDirectory(curRemoteFile,new RemoteFileFilter(){
						@Override
						public boolean accept(RemoteFile remoteFile) {
							return remoteFile.getRemoteFileType()==RemoteFileType.TYPE_IMAGE || remoteFile.getRemoteFileType()==RemoteFileType.TYPE_AUDIO
									|| remoteFile.getRemoteFileType()==RemoteFileType.TYPE_VIDEO || remoteFile.getRemoteFileType()==RemoteFileType.TYPE_DIR;
						}
					});
					// A null or empty root hides the menu and shows the no-data tip, leaving the
					// adapter's old content in place.
					if (rootDirectory != null && !rootDirectory.isEmpty()) {
						// Cached on the node so onBackPressed can later restore this level without
						// a network call.
						curRemoteFile.setChildList(rootDirectory);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								noDataTipLayout.setVisibility(View.GONE);
								remoteStorageNotMountLayout.setVisibility(View.GONE);
								sortFiles(rootDirectory);
								remoteXCloudAdapter.setDataAndUpdateUI(rootDirectory);
								backRootTxv.setVisibility(View.INVISIBLE);
								// Restores the bottom menu to match the current edit mode after a
								// reload.
								showMenu(isEditMode);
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
				} catch (ConnectException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String tip = resources.getString(R.string.remote_share_get_folder_failed);
							// The failure string takes a folder name; the root has none, so an
							// empty string fills the slot.
							XToast.showToast(String.format(tip, ""), Toast.LENGTH_SHORT);
						}
					});
				} finally {
					// Runs on success and failure alike, so the dialog never outlives the fetch.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
		}.start();
	}

	/**
	 * 初始化UI
	 */
	private void initViews() {
		// 初始化标题栏
		topTitleTxv.setText(R.string.remote_xcloud_top_bar_title);
		// Runs before resources is assigned on the next line, so it must not read that field.
		refreshShareBtn();
		resources = getResources();

		remoteFileListView = (ListView) findViewById(R.id.remoteFileListView);

		bottomLayout = findViewById(R.id.bottomLayout);
		downloadBtn = (ImageButton) findViewById(R.id.downloadBtn);

		allChooseCBox = (CheckBox) findViewById(R.id.allChooseCBox);
		allChooseCBLayout = (LinearLayout) findViewById(R.id.allChooseCBLayout);
		noDataTipLayout = (RelativeLayout) findViewById(R.id.noDataTipLayout);
		remoteStorageNotMountLayout = (RelativeLayout) findViewById(R.id.remoteStorageNotMountLayout);
		remoteFileNumTxv = (TextView) findViewById(R.id.remoteFileNumTxv);
		backRootTxv = (TextView) findViewById(R.id.backRootTxv);
		refreshBtn = (ImageButton) findViewById(R.id.refreshBtn);
		editModelBtn = (ImageButton) findViewById(R.id.editModelBtn);

		//隐藏编辑分享
		editModelBtn.setVisibility(View.GONE);
		
		backRootTxv.setVisibility(View.INVISIBLE);
		
		// 设置监听
		topTitleTxv.setOnClickListener(this);
		backRootTxv.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);
		editModelBtn.setOnClickListener(this);
		allChooseCBLayout.setOnClickListener(this);
		allChooseCBox.setChecked(false);
		downloadBtn.setOnClickListener(this);
		// Puts the download button in its no-files look; the first call always repaints because
		// preHasFile starts true.
		setDownloadBtnEnable(false);

		// set adapter
		remoteXCloudAdapter = new DlnaRemoteXCloudAdapter(this, remoteFileListView);
		remoteFileListView.setAdapter(remoteXCloudAdapter);
		remoteFileListView.setOnItemClickListener(this);
		remoteFileListView.setOnItemLongClickListener(this);
		remoteFileListView.setOnScrollListener(this);
		// isEditMode is already false here, so this call changes nothing; setEditModel only acts
		// when the mode differs.
		setEditModel(false);
	}

	/**
	 * Whatever the login, connection, permission or edit state, both branches leave topRightBtn
	 * hidden.
	 */
	private void refreshShareBtn(){
		if((global.isLogin() && global.isConnected() && global.getCurDeviceConnectedPermissionType()==Device.DeviceConnectedPermissionType.TYPE_AUTHENTICATION) && !isEditMode){
			topRightBtn.setVisibility(View.GONE);
		}else{
			topRightBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置底部下载按钮的状态
	 * 
	 * @param isConn
	 *            是否已连接
	 */
	public void refreshDownloadBtn(boolean isConn) {
		// Guards calls that come before initViews has bound the button.
		if(downloadBtn!=null){
			if (isConn) {
				downloadBtn.setEnabled(true);
			} else {
				downloadBtn.setEnabled(false);
			}
		}
	}

	/**
	 * Swaps the download button's image between its active and disabled looks. It acts only when
	 * the has-files flag or the connection state differs from the last call. Example: after a call
	 * with (true, connected), a second call with true while still connected does nothing, but the
	 * same call after a disconnect repaints and disables the button.
	 */
	public void setDownloadBtnEnable(boolean hasFile) {
		if (preHasFile != hasFile || preConnected != global.isConnected()) {
			if (hasFile) {
				downloadBtn.setImageResource(R.drawable.bottom_download_btn_bg);
				// With files selected, the enabled state follows the connection through
				// refreshDownloadBtn.
				refreshDownloadBtn(global.isConnected());
			} else {
				downloadBtn.setImageResource(R.drawable.bottom_download_btn_disable);
				downloadBtn.setEnabled(true);
			}
			preHasFile = hasFile;
			preConnected = global.isConnected();
		}
	}

	/**
	 * Shows the selection count and updates the download button. Example: 1 uses the singular
	 * string, 3 uses the plural string, and 0 shows the no-selection text and switches the button
	 * to its no-files look.
	 */
	public void setCheckedNumText(int num) {
		if (remoteFileNumTxv != null) {
			if (num > 0) {
				if (num > 1) {
					// The strings hold HTML markup, which Html.fromHtml renders as styled text.
					remoteFileNumTxv.setText(Html.fromHtml(getString(R.string.local_file_checked_nums, num)));
				} else {
					remoteFileNumTxv.setText(Html.fromHtml(getString(R.string.local_file_checked_num, num)));
				}
				setDownloadBtnEnable(true);
			} else {
				remoteFileNumTxv.setText(getString(R.string.unchoose_file_text));
				setDownloadBtnEnable(false);
			}
		}
	}

	/**
	 * 显示Menu
	 * 
	 * @param show
	 */
	public void showMenu(boolean show) {
		// The isShown checks stop the in and out animations replaying when the menu is already in
		// the wanted state.
		if (show) {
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
	
	/**
	 * A null current folder counts as root, so back navigation finishes the activity rather than
	 * walking to a parent.
	 */
	private boolean isRoot(){
		return curRemoteFile == null?true:DIRECTORY_ROOT.equals(curRemoteFile.getAbsolutePath());
	}

	/**
	 * 设置是否全选
	 * 
	 * @param checked
	 */
	private void setCheckAll(boolean checked) {
		allChooseCBox.setChecked(checked);
		if (checked) {
			remoteXCloudAdapter.checkAll();
		} else {
			remoteXCloudAdapter.resetCheck();
		}
		isCheckAll = checked;
	}

	/**
	 * 设置是否是编辑模式
	 * 
	 * @param flag
	 */
	private void setEditModel(boolean flag) {
		if (flag != this.isEditMode) {
			if (!flag) {
				setCheckAll(false);
				showMenu(false);
			} else {
				showMenu(true);
				setCheckedNumText(0);
			}
			this.isEditMode = flag;
		}
	}
	
	public  boolean isEditMode() {
		return isEditMode;
	}
	
	@Override
	void shareRemoteFile() {
		progressDialog = XProgressDialog.show(this, resources.getString(R.string.xcloud_share_file_dialog_msg));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread; the response is read only inside runOnUiThread, after
				// the dialog has been dismissed.
				final XCloudShareAppendDirResponse xCloudShareAppendDirResponse = ConnectionUtil.shareAppendShareDir(XCloudShareType.SHARE_TYPE_PUBLIC, 0, curRemoteFile.getAbsolutePath(), null, null);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						String shareCode = xCloudShareAppendDirResponse.getShareKey();
						if (xCloudShareAppendDirResponse.isSuccess() && !TextUtils.isEmpty(shareCode)) {
							Intent intent = new Intent();
							intent.setClass(DlnaRemoteXCloudActivity.this, XCloudShareResultActivity.class);
							intent.putExtra("shareCode", shareCode);
							if (isRoot()) {
								intent.putExtra("shareName", getString(R.string.remote_xcloud_top_bar_title));
							} else {
								intent.putExtra("shareName", curRemoteFile.getName());
							}
							startActivity(intent);
						} else {
							XToast.showToast(R.string.share_file_fail_tip, Toast.LENGTH_SHORT);
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.topTitleTxv:
			// Goes straight to the base class's back handling, so the title always leaves the
			// screen rather than walking up a folder.
			super.onBackPressed();
			break;
		case R.id.allChooseCBLayout:// 选择/取消全选
			setCheckAll(!isCheckAll);

			break;
		case R.id.backRootTxv:
			// Unlike the title, this uses this class's onBackPressed, which steps up one folder
			// level.
			onBackPressed();
			break;
		case R.id.refreshBtn:
			if (refreshDataAnim == null) {
				refreshDataAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.refresh_data_anim);
			}
			
			onRefreshRemoteFiles();
			
			break;
		case R.id.editModelBtn:
			// 如果是编辑模式，则切换回浏览模式
			if (isEditMode) {
				//屏蔽编辑分享
				topRightBtn.setVisibility(View.GONE);
				editModelBtn.setImageResource(R.drawable.top_bar_edit_btn_bg);
				
				setEditModel(false);
			} else {
				topRightBtn.setVisibility(View.GONE);
				editModelBtn.setImageResource(R.drawable.top_bar_browse_btn_bg);
				
				setEditModel(true);
			}
			break;
		case R.id.downloadBtn:
			// STEP 下载
			if (!ConnectionUtil.checkStatus(this, true)) {
				return;
			}

			// The list is captured as final so the worker thread below reads the selection as it
			// stood at the click.
			final List<RemoteFile> checkedFileList = remoteXCloudAdapter.getCheckedFileList();
			if (checkedFileList.isEmpty()) {
				XToast.showToast(R.string.please_choose_file_tip, Toast.LENGTH_SHORT);
			} else {
				// STEP 启动下载服务，添加所选文件到下载队列
				new Thread() {
					@Override
					public void run() {
						List<DownloadFile> downloadFileList = new ArrayList<DownloadFile>();
						for (RemoteFile remoteFile : checkedFileList) {
							// Directories are skipped, so checking a folder queues none of its
							// contents.
							if (!remoteFile.isDirectory()) {
								DownloadFile downloadFile = new DownloadFile();
								downloadFile.setDownloadFileRemotePath(remoteFile.getAbsolutePath());
								downloadFile.setFileName(remoteFile.getName());
								downloadFile.setFileSize(remoteFile.getSize());
								downloadFileList.add(downloadFile);
							}
						}
						// Over an internet connection the payment check must pass before anything
						// is queued; any other connection type queues at once.
						if (Global.getInstance().isConnected() && global.getCurConnectedDevice().getConnectedNetType() == Device.ConnectedNetType.INTERNET) {
							if (ConnectionUtil.checkPayStatus(Global.getInstance().getCurActivity(), true, null)) {
								DownloadQueueManager.addToDownloadQueue(downloadFileList, DlnaRemoteXCloudActivity.this, true);
							}
						} else {
							DownloadQueueManager.addToDownloadQueue(downloadFileList, DlnaRemoteXCloudActivity.this, true);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Clears the selection on the UI thread once queuing has been
								// attempted, whatever its outcome.
								setCheckAll(false);
							}
						});
					}
				}.start();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Refetches the folder now open. The root is refetched by its marker path; any other folder is
	 * refetched from its node and its cached child list is replaced. The refresh animation is
	 * stopped in finally whatever the outcome.
	 */
	private void onRefreshRemoteFiles() {
		refreshBtn.startAnimation(refreshDataAnim);
		setCheckAll(false);
		progressDialog = XProgressDialog.show(DlnaRemoteXCloudActivity.this, resources.getString(R.string.xcloud_refresh_data));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		new Thread() {
			public void run() {
				try {
					if (isRoot()) {
						// The path is written back to the marker before fetching the root.
						curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
						curRemoteFile.setDirectory(true);
						final List<RemoteFile> rootDirectory = ConnectionUtil.getDirectory(curRemoteFile,new RemoteFileFilter(){
							@Override
							public boolean accept(RemoteFile remoteFile) {
								return remoteFile.getRemoteFileType()==RemoteFileType.TYPE_IMAGE || remoteFile.getRemoteFileType()==RemoteFileType.TYPE_AUDIO
										|| remoteFile.getRemoteFileType()==RemoteFileType.TYPE_VIDEO || remoteFile.getRemoteFileType()==RemoteFileType.TYPE_DIR;
							}
						});
						if (rootDirectory != null && !rootDirectory.isEmpty()) {
							curRemoteFile.setChildList(rootDirectory);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									noDataTipLayout.setVisibility(View.GONE);
									remoteStorageNotMountLayout.setVisibility(View.GONE);
									sortFiles(rootDirectory);
									backRootTxv.setVisibility(View.INVISIBLE);
									remoteXCloudAdapter.setDataAndUpdateUI(rootDirectory);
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
						// Unlike the root branch, an empty result here still reaches the adapter,
						// so the list is cleared before the no-data tip shows.
						final List<RemoteFile> curFolderList = ConnectionUtil.getDirectory(curRemoteFile,new RemoteFileFilter(){
							@Override
							public boolean accept(RemoteFile remoteFile) {
								return remoteFile.getRemoteFileType()==RemoteFileType.TYPE_IMAGE || remoteFile.getRemoteFileType()==RemoteFileType.TYPE_AUDIO
										|| remoteFile.getRemoteFileType()==RemoteFileType.TYPE_VIDEO || remoteFile.getRemoteFileType()==RemoteFileType.TYPE_DIR;
							}
						});
						curRemoteFile.setChildList(curFolderList);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sortFiles(curFolderList);
								remoteXCloudAdapter.setDataAndUpdateUI(curFolderList);
								if (curFolderList.isEmpty()) {
									noDataTipLayout.setVisibility(View.VISIBLE);
								} else {
									noDataTipLayout.setVisibility(View.GONE);
									remoteStorageNotMountLayout.setVisibility(View.GONE);
									// Thumbnails preload only when rows exist to show them.
									initStartImages();
								}
							}
						});
					}
				} catch (ConnectException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String tip = resources.getString(R.string.remote_share_get_folder_failed);
							if (!isRoot()) {
								// Inside a folder the failure message names that folder; at root
								// the name slot is filled with an empty string.
								tip = String.format(tip, curRemoteFile.getName());
							} else {
								tip = String.format(tip, "");
							}
							XToast.showToast(tip, Toast.LENGTH_SHORT);
						}
					});
				} finally {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					// The animation calls go through runOnUiThread because this finally block runs
					// on the worker thread.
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
		}.start();

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		final RemoteFile remoteFile = (RemoteFile) remoteXCloudAdapter.getItem(position);
		if (!ConnectionUtil.checkStatus(this, true) || remoteFile == null) {
			return;
		}
		// 文件夹则打开
		if (remoteFile.isDirectory()) {
			setCheckAll(false);
			if (getRemoteFileListThread != null) {
				// Disables any earlier fetch still running, so a slow older result cannot
				// overwrite this folder.
				getRemoteFileListThread.disable();
			}
			
			progressDialog = XProgressDialog.show(this, resources.getString(R.string.xcloud_loding_data));
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog disables the fetch, which drops its result but lets
					// its finally block still run.
					getRemoteFileListThread.disable();
				}
			});

			getRemoteFileListThread = new GetRemoteFileListThread(remoteFile);
			getRemoteFileListThread.start();
		} else {// 查看文件
			// Playback is offered only for LAN devices; any other device gets a toast.
			if(global.getCurConnectedDevice().isLanDevice()){
				RemoteFile parentremoteFolder = remoteFile.getParent();
				// Siblings come from the parent's cached child list, filtered to playable types so
				// directories do not shift the index.
				List<RemoteFile> remoteFileList = parentremoteFolder.getChildList();
				List<RemoteFile> realDlnaRemoteFileList = new ArrayList<>();
				for(RemoteFile remote : remoteFileList){
					if(remote.getRemoteFileType()==RemoteFileType.TYPE_IMAGE || remote.getRemoteFileType()==RemoteFileType.TYPE_AUDIO || remote.getRemoteFileType()==RemoteFileType.TYPE_VIDEO){
						realDlnaRemoteFileList.add(remote);
					}
				}
				// Index of the tapped file among the playable siblings, which the gallery window
				// is computed around.
				int curP = getRealPosition(remoteFile, realDlnaRemoteFileList);
				ImageUtil.ImageGalleryPositionResult calcResult = ImageUtil.calcBestPosition(realDlnaRemoteFileList.size(), curP);
				
				Intent intent = new Intent(this, DLNAControlActivity.class);
				
				List<DLNAPlay> dlnaPlayList = new ArrayList<>();
				
				boolean isCanUseRemoteHttp = isCanUseRemoteHttpServer();
				if(!isCanUseRemoteHttp){
					// Both loops walk the window from start to end inclusive and differ only in
					// how each file's URL is built.
					for(int i=calcResult.getResultStartPosition();i<=calcResult.getResultEndPosition();i++){
						RemoteFile remoteFileTmp = realDlnaRemoteFileList.get(i);
						String srcAbsPath = remoteFileTmp.getAbsolutePath().toString().trim();
						String fileName = FileUtil.getFileName(srcAbsPath);
						// Older or non-router devices are served through the local HTTP server's
						// download URL for the path.
						String url = XCloudHttpServer.getLocalHttpDownloadUrlByPath(srcAbsPath, true);
						DLNAPlay dlnaPlay = new DLNAPlay(true,url, fileName, FileType.getFileType(fileName), srcAbsPath);
						dlnaPlayList.add(dlnaPlay);
					}
				}else{
					for(int i=calcResult.getResultStartPosition();i<=calcResult.getResultEndPosition();i++){
						RemoteFile remoteFileTmp = realDlnaRemoteFileList.get(i);
						String srcAbsPath = remoteFileTmp.getAbsolutePath().toString().trim();
						String fileName = FileUtil.getFileName(srcAbsPath);
						String url = getRemoteDlnaUrlPath(srcAbsPath);
						DLNAPlay dlnaPlay = new DLNAPlay(true,url, fileName, FileType.getFileType(fileName), srcAbsPath);
						dlnaPlayList.add(dlnaPlay);
					}
				}
				
				
				// The current index is taken from the window result, so it is the tapped file's
				// position within the window's list, not within the full folder.
				intent.putExtra(DLNAControlActivity.KEY_DLNA_PLAY_CUR_INDEX, calcResult.getResultCurPostion());
				intent.putExtra(DLNAControlActivity.KEY_DLNA_PLAY_LIST, (Serializable) dlnaPlayList);
				startActivity(intent);
			}else{
				XToast.showToast(R.string.dlna_projection_not_in_lan_tip,Toast.LENGTH_LONG);
			}
			return;
		}
	}
	
	/**
	 * True only when connected, the device version is at least DLNA_REMOTE_HTTPSER_MIN_VERION, and
	 * the device type is a router. Example: a router at version 514 gives false, so the local
	 * server URLs are used.
	 */
	private boolean isCanUseRemoteHttpServer(){
		if(!global.isConnected()){
			return false;
		}
		return ((global.getCurConnectedDevice().getXcloudVerion() >= DLNA_REMOTE_HTTPSER_MIN_VERION) && global.getCurConnectedDevice().getDeviceType().isRouter());
	}
	
	private String getRemoteDlnaUrlPath(String srcAbsPath){
		String url = "";
		if(!global.isConnected()){
			return url;
		}
		String ip = global.getCurConnectedDevice() .getIp();
		int port = 80;
		url = "http://" + ip + ":" + port + Uri.encode(srcAbsPath, "/");
		return url;
	}
	
	/**
	 * 获取真实的arrayList集合的位置
	 * 
	 * @param remoteFile
	 * @param dataListTemp
	 * @return
	 */
	private int getRealPosition(RemoteFile remoteFile, List<RemoteFile> dataListTemp) {
		// Matches by trimmed absolute path and returns the first hit. Null inputs or no match give
		// 0. Example: [a, b, c] with b gives 1.
		int tempPosition = 0;
		if (remoteFile == null || dataListTemp == null) {
			return tempPosition;
		}
		String path = remoteFile.getAbsolutePath().toString().trim();

		for (int i = 0; i < dataListTemp.size(); i++) {
			RemoteFile realRemoteFile = dataListTemp.get(i);
			if (path.equals(realRemoteFile.getAbsolutePath().toString().trim())) {
				tempPosition = i;
				break;
			}
		}
		return tempPosition;
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK && REQUEST_CODE_LOOK_BIG_IMAGE == requestCode) {
			// -1 is the fallback when the extra is missing, and it skips repositioning.
			int index = intent.getIntExtra("resultImageIndex", -1);
			if (index != -1) {
				int tempPosition = remoteXCloudAdapter.getRemoteIndex(index);
				remoteFileListView.setSelection(tempPosition);
				// Reuses the width of the last scrolled window. Example: start 3 and end 10 give a
				// width of 7; with tempPosition 20 and 24 rows, the end 27 is clamped to 24, so
				// loadImage(20, 24) runs.
				int visibleItemCount = endPosition - startPosition;
				int tempEndPosition = tempPosition + visibleItemCount;
				if (tempEndPosition >= remoteXCloudAdapter.getCount()) {
					tempEndPosition = remoteXCloudAdapter.getCount();
				}
				loadImage(tempPosition, tempEndPosition);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Thumbnails load only once scrolling stops, so a fling does not start a load for every
		// passing row.
		if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {// 空闲状态
			loadImage(startPosition, endPosition);
			if(curRemoteFile!=null){
				// Saved on the folder node so onBackPressed can scroll the parent listing back to
				// where it was left.
				curRemoteFile.listviewFirstPosition = remoteFileListView.getFirstVisiblePosition();
			}
		} 
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem > 0) {
			// Negative values are clamped to 0.
			startPosition = firstVisibleItem;
		} else {
			startPosition = 0;
		}

		// endPosition is exclusive and clamped to the adapter count. Example: first row 5, 8
		// visible rows and 10 rows in all give 13, which is clamped to 10.
		endPosition = startPosition + visibleItemCount;
		if (endPosition >= remoteXCloudAdapter.getCount()) {
			endPosition = remoteXCloudAdapter.getCount();
		}
	}

	/**
	 * True only when a device is connected and its storage status is STATUS_MOUNTED; every other
	 * status, or no device, gives false.
	 */
	private boolean hasStorage() {

		boolean result = false;
		if (global.getCurConnectedDevice() != null) {
			RemoteStorageMountStatus remoteStorageMountStatus = global.getCurConnectedDevice().getRemoteStorageMountStatus();
			switch (remoteStorageMountStatus) {
				case STATUS_MOUNTED:
					result = true;
					break;
	
				default:
					break;
			}
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {

		// Stepping up a level needs a current folder and mounted storage; otherwise the activity
		// closes, after disabling any running fetch.
		if (curRemoteFile != null && hasStorage()) {
			if (isRoot()) {
				if(getRemoteFileListThread!=null && getRemoteFileListThread.isAlive()){
					getRemoteFileListThread.disable();
				}
				super.onBackPressed();
				return;
			} else {
				RemoteFile parentRemoteFile = curRemoteFile.getParent();
				if (parentRemoteFile != null) {
					setCheckAll(false);
					// The parent's cached child list is shown as is, with no network call,
					// re-sorted before display.
					List<RemoteFile> preLevelFolderList = curRemoteFile.getParent().getChildList();
					sortFiles(preLevelFolderList);
					// curRemoteFile must become the parent before the isRoot check and before the
					// callback reads the saved scroll position.
					curRemoteFile = parentRemoteFile;
					if (!isRoot()) {
						backRootTxv.setVisibility(View.VISIBLE);
					} else {
						backRootTxv.setVisibility(View.INVISIBLE);
					}
					remoteXCloudAdapter.setDataAndUpdateUI(preLevelFolderList, new CallBack() {
						@Override
						public void call() {
							// Runs after the adapter has taken the data, so the restored position
							// refers to the parent's rows.
							remoteFileListView.setSelection(curRemoteFile.listviewFirstPosition);
							showMenu(isEditMode);
						}
					});
					noDataTipLayout.setVisibility(View.GONE);
					remoteStorageNotMountLayout.setVisibility(View.GONE);
					return;
				}else{
					// A non-root folder without a parent cannot step up, so the activity closes.
					if(getRemoteFileListThread!=null && getRemoteFileListThread.isAlive()){
						getRemoteFileListThread.disable();
					}
					super.onBackPressed();
					return;
				}
			}
		}else{
			if(getRemoteFileListThread!=null && getRemoteFileListThread.isAlive()){
				getRemoteFileListThread.disable();
			}
			super.onBackPressed();
			return;
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the shared thumbnail loader's tasks before the activity goes away.
		AsyncThumbnailLoader.getInstance(getApplicationContext()).stopLoadingTask();

		super.onDestroy();
	}

	/**
	 * Fetches one folder and, unless disabled first, makes it the current folder. The new node's
	 * parent is set to the old current folder, which builds the chain that onBackPressed walks.
	 */
	private class GetRemoteFileListThread extends Thread {

		private RemoteFile remoteFile;
		/**
		 * Cleared by disable(); it is checked only after getDirectory returns, so a disabled fetch
		 * still finishes its network call and then drops the result.
		 */
		private boolean isValidate = true;

		public GetRemoteFileListThread(RemoteFile remoteFile) {
			this.remoteFile = remoteFile;
		}

		@Override
		public void run() {
			try {
				final List<RemoteFile> nextLevelFolderList = ConnectionUtil.getDirectory(remoteFile, new RemoteFileFilter() {
					@Override
					public boolean accept(RemoteFile remoteFile) {
						return remoteFile.getRemoteFileType()==RemoteFileType.TYPE_IMAGE || remoteFile.getRemoteFileType()==RemoteFileType.TYPE_AUDIO
								|| remoteFile.getRemoteFileType()==RemoteFileType.TYPE_VIDEO || remoteFile.getRemoteFileType()==RemoteFileType.TYPE_DIR;
					}
				});
				// 设置父文件夹
				if (isValidate) {
					// The parent link must be set before curRemoteFile is overwritten, or the old
					// folder would be lost.
					remoteFile.setParent(curRemoteFile);
					curRemoteFile = remoteFile;
					curRemoteFile.setChildList(nextLevelFolderList);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							sortFiles(nextLevelFolderList);
							if (!isRoot()) {
								backRootTxv.setVisibility(View.VISIBLE);
							} else {
								backRootTxv.setVisibility(View.INVISIBLE);
							}
							remoteXCloudAdapter.setDataAndUpdateUI(nextLevelFolderList,new CallBack(){
								@Override
								public void call() {
									// A newly opened folder always starts at its first row.
									remoteFileListView.setSelection(0);
								}
							});
							if (nextLevelFolderList.isEmpty()) {
								showMenu(false);
								noDataTipLayout.setVisibility(View.VISIBLE);
							} else {
								noDataTipLayout.setVisibility(View.GONE);
								remoteStorageNotMountLayout.setVisibility(View.GONE);
								// Replays the list's layout animation for a non-empty folder.
								remoteFileListView.startLayoutAnimation();
								showMenu(isEditMode);
								initStartImages();
							}
						}
					});
				}

			} catch (ConnectException e) {
				e.printStackTrace();
				// A disabled fetch shows no error toast either.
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
				// Dismissed even when disabled, since the cancel listener leads here too.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

		}

		public void disable() {
			this.isValidate = false;
		}
	}

	@Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
		super.onDeviceConnected(curConnectedDevice, isReconnect);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int count = remoteXCloudAdapter.getCheckedCount();
				if (count > 0) {
					setDownloadBtnEnable(true);
				} else {
					setDownloadBtnEnable(false);
				}
				refreshShareBtn();
			}
		});
	}

	@Override
	public void onDeviceDisconnect() {
		super.onDeviceDisconnect();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int count = remoteXCloudAdapter.getCheckedCount();
				if (count > 0) {
					setDownloadBtnEnable(true);
				} else {
					setDownloadBtnEnable(false);
				}
				refreshShareBtn();
			}
		});
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long press, so it has no effect and does not also fire an
		// item click.
		return true;
	}

	@Override
	public void onRemoteStorageMountStatusChanged(RemoteStorageMountStatus preStatus, RemoteStorageMountStatus curStatus) {

		super.onRemoteStorageMountStatusChanged(preStatus, curStatus);

		refreshStorageStatusUI();
	}

	/**
	 * On STATUS_MOUNTED the root listing is reloaded through initData; on STATUS_NOT_MOUNT the
	 * not-mounted layout appears and the edit and top-right buttons are hidden. Other statuses or
	 * no device change nothing.
	 */
	private void refreshStorageStatusUI() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (global.getCurConnectedDevice() != null) {
					RemoteStorageMountStatus storageMountStatus = global.getCurConnectedDevice().getRemoteStorageMountStatus();
					switch (storageMountStatus) {
						case STATUS_MOUNTED:
							initData();
							if (!isEditMode) {
								topRightBtn.setVisibility(View.GONE);
							}
							editModelBtn.setVisibility(View.INVISIBLE);
							break;
						case STATUS_NOT_MOUNT:
							remoteStorageNotMountLayout.setVisibility(View.VISIBLE);
							editModelBtn.setVisibility(View.INVISIBLE);
							topRightBtn.setVisibility(View.INVISIBLE);
							break;
						default:
							break;
					}
				}
			}
		});
	}
	
	/**
	 * Handles rows from startPosition up to but not including endPosition. Folders get the folder
	 * icon, and image files request a thumbnail keyed by absolute path. Rows are found by a view
	 * tag equal to that path, and an exception on one row is caught so the rest still load.
	 */
	protected void loadImage(int startPosition, int endPosition) {
		if (startPosition < endPosition) {
			for (int i = startPosition; i < endPosition; i++) {
				try {
					final RemoteFile remoteFile = (RemoteFile) remoteXCloudAdapter.getItem(i);
					if (remoteFile.isDirectory()){
						ImageView imageView = (ImageView) remoteFileListView.findViewWithTag(remoteFile.getAbsolutePath());
						if (imageView != null) {
							imageView.setImageResource(R.drawable.public_file_type_icon_folder);
						}
					}
					if (remoteFile != null && !remoteFile.isDirectory()) {
						if (FileType.getFileType(remoteFile.getName()) == FileType.IMAGE) {
							final String url = remoteFile.getAbsolutePath();
							// A cached drawable is returned at once and applied below; otherwise
							// the callback applies it once loaded, provided the row is still on
							// screen.
							final Drawable drawable = AsyncThumbnailLoader.getInstance(getApplicationContext()).loadDrawable(url, new ImageCallback() {
	
								@Override
								public void imageLoaded(Drawable imageDrawable) {
									if (imageDrawable != null) {
										ImageView imageView = (ImageView) remoteFileListView.findViewWithTag(url);
										if (imageView != null) {
											imageView.setImageDrawable(imageDrawable);
										}
									}
								}
							},new HttpUtil.OnDownloadFileListener(){
	
								@Override
								public void onDownloadFileStart(String downloadUrl,
										File downloadFile, long fileSize) {
								}
	
								@Override
								public void onDownloadingFile(String downloadUrl,
										long fileSize, long downloadedSize) {
								}
	
								@Override
								public void onDownloadFileStop(String downloadUrl,
										File downloadFile, long downloadedSize) {
								}
	
								@Override
								public void onDownloadFileFinish(String downloadUrl,
										File downloadFile) {
								}
	
								@Override
								public void onDownloadError(String downloadUrl) {
								}});
	
							if (drawable != null) {
								final ImageView imageView = (ImageView) remoteFileListView.findViewWithTag(url);
								if (imageView != null) {
									// Posted to the UI thread because this method also runs on
									// initStartImages' worker thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											imageView.setImageDrawable(drawable);
										}
									});
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sorts in place, directories first and then by name ignoring case. Example: "b.jpg", folder
	 * "A", "a.mp3" becomes A, a.mp3, b.jpg.
	 */
	private void sortFiles(List<RemoteFile> remoteFileList) {
		Collections.sort(remoteFileList, new Comparator<RemoteFile>() {
			@Override
			public int compare(RemoteFile object1, RemoteFile object2) {
				// Gives -1 when only object1 is a directory, so directories sort ahead of files.
				int result = (object2.isDirectory() ? 1 : 0) - (object1.isDirectory() ? 1 : 0);
				if (result == 0) {
					result = object1.getName().compareToIgnoreCase(object2.getName());
				}
				return result;
			}
		});
	}
	/**
	 * 设置初始化时的启动图片
	 */
	private void initStartImages() {
		Thread initImgThread = new Thread() {
			@Override
			public void run() {
				try {
					// The short pause gives the list time to lay out its rows first, since
					// loadImage finds rows by tag and skips any row not yet created.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Loads min(count, INIT_END_INDEX) rows. Example: 4 rows give loadImage(0, 4); 25
				// rows give loadImage(0, 10).
				if (remoteXCloudAdapter.getCount() >= INIT_END_INDEX) {
					loadImage(0, INIT_END_INDEX);
				} else {
					loadImage(0, remoteXCloudAdapter.getCount());
				}

			}
		};
		// Minimum priority keeps this preload from competing with UI work.
		initImgThread.setPriority(Thread.MIN_PRIORITY);
		initImgThread.start();
	}

}
