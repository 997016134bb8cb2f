/*
 * Shows a remote device's custom directory tree in a list, lets the user check files to add to the
 * download queue, and sends image, audio and video files to the DLNA control screen. Folder
 * listings are fetched on background threads through ConnectionUtil, then sorted and passed to the
 * adapter on the UI thread. curRemoteFile holds the folder on screen. Each opened folder is linked
 * to its parent, so back navigation can climb the chain using child lists already stored, without
 * a new fetch. Scroll callbacks record the visible row range, and thumbnail loading uses that
 * range when the list comes to rest.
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
import com.priviren.xcloud.correspondence.XCloudHttpServer;
import com.priviren.xcloud.domain.DLNAPlay;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.domain.dtconnection.XCloudShareAppendDirResponse;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.interfaces.ImageCallback;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.type.RemoteFileType;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.type.XCloudShareType;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ImageUtil;
import com.priviren.xcloud.widget.adapter.DlnaRemoteCustomAdapter;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.Serializable;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The activity is its own listener for clicks, list item clicks, long clicks and scrolling.
 * topTitleTxv, topRightBtn, resources and global are not declared here, so they come from
 * RemoteBaseActivity.
 */
public class DlnaRemoteCustomActivity extends RemoteBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {
	
	/**
	 * Number of rows whose icons initStartImages loads after a listing. With 25 rows it loads rows
	 * 0 to 9; with 4 rows it loads all 4.
	 */
	private int INIT_END_INDEX = 10;

	/**
	 * onActivityResult only acts on results that carry this request code.
	 */
	private static final int REQUEST_CODE_LOOK_BIG_IMAGE = 1;

	/**
	 * 根目录
	 */
	public static final String DIRECTORY_ROOT = "ROOT";

	/**
	 * controls
	 */
	private RelativeLayout noDataTipLayout;
	/**
	 * Made visible by refreshRemoteStorageUI when storage is not mounted, and hidden again
	 * whenever a non-empty listing arrives.
	 */
	private RelativeLayout remoteStorageNotMountLayout;
	private ListView remoteFileListView;
	private View bottomLayout;
	private ImageButton downloadBtn;

	/**
	 * 右上角刷新按钮
	 */
	private ImageButton refreshBtn;

	/**
	 * 编辑模式按钮
	 */
	private ImageButton editModelBtn;

	/**
	 * listView的Adapter
	 */
	private DlnaRemoteCustomAdapter remoteCustomAdapter;

	private XProgressDialog progressDialog;

	/**
	 * 刷新动画
	 */
	private Animation refreshDataAnim;

	/**
	 * Changed only through setEditModel, which also resets the selection state; in subfolders the
	 * bottom menu follows this flag.
	 */
	private boolean isEditMode = false;

	private TextView remoteFileNumTxv;

	private TextView backRootTxv;

	private LinearLayout allChooseCBLayout;

	private CheckBox allChooseCBox;

	/**
	 * Current folder. The root is a synthetic RemoteFile whose absolute path is DIRECTORY_ROOT;
	 * each opened folder gets this as its parent. It is written from worker threads and read on
	 * the UI thread.
	 */
	private RemoteFile curRemoteFile;

	/**
	 * Mirrors allChooseCBox so the select-all row can toggle it.
	 */
	private boolean isCheckAll;

	/**
	 * Latest folder fetch. Before a new fetch starts, or when leaving the screen, the old one is
	 * disabled so a late result cannot replace the folder the user now sees.
	 */
	private GetRemoteFileListThread getRemoteFileListThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so view lookups made while the base class
		// initialises find this screen's views.
		setContentView(R.layout.remote_custom_activity);
		super.onCreate(savedInstanceState);

		// initViews must run first, because the loader started by initData posts UI work that uses
		// the adapter and the layouts.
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
		// The back-to-root text becomes visible only once a subfolder is open.
		editModelBtn.setVisibility(View.INVISIBLE);
		backRootTxv.setVisibility(View.INVISIBLE);
		topRightBtn.setVisibility(View.GONE);

