/*
 * Runs a setup wizard: paged intro screens in MyScrollLayout with a row of indicator dots, plus a
 * start button that applies two user choices. The scroll layout calls OnViewChange, which moves
 * the highlighted dot. On start, the photo-pass choice is written to the settings database and
 * then to Global. If old-photo upload is chosen, a background thread queues every image from the
 * system camera folder. Finally MainActivity is opened and the wizard finishes; the back key is
 * ignored, so it is not dismissed that way.
 */
package com.priviren.xcloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.FileObserverConstant;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.Global;
import com.priviren.xcloud.interfaces.OnViewChangeListener;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.expand.MyScrollLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 配置向导Activity.
 *
 */
public class ConfigurationWizardActivity extends Activity implements
		View.OnClickListener, OnViewChangeListener {

	private MyScrollLayout mScrollLayout;
	/**
	 * One dot per page; the dot for the current page is disabled and all others are enabled.
	 */
	private ImageView[] imgs;
	private int count;
	private int currentItem;
	private Button startBtn;
	private CheckBox openPhotoPass, uploadOldPhoto;
	private RelativeLayout mainRLayout;
	private LinearLayout pointLLayout;// 装载点的视图容器
	private Setting setting;
	private Global global;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		global = Global.getInstance();
		// This settings clone is edited and saved by id on start; Global is updated separately.
		setting = global.getSettingClone();
		setContentView(R.layout.config_wizard_layout);
		initView();
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	private void initView() {
		mScrollLayout = (MyScrollLayout) findViewById(R.id.scrollLayout);
		startBtn = (Button) findViewById(R.id.startBtn);
		openPhotoPass = (CheckBox) findViewById(R.id.openPhotoPassCBox);
		uploadOldPhoto = (CheckBox) findViewById(R.id.uploadOldPhotoCBox);
		startBtn.setOnClickListener(this);
		pointLLayout = (LinearLayout) findViewById(R.id.pointLLayout);
		mainRLayout = (RelativeLayout) findViewById(R.id.mainRLayout);
		// The dot count follows the page count, so pointLLayout must hold at least that many
		// ImageView children for the loop's casts to succeed.
		count = mScrollLayout.getChildCount();
		imgs = new ImageView[count];
		for (int i = 0; i < count; i++) {
			imgs[i] = (ImageView) pointLLayout.getChildAt(i);
			imgs[i].setEnabled(true);
			imgs[i].setTag(i);
		}
		currentItem = 0;
		imgs[currentItem].setEnabled(false);
		mScrollLayout.setOnViewChangeListener(this);
	}

	public void OnViewChange(int view, boolean isCompleteScroll) {
		setCurrentPoint(view);
		if (count == view + 1) {
		}
	}

	private void setCurrentPoint(int position) {
		// Positions out of range, and the page already shown, are ignored. For example, moving
		// from page 0 to page 2 re-enables dot 0 and disables dot 2.
		if (position < 0 || position > count - 1 || currentItem == position) {
			return;
		}
		imgs[currentItem].setEnabled(true);
		imgs[position].setEnabled(false);
		currentItem = position;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 忽略返回键
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.startBtn:
			final boolean isPhotoPass = openPhotoPass.isChecked();
			boolean uploadPhoto = uploadOldPhoto.isChecked();
			setting.setPhotoPass(isPhotoPass);
			// Global is updated only when the database update returns a positive value, and then
			// on a separate thread; otherwise the in-memory flag keeps its old value.
			long result = SettingUtil.getInstance(this).updateSettingById(
					setting);
			if (result > 0) {
				// 更新Global->Setting
				new Thread() {
					public void run() {
						global.setPhotoPass(isPhotoPass);
					}
				}.start();
			}
			// 如果用户选中上传所有的旧照片，则开始上传队列
			if (uploadPhoto) {
				// 创建上传操作线程对象，并启动上传操作
				UploadOldPhotosThread uploadOldPhotosThread = new UploadOldPhotosThread();
				uploadOldPhotosThread.start();
				// 提示用户开始上传
				Toast.makeText(this, R.string.upload_old_photos_msg,
						Toast.LENGTH_SHORT).show();
			}

			Intent intent = new Intent(this, MainActivity.class);
			// 如果已连接则启动PC界面
			if (Global.getInstance().isConnected()) {
				intent.putExtra(MainActivity.EXTRA_PARAMS_KEY_SHOW_MODE, MainActivity.EXTRA_PARAMS_VALUE_SHOW_APP);
			}
			startActivity(intent);
			finish();
		}
	}

	/**
	 * 上传系统目录下的旧照片到xCloud的后台
	 * 
	 */
	private class UploadOldPhotosThread extends Thread {

		@Override
		public void run() {
			// 得到系统目录下的所有文件
			List<File> fileList = FileUtil
					.getFiles(FileObserverConstant.SYS_CAMERA_PATH);
			// 如果文件列表为空，则直接返回，不做任何操作
			if (fileList == null || fileList.isEmpty()) {
				return;
			}

			// 将所有的图片添加到上传列表中
			List<UploadFile> uploadFileList = new ArrayList<UploadFile>();
			// Only files that FileType classifies as IMAGE are queued; all other files are
			// skipped.
			for (File tempFile : fileList) {
				// 得到文件名
				String fileName = tempFile.getName();
				// 得到文件类型
				FileType fileType = FileType.getFileType(fileName);
				// 如果是图片则保存到上传列表
				if (fileType == FileType.IMAGE) {
					// 得到文件路径
					String tempPath = tempFile.getAbsolutePath();
					// 创建UploadFile对象
					UploadFile uploadFile = new UploadFile(tempPath);
					// 将UploadFile对象保存到上传列表中
					uploadFileList.add(uploadFile);
				}
			}
			// 将uploadFileList中的数据添加到上传列表中
			UploadQueueManager.addToUploadQueue(uploadFileList,
					ConfigurationWizardActivity.this, false);
		}

	}
}
