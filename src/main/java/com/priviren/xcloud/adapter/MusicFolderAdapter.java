/*
 * Shows music folders with their name and file count, choosing a singular or plural string
 * resource from the count and shading rows with the same position-based transparency gradient as
 * the other list adapters. clear() recycles each folder's bitmap, empties the list and drops the
 * reference, after which getCount reports zero.
 */
package com.priviren.xcloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.LocalMediaFolder;
import com.priviren.xcloud.expandwidget.RelativeLayoutExp;

import java.util.List;

/**
 * 音乐文件夹适配器. 
 */
public class MusicFolderAdapter extends BaseAdapter
{
	private LayoutInflater layoutInflater;

	private ListView listView; 
	
	private Context context;
	private float singleTransparency = 0;
	private List<LocalMediaFolder> folderList;
	
	public MusicFolderAdapter(Context context, List<LocalMediaFolder> folderList,
			ListView listView)
	{
		this.context = context;
		this.folderList = folderList;
		layoutInflater = LayoutInflater.from(context);
		this.listView = listView;
	}

	@Override
	public int getCount() 
	{
		return null == folderList ? 0 :folderList.size();
	}

	@Override
	public Object getItem(int pos) 
	{
	    return null == folderList ? null : folderList.get(pos);
	}

	@Override
	public long getItemId(int pos) 
	{
		return pos;
	}
	
	/**
	 * 数据布局里面使用的ViewHolder视图资源配置器，快速初始化布局资源，不用每次都要findViewByid，
	 * 这样类似，可以提高效率
	 */
	class ViewHolder
	{
		RelativeLayoutExp layout;
		TextView textView;
		TextView fileNumTxv;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) 
	{
		View view = null;
		ViewHolder viewHolder = null;
		if(convertView == null)
		{
			view = layoutInflater.inflate(R.layout.music_folder_item_layout,null);
			viewHolder = new ViewHolder();
			viewHolder.layout = (RelativeLayoutExp) view.findViewById(R.id.itemLayout);
			viewHolder.textView = (TextView)view.findViewById(R.id.folderName);
			viewHolder.fileNumTxv = (TextView)view.findViewById(R.id.fileNumTxv);
			view.setTag(viewHolder);
		}
		else
		{
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		// With 2 folders the step is 150/3 = 50, so the rows get transparency 50 and 100.
		singleTransparency = 150f / (folderList.size() + 1);
		viewHolder.layout.setTransparency(Math.round((position + 1) * singleTransparency));
					
		if(position >= 0 && position <= getCount()-1)
		{
			LocalMediaFolder localMusicFolder = (LocalMediaFolder)getItem(position);
			int fileNum = localMusicFolder.getFileNum();
			String fileNumInfo = "";
			// Only counts above 1 use the plural resource; 0 and 1 both use the singular one.
			if(fileNum > 1)
			{
				fileNumInfo = context.getString(R.string.folder_file_nums);
			}
			else
			{
				fileNumInfo = context.getString(R.string.folder_file_num);
			}
			// The chosen resource is a format string whose placeholder receives the count, for
			// example 3 with folder_file_nums.
			fileNumInfo = String.format(fileNumInfo, fileNum);
			viewHolder.textView.setText(localMusicFolder.getFolderName());
			viewHolder.fileNumTxv.setText(fileNumInfo);
			
		}
		return view;
	}

	public void clear()
	{
		for (LocalMediaFolder localMediaFolder : folderList)
		{
			localMediaFolder.recycleBitmap();
		}
		// This empties the caller's list too, since the adapter holds the same object.
		folderList.clear();
		folderList = null;
	}

	
}
