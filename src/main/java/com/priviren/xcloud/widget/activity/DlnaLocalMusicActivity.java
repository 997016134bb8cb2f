/*
 * Shows the audio files of one local folder against the inherited music player's queue, and lets
 * the user pick files to upload or open them on a DLNA renderer. onInitEnd reads the folder path
 * from the intent and builds the views. initData then either reuses the player queue, when opened
 * from the notification or when this folder is already playing, or starts GetMusicThread to scan
 * the folder off the UI thread. Scan results fill curLocalFileList, which onItemClick turns into
 * the DLNA play list, and reach the adapter through runOnUiThread. The selection count and the
 * connection state together drive the upload button through changeFileNum and setUploadBtnEnable,
 * and UploadLocalFileThread does the upload.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.correspondence.XCloudHttpServer;
import com.priviren.xcloud.domain.DLNAPlay;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.MediaFile;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.widget.adapter.MusicPlayAdapter;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.MediaPlaybackService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DlnaLocalMusicActivity extends MusicPlayerActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Intent extra key for the folder to show; DlnaLocalMusicFolderActivity puts the folder's
	 * absolute path under it.
	 */
	public static String FOLDER_PATH_PARAM = "parentFilePath";
	
	private String parentFilePath = "";
	
	private CheckBox allChooseCBox;
	private LinearLayout allChooseCBLayout;
	private View bottomLayout;
	private TextView localFileNumTxv;
	private ImageButton uploadBtn;
	
	private RelativeLayout noDataTipLayout;//没有数据时度提示
	
	
	private boolean isPlayMode = false;
	private boolean isOnItemClick = false;
	
	/**
	 * Files found by GetMusicThread, appended after each scan and read by onItemClick; it stays
	 * empty when initData reuses the queue instead of scanning.
	 */
	private List<LocalFile> curLocalFileList = new ArrayList<LocalFile>();
	private UploadLocalFileThread uploadLocalFileThread;
	private GetMusicThread getMusicThread;

	
	private ArrayList<MediaFile> tempPlayList;
	
	/**
	 * Together with preConnected, the state from the last setUploadBtnEnable call; starting at
	 * true makes the first call with false do its work.
	 */
	private boolean preHasFile = true; // 是否有选择文件
	private boolean preConnected = false; // 之前是否有连接
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dlna_local_music_activity);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onInitEnd() {
		// Read before initView, because setPlayMode, called from initView, compares this path with
		// the playing path.
		parentFilePath = getIntent().getStringExtra(FOLDER_PATH_PARAM);
		// Must run before initData, which uses the musicPlayAdapter and musicListView that
		// initView creates.
		initView();
		initMusicControl();
		initData();
	}
	
	private void refreshUploadBtnUI(final boolean isConnect) {
		// Posted to the UI thread, so the connection callbacks can reach it from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(uploadBtn != null) {
					if(isConnect) {
						uploadBtn.setEnabled(true);
					}else {
						uploadBtn.setEnabled(false);
					}
				}
			}
		});
	}
	
	public void setUploadBtnEnable(boolean hasFile) {
		// Acts only when the selection state or the connection changed since the last call; for
		// example, false while disconnected against the initial true/false swaps to the disabled
		// image and stores false/false.
		if(preHasFile != hasFile || preConnected != global.isConnected()) {
			if(hasFile) { 
				uploadBtn.setImageResource(R.drawable.bottom_upload_btn_bg);
				refreshUploadBtnUI(global.isConnected());
			} else {
				uploadBtn.setImageResource(R.drawable.bottom_upload_btn_disable);
				// With nothing selected the button stays enabled under the disabled image, so a
				// tap still reaches uploadLocalFile, which shows the choose-file toast.
				uploadBtn.setEnabled(true);
			}
			preHasFile = hasFile;
			preConnected = global.isConnected();
		}
	}
	

	@Override
	public void playSelect(int playIndex) {
		try {
			// Only when this folder is the one playing do the list rows match the queue indexes
			// passed in.
			if(parentFilePath.equals(musicUtils.getCurPath())){
				if(!isOnItemClick){
					// An offset of half the list height puts the playing row near the middle
					// instead of at the top.
					musicListView.setSelectionFromTop(playIndex, musicListView.getHeight()/2);
				}
				isOnItemClick = false;
			}
		}catch(Exception e) {
			
		}
	}
	
	
	private class GetMusicThread extends Thread{

		private boolean isValidate = true;

		@Override
		public void run() {
			// The flag is read only here, so disable() stops a run only if it is called before
			// this check.
			if(isValidate) {
				List<LocalFile> localFileList = ScanUtil.getInstance().getLocalAudioListByFolder(parentFilePath);
				tempPlayList = new ArrayList<MediaFile>();
				int length = 0;
				if(localFileList != null) {
					length = localFileList.size();
				}
				
				for(int i = 0; i < length; i++) {
					tempPlayList.add(new MediaFile(localFileList.get(i)));
				}
				if(localFileList != null) {
					// Kept for onItemClick, which builds the DLNA play list from these files in
					// scan order.
					curLocalFileList.addAll(localFileList);
				}
				// 当前播放目录即本目录时，合并播放队列并定位正在播放的曲目
				if(parentFilePath.equals(musicUtils.getCurPath())) {	
					MediaFile mediaFile = musicUtils.getMediaFile();
					// The flag is cleared before merging so that only the queue entry matched
					// below ends up marked as playing.
					mediaFile.setPlay(false);
					musicUtils.enqueue(tempPlayList, true);
					playList = musicUtils.getQueue();
					musicUtils.setCurPath(parentFilePath);
					// isFind stays true when no queue entry matches the playing file.
					boolean isFind = true;
					length = playList.size();
					for(int i = 0; i < length; i++){
						MediaFile temp = playList.get(i);
						// Entries are matched by play path, so an equal file from the new scan
						// takes over as the playing item.
						if(temp.getPlayPath().equals(mediaFile.getPlayPath())) {
							isFind = false;
							temp.setPlay(true);
							mediaFile = temp;
							final int selIndex = i;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									musicListView.setSelection(selIndex);
								}
							});
							break;
						}
					}
							
					// When nothing matches, the playing file is appended so the list still shows
					// it.
					if(isFind) {
						mediaFile.setPlay(true);
						playList.add(mediaFile);
					}
					musicUtils.setPlayingMediaFile(mediaFile);
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//数据为空时，显示无数据提示界面
							if(playList.isEmpty()) {
								noDataTipLayout.setVisibility(View.VISIBLE);
							} else {
								noDataTipLayout.setVisibility(View.INVISIBLE);
							}
							musicPlayAdapter.setDataAndUpdateUI(playList);
						}
					});	
				}else{	
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							musicPlayAdapter.setDataAndUpdateUI(tempPlayList);
							if(tempPlayList.size() == 0){
								noDataTipLayout.setVisibility(View.VISIBLE);
							} else {
								noDataTipLayout.setVisibility(View.INVISIBLE);
							}
						}
					});
				}
			}
		}
		
		public void disable() {
			isValidate = false;
		}
	}
	
	
	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getBundleExtra("data");
			// Opened from the playback notification: the current queue is shown as is, and no
			// folder scan runs.
			if (bundle != null && bundle.getBoolean("notification", false)) {
					if(musicUtils != null){
						playList = musicUtils.getQueue();
						if(playList != null && !playList.isEmpty()){
							layoutMusic.setVisibility(View.VISIBLE);
							musicPlayAdapter.setDataAndUpdateUI(playList);
							musicListView.setSelection(musicUtils.getQueuePosition());
							resume();
							// Adopting the playing folder's path makes later comparisons with
							// getCurPath treat this screen as the playing folder.
							parentFilePath = musicUtils.getCurPath();
							return;
						} else {
							// With no queue there is nothing to show, so the playback service is
							// stopped and the screen closes.
							stopService(new Intent(this, MediaPlaybackService.class));
							finish();
						}
					}
					return;
			}
		}
		// A loader that is still alive is disabled and no new one starts in this call.
		if(getMusicThread != null && getMusicThread.isAlive()) {
			getMusicThread.disable();
		}else {
			// This folder is already playing, so its queue is shown directly and no scan is
			// needed.
			if(musicUtils != null && parentFilePath.equals(musicUtils.getCurPath())){
				playList = musicUtils.getQueue();
				musicPlayAdapter.setDataAndUpdateUI(playList);
				musicListView.setSelection(musicUtils.getQueuePosition());
			}else{
				getMusicThread = new GetMusicThread();
				getMusicThread.start();
			}
		}
		resume();
	}
	
	private void initView() {
		musicPlayAdapter = new MusicPlayAdapter(this);
		
		topRightBtn.setVisibility(View.GONE);
		topTitleTxv.setText(R.string.local_music_folder_top_bar_title);
		
		noDataTipLayout = (RelativeLayout)findViewById(R.id.noDataTipLayout);
		localFileNumTxv = (TextView)findViewById(R.id.localFileNumTxv);
		uploadBtn = (ImageButton)findViewById(R.id.uploadBtn);
		musicListView = (ListView)findViewById(R.id.listView);
		allChooseCBox = (CheckBox)findViewById(R.id.allChooseCBox);
		allChooseCBLayout = (LinearLayout)findViewById(R.id.allChooseCBLayout);
		bottomLayout = findViewById(R.id.bottomLayout);
		layoutMusic = findViewById(R.id.layoutMusic);
		// Starts the counter at the no-file-chosen text, which also sets the upload button's first
		// state.
		changeFileNum(0);
		
		topRightBtn.setOnClickListener(this);
		uploadBtn.setOnClickListener(this);
		allChooseCBLayout.setOnClickListener(this);
		musicListView.setOnItemClickListener(this);
		musicListView.setOnItemLongClickListener(this);
		// isPlayMode starts false, so this call passes setPlayMode's guard and sets up the
		// play-mode layout.
		setPlayMode(true);
		setUploadBtnEnable(false);
	}
	
	private void setPlayMode(boolean isPlay) {
		// Does nothing when the mode is unchanged, so repeated calls leave the views alone.
		if(isPlayMode != isPlay) {
			isPlayMode = isPlay;
			if(musicPlayAdapter != null) {
				musicPlayAdapter.setMode(isPlayMode);
			}
			if(isPlayMode) {
				// The mini player is shown only when this folder is the one playing; the null
				// check covers an intent without the folder extra.
				if(parentFilePath != null && parentFilePath.equals(musicUtils.getCurPath())){
					layoutMusic.setVisibility(View.VISIBLE);
				}else{
					layoutMusic.setVisibility(View.GONE);
				}
				topRightBtn.setImageResource(R.drawable.top_bar_edit_btn_bg);
				bottomLayout.setVisibility(View.GONE);
			}else {
				topRightBtn.setImageResource(R.drawable.top_bar_browse_btn_bg);
				layoutMusic.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Toggles the mode; leaving selection mode first clears every selection so that the
		// checkbox and the counter reset.
		case R.id.topRightBtn: {
			if(isPlayMode) {
				setPlayMode(false);
			} else {
				if(musicPlayAdapter != null) {
					musicPlayAdapter.selectAll(false);
					if(musicPlayAdapter.isSelectAll()) {
						allChooseCBox.setChecked(true);
					} else {
						allChooseCBox.setChecked(false);
					}
					changeFileNum(musicPlayAdapter.getSelectLength());
				}
				setPlayMode(true);
			}
		}break;
		
		case R.id.allChooseCBLayout: {
			if(musicPlayAdapter != null) {
				// The checkbox is set from the adapter's state after the call, not toggled on its
				// own.
				musicPlayAdapter.selectAll();
				if(musicPlayAdapter.isSelectAll()) {
					allChooseCBox.setChecked(true);
				} else {
					allChooseCBox.setChecked(false);
				}
				changeFileNum(musicPlayAdapter.getSelectLength());
			}
		}break;
		
		case R.id.uploadBtn: {
			// The upload starts either when the check returns true at once, or later when its
			// callback reports true, posted to the UI thread.
			boolean localCheck = ConnectionUtil.checkStatus(this, false,	false, null, new ConnectionUtil.CheckStatusCallback() {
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
		}break;
		}
	}

	/**
	 * 刷新显示选中的文件数量 
	 * 
	 * @param count 被选中的文件数量
	 */
	public void changeFileNum(int count) {
		// For example, 1 uses the singular string, 3 uses the plural one, and 0 shows the no-file
		// text and switches to the disabled button image.
		if(count > 0) {
			if(count > 1) {
				localFileNumTxv.setText(Html.fromHtml(getString(R.string.local_file_checked_nums, count)));
			} else {
				localFileNumTxv.setText(Html.fromHtml(getString(R.string.local_file_checked_num, count)));
			}
			setUploadBtnEnable(true);
		} else {
			localFileNumTxv.setText(getString(R.string.unchoose_file_text));
			setUploadBtnEnable(false);
		}
	}
	
	/**
	 * 上传本地文件
	 */
	private void uploadLocalFile() {
		if(musicPlayAdapter != null) {
			List<MediaFile> selectMediaFile = musicPlayAdapter.getSelectList();
			int length = selectMediaFile.size();
			// Nothing selected: only a toast, and no thread starts.
			if(length == 0) {
				XToast.showToast(R.string.please_choose_file_tip, 0);
			} else {
				// Enqueuing runs off the UI thread; the thread keeps the adapter's selection list.
				uploadLocalFileThread = new UploadLocalFileThread(selectMediaFile, this);
				uploadLocalFileThread.start();
			}
		}
	}
	
	/**
	 * 上传本地文件的线程
	 */
	private class UploadLocalFileThread extends Thread {
		private List<MediaFile> localFileList;
		private Context context;

		private UploadLocalFileThread(List<MediaFile> localFileList, Context context) {
			this.localFileList = localFileList;
			this.context = context;
		}

		@Override
		public void run() {
			if(localFileList == null || localFileList.isEmpty()) {
				return;
			}
			
			List<UploadFile> uploadFileList = new ArrayList<UploadFile>();
			for(MediaFile localFile : localFileList) {
				// Null entries are skipped; each other file is queued by its play path.
				if(localFile != null) {
					String path = localFile.getPlayPath();
					UploadFile uploadFile = new UploadFile(path);
					uploadFileList.add(uploadFile);
				}
			}
			
			// Over an INTERNET connection the files are queued only if the pay-status check
			// passes; when not connected, or on any other net type, they are queued directly.
			if(Global.getInstance().isConnected() && global.getCurConnectedDevice().getConnectedNetType() == Device.ConnectedNetType.INTERNET) {
				if(ConnectionUtil.checkPayStatus(Global.getInstance().getCurActivity(), true, null)) {
					UploadQueueManager.addToUploadQueue(uploadFileList,context,true);
				}
			} else {
				UploadQueueManager.addToUploadQueue(uploadFileList,context,true);
			}
			
			
			// The selection is cleared afterwards whether or not the files were queued.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					musicPlayAdapter.selectAll(false);
					if(musicPlayAdapter.isSelectAll()) {
						allChooseCBox.setChecked(true);
					} else {
						allChooseCBox.setChecked(false);
					}
					changeFileNum(musicPlayAdapter.getSelectLength());
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, DLNAControlActivity.class);
		List<DLNAPlay> list = new ArrayList<DLNAPlay>();
		// Each scanned file becomes a DLNAPlay that carries an XCloudHttpServer URL built from its
		// absolute path, along with its name, type and path.
		for (LocalFile localFile : curLocalFileList) {
			String srcAbsPath = localFile.getFile().getAbsolutePath().toString().trim();
			String fileName = FileUtil.getFileName(srcAbsPath);
			DLNAPlay dlnaPlay = new DLNAPlay(false,
					XCloudHttpServer.getLocalHttpDownloadUrlByPath(srcAbsPath, false), fileName,
					FileType.getFileType(fileName), srcAbsPath);
			list.add(dlnaPlay);
		}
		// When no scan ran, the files come from the shown queue instead.
		if (curLocalFileList.isEmpty() && playList != null) {
			for (MediaFile mediaFile : playList) {
				String srcAbsPath = mediaFile.getPlayPath().trim();
				String fileName = FileUtil.getFileName(srcAbsPath);
				list.add(new DLNAPlay(false,
						XCloudHttpServer.getLocalHttpDownloadUrlByPath(srcAbsPath, false), fileName,
						FileType.getFileType(fileName), srcAbsPath));
			}
		}
		// position is used as the start index into the list built from curLocalFileList (or the
		// shown queue when no scan ran), so that list must follow the order of the adapter rows.
		intent.putExtra(DLNAControlActivity.KEY_DLNA_PLAY_CUR_INDEX, position);
		intent.putExtra(DLNAControlActivity.KEY_DLNA_PLAY_LIST,
				(Serializable) list);
		startActivity(intent);
	}

	@Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isInitReconnect) {
		super.onDeviceConnected(curConnectedDevice,isInitReconnect);
		// The connection state is part of setUploadBtnEnable's change check, so the button is
		// recomputed from the current selection.
		if(musicPlayAdapter.getSelectLength() > 0) {
			setUploadBtnEnable(true);
		} else {
			setUploadBtnEnable(false);
		}
	}
	
	@Override
	public void onDeviceDisconnect() {
		super.onDeviceDisconnect();
		if(musicPlayAdapter.getSelectLength() > 0) {
			setUploadBtnEnable(true);
		} else {
			setUploadBtnEnable(false);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long press, so no other handling follows it.
		return true;
	}

}
