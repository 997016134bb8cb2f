/*
 * Browses the connected device's remote storage for audio and video on two swipeable pages, and
 * drives music playback from the audio page. Each page has its own RemoteMediaAdapter that tracks
 * which remote directory it shows, so the two pages navigate independently. Directory listings are
 * fetched on GetMediaThread through ConnectionUtil, and the results are posted back to the UI
 * through mHandler. Playback state is shared through musicUtils, whose current path marks the
 * directory the queue came from; wherever that path matches, the live queue is shown instead of a
 * fresh listing. Mount-status changes, the refresh button, item clicks and back presses all lead
 * into loadDirectory or goback.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.MediaFile;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.widget.adapter.RemoteMediaAdapter;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.expand.XViewPager;
import com.priviren.xcloud.widget.service.MediaPlaybackService;
import com.priviren.xcloud.widget.service.NetTransmissionService;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for page changes, button clicks, touches on the music list and item clicks on both
 * lists.
 */
public class RemoteMediaActivity extends MusicPlayerActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener {

	private ListView videoListView;
	/**
	 * Each adapter holds its page's current remote directory, and that directory's saved scroll
	 * position lives on the MediaFile itself.
	 */
	private RemoteMediaAdapter musicAdapter;
	private RemoteMediaAdapter videoAdapter;

	private RadioButton musicRadioButton;
	private RadioButton videoRadioButton;

	private RelativeLayout noVideoDataTipLayout;
	private RelativeLayout noMusicDataTipLayout;

	/**
	 * Page 0 is music and page 1 is video; every branch on getCurrentItem() relies on this order.
	 */
	private XViewPager viewPager;
	private MPagerAdapter pagerAdapter;
	/**
	 * Filled by initView in the order music, then video, and MPagerAdapter indexes it by position,
	 * so this order must match the page indices.
	 */
	private List<View> views;
	/**
	 * The list of the page being refreshed or navigated back; goback restores its scroll position.
	 */
	private ListView selectListViewExp;
	private ImageButton refreshBtn;
	/**
	 * Created on first need and reused by later loads; onDestroy dismisses it.
	 */
	private XProgressDialog progressDialog;

	private Animation refreshDataAnim;
	private LinearLayout switchMenuLayout;

	private View layoutRoot;
	
	/**
	 * Set by a touch down, a touch move or a tapped track, and cleared on touch up or after
	 * playSelect skips one scroll. While it is true, playSelect does not move the list.
	 */
	private boolean isOnItemClick  =  false;

	private RelativeLayout remoteMusicStorageNotMountLayout;
	private RelativeLayout remoteVideoStorageNotMountLayout;