		topTitleTxv.setOnClickListener(this);
		backRootTxv.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);
		editModelBtn.setOnClickListener(this);
		allChooseCBLayout.setOnClickListener(this);
		allChooseCBox.setChecked(false);
		downloadBtn.setOnClickListener(this);
		// preHasFile starts as true, so this false call counts as a change and always applies the
		// disabled image on first setup.
		setDownloadBtnEnable(false);

		remoteCustomAdapter = new DlnaRemoteCustomAdapter(this, remoteFileListView);
		remoteFileListView.setAdapter(remoteCustomAdapter);
		remoteFileListView.setOnItemClickListener(this);
		remoteFileListView.setOnItemLongClickListener(this);
		remoteFileListView.setOnScrollListener(this);

		// isEditMode is already false, and setEditModel only acts on a change, so this call does
		// nothing.
		setEditModel(false);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// initData can run again when storage becomes mounted; a dialog still showing is closed
		// first so two do not stack.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = XProgressDialog.show(this, getString(R.string.xcloud_loding_remote_custom_data));
		// The back key can close the dialog but a touch outside cannot; closing it does not stop
		// this loader thread.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);

		new Thread() {
			@Override
			public void run() {
				// A new root object replaces curRemoteFile on every run, dropping any subfolder
				// chain, so browsing restarts at the root.
				curRemoteFile = new RemoteFile();
				try {
					// A ConnectException ends in a toast; a null or empty list shows the no-data
					// tip instead.
					final List<RemoteFile> rootDirectory = ConnectionUtil.getCustomDirectory();
					if (rootDirectory != null && !rootDirectory.isEmpty()) {
						curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
						curRemoteFile.setDirectory(true);
						curRemoteFile.setChildList(rootDirectory);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								noDataTipLayout.setVisibility(View.GONE);
								remoteStorageNotMountLayout.setVisibility(View.GONE);
								// sortFiles sorts the list in place, so the same list stored as
								// the root's child list is sorted as well.
								sortFiles(rootDirectory);
								remoteCustomAdapter.setDataAndUpdateUI(rootDirectory);

								refreshTopBarBtn(true);
								backRootTxv.setVisibility(View.INVISIBLE);
								showMenu(isEditMode);
							}
						});
					} else {
						// Even with no data the path is set to DIRECTORY_ROOT, so isRoot() is true
						// and back leaves the activity.
						curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								noDataTipLayout.setVisibility(View.VISIBLE);
								refreshTopBarBtn(true);
							}
						});
					}
				} catch (ConnectException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String tip = resources.getString(R.string.remote_share_get_folder_failed);
							// The failure text is formatted with an empty name because the root
							// has no folder name.
							XToast.showToast(String.format(tip, ""), Toast.LENGTH_SHORT);
						}
					});
				} finally {
					// This runs on success and on any exception, so the loading dialog closes in
					// every case.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}

		}.start();
	}

	/**
	 * Enables the button exactly when isConn is true; before initViews the null check makes this a
	 * no-op.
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
	 * Last applied file and connection states. setDownloadBtnEnable compares against them and
	 * skips the update when neither changed.
	 */
	private boolean preHasFile = true;
	private boolean preConnected = false;

	/**
	 * Example: hasFile true while disconnected gives the active image with the button disabled.
	 * When the device later connects, hasFile is unchanged but preConnected differs, so
	 * refreshDownloadBtn runs again and enables it.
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
	 * A count of 1 uses the singular string, 2 or more the plural string, both rendered as HTML; 0
	 * or less shows the nothing-chosen text and the disabled download state.
	 */
	public void setCheckedNumText(int count) {
		if (remoteFileNumTxv != null) {
			if (count > 0) {
				if (count > 1) {
					remoteFileNumTxv.setText(Html.fromHtml(getString(R.string.local_file_checked_nums, count)));
				} else {
					remoteFileNumTxv.setText(Html.fromHtml(getString(R.string.local_file_checked_num, count)));
				}
				setDownloadBtnEnable(true);
			} else {
				remoteFileNumTxv.setText(getString(R.string.unchoose_file_text));
				setDownloadBtnEnable(false);
			}
		}
	}

	/**
	 * 是否显示底部菜单
	 * 
	 * @param isShow
	 */
	public void showMenu(boolean isShow) {
		// isShown() is also false when an ancestor is hidden. In that case the menu is made
		// visible and animated again.
		if (isShow) {
			if (bottomLayout.isShown() == false) {
				bottomLayout.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_anim_in);
				bottomLayout.setAnimation(animation);
			}
		} else {
			if (bottomLayout.isShown() == true) {
				// The out-animation is attached before the view becomes GONE.
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_anim_out);
				bottomLayout.setAnimation(animation);
				bottomLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 设置是否为编辑模式
	 * 
	 * @param isEditMode
	 */
	private void setEditModel(boolean isEditMode) {
		// Acts only on a real change. Leaving edit mode clears every check; entering it resets the
		// count text to zero.
		if (isEditMode != this.isEditMode) {
			if (isEditMode == false) {
				setCheckAll(false);
			} else {
				setCheckedNumText(0);
			}
			showMenu(isEditMode);
			this.isEditMode = isEditMode;
		}
	}

	/**
	 * 是否为根目录
	 * 
	 * @return
	 */
	public boolean isRoot() {
		// A null current folder counts as root, so back pressed before the first load exits the
		// screen.
		if (curRemoteFile == null) {
			return true;
		} else {
			return DIRECTORY_ROOT.equals(curRemoteFile.getAbsolutePath());
		}
	}

	/**
	 * The check box, the adapter's checks and isCheckAll are updated together so they stay in
	 * step.
	 */
	private void setCheckAll(boolean isCheckAll) {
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
		switch (v.getId()) {
		case R.id.topTitleTxv:
			// The title leaves the activity from any depth. backRootTxv goes through this class's
			// onBackPressed, which climbs one folder.
			super.onBackPressed();
			break;
		case R.id.allChooseCBLayout:
			setCheckAll(!isCheckAll);
			break;
		case R.id.backRootTxv:
			onBackPressed();
			break;
		case R.id.refreshBtn:
			// The animation is loaded once and reused; onRefreshRemoteFiles starts and cancels it,
			// so it must exist before that call.
			if (refreshDataAnim == null) {
				refreshDataAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.public_rotate_anim);
			}
			onRefreshRemoteFiles();
			break;
		case R.id.editModelBtn:
			if (isEditMode) {
				setEditModel(false);
			} else {
				setEditModel(true);
			}
			break;
		case R.id.downloadBtn:
			if (ConnectionUtil.checkStatus(this, true)) {
				// The checked list is captured on the UI thread before the worker thread reads it.
				final List<RemoteFile> checkedFileList = remoteCustomAdapter.getCheckedFileList();
				if (checkedFileList.isEmpty()) {
					XToast.showToast(R.string.please_choose_file_tip, Toast.LENGTH_SHORT);
				} else {
					new Thread() {
						public void run() {
							List<DownloadFile> downloadFileList = new ArrayList<DownloadFile>();
							for (RemoteFile remoteFile : checkedFileList) {
								// Folders are skipped, so checking only folders queues an empty
								// list.
								if (!remoteFile.isDirectory()) {
									DownloadFile downloadFile = new DownloadFile();
									// add path
									downloadFile.setDownloadFileRemotePath(remoteFile.getAbsolutePath());
									// add name
									downloadFile.setFileName(remoteFile.getName());
									// add size
									downloadFile.setFileSize(remoteFile.getSize());

									downloadFileList.add(downloadFile);
								}
							}
							// On an internet connection, files are queued only when
							// ConnectionUtil.checkPayStatus passes. On a LAN connection, or with
							// no connection, they are queued directly.
							if (Global.getInstance().isConnected() && global.getCurConnectedDevice().getConnectedNetType()==Device.ConnectedNetType.INTERNET){
								if (ConnectionUtil.checkPayStatus(Global.getInstance().getCurActivity(), true,null)){
									DownloadQueueManager.addToDownloadQueue(downloadFileList, DlnaRemoteCustomActivity.this, true);
								}
							}else{
								DownloadQueueManager.addToDownloadQueue(downloadFileList, DlnaRemoteCustomActivity.this, true);
							}
							// The selection is cleared on the UI thread after queueing, whether or
							// not the pay check passed.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setCheckAll(false);
								}
							});
						}
					}.start();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RemoteFile remoteFile = (RemoteFile) remoteCustomAdapter.getItem(position);
		
		if (ConnectionUtil.checkStatus(this, true)) {
			if (remoteFile != null) {
				if (remoteFile.isDirectory()) {
					setCheckAll(false);

					// Disables the previous fetch so its result is dropped when it arrives.
					if (getRemoteFileListThread != null) {
						getRemoteFileListThread.disable();
					}

					progressDialog = XProgressDialog.show(this, resources.getString(R.string.xcloud_loding_data));
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// The listener reads the field when the dialog is cancelled, so it
							// disables the thread assigned just below.
							getRemoteFileListThread.disable();
						}
					});

					getRemoteFileListThread = new GetRemoteFileListThread(remoteFile);
					getRemoteFileListThread.start();
				} else {//dlna 播放
					// DLNA push is offered only for LAN devices; other devices get a toast.
					if (global.getCurConnectedDevice().isLanDevice()){/*仅内网DLNA推送有效*/
						// Tapping a file that is not an image, audio or video does nothing.
						if (remoteFile.getRemoteFileType()!=RemoteFileType.TYPE_IMAGE&&remoteFile.getRemoteFileType()!=RemoteFileType.TYPE_AUDIO&&remoteFile.getRemoteFileType()!=RemoteFileType.TYPE_VIDEO){
							return;
						}
						RemoteFile parentremoteFolder=remoteFile.getParent();
						// The playlist is built from the tapped file's siblings, keeping only
						// image, audio and video entries in list order.
						List<RemoteFile> remoteFileList=parentremoteFolder.getChildList();
						List<RemoteFile> realDlnaRemoteFileList=new ArrayList<RemoteFile>();
						for(RemoteFile remote:remoteFileList){
							if (remote.getRemoteFileType()==RemoteFileType.TYPE_IMAGE||remote.getRemoteFileType()==RemoteFileType.TYPE_AUDIO||remote.getRemoteFileType()==RemoteFileType.TYPE_VIDEO){
								realDlnaRemoteFileList.add(remote);
							}
						}
						
						/*获取当前滑动到的正确position*/
						int curP=getRealPosition(remoteFile,realDlnaRemoteFileList);
						// calcBestPosition returns a start and end index within the filtered list,
						// plus the tapped file's index inside that range. Both loops below include
						// the end index.
						ImageUtil.ImageGalleryPositionResult calcResult=ImageUtil.calcBestPosition(realDlnaRemoteFileList.size(), curP);
						
			            Intent intent = new Intent(this, DLNAControlActivity.class);	
			            List<DLNAPlay> list=new ArrayList<DLNAPlay>();
			            boolean isCanUseRemote=isCanUseRemoteHttpServer();	//是否可用远程web服务进行dlna推送
			            
			            // Without the device's HTTP server, URLs come from XCloudHttpServer;
			            // otherwise they point at the connected device.
			            if (!isCanUseRemote){//以老方式推送
			            	for(int i=calcResult.getResultStartPosition();i<=calcResult.getResultEndPosition();i++){
				            	RemoteFile remoteFileTmp = realDlnaRemoteFileList.get(i);
				            	String srcAbsPath=remoteFileTmp.getAbsolutePath().toString().trim();
				            	String fileName=FileUtil.getFileName(srcAbsPath);
				            	String url=XCloudHttpServer.getLocalHttpDownloadUrlByPath(srcAbsPath,true);
				            	DLNAPlay dlnaPlay=new DLNAPlay(true,url,fileName,FileType.getFileType(fileName),srcAbsPath);
								list.add(dlnaPlay);
			            	}
			            }else{//通过远程服务推送
			            	for(int i=calcResult.getResultStartPosition();i<=calcResult.getResultEndPosition();i++){
				            	RemoteFile remoteFileTmp = realDlnaRemoteFileList.get(i);
				            	String srcAbsPath=remoteFileTmp.getAbsolutePath().toString().trim();
				            	String fileName=FileUtil.getFileName(srcAbsPath);
				            	
				            	String url=getRemoteDlnaUrlPath(srcAbsPath);
				            	DLNAPlay dlnaPlay=new DLNAPlay(true,url,fileName,FileType.getFileType(fileName),srcAbsPath);
								list.add(dlnaPlay);
			            	}
			            }
			            
			            // This index is relative to the sent range, not to the full folder.
			            intent.putExtra(DLNAControlActivity.KEY_DLNA_PLAY_CUR_INDEX,calcResult.getResultCurPostion());
			            // ArrayList is Serializable, so the list can travel as one extra.
			            intent.putExtra(DLNAControlActivity.KEY_DLNA_PLAY_LIST,(Serializable)list);
						startActivity(intent);
					}else{
						XToast.showToast(R.string.dlna_projection_not_in_lan_tip,Toast.LENGTH_LONG);
					}
				}
			}
		}
	}
	
	/**
	 * Needs a connected device whose version meets the threshold and whose device type reports
	 * isRouter().
	 */
	private boolean isCanUseRemoteHttpServer(){
		if (!global.isConnected()){
			return false;
		}else{
			return global.getCurConnectedDevice().getXcloudVerion()>=DLNA_REMOTE_HTTPSER_MIN_VERION&&global.getCurConnectedDevice().getDeviceType().isRouter();
		}
	}
	
	private static final int DLNA_REMOTE_HTTPSER_MIN_VERION=515;		//要求局域网设备版本>=515才能启用此功能
	
	private String getRemoteDlnaUrlPath(String srcAbsPath){
		String url="";
		if (!global.isConnected()){
			url= "";
		}else{
			String ip = global.getCurConnectedDevice().getIp();
			int port = 8200;
			url = "http://" + ip + ":" + port + Uri.encode(srcAbsPath, "/");
		}
		return url;
	}
	
	/**
	 * Compares trimmed absolute paths and returns the first match's index. It returns 0 when
	 * nothing matches or an argument is null. Example: a tapped file at the third position of
	 * [x.jpg, y.mp3, z.mp4] gives 2.
	 */
	private int getRealPosition(RemoteFile remoteFile,List<RemoteFile> dataListTemp){
		int tempPosition = 0;
		if (remoteFile!=null && dataListTemp!=null){
			String path=remoteFile.getAbsolutePath().toString().trim();
			for (int i=0;i<dataListTemp.size();i++){
				RemoteFile realRemoteFile=dataListTemp.get(i);
				if(path.equals(realRemoteFile.getAbsolutePath().toString().trim())){
					tempPosition = i;
					break;
				}
			}
		}
		return tempPosition;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			if (REQUEST_CODE_LOOK_BIG_IMAGE == requestCode) {
				// -1 means the extra is missing, and nothing happens. Otherwise getRemoteIndex
				// maps the index to a list position, and the list scrolls there.
				int index = intent.getIntExtra("resultImageIndex", -1);
				if (index != -1) {
					int tempPosition = remoteCustomAdapter.getRemoteIndex(index);
					remoteFileListView.setSelection(tempPosition);

					// Loads icons over a range as wide as the last visible one. Example: start 3,
					// end 11 gives 8 rows; position 40 in a 45-row list gives end 48, clamped to
					// 45.
					int visibleItemCount = endPosition - startPosition;
					int tempEndPosition = tempPosition + visibleItemCount;
					if (tempEndPosition >= remoteCustomAdapter.getCount()) {
						tempEndPosition = remoteCustomAdapter.getCount();
					}

					loadImage(tempPosition, tempEndPosition);
				}
			}
		}
	}

	/**
	 * Reloads the current level: the root through getCustomDirectory, any other folder through
	 * getDirectory(curRemoteFile).
	 */
	private void onRefreshRemoteFiles() {
		refreshBtn.startAnimation(refreshDataAnim);
		setCheckAll(false);

		progressDialog = XProgressDialog.show(this, resources.getString(R.string.xcloud_refresh_data));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);

		new Thread() {
			@Override
			public void run() {
				try {
					if (isRoot()) {
						final List<RemoteFile> rootDirectory = ConnectionUtil.getCustomDirectory();
						if (rootDirectory != null && !rootDirectory.isEmpty()) {
							// A root refresh rewrites the root object in place, keeping the same
							// curRemoteFile instance.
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
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									noDataTipLayout.setVisibility(View.VISIBLE);
									// An empty adapter list removes rows left over from before the
									// refresh.
									remoteCustomAdapter.setDataAndUpdateUI(new ArrayList<RemoteFile>());
									refreshTopBarBtn(true);
									backRootTxv.setVisibility(View.INVISIBLE);
								}
							});
						}
					} else {
						// The fresh listing replaces the folder's stored child list, which back
						// navigation later reuses.
						final List<RemoteFile> curFolderList = ConnectionUtil.getDirectory(curRemoteFile);
						// 放入当前文件夹的List
						curRemoteFile.setChildList(curFolderList);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sortFiles(curFolderList);
								remoteCustomAdapter.setDataAndUpdateUI(curFolderList);
								// Thumbnails are started only for a non-empty folder.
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
							// At the root the failure text gets an empty name; elsewhere it names
							// the current folder.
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

					// Stopping the spinner is posted to the UI thread because Android views may
					// only be changed there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshDataAnim.cancel();
							refreshDataAnim.reset();
							refreshBtn.clearAnimation();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * ListView上，第一个可见的Item索引值
	 */
	private int startPosition;
	/**
	 * ListView上,最后一个可见的Item之后的索引值
	 */
	private int endPosition;

	/**
	 * ListView滚动状态改变时调用，停止滚动时加载可见项的图片.
	 * 
	 * @param view
	 * @param scrollState
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When scrolling stops, icons load for the range recorded by onScroll. The first visible
		// row is saved on the current folder, and onBackPressed restores it on return.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

			loadImage(startPosition, endPosition);

			if (curRemoteFile != null) {
				curRemoteFile.listviewFirstPosition = remoteFileListView.getFirstVisiblePosition();
			}
		}
	}

	/**
	 * 当ListView在滚动时此方法会不停的被调用.
	 * 
	 * @param view
	 * @param firstVisibleItem
	 *            第一个可见的Item索引值
	 * @param visibleItemCount
	 *            可见的Item的总数量
	 * @param totalItemCount
	 *            列表中的Item总数
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Keeps an end index that excludes the last value, matching loadImage's loop. Example:
		// first 5, visible 8, count 10 gives end 13, clamped to 10.
		startPosition = firstVisibleItem;
		if (startPosition <= 0) {
			startPosition = 0;
		}
		endPosition = startPosition + visibleItemCount;
		if (endPosition >= remoteCustomAdapter.getCount()) {
			endPosition = remoteCustomAdapter.getCount();
		}
	}

	@Override
	void shareRemoteFile() {
		progressDialog = XProgressDialog.show(this, getString(R.string.xcloud_share_file_dialog_msg));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final XCloudShareAppendDirResponse xCloudShareAppendDirResponse = ConnectionUtil.shareAppendShareDir(XCloudShareType.SHARE_TYPE_PUBLIC, 0,
						curRemoteFile.getAbsolutePath(), null, null);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}

						String shareCode = xCloudShareAppendDirResponse.getShareKey();
						if (xCloudShareAppendDirResponse.isSuccess() && !TextUtils.isEmpty(shareCode)) {
							Intent intent = new Intent();
							intent.setClass(DlnaRemoteCustomActivity.this, XCloudShareResultActivity.class);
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
	 * 首次进入，加载图片组件
	 */
	private void initStartImages() {
		Thread initImgThread = new Thread() {
			public void run() {
				try {
					// The short pause gives the rows from setDataAndUpdateUI a chance to exist.
					// loadImage finds views by tag and skips rows that are not there yet.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Loads at most INIT_END_INDEX rows from the top, at minimum thread priority.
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
	 * Walks rows from startIndex up to endIndex, excluding the end, and does nothing when start is
	 * not less than end. Each row's ImageView is found by a tag equal to the file's absolute path;
	 * rows off screen return null and are skipped. Any exception skips only that row.
	 */
	protected void loadImage(int startIndex, int endIndex) {
		if (startIndex < endIndex) {
			for (int i = startIndex; i < endIndex; i++) {
				try {
					final RemoteFile remoteFile = (RemoteFile) remoteCustomAdapter.getItem(i);
					if (remoteFile.isDirectory()) {
						ImageView imageView = (ImageView) remoteFileListView.findViewWithTag(remoteFile.getAbsolutePath());
						if (imageView != null) {
							// Folders get the folder icon.
							imageView.setImageResource(R.drawable.public_file_type_icon_folder);
						}
					}
					if (remoteFile != null && !remoteFile.isDirectory() && FileType.getFileType(remoteFile.getName()) == FileType.IMAGE) {

						final String url = remoteFile.getAbsolutePath();
						// A cached drawable is returned at once and set through runOnUiThread.
						// Otherwise the callback sets the thumbnail later, once its view is found
						// by the same tag.
						final Drawable drawable = AsyncThumbnailLoader.getInstance(getApplicationContext()).loadDrawable(url, new ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable) {
								if (imageDrawable != null) {
									ImageView imageView = (ImageView) remoteFileListView.findViewWithTag(url);
									if (imageView != null) {
										imageView.setImageDrawable(imageDrawable);
									}
								}
							}
						});
						if (drawable != null) {
							final ImageView imageView = (ImageView) remoteFileListView.findViewWithTag(url);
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
				} catch (Exception e) {

				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// At the root, or when there is no parent, a running fetch is disabled and the activity
		// closes. Otherwise the parent's stored child list is shown again without a network call.
		if (curRemoteFile != null) {
			if (isRoot()) {
				if (getRemoteFileListThread != null && getRemoteFileListThread.isAlive()) {
					getRemoteFileListThread.disable();
				}
				super.onBackPressed();
			} else {
				RemoteFile parentRemoteFile = curRemoteFile.getParent();
				if (parentRemoteFile != null) {
					setCheckAll(false);

					final List<RemoteFile> preLevelFolderList = curRemoteFile.getParent().getChildList();
					// The parent's list is sorted again in place before it is shown.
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

					// The callback runs after the adapter update and restores the scroll position
					// saved when the parent folder was last at rest.
					remoteCustomAdapter.setDataAndUpdateUI(preLevelFolderList, new CallBack() {
						@Override
						public void call() {
							remoteFileListView.setSelection(curRemoteFile.listviewFirstPosition);
							if (!isRoot()) {
								showMenu(isEditMode);
							}
						}
					});

					noDataTipLayout.setVisibility(View.GONE);
					remoteStorageNotMountLayout.setVisibility(View.GONE);

				} else {
					if (getRemoteFileListThread != null && getRemoteFileListThread.isAlive()) {
						getRemoteFileListThread.disable();
					}
					super.onBackPressed();
				}
			}
		} else {
			if (getRemoteFileListThread != null && getRemoteFileListThread.isAlive()) {
				getRemoteFileListThread.disable();
			}
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Pending thumbnail tasks are stopped before the activity is destroyed.
		AsyncThumbnailLoader.getInstance(getApplicationContext()).stopLoadingTask();
		super.onDestroy();
	}

	@Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
		super.onDeviceConnected(curConnectedDevice,isReconnect);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reconnecting changes global.isConnected(), so setDownloadBtnEnable updates the
				// button even when the checked count is the same.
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

				// Same refresh as on connect: preConnected now differs, so the button state is
				// applied again.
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
	 * 刷新按钮的ui
	 * 
	 * @param b
	 */
	private void refreshTopBarBtn(boolean b) {
		if (!b) {
			if (global.isLogin()) {
				if (global.isConnected()) {
					if (global.getCurDeviceConnectedPermissionType() == Device.DeviceConnectedPermissionType.TYPE_AUTHENTICATION) {
					} else {
					}
				} else {
				}
			} else {
			}
		} else {
		}
	}

	/**
	 * Fetches one folder's children off the UI thread. If still valid, it links the folder to the
	 * current one as parent, makes it current and shows the listing. disable() only stops the
	 * result from being applied; the network call still runs, and the dialog is dismissed in
	 * finally.
	 */
	private class GetRemoteFileListThread extends Thread {
		private RemoteFile remoteFile;
		private boolean isValidate = true;

		public GetRemoteFileListThread(RemoteFile remoteFile) {
			this.remoteFile = remoteFile;
		}

		@Override
		public void run() {
			try {
				final List<RemoteFile> nextLevelFolderList = ConnectionUtil.getDirectory(remoteFile);

				if (isValidate) {
					// This parent link is the one onBackPressed later climbs.
					remoteFile.setParent(curRemoteFile);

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
							remoteCustomAdapter.setDataAndUpdateUI(nextLevelFolderList, new CallBack() {
								@Override
								public void call() {
									// A newly opened folder always starts scrolled to the top.
									remoteFileListView.setSelection(0);
								}
							});
							if (nextLevelFolderList.isEmpty()) {
								showMenu(false);
								noDataTipLayout.setVisibility(View.VISIBLE);
							} else {
								remoteFileListView.startLayoutAnimation();
								noDataTipLayout.setVisibility(View.GONE);
								remoteStorageNotMountLayout.setVisibility(View.GONE);
								// The bottom menu shows only in a subfolder while edit mode is on.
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
				// A failure from a disabled fetch is not reported.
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
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}

		public void disable() {
			isValidate = false;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	@Override
	public void onRemoteStorageMountStatusChanged(RemoteStorageMountStatus preStatus, RemoteStorageMountStatus curStatus) {
		super.onRemoteStorageMountStatusChanged(preStatus,curStatus);

		refreshRemoteStorageUI();
	}

	/**
	 * 根据RemoteStorage状态刷新UI
	 */
	private void refreshRemoteStorageUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With no connected device nothing changes. Mounted reloads from the root through
				// initData, not mounted shows its layout, and other statuses are ignored.
				if (global.getCurConnectedDevice() != null) {
					RemoteStorageMountStatus remoteStorageMountStatus = global.getCurConnectedDevice().getRemoteStorageMountStatus();
					switch (remoteStorageMountStatus) {
					case STATUS_MOUNTED:
						initData();
						break;
					case STATUS_NOT_MOUNT:
						remoteStorageNotMountLayout.setVisibility(View.VISIBLE);
						break;
					default:
						break;
					}
				}
			}
		});
	}

	/**
	 * Sorts in place. The difference puts folders first: a folder as object1 and a file as object2
	 * gives 0-1=-1. Entries of the same kind are ordered by name ignoring case, so "A.jpg" comes
	 * before "b.txt".
	 */
	private void sortFiles(final List<RemoteFile> remoteFileList) {
		Collections.sort(remoteFileList, new Comparator<RemoteFile>() {
			@Override
			public int compare(RemoteFile object1, RemoteFile object2) {
				// 文件夹排在前面，其余按名称排序
				int value = (object2.isDirectory() ? 1 : 0) - (object1.isDirectory() ? 1 : 0);
				if (value == 0) {
					value = object1.getName().compareToIgnoreCase(object2.getName());
				}
				return value;
			}
		});
	}

}
