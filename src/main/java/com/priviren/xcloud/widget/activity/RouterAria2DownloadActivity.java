/*
 * Shows a router's aria2 download tasks on two swipeable pages, one for tasks in progress and one
 * for finished tasks, and lets the user add a torrent task, pause or resume a task, and select and
 * delete tasks in edit mode. A background polling thread fetches the task list from
 * RouterAria2Manager and feeds both adapters. A counter of pending full reloads and the
 * isCanUpdate flag tie each user action to that thread. Every action calls sleepUpdate before its
 * worker thread starts and notifyUpdate when the worker finishes, and a successful action calls
 * forceUpdateAria2DownloadStatusAll so the poller reloads at once. Polling starts in onResume and
 * stops in onPause, and it is also started or stopped when the device connection changes.
 */
package com.priviren.xcloud.widget.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.domain.router.aria2.RouterAria2DownloadList;
import com.priviren.xcloud.domain.router.aria2.RouterAria2DownloadTask;
import com.priviren.xcloud.domain.router.aria2.RouterAria2DownloadTask.Aria2DownloadTaskStatus;
import com.priviren.xcloud.domain.router.aria2.RouterAria2ReqDownload;
import com.priviren.xcloud.domain.router.aria2.RouterAria2ReqDownload.Aria2DownloadType;
import com.priviren.xcloud.domain.router.aria2.RouterAria2StartDownload;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.expandwidget.Aria2ProgressDialog;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.expandwidget.ViewPagerExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.OnItemButtonListener;
import com.priviren.xcloud.interfaces.OnPCConnectChangedListener;
import com.priviren.xcloud.manager.UploadQueueManager;
import com.priviren.xcloud.manager.UploadQueueManager.OnFileUploadListener;
import com.priviren.xcloud.services.impl.RouterAria2Manager;
import com.priviren.xcloud.type.AddTransmissionTaskResult;
import com.priviren.xcloud.type.TransmissionStatus;
import com.priviren.xcloud.type.router.RouterResponseType;
import com.priviren.xcloud.util.BTFileUtil;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.widget.adapter.RouterAria2DownloadFinishedListAdapter;
import com.priviren.xcloud.widget.adapter.RouterAria2DownloadListAdapter;
import com.priviren.xcloud.widget.adapter.ViewPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RouterAria2DownloadActivity extends BaseActivity implements
		OnClickListener, OnPCConnectChangedListener {
	/**
	 * Request code for the local file browser started from the add button; onActivityResult only
	 * handles results that carry this code.
	 */
	private static final int REQUEST_CODE_CHOICE_TORRENT = 1;
	/**
	 * Intent extra key read in onCreate; when it names a file that BTFileUtil accepts, adding that
	 * torrent starts as soon as the screen opens.
	 */
	public static final String EXTRA_VALUE_ADD_TASK_FILE_PATH = "btFilePath";
	
	/**
	 * Every router request (check, add, delete, pause, resume, list) goes through this manager,
	 * keyed by curRouterUUID.
	 */
	private RouterAria2Manager routerAria2Manager = RouterAria2Manager.getInstance();
	
	private TextView noDataTxv;// 历史记录为空提示

	// 以下3个组件默认隐藏，编辑模式显示
	private Button completeBtn;// 完成
	private LinearLayout bottomLayout;// 底部删除按钮容器
	private Button allChooseBtn;// 全选
	private Button deleteTaskBtn;// 删除任务

	private ImageButton addOfflineTaskBtn;// 新建任务
	private ImageButton editOfflineTaskBtn;// 编辑任务

	private ViewPagerExp viewPager;// 历史记录容器
	private ViewPagerAdapter downloadViewAdapter;// 分页适配器
	private ListView downloadingListView, downloadFinishedListView;// 正在下载任务列表和任务完成历史列表

	private RouterAria2DownloadListAdapter routerDownloadListAdapter;
	private RouterAria2DownloadFinishedListAdapter routerDownloadFinishedListAdapter;

	/**
	 * Key of the connected device, passed as the router id to every manager call. It stays empty
	 * until a device is known and is reset to empty on disconnect.
	 */
	private String curRouterUUID = "";
	private Global global = Global.getInstance();
	/**
	 * Active page; selectAll, getSelected, refreshAdapter and the delete flow all act on the list
	 * this value picks.
	 */
	private DownloadOptions showModel = DownloadOptions.DOWNLOADING;
	/**
	 * Same list instances are handed to the adapters in initView, so the button handler and the
	 * edit-mode check merge read the data the adapters were built with.
	 */
	private List<RouterAria2DownloadTask> routerDownloadTaskList = new ArrayList<RouterAria2DownloadTask>();// 正在下载任务列表
	private List<RouterAria2DownloadTask> routerDownloadTaskFinishedList = new ArrayList<RouterAria2DownloadTask>();// 完成任务列表

	/**
	 * Page positions in the pager; they match the order in which initView adds the two page views.
	 */
	private final int TRANSFER_INDEX = 0, FINISHED_INDEX = 1;

	/**
	 * While true, pager swiping is off, list items are checkable, the page buttons are ignored,
	 * and back leaves edit mode instead of closing the screen.
	 */
	private boolean isEditModel = false;
	
	/**
	 * 离线下载列表响应用户暂停、恢复任务事件
	 */
	private OnItemButtonListener onAria2DownloadingListButtonClick = new OnItemButtonListener() {
		@Override
		public void onClick(int position) {
			try {
				RouterAria2DownloadTask routerAria2DownloadTask = routerDownloadTaskList
						.get(position);
				
				switch (routerAria2DownloadTask.getStatus()) {
				case STATUS_DOWNLOADING:
					pauseTaskAsyn(routerAria2DownloadTask);
					break;
				case STATUS_DOWNLOAD_PAUSED:
					resumeTaskAsyn(routerAria2DownloadTask);
					break;
				default:
					resumeTaskAsyn(routerAria2DownloadTask);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.router_aria2_download_layout);
		super.onCreate(savedInstanceState);
		initView();// 初始化界面
		
		// Syncs showModel with the page the pager currently shows, so later page-specific actions
		// target the visible list.
		switch (viewPager.getCurrentItem()) {
		case TRANSFER_INDEX:
			setShowModel(DownloadOptions.DOWNLOADING);
			break;
		case FINISHED_INDEX:
			setShowModel(DownloadOptions.FINISHED);
			break;
		default:
			break;
		}
		
		// 隐藏加载数据提示，显示无数据提示
		refreshDonwnloadStats();
		
		// Without a connected device the key stays empty until onPCConnected supplies one.
		PCDevice curConnectedPc = global.getCurPCDevice();
		if (curConnectedPc != null) {
			curRouterUUID = curConnectedPc.getKey();
		}

		// Must run after initView, because the adapter is created there.
		routerDownloadListAdapter
				.setOnOperateButtonClickListener(onAria2DownloadingListButtonClick);
	
		// 判断是否 是Bt文件增加
		Intent intent = getIntent();
		if (intent != null) {
			// The extra is ignored unless it is non-empty and the file passes the BT check.
			String torrentPath = intent
					.getStringExtra(EXTRA_VALUE_ADD_TASK_FILE_PATH);
			if (!TextUtils.isEmpty(torrentPath)
					&& BTFileUtil.isBTFile(new File(torrentPath))) {
				addAsyn(torrentPath);
			}
		}
		// Paired with the unregister call in onDestroy, so connect and disconnect callbacks only
		// reach this screen while it exists.
		Global.getInstance().registerOnPCConnectChangedListener(this);
	}
	
	@Override
	protected void onDestroy() {
		Global.getInstance().unregisterOnPCConnectChangedListener(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick is ignored.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_CODE_CHOICE_TORRENT:
			// Only the first entry of "resultFiles" is used; a file that fails the BT check only
			// shows a toast.
			ArrayList<String> resultFiles = data
					.getStringArrayListExtra("resultFiles");
			if (resultFiles != null && !resultFiles.isEmpty()) {
				String torrentFilePath = resultFiles.get(0);
				File torrenFile = new File(torrentFilePath);
				if (BTFileUtil.isBTFile(torrenFile)) {
					addAsyn(torrentFilePath);
				} else {
					ToastExp.makeText(this,
							R.string.router_aria2_invalid_bt_file_tip,
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Bumping the full-reload counter before starting the poller makes its first pass load the
		// whole list, which repopulates both pages when the screen returns.
		nextUpdateAria2DownloadStatusAll();
		// 加载下载中任务状态信息
		startUpdateAria2DownloadStatus();
	}
	
	@Override
	protected void onPause() {
		// The matching stop call ends the poller, so no router requests run while the screen is
		// paused.
		super.onPause();
		
		// 停止加载下载中任务状态信息
		stopUpdateAria2DownloadStatus();
	}
	
	/**
	 * Kept in fields so the upload and delete callbacks can dismiss the dialog from their own
	 * threads.
	 */
	private Aria2ProgressDialog addProgressDialog;
	private Aria2ProgressDialog deleteProgressDialog;

	/**
	 * At most one add runs at a time; a call made while this thread is alive starts no new upload.
	 */
	private Thread addThread;
	

	/**
	 * 添加任务
	 */
	private synchronized void addAsyn(final String torrentFilePath) {
		// Adding happens in two stages. The torrent is uploaded through UploadQueueManager, and
		// once the listener sees this file complete, a second thread asks the router to check the
		// task and then add it. Each failure path dismisses the dialog, shows a toast and calls
		// notifyUpdate.
		addProgressDialog = Aria2ProgressDialog.show(this,
				R.string.router_aria2_add_task_tip);
		if (addThread == null || !addThread.isAlive()) {
			// Pauses polling before the upload starts; notifyUpdate in each outcome path lets the
			// poller resume.
			sleepUpdate();
			addThread = new Thread() {
				@Override
				public void run() {
					UploadFile uploadInfo = new UploadFile(torrentFilePath);
					// The remote path is the literal prefix, a separator and the file name that
					// UploadFile reports. The same path is later sent as the destination file name
					// in both the check request and the add request.
					final String remotePath = "$DEFAULT_DOC$"
							+ File.separator + uploadInfo.getFileName();
					uploadInfo.setUploadFileRemotePath(remotePath);
					uploadInfo.setUploadNow(true);
					uploadInfo.setRemoveIfFailed(true);
					OnFileUploadListener onFileUploadListener;

					// The listener is registered before the file is queued, so it is already in
					// place when the queue reports on this file.
					UploadQueueManager
							.registerFileUploadListener(onFileUploadListener = new OnFileUploadListener() {
								@Override
								public void onFileUploadStarted(
										UploadFile uploadFileInfo) {
								}

								@Override
								public void onFileUploading(
										UploadFile uploadFileInfo,
										long currentFilePartSize) {
								}

								@Override
								public void onFileUploadError(
										UploadFile uploadFileInfo) {
									// The listener receives events for every upload, so it only
									// acts when the local path equals this torrent's path and the
									// status is FAILED.
									if (!uploadFileInfo
											.getUploadFileLocalPath().equals(
													torrentFilePath)
											|| uploadFileInfo
													.getTransmissionStatus() != TransmissionStatus.FAILED) {
										return;
									}

									// Removes itself so that later uploads of the same path do not
									// run this handler again.
									UploadQueueManager
											.unregisterFileUploadListener(this);

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (addProgressDialog != null
													&& addProgressDialog
															.isShowing()) {
												addProgressDialog.dismiss();
											}
											ToastExp
													.makeText(
															RouterAria2DownloadActivity.this,
															R.string.router_aria2_failed_add_task_tip,
															Toast.LENGTH_SHORT)
													.show();
										}
									});
									// Resumes polling after the failed upload.
									notifyUpdate();
								}

								@Override
								public void onFileUploadComplete(
										UploadFile uploadFileInfo) {
									if (!uploadFileInfo
											.getUploadFileLocalPath().equals(
													torrentFilePath)) {
										return;
									}

									UploadQueueManager
											.unregisterFileUploadListener(this);

									// The router check and add requests run on a new thread, off
									// the UI thread.
									new Thread() {
										@Override
										public void run() {
											RouterAria2ReqDownload checkAria2DownloadTask = new RouterAria2ReqDownload();
											checkAria2DownloadTask
													.setDestFileName(remotePath);
											checkAria2DownloadTask
													.setDownloadType(Aria2DownloadType.LOCAL_BT_TASK);
											
											// The call returns a response that replaces the
											// request object. Success with isAllow leads to the
											// add request. Success without isAllow shows the "task
											// exists" tip when isExist is true and the generic
											// failure tip otherwise. A failed request shows the
											// timeout text for FAILED_CANT_CONNECT and the generic
											// failure tip for anything else.
											checkAria2DownloadTask = routerAria2Manager
													.checkAria2DownloadTask(
															curRouterUUID,
															checkAria2DownloadTask);

											String toastMessage = null;
											if (checkAria2DownloadTask
													.isSuccess()) {
												if (checkAria2DownloadTask
														.isAllow()) {
													RouterAria2StartDownload startAria2DownloadTask = new RouterAria2StartDownload();
													startAria2DownloadTask
															.setDestFileName(remotePath);
													startAria2DownloadTask
															.setDownloadType(Aria2DownloadType.LOCAL_BT_TASK);

													// When the add succeeds, toastMessage stays null and
													// no toast is shown. A full reload is queued and the
													// poller is woken instead.
													startAria2DownloadTask = routerAria2Manager
															.addAria2DownloadTask(
																	curRouterUUID,
																	startAria2DownloadTask);
													if (startAria2DownloadTask
															.isSuccess()) {
														// 强制加载任务
														forceUpdateAria2DownloadStatusAll();
													} else {
														toastMessage = startAria2DownloadTask
																.getResponseType() == RouterResponseType.FAILED_CANT_CONNECT ? getString(R.string.global_network_timeout)
																: getString(R.string.router_aria2_failed_add_task_tip);
													}
												} else {
													toastMessage = checkAria2DownloadTask
															.isExist() ? getString(R.string.router_aria2_failed_task_exist_tip)
															: getString(R.string.router_aria2_failed_add_task_tip);
												}
											} else {
												toastMessage = checkAria2DownloadTask
														.getResponseType() == RouterResponseType.FAILED_CANT_CONNECT ? getString(R.string.global_network_timeout)
														: getString(R.string.router_aria2_failed_add_task_tip);
											}

											// Copied to a final local variable so the UI runnable
											// can read it; a null or empty message skips the
											// toast.
											final String toastResult = toastMessage;
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (addProgressDialog != null
															&& addProgressDialog
																	.isShowing()) {
														addProgressDialog
																.dismiss();
													}

													if (!TextUtils
															.isEmpty(toastResult)) {
														ToastExp.makeText(
																RouterAria2DownloadActivity.this,
																toastResult,
																Toast.LENGTH_SHORT)
																.show();
													}
												}
											});
											// Resumes polling after the outcome is posted; the
											// forced reload queued on success then runs at once.
											notifyUpdate();
										}
									}.start();

								}
							});

					// Only results other than SUCCESS and FAILED_FILE_NOT_EXISTS are treated as
					// immediate failures here: the listener is removed, the dialog dismissed and a
					// toast shown. For SUCCESS the listener completes the flow.
					AddTransmissionTaskResult result = UploadQueueManager
							.addToUploadQueue(uploadInfo,
									RouterAria2DownloadActivity.this, false,
									true, false);
					if (result != AddTransmissionTaskResult.SUCCESS
							&& result != AddTransmissionTaskResult.FAILED_FILE_NOT_EXISTS) {
						UploadQueueManager
								.unregisterFileUploadListener(onFileUploadListener);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (addProgressDialog != null
										&& addProgressDialog.isShowing()) {
									addProgressDialog.dismiss();
								}
								ToastExp.makeText(
										RouterAria2DownloadActivity.this,
										R.string.router_aria2_failed_add_task_tip,
										Toast.LENGTH_SHORT).show();
							}
						});
						notifyUpdate();
					}
				}
			};
			addThread.start();
		}
	}

	/**
	 * Serializes deletes the same way addThread serializes adds.
	 */
	private Thread deleteThread;

	/**
	 * 删除在线下载任务
	 * 
	 * @param DownloadOptions
	 *            删除的任务类型
	 * @param gids
	 *            所有删除任务的gid
	 */
	private synchronized void deleteAsyn(
			final DownloadOptions DownloadOptions, final String[] gids) {
		// Shows the progress dialog, pauses polling, and sends one delete request holding all the
		// gids. On the UI thread it then reports a failure, or on success may leave edit mode and
		// force a full reload.
		deleteProgressDialog = Aria2ProgressDialog.show(this,
				R.string.router_aria2_deleting_task_tip);
		if (deleteThread == null || !deleteThread.isAlive()) {
			sleepUpdate();
			deleteThread = new Thread() {
				@Override
				public void run() {
					final RouterBaseResponse baseResonse = routerAria2Manager
							.deleteAria2DownloadTask(curRouterUUID, gids);
					// Polling is resumed before the result reaches the UI thread.
					notifyUpdate();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (deleteProgressDialog != null
									&& deleteProgressDialog.isShowing()) {
								deleteProgressDialog.dismiss();
							}

							// Failures show the timeout text for FAILED_CANT_CONNECT and a generic
							// failure text otherwise; the lists are not reloaded.
							if (!baseResonse.isSuccess()) {
								String toastMessag = baseResonse
										.getResponseType() == RouterResponseType.FAILED_CANT_CONNECT ? getString(R.string.global_network_timeout)
										: getString(R.string.global_operate_failed);
								ToastExp.makeText(
										RouterAria2DownloadActivity.this,
										toastMessag, Toast.LENGTH_SHORT).show();
							} else {
								// Edit mode ends only when the number of deleted gids equals the
								// size of the page's list. For example, deleting 3 of 3
								// downloading tasks leaves edit mode, while deleting 2 of 3 stays
								// in it.
								switch (DownloadOptions) {
								case DOWNLOADING:
									if (gids.length == routerDownloadTaskList
											.size()) {
										changeEditModel(false);
									}
									break;
								case FINISHED:
									if (gids.length == routerDownloadTaskFinishedList
											.size()) {
										changeEditModel(false);
									}
									break;
								}
								// 强制加载任务
								forceUpdateAria2DownloadStatusAll();
							}
						}

					});
				}
			};
			deleteThread.start();
		}
	}

	/**
	 * 暂停离线下载
	 */
	private void pauseTaskAsyn(final RouterAria2DownloadTask routerAria2DownloadTask) {
		// Each call starts its own request thread for a single gid. Success forces a full reload;
		// failure shows the timeout or generic text, as deleteAsyn does.
		sleepUpdate();
		final Aria2ProgressDialog progressDialogExp = Aria2ProgressDialog
				.show(this, R.string.router_aria2_pause_task_tip);
		new Thread() {
			@Override
			public void run() {
				final RouterBaseResponse aria2BaseResponse = routerAria2Manager
						.pauseAria2DownloadTask(curRouterUUID, new String[]{routerAria2DownloadTask.getgID()});
				notifyUpdate();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialogExp != null
								&& progressDialogExp.isShowing()) {
							progressDialogExp.dismiss();
						}
						if (!aria2BaseResponse.isSuccess()) {
							String toastMessag = aria2BaseResponse
									.getResponseType() == RouterResponseType.FAILED_CANT_CONNECT ? getString(R.string.global_network_timeout)
									: getString(R.string.global_operate_failed);
							ToastExp.makeText(RouterAria2DownloadActivity.this,
									toastMessag, Toast.LENGTH_SHORT).show();
						} else {
							// 强制加载任务
							forceUpdateAria2DownloadStatusAll();
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * 恢复离线下载
	 */
	private void resumeTaskAsyn(final RouterAria2DownloadTask routerAria2DownloadTask) {
		// Works the same way as pauseTaskAsyn, but sends a resume request for the single gid.
		sleepUpdate();
		final Aria2ProgressDialog progressDialogExp = Aria2ProgressDialog
				.show(this, R.string.router_aria2_restoring_task_tip);
		new Thread() {
			@Override
			public void run() {
				final RouterBaseResponse aria2BaseResponse = routerAria2Manager
						.resumeAria2DownloadTask(curRouterUUID, new String[]{routerAria2DownloadTask.getgID()});
				notifyUpdate();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialogExp != null
								&& progressDialogExp.isShowing()) {
							progressDialogExp.dismiss();
						}
						if (!aria2BaseResponse.isSuccess()) {
							String toastMessag = aria2BaseResponse
									.getResponseType() == RouterResponseType.FAILED_CANT_CONNECT ? getString(R.string.global_network_timeout)
									: getString(R.string.global_operate_failed);
							ToastExp.makeText(RouterAria2DownloadActivity.this,
									toastMessag, Toast.LENGTH_SHORT).show();
						} else {
							// 强制加载任务
							forceUpdateAria2DownloadStatusAll();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 初始化UI
	 */
	private void initView() {
		// The title view and the menu views used below come from BaseActivity.
		topTitleTxv.setText(getString(R.string.router_aria2_download_title));

		// 无历史记录提示
		noDataTxv = (TextView) findViewById(R.id.noDataTxv);
		// 完成
		completeBtn = (Button) findViewById(R.id.completeBtn);
		// 底部删除按钮容器
		bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
		// 全选
		allChooseBtn = (Button) findViewById(R.id.allChooseBtn);
		// 删除
		deleteTaskBtn = (Button) findViewById(R.id.deleteTaskBtn);
		// 新建离线任务
		addOfflineTaskBtn = (ImageButton) findViewById(R.id.addOfflineTaskBtn);
		// 编辑离线任务
		editOfflineTaskBtn = (ImageButton) findViewById(R.id.editOfflineTaskBtn);

		// 加载ViewPage
		LayoutInflater inflater = LayoutInflater.from(this);
		viewPager = (ViewPagerExp) findViewById(R.id.viewPager);
		// 获取正在下载页
		View viewDownloading = inflater.inflate(
				R.layout.router_aria2_downloading_listview, null);
		// 获取下载完成页
		View viewDownloadFinished = inflater.inflate(
				R.layout.router_aria2_download_finished_listview, null);

		downloadingListView = (ListView) viewDownloading
				.findViewById(R.id.routerDownloadingListView);
		downloadFinishedListView = (ListView) viewDownloadFinished
				.findViewById(R.id.routerDownloadFinishedListView);

		// The order of these adds fixes the page indices: downloading at 0 and finished at 1,
		// matching TRANSFER_INDEX and FINISHED_INDEX.
		List<View> list = new ArrayList<View>();
		list.add(viewDownloading);
		list.add(viewDownloadFinished);
		downloadViewAdapter = new ViewPagerAdapter(list);
		viewPager.setAdapter(downloadViewAdapter);
		viewPager
				.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int arg0) {
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageSelected(int page) {
						// Swiping updates showModel and refreshes the underline and empty text,
						// just as the top menu buttons do.
						switch (page) {
						case TRANSFER_INDEX:
							setShowModel(DownloadOptions.DOWNLOADING);
							break;
						case FINISHED_INDEX:
							setShowModel(DownloadOptions.FINISHED);
							break;
						}
						// 隐藏加载数据提示，显示无数据提示
						refreshDonwnloadStats();
					}
				});
		// Each adapter is given its ListView as well as its list; later refreshes go through
		// setDataAndUpdateUI and updateUI.
		routerDownloadListAdapter = new RouterAria2DownloadListAdapter(this,
				routerDownloadTaskList, downloadingListView);
		downloadingListView.setAdapter(routerDownloadListAdapter);

		routerDownloadFinishedListAdapter = new RouterAria2DownloadFinishedListAdapter(
				this, routerDownloadTaskFinishedList, downloadFinishedListView);
		downloadFinishedListView.setAdapter(routerDownloadFinishedListAdapter);
		completeBtn.setOnClickListener(this);
		allChooseBtn.setOnClickListener(this);
		deleteTaskBtn.setOnClickListener(this);
		addOfflineTaskBtn.setOnClickListener(this);
		editOfflineTaskBtn.setOnClickListener(this);

		// The menu layouts are null-checked; their clicks switch pages in onClick when not in edit
		// mode.
		if (leftMenuLayout != null) {
			leftMenuLayout.setOnClickListener(this);
		}
		if (rightMenuLayout != null) {
			rightMenuLayout.setOnClickListener(this);
		}
	}

	/**
	 * 刷新下载状态
	 */
	private void refreshDonwnloadStats() {
		// Moves the pager to the page that matches showModel, then updates the underline and the
		// empty-list text for that page.
		switch (showModel) {
		case DOWNLOADING:
			viewPager.setCurrentItem(0);
			refreshCheckItemLine();
			refreshNodataOnUI();
			break;
		case FINISHED:
			viewPager.setCurrentItem(1);
			refreshCheckItemLine();
			refreshNodataOnUI();
			break;
		}
	}

	/**
	 * 设置显示下载状态
	 * 
	 * @param showModel
	 *            显示的任务类型
	 */
	private void setShowModel(DownloadOptions showModel) {
		this.showModel = showModel;
	}

	/**
	 * 刷新显示条目指定指示底线
	 */
	protected void refreshCheckItemLine() {
		// Shows the underline under the active tab only.
		switch (showModel) {
		case DOWNLOADING:
			leftMenuLine.setVisibility(View.VISIBLE);
			rightMenuLine.setVisibility(View.GONE);
			break;

		case FINISHED:
			leftMenuLine.setVisibility(View.GONE);
			rightMenuLine.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 刷新UI显示历史记录说明
	 */
	private void refreshNodataOnUI() {
		// Posted to the UI thread because the polling thread calls this method too.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (showModel) {
				case DOWNLOADING:
					// The empty text appears only after the first successful full load. Before
					// that, an empty adapter still means "not loaded yet", so the text stays
					// hidden.
					if (isDataInitialized
							&& routerDownloadListAdapter.getCount() == 0) {
						noDataTxv
								.setText(getString(R.string.router_aria2_download_list_empty_text));
						noDataTxv.setVisibility(View.VISIBLE);
					} else {
						noDataTxv.setVisibility(View.GONE);
					}
					break;
				case FINISHED:
					if (isDataInitialized
							&& routerDownloadFinishedListAdapter.getCount() == 0) {
						noDataTxv
								.setText(getString(R.string.router_aria2_downloaded_finish_list_empty_text));
						noDataTxv.setVisibility(View.VISIBLE);
					} else {
						noDataTxv.setVisibility(View.GONE);
					}
					break;
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (isEditModel) {
			changeEditModel(false);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 切换编辑模式
	 */
	private void changeEditModel(boolean isEditModel) {
		// Does nothing when the mode is unchanged. Swiping is disabled while editing, so showModel
		// and the checkable page cannot change during a selection.
		if (this.isEditModel != isEditModel) {
			this.isEditModel = isEditModel;
			viewPager.setScrollable(!this.isEditModel);

			// Only the active page's adapter switches its choose mode.
			refreshAdapter();
			refreshEditMenu();
		}
	}

	/**
	 * 刷新编辑菜单
	 */
	private void refreshEditMenu() {
		if (isEditModel) {
			addOfflineTaskBtn.setVisibility(View.GONE);
			editOfflineTaskBtn.setVisibility(View.GONE);
			goBackLayout.setVisibility(View.GONE);
			completeBtn.setVisibility(View.VISIBLE);
			// The animation is applied only when visibility actually changes, based on isShown, so
			// repeated calls do not replay it.
			if (!bottomLayout.isShown()) {
				bottomLayout.setVisibility(View.VISIBLE);
				Animation slideUpIn = AnimationUtils.loadAnimation(this,
						R.anim.menu_anim_in);
				bottomLayout.setAnimation(slideUpIn);
			}
		} else {
			addOfflineTaskBtn.setVisibility(View.VISIBLE);
			editOfflineTaskBtn.setVisibility(View.VISIBLE);
			goBackLayout.setVisibility(View.VISIBLE);
			completeBtn.setVisibility(View.GONE);
			if (bottomLayout.isShown()) {
				Animation slideUpIn = AnimationUtils.loadAnimation(this,
						R.anim.menu_anim_out);
				bottomLayout.setAnimation(slideUpIn);
				bottomLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 刷新编辑模式
	 */
	private void refreshAdapter() {
		switch (showModel) {
		case DOWNLOADING:
			routerDownloadListAdapter.setChooseModel(isEditModel);
			break;
		case FINISHED:
			routerDownloadFinishedListAdapter.setChooseModel(isEditModel);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftMenuLayout:
			if (!isEditModel) {
				setShowModel(DownloadOptions.DOWNLOADING);
				refreshDonwnloadStats();
			}
			break;
		case R.id.rightMenuLayout:
			if (!isEditModel) {
				setShowModel(DownloadOptions.FINISHED);
				refreshDonwnloadStats();
			}
			break;
		case R.id.completeBtn:
			// Unchecks every task on the page before leaving edit mode, so no stale selection is
			// left for the next edit session.
			selectAll(showModel, false);
			changeEditModel(false);
			break;
		case R.id.allChooseBtn:
			selectAll(showModel, true);
			break;
		case R.id.deleteTaskBtn:

			// The selection is read when delete is pressed; the confirm handler later builds the
			// gid array from this same captured list.
			final List<RouterAria2DownloadTask> selectedList = getSelected(showModel);
			if (selectedList.isEmpty()) {
				ToastExp.makeText(this,
						R.string.router_aria2_choice_delete_task_tip,
						Toast.LENGTH_SHORT).show();
				return;
			}

			AlertDialogExp baseDialog = new AlertDialogExp.Builder(this)
					.setTitle(R.string.dialog_title)
					.setMessage(R.string.router_aria2_delete_confirm_text)
					.setNegativeButton(R.string.global_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton(R.string.global_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// Gathers the gid of each selected task, for example three
									// checked tasks give a three-element array, and passes the
									// page type used by the success check in deleteAsyn.
									final String[] gids = new String[selectedList
											.size()];

									int size = selectedList.size();
									for (int i = 0; i < size; i++) {
										gids[i] = selectedList.get(i).getgID();
									}

									deleteAsyn(showModel, gids);
								}
							}).create();
			baseDialog.setCancelable(true);
			baseDialog.show();
			break;
		case R.id.addOfflineTaskBtn:
			// The picker opens only when ConnectionUtil.checkStatus returns true, and it is told
			// to run the "torrentTask" operation; its result comes back through onActivityResult.
			if (ConnectionUtil.checkStatus(this)) {
				Intent intent = new Intent(this, LocalFileBrowerActivity.class);
				intent.putExtra("operate", "torrentTask");
				startActivityForResult(intent, REQUEST_CODE_CHOICE_TORRENT);
			}
			break;
		case R.id.editOfflineTaskBtn:
			changeEditModel(true);
			break;
		}
	}
	
	/**
	 * 全选
	 */
	private void selectAll(final DownloadOptions DownloadOptions, boolean isCheck) {
		// Sets the check flag on every task of the chosen page and redraws that page's list.
		switch (DownloadOptions) {
		case DOWNLOADING:
			for (RouterAria2DownloadTask task : routerDownloadTaskList) {
				task.setChecked(isCheck);
			}
			routerDownloadListAdapter.notifyDataSetChanged();
			break;

		case FINISHED:
			for (RouterAria2DownloadTask task : routerDownloadTaskFinishedList) {
				task.setChecked(isCheck);
			}
			routerDownloadFinishedListAdapter.notifyDataSetChanged();
			break;
		}
	}


	/**
	 * 获取已选中
	 */
	private List<RouterAria2DownloadTask> getSelected(
			final DownloadOptions DownloadOptions) {
		// Collects the checked tasks of the chosen page in list order. It also notifies that
		// page's adapter, and returns an empty list when nothing is checked.
		List<RouterAria2DownloadTask> checkedList = new ArrayList<RouterAria2DownloadTask>();

		switch (DownloadOptions) {
		case DOWNLOADING:
			for (RouterAria2DownloadTask task : routerDownloadTaskList) {
				if (task.isChecked()) {
					checkedList.add(task);
				}
			}
			routerDownloadListAdapter.notifyDataSetChanged();
			break;

		case FINISHED:
			for (RouterAria2DownloadTask task : routerDownloadTaskFinishedList) {
				if (task.isChecked()) {
					checkedList.add(task);
				}
			}
			routerDownloadFinishedListAdapter.notifyDataSetChanged();
			break;

		}
		return checkedList;

	}

	private enum DownloadOptions {
		DOWNLOADING, FINISHED
	}

	/**
	 * The poller is created by startUpdateAria2DownloadStatus and ended by
	 * stopUpdateAria2DownloadStatus.
	 */
	private Thread updateAria2DownloadStatusThread;
	/**
	 * Set after the first successful full load; refreshNodataOnUI reads it.
	 */
	private boolean isDataInitialized = false;
	private boolean isUpdatingAria2DownloadStatus = false;
	/**
	 * Sleep in milliseconds after a pass that updated data and left no full reload pending.
	 */
	private int updateAria2DownloadStatusInterval = 3000;
	/**
	 * Number of pending full-reload requests. Any positive value makes the next pass load the
	 * whole list, and a successful full load resets it to 0.
	 */
	private int updateAria2DonwloadStatusAllLeaves = 0;

	/**
	 * 开始刷新离线下载任务
	 */
	private synchronized void startUpdateAria2DownloadStatus() {
		// The flag is set before the thread check. If the previous thread is still alive, it keeps
		// looping, and no second poller is created.
		isUpdatingAria2DownloadStatus = true;
		if (updateAria2DownloadStatusThread == null || !updateAria2DownloadStatusThread.isAlive()) {
			
			updateAria2DownloadStatusThread = new Thread() {
				@Override
				public void run() {
					// Counts consecutive passes that did not do a full load; it resets on each
					// successful full load.
					int noUpdateTime = 0;
					RouterAria2DownloadList downloadList = null;
					while (isUpdatingAria2DownloadStatus) {
						// While an action has paused updates, the loop wakes every second and does
						// no work.
						if (!isCanUpdate) {
							try {
								sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						
						// Each pass adds one request to the counter, so the check below sees a
						// positive count.
						nextUpdateAria2DownloadStatusAll();
						
						boolean hasUpdate = false;
						
						if (updateAria2DonwloadStatusAllLeaves > 0) {
							// 全部刷新
							downloadList = routerAria2Manager.getAria2DownloadTaskList(curRouterUUID, RouterAria2DownloadList.ReqDownloadListType.LIST_ALL);
							
							// Splits the tasks: STATUS_DOWNLOAD_FINISHED goes to the finished page
							// and every other status goes to the downloading page.
							if (downloadList.isSuccess()) {
								List<RouterAria2DownloadTask> allTaskList = downloadList.getDownloadList();
								List<RouterAria2DownloadTask> downloadingTaskTaskList = new ArrayList<RouterAria2DownloadTask>();
								List<RouterAria2DownloadTask> downloadFinishedTaskList = new ArrayList<RouterAria2DownloadTask>();

								int taskLength = allTaskList.size();
								for (int i = 0; i < taskLength; i++) {
									RouterAria2DownloadTask downloadTask = allTaskList.get(i);
									if (downloadTask.getStatus() == Aria2DownloadTaskStatus.STATUS_DOWNLOAD_FINISHED) {
										downloadFinishedTaskList.add(downloadTask);
									} else {
										downloadingTaskTaskList.add(downloadTask);
									}
								}

								// In edit mode, the check state is carried over by matching gids
								// against the current lists, so a reload does not clear the user's
								// selection. For example, a checked task with gid X stays checked
								// in the new list.
								if (isEditModel) {
									taskLength = downloadingTaskTaskList.size();
									for (int i = 0; i < taskLength; i++) {
										RouterAria2DownloadTask downloadTask = downloadingTaskTaskList.get(i);
										for (RouterAria2DownloadTask checkdTask : routerDownloadTaskList) {
											if (checkdTask.getgID().equals(downloadTask.getgID())) {
												downloadTask.setChecked(checkdTask.isChecked());
												break;
											}
										}
									}

									taskLength = downloadFinishedTaskList.size();
									for (int i = 0; i < taskLength; i++) {
										RouterAria2DownloadTask downloadTask = downloadFinishedTaskList.get(i);
										for (RouterAria2DownloadTask checkdTask : routerDownloadTaskFinishedList) {
											if (checkdTask.getgID().equals(downloadTask.getgID())) {
												downloadTask.setChecked(checkdTask.isChecked());
												break;
											}
										}
									}
								}

								routerDownloadListAdapter.setDataAndUpdateUI(downloadingTaskTaskList);
								routerDownloadFinishedListAdapter.setDataAndUpdateUI(downloadFinishedTaskList);
								
								// Clears every pending request at once, then allows the empty-list
								// text to appear.
								updateAria2DonwloadStatusAllLeaves = 0;
								isDataInitialized = true;
				
								refreshNodataOnUI();
								
								hasUpdate = true;
								noUpdateTime = 0;
							}
						} else {
							// Copies rate, sizes and status from the router's downloading list
							// into local tasks with the same gid. It asks for a full reload when a
							// non-matching returned task is not downloading, or when the number of
							// locally downloading tasks differs from the number returned. For
							// example, 3 local versus 2 returned triggers one.
							boolean isChange = false;
							
							noUpdateTime ++;
							
							// 只刷新当前正在下载的条目
							downloadList = routerAria2Manager.getAria2DownloadTaskList(curRouterUUID, RouterAria2DownloadList.ReqDownloadListType.LIST_DOWNLOADING);
							if (downloadList.isSuccess()) {
								List<RouterAria2DownloadTask> list = downloadList.getDownloadList();
								int size = list.size();
								int changeSize = 0;
								for (RouterAria2DownloadTask local : routerDownloadTaskList) {
									
									if (local.getStatus() == RouterAria2DownloadTask.Aria2DownloadTaskStatus.STATUS_DOWNLOADING) {
										changeSize ++;
									} 
										
									for (int j = 0; j < size; j++) {
										RouterAria2DownloadTask net = list.get(j);
										if (local.getgID().equals(net.getgID())) {
											local.setDownloadRate(net.getDownloadRate());
											local.setDownloadedFileSize(net.getDownloadedFileSize());
											local.setDownloadTotalFileSize(net.getDownloadTotalFileSize());
											
											local.setStatus(net.getStatus());
											break;
										} else if (net.getStatus() != RouterAria2DownloadTask.Aria2DownloadTaskStatus.STATUS_DOWNLOADING) {
											isChange = true;
										}
									}
								}
								
								if (changeSize != list.size()) {
									isChange = true;
								}
								
								// 部分改变状态
								if (isChange) {
									nextUpdateAria2DownloadStatusAll();
								}
								
								hasUpdate = true;
							}
						}
						
						// 没有全部刷新20次
						if (noUpdateTime >= 20) {
							nextUpdateAria2DownloadStatusAll();
						}
						
						// After a successful pass with nothing pending, the thread sleeps the 3000
						// ms interval. After a failed pass it sleeps 1000 ms, or 2000 ms while a
						// full reload is pending. An interrupt from
						// forceUpdateAria2DownloadStatusAll cuts the sleep short, and the loop
						// goes on at once.
						if (hasUpdate) {
							routerDownloadListAdapter.updateUI();
							// 无全部刷新
							if (updateAria2DonwloadStatusAllLeaves <= 0) {
								try {
									Thread.sleep(updateAria2DownloadStatusInterval);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} else {
							int sleepTime = 1000;
							if (updateAria2DonwloadStatusAllLeaves > 0) {
								sleepTime = 2000;
							}
							
							try {
								Thread.sleep(sleepTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			};
			updateAria2DownloadStatusThread.start();
		}
	}

	/**
	 * 停止加载离线下载任务
	 */
	private synchronized void stopUpdateAria2DownloadStatus() {
		// Clearing the flag and interrupting the sleep lets the loop exit at its next check.
		// Pending full-reload requests are dropped.
		if (updateAria2DownloadStatusThread != null && updateAria2DownloadStatusThread.isAlive()) {
			isUpdatingAria2DownloadStatus = false;
			updateAria2DonwloadStatusAllLeaves = 0;
			updateAria2DownloadStatusThread.interrupt();
		}
	}
	
	/**
	 * Cleared by sleepUpdate and set by notifyUpdate around each user action; the poller idles
	 * while it is false.
	 */
	private boolean isCanUpdate = true;
	
	/**
	 * 下次刷新离线下载任务
	 */
	public synchronized void nextUpdateAria2DownloadStatusAll() {
		// Queues a full reload for the next pass without waking the poller.
		updateAria2DonwloadStatusAllLeaves ++;
	}
	
	/**
	 * 禁止刷新
	 */
	public synchronized void sleepUpdate() {
		// Called before each add, delete, pause or resume starts, so polling and the action do not
		// run side by side.
		isCanUpdate = false;
	}
	
	/**
	 * 立即刷新离线下载任务
	 */
	public synchronized void forceUpdateAria2DownloadStatusAll() {
		// Queues a full reload and interrupts the poller's sleep, so the list refreshes without
		// waiting out the interval.
		updateAria2DonwloadStatusAllLeaves ++;
		if (updateAria2DownloadStatusThread != null && updateAria2DownloadStatusThread.isAlive()) {
			updateAria2DownloadStatusThread.interrupt();
		}
	}
	
	/**
	 * 允许刷新
	 */
	public synchronized void notifyUpdate() {
		// Lets the poller resume; each action's worker calls this once it has a result.
		isCanUpdate = true;
	}

	@Override
	public void onPCConnected(PCDevice device, boolean isDDNSPC) {
		// Takes the new device key and starts polling; if a poller is already alive, no second one
		// is created.
		curRouterUUID = device.getKey();
		startUpdateAria2DownloadStatus();
	}

	@Override
	public void onPCDisconnect() {
		// Clears the key, stops polling, and empties both pages, so tasks from the disconnected
		// device are no longer shown.
		curRouterUUID = "";
		stopUpdateAria2DownloadStatus();
		routerDownloadListAdapter.setDataAndUpdateUI(new ArrayList<RouterAria2DownloadTask>());
		routerDownloadFinishedListAdapter.setDataAndUpdateUI(new ArrayList<RouterAria2DownloadTask>());
	}
}
