/*
 * Shows the videos of one folder in month groups with sticky headers, lets the user select videos
 * to upload, and plays a tapped video through DLNAControlActivity. The folder path comes from the
 * intent. initData reads the month groups from ScanUtil on a background thread, copies them, sorts
 * them newest first and splits files changed in the last seven days into a leading group. It then
 * flattens every group into curLocalFileList and passes the groups to the adapter.
 * curLocalFileList is the flat order used both as the playlist and to map a tapped item to its
 * index. Uploads are queued on UploadLocalFileThread, and connection callbacks refresh the upload
 * button.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.correspondence.XCloudHttpServer;
import com.priviren.xcloud.domain.DLNAPlay;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.LocalMonthMedia;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.thirdparty.stickygridheaders.StickyGridHeadersGridView;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.widget.adapter.DlnaLocalVideosAdapter;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DlnaLocalVideosActivity extends BaseXCloudActivity implements
		android.view.View.OnClickListener, StickyGridHeadersGridView.OnHeaderClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Intent extra key carrying the absolute folder path; DlnaLocalVideoFolderActivity sets it
	 * when a folder is tapped.
	 */
	public static String FOLDER_PATH_PARAM = "parentFilePath";

	private RelativeLayout bottomLayout;

	private ImageButton uploadBtn;

	private RelativeLayout noDataTipLayout;

	private StickyGridHeadersGridView videosGridView;

	private DlnaLocalVideosAdapter localVideosAdapter;

	/**
	 * Set true only after the loaded groups reach the adapter; until then the top-right edit
	 * toggle does nothing.
	 */
	private boolean initSuccess = false;

	private UploadLocalFileThread uploadLocalFileThread;

	private String parentFilePath;

	/**
	 * Every file of the folder, flattened in group order by initData's worker thread; used as the
	 * DLNA playlist and for index lookup in getRealPosition.
	 */
	private List<LocalFile> curLocalFileList = new ArrayList<LocalFile>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dlna_local_video_list_layout);
		super.onCreate(savedInstanceState);

		parentFilePath = getIntent().getStringExtra(FOLDER_PATH_PARAM);
		if (TextUtils.isEmpty(parentFilePath)) {
			finish();
		}

		resources = getResources();
		initView();
		initData();
		
		videosGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// On idle, the busy flag is cleared, pending image loads are stopped and the
				// adapter redraws. On fling, loads are stopped and the adapter is marked busy.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					localVideosAdapter.setBusy(false);

					ImageCacheUtil.getInstance().stopExecutorService();
					localVideosAdapter.updateUI();
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					ImageCacheUtil.getInstance().stopExecutorService();
					localVideosAdapter.setBusy(true);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void initView() {
		topTitleTxv.setText(R.string.video_title);
		topRightBtn.setVisibility(View.GONE);

		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		uploadBtn = (ImageButton) findViewById(R.id.uploadBtn);
		
		videosGridView = (StickyGridHeadersGridView) findViewById(R.id.videosGridView);
		localVideosAdapter = new DlnaLocalVideosAdapter(this, bottomLayout, videosGridView);
		videosGridView.setAdapter(localVideosAdapter);
		videosGridView.setOnHeaderClickListener(this);
		videosGridView.setOnItemClickListener(this);
		videosGridView.setVerticalScrollBarEnabled(true);
		videosGridView.setOnItemLongClickListener(this);
		
		noDataTipLayout = (RelativeLayout) findViewById(R.id.noDataTipLayout);

		// Starts in the no-selection state. preHasFile starts true, so this first call with false
		// always applies the disabled icon.
		setUploadBtnEnable(false);
		topTitleTxv.setOnClickListener(this);
		uploadBtn.setOnClickListener(this);
		topRightBtn.setOnClickListener(this);
	}
	
	/**
	 * Last applied state; setUploadBtnEnable changes the button only when the selection or the
	 * connection state differs from these.
	 */
	private boolean preHasFile = true;
	private boolean preConnected = false;
	
	private void refreshUploadBtnUI(boolean isConnect) {
		if (isConnect) {
			uploadBtn.setEnabled(true);
		} else {
			uploadBtn.setEnabled(false);
		}
	}
	
	/**
	 * Example: with files selected and connected, the button gets the normal icon and is enabled.
	 * With files selected and disconnected, it keeps the normal icon but is disabled. With nothing
	 * selected, it gets the disabled icon but stays enabled, so a tap reaches uploadLocalFile and
	 * shows the choose-file toast.
	 */
	public void setUploadBtnEnable(boolean hasFile) {
		if (preHasFile != hasFile || preConnected != global.isConnected()) {
			if (hasFile) {
				uploadBtn.setImageResource(R.drawable.bottom_upload_btn_bg);
				refreshUploadBtnUI(global.isConnected());
			} else {
				uploadBtn
				.setImageResource(R.drawable.bottom_upload_btn_disable);
				uploadBtn.setEnabled(true);
			}
			preHasFile = hasFile;
			preConnected = global.isConnected();
		}
	}

	private void initData() {
		boolean isScanning = LocalInspectService.isScanning();

		if (isScanning) {
			XToast.showToast(R.string.scanning_file_tip, Toast.LENGTH_SHORT);
		} else {
			new Thread() {
				@Override
				public void run() {
					// Month groups of the videos under parentFilePath, keyed by a string.
					Map<String, LocalMonthMedia> localMonthMediaMap = ScanUtil
							.getInstance().getLocalMonthVideoMapByFolder(
									parentFilePath);
					List<LocalMonthMedia> localMonthMediaList = new ArrayList<LocalMonthMedia>();
					try {
						if (localMonthMediaMap != null
								&& !localMonthMediaMap.isEmpty()) {
							for (LocalMonthMedia localMonthMedia : localMonthMediaMap
									.values()) {
								// Each group is cloned and given a fresh list holding the same
								// LocalFile objects, so the splitting below changes only the
								// copies' lists. The scanner's own group then has its checked flag
								// reset.
								LocalMonthMedia localMonthMediaTemp = (LocalMonthMedia) localMonthMedia
										.clone();
								List<LocalFile> localFileListTemp = new ArrayList<LocalFile>();
								localMonthMediaTemp
										.setLocalFileList(localFileListTemp);
								for (LocalFile localFile : localMonthMedia
										.getLocalFileList()) {
									localFileListTemp.add(localFile);
								}
								localMonthMediaList.add(localMonthMediaTemp);
								localMonthMedia.setChecked(false);
							}
							// After sorting newest first, index 0 holds the latest month, the only
							// group checked for recent files.
							sortFiles(localMonthMediaList);
						}

						if (!localMonthMediaList.isEmpty()) {
							LocalMonthMedia localMonthMedia = localMonthMediaList
									.get(0);

							// The cutoff is now minus seven days at the same clock time; e.g. run
							// on the 20th at 10:00, files modified after the 13th at 10:00 count
							// as last week.
							Calendar cal = Calendar.getInstance();
							cal.add(Calendar.DAY_OF_MONTH, -7);
							Date date = cal.getTime();

							List<LocalFile> localFiles = new ArrayList<LocalFile>();
							localFiles.addAll(localMonthMedia
									.getLocalFileList());
							List<LocalFile> localFileList = new ArrayList<LocalFile>();
							for (LocalFile localFile : localFiles) {
								if (localFile != null
										&& localFile.getFile() != null) {
									long lastModified = localFile.getFile()
											.lastModified();
									if (new Date(lastModified).after(date)) {
										localFileList.add(localFile);
									}
								}
							}

							// If every file of the newest month is recent, that group itself is
							// marked last-week. Otherwise any recent files move into a new group
							// inserted at index 0. For example, a month with 10 files, 3 of them
							// recent, becomes a last-week group of 3 followed by a month group of
							// 7.
							if (localFiles.size() == localFileList.size()) {
								localMonthMedia.setLastWeek(true);
							} else {
								if (!localFileList.isEmpty()) {
									LocalMonthMedia weekLocalMothMedia = new LocalMonthMedia();

									weekLocalMothMedia
											.setLocalFileList(localFileList);
									weekLocalMothMedia.setLastWeek(true);

									for (LocalFile localFile : localFileList) {
										if (localFiles.contains(localFile)) {
											localFiles.remove(localFile);
										}

									}
									localMonthMedia.setLocalFileList(localFiles);

									localMonthMediaList.add(0,
											weekLocalMothMedia);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								XToast.showToast(R.string.load_img_error_tip,
										Toast.LENGTH_SHORT);
							}
						});
					}

					// Flattened in the same group order that is handed to the adapter.
					for (int i = 0; i < localMonthMediaList.size(); i++) {
						curLocalFileList.addAll(localMonthMediaList.get(i)
								.getLocalFileList());
					}

					final List<LocalMonthMedia> finalLocalMonthMedia = localMonthMediaList;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// With no videos, the edit toggle is hidden as well as showing the
							// empty tip.
							if (finalLocalMonthMedia.isEmpty()) {
								noDataTipLayout.setVisibility(View.VISIBLE);
								topRightBtn.setVisibility(View.GONE);
							} else {
								noDataTipLayout.setVisibility(View.GONE);
								localVideosAdapter
										.setDataAndUpdateUI(finalLocalMonthMedia);
							}

							initSuccess = true;
						}
					});
				};
			}.start();
		}
	}

	/**
	 * Sorts in place, newest first: compare returns -1 when object1's create date is later, 1 when
	 * earlier, 0 when equal.
	 */
	public void sortFiles(List<LocalMonthMedia> localMonthMediaList) {
		Collections.sort(localMonthMediaList,
				new Comparator<LocalMonthMedia>() {

					@Override
					public int compare(LocalMonthMedia object1,
							LocalMonthMedia object2) {
						Date date1 = object1.getCreateDate();
						Date date2 = object2.getCreateDate();

						return date1.after(date2) ? -1 : date1.before(date2) ? 1
								: 0;
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topTitleTxv:
			onBackPressed();
			break;
		case R.id.uploadBtn:
			// Upload proceeds either when checkStatus returns true at once or when its callback
			// later reports true; the callback reposts to the UI thread before calling
			// uploadLocalFile.
			boolean localCheck = ConnectionUtil.checkStatus(this, false, false, null, 
					new ConnectionUtil.CheckStatusCallback() {
				@Override
				public void callback(final boolean result) {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(result){
								uploadLocalFile();
							}
						}
					});
					
				}
			}, true, true);
			if (localCheck) {
				uploadLocalFile();
			}
			break;
		case R.id.topRightBtn:
			// Ignored until the data has loaded. Leaving upload mode also clears every selection,
			// and the icon shows the mode the next tap will enter.
			if (localVideosAdapter != null && initSuccess) {
				if (localVideosAdapter.isUploadModel()) {
					topRightBtn.setImageResource(R.drawable.top_bar_edit_btn_bg);
					localVideosAdapter.setUploadModel(false);
					localVideosAdapter.resetCheck();
				} else {
					topRightBtn
							.setImageResource(R.drawable.top_bar_browse_btn_bg);
					localVideosAdapter.setUploadModel(true);
				}
			}
			break;
		default:
			break;
		}
	}

	private void uploadLocalFile() {
		if (localVideosAdapter != null) {
			List<LocalFile> uploadList = localVideosAdapter
					.getNeedUploadFile();
			if (uploadList != null && !uploadList.isEmpty()) {
				// Selections are cleared before the worker starts; the worker keeps its own
				// reference to the chosen list.
				localVideosAdapter.resetCheck();

				uploadLocalFileThread = new UploadLocalFileThread(
						uploadList, this);
				uploadLocalFileThread.start();
			} else {
				XToast.showToast(R.string.please_choose_file_tip,
						Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Turns the chosen LocalFile entries into UploadFile entries by absolute path and adds them to
	 * the upload queue. disable() only has an effect if called before run checks isValidate.
	 */
	private class UploadLocalFileThread extends Thread {
		private boolean isValidate = true;
		private List<LocalFile> localFileList;
		private Context context;

		private UploadLocalFileThread(List<LocalFile> localFileList,
				Context context) {
			this.localFileList = localFileList;
			this.context = context;
		}

		@Override
		public void run() {
			if (isValidate) {
				if (localFileList != null && !localFileList.isEmpty()) {
					List<UploadFile> uploadFileList = new ArrayList<UploadFile>();
					for (LocalFile localFile : localFileList) {
						// Entries without a backing File are skipped, so the queued count can be
						// smaller than the number selected.
						if (localFile.getFile() != null) {
							String path = localFile.getFile()
									.getAbsolutePath();
							UploadFile uploadFile = new UploadFile(path);
							uploadFileList.add(uploadFile);
						}
					}

					// Over an INTERNET connection, files are queued only if checkPayStatus passes.
					// Over any other connection, or with no connection, they are queued directly.
					if (global.isConnected()
							&& global.getCurConnectedDevice()
									.getConnectedNetType() == Device.ConnectedNetType.INTERNET) {
						if (ConnectionUtil.checkPayStatus(
								global.getCurActivity(), true, null)) {
							UploadQueueManager.addToUploadQueue(uploadFileList,
									context, true);
						}
					} else {
						UploadQueueManager.addToUploadQueue(uploadFileList,
								context, true);
					}

					localFileList.clear();
					uploadFileList.clear();

					if (localVideosAdapter != null) {
						localVideosAdapter.updateUI();
					}
				}
			}
		}

		public void disable() {
			isValidate = false;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		ImageCacheUtil.getInstance().stopExecutorService();
		if (localVideosAdapter != null) {
			localVideosAdapter.clearData();
		}
		super.onDestroy();
	}

	@Override
	public void onHeaderClick(AdapterView<?> parent, View view, long id,
			float clickX, float clickY) {

		if (localVideosAdapter != null) {
			// The header checkbox is found by the tag "head_checkbox_" plus the header id, which
			// the adapter uses as the section index.
			CheckBox checkBox = (CheckBox) view.findViewWithTag("head_checkbox_" + (int)id);
			
			if (checkBox != null) {
				// Widens the hit area 20 px to the left and 30 px to the right; e.g. a checkbox
				// spanning 100–140 toggles the section for clicks at x from 80 to 170. Only the x
				// coordinate is checked.
				int left = checkBox.getLeft() - 20;
				int right = checkBox.getRight() + 30;
				if (left <= clickX && clickX <= right) {
					localVideosAdapter.onClickHeader((int) id);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		// The adapter position is mapped to an index in curLocalFileList by file path, and the
		// whole folder is sent as the playlist starting at that index.
		if(localVideosAdapter != null && position < localVideosAdapter.getCount()){
			LocalFile curlocalFile = (LocalFile) localVideosAdapter.getItem(position);
			int realPosition = getRealPosition(curlocalFile);

			Intent intent = new Intent(this, DLNAControlActivity.class);
			List<DLNAPlay> list = new ArrayList<DLNAPlay>();
			for (LocalFile localFile : curLocalFileList) {
				// Each file becomes a DLNAPlay whose URL comes from the app's local HTTP server
				// for that path, with the file type taken from the file name.
				String srcAbsPath = localFile.getFile().getAbsolutePath().toString().trim();
				String fileName = FileUtil.getFileName(srcAbsPath);
				DLNAPlay dlnaPlay = new DLNAPlay(
						false,
						XCloudHttpServer.getLocalHttpDownloadUrlByPath(srcAbsPath, false),
						fileName,
						FileType.getFileType(fileName),
						srcAbsPath);
				list.add(dlnaPlay);
			}
			intent.putExtra(DLNAControlActivity.KEY_DLNA_PLAY_CUR_INDEX, realPosition);
			intent.putExtra(DLNAControlActivity.KEY_DLNA_PLAY_LIST, (Serializable) list);
			startActivity(intent);
		}
	}

	/**
	 * Linear search by absolute path. Returns 0 when the file is null, has no File, or is not
	 * found, so playback then starts from the first video.
	 */
	public int getRealPosition(LocalFile tempFile){
		int tempPosition = 0;
		if(tempFile != null && tempFile.getFile() != null){
			String path = tempFile.getFile().getAbsolutePath();
			for(int i = 0; i < curLocalFileList.size(); i++){
				LocalFile realLocalFile = curLocalFileList.get(i);
				if(realLocalFile != null && realLocalFile.getFile() != null && path.equals(realLocalFile.getFile().getAbsolutePath())){
					tempPosition = i;
					break;
				}
			}
		}
		return tempPosition;
	}

	@Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
		super.onDeviceConnected(curConnectedDevice, isReconnect);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Recomputes the button from the current selection count; setUploadBtnEnable reads
				// the new connection state itself.
				int count = localVideosAdapter.getNeedUploadFile().size();
				if (count > 0) {
					setUploadBtnEnable(true);
				} else {
					setUploadBtnEnable(false);
				}
			}
		});
	}

	@Override
	public void onDeviceDisconnect() {
		super.onDeviceDisconnect();

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int count = localVideosAdapter.getNeedUploadFile().size();
				if (count > 0) {
					setUploadBtnEnable(true);
				} else {
					setUploadBtnEnable(false);
				}
			}
		});
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true consumes the long press, so no item click follows it and nothing else
		// happens.
		return true;
	}
}
