/*
 * Backs a ListView of remote files for DlnaRemoteCustomActivity and keeps three structures in
 * step: the displayed list, a second list of just the image entries, and a map from a row's
 * position to its place in that image list. Each data change is posted through the Handler and
 * ThreadUtils.runOnUIThread. Each change that replaces or appends data rebuilds the image list and
 * the map before the list is redrawn. Check state lives on each RemoteFile, while a running count
 * is pushed to the activity. A single toggled row is updated in place by finding its checkbox
 * through a position-based tag.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.priviren.xcloud.domain.ImageFile;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ThreadUtils;
import com.priviren.xcloud.widget.activity.DlnaRemoteCustomActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class DlnaRemoteCustomAdapter  extends BaseAdapter implements AdapterInterface{

	/** 记录选中项的个数 */
	private int checkedCount;
	/**
	 * Searched by tag in updateCheckBoxUI so one row's checkbox can change without redrawing the
	 * whole list.
	 */
	private ListView listView;
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the adapter, and every
	 * posted update runs there.
	 */
	private Handler mHandler;
	/**
	 * Cast to DlnaRemoteCustomActivity in getView and the UI updates, so this must be that
	 * activity or those casts throw ClassCastException.
	 */
	private Context context;
	private LayoutInflater inflater;
	private List<RemoteFile> dataList;
	/** image type file only*/
	private List<ImageFile> imageFiles;
	/**
	 * Keys are positions in dataList; only image entries get a key, and the value holds both that
	 * position and the image-list position.
	 */
	private HashMap<Integer,RemoteImageIndex>imageIndexMap;
	
	/**
	 * Prefix for checkbox tags: row 3 is tagged "CheckBox3", which updateCheckBoxUI rebuilds to
	 * find the view.
	 */
	private final String CHECKBOX_PRE="CheckBox";

	 public DlnaRemoteCustomAdapter(Context context,ListView listView)
	 {
	    this.mHandler=new Handler();
	    this.dataList=new ArrayList<RemoteFile>();
	    this.imageFiles = new ArrayList<ImageFile>();
	    this.imageIndexMap = new HashMap<Integer,RemoteImageIndex>();
	    this.context=context;
	    this.listView=listView;
	    this.inflater = LayoutInflater.from(context);
	 }
	
	@Override
	public int getCount() {
		 return  (null != dataList)? dataList.size():0;
	}

	@Override
	public Object getItem(int position) {
		// No bounds check here; getView and changeCheckBox check the range before calling.
		return  dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder itemHolder = null;
	    if(convertView==null)
	    {
	      convertView = inflater.inflate(R.layout.remote_custom_list_item_layout,null);
		  itemHolder = new ItemHolder();
		  itemHolder.remoteFileIcon = (ImageView)convertView.findViewById(R.id.remoteFileIcon);
		  itemHolder.remoteFileFolderMark = (ImageView)convertView.findViewById(R.id.remoteFileFolderMark);
		  itemHolder.remoteFileName = (TextView)convertView.findViewById(R.id.remoteFileName);
		  itemHolder.remoteFileSize = (TextView)convertView.findViewById(R.id.remoteFileSize);
		  itemHolder.remoteFileCheckBox = (CheckBox)convertView.findViewById(R.id.remoteFileCheckBox);
		  convertView.setTag(itemHolder);
	    }
	    else
	    {
		    itemHolder = (ItemHolder)convertView.getTag();
	    }
	    // Out-of-range positions return the row unchanged, without binding data.
	    if(position>=0&&position<=(getCount()-1))
	    {
	    	RemoteFile remoteFile = (RemoteFile)getItem(position);
	    	// Recycled rows keep their last state, so the mark, size and checkbox are reset before
	    	// this item's values are applied.
	    	itemHolder.remoteFileFolderMark.setVisibility(View.INVISIBLE);
	    	itemHolder.remoteFileSize.setVisibility(View.GONE);
	    	itemHolder.remoteFileCheckBox.setVisibility(View.GONE);
	    	// The tag is rewritten on every bind, so a recycled checkbox is found under its new
	    	// position and not its old one.
	    	itemHolder.remoteFileCheckBox.setTag(CHECKBOX_PRE+position);
	    	DlnaRemoteCustomActivity remoteCustomActivity = (DlnaRemoteCustomActivity)context;
	    	if(remoteFile.isDirectory())
	    	{
	    	    /** 文件夹 size不显示，checkbox不显示 */
	    		if(remoteCustomActivity.isEditMode())
	    		{
	    			/** 为了占位不显示 */
	    			itemHolder.remoteFileCheckBox.setVisibility(View.INVISIBLE);
	    		}
	    		else
	    		{
	    			itemHolder.remoteFileCheckBox.setVisibility(View.GONE);
	    		}
	    		/** 文件夹图标显示  */
				itemHolder.remoteFileFolderMark.setVisibility(View.VISIBLE);
	    	}
	    	else
	    	{
	    		itemHolder.remoteFileSize.setText(FileUtil.formateFileSizeUnit(remoteFile.getSize(),2));
	    		itemHolder.remoteFileSize.setVisibility(View.VISIBLE);
	    		/** 编辑状态下 文件 checkbox显示 */
	    		if(remoteCustomActivity.isEditMode())
	    		{
	    			itemHolder.remoteFileCheckBox.setVisibility(View.VISIBLE);
	    		}
	    		else
	    		{
	    			itemHolder.remoteFileCheckBox.setVisibility(View.GONE);
	    		}
	    	}
	    	itemHolder.remoteFileName.setText(remoteFile.getName());
	    	setRemoteFileIcon(remoteFile, itemHolder.remoteFileIcon);
	    	
	    	// The checked state comes from the model, because a recycled CheckBox would otherwise
	    	// show another row's state.
	    	if(remoteFile.isChecked())
	    	{
		    	itemHolder.remoteFileCheckBox.setChecked(true);	    		
	    	}
	    	else
	    	{
	    		itemHolder.remoteFileCheckBox.setChecked(false);
	    	}
	    }
		return convertView;
	}
	
	private void setRemoteFileIcon(RemoteFile remoteFile,ImageView remoteFileIcon) {
		if(null != remoteFile && null != remoteFileIcon)
		{
			String url = remoteFile.getAbsolutePath();
			/** 如果为图片类型，并且有缓存的时候才down load */
		    remoteFileIcon.setTag(url);
		    if(remoteFile.isDirectory())
		    {
		    	remoteFileIcon.setImageResource(R.drawable.public_file_type_icon_folder);	    	
		    }
		    else
		    {
			    FileType fileType = FileType.getFileType(remoteFile.getName());
				switch(fileType)
				{
				case IMAGE:
					// A thumbnail is used only when already cached; loadDrawable is called with a
					// null callback, and a null result falls back to the generic image icon.
					if(AsyncThumbnailLoader.getInstance(context.getApplicationContext()).hasCacheFile(url))
					{
					   Drawable d = AsyncThumbnailLoader.getInstance(context.getApplicationContext()).loadDrawable(url, null);
					   if(null != d){
					       remoteFileIcon.setImageDrawable(d);
						}else{
							remoteFileIcon.setImageResource(R.drawable.public_file_type_icon_image);	
						}
					}
					else
					{
						remoteFileIcon.setImageResource(R.drawable.public_file_type_icon_image);
					}
					break;
				case AUDIO:
					remoteFileIcon.setImageResource(R.drawable.public_file_type_icon_audio);
					break;
				case VIDEO:
					remoteFileIcon.setImageResource(R.drawable.public_file_type_icon_video);
					break;
				case DOCUMENT:
					remoteFileIcon.setImageResource(R.drawable.public_file_type_icon_document);
					break;
				// Install packages share the unknown-type icon with the default case.
				case INSTALLPACKAGE:
					remoteFileIcon.setImageResource(R.drawable.public_file_type_icon_unkown);
					break;
				default:
					remoteFileIcon.setImageResource(R.drawable.public_file_type_icon_unkown);
					break;
				}
		    }
		}
	}
	
	private final class ItemHolder	
	{
	    ImageView remoteFileIcon;
	    ImageView remoteFileFolderMark;
	    TextView  remoteFileName;
	    TextView  remoteFileSize;
	    CheckBox  remoteFileCheckBox;
	}

	@Override
	public void updateUI() {
		  // Sends the current checkedCount to the activity, then redraws all rows.
		  ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			@Override
			public void run() {
				 DlnaRemoteCustomActivity remoteCustomActivity = (DlnaRemoteCustomActivity)context;
				 remoteCustomActivity.setCheckedNumText(checkedCount);
			     notifyDataSetChanged();
			}});	
	}

	@Override
	public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		 ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			@Override
			public void run() {
				if(null != dataListTemp)
				{
	                // Unchecked cast: elements that are not RemoteFile throw ClassCastException
	                // when updateImageFileList iterates over them.
	                dataList.addAll((Collection<? extends RemoteFile>) dataListTemp);
	                // The image list and the index map must be rebuilt after each change, or
	                // positions from getImageIndex would point at stale entries.
	                updateImageFileList();
					notifyDataSetChanged();	
				}	
			}});
	}

	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		setDataAndUpdateUI(dataListTemp, null);
	}

	@Override
	public synchronized void setDataAndUpdateUI(final List<? extends Domain> dataListTemp,
			final CallBack callback) {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			@Override
			public void run() {
				if(null != dataListTemp)
				{
                    dataList.clear();
	                dataList.addAll((Collection<? extends RemoteFile>) dataListTemp);
	                updateImageFileList();
					notifyDataSetChanged();	
					// The callback runs only for a non-null list, after the adapter has been
					// notified.
					if(null != callback)
					callback.call();
				}	
			}});
	}
	
	/** 根据dataList重建图片列表及索引映射 */
	private synchronized void updateImageFileList() {
		imageFiles.clear();
		imageIndexMap.clear();
		int remoteIndex = 0;
		int imgIndex    = 0;
		for(RemoteFile remoteFile : dataList) {
			FileType fileType = FileType.getFileType(remoteFile.getName());
			if(fileType==FileType.IMAGE) {
				ImageFile imageFile = new ImageFile(remoteFile.getName(),remoteFile.getAbsolutePath(),remoteFile.getSize());
				// imgIndex always equals the list size here, so this insert appends.
				imageFiles.add(imgIndex,imageFile);
				RemoteImageIndex index = new RemoteImageIndex(remoteIndex,imgIndex);
				imageIndexMap.put(remoteIndex, index);
			    imgIndex++;
			}
			remoteIndex++;
		}
	}

	public List<ImageFile> getImageFiles() {
		return imageFiles;
	}
	
	/** translate from remote index to img index */
	public int getImageIndex(int remotePosition) {
		// Only image positions are keys, so a non-image position makes get return null and the
		// call throws NullPointerException.
		return imageIndexMap.get(remotePosition).getImgListIndex();
	}
	/** translate from img index to remote index */
	public int getRemoteIndex(int imgIndex) {
		// A linear scan over the map values; when no entry matches, 0 is returned, which looks the
		// same as a match at position 0.
		Collection<RemoteImageIndex> remoteImageIndex = imageIndexMap.values();
		int remoteIndex = 0;
		for(RemoteImageIndex index : remoteImageIndex) {
			if(index.getImgListIndex()==imgIndex) {
				remoteIndex = index.getRemoteIndex();
				break;
			}
		}
		return remoteIndex;
	}

	@Override
	public void clearDataAndUpdateUI() {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			@Override
			public void run() {
                dataList.clear();
				notifyDataSetChanged();	
			}});
	}

	public List<RemoteFile> getCheckedFileList(){
		// Returns a new list on each call, holding the same RemoteFile objects as dataList.
		List<RemoteFile> tempList = new ArrayList<RemoteFile>();
		for(RemoteFile remoteFile : dataList){
			if(remoteFile.isChecked()){
				tempList.add(remoteFile);
			}
		}
		return tempList;
	}
	
	public int getCheckedCount(){
		return checkedCount;
	}
	
	/**
	 * The count is rebuilt from zero and counts only non-directories; directories keep whatever
	 * flag they had. For example, 3 files and 2 folders give checkedCount 3.
	 */
	public void checkAll(){
		checkedCount = 0;
		for(RemoteFile remoteFile : dataList){
			if(!remoteFile.isDirectory()){
				remoteFile.setChecked(true);
				checkedCount++;
			}
		}
		updateUI();
	}

	/**
	 * Clears the flag on every entry, folders included, then shows a count of 0.
	 */
	public void resetCheck() {
		for(RemoteFile remoteFile : dataList){
		    remoteFile.setChecked(false);
		}
		checkedCount=0;
		updateUI();
	}
	
	/**
	 * A toggle that moves checkedCount by one; out-of-range positions are ignored.
	 */
	public void changeCheckBox(final int position) {
		if(position>=0&&position<=(getCount()-1))
	    {    
			RemoteFile remoteFile = dataList.get(position);
			if(remoteFile.isChecked())
			{
				remoteFile.setChecked(false);
				checkedCount--;
			}
			else
			{
				remoteFile.setChecked(true);
				checkedCount++;
			}
			// Only the tapped row's checkbox and the count text are updated, not the whole list.
			updateCheckBoxUI(position,remoteFile.isChecked());
		}
	}
	
	private void updateCheckBoxUI(final int position,final boolean isCheck)
	{
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			@Override
			public void run() {
				// findViewWithTag searches the ListView's current children for "CheckBox" plus the
				// position, the tag set in getView.
				CheckBox checkBox = (CheckBox)listView.findViewWithTag(CHECKBOX_PRE+position);
				checkBox.setChecked(isCheck);
				DlnaRemoteCustomActivity  remoteCustomActivity = (DlnaRemoteCustomActivity)context;
				remoteCustomActivity.setCheckedNumText(checkedCount);
			}});
	}
	
	/** remote file position to img file list position map*/
	private class RemoteImageIndex {
		private RemoteImageIndex(int remoteIndex, int imgListIndex) {
			super();
			this.remoteIndex = remoteIndex;
			this.imgListIndex = imgListIndex;
		}
		int remoteIndex;
		int imgListIndex;
		public int getRemoteIndex() {
			return remoteIndex;
		}
		public void setRemoteIndex(int remoteIndex) {
			this.remoteIndex = remoteIndex;
		}
		public int getImgListIndex() {
			return imgListIndex;
		}
		public void setImgListIndex(int imgListIndex) {
			this.imgListIndex = imgListIndex;
		}
	}
}
