/*
 * Loads the media found under a folder passed in the launching intent and shows it as a grid
 * grouped by month with sticky headers. From the grid the user can play items through the DLNA
 * control screen, open images in a gallery, or check files and queue them for upload. A background
 * thread in initData copies the scanned month groups and sorts them newest first. It then splits
 * the newest group's files from the last seven days into their own leading group and hands the
 * list to the adapter on the UI thread. The adapter owns the displayed data and checked state, and
 * this activity asks it for real positions and items when it builds play or gallery lists.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.correspondence.ConnectionUtil.CheckStatusCallback;
import com.priviren.xcloud.correspondence.XCloudHttpServer;
import com.priviren.xcloud.domain.DLNAPlay;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.Device.ConnectedNetType;
import com.priviren.xcloud.domain.ImageFile;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.LocalMonthMedia;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.thirdparty.stickygridheaders.StickyGridHeadersGridView;
import com.priviren.xcloud.thirdparty.stickygridheaders.StickyGridHeadersGridView.OnHeaderClickListener;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ImageUtil;
import com.priviren.xcloud.util.ImageUtil.ImageGalleryPositionResult;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.adapter.DlnaLocalAlbumsAdapter;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Handles its own clicks, grid item clicks, header clicks and long clicks; initView registers all
 * of them on the views.
 */
