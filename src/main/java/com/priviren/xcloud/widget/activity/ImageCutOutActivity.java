/*
 * Lets the user crop a circular region out of an image and make it their head portrait. The image
 * arrives as a bitmap extra, a content URI or a file path. The overlay view reports the circle's
 * bounds through its draw listener, and the touch view only gets its zoom limits once both the
 * bitmap and those bounds are present. Confirming crops, scales and saves a PNG on a worker
 * thread. A second worker then uploads it, records it in the local database and finishes with
 * RESULT_OK.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.database.UserHeadPortraitSqliteHelper;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.domain.UserHeadProtrait;
import com.priviren.xcloud.domain.http.HeadPortraitResponse;
import com.priviren.xcloud.services.impl.HeadPortraitServiceImpl;
import com.priviren.xcloud.type.http.HeadPortraitResponseStatus;
import com.priviren.xcloud.util.CameraUtil;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ImageUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.expand.CircleCutOutView;
import com.priviren.xcloud.widget.expand.ImageTouchView;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.File;

public class ImageCutOutActivity extends BaseXCloudActivity implements View.OnClickListener {
	/**
	 * Intent extra keys, tried in this order: a bitmap first, then a URI string, then a plain file
	 * path.
	 */
	public static final String BITMAP_DATA_PARAM = "data";
	public static final String BITMAP_URI_PARAM = "dataUri";
	public static final String BITMAP_LOCALPATH_PARAM = "path";
	private CircleCutOutView circleCutOutView;
	private Button bottomCancelBtn, bottomOkBtn;
	private ImageTouchView imageViewTouchBase;
	private XProgressDialog xProgressDialog;
	private int centerViewWidth, centerViewHeight;
	/**
	 * Set once the overlay has reported its circle; until then the crop bounds below keep their
	 * default of zero.
	 */
	private boolean isDraw = false;
	/**
	 * Circle bounds in view coordinates as reported by the overlay; cutOutImage maps them onto
	 * bitmap pixels.
	 */
	private float leftPoint, topPoint, rightPoint, bottomPoint;
	private int width, height;
	private Bitmap bitmap;
	private Bitmap cache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.image_cut_out_activity);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		}
		initView();
		// A bitmap passed directly is used as is; otherwise the image is loaded asynchronously
		// from a file.
		bitmap = intent.getParcelableExtra(BITMAP_DATA_PARAM);
		if (bitmap == null) {
			String localUri = intent.getStringExtra(BITMAP_URI_PARAM);
			String urlLocal = "";
			// A URI string is resolved to a real file path first; without one the path extra is
			// used directly.
			if (!TextUtils.isEmpty(localUri)) {
				Uri uri = Uri.parse(localUri);
				urlLocal = SystemUtil.getRealPathFromURI(uri, this);
			} else {
				urlLocal = intent.getStringExtra(BITMAP_LOCALPATH_PARAM);
			}
			try {
				LocalFile localFile = new LocalFile(urlLocal);
				ImageCacheUtil.getInstance().loadRealBitmap(localFile,
						new ImageCacheUtil.ImageCallback() {
							@Override
							public void imageLoaded(final Bitmap loadedBitmap) {
								// The loader callback is posted to the UI thread because it
								// touches the view and the shared bitmap field.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (loadedBitmap != null
												&& !loadedBitmap.isRecycled()) {
											bitmap = loadedBitmap;
											bitmap.getByteCount();
											imageViewTouchBase
													.setImageBitmapResetBase(
															bitmap, true);
											// Applies limits only if the overlay has already
											// drawn; otherwise the draw listener applies them
											// later.
											setImageViewTouchBaseData();
										}
									}
								});
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (bitmap == null || bitmap.isRecycled()) {
				finish();
			}
			imageViewTouchBase.setImageBitmapResetBase(bitmap, true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		imageViewTouchBase = (ImageTouchView) findViewById(R.id.imageTouchView);
		imageViewTouchBase.setScaleMinRate(0.8f);
		imageViewTouchBase.setMinImageZoom(true);

		circleCutOutView = (CircleCutOutView) findViewById(R.id.circleCutOutView);
		circleCutOutView.setOnDrawListener(onDrawListener);
		bottomCancelBtn = (Button) findViewById(R.id.bottomCancelBtn);
		bottomOkBtn = (Button) findViewById(R.id.bottomOkBtn);
		bottomCancelBtn.setOnClickListener(this);
		bottomOkBtn.setOnClickListener(this);
	}

	/**
	 * Fired by the overlay with its size and the circle's bounding box; it stores them and retries
	 * applying limits, since the bitmap may already be loaded.
	 */
	private CircleCutOutView.OnDrawListener onDrawListener = new CircleCutOutView.OnDrawListener() {
		@Override
		public void draw(int centerViewW, int centerViewH, float left,
				float leftTop, float right, float rightBottom) {
			isDraw = true;
			centerViewWidth = centerViewW;
			centerViewHeight = centerViewH;
			width = centerViewW;
			height = centerViewH;
			leftPoint = left;
			topPoint = leftTop;
			rightPoint = right;
			bottomPoint = rightBottom;
			setImageViewTouchBaseData();
		}
	};

	@Override
	protected void onDestroy() {
		// Both bitmaps are recycled here, including one that was passed in through the intent.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		if (cache != null && !cache.isRecycled()) {
			cache.recycle();
		}
		super.onDestroy();
		System.gc();
	}

	/**
	 * Needs both a bitmap and overlay bounds. It is called from the load path and from the draw
	 * listener, so the limits are applied by whichever of the two finishes second.
	 */
	private void setImageViewTouchBaseData() {
		if (bitmap != null && isDraw) {
			imageViewTouchBase.setMinWithAndHeight(centerViewWidth,
					centerViewHeight);
			imageViewTouchBase.setLimitPoint(leftPoint, topPoint, rightPoint,
					bottomPoint);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Crops, scales and saves on a worker thread while a non-cancelable dialog blocks input.
		// Each failure shows a tip and closes the dialog through showTip.
		case R.id.bottomOkBtn:
			xProgressDialog = XProgressDialog.show(this,
					getString(R.string.cut_out_head_portrait_tip));
			xProgressDialog.setCancelable(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					User user = global.getUser();
					if (user == null || !global.isLogin()) {
						showTip(getString(R.string.cut_out_head_portrait_error_tip),true);
						return;
					}
					Bitmap headBitmap = cutOutImage();
					if (headBitmap == null) {
						showTip(getString(R.string.cut_out_head_portrait_error_tip),true);
						return;
					}
					// The crop is scaled to 200 by 200 pixels before it is saved.
					headBitmap = ImageUtil.zoomBitmap(headBitmap, 200, 200);
					long availableSize = FileUtil.getSDCardAvailableSize();
					if (availableSize <= 0) {
						showTip(getString(R.string.cut_out_head_sdcard_size_empty_tip),true);
						return;
					}
					// The file name joins the user name and the current milliseconds, so repeated
					// crops get distinct PNG files.
					String filePath = user.getUserName() + "_"
							+ System.currentTimeMillis() + ".png";
					final String finalFilePath = CameraUtil
							.storeBitmapToLocalFile(headBitmap, FileUtil
									.getSDCardPath()
									+ FileConstant.FILE_RESOURCE_PATH,
									filePath, Bitmap.CompressFormat.PNG);
					// The crop is recycled once it is written, since only the file path is passed
					// on.
					if (headBitmap != null && !headBitmap.isRecycled()) {
						headBitmap.recycle();
					}
					if (TextUtils.isEmpty(finalFilePath)) {
						showTip(getString(R.string.cut_out_head_portrait_error_tip),true);
						return;
					}
					// A zero-length file counts as a failed write and is deleted.
					File file = new File(finalFilePath);
					if (file.exists()) {
						if (file.length() <= 0) {
							file.delete();
							showTip(getString(R.string.cut_out_head_portrait_error_tip),true);
							return;
						}
					}
					// The crop dialog is closed here before updateHeadPortrait opens its own
					// upload dialog.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (xProgressDialog != null
									&& xProgressDialog.isShowing()) {
								xProgressDialog.dismiss();
							}
							updateHeadPortrait(finalFilePath);
						}
					});
				}
			}).start();
			break;
		case R.id.bottomCancelBtn:
			super.onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the upload on a worker thread. An account check returns a parameter that the upload
	 * call needs. Only when the upload reports UPLOAD_SUCCESS is the returned URL stored, together
	 * with the local path, in the database.
	 */
	private void updateHeadPortrait(final String finalFilePath) {
		xProgressDialog = XProgressDialog.show(this,
				getString(R.string.upload_head_portrait_dialog_tip));
		xProgressDialog.setCancelable(false);
		new Thread(new Runnable() {
			public void run() {
				User user = global.getUser();
				HeadPortraitServiceImpl headPortraitService = new HeadPortraitServiceImpl();
				HeadPortraitResponse headPortraitResponse = headPortraitService
						.checkUploadStatus(user.getUserName(),
								user.getPassword());
				if (!headPortraitResponse.isSuccess()) {
					showTip(
							getString(R.string.head_portrait_check_accout_error_tip),
							true);
					return;
				}
				switch (headPortraitResponse.getStatus()) {
				case CHECK_SUCCESS:
					File file = new File(finalFilePath);
					HeadPortraitResponse uploadResponse = headPortraitService
							.uploadHeadPortrait(file,
									headPortraitResponse.getPara());
					if (uploadResponse.isSuccess()
							&& HeadPortraitResponseStatus.UPLOAD_SUCCESS == uploadResponse
									.getStatus()) {
						String headUrl = uploadResponse.getPara();
						UserHeadPortraitSqliteHelper userHeadPortraitSqliteHelper = new UserHeadPortraitSqliteHelper(
								getApplicationContext());
						UserHeadProtrait userHeadProtrait = userHeadPortraitSqliteHelper
								.getUserHeadProtraitByUserName(user
										.getUserName());
						if (userHeadProtrait == null) {
							userHeadProtrait = new UserHeadProtrait(
									user.getUserName());
						}
						// The previous local file is remembered so it can be deleted, but only
						// after the new record is saved.
						String oldPath = userHeadProtrait.getLocalFilePath();
						userHeadProtrait.setLocalFilePath(finalFilePath);
						userHeadProtrait.setUserHeadPortraitPath(headUrl);
						long id = userHeadPortraitSqliteHelper
								.saveOrUpdate(userHeadProtrait);
						userHeadPortraitSqliteHelper.close();
						// A non-positive id from saveOrUpdate is treated as a failed save. The new
						// PNG stays on disk and the old file is kept.
						if (id <= 0) {
							showTip(
									getString(R.string.head_portrait_update_error_tip),
									true);
							return;
						}
						if(!TextUtils.isEmpty(oldPath)){
							FileUtil.deleteFileByPath(oldPath);
						}
						headPortraitService.onHeadPortraitUpdate(user,
								finalFilePath);
						showTip(
								getString(R.string.head_portrait_update_success_tip),
								true);
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						// The caller receives RESULT_OK with an empty intent; the new path is not
						// included in it.
						finish();
					} else {
						showTip(
								getString(R.string.head_portrait_upload_error_tip),
								true);
					}
					break;
				default:
					showTip(
							getString(R.string.head_portrait_check_accout_error_tip),
							true);
					break;
				}
				// Closes the dialog on every path that reaches the end of the switch; the early
				// return relies on showTip instead.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (xProgressDialog != null
								&& xProgressDialog.isShowing()) {
							xProgressDialog.dismiss();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Shows a toast on the UI thread and optionally closes the progress dialog, so worker threads
	 * can call it.
	 */
	private void showTip(final String tip,final boolean dissmissPro) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(dissmissPro){
					if (xProgressDialog != null && xProgressDialog.isShowing()) {
						xProgressDialog.dismiss();
					}
				}
				XToast.showToast(tip, Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * Maps the circle's view bounds onto bitmap pixels: it subtracts the image's on-screen origin,
	 * then divides by the display scale. For example, a circle from 100,300 to 500,700 with the
	 * image origin at 50,200 and a scale of 2 gives a crop at 25,50 that is 200 by 200 pixels.
	 */
	private Bitmap cutOutImage() {
		float scale = imageViewTouchBase.getDisplayScale();
		RectF rectF = imageViewTouchBase.getRectF();
		float x1 = leftPoint - rectF.left;
		float y1 = topPoint - rectF.top;
		float x2 = rightPoint - rectF.left;
		float y2 = bottomPoint - rectF.top;
		int xPoint = (int) (x1 / scale);
		int yPoint = (int) (y1 / scale);
		int imgW = (int) ((x2 - x1) / scale);
		int imgH = (int) ((y2 - y1) / scale);
		int width = imageViewTouchBase.getImageWidth();
		int height = imageViewTouchBase.getImageHeight();
		// Keeps createBitmap in range. A negative origin becomes 0 and an origin past the image
		// edge is reset to 0. The size is capped at the image size, and if origin plus size
		// overruns an edge, that origin is reset to 0.
		if (xPoint <= 0)
			xPoint = 0;
		if (yPoint <= 0)
			yPoint = 0;
		if (xPoint > width)
			xPoint = 0;
		if (yPoint > height)
			yPoint = 0;
		if (imgW > width)
			imgW = width;
		if (imgH > height)
			imgH = height;
		if (xPoint + imgW > width)
			xPoint = 0;
		if (yPoint + imgH > height)
			yPoint = 0;
		Bitmap source = imageViewTouchBase.getBitmap();
		// With no bitmap in the view, null is returned and the caller shows the error tip.
		if (source == null) {
			return null;
		}
		Bitmap finalBitmap = Bitmap.createBitmap(
				source, xPoint, yPoint, imgW, imgH);
		return finalBitmap;
	}
}
