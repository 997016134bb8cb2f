/*
 * Shows the videos of one folder in a grid grouped under month headers, and lets the user select
 * videos and queue them for upload. The folder path arrives in the FOLDER_PATH_PARAM extra.
 * initData copies ScanUtil's month groups on a worker thread, sorts them newest first and moves
 * files modified in the last seven days into a leading group before handing the list to the
 * adapter on the UI thread. The top-right button or a long press puts the adapter into upload
 * mode, where taps toggle selection. The upload button checks the connection and then passes the
 * selection to a worker thread that adds it to UploadQueueManager.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Context;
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
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.LocalMonthMedia;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.thirdparty.stickygridheaders.StickyGridHeadersGridView;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.widget.adapter.LocalVideosAdapter;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class LocalVideosActivity extends BaseXCloudActivity implements 
		View.OnClickListener, StickyGridHeadersGridView.OnHeaderClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Extra key that carries the folder's absolute path, as set by LocalVideoFolderActivity.
	 */
	public static String FOLDER_PATH_PARAM = "parentFilePath";
	private StickyGridHeadersGridView videosGridView;
	private ImageButton uploadBtn;
	private RelativeLayout noDataTipLayout;
	private LocalVideosAdapter localVideosAdapter;
	private RelativeLayout bottomLayout;
	/**
	 * Becomes true once the first load has reached the UI; until then the top-right button and
	 * long press do not switch modes.
	 */
	private boolean initSuccess = false;
	/**
	 * preHasFile and preConnected hold the state last applied by setUploadBtnEnable. preHasFile
	 * starts true so that the setUploadBtnEnable(false) call in initView really applies the
	 * disabled image.
	 */
	private boolean preHasFile = true;
	private boolean preConnected = false;
	private UploadLocalFileThread uploadLocalFileThread;
	
	private String parentFilePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.local_video_list_layout);
		super.onCreate(savedInstanceState);
		parentFilePath = getIntent().getStringExtra(FOLDER_PATH_PARAM);
		// finish() only asks for the activity to close; the setup below still runs.
		if(TextUtils.isEmpty(parentFilePath)) {
			finish();
		}
		resources = getResources();
		initView();
		initData();
		videosGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling settles, the busy flag is cleared and the adapter redraws the
				// visible cells; during a fling, pending image work is stopped and the adapter is
				// marked busy.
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
	
	private void initView(){
		topTitleTxv.setText(R.string.video_title);
		topRightBtn.setVisibility(View.VISIBLE);
		bottomLayout = (RelativeLayout)findViewById(R.id.bottomLayout);
		uploadBtn = (ImageButton)findViewById(R.id.uploadBtn);
		videosGridView = (StickyGridHeadersGridView)findViewById(R.id.videosGridView);
		localVideosAdapter = new LocalVideosAdapter(this, bottomLayout, videosGridView);
		videosGridView.setAdapter(localVideosAdapter);
		videosGridView.setOnHeaderClickListener(this);
		videosGridView.setOnItemClickListener(this);
		videosGridView.setVerticalScrollBarEnabled(true);
		videosGridView.setOnItemLongClickListener(this);
		noDataTipLayout = (RelativeLayout)findViewById(R.id.noDataTipLayout);
		setUploadBtnEnable(false);
		topTitleTxv.setOnClickListener(this);
		uploadBtn.setOnClickListener(this);
		topRightBtn.setOnClickListener(this);
	}
	
	private void refreshUploadBtnUI(boolean isConnect) {
		if(isConnect) {
			uploadBtn.setEnabled(true);
		} else {
			uploadBtn.setEnabled(false);
		}
	}
	
	/**
	 * Redraws only when hasFile or the connection state differs from the last call. With files,
	 * the button gets the normal image and is enabled only while connected. Without files, it gets
	 * the disabled image but stays enabled, so a tap reaches uploadLocalFile and shows the
	 * choose-file tip.
	 */
	public void setUploadBtnEnable(boolean hasFile) {
		if(preHasFile != hasFile || preConnected != global.isConnected()) {
			if(hasFile) {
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
	
	private void initData() {
		boolean isScanning = LocalInspectService.isScanning();
		if(isScanning) {
			XToast.showToast(R.string.scanning_file_tip, Toast.LENGTH_SHORT);
		} else {
			new Thread() {
				@Override
				public void run() {
					// Each group is cloned and given its own new file list, so the week split
					// below edits only the copies. The checked flag is then cleared on the cached
					// original.
					Map<String, LocalMonthMedia> localMonthMediaMap = ScanUtil.getInstance().getLocalMonthVideoMapByFolder(parentFilePath);
					List<LocalMonthMedia> localMonthMediaList = new ArrayList<LocalMonthMedia>(); 
					try {
						if(localMonthMediaMap != null && !localMonthMediaMap.isEmpty()) {
							for (LocalMonthMedia localMonthMedia : localMonthMediaMap.values()) {
								LocalMonthMedia localMonthMediaTemp = (LocalMonthMedia)localMonthMedia.clone();
								List<LocalFile> localFileListTemp = new ArrayList<LocalFile>();
								localMonthMediaTemp.setLocalFileList(localFileListTemp);
								for(LocalFile localFile : localMonthMedia.getLocalFileList()) {
									localFileListTemp.add(localFile);
								}
								localMonthMediaList.add(localMonthMediaTemp);
								localMonthMedia.setChecked(false);
							}
							// After sorting, index 0 is the group with the newest createDate.
							sortFiles(localMonthMediaList);
						}
						
						// Split files modified within the last week out of the newest month group
						if(!localMonthMediaList.isEmpty()) {
							// Cutoff is now minus 7 days. Example: the newest group has 5 files, 2
							// modified after the cutoff; a new last-week group of those 2 is
							// inserted at index 0 and the month group keeps 3. If all 5 are
							// recent, the group itself is marked last-week; if none are, nothing
							// changes.
							LocalMonthMedia localMonthMedia = localMonthMediaList.get(0);
							Calendar cal = Calendar.getInstance();
		            		cal.add(Calendar.DATE, -7);
		            		Date date = cal.getTime();
		            		List<LocalFile> localFiles = new ArrayList<LocalFile>();
		            		localFiles.addAll(localMonthMedia.getLocalFileList());
		            		List<LocalFile> localFileList = new ArrayList<LocalFile>();
		            		for(LocalFile localFile : localFiles) {
		            			if(localFile != null && localFile.getFile() != null) {
		            				long lastModified = localFile.getFile().lastModified();
		            				if(new Date(lastModified).after(date)) {
		            					localFileList.add(localFile);
		            				}
		            			}
		            		}
		            		// An empty newest group also has equal sizes (0 and 0), so it is
		            		// marked last-week.
		            		if(localFiles.size() == localFileList.size()) {
		            			localMonthMedia.setLastWeek(true);
		            		} else if(!localFileList.isEmpty()) {
		            			LocalMonthMedia weekLocalMothMedia = new LocalMonthMedia();
		            			weekLocalMothMedia.setLocalFileList(localFileList);
		            			weekLocalMothMedia.setLastWeek(true);
		            			for(LocalFile localFile : localFileList) {
		            				if(localFiles.contains(localFile)) {
		            					localFiles.remove(localFile);
		            				}
		            			}
		            			localMonthMedia.setLocalFileList(localFiles);
		            			localMonthMediaList.add(0, weekLocalMothMedia);
		            		}
						}
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								XToast.showToast(R.string.load_img_error_tip, Toast.LENGTH_SHORT);
							}
						});
					}
					final List<LocalMonthMedia> finalLocalMonthMedia = localMonthMediaList;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// An empty result hides the top-right button, so upload mode cannot be
							// entered from it.
							if(finalLocalMonthMedia.isEmpty()) {
								noDataTipLayout.setVisibility(View.VISIBLE);
								topRightBtn.setVisibility(View.GONE);
							} else {
								noDataTipLayout.setVisibility(View.GONE);
								localVideosAdapter.setDataAndUpdateUI(finalLocalMonthMedia);
							}
							initSuccess = true;
						}
					});
				}
			}.start();
		}
	}
	
	/**
	 * Orders groups by createDate descending; equal dates compare as 0 and keep their order, since
	 * Collections.sort is stable.
	 */
	public void sortFiles(List<LocalMonthMedia> localMonthMediaList) {
		Collections.sort(localMonthMediaList, new Comparator<LocalMonthMedia>() {
            @Override
            public int compare(LocalMonthMedia object1, LocalMonthMedia object2) {
                Date date1 = object1.getCreateDate();
                Date date2 = object2.getCreateDate();
                if(date1.after(date2)){
                    return -1;
                }else if(date1.before(date2)){
                    return 1;
                }
                return 0;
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
			// uploadLocalFile runs if either the immediate result or the callback result is true;
			// the callback result is moved onto the UI thread first.
			boolean localCheck = ConnectionUtil.checkStatus(this, false, false, null, new ConnectionUtil.CheckStatusCallback() {
				@Override
				public void callback(final boolean result) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(result) {
								uploadLocalFile();		
							}
						}
					});
				}
			}, true, true);
			if(localCheck) {
				uploadLocalFile();
			}
			break;
		case R.id.topRightBtn:
			// Toggles upload mode; leaving it restores the edit icon and clears all selections
			// through resetCheck.
			if(localVideosAdapter != null && initSuccess) {
				if(localVideosAdapter.isUploadModel()) {
					topRightBtn.setImageResource(R.drawable.top_bar_edit_btn_bg);
					localVideosAdapter.setUploadModel(false);
					localVideosAdapter.resetCheck();
				} else {
					topRightBtn.setImageResource(R.drawable.top_bar_browse_btn_bg);
					localVideosAdapter.setUploadModel(true);
				}
			}	
			break;
		default:
			break;
		}
	}
	
	private void uploadLocalFile() {
		if(localVideosAdapter != null) {
			// An empty or null selection only shows a tip. Otherwise the checks are reset and the
			// selected list is handed to a new upload thread.
			List<LocalFile> uploadList = localVideosAdapter.getNeedUploadFile();
			if(uploadList != null && ! uploadList.isEmpty()) {
				localVideosAdapter.resetCheck();
				uploadLocalFileThread = new UploadLocalFileThread(uploadList, this);
				uploadLocalFileThread.start();
			} else {
				XToast.showToast(R.string.please_choose_file_tip, Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Converts the selected LocalFiles into UploadFiles by absolute path, skipping entries with no
	 * File, and queues them. isValidate is read once at the start of run, so disable() has effect
	 * only before the thread runs.
	 */
	private class UploadLocalFileThread extends Thread {
		private List<LocalFile> localFileList;
		private Context context;
		private boolean isValidate = true;
		
		private UploadLocalFileThread(List<LocalFile> localFileList,
				Context context) {
			super();
			this.localFileList = localFileList;
			this.context = context;
		}

		@Override
		public void run() {
			if(!isValidate) return;
			if(localFileList != null && !localFileList.isEmpty()){
				List<UploadFile> uploadFileList = new ArrayList<UploadFile>();
				for(LocalFile localFile : localFileList) {
					if(localFile.getFile() != null) {
						String path = localFile.getFile().getAbsolutePath();
						UploadFile uploadFile = new UploadFile(path);
						uploadFileList.add(uploadFile);
					}
				}
				// Over an internet connection the pay status must pass before queueing. On any
				// other net type, or when not connected, the files are queued directly.
				if(global.isConnected() && global.getCurConnectedDevice().getConnectedNetType() == Device.ConnectedNetType.INTERNET) {
					if(ConnectionUtil.checkPayStatus(global.getCurActivity(), true, null)) {
						UploadQueueManager.addToUploadQueue(uploadFileList, context, true);
					}
				} else {
					UploadQueueManager.addToUploadQueue(uploadFileList, context, true);
				}
				// Both lists are cleared once queued; localFileList is the list obtained from
				// getNeedUploadFile.
				localFileList.clear();
				uploadFileList.clear();
				if(localVideosAdapter != null) {
					localVideosAdapter.updateUI();
				}
			}
		}
		
		public void disable() {
			this.isValidate = false;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Pending image loading is stopped before the adapter data is cleared.
		ImageCacheUtil.getInstance().stopExecutorService();
		if(localVideosAdapter != null) {
			localVideosAdapter.clearData();
		}
		super.onDestroy();
	}

	@Override
	public void onHeaderClick(AdapterView<?> parent, View view, long id,
			float x, float y) {
		if(localVideosAdapter != null) {
			// The header id is used as the section position. A tap counts only when x falls within
			// the header checkbox widened by 20 px on the left and 30 px on the right. Example:
			// checkbox from 100 to 140 accepts x from 80 to 170.
			int position = (int) id;
			CheckBox checkBox = (CheckBox)view.findViewWithTag("head_checkbox_" + position);
			if(checkBox != null) {
				int left = checkBox.getLeft() - 20;
				int right = checkBox.getRight() + 30;
				if(left <= x && x <= right) {
					localVideosAdapter.onClickHeader(position);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		if(localVideosAdapter != null) {
			// In upload mode a tap flips the file's upload flag, mirrors it on the cell checkbox
			// tagged with the position and updates the count text. Outside upload mode it plays
			// the video. In both cases, files the adapter reports as temp files are skipped unless
			// their File is null.
			if(localVideosAdapter.isUploadModel()) {
				if(position < localVideosAdapter.getCount()) {
					LocalFile localFile = (LocalFile)localVideosAdapter.getItem(position);
					if(localFile.getFile() == null || !localVideosAdapter.isTempFile(localFile)){
						boolean isUpload = localFile.isUpload();
						localFile.setUpload(!isUpload);
						CheckBox checkBox = (CheckBox)view.findViewWithTag("checkbox_" + position);
						if(checkBox != null) {
							checkBox.setChecked(!isUpload);
						}
						localVideosAdapter.changeTextNum();
					}
				}
			} else {
				LocalFile localFile = (LocalFile)localVideosAdapter.getItem(position);
				if(localFile.getFile() == null || !localVideosAdapter.isTempFile(localFile)){
					ImageCacheUtil.getInstance().evictAllToSoft();
					localVideosAdapter.showVideo(position);
				}
			}
		}
	}

	@Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
		super.onDeviceConnected(curConnectedDevice, isReconnect);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The number of selected files decides hasFile; setUploadBtnEnable reads the new
				// connection state itself.
				int count = localVideosAdapter.getNeedUploadFile().size();
				if(count > 0) {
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
				if(count > 0) {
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
		// In upload mode the long press returns false and leaves the event unconsumed. Otherwise,
		// once loading has finished, it enters upload mode and selects the pressed item the same
		// way onItemClick does.
		boolean isContinue = true;
		if(localVideosAdapter.isUploadModel()) {
			isContinue = false;
		} else if(localVideosAdapter != null && initSuccess) {
			topRightBtn.setImageResource(R.drawable.top_bar_browse_btn_bg);
			localVideosAdapter.setUploadModel(true);
			if(position < localVideosAdapter.getCount()) {
				LocalFile localFile = (LocalFile)localVideosAdapter.getItem(position);
				if(localFile.getFile() == null || !localVideosAdapter.isTempFile(localFile)){
					boolean isUpload = localFile.isUpload();
					localFile.setUpload(!isUpload);
					CheckBox checkBox = (CheckBox)view.findViewWithTag("checkbox_" + position);
					if(checkBox != null) {
						checkBox.setChecked(!isUpload);
					}
					localVideosAdapter.changeTextNum();
				}
			}
		}
		return isContinue;
	}
	
}
