/*
 * Lists local music files with name, size and modification time, and supports an edit mode in
 * which rows can be checked. The checked state lives in each LocalFile's upload flag, while
 * checkedCount, isAllChoose and isEditModel are adapter-level state kept in step by chooseAllFile,
 * changeCheckBox, resetCheck and setEditModel. Leaving edit mode clears every flag, can animate
 * the bottom bar out, and calls back into the hosting MusicActivity, so the context must be one.
 * Redraws are posted through a Handler bound to the constructing thread.
 */
package com.priviren.xcloud.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.activity.MusicActivity;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.expandwidget.RelativeLayoutExp;
import com.priviren.xcloud.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 音乐适配器. 
 */
public class MusicAdapter extends BaseAdapter
{
	private final Handler mHandler = new Handler();
	private List<LocalFile> localMusicList;
	private LayoutInflater layoutInflater;
	private static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private ListView listView; //主列表
	/**
	 * Gates changeCheckBox and resetCheck; only setEditModel with changBtn true changes it.
	 */
	private boolean isEditModel = false;	//编辑状态
	private Context context;
	private float singleTransparency = 0;
	private RelativeLayout bottomLayout;
	/**
	 * Records the last state applied by chooseAllFile; setEditModel resets it to false when edit
	 * mode ends.
	 */
	private boolean isAllChoose = false;
	private int checkedCount;
	
	/**
	 * 是否处于编辑模式
	 * @return
	 */
	public boolean isEditModel()
	{
		return isEditModel;
	}
	
	public MusicAdapter(List<LocalFile> localMusicList, ListView listView
			,Context context,RelativeLayout bottomLayout)
	{
		this.localMusicList = localMusicList;
		this.listView = listView;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		this.bottomLayout = bottomLayout;
	}

	@Override
	public int getCount() 
	{
		return null == localMusicList ? 0 :localMusicList.size();
	}

	@Override
	public Object getItem(int pos) 
	{
	    return null == localMusicList ? null : localMusicList.get(pos);
	}

	@Override
	public long getItemId(int pos) 
	{
		return pos;
	}
	
	public List<LocalFile> getIsCheckLocalFile()
	{
		List<LocalFile> tempList = new ArrayList<LocalFile>();
		for (LocalFile localFile :localMusicList) 
		{
			if(localFile.isUpload())
			{
				tempList.add(localFile);
			}
		}
		return tempList;
	}
	
	public boolean isAllChoose()
	{
		return isAllChoose;
	}
	
	public void chooseAllFile(boolean isAll)
	{
		// Acts only when the state changes. checkedCount follows the new state.
		if(isAllChoose != isAll)
		{
			for (LocalFile localFile : localMusicList)
			{
				localFile.setUpload(isAll);
			}
			// With 5 songs selecting all sets the count to 5, and deselecting all sets it to 0.
			checkedCount = isAll ? localMusicList.size() : 0;
			updateUI();
			isAllChoose = isAll;
		}
	}

	/**
	 * 设置编辑模式
	 * @param editModel 编辑状态
	 */
	public void setEditModel(boolean editModel,boolean changBtn)
	{
		// Only a real change of mode does anything; repeating the current mode is a no-op.
		if(editModel != this.isEditModel)
		{
			if(!editModel)
			{
				// Leaving edit mode clears isAllChoose and every flag; checkedCount is left
				// untouched here, and resetCheck zeroes it itself.
				isAllChoose = false;
				for (LocalFile localFile :localMusicList) 
				{
					localFile.setUpload(false);
				}
				
				if(changBtn && bottomLayout != null)
				{
					Animation animation = AnimationUtils.loadAnimation(context, R.anim.menu_anim_out);
					bottomLayout.setAnimation(animation);
					bottomLayout.setVisibility(View.GONE);
				}
				// The cast requires the context to be a MusicActivity; any other context throws
				// ClassCastException.
				MusicActivity musicActivity = (MusicActivity)context;
				musicActivity.showTopRightBtn();

			}
			else 
			{
				if(changBtn  && bottomLayout != null)
				{
					// Entering shows the bar before starting the slide-in, while leaving starts
					// the slide-out before hiding it.
					bottomLayout.setVisibility(View.VISIBLE);
					Animation animation = AnimationUtils.loadAnimation(context, R.anim.menu_anim_in);
					bottomLayout.setAnimation(animation);
				}
			}
			
			// With changBtn false the flags are still cleared and the activity still notified, but
			// isEditModel keeps its old value, so the same call can repeat that work.
			if(changBtn)
			{
				this.isEditModel = editModel;
			}
		}
	}
	