public class DlnaLocalAlbumsActivity extends BaseXCloudActivity implements
		OnClickListener, OnItemClickListener, OnHeaderClickListener,
		OnItemLongClickListener {

	/**
	 * Read from the FOLDER_PATH_PARAM extra; it selects which scanned month groups initData loads.
	 */
	private String parentFilePath;

	/**
	 * Matched in onActivityResult so that only a result from the gallery moves the grid selection.
	 */
	private static final int REQUEST_CODE_LOOK_BIG_IMAGE = 1;

	/**
	 * Extra key that callers must set to the folder path, or the activity finishes.
	 */
	public static String FOLDER_PATH_PARAM = "parentFilePath";

	private StickyGridHeadersGridView albumsGridView;
	private DlnaLocalAlbumsAdapter localAlbumsAdapter;

	private RelativeLayout bottomLayout;
	private RelativeLayout noDataTipLayout;

	private ImageButton uploadBtn;
	/**
	 * Holds the most recently started upload thread; each successful upload press creates a new
	 * one.
	 */
	private UploadLocalFileThread uploadLocalFileThread;

	/**
	 * Set only after a non-empty group list reaches the adapter; topRightBtn ignores taps until
	 * then.
	 */
	private boolean initSuccess = false;

	/**
	 * Filled on the loader thread with every file of each group, in display order, after the
	 * last-week split.
	 */
	private List<LocalFile> curLocalFileList = new ArrayList<LocalFile>();

	/**
	 * Last state applied by setUploadBtnEnable, so it redraws only on change; starting at true
	 * makes the first call from initView with false update the button.
	 */
	private boolean preHasFile = true;
	private boolean preConnected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dlna_local_albums_layout);
		super.onCreate(savedInstanceState);
		parentFilePath = getIntent().getStringExtra(FOLDER_PATH_PARAM);
		// finish() only schedules the close, so the rest of onCreate still runs with the empty
		// path.
		if (TextUtils.isEmpty(parentFilePath)) {
			finish();
		}
		resources = getResources();
		initView();
		initData();
		// hasFling records whether a fling happened since the last idle state; when a fling
		// settles, pending image loads are stopped and the adapter redraws, and a touch scroll
		// clears the adapter's busy flag.
		albumsGridView.setOnScrollListener(new OnScrollListener() {
			private boolean hasFling = false;

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					if (hasFling) {
						ImageCacheUtil.getInstance().stopExecutorService();
						localAlbumsAdapter.updateUI();
					}
					hasFling = false;
				} else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
					hasFling = true;
				} else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					localAlbumsAdapter.setBusy(false);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	private void initView() {
		topTitleTxv.setText(R.string.album_title);
		topRightBtn.setVisibility(View.GONE);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		uploadBtn = (ImageButton) findViewById(R.id.uploadBtn);
		albumsGridView = (StickyGridHeadersGridView) findViewById(R.id.albumsGridView);
		localAlbumsAdapter = new DlnaLocalAlbumsAdapter(this, bottomLayout,
				albumsGridView);
		albumsGridView.setAdapter(localAlbumsAdapter);
		albumsGridView.setOnHeaderClickListener(this);
		albumsGridView.setOnItemClickListener(this);
		albumsGridView.setOnItemLongClickListener(this);
		albumsGridView.setVerticalScrollBarEnabled(true);
		noDataTipLayout = (RelativeLayout) findViewById(R.id.noDataTipLayout);
		// The upload button starts in its no-file state until checked files or a connection change
		// update it.
		setUploadBtnEnable(false);

		topTitleTxv.setOnClickListener(this);
		uploadBtn.setOnClickListener(this);
		topRightBtn.setOnClickListener(this);
	}

	/**
	 * Enabled state follows the connection alone; the button image is set by setUploadBtnEnable.
	 */
	private void refreshUploadBtnUI(boolean isConnect) {
		if (isConnect) {
			uploadBtn.setEnabled(true);
		} else {
			uploadBtn.setEnabled(false);
		}
	}

	/**
	 * While the scan service is still running, only a toast is shown and nothing is loaded, so the
	 * grid stays empty.
	 */
	private void initData() {
		boolean isScanning = LocalInspectService.isScanning();
		if (isScanning) {
			XToast.showToast(R.string.scanning_file_tip, Toast.LENGTH_SHORT);
		} else {
			new Thread() {
				@Override
				public void run() {
					// A null or empty map leaves the list empty, which shows the no-data tip.
					Map<String, LocalMonthMedia> localMonthMediaMap = ScanUtil
							.getInstance().getLocalMonthAlbumMapByFolder(
									parentFilePath);
					
					List<LocalMonthMedia> localMonthMediaList = new ArrayList<LocalMonthMedia>();
					try {
						if (localMonthMediaMap != null
								&& !localMonthMediaMap.isEmpty()) {
							LocalMonthMedia localMonthMediaTemp = null;
							for (LocalMonthMedia localMonthMedia : localMonthMediaMap
									.values()) {
								// Each group is cloned and given its own new file list, so the
								// week split below edits copies and not the scanner's groups; the
								// scanner's groups have their checked flag cleared.
								localMonthMediaTemp = (LocalMonthMedia) localMonthMedia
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
							// 对文件列表进行排序
							sortFiles(localMonthMediaList);
						}
						// Only the first group, the newest after sorting, is split. Example: it
						// holds 10 files and 4 were modified within the last seven days, so a new
						// group of those 4 goes in at index 0 and the old group keeps 6. If all 10
						// are recent, the group is only marked last week; if none are, nothing
						// changes.
						if (!localMonthMediaList.isEmpty()) {
							// 取最近一周的数据
							LocalMonthMedia localMonthMedia = localMonthMediaList
									.get(0);
							Calendar cal = Calendar.getInstance();
							// The cutoff is exactly seven days before the current moment, not the
							// start of a day.
							cal.add(Calendar.DATE, -7);
							Date date = cal.getTime();
							List<LocalFile> localFiles = new ArrayList<LocalFile>();
							localFiles.addAll(localMonthMedia.getLocalFileList());
							List<LocalFile> localFileList = new ArrayList<LocalFile>();
							for (LocalFile localFile : localFiles) {
								// Entries with no File are never counted as recent, so their group
								// can never be marked entirely last week.
								if (localFile != null
										&& null != localFile.getFile()) {
									long lastModified = localFile.getFile()
											.lastModified();
									if ((new Date(lastModified)).after(date)) {
										localFileList.add(localFile);
									}
								}
							}
							if (localFiles.size() == localFileList.size()) {
								localMonthMedia.setLastWeek(true);
							} else if (!localFileList.isEmpty()) {
								LocalMonthMedia weekLocalMothMedia = new LocalMonthMedia();
								weekLocalMothMedia
										.setLocalFileList(localFileList);
								weekLocalMothMedia.setLastWeek(true);

								// Removal relies on LocalFile equality, and remove drops only the
								// first match.
								for (LocalFile localFile : localFileList) {
									if (localFiles.contains(localFile)) {
										localFiles.remove(localFile);
									}
								}

								localMonthMedia.setLocalFileList(localFiles);
								// 加在最前面
								localMonthMediaList.add(0, weekLocalMothMedia);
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
					// Flattens the groups into curLocalFileList on the loader thread, before the
					// UI update is posted.
					for (int i = 0; i < localMonthMediaList.size(); i++) {
						curLocalFileList.addAll(localMonthMediaList.get(i)
								.getLocalFileList());
					}
					final List<LocalMonthMedia> finalLocalMonthMedia = localMonthMediaList;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// topRightBtn is hidden in both branches, so upload mode cannot be
							// toggled from it here.
							if (finalLocalMonthMedia.isEmpty()) {
								noDataTipLayout.setVisibility(View.VISIBLE);
								topRightBtn.setVisibility(View.GONE);
							} else {
								topRightBtn.setVisibility(View.GONE);
								noDataTipLayout.setVisibility(View.INVISIBLE);
								localAlbumsAdapter
										.setDataAndUpdateUI(finalLocalMonthMedia);
								initSuccess = true;
							}
						}
					});
				};
			}.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topTitleTxv:
			onBackPressed();
			break;
		case R.id.uploadBtn:
			// The upload runs either when checkStatus returns true at once or when its callback
			// later reports true, posted to the UI thread.
			boolean localCheck = ConnectionUtil.checkStatus(this, false, false,
					null, new CheckStatusCallback() {
						@Override
						public void callback(final boolean result) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (result) {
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
			// Leaving upload mode also clears all checks; the button image is swapped to match the
			// new mode.
			if (localAlbumsAdapter != null && initSuccess) {
				if (localAlbumsAdapter.isUploadModel()) {
					localAlbumsAdapter.setUploadModel(false);
					topRightBtn.setImageResource(R.drawable.top_bar_edit_btn_bg);
					localAlbumsAdapter.resetCheck();
				} else {
					localAlbumsAdapter.setUploadModel(true);
					topRightBtn
							.setImageResource(R.drawable.top_bar_browse_btn_bg);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Takes the checked files from the adapter; with none checked, the user only gets a prompt to
	 * choose files.
	 */
	private void uploadLocalFile() {
		if (null != localAlbumsAdapter) {
			List<LocalFile> uploadList = localAlbumsAdapter
					.getNeedUploadFile();
			if (null != uploadList && !uploadList.isEmpty()) {
				// Checks are cleared before the thread starts.
				localAlbumsAdapter.resetCheck();
				localAlbumsAdapter.updateUI();
				uploadLocalFileThread = new UploadLocalFileThread(
						uploadList, DlnaLocalAlbumsActivity.this);
				uploadLocalFileThread.start();
			} else {
				XToast.showToast(R.string.please_choose_file_tip,
						Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		ImageCacheUtil.getInstance().stopExecutorService();
		if (localAlbumsAdapter != null) {
			localAlbumsAdapter.clearData();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getRealPosition turns the grid position into the index used by getRealCount and
		// getRealLocalFileItem.
		if (localAlbumsAdapter != null && position < localAlbumsAdapter.getCount()) {
			// 视频播放的逻辑
			int realPosition = localAlbumsAdapter.getRealPosition(position);
			Intent intent = new Intent(this, DLNAControlActivity.class);
			List<DLNAPlay> list = new ArrayList<DLNAPlay>();
			// calcBestPosition gives an inclusive range around the tapped item. If it returns
			// start 5 and end 9, the list holds five entries for real items 5 to 9, each served by
			// a local HTTP URL.
			ImageGalleryPositionResult result = ImageUtil
					.calcBestPosition(localAlbumsAdapter.getRealCount(), realPosition);
			if (result != null) {
				for (int i = result.getResultStartPosition(); i <= result
						.getResultEndPosition(); i++) {
					LocalFile localFile = localAlbumsAdapter.getRealLocalFileItem(i);
					String srcAbsPath = localFile.getFile().getAbsolutePath()
							.toString().trim();
					String fileName = FileUtil.getFileName(srcAbsPath);
					DLNAPlay dlnaPlay = new DLNAPlay(false,
							XCloudHttpServer.getLocalHttpDownloadUrlByPath(
									srcAbsPath, false), fileName,
							FileType.getFileType(fileName), srcAbsPath);
					list.add(dlnaPlay);
				}
				// The current index sent is realPosition, the index in the full list, not the
				// offset within the range.
				intent.putExtra(DLNAControlActivity.KEY_DLNA_PLAY_CUR_INDEX,
						realPosition);
				intent.putExtra(DLNAControlActivity.KEY_DLNA_PLAY_LIST,
						(Serializable) list);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Only an existing, visible, non-directory file with some bytes opens the gallery; a
	 * zero-length file gets a toast instead.
	 */
	public void showBigPic(int position){
		LocalFile indexfile = (LocalFile) localAlbumsAdapter.getItem(position);
		File file = indexfile.getFile();
		if (file != null && file.exists() && !file.isHidden()
				&& !file.isDirectory()) {
			if (file.length() == 0) {
				XToast.showToast(R.string.file_size_is_zero_tip,
						Toast.LENGTH_SHORT);
			} else {
				int realPosition = localAlbumsAdapter.getRealPosition(position);
				Intent imgGalleryIntent = new Intent(DlnaLocalAlbumsActivity.this,
						DlnaImageGalleryActivity.class);
				List<ImageFile> fileList = new ArrayList<ImageFile>();
				ImageGalleryPositionResult result = ImageUtil.calcBestPosition(
						localAlbumsAdapter.getRealCount(), realPosition);
				if (result != null) {
					for (int i = result.getResultStartPosition(); i <= result
							.getResultEndPosition(); i++) {
						LocalFile localFile = localAlbumsAdapter.getRealLocalFileItem(i);
						File tempFile = localFile.getFile();
						ImageFile imageFile = new ImageFile(tempFile.getName(),
								tempFile.getAbsolutePath());
						fileList.add(imageFile);
					}

					imgGalleryIntent.putExtra(
							DlnaImageGalleryActivity.FILE_LIST_PARAM,
							(Serializable) fileList);
					imgGalleryIntent.putExtra(
							DlnaImageGalleryActivity.CUR_PAGE_PARAM,
							DlnaImageGalleryActivity.ALBUM_PAGE);
					// Unlike onItemClick, the gallery gets the current item's position from the
					// range result, along with the range bounds.
					imgGalleryIntent.putExtra(
							DlnaImageGalleryActivity.FILE_POSITION_PARAM,
							result.getResultCurPostion());
					imgGalleryIntent.putExtra(
							DlnaImageGalleryActivity.FILE_TOTAL_START_POSITION_PARAM,
							result.getResultStartPosition());
					imgGalleryIntent.putExtra(
							DlnaImageGalleryActivity.FILE_TOTAL_END_POSITION_PARAM,
							result.getResultEndPosition());
					startActivityForResult(imgGalleryIntent,
							REQUEST_CODE_LOOK_BIG_IMAGE);
				}
			}
		} else {
			// For a missing file, its record is removed through SystemUtil and the entry is
			// dropped from the adapter and from every group's list before the grid redraws.
			XToast.showToast(R.string.image_not_exist_tip, Toast.LENGTH_SHORT);
			if (file != null) {
				SystemUtil.deleteFileURI(file.getAbsolutePath());
				localAlbumsAdapter.removeLocalFile(indexfile);
				List<LocalMonthMedia> localMonthMediaList = localAlbumsAdapter
						.getRealLocalMonthMediaList();
				for (LocalMonthMedia localMonthMedia : localMonthMediaList) {
					if (localMonthMedia.getLocalFileList() != null) {
						localMonthMedia.getLocalFileList().contains(indexfile);
						localMonthMedia.getLocalFileList().remove(indexfile);
					}
				}
				localAlbumsAdapter.updateUI();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK
				&& REQUEST_CODE_LOOK_BIG_IMAGE == requestCode) {
			// The gallery returns an image index, or nothing, which yields -1; getTempPosition
			// maps it back to a grid position.
			int index = intent.getIntExtra("resultImageIndex", -1);
			if (index != -1) {
				int tempPosition = localAlbumsAdapter.getTempPosition(index);
				albumsGridView.setSelection(tempPosition);
			}
		}
	}

	@Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
		super.onDeviceConnected(curConnectedDevice, isReconnect);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int count = localAlbumsAdapter.getNeedUploadFile().size();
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
				int count = localAlbumsAdapter.getNeedUploadFile().size();
				if (count > 0) {
					setUploadBtnEnable(true);
				} else {
					setUploadBtnEnable(false);
				}
			}
		});
	}

	/**
	 * The header id is used as its position. The header checkbox is found by its tag, and the
	 * click toggles that group only in upload mode.
	 */
	@Override
	public void onHeaderClick(AdapterView<?> parent, View view, long id,
			float currentX, float currentY) {
		if (localAlbumsAdapter != null) {
			int position = (int) id;
			CheckBox checkBox = (CheckBox) view.findViewWithTag("head_checkbox_" + position);
			if (checkBox != null && localAlbumsAdapter.isUploadModel()) {
				localAlbumsAdapter.onClickHeader(position);
			}
		}
	}

	/**
	 * Returning true consumes the long press, so no item click follows it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return true;
	}

	/**
	 * Turns checked local files into upload records off the UI thread and adds them to the upload
	 * queue.
	 */
	private class UploadLocalFileThread extends Thread {

		private List<LocalFile> localFileList;
		private Context context;

		/**
		 * Cleared by disable(); run() does nothing if this is cleared before it starts.
		 */
		private boolean isValidate = true;

		private UploadLocalFileThread(List<LocalFile> localFileList,
				Context context) {
			this.localFileList = localFileList;
			this.context = context;
		}

		@Override
		public void run() {
			if (isValidate && null != localFileList && !localFileList.isEmpty()) {
				List<UploadFile> uploadFileList = new ArrayList<UploadFile>();
				for (LocalFile localFile : localFileList) {
					// Files with no File object are skipped, so the queue may get fewer records
					// than files passed in.
					if (null != localFile.getFile()) {
						String path = localFile.getFile().getAbsolutePath();
						UploadFile uploadFile = new UploadFile(path);
						uploadFileList.add(uploadFile);
					}
				}
				// Over an internet connection the pay check must pass first; when disconnected or
				// on any other net type, the files are queued directly.
				if (global.isConnected()
						&& global.getCurConnectedDevice()
								.getConnectedNetType() == ConnectedNetType.INTERNET) {
					boolean uploadCheckStatus = ConnectionUtil
							.checkPayStatus(global.getCurActivity(), true, null);
					if (uploadCheckStatus) {
						UploadQueueManager.addToUploadQueue(uploadFileList,
								context, true);
					}
				} else {
					UploadQueueManager.addToUploadQueue(uploadFileList, context,
							true);
				}
				// Clears the list it was given as well as its own record list once queuing is
				// done.
				localFileList.clear();
				uploadFileList.clear();
			}
		}

		public void disable() {
			isValidate = false;
		}
	}

	/**
	 * Acts only when hasFile or the connection state differs from the last recorded values. For
	 * example, hasFile true while disconnected gives the upload image with the button disabled.
	 * With hasFile false, the button shows the disabled image but stays enabled, so a tap still
	 * reaches onClick.
	 */
	public void setUploadBtnEnable(boolean hasFile) {
		if (preHasFile != hasFile || preConnected != global.isConnected()) {
			if (hasFile) {
				uploadBtn.setImageResource(R.drawable.bottom_upload_btn_bg);
				refreshUploadBtnUI(global.isConnected());
			} else {
				uploadBtn.setImageResource(R.drawable.bottom_upload_btn_disable);
				uploadBtn.setEnabled(true);
			}
			preHasFile = hasFile;
			preConnected = global.isConnected();
		}
	}
	
	/**
	 * Orders groups by createDate, newest first; equal dates compare as 0 and, since
	 * Collections.sort is stable, keep their order.
	 */
	public void sortFiles(
	        List<LocalMonthMedia> localMonthMediaList) {
		Collections.sort(localMonthMediaList,
				new Comparator<LocalMonthMedia>() {
					@Override
					public int compare(LocalMonthMedia object1,
							LocalMonthMedia object2) {
						int ret = 0;
						Date date1 = object1.getCreateDate();
						Date date2 = object2.getCreateDate();
						if (date1.after(date2)) {
							ret = -1;
						} else if (date1.before(date2)) {
							ret = 1;
						}
						return ret;
					}
				});
	}
}
