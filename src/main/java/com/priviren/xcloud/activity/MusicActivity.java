/*
 * Shows the audio files of one folder, whose path arrives in the intent, and lets the user open,
 * select, upload or delete them. onCreate reads the path, builds the views and adapter, then
 * starts GetMusicThread, which scans the folder off the UI thread and posts the result into
 * musicList through handler. musicList is shared by the adapter, the scan result, the delete
 * worker and onDestroy. Upload and delete take the adapter's checked files, hand them to
 * background threads, and then reset the selection on the UI thread.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.adapter.MusicAdapter;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.manager.UploadQueueManager;
import com.priviren.xcloud.service.LocalInspectService;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class MusicActivity extends BaseActivity implements View.OnClickListener , AdapterView.OnItemClickListener
{
	private RelativeLayout noDataLayout;
	private RelativeLayout dataLayout;
	private RelativeLayout bottomLayout;
	
	/**
	 * Backing list handed to MusicAdapter; it is refilled only on the UI thread, shrunk by the
	 * delete worker under its own lock, and set to null in onDestroy, which is why the background
	 * code checks it for null.
	 */
	private List<LocalFile> musicList = new ArrayList<LocalFile>();
	/**
	 * Created while the activity is being constructed on the main thread, so runnables posted here
	 * run on the UI thread.
	 */
	private Handler handler = new Handler();
	private MusicAdapter musicAdapter;
	
	private ListView musicListView;
	private Button uploadBtn;
	private Button allChooseBtn;
	private Button deleteBtn;
	
	private String parentFilePath;
	/**
	 * Intent extra key; MusicFolderActivity puts the chosen folder's absolute path under it.
	 */
	public static String FOLDER_PATH_PARAM = "parentFilePath";

	private GetMusicThread getMusicThread;
	private UploadLocalFileThread uploadLocalFileThread;
	
	protected ImageView maskImageView;
	
	private Global global;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The layout is set before super.onCreate, and initView runs afterwards, using the
		// inherited top-bar fields (topTitleTxv, topBarLayout, goBackBtn, topRightBtn).
		setContentView(R.layout.music_layout);
		super.onCreate(savedInstanceState);
		
		parentFilePath = getIntent().getStringExtra(FOLDER_PATH_PARAM);
		
		global = Global.getInstance();
		
		initView();
		initData();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	private void initData()
	{
		// If a scan thread is still alive, it is only disabled and no new scan starts on this
		// call.
		if(getMusicThread != null && getMusicThread.isAlive())
		{
			getMusicThread.disable();
		}
		else
		{
			getMusicThread = new GetMusicThread(MusicActivity.this);
			getMusicThread.start();
		}
	}
	
	private void initView()
	{
		maskImageView = (ImageView) findViewById(R.id.maskImage);
		// The guide overlay stays visible until the user taps it once; that tap sets and persists
		// the flag checked here.
		if(!global.isShownLocalFileGuide())
		{
			maskImageView.setVisibility(View.VISIBLE);
			maskImageView.setOnClickListener(this);
		}
		
		topTitleTxv.setText(R.string.music_title);
		topBarLayout.setBackgroundResource(R.drawable.list_item_phone_bg);
		goBackBtn.setOnClickListener(this);
		
		topRightBtn.setVisibility(View.VISIBLE);
		topRightBtn.setOnClickListener(this);
		
		noDataLayout = (RelativeLayout) findViewById(R.id.noDataLayout);
		dataLayout = (RelativeLayout) findViewById(R.id.dataLayout);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		
		
		musicListView = (ListView) findViewById(R.id.musicListView);
		uploadBtn = (Button) findViewById(R.id.uploadBtn);
		uploadBtn.setOnClickListener(this);
		allChooseBtn = (Button) findViewById(R.id.allChooseBtn);
		deleteBtn = (Button) findViewById(R.id.deleteBtn);
		
		allChooseBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		
		// The adapter shares musicList itself, so later clear/addAll calls on the list followed by
		// notifyDataSetChanged update the rows.
		musicAdapter = new MusicAdapter(musicList, musicListView, this,bottomLayout);
		musicListView.setAdapter(musicAdapter);
		musicListView.setOnItemClickListener(this);
	}
	
	
	@Override
	public void onBackPressed()
	{
		// In edit mode, back leaves edit mode and the activity stays; otherwise the activity is
		// finished. In both cases an active select-all is cleared and its button label restored.
		if (null != musicAdapter && musicAdapter.isEditModel())
		{
			musicAdapter.resetCheck(true);
		}
		else
		{
			super.onBackPressed();
		}
		
		if(null != musicAdapter && musicAdapter.isAllChoose())
		{
			musicAdapter.chooseAllFile(false);
			allChooseBtn.setText(R.string.bottom_all_choose);
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.allChooseBtn:			//全选
				
				// Toggles select-all; the button label always shows the action the next tap will
				// perform.
				if(musicAdapter.isAllChoose())
				{
					musicAdapter.chooseAllFile(false);
					allChooseBtn.setText(R.string.bottom_all_choose);
				}
				else
				{
					musicAdapter.chooseAllFile(true);
					allChooseBtn.setText(R.string.bottom_no_choose);
				}
				
				break;
			case R.id.uploadBtn:		//上传
					
				// Upload proceeds only when ConnectionUtil reports a usable connection.
				if(ConnectionUtil.checkStatus(this, false))
				{
					List<LocalFile> uploadList = musicAdapter.getIsCheckLocalFile();
					if(null == uploadList || uploadList.isEmpty())
					{
						Toast.makeText(this, R.string.please_choose_file_tip, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// The checked list has already been read, so the selection can be reset
						// before the worker starts with uploadList.
						musicAdapter.resetCheck(true);
						
						uploadLocalFileThread = new UploadLocalFileThread(uploadList , MusicActivity.this);
						uploadLocalFileThread.start();
					}
				}
				
				break;
			case R.id.deleteBtn:		//删除
				
				deleteCheckFile();
				
				break;
			case R.id.maskImage:
				// Hides the guide and saves the flag, so initView does not show the overlay again.
				maskImageView.setVisibility(View.GONE);
				global.setShownLocalFileGuide(true);
				global.saveGlobalConfigToPref(this);
				break;
			case R.id.goBackBtn:
				
				onBackPressed();
				
				break;
			case R.id.topRightBtn:
				
				// The top-right button toggles edit mode; entering it resets the select-all label.
				if(!musicAdapter.isEditModel())
				{
					musicAdapter.setEditModel(true, true);
					allChooseBtn.setText(R.string.bottom_all_choose);
				}
				else
				{
					musicAdapter.resetCheck(true);
				}
				
				break;
		default:
			break;
		}
		
	}
	
	/**
	 * 删除选中的文件
	 */
	private void deleteCheckFile()
	{
		if(null == musicAdapter)
		{
			return;
		}
		
		final List<LocalFile> checkLocalFileList = musicAdapter.getIsCheckLocalFile();
		
		// With nothing checked, only a toast is shown and no confirmation dialog opens.
		if(null == checkLocalFileList || checkLocalFileList.isEmpty())
		{
			Toast.makeText(this, R.string.please_choose_delete_file_tip, Toast.LENGTH_SHORT).show();
			return;
		}

		AlertDialogExp.Builder builder = new AlertDialogExp.Builder(MusicActivity.this);
		builder.setTitle(R.string.delete_file_title);
		builder.setMessage(R.string.delete_file_tip);
		// checkLocalFileList is final so the OK listener deletes exactly the files checked when
		// the dialog was built.
		builder.setPositiveButton(R.string.app_ok_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				deleteLocalFileList(checkLocalFileList);
			}
		});

		builder.setNegativeButton(R.string.app_cancel_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The dialog is shown only while the activity is not finishing, so no window is opened for
		// an activity that is going away.
		if(MusicActivity.this != null && !MusicActivity.this.isFinishing())
		{
			builder.create().show();
		}
	}
	
	/**
	 * 删除本地文件列表
	 * 
	 * @param checkLocalFileList
	 */
	private void deleteLocalFileList(final List<LocalFile> checkLocalFileList)
	{
		if(null != checkLocalFileList && !checkLocalFileList.isEmpty())
		{
			// The progress dialog blocks the screen while the worker below deletes the files one
			// by one.
			final ProgressDialog progressDialog = ProgressDialog.show(MusicActivity.this, "", getString(R.string.global_operating));
			
			new Thread()
			{
				public void run() 
				{
					for(LocalFile localFile : checkLocalFileList)
					{
						boolean flag = FileUtil.deleteFileByFile(localFile.getFile());
						
						if(flag)
						{
							// Set to true as soon as any one file is actually removed from
							// storage.
							deleteFile = true;
							
							List<LocalFile> list = musicList;
							if(null != list)
							{
								// Locks on the shared list while removing the deleted entry, so
								// the removal is not interleaved with other code that locks the
								// same list.
								synchronized (list) 
								{
									list.remove(localFile);
								}
							}
						}
					}
					
					if(null != progressDialog && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					
					// The adapter touches views, so resetting the selection is posted back to the
					// UI thread after all deletions finish.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							musicAdapter.resetCheck(true);
						}
					});
				};
			}.start();
		}
	}
	
	/**
	 * 显示顶部右边的按钮
	 */
	public void showTopRightBtn()
	{
		if(topRightBtn != null)
		{
			topRightBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Worker that loads the folder's audio files and publishes them through handler; isValidate is
	 * read once, at the start of run.
	 */
	private class GetMusicThread extends Thread
	{
		private Context cxt;
		
		private boolean isValidate = true;
		
		private GetMusicThread(Context context)
		{
			this.cxt = context;
		}
		
		@Override
		public void run()
		{
			if(isValidate)
			{
				// Scans parentFilePath for audio files; a null or empty result leaves musicList
				// untouched below.
				final List<LocalFile> localFileList = ScanUtil.getLocalAudioListByFolder(parentFilePath);
				if(null != localFileList && !localFileList.isEmpty())
				{
					
					//重新设置状态为未上传的
					for(LocalFile localFile : localFileList)
					{
						// Every scanned entry starts with its upload flag cleared before it is
						// shown.
						localFile.setUpload(false);
					}

				}
				
				// Whether the background scan service is still running decides below between a
				// "still scanning" toast and the no-data layout.
				final boolean isScanning = LocalInspectService.isScanning();
				
				handler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						// Contents are replaced only when the scan found files; the list is
						// cleared and refilled in place because the adapter holds this same list.
						if(null != musicList && null != localFileList && !localFileList.isEmpty())
						{
							musicList.clear();
							musicList.addAll(localFileList);
							if(null != musicAdapter)
							{
								musicAdapter.notifyDataSetChanged();
							}
						}
						
						// An empty list while the service is scanning only shows a toast. An empty
						// list after scanning ends switches to the no-data layout.
						if(isScanning)
						{
							if (null == musicList || musicList.isEmpty())
							{
								Toast.makeText(MusicActivity.this, R.string.scanning_file_tip, Toast.LENGTH_SHORT).show();
							}
							else if(null == musicAdapter)
							{
								musicAdapter = new MusicAdapter(musicList, musicListView, MusicActivity.this,bottomLayout);
								musicListView.setAdapter(musicAdapter);
							}
						}
						else
						{
							if (null == musicList || musicList.isEmpty())
							{
								dataLayout.setVisibility(View.GONE);
								noDataLayout.setVisibility(View.VISIBLE);
							}
							else if (null == musicAdapter)
							{
								musicAdapter = new MusicAdapter(musicList, musicListView, MusicActivity.this,bottomLayout);
								musicListView.setAdapter(musicAdapter);
							}
						}
					}
				});
			}
		}
		
		/**
		 * Takes effect only if called before run reaches its isValidate check.
		 */
		public void disable()
		{
			isValidate = false;
		}
	}
	
	/**
	 * Shared flag written by the delete worker.
	 */
	private boolean deleteFile = false;
	
	/**
	 * Converts the selected LocalFile entries into UploadFile records and passes them to
	 * UploadQueueManager in one call.
	 */
	private class UploadLocalFileThread extends Thread
	{
		private List<LocalFile> localFileList;
		private Context context;
		private UploadLocalFileThread(List<LocalFile> localFileList , Context context)
		{
			this.localFileList = localFileList;
			this.context = context;
		}
		
		@Override
		public void run()
		{
			if(null == localFileList || localFileList.isEmpty())
			{
				return;
			}

			List<UploadFile> uploadFileList = new ArrayList<UploadFile>();
			
			for(LocalFile localFile : localFileList)
			{
				// Entries without a backing File are skipped; each remaining one becomes an
				// UploadFile built from its absolute path.
				if(null != localFile && null != localFile.getFile())
				{
					//保存成上传格式文件 
					String path = localFile.getFile().getAbsolutePath();
					UploadFile uploadFile = new UploadFile(path);

					uploadFileList.add(uploadFile);
				}
			}
						
			//直接添加到上传队列，开始后台上传
			UploadQueueManager.addToUploadQueue(uploadFileList, context ,true);
			
			// Both lists are emptied once the queue call returns.
			localFileList.clear();
			uploadFileList.clear();
			
			//取消全选效果
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// After queuing, select-all is turned off and its label restored, on the UI
					// thread.
					if(null != musicAdapter && musicAdapter.isAllChoose())
					{
						musicAdapter.chooseAllFile(false);
						allChooseBtn.setText(R.string.bottom_all_choose);
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// The list is nulled after clearing, so scan or delete work that finishes later sees null
		// and skips its updates to the list.
		if(null != musicList)
		{
			musicList.clear();
			musicList = null;
		}
		
		uploadLocalFileThread = null;
		
		System.gc();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
		//如果是编辑状态则改变复选框的选中状态
		if(musicAdapter.isEditModel())
		{
			musicAdapter.changeCheckBox(position);
		}
		else
		{
			LocalFile localFile = (LocalFile) musicAdapter.getItem(position);
			if(null != localFile && null != localFile.getFile())
			{
				SystemUtil.openFile(this, localFile.getFile().getAbsolutePath());
			}
			else
			{
				Toast.makeText(this, 2131099836 + position , Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
