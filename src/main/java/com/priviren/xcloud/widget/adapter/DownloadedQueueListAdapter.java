/*
 * Lists finished downloads, each row showing a file-type icon, the file name, its size and its
 * last update time. getView reuses rows through an ItemHolder stored as the row's tag and picks
 * the icon from the file type, splitting documents further by document type. addDataAndUpdateUI
 * appends and setDataAndUpdateUI replaces the list contents, each inside a Runnable posted to the
 * Handler so the change and notifyDataSetChanged run on the thread that built the adapter.
 */
package com.priviren.xcloud.widget.adapter;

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
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.expandwidget.RelativeLayoutExp;
import com.priviren.xcloud.type.DocumentType;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;

import java.util.List;

/**
 * 已下载队列列表适配器
 * 
 */
public class DownloadedQueueListAdapter extends BaseAdapter {

	/** 上下文对象 */
	private Context context;
	/** 需要显示的数据集 */
	private List<DownloadFile> dataList;
	private LayoutInflater inflater;
	private ListView listView;
	/**
	 * Created with the adapter, so posted updates run on the Looper of the constructing thread.
	 */
	private final Handler mHandler = new Handler();
	private float singleTransparency = 0;

	/**
	 * A null list is rejected with a RuntimeException, and dataList is assigned nowhere else, so
	 * it is non-null for the adapter's whole life.
	 */
	public DownloadedQueueListAdapter(Context context, List<DownloadFile> dataList, ListView listView) {
		if (dataList == null)
			throw new RuntimeException();
		this.context = context;
		this.listView = listView;
		this.dataList = dataList;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 添加新的数据并刷新界面
	 * 
	 * @param dataListTemp
	 */
	public void addDataAndUpdateUI(final List<DownloadFile> dataListTemp) {
		// Appends without checking for duplicates; a null argument does nothing.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (dataListTemp != null) {
					DownloadedQueueListAdapter.this.dataList.addAll(dataListTemp);
					DownloadedQueueListAdapter.this.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public int getCount() {
		return this.dataList != null ? this.dataList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Indexes the list directly, so getView checks the range before calling this.
		return this.dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.downloaded_file_queue_list_item, null);
			holder = new ItemHolder();
			holder.layout = (RelativeLayoutExp) convertView.findViewById(R.id.downloadedItemLayout);
			holder.downloadedFileIcon = (ImageView) convertView.findViewById(R.id.downloadedFileIcon);
			holder.downloadedFileName = (TextView) convertView.findViewById(R.id.downloadedFileName);
			holder.downloadedFileSize = (TextView) convertView.findViewById(R.id.downloadedFileSize);
			holder.downloadedFileDate = (TextView) convertView.findViewById(R.id.downloadedFileDate);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		// Rows outside 0 to getCount() - 1 are returned as inflated or recycled, without being
		// bound.
		if (position >= 0 && position <= this.getCount() - 1) {
			DownloadFile downloadFile = (DownloadFile) this.getItem(position);
			// A name classed as DOCUMENT but not PDF, TXT, EXCEL, WORD or PPT, and any type other
			// than audio, video, image or document, gets the generic icon.
			FileType fileType = FileType.getFileType(downloadFile.getFileName());
			switch (fileType) {
			case AUDIO:
				holder.downloadedFileIcon.setImageResource(R.drawable.transmission_file_type_music);
				break;
			case VIDEO:
				holder.downloadedFileIcon.setImageResource(R.drawable.transmission_file_type_video);
				break;
			case IMAGE:
				holder.downloadedFileIcon.setImageResource(R.drawable.transmission_file_type_image);
				break;
			case DOCUMENT:
				DocumentType docType = DocumentType.getDocumentType(downloadFile.getFileName());
				switch (docType) {
				case PDF:
					holder.downloadedFileIcon.setImageResource(R.drawable.transmission_file_type_pdf);
					break;
				case TXT:
					holder.downloadedFileIcon.setImageResource(R.drawable.transmission_file_type_txt);
					break;
				case EXCEL:
					holder.downloadedFileIcon.setImageResource(R.drawable.transmission_file_type_xls);
					break;
				case WORD:
					holder.downloadedFileIcon.setImageResource(R.drawable.transmission_file_type_doc);
					break;
				case PPT:
					holder.downloadedFileIcon.setImageResource(R.drawable.transmission_file_type_ppt);
					break;
				default:
					holder.downloadedFileIcon.setImageResource(R.drawable.transmission_file_type_others);
					break;
				}
				break;
			default:
				holder.downloadedFileIcon.setImageResource(R.drawable.transmission_file_type_others);
				break;
			}
			holder.downloadedFileName.setText(downloadFile.getFileName());
			holder.downloadedFileSize.setText(FileUtil.formateFileSizeUnit(downloadFile.getDownloadFileSize()));
			// An exception while formatting the time is printed and swallowed, so the row still
			// shows; the date view then keeps whatever text it had before.
			try {
				holder.downloadedFileDate.setText(PublicConstant.DATE_FORMAT_DEFAULT.format(downloadFile.getLastUpdateTime()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	/**
	 * 更新数据源并刷新UI
	 * 
	 * @param dataListTemp
	 */
	public void setDataAndUpdateUI(final List<DownloadFile> dataListTemp) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (dataListTemp != null) {
					// Clearing before adding makes the list an exact copy of the argument; a null
					// argument leaves the rows unchanged.
					DownloadedQueueListAdapter.this.dataList.clear();
					DownloadedQueueListAdapter.this.dataList.addAll(dataListTemp);
					DownloadedQueueListAdapter.this.notifyDataSetChanged();
				}
			}
		});
	}

	/** UI组件持有类 */
	private final class ItemHolder {
		RelativeLayoutExp layout;
		ImageView downloadedFileIcon;
		TextView downloadedFileName;
		TextView downloadedFileSize;
		TextView downloadedFileDate;
	}
}
