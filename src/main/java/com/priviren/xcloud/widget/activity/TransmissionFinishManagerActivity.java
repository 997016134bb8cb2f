/*
 * Shows the transfers that have finished, uploads on page 0 and downloads on page 1 of a view
 * pager, and keeps the pager and two radio buttons pointing at the same page through the shared
 * curShowMode field. While the screen is resumed it is registered with UploadQueueManager and
 * DownloadQueueManager, so their finished-list change events redraw the matching list and its
 * empty-state tip. Tapping a row opens the local file. A per-row control removes one entry. The
 * top-right button clears the whole finished list of the current page after a confirmation, using
 * a background thread and a blocking progress dialog.
 */
package com.priviren.xcloud.widget.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.interfaces.OnFileDownloadListChangedListener;
import com.priviren.xcloud.interfaces.OnFileUploadListChangedListener;
import com.priviren.xcloud.interfaces.OnItemViewClickListener;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.adapter.TransmissionFinishManagerListViewAdapter;
import com.priviren.xcloud.widget.adapter.ViewPagerAdapter;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.expand.XViewPager;

import java.util.ArrayList;
import java.util.List;

public class TransmissionFinishManagerActivity extends BaseXCloudActivity implements View.OnClickListener,
													CompoundButton.OnCheckedChangeListener,
													OnItemViewClickListener,
													OnFileDownloadListChangedListener,
													OnFileUploadListChangedListener,
													AdapterView.OnItemClickListener {
	public static final String EXTRA_PARAMS_KEY_SHOW = "show";
	public static final String EXTRA_PARAMS_VALUE_SHOW_DOWNLOAD = "modeDownload";
	public static final String EXTRA_PARAMS_VALUE_SHOW_UPLOAD = "modeUpload";
	
	/**
	 * Which page is current; setShowModeAndRefreshUI is the only place that assigns it, and
	 * onClick on the top-right button reads it.
	 */
	private enum ShowMode {
		MODE_UPLOAD(),
		MODE_DOWNLOAD();
	}; 
	
	/**
	 * Pager positions, matching the order the two layouts are added in initViews.
	 */
	private static final int VIEW_PAGE_INDEX_UPLOAD = 0;
	private static final int VIEW_PAGE_INDEX_DOWNLOAD = 1;
	
	private XViewPager transmissionFinishManagerViewPager;
	private ViewPagerAdapter transmissionFinishManagerViewPagerAdapter;

	private RadioButton transmissionFinishManagerUploadRadioBtn;
	private RadioButton transmissionFinishManagerDownloadRadioBtn;

	private ListView uploadListView;
	private ListView downloadListView;
	private TransmissionFinishManagerListViewAdapter uploadListViewAdapter;
	private TransmissionFinishManagerListViewAdapter downloadListViewAdapter;
	
	private RelativeLayout tranmissionFinishUploadNoDataTipLayout;
	private RelativeLayout tranmissionFinishDownloadNoDataTipLayout;
	
	/**
	 * Null until onCreate picks the first mode, so that first call always counts as a change and
	 * refreshes the UI.
	 */
	private ShowMode curShowMode;
	/**
	 * Each clear-all action keeps its own dialog and thread so a second confirm can see whether
	 * one is already showing or running.
	 */
	private XProgressDialog clearAllUploadFinishedDialog;
	private Thread clearAllUploadFinishedThread;
	private XProgressDialog clearAllDownloadFinishedDialog;
	private Thread clearAllDownloadFinishedThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before the inherited onCreate runs, so it is in place by the time that
		// method executes.
		setContentView(R.layout.transmission_finish_manager_activity);		
		super.onCreate(savedInstanceState);

		initViews();
		Intent intent = getIntent();
		if (intent != null) {
			String show = intent.getStringExtra(EXTRA_PARAMS_KEY_SHOW);
			// A missing or unrecognised extra, or no intent at all, falls back to the upload page.
			if (EXTRA_PARAMS_VALUE_SHOW_DOWNLOAD.equals(show)) {
				setShowModeAndRefreshUI(ShowMode.MODE_DOWNLOAD);
			} else if (EXTRA_PARAMS_VALUE_SHOW_UPLOAD.equals(show)) {
				setShowModeAndRefreshUI(ShowMode.MODE_UPLOAD);
			} else {
				setShowModeAndRefreshUI(ShowMode.MODE_UPLOAD);
			}
		} else {
			setShowModeAndRefreshUI(ShowMode.MODE_UPLOAD);
		}
	}
	
	private void initViews() {
		// topRightBtn and topTitleTxv are inherited fields that are used here without being looked
		// up.
		topRightBtn.setOnClickListener(this);
		
		transmissionFinishManagerUploadRadioBtn = (RadioButton) findViewById(R.id.transmissionFinishManagerUploadRadioBtn);
		transmissionFinishManagerUploadRadioBtn.setOnCheckedChangeListener(this);
		transmissionFinishManagerDownloadRadioBtn = (RadioButton) findViewById(R.id.transmissionFinishManagerDownloadRadioBtn);
		transmissionFinishManagerDownloadRadioBtn.setOnCheckedChangeListener(this);
		transmissionFinishManagerViewPager = (com.priviren.xcloud.widget.expand.XViewPager) findViewById(R.id.transmissionFinishManagerViewPager);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		// Both page layouts are inflated with no parent; the pager adapter takes ownership of them
		// through the mainViews list.
		View uploadLayout = layoutInflater.inflate(R.layout.transmission_finish_manager_upload_layout, null);
		View downloadLayout = layoutInflater.inflate(R.layout.transmission_finish_manager_download_layout, null);
		
		uploadListView = (ListView) uploadLayout.findViewById(R.id.tranmissionFinishManagerUploadListView);
		// Both lists share this activity as row-click and row-control listener, and the handlers
		// tell them apart by the ListView id.
		uploadListViewAdapter = new TransmissionFinishManagerListViewAdapter(this, uploadListView);
		uploadListViewAdapter.setOnItemViewClickListener(this);
		uploadListView.setAdapter(uploadListViewAdapter);
		uploadListView.setOnItemClickListener(this);
		
		downloadListView = (ListView) downloadLayout.findViewById(R.id.tranmissionFinishManagerDownloadListView);
		downloadListView.setOnItemClickListener(this);
		downloadListViewAdapter = new TransmissionFinishManagerListViewAdapter(this, downloadListView);
		downloadListViewAdapter.setOnItemViewClickListener(this);
		downloadListView.setAdapter(downloadListViewAdapter);
		
		tranmissionFinishUploadNoDataTipLayout = (RelativeLayout) uploadLayout.findViewById(R.id.tranmissionFinishUploadNoDataTipLayout);
		tranmissionFinishDownloadNoDataTipLayout = (RelativeLayout) downloadLayout.findViewById(R.id.tranmissionFinishDownloadNoDataTipLayout);
		
		List<View> mainViews = new ArrayList<View>();
		mainViews.add(uploadLayout);
		mainViews.add(downloadLayout);
		transmissionFinishManagerViewPagerAdapter = new ViewPagerAdapter(mainViews);
		transmissionFinishManagerViewPager.setAdapter(transmissionFinishManagerViewPagerAdapter);
		// Swiping the pager feeds back into the same mode setter, so swipes, radio buttons and the
		// launch extra all go through one path.
		transmissionFinishManagerViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				switch (index) {
				case VIEW_PAGE_INDEX_UPLOAD:
					setShowModeAndRefreshUI(ShowMode.MODE_UPLOAD);
					break;
				case VIEW_PAGE_INDEX_DOWNLOAD:
					setShowModeAndRefreshUI(ShowMode.MODE_DOWNLOAD);
					break;

				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		topTitleTxv.setText(R.string.transmission_finish_manager_title_label);
	}
	
	@Override
	protected void onResume() {
		// Listeners are registered on resume and removed on pause, so list-change events are only
		// handled while the screen is visible. The lists are reloaded here as well, because
		// changes made while paused were not delivered.
		UploadQueueManager.registerFileUploadListChangedListener(this);
		DownloadQueueManager.registerFileDownloadListChangedListener(this);
		updateUploadFinishedListDataAndUI();
		updateDownloadFinishedListDataAndUI();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		UploadQueueManager.unregisterFileUploadListChangedListener(this);
		DownloadQueueManager.unregisterFileDownloadListChangedListener(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the button being checked acts; the unchecked event that arrives when the other
		// button is checked is ignored.
		switch (buttonView.getId()) {
		case R.id.transmissionFinishManagerUploadRadioBtn:
			if (isChecked) {
				setShowModeAndRefreshUI(ShowMode.MODE_UPLOAD);
			}
			break;
		case R.id.transmissionFinishManagerDownloadRadioBtn:
			if (isChecked) {
				setShowModeAndRefreshUI(ShowMode.MODE_DOWNLOAD);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * The equality check stops the feedback loop: refreshPageUIOnUI moves the pager and clicks a
	 * radio button, both of which call back here with the same mode and therefore return without
	 * doing anything.
	 */
	private void setShowModeAndRefreshUI(ShowMode showMode) {
		if (showMode != curShowMode) {
			curShowMode = showMode;
			refreshPageUIOnUI();
		}
	}
	
	private void refreshPageUIOnUI() {
		// Posted through runOnUiThread so it can be called from any thread. It reads curShowMode
		// when it runs, not when it is posted.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (curShowMode) {
				case MODE_UPLOAD:
					transmissionFinishManagerViewPager.setCurrentItem(VIEW_PAGE_INDEX_UPLOAD, true);
					// performClick checks the button, which fires onCheckedChanged. That callback
					// finds the mode unchanged and stops, so after a swipe the radio buttons catch
					// up without another page change.
					transmissionFinishManagerUploadRadioBtn.performClick();
					break;
				case MODE_DOWNLOAD:
					transmissionFinishManagerViewPager.setCurrentItem(VIEW_PAGE_INDEX_DOWNLOAD, true);
					transmissionFinishManagerDownloadRadioBtn.performClick();
					break;

				default:
					break;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topRightBtn:
			// curShowMode is set in onCreate, so the button always acts on whichever page is
			// currently shown.
			switch (curShowMode) {
			case MODE_UPLOAD:
				clearAllUploadFinished();
				break;
			case MODE_DOWNLOAD:
				clearAllDownloadFinished();
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.tranmissionFinishManagerDownloadListView:
			DownloadFile downloadFinishedFile = (DownloadFile) downloadListViewAdapter.getItem(position);
			if (downloadFinishedFile != null) {
				SystemUtil.openFile(this, downloadFinishedFile.getDownloadFileLocalAbsPath());
			}
			break;
		case R.id.tranmissionFinishManagerUploadListView:
			UploadFile uploadFinishedFile = (UploadFile) uploadListViewAdapter.getItem(position);
			if (uploadFinishedFile != null) {
				SystemUtil.openFile(this, uploadFinishedFile.getUploadFileLocalPath());
			}
			break;
		
		default:
			break;	
		}
	}
	
	@Override
	public void onItemViewClick(AdapterView<?> parent, View view, int position) {
		switch (parent.getId()) {
			case R.id.tranmissionFinishManagerDownloadListView:
				DownloadFile downloadFile = (DownloadFile) downloadListViewAdapter.getItem(position);
				DownloadQueueManager.removeFromDownloadFinished(downloadFile);
				break;
			case R.id.tranmissionFinishManagerUploadListView:
				UploadFile uploadFile = (UploadFile) uploadListViewAdapter.getItem(position);
				UploadQueueManager.removeFromUploadFinished(uploadFile);
				break;
		default:
				break;	
		}
	}

	@Override
	public void onFileUploadListChanged(List<UploadFile> uploadFileList) {
		
	}

	@Override
	public void onFileUploadFinishedListChanged(List<UploadFile> uploadFileFinishedList) {
		updateUploadFinishedListDataAndUI();
	}
	
	@Override
	public void onFileDownloadListChanged(List<DownloadFile> downloadFileList) {
	
	}

	@Override
	public void onFileDownloadFinishedListChanged(List<DownloadFile> downloadFileFinishedList) {
		updateDownloadFinishedListDataAndUI();
	}

	/**
	 * Loads the manager's current finished list into the adapter. The callback then shows the
	 * no-data tip when that list is null or empty and hides it otherwise.
	 */
	private void updateDownloadFinishedListDataAndUI() {
		final List<DownloadFile> downloadFileFinishedList = DownloadQueueManager.getDownloadFileFinishedList();
		downloadListViewAdapter.setDataAndUpdateUI(downloadFileFinishedList, new CallBack() {
			@Override
			public void call() {
				if (downloadFileFinishedList != null && !downloadFileFinishedList.isEmpty()) {
					tranmissionFinishDownloadNoDataTipLayout.setVisibility(View.GONE);
				} else {
					tranmissionFinishDownloadNoDataTipLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void updateUploadFinishedListDataAndUI() {
		final List<UploadFile> uploadFileFinishedList = UploadQueueManager.getUploadFileFinishedList();
		uploadListViewAdapter.setDataAndUpdateUI(uploadFileFinishedList, new CallBack() {
			@Override
			public void call() {
				if (uploadFileFinishedList != null && !uploadFileFinishedList.isEmpty()) {
					tranmissionFinishUploadNoDataTipLayout.setVisibility(View.GONE);
				} else {
					tranmissionFinishUploadNoDataTipLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Does nothing when nothing has finished. Otherwise it asks for confirmation, and on confirm
	 * shows a progress dialog the user cannot dismiss, clears the list on a worker thread, and
	 * then returns to the UI thread to dismiss the dialog, report a failure and reload the list.
	 * Any exception raised while building the dialog is caught and only printed.
	 */
	private void clearAllDownloadFinished() {
		try {
			List<DownloadFile> downloadFileFinishedList = DownloadQueueManager.getDownloadFileFinishedList();
			if (!downloadFileFinishedList.isEmpty()) {
				XAlertDialog.Builder builder = new XAlertDialog.Builder(this);
				builder.setTitle(R.string.dialog_title);
				builder.setMessage(R.string.transmission_finish_manager_clear_all_download_tip);
				builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						// A second confirm while a clear is running reuses the dialog that is
						// already showing instead of stacking another one.
						if (clearAllDownloadFinishedDialog == null || !clearAllDownloadFinishedDialog.isShowing()) {
							clearAllDownloadFinishedDialog = XProgressDialog.show(TransmissionFinishManagerActivity.this, 
									R.string.transmission_finish_manager_deleting_all_download_tip);
							clearAllDownloadFinishedDialog.setCancelable(false);
							clearAllDownloadFinishedDialog.setCanceledOnTouchOutside(false);
						}
						
						// Only one clear thread runs at a time. If the previous one is still
						// alive, the confirm only shows the dialog, and that thread's completion
						// dismisses it.
						if (clearAllDownloadFinishedThread == null || !clearAllDownloadFinishedThread.isAlive()) {
							clearAllDownloadFinishedThread = new Thread() {
								@Override
								public void run() {
									try {
										// Pauses 100 ms before clearing. An interrupt only prints
										// a stack trace, and the clear still runs.
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									final boolean result = DownloadQueueManager.clearFromDownloadFinishedList();
									// The dialog, toast and adapter are all touched back on the UI
									// thread, never on the worker.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (clearAllDownloadFinishedDialog != null && clearAllDownloadFinishedDialog.isShowing()) {
												clearAllDownloadFinishedDialog.dismiss();
											}
											
											if (!result) {
												XToast.showToast(R.string.global_operate_failed, Toast.LENGTH_SHORT);
											}
											
											// The list is reloaded whether or not the clear
											// succeeded, so the screen shows what actually
											// remains.
											updateDownloadFinishedListDataAndUI();
										}
									});
								}
							};
							clearAllDownloadFinishedThread.start();
						}
					}
				});
				builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
					}
				});
				builder.create().show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same flow as clearAllDownloadFinished, applied to the upload manager, the upload dialog and
	 * the upload thread fields.
	 */
	private void clearAllUploadFinished() {
		try {
			List<UploadFile> uploadFileFinishedList = UploadQueueManager.getUploadFileFinishedList();
			if (!uploadFileFinishedList.isEmpty()) {
				XAlertDialog.Builder builder = new XAlertDialog.Builder(this);
				builder.setTitle(R.string.dialog_title);
				builder.setMessage(R.string.transmission_finish_manager_clear_all_upload_tip);
				builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						if (clearAllUploadFinishedDialog == null || !clearAllUploadFinishedDialog.isShowing()) {
							clearAllUploadFinishedDialog = XProgressDialog.show(TransmissionFinishManagerActivity.this, 
									R.string.transmission_finish_manager_deleting_all_upload_tip);
							clearAllUploadFinishedDialog.setCancelable(false);
							clearAllUploadFinishedDialog.setCanceledOnTouchOutside(false);
						}
						
						// A confirm while the previous upload clear is still running starts no
						// second thread.
						if (clearAllUploadFinishedThread == null || !clearAllUploadFinishedThread.isAlive()) {
							clearAllUploadFinishedThread = new Thread() {
								@Override
								public void run() {
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									// The boolean from the manager decides only whether the
									// failure toast is shown.
									final boolean result = UploadQueueManager.clearFromUploadFinishedList();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (clearAllUploadFinishedDialog != null && clearAllUploadFinishedDialog.isShowing()) {
												clearAllUploadFinishedDialog.dismiss();
											}
											
											if (!result) {
												XToast.showToast(R.string.global_operate_failed, Toast.LENGTH_SHORT);
											}
											
											updateUploadFinishedListDataAndUI();
										}
									});
								}
							};
							clearAllUploadFinishedThread.start();
						}
					}
				});
				builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
					}
				});
				builder.create().show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFileDownloadXCloudShareListChanged(List<DownloadFile> downloadFileXCloudShareList) {
		
	}
}
