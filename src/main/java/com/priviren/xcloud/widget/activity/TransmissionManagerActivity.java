/*
 * Shows the files waiting in the upload and download queues on two swipeable pages, and lets the
 * user pause, resume, delete or clear them. A radio button pair, the view pager and the launching
 * intent all funnel into one mode switch, which keeps the page and the checked button in step.
 * While the activity is in the foreground it registers itself with UploadQueueManager and
 * DownloadQueueManager. Their callbacks, plus short polling threads that run while files are still
 * being added, rebuild the list adapters and the empty-list tips. Bulk actions run on worker
 * threads behind a non-cancelable progress dialog that is dismissed on the UI thread.
 */
package com.priviren.xcloud.widget.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.interfaces.OnFileDownloadListChangedListener;
import com.priviren.xcloud.interfaces.OnFileDownloadListener;
import com.priviren.xcloud.interfaces.OnFileUploadListChangedListener;
import com.priviren.xcloud.interfaces.OnFileUploadListener;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.TransmissionStatus;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.widget.adapter.TransmissionManagerListViewAdapter;
import com.priviren.xcloud.widget.adapter.ViewPagerAdapter;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.expand.XViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives its own view events plus the progress and list-change events of both queue managers, so
 * every listener registered in initViews, showOperateMenu and onResume is this activity.
 */
