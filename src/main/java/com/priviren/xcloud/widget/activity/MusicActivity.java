/*
 * Shows the audio files of one folder, named by the FOLDER_PATH_PARAM intent extra, in a list with
 * two modes. In play mode a tap plays the row through the inherited musicUtils player. In select
 * mode rows are ticked and handed to the upload queue. onInitEnd reads the folder path, builds the
 * views and loads the data, either from the player's current queue (when this folder is already
 * playing or the screen came from the notification) or from a folder scan on GetMusicThread. The
 * scan and upload threads post their results back to the UI thread, and the PC connection
 * callbacks switch the upload button on and off.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.DTConnection;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.MediaFile;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.OnPCConnectChangedListener;
import com.priviren.xcloud.manager.UploadQueueManager;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.widget.adapter.MusicPlayAdapter;
import com.priviren.xcloud.widget.service.MediaPlaybackService;

import java.util.ArrayList;
import java.util.List;

public class MusicActivity extends MusicPlayerActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		OnPCConnectChangedListener {
	/**
	 * Intent extra key for the folder's absolute path, which MusicFolderActivity sets when a
	 * folder is tapped.
	 */
	public static String FOLDER_PATH_PARAM = "parentFilePath";
	private String parentFilePath = "";
	
	private TextView txtSelectNum;
	private ImageView btnSelectOk,btnSelectAll;
	/**
	 * Scan result built by GetMusicThread; onItemClick enqueues it into the player when a
	 * different folder was playing.
	 */
	private ArrayList<MediaFile> tempPlayList;
	private View layoutAll,layoutFile;
	
	private GetMusicThread getMusicThread;
	
	private UploadLocalFileThread uploadLocalFileThread;

	private View layoutRoot;
	private Global global;
	
	/**
	 * True means play mode (left menu) and false means select/upload mode; it starts false so the
	 * first showLeft call in initView really switches.
	 */
	private boolean isLeft = false;
	/**
	 * Set by a tap in play mode so that the playSelect callback that follows skips recentring the
	 * list on the row the user just touched.
	 */
	private boolean isOnItemClick = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.music_play_layout);
		super.onCreate(savedInstanceState);
		
		global = Global.getInstance();
		// Paired with the unregister call in onDestroy; the callbacks only toggle the upload
		// button.
		global.registerOnPCConnectChangedListener(this);
	}

	@Override
	protected void onInitEnd() {
		// Read before initView because showLeft compares this path with the player's current path.
		parentFilePath = getIntent().getStringExtra(FOLDER_PATH_PARAM);
		initView();
		initMusicControl();
		initData();
	}
	
	@Override
	protected void onDestroy() {
		global.unregisterOnPCConnectChangedListener(this);
		super.onDestroy();
	}

	/**
	 * Two ways in: a notification launch reuses the playback service's queue as it is, and any
	 * other launch either reuses the queue (same folder already playing) or scans the folder in
	 * the background.
	 */
	private void initData() {
		Intent intent = getIntent();
		if(intent != null) {
			Bundle bundle = intent.getBundleExtra("data");
			if(bundle != null) {
				boolean state = bundle.getBoolean("notification",false);
				if(state) {
					if(musicUtils != null) {
						playList = musicUtils.getQueue();
						if(playList == null || playList.isEmpty()) {
							// With an empty queue there is nothing to show, so the playback
							// service is stopped and the screen closed.
							stopService(new Intent(MusicActivity.this,MediaPlaybackService.class));
							finish();
							return;
						}
						layoutMusic.setVisibility(View.VISIBLE);
						musicPlayAdapter.setDataAndUpdateUI(playList);
						musicListView.setSelection(musicUtils.getQueuePosition());
						resume();
						// For a notification launch the folder becomes the player's, replacing
						// whatever the intent carried.
						parentFilePath = musicUtils.getCurPath();
					}
					return;
				}
			}
		}
		if(getMusicThread != null&&getMusicThread.isAlive()) {
			getMusicThread.disable();
		}else {
			if(musicUtils != null) {
				// The player is already on this folder, so its queue is shown and scrolled to the
				// playing entry without a rescan.
				if(parentFilePath.equals(musicUtils.getCurPath())) {
					playList = musicUtils.getQueue();
					musicPlayAdapter.setDataAndUpdateUI(playList);
					musicListView.setSelection(musicUtils.getQueuePosition());
				}else {
					getMusicThread = new GetMusicThread();
					getMusicThread.start();
				}
			}else {
				getMusicThread = new GetMusicThread();
				getMusicThread.start();
			}
		}
		resume();
	}

	private void initView() {
		musicPlayAdapter = new MusicPlayAdapter(this);
		
		editMenuLayout.setVisibility(View.VISIBLE);
		topTitleTxv.setText(R.string.music_title);
		leftMenuTxv.setText(R.string.play);
		rightMenuTxv.setText(R.string.upload);
		
		layoutRoot = findViewById(R.id.layout_root);
		layoutRoot.setBackgroundResource(R.drawable.local_music_bg);
		
		txtSelectNum = (TextView) findViewById(R.id.txtSelectNum);
		btnSelectOk = (ImageView) findViewById(R.id.btnSelectOk);
		btnSelectOk.setImageResource(R.drawable.upload_btn_bg);
		musicListView = (ListView) findViewById(R.id.listView);
		btnSelectAll = (ImageView) findViewById(R.id.btnSelectAll);
		layoutAll = findViewById(R.id.layoutAll);
		layoutFile = findViewById(R.id.layoutFile);
		layoutMusic = findViewById(R.id.layoutMusic);
		
		txtSelectNum.setText(getString(R.string.local_file_checked_nums, 0));
		leftMenuTxv.setOnClickListener(this);
		rightMenuTxv.setOnClickListener(this);
		btnSelectOk.setOnClickListener(this);
		btnSelectAll.setOnClickListener(this);
		musicListView.setOnItemClickListener(this);

		// Because isLeft starts false this enters play mode; the upload button then takes its
		// enabled state from the current connection.
		showLeft();
		refreshUploadBtnUI(global.isConnected());
	}

	/**
	 * Posts to the UI thread so it can be called from any thread, including the connection
	 * listener callbacks.
	 */
	private void refreshUploadBtnUI(final boolean isConnect){
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(btnSelectOk!=null) {
					if(isConnect) {
						btnSelectOk.setEnabled(true);
					}else {
						btnSelectOk.setEnabled(false);
					}
				}
			}
		});
	}
	
	/**
	 * Switches to play mode; the isLeft guard makes repeated calls do nothing. The player bar
	 * shows only when this folder is the one the player is on.
	 */
	private void showLeft() {
		if(!isLeft) {
			isLeft = true;
			showLeftMenu(true);
			if(musicPlayAdapter != null) musicPlayAdapter.setMode(isLeft);
			if(parentFilePath != null&&parentFilePath.equals(musicUtils.getCurPath())) {
				layoutMusic.setVisibility(View.VISIBLE);
			}else {
				layoutMusic.setVisibility(View.GONE);
			}
			layoutAll.setVisibility(View.GONE);
			layoutFile.setVisibility(View.GONE);
			
			btnSelectOk.clearAnimation();
		}
	}

	/**
	 * Switches to select mode: hides the player bar, shows the select-all and upload controls, and
	 * starts the upload button's scale animation, which showLeft clears.
	 */
	private void showRight() {
		if(isLeft) {
			isLeft = false;
			showLeftMenu(false);
			if(musicPlayAdapter != null) musicPlayAdapter.setMode(isLeft);
			layoutMusic.setVisibility(View.GONE);
			layoutAll.setVisibility(View.VISIBLE);
			layoutFile.setVisibility(View.VISIBLE);
			
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.button_scale_anim);
			btnSelectOk.setAnimation(animation);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftMenuTxv:
			//左侧
			showLeft();
			break;
		case R.id.rightMenuTxv:
			//右侧
			showRight();
			break;
		case R.id.btnSelectOk:
			//上传文件
			if(ConnectionUtil.checkStatus(this, false, true,null,new ConnectionUtil.CheckStatusCallback() {
				@Override
				public void callback(final boolean isConnect) {
					MusicActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//如果可以连接
							if(isConnect) {
								uploadLocalFile();
							}
						}
					});
				}}, true, true)) {
				uploadLocalFile();
			}
			break;
		case R.id.btnSelectAll:
			if(musicPlayAdapter != null) {
				// After the adapter's select-all, the icon follows isSelectAll and the counter
				// shows the adapter's selection count.
				musicPlayAdapter.selectAll();
				if(musicPlayAdapter.isSelectAll()) {
					btnSelectAll.setImageResource(R.drawable.local_choose_btn_bg);
				}else {
					btnSelectAll.setImageResource(R.drawable.local_choose_btn);
				}
				txtSelectNum.setText(getString(R.string.local_file_checked_nums, musicPlayAdapter.getSelectLength()));
			}
			break;
		default:
			break;
		}
	}


	/**
	 * An empty selection only shows a tip; otherwise the selected files go to a new
	 * UploadLocalFileThread so the queueing work stays off the UI thread.
	 */
	private void uploadLocalFile() {
		if(musicPlayAdapter != null) {
			List<MediaFile> localFileList = musicPlayAdapter.getSelectList();
			if(localFileList.size() == 0) {
				ToastExp.makeText(MusicActivity.this, R.string.please_choose_file_tip, Toast.LENGTH_SHORT).show();
			}else {
				uploadLocalFileThread = new UploadLocalFileThread(localFileList, MusicActivity.this);
				uploadLocalFileThread.start();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Scans the folder into MediaFile objects. If this folder is the one playing, it replaces the
	 * player's queue with the scan, marks the entry whose play path matches the file now playing
	 * and scrolls to it. Otherwise it just shows the scan result.
	 */
	private class GetMusicThread extends Thread {
		private boolean isValidate;

		private GetMusicThread() {
			this.isValidate = true;
		}

		public void disable() {
			this.isValidate = false;
		}

		public void run() {
			if (isValidate) {
				List<LocalFile> tempList = ScanUtil.getInstance()
						.getLocalAudioListByFolder(parentFilePath);
				tempPlayList = new ArrayList<MediaFile>();
				
				// A null scan result is treated as an empty folder.
				int k = tempList != null ? tempList.size() : 0;
				for (int i = 0; i < k; i++) {
					MediaFile mediaFile = new MediaFile(tempList.get(i));
					tempPlayList.add(mediaFile);
				}

				if(parentFilePath.equals(musicUtils.getCurPath())) {
					MediaFile mediaFile = musicUtils.getMediaFile();
					// The old playing entry is unflagged before enqueue replaces the queue; the
					// flag moves to the matching entry of the new queue below.
					mediaFile.setPlay(false);
					
					musicUtils.enqueue(tempPlayList, true);
					playList = musicUtils.getQueue();
					musicUtils.setCurPath(parentFilePath);
					
					int count = playList.size();
					boolean isContains = false;
					for(int i=0;i<count;i++) {
						MediaFile tempMediaFile = playList.get(i);
						// Entries match by play path: if the playing file is found at index 3, row
						// 3 is flagged, becomes the playing file and the list scrolls to row 3.
						if(tempMediaFile.getPlayPath().equals(mediaFile.getPlayPath())) {
							tempMediaFile.setPlay(true);
							mediaFile = tempMediaFile;
							final int selIndex = i;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									musicListView.setSelection(selIndex);
								}
							});
							isContains = true;
							break;
						}
					}
					// A playing file that is no longer in the folder is appended so it stays
					// visible and marked.
					if(!isContains) {
						mediaFile.setPlay(true);
						playList.add(mediaFile);
					}
					musicUtils.setPlayingMediaFile(mediaFile);
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							layoutRoot.setBackgroundResource(R.drawable.local_no_data_bg);
							musicPlayAdapter.setDataAndUpdateUI(playList);
						}
					});
				}else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							musicPlayAdapter.setDataAndUpdateUI(tempPlayList);
							if(tempPlayList.size() == 0) {
								layoutRoot.setBackgroundResource(R.drawable.local_no_data_bg);
							}else {
								layoutRoot.setBackgroundResource(R.drawable.local_music_bg);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Turns the selected MediaFiles into UploadFiles by play path, skipping null entries, queues
	 * them and then clears the selection on the UI thread.
	 */
	private class UploadLocalFileThread extends Thread {
		private List<MediaFile> localFileList;
		private Context context;

		private UploadLocalFileThread(List<MediaFile> localFileList,
				Context context) {
			this.localFileList = localFileList;
			this.context = context;
		}

		public void run() {
			if (localFileList != null && !localFileList.isEmpty()) {
				List<UploadFile> uploadList = new ArrayList<UploadFile>();
				for (MediaFile localFile : localFileList) {
					if (localFile != null) {
						String filePath = localFile.getPlayPath();
						uploadList.add(new UploadFile(filePath));
					}
				}
				// With a live connection and connectInfo(1) returning 1, queueing also needs
				// checkPayStatus to pass; in every other case the list is queued directly.
				if(Global.getInstance().isConnected() && 
						DTConnection.getInstance().connectInfo(1) == 1) {
					if(ConnectionUtil.checkPayStatus(Global.getInstance().getCurActivity(), true, null)) {
						UploadQueueManager.addToUploadQueue(uploadList, context, true);
					}
				}else {
					UploadQueueManager.addToUploadQueue(uploadList, context, true);
				}
				MusicActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs whether or not checkPayStatus allowed the queueing, so the
						// selection is reset either way.
						musicPlayAdapter.selectAll(false);
						if(musicPlayAdapter.isSelectAll()) {
							btnSelectAll.setImageResource(R.drawable.local_choose_btn_bg);
						}else {
							btnSelectAll.setImageResource(R.drawable.local_choose_btn);
						}
						txtSelectNum.setText(getString(R.string.local_file_checked_nums, musicPlayAdapter.getSelectLength()));
					}
				});
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (isLeft) {
			isOnItemClick = true;
			if (musicUtils != null) {
				layoutMusic.setVisibility(View.VISIBLE);
				// When the folder is already the player's, position indexes straight into its
				// queue. Otherwise the scan list is enqueued first, then played, and the folder is
				// recorded as the player's current path so a later visit reuses the queue.
				if(parentFilePath.equals(musicUtils.getCurPath())) {
					musicUtils.play(position);
				}else {
					musicUtils.setActivityClass(MusicActivity.class);
					musicUtils.enqueue(tempPlayList, true);
					playList = musicUtils.getQueue();
					musicUtils.play(position);
					musicUtils.setCurPath(parentFilePath);
				}
			}
		} else {
			musicPlayAdapter.select(position);
			txtSelectNum.setText(getString(R.string.local_file_checked_nums, musicPlayAdapter.getSelectLength()));
		}
	}
	
	/**
	 * Called with the newly playing position; for this folder it centres that row unless the
	 * change came from a tap here, and it ignores any exception.
	 */
	@Override
	public void playSelect(int position) {
		try {
			if(parentFilePath.equals(musicUtils.getCurPath())){
				if(!isOnItemClick) {
					// Example: a list 800 pixels high puts the playing row 400 pixels from the
					// top.
					musicListView.setSelectionFromTop(position, musicListView.getHeight()/2);
				}
				isOnItemClick = false;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Any connection enables upload; canConnect is not checked.
	 */
	@Override
	public void onPCConnected(PCDevice device, boolean canConnect) {
		refreshUploadBtnUI(true);
	}

	@Override
	public void onPCDisconnect() {
		refreshUploadBtnUI(false);
		// Sends the "com.priviren.music.stop" broadcast when the PC connection drops.
		sendBroadcast(new Intent("com.priviren.music.stop"));
	}
}
