/*
 * Backs a sticky-header photo grid in which local media files are grouped by month, each group
 * shown under its own header. The data and clear methods do their work inside a Runnable passed to
 * ThreadUtils.runOnUIThread. When data is set or appended, updateLocalFile rebuilds two derived
 * structures from the month groups: a flat file list that item positions index, and a month-keyed
 * map of per-month copies that gives header item counts. In upload mode a header checkbox toggles
 * the upload mark of every file in its month, and leaving upload mode clears all marks. Thumbnails
 * load through ImageCacheUtil; the isBusy flag restricts getView to cached bitmaps only.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.LocalMonthMedia;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.thirdparty.stickygridheaders.StickyGridLeftHeadersBaseAdapter;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ThreadUtils;
import com.priviren.xcloud.widget.activity.LocalAlbumsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalAlbumsTestAdapter extends BaseAdapter implements
		StickyGridLeftHeadersBaseAdapter, AdapterInterface {
	/**
	 * Month groups in display order; addDataAndUpdateUI has the activity sort them after
	 * appending.
	 */
	private List<LocalMonthMedia> localMonthMediaList = new ArrayList<LocalMonthMedia>();
	/**
	 * Concatenation of every group's files in group order, so grid item positions run through the
	 * headers one after another.
	 */
	private List<LocalFile> realLocalFiles = new ArrayList<LocalFile>();
	/**
	 * Month key to a copy of that month's files, read only by getCountForHeader.
	 */
	private HashMap<String, List<LocalFile>> stringListHashMap = new HashMap<String,List<LocalFile>>();
	/**
	 * While true, header and item checkboxes are visible.
	 */
	private boolean isUploadModel = false;
	/**
	 * Passed to ThreadUtils.runOnUIThread by every refresh and data-changing method.
	 */
	private Handler handler = new Handler();
	private Context context;
	private LayoutInflater layoutInflater;
	private ImageCacheUtil imageCacheUtil = ImageCacheUtil.getInstance();
	private int initSize = 32;
	private GridView gridView;
	/**
	 * A checkbox is tagged with prefix plus position, e.g. "head_checkbox_3", so callers can find
	 * it with findViewWithTag.
	 */
	public final String HEAD_CHECKBOX_TAG_PREFIX = "head_checkbox_";
	public final String CHECKBOX_TAG_PREFIX = "checkbox_";
	
	/**
	 * Set through setBusy; volatile so getView sees the latest value written from any thread.
	 */
	private volatile boolean isBusy = false;
	
	public LocalAlbumsTestAdapter(Context context,
			RelativeLayout bottomLayout, GridView gridView) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.gridView = gridView;
		if(getCount()<initSize){
			initSize = getCount();
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCountForHeader(int header) {
		// The header index must be within localMonthMediaList or get throws; a month with no map
		// entry counts as 0 items.
		LocalMonthMedia localMonthMedia = localMonthMediaList.get(header);
		List<LocalFile> fileList = stringListHashMap.get(localMonthMedia.getMonth());
		return fileList==null?0:fileList.size();
	}

	@Override
	public int getNumHeaders() {
		return this.localMonthMediaList == null ? 0 : this.localMonthMediaList.size();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder mHeaderViewHolder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.local_ablums_head_layout,parent,false);
			mHeaderViewHolder = new HeaderViewHolder();
			mHeaderViewHolder.textView = (TextView) convertView
					.findViewById(R.id.fileDateTxv);
			mHeaderViewHolder.fileYearTxv = (TextView) convertView
					.findViewById(R.id.fileYearTxv);
			mHeaderViewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox);
			convertView.setTag(mHeaderViewHolder);
		} else {
			mHeaderViewHolder = (HeaderViewHolder) convertView.getTag();
		}
		if (position < 0 || position > getCount() - 1) {
			return convertView;
		}
		LocalMonthMedia localMonthMedia = localMonthMediaList.get(position);
		// The last-week group shows two fixed strings instead of a month and a year.
		if(localMonthMedia.isLastWeek()){
			mHeaderViewHolder.textView.setText(context.getString(R.string.local_album_video_last_text));
			mHeaderViewHolder.fileYearTxv.setText(context.getString(R.string.local_album_video_week_text));
		}else{
			// month key has the form "year/month"
			String [] strs = localMonthMedia.getMonth().split("/");
			// For a key "a/b" the date text is "b" and the year text is "/a"; a key without "/"
			// throws ArrayIndexOutOfBoundsException here.
			mHeaderViewHolder.textView.setText(strs[1]);
			mHeaderViewHolder.fileYearTxv.setText("/"+strs[0]);
		}
		if(isUploadModel){
			mHeaderViewHolder.checkBox.setVisibility(View.VISIBLE);
		}else{
			mHeaderViewHolder.checkBox.setVisibility(View.GONE);
		}
		// The checked state is set even while the box is hidden, so it is already correct when
		// upload mode turns on.
		mHeaderViewHolder.checkBox.setChecked(localMonthMedia.isChecked());
		mHeaderViewHolder.checkBox.setTag(this.HEAD_CHECKBOX_TAG_PREFIX + position);
		return convertView;
	}

	@Override
	public String getHeaderNumText(int position) {
		return String.valueOf(position);
	}

	@Override
	public String getHeaderDateText(int position) {
		return String.format("2013年%d月", position);
	}

	@Override
	public int getCount() {
		return this.realLocalFiles == null ? 0 : this.realLocalFiles.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position throws from List.get rather than returning null.
		return this.realLocalFiles == null ? null :this.realLocalFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ItemViewHolder itemViewHolder;
		if(convertView == null){
			itemViewHolder = new ItemViewHolder();
			// With a null parent the root's layout parameters from the XML are not applied.
			convertView = layoutInflater.inflate(R.layout.local_ablums_item_layout, null);
			itemViewHolder.imageView = (ImageView) convertView.findViewById(R.id.photo);
			itemViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			convertView.setTag(itemViewHolder);
		}else{
			itemViewHolder = (ItemViewHolder) convertView.getTag();
		}
		if(position < 0 || position > getCount()-1){
			return convertView;
		}
		LocalFile localFile = (LocalFile) this.getItem(position);
		// Placeholder entry without a file: both views are hidden and the bitmap cleared, so a
		// recycled view shows nothing from its previous item.
		if(localFile == null || localFile.getFile() == null){
			itemViewHolder.imageView.setVisibility(View.GONE);
			itemViewHolder.checkBox.setVisibility(View.GONE);
			itemViewHolder.imageView.setTag(position);
			itemViewHolder.imageView.setImageBitmap(null);
			itemViewHolder.checkBox.setTag(this.CHECKBOX_TAG_PREFIX + position);
			return convertView;
		}
		final String path = localFile.getFile().getAbsolutePath();
		boolean isCheck = localFile.isUpload();
		itemViewHolder.imageView.setVisibility(View.VISIBLE);
		try{
			// The path tag lets the async callback find this view with
			// gridView.findViewWithTag(path); if the view has since been rebound to another path,
			// the lookup finds nothing and no stale image is set.
			itemViewHolder.imageView.setTag(path);
			itemViewHolder.checkBox.setTag(this.CHECKBOX_TAG_PREFIX + position);
			if(isUploadModel){
				itemViewHolder.checkBox.setVisibility(View.VISIBLE);
			}else{
				itemViewHolder.checkBox.setVisibility(View.GONE);
			}
			if(isCheck){
				itemViewHolder.checkBox.setChecked(true);
			}else{
				itemViewHolder.checkBox.setChecked(false);
			}
			// The default picture is set first so a recycled view does not keep the previous
			// item's thumbnail while loading.
			itemViewHolder.imageView.setImageResource(R.drawable.defult_pic);
			if(!isBusy){
				// If the cache has the bitmap, then use it; otherwise it is loaded asynchronously.
				Bitmap bitmap = imageCacheUtil.loadBitmap(path, new ImageCacheUtil.ImageCallback() {
					
					@Override
					public void imageLoaded(Bitmap bitmap) {
						if (bitmap != null) {
							ImageView imageView = (ImageView) gridView.findViewWithTag(path);// 找到设置好Tag值的View
							if(imageView!=null){
								imageView.setImageBitmap(bitmap);
							}
						}
					}
				});
				if (bitmap != null) {// 缓存存在
					itemViewHolder.imageView.setImageBitmap(bitmap);
				}
			}else{
				// while scrolling, only show bitmaps that are already cached
				if(imageCacheUtil.hasBitmapInCache(path)){
					Bitmap bitmap = imageCacheUtil.loadBitmapFromCache(path);
					itemViewHolder.imageView.setImageBitmap(bitmap);
				}
			}
		}catch (OutOfMemoryError err) {
			err.printStackTrace();
		}
		
		return convertView;
	}
	
	@Override
	public void updateUI() {
		ThreadUtils.runOnUIThread(handler, new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		ThreadUtils.runOnUIThread(handler, new Runnable() {

			@Override
			public void run() {
				if (dataListTemp != null) {
					// Unchecked cast: elements must be LocalMonthMedia or a ClassCastException
					// follows when they are read.
					localMonthMediaList.addAll((List<LocalMonthMedia>) dataListTemp);
					// The context must be a LocalAlbumsActivity. Sorting happens before
					// updateLocalFile, so item positions follow the sorted order.
					LocalAlbumsActivity activity = (LocalAlbumsActivity) context;
					activity.sortFiles(localMonthMediaList);
					// updateLocalFile clears every file's upload mark, so appending discards the
					// current file selection; header checked flags are left as they were.
					updateLocalFile();
					notifyDataSetChanged();
				}
			}
		});
	}
	/**
	 * Must run on the UI thread before notifyDataSetChanged. Example: groups A with 3 files and B
	 * with 2 give realLocalFiles of 5 (positions 0–2 from A, 3–4 from B) and map entries A→3 and
	 * B→2. If two groups share a month key, the later one replaces the map entry while both stay
	 * in the flat list.
	 */
	private void updateLocalFile(){
		
		stringListHashMap.clear();
		realLocalFiles.clear();
		for(LocalMonthMedia localMonthMedia:localMonthMediaList){
			for(LocalFile localFile:localMonthMedia.getLocalFileList()){
				localFile.setUpload(false);
			}
			// A separate copy, so the map entry does not share its list object with the group.
			List<LocalFile> localFileList = new ArrayList<LocalFile>();
			localFileList.addAll(localMonthMedia.getLocalFileList());
			realLocalFiles.addAll(localMonthMedia.getLocalFileList());
			stringListHashMap.put(localMonthMedia.getMonth(), localFileList);
		}
	}
	
	@Override
	public void setDataAndUpdateUI(List<? extends Domain> dataListTemp) {
		setDataAndUpdateUI(dataListTemp, null);
	}

	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp,
			final CallBack callback) {
		ThreadUtils.runOnUIThread(handler, new Runnable() {

			@Override
			public void run() {
				// Null input leaves the data unchanged and skips the callback.
				if(dataListTemp != null){
					localMonthMediaList.clear();
					localMonthMediaList.addAll((List<LocalMonthMedia>) dataListTemp);
					updateLocalFile();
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
		ThreadUtils.runOnUIThread(handler, new Runnable() {

			@Override
			public void run() {
				localMonthMediaList.clear();
				realLocalFiles.clear();
				stringListHashMap.clear();
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Clears synchronously without notifying, so the view keeps its old counts until
	 * notifyDataSetChanged runs.
	 */
	public void clearData(){
		localMonthMediaList.clear();
		realLocalFiles.clear();
		stringListHashMap.clear();
	}
	
	/**
	 * Returns the adapter's own list, not a copy; changes made by the caller change the adapter's
	 * data.
	 */
	public List<LocalMonthMedia> getRealLocalMonthMediaList(){
		return localMonthMediaList;
	}
	
	/**
	 * Returns the first index in realLocalFiles whose path matches the item's path. Because
	 * getItem reads the same list, the result differs from tempPosition only when an earlier entry
	 * has the same path: with equal paths at 2 and 6, getRealPosition(6) returns 2. An entry with
	 * no file returns the input unchanged.
	 */
	public int getRealPosition(int tempPosition){
		LocalFile tempFile = (LocalFile) getItem(tempPosition);
		if(tempFile == null||tempFile.getFile() == null){
			return tempPosition;
		}
		String path = tempFile.getFile().getAbsolutePath();
		for (int i=0;i<this.realLocalFiles.size();i++){
			LocalFile realLocalFile = realLocalFiles.get(i);
			if(realLocalFile == null){
				continue;
			}
			if(realLocalFile.getFile() == null ){
				continue;
			}
			if(path.equals(realLocalFile.getFile().getAbsolutePath())){
				return i;
			}
		}
		return tempPosition;
	}
	
	/**
	 * Flips the header flag and gives every file in that month the same state, overwriting any
	 * individual marks, then posts a full refresh.
	 */
	public void onClickHeader(int position){
		LocalMonthMedia localMonthMedia = localMonthMediaList.get(position);
		boolean isChecked = localMonthMedia.isChecked();
		if(isChecked){
			isChecked = false;
		}else{
			isChecked = true;
		}
		localMonthMedia.setChecked(isChecked);
		for(LocalFile localFile:localMonthMedia.getLocalFileList()){
			localFile.setUpload(isChecked);
		}
		updateUI();
	}
	
	/**
	 * Clears header flags only; file upload marks stay as they are and no refresh is posted.
	 */
	public void resetCheck(){
		for(LocalMonthMedia media : localMonthMediaList){
			media.setChecked(false);
		}
	}
	
	public void setUploadModel(boolean isUploadModel){
		// Acts only on a real change. When leaving upload mode, all file marks and header flags
		// are cleared before the refresh.
		if(this.isUploadModel != isUploadModel){
			if(!isUploadModel){
				for(LocalMonthMedia localMonthMedia:localMonthMediaList){
					for(LocalFile localFile:localMonthMedia.getLocalFileList()){
						localFile.setUpload(false);
					}
					localMonthMedia.setChecked(false);
				}
			}
			this.isUploadModel = isUploadModel;
			updateUI();
		}
	}
	
	public boolean isUploadModel(){
		return this.isUploadModel;
	}
	
	protected class HeaderViewHolder{
		TextView textView;
		TextView fileYearTxv;
		CheckBox checkBox;
	}
	protected class ItemViewHolder{
		public CheckBox checkBox;
		public ImageView imageView;
	}
	
	public boolean isBusy() {
		return isBusy;
	}

	public void setBusy(boolean isBusy) {
		this.isBusy = isBusy;
	}
}