public class TransmissionManagerActivity extends BaseXCloudActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener,
		OnFileUploadListener, OnFileUploadListChangedListener,
		OnFileDownloadListener, OnFileDownloadListChangedListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Selects which queue the shared controls act on: the operate menu, the finished-list link and
	 * the page shown.
	 */
	private enum ShowMode {
		MODE_UPLOAD, MODE_DOWNLOAD
	}

	/**
	 * Rebuilt on every showOperateMenu call, so it refers to the most recently created menu, which
	 * may already be dismissed.
	 */
	PopupWindow popupWindow;
	/**
	 * Set when the menu opens and cleared only by the popup's dismiss listener, so onBackPressed
	 * closes the menu instead of leaving the activity.
	 */
	boolean isShowingOperateMenu;

	private ImageView transmissionManagerMaskImg;
	private XViewPager transmissionManagerViewPager;
	private ViewPagerAdapter transmissionManagerViewPagerAdapter;
	private RadioButton transmissionManagerUploadRadioBtn;
	private RadioButton transmissionManagerDownloadRadioBtn;
	private TextView transmissionManagerGoFinishTxv;
	/**
	 * Each layout is shown when its list is null or empty and hidden otherwise; the adapter
	 * callbacks in the two update methods switch them.
	 */
	private RelativeLayout tranmissionUploadNoDataTipLayout,
			tranmissionDownloadNoDataTipLayout;

	/**
	 * Page indices follow the order in which initViews adds the inflated views to the pager
	 * adapter: upload first, then download.
	 */
	private static final int VIEW_PAGE_INDEX_UPLOAD = 0;
	private static final int VIEW_PAGE_INDEX_DOWNLOAD = 1;

	private ListView uploadListView;
	private ListView downloadListView;

	private TransmissionManagerListViewAdapter uploadListViewAdapter;
	private TransmissionManagerListViewAdapter downloadListViewAdapter;

	/**
	 * Null until onCreate picks a mode, so the first setShowModeAndRefreshUI call always counts as
	 * a change and refreshes the page.
	 */
	private ShowMode curShowMode;

	/**
	 * Polling thread that refreshes the upload list while UploadQueueManager reports that files
	 * are still being added; the boolean next to it is its stop flag.
	 */
	private Thread addingUploadListenThread;
	private boolean addingUploadListenThreadAlive = false;

	private Thread addingDownloadListenThread;
	private boolean addingDownloadListenThreadAlive = false;

	/**
	 * Latest list built by getAllDownloadFileList; each call makes a new one.
	 */
	private List<DownloadFile> downloadFileList = new ArrayList<DownloadFile>();

	/**
	 * Each bulk action keeps its progress dialog and worker thread in fields, so a second tap
	 * while one is showing or running neither opens another dialog nor starts another thread.
	 */
	private XProgressDialog pauseAllUploadDialog;
	private Thread pauseAllUploadThread;

	private XProgressDialog retryAllUploadDialog;
	private Thread retryAllUploadThread;

	private XProgressDialog clearAllUploadDialog;
	private Thread clearAllUploadThread;

	private XProgressDialog pauseAllDownloadDialog;
	private Thread pasueAllDownloadThread;

	private XProgressDialog retryAllDownloadDialog;
	private Thread retryAllDownloadThread;

	private XProgressDialog clearAllDownloadDialog;
	private Thread clearAllDownloadThread;

	/**
	 * Passed as the second argument of FileUtil.formateFileSizeUnit for every size and speed label
	 * built in the progress callbacks.
	 */
	public static final int FILE_SIZE_DECIMAL_NUM = 1;

	/**
	 * The same key and values are read from this activity's intent and written into the intent for
	 * TransmissionFinishManagerActivity, so both screens open on the same queue.
	 */
	public static final String EXTRA_PARAMS_KEY_SHOW = "show";
	public static final String EXTRA_PARAMS_VALUE_SHOW_UPLOAD = "modeUpload";
	public static final String EXTRA_PARAMS_VALUE_SHOW_DOWNLOAD = "modeDownload";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base class's onCreate runs, and initViews comes after both,
		// because it looks up views in that layout.
		setContentView(R.layout.transmission_manager_activity);
		super.onCreate(savedInstanceState);

		initViews();

		Intent intent = getIntent();
		// A missing intent, a missing extra or any value other than the two known ones all fall
		// back to the upload page.
		if (intent != null) {
			String show = intent.getStringExtra(EXTRA_PARAMS_KEY_SHOW);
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

	/**
	 * Wires the two radio buttons, the pager and the top bar, and builds one adapter per list,
	 * each given its own ListView.
	 */
	private void initViews() {
		transmissionManagerMaskImg = (ImageView) this
				.findViewById(R.id.transmissionManagerMaskImg);
		// The mask starts hidden and is faded in only while the operate menu is open.
		transmissionManagerMaskImg.setVisibility(View.INVISIBLE);

		transmissionManagerUploadRadioBtn = (RadioButton) this
				.findViewById(R.id.transmissionManagerUploadRadioBtn);
		transmissionManagerUploadRadioBtn.setOnCheckedChangeListener(this);

		transmissionManagerDownloadRadioBtn = (RadioButton) this
				.findViewById(R.id.transmissionManagerDownloadRadioBtn);
		transmissionManagerDownloadRadioBtn.setOnCheckedChangeListener(this);

		transmissionManagerGoFinishTxv = (TextView) this
				.findViewById(R.id.transmissionManagerGoFinishTxv);
		transmissionManagerGoFinishTxv.setOnClickListener(this);

		transmissionManagerViewPager = (XViewPager) this
				.findViewById(R.id.transmissionManagerViewPager);

		LayoutInflater inflater = LayoutInflater.from(this);
		// The two page layouts are inflated without a parent, because the pager adapter receives
		// them as ready-made views.
		View vUpload = inflater.inflate(
				R.layout.transmission_manager_upload_layout, null);
		View vDownload = inflater.inflate(
				R.layout.transmission_manager_download_layout, null);

		uploadListView = (ListView) vUpload
				.findViewById(R.id.tranmissionManagerUploadListView);
		downloadListView = (ListView) vDownload
				.findViewById(R.id.tranmissionManagerDownloadListView);
		tranmissionUploadNoDataTipLayout = (RelativeLayout) vUpload
				.findViewById(R.id.tranmissionUploadNoDataTipLayout);
		tranmissionDownloadNoDataTipLayout = (RelativeLayout) vDownload
				.findViewById(R.id.tranmissionDownloadNoDataTipLayout);

		uploadListViewAdapter = new TransmissionManagerListViewAdapter(this,
				uploadListView);
		uploadListView.setAdapter(uploadListViewAdapter);
		uploadListView.setOnItemClickListener(this);
		uploadListView.setOnItemLongClickListener(this);

		downloadListViewAdapter = new TransmissionManagerListViewAdapter(this,
				downloadListView);
		downloadListView.setAdapter(downloadListViewAdapter);
		downloadListView.setOnItemClickListener(this);
		downloadListView.setOnItemLongClickListener(this);

		// The order of this list sets the page indices: upload at 0 and download at 1, matching
		// VIEW_PAGE_INDEX_UPLOAD and VIEW_PAGE_INDEX_DOWNLOAD.
		List<View> fileList = new ArrayList<View>();
		fileList.add(vUpload);
		fileList.add(vDownload);

		transmissionManagerViewPagerAdapter = new ViewPagerAdapter(fileList);
		transmissionManagerViewPager
				.setAdapter(transmissionManagerViewPagerAdapter);
		transmissionManagerViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					// A swipe selects a page and sets the mode through the same guarded setter as
					// the radio buttons. When the page was changed by refreshPageUIOnUI itself,
					// the mode is already set, so the call returns without refreshing again.
					@Override
					public void onPageSelected(int position) {
						switch (position) {
						case VIEW_PAGE_INDEX_UPLOAD:
							setShowModeAndRefreshUI(ShowMode.MODE_UPLOAD);
							break;
						case VIEW_PAGE_INDEX_DOWNLOAD:
							setShowModeAndRefreshUI(ShowMode.MODE_DOWNLOAD);
							break;
						}
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});

		// topTitleTxv and topRightBtn are not declared in this class, so they come from
		// BaseXCloudActivity; the right button is made visible and clickable here to open the
		// operate menu.
		topTitleTxv
				.setText(R.string.transmission_manager_title_label);

		topRightBtn
				.setImageResource(R.drawable.transmission_manager_operate_btn_bg);
		topRightBtn.setFocusable(true);
		topRightBtn.setClickable(true);
		topRightBtn.setVisibility(View.VISIBLE);
		topRightBtn.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		if (isShowingOperateMenu)
			hideOperateMenu();
		else
			super.onBackPressed();
	}

	@Override
	protected void onResume() {
		UploadQueueManager.registerFileUploadListener(this);
		UploadQueueManager.registerFileUploadListChangedListener(this);
		DownloadQueueManager.registerFileDownloadListener(this);
		DownloadQueueManager.registerFileDownloadListChangedListener(this);
		startCheckAndListenUploadAdding();
		startCheckAndListenDownloadAdding();
		// Both lists are refreshed here because no callbacks arrive while the activity is paused,
		// and anything that changed in that time would otherwise stay hidden.
		updateUploadingListDataAndUI();
		updateDownloadingListDataAndUI();
		super.onResume();
	}

	@Override
	protected void onPause() {
		UploadQueueManager.unregisterFileUploadListener(this);
		UploadQueueManager.unregisterFileUploadListChangedListener(this);
		DownloadQueueManager.unregisterFileDownloadListener(this);
		DownloadQueueManager.unregisterFileDownloadListChangedListener(this);
		stopListenUploadAdding();
		stopListenDownloadAdding();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topRightBtn:
			showOperateMenu(topRightBtn);
			break;
		// Opens the finished-transfers screen on the queue that matches the page currently shown.
		case R.id.transmissionManagerGoFinishTxv:
			Intent intent = new Intent(this,
					TransmissionFinishManagerActivity.class);
			switch (curShowMode) {
			case MODE_UPLOAD:
				intent.putExtra(EXTRA_PARAMS_KEY_SHOW,
						EXTRA_PARAMS_VALUE_SHOW_UPLOAD);
				break;
			case MODE_DOWNLOAD:
				intent.putExtra(EXTRA_PARAMS_KEY_SHOW,
						EXTRA_PARAMS_VALUE_SHOW_DOWNLOAD);
				break;
			}
			startActivity(intent);
			break;
		// The three menu buttons are bound in showOperateMenu. Each one closes the menu first and
		// then acts only on the queue of the current mode.
		case R.id.transmissionManagerOperateItemPauseAllBtn:
			hideOperateMenu();
			switch (curShowMode) {
			case MODE_UPLOAD:
				pauseAllUpload();
				break;
			case MODE_DOWNLOAD:
				pauseAllDownload();
				break;
			}
			break;
		case R.id.transmissionManagerOperateItemStartAllBtn:
			hideOperateMenu();
			switch (curShowMode) {
			case MODE_UPLOAD:
				retryAllUpload();
				break;
			case MODE_DOWNLOAD:
				retryAllDownload();
				break;
			}
			break;
		case R.id.transmissionManagerOperateItemCancelAllBtn:
			hideOperateMenu();
			switch (curShowMode) {
			case MODE_UPLOAD:
				clearAllUpload();
				break;
			case MODE_DOWNLOAD:
				clearAllDownload();
				break;
			}
			break;
		}
	}

	/**
	 * Tapping a row toggles it. Successful entries are ignored, transmitting or waiting ones are
	 * paused, and every other status is resumed. The adapter is redrawn right away instead of
	 * waiting for a queue callback.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		switch (parent.getId()) {
		case R.id.tranmissionManagerUploadListView:
			// The adapter's position indexes the same list that was last passed to
			// setDataAndUpdateUI.
			UploadFile uploadFile = (UploadFile) uploadListViewAdapter
					.getItem(position);
			switch (uploadFile.getTransmissionStatus()) {
			case SUCCESS:
				break;
			case TRANSMITING:
				UploadQueueManager.pauseUploadFromUploadQueue(
						getApplicationContext(), uploadFile);
				uploadListViewAdapter.updateUI();
				break;
			case WAITING:
				UploadQueueManager.pauseUploadFromUploadQueue(
						getApplicationContext(), uploadFile);
				uploadListViewAdapter.updateUI();
				break;
			default:
				UploadQueueManager.resumeUploadFromUploadQueue(
						getApplicationContext(), uploadFile, true);
				uploadListViewAdapter.updateUI();
				break;
			}
			break;
		case R.id.tranmissionManagerDownloadListView:
			// Row positions follow getAllDownloadFileList: queued downloads first, then shared
			// ones.
			final DownloadFile downloadFile = (DownloadFile) downloadListViewAdapter
					.getItem(position);
			switch (downloadFile.getTransmissionStatus()) {
			case SUCCESS:
				break;
			case TRANSMITING:
				DownloadQueueManager.pauseDownloadFromDownloadQueue(
						getApplicationContext(), downloadFile);
				downloadListViewAdapter.updateUI();
				break;
			case WAITING:
				DownloadQueueManager.pauseDownloadFromDownloadQueue(
						getApplicationContext(), downloadFile);
				downloadListViewAdapter.updateUI();
				break;
			default:
				DownloadQueueManager.resumeDownloadFromDownloadQueue(
						getApplicationContext(), downloadFile, true);
				downloadListViewAdapter.updateUI();
				break;
			}
			break;
		}
	}

	/**
	 * A long press asks for confirmation before removing the single entry; cancelling or
	 * dismissing the dialog does nothing.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		switch (parent.getId()) {
		case R.id.tranmissionManagerUploadListView:
			final UploadFile uploadFile = (UploadFile) uploadListViewAdapter
					.getItem(position);
			XAlertDialog dialog = new XAlertDialog.Builder(this)
					.setTitle(R.string.global_dialog_default_title)
					.setMessage(R.string.router_aria2_delete_confirm_text)
					.setNegativeButton(R.string.global_dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton(R.string.global_dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// No refresh is done here; the list is expected to update
									// through the list-changed callback that this activity
									// registered in onResume.
									UploadQueueManager.removeFromUploadQueue(
											uploadFile, true);
								}
							}).create();
			dialog.setCancelable(true);
			dialog.show();
			break;
		case R.id.tranmissionManagerDownloadListView:
			final DownloadFile downloadFile = (DownloadFile) downloadListViewAdapter
					.getItem(position);
			XAlertDialog dialogExp = new XAlertDialog.Builder(this)
					.setTitle(R.string.global_dialog_default_title)
					.setMessage(R.string.router_aria2_delete_confirm_text)
					.setNegativeButton(R.string.global_dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton(R.string.global_dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									DownloadQueueManager
											.removeFromDownloadQueue(
													downloadFile, true);
								}
							}).create();
			dialogExp.setCancelable(true);
			dialogExp.show();
			break;
		}
		// Returning true consumes the long press, so Android does not also deliver an item click
		// that would pause or resume the same row.
		return true;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking one radio button also unchecks the other, so each switch fires twice; only the
		// checked event is acted on.
		switch (buttonView.getId()) {
		case R.id.transmissionManagerUploadRadioBtn:
			if (isChecked)
				setShowModeAndRefreshUI(ShowMode.MODE_UPLOAD);
			break;
		case R.id.transmissionManagerDownloadRadioBtn:
			if (isChecked)
				setShowModeAndRefreshUI(ShowMode.MODE_DOWNLOAD);
			break;
		}
	}

	public boolean isShowingOperateMenu() {
		return isShowingOperateMenu;
	}

	/**
	 * Builds a new popup on every call and anchors it below the given view. The mask fades in now
	 * and fades out in the dismiss listener, so every way of closing the menu restores the screen
	 * the same way.
	 */
	private synchronized void showOperateMenu(View anchor) {
		isShowingOperateMenu = true;
		View contentView = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.transmission_manager_operate_layout, null);

		Button transmissionManagerOperateItemPauseAllBtn = (Button) contentView
				.findViewById(R.id.transmissionManagerOperateItemPauseAllBtn);
		transmissionManagerOperateItemPauseAllBtn.setOnClickListener(this);

		Button transmissionManagerOperateItemStartAllBtn = (Button) contentView
				.findViewById(R.id.transmissionManagerOperateItemStartAllBtn);
		transmissionManagerOperateItemStartAllBtn.setOnClickListener(this);

		Button transmissionManagerOperateItemCancelAllBtn = (Button) contentView
				.findViewById(R.id.transmissionManagerOperateItemCancelAllBtn);
		transmissionManagerOperateItemCancelAllBtn.setOnClickListener(this);

		transmissionManagerMaskImg.setVisibility(View.VISIBLE);
		transmissionManagerMaskImg.startAnimation(AnimationUtils
				.loadAnimation(getApplicationContext(), android.R.anim.fade_in));

		popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		popupWindow.setAnimationStyle(R.style.TransmissionManagerPopuAnim);

		// PopupWindow gets an empty background drawable and is made outside-touchable, so a tap
		// outside the menu dismisses it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);

		// This listener is the only place that clears isShowingOperateMenu, whether the menu is
		// closed by hideOperateMenu, by a tap outside it or by a menu button.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				transmissionManagerMaskImg.setVisibility(View.INVISIBLE);
				transmissionManagerMaskImg.startAnimation(AnimationUtils
						.loadAnimation(getApplicationContext(),
								android.R.anim.fade_out));

				isShowingOperateMenu = false;
			}
		});

		popupWindow.showAsDropDown(anchor);
	}

	/**
	 * Safe to call before any menu has been shown, or after it has been dismissed, because of the
	 * null check and the isShowing check.
	 */
	private synchronized void hideOperateMenu() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * The equality guard ends the loop in which refreshPageUIOnUI clicks a radio button or moves
	 * the pager, which calls this setter again with the same mode. It also keeps a repeated mode
	 * from scrolling the pager again.
	 */
	private void setShowModeAndRefreshUI(ShowMode showMode) {
		if (showMode != curShowMode) {
			curShowMode = showMode;
			refreshPageUIOnUI();
		}
	}

	/**
	 * Brings the pager and the radio buttons in line with curShowMode. performClick checks the
	 * matching button, whose onCheckedChanged then finds the mode unchanged and returns.
	 */
	private void refreshPageUIOnUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (curShowMode) {
				case MODE_UPLOAD:
					transmissionManagerViewPager.setCurrentItem(
							VIEW_PAGE_INDEX_UPLOAD, true);
					transmissionManagerUploadRadioBtn.performClick();
					break;
				case MODE_DOWNLOAD:
					transmissionManagerViewPager.setCurrentItem(
							VIEW_PAGE_INDEX_DOWNLOAD, true);
					transmissionManagerDownloadRadioBtn.performClick();
					break;
				}
			}
		});
	}

	/**
	 * Starts a poller only if UploadQueueManager reports that files are still being added at
	 * resume time. Each pass refreshes the list before checking again, so the list is refreshed
	 * one last time after adding ends. Passes are about 500 ms apart.
	 */
	private void startCheckAndListenUploadAdding() {
		if (UploadQueueManager.isAdding()) {
			addingUploadListenThreadAlive = true;
			addingUploadListenThread = new Thread() {
				@Override
				public void run() {
					while (addingUploadListenThreadAlive) {
						updateUploadingListDataAndUI();
						if (UploadQueueManager.isAdding()) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								// An interrupt from stopListenUploadAdding lands here with the
								// flag already false, so the loop test ends the thread instead of
								// sleeping again.
								e.printStackTrace();
							}
						} else {
							addingUploadListenThreadAlive = false;
							break;
						}
					}
				}
			};

			addingUploadListenThread.start();
		}
	}

	/**
	 * Clears the flag and then interrupts, so a thread asleep in its 500 ms wait wakes and exits
	 * right away instead of running one more refresh.
	 */
	private void stopListenUploadAdding() {
		if (addingUploadListenThread != null
				&& addingUploadListenThread.isAlive()) {
			addingUploadListenThreadAlive = false;
			addingUploadListenThread.interrupt();
		}
	}

	/**
	 * Same polling as the upload version, driven by DownloadQueueManager.isAdding and refreshing
	 * the combined download list.
	 */
	private void startCheckAndListenDownloadAdding() {
		if (DownloadQueueManager.isAdding()) {
			addingDownloadListenThreadAlive = true;
			addingDownloadListenThread = new Thread() {
				@Override
				public void run() {
					while (addingDownloadListenThreadAlive) {
						updateDownloadingListDataAndUI();
						if (DownloadQueueManager.isAdding()) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							addingDownloadListenThreadAlive = false;
							break;
						}
					}
				}
			};

			addingDownloadListenThread.start();
		}
	}

	private void stopListenDownloadAdding() {
		if (addingDownloadListenThread != null
				&& addingDownloadListenThread.isAlive()) {
			addingDownloadListenThreadAlive = false;
			addingDownloadListenThread.interrupt();
		}
	}

	/**
	 * Runs on the main thread from callbacks and menu actions, and on worker threads from the
	 * pollers and bulk actions. The empty-list tip is switched in the adapter's callback, after it
	 * has taken the new list.
	 */
	private void updateDownloadingListDataAndUI() {
		final List<DownloadFile> downloadFiles = getAllDownloadFileList();
		downloadListViewAdapter.setDataAndUpdateUI(downloadFiles,
				new CallBack() {
					@Override
					public void call() {
						// Shows the empty-list tip when neither the queued list nor the shared
						// list has any entry, because the combined list is checked.
						if (downloadFiles == null || downloadFiles.isEmpty()) {
							tranmissionDownloadNoDataTipLayout
									.setVisibility(View.VISIBLE);
						} else {
							tranmissionDownloadNoDataTipLayout
									.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * Uses the manager's list as returned, unlike the download side, which builds a merged list.
	 */
	private void updateUploadingListDataAndUI() {
		final List<UploadFile> uploadFiles = UploadQueueManager
				.getUploadFileList();
		uploadListViewAdapter.setDataAndUpdateUI(uploadFiles, new CallBack() {
			@Override
			public void call() {
				if (uploadFiles == null || uploadFiles.isEmpty()) {
					tranmissionUploadNoDataTipLayout.setVisibility(View.VISIBLE);
				} else {
					tranmissionUploadNoDataTipLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onFileDownloadXCloudShareListChanged(
			List<DownloadFile> downloadFileXCloudShareList) {
		updateDownloadingListDataAndUI();
	}

	@Override
	public void onFileDownloadListChanged(List<DownloadFile> downloadFileList) {
		updateDownloadingListDataAndUI();
	}

	/**
	 * Finished-list changes are ignored here, because this screen lists only entries still in the
	 * queues.
	 */
	@Override
	public void onFileDownloadFinishedListChanged(
			List<DownloadFile> downloadFileFinishedList) {
	}

	@Override
	public void onFileDownloadStarted(final DownloadFile downloadFile) {
		updateDownloadingListDataAndUI();
	}

	/**
	 * Updates a single row in place instead of rebuilding the list. Views are found by tags built
	 * from the file key with the suffixes "progress", "size" and "status". findViewWithTag returns
	 * null for rows that are not on screen, so only visible rows are touched.
	 */
	@Override
	public void onFileDownloading(final DownloadFile downloadFile,
			final long downloadedSize) {
		try {
			// Only transmitting entries are drawn, so a progress event that arrives after a pause
			// cannot overwrite the paused row.
			if (downloadFile != null
					&& downloadFile.getTransmissionStatus() == TransmissionStatus.TRANSMITING) {
				final ProgressBar downloadPogressBar = (ProgressBar) downloadListView
						.findViewWithTag(downloadFile.getKey() + "progress");
				final TextView downloadSizeTxv = (TextView) downloadListView
						.findViewWithTag(downloadFile.getKey() + "size");
				final TextView downloadStatusTxv = (TextView) downloadListView
						.findViewWithTag(downloadFile.getKey() + "status");
				// The views are looked up on the calling thread but changed only inside
				// runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (downloadPogressBar != null) {
							downloadPogressBar
									.setProgress(downloadFile
											.getTransferredPercent());
						}
						if (downloadSizeTxv != null) {
							// The text is "transferred/total": the callback's downloaded size,
							// then the file size, each formatted with FILE_SIZE_DECIMAL_NUM
							// decimals.
							downloadSizeTxv.setText(FileUtil
									.formateFileSizeUnit(downloadedSize,
											FILE_SIZE_DECIMAL_NUM)
									+ "/"
									+ FileUtil.formateFileSizeUnit(downloadFile
											.getFileSize(),
											FILE_SIZE_DECIMAL_NUM));
						}
						if (downloadStatusTxv != null) {
							// The status label shows the transfer speed followed by "/S" while the
							// file is transmitting.
							downloadStatusTxv.setText(FileUtil
									.formateFileSizeUnit(downloadFile
											.getTransferSpeed(),
											FILE_SIZE_DECIMAL_NUM)
									+ "/S");
						}
					}
				});
			}
		} catch (Exception e) {
			return;
		}
	}

	@Override
	public void onFileDownloadComplete(DownloadFile downloadFile) {
		updateDownloadingListDataAndUI();
	}

	@Override
	public void onFileDownloadError(DownloadFile downloadFile) {
		updateDownloadingListDataAndUI();
	}

	@Override
	public void onFileUploadListChanged(List<UploadFile> uploadFileList) {
		updateUploadingListDataAndUI();
	}

	@Override
	public void onFileUploadFinishedListChanged(
			List<UploadFile> uploadFileFinishedList) {
	}

	@Override
	public void onFileUploadStarted(final UploadFile uploadFile) {
		updateUploadingListDataAndUI();
	}

	/**
	 * Same in-place row update as onFileDownloading, using the upload list view and the upload
	 * file's key tags.
	 */
	@Override
	public void onFileUploading(final UploadFile uploadFile,
			final long uploadedSize) {
		try {
			if (uploadFile != null
					&& uploadFile.getTransmissionStatus() == TransmissionStatus.TRANSMITING) {
				final ProgressBar uploadPogressBar = (ProgressBar) uploadListView
						.findViewWithTag(uploadFile.getKey() + "progress");
				final TextView uploadSizeTxv = (TextView) uploadListView
						.findViewWithTag(uploadFile.getKey() + "size");
				final TextView uploadStatusTxv = (TextView) uploadListView
						.findViewWithTag(uploadFile.getKey() + "status");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (uploadPogressBar != null) {
							uploadPogressBar.setProgress(uploadFile
									.getTransferredPercent());
						}
						if (uploadSizeTxv != null) {
							uploadSizeTxv.setText(FileUtil.formateFileSizeUnit(
									uploadedSize, FILE_SIZE_DECIMAL_NUM)
									+ "/"
									+ FileUtil.formateFileSizeUnit(uploadFile
											.getFileSize(),
											FILE_SIZE_DECIMAL_NUM));
						}
						if (uploadStatusTxv != null) {
							uploadStatusTxv.setText(FileUtil
									.formateFileSizeUnit(uploadFile
											.getTransferSpeed(),
											FILE_SIZE_DECIMAL_NUM) + "/S");
						}
					}
				});
			}
		} catch (Exception e) {
			return;
		}
	}

	@Override
	public void onFileUploadComplete(UploadFile uploadFile) {
		updateUploadingListDataAndUI();
	}

	@Override
	public void onFileUploadError(UploadFile uploadFile) {
		updateUploadingListDataAndUI();
	}

	/**
	 * Does nothing when the upload queue is empty. Otherwise it shows the pausing dialog and
	 * starts a worker unless one is still running from an earlier tap. The worker waits 100 ms,
	 * pauses the whole queue, refreshes the list, then dismisses the dialog on the UI thread and
	 * shows a failure toast if the manager returned false.
	 */
	private void pauseAllUpload() {
		try {
			if (!UploadQueueManager.getUploadFileList().isEmpty()) {
				if (pauseAllUploadDialog == null
						|| !pauseAllUploadDialog.isShowing()) {
					pauseAllUploadDialog = XProgressDialog
							.show(this,
									R.string.transmission_manager_pausing_all_upload_tip);
					pauseAllUploadDialog.setCancelable(false);
					pauseAllUploadDialog.setCanceledOnTouchOutside(false);
				}
				if (pauseAllUploadThread == null
						|| !pauseAllUploadThread.isAlive()) {
					pauseAllUploadThread = new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(100);
								final boolean result = UploadQueueManager
										.pauseAllFromUploadQueue(TransmissionManagerActivity.this);
								// The refresh runs on the worker thread before the dialog is
								// dismissed, so the list shows the paused states by the time the
								// dialog closes.
								updateUploadingListDataAndUI();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (pauseAllUploadDialog != null
												&& pauseAllUploadDialog
														.isShowing()) {
											pauseAllUploadDialog.dismiss();
										}
										if (!result) {
											XToast.showToast(
													R.string.global_operate_failed,
													0);
										}
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					pauseAllUploadThread.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as pauseAllUpload, calling resumeAllFromUploadQueue with true. Here an interrupted
	 * sleep is only logged, and the resume still runs.
	 */
	private void retryAllUpload() {
		try {
			if (!UploadQueueManager.getUploadFileList().isEmpty()) {
				if (retryAllUploadDialog == null
						|| !retryAllUploadDialog.isShowing()) {
					retryAllUploadDialog = XProgressDialog
							.show(this,
									R.string.transmission_manager_starting_all_upload_tip);
					retryAllUploadDialog.setCancelable(false);
					retryAllUploadDialog.setCanceledOnTouchOutside(false);
				}
				if (retryAllUploadThread == null
						|| !retryAllUploadThread.isAlive()) {
					retryAllUploadThread = new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							final boolean result = UploadQueueManager
									.resumeAllFromUploadQueue(
											TransmissionManagerActivity.this,
											true);
							updateUploadingListDataAndUI();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (retryAllUploadDialog != null
											&& retryAllUploadDialog.isShowing()) {
										retryAllUploadDialog.dismiss();
									}
									if (!result) {
										XToast.showToast(
												R.string.global_operate_failed,
												0);
									}
								}
							});
						}
					};
					retryAllUploadThread.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for confirmation first. Only the OK button creates the progress dialog and the worker,
	 * which stops the current task and the upload task, clears the queue with true, refreshes the
	 * list and dismisses the dialog. Unlike pause and resume, no failure toast is shown.
	 */
	private void clearAllUpload() {
		try {
			if (!UploadQueueManager.getUploadFileList().isEmpty()) {
				XAlertDialog.Builder exp = new XAlertDialog.Builder(this);
				exp.setTitle(R.string.global_dialog_default_title);
				exp.setMessage(R.string.transmission_manager_cancel_all_upload_tip);
				exp.setPositiveButton(R.string.global_dialog_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (clearAllUploadDialog == null
										|| !clearAllUploadDialog.isShowing()) {
									clearAllUploadDialog = XProgressDialog
											.show(TransmissionManagerActivity.this,
													R.string.transmission_manager_canceling_all_upload_tip);
									clearAllUploadDialog.setCancelable(false);
									clearAllUploadDialog
											.setCanceledOnTouchOutside(false);
								}
								if (clearAllUploadThread == null
										|| !clearAllUploadThread.isAlive()) {
									clearAllUploadThread = new Thread() {
										@Override
										public void run() {
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											// The order is stopCurTask, then stopUploadTask, then
											// clearFromUploadQueue, and the list is refreshed only
											// after the queue is cleared, so it comes back empty.
											UploadQueueManager.stopCurTask();
											UploadQueueManager
													.stopUploadTask(TransmissionManagerActivity.this);
											UploadQueueManager
													.clearFromUploadQueue(true);
											updateUploadingListDataAndUI();
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (clearAllUploadDialog != null
															&& clearAllUploadDialog
																	.isShowing()) {
														clearAllUploadDialog
																.dismiss();
													}
												}
											});
										}
									};
									clearAllUploadThread.start();
								}
							}
						});
				exp.setNegativeButton(R.string.global_dialog_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				// The confirmation is not shown once the activity is finishing, because showing a
				// dialog on a finishing activity can fail.
				if (this != null && !this.isFinishing()) {
					exp.create().show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new list on every call, so a list returned earlier does not change under its
	 * holder. Regular downloads come first, then the share list. With 3
	 * queued and 2 shared there are 5 rows, and the shared ones sit at positions 3 and 4.
	 */
	private List<DownloadFile> getAllDownloadFileList() {
		List<DownloadFile> list = new ArrayList<DownloadFile>(
				DownloadQueueManager.getDownloadFileList());
		list.addAll(DownloadQueueManager
				.getDownloadFileXCloudShareList());
		downloadFileList = list;
		return list;
	}

	/**
	 * The empty check uses the merged list, so the pausing dialog appears even when only shared
	 * downloads are queued. The worker follows the same steps as pauseAllUpload, using
	 * DownloadQueueManager.
	 */
	private void pauseAllDownload() {
		try {
			if (!getAllDownloadFileList().isEmpty()) {
				if (pauseAllDownloadDialog == null
						|| !pauseAllDownloadDialog.isShowing()) {
					pauseAllDownloadDialog = XProgressDialog
							.show(this,
									R.string.transmission_manager_pausing_all_download_tip);
					pauseAllDownloadDialog.setCancelable(false);
					pauseAllDownloadDialog.setCanceledOnTouchOutside(false);
				}
				// Only one pause worker runs at a time; a tap while it is alive reuses the dialog
				// check above and starts nothing new.
				if (pasueAllDownloadThread == null
						|| !pasueAllDownloadThread.isAlive()) {
					pasueAllDownloadThread = new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(100);
								final boolean result = DownloadQueueManager
										.pauseAllFromDownloadQueue(TransmissionManagerActivity.this);
								updateDownloadingListDataAndUI();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (pauseAllDownloadDialog != null
												&& pauseAllDownloadDialog
														.isShowing()) {
											pauseAllDownloadDialog.dismiss();
										}
										if (!result) {
											XToast.showToast(
													R.string.global_operate_failed,
													0);
										}
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					pasueAllDownloadThread.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors retryAllUpload for the download queue. The 100 ms wait can be interrupted without
	 * skipping the resume, and a false result shows the failure toast after the dialog is
	 * dismissed.
	 */
	private void retryAllDownload() {
		try {
			if (!getAllDownloadFileList().isEmpty()) {
				if (retryAllDownloadDialog == null
						|| !retryAllDownloadDialog.isShowing()) {
					retryAllDownloadDialog = XProgressDialog
							.show(this,
									R.string.transmission_manager_starting_all_download_tip);
					retryAllDownloadDialog.setCancelable(false);
					retryAllDownloadDialog.setCanceledOnTouchOutside(false);
				}
				if (retryAllDownloadThread == null
						|| !retryAllDownloadThread.isAlive()) {
					retryAllDownloadThread = new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							final boolean result = DownloadQueueManager
									.resumeAllFromDownloadQueue(
											TransmissionManagerActivity.this,
											true);
							updateDownloadingListDataAndUI();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (retryAllDownloadDialog != null
											&& retryAllDownloadDialog
													.isShowing()) {
										retryAllDownloadDialog.dismiss();
									}
									if (!result) {
										XToast.showToast(
												R.string.global_operate_failed,
												0);
									}
								}
							});
						}
					};
					retryAllDownloadThread.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors clearAllUpload. After confirmation, the worker stops the current task and the
	 * download task, then calls clearFromDownloadQueue with both flags true before refreshing the
	 * merged list.
	 */
	private void clearAllDownload() {
		try {
			if (!getAllDownloadFileList().isEmpty()) {
				XAlertDialog.Builder exp = new XAlertDialog.Builder(this);
				exp.setTitle(R.string.global_dialog_default_title);
				exp.setMessage(R.string.transmission_manager_cancel_all_download_tip);
				exp.setPositiveButton(R.string.global_dialog_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (clearAllDownloadDialog == null
										|| !clearAllDownloadDialog.isShowing()) {
									clearAllDownloadDialog = XProgressDialog
											.show(TransmissionManagerActivity.this,
													R.string.transmission_manager_canceling_all_download_tip);
									clearAllDownloadDialog.setCancelable(false);
									clearAllDownloadDialog
											.setCanceledOnTouchOutside(false);
								}
								if (clearAllDownloadThread == null
										|| !clearAllDownloadThread.isAlive()) {
									clearAllDownloadThread = new Thread() {
										@Override
										public void run() {
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											DownloadQueueManager
													.stopCurTask();
											DownloadQueueManager
													.stopDownloadTask(TransmissionManagerActivity.this);
											DownloadQueueManager
													.clearFromDownloadQueue(
															true, true);
											// Refreshes from the merged list, so the
											// empty-download tip appears once both the queued list
											// and the shared list come back empty.
											updateDownloadingListDataAndUI();
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (clearAllDownloadDialog != null
															&& clearAllDownloadDialog
																	.isShowing()) {
														clearAllDownloadDialog
																.dismiss();
													}
												}
											});
										}
									};
									clearAllDownloadThread.start();
								}
							}
						});
				exp.setNegativeButton(R.string.global_dialog_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				if (this != null && !this.isFinishing()) {
					exp.create().show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
