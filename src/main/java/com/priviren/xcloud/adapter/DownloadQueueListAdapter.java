/*
 * Turns a shared, mutable list of pending download records into list rows that show a status icon,
 * either progress or status text, and a delete control. getView reuses row views through an
 * ItemHolder kept in each view's tag and refills it from the record at that position. The list
 * given to the constructor is kept by reference and changed in place by addDataAndUpdateUI and
 * setDataAndUpdateUI. Both then post notifyDataSetChanged through a Handler bound to the looper of
 * the thread that built the adapter. The delete control opens a confirmation dialog; on confirm it
 * stops the running task if needed, removes the record through DownloadQueueManager, and reloads
 * the rows from the manager's list.
 */
package com.priviren.xcloud.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.manager.DownloadQueueManager;
import com.priviren.xcloud.type.DocumentType;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.type.TransmissionStatus;
import com.priviren.xcloud.util.FileUtil;

import java.util.List;

public class DownloadQueueListAdapter  extends BaseAdapter{
	
    private float singleTransparency = 0.0F;
    private Context context;
    private ListView listView;
    private LayoutInflater inflater;
	private List<DownloadFile> dataList;
	private final Handler mHandler = new Handler();
	
	public DownloadQueueListAdapter(Context context, List<DownloadFile> dataList, ListView listView) {
		// A null list is rejected here, so the in-place addAll and clear calls later never see
		// null; the caller's list object is the one those calls change.
		if (null == dataList) { throw new RuntimeException(); }
		this.context = context;
		this.listView = listView;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return null == dataList ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null only when the list is empty; any other out-of-range position throws from
		// List.get.
		return getCount() > 0 ? dataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 降低listview中item的耗时，利用holder中定时存储相应的引用
		ItemHolder itemHolder = null;
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.download_file_queue_list_item, null);
			itemHolder = new ItemHolder();
			itemHolder.downloadFileStatusIcon = (ImageView) convertView.findViewById(R.id.downloadFileStatusIcon);
			itemHolder.downloadFileName = (TextView) convertView.findViewById(R.id.downloadFileName);
			itemHolder.downloadFileSize = (TextView) convertView.findViewById(R.id.downloadFileSize);
			itemHolder.downloadSpeed = (TextView) convertView.findViewById(R.id.downloadSpeed);
			itemHolder.downloadPogressBar = (ProgressBar) convertView.findViewById(R.id.downloadPogressBar);
			itemHolder.downloadDelete = (ImageView) convertView.findViewById(R.id.downloadDelete);
			itemHolder.downloadFileIcon = (ImageView) convertView.findViewById(R.id.downloadFileIcon);
			itemHolder.downloadStatusInfo = (TextView) convertView.findViewById(R.id.downloadStatusInfo);
			// Storing the holder in the tag lets recycled rows in the else branch skip every
			// findViewById lookup.
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ItemHolder) convertView.getTag();
		}
		// 屏幕边界值判断处理
		if (position >= 0 && position <= getCount() - 1) {
			final DownloadFile downloadFile = (DownloadFile) getItem(position);
			itemHolder.downloadFileName.setText(downloadFile.getFileName());
			
    		// Every branch sets all three visibilities because a recycled row keeps whatever
    		// visibility its previous record left behind.
    		switch (downloadFile.getTransmissionStatus()) {
			case TRANSMITING:
				itemHolder.downloadFileStatusIcon.setImageResource(R.drawable.transmission_download_status_running);
				itemHolder.downloadPogressBar.setVisibility(View.VISIBLE);
				itemHolder.downloadSpeed.setVisibility(View.VISIBLE);
				itemHolder.downloadStatusInfo.setVisibility(View.INVISIBLE);
				break;
			case WAITING:
				itemHolder.downloadFileStatusIcon.setImageResource(R.drawable.transmission_download_status_waitting);
				String downloadStatusInfoStr = context.getResources().getString(R.string.transmission_status_waiting_info, downloadFile.getTransmissionPercent());
				itemHolder.downloadStatusInfo.setText(downloadStatusInfoStr);
				itemHolder.downloadPogressBar.setVisibility(View.GONE);
				itemHolder.downloadSpeed.setVisibility(View.GONE);
				itemHolder.downloadStatusInfo.setVisibility(View.VISIBLE);
				break;
			// Any status other than TRANSMITING or WAITING gets the failed icon and the pause
			// text, both formatted with the current percent.
			default:
				itemHolder.downloadFileStatusIcon.setImageResource(R.drawable.transmission_download_status_failed);
				String downloadStatusInfoStr2 = context.getResources().getString(R.string.transmission_status_pause_info, downloadFile.getTransmissionPercent());
				itemHolder.downloadStatusInfo.setText(downloadStatusInfoStr2);
				itemHolder.downloadPogressBar.setVisibility(View.GONE);
				itemHolder.downloadSpeed.setVisibility(View.GONE);
				itemHolder.downloadStatusInfo.setVisibility(View.VISIBLE);
				break;
			}
    		
    		// The icon comes from the file name: FileType first, and DocumentType only for
    		// DOCUMENT; anything unmatched falls back to others_type.
    		FileType fileType = FileType.getFileType(downloadFile.getFileName());
            switch (fileType) {
            case IMAGE:
                itemHolder.downloadFileIcon.setImageResource(R.drawable.image_type);
                break;
            case AUDIO:
                itemHolder.downloadFileIcon.setImageResource(R.drawable.music_type);
                break;
            case VIDEO:
                itemHolder.downloadFileIcon.setImageResource(R.drawable.video_type);
                break;
            case DOCUMENT:
                DocumentType documentType = DocumentType.getDocumentType(downloadFile.getFileName());
                switch (documentType) {
                case EXCEL:
                    itemHolder.downloadFileIcon.setImageResource(R.drawable.excel_type);
                    break;
                case WORD:
                    itemHolder.downloadFileIcon.setImageResource(R.drawable.word_type);
                    break;
                case PDF:
                    itemHolder.downloadFileIcon.setImageResource(R.drawable.pdf_type);
                    break;
                case PPT:
                    itemHolder.downloadFileIcon.setImageResource(R.drawable.ppt_type);
                    break;
                default:
                    itemHolder.downloadFileIcon.setImageResource(R.drawable.others_type);
                    break;
                }
                break;
            default:
                itemHolder.downloadFileIcon.setImageResource(R.drawable.others_type);
                break;
            }
			itemHolder.downloadFileSize.setText(FileUtil.formateFileSizeUnit(downloadFile.getDownloadFileSize()));
			itemHolder.downloadSpeed.setText(downloadFile.getTransmissionPercent() + "%");
			// Both views are tagged with the record's remote path, and the percent text gets an
			// extra suffix so its tag differs from the progress bar's.
			itemHolder.downloadSpeed.setTag(downloadFile.getDownloadFileRemotePath() + "downloadSpeed");
			itemHolder.downloadPogressBar.setTag(downloadFile.getDownloadFileRemotePath());
			// The long sizes are cast to int for the bar; for example, a 5,000,000-byte file with
			// 2,500,000 bytes downloaded draws a half-full bar.
			itemHolder.downloadPogressBar.setMax((int)downloadFile.getDownloadFileSize());
			itemHolder.downloadPogressBar.setProgress((int)downloadFile.getDownloadedFileSize());
			// A new listener is set on each bind, capturing this position's record, so a recycled
			// row always deletes the record it now shows.
			itemHolder.downloadDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteTask(downloadFile);
                }
            });
		}
		
		return convertView;
	}

	/**
	 * Appends to the shared list; a null argument is ignored and no refresh is posted.
	 */
	public void addDataAndUpdateUI(List<DownloadFile> dataList) {
		if (null != dataList) {
		    this.dataList.addAll(dataList);
			updateUI();
		}
	}
	
	/**
	 * Replaces the list's contents in place, keeping the same list object the adapter was built
	 * with.
	 */
	public void setDataAndUpdateUI(List<DownloadFile> dataList) {
        if (null != dataList) {
            this.dataList.clear();
            this.dataList.addAll(dataList);
            updateUI();
        }
    }
	
	/**
	 * The refresh is posted rather than called directly, so notifyDataSetChanged runs on the
	 * handler's thread on a later loop pass.
	 */
	private void updateUI() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * A null record does nothing; otherwise the dialog is titled with the file name.
	 */
	private void deleteTask(final DownloadFile downloadFile) {
        if (null != downloadFile) {
            AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);
            builder.setTitle(downloadFile.getFileName());
            builder.setMessage(R.string.transmission_delete_task_tip);
            builder.setPositiveButton(R.string.global_confirm, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// Only a record that is currently transmitting stops the running task before
                	// it is removed; waiting and other records are just removed.
                	switch (downloadFile.getTransmissionStatus()) {
            		case TRANSMITING:
            	        // 停止当前任务
            			DownloadQueueManager.stopCurTask();
            			break;
            		default:
            		    break;
            		}
                	DownloadQueueManager.removeFromDownloadQueue(downloadFile, true);
                	// Rows are rebuilt from the manager's list rather than by removing the one
                	// item locally.
                	setDataAndUpdateUI(DownloadQueueManager.getDownloadFileList());
                }
            });
            builder.setNegativeButton(R.string.global_cancel, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (null != dialog) {
                        dialog.dismiss();
                    }
                }
            });
            // The context is cast to Activity, so it must be one; the dialog is shown only while
            // that activity is not finishing.
            if (null != context && !((Activity)context).isFinishing()) {
                AlertDialogExp confirmAlert = builder.create();
                confirmAlert.show();
            }
        }
    }
	
	/**
	 * Holds one inflated row's child views, looked up once when the row is created.
	 */
	public static final class ItemHolder {
	    ImageView downloadFileStatusIcon;
	    TextView downloadFileName;
	    TextView downloadFileSize;
	    TextView downloadSpeed;
	    ProgressBar downloadPogressBar;
	    ImageView downloadDelete;
	    ImageView downloadFileIcon;
	    TextView downloadStatusInfo;
	}

}
