/*
 * Shows image files passed in the intent as a swipeable gallery, opening at the given position.
 * Top and bottom menu bars slide in on a tap and hide themselves five seconds later. The file list
 * is wrapped into LocalFile entries and copied into localFileList on a worker thread; the adapter
 * is then built on the UI thread. Selecting an image records currentPosition, shows its name, and
 * loads its full bitmap through ImageCacheUtil when none is cached in the LocalFile yet. The share
 * and upload buttons act on the entry at currentPosition: share opens ImageShareActivity with its
 * path, upload adds it to the upload queue.
 */
package com.priviren.xcloud.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.adapter.MyGalleryAdapter;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.expandwidget.ImageViewTouchBase;
import com.priviren.xcloud.expandwidget.MyGallery;
import com.priviren.xcloud.manager.UploadQueueManager;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.ImageCacheUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 本地图片浏览Activity
 * 
 */
public class ImageGalleryActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener, View.OnClickListener {
	/**
	 * Intent extra keys: a serializable List of File, and the index to open at, which defaults to
	 * 0.
	 */
	public static String FILE_LIST_PARAM = "fileList";
	public static String FILE_POSITION_PARAM = "position";
	private RelativeLayout topLayOut;
	private RelativeLayout bottomLayout;
	private TextView topTextView;
	private Button shareBtn;
	private Button uploadBtn;
	private Button goBackBtn;
	private MyGallery myGallery;
	private MyGalleryAdapter myGalleryAdapter;
	private List<LocalFile> localFileList = new ArrayList<LocalFile>();
	/**
	 * True while the menu bars are shown; taps on an image bring them in only when this is false.
	 */
	private boolean isClick = false;
	private Timer timer = new Timer();
	private int currentPosition = 0;
	private int imgPosition;
	GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.image_gallery_layout);
		super.onCreate(savedInstanceState);
		// An absent or empty list shows an error and finishes before any view is set up.
		List<File> fileList = (List<File>) getIntent().getSerializableExtra(FILE_LIST_PARAM);
		imgPosition = getIntent().getIntExtra(FILE_POSITION_PARAM, 0);
		if (fileList == null || fileList.isEmpty()) {
			Toast.makeText(ImageGalleryActivity.this, R.string.open_img_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Out-of-range positions fall back to the first image: with 5 files, 7 or -1 both become
		// 0.
		if (imgPosition < 0 || imgPosition > fileList.size() - 1) {
			imgPosition = 0;
		}
		initView();
		final List<LocalFile> localFiles = LocalFile.getLocalFileList(fileList);
		initData(localFiles);
	}

	private void initData(final List<LocalFile> localFiles) {
		new Thread() {
			@Override
			public void run() {
				// An empty LocalFile list takes the same error path, posted to the UI thread like
				// every toast and view step from this worker.
				if (localFiles == null || localFiles.isEmpty()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ImageGalleryActivity.this, R.string.open_img_error, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
					return;
				}
				// The list is filled before the adapter exists, so the adapter sees every entry
				// from its first layout.
				localFileList.addAll(localFiles);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The null check creates and attaches the adapter once; setSelection must
						// follow setAdapter to open at imgPosition.
						if (myGalleryAdapter == null) {
							myGalleryAdapter = new MyGalleryAdapter(localFileList, ImageGalleryActivity.this);
							myGallery.setAdapter(myGalleryAdapter);
							myGallery.setSelection(imgPosition);
						}
						menuIn();
					}
				});
			}
		}.start();
	}

	private void initView() {
		topLayOut = (RelativeLayout) findViewById(R.id.topLayOut);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);

		/* 绑定按钮 */
		goBackBtn = (Button) findViewById(R.id.goBackBtn);
		shareBtn = (Button) findViewById(R.id.shareBtn);
		uploadBtn = (Button) findViewById(R.id.uploadBtn);
		topTextView = (TextView) findViewById(R.id.topTitleTxv);

		myGallery = (MyGallery) findViewById(R.id.myGallery);
		myGallery.setFadingEdgeLength(0);
		myGallery.setOnItemClickListener(this);
		myGallery.setOnItemSelectedListener(this);
		goBackBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);
		uploadBtn.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!isClick) {
			menuIn();
		}
	}

	/**
	 * The top bar is hidden only when its slide-out animation ends, while the bottom bar is hidden
	 * at once with its animation attached.
	 */
	private void menuOut() {
		if (topLayOut != null) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.top_menu_anim_out);
			topLayOut.setAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					topLayOut.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
		if (bottomLayout != null) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_anim_out);
			bottomLayout.setAnimation(animation);
			bottomLayout.setVisibility(View.GONE);
		}
		isClick = false;
	}

	private void menuIn() {
		if (topLayOut != null) {
			topLayOut.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.top_menu_anim_in);
			topLayOut.setAnimation(animation);
		}
		if (bottomLayout != null) {
			bottomLayout.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_anim_in);
			bottomLayout.setAnimation(animation);
		}
		isClick = true;

		// Each call schedules its own hide 5000 ms later on the Timer thread, handed to the UI
		// thread through runOnUiThread; hides already pending are not cancelled.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						menuOut();
					}
				});
			}
		}, 5000);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
		this.currentPosition = position;
		// Relies on the adapter built in initData; the position comes from the gallery backed by
		// that adapter.
		final LocalFile localFile = (LocalFile) myGalleryAdapter.getItem(position);
		if (localFile != null && localFile.getFile() != null) {
			topTextView.setText(localFile.getFile().getName());
			if (localFile.getRealBitmap() == null) {
				// Views are found by tag: the progress bar by path plus position, the image view
				// by path alone. Either may not be found, and is then skipped.
				final String pathTag = localFile.getFile().getAbsolutePath();
				ImageCacheUtil.getInstance().loadRealBitmap(localFile, new ImageCacheUtil.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap) {
						// myGallery is nulled in onDestroy, so a load that finishes after the
						// screen closes stops here.
						if (myGallery == null) {
							return;
						}
						ProgressBar progressBar = (ProgressBar) myGallery.findViewWithTag(pathTag + position);
						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
						ImageViewTouchBase myImageView = (ImageViewTouchBase) myGallery.findViewWithTag(pathTag);
						if (myImageView != null) {
							myImageView.setVisibility(View.VISIBLE);
						}
						// Caching the bitmap in the LocalFile lets later selections of the same
						// item skip the load; a null result still hides the spinner and shows the
						// image view.
						if (bitmap != null) {
							localFile.setRealBitmap(bitmap);
							if (myImageView != null) {
								myImageView.setImageBitmapResetBase(bitmap, true);
							}
						}
					}
				});
			}
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.uploadBtn:
			// Upload starts only when ConnectionUtil.checkStatus returns true.
			if (ConnectionUtil.checkStatus(this, false)) {
				uploadLocalFile();
			}
			break;
		case R.id.goBackBtn:
			onBackPressed();
			finish();
			break;
		case R.id.shareBtn:
			// Acts on the item last reported by onItemSelected.
			LocalFile localFile = this.localFileList.get(currentPosition);
			if (localFile.getFile() == null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ImageGalleryActivity.this, R.string.share_file_is_null, Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}
			String path = localFile.getFile().getAbsolutePath();
			Intent intent = new Intent(this, ImageShareActivity.class);
			intent.putExtra(ImageShareActivity.FILE_PATH_PARAM, path);
			startActivity(intent);
			break;
		}
	}

	private void uploadLocalFile() {
		new Thread() {
			@Override
			public void run() {
				LocalFile localFile;
				// Runs off the UI thread; only the null-file toast is posted back to it.
				localFile = localFileList.get(currentPosition);
				if (localFile.getFile() == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ImageGalleryActivity.this, R.string.upload_file_is_null, Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				String path = localFile.getFile().getAbsolutePath();
				UploadFile uploadFile = new UploadFile(path);
				UploadQueueManager.addToUploadQueue(uploadFile, ImageGalleryActivity.this, true);
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When an adapter exists, it is cleared and myGallery nulled, so pending image callbacks
		// stop at their null check.
		if (myGalleryAdapter != null) {
			myGalleryAdapter.clear();
			myGallery = null;
		}
		if (localFileList != null) {
			localFileList.clear();
			localFileList = null;
		}
		System.gc();
	}
}
