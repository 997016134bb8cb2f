/*
 * Browses remote folders for audio files and either plays them through musicUtils or queues the
 * selected files for download. The left menu sets play mode and the right menu sets select mode;
 * the adapter, the bottom layouts and onItemClick all follow isLeft. Folder listings are fetched
 * on a GetMusicThread and applied on mHandler. That step also links each new folder to the
 * previous one through setParent, and goback later walks those links up. The path
 * "$DEFAULT_MUSIC$" marks the root folder. Comparing a folder's path with musicUtils.getCurPath()
 * decides whether the folder on screen is the one whose queue is playing. onInitEnd needs the
 * order initView, initMusicControl, initData.
 */
package com.priviren.xcloud.widget.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.DTConnection;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.MediaFile;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.expandwidget.ProgressDialogExp;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.RemoteFileFilter;
import com.priviren.xcloud.manager.DownloadQueueManager;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.widget.adapter.MusicPlayAdapter;
import com.priviren.xcloud.widget.service.MediaPlaybackService;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

public class RemoteMusicActivity extends MusicPlayerActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {
	private View layoutAll;
	private View layoutFile;
	/**
	 * Folder whose children are listed; the mHandler step of GetMusicThread replaces it, goback
	 * moves it to its parent, and its listviewFirstPosition holds the saved scroll offset.
	 */
	private RemoteFile curRemoteFile;
	/**
	 * Most recently started fetch; a posted result is dropped unless this field still points to
	 * the thread that produced it.
	 */
	private GetMusicThread getMusicThread;
	private boolean isLeft = false; // 当前是否为左菜单（播放）模式
	private ProgressDialog progressDialog;
	private View layoutRoot;
	private ImageView btnSelectOk;
	private ImageView btnSelectAll;
	private TextView txtSelectNum;

	private DownloadRemoteFileThread downloadRemoteFileThread;

	/**
	 * MediaFile wrappers for the children of the listed folder, kept so that tapping a file in a
	 * folder that is not playing can enqueue the whole folder.
	 */
	private ArrayList<MediaFile> tempPlayList;

	/**
	 * Set when the user taps a file to play it, so that the next playSelect call leaves the list
	 * where the user tapped instead of centring it.
	 */
	private boolean isOnItemClick = false;