	public int getCheckedCount()
	{
		return checkedCount;
	}
	
	/**
	 * 重置条目复选框,设置为未选中状态
	 */
	public void resetCheck(boolean changBtn)
	{
		// Outside edit mode this does nothing, including leaving checkedCount as it is.
		if(isEditModel)
		{
			checkedCount = 0;
			setEditModel(false,changBtn);
			updateUI();
		}
	}
	
	/**
	 * 改变复选框的选中状态,选中或则未选中
	 * @param position
	 */
	public void changeCheckBox(int position)
	{
		if(position >= 0)
		{
			// Toggling works only in edit mode; the count moves by one per toggle.
			if(isEditModel)
			{
				LocalFile localFile = localMusicList.get(position);
				if(localFile.isUpload())
				{
					localFile.setUpload(false);
					checkedCount --;
				}
				else {
					localFile.setUpload(true);
					checkedCount ++;
				}
				updateUI();
			}
		}
	}
	
	/**
	 * 数据布局里面使用的ViewHolder视图资源配置器，快速初始化布局资源，不用每次都要findViewByid，
	 * 这样类似，可以提高效率
	 */
	private class ViewHolder
	{
		RelativeLayoutExp layout;
		TextView textView;
		TextView fileSizeTxv;
		TextView fileTimeTxv;
		CheckBox checkBox;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) 
	{
		View view = null;
		ViewHolder viewHolder = null;
		if(convertView == null)
		{
			viewHolder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.music_item_layout,null);
			viewHolder.layout = (RelativeLayoutExp) view.findViewById(R.id.itemLayout);
			viewHolder.textView = (TextView)view.findViewById(R.id.musicName);
			viewHolder.fileSizeTxv = (TextView)view.findViewById(R.id.fileSizeTxv);
			viewHolder.fileTimeTxv = (TextView)view.findViewById(R.id.fileTimeTxv);
			viewHolder.checkBox = (CheckBox)view.findViewById(R.id.musicCBox);
			view.setTag(viewHolder);
		}
		else
		{
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// Same gradient as the other list adapters: 150 spread over size+1 slots, growing with
		// position.
		singleTransparency = 150f / (localMusicList.size() + 1);
		viewHolder.layout.setTransparency(Math.round((position + 1) * singleTransparency));
					
		if(position >= 0 && position <= getCount()-1)
		{
			LocalFile localFile = (LocalFile)getItem(position);
			File file = localFile.getFile();
			// Rows are filled only for files that still exist on disk.
			if(file != null && file.exists())
			{
				String fileName = file.getName();
				String path = file.getAbsolutePath();
				boolean isCheck = localFile.isUpload();
				
				long time = file.lastModified();
				Date dateTime = new Date(time);
				String fileTime = sDateFormat.format(dateTime);
				
				try 
				{
					
					viewHolder.textView.setText(fileName);
					viewHolder.fileSizeTxv.setText(FileUtil.formateFileSizeUnit(file.length()));
					viewHolder.fileTimeTxv.setText(" , " + fileTime);
				    // The checkbox is tagged with the file's absolute path.
				    viewHolder.checkBox.setTag(path);
				    if(isCheck)
					{
				    	 viewHolder.checkBox.setChecked(true);
				    	 viewHolder.checkBox.setVisibility(View.VISIBLE);
					}
				    else
				    {
				    	viewHolder.checkBox.setChecked(false);
				    	 viewHolder.checkBox.setVisibility(View.GONE);
				    }
				} 
				
				catch (OutOfMemoryError err) 
				{
					// An OutOfMemoryError while filling the row is printed, and the row is
					// returned partly filled.
					err.printStackTrace();
				}
			
			}	
		}
		return view;
	}
	
	/**
	 * 刷新UI
	 */
	public void updateUI()
	{
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
}
