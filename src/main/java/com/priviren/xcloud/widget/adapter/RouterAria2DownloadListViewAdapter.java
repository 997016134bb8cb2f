/*
 * Shows aria2 router download tasks as rows of a ListView, each with the file name, a file-type
 * icon, transferred and total size, a coloured status text, a start or pause image on the control
 * button and a percent progress bar. Callers change the data through the add, set and clear
 * methods from AdapterInterface. Each of these posts its change to the UI thread through
 * ThreadUtils and the adapter's Handler, then calls notifyDataSetChanged. getView reuses row views
 * through a ViewHolder kept in the row's tag. It also tags the size, status and progress views
 * with the task's gID plus a suffix constant.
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
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.router.aria2.RouterAria2DownloadTask;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ThreadUtils;
import com.priviren.xcloud.widget.expand.CircleProgressBar;
import com.priviren.xcloud.widget.expand.XProgressBarWithTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RouterAria2DownloadListViewAdapter extends BaseAdapter
            implements AdapterInterface {

	/**
	 * Created once and never reassigned in this class. The add, set and clear methods change it in
	 * place, and getDataList returns this same list.
	 */
	private List<RouterAria2DownloadTask> dataList = new ArrayList<RouterAria2DownloadTask>();
	private Context context;
    private LayoutInflater layoutInflater;
    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs the
     * adapter, so the constructor must run on a thread that has one. Every data change passes this
     * Handler to ThreadUtils.runOnUIThread.
     */
    private Handler handler = new Handler();
    private ListView listView;
    /**
     * These are appended to a task's gID to form view tags: a gID of "a1" tags the size view
     * "a1size", the progress view "a1progress" and the status view "a1status".
     */
    public static final String TAG_SUFFIX_SIZE = "size";
    public static final String TAG_SUFFIX_PROGRESS = "progress";
    public static final String TAG_SUFFIX_STATUS = "status";

	/**
	 * Holds the row's child views so that findViewById runs only when a row is first inflated, not
	 * on every recycle.
	 */
	private final class ViewHolder {
        ImageView itemIcon;
        TextView itemName;
        TextView itemSize;
        TextView itemStatus;
        XProgressBarWithTextView itemProgressBar;
        CircleProgressBar itemControlBtn;
    }
	
	
	public RouterAria2DownloadListViewAdapter(Context context, ListView listView){
    	this.context = context;
    	this.listView = listView;
    	layoutInflater	= LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		 return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		// The cast to Serializable throws ClassCastException unless the task type implements it.
		// getView casts the result back to RouterAria2DownloadTask. An out-of-range position
		// throws from List.get.
		return dataList == null ? Integer.valueOf(0) : (Serializable)dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ID is just the position, so it is not stable when the list is reordered or replaced.
		return position;
	}
	
	
    @Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
	}
    

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder = null;
        if (convertView == null) {
        	convertView = layoutInflater.inflate(R.layout.transmission_manager_list_view_item_layout, null);
        	viewHolder = new ViewHolder();
        	
        	viewHolder.itemIcon = (ImageView) convertView.findViewById(R.id.tranmissionManagerItemIcon);
        	viewHolder.itemName = (TextView) convertView.findViewById(R.id.tranmissionManagerItemName);
        	viewHolder.itemSize = (TextView) convertView.findViewById(R.id.tranmissionManagerItemSize);
        	viewHolder.itemStatus = (TextView) convertView.findViewById(R.id.tranmissionManagerItemStatus);
        	viewHolder.itemProgressBar = (XProgressBarWithTextView) convertView.findViewById(R.id.tranmissionManagerItemProgressBar);
        	viewHolder.itemControlBtn = (CircleProgressBar) convertView.findViewById(R.id.tranmissionManagerItemControlBtn);
        	
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
		
		//设置数据
        if(position >= 0 && position <= (getCount()-1)) {
        	RouterAria2DownloadTask task = (RouterAria2DownloadTask) getItem(position);
        	
        	if (task != null) {
	        	//ID
	        	String taskID = task.getgID();
	        	//文件名字
	        	String name = task.getFileName();
	        	// The file type comes from the file name alone. IMAGE, AUDIO, VIDEO and DOCUMENT
	        	// each get their own icon, and every other type gets the unknown icon below.
	        	FileType fileType = FileType.getFileType(name);
	        	//文件大小
	        	long transferredSize = 0;
	        	long fileSize = 0;
	        	transferredSize = task.getDownloadedFileSize();
	        	fileSize = task.getDownloadTotalFileSize();
	        	//速度
	        	long speed = task.getDownloadRate();
	        	//状态
	        	RouterAria2DownloadTask.Aria2DownloadTaskStatus transmissionStatus = task.getStatus();
	        	//进度
	        	int transmissionPercent = task.getDownloadPercent();
	        	
	        	viewHolder.itemName.setText(name);
	        	
	        	viewHolder.itemSize.setTag(taskID + TAG_SUFFIX_SIZE);

	        	// Shows transferred and total size joined by "/", each formatted by
	        	// FileUtil.formateFileSizeUnit.
	        	viewHolder.itemSize.setText(FileUtil.formateFileSizeUnit(transferredSize, 1) + "/"
	        			+ FileUtil.formateFileSizeUnit(fileSize, 1));

	        	
	        	//文件图标
	        	switch (fileType) {
	        	case IMAGE:
	        		viewHolder.itemIcon.setBackgroundResource(R.drawable.public_file_type_icon_picture);
	        		break;
	        	case AUDIO:
	        		viewHolder.itemIcon.setBackgroundResource(R.drawable.public_file_type_icon_audio);
	        		break;
	        	case VIDEO:
	        		viewHolder.itemIcon.setBackgroundResource(R.drawable.public_file_type_icon_video);
	        		break;
	        	case DOCUMENT:
	        		viewHolder.itemIcon.setBackgroundResource(R.drawable.public_file_type_icon_document);
	        		break;
	        	default:
	        		viewHolder.itemIcon.setBackgroundResource(R.drawable.public_file_type_icon_unkown);
	        		break;
	        	}
	        	
	        	viewHolder.itemStatus.setTag(taskID + TAG_SUFFIX_STATUS);
	        	
	        
				// Waiting and downloading tasks get the pause image, while paused, stopped and any
				// other status get the start image. Stopped and unlisted statuses both show the
				// failed label in the failed colour.
				switch (transmissionStatus) {
				case STATUS_DOWNLOAD_WAITING:
					//设置状态为等待
					viewHolder.itemControlBtn.setBackgroundResource(R.drawable.transmission_task_operate_pause);
					viewHolder.itemStatus.setTextColor(context.getResources().getColor(R.color.transmission_manager_waiting_text_color));
					viewHolder.itemStatus.setText(R.string.transmission_manager_transfer_status_waiting_label);
					break;
				case STATUS_DOWNLOADING:
					//设置状态为运行
					viewHolder.itemControlBtn.setBackgroundResource(R.drawable.transmission_task_operate_pause);
					viewHolder.itemStatus.setTextColor(context.getResources().getColor(R.color.transmission_manager_transferring_text_color));
					// While downloading, the status text shows the current rate followed by "/S"
					// instead of a label.
					viewHolder.itemStatus.setText(FileUtil.formateFileSizeUnit(speed, 1) + "/S");
					break;
				case STATUS_DOWNLOAD_PAUSED:
					//设置状态为暂停
					viewHolder.itemControlBtn.setBackgroundResource(R.drawable.transmission_task_operate_start);
					viewHolder.itemStatus.setTextColor(context.getResources().getColor(R.color.transmission_manager_pause_text_color));
					viewHolder.itemStatus.setText(R.string.transmission_manager_transfer_status_pause_label);
					break;

				case STATUS_DOWNLOAD_STOPPED:
					//设置状态为失败
					viewHolder.itemControlBtn.setBackgroundResource(R.drawable.transmission_task_operate_start);
					viewHolder.itemStatus.setTextColor(context.getResources().getColor(R.color.transmission_manager_failed_text_color));
					viewHolder.itemStatus.setText(R.string.transmission_manager_transfer_status_failed_label);
					break;
				default:
					//设置状态为失败
					viewHolder.itemControlBtn.setBackgroundResource(R.drawable.transmission_task_operate_start);
					viewHolder.itemStatus.setTextColor(context.getResources().getColor(R.color.transmission_manager_failed_text_color));
					viewHolder.itemStatus.setText(R.string.transmission_manager_transfer_status_failed_label);
					break;
				}
				
				
				// The percent from getDownloadPercent is passed to setProgress unchanged.
				viewHolder.itemProgressBar.setTag(taskID + TAG_SUFFIX_PROGRESS);
				// 设置进度
	        	viewHolder.itemProgressBar.setProgress(transmissionPercent);
        	}
		}
        return convertView;
        
    }
	
	
	
	@Override
	public void updateUI() {
		// Redraws the rows from the current list without changing it.
		ThreadUtils.runOnUIThread(handler, new Runnable() {

			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		// Appends to the current rows, and a null list does nothing. The unchecked cast is erased
		// at runtime, so an element that is not a RouterAria2DownloadTask is only caught by the
		// cast in getView.
		ThreadUtils.runOnUIThread(handler, new Runnable() {

			@Override
			public void run() {
				if (dataListTemp != null) {
					dataList.addAll((List<RouterAria2DownloadTask>)dataListTemp);
					notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		// Same as the two-argument form with no callback.
		setDataAndUpdateUI(dataListTemp, null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp, final CallBack callBack) {
		// Replaces all rows. A null list keeps the current rows and skips the callback. Otherwise
		// the callback runs on the UI thread after notifyDataSetChanged.
		ThreadUtils.runOnUIThread(handler, new Runnable() {

			@Override
			public void run() {
				if (dataListTemp != null) {
					dataList.clear();
					dataList.addAll((List<RouterAria2DownloadTask>)dataListTemp);
					notifyDataSetChanged();
					
					if (callBack != null) {
						callBack.call();
					}
				}
			}
		});
	}
	
	/**
	 * Returns the live backing list. Changes made through it skip the UI-thread posting and
	 * notifyDataSetChanged.
	 */
	public List<RouterAria2DownloadTask> getDataList() {
		return dataList;
	}

	@Override
	public void clearDataAndUpdateUI() {
		// Unlike the set methods, this always empties the list and refreshes, with no null case.
		ThreadUtils.runOnUIThread(handler, new Runnable() {

			@Override
			public void run() {
				dataList.clear();
				notifyDataSetChanged();
			}
		});
	}



}
