/*
 * Shows the media files of one folder, named in the launching intent, as a grid grouped by month
 * under sticky headers, and lets the user pick files to queue for upload. onCreate builds the
 * views, then a background thread takes the folder's month groups from ScanUtil, copies them,
 * sorts them newest first, splits recent files into a leading group and hands the list to
 * LocalAlbumsAdapter on the UI thread. A tap either toggles a file's upload flag while upload mode
 * is on, or opens ImageGalleryActivity on a window of nearby files. A long press turns upload mode
 * on. The upload button checks the connection, then passes the selected files to
 * UploadLocalFileThread, which adds them to UploadQueueManager.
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

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.ImageFile;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.LocalMonthMedia;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.thirdparty.stickygridheaders.StickyGridHeadersGridView;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ImageUtil;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.adapter.LocalAlbumsAdapter;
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

public class LocalAlbumsActivity extends BaseXCloudActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, StickyGridHeadersGridView.OnHeaderClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * Request code sent with the gallery launch; onActivityResult only acts on results that carry
     * it.
     */
    private static final int REQUEST_CODE_LOOK_BIG_IMAGE = 1;
    
    /**
     * Intent extra key for the folder to show; an empty or absent value makes onCreate call
     * finish.
     */
    public static String FOLDER_PATH_PARAM = "parentFilePath";
    
    private StickyGridHeadersGridView albumsGridView;
    private ImageButton uploadBtn;
    private RelativeLayout bottomLayout;
    private UploadLocalFileThread uploadLocalFileThread;
    private LocalAlbumsAdapter localAlbumsAdapter;
    /**
     * Becomes true only after a non-empty list reaches the adapter; until then the top-right
     * button and long press leave upload mode unchanged.
     */
    private boolean initSuccess = false;
    private String parentFilePath;
    private RelativeLayout noDataTipLayout;
    /**
     * Together with preConnected, holds the last state setUploadBtnEnable drew; the button is
     * redrawn only when either value changes. Starting at true makes the first call with false
     * redraw.
     */
    private boolean preHasFile = true;

    private boolean preConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.local_albums_layout);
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
        // A fling is remembered so that when scrolling settles, queued image loading is stopped
        // and the adapter redraws its visible cells; starting a finger scroll clears the adapter's
        // busy flag.
        albumsGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean hasFling = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            		if(hasFling){
            			ImageCacheUtil.getInstance().stopExecutorService();
            			localAlbumsAdapter.updateUI();
            		}
            		hasFling = false;
            	}else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
            		hasFling = true;
            	}else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
            		localAlbumsAdapter.setBusy(false);
            	}
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
    }

    /**
     * The call to setUploadBtnEnable(false) near the end differs from the initial preHasFile of
     * true, so the disabled upload image is always drawn on first show.
     */
    private void initView() {
        topTitleTxv.setText(R.string.album_title);
        topRightBtn.setVisibility(View.VISIBLE);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
        uploadBtn = (ImageButton) findViewById(R.id.uploadBtn);

        // albumsGridView
        albumsGridView = (StickyGridHeadersGridView) findViewById(R.id.albumsGridView);
        localAlbumsAdapter = new LocalAlbumsAdapter(this,bottomLayout, albumsGridView);
        albumsGridView.setAdapter(localAlbumsAdapter);
        albumsGridView.setOnHeaderClickListener(this);
        albumsGridView.setOnItemClickListener(this);
        albumsGridView.setOnItemLongClickListener(this);
        albumsGridView.setVerticalScrollBarEnabled(true);

        noDataTipLayout = (RelativeLayout) findViewById(R.id.noDataTipLayout);
        setUploadBtnEnable(false);
        // listener
        topTitleTxv.setOnClickListener(this);
        uploadBtn.setOnClickListener(this);
        topRightBtn.setOnClickListener(this);
    }
    
    /**
     * The button's enabled state simply follows the connection flag passed in.
     */
    private void refreshUploadBtnUI(boolean isConnect){
    	if(isConnect){
    		uploadBtn.setEnabled(true);
    	}else{
    		uploadBtn.setEnabled(false);
    	}
    }

    /**
     * While LocalInspectService is still scanning, only a toast is shown and the grid stays empty;
     * nothing in this class loads the data later.
     */
    private void initData() {
        boolean isScanning = LocalInspectService.isScanning();
        if (isScanning) {
            XToast.showToast(R.string.scanning_file_tip, 0);
        } else {
            // Loading runs off the UI thread; every view change made from here goes through
            // runOnUiThread.
            new Thread() {
                public void run() {
                    final Map<String, LocalMonthMedia> localMonthMediaMap = 
                    ScanUtil.getInstance().getLocalMonthAlbumMapByFolder(parentFilePath);
                    List<LocalMonthMedia> localMonthMediaList = new ArrayList<LocalMonthMedia>();
                    try {
                        if (localMonthMediaMap != null && !localMonthMediaMap.isEmpty()) {
                            for (LocalMonthMedia localMonthMedia : localMonthMediaMap.values()) {
                                // The copy of each group gets a new list holding the same
                                // LocalFile objects, so the recent-file split below changes the
                                // copy's list and not the list in the map. The map's group has its
                                // checked flag cleared.
                                LocalMonthMedia localMonthMediaTemp = (LocalMonthMedia) localMonthMedia
                                        .clone();
                                List<LocalFile> localFileListTemp = new ArrayList<LocalFile>();
                                localMonthMediaTemp.setLocalFileList(localFileListTemp);
                                for (LocalFile localFile : localMonthMedia.getLocalFileList()) {
                                    localFileListTemp.add(localFile);
                                }
                                localMonthMediaList.add(localMonthMediaTemp);
                                localMonthMedia.setChecked(false);
                            }
                            // Sorted newest first by createDate, so index 0 is the most recent
                            // month.
                            sortFiles(localMonthMediaList);
                        }
                        
                        //如果有文件，加工一下数据，看看有没有近一周的
                        if (!localMonthMediaList.isEmpty()) {
                        	// Only the newest group is checked for files modified in the last
                        	// seven days. Example: if it holds 10 files and 3 are recent, those 3
                        	// form a new group flagged as last week at index 0 and the month keeps
                        	// the other 7. If all 10 are recent, the month itself is flagged and
                        	// no group is added. If none are recent, nothing changes.
                        	LocalMonthMedia localMonthMedia = localMonthMediaList.get(0);
                            Calendar cal = Calendar.getInstance();
                            // Cutoff is the current time minus seven days, compared with each
                            // file's lastModified time.
                            cal.add(Calendar.DAY_OF_MONTH, -7);
                            Date date = cal.getTime();
                            List<LocalFile> localFiles = new ArrayList<LocalFile>();
                            localFiles.addAll(localMonthMedia.getLocalFileList());
                            List<LocalFile> localFileList = new ArrayList<LocalFile>();
                        	for (LocalFile localFile : localFiles) {
                        		// Entries with no File are never counted as recent, so a group
                        		// containing any of them is never flagged as a whole.
                        		if (localFile != null && localFile.getFile() != null) {
									long lastModified = localFile.getFile().lastModified();
									if (new Date(lastModified).after(date)) {
										localFileList.add(localFile);
									}
								}
							}
                        	if (localFiles.size() == localFileList.size()) {
                        		localMonthMedia.setLastWeek(true);
							}else {
								if (!localFileList.isEmpty()) {
									// 新建本地一个月添加进去
									LocalMonthMedia weekLocalMothMedia = new LocalMonthMedia();
									weekLocalMothMedia.setLocalFileList(localFileList);
									weekLocalMothMedia.setLastWeek(true);

									// Removal goes by equals, taking each recent file out of the
									// month's copied list.
									for (LocalFile localFile : localFileList) {
										if (localFiles.contains(localFile)) {
											localFiles.remove(localFile);
										}
									}
									// 重新设置
									localMonthMedia.setLocalFileList(localFiles);

									localMonthMediaList.add(0, weekLocalMothMedia);
								}
							}
						}
					} catch (Exception e) {
						// After the error toast, whatever list was built so far is still published
						// below.
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								XToast.showToast(R.string.load_img_error_tip, 0);
							}
						});
					}
                    final List<LocalMonthMedia> finalLocalMonthMedia = localMonthMediaList;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty result shows the no-data tip, hides the edit button and
                            // leaves initSuccess false.
                            if (finalLocalMonthMedia.isEmpty()) {
                                noDataTipLayout.setVisibility(View.VISIBLE);
                                topRightBtn.setVisibility(View.GONE);
                            } else {
                                topRightBtn.setVisibility(View.VISIBLE);
                                noDataTipLayout.setVisibility(View.INVISIBLE);
                                localAlbumsAdapter.setDataAndUpdateUI(finalLocalMonthMedia);
                                initSuccess = true;
                            }
                        }
                    });
                }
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
            	// checkStatus can answer at once through its return value or later through the
            	// callback. Either path leads to uploadLocalFile, and the callback path switches
            	// to the UI thread first.
            	boolean localCheck = ConnectionUtil.checkStatus(LocalAlbumsActivity.this, false, false,
						null, new ConnectionUtil.CheckStatusCallback() {
							@Override
							public void callback(final boolean result) {
								LocalAlbumsActivity.this.runOnUiThread(new Runnable() {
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
                // Toggles upload mode. Leaving it restores the edit icon and clears every check.
                if (localAlbumsAdapter != null && initSuccess) {
                    if (localAlbumsAdapter.isUploadModel()) {
                        localAlbumsAdapter.setUploadModel(false);
                        topRightBtn.setImageResource(R.drawable.top_bar_edit_btn_bg);
                        localAlbumsAdapter.resetCheck();
                    }else{
                        localAlbumsAdapter.setUploadModel(true);
                        topRightBtn.setImageResource(R.drawable.top_bar_browse_btn_bg);
                    }
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Selections are cleared and the grid redrawn before the thread starts. The list from
     * getNeedUploadFile goes to the thread, which clears it after queuing. With nothing selected,
     * only a toast is shown.
     */
    private void uploadLocalFile(){
        if (localAlbumsAdapter != null) {
            final List<LocalFile> uploadList = localAlbumsAdapter.getNeedUploadFile();
            if (uploadList != null && !uploadList.isEmpty()) {
                // 重置选中状态
                localAlbumsAdapter.resetCheck();
                localAlbumsAdapter.updateUI();
                uploadLocalFileThread = new UploadLocalFileThread(uploadList, LocalAlbumsActivity.this);
                uploadLocalFileThread.start();
            }else{
                // 无选中，提示
                XToast.showToast(R.string.please_choose_file_tip, 0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
    	// Stops pending image loading and drops the adapter's data before the activity goes away.
    	ImageCacheUtil.getInstance().stopExecutorService();
        if (localAlbumsAdapter != null) {
            localAlbumsAdapter.clearData();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (localAlbumsAdapter != null) {
            if (localAlbumsAdapter.isUploadModel()) {
                // Only the upload-mode branch checks the position against the adapter count.
                if (position < localAlbumsAdapter.getCount()) {
                	LocalFile localFile = (LocalFile) localAlbumsAdapter.getItem(position);
                	if(localFile.getFile() != null && localAlbumsAdapter.isTempFile(localFile)){
                		//点击临时按钮不做任何事
                	}else{
                		boolean isUpload = localFile.isUpload();
                		localFile.setUpload(!isUpload);
                		CheckBox checkBox = (CheckBox) view.findViewWithTag("checkbox_"
                				+ position);
                		if (checkBox != null) {
                			checkBox.setChecked(isUpload ? false : true);
                		}
                		localAlbumsAdapter.changeTextNum();
                	}
                }
            } else {
            	LocalFile localFile = (LocalFile) localAlbumsAdapter.getItem(position);
            	if(localFile.getFile() != null && localAlbumsAdapter.isTempFile(localFile)){
            		//点击临时按钮不做任何事
            	}else{
            		ImageCacheUtil.getInstance().evictAllToSoft();
            		showBigPic(position);
            	}
            }
        }
    }
    
    public void showBigPic(int position) {
    	// Grid positions are mapped to indexes among real files. ImageUtil.calcBestPosition then
    	// picks a start and end range around that index, and only files in that inclusive range
    	// are sent, together with the current index within it and the range bounds.
    	LocalFile indexFile =(LocalFile) localAlbumsAdapter.getItem(position);
        File file = indexFile.getFile();
        // A missing, hidden or directory file goes to the else branch. A null file only gets the
        // not-found toast.
        if (file != null && file.exists() && !file.isHidden() && !file.isDirectory()) {
            // A zero-length file gets a toast and the gallery is not opened.
            if (file.length() == 0) {
                XToast.showToast(R.string.file_size_is_zero_tip, 0);
            }else{
                // 图片浏览
                int realPosition = localAlbumsAdapter.getRealPosition(position);
                Intent imgGalleryIntent = new Intent(this, ImageGalleryActivity.class);
                List<ImageFile> fileList = new ArrayList<ImageFile>();
                ImageUtil.ImageGalleryPositionResult result = ImageUtil.calcBestPosition(localAlbumsAdapter.getRealCount(),realPosition);
                if (result != null) {
                    for (int i = result.getResultStartPosition(); i <= result.getResultEndPosition(); i++) {
                        LocalFile localFile = localAlbumsAdapter.getRealLocalFileItem(i);
                        File tempFile = localFile.getFile();
                        ImageFile imageFile = new ImageFile(tempFile.getName(), tempFile.getAbsolutePath());
                        fileList.add(imageFile);
                    }
                    imgGalleryIntent.putExtra(ImageGalleryActivity.FILE_LIST_PARAM, (Serializable) fileList);
                    imgGalleryIntent.putExtra(ImageGalleryActivity.CUR_PAGE_PARAM, ImageGalleryActivity.ALBUM_PAGE);
                    imgGalleryIntent.putExtra(ImageGalleryActivity.FILE_POSITION_PARAM, result.getResultCurPostion());
                    imgGalleryIntent.putExtra(ImageGalleryActivity.FILE_TOTAL_START_POSITION_PARAM, result.getResultStartPosition());
                    imgGalleryIntent.putExtra(ImageGalleryActivity.FILE_TOTAL_END_POSITION_PARAM, result.getResultEndPosition());
                    startActivityForResult(imgGalleryIntent, REQUEST_CODE_LOOK_BIG_IMAGE);
                }
                return;
            }
        }else{
        	//提示找不到，删除本地文件
        	XToast.showToast(R.string.image_not_exist_tip, 0);
        	// The vanished file is removed from the media database by path, from the adapter, and
        	// from every month list. The adapter is then given a fresh copy of the month list so
        	// its cells and counts are rebuilt.
        	if (file != null) {
        		//local db	
        		SystemUtil.deleteFileURI(file.getAbsolutePath());
        		//ui
        		localAlbumsAdapter.removeLocalFile(indexFile);
        		//cache
        		List<LocalMonthMedia> localMonthMediaList =  localAlbumsAdapter.getRealLocalMonthMediaList();
        		for (LocalMonthMedia localMonthMedia : localMonthMediaList) {
        			if(localMonthMedia.getLocalFileList()!=null){
        				if(localMonthMedia.getLocalFileList().contains(indexFile))
        					localMonthMedia.getLocalFileList().remove(indexFile);
        			}
        		}
        		// The grid's cells and counts are rebuilt from the month lists.
        		localAlbumsAdapter.setDataAndUpdateUI(new ArrayList<LocalMonthMedia>(localMonthMediaList));
        		return;
			}
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The gallery returns the real-file index it last showed under "resultImageIndex";
        // getTempPosition maps that back to a grid position to scroll to, and -1 means none.
        if (resultCode == RESULT_OK && REQUEST_CODE_LOOK_BIG_IMAGE == requestCode) {
            int index = intent.getIntExtra("resultImageIndex", -1);
            if (index != -1) {
                final int tempPosition = localAlbumsAdapter.getTempPosition(index);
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
            	int count =  localAlbumsAdapter.getNeedUploadFile().size();
                if (count > 0 ) {
                	setUploadBtnEnable(true);
                }else{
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
            	int count =  localAlbumsAdapter.getNeedUploadFile().size();
                if (count > 0 ) {
                	setUploadBtnEnable(true);
                }else{
                	setUploadBtnEnable(false);
                }
            }
        });
    }

    @Override
    public void onHeaderClick(AdapterView<?> parent, View view, long id, float x, float y) {
        if (localAlbumsAdapter != null) {
            int position = (int) id;
            CheckBox checkBox = (CheckBox) view.findViewWithTag("head_checkbox_"
                    + position);
            if (checkBox != null && localAlbumsAdapter.isUploadModel()) {
                localAlbumsAdapter.onClickHeader(position);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // In upload mode false is returned so the press is not consumed.
        if (localAlbumsAdapter.isUploadModel()) {
            return false;
        }
        // Outside upload mode, a long press turns upload mode on, switches the icon and toggles
        // the pressed file the same way a tap does in upload mode, then consumes the event.
        if (localAlbumsAdapter != null && initSuccess) {
            topRightBtn.setImageResource(R.drawable.top_bar_browse_btn_bg);
            localAlbumsAdapter.setUploadModel(true);
            if (position < localAlbumsAdapter.getCount()) {
            	LocalFile localFile = (LocalFile) localAlbumsAdapter.getItem(position);
            	if(localFile.getFile() != null && localAlbumsAdapter.isTempFile(localFile)){
            		//点击临时按钮不做任何事
            	}else{
            		boolean isUpload = localFile.isUpload();
            		localFile.setUpload(!isUpload);
            		CheckBox checkBox = (CheckBox) view.findViewWithTag("checkbox_"
            				+ position);
            		if (checkBox != null) {
            			checkBox.setChecked(isUpload ? false : true);
            		}
            		localAlbumsAdapter.changeTextNum();
            	}
            }
        }
        return true;
    }

    /**
     * Example: the flags start at true and false, so initView's call with false draws the disabled
     * image. Later, with files selected and a connection, the enabled image shows and the button
     * is enabled. Selected but not connected gives the enabled image on a disabled button. With
     * nothing selected, the disabled image shows but the button stays enabled, so a tap reaches
     * uploadLocalFile and its choose-file toast.
     */
    public void setUploadBtnEnable(boolean hasFile) {
    	if(preHasFile != hasFile || preConnected != global.isConnected()){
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
     * Orders groups newest first by createDate, with equal dates comparing as 0. Every group must
     * have a non-null createDate, or the comparison throws.
     */
    public void sortFiles(List<LocalMonthMedia> localMonthMediaList) {
        Collections.sort(localMonthMediaList, new Comparator<LocalMonthMedia>() {
            @Override
            public int compare(LocalMonthMedia object1, LocalMonthMedia object2) {
                Date date1 = object1.getCreateDate();
                Date date2 = object2.getCreateDate();
                return date1.after(date2) ? -1 : (date1.before(date2) ? 1 : 0);
            }
        });
    }

    /**
     * Turns the chosen LocalFile list into UploadFile entries by absolute path, skipping entries
     * with no File, and queues them off the UI thread.
     */
    private class UploadLocalFileThread extends Thread {

        private List<LocalFile> localFileList;
        /**
         * Checked once when run starts, so calling disable after that has no effect on the current
         * pass.
         */
        private boolean isValidate = true;
        private Context context;
        private UploadLocalFileThread(List<LocalFile> localFileList, Context context) {
            this.localFileList = localFileList;
            this.context = context;
        }

        @Override
        public void run() {
            if (isValidate && localFileList != null && !localFileList.isEmpty()) {
                List<UploadFile> uploadFileList = new ArrayList<UploadFile>();
                for (LocalFile localFile : localFileList) {
                	if(localFile.getFile()!=null){
                		String path = localFile.getFile().getAbsolutePath();
                		UploadFile uploadFile = new UploadFile(path);
                		uploadFileList.add(uploadFile);
                	}
                }
                // Over an internet connection, the pay-status check against the current activity
                // must pass before anything is queued. When not connected, or on another
                // connection type, files are queued directly.
                if (global.isConnected() && global.getCurConnectedDevice().getConnectedNetType() == Device.ConnectedNetType.INTERNET){
                	if (ConnectionUtil.checkPayStatus(global.getCurActivity(), true, null)) {
    					UploadQueueManager.addToUploadQueue(uploadFileList, context, true);
    				}
                }else{
                	UploadQueueManager.addToUploadQueue(uploadFileList, context, true);
                }
                // Both lists are emptied after queuing. The first is the same list that
                // getNeedUploadFile returned.
                localFileList.clear();
                uploadFileList.clear();
            }
        }

        public void disable() {
            isValidate = false;
        }
    }
}
