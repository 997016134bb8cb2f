/*
 * Shows the download queue as list rows with file name, size, a status icon, a file-type icon,
 * percentage text, a progress bar and a delete button. getView reuses rows through an ItemHolder
 * kept as the row's tag, then chooses the status layout and the type icon with switches on the
 * item's transmission status and file type. The delete button calls deleteTask, which stops a
 * transmitting task through DownloadQueueManager, removes it from the queue and reloads the rows
 * from the manager's list. Both data methods post their list change and notifyDataSetChanged to
 * the Handler, so they run on the thread that built the adapter.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.type.DocumentType;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;

import java.util.List;

/**
 * 下载队列列表适配器
 * 
 */
public class DownloadQueueListAdapter extends BaseAdapter {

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
	public DownloadQueueListAdapter(Context context, List<DownloadFile> dataList, ListView listView) {
		if (dataList == null)
			throw new RuntimeException();
		this.context = context;
		this.listView = listView;
		this.dataList = dataList;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Order matters: a task still TRANSMITING is stopped before it is removed from the queue, and
	 * the rows are then rebuilt from DownloadQueueManager's own list rather than edited in place.
	 * A null file does nothing.
	 */
	private void deleteTask(DownloadFile downloadFile) {
		if (downloadFile != null) {
			switch (downloadFile.getTransmissionStatus()) {
			case TRANSMITING:
				DownloadQueueManager.stopCurTask(downloadFile);
				break;
			}
			DownloadQueueManager.removeFromDownloadQueue(downloadFile, true);
			this.setDataAndUpdateUI(DownloadQueueManager.getDownloadFileList());
		}
	}

	/**
	 * 添加新的数据并刷新界面
	 * 
	 * @param dataListTemp
	 */
	public void addDataAndUpdateUI(final List<DownloadFile> dataListTemp) {
		// Appends without checking for duplicates, so a file passed twice shows as two rows; a
		// null argument does nothing.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (dataListTemp != null) {
					DownloadQueueListAdapter.this.dataList.addAll(dataListTemp);
					DownloadQueueListAdapter.this.notifyDataSetChanged();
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
		// Returns null only for an empty list; otherwise the list is indexed directly, which is
		// why getView checks the range first.
		return this.getCount() > 0 ? this.dataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.download_file_queue_list_item, null);
			holder = new ItemHolder();
			holder.downloadFileStatusIcon = (ImageView) convertView.findViewById(R.id.downloadFileStatusIcon);
			holder.downloadFileName = (TextView) convertView.findViewById(R.id.downloadFileName);
			holder.downloadFileSize = (TextView) convertView.findViewById(R.id.downloadFileSize);
			holder.downloadSpeed = (TextView) convertView.findViewById(R.id.downloadSpeed);
			holder.downloadPogressBar = (ProgressBar) convertView.findViewById(R.id.downloadPogressBar);
			holder.downloadDelete = (ImageButton) convertView.findViewById(R.id.downloadDelete);
			holder.downloadFileIcon = (ImageView) convertView.findViewById(R.id.downloadFileIcon);
			holder.downloadStatusInfo = (TextView) convertView.findViewById(R.id.downloadStatusInfo);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		// Rows outside 0 to getCount() - 1 are returned as inflated or recycled, without being
		// bound.
		if (position >= 0 && position <= this.getCount() - 1) {
			final DownloadFile downloadFile = (DownloadFile) this.getItem(position);
			holder.downloadFileName.setText(downloadFile.getFileName());
			// WAITING and every status other than TRANSMITING show a text line built from the
			// percentage and hide the bar and percentage view; TRANSMITING shows the bar and
			// percentage instead.
			switch (downloadFile.getTransmissionStatus()) {
			case WAITING:
				holder.downloadFileStatusIcon.setImageResource(R.drawable.transmission_status_waitting);
				String downloadStatusInfo = context.getResources().getString(R.string.transmission_status_waiting_info,
						downloadFile.getTransmissionPercent());
				holder.downloadStatusInfo.setText(downloadStatusInfo);
				holder.downloadPogressBar.setVisibility(View.GONE);
				holder.downloadSpeed.setVisibility(View.GONE);
				holder.downloadStatusInfo.setVisibility(View.VISIBLE);
				break;
			case TRANSMITING:
				/* show progress for downloading task */
				holder.downloadFileStatusIcon.setImageResource(R.drawable.transmission_status_running);
				holder.downloadPogressBar.setVisibility(View.VISIBLE);
				holder.downloadSpeed.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps the status text's space in the layout while the
				// progress views are shown.
				holder.downloadStatusInfo.setVisibility(View.INVISIBLE);
				break;
			default:
				holder.downloadFileStatusIcon.setImageResource(R.drawable.transmission_status_failed);
				String transmissionStatusInfo = context.getResources().getString(R.string.transmission_status_pause_info,
						downloadFile.getTransmissionPercent());
				holder.downloadStatusInfo.setText(transmissionStatusInfo);
				holder.downloadPogressBar.setVisibility(View.GONE);
				holder.downloadSpeed.setVisibility(View.GONE);
				holder.downloadStatusInfo.setVisibility(View.VISIBLE);
				break;
			}
			// The icon follows the type derived from the file name; documents are split once more
			// by document type, and any type without its own drawable gets the generic one.
			FileType fileType = FileType.getFileType(downloadFile.getFileName());
			switch (fileType) {
			case AUDIO:
				holder.downloadFileIcon.setImageResource(R.drawable.transmission_file_type_music);
				break;
			case VIDEO:
				holder.downloadFileIcon.setImageResource(R.drawable.transmission_file_type_video);
				break;
			case IMAGE:
				holder.downloadFileIcon.setImageResource(R.drawable.transmission_file_type_image);
				break;
			case DOCUMENT:
				DocumentType docType = DocumentType.getDocumentType(downloadFile.getFileName());
				switch (docType) {
				case PDF:
					holder.downloadFileIcon.setImageResource(R.drawable.transmission_file_type_pdf);
					break;
				case TXT:
					holder.downloadFileIcon.setImageResource(R.drawable.transmission_file_type_txt);
					break;
				case EXCEL:
					holder.downloadFileIcon.setImageResource(R.drawable.transmission_file_type_xls);
					break;
				case WORD:
					holder.downloadFileIcon.setImageResource(R.drawable.transmission_file_type_doc);
					break;
				case PPT:
					holder.downloadFileIcon.setImageResource(R.drawable.transmission_file_type_ppt);
					break;
				default:
					holder.downloadFileIcon.setImageResource(R.drawable.transmission_file_type_others);
					break;
				}
				break;
			default:
				holder.downloadFileIcon.setImageResource(R.drawable.transmission_file_type_others);
				break;
			}
			holder.downloadFileSize.setText(FileUtil.formateFileSizeUnit(downloadFile.getDownloadFileSize()));
			// Shows the stored percentage, so 42 becomes the text "42%".
			holder.downloadSpeed.setText(downloadFile.getTransmissionPercent() + "%");
			// Both tags come from the same remote path, with a suffix on the percentage view's
			// tag, so the two views of one download carry different tags.
			holder.downloadSpeed.setTag(downloadFile.getDownloadFileRemotePath() + "downloadSpeed");
			holder.downloadPogressBar.setTag(downloadFile.getDownloadFileRemotePath());
			// Byte counts are narrowed to int for the bar; for example a 3,000,000,000-byte size
			// becomes a negative int after the cast.
			holder.downloadPogressBar.setMax((int) downloadFile.getDownloadFileSize());
			holder.downloadPogressBar.setProgress((int) downloadFile.getDownloadedFileSize());
			// A fresh listener is set on every bind and captures this position's file, so a
			// recycled row's button always deletes the file it currently shows.
			holder.downloadDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteTask(downloadFile);
				}
			});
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
					DownloadQueueListAdapter.this.dataList.clear();
					DownloadQueueListAdapter.this.dataList.addAll(dataListTemp);
					DownloadQueueListAdapter.this.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * UI组件持有类
	 * 
	 * 
	 */
	private final class ItemHolder {
		ImageView downloadFileStatusIcon;
		TextView downloadFileName;
		TextView downloadFileSize;
		TextView downloadSpeed;
		ProgressBar downloadPogressBar;
		ImageButton downloadDelete;
		ImageView downloadFileIcon;
		TextView downloadStatusInfo;
	}
}
