/*
 * Shows the upload queue screen, with one list for pending and active uploads and one for finished
 * uploads, switched by a pair of toggle buttons. The activity registers itself with
 * UploadQueueManager in onResume and unregisters in onPause. Each upload callback calls
 * updateData, which posts to the static handler and reloads both adapters from the manager's
 * lists. Pause all, retry all, clear all and clear finished each show a ProgressDialog, do their
 * work on a background thread after a 100 ms sleep, then dismiss the dialog and refresh through
 * runOnUiThread. While the manager is still adding tasks, a polling thread refreshes every 500 ms
 * until adding ends, then shows a banner with the count of unfinished uploads.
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
import com.priviren.xcloud.adapter.UploadQueueListAdapter;
import com.priviren.xcloud.adapter.UploadedQueueListAdapter;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.expandwidget.ListViewExp;
import com.priviren.xcloud.manager.DownloadQueueManager;
import com.priviren.xcloud.manager.UploadQueueManager;
import com.priviren.xcloud.type.TransmissionStatus;
import com.priviren.xcloud.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class UploadQueueActivity extends BaseActivity implements
		UploadQueueManager.OnFileUploadListener, AdapterView.OnItemClickListener,
		ListViewExp.OnRefreshListener, View.OnClickListener {
	/**
	 * Passed to startActivityForResult when opening TransmissionDialog, and matched in
	 * onActivityResult before the result code is acted on.
	 */
	public static final int REQUEST_CODE = 0x00;
	/**
	 * Static, so every instance of this activity posts its list refreshes through this one
	 * handler.
	 */
	public static Handler handler = new Handler();

	private UploadQueueListAdapter uploadQueueListAdapter;
	private UploadedQueueListAdapter uploadFinishedListAdapter;

	/**
	 * Handed to the upload adapter when it is built. It is read here by item clicks, the count
	 * banner and the pause and retry loops, but this class never adds to it itself.
	 */
	private List<UploadFile> dataList = new ArrayList<UploadFile>();
	private List<UploadFile> dataFinishedList = new ArrayList<UploadFile>();

	private ListViewExp uploadListView;
	private ListView uploadFinishedListView;
	private Button topRightUploadFinishedBtn;
	/**
	 * Set only by setEditMode. onBackPressed checks it so that Back leaves edit mode before it
	 * leaves the screen.
	 */
	private boolean isEditMode;
	private View editLayout;
	private Button retryBtn;
	private Button clearBtn;
	/**
	 * Mirrors the two toggle buttons. onClick always sets one true and the other false, and
	 * clearBtn and refreshEditLayout use them to tell which list is showing.
	 */
	private boolean isUploadingChecked;
	private boolean isUploadedChecked;
	ToggleButton uploadingToggleBtn;
	ToggleButton uploadedToggleBtn;
	private ProgressDialog pauseAllDialog;
	private Thread paseAllThread;
	private ProgressDialog retryDialog;
	private Thread clearAllThread;
	private ProgressDialog clearAllDialog;
	private Thread clearFinishedAllThread;
	private Thread retryThread;

	private Thread addingListenThread;
	/**
	 * Loop flag for the polling thread. It is cleared by stopListenAdding, or by the thread itself
	 * once the manager has finished adding.
	 */
	private boolean addingListenThreadAlive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base class runs with this view hierarchy
		// already inflated.
		setContentView(R.layout.upload_file_queue_list);
		super.onCreate(savedInstanceState);

		topTitleTxv.setText(R.string.upload_list);
		topRightBtn.setVisibility(View.VISIBLE);
		topRightBtn.setOnClickListener(this);
		topRightUploadFinishedBtn = (Button) findViewById(R.id.topRightUploadFinishedBtn);
		topRightUploadFinishedBtn.setOnClickListener(this);

		uploadListView = (ListViewExp) findViewById(R.id.uploadListView);
		uploadListView.setonRefreshListener(this);
		uploadQueueListAdapter = new UploadQueueListAdapter(this, dataList,
				uploadListView);
		uploadListView.setAdapter(uploadQueueListAdapter);
		uploadListView.setOnItemClickListener(this);

		uploadFinishedListView = (ListView) findViewById(R.id.uploadFinishedListView);
		uploadFinishedListAdapter = new UploadedQueueListAdapter(this,
				dataFinishedList, uploadFinishedListView);
		uploadFinishedListView.setAdapter(uploadFinishedListAdapter);
		uploadFinishedListView.setOnItemClickListener(this);

		editLayout = findViewById(R.id.editLayout);
		retryBtn = (Button) findViewById(R.id.retryBtn);
		clearBtn = (Button) findViewById(R.id.clearBtn);
		retryBtn.setOnClickListener(this);
		clearBtn.setOnClickListener(this);

		uploadingToggleBtn = (ToggleButton) findViewById(R.id.uploadingToggleBtn);
		uploadedToggleBtn = (ToggleButton) findViewById(R.id.uploadedToggleBtn);
		uploadingToggleBtn.setOnClickListener(this);
		uploadedToggleBtn.setOnClickListener(this);
		// Each list's starting visibility follows its toggle's checked state from the layout, so
		// the two lists are shown or hidden independently until a toggle is clicked.
		isUploadingChecked = uploadingToggleBtn.isChecked();
		isUploadedChecked = uploadedToggleBtn.isChecked();
		if (isUploadingChecked) {
			uploadListView.setVisibility(View.VISIBLE);
		} else {
			uploadListView.setVisibility(View.GONE);
		}

		if (isUploadedChecked) {
			uploadFinishedListView.setVisibility(View.VISIBLE);
		} else {
			uploadFinishedListView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registering before the lists are loaded means no progress or completion event is lost
		// between the load and the first callback.
		UploadQueueManager.registerFileUploadListener(this);
		// 获取数据
		if (uploadQueueListAdapter != null) {
			uploadQueueListAdapter.setDataAndUpdateUI(UploadQueueManager
					.getUploadFileList());
		}

		if (uploadFinishedListAdapter != null) {
			uploadFinishedListAdapter.setDataAndUpdateUI(UploadQueueManager
					.getUploadFileFinishedList());
		}
		// This runs after the lists are loaded, so if adding is already finished the banner counts
		// the fresh data.
		checkAndListenAdding();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering stops manager callbacks from touching this activity's views while it is
		// paused.
		UploadQueueManager.unregisterFileUploadListener(this);
		stopListenAdding();
	}

	/**
	 * Clearing the flag and then interrupting wakes a thread that is inside its 500 ms sleep. The
	 * InterruptedException is caught, and the loop then sees the flag is false and exits without
	 * showing the banner.
	 */
	private void stopListenAdding() {
		if (addingListenThread != null && addingListenThread.isAlive()) {
			addingListenThreadAlive = false;
			addingListenThread.interrupt();
		}
	}

	/**
	 * If the manager is still adding tasks, a thread calls updateData every 500 ms, and once
	 * adding stops it shows the banner on the UI thread and ends. Otherwise the banner is shown
	 * directly, but only once per instance. The polling path does not set isShownInfo, so a later
	 * onResume with nothing being added still shows the banner once.
	 */
	private void checkAndListenAdding() {
		if (UploadQueueManager.isAdding()) {
			Toast.makeText(this, R.string.transmission_adding_upload_task,
					Toast.LENGTH_SHORT).show();
			addingListenThreadAlive = true;
			addingListenThread = new Thread() {
				@Override
				public void run() {
					while (addingListenThreadAlive) {
						updateData();
						if (UploadQueueManager.isAdding()) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showUploadInfoAnim();
								}
							});
							addingListenThreadAlive = false;
							break;
						}
					}
				}
			};

			addingListenThread.start();
		} else {
			if (!isShownInfo) {
				isShownInfo = true;
				showUploadInfoAnim();
			}
		}
	}

	boolean isShownInfo = false;

	/**
	 * Counts the entries in dataList whose status is WAITING, TRANSMITING or PAUSE. For example,
	 * three waiting, one transmitting and two SUCCESS entries give a count of 4. The count goes
	 * into the tip text, and the banner is faded by transmission_info_alpha and hidden when the
	 * animation ends.
	 */
	private void showUploadInfoAnim() {
		final RelativeLayout uploadInfo = (RelativeLayout) findViewById(R.id.uploadSizeInfoLayout);
		TextView uploadSizeText = (TextView) uploadInfo
				.findViewById(R.id.uploadSizeText);
		int transmissionSize = 0;
		// If iterating the list throws, the exception is printed and the count reached so far is
		// still shown.
		try {
			for (UploadFile uploadFile : dataList) {
				if (uploadFile.getTransmissionStatus() == TransmissionStatus.WAITING
						|| uploadFile.getTransmissionStatus() == TransmissionStatus.TRANSMITING
						|| uploadFile.getTransmissionStatus() == TransmissionStatus.PAUSE) {
					transmissionSize++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		uploadSizeText.setText(getString(R.string.transmission_upload_file_size_tip, transmissionSize));
		uploadInfo.setVisibility(View.VISIBLE);
		// Clearing any running animation lets a second call restart the fade instead of
		// overlapping the first one.
		uploadInfo.clearAnimation();
		Animation zoomOut = AnimationUtils.loadAnimation(this,
				R.anim.transmission_info_alpha);
		zoomOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				uploadInfo.setVisibility(View.GONE);
			}
		});
		uploadInfo.startAnimation(zoomOut);
	}

	@Override
	public void onFileUploadError(UploadFile uploadFile) {
		updateData();
	}

	@Override
	public void onFileUploading(final UploadFile uploadFile,
			final long uploadedSize) {
		// Row views are found by tag: the progress bar is tagged with the file's local path, and
		// the percent text with the path plus "uploadSpeed". If the row is not currently laid out,
		// findViewWithTag returns null and that view is skipped.
		if (uploadFile != null) {
			try {
				ProgressBar uploadPogressBar = (ProgressBar) uploadListView
						.findViewWithTag(uploadFile.getUploadFileLocalPath());
				if (uploadPogressBar != null) {
					// Max and progress are both set from byte counts, so the bar's fill is
					// uploadedSize divided by the file size.
					uploadPogressBar.setMax((int) uploadFile.getUploadFileSize());
					uploadPogressBar.setProgress((int) uploadedSize);
					uploadPogressBar.postInvalidate();
				}

				final TextView uploadSpeed = (TextView) uploadListView
						.findViewWithTag(uploadFile.getUploadFileLocalPath()
								+ "uploadSpeed");
				if (uploadSpeed != null) {
					// The text change is posted to the UI thread, while the progress bar is
					// updated directly and redrawn through postInvalidate.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							uploadSpeed.setText(uploadFile
									.getTransmissionPercent() + "%");
							uploadSpeed.invalidate();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFileUploadComplete(UploadFile uploadFile) {
		updateData();
	}

	@Override
	public void onFileUploadStarted(UploadFile uploadFile) {
		updateData();
	}

	/**
	 * Callable from any thread, because the reload is posted to the handler. Each call re-reads
	 * both the queue and the finished list from UploadQueueManager.
	 */
	private void updateData() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					uploadQueueListAdapter
							.setDataAndUpdateUI(UploadQueueManager
									.getUploadFileList());
					uploadFinishedListAdapter
							.setDataAndUpdateUI(UploadQueueManager
									.getUploadFileFinishedList());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (isEditMode) {
			setEditMode(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.uploadListView:
			// position counts the list header row
			final UploadFile uploadFile = dataList.get(position - 1);
			if (uploadFile != null) {
				// A transmitting item asks for confirmation before it is stopped. WAITING and
				// SUCCESS items are left alone. Any other status is reset to WAITING and the
				// upload task is started, so a failed or paused row resumes on tap.
				switch (uploadFile.getTransmissionStatus()) {
				case TRANSMITING:
					AlertDialogExp.Builder builder = new AlertDialogExp.Builder(this);
					builder.setTitle(uploadFile.getFileName());
					builder.setMessage(R.string.transmission_stop_task_tip);
					builder.setPositiveButton(R.string.global_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The status is checked again because the upload may have
									// finished or failed while the dialog was open. This keeps
									// stopCurTask from hitting whatever task is current by then.
									if (uploadFile.getTransmissionStatus() == TransmissionStatus.TRANSMITING) {
										UploadQueueManager.stopCurTask();;
										updateData();
									}
								}
							});
					builder.setNegativeButton(R.string.global_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (dialog != null) {
										dialog.dismiss();
									}
								}
							});
					if (this != null && !isFinishing()) {
						builder.create().show();
					}
					break;
				case WAITING:
				case SUCCESS:
					break;
				default:
					uploadFile.setTransmissionStatus(TransmissionStatus.WAITING);
					uploadQueueListAdapter.notifyDataSetChanged();
					UploadQueueManager.startUploadTask(this);
					break;
				}
			}
			break;
		case R.id.uploadFinishedListView:
			// The finished list has no header row, so position indexes dataFinishedList directly.
			UploadFile uploadFinishedFile = dataFinishedList.get(position);
			if (uploadFinishedFile != null) {
				SystemUtil.openFile(this, uploadFinishedFile.getUploadFileLocalPath());
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			// result codes sent back by TransmissionDialog
			switch (resultCode) {
			case 97:
				pauseAll();
				break;
			case 98:
				retryAll();
				break;
			case 99:
				clearAll();
			default:
				break;
			}
		}
	}

	/**
	 * Does nothing beyond a toast when the manager's queue is empty. An existing dialog that is
	 * still showing is reused, and a second thread is not started while one is alive.
	 */
	private void pauseAll() {
		try {
			if (UploadQueueManager.getUploadFileList().isEmpty()) {
				Toast.makeText(this, R.string.transmission_transmitting_no_task,
						Toast.LENGTH_SHORT).show();
			} else {
				if (pauseAllDialog == null || !pauseAllDialog.isShowing()) {
					pauseAllDialog = ProgressDialog.show(this, "",
							resources.getString(R.string.global_operating));
					pauseAllDialog.setCancelable(true);
					pauseAllDialog.setCanceledOnTouchOutside(false);
				}
				if (paseAllThread == null || !paseAllThread.isAlive()) {
					paseAllThread = new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(100);
								// Both the current task and the upload task are stopped before the
								// loop. Every status other than FAILED is then rewritten to
								// FAILED, so paused and waiting items can later be picked up by
								// retryAll or an item tap.
								UploadQueueManager.stopCurTask();
								UploadQueueManager.stopUploadTask(UploadQueueActivity.this);
								for (UploadFile uploadFile : dataList) {
									if (TransmissionStatus.TRANSMITING == uploadFile
											.getTransmissionStatus()) {
										UploadQueueManager.stopCurTask();
									}
									switch (uploadFile.getTransmissionStatus()) {
									case FAILED:
										break;
									default:
										uploadFile.setTransmissionStatus(TransmissionStatus.FAILED);
										break;
									}
								}
								// The new statuses are saved, the lists are refreshed, and the
								// download queue is started before the dialog is dismissed on the
								// UI thread.
								UploadQueueManager.saveData();
								updateData();
								DownloadQueueManager.startDownloadTask(UploadQueueActivity.this);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (pauseAllDialog != null
												&& pauseAllDialog.isShowing()) {
											pauseAllDialog.dismiss();
										}
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					paseAllThread.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets every item that is not TRANSMITING, WAITING or SUCCESS to WAITING. For example,
	 * statuses FAILED, PAUSE and SUCCESS become WAITING, WAITING and SUCCESS. The change is saved
	 * before the upload task is started on the UI thread.
	 */
	private void retryAll() {
		try {
			if (UploadQueueManager.getUploadFileList().isEmpty()) {
				Toast.makeText(this, R.string.transmission_transmitting_no_task,
						Toast.LENGTH_SHORT).show();
			} else {
				if (retryDialog == null || !retryDialog.isShowing()) {
					retryDialog = ProgressDialog.show(this, "",
							resources.getString(R.string.global_operating));
					retryDialog.setCancelable(true);
					retryDialog.setCanceledOnTouchOutside(false);
				}
				if (retryThread == null || !retryThread.isAlive()) {
					retryThread = new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							for (UploadFile uploadFile : dataList) {
								switch (uploadFile.getTransmissionStatus()) {
								case TRANSMITING:
								case WAITING:
								case SUCCESS:
									break;
								default:
									uploadFile
											.setTransmissionStatus(TransmissionStatus.WAITING);
									break;
								}
							}
							UploadQueueManager.saveData();
							updateData();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (retryDialog != null
											&& retryDialog.isShowing()) {
										retryDialog.dismiss();
									}
									// The upload task starts only after the statuses are saved and
									// the dialog is dismissed. The second updateData picks up any
									// status changes made by the started task.
									UploadQueueManager.startUploadTask(UploadQueueActivity.this);
									Toast.makeText(UploadQueueActivity.this,
											R.string.global_operate_succeed,
											Toast.LENGTH_SHORT).show();
									updateData();
								}
							});
						}
					};
					retryThread.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for confirmation first. On confirm, a background thread stops the current task and the
	 * upload task, then calls clearFromUploadQueue. Its boolean result decides the toast, and only
	 * on success is the download queue started.
	 */
	private void clearAll() {
		try {
			if (UploadQueueManager.getUploadFileList().isEmpty()) {
				Toast.makeText(this, R.string.transmission_transmitting_no_task,
						Toast.LENGTH_SHORT).show();
			} else {
				AlertDialogExp.Builder builder = new AlertDialogExp.Builder(this);
				builder.setTitle(R.string.dialog_title);
				builder.setMessage(R.string.transmission_clear_all_task_tip);
				builder.setPositiveButton(R.string.global_confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (clearAllDialog == null
										|| !clearAllDialog.isShowing()) {
									clearAllDialog = ProgressDialog.show(
											UploadQueueActivity.this, "",
											resources
													.getString(R.string.global_operating));
									clearAllDialog.setCancelable(true);
									clearAllDialog
											.setCanceledOnTouchOutside(false);
								}
								if (clearAllThread == null
										|| !clearAllThread.isAlive()) {
									clearAllThread = new Thread() {
										@Override
										public void run() {
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											UploadQueueManager.stopCurTask();
											UploadQueueManager.stopUploadTask(UploadQueueActivity.this);
											final boolean result = UploadQueueManager
													.clearFromUploadQueue(
															TransmissionStatus.SUCCESS,
															false, true);
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (clearAllDialog != null
															&& clearAllDialog
																	.isShowing()) {
														clearAllDialog
																.dismiss();
													}
													if (result) {
														Toast.makeText(
																UploadQueueActivity.this,
																R.string.global_operate_succeed,
																Toast.LENGTH_SHORT)
																.show();
														DownloadQueueManager.startDownloadTask(UploadQueueActivity.this);
													} else {
														Toast.makeText(
																UploadQueueActivity.this,
																R.string.global_operate_failed,
																Toast.LENGTH_SHORT)
																.show();
													}
													// Only the upload list is reloaded here, because the
													// finished list is not passed to this clear call.
													uploadQueueListAdapter
															.setDataAndUpdateUI(UploadQueueManager
																	.getUploadFileList());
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
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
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
	 * Works like clearAll but on the finished list, without stopping any upload. Only the finished
	 * adapter is reloaded afterwards.
	 */
	private void clearFinishedAll() {
		try {
			if (UploadQueueManager.getUploadFileFinishedList().isEmpty()) {
				Toast.makeText(this, R.string.transmission_finished_task,
						Toast.LENGTH_SHORT).show();
			} else {
				AlertDialogExp.Builder builder = new AlertDialogExp.Builder(this);
				builder.setTitle(R.string.dialog_title);
				builder.setMessage(R.string.transmission_clear_all_task_tip);
				builder.setPositiveButton(R.string.global_confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The dialog is a local variable captured by the UI runnable, so
								// each confirmation creates its own dialog and that runnable
								// dismisses it.
								final ProgressDialog clearAllDialog = ProgressDialog
										.show(UploadQueueActivity.this, "",
												resources
														.getString(R.string.global_operating));
								clearAllDialog.setCancelable(true);
								clearAllDialog.setCanceledOnTouchOutside(false);
								if (clearFinishedAllThread == null
										|| !clearFinishedAllThread.isAlive()) {
									clearFinishedAllThread = new Thread() {
										@Override
										public void run() {
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											final boolean result = UploadQueueManager
													.clearFromUploadFinishedList();
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (clearAllDialog != null
															&& clearAllDialog
																	.isShowing()) {
														clearAllDialog
																.dismiss();
													}
													if (result) {
														Toast.makeText(
																UploadQueueActivity.this,
																R.string.global_operate_succeed,
																Toast.LENGTH_SHORT)
																.show();
													} else {
														Toast.makeText(
																UploadQueueActivity.this,
																R.string.global_operate_failed,
																Toast.LENGTH_SHORT)
																.show();
													}
													uploadFinishedListAdapter
															.setDataAndUpdateUI(UploadQueueManager
																	.getUploadFileFinishedList());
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
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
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
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.topRightBtn:
			intent = new Intent(this, TransmissionDialog.class);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case R.id.retryBtn:
			retryAll();
			break;
		case R.id.clearBtn:
			// Clear acts on whichever list is showing: the queue when uploading is checked,
			// otherwise the finished list.
			if (isUploadingChecked) {
				clearAll();
			} else if (isUploadedChecked) {
				clearFinishedAll();
			}
			break;
		case R.id.uploadingToggleBtn:
			// Views are switched only when the other list was showing. setChecked(true) is then
			// forced, because clicking an already-checked ToggleButton would otherwise uncheck it,
			// leaving neither list selected.
			if (!isUploadingChecked) {
				uploadListView.setVisibility(View.VISIBLE);
				uploadFinishedListView.setVisibility(View.GONE);
				// The menu button that opens TransmissionDialog belongs to the queue view, and the
				// clear-finished button belongs to the finished view, so each is shown only with
				// its list.
				topRightBtn.setVisibility(View.VISIBLE);
				topRightUploadFinishedBtn.setVisibility(View.GONE);
			}
			uploadingToggleBtn.setChecked(true);
			uploadedToggleBtn.setChecked(false);
			isUploadingChecked = true;
			isUploadedChecked = false;
			refreshEditLayout();
			break;
		case R.id.uploadedToggleBtn:
			if (!isUploadedChecked) {
				uploadListView.setVisibility(View.GONE);
				uploadFinishedListView.setVisibility(View.VISIBLE);
				topRightBtn.setVisibility(View.GONE);
				topRightUploadFinishedBtn.setVisibility(View.VISIBLE);
			}
			uploadingToggleBtn.setChecked(false);
			uploadedToggleBtn.setChecked(true);
			isUploadingChecked = false;
			isUploadedChecked = true;
			refreshEditLayout();
			break;
		case R.id.topRightUploadFinishedBtn:
			clearFinishedAll();
			break;
		}
	}

	/**
	 * The in or out animation runs only when the mode actually changes, so repeated calls with the
	 * same value do not replay it.
	 */
	private void setEditMode(boolean isEditMode) {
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
	 * Retry is shown for the queue and hidden for the finished list. If neither flag is set, its
	 * visibility is left as it was.
	 */
	private void refreshEditLayout() {
		if (isUploadingChecked) {
			retryBtn.setVisibility(View.VISIBLE);
		}
		if (isUploadedChecked) {
			retryBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh() {
		showUploadInfoAnim();
		uploadListView.onRefreshComplete();
	}
}