	public RemoteMediaActivity() {
		// Created here so the list exists before initView appends the two pages.
		views = new ArrayList<View>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.remote_media_layout);
		super.onCreate(savedInstanceState);
		Intent intetnt = new Intent(this, NetTransmissionService.class);
		intetnt.setAction("10");
		startService(intetnt);
	}

	@Override
	protected void onInitEnd() {
		initView();
		initMusicControl();
		initData();
	}

	@Override
	public void playSelect(int playIndex) {
		try {
			if (musicAdapter != null) {
				String path = musicAdapter.getCurRemoteFile()
						.getAbsolutePath();
				if (path != null && path.equals(musicUtils.getCurPath())) {
					 if(!isOnItemClick){
						 musicListView.setSelectionFromTop(playIndex + 1,
							musicListView.getHeight() / 2);
					 }
					 isOnItemClick = false;
				}
			}
		} catch (Exception e) {

		}
	}

	private void initView() {
		topGoBackBtn = (ImageButton) findViewById(R.id.topGoBackBtn);
		// Navigates through onBackPressed, which may only go up one directory, and then finishes
		// the activity anyway.
		topGoBackBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onBackPressed();
				finish();
			}
		});

		topTitleTxv.setOnClickListener(null);
		topTitleTxv.setText(getString(R.string.remote_media_top_title));

		layoutRoot = findViewById(R.id.layout_root);
		switchMenuLayout = (LinearLayout) findViewById(R.id.switchMenuLayout);

		viewPager = (XViewPager) findViewById(R.id.viewPager);
		pagerAdapter = new MPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		refreshBtn = (ImageButton) findViewById(R.id.refreshBtn);
		refreshBtn.setOnClickListener(this);

		View musicView = LayoutInflater.from(this).inflate(
				R.layout.remote_music_list_layout, null);
		View videoView = LayoutInflater.from(this).inflate(
				R.layout.remote_video_list_layout, null);

		musicListView = (ListView) musicView.findViewById(R.id.listView);
		layoutMusic = musicView.findViewById(R.id.layoutMusic);
		noMusicDataTipLayout = (RelativeLayout) musicView
				.findViewById(R.id.noDataTipLayout);
		remoteMusicStorageNotMountLayout = (RelativeLayout) musicView
				.findViewById(R.id.remoteMusicStorageNotMountLayout);

		musicAdapter = new RemoteMediaAdapter(this, FileType.AUDIO, musicListView);
		// The music adapter is also handed to the superclass as its baseAdapter.
		baseAdapter = musicAdapter;

		// Only the music list tracks touches, because only its position is moved by playSelect.
		musicListView.setOnTouchListener(this);
		musicListView.setAdapter(musicAdapter);
		musicListView.setOnItemClickListener(this);

		videoListView = (ListView) videoView.findViewById(R.id.listView);
		noVideoDataTipLayout = (RelativeLayout) videoView
				.findViewById(R.id.noDataTipLayout);
		remoteVideoStorageNotMountLayout = (RelativeLayout) videoView
				.findViewById(R.id.remoteVideoStorageNotMountLayout);

		videoAdapter = new RemoteMediaAdapter(this, FileType.VIDEO, videoListView);
		videoListView.setAdapter(videoAdapter);
		videoListView.setOnItemClickListener(this);

		views.add(musicView);
		views.add(videoView);

		musicRadioButton = (RadioButton) findViewById(R.id.musicRadioButton);
		videoRadioButton = (RadioButton) findViewById(R.id.videoRadioButton);

		// Checks the music radio button to match page 0, which the pager shows first.
		showLeftMenu(true);
		musicRadioButton.setOnClickListener(this);
		videoRadioButton.setOnClickListener(this);
	}

	/**
	 * Keeps the radio pair in step with the page: true checks music, false checks video.
	 */
	protected void showLeftMenu(boolean isShow) {
		if (isShow) {
			musicRadioButton.setChecked(true);
		} else {
			videoRadioButton.setChecked(true);
		}
	}

	/**
	 * Handles two entry paths. When opened from the notification, it restores the playback queue
	 * into the music list, or stops the playback service and finishes if the queue is empty.
	 * Otherwise it shows the queue if the music adapter already points at the queue's directory,
	 * and if not it loads that directory behind a cancellable progress dialog.
	 */
	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle b = intent.getBundleExtra("data");
			if ((b != null) && b.getBoolean("notification", false)) {
				if (musicUtils != null) {
					playList = musicUtils.getQueue();
					if (playList != null && !playList.isEmpty()) {
						layoutMusic.setVisibility(View.VISIBLE);
						musicAdapter.setDataAndUpdateUI(playList);
						musicListView.setSelection(musicUtils.getQueuePosition());
						resume();
						// The title and current directory come from the parent of the first queued
						// file, so the queue is shown as that directory's content.
						MediaFile curRemoteFile = playList.get(0).getParent();
						musicAdapter.setCurRemoteFile(curRemoteFile);
						topTitleTxv.setText(curRemoteFile.getMusicName());
						refreshMenuUI();
						pagerAdapter.notifyDataSetChanged();
						return;
					} else {
						Intent playIntent = new Intent(this, MediaPlaybackService.class);
						stopService(playIntent);
						this.finish();
					}
				}
				// Also reached when musicUtils is null, which leaves the lists empty.
				return;
			}
		}
		MediaFile curRemoteFile = musicAdapter.getCurRemoteFile();
		String path = curRemoteFile.getAbsolutePath();
		// At the root, the absolute path is null or empty, so this test fails and the directory is
		// loaded from the device.
		if (!(musicUtils == null) && !(path == null)
				&& path.equals(musicUtils.getCurPath())) {
			playList = musicUtils.getQueue();
			musicPlayAdapter.setDataAndUpdateUI(playList);
			musicListView.setSelection(musicUtils.getQueuePosition());
		} else {
			progressDialog = XProgressDialog.show(this,getString(R.string.loading_remote_music_tip));
			progressDialog.setCancelable(true);
			// Cancelling the dialog also navigates back, so the user is not left on an unfinished
			// listing.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					progressDialog.dismiss();
					onBackPressed();
				}
			});
			resume();
			loadDirectory(musicAdapter);
		}
		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Reloads only the page currently shown, and records its list for later scroll handling.
	 */
	public void onRefresh() {
		int currentItem = viewPager.getCurrentItem();
		if (currentItem == 0) {
			selectListViewExp = musicListView;
			loadDirectory(musicAdapter);
		} else {
			selectListViewExp = videoListView;
			loadDirectory(videoAdapter);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.refreshBtn:
			
			// Refreshes only when a device is connected and its storage is mounted; otherwise it
			// shows a toast.
			if (global.getCurConnectedDevice() != null
					&& global.getCurConnectedDevice().getRemoteStorageMountStatus() == RemoteStorageMountStatus.STATUS_MOUNTED){
				onRefresh();
			}else{
				XToast.showToast(R.string.xcloud_share_storage_not_mounted_tip, 0);
			}
			break;
		case R.id.musicRadioButton:
			viewPager.setCurrentItem(0);
			break;
		case R.id.videoRadioButton:
			viewPager.setCurrentItem(1);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		goback();
	}

	/**
	 * Moves the shown page up one directory. It leaves the activity instead when there is no
	 * current directory, the storage is not mounted, or the current directory has a null path,
	 * which is the root. The parent's contents come from its cached child list rather than from a
	 * new fetch, and its saved first visible position is restored.
	 */
	private void goback() {
		int currentItem = viewPager.getCurrentItem();
		RemoteMediaAdapter adapter;
		MediaFile curRemoteFile;
		if (currentItem == 0) {
			selectListViewExp = musicListView;
			adapter = musicAdapter;
			curRemoteFile = adapter.getCurRemoteFile();
		} else {
			selectListViewExp = videoListView;
			adapter = videoAdapter;
			curRemoteFile = adapter.getCurRemoteFile();
		}
		if (curRemoteFile == null || (!hasStorage())) {
			super.onBackPressed();
		} else {
			if (curRemoteFile.getAbsolutePath() != null) {
				curRemoteFile = curRemoteFile.getParent();
				String title = curRemoteFile.getMusicName();
				// A directory with no name, such as the root, falls back to the page's menu label.
				if (title == null) {
					if(adapter.getFileType() == FileType.AUDIO){
						title = getString(R.string.remote_media_music_menu_text);
					}else{
						title = getString(R.string.remote_media_video_menu_text);
					}
				}

				topTitleTxv.setText(title);
				List<MediaFile> tempPlayList;
				if (currentItem == 0) {
					// Going up into the directory the queue came from shows the live queue, so
					// play marks stay correct, and brings back the player bar.
					if (curRemoteFile.getAbsolutePath() != null
							&& curRemoteFile.getAbsolutePath().equals(
									musicUtils.getCurPath())) {
						tempPlayList = musicUtils.getQueue();
						layoutMusic.setVisibility(View.VISIBLE);
					} else {
						tempPlayList = curRemoteFile.getChildList();
						layoutMusic.setVisibility(View.GONE);
					}
					noMusicDataTipLayout.setVisibility(View.GONE);
					remoteMusicStorageNotMountLayout.setVisibility(View.GONE);
				} else {
					tempPlayList = curRemoteFile.getChildList();
					noVideoDataTipLayout.setVisibility(View.GONE);
					remoteVideoStorageNotMountLayout.setVisibility(View.GONE);
				}
				adapter.setCurRemoteFile(curRemoteFile);
				adapter.setDataAndUpdateUI(tempPlayList);
				// listviewFirstPosition was recorded by onItemClick just before the directory was
				// entered.
				selectListViewExp.setSelection(curRemoteFile.listviewFirstPosition);
				// Back at the root, the page tabs and swiping come back.
				refreshMenuUI();
			} else {
				super.onBackPressed();
			}
		}
	}

	public void onPageScrollStateChanged(int arg0) {
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * Brings the radio buttons, title and tip overlays in line with the new page. It starts a load
	 * only when the page's adapter reports no list, as on the first visit to a page.
	 */
	public void onPageSelected(int position) {
		List<MediaFile> lists = null;
		String title = null;
		RemoteMediaAdapter adapter = null;
		if (position == 0) {
			showLeftMenu(true);
			if (!(musicAdapter == null)) {
				adapter = musicAdapter;
				title = musicAdapter.getCurRemoteFile().getMusicName();
				lists = musicAdapter.getPlayList();
				if(hasStorage() && lists != null && !lists.isEmpty()){
					noMusicDataTipLayout.setVisibility(View.GONE);
					remoteMusicStorageNotMountLayout.setVisibility(View.GONE);
				}
			}
			// getMusicName is null at the root, so the page label is used instead.
			if (title == null) {
				title = getString(R.string.remote_media_music_menu_text);
			}
		} else {
			showLeftMenu(false);
			if (!(videoAdapter == null)) {
				adapter = videoAdapter;
				title = videoAdapter.getCurRemoteFile().getMusicName();
				lists = videoAdapter.getPlayList();
				if(hasStorage() && lists != null && !lists.isEmpty()){
					noVideoDataTipLayout.setVisibility(View.GONE);
					remoteVideoStorageNotMountLayout.setVisibility(View.GONE);
				}
			}
			if (title == null) {
				title = getString(R.string.remote_media_video_menu_text);
			}
		}
		topTitleTxv.setText(title);
		if (lists == null) {
			loadDirectory(adapter);
		}
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Returns true only when a device is connected and reports STATUS_MOUNTED; no device, or any
	 * other status, gives false.
	 */
	private boolean hasStorage() {
		boolean hasStorage = false;
		if(global.getCurConnectedDevice() != null){
			RemoteStorageMountStatus remoteStorageMountStatus = global.getCurConnectedDevice().getRemoteStorageMountStatus();
			switch (remoteStorageMountStatus) {
				case STATUS_MOUNTED:
					hasStorage = true;
					break;
				case STATUS_NOT_MOUNT:
					hasStorage = false;
					break;
			}
		}
		return hasStorage;
	}

	/**
	 * A directory saves the scroll position, becomes the adapter's current directory and is
	 * loaded. A video file opens in an external player. An audio file either plays at its position
	 * in the existing queue or replaces the queue with this directory's list first.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RemoteMediaAdapter adapter;
		if (parent == musicListView) {
			adapter = musicAdapter;
		} else {
			adapter = videoAdapter;
		}
		MediaFile file = adapter.getItem(position);
		if (file.isDirectory()) {
			if (!(adapter.getCurRemoteFile() == null)) {
				adapter.getCurRemoteFile().listviewFirstPosition = musicListView
						.getFirstVisiblePosition();
			}
			adapter.setCurRemoteFile(file);
			loadDirectory(adapter);
		} else {
			if (adapter.getFileType() == FileType.VIDEO) {
				Uri uri = Uri.parse(file.getPlayPath());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(uri, "video/*");
				// startActivity throws when no app handles the intent, and the catch keeps the
				// activity running.
				try {
					sendBroadcast(new Intent("com.priviren.music.stop"));
					startActivity(intent);
				} catch (Exception e) {

				}
			} else if (!(musicUtils == null)) {
				// Stops playSelect from scrolling the list in reaction to this tap.
				isOnItemClick =	true;
				// If this directory is the queue's source, the queue already matches the list, so
				// only the position changes.
				if (!(adapter.getCurRemoteFile() == null)
						&& adapter.getCurRemoteFile().getAbsolutePath() != null
						&& adapter.getCurRemoteFile().getAbsolutePath()
								.equals(musicUtils.getCurPath())) {
					layoutMusic.setVisibility(View.VISIBLE);
					musicUtils.play(position);
				} else {
					musicUtils.setActivityClass(RemoteMediaActivity.class, false);
					musicUtils.enqueue(adapter.getPlayList(), true);
					playList = musicUtils.getQueue();
					musicUtils.play(position);
					// Recording the directory's path lets later loads, back steps and playSelect
					// recognise it as the queue's source.
					if (adapter.getCurRemoteFile() != null && adapter.getCurRemoteFile().getAbsolutePath() != null) {
						musicUtils.setCurPath(adapter.getCurRemoteFile().getAbsolutePath());
					}
					layoutMusic.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onRemoteStorageMountStatusChanged(
			RemoteStorageMountStatus preStatus,
			RemoteStorageMountStatus curStatus) {
		super.onRemoteStorageMountStatusChanged(preStatus, curStatus);
		refreshRemoteStorageUI();
	}
	
	/**
	 * When the storage is mounted, the other page's not-mounted tip is hidden here, and the
	 * current page's tip is cleared by the reload that onRefresh starts. When it is not mounted,
	 * both pages are emptied and show the tip, music is told to stop, and the player bar is
	 * hidden.
	 */
	private void refreshRemoteStorageUI(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(global.getCurConnectedDevice() != null){
					RemoteStorageMountStatus remoteStorageMountStatus = global.getCurConnectedDevice().getRemoteStorageMountStatus();
					switch (remoteStorageMountStatus) {
						case STATUS_MOUNTED:
							if(viewPager.getCurrentItem() == 0){
								remoteVideoStorageNotMountLayout.setVisibility(View.GONE);
							}else{
								remoteMusicStorageNotMountLayout.setVisibility(View.GONE);
							}
							onRefresh();
							break;
						case STATUS_NOT_MOUNT:
							remoteMusicStorageNotMountLayout.setVisibility(View.VISIBLE);
							remoteVideoStorageNotMountLayout.setVisibility(View.VISIBLE);
							if(musicAdapter != null){
								musicAdapter.setDataAndUpdateUI(null);
							}
							if(videoAdapter != null){
								videoAdapter.setDataAndUpdateUI(null);
							}
							sendBroadcast(new Intent("com.priviren.music.stop"));
							layoutMusic.setVisibility(View.GONE);
							break;
					}
				}
			}
		});
	}
	

	/**
	 * Returns quietly if ConnectionUtil.checkStatus fails. If no storage is mounted, it shows the
	 * not-mounted tip instead of loading. Only one load runs at a time: a call made while
	 * getMediaThread is alive is dropped, not queued. Otherwise it sets the title, shows the
	 * loading dialog, spins the refresh button and starts the fetch for the adapter's current
	 * directory.
	 */
	private void loadDirectory(final RemoteMediaAdapter adapter) {
		if (!ConnectionUtil.checkStatus(this, true)) {
			return;
		}
		if(!hasStorage()){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ((!(progressDialog == null))
							&& progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if(adapter.getFileType() == FileType.AUDIO){
						remoteMusicStorageNotMountLayout.setVisibility(View.VISIBLE);
					}else{
						remoteVideoStorageNotMountLayout.setVisibility(View.VISIBLE);
					}
				}
			});
			return;
		}

		if (getMediaThread == null || !getMediaThread.isAlive()) {
			String title = adapter.getCurRemoteFile().getMusicName();
			if (title == null) {
				if(adapter.getFileType() == FileType.AUDIO){
					title = getString(R.string.remote_media_music_menu_text);
				}else{
					title = getString(R.string.remote_media_video_menu_text);
				}
			}
			topTitleTxv.setText(title);
			// An existing dialog is reused with a message for this page's media type, so one
			// dialog covers every load.
			if ((!(progressDialog == null))) {
				String msg;
				if(adapter.getFileType() == FileType.AUDIO){
					msg = getString(R.string.loading_remote_music_tip);
				}else{
					msg = getString(R.string.loading_remote_video_tip);
				}
				progressDialog.setMessage(msg);
				progressDialog.show();
			} else {
				String msg;
				if(adapter.getFileType() == FileType.AUDIO){
					msg = getString(R.string.loading_remote_music_tip);
				}else{
					msg = getString(R.string.loading_remote_video_tip);
				}
				progressDialog = XProgressDialog.show(this, msg);
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						progressDialog.dismiss();
						onBackPressed();
					}
				});
			}
			// Loaded once and reused on later refreshes.
			if (refreshDataAnim == null) {
				refreshDataAnim = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.anim_refresh_data);
			}

			refreshBtn.startAnimation(refreshDataAnim);

			getMediaThread = new GetMediaThread(adapter, this);
			getMediaThread.start();
		}
	}

	/**
	 * Checked by loadDirectory so that at most one listing fetch is alive.
	 */
	private GetMediaThread getMediaThread;

	/**
	 * Fetches a listing off the UI thread, stores it on the directory, then applies every view
	 * change through mHandler.
	 */
	class GetMediaThread extends Thread {

		private RemoteMediaAdapter remoteMediaAdapter;
		private Context cxt;

		public GetMediaThread(RemoteMediaAdapter remoteMediaAdapter, Context cxt) {
			this.remoteMediaAdapter = remoteMediaAdapter;
			this.cxt = cxt;
		}

		@Override
		public void run() {
			// Returns null when the fetch fails, and an empty list when the directory has no
			// media.
			final List<MediaFile> resultList = ConnectionUtil.getMediaDirectory(
					remoteMediaAdapter.getFileType(),
					remoteMediaAdapter.getCurRemoteFile());
			if (resultList == null) {
				mHandler.post(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						XToast.showToast(R.string.get_remotefile_faile, 0);
					}
				});
			}
			// The result, even a null one, is cached as the directory's children, and goback later
			// reads it to show this directory without fetching again.
			remoteMediaAdapter.getCurRemoteFile().setChildList(resultList);
			mHandler.post(new Runnable() {
				public void run() {
					refreshBtn.clearAnimation();
					if ((!(progressDialog == null))
							&& progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (!(musicUtils == null)) {
						String path = remoteMediaAdapter.getCurRemoteFile()
								.getAbsolutePath();
						refreshMenuUI();
						// An empty result for a directory that is not the queue's source clears
						// the list and shows the no-data tip. The queue's own directory falls
						// through, so the live queue is kept.
						if ((resultList == null || resultList.isEmpty())
								&& (!(path == null))
								&& (!path.equals(musicUtils.getCurPath()))) {
							remoteMediaAdapter.setDataAndUpdateUI(null);
							if(remoteMediaAdapter.getFileType() == FileType.AUDIO){
								noMusicDataTipLayout.setVisibility(View.VISIBLE);
							}else{
								noVideoDataTipLayout.setVisibility(View.VISIBLE);
							}
						} else {
							if(remoteMediaAdapter.getFileType() == FileType.AUDIO){
								noMusicDataTipLayout.setVisibility(View.GONE);
								remoteMusicStorageNotMountLayout.setVisibility(View.GONE);
								// Reloading the queue's own directory: the fresh listing becomes
								// the new queue, and the file that was playing is found in it
								// again.
								if (!(path == null)
										&& path.equals(musicUtils.getCurPath())) {
									MediaFile file = musicUtils
											.getMediaFile();
									file.setPlay(false);
									musicUtils.enqueue(resultList, true);
									playList = musicUtils
											.getQueue();
									musicUtils.setCurPath(path);
									remoteMediaAdapter.setDataAndUpdateUI(playList);
									int l = playList.size();
									boolean canAdd = true;
									// Find the playing file in the reloaded queue and carry its error state over
									for (int i = 0; i < l; i++) {
										MediaFile file_temp = playList
												.get(i);
										if (file_temp.getPlayPath().equals(
												file.getPlayPath())&&!file_temp.isDirectory()) {
											canAdd = false;
											file_temp.setErr(file.isErr());
											file = file_temp;
											file.setPlay(true);
											musicListView
													.setSelection(i);
											break;
										}
									}
									if (canAdd) {
										file.setPlay(true);
										playList.add(file);
									}
									// The player is pointed at the entry that now sits in the new
									// queue.
									musicUtils
											.setPlayingMediaFile(file);
									layoutMusic.setVisibility(View.VISIBLE);
									showBuffering();
								} else {
									layoutMusic.setVisibility(View.GONE);
									remoteMediaAdapter.setDataAndUpdateUI(resultList);
								}
							}else{
								remoteMediaAdapter.setDataAndUpdateUI(resultList);
								noVideoDataTipLayout.setVisibility(View.GONE);
								remoteVideoStorageNotMountLayout.setVisibility(View.GONE);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Serves the two pre-inflated pages from views, adding and removing the same View objects.
	 * isViewFromObject compares by identity because instantiateItem returns the view itself. No
	 * page state is saved or restored.
	 */
	class MPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View container, int position, Object object) {
			View view = views.get(position);
			((ViewGroup) container).removeView(view);
		}

		public void finishUpdate(View arg0) {
		}

		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view = views.get(position);
			((ViewGroup) container).addView(view);
			return view;
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View arg0) {
		}

	}

	/**
	 * Returns false so the list still scrolls and fires item clicks after the flag is updated.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		int itemAction = event.getAction();
		if (itemAction == MotionEvent.ACTION_DOWN) {
			isOnItemClick =	true;
		} else if (itemAction == MotionEvent.ACTION_MOVE) {
			isOnItemClick =	true;
		} else if (itemAction == MotionEvent.ACTION_UP) {
			isOnItemClick =	false;
		}

		return false;
	}

	/**
	 * Tabs and swiping are available only at a page's root; inside a directory the pager is
	 * locked, so back navigation stays on that page.
	 */
	private void refreshMenuUI() {
		if (isRoot()) {
			switchMenuLayout.setVisibility(View.VISIBLE);

			viewPager.setScrollable(true);
		} else {
			switchMenuLayout.setVisibility(View.GONE);

			viewPager.setScrollable(false);
		}
	}

	/**
	 * The shown page is at its root when its adapter has no current directory or that directory's
	 * path is null or empty.
	 */
	private boolean isRoot() {
		int currentItem = viewPager.getCurrentItem();
		MediaFile curRemoteFile;
		if (currentItem == 0) {
			curRemoteFile = musicAdapter.getCurRemoteFile();
		} else {
			curRemoteFile = videoAdapter.getCurRemoteFile();
		}
		return (curRemoteFile == null) ? true : TextUtils.isEmpty(curRemoteFile
				.getAbsolutePath());
	}
}
