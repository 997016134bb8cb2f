/*
 * An activity that browses a remote device's custom directory tree in a ListView backed by
 * RemoteCustomAdapter. Listings are fetched on background threads through ConnectionUtil and
 * handed to the UI thread with runOnUiThread; the root comes from getCustomDirectory and each
 * subfolder from getDirectory. curRemoteFile is the shared cursor: each loaded folder is linked to
 * its parent and keeps its child list and scroll position, so going back rebuilds the upper level
 * from that cache without a network call. Edit mode shows a bottom bar with select-all and
 * download; download queues only the checked files that are not directories. Scroll callbacks
 * track the visible range so image thumbnails are loaded for those rows once scrolling stops.
 */
package com.priviren.xcloud.widget.activity;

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
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.ImageFile;
import com.priviren.xcloud.domain.MediaFile;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.domain.dtconnection.XCloudShareAppendDirResponse;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.interfaces.ImageCallback;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.type.XCloudShareType;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.ImageUtil;
import com.priviren.xcloud.widget.adapter.RemoteCustomAdapter;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.NetTransmissionService;

import java.io.Serializable;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RemoteCustomActivity extends RemoteBaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener,
		AbsListView.OnScrollListener {

	/**
	 * Request code for the image gallery; onActivityResult matches it to scroll back to the image
	 * the gallery ended on.
	 */
	private static final int REQUEST_CODE_LOOK_BIG_IMAGE = 1;

	/**
	 * Marker path for the virtual root. isRoot compares curRemoteFile's path against it, and root
	 * listings come from getCustomDirectory instead of getDirectory.
	 */
	public final static String DIRECTORY_ROOT = "ROOT";

	/**
	 * 刷新图标动画
	 */
	private Animation refreshDataAnim;

	/**
	 * 编辑模式按钮
	 */
	private ImageButton editModelBtn;

	/**
	 * 刷新按钮
	 */
	private ImageButton refreshBtn;

	/**
	 * 底部栏总容器
	 */
	private View bottomLayout;

	private ListView remoteFileListView;

	/**
	 * Shows the checked-item count text that setCheckedNumText writes while in edit mode.
	 */
	private TextView remoteFileNumTxv;

	/**
	 * 全选按钮容器
	 */
	private LinearLayout allChooseCBLayout;

	/**
	 * 全选按钮多选框
	 */
	private CheckBox allChooseCBox;

	/**
	 * 当前在哪个目录下
	 */
	private RemoteFile curRemoteFile;

	/**
	 * 远程文件列表适配器
	 */
	private RemoteCustomAdapter remoteCustomAdapter;

	/**
	 * 是否编辑模式
	 */
	private boolean isEditMode;

	/**
	 * 是否全选
	 */
	private boolean isCheckAll;

	/**
	 * 下载按钮
	 */
	private ImageButton downloadBtn;

	/**
	 * 返回到根目录按钮
	 */
	private TextView backRootTxv;

	/**
	 * 无数据提示
	 */
	private RelativeLayout noDataTipLayout;

	/**
	 * Overlay shown by refreshRemoteStorageUI when the device reports its storage as not mounted;
	 * every successful non-empty listing hides it again.
	 */
	private RelativeLayout remoteStorageNotMountLayout;

	/**
	 * 初始加载缩略图的数量
	 */
	private int INIT_END_INDEX = 10;
	
	/**
	 *  listview显示的开始
	 */
	private int startPosition;
    
	
	/**
	 *  listview显示的结束
	 */
	private int endPosition;
	
    /**
     * Last file state applied by setDownloadBtnEnable. It starts true while preConnected starts
     * false, so the first call from initViews with false differs and applies the disabled icon.
     */
    private boolean preHasFile = true;
    
    /**
     * Connection state seen by the last setDownloadBtnEnable call that changed the button; a
     * connect or disconnect makes the next call act even if the file state is unchanged.
     */
    private boolean preConnected = false;
    
	/**
	 * 正在获取远程文件线程
	 */
	private GetRemoteFileListThread getRemoteFileListThread;

	/**
	 * One dialog field shared by every loader. Each new load replaces it, and each loader's
	 * finally block dismisses whatever dialog the field holds at that moment.
	 */
	private XProgressDialog progressDialog;

    /**
     * The layout is set before the base onCreate runs; initViews then uses topTitleTxv,
     * topRightBtn and global, which this class uses but does not declare.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.remote_custom_activity);
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    private void initViews() {
        topTitleTxv.setText(R.string.remote_custom_top_bar_title);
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
        
        // The first listing shown is the root, so the link back up starts hidden.
        backRootTxv.setVisibility(View.INVISIBLE);
        
        topTitleTxv.setOnClickListener(this);
        backRootTxv.setOnClickListener(this);
        refreshBtn.setOnClickListener(this);
        editModelBtn.setOnClickListener(this);
        
        allChooseCBLayout.setOnClickListener(this);
        allChooseCBox.setChecked(false);
        downloadBtn.setOnClickListener(this);
        // Because preHasFile starts true, this call passes the change check and shows the disabled
        // download icon.
        setDownloadBtnEnable(false);
        
        remoteCustomAdapter = new RemoteCustomAdapter(this,
                remoteFileListView);
        remoteFileListView.setAdapter(remoteCustomAdapter);
        remoteFileListView.setOnItemClickListener(this);
        remoteFileListView.setOnItemLongClickListener(this);
        remoteFileListView.setOnScrollListener(this);
        setEditModel(false);
    }
    
    /**
     * Loads the root listing and resets navigation to it. It is also called again from
     * refreshRemoteStorageUI, which is why any dialog still showing is dismissed before a new one
     * is opened.
     */
    private void initData() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = XProgressDialog.show(RemoteCustomActivity.this, getString(R.string.xcloud_loding_remote_custom_data));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		new Thread(){
			@Override
			public void run() {
				// A new RemoteFile replaces the cursor, so any deeper folder, its parent chain and
				// saved scroll positions are dropped.
				curRemoteFile = new RemoteFile();
		    	//根目录
		    	try {
		    		final List<RemoteFile> rootDirectory = ConnectionUtil.getCustomDirectory();
		    		// A null listing and an empty listing are both treated as no data: the tip is
		    		// shown and the adapter keeps whatever it held before.
		    		if (rootDirectory == null || rootDirectory.isEmpty()) {
		    			curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
		    			
		    			runOnUiThread(new Runnable() {
							@Override
							public void run() {
				    			noDataTipLayout.setVisibility(View.VISIBLE);
				    			refreshTopBarBtn(true);
							}
						});
		    			return;
		    		}
		    		curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
		    		curRemoteFile.setDirectory(true);
		    		curRemoteFile.setChildList(rootDirectory);
		    		
		    		runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							noDataTipLayout.setVisibility(View.GONE);
							remoteStorageNotMountLayout.setVisibility(View.GONE);
							// The same list object is stored as the root's child list, so sorting
							// it in place also orders the copy that onBackPressed later reuses.
							sortFiles(rootDirectory);
				    		remoteCustomAdapter.setDataAndUpdateUI(rootDirectory);
				    		refreshTopBarBtn(true);
				    		backRootTxv.setVisibility(View.INVISIBLE);
				    		showMenu(isEditMode);
						}
					});
				} catch (ConnectException e) {
					e.printStackTrace();
		    		runOnUiThread(new Runnable() {
						@Override
						public void run() {
				    		String tip = resources.getString(R.string.remote_share_get_folder_failed);
				    		// The root has no folder name, so the failure message is formatted
				    		// with an empty string.
				    		XToast.showToast(String.format(tip, ""), Toast.LENGTH_SHORT);
						}
					});
				} finally {
		    		// This runs after success, after the early return for an empty root, and after
		    		// a connection failure.
		    		if (progressDialog != null && progressDialog.isShowing()) {
		    			progressDialog.dismiss();
		    		}
				}
			}
		}.start();
	}

	/**
	 * Enabled state follows only the given connection flag; the icon is chosen separately in
	 * setDownloadBtnEnable.
	 */
	public void refreshDownloadBtn(boolean isConn) {
        if (downloadBtn != null) {
            if (isConn) {
                downloadBtn.setEnabled(true);
            } else {
                downloadBtn.setEnabled(false);
            }
        }
    }
    
    /**
     * Acts only when the file state or the connection differs from the last applied pair, then
     * caches both. Example: while connected, checking the first file moves hasFile from false to
     * true, so the active icon is set and enabled follows the connection. Checking a second file
     * repeats the same pair and is skipped.
     */
    public void setDownloadBtnEnable(boolean hasFile) {
        if (preHasFile != hasFile || preConnected != global.isConnected()) {
            if (hasFile) {
                downloadBtn.setImageResource(R.drawable.bottom_download_btn_bg);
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
     * A count above 1 uses the plural string and exactly 1 uses the singular. Zero or less shows
     * the no-selection text, and the download button is updated to match either way.
     */
    public void setCheckedNumText(int count) {
		if (remoteFileNumTxv != null) {
            if (count > 0) {
                if (count > 1) {
                    remoteFileNumTxv.setText(Html
                            .fromHtml(getString(R.string.local_file_checked_nums, count)));
                } else {
                    remoteFileNumTxv.setText(Html
                            .fromHtml(getString(R.string.local_file_checked_num, count)));
                }
                setDownloadBtnEnable(true);
            } else {
                remoteFileNumTxv.setText(getString(R.string.unchoose_file_text));
                setDownloadBtnEnable(false);
            }
		}
	}

	/**
	 * isShown guards keep the in or out animation from replaying when the bar is already in the
	 * requested state. When hiding, the animation is attached before the view is set to GONE.
	 */
	public void showMenu(boolean isShow) {
		if (isShow) {
			if (!bottomLayout.isShown()) {
				bottomLayout.setVisibility(View.VISIBLE);
				// 切换到编辑模式动画
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.menu_anim_in);
				bottomLayout.setAnimation(animation);
			}
		} else {
			if (bottomLayout.isShown()) {
				// 切换到浏览模式动画
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.menu_anim_out);
				bottomLayout.setAnimation(animation);
				bottomLayout.setVisibility(View.GONE);
			}
		}
	}
    
    /**
	 * 切换编辑模式是否显示复选框
	 * @param isEditMode 是否编辑模式
	 */
	private void setEditModel(boolean isEditMode) {
		// Repeating the current mode does nothing. Leaving edit mode clears every check; entering
		// it resets the counter text and download button to the zero state.
		if (isEditMode != this.isEditMode) {
			if (!isEditMode) {
				//如果是浏览模式取消全选
				setCheckAll(false);
			} else {
				//编辑模式，默认未选中
				setCheckedNumText(0);
			}
			showMenu(isEditMode);
			this.isEditMode = isEditMode;
		}
	}
	
	/**
	 * A null cursor counts as root.
	 */
	public boolean isRoot() {
		return curRemoteFile == null ? true : DIRECTORY_ROOT.equals(curRemoteFile.getAbsolutePath());
	}
	
	/**
     * 
     * @description
     * @param isCheckAll true是全选
     */
	private void setCheckAll(boolean isCheckAll) {
		// The checkbox, the adapter's checks and isCheckAll are kept in step; the select-all
		// toggle in onClick reads the field, not the checkbox.
		allChooseCBox.setChecked(isCheckAll);
		if (isCheckAll) {
			remoteCustomAdapter.checkAll();
		} else {
			remoteCustomAdapter.resetCheck();
		}
		this.isCheckAll = isCheckAll;
	}
	
	public boolean isEditMode() {
		return isEditMode;
	}
	
	
	@Override
    public void onClick(View v) {
        // The title calls the base onBackPressed directly and skips the folder navigation in this
        // class's override, so it leaves the activity from any depth. backRootTxv goes through the
        // override and moves up only one level.
        switch (v.getId()) {
        case R.id.topTitleTxv: {
            super.onBackPressed();
        }
            break;
        case R.id.allChooseCBLayout: {
            //全选
            setCheckAll(!isCheckAll);
        }
            break;
        case R.id.backRootTxv: {
            onBackPressed();
        }
            break;
        case R.id.refreshBtn: {
            // The rotation is loaded once and reused; onRefreshRemoteFiles cancels and resets it
            // when loading ends.
            if (refreshDataAnim == null) {
				// 刷新旋转动画
				refreshDataAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.public_rotate_anim);
			}
            onRefreshRemoteFiles();
        }
            break;
        case R.id.editModelBtn: {
            // Leaving edit mode restores the top bar through refreshTopBarBtn. Entering it hides
            // topRightBtn, which refreshTopBarBtn also keeps hidden while isEditMode is set.
            if (isEditMode) {
                //响应浏览模式的点击事件
                editModelBtn.setImageResource(R.drawable.top_bar_edit_btn_bg);
                setEditModel(false);
                refreshTopBarBtn(isRoot());
            } else {
                //响应编辑模式的点击事件
                topRightBtn.setVisibility(View.GONE);
                editModelBtn.setImageResource(R.drawable.top_bar_browse_btn_bg);
                setEditModel(true);
            }
        }
            break;
        case R.id.downloadBtn: { //下载
            if (ConnectionUtil.checkStatus(this, true)) {
                final List<RemoteFile> checkedFileList = remoteCustomAdapter
                        .getCheckedFileList();
                // No selection shows a tip and queues nothing.
                if (checkedFileList.isEmpty()) {
                    XToast.showToast(R.string.please_choose_file_tip,
                            Toast.LENGTH_SHORT);
                    return;
                }
                new Thread() {
                    @Override
                    public void run() {
                        // Checked directories are skipped, so a selection of only folders passes
                        // an empty list to the queue.
                        List<DownloadFile> downloadFileList = new ArrayList<DownloadFile>();

                        for (RemoteFile remoteFile : checkedFileList) {
                            if (!remoteFile.isDirectory()) {
                                DownloadFile downloadFile = new DownloadFile();
                                downloadFile
                                        .setDownloadFileRemotePath(remoteFile
                                                .getAbsolutePath());
                                downloadFile.setFileName(remoteFile.getName());
                                downloadFile.setFileSize(remoteFile.getSize());
                                downloadFileList.add(downloadFile);
                            }
                        }

                        // Over an internet connection the files are queued only if checkPayStatus
                        // passes. Any other connected type, or no connection at this point, queues
                        // them directly.
                        if (Global.getInstance().isConnected()
                                && global.getCurConnectedDevice()
                                        .getConnectedNetType() == Device.ConnectedNetType.INTERNET) {
                            if (ConnectionUtil.checkPayStatus(Global.getInstance()
                                    .getCurActivity(), true, null)) {
                                DownloadQueueManager
                                        .addToDownloadQueue(downloadFileList,
                                                RemoteCustomActivity.this, true);
                            }
                        } else {
                            DownloadQueueManager.addToDownloadQueue(
                                    downloadFileList,
                                    RemoteCustomActivity.this, true);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The selection is cleared on the UI thread after queuing,
                                // including when the pay check declined to queue anything.
                                setCheckAll(false);
                            }
                        });
                    }
                }.start();
            }
        }
            break;
        default: {
            break;
        }
        }
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is read before the connection check; a failed check or a null item ends the tap
		// without any change.
		final RemoteFile remoteFile = (RemoteFile) remoteCustomAdapter.getItem(position);
		if (!ConnectionUtil.checkStatus(this, true)) {
			return;
		}
		if (remoteFile == null) {
			return;
		}
		
		//如果是目录
		if (remoteFile.isDirectory()) {
			//取消全选状态
			setCheckAll(false);
			// Disabling the previous loader means its result is dropped if it arrives later, so
			// only the newest folder tap is applied.
			if (getRemoteFileListThread != null) {
				getRemoteFileListThread.disable();
			}
			progressDialog = XProgressDialog.show(this, resources.getString(R.string.xcloud_loding_data));
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			// Cancelling the dialog disables the loader. Its network call still finishes, but it
			// then leaves curRemoteFile and the list untouched.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					getRemoteFileListThread.disable();
				}
			});
			// curRemoteFile moves to the tapped folder only after this thread's listing succeeds
			// and has not been disabled.
			getRemoteFileListThread = new GetRemoteFileListThread(remoteFile);
			getRemoteFileListThread.start();
		} else {
			// In edit mode a tap on a file toggles its check; folders are still opened in edit
			// mode by the branch above.
			if (isEditMode) {
				remoteCustomAdapter.changeCheckBox(position);
			} else {
				FileType fileType = FileType.getFileType(remoteFile.getName());
				switch (fileType) {
	            case IMAGE:
	                List<ImageFile> fileList = new ArrayList<>();
	                // The list position is converted to an index among the adapter's image files.
	                // calcBestPosition picks a start-to-end window in that list, and only that
	                // slice plus the window bounds and current position reach the gallery. A null
	                // result opens nothing.
	                int realPosition = remoteCustomAdapter.getImageIndex(position);
	                ImageUtil.ImageGalleryPositionResult result = ImageUtil.calcBestPosition(remoteCustomAdapter.getImageFiles().size(), realPosition);
	                Intent imgGalleryIntent = new Intent(this, ImageGalleryActivity.class);
	                if (result != null) {
	                    for (int i = result.getResultStartPosition(); i <= result.getResultEndPosition(); i++) {
	                        ImageFile imageFile = (ImageFile) remoteCustomAdapter.getImageFiles().get(i);
	                        fileList.add(imageFile);
	                    }
	                    imgGalleryIntent.putExtra(ImageGalleryActivity.FILE_LIST_PARAM, (Serializable) fileList);
	                    imgGalleryIntent.putExtra(ImageGalleryActivity.CUR_PAGE_PARAM, ImageGalleryActivity.REMOTE_FILE_PAGE);
	                    imgGalleryIntent.putExtra(ImageGalleryActivity.FILE_POSITION_PARAM, result.getResultCurPostion());
	                    imgGalleryIntent.putExtra(ImageGalleryActivity.FILE_TOTAL_START_POSITION_PARAM, result.getResultStartPosition());
	                    imgGalleryIntent.putExtra(ImageGalleryActivity.FILE_TOTAL_END_POSITION_PARAM, result.getResultEndPosition());
	                    startActivityForResult(imgGalleryIntent, REQUEST_CODE_LOOK_BIG_IMAGE);
	                }
	                break;
	            case AUDIO:
	                // Starts NetTransmissionService with this action before building the play
	                // path, then sends the stop broadcast and opens an external viewer for audio.
	                // A failure to start the viewer is only printed.
	                Intent intentHttp = new Intent(this, NetTransmissionService.class);
	                intentHttp.setAction("10");
	                this.startService(intentHttp);
	                MediaFile mediaFile = new MediaFile(remoteFile);
	                Uri uri = Uri.parse(mediaFile.getPlayPath());
	                Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
	                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                intent2.setDataAndType(uri, "audio/*");
	                try {
	                    sendBroadcast(new Intent("com.priviren.music.stop"));
	                    startActivity(intent2);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	                break;
	            // Same sequence as audio, but the viewer intent is typed as video.
	            case VIDEO:
	                Intent intentHttp1 = new Intent(this, NetTransmissionService.class);
	                intentHttp1.setAction("10");
	                this.startService(intentHttp1);
	                MediaFile mediaFile1 = new MediaFile(remoteFile);
	                Uri uri1 = Uri.parse(mediaFile1.getPlayPath());
	                Intent intent3 = new Intent(Intent.ACTION_VIEW, uri1);
	                intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                intent3.setDataAndType(uri1, "video/*");
	                try {
	                    sendBroadcast(new Intent("com.priviren.music.stop"));
	                    startActivity(intent3);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	                break;
	            default:
	            	// Every type other than image, audio and video opens the preview activity with
	            	// the RemoteFile passed as an extra.
	            	Intent intent = new Intent(this, RemoteFilePreviewActivity.class);
	            	intent.putExtra(RemoteFilePreviewActivity.REMOTE_FILE_PARAM, remoteFile);
	            	startActivity(intent);
	                break;
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // Only OK results are handled. The gallery's image index is mapped back to a list
	    // position, and thumbnails are reloaded for a window the size of the last visible range.
	    // Example: start 3 and end 10 give 7 rows; if the image maps to position 20 of 25 items,
	    // 27 is clamped and rows 20 to 24 load.
	    if (resultCode == RESULT_OK) {
	        switch (requestCode) {
            case REQUEST_CODE_LOOK_BIG_IMAGE: {
                int index = intent.getIntExtra("resultImageIndex", -1);
                if (index != -1) {
                    int tempPosition = remoteCustomAdapter.getRemoteIndex(index);
                    remoteFileListView.setSelection(tempPosition);
                    int visibleItemCount = endPosition - startPosition;
                    int tempEndPosition = tempPosition  + visibleItemCount;
                    if (tempEndPosition >= remoteCustomAdapter.getCount()) {
                        tempEndPosition = remoteCustomAdapter.getCount();
                    }
                    loadImage(tempPosition, tempEndPosition);
                }
                break;
            }
            default:
                break;
            }
	    }
	}
	
	/**
	 * 
	 * @Description: 刷新远程文件
	 */
	private void onRefreshRemoteFiles() {
		// Reloads the current folder. At the root it refetches with getCustomDirectory, and an
		// empty result clears the adapter with a new empty list. In a subfolder it refetches with
		// getDirectory and replaces the cached child list. Only the subfolder path with a
		// non-empty result starts the initial thumbnail load.
		refreshBtn.startAnimation(refreshDataAnim);
		//取消全选
		setCheckAll(false);
		progressDialog = XProgressDialog.show(this, resources.getString(R.string.xcloud_refresh_data));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		new Thread(){
			@Override
			public void run() {
				try {
				    if (isRoot()) {
				        final List<RemoteFile> rootDirectory = ConnectionUtil.getCustomDirectory();
				        if (rootDirectory == null || rootDirectory.isEmpty()) {
				            runOnUiThread(new Runnable() {
				                @Override
				                public void run() {
				                    noDataTipLayout.setVisibility(View.VISIBLE);
				                    remoteCustomAdapter.setDataAndUpdateUI(new ArrayList<RemoteFile>());
				                    refreshTopBarBtn(true);
				                    backRootTxv.setVisibility(View.INVISIBLE);
				                }
				            });
				            return;
				        }
                        curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
                        curRemoteFile.setDirectory(true);
                        curRemoteFile.setChildList(rootDirectory);
                        
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                sortFiles(rootDirectory);
                                noDataTipLayout.setVisibility(View.GONE);
                                remoteStorageNotMountLayout.setVisibility(View.GONE);
                                refreshTopBarBtn(true);
                                backRootTxv.setVisibility(View.INVISIBLE);
                                remoteCustomAdapter.setDataAndUpdateUI(rootDirectory);
                            }
                        });
				    } else {
				        final List<RemoteFile> curFolderList = ConnectionUtil.getDirectory(curRemoteFile);
				        curRemoteFile.setChildList(curFolderList);
				        runOnUiThread(new Runnable() {
				            
				            @Override
				            public void run() {
				                sortFiles(curFolderList);
				                remoteCustomAdapter.setDataAndUpdateUI(curFolderList);
				                if (curFolderList.isEmpty()) {
				                    noDataTipLayout.setVisibility(View.VISIBLE);
				                } else {
				                    noDataTipLayout.setVisibility(View.GONE);
				                    remoteStorageNotMountLayout.setVisibility(View.GONE);
				                    refreshTopBarBtn(false);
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
				    		// The root has no folder name, so the message is formatted with an
				    		// empty string there and with the current folder's name elsewhere.
				    		if (isRoot()) {
				    			tip = String.format(tip, "");
				    		} else {
				    			tip = String.format(tip, curRemoteFile.getName());
				    		}
				    		XToast.showToast(tip, Toast.LENGTH_SHORT);
						}
					});
				} finally {
		    		if (progressDialog != null && progressDialog.isShowing()) {
		    			progressDialog.dismiss();
		    		}
		    		// The finally block also runs after the early return for an empty root, so the
		    		// rotation stops on every outcome.
		    		runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//停止刷新按钮的旋转动画
				    		refreshDataAnim.cancel();
				    		refreshDataAnim.reset();
				    		refreshBtn.clearAnimation();
						}
					});
				}
			}
		}.start();
	}
	
	//滚动加载
	/**
	 * 当AbsListView的滚动状态(scrollState)发生变化时,被回调
	 *
	 * 参数scrollState : 变化之后的状态(SCROLL_STATE_TOUCH_SCROLL
	 *                                 SCROLL_STATE_FLING
	 *                                 SCROLL_STATE_IDLE)
	 *
	 *
	 * 本方法中加入加载显示的缩略图的功能
	 *
	 */		
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Thumbnails load only when the list settles, using the range onScroll last recorded. The
		// first visible row is saved on the current folder so onBackPressed can restore it on
		// return.
		if(SCROLL_STATE_IDLE == scrollState) {
			loadImage(startPosition, endPosition);
			if (curRemoteFile != null) {
				curRemoteFile.listviewFirstPosition = remoteFileListView.getFirstVisiblePosition();
			}
		}
	}

	/**
	 * 当AbsListView的设置滚动之后 ,被回调。
	 *
	 * 参数 firstVisibleItem:第一个可见item的位置
	 *       visibleItemCount :可见item的个数
	 *       totalItemCount: item的总数
	 *
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						 int totalItemCount) {
		
		// Records a half-open visible range clamped to the adapter size. Example: first 5, 8
		// visible and 10 items give 13, which is clamped to an end of 10.
		startPosition = firstVisibleItem;
		if(startPosition <= 0) {
			startPosition = 0;
		}
		endPosition = startPosition + visibleItemCount ;
		if(endPosition >= remoteCustomAdapter.getCount()) {
			endPosition = remoteCustomAdapter.getCount();
		}
	}

	@Override
	void shareRemoteFile() {
		// Creates a public share for the current folder's path. Only a successful response with a
		// non-empty share key opens the result page with the key and folder name; anything else
		// shows a failure toast.
		progressDialog = XProgressDialog.show(this, getString(R.string.xcloud_share_file_dialog_msg));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final XCloudShareAppendDirResponse xCloudShareAppendDirResponse = ConnectionUtil.
						shareAppendShareDir(XCloudShareType.SHARE_TYPE_PUBLIC, 0, curRemoteFile.getAbsolutePath(), null, null);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						String shareCode = xCloudShareAppendDirResponse.getShareKey();
						if (xCloudShareAppendDirResponse.isSuccess() && !TextUtils.isEmpty(shareCode)) {
							//验证通过跳转到分享结果页。
							Intent intent = new Intent();
							intent.setClass(RemoteCustomActivity.this, XCloudShareResultActivity.class);
							intent.putExtra("shareCode", shareCode);
							intent.putExtra("shareName", curRemoteFile.getName());
							startActivity(intent);
						} else {
							XToast.showToast(R.string.share_file_fail_tip, Toast.LENGTH_SHORT);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * @Description: 初始化开始加载缩略图
	 */
	private void initStartImages() {
		// Runs on a low-priority thread and waits 100 ms, then loads the first INIT_END_INDEX rows
		// or all rows if fewer. Example: 4 items loads indexes 0 to 3. An interrupt only prints
		// its trace, and loading still proceeds.
		Thread initImgThread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (remoteCustomAdapter.getCount() >= INIT_END_INDEX) {
					loadImage(0, INIT_END_INDEX);
				} else {
					loadImage(0, remoteCustomAdapter.getCount());
				}
			}
		};
		initImgThread.setPriority(Thread.MIN_PRIORITY);
		initImgThread.start();
	}
	
	/**
	 * 
	 * @description 加载 startIndex-endIndex 之间的缩略图
	 * @param startIndex 开始加载的缩略图在适配器的位置
	 * @param endIndex 结束加载的缩略图在适配器的位置
	 */
	protected void loadImage(int startIndex, int endIndex) {
		// Covers indexes from startIndex up to but not including endIndex; an empty or inverted
		// range does nothing. Rows are found by findViewWithTag with the file's absolute path, so
		// rows not currently in the list get no update. Any exception skips that index only.
		if (startIndex < endIndex) {
			for (int i = startIndex; i < endIndex; i++) {
				try {
					final RemoteFile remoteFile = (RemoteFile) remoteCustomAdapter
							.getItem(i);
					// Folder rows just get the folder icon; no loader call is made for them.
					if (remoteFile.isDirectory()) {
						ImageView imageView = (ImageView) remoteFileListView
								.findViewWithTag(remoteFile.getAbsolutePath());
						if (imageView != null) {
							imageView
									.setImageResource(R.drawable.public_file_type_icon_folder);
						}
					}
					if (remoteFile != null) {
						if (!remoteFile.isDirectory()) {
							if (FileType.getFileType(remoteFile.getName()) == FileType.IMAGE) {
								final String url = remoteFile.getAbsolutePath();
								// The loader may return a cached drawable at once, which is
								// applied here on the UI thread; otherwise the callback later sets
								// the image on whichever row still carries this path as its tag.
								final Drawable drawable = AsyncThumbnailLoader
										.getInstance(getApplicationContext()).loadDrawable(url,
												new ImageCallback() {
													@Override
													public void imageLoaded(
															Drawable imageDrawable) {
														if (imageDrawable != null) {
															ImageView imageView = (ImageView) remoteFileListView
																	.findViewWithTag(url);
															if (imageView != null) {
																imageView.setImageDrawable(imageDrawable);
															}
														}
													}
												});
								if (drawable != null) {
									final ImageView imageView = (ImageView) remoteFileListView
											.findViewWithTag(url);
									if (imageView != null) {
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
					}
				} catch (Exception e) {
					continue;
				}
			}
	    }
	}
	
	@Override
    public void onBackPressed() {
	    // At the root, with no parent, or with no cursor yet, any pending loader is disabled and
	    // the activity closes. Otherwise it moves up one level using only the cached data.
	    if (curRemoteFile != null) {
	        if (isRoot()) {
                //停止正在获取远程文件线程
                if (getRemoteFileListThread != null
                        && getRemoteFileListThread.isAlive()) {
                    getRemoteFileListThread.disable();
                }
                super.onBackPressed();
	        } else {
	            RemoteFile parentRemoteFile = curRemoteFile.getParent();
	            if (parentRemoteFile != null) {
	                //取消全选状态
	                setCheckAll(false);
	                // The parent's child list was stored when that folder was loaded, so going
	                // back needs no network call; it is sorted again before display.
	                List<RemoteFile> preLevelFolderList = curRemoteFile.getParent().getChildList();
	                sortFiles(preLevelFolderList);
	                curRemoteFile = parentRemoteFile;
	                if (isRoot()) {
	                    refreshTopBarBtn(true);
	                    backRootTxv.setVisibility(View.INVISIBLE);
	                    showMenu(false);
	                } else {
	                    refreshTopBarBtn(false);
	                    backRootTxv.setVisibility(View.VISIBLE);
	                }

	                remoteCustomAdapter.setDataAndUpdateUI(preLevelFolderList, new CallBack() {

	                    @Override
	                    public void call() {
	                        // Runs after the adapter update and restores the first visible row
	                        // saved for the parent in onScrollStateChanged.
	                        remoteFileListView.setSelection(curRemoteFile.listviewFirstPosition);
	                        if (!isRoot()) {
	                            showMenu(isEditMode);
	                        }
	                    }
	                });

	                noDataTipLayout.setVisibility(View.GONE);
	                remoteStorageNotMountLayout.setVisibility(View.GONE);
	            } else {
	                //停止正在获取远程文件线程
                    if (getRemoteFileListThread != null
                            && getRemoteFileListThread.isAlive()) {
                        getRemoteFileListThread.disable();
                    }
                    super.onBackPressed();
	            }
	        }
	    } else {
	        //停止正在获取远程文件线程
            if (getRemoteFileListThread != null
                    && getRemoteFileListThread.isAlive()) {
                getRemoteFileListThread.disable();
            }
            super.onBackPressed();
	    }
    }
	
	@Override
	protected void onDestroy() {
		// Stops the shared thumbnail loader's pending tasks before the activity is torn down.
		AsyncThumbnailLoader.getInstance(getApplicationContext()).stopLoadingTask();
		super.onDestroy();
	}
	
	@Override
	public void onDeviceConnected(final Device curConnectedDevice, boolean isReconnect) {
		super.onDeviceConnected(curConnectedDevice, isReconnect);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				int count = remoteCustomAdapter.getCheckedCount();
                if (count > 0) {
                    setDownloadBtnEnable(true);
                } else {
                    setDownloadBtnEnable(false);
                }
				refreshTopBarBtn(isRoot());
			}
		});
	}
	
	@Override
	public void onDeviceDisconnect() {
		super.onDeviceDisconnect();
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				//如果连接状态不存在，设置下载按钮背景为禁用状态
				int count = remoteCustomAdapter.getCheckedCount();
                if (count > 0) {
                    setDownloadBtnEnable(true);
                } else {
                    setDownloadBtnEnable(false);
                }
                refreshTopBarBtn(isRoot());
			}
		});
	}
	
	/**
	 * @Description: 刷新顶部条按钮的显示与隐藏
	 * @param isRoot 是否在根目录 true是根目录 false不是根目录
	 */
	private void refreshTopBarBtn(boolean isRoot) {
		// At the root both top buttons are hidden. Elsewhere the edit button shows, and
		// topRightBtn shows only when logged in, connected, authenticated and not editing.
		if (isRoot) {
			//隐藏编辑按钮
			topRightBtn.setVisibility(View.GONE);
			editModelBtn.setVisibility(View.GONE);
		} else {
			editModelBtn.setVisibility(View.VISIBLE);
			if (global.isLogin() && global.isConnected()
					&& global.getCurDeviceConnectedPermissionType() == Device.DeviceConnectedPermissionType.TYPE_AUTHENTICATION
					&& !isEditMode) {
				topRightBtn.setVisibility(View.VISIBLE);
			} else {
				topRightBtn.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (isEditMode) {
			return false;
		} else {
			//响应编辑模式的点击事件
            editModelBtn.setImageResource(R.drawable.top_bar_browse_btn_bg);
            topRightBtn.setVisibility(View.GONE);
            setEditModel(true);
            return true;
		}
	}
	
	@Override
	public void onRemoteStorageMountStatusChanged(
			RemoteStorageMountStatus preStatus,
			RemoteStorageMountStatus curStatus) {
		// The base class handles the change first; then this screen's overlay and buttons are
		// updated.
		super.onRemoteStorageMountStatusChanged(preStatus, curStatus);
		refreshRemoteStorageUI();
	}
	
	/**
	 * @Description: 刷新远程存储UI
	 */
	private void refreshRemoteStorageUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (global.getCurConnectedDevice() != null) {
					RemoteStorageMountStatus remoteStorageMountStatus = global.getCurConnectedDevice()
							.getRemoteStorageMountStatus();
					switch (remoteStorageMountStatus) {
		            case STATUS_MOUNTED: {
		            	initData();
		            	editModelBtn.setVisibility(View.VISIBLE);
			    		break;
		            }
		            case STATUS_NOT_MOUNT : {
		            	remoteStorageNotMountLayout.setVisibility(View.VISIBLE);
		            	editModelBtn.setVisibility(View.INVISIBLE);
		            	topRightBtn.setVisibility(View.INVISIBLE);
			    		break;
		            }
		            default: {
			    		break;
		            }
		            }
				}
			}
		});
	}
	
	/**
	 * @ClassName: GetRemoteFileListThread
	 * @Description: 获取远程文件列表线程
	 */
	private class GetRemoteFileListThread extends Thread {

		/**
		 * 正在获取远程文件的目录
		 */
		private RemoteFile remoteFile;

		/**
		 * 是否有效
		 */
		private boolean isValidate = true;

		/**
		 * 构造方法
		 * @param remoteFile 选择需要获取下面文件列表的远程文件
		 */
		public GetRemoteFileListThread(RemoteFile remoteFile) {
			this.remoteFile = remoteFile;
		}
		
		/**
		 * Fetches one folder's listing and applies it only if disable has not been called; only
		 * one loader is kept current by onItemClick.
		 */
		@Override
		public void run() {
			try {
				final List<RemoteFile> nextLevelFolderList = ConnectionUtil.getDirectory(remoteFile);
				// The flag is read once, after getDirectory returns, so disabling stops the result
				// from being applied but does not stop the request.
				if (isValidate) {
					// The parent link is set before the cursor moves, which builds the chain that
					// onBackPressed walks back up.
					remoteFile.setParent(curRemoteFile);
					// 赋值
					curRemoteFile = remoteFile;
					curRemoteFile.setChildList(nextLevelFolderList);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							sortFiles(nextLevelFolderList);
							if (!isRoot()) {
								backRootTxv.setVisibility(View.VISIBLE);
								refreshTopBarBtn(false);
							} else {
								refreshTopBarBtn(true);
								backRootTxv.setVisibility(View.INVISIBLE);
							}
							// A newly opened folder always starts scrolled to the top.
							remoteCustomAdapter.setDataAndUpdateUI(nextLevelFolderList, new CallBack() {
								
								@Override
								public void call() {
									remoteFileListView.setSelection(0);
								}
							});
							// An empty folder hides the bottom bar and shows the tip. A non-empty
							// one animates the rows in, keeps the bar only when editing below the
							// root, and starts the first thumbnail load.
							if (nextLevelFolderList.isEmpty()) {
								showMenu(false);
								noDataTipLayout.setVisibility(View.VISIBLE);
							} else {
								remoteFileListView.startLayoutAnimation();
								noDataTipLayout.setVisibility(View.GONE);
								remoteStorageNotMountLayout.setVisibility(View.GONE);
								if (!isRoot()) {
									showMenu(isEditMode);
								} else {
									showMenu(false);
								}
								initStartImages();
							}
						}
					});
				}
			} catch (ConnectException e) {
				e.printStackTrace();
				// A disabled loader fails silently; only the current one shows the error toast
				// with the folder's name.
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
				// The shared dialog is dismissed whether the load succeeded, failed or was
				// disabled.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
		
		/**
		 * @Description: 停止获取远程文件的线程
		 */
		public void disable() {
			// Only sets the flag; the thread keeps running until its network call returns.
			isValidate = false;
		}
	}
	
	/**
	 * Sorts in place: directories first, then names in case-insensitive order. Example: a folder
	 * compared with a file gives 0 - 1 = -1, so the folder comes first; two files compare by name.
	 */
	private void sortFiles(List<RemoteFile> remoteFileList) {
		Collections.sort(remoteFileList, new Comparator<RemoteFile>() {
			@Override
			public int compare(RemoteFile object1, RemoteFile object2) {
				int value = (object2.isDirectory() ? 1 : 0) - (object1.isDirectory() ? 1 : 0);
				if (value == 0) {
					value = object1.getName().compareToIgnoreCase(object2.getName());
				}
				return value;
			}
		});
	}
	
}