	/**
	 * Leaves the screen when the path is the "$DEFAULT_PIC$" marker; otherwise moves to the parent
	 * using its cached child list, without a network request. If the parent is the playing folder,
	 * the live queue is shown and the controls appear only in play mode; otherwise the children
	 * are rewrapped and the controls are hidden. The scroll offset saved by onScrollStateChanged
	 * is restored. Without a parent, curRemoteFile is reset to a root folder before leaving.
	 */
	private void goback() {
		if (curRemoteFile != null) {
			if ("$DEFAULT_PIC$".equals(curRemoteFile.getAbsolutePath())) {
				super.onBackPressed();
				return;
			}
			curRemoteFile = curRemoteFile.getParent();
			if (curRemoteFile != null) {
				if (curRemoteFile.getAbsolutePath().equals(
						musicUtils.getCurPath())) {
					if (isLeft) {
						layoutMusic.setVisibility(View.VISIBLE);
					}
					tempPlayList = musicUtils.getQueue();
				} else {
					List<RemoteFile> childList = curRemoteFile.getChildList();
					tempPlayList = new ArrayList<MediaFile>();
					for (int i = 0, size = childList.size(); i < size; i++) {
						tempPlayList.add(new MediaFile(childList.get(i)));
					}
					layoutMusic.setVisibility(View.GONE);
				}
				musicPlayAdapter.setDataAndUpdateUI(tempPlayList);
				musicListView.setSelection(curRemoteFile.listviewFirstPosition);
			} else {
				curRemoteFile = new RemoteFile();
				curRemoteFile.setAbsolutePath("$DEFAULT_MUSIC$");
				curRemoteFile.setName("$DEFAULT_MUSIC$");
				curRemoteFile.setChecked(false);
				curRemoteFile.setDirectory(true);
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Three launch cases. No "notification" flag: load the root. Flag true: rebuild the view from
	 * the current queue, or stop MediaPlaybackService and finish when the queue is empty. Null
	 * intent: load the root as well. If a fetch is still alive, it is only disabled and nothing
	 * new is started; disable clears a flag that run reads once at its start.
	 */
	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle data = intent.getBundleExtra("data");
			if (data == null || !data.getBoolean("notification", false)) {
				if (getMusicThread != null && getMusicThread.isAlive()) {
					getMusicThread.disable();
				} else {
					RemoteFile remoteFile = new RemoteFile();
					remoteFile.setAbsolutePath("$DEFAULT_MUSIC$");
					remoteFile.setName("$DEFAULT_MUSIC$");
					remoteFile.setChecked(false);
					remoteFile.setDirectory(true);
					// When the root is already the playing folder, its queue is shown at once
					// without a dialog; the root is fetched in both cases. Cancelling the dialog
					// dismisses it and navigates back.
					if (musicUtils != null
							&& remoteFile.getAbsolutePath().equals(
									musicUtils.getCurPath())) {
						playList = musicUtils.getQueue();
						musicPlayAdapter.setDataAndUpdateUI(playList);
						musicListView
								.setSelection(musicUtils.getQueuePosition());
					} else {
						progressDialog = ProgressDialogExp
								.show(this,
										"",
										getString(R.string.loading_remote_music_tip));
						progressDialog.setCancelable(true);
						progressDialog
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										progressDialog.dismiss();
										onBackPressed();
									}
								});
					}
					resume();
					getMusicThread = new GetMusicThread(remoteFile, this);
					getMusicThread.start();
				}
			} else {
				if (musicUtils != null) {
					playList = musicUtils.getQueue();
					if (playList == null || playList.isEmpty()) {
						stopService(new Intent(this,
								MediaPlaybackService.class));
						finish();
						return;
					}
					layoutMusic.setVisibility(View.VISIBLE);
					musicPlayAdapter.setDataAndUpdateUI(playList);
					musicListView.setSelection(musicUtils.getQueuePosition());
					resume();
					// curRemoteFile becomes a directory at the playing path whose children are the
					// queue's remote files, so back navigation and scroll saving have a current
					// folder when opened from the notification.
					curRemoteFile = new RemoteFile();
					curRemoteFile.setAbsolutePath(musicUtils.getCurPath());
					curRemoteFile.setChecked(false);
					curRemoteFile.setDirectory(true);
					int size = playList.size();
					List<RemoteFile> list = new ArrayList<RemoteFile>();
					for (int i = 0; i < size; i++) {
						list.add(playList.get(i).getRemoteFile());
					}
					curRemoteFile.setChildList(list);
				}
			}
		} else {
			if (getMusicThread != null && getMusicThread.isAlive()) {
				getMusicThread.disable();
			} else {
				RemoteFile remoteFile = new RemoteFile();
				remoteFile.setAbsolutePath("$DEFAULT_MUSIC$");
				remoteFile.setName("$DEFAULT_MUSIC$");
				remoteFile.setChecked(false);
				remoteFile.setDirectory(true);
				if (musicUtils != null
						&& remoteFile.getAbsolutePath().equals(
								musicUtils.getCurPath())) {
					playList = musicUtils.getQueue();
					musicPlayAdapter.setDataAndUpdateUI(playList);
					musicListView.setSelection(musicUtils.getQueuePosition());
				} else {
					progressDialog = ProgressDialogExp
							.show(this,
									"",
									getString(R.string.loading_remote_music_tip));
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							progressDialog.dismiss();
							onBackPressed();
						}
					});
				}
				resume();
				getMusicThread = new GetMusicThread(remoteFile, this);
				getMusicThread.start();
			}
		}
	}

	/**
	 * The adapter is created before showLeft so that setMode reaches it. Because isLeft starts
	 * false, the final showLeft call switches into play mode. With curRemoteFile still null at
	 * that point, layoutMusic starts hidden.
	 */
	private void initView() {
		musicPlayAdapter = new MusicPlayAdapter(this);
		topTitleTxv.setText(R.string.music_title);
		leftMenuTxv.setText(R.string.play);
		rightMenuTxv.setText(R.string.download);
		layoutRoot = findViewById(R.id.layout_root);
		layoutRoot.setBackgroundResource(R.drawable.remote_music_bg);
		txtSelectNum = (TextView) findViewById(R.id.txtSelectNum);
		btnSelectOk = (ImageView) findViewById(R.id.btnSelectOk);
		btnSelectOk.setImageResource(R.drawable.download_btn_bg);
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
		musicListView.setOnScrollListener(this);
		musicListView.setOnItemClickListener(this);
		showLeft();
	}

	/**
	 * Ignores null and non-directory input and clears any selection first. It fetches only when
	 * ConnectionUtil.checkStatus passes. If a fetch is alive, this call just disables it.
	 * Cancelling the dialog nulls getMusicThread, so the thread's posted result fails the identity
	 * check and is discarded.
	 */
	private void loadDirectory(RemoteFile child) {
		if (child != null && child.isDirectory()) {
			// 加载文件夹
			// 文件夹数据全部不选
			musicPlayAdapter.selectAll(false);
			btnSelectAll.setImageResource(R.drawable.local_choose_btn);
			if (ConnectionUtil.checkStatus(this, true)) {
				if (getMusicThread != null && getMusicThread.isAlive()) {
					getMusicThread.disable();
				} else {
					progressDialog = ProgressDialogExp
							.show(this,
									"",
									getString(R.string.loading_remote_music_tip));
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							progressDialog.dismiss();
							getMusicThread = null;
							onBackPressed();
						}
					});
					getMusicThread = new GetMusicThread(child, this);
					getMusicThread.start();
				}
			}
		}
	}

	/**
	 * Acts only on a real mode change. The playback bar appears only when the listed folder is the
	 * playing one, and the select-all and file bars are hidden.
	 */
	private void showLeft() {
		if (!isLeft) {
			isLeft = true;
			showLeftMenu(isLeft);
			if (musicPlayAdapter != null) {
				musicPlayAdapter.setMode(isLeft);
			}
			if (curRemoteFile != null
					&& curRemoteFile.getAbsolutePath().equals(
							musicUtils.getCurPath())) {
				layoutMusic.setVisibility(View.VISIBLE);
			} else {
				layoutMusic.setVisibility(View.GONE);
			}
			layoutAll.setVisibility(View.GONE);
			layoutFile.setVisibility(View.GONE);
		}
	}

	/**
	 * Select mode always hides the playback bar and shows the select-all and download bars.
	 */
	private void showRight() {
		if (isLeft) {
			isLeft = false;
			showLeftMenu(isLeft);
			if (musicPlayAdapter != null) {
				musicPlayAdapter.setMode(isLeft);
			}
			layoutMusic.setVisibility(View.GONE);
			layoutAll.setVisibility(View.VISIBLE);
			layoutFile.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Resets a no-data background left by an empty folder and clears the selection before
		// goback changes folders.
		layoutRoot.setBackgroundResource(R.drawable.remote_music_bg);
		if (musicPlayAdapter != null) {
			musicPlayAdapter.selectAll(false);
		}
		goback();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftMenuTxv:
			showLeft();
			break;
		case R.id.rightMenuTxv:
			showRight();
			break;
		case R.id.btnSelectAll:
			if (musicPlayAdapter != null) {
				// The icon and the count are read back from the adapter after the call, so they
				// show whatever selection state selectAll left.
				musicPlayAdapter.selectAll();
				if (musicPlayAdapter.isSelectAll()) {
					btnSelectAll.setImageResource(R.drawable.local_choose_btn_bg);
				} else {
					btnSelectAll.setImageResource(R.drawable.local_choose_btn);
				}
				txtSelectNum.setText(getString(
						R.string.local_file_checked_nums,
						musicPlayAdapter.getSelectLength()));
			}
			break;
		case R.id.btnSelectOk:
			if (musicPlayAdapter != null) {
				List<MediaFile> list = musicPlayAdapter.getSelectList();
				// An empty selection shows a tip and starts no download thread.
				if (list.size() == 0) {
					ToastExp.makeText(this, R.string.please_choose_file_tip,
							Toast.LENGTH_SHORT).show();
					return;
				}

				downloadRemoteFileThread = new DownloadRemoteFileThread(
						list, this);
				downloadRemoteFileThread.start();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.music_play_layout);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onInitEnd() {
		initView();
		initMusicControl();
		initData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MediaFile mediaFile = musicPlayAdapter.getItem(position);
		// Directories open in either mode. Files play in play mode and toggle selection in select
		// mode.
		if (mediaFile.isDirectory()) {
			loadDirectory(mediaFile.getRemoteFile());
		} else {
			if (isLeft) {
				// 播放音乐
				if (musicUtils != null) {
					isOnItemClick = true;
					// In the playing folder the adapter already shows the queue, so the tapped
					// position indexes it directly. Otherwise the folder's tempPlayList replaces
					// the queue, so position still matches the rows on screen. setCurPath then
					// makes this folder count as playing in later checks.
					if (curRemoteFile != null
							&& curRemoteFile.getAbsolutePath().equals(
									musicUtils.getCurPath())) {
						layoutMusic.setVisibility(View.VISIBLE);
						musicUtils.play(position);
					} else {
						if (tempPlayList == null) {
							tempPlayList = new ArrayList<MediaFile>();
						}
						musicUtils.setActivityClass(RemoteMusicActivity.class);
						musicUtils.enqueue(tempPlayList, true);
						playList = musicUtils.getQueue();
						musicUtils.play(position);
						if (curRemoteFile != null) {
							musicUtils.setCurPath(curRemoteFile
									.getAbsolutePath());
						}
						layoutMusic.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// 选择
				musicPlayAdapter.select(position);
				txtSelectNum.setText(getString(
						R.string.local_file_checked_nums,
						musicPlayAdapter.getSelectLength()));
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Only the idle state is handled, saving the first visible row on the folder so goback can
		// restore it.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// 当不滚动时
			if (curRemoteFile != null) {
				curRemoteFile.listviewFirstPosition = musicListView
						.getFirstVisiblePosition();
			}
			break;
		}
	}

	@Override
	public void playSelect(int position) {
		// Centres the given row at half the list height, and only while the playing folder is on
		// screen and the change did not come from a tap. A null curRemoteFile or musicUtils throws
		// here; the empty catch absorbs it and nothing moves.
		try {
			if (curRemoteFile.getAbsolutePath().equals(musicUtils.getCurPath())) {
				if (!isOnItemClick) {
					musicListView.setSelectionFromTop(position,
							musicListView.getHeight() / 2);
				}
				isOnItemClick = false;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 获取远程文件列表线程
	 */
	private class GetMusicThread extends Thread {
		/**
		 * Read once at the start of run; clearing it later does not stop a fetch already under
		 * way.
		 */
		private boolean isValidate = true;
		private RemoteFile remoteFile;
		private Context cxt;

		private GetMusicThread(RemoteFile remoteFile, Context cxt) {
			this.remoteFile = remoteFile;
			this.cxt = cxt;
		}

		public void disable() {
			isValidate = false;
		}

		@Override
		public void run() {
			// The filter keeps directories and names that FileType classifies as AUDIO. On
			// ConnectException the dialog is closed and an error toast shown, but processing goes
			// on with the empty list created above.
			if (isValidate && remoteFile != null && remoteFile.isDirectory()) {
				List<RemoteFile> remoteFileList = new ArrayList<RemoteFile>();
				try {
					remoteFileList = ConnectionUtil.getDirectory(remoteFile,
							new RemoteFileFilter() {

								@Override
								public boolean accept(RemoteFile mRemoteFile) {
									return (FileType.getFileType(mRemoteFile
											.getName()) == FileType.AUDIO)
											|| mRemoteFile.isDirectory();
								}
							});
				} catch (ConnectException e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							ToastExp.makeText(cxt,
									R.string.get_remotefile_faile,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
				final List<RemoteFile> fetchedList = remoteFileList;
				// True when the fetch returned at least one entry; false sends a folder that is
				// not playing to the no-data background.
				final boolean bool = remoteFileList != null
						&& !remoteFileList.isEmpty();
				final ArrayList<MediaFile> fetchedPlayList = new ArrayList<MediaFile>();
				for (int i = 0, size = remoteFileList.size(); i < size; i++) {
					fetchedPlayList.add(new MediaFile(remoteFileList.get(i)));
				}
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Drops the result when a newer thread has been started or a cancel has
						// nulled the field.
						if (getMusicThread != GetMusicThread.this) {
							return;
						}
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// Links the fetched folder under the current one before replacing it;
						// goback relies on this chain.
						remoteFile.setParent(curRemoteFile);
						curRemoteFile = remoteFile;
						curRemoteFile.setChildList(fetchedList);
						tempPlayList = fetchedPlayList;
						if (musicUtils != null) {
							if ((!bool && !remoteFile.getAbsolutePath().equals(
									musicUtils.getCurPath()))) {
								layoutRoot
										.setBackgroundResource(R.drawable.remote_no_data_bg);
								musicPlayAdapter
										.setDataAndUpdateUI(new ArrayList<MediaFile>());
							} else {
								layoutRoot
										.setBackgroundResource(R.drawable.remote_music_bg);
								// Entering the playing folder re-enqueues the fresh listing and
								// looks for the playing track by play path among non-directories.
								// Example: B was playing and the listing is [dir X, A, B]; B at
								// index 2 is marked playing and scrolled to. If the listing is
								// only [dir X, A], the old B is appended at index 2 so the playing
								// track stays visible.
								if (remoteFile.getAbsolutePath().equals(
										musicUtils.getCurPath())) {
									MediaFile mediaFile = musicUtils
											.getMediaFile();
									mediaFile.setPlay(false);
									musicUtils.enqueue(tempPlayList, true);
									playList = musicUtils.getQueue();
									musicUtils.setCurPath(remoteFile
											.getAbsolutePath());
									musicPlayAdapter.setDataAndUpdateUI(playList);
									boolean isAdd = true;
									for (int i = 0; i < playList.size(); i++) {
										MediaFile file = playList.get(i);
										if (file.getPlayPath().equals(
												mediaFile.getPlayPath()) && !file.isDirectory()) {
											isAdd = false;
											file.setPlay(true);
											musicListView.setSelection(i);
											mediaFile = file;
											break;
										}
									}
									if (isAdd) {
										mediaFile.setPlay(true);
										playList.add(mediaFile);
									}
									musicUtils.setPlayingMediaFile(mediaFile);
									layoutMusic.setVisibility(View.VISIBLE);
								} else {
									layoutMusic.setVisibility(View.GONE);
									musicPlayAdapter
											.setDataAndUpdateUI(tempPlayList);
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * 下载远程文件线程
	 * 
	 */
	private class DownloadRemoteFileThread extends Thread {
		private boolean isValidate = true;
		private List<MediaFile> remoteFileList;
		private Context context;

		private DownloadRemoteFileThread(List<MediaFile> remoteFileList,
				Context cxt) {
			this.remoteFileList = remoteFileList;
			this.context = cxt;
		}

		public void disable() {
			isValidate = false;
		}

		@Override
		public void run() {
			// Each selected item becomes a DownloadFile carrying its remote path, its music name
			// as the file name, and its remote size.
			if (isValidate && remoteFileList != null
					&& !remoteFileList.isEmpty()) {
				List<DownloadFile> list = new ArrayList<DownloadFile>();
				for (MediaFile remoteFile : remoteFileList) {
					DownloadFile downloadFile = new DownloadFile();
					downloadFile.setDownloadFileRemotePath(remoteFile
							.getRemoteFile().getAbsolutePath());
					downloadFile.setFileName(remoteFile.getMusicName());
					downloadFile
							.setDownloadFileSize(remoteFile.getRemoteFile()
									.getSize());
					list.add(downloadFile);
				}
				// When connected and connectInfo(1) returns 1, files are queued only if the pay
				// status check on the current activity succeeds. In every other case they are
				// queued directly.
				if (Global.getInstance().isConnected()
						&& DTConnection.getInstance().connectInfo(1) == 1) {
					boolean isSuc = ConnectionUtil.checkPayStatus(Global
							.getInstance().getCurActivity(), true, null);
					if (isSuc) {
						DownloadQueueManager.addToDownloadQueue(list, context,
								true);
					}
				} else {
					DownloadQueueManager.addToDownloadQueue(list, context, true);
				}
				// The selection is cleared on the UI thread after queuing, and the icon and count
				// are refreshed from the adapter.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						musicPlayAdapter.selectAll(false);
						if (musicPlayAdapter.isSelectAll()) {
							btnSelectAll
									.setImageResource(R.drawable.local_choose_btn_bg);
						} else {
							btnSelectAll
									.setImageResource(R.drawable.local_choose_btn);
						}
						txtSelectNum.setText(getString(
								R.string.local_file_checked_nums,
								musicPlayAdapter.getSelectLength()));
					}
				});
			}
		}
	}
}
