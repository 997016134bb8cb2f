/*
 * Backs a sticky-header grid of local videos grouped by month, with an upload mode in which files
 * or whole months can be checked. Month groups are set or appended on the UI thread, then
 * flattened by updateLocalFile into a padded cell list and a per-month map, which the grid's
 * header and cell callbacks read. Selection lives in each file's upload flag and each month's
 * checked flag; the bottom bar's count text and the activity's upload button are refreshed from
 * those flags. The context must be a DlnaLocalVideosActivity, since several methods cast it to
 * call back into it.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.LocalMonthMedia;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.thirdparty.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.ThreadUtils;
import com.priviren.xcloud.widget.activity.DlnaLocalVideosActivity;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DlnaLocalVideosAdapter extends BaseAdapter implements
		StickyGridHeadersBaseAdapter, AdapterInterface {

	/**
	 * Month groups in the order the activity sorts them; header positions index into this list.
	 */
	private List<LocalMonthMedia> localMonthMediaList = new ArrayList<LocalMonthMedia>();
	/**
	 * 添加了空对象的列表
	 */
	private List<LocalFile> localTempFiles = new ArrayList<LocalFile>();

	/**
	 * Maps each month string to that month's padded cell list, so getCountForHeader can size each
	 * header's section including its placeholder cells.
	 */
	private HashMap<String, List<LocalFile>> stringListHashMap = new HashMap<String, List<LocalFile>>();

	private Context context;

	private boolean isUploadModel;

	private LayoutInflater layoutInflater;

	private RelativeLayout bottomLayout;

	/**
	 * Created on the constructing thread and handed to ThreadUtils so every data change and
	 * refresh is run on the UI thread.
	 */
	private Handler handler = new Handler();

	private ImageCacheUtil imageCacheUtil = ImageCacheUtil.getInstance();

	private int initSize = 32;

	public final String HEAD_CHECKBOX_TAG_PREFIX = "head_checkbox_";

	public final String CHECKBOX_TAG_PREFIX = "checkbox_";

	public final String TEMP_FILE_NAME = "Temp";

	/**
	 * Volatile so a change made from another thread is seen by getView, which skips decoding new
	 * thumbnails and only uses the cache while this is true.
	 */
	private volatile boolean isBusy = false;

	/**
	 * One shared placeholder instance is inserted many times into the padded lists; isTempFile
	 * recognises it by its file name, not by identity.
	 */
	private LocalFile tempFile = new LocalFile();

	private GridView gridView;

	public DlnaLocalVideosAdapter(Context context,
			RelativeLayout bottomLayout, GridView gridView) {
		this.context = context;
		this.isUploadModel = false;
		this.bottomLayout = bottomLayout;
		layoutInflater = LayoutInflater.from(context);
		this.gridView = gridView;
		if (getCount() < initSize) {
			initSize = getCount();
		}
		// Gives the placeholder the file name that isTempFile compares against.
		tempFile.setFile(new File(TEMP_FILE_NAME));
		for (int i = 0; i < initSize; i++) {
			localTempFiles.get(i).setShow(true);
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCountForHeader(int header) {
		LocalMonthMedia localMonthMedia = localMonthMediaList.get(header);
		List<LocalFile> localFileList = stringListHashMap.get(localMonthMedia
				.getMonth());
		// A month with no entry in the map yields an empty section rather than failing.
		return localFileList == null ? 0 : localFileList.size();
	}

	@Override
	public int getNumHeaders() {
		return localMonthMediaList == null ? 0 : localMonthMediaList.size();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder localHeadViewholder = null;

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.local_video_head_layout, parent, false);
			localHeadViewholder = new HeaderViewHolder();
			localHeadViewholder.textView = (TextView) convertView.findViewById(R.id.fileDateTxv);
			localHeadViewholder.fileYearTxv = (TextView) convertView.findViewById(R.id.fileYearTxv);
			localHeadViewholder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			convertView.setTag(localHeadViewholder);
		} else {
			localHeadViewholder = (HeaderViewHolder) convertView.getTag();
		}

		if (position < 0 || position > getCount() - 1) {
			return convertView;
		}
		LocalMonthMedia localMonthMedia = localMonthMediaList.get(position);
		if (localMonthMedia.isLastWeek()) {
			localHeadViewholder.textView.setText(context.getString(R.string.local_album_video_last_text));
			localHeadViewholder.fileYearTxv.setText(context.getString(R.string.local_album_video_week_text));
		} else {
			// The month string is split on "/": the second part goes in the date view and the
			// first part, prefixed with "/", in the year view, so a month without a "/" would fail
			// here.
			String[] strs = localMonthMedia.getMonth().split("/");
			localHeadViewholder.textView.setText(strs[1]);
			localHeadViewholder.fileYearTxv.setText("/" + strs[0]);
		}
		if (isUploadModel) {
			localHeadViewholder.checkBox.setVisibility(View.VISIBLE);
		} else {
			localHeadViewholder.checkBox.setVisibility(View.GONE);
		}
		localHeadViewholder.checkBox.setChecked(localMonthMedia.isChecked());
		// The tag, such as "head_checkbox_2", lets other code find this header's checkbox in the
		// grid by its month position.
		localHeadViewholder.checkBox.setTag(HEAD_CHECKBOX_TAG_PREFIX + position);
		return convertView;
	}

	@Override
	public int getCount() {
		return localTempFiles == null ? 0 : localTempFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return localTempFiles == null ? null : localTempFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.local_videos_item_layout, null);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.photo);
			viewHolder.videoMak = (ImageView) convertView.findViewById(R.id.videoMak);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Hidden first because the view may be recycled from a cell that showed it.
		viewHolder.videoMak.setVisibility(View.GONE);
		if (position < 0 || position > getCount() - 1) {
			return convertView;
		}
		final LocalFile file = (LocalFile) getItem(position);
		// Placeholder or empty cells are blanked; the image tag becomes the position (an Integer),
		// so it can never equal a path string and a late thumbnail callback cannot draw into this
		// recycled view.
		if (file == null || file.getFile() == null || isTempFile(file)) {
			viewHolder.imageView.setVisibility(View.GONE);
			viewHolder.checkBox.setVisibility(View.GONE);
			viewHolder.videoMak.setVisibility(View.GONE);
			viewHolder.imageView.setTag(position);
			viewHolder.imageView.setImageBitmap(null);
			viewHolder.checkBox.setTag(CHECKBOX_TAG_PREFIX + position);
		} else {
			final String path = file.getFile().getAbsolutePath();
			boolean isUpload = file.isUpload();
			viewHolder.imageView.setVisibility(View.VISIBLE);
			try {
				// Tagging the image with the file path lets the async callback below find the view
				// showing this path; once the view is reused for another file, its tag changes and
				// the lookup misses it.
				viewHolder.imageView.setTag(path);
				viewHolder.checkBox.setTag(CHECKBOX_TAG_PREFIX + position);
				if (isUploadModel) {
					viewHolder.checkBox.setVisibility(View.VISIBLE);
					viewHolder.videoMak.setVisibility(View.GONE);
				} else {
					viewHolder.videoMak.setVisibility(View.VISIBLE);
					viewHolder.checkBox.setVisibility(View.GONE);
					viewHolder.videoMak.setVisibility(View.VISIBLE);
				}
				if (isUpload) {
					viewHolder.checkBox.setChecked(true);
				} else {
					viewHolder.checkBox.setChecked(false);
				}
				
				
				// The default movie icon is shown first so a recycled view never keeps the
				// previous file's thumbnail while this one loads.
				viewHolder.imageView.setImageResource(R.drawable.defult_mov);
				/**
				 * 当滚动时不去加载，只是加载缓存
				 */
				if (!isBusy) {
					// loadBitmap may return a bitmap at once; otherwise the callback later looks
					// the view up by path, because the holder captured here may by then belong to
					// another position.
					Bitmap bitmap = imageCacheUtil.loadBitmap(path, new ImageCacheUtil.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap bitmap) {
							if (bitmap != null) {
								ImageView imageView = (ImageView) gridView.findViewWithTag(path);
								if (imageView != null) {
									imageView.setImageBitmap(bitmap);
								} 
							}
						}
					});
					if (bitmap != null) {
						viewHolder.imageView.setImageBitmap(bitmap);
					}
				} else {
					if (imageCacheUtil.hasBitmapInCache(path)) {
						Bitmap bitmap = imageCacheUtil.loadBitmapFromCache(path);
						viewHolder.imageView.setImageBitmap(bitmap);
					}
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	/**
	 * 更新UI
	 */
	@Override
	public void updateUI() {
		ThreadUtils.runOnUIThread(handler, new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * 添加子数据
	 *
	 * @param dataListTemp
	 */
	@Override
	public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		ThreadUtils.runOnUIThread(handler, new Runnable() {
			@Override
			public void run() {
				if (dataListTemp != null) {
					// Appends to the existing months, then the activity re-sorts all of them
					// before the flat list is rebuilt.
					localMonthMediaList.addAll((List<LocalMonthMedia>) dataListTemp);
					DlnaLocalVideosActivity localAlbumActivity = (DlnaLocalVideosActivity) context;
					localAlbumActivity.sortFiles(localMonthMediaList);
					updateLocalFile();
					// Rebuilding already clears file flags; resetCheck also unchecks every month
					// and refreshes the selected-count text and upload button.
					resetCheck();
					notifyDataSetChanged();

				}
			}
		});
	}

	/**
	 * 释放数据
	 */
	public void clearData() {
		// Empties the lists without notifying the grid; callers must refresh it themselves.
		localMonthMediaList.clear();
		localTempFiles.clear();
		stringListHashMap.clear();
	}

	public boolean isTempFile(LocalFile file) {
		if (file != null && file.getFile() != null) {
			return TEMP_FILE_NAME.equals(file.getFile().getName());
		}
		return false;
	}

	/**
	 * 生成添加空对象的数据List
	 */
	private void updateLocalFile() {
		// Rebuilds from scratch: every real file's upload flag is cleared, so any rebuild drops
		// the current file selection.
		localTempFiles.clear();
		stringListHashMap.clear();
		for (LocalMonthMedia localMonthMedia : localMonthMediaList) {
			for (LocalFile localFile : localMonthMedia.getLocalFileList()) {
				localFile.setUpload(false);
			}
			List<LocalFile> localFileListTemp = new ArrayList<LocalFile>();
			localFileListTemp.addAll(localMonthMedia.getLocalFileList());
			// Number of placeholders is the count of started groups of three. Example: 5 files
			// gives 5 / 3 = 1 with remainder 2, so 2 placeholders.
			int size = localFileListTemp.size() / 3;
			int size1 = localFileListTemp.size() % 3;
			if (size1 > 0) {
				size += 1; // 因为是整数,所以一般都会少一行.要补上
			}
			for (int i = 0; i < size; i++) {
				// Inserting at 4i puts a placeholder before each group of three real files. For 5
				// files: insert at 0 gives T,f0,f1,f2,f3,f4; insert at 4 gives T,f0,f1,f2,T,f3,f4,
				// a section of 7 cells.
				localFileListTemp.add(i * 3 + i, tempFile); // 补一个临时用的对象，跳过
			}
			stringListHashMap.put(localMonthMedia.getMonth(), localFileListTemp);
			localTempFiles.addAll(localFileListTemp);
		}

	}

	/**
	 * 替换所有的数据
	 *
	 * @param dataListTemp
	 */
	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		setDataAndUpdateUI(dataListTemp, null);
	}

	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp, final CallBack callBack) {
		ThreadUtils.runOnUIThread(handler, new Runnable() {

			@Override
			public void run() {
				if (dataListTemp != null) {
					localMonthMediaList.clear();
					// Replaces every month; unlike the append path, month checked flags are not
					// reset here, and a null list skips both the refresh and the callback.
					localMonthMediaList.addAll((List<LocalMonthMedia>) dataListTemp);
					updateLocalFile();
					notifyDataSetChanged();
					if (callBack != null) {
						callBack.call();
					}
				}
			}
		});
	}

	@Override
	public void clearDataAndUpdateUI() {
		ThreadUtils.runOnUIThread(handler, new Runnable() {

			@Override
			public void run() {
				localMonthMediaList.clear();
				localTempFiles.clear();
				notifyDataSetChanged();
			}
		});

	}


	public void onClickHeader(int position) {
		LocalMonthMedia localMonthMedia = localMonthMediaList.get(position);
		// Toggles the whole month: every file in it takes the month's new state, even files the
		// user had checked or unchecked one by one.
		boolean isChecked = !localMonthMedia.isChecked();
		localMonthMedia.setChecked(isChecked);
		for (LocalFile localFile : localMonthMedia.getLocalFileList()) {
			localFile.setUpload(isChecked);
		}
		changeTextNum();
		updateUI();
	}

	public void changeTextNum() {
		// Counted from the flat cell list, so each selected file is counted once in display order.
		List<LocalFile> localFileList = getNeedUploadFile();
		int selectedNum = localFileList.size();// 选中的数目
		TextView localFileNumTxv = (TextView) bottomLayout.findViewById(R.id.localFileNumTxv); // 选中文件的数目文字

		DlnaLocalVideosActivity localAlbumActivity = (DlnaLocalVideosActivity) context;
		// Zero selected shows the no-file text and disables upload; one uses the singular string,
		// more than one the plural string, both formatted with the count and rendered as HTML.
		if (selectedNum <= 0) {
			localFileNumTxv.setText(R.string.unchoose_file_text);
			localAlbumActivity.setUploadBtnEnable(false);
		} else {
			if (selectedNum > 1) {
				localFileNumTxv.setText(Html.fromHtml(context.getString(R.string.local_file_checked_nums, selectedNum)));
			} else {
				localFileNumTxv.setText(Html.fromHtml(context.getString(R.string.local_file_checked_num, selectedNum)));
			}
			localAlbumActivity.setUploadBtnEnable(true);
		}
	}

	public void showMenu() {
		if (isUploadModel) {
			// Only animates when the bar's visibility actually changes, so repeated calls do not
			// replay the animation.
			if (!bottomLayout.isShown()) {
				bottomLayout.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.menu_anim_in);
				bottomLayout.setAnimation(animation);
			}
		} else {
			if (bottomLayout.isShown()) {
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.menu_anim_out);
				bottomLayout.setAnimation(animation);
				bottomLayout.setVisibility(View.GONE);
			}
		}
	}

	public void showVideo(int position) {
		// Position is in the padded flat list, the same index the grid passes for cells.
		LocalFile file = localTempFiles.get(position);
		File localFile = file.getFile();
		boolean pathIsCreat = false;
		if (localFile != null && localFile.exists()) {
			pathIsCreat = true;
		}
		// A missing, hidden or directory path is treated as stale: its media entry is deleted, the
		// file is dropped from both the flat list and its month, and the lists are rebuilt.
		if (!pathIsCreat || localFile.isHidden() || localFile.isDirectory()) {
			XToast.showToast(R.string.open_video_error, Toast.LENGTH_SHORT);
			if (localFile != null) {
				SystemUtil.deleteFileURI(localFile.getAbsolutePath());
				localTempFiles.remove(file);
				for (LocalMonthMedia localMonthMedia : localMonthMediaList) {
					if (localMonthMedia.getLocalFileList() != null) {

						localMonthMedia.getLocalFileList().contains(file);
						localMonthMedia.getLocalFileList().remove(file);

					}
				}
				updateLocalFile();
				notifyDataSetChanged();
			}
		} else if (localFile.length() != 0) {
			SystemUtil.openFile((DlnaLocalVideosActivity) context, file.getFile().getAbsolutePath());
		} else {
			XToast.showToast(R.string.file_size_is_zero_tip, Toast.LENGTH_SHORT);
		}
	}

	public void resetCheck() {
		for (LocalFile file : localTempFiles) {
			file.setUpload(false);
		}
		for (LocalMonthMedia localMonthMedia : localMonthMediaList) {
			localMonthMedia.setChecked(false);
		}
		changeTextNum();
	}

	public void setUploadModel(boolean isUploadModel) {
		// Calls that do not change the mode do nothing; leaving upload mode clears every file and
		// month selection, while entering it keeps existing flags.
		if (this.isUploadModel != isUploadModel) {
			if (!isUploadModel) {
				for (LocalMonthMedia localMonthMedia : localMonthMediaList) {
					for (LocalFile localFile : localMonthMedia.getLocalFileList()) {
						localFile.setUpload(false);
					}
					localMonthMedia.setChecked(false);
				}
			}
			this.isUploadModel = isUploadModel;
			showMenu();
			updateUI();
		}
	}

	public boolean isUploadModel() {
		return isUploadModel;
	}

	/**
	 * Returns a new list each call; only files whose upload flag is set are included.
	 */
	public List<LocalFile> getNeedUploadFile() {
		List<LocalFile> localFileList = new ArrayList<LocalFile>();
		for (LocalFile myAlbumFile : localTempFiles) {
			if (myAlbumFile.isUpload()) {
				localFileList.add(myAlbumFile);
			}
		}
		return localFileList;
	}

	public boolean isBusy() {
		return isBusy;
	}

	public void setBusy(boolean isBusy) {
		this.isBusy = isBusy;
	}

	/**
	 * Holds the header's views so a recycled header skips the findViewById lookups.
	 */
	protected class HeaderViewHolder {
		TextView textView;
		TextView fileYearTxv;
		CheckBox checkBox;
	}

	/**
	 * Holds a cell's thumbnail, video marker and checkbox for reuse when the grid recycles views.
	 */
	private class ViewHolder {
		ImageView imageView;
		ImageView videoMak;
		CheckBox checkBox;
	}

}
