/*
 * Lists the music folders and audio files of a remote host in a pull-to-refresh list, and lets the
 * user browse into folders and queue chosen files for download. A GetMusicThread fetches one
 * directory through ConnectionUtil, using a filter that keeps audio files and folders. It posts
 * the result to the main thread through the shared handler, where the result fills the adapter and
 * becomes curRemoteFile. The getMusicThread field tracks one listing thread at a time, and a
 * posted result is applied only if its thread is still that field's value. Going back shows the
 * parent folder's cached child list instead of fetching again, and downloads turn the selected
 * entries into DownloadFile records on a worker thread.
 */
package com.priviren.xcloud.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.adapter.RemoteMusicAdapter;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.expandwidget.ListViewExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.RemoteFileFilter;
import com.priviren.xcloud.manager.DownloadQueueManager;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.ConnectionUtil;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

public class RemoteMusicActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, ListViewExp.OnRefreshListener {

	protected ImageView maskImageView;

	private RemoteFile curRemoteFile;

	private RemoteMusicAdapter remoteMusicAdapter;

	private List<RemoteFile> musicList = new ArrayList<RemoteFile>();

	private RelativeLayout noDataLayout;
	private RelativeLayout dataLayout;
	private RelativeLayout bottomLayout;
	private ListViewExp musicListView;
	private Button downloadBtn;
	private Button allChooseBtn;

	private GetMusicThread getMusicThread;

	private DownloadRemoteFileThread downloadRemoteFileThread;

