/*
 * Backs a list that browses local files and folders. A folder row shows how many entries pass the
 * given FileFilter, and a file row shows a cached thumbnail for image, video and install-package
 * types, otherwise a type icon. The context must be a LocalFileBrowseActivity: each bind reads its
 * edit mode, and every selection change sends it the current checked count. changeCheckBox toggles
 * one entry's upload mark, adjusts checkedCount and repaints only that row's checkbox, found by
 * tag. checkAll and resetCheck rewrite every mark and post a full refresh.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ThreadUtils;
import com.priviren.xcloud.widget.activity.LocalFileBrowseActivity;

import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class LocalFileBrowseAdapter extends BaseAdapter implements AdapterInterface{
	private Context context;
	private List<LocalFile> dataList = new ArrayList<LocalFile>();
	private LayoutInflater layoutInflater;
	/**
	 * Row checkboxes are tagged with this prefix plus the position, e.g. "CheckBox3", so
	 * updateCheckBoxUI can find one without rebinding.
	 */
	private final String CHECKBOX_PRE = "CheckBox";
	private ImageCacheUtil imageCacheUtil = ImageCacheUtil.getInstance();
	/**
	 * Kept incrementally by changeCheckBox and reset by checkAll and resetCheck; the data-setting
	 * methods do not change it.
	 */
	private int checkedCount;
	private final Handler mHandler = new Handler();
	private ListView listView;
	/**
	 * Used only to count a folder's entries.
	 */
	private FileFilter fileFilter;

	public LocalFileBrowseAdapter(Context context,ListView listView,FileFilter fileFilter){
		super();
		this.context = context;
		this.listView = listView;
		this.fileFilter = fileFilter;
		layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return dataList==null?0:dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList==null?null:dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.local_file_browse_list_item_layout, null);
			holder.chooseCBox = (CheckBox) convertView.findViewById(R.id.chooseCBox);
			holder.fileIcon = (ImageView) convertView.findViewById(R.id.fileIcon);
			holder.fileName = (TextView) convertView.findViewById(R.id.fileName);
			holder.fileNum = (TextView) convertView.findViewById(R.id.fileNum);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Hidden first so a recycled row keeps no count; only the folder branch shows it again.
		holder.fileNum.setVisibility(View.GONE);
		holder.chooseCBox.setTag(this.CHECKBOX_PRE + position);
		LocalFileBrowseActivity activity = (LocalFileBrowseActivity) context;
		boolean isEdit = activity.isEditMode();
		if(position < 0 || position > getCount() - 1){
			return convertView;
		}
		LocalFile localFile = (LocalFile) getItem(position);
		// Each entry must have a non-null file.
		if(localFile.getFile().isDirectory()){
			if(isEdit){
				// INVISIBLE keeps the checkbox's space in edit mode, while GONE removes it outside
				// edit mode.
				holder.chooseCBox.setVisibility(View.INVISIBLE);
			}else{
				holder.chooseCBox.setVisibility(View.GONE);
			}
			
			int fileNum = 0;
			// listFiles returns null on an I/O error or for a non-directory, and the count then
			// stays 0.
			if (localFile.getFile().listFiles(fileFilter) != null) {
				fileNum = localFile.getFile().listFiles(fileFilter).length;
			}
			holder.fileName.setText(localFile.getFile().getName());
			holder.fileNum.setText(String.valueOf(fileNum));
			holder.fileIcon.setTag("Directory"+position);
			holder.fileIcon.setImageResource(R.drawable.public_file_type_icon_folder);
			holder.fileNum.setVisibility(View.VISIBLE);
		}else{
			if(isEdit){
				holder.chooseCBox.setVisibility(View.VISIBLE);
			}else{
				holder.chooseCBox.setVisibility(View.GONE);
			}
			holder.fileName.setText(localFile.getFile().getName());
			String path = localFile.getFile().getAbsolutePath();
			FileType eFileType = FileType.getFileType(path);
			String tag = localFile.getFile().getAbsolutePath();
			holder.fileIcon.setTag(tag);
			// 缓存中有缩略图时直接显示，否则显示文件类型图标
			switch (eFileType) {
			case IMAGE:
				if(imageCacheUtil.hasBitmapInCache(tag)){
					// Called with a null callback only after the cache check, so nothing is loaded
					// asynchronously; a null result falls back to the type icon.
					Bitmap bitmap = imageCacheUtil.loadBitmap(tag,null);
					if(bitmap != null){
						holder.fileIcon.setImageBitmap(bitmap);
					}else{
						holder.fileIcon.setImageResource(R.drawable.public_file_type_icon_image);
					}
				}else{
					holder.fileIcon.setImageResource(R.drawable.public_file_type_icon_image);
				}
				break;
			case VIDEO:
				if(imageCacheUtil.hasBitmapInCache(tag)){
					Bitmap bitmap = imageCacheUtil.loadBitmap(tag,null);
					if(bitmap != null){
						holder.fileIcon.setImageBitmap(bitmap);
					}else{
						holder.fileIcon.setImageResource(R.drawable.public_file_type_icon_video);
					}
				}else{
					holder.fileIcon.setImageResource(R.drawable.public_file_type_icon_video);
				}
				break;
			case AUDIO:
				holder.fileIcon.setImageResource(R.drawable.public_file_type_icon_audio);
				break;
			case DOCUMENT:
				holder.fileIcon.setImageResource(R.drawable.public_file_type_icon_document);
				break;
			case ZIP:
				holder.fileIcon.setImageResource(R.drawable.public_file_type_icon_unkown);
				break;
			case INSTALLPACKAGE:
				if(imageCacheUtil.hasBitmapInCache(tag)){
					Bitmap bitmap = imageCacheUtil.loadBitmap(tag,null);
					if(bitmap != null){
						holder.fileIcon.setImageBitmap(bitmap);
					}else{
						holder.fileIcon.setImageResource(R.drawable.public_file_type_icon_unkown);
					}
				}else{
					holder.fileIcon.setImageResource(R.drawable.public_file_type_icon_unkown);
				}
				break;
			case TORRENT:
				holder.fileIcon.setImageResource(R.drawable.public_file_type_icon_unkown);
				break;
			default:
				holder.fileIcon.setImageResource(R.drawable.public_file_type_icon_unkown);
				break;
			}
		}
		// The checkbox state comes from the upload flag for every row, folders included.
		if(localFile.isUpload()){
			holder.chooseCBox.setChecked(true);
		}else{
			holder.chooseCBox.setChecked(false);
		}
		return convertView;
	}
	
	public int getCheckedCount(){
		return checkedCount;
	}
	
	/**
	 * Out-of-range positions are ignored. Folders can be toggled here, unlike in checkAll.
	 * Example: with 2 checked, toggling an unchecked entry raises the count to 3.
	 */
	public void changeCheckBox(int position){
		if(position < 0 || position > getCount() - 1){
			return ;
		}
		LocalFile localFile = dataList.get(position);
		if(localFile.isUpload()){
			localFile.setUpload(false);
			checkedCount--;
		}else{
			localFile.setUpload(true);
			checkedCount++;
		}
		updateCheckBoxUI(position, localFile.isUpload());
	}
	
	/**
	 * Repaints just the one checkbox instead of the whole list. If the row is off screen, no view
	 * is found, and getView applies the flag on the next bind. The activity gets the new count
	 * either way.
	 */
	private void updateCheckBoxUI(final int position,final boolean isCheck){
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			
			@Override
			public void run() {
				CheckBox checkBox = (CheckBox) listView.findViewWithTag(CHECKBOX_PRE + position);
				if(checkBox != null){
					checkBox.setChecked(isCheck);
					checkBox.invalidate();
				}
				LocalFileBrowseActivity activity = (LocalFileBrowseActivity) context;
				activity.changeFileNum(checkedCount);
			}
		});
	}
	
	/**
	 * Counting restarts at zero and includes only non-folders, so 3 files plus 2 folders gives 3;
	 * folder marks are left as they were.
	 */
	public void checkAll(){
		checkedCount = 0;
		for(LocalFile localFile:dataList){
			if(!localFile.getFile().isDirectory()){
				localFile.setUpload(true);
				checkedCount++;
			}
		}
		updateUI();
	}
	
	/**
	 * Clears every entry, folders included.
	 */
	public void resetCheck(){
		for(LocalFile localFile:dataList){
			localFile.setUpload(false);
		}
		checkedCount = 0;
		updateUI();
	}
	
	/**
	 * A new list on each call, in display order.
	 */
	public List<LocalFile> getCheckedFileList(){
		List<LocalFile> tempList = new ArrayList<LocalFile>();
		for(LocalFile localFile:dataList){
			if(localFile.isUpload()){
				tempList.add(localFile);
			}
		}
		return tempList;
	}
	
	@Override
	public void updateUI() {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			
			@Override
			public void run() {
				LocalFileBrowseActivity activity = (LocalFileBrowseActivity) context;
				activity.changeFileNum(checkedCount);
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			
			@Override
			public void run() {
				if(dataListTemp != null){
					// Unchecked cast: elements must be LocalFile or a ClassCastException follows
					// when they are read.
					dataList.addAll((List<LocalFile>) dataListTemp);
					notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		this.setDataAndUpdateUI(dataListTemp, null);;
	}

	@Override
	public synchronized void setDataAndUpdateUI(final List<? extends Domain> dataListTemp,final CallBack callback) {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			
			@Override
			public void run() {
				if(dataListTemp != null){
					dataList.clear();
					dataList.addAll((List<LocalFile>) dataListTemp);
					notifyDataSetChanged();
					if(callback != null){
						callback.call();
					}
				}
			}
		});
	}
	@Override
	public void clearDataAndUpdateUI() {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			
			@Override
			public void run() {
				dataList.clear();
				notifyDataSetChanged();
			}
		});
	}
	
	class ViewHolder {
		CheckBox chooseCBox;
		ImageView fileIcon;
		TextView fileName;
		TextView fileNum;
	}
}
