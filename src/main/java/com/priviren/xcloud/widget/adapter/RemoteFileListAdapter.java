/*
 * Binds a list of RemoteFile entries to list rows that show an icon, a name, a size and a
 * selection checkbox, and keeps a running count of checked files. The context is cast to
 * RemoteShareFloderActivity in getView and updateUI, so it must be that activity. Each change of
 * the count is pushed to it as number text and a shown or hidden menu. Replacing or appending data
 * is posted through a Handler, so the list is changed and redrawn on the thread that built the
 * adapter. Selection lives on each RemoteFile, and checkedCount follows it through changeCheckBox,
 * checkAll and resetCheck.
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
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.expandwidget.RelativeLayoutExp;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.type.DocumentType;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.widget.activity.RemoteShareFloderActivity;

import java.util.ArrayList;
import java.util.List;

public class RemoteFileListAdapter extends BaseAdapter
{	
	/**
	 * Backing list, changed in place by the update methods; a null list is rejected by the
	 * constructor.
	 */
	private List<RemoteFile> dataList;
	private Context context;
	private LayoutInflater inflater;
	private ListView listView;
	//选中复选框的文件数量
	private int checkedCount;
	//一个项的透明度
	private float singleTransparency = 0;
	/**
	 * A no-argument Handler binds to the Looper of the thread that creates the adapter, so build
	 * the adapter on the UI thread for the posted updates to run there.
	 */
	private final Handler mHandler = new Handler();
	
	public RemoteFileListAdapter(Context context, List<RemoteFile> dataList, ListView listView)
	{
		if(dataList == null)
		{
			throw new RuntimeException();
		}
		this.context = context;
		this.listView = listView;
		this.dataList = dataList;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount()
	{
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the row index, so it does not follow an item when the list is replaced or
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ItemHolder holder = null;
		View view = null;
		// Rows are recycled: a new view is inflated and its child views are cached in an
		// ItemHolder tag, while a reused view just reads that tag back.
		if(convertView == null)
		{
			view = inflater.inflate(R.layout.remote_file_list_item, null);
			holder = new ItemHolder();
			holder.layout = (RelativeLayoutExp)view.findViewById(R.id.remoteFileLayout);
			holder.remoteFileIcon = (ImageView)view.findViewById(R.id.remoteFileIcon);
			holder.remoteFileFolderMark = (ImageView)view.findViewById(R.id.remoteFileFolderMark);
			holder.remoteFileName = (TextView)view.findViewById(R.id.remoteFileName);
			holder.remoteFileSize = (TextView)view.findViewById(R.id.remoteFileSize);
			holder.remoteFileCheckBox = (CheckBox)view.findViewById(R.id.remoteFileCheckBox);
			
			view.setTag(holder);
		}
		else
		{
			view = convertView;
			holder = (ItemHolder)view.getTag();
		}
		
		if(position >= 0 && position <= getCount()-1)
		{
			RemoteFile remoteFile = (RemoteFile)getItem(position);
			// All three optional views are hidden first because a recycled row may still show the
			// state of the item it held before.
			holder.remoteFileFolderMark.setVisibility(View.INVISIBLE);
			holder.remoteFileSize.setVisibility(View.INVISIBLE);
			holder.remoteFileCheckBox.setVisibility(View.INVISIBLE);
			
			if(remoteFile.isDirectory())
			{
				holder.remoteFileFolderMark.setVisibility(View.VISIBLE);
			}
			else
			{
				 // Only files show a size and, in edit mode, a checkbox; folders show the folder
				 // mark and never a checkbox.
				 holder.remoteFileSize.setText(FileUtil.formateFileSizeUnit(remoteFile.getSize()));
				 holder.remoteFileSize.setVisibility(View.VISIBLE);
				RemoteShareFloderActivity activity =(RemoteShareFloderActivity)context;
				if(activity.isEditMode())
				{
					holder.remoteFileCheckBox.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.remoteFileCheckBox.setVisibility(View.INVISIBLE);
				}
			}
			
			holder.remoteFileName.setText(remoteFile.getName());
			
			setRemoteFileIcon(remoteFile, holder.remoteFileIcon);
			
			// The checked state is written in both branches so a reused row never keeps the old
			// item's tick.
			if(remoteFile.isChecked())
			{
				holder.remoteFileCheckBox.setChecked(true);
			}
			else
			{
				holder.remoteFileCheckBox.setChecked(false);
			}
		}
		return view;
	}
	
	public void setDataAndUpdateUI(List<RemoteFile> dataList)
	{
		setDataAndUpdateUI(dataList, null);
	}
	
	/**
	 * 传入数据并更新UI
	 * @param dataListTemp
	 */
	public void setDataAndUpdateUI(final List<RemoteFile> dataListTemp, final CallBack callBack)
	{
		// The new list is copied into dataList inside the posted task, so callers on other threads
		// do not touch the adapter's list directly; a null list makes the task do nothing and
		// skips the callback.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (null != dataListTemp)
				{
					//清空数据
					dataList.clear();
					//重新添加数据
					dataList.addAll(dataListTemp);
					//重新计数
					checkedCount = 0;
					//更新UI
					updateUI();
					//回调
					if(callBack != null)
					{
						callBack.call();
					}
				}
			}
		});
	}
	
	/**
	 * 添加数据并更新UI
	 */
	public void addDataAndUpdateUI(final List<RemoteFile> dataListTemp)
	{
		// Appends without touching checkedCount or the activity's menu and only redraws the rows.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (null != dataListTemp)
				{
					dataList.addAll(dataListTemp);
					notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * 未选中改为已选中，已选中改为未选中
	 * @param position
	 */
	public void changeCheckBox(int position)
	{
		// Flips one item and moves the count by one, for example count 2 with an unchecked item
		// becomes 3; out-of-range positions are ignored.
		if(position>=0&&position<=getCount()-1)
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
			updateUI();
		}
	}
	
	private void updateUI()
	{
		// A count of zero hides the menu and any other count shows it; both branches set the
		// number text before the list is redrawn.
		if(checkedCount == 0)
		{
			RemoteShareFloderActivity activity = (RemoteShareFloderActivity) context;
			activity.setCheckedNumText(checkedCount);
			activity.showMenu(false);
		}
		else
		{
			RemoteShareFloderActivity activity = (RemoteShareFloderActivity) context;
			activity.setCheckedNumText(checkedCount);
			activity.showMenu(true);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * 重置选中状态
	 */
	public void resetCheck()
	{
		// Clears every item, folders included, then sets the count to zero to match.
		for(RemoteFile remoteFile: dataList)
		{
			remoteFile.setChecked(false);
		}
		checkedCount=0;
		updateUI();
	}
	
	/**
	 * 获得已选择的文件
	 */
	public List<RemoteFile> getCheckedFileList()
	{
		// Returns a new list in adapter order, so changing it does not change the adapter's data.
		List<RemoteFile> checkedFileList = new ArrayList<RemoteFile>();
		for(RemoteFile remoteFile: dataList)
		{
			if(remoteFile.isChecked())
			{
				checkedFileList.add(remoteFile);
			}
		}
		return checkedFileList;
	}
	
	/**
	 * 按文件类型为文件图标加载不同的图片
	 * @param remoteFileIn
	 * @param remoteFileIconIn
	 */
	private void setRemoteFileIcon(RemoteFile remoteFileIn, ImageView remoteFileIconIn)
	{
		if(remoteFileIn==null || remoteFileIconIn == null)
		{
			return;
		}
		final String remoteFilePath = remoteFileIn.getAbsolutePath();
		// The icon view is tagged with the file path before any image is chosen.
		remoteFileIconIn.setTag(remoteFilePath);
		
		if(remoteFileIn.isDirectory())
		{
			remoteFileIconIn.setImageResource(R.drawable.folder_type);
			return;
		}
		
		FileType filetype = FileType.getFileType(remoteFileIn.getName());
		switch(filetype)
		{
			case AUDIO:
				remoteFileIconIn.setImageResource(R.drawable.music_type);
				break;
			case DOCUMENT:
				DocumentType filetype2 = DocumentType.getDocumentType(remoteFileIn.getName());
				switch(filetype2)
				{
					case TXT:
						remoteFileIconIn.setImageResource(R.drawable.txt_type);
						break;
					case WORD:
						remoteFileIconIn.setImageResource(R.drawable.word_type);
						break;
					case EXCEL:
						remoteFileIconIn.setImageResource(R.drawable.excel_type);
						break;
					case PPT:
						remoteFileIconIn.setImageResource(R.drawable.ppt_type);
						break;
					case PDF:
						remoteFileIconIn.setImageResource(R.drawable.pdf_type);
						break;
					default:
						remoteFileIconIn.setImageResource(R.drawable.others_type);
						break;
				}
				break;
			case VIDEO:
				remoteFileIconIn.setImageResource(R.drawable.video_type);
				break;
			case IMAGE:
				// Image files use a cached thumbnail only when the loader reports a cache file and
				// returns a drawable right away; with no callback passed, every other case shows
				// the loading placeholder.
				if(AsyncThumbnailLoader.getInstance(context.getApplicationContext()).hasCacheFile(remoteFilePath))
				{
					Drawable drawable = AsyncThumbnailLoader.getInstance(context.getApplicationContext()).loadDrawable(remoteFilePath, null);
					if(drawable!=null)
					{
						remoteFileIconIn.setImageDrawable(drawable);
					}
					else
					{
						remoteFileIconIn.setImageResource(R.drawable.loading_pic);
					}
				}
				else
				{
					remoteFileIconIn.setImageResource(R.drawable.loading_pic);
				}
				break;	
			case INSTALLPACKAGE:
				remoteFileIconIn.setImageResource(R.drawable.others_type);
				break;
			default:
				remoteFileIconIn.setImageResource(R.drawable.others_type);
				break;
		}
	}
	
	public int getCheckedCount()
	{
		return checkedCount;
	}

	public void checkAll()
	{
		// Only files are checked and counted, so with 3 files and 2 folders the count becomes 3.
		checkedCount = 0;
		for(RemoteFile remoteFile : dataList)
		{
			if(!remoteFile.isDirectory())
			{
				remoteFile.setChecked(true);
				checkedCount++;
			}
		}
		updateUI();
	}
	
	
	
	/**
	 * Holds the child views of one inflated row so getView does not search the view tree again on
	 * reuse.
	 */
	private final class ItemHolder
	{
		RelativeLayoutExp layout;
		ImageView remoteFileIcon;
		ImageView remoteFileFolderMark;
		TextView remoteFileName;
		TextView remoteFileSize;	
		CheckBox remoteFileCheckBox;
	}

}