	private Handler handler = new Handler();

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, and initView then uses the inherited fields
		// topTitleTxv, topBarLayout, topRightBtn and goBackBtn, so they must be assigned by the
		// time it runs.
		setContentView(R.layout.remote_music_layout);
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	private void initData() {
		// If a listing thread is still running, this only disables it and starts nothing. The flag
		// is read only at the start of run, so a thread already fetching still posts its result.
		if (getMusicThread != null && getMusicThread.isAlive()) {
			getMusicThread.disable();
		} else {
			progressDialog = ProgressDialog.show(this, "",
					getString(R.string.loading_remote_music_tip));
			progressDialog.setCancelable(true);
			// Cancelling the first load leaves through onBackPressed; curRemoteFile is still null
			// then, so unless the adapter is in edit mode the activity's default back runs.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					progressDialog.dismiss();
					onBackPressed();
				}
			});
			// The starting folder is identified by the "$DEFAULT_MUSIC$" path. It must be flagged
			// as a directory, because GetMusicThread.run returns at once for anything that is not
			// one.
			RemoteFile remoteFile = new RemoteFile();
			remoteFile.setAbsolutePath("$DEFAULT_MUSIC$");
			remoteFile.setName("$DEFAULT_MUSIC$");
			remoteFile.setChecked(false);
			remoteFile.setDirectory(true);
			getMusicThread = new GetMusicThread(remoteFile,
					RemoteMusicActivity.this, false);
			getMusicThread.start();
		}

	}

	private void initView() {
        maskImageView = findViewById(R.id.maskImage);
        // The guide mask is shown until it is tapped once; the tap handler persists the flag so it
        // stays hidden on later visits.
        if (!Global.getInstance().isShownRemoteFileGuide()) {
            maskImageView.setVisibility(View.VISIBLE);
            maskImageView.setOnClickListener(this);
        }
		topTitleTxv.setText(R.string.music_title);
		topBarLayout.setBackgroundResource(R.drawable.list_item_pc_bg);
		topRightBtn.setOnClickListener(this);
		topRightBtn.setVisibility(View.VISIBLE);
		goBackBtn.setOnClickListener(this);
		noDataLayout = findViewById(R.id.noDataLayout);
		dataLayout = findViewById(R.id.dataLayout);
		bottomLayout = findViewById(R.id.bottomLayout);
		musicListView = findViewById(R.id.musicListView);
		downloadBtn = findViewById(R.id.downloadBtn);
		allChooseBtn = findViewById(R.id.allChooseBtn);
		downloadBtn.setOnClickListener(this);
		allChooseBtn.setOnClickListener(this);
		remoteMusicAdapter = new RemoteMusicAdapter(musicList, musicListView,
				this, bottomLayout);
		musicListView.setAdapter(remoteMusicAdapter);
		musicListView.setOnItemClickListener(this);
		musicListView.setonRefreshListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.allChooseBtn:
			// Toggles between selecting and clearing every row, and relabels the button with the
			// action its next press will take.
			if (remoteMusicAdapter.isAllChoose()) {
				remoteMusicAdapter.chooseAllFile(false);
				allChooseBtn.setText(R.string.bottom_all_choose);
			} else {
				remoteMusicAdapter.chooseAllFile(true);
				allChooseBtn.setText(R.string.bottom_no_choose);
			}
			break;
        case R.id.maskImage:
            maskImageView.setVisibility(View.GONE);
            Global.getInstance().setShownRemoteFileGuide(true);
            Global.getInstance().saveGlobalConfigToPref(this);
            break;
		case R.id.goBackBtn:
			onBackPressed();
			break;
		case R.id.topRightBtn:
			// The first press enters edit mode with the all-choose label reset; a later press
			// calls resetCheck, the same step a back press takes in edit mode.
			if (!remoteMusicAdapter.isEditModel()) {
				remoteMusicAdapter.setEditModel(true);
				allChooseBtn.setText(R.string.bottom_all_choose);
			} else {
				remoteMusicAdapter.resetCheck();
			}
			break;
		case R.id.downloadBtn:
			List<RemoteFile> downloadRemoteFile = remoteMusicAdapter
					.getDownloadRemoteFile();
			// An empty or null selection only shows a toast, and no download thread starts.
			if (downloadRemoteFile == null || downloadRemoteFile.isEmpty()) {
				Toast.makeText(this, R.string.please_choose_file_tip,
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Checks are cleared before the thread starts, and the selected list itself is handed
			// to the thread, which empties it after queueing.
			remoteMusicAdapter.resetCheck();
			downloadRemoteFileThread = new DownloadRemoteFileThread(
					downloadRemoteFile, RemoteMusicActivity.this);
			downloadRemoteFileThread.start();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// In edit mode, back only leaves the selection state; otherwise it navigates up a folder
		// or closes the screen.
		if (remoteMusicAdapter != null && remoteMusicAdapter.isEditModel()) {
			remoteMusicAdapter.resetCheck();
		} else {
			goBack();
		}

		// Runs after either branch above: a leftover select-all state is cleared and the button
		// label restored.
		if (remoteMusicAdapter != null && remoteMusicAdapter.isAllChoose()) {
			remoteMusicAdapter.chooseAllFile(false);
			allChooseBtn.setText(R.string.bottom_all_choose);
			return;
		}
	}

	private void goBack() {
		if (curRemoteFile != null) {
			if ("$DEFAULT_PIC$".equals(curRemoteFile.getAbsolutePath())) {
				super.onBackPressed();
			} else {
				// The list view is shown again because the folder being left may have been empty
				// and switched to the no-data layout.
				noDataLayout.setVisibility(View.GONE);
				dataLayout.setVisibility(View.VISIBLE);
				// The parent's child list was cached when that parent was loaded, so going up
				// needs no network call. A folder without a parent, or no folder loaded at all,
				// falls through to the default back behaviour.
				RemoteFile parentRemoteFile = curRemoteFile.getParent();
				if (parentRemoteFile != null) {
					List<RemoteFile> preLevelFolderList = curRemoteFile
							.getParent().getChildList();
					remoteMusicAdapter.resetCheck();
					remoteMusicAdapter.setDataAndUpdateUI(preLevelFolderList);
					curRemoteFile = parentRemoteFile;
				} else {
					super.onBackPressed();
				}
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list has a header row, so adapter positions are shifted by one
		int _position = position - 1;
		RemoteFile remoteFile = (RemoteFile) remoteMusicAdapter
				.getItem(_position);
		if (remoteFile != null) {
			// In edit mode, or for a file, a tap toggles the row's checkbox; only a folder tapped
			// outside edit mode is opened.
			if (remoteMusicAdapter.isEditModel() || !remoteFile.isDirectory()) {
				remoteMusicAdapter.changeCheckBox(_position);
			} else {
				loadDirectory(remoteFile);
			}
		}

	}

	private void loadDirectory(RemoteFile remoteFile) {
		if (remoteFile == null || !remoteFile.isDirectory()) {
			return;
		}
		remoteMusicAdapter.resetCheck();
		// Nothing loads when ConnectionUtil.checkStatus reports the connection as unusable.
		if (ConnectionUtil.checkStatus(this, true)) {
			if (getMusicThread != null && getMusicThread.isAlive()) {
				getMusicThread.disable();
			} else {
				progressDialog = ProgressDialog.show(this, "",
						getString(R.string.loading_remote_music_tip));
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						progressDialog.dismiss();
						// Clearing the field makes the cancelled thread's posted result fail the
						// identity check in its runnable, so it never replaces the list; the back
						// press then moves up a level.
						getMusicThread = null;
						onBackPressed();
					}
				});
				getMusicThread = new GetMusicThread(remoteFile,
						RemoteMusicActivity.this, false);
				getMusicThread.start();
			}
		}
	}

	@Override
	public void onRefresh() {
		// A pull-to-refresh reloads curRemoteFile with isRefresh set, which skips the progress
		// dialog and instead completes the list's refresh indicator when the result arrives.
		if (getMusicThread != null && getMusicThread.isAlive()) {
			getMusicThread.disable();
		} else {
			getMusicThread = new GetMusicThread(curRemoteFile,
					RemoteMusicActivity.this, true);
			getMusicThread.start();
		}
	}

	/**
	 * Loads one remote directory off the main thread and applies the filtered result on the main
	 * thread; isRefresh picks whether the list's refresh indicator and a success toast are
	 * handled.
	 */
	private class GetMusicThread extends Thread {
		private RemoteFile remoteFile;
		private Context cxt;
		/**
		 * Cleared by disable; checked once before the fetch starts.
		 */
		private boolean isValidate = true;
		private boolean isRefresh = false;

		private GetMusicThread(RemoteFile remoteFile, Context cxt,
				boolean isRefresh) {
			this.remoteFile = remoteFile;
			this.cxt = cxt;
			this.isRefresh = isRefresh;
		}

		@Override
		public void run() {
			if (!isValidate || remoteFile == null || !remoteFile.isDirectory()) {
				return;
			}
			List<RemoteFile> remoteFileList = new ArrayList<RemoteFile>();
			try {
				remoteFileList = ConnectionUtil.getDirectory(remoteFile,
						new RemoteFileFilter() {
							@Override
							public boolean accept(RemoteFile remoteFile) {
								FileType fileType = FileType.getFileType(remoteFile.getName());
								// Folders are kept regardless of name so the user can still browse
								// into them, and files are kept only when their name maps to
								// FileType.AUDIO.
								return fileType == FileType.AUDIO || remoteFile.isDirectory();
							}
						});
			} catch (ConnectException e) {
				e.printStackTrace();
				// On a connection failure the list and curRemoteFile stay unchanged; only the
				// dialog, refresh indicator and an error toast are handled.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (isRefresh) {
							musicListView.onRefreshComplete();
						}
						Toast.makeText(cxt, R.string.get_remotefile_faile,
								Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}
			// True only for a non-null, non-empty list; for example, a folder holding just
			// non-audio files gives an empty list and the no-data layout.
			final boolean hasData = remoteFileList == null || remoteFileList.isEmpty() ? false : true;
			final List<RemoteFile> finalRemoteFileList = remoteFileList;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Drops results from a thread that has been replaced or cancelled since it
					// started.
					if (getMusicThread != GetMusicThread.this) {
						return;
					}
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (hasData) {
						remoteMusicAdapter
								.setDataAndUpdateUI(finalRemoteFileList);
					} else {
						noDataLayout.setVisibility(View.VISIBLE);
						dataLayout.setVisibility(View.GONE);
					}
					// Caching the children on the folder lets goBack restore this listing later;
					// the folder then becomes the current one that refresh and back work from.
					remoteFile.setChildList(finalRemoteFileList);
					curRemoteFile = remoteFile;
					if (isRefresh) {
						musicListView.onRefreshComplete();
						Toast.makeText(RemoteMusicActivity.this, R.string.global_operate_succeed,
								Toast.LENGTH_SHORT).show();
					}
				}
			});

		}

		public void disable() {
			this.isValidate = false;
		}
	}

	/**
	 * Turns the selected remote entries into download records and hands them all to
	 * DownloadQueueManager in one call, then clears any select-all state.
	 */
	private class DownloadRemoteFileThread extends Thread {
		private List<RemoteFile> remoteFileList;
		private Context context;
		private boolean isValidate = true;

		private DownloadRemoteFileThread(List<RemoteFile> remoteFileList,
				Context context) {
			super();
			this.remoteFileList = remoteFileList;
			this.context = context;
		}

		@Override
		public void run() {
            if (!isValidate || remoteFileList == null || remoteFileList.isEmpty()) {
                return;
            }
            List<DownloadFile> downloadFileList = new ArrayList<DownloadFile>();
            // Each entry keeps its remote absolute path, name and size, in the order of the
            // selection.
            for (RemoteFile remoteFile : remoteFileList) {
                DownloadFile downloadFile = new DownloadFile();
                downloadFile.setDownloadFileRemotePath(remoteFile.getAbsolutePath());
                downloadFile.setFileName(remoteFile.getName());
                downloadFile.setDownloadFileSize(remoteFile.getSize());
                downloadFileList.add(downloadFile);
            }
            DownloadQueueManager.addToDownloadQueue(downloadFileList, context, true);
            // The list passed in is emptied once queued, so any other holder of the same list
            // object sees it empty afterwards.
            remoteFileList.clear();
            // Adapter and button changes must run on the main thread, so they are posted there
            // from this worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (remoteMusicAdapter != null
                            && remoteMusicAdapter.isAllChoose()) {
                        remoteMusicAdapter.chooseAllFile(false);
                        allChooseBtn.setText(R.string.bottom_all_choose);
                    }
                }
            });
		}

		public void disable() {
			this.isValidate = false;
		}
	}
}
