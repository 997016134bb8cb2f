/*
 * Shows the audio files of one local folder as a playable list with a player area, plus an edit
 * mode where files are selected for upload. onInitEnd reads the folder path from the intent and
 * builds the views. initData then does one of three things: it restores the playback queue when
 * launched from the notification, it reuses the queue when this folder is already playing, or it
 * starts GetMusicThread to scan the folder. Taps either play a file or toggle its selection, and
 * every selection change goes through changeFileNum, which drives the count label and the upload
 * button. UploadLocalFileThread queues the selected files and then clears the selection on the UI
 * thread.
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
import android.widget.Toast;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.MediaFile;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.widget.adapter.MusicPlayAdapter;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.MediaPlaybackService;

import java.util.ArrayList;
import java.util.List;

public class LocalMusicActivity extends MusicPlayerActivity implements View.OnClickListener, AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	private View bottomLayout;	//底部操作栏（编辑模式）
	private ImageButton uploadBtn;	//上传
	private LinearLayout allChooseCBLayout;	//全选选择项
	private CheckBox allChooseCBox;
	private TextView localFileNumTxv;	//已选择文件数（编辑模式）
	private RelativeLayout noDataTipLayout;
	/**
	 * Compared with musicUtils.getCurPath() throughout to decide whether this folder's files are
	 * the ones in the playback queue.
	 */
	private String parentFilePath = "";	//所属文件夹路径
	
	public static String FOLDER_PATH_PARAM = "parentFilePath";

	private boolean isPlayMode = false;
	/**
	 * Set by onItemClick so that the next playSelect does not scroll the list under the user's
	 * finger; playSelect resets it.
	 */
	private boolean isOnItemClick = false;
	
	/**
	 * Last values applied by setUploadBtnEnable, so the button is only redrawn when the file state
	 * or the connection changes. This starts true so that the first call with false from initView
	 * still applies the disabled image.
	 */
	private boolean preHasFile = true;
	private boolean preConnected = false; 
	
	private GetMusicThread getMusicThread;
	private UploadLocalFileThread uploadLocalFileThread;
	
	//完成初始化，进行初始化View等工作
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.local_music_activity);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onInitEnd(){
		// initView must run before initData, because initData uses musicPlayAdapter and
		// layoutMusic, which initView creates and finds.
		Intent intent = getIntent();
		parentFilePath = intent.getStringExtra(FOLDER_PATH_PARAM);
		initView();
		initMusicControl();
		initData();
	}
	
	/**
	 * Posts to the UI thread because it is also reached from device connect and disconnect
	 * callbacks.
	 */
	private void refreshUploadBtnUI(final boolean isConnect){
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(uploadBtn != null){
					if(isConnect){
						uploadBtn.setEnabled(true);
					}else{
						uploadBtn.setEnabled(false);
					}
				}
			}
			
		});
	}
	
	/**
	 * With no selected file, the button gets the disabled image but stays enabled, so a tap still
	 * reaches uploadLocalFile, which shows the "please choose" toast. With files selected, the
	 * enabled state follows the connection.
	 */
	public void setUploadBtnEnable(boolean hasFile){
		//hasFile-有无文件
		if(preHasFile != hasFile || preConnected !=global.isConnected()){
			if(hasFile){
				uploadBtn.setImageResource(R.drawable.bottom_upload_btn_bg);
				refreshUploadBtnUI(global.isConnected());
			}else{
				uploadBtn.setImageResource(R.drawable.bottom_upload_btn_disable);
				uploadBtn.setEnabled(true);
			}
			preHasFile = hasFile;
			preConnected = global.isConnected();
		}
	}
	
	@Override
	public void playSelect(int playIndex) {
		try{
			if (parentFilePath.equals(musicUtils.getCurPath())){
				if(!isOnItemClick){
					musicListView.setSelectionFromTop(playIndex, musicListView.getHeight() / 2); 
				}
				isOnItemClick = false;
			}
		}catch(Exception e){
			
		}
	}
	
	private void initData(){
		Intent intent = getIntent();
		if(intent != null){
			Bundle bundle = intent.getBundleExtra("data");
			// A "data" bundle with "notification" true means the screen was opened from playback.
			// The queue is reloaded; if it is empty, the playback service is stopped and the
			// activity closes. Both branches return before any scan starts.
			if(bundle != null && bundle.getBoolean("notification", false)){
				if(musicUtils != null){
					playList = musicUtils.getQueue();//重新获取播放列表
					if(playList != null && !playList.isEmpty()){
						layoutMusic.setVisibility(View.VISIBLE);
						musicPlayAdapter.setDataAndUpdateUI(playList);	
						musicListView.setSelection(musicUtils.getQueuePosition());
						resume();
						//重新设定路径
						parentFilePath = musicUtils.getCurPath();
						return;
					}else{
						stopService(new Intent(this, MediaPlaybackService.class));
						finish();
					}
				}
				return;
			}
		}
		// If an earlier scan thread is still alive, it is disabled and no new scan is started
		// here.
		if(getMusicThread != null && getMusicThread.isAlive()){
			getMusicThread.disable();
		}else if(musicUtils != null && parentFilePath.equals(musicUtils.getCurPath())){
			playList = musicUtils.getQueue();
			musicPlayAdapter.setDataAndUpdateUI(playList);
			musicListView.setSelection(musicUtils.getQueuePosition());
		}else{
			getMusicThread = new GetMusicThread();
			getMusicThread.start();
		}
		resume();
	}
	
	//初始化控件
	private void initView(){
		musicPlayAdapter = new MusicPlayAdapter(this);	//音乐播放列表适配器

		//顶部显示内容
		topRightBtn.setVisibility(View.VISIBLE);
		topTitleTxv.setText(R.string.local_music_folder_top_bar_title);
		
		noDataTipLayout = (RelativeLayout)findViewById(R.id.noDataTipLayout);
		localFileNumTxv = (TextView)findViewById(R.id.localFileNumTxv);
		uploadBtn = (ImageButton) findViewById(R.id.uploadBtn);	//底部上传按钮
		musicListView = (ListView) findViewById(R.id.listView);	//音乐列表
		allChooseCBox = (CheckBox) findViewById(R.id.allChooseCBox);
		allChooseCBLayout = (LinearLayout) findViewById(R.id.allChooseCBLayout);	//全选选择项
		bottomLayout = findViewById(R.id.bottomLayout);	//底部操作栏
		layoutMusic = findViewById(R.id.layoutMusic);	//音乐播放区域
		changeFileNum(0);	//初始时默认0
		
		topRightBtn.setOnClickListener(this);
		uploadBtn.setOnClickListener(this);
		allChooseCBLayout.setOnClickListener(this);
		
		musicListView.setOnItemClickListener(this);
		musicListView.setOnItemLongClickListener(this);
		// isPlayMode starts false, so this call applies the play-mode layout instead of being
		// skipped as "no change".
		setPlayMode(true);
		setUploadBtnEnable(false);
	}
	
	/*
	 * 设置模式（播放模式或编辑模式）isPlay - 是否是播放模式
	 */
	private void setPlayMode(boolean isPlay){
		if(isPlayMode != isPlay){
			isPlayMode = isPlay;
			if(musicPlayAdapter != null){
				musicPlayAdapter.setMode(isPlayMode);
			}
			if(isPlayMode){
				if(parentFilePath != null && parentFilePath.equals(musicUtils.getCurPath())){
					layoutMusic.setVisibility(View.VISIBLE);
				}else{
					layoutMusic.setVisibility(View.GONE);
				}
				topRightBtn.setImageResource(R.drawable.top_bar_edit_btn_bg);
				bottomLayout.setVisibility(View.GONE);
			}else{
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
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.uploadBtn:{
				// Upload starts either when checkStatus returns true directly or when its callback
				// later reports true; the callback's result is handled on the UI thread.
				boolean localCheck 
				=  ConnectionUtil.checkStatus(this, false, false, null, new ConnectionUtil.CheckStatusCallback() {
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
			}
			break;
			case R.id.allChooseCBLayout:	//全选选项框
				if(musicPlayAdapter != null){
					musicPlayAdapter.selectAll();
					// The checkbox mirrors the adapter's state after the call, rather than being
					// toggled itself.
					if(musicPlayAdapter.isSelectAll()){
						allChooseCBox.setChecked(true);
					}else{
						allChooseCBox.setChecked(false);
					}
					changeFileNum(musicPlayAdapter.getSelectLength());
				}
			break;
			case R.id.topRightBtn:{	//顶部右侧按钮：浏览视图和编辑视图之间切换
				//如果是播放模式，将切换到编辑模式；反之，亦成立。
				if(isPlayMode){
					setPlayMode(false);
				}else{
					// Leaving edit mode clears the selection and resets the count label before
					// returning to play mode.
					if(musicPlayAdapter != null){
						musicPlayAdapter.selectAll(false);
						if(musicPlayAdapter.isSelectAll()){
							allChooseCBox.setChecked(true);
						}else{
							allChooseCBox.setChecked(false);
						}
						changeFileNum(musicPlayAdapter.getSelectLength());
					}
					setPlayMode(true);
				}
			}
			break;
		}
	}
	
	/**
	 * 改变显示的选中的文件数目
	 * fileNum - 选中的文件数目
	 */
	public void changeFileNum(int fileNum){
		if(fileNum > 0){
			if(fileNum > 1){
				localFileNumTxv.setText(Html.fromHtml(getString(R.string.local_file_checked_nums, fileNum)));	
			}else{
				localFileNumTxv.setText(Html.fromHtml(getString(R.string.local_file_checked_num, fileNum)));
			}
			setUploadBtnEnable(true);
		}else{
			localFileNumTxv.setText(getString(R.string.unchoose_file_text));
			setUploadBtnEnable(false);
		}
	}
	
	private void uploadLocalFile(){
		if(musicPlayAdapter != null){
			List<MediaFile> selectMediaFile = musicPlayAdapter.getSelectList();
			int length = selectMediaFile.size();
			// An empty selection only shows a toast; no thread is started.
			if(length == 0){
				//如果没选文件
				XToast.showToast(R.string.please_choose_file_tip, Toast.LENGTH_SHORT);
			}else{
				uploadLocalFileThread = new UploadLocalFileThread(selectMediaFile, this);
				uploadLocalFileThread.start();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if(isPlayMode){
			isOnItemClick = true;
			if(musicUtils != null){
				layoutMusic.setVisibility(View.VISIBLE);
				if(parentFilePath.equals(musicUtils.getCurPath())){
					musicUtils.play(position);
				}else{
					musicUtils.setActivityClass(LocalMusicActivity.class, true);
					musicUtils.enqueue(tempPlayList, true);
					playList = musicUtils.getQueue();
					musicUtils.play(position);
					musicUtils.setCurPath(parentFilePath);
				}
			}
		}else{
			musicPlayAdapter.select(position);
			changeFileNum(musicPlayAdapter.getSelectLength());
		}
	}
	
	/**
	 * Written by GetMusicThread on a background thread and read by onItemClick on the UI thread.
	 */
	private ArrayList<MediaFile> tempPlayList;

	@Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
		super.onDeviceConnected(curConnectedDevice, isReconnect);
		// Re-running setUploadBtnEnable with the unchanged file state still takes effect, because
		// preConnected no longer matches the new connection state.
		if (musicPlayAdapter.getSelectLength()>0) {
			setUploadBtnEnable(true);
		}else{
			setUploadBtnEnable(false);
		}
	}

	@Override
	public void onDeviceDisconnect() {
		super.onDeviceDisconnect();
		if (musicPlayAdapter.getSelectLength()>0) {
			setUploadBtnEnable(true);
		}else{
			setUploadBtnEnable(false);
		}
		
	}
	/**
	 * Scans parentFilePath through ScanUtil and wraps each LocalFile in a MediaFile. The thread
	 * either merges the result into the playing queue or only displays it.
	 */
	private class GetMusicThread extends Thread{
		private boolean isValidate = true;
		@Override
		public void run() {
			// isValidate is read once at the start, so disable has an effect only before the scan
			// begins.
			if(isValidate){
				List<LocalFile> localFileList = ScanUtil.getInstance().getLocalAudioListByFolder(parentFilePath);
				tempPlayList = new ArrayList<MediaFile>();
				int length = 0;
				if(localFileList != null){
					length = localFileList.size();
				}
				for(int i = 0; i < length; i++){
					LocalFile localFile = localFileList.get(i);
					tempPlayList.add(new MediaFile(localFile));
				}
				//判断当前正在播放的音乐文件夹和当前目录是否一致-然后将目录下的文件添加到正在播放的列表中
				if(parentFilePath.equals(musicUtils.getCurPath())){
					final MediaFile curPlayMediaFile = musicUtils.getMediaFile();
					// Clears the flag on the old object because the rebuilt queue may hold a
					// different object for the same path.
					curPlayMediaFile.setPlay(false);
					musicUtils.enqueue(tempPlayList, true);
					playList = musicUtils.getQueue();
					musicUtils.setCurPath(parentFilePath);	//设置播放列表的路径
					//还有一步最重要的，将curPlayMediaFile设置为播放的音频
					length = playList.size();
					boolean isNeedAdd = true;
					for(int i = 0; i < length; i++){
						final MediaFile mediaFile = playList.get(i);
						if(mediaFile.getPlayPath().equals(curPlayMediaFile.getPlayPath())){
							isNeedAdd = false;
							mediaFile.setPlay(true);
							final int selIndex = i;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									musicListView.setSelection(selIndex);
								}
							});
							musicUtils.setPlayingMediaFile(mediaFile);
							break;
						}
					}
					// The playing track was not in the rebuilt queue; for example, with a 5-item
					// queue it is appended as the sixth entry and kept as the playing file.
					if(isNeedAdd){
						curPlayMediaFile.setPlay(true);
						playList.add(curPlayMediaFile);//当前播放列表中没有
						musicUtils.setPlayingMediaFile(curPlayMediaFile);
					}
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(playList.isEmpty()){
								noDataTipLayout.setVisibility(View.VISIBLE);
							}else{
								noDataTipLayout.setVisibility(View.INVISIBLE);
							}
							musicPlayAdapter.setDataAndUpdateUI(playList);
						}
					});
					return;
				}
				// This folder is not playing, so the scan result is only displayed and the queue
				// is left untouched.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						musicPlayAdapter.setDataAndUpdateUI(tempPlayList);
						if(tempPlayList.size() == 0){
							noDataTipLayout.setVisibility(View.VISIBLE);
						}else{
							noDataTipLayout.setVisibility(View.INVISIBLE);
						}
					}
					
				});
			}
		}
		public void disable(){
			isValidate = false;
		}
	}

	
	/**
	 * Turns each non-null selected MediaFile's play path into an UploadFile and hands the batch to
	 * UploadQueueManager.
	 */
	private class UploadLocalFileThread extends Thread{
		private Context context;
		private List<MediaFile> localFileList;
		private UploadLocalFileThread(List<MediaFile> localFileList, Context context){
			this.localFileList = localFileList;
			this.context = context;
		}
		@Override
		public void run() {
			if(localFileList == null || localFileList.isEmpty()){
				return;
			}
			List<UploadFile> uploadFileList = new ArrayList<UploadFile>();
			for (MediaFile localFile : localFileList) {
				if(localFile != null){
					String path = localFile.getPlayPath();
					UploadFile uploadFile = new UploadFile(path);
					uploadFileList.add(uploadFile);
				}
			}
			
			// When disconnected, or when the device's net type is not INTERNET, files are queued
			// directly. Over INTERNET they are queued only if checkPayStatus returns true. The
			// selection is cleared in every case.
			if (!Global.getInstance().isConnected() || global.getCurConnectedDevice().getConnectedNetType() != Device.ConnectedNetType.INTERNET) {
				UploadQueueManager.addToUploadQueue(uploadFileList, context, true);
			} else {
				if (ConnectionUtil.checkPayStatus(Global.getInstance().getCurActivity(), true, null)) {
					UploadQueueManager.addToUploadQueue(uploadFileList, context, true);
				}
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					musicPlayAdapter.selectAll(false);
					if(musicPlayAdapter.isSelectAll()){
						allChooseCBox.setChecked(true);
					}else{
						allChooseCBox.setChecked(false);
					}
					changeFileNum(musicPlayAdapter.getSelectLength());
				}
			});
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		//长按切换到修改模式
		if(isPlayMode){
			if(musicPlayAdapter != null){
				setPlayMode(false);
				musicPlayAdapter.select(position);
				changeFileNum(musicPlayAdapter.getSelectLength());
			}
			return true;
		}
		return false;
	}
}
