/*
 * Feeds a ListView with rows for local files and folders: a folder row shows its name and a
 * marker, and a file row shows its name, formatted size, modification time and a type icon chosen
 * from its path. Each LocalFile's upload flag is also its checked state. checkAll, resetCheck and
 * changeCheckBox change those flags, keep the running checkedCount, and post notifyDataSetChanged
 * through a Handler. addDataAndUpdateUI and setDataAndUpdateUI copy the incoming rows at call
 * time, then apply them to the shared dataList inside a posted Runnable, so the data change and
 * its notification happen together on the handler's thread.
 */
package com.priviren.xcloud.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.expandwidget.RelativeLayoutExp;
import com.priviren.xcloud.type.DocumentType;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalFileListAdapter extends BaseAdapter
{
	/**
	 * The constructor stores the caller's list itself, not a copy, so the addAll and clear calls
	 * below also change the caller's list; it is never null because the constructor rejects null
	 * and nothing else assigns it.
	 */
	private List<LocalFile> dataList;
	/**
	 * Shared by every instance; formats lastModified as year/month/day and 24-hour time in the
	 * default time zone.
	 */
	private static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private LayoutInflater inflater;
	/**
	 * Created without a Looper argument, so it binds to the thread that constructs the adapter,
	 * and every posted update runs there.
	 */
	private final Handler mHandler = new Handler();
	private ListView listView;
	
	private Context context;
	/**
	 * Recomputed from the list size on every getView, so the gradient adapts when rows are added
	 * or removed.
	 */
	private float singleTransparency = 0;
	/**
	 * Running count of flagged rows, kept only by checkAll, resetCheck and changeCheckBox.
	 */
	private int checkedCount;
		
	public LocalFileListAdapter(Context context, List<LocalFile> dataList, ListView listView)
	{
		if(null == dataList)
		{
			// A null list is rejected here, so later loops over dataList need no null check.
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
		return null == dataList ? 0 :dataList.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder itemHolder;
		if(null == convertView)
		{
			convertView = inflater.inflate(R.layout.local_file_brower_list_item,null);
			itemHolder = new ItemHolder();
			itemHolder.layout = (RelativeLayoutExp) convertView.findViewById(R.id.localFileLayout);
			itemHolder.fileLayout = (LinearLayout) convertView.findViewById(R.id.fileLayout);
			itemHolder.localFolderName = (TextView) convertView.findViewById(R.id.localFileName);
			itemHolder.fileName = (TextView) convertView.findViewById(R.id.fileName);
			itemHolder.fileSizeTxv = (TextView) convertView.findViewById(R.id.fileSizeTxv);
			itemHolder.fileTimeTxv = (TextView) convertView.findViewById(R.id.fileTimeTxv);
			itemHolder.localFileFloderMark = (ImageView) convertView.findViewById(R.id.localFileFloderMark);
			itemHolder.fileTypeImg = (ImageView) convertView.findViewById(R.id.fileTypeImg);
			itemHolder.localFileCheckBox = (CheckBox) convertView.findViewById(R.id.localFileCheckBox);
			convertView.setTag(itemHolder);
		}
		else {
			itemHolder = (ItemHolder)convertView.getTag();
		}
		
		// The transparency step spreads 150 over size+1 slots: with 4 rows the step is 30, so
		// positions 0 to 3 get 30, 60, 90 and 120, growing down the list and staying below 150.
		singleTransparency = 150f / (dataList.size() + 1);
		itemHolder.layout.setTransparency(Math.round((position + 1) * singleTransparency));
	
		// All three indicators are hidden first because a recycled row may still show the other
		// kind of entry; each branch below shows again only what it fills.
		itemHolder.localFileFloderMark.setVisibility(View.INVISIBLE); 
		itemHolder.localFolderName.setVisibility(View.INVISIBLE);
		itemHolder.fileLayout.setVisibility(View.INVISIBLE);
		// An out-of-range position returns the row with its indicators hidden.
		if(position >= 0 && position <= getCount()-1)
		{
			LocalFile localFile = (LocalFile)getItem(position);
			// A folder row leaves fileLayout hidden and touches only the name, icon and marker.
			if(localFile.getFile().isDirectory())
			{
				itemHolder.localFolderName.setText(localFile.getFile().getName());
				itemHolder.fileTypeImg.setImageResource(R.drawable.folder_type);
				itemHolder.localFolderName.setVisibility(View.VISIBLE);
				itemHolder.localFileFloderMark.setVisibility(View.VISIBLE);
			}
			else
			{
				long time = localFile.getFile().lastModified();
				Date dateTime = new Date(time);
				String fileTime = sDateFormat.format(dateTime);
				
				itemHolder.fileName.setText(localFile.getFile().getName());
		    	itemHolder.fileSizeTxv.setText(FileUtil.formateFileSizeUnit(localFile.getFile().length()));
		    	itemHolder.fileTimeTxv.setText(" , " + fileTime);
		    	
		    	String filePath = localFile.getFile().getAbsolutePath();
		    	// The path picks the broad type; DOCUMENT is refined by DocumentType, and any
		    	// unmatched type at either level falls back to others_type.
		    	FileType fileType = FileType.getFileType(filePath);
		    	switch (fileType) {
				case IMAGE:
					itemHolder.fileTypeImg.setImageResource(R.drawable.image_type);
					break;

				case AUDIO:
					itemHolder.fileTypeImg.setImageResource(R.drawable.music_type);
					break;
					
				case VIDEO:
					itemHolder.fileTypeImg.setImageResource(R.drawable.video_type);
					break;
				
				case DOCUMENT:
					DocumentType documentType = DocumentType.getDocumentType(filePath);
					switch (documentType) {
					case EXCEL:
						itemHolder.fileTypeImg.setImageResource(R.drawable.excel_type);
						break;

					case WORD:
						itemHolder.fileTypeImg.setImageResource(R.drawable.word_type);
						break;
						
					case PDF:
						itemHolder.fileTypeImg.setImageResource(R.drawable.pdf_type);
						break;
					
					case PPT:
						itemHolder.fileTypeImg.setImageResource(R.drawable.ppt_type);
						break;
					default:
						itemHolder.fileTypeImg.setImageResource(R.drawable.others_type);
						break;
					}
					break;

				default:
					itemHolder.fileTypeImg.setImageResource(R.drawable.others_type);
					break;
				}
		    	itemHolder.fileLayout.setVisibility(View.VISIBLE);
			}
			
			// The checkbox is visible only while the row is flagged; unflagged rows use GONE, so
			// the hidden box takes no space.
			if(localFile.isUpload())
			{
				itemHolder.localFileCheckBox.setChecked(true);
				itemHolder.localFileCheckBox.setVisibility(View.VISIBLE);
			}
			else
			{
				itemHolder.localFileCheckBox.setChecked(false);
				itemHolder.localFileCheckBox.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	public List<LocalFile> getCheckedFileList()
	{
		// A new list is built on each call by scanning the flags, in dataList order, independent
		// of checkedCount.
		List<LocalFile> tempList = new ArrayList<LocalFile>();
		for(LocalFile localFile : dataList)
		{
			if(localFile.isUpload())
			{
				tempList.add(localFile);
			}
		}
		return tempList;
	}
	
	public int getCheckedCount()
	{
		return checkedCount;
	}
	
	public void checkAll()
	{
		// The count restarts at zero and folders are skipped, so calling this twice still yields
		// the number of files, not double.
		checkedCount = 0;
		for(LocalFile localFile : dataList)
		{
			if(!localFile.getFile().isDirectory())
			{
				localFile.setUpload(true);
				checkedCount++;
			}
		}
		updateUI();
	}
	
	public void resetCheck()
	{
		// Clears the flag on every entry, folders included.
		for(LocalFile localFile : dataList)
		{
			localFile.setUpload(false);
		}
		checkedCount = 0;
		updateUI();
	}
	
	/**
	 * Change the selected state of CheckBox
	 * @param position The position of the selected item
	 */
	public void changeCheckBox(int position)
	{
		// Positions outside the list are ignored; otherwise the flag flips and the count moves by
		// one. Folders are not excluded here, unlike in checkAll.
		if(position >= 0 && position <= getCount()-1)
		{
			LocalFile localFile = dataList.get(position);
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
	
	public synchronized void addDataAndUpdateUI(List<LocalFile> dataList)
	{
		if(null != dataList)
		{
			// Copied now, so changes the caller makes to its list before the Runnable runs do not
			// alter what is appended.
			final List<LocalFile> newData = new ArrayList<LocalFile>(dataList);
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalFileListAdapter.this.dataList.addAll(newData);
					notifyDataSetChanged();
				}
			});
		}
	}
	
	public synchronized void setDataAndUpdateUI(List<LocalFile> dataList)
	{
		if(null != dataList)
		{
			// The rows are copied before clear() runs, so passing the adapter's own list keeps them.
			// checkedCount is not reset here.
			final List<LocalFile> newData = new ArrayList<LocalFile>(dataList);
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalFileListAdapter.this.dataList.clear();
					LocalFileListAdapter.this.dataList.addAll(newData);
					notifyDataSetChanged();
				}
			});
		}
	}
	
	private void updateUI()
	{
		// Posting means the notification runs on the handler's thread even when this is called
		// from another thread.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Holds the looked-up child views of one row; stored with setTag so a recycled row skips
	 * findViewById.
	 */
	public static final class ItemHolder
	{
		RelativeLayoutExp layout;
		TextView fileName;
		LinearLayout fileLayout;
		TextView localFolderName;
		TextView fileSizeTxv;
		TextView fileTimeTxv;
		ImageView localFileFloderMark;
		ImageView fileTypeImg;
		CheckBox localFileCheckBox;
	}
}
