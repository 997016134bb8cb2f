/*
 * Feeds a sticky-header photo grid in which each header is a LocalMonthMedia group and the items
 * are its LocalFile entries. updateLocalFile flattens the groups into a padded list with a shared
 * placeholder before every run of up to three files, plus a per-month map for header counts and an
 * unpadded list; getRealPosition and getTempPosition convert between the two by absolute path. In
 * upload mode the checkboxes show, a header click toggles a whole month, and changeTextNum updates
 * the bottom layout and the activity's upload button. List updates run inside runnables handed to
 * ThreadUtils.runOnUIThread.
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

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.LocalMonthMedia;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.thirdparty.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ThreadUtils;
import com.priviren.xcloud.widget.activity.DlnaLocalAlbumsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DlnaLocalAlbumsAdapter extends BaseAdapter implements
		StickyGridHeadersBaseAdapter, AdapterInterface {
	//真实的数据日期分组信息
	private List<LocalMonthMedia> localMonthMediaList = new ArrayList<LocalMonthMedia>();
	//含Temp占位节点的数据
	private List<LocalFile> localTempFiles = new ArrayList<LocalFile>();
	//去掉Temp节点的真实数据
	private List<LocalFile> realLocalFiles = new ArrayList<LocalFile>();
	//缓存每个节点的数据
	private HashMap<String, List<LocalFile>> stringListHashMap = new HashMap<String, List<LocalFile>>();
	//每次加载大小
	private int initSize = 32;
	//是否批量进行上传模式
	private boolean isUploadModel = false;
	
	/**
	 * Cast to DlnaLocalAlbumsActivity in addDataAndUpdateUI and changeTextNum, so any other
	 * Context makes those calls throw ClassCastException.
	 */
	private Context context;
	
	/**
	 * Searched by path tag in the asynchronous image callback to find the cell that still shows
	 * that file.
	 */
	private GridView gridView;
	//显示checkBox上传的headID前缀
	public final String HEAD_CHECKBOX_TAG_PREFIX = "head_checkbox_";
	//显示checkBoxID前缀
	public final String CHECKBOX_TAG_PREFIX = "checkbox_";
	//临时文件名
	public final String TEMP_FILE_NAME = "Temp";
	
	private LayoutInflater layoutInflater;
	
	/**
	 * Bound to the Looper of the thread that constructs the adapter, and passed to
	 * ThreadUtils.runOnUIThread by every update method.
	 */
	private Handler handler = new Handler();
	
	//缓存
	private ImageCacheUtil imageCacheUtil = ImageCacheUtil.getInstance();
	
	//上传时显示的菜单,用来改变文字颜色什么的
	private RelativeLayout bottomLayout;
	
	/**
	 * Read in getView to choose between starting a load and reading the cache only; volatile makes
	 * a write from any thread visible to the next getView.
	 */
	private volatile boolean isBusy = false;
	
	//临时占位文件
	private LocalFile tempFile = new LocalFile();
	
	public DlnaLocalAlbumsAdapter(Context context,RelativeLayout bottomLayout,GridView gridView) {
		this.context = context;
		this.bottomLayout = bottomLayout;
		this.layoutInflater = LayoutInflater.from(context);
		this.gridView = gridView;
		if(getCount()<initSize){
			initSize = getCount();
		}
		// The placeholder's file is named TEMP_FILE_NAME; isTempFile recognises placeholders by
		// that name, and this one instance fills every padding slot.
		File file = new File(TEMP_FILE_NAME);
		tempFile.setFile(file);
		//设置前面32个
		for(int i=0;i<initSize;i++)
		{
			LocalFile localFile = localTempFiles.get(i);
			localFile.setShow(true);
		}
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCountForHeader(int header) {
		// Counts the month's padded list, placeholders included: a month with 5 files reports 7.
		// Months with the same string share one map entry, and the last group rebuilt wins.
		LocalMonthMedia localFiles = (LocalMonthMedia) localMonthMediaList.get(header);
		List<LocalFile> list = stringListHashMap.get(localFiles.getMonth());
		return list == null ? 0:list.size();
	}

	@Override
	public int getNumHeaders() {
		return localMonthMediaList == null ? 0 : localMonthMediaList.size();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		
		HeaderViewHolder viewHolder = null;
		if (convertView == null) {
			
			viewHolder = new HeaderViewHolder();
			
			convertView = layoutInflater.inflate(R.layout.local_ablums_head_layout, parent, false);
			viewHolder.textView = (TextView)convertView.findViewById(R.id.fileDateTxv);
			viewHolder.fileYearTxv = (TextView)convertView.findViewById(R.id.fileYearTxv);
			viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (HeaderViewHolder) convertView.getTag();
		}
		
		if(position >= 0 && position <= getCount()-1){
			
			LocalMonthMedia localOldFile = (LocalMonthMedia) localMonthMediaList.get(position);
			if(localOldFile.isLastWeek())
			{
				viewHolder.textView.setText(context.getString(R.string.local_album_video_last_text));
				viewHolder.fileYearTxv.setText(context.getString(R.string.local_album_video_week_text));
			}
			else
			{
				// The month string must contain a '/': for "A/B" the main text shows "B" and the
				// second view "/A"; without a separator strs[1] throws
				// ArrayIndexOutOfBoundsException.
				String[] strs = localOldFile.getMonth().split("/");
				viewHolder.textView.setText(strs[1]);
				viewHolder.fileYearTxv.setText("/" + strs[0]);
			}
			//是否多选模式
			if(isUploadModel)
			{
				viewHolder.checkBox.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.checkBox.setVisibility(View.GONE);
			}
			//设置选择状态
			viewHolder.checkBox.setChecked(localOldFile.isChecked());
			// The tag encodes the header position so the checkbox can be found later with
			// findViewWithTag.
			viewHolder.checkBox.setTag(HEAD_CHECKBOX_TAG_PREFIX+position);
		}
		return convertView;
	}
	
	@Override
	public int getCount() {
		return localTempFiles == null?0 : localTempFiles.size();
	}

	@Override
	public Object getItem(int index) {
		return localTempFiles == null ? null : (LocalFile) localTempFiles.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View cover, ViewGroup parent) {
		ItemViewHolder item = null;
		if (cover == null) {
			item = new ItemViewHolder();
			cover = layoutInflater.inflate(R.layout.local_ablums_item_layout, null);
			item.imageView = (ImageView)cover.findViewById(R.id.photo);
			item.checkBox = (CheckBox)cover.findViewById(R.id.checkBox);
			cover.setTag(item);
		} else {
			item = (ItemViewHolder) cover.getTag();
		}

		if(index >= 0 && index <= getCount()-1){
			final LocalFile localFile = (LocalFile) getItem(index);
			
			// Placeholders, null entries and entries without a file go to the else branch, which
			// blanks the cell.
			if(localFile!=null && localFile.getFile()!=null && !isTempFile(localFile)){
				final String path=localFile.getFile().getAbsolutePath();
				boolean isNeedUpload = localFile.isUpload();
				
				//先显示
				item.imageView.setVisibility(View.VISIBLE);
				
				try{
					// Tagging the image with its path lets the load callback locate this cell by
					// path; if the cell has been recycled for another file, findViewWithTag misses
					// and the late bitmap is dropped.
					item.imageView.setTag(path);
					item.checkBox.setTag(CHECKBOX_TAG_PREFIX+index);
					//多选模式显示
			        if(isUploadModel)
			        {
			        	item.checkBox.setVisibility(View.VISIBLE);
			        }
			        else
			        {
			        	item.checkBox.setVisibility(View.GONE);
			        }
			        if(isNeedUpload)
			        {
			        	item.checkBox.setChecked(true);
			        }
			        else
			        {
			        	item.checkBox.setChecked(false);
			        }
			        // The default picture is set first so a recycled cell does not show the
			        // previous file's bitmap while this one loads.
			        item.imageView.setImageResource(R.drawable.defult_pic);
			        //不是在滑动的时候去读
			        if(!isBusy)
			        {
			        	// A non-null return is applied at once; the callback covers a bitmap that
			        	// arrives later, through the grid lookup by path.
			        	Bitmap  bitmap = imageCacheUtil.loadBitmap(path, new ImageCacheUtil.ImageCallback() {
							
							@Override
							public void imageLoaded(Bitmap bitmap) {
								if(bitmap != null){
									ImageView mImageView = (ImageView) gridView.findViewWithTag(path);
									if(mImageView != null){
										mImageView.setImageBitmap(bitmap);
									}
								}
							}
						});
			        	if(bitmap != null){
							item.imageView.setImageBitmap(bitmap);
						}
			        }
			        else
			        {
			        	// 已存在缓存
						if(imageCacheUtil.hasBitmapInCache(path))
						{
							Bitmap bitmap = imageCacheUtil.loadBitmapFromCache(path);
							item.imageView.setImageBitmap(bitmap);
						}
			        }
				}catch (OutOfMemoryError e) {
					// An OutOfMemoryError during loading is swallowed, leaving the default picture
					// in place.
					e.printStackTrace();
				}
			
			}else{
				item.imageView.setVisibility(View.GONE);
				item.checkBox.setVisibility(View.GONE);
				// The tag becomes the Integer index so no path lookup from a pending callback
				// matches this blank cell.
				item.imageView.setTag(index);
				item.imageView.setImageBitmap(null);
				item.checkBox.setTag(CHECKBOX_TAG_PREFIX+index);
			}
		}
		return cover;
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
				if(dataListTemp != null){
					localMonthMediaList.addAll((List<LocalMonthMedia>)dataListTemp);
					// Unlike setDataAndUpdateUI, appending re-sorts the whole month list through
					// the activity before rebuilding, so context must be a
					// DlnaLocalAlbumsActivity.
					DlnaLocalAlbumsActivity localAlbumsActivity = (DlnaLocalAlbumsActivity)context;
					localAlbumsActivity.sortFiles(localMonthMediaList);
					updateLocalFile();
					notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Rebuilds localTempFiles, realLocalFiles and stringListHashMap from localMonthMediaList. Outside
	 * upload mode each rebuild clears every file's upload flag, but month checked flags stay as they were.
	 */
	private void updateLocalFile()
	{
		localTempFiles.clear();
		stringListHashMap.clear();
		realLocalFiles.clear();
		for(LocalMonthMedia localMonthMedia:localMonthMediaList)
		{
			for(LocalFile localFile:localMonthMedia.getLocalFileList())
			{
				//给选中填充状态
				if(!isUploadModel)
				{
					localFile.setUpload(false);
				}
			}
			// A copy is padded so the month's own file list, used by onClickHeader and
			// removeLocalFile, stays free of placeholders.
			List<LocalFile> localFileList = new ArrayList<LocalFile>();
			localFileList.addAll(localMonthMedia.getLocalFileList());
			//保存真实的数据
			realLocalFiles.addAll(localMonthMedia.getLocalFileList());
			// One placeholder per started group of three: 5 files give 5/3=1 plus 1 for the
			// remainder, so 2.
			int size = localFileList.size()/3;
			int sizeLeft = localFileList.size()%3;
			if(sizeLeft>0)
			{
				size += 1;
			}
			for(int i=0;i<size;i++)
			{
				//这里添加虚拟文件
				localFileList.add(i*3+i,tempFile);
			}
			stringListHashMap.put(localMonthMedia.getMonth(), localFileList);
			localTempFiles.addAll(localFileList);
		}
	}
	
	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		setDataAndUpdateUI(dataListTemp, null);
	}

	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp,final CallBack callback) {
		ThreadUtils.runOnUIThread(handler, new Runnable() {
			@Override
			public void run() {
				if(dataListTemp != null){
					localMonthMediaList.clear();
					localMonthMediaList.addAll((List<LocalMonthMedia>)dataListTemp);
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
				localTempFiles.clear();
				realLocalFiles.clear();
				stringListHashMap.clear();
				notifyDataSetChanged();
			}
		}); 
	}
	
	/**
	 * Same clearing as clearDataAndUpdateUI but synchronous and without notifyDataSetChanged, so
	 * the caller must refresh the grid.
	 */
	public void clearData()
	{
		
		localMonthMediaList.clear();
		localTempFiles.clear();
		realLocalFiles.clear();
		stringListHashMap.clear();
	}
	
	/**
	 * Description: Section标识Holder
	 */
	protected class HeaderViewHolder{
		TextView textView;
		TextView fileYearTxv;
		CheckBox checkBox;
	}
	
	/**
	 * Description:文件条目Holder
	 * 
	 */
	protected class ItemViewHolder{
		public CheckBox checkBox;
		public ImageView imageView;
	}
	
	/**
	 * 
	 * @param localFile
	 * @return 是占位文件
	 */
	public boolean isTempFile(LocalFile localFile)
	{
		if((localFile==null) || (localFile.getFile()==null))
		{
			return false;
		}
		// Compares only the file's name, so the placeholder is recognised whatever its absolute
		// path.
		return TEMP_FILE_NAME.equals(localFile.getFile().getName());
	}
	
	/**
	 * 移除某个元素
	 * @param indexfile
	 */
	public void removeLocalFile(LocalFile indexfile)
	{
		// Removes the first element equal to indexfile from its month list and rebuilds the padded
		// list, realLocalFiles and the header counts.
		for(LocalMonthMedia localMonthMedia:localMonthMediaList)
		{
			if(localMonthMedia.getLocalFileList().remove(indexfile))
			{
				break;
			}
		}
		// No notifyDataSetChanged is issued here, so the grid keeps the old layout until the
		// caller refreshes it.
		updateLocalFile();
	}
	
	//实际数据
	public List<LocalMonthMedia> getRealLocalMonthMediaList() {
		return localMonthMediaList;
	}
	
	
	/**
	 * 获取存在Temp的位置转换为不存在Temp的正确位置
	 * @param index
	 * @return
	 */
	public int getRealPosition(int index)
	{
		int realIndex = index;
		// Finds the padded entry's path in realLocalFiles: in [T,a,b,c,T,d,e] index 5 (d) maps to
		// 3. A null entry, a null file or a path not found returns the index unchanged, and equal
		// paths resolve to the first match.
		LocalFile localFile = (LocalFile)getItem(index);
		if((localFile==null) || (localFile.getFile()==null))
		{
			
		}
		else
		{
			String filePath = localFile.getFile().getAbsolutePath();
			for(int i=0;i<realLocalFiles.size();i++)
			{
				LocalFile realLocalFile = realLocalFiles.get(i);
				if(realLocalFile!=null && realLocalFile.getFile()!=null)
				{
					String realFilePath = realLocalFile.getFile().getAbsolutePath();
					if(filePath.equals(realFilePath))
					{
						//找到位置
						realIndex = i;
						break;
					}
				}
			}
		}
		return realIndex;
	}
	
	
	/**
	 * 获取RealPosition找到对应的正确位置
	 * @param index
	 * @return
	 */
	public int getTempPosition(int index)
	{
		int realIndex = index;
		// Inverse of getRealPosition: real index 3 (d) maps back to padded index 5. An index
		// outside realLocalFiles throws from ArrayList.get.
		LocalFile localFile = (LocalFile)getRealLocalFileItem(index);
		if((localFile==null) || (localFile.getFile()==null))
		{
			
		}
		else
		{
			String filePath = localFile.getFile().getAbsolutePath();
			for(int i=0;i<localTempFiles.size();i++)
			{
				LocalFile realLocalFile = localTempFiles.get(i);
				if(realLocalFile!=null && realLocalFile.getFile()!=null)
				{
					String realFilePath = realLocalFile.getFile().getAbsolutePath();
					if(filePath.equals(realFilePath))
					{
						//找到位置
						realIndex = i;
						break;
					}
				}
			}
		}
		return realIndex;
	}
	
	//真实位置
	public int getRealCount()
	{
		return realLocalFiles == null?0 : realLocalFiles.size();
	}
	
	//真实位置
	public LocalFile getRealLocalFileItem(int index)
	{
		return realLocalFiles == null ? null : (LocalFile) realLocalFiles.get(index);
	}
	
	/**
	 * 点击每个时间行判断需不需要同步按钮
	 * @param position
	 */
	public void onClickHeader(int position)
	{
		LocalMonthMedia localMonthMedia = localMonthMediaList.get(position);
		//点击每个时间行
		boolean flag = localMonthMedia.isChecked();
		//取反
		flag = (flag?false:true);
		//设置状态
		localMonthMedia.setChecked(flag);
		//相对应的内容元素也选中
		for(LocalFile localFile:localMonthMedia.getLocalFileList())
		{
			// Every file of the month takes the header's new flag, overriding selections made one
			// by one; the count text and the grid are then refreshed.
			localFile.setUpload(flag);
		}
		//更改待上传文件个数信息
		changeTextNum();
		//更新UI
		updateUI();
	}
	
	
	/**
	 * 更改文字显示状态和改变上传按钮可点状况
	 */
	public void changeTextNum()
	{
		//获取所有选中的数目
		int checkedCount = getNeedUploadFile().size();
		// bottomLayout must contain localFileNumTxv, otherwise textView is null and setText
		// throws.
		TextView textView = (TextView)bottomLayout.findViewById(R.id.localFileNumTxv);
		//上传监听
		DlnaLocalAlbumsActivity localAlbumsActivity = (DlnaLocalAlbumsActivity)context;
		if(checkedCount > 0)
		{
			// Two string resources give singular and plural wording; Html.fromHtml renders any
			// HTML markup in the formatted text.
			if(checkedCount > 1)
			{
				textView.setText(Html.fromHtml(context.getString(R.string.local_file_checked_nums, checkedCount)));
			}
			else
			{
				textView.setText(Html.fromHtml(context.getString(R.string.local_file_checked_num, checkedCount)));
			}
			//设置文字颜色可点
			localAlbumsActivity.setUploadBtnEnable(true);
		}
		else
		{
			textView.setText(R.string.unchoose_file_text);
			//设置文字颜色不可点
			localAlbumsActivity.setUploadBtnEnable(false);
		}
	}
	
	/**
	 * 显示菜单隐藏弹出框
	 */
	public void showMenu()
	{
		//是否处于上传管理状态
		if(isUploadModel)
		{
			// isShown also requires every ancestor to be visible; the menu is animated only when
			// its visible state actually changes.
			if(!bottomLayout.isShown())
			{
				bottomLayout.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.menu_anim_in);
				bottomLayout.setAnimation(animation);
			}
		}
		else
		{
			if(bottomLayout.isShown())
			{
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.menu_anim_out);
				bottomLayout.setAnimation(animation);
				bottomLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 重置选中的状态
	 */
	public void resetCheck()
	{
		// Walking the padded list clears every real file once plus the shared placeholder; the
		// grid itself is not redrawn here.
		for(LocalFile localFile:localTempFiles)
		{
			localFile.setUpload(false);
		}
		for(LocalMonthMedia localMonthMedia:localMonthMediaList)
		{
			localMonthMedia.setChecked(false);
		}
		changeTextNum();
	}
	
	/**
	 * 设置上传模式
	 */
	public void setUploadModel(boolean uploadModel)
	{
		// Only a real change of mode does any work. Selections are cleared before the flag flips,
		// then the menu, count text and grid are refreshed in that order.
		if(isUploadModel != uploadModel)
		{
			//如果不是在上传管理状态
			if(!uploadModel)
			{
				//清除之前选择的缓存
				//遍历每一组
				for(LocalMonthMedia localMonthMedia:localMonthMediaList)
				{
					//每一组的元素取消选中
					for(LocalFile localFile:localMonthMedia.getLocalFileList())
					{
						localFile.setUpload(false);
					}
					//每一组按钮也要没选中
					localMonthMedia.setChecked(false);
				}
			}
			isUploadModel = uploadModel;
			showMenu();
			changeTextNum();
			updateUI();
		}
	}
	
	/**
	 * 返回是否处于上传管理的状态
	 * @return
	 */
	public boolean isUploadModel()
	{
		return isUploadModel;
	}
	
	/**
	 * 返回待上传的文件列表
	 * @return
	 */
	public List<LocalFile> getNeedUploadFile()
	{
		List<LocalFile> localFileList = new ArrayList<LocalFile>();
		// Walks the padded list, so files come back in display order, and the shared placeholder
		// is included only if its own upload flag is set.
		for(LocalFile localFile:localTempFiles)
		{
			if(localFile.isUpload())
			{
				localFileList.add(localFile);
			}
		}
		return localFileList;
	}
	
	/**
	 * 是否处于繁忙状态（繁忙时只从缓存读取图片）
	 * @return
	 */
	public boolean isBusy() {
		return isBusy;
	}
	
	/**
	 * 设置是否处于繁忙状态
	 * @param isBusy
	 */
	public void setBusy(boolean isBusy) {
		this.isBusy = isBusy;
	}
	
}
