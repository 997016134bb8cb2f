/*
 * Displays finished uploads, each row showing a type icon, the name, the formatted size and the
 * last update time. Rows are reused through an ItemHolder stored as the view tag.
 * addDataAndUpdateUI copies the incoming list and appends it inside the posted runnable, so the
 * change and the refresh run together on the Handler's thread. setDataAndUpdateUI copies before
 * clearing, which keeps the data when the caller passes the same list object the adapter holds.
 */
package com.priviren.xcloud.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.PublicConstant;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.expandwidget.RelativeLayoutExp;
import com.priviren.xcloud.type.DocumentType;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class UploadedQueueListAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private float singleTransparency=0.0f;
	private final Handler mHandler = new Handler();
	private List<UploadFile> dataList;
	private ListView listView;

	/**
	 * Caches the row layout and its four child views so each inflated row is looked up only once.
	 */
	public static final class ItemHolder{
		RelativeLayoutExp layout;
		ImageView uploadedFileIcon;
		TextView uploadedFileName;
		TextView uploadedFileSize;
		TextView uploadedFileDate;
	}

	/**
	 * A null list is rejected. The list is kept by reference and later changed in place.
	 */
	public UploadedQueueListAdapter(Context context, List<UploadFile> dataList, ListView listView) {
		if (dataList == null) {
			throw (new RuntimeException());
		}
		this.context = context;
		this.listView = listView;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(this.context);
	}

	public int getCount() {
		return (dataList != null) ? dataList.size() : 0;
	}

	public Object getItem(int position) {
		// Indexes the list directly with no empty check.
		return dataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ItemHolder itemHolder;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.uploaded_file_queue_list_item, null);
			itemHolder = new ItemHolder();
			itemHolder.layout = (RelativeLayoutExp) convertView.findViewById(R.id.uploadedItemLayout);
			itemHolder.uploadedFileIcon = (ImageView) convertView.findViewById(R.id.uploadedFileIcon);
			itemHolder.uploadedFileName = (TextView) convertView.findViewById(R.id.uploadedFileName);
			itemHolder.uploadedFileSize = (TextView) convertView.findViewById(R.id.uploadedFileSize);
			itemHolder.uploadedFileDate = (TextView) convertView.findViewById(R.id.uploadedFileDate);
			
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ItemHolder) convertView.getTag();
		}

		// Only in-range positions are bound; any other position returns the row unchanged.
		if (position >= 0 && position <= this.getCount() - 1) {
			final UploadFile uploadFile = (UploadFile) this.getItem(position);

			/**
			 * 设置图标
			 */
			FileType fileType = FileType.getFileType(uploadFile.getFileName());
			// DOCUMENT is refined by DocumentType; any unmatched case falls back to others_type.
			switch(fileType){
			case IMAGE:
				itemHolder.uploadedFileIcon.setImageResource(R.drawable.image_type);
				break;
			case AUDIO:
				itemHolder.uploadedFileIcon.setImageResource(R.drawable.music_type);
				break;
			case VIDEO:
				itemHolder.uploadedFileIcon.setImageResource(R.drawable.video_type);
				break;
			case DOCUMENT:
				DocumentType documentType = DocumentType.getDocumentType(uploadFile.getFileName());
				switch(documentType){
				case EXCEL:
					itemHolder.uploadedFileIcon.setImageResource(R.drawable.excel_type);
					break;
				case WORD:
					itemHolder.uploadedFileIcon.setImageResource(R.drawable.word_type);
					break;
				case PDF:
					itemHolder.uploadedFileIcon.setImageResource(R.drawable.pdf_type);
					break;
				case PPT:
					itemHolder.uploadedFileIcon.setImageResource(R.drawable.ppt_type);
					break;
				default:
					itemHolder.uploadedFileIcon.setImageResource(R.drawable.others_type);
					break;
				}
				break;
			default: 
				itemHolder.uploadedFileIcon.setImageResource(R.drawable.others_type);
				break;
			}
			
			/**
			 * 设置文件名和大小
			 */
			itemHolder.uploadedFileName.setText(uploadFile.getFileName());
			itemHolder.uploadedFileSize.setText(FileUtil.formateFileSizeUnit(uploadFile.getUploadFileSize()));
			
			
			// If formatting the update time throws, the stack trace is printed and the date view
			// keeps whatever text the recycled row held.
			try{
				itemHolder.uploadedFileDate.setText(PublicConstant.DATE_FORMAT_DEFAULT.format(uploadFile.getLastUpdateTime()));
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		return convertView;
	}

	public void addDataAndUpdateUI(List<UploadFile> dataList) {
		if (dataList != null) {
			// The snapshot is taken now, so later changes the caller makes to its list do not
			// affect what the posted runnable appends.
			final List<UploadFile> added = new ArrayList<UploadFile>(dataList);
			mHandler.post(new Runnable() {

				public void run() {
					UploadedQueueListAdapter.this.dataList.addAll(added);
					notifyDataSetChanged();
				}

			});
		}
	}

	public void setDataAndUpdateUI(List<UploadFile> dataList) {
		if (dataList != null) {
			// Copying first matters when dataList is the held list itself: otherwise clear() would
			// empty the source before addAll runs.
			List<UploadFile> copy = new ArrayList<UploadFile>(dataList);
			this.dataList.clear();
			this.dataList.addAll(copy);
			this.updateUI();
		}
	}
	
	/**
	 * Replaces the reference without a refresh, so the view shows it only after the next notify.
	 */
	public void setDataList(List<UploadFile> dataList){
		this.dataList = dataList;
	}
	
	/**
	 * Posts notifyDataSetChanged to the Handler's Looper thread, not running it inline.
	 */
	private void updateUI() {
		mHandler.post(new Runnable() {

			public void run() {
				notifyDataSetChanged();
			}

		});
	}
}
