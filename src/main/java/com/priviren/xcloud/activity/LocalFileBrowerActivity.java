/*
 * Browses the non-hidden files on the SD card in a pull-to-refresh list, starting at a root built
 * from the SD card path. Folder listings are read on worker threads, sorted with sortFiles, and
 * handed to the adapter on the UI thread. curDir records the folder last shown and drives back
 * navigation, pull refresh and the reload after a delete. The top-right button toggles an edit
 * mode whose bottom bar checks files, queues them for upload, or deletes them after confirmation.
 * Tapping an image opens a gallery of the image files in the current listing, and other files go
 * to SystemUtil.openFile.
 */
package com.priviren.xcloud.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.adapter.LocalFileListAdapter;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.expandwidget.ListViewExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.manager.UploadQueueManager;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.SystemUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalFileBrowerActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, FileFilter,
		ListViewExp.OnRefreshListener {

	/**
	 * onBackPressed compares this against curDir after running curDir through the same
	 * formatFilePath call, so both sides must keep the same formatting.
	 */
	private static final String LOCAL_FILE_ROOT;
	static {
		LOCAL_FILE_ROOT = FileUtil.formatFilePath(FileUtil.getSDCardPath(),
				File.separator);
	}
	private ListViewExp localFileListView;
	private LocalFileListAdapter localFileListAdapter;
	private List<LocalFile> dataList = new ArrayList<LocalFile>();

	private View bottomLayout;
	private Button uploadButton;
	private Button allChooseBtn;
	private Button deleteBtn;
	/**
	 * Changed only through setEditModel; while true, item taps toggle check boxes instead of
	 * opening files.
	 */
	private boolean isEditMode;
	private boolean isCheckAll;
	private View noDataView;
	private ProgressDialog progressDialog;
	/**
	 * The most recent listing thread; starting a new one disables the previous one so its late
	 * result is not shown.
	 */
	private GetLocalFileListThread getLocalFileListThread;
	/**
	 * Null until a listing thread posts its first result on the UI thread; back, refresh and
	 * refreshCurDir all read it.
	 */
	private File curDir = null;
	protected ImageView maskImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.local_file_brower_list);
		super.onCreate(savedInstanceState);
		topTitleTxv.setText(R.string.main_local_file);		
		topBarLayout.setBackgroundResource(R.drawable.list_item_phone_bg);
		maskImageView = (ImageView) findViewById(R.id.maskImage);
		// The guide mask stays up until it is tapped; the maskImage click case then stores the
		// flag so it is not shown again.
		if (!Global.getInstance().isShownLocalFileGuide()) {
			maskImageView.setVisibility(View.VISIBLE);
			maskImageView.setOnClickListener(this);
		}
		topRightBtn.setVisibility(View.VISIBLE);
		topRightBtn.setOnClickListener(this);

		// Without an SD card, the method returns here and leaves the list, adapter, bottom bar and
		// dialog fields null.
		if (!FileUtil.isAvaiableSDCard()) {
			return;
		}
		File rootDir = new File(LOCAL_FILE_ROOT);
		if (!rootDir.exists()) {
			rootDir.mkdirs();
		}
		bottomLayout = findViewById(R.id.bottomLayout);
		noDataView = findViewById(R.id.noDataLayout);
		uploadButton = (Button) findViewById(R.id.uploadBtn);
		allChooseBtn = (Button) findViewById(R.id.allChooseBtn);
		deleteBtn = (Button) findViewById(R.id.deleteBtn);
		uploadButton.setOnClickListener(this);
		allChooseBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);

		localFileListView = (ListViewExp) findViewById(R.id.localFileBrowerList);
		localFileListView.setOnItemClickListener(this);
		localFileListAdapter = new LocalFileListAdapter(this, dataList,
				localFileListView);
		localFileListView.setAdapter(localFileListAdapter);
		localFileListView.setonRefreshListener(this);

		// Dismissed in the listing thread's finally block, whether the listing succeeded, was
		// unreadable or threw.
		progressDialog = ProgressDialog.show(this, null,
				getString(R.string.global_operating));

		getLocalFileListThread = new GetLocalFileListThread(rootDir);
		getLocalFileListThread.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list view has a header row, so shift the position by one
		final int i = position - 1;
		LocalFile localFile = (LocalFile) localFileListAdapter.getItem(i);
		if (this.isEditMode) {
			// In edit mode only files can be checked; taps on folders and on rows with no item are
			// ignored.
			if (localFile == null || localFile.getFile().isDirectory()) {
				return;
			}
			localFileListAdapter.changeCheckBox(i);
		} else if (localFile != null) {

			if (localFile.getFile().isDirectory()) {
				// Reuses the dialog if a previous load is still showing it.
				if (progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = ProgressDialog.show(this, null,
							getString(R.string.global_operating));
				}
				// disable only clears a flag, so the old thread finishes its listing but does not
				// post it.
				if (getLocalFileListThread != null
						&& getLocalFileListThread.isAlive()) {
					getLocalFileListThread.disable();
				}
				getLocalFileListThread = new GetLocalFileListThread(
						localFile.getFile());
				getLocalFileListThread.start();
			} else {
				FileType imageFileType = FileType.IMAGE;
				FileType curFileType = FileType.getFileType(localFile.getFile().getName());
				if (imageFileType == curFileType) {
					// Collects the non-empty image files of the current listing in order and finds
					// the tapped one's index. For example, [Music, a.jpg, empty.jpg of 0 bytes,
					// b.jpg] with b.jpg tapped gives [a.jpg, b.jpg] and curPosition 1. A tapped
					// image of zero length stays at position 0.
					List<File> imageFileList = new ArrayList<File>();
					int index = 0;
					int curPosition = 0;
					int size = this.dataList.size();
					for (int k = 0; k < size; k++) {
						LocalFile localFileTemp = this.dataList.get(k);
						if (!localFileTemp.getFile().isDirectory() && localFileTemp.getFile().length() != 0) {
							if (imageFileType == FileType.getFileType(localFileTemp.getFile().getName())) {
								imageFileList.add(localFileTemp.getFile());
								if (localFileTemp == localFile) {
									curPosition = index;
								}
								index++;
							}
						}
					}			
					Intent imgGalleryIntent = new Intent(this, ImageGalleryActivity.class);
					imgGalleryIntent.putExtra(ImageGalleryActivity.FILE_LIST_PARAM, (Serializable)imageFileList);
					imgGalleryIntent.putExtra(ImageGalleryActivity.FILE_POSITION_PARAM, curPosition);
					startActivity(imgGalleryIntent);
				} else {
					SystemUtil.openFile(this, localFile.getFile().getAbsolutePath());
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// At the root, back first leaves edit mode and otherwise closes the screen. Below the
		// root, back first leaves edit mode and otherwise lists the parent on the UI thread. It
		// falls back to the default behaviour when there is no parent, the parent cannot be
		// listed, or nothing was ever loaded.
		if (curDir != null) {
			if (LOCAL_FILE_ROOT.equals(FileUtil.formatFilePath(
					curDir.getAbsolutePath(), File.separator))) {
				if (isEditMode) {
					setEditModel(false);
				} else {
					super.onBackPressed();
				}
			} else {
				noDataView.setVisibility(View.GONE);
				File preFile = curDir.getParentFile();
				if (preFile != null) {
					if (isEditMode) {
						setEditModel(false);
					} else {
						// listFiles returns null when the parent cannot be read as a folder, and
						// then the screen closes instead.
						File[] preFiles = preFile.listFiles(LocalFileBrowerActivity.this);
						if (preFiles == null) {
							super.onBackPressed();
							return;
						}
						List<LocalFile> localFiles = LocalFile.getLocalFileList(preFiles);
						sortFiles(localFiles);
						localFileListAdapter.setDataAndUpdateUI(localFiles);
						curDir = preFile;
					}
				} else {
					super.onBackPressed();
				}
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topRightBtn:
			setEditModel(!isEditMode);
			break;
		case R.id.uploadBtn:
			// Upload stops here when the connection check fails.
			if (!ConnectionUtil.checkStatus(this, false)) {
				return;
			}
			final List<LocalFile> checkedFileList = localFileListAdapter
					.getCheckedFileList();
			if (checkedFileList.isEmpty()) {
				Toast.makeText(this, R.string.please_choose_file_tip,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Builds the upload list off the UI thread, then posts back to leave edit mode.
			// Leaving edit mode also clears every check through setCheckAll(false).
			new Thread() {
				@Override
				public void run() {
					List<UploadFile> uploadFileList = new ArrayList<UploadFile>();
					UploadFile uloadFile;
					for (LocalFile localFile : checkedFileList) {
						uloadFile = new UploadFile(localFile.getFile().getAbsolutePath());
						uploadFileList.add(uloadFile);
					}
					UploadQueueManager.addToUploadQueue(uploadFileList,
							LocalFileBrowerActivity.this, true);
					mHandler.post(new Runnable() {						
						@Override
						public void run() {
							setEditModel(false);
						}
					});
				}
			}.start();
			break;
		case R.id.allChooseBtn:
			setCheckAll(!isCheckAll);
			break;
		case R.id.deleteBtn:
			AlertDialogExp.Builder builder = new AlertDialogExp.Builder(this);
			builder.setTitle(R.string.dialog_title);
			builder.setMessage(R.string.delete_file_tip);
			builder.setPositiveButton(R.string.global_confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The checked files are read again at confirmation time, so they
							// reflect the list as it is when the user confirms.
							if (localFileListAdapter != null) {
								final List<LocalFile> checkedFileList = localFileListAdapter
										.getCheckedFileList();
								int checkedFileCount = checkedFileList.size();
								if (checkedFileCount == 0) {
									Toast.makeText(
											LocalFileBrowerActivity.this,
											R.string.please_choose_delete_file_tip,
											Toast.LENGTH_SHORT).show();
								} else {
									final ProgressDialog deleteDialog = ProgressDialog
											.show(LocalFileBrowerActivity.this,
													null, getString(R.string.global_operating));
									// The dialog cannot be cancelled, so the list cannot be
									// changed while files are being deleted.
									deleteDialog.setCancelable(false);
									new Thread() {
										@Override
										public void run() {
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											File curFile;
											for (LocalFile localFile : checkedFileList) {
												curFile = localFile.getFile();
												if (curFile != null && curFile.exists()) {
													FileUtil.deleteFileByFile(curFile);
												}
											}
											// After deletion, the UI thread leaves edit mode,
											// reloads curDir, and closes the dialog.
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													setEditModel(false);
													refreshCurDir();
													if (deleteDialog != null && deleteDialog.isShowing()) {
														deleteDialog.dismiss();
													}
												}
											});
										}
									}.start();
								}
							}
						}
					});
			builder.setNegativeButton(R.string.global_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					});
			// Avoids showing the dialog on an activity that is already finishing.
			if (this != null && !this.isFinishing()) {
				builder.create().show();
			}
			break;
		case R.id.maskImage:
			maskImageView.setVisibility(View.GONE);
			Global.getInstance().setShownLocalFileGuide(true);
			Global.getInstance().saveGlobalConfigToPref(this);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean accept(File pathname) {
		// Every listFiles call in this class passes this filter, so hidden entries never reach the
		// list.
		return !pathname.isHidden();
	}

	/**
	 * Lists one folder off the UI thread and posts the sorted result. isValidate lets a newer
	 * navigation discard this thread's result without stopping the thread.
	 */
	private class GetLocalFileListThread extends Thread {
		private File file;
		private boolean isValidate = true;

		public GetLocalFileListThread(File file) {
			this.file = file;
		}

		@Override
		public void run() {
			try {
				if (file == null) {
					return;
				}
				// A null result means the path is not a readable folder. The thread then ends with
				// only the dialog dismissed, and curDir is unchanged.
				final File[] childFiles = file.listFiles(LocalFileBrowerActivity.this);
				if (childFiles == null) {
					return;
				}
				if (isValidate) {
					// Leaves edit mode before the new folder appears, so checks from the old
					// folder do not carry over.
					LocalFileBrowerActivity.this.setEditModel(false);
					final List<LocalFile> localFiles = LocalFile.getLocalFileList(childFiles);
					sortFiles(localFiles);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							localFileListAdapter.setDataAndUpdateUI(localFiles);
							localFileListView.startLayoutAnimation();
							// curDir moves only when the result is shown, so a disabled or failed
							// load leaves it on the previous folder.
							curDir = file;
							if (childFiles.length == 0) {
								noDataView.setVisibility(View.VISIBLE);
							} else {
								noDataView.setVisibility(View.GONE);
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failure is reported only if this load is still the current one.
				if (isValidate) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String tip = resources.getString(R.string.remote_share_get_folder_failed);
							tip = String.format(tip, file.getName());
							Toast.makeText(LocalFileBrowerActivity.this, tip,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			} finally {
				// The dialog closes even after a null listing or an exception, so it cannot stay
				// stuck on screen.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}

		public void disable() {
			this.isValidate = false;
		}
	}

	// Directories first, then the "/xCloud" folder, then by name ignoring case
	private void sortFiles(final List<LocalFile> localFileList) {
		// Ranks folders before files, then paths ending in "/xCloud" before others, then names
		// ignoring case. For example, [b.txt, Music, xCloud, A.txt], with both folders, becomes
		// [xCloud, Music, A.txt, b.txt].
		Collections.sort(localFileList, new Comparator<LocalFile>() {
			@Override
			public int compare(LocalFile object1, LocalFile object2) {
				int value;
				value = (object2.getFile().isDirectory() ? 1 : 0)
						- (object1.getFile().isDirectory() ? 1 : 0);
				if (value == 0) {
					value = (object2.getFile().getAbsolutePath()
							.endsWith("/xCloud") ? 1 : 0)
							- (object1.getFile().getAbsolutePath()
									.endsWith("/xCloud") ? 1 : 0);
					if (value == 0) {
						value = object1.getFile().getName()
								.compareToIgnoreCase(
										object2.getFile().getName());
					}
				}
				return value;
			}
		});
	}

	/**
	 * The button label always offers the opposite action: "no choose" while all are checked, and
	 * "all choose" otherwise.
	 */
	private void setCheckAll(boolean isCheckAll) {
		if (isCheckAll) {
			localFileListAdapter.checkAll();
			allChooseBtn.setText(R.string.bottom_no_choose);
		} else {
			localFileListAdapter.resetCheck();
			allChooseBtn.setText(R.string.bottom_all_choose);
		}
		this.isCheckAll = isCheckAll;
	}

	/**
	 * Does nothing when the mode is unchanged. Leaving edit mode also resets every check, and the
	 * null checks cover the case with no SD card, where the bar was never found.
	 */
	private void setEditModel(boolean isEditMode) {
		if (isEditMode != this.isEditMode) {
			if (!isEditMode) {
				setCheckAll(false);
				if (bottomLayout != null) {
					Animation animation = AnimationUtils.loadAnimation(this,
							R.anim.menu_anim_out);
					bottomLayout.setAnimation(animation);
					bottomLayout.setVisibility(View.GONE);
				}
			} else {				
				if (bottomLayout != null) {
					bottomLayout.setVisibility(View.VISIBLE);
					Animation animation = AnimationUtils.loadAnimation(this,
							R.anim.menu_anim_in);
					bottomLayout.setAnimation(animation);
				}
			}
			this.isEditMode = isEditMode;
		}
	}

	/**
	 * Lists curDir on the calling thread and leaves the list untouched if it cannot be read.
	 * Unlike onRefresh, it does not update the empty-folder view.
	 */
	private void refreshCurDir() {
		if (this.curDir != null) {
			File[] curFiles = curDir.listFiles(LocalFileBrowerActivity.this);
			if (curFiles != null) {
				List<LocalFile> localFiles = LocalFile.getLocalFileList(curFiles);
				sortFiles(localFiles);
				localFileListAdapter.setDataAndUpdateUI(localFiles);
			}
		}
	}

	/**
	 * Pull refresh re-lists curDir on a worker thread and always closes the refresh header, with
	 * or without new data.
	 */
	@Override
	public void onRefresh() {
		new Thread() {
			@Override
			public void run() {
				// Without curDir, which is set only after a first successful listing, or without a
				// readable listing, the header is just closed.
				final File dir = LocalFileBrowerActivity.this.curDir;
				final File[] curFiles = dir == null ? null : dir.listFiles(LocalFileBrowerActivity.this);
				if (curFiles == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							localFileListView.onRefreshComplete();
						}
					});
					return;
				}
				final List<LocalFile> localFiles = LocalFile.getLocalFileList(curFiles);
				sortFiles(localFiles);				
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						localFileListAdapter.setDataAndUpdateUI(localFiles);
						// The empty-folder view follows the new listing's size, so a folder
						// emptied on disk shows it after refresh.
						if (curFiles.length == 0) {
							noDataView.setVisibility(View.VISIBLE);
						} else {
							noDataView.setVisibility(View.GONE);
						}
						localFileListView.onRefreshComplete();
						Toast.makeText(LocalFileBrowerActivity.this, R.string.global_operate_succeed, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}
}
