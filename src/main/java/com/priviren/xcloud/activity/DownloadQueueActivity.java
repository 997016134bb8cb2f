/*
 * Shows the download queue as two lists, tasks still in progress and finished files, and lets the
 * user switch between them with two toggle buttons and run bulk pause, retry and clear actions.
 * The activity registers itself with DownloadQueueManager in onResume and unregisters in onPause.
 * The start, error and complete callbacks go through updateData, which posts to a static Handler
 * that reloads both adapters from the manager, while progress callbacks update the matching row
 * views directly. Bulk actions start from result codes returned by TransmissionDialog. Each runs
 * on a background thread behind a progress dialog and returns to the UI thread through
 * runOnUiThread.
 */
package com.priviren.xcloud.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.priviren.xcloud.R;
import com.priviren.xcloud.adapter.DownloadQueueListAdapter;
import com.priviren.xcloud.adapter.DownloadedQueueListAdapter;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.expandwidget.ListViewExp;
import com.priviren.xcloud.manager.DownloadQueueManager;
import com.priviren.xcloud.manager.UploadQueueManager;
import com.priviren.xcloud.type.TransmissionStatus;
import com.priviren.xcloud.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载队列页面
 * 
 * */

public class DownloadQueueActivity extends BaseActivity implements
		DownloadQueueManager.OnFileDownloadListener, AdapterView.OnItemClickListener, ListViewExp.OnRefreshListener,View.OnClickListener {

	/**
	 * Request code for launching TransmissionDialog; onActivityResult ignores results that carry
	 * any other code.
	 */
	public static final int REQUEST_CODE = 0;

	private Button topRightDownloadFinishedBtn;
	private ListViewExp downloadListView;
	private ListView downloadFinishedListView;

	/**
	 * Backing list handed to the in-progress adapter; onItemClick indexes it and
	 * showDownloadInfoAnim, pauseAll and retryAll iterate it.
	 */
	private List<DownloadFile> dataList = new ArrayList<DownloadFile>();
	/**
	 * Backing list handed to the finished adapter; onItemClick indexes it directly by the clicked
	 * position.
	 */
	private List<DownloadFile> dataFinishedList = new ArrayList<DownloadFile>();

	public DownloadQueueListAdapter downloadQueueListAdapter;
	private DownloadedQueueListAdapter downloadFinishedListAdapter;
	
	/**
	 * Each bulk action keeps its thread and progress dialog in fields; the isAlive check on the
	 * thread keeps a repeated tap from starting a second run while one is still working.
	 */
	private Thread clearAllThread;
	private ProgressDialog clearAllDialog;
	
	private Thread retryAllThread;
	private ProgressDialog retryDialog;
	
	private Thread pasueAllThread;
	private ProgressDialog pauseAllDialog;

	private View editLayout;
	private Button retryBtn;
	private Button clearBtn;

	/**
	 * The two booleans mirror which tab is active; after any toggle click in onClick exactly one
	 * of them is true.
	 */
	ToggleButton downloadingToggleBtn,downloadedToggleBtn;
	private boolean isDownloadingChecked,isDownloadedChecked;
	private boolean isEditMode;
	
	/**
	 * A Handler built with no arguments binds to the looper of the thread that initializes this
	 * class; updateData posts to it so that callbacks from any thread can refresh the adapters.
	 */
	public static Handler handler = new Handler();
	
	/**
	 * Worker for clearing the finished list, started from clearFinishedAll.
	 */
	private Thread clearFinishedAllThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.download_file_queue_list);
		super.onCreate(savedInstanceState);
		// 设置标题
		topTitleTxv.setText(R.string.download_list);
		
		topRightBtn.setVisibility(View.VISIBLE);
		topRightBtn.setOnClickListener(this);
		topRightDownloadFinishedBtn = (Button) findViewById(R.id.topRightDownloadFinishedBtn);
		topRightDownloadFinishedBtn.setOnClickListener(this);
		
		downloadListView = (ListViewExp) findViewById(R.id.downloadListView);
		downloadQueueListAdapter = new DownloadQueueListAdapter(this, dataList,downloadListView);		
		downloadListView.setonRefreshListener(this);
		downloadListView.setAdapter(downloadQueueListAdapter);
		downloadListView.setOnItemClickListener(this);

		downloadFinishedListView = (ListView) findViewById(R.id.downloadFinishedListView);
		downloadFinishedListAdapter = new DownloadedQueueListAdapter(this,dataFinishedList, downloadFinishedListView);
		downloadFinishedListView.setAdapter(downloadFinishedListAdapter);
		downloadFinishedListView.setOnItemClickListener(this);
		
		editLayout = findViewById(R.id.editLayout);
		retryBtn = (Button) findViewById(R.id.retryBtn);
		clearBtn = (Button) findViewById(R.id.clearBtn);
		retryBtn.setOnClickListener(this);
		clearBtn.setOnClickListener(this);
		
		downloadingToggleBtn = (ToggleButton) findViewById(R.id.downloadingToggleBtn);
		downloadedToggleBtn = (ToggleButton) findViewById(R.id.downloadedToggleBtn);
		downloadingToggleBtn.setOnClickListener(this);
		downloadedToggleBtn.setOnClickListener(this);
		
		// The starting visibility of each list follows the checked state declared for its toggle
		// in the layout.
		isDownloadingChecked = downloadingToggleBtn.isChecked();
		isDownloadedChecked = downloadedToggleBtn.isChecked();
	
		if (isDownloadingChecked) {
			downloadListView.setVisibility(View.VISIBLE);
		}else{
			downloadListView.setVisibility(View.GONE);			
		}
		
		if (isDownloadedChecked) {
			downloadFinishedListView.setVisibility(View.VISIBLE);
		}else {
			downloadFinishedListView.setVisibility(View.GONE);			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration here is paired with the unregister call in onPause, so callbacks arrive
		// only while the activity is in the foreground.
		DownloadQueueManager.registerFileDownloadListener(this);
		// Events that fired while the activity was paused were not delivered, so both lists are
		// reloaded from the manager on every resume.
		if (this.downloadQueueListAdapter != null) {
			this.downloadQueueListAdapter
					.setDataAndUpdateUI(DownloadQueueManager.getDownloadFileList());
		}
		if (this.downloadFinishedListAdapter != null) {
			this.downloadFinishedListAdapter
					.setDataAndUpdateUI(DownloadQueueManager
							.getDownloadFileFinishedList());
		}
		checkAndListenAdding();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering and stopping the polling thread together keep the adapters from being
		// refreshed after the activity leaves the foreground.
		DownloadQueueManager.unregisterFileDownloadListener(this);
		stopListenAdding();
	}
	
	/**
	 * Clears the loop flag before interrupting. The interrupt wakes the 500 ms sleep, the catch
	 * falls through to continue, and the loop test then reads false and exits.
	 */
	private void stopListenAdding() {
		if (addingListenThread != null && addingListenThread.isAlive()) {
			addingListenThreadAlive = false;
			addingListenThread.interrupt();
		}
	}
	
	private boolean addingListenThreadAlive = false;
	private Thread addingListenThread;

	/**
	 * If the manager is still adding tasks, a toast is shown and a polling thread is started.
	 * Otherwise the summary animation is shown, but only the first time this activity instance
	 * reaches this branch.
	 */
	private void checkAndListenAdding() {
		if (DownloadQueueManager.isAdding()) {
			Toast.makeText(this, R.string.transmission_adding_download_task,
					Toast.LENGTH_SHORT).show();
			// 显示正在添加
			addingListenThreadAlive = true;
			addingListenThread = new Thread() {
				@Override
				public void run() {
					// Each pass refreshes the lists. While adding continues, the thread sleeps 500
					// ms and loops again. Once adding stops, it shows the summary animation on the
					// UI thread and ends the loop.
					while (addingListenThreadAlive) {
						updateData();
						// 等待添加中
						if (DownloadQueueManager.isAdding()) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// 更新下载列表完成后，再显示添加完成的状态
								showDownloadInfoAnim();
							}
						});
						// 跳出整个循环
						addingListenThreadAlive = false;
						break;
					}
				}
			};
			addingListenThread.start();
		} else {
			// isShownInfo is set only on this branch, so the polling path can still show the
			// animation after a resume even when this branch already did.
			if (!isShownInfo) {
				isShownInfo = true;
				showDownloadInfoAnim();
			}
		}
	}
	
	boolean isShownInfo = false;
	
	/**
	 * Counts dataList entries whose status is WAITING, TRANSMITING or PAUSE and shows that count
	 * in the info banner, which fades and then hides. For example, statuses WAITING, TRANSMITING,
	 * PAUSE, SUCCESS and FAILED give a count of 3.
	 */
	private void showDownloadInfoAnim() {
		RelativeLayout downloadInfo = (RelativeLayout) findViewById(R.id.downloadSizeInfoLayout);
		TextView uploadSizeText = (TextView) downloadInfo
				.findViewById(R.id.downloadSizeText);
		int transmissionSize = 0;
		// Any exception while iterating is logged, and whatever count was reached up to that point
		// is still displayed.
		try {
			for (DownloadFile downloadFile : dataList) {
				if (downloadFile.getTransmissionStatus() == TransmissionStatus.WAITING
						|| downloadFile.getTransmissionStatus() == TransmissionStatus.TRANSMITING 
						|| downloadFile.getTransmissionStatus() == TransmissionStatus.PAUSE) {
					transmissionSize++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		uploadSizeText.setText(getString(R.string.transmission_download_file_size_tip,transmissionSize));
		downloadInfo.setVisibility(View.VISIBLE);
		// Cancelling any running animation first lets a new call restart the fade from the
		// beginning.
		downloadInfo.clearAnimation();
		Animation zoomOut = AnimationUtils.loadAnimation(this,R.anim.transmission_info_alpha);
		zoomOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The listener hides the banner once the fade ends, so it does not stay visible
				// after the animation.
				downloadInfo.setVisibility(View.GONE);
			}
		});
		downloadInfo.startAnimation(zoomOut);
	}

	@Override
	public void onFileDownloadError(DownloadFile downloadFile) {
		updateData();	
	}

	@Override
	public void onFileDownloadStarted(DownloadFile downloadFile) {
		updateData();		
	}

	/**
	 * Finds the row views by tag instead of reloading the adapter. The progress bar is tagged with
	 * the remote path, and the percentage text is tagged with the remote path plus
	 * "downloadSpeed". Either lookup returns null when no matching view exists in the list, and
	 * that view is then skipped.
	 */
	@Override
	public void onFileDownloading(final DownloadFile downloadFile,
			long downloadedSize) {
		if (downloadFile != null) {
			try {
				ProgressBar downloadPogressBar = (ProgressBar) downloadListView
						.findViewWithTag(downloadFile.getDownloadFileRemotePath());
				if (downloadPogressBar != null) {
					// Sizes are cast to int for the ProgressBar, so the maximum is the file size
					// and the progress is the number of bytes downloaded.
					downloadPogressBar.setMax((int) downloadFile
							.getDownloadFileSize());
					downloadPogressBar.setProgress((int) downloadedSize);
					downloadPogressBar.postInvalidate();
				}
				
				final TextView downloadSpeed = (TextView) downloadListView
						.findViewWithTag(downloadFile.getDownloadFileRemotePath()
								+ "downloadSpeed");
				if(downloadSpeed != null)
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Shows the percentage, not a speed; a transmission percent of 42 is
						// displayed as "42%".
						downloadSpeed.setText(new StringBuilder().append(downloadFile.getTransmissionPercent()).append("%").toString());
						downloadSpeed.invalidate();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	@Override
	public void onFileDownloadComplete(DownloadFile downloadFile) {
		updateData();
	}

	/**
	 * Posts the reload so that adapter changes run on the Handler's looper whatever thread calls
	 * this. Both lists are refreshed from the manager, and any exception during the refresh is
	 * discarded.
	 */
	private void updateData(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					downloadQueueListAdapter
							.setDataAndUpdateUI(DownloadQueueManager.getDownloadFileList());
					downloadFinishedListAdapter
							.setDataAndUpdateUI(DownloadQueueManager
									.getDownloadFileFinishedList());
				} catch (Exception e) {
				}
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// One listener serves both lists; the list's view id chooses the branch.
		switch (parent.getId()) {
		case R.id.downloadListView:
			// Positions in the in-progress list are offset by one, so a click at position 1 maps
			// to dataList index 0.
			final DownloadFile downloadFile = dataList.get(position - 1);
			if (downloadFile != null) {
				// A running task opens a confirmation dialog to stop it. WAITING and SUCCESS tasks
				// are left as they are. Any other status is reset to WAITING, and the manager is
				// asked to resume downloading.
				switch (downloadFile.getTransmissionStatus()) {
				case TRANSMITING:
					AlertDialogExp.Builder builder = new AlertDialogExp.Builder(this);
					// 设置下载的文件名
					builder.setTitle(downloadFile.getFileName());
					builder.setMessage(R.string.transmission_stop_task_tip);
					// 停止下载
					builder.setPositiveButton(R.string.global_confirm,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,int which) {
									// The status is checked again at confirm time because the task
									// may have finished or failed while the dialog was open.
									if (downloadFile.getTransmissionStatus() == TransmissionStatus.TRANSMITING) {
										DownloadQueueManager.stopCurTask();
										updateData();
									}
								}
							});
					builder.setNegativeButton(R.string.global_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									if (dialog != null) {
										dialog.dismiss();
									}
								}
							});
					// The dialog is only shown while the activity is not finishing, since a dialog
					// cannot be attached to a window that is closing.
					if (this != null && !isFinishing()) {
						builder.create().show();
					}
					break;
				case WAITING:
					break;
				case SUCCESS:
					break;// 不处理
				default:
					downloadFile.setTransmissionStatus(TransmissionStatus.WAITING);
					downloadQueueListAdapter.notifyDataSetChanged();
					// 继续添加下载
					DownloadQueueManager.startDownloadTask(this);		
					break;
				}
			}		
			break;
		case R.id.downloadFinishedListView:
			// The finished list has no offset, so the position indexes dataFinishedList directly
			// and the file is opened from its local path.
			DownloadFile downloadFinishedFile = dataFinishedList.get(position);
			if (downloadFinishedFile != null) {
				// 打开文件
				SystemUtil.openFile(this,
						downloadFinishedFile.getDownloadFileLocalPath());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves edit mode; only a second press reaches the default back handling.
		if (isEditMode) {
			setEditMode(false);
		} else {
			super.onBackPressed();
		}
	}
	
	
	/**
	 * On an empty queue only a toast is shown. Otherwise the worker waits 100 ms, stops the
	 * current task and the download run, and marks every entry FAILED. It then refreshes the
	 * lists, saves the queue, starts the upload task and dismisses the progress dialog on the UI
	 * thread.
	 */
	private void pauseAll() {
		try {
			if (DownloadQueueManager.getDownloadFileList().isEmpty()) {
				Toast.makeText(this, R.string.transmission_transmitting_no_task,Toast.LENGTH_SHORT).show();
			} else {
				if (pauseAllDialog == null || !pauseAllDialog.isShowing()) {
					pauseAllDialog = ProgressDialog.show(this, "", resources.getString(R.string.global_operating));
					pauseAllDialog.setCancelable(true);
					pauseAllDialog.setCanceledOnTouchOutside(false);
				}
				if (pasueAllThread == null || !pasueAllThread.isAlive()) {
					pasueAllThread = new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(100);
								// 停止下载当前任务
								DownloadQueueManager.stopCurTask();
								// 标识下载停止
								DownloadQueueManager.stopDownloadTask(DownloadQueueActivity.this);
								
								for (DownloadFile downloadFile : dataList) {
									// A second stop is issued for any entry still marked
									// TRANSMITING before its status is overwritten.
									if (TransmissionStatus.TRANSMITING == downloadFile.getTransmissionStatus()) {
										DownloadQueueManager.stopCurTask();
									}
									downloadFile.setTransmissionStatus(TransmissionStatus.FAILED);
								}
								updateData();
								// 保存下载列表的所有数据
								DownloadQueueManager.saveData();
								// 启动上传任务
								UploadQueueManager.startUploadTask(DownloadQueueActivity.this);	
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (pauseAllDialog != null&& pauseAllDialog.isShowing()) {
											pauseAllDialog.dismiss();
										}
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					pasueAllThread.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets every task that is not TRANSMITING, WAITING or SUCCESS to WAITING and saves the
	 * queue. It then dismisses the dialog, restarts downloading, shows a success toast and reloads
	 * the list on the UI thread.
	 */
	private void retryAll() {
		try {
			if (DownloadQueueManager.getDownloadFileList().isEmpty()) {
				Toast.makeText(this, R.string.transmission_transmitting_no_task,Toast.LENGTH_SHORT).show();
			} else {
				if (retryDialog == null || !retryDialog.isShowing()) {
					retryDialog = ProgressDialog.show(this, "", resources.getString(R.string.global_operating));
					retryDialog.setCancelable(true);
					retryDialog.setCanceledOnTouchOutside(false);
				}
				if (retryAllThread == null || !retryAllThread.isAlive()) {
					retryAllThread = new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// The status changes, the refresh post and the save all run while
							// holding dataList's monitor.
							synchronized (dataList) {
								for (DownloadFile downloadFile : dataList) {
									if (TransmissionStatus.TRANSMITING != downloadFile.getTransmissionStatus()) {
										switch (downloadFile.getTransmissionStatus()) {
										case TRANSMITING:
										case WAITING:
										case SUCCESS:
											break;// 不处理
										default:
											downloadFile.setTransmissionStatus(TransmissionStatus.WAITING);// 设置全部开始标签
											break;
										}
									}
								}

								updateData();
								// 保存下载列表的所有数据
								DownloadQueueManager.saveData();
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (retryDialog != null
											&& retryDialog.isShowing()) {
										retryDialog.dismiss();
									}		
									// Downloading restarts only after the statuses have been reset
									// to WAITING and saved.
									DownloadQueueManager.startDownloadTask(DownloadQueueActivity.this);
									Toast.makeText(DownloadQueueActivity.this,R.string.global_operate_succeed,Toast.LENGTH_SHORT).show();
									downloadQueueListAdapter
											.setDataAndUpdateUI(DownloadQueueManager.getDownloadFileList());
								}
							});
						}
					};
					retryAllThread.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清除全部下载的队列任务
	 * 
	 * */
	private void clearAll() {
		try {
			if (DownloadQueueManager.getDownloadFileList().isEmpty()) {
				Toast.makeText(this, R.string.transmission_transmitting_no_task,
						Toast.LENGTH_SHORT).show();
			} else {
				AlertDialogExp.Builder builder = new AlertDialogExp.Builder(this);
				builder.setTitle(R.string.dialog_title);
				builder.setMessage(R.string.transmission_clear_all_task_tip);
				// 确认清除
				builder.setPositiveButton(R.string.global_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								if (clearAllDialog == null	|| !clearAllDialog.isShowing()) {
									clearAllDialog = ProgressDialog.show(DownloadQueueActivity.this, "",resources.getString(R.string.global_operating));
									clearAllDialog.setCancelable(true);
									clearAllDialog.setCanceledOnTouchOutside(false);
								}
								if (clearAllThread == null || !clearAllThread.isAlive()) {
									clearAllThread = new Thread() {
										@Override
										public void run() {
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											DownloadQueueManager.stopCurTask();
											DownloadQueueManager.stopDownloadTask(DownloadQueueActivity.this);
											
											// The clear is asked to run with
											// TransmissionStatus.SUCCESS and the flags false and
											// true, and the result decides which toast is shown.
											final boolean result = DownloadQueueManager.clearFromDownloadQueue(TransmissionStatus.SUCCESS,false,true);
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (clearAllDialog != null	&& clearAllDialog.isShowing()) {
														clearAllDialog.dismiss();
													}
													if (result) {
														Toast.makeText(DownloadQueueActivity.this, R.string.global_operate_succeed,Toast.LENGTH_SHORT).show();																											
														UploadQueueManager.startUploadTask(DownloadQueueActivity.this);	
													} else {
														Toast.makeText(DownloadQueueActivity.this, R.string.global_operate_failed,Toast.LENGTH_SHORT).show();
													}
													downloadQueueListAdapter.setDataAndUpdateUI(DownloadQueueManager.getDownloadFileList());
												}
											});
										}
									};
									clearAllThread.start();
								}
							}
						});
				builder.setNegativeButton(R.string.global_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
							}
						});
				if (this != null && !isFinishing()) {
					builder.create().show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清除全部完成的下载队列任务
	 * 
	 * */
	private void clearFinishedAll() {
		try {
			if (DownloadQueueManager.getDownloadFileFinishedList().isEmpty()) {
				Toast.makeText(this, R.string.transmission_finished_task,Toast.LENGTH_SHORT).show();
			} else {
				AlertDialogExp.Builder builder = new AlertDialogExp.Builder(this);
				builder.setTitle(R.string.dialog_title);
				builder.setMessage(R.string.transmission_clear_all_task_tip);
				// 确认清除
				builder.setPositiveButton(R.string.global_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								// Each confirmation creates its own progress dialog held in a
								// local variable, separate from the clearAllDialog field.
								final ProgressDialog clearAllDialog = ProgressDialog.show(DownloadQueueActivity.this, "",resources.getString(R.string.global_operating));
								clearAllDialog.setCancelable(true);
								clearAllDialog.setCanceledOnTouchOutside(false);
								if (clearFinishedAllThread == null || !clearFinishedAllThread.isAlive()) {
									clearFinishedAllThread = new Thread() {
										@Override
										public void run() {
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											final boolean result = DownloadQueueManager.clearFromDownloadFinishedList();
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (clearAllDialog != null && clearAllDialog.isShowing()) {
														clearAllDialog.dismiss();
													}
													if (result) {
														Toast.makeText(DownloadQueueActivity.this, R.string.global_operate_succeed,Toast.LENGTH_SHORT).show();																
													} else {
														Toast.makeText(DownloadQueueActivity.this, R.string.global_operate_failed,Toast.LENGTH_SHORT).show();
													}
													downloadFinishedListAdapter.setDataAndUpdateUI(DownloadQueueManager.getDownloadFileFinishedList());
												}
											});
										}
									};
									clearFinishedAllThread.start();
								}
							}
						});
				builder.setNegativeButton(R.string.global_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
							}
						});
				if (this != null && !isFinishing()) {
					builder.create().show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes from TransmissionDialog choose the bulk action: 97 pauses all, 98 retries
		// all and 99 clears the queue. Any other code is ignored.
		if (requestCode == REQUEST_CODE) {
			switch (resultCode) {
			case 97:
				pauseAll();
				break;
			case 98:
				retryAll();
				break;
			case 99:
				clearAll();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topRightBtn:
			// Opens the action dialog for a result, which is handled in onActivityResult with
			// REQUEST_CODE.
			Intent intent = new Intent(this,TransmissionDialog.class);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case R.id.downloadingToggleBtn:
			// The views are swapped only when switching from the other tab. Both toggles are still
			// forced afterwards, because clicking a ToggleButton that is already checked would
			// otherwise uncheck it.
			if (!isDownloadingChecked) {
				downloadListView.setVisibility(View.VISIBLE);
				downloadFinishedListView.setVisibility(View.GONE);
				topRightBtn.setVisibility(View.VISIBLE);
				topRightDownloadFinishedBtn.setVisibility(View.GONE);
			} 
			//否则不处理
			downloadingToggleBtn.setChecked(true);
			downloadedToggleBtn.setChecked(false);
			isDownloadingChecked = true;
			isDownloadedChecked = false;
			refreshEditLayout();
			break;
		case R.id.downloadedToggleBtn:
			// Mirror of the in-progress case: shows the finished list and its clear button, and
			// hides the in-progress list and topRightBtn.
			if (!isDownloadedChecked) {
				downloadListView.setVisibility(View.GONE);
				downloadFinishedListView.setVisibility(View.VISIBLE);
				topRightBtn.setVisibility(View.GONE);
				topRightDownloadFinishedBtn.setVisibility(View.VISIBLE);
			} 
			//否则不处理
			downloadingToggleBtn.setChecked(false);
			downloadedToggleBtn.setChecked(true);
			isDownloadingChecked = false;
			isDownloadedChecked = true;
			refreshEditLayout();
			break;
			
		case R.id.topRightDownloadFinishedBtn:
			clearFinishedAll();
			break;
		case R.id.clearBtn:
			try {
				// The clear button acts on whichever tab is active, using the flags kept up to
				// date by the toggle handlers.
				if (isDownloadingChecked) {
					clearAll();
				} else if (isDownloadedChecked) {
					clearFinishedAll();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 设置编辑模式
	 * 
	 * @param isEditMode
	 */
	private void setEditMode(boolean isEditMode) {
		// The retry button is updated for the current tab first; the slide animation then plays
		// only when the mode actually changes, and the new mode is stored last.
		refreshEditLayout();
		if (isEditMode) {
			if (!this.isEditMode) {
				editLayout.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.menu_anim_in);
				editLayout.setAnimation(animation);
			}
		} else {
			if (this.isEditMode) {
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.menu_anim_out);
				editLayout.setAnimation(animation);
				editLayout.setVisibility(View.GONE);
			}
		}
		this.isEditMode = isEditMode;
	}
	
	/**
	 * The retry button shows only on the in-progress tab and is hidden on the finished tab.
	 */
	private void refreshEditLayout() {
		if (isDownloadingChecked) {
			retryBtn.setVisibility(View.VISIBLE);
		}
		if (isDownloadedChecked) {
			retryBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh(){
		// Pull to refresh only replays the count banner from the current dataList and ends the
		// refresh state at once; it does not reload data from the manager.
		showDownloadInfoAnim();
		downloadListView.onRefreshComplete();
	}
	
	
}
