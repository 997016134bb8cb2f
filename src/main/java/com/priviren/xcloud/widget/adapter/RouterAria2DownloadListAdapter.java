/*
 * Binds a caller's list of aria2 download tasks to rows that show a type icon chosen from the file
 * name, the total size, a percent ring and a coloured status line. The set, add and refresh
 * methods post their work to a Handler, so the list change and notifyDataSetChanged run later on
 * that handler's thread, in posting order. A choose mode shows a checkbox on each row that writes
 * the checked flag back into its task. While choose mode is on, taps on the progress ring are not
 * passed to the item button listener.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.router.aria2.RouterAria2DownloadTask;
import com.priviren.xcloud.expandwidget.CircleProgressBar;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.interfaces.OnItemButtonListener;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;

import java.util.List;

public class RouterAria2DownloadListAdapter extends BaseAdapter{
	/**
	 * This is the caller's own list, not a copy. The set and add methods clear it and append to
	 * it, so the caller sees those changes too.
	 */
	private List<RouterAria2DownloadTask> dataList;
	
	/**
	 * Caches one row's child views on the row's tag, so a recycled row does not repeat
	 * findViewById.
	 */
	class RouterViewHolder{
		CheckBox checkBox;
		ImageView fileIcon;
		TextView fileName;
		TextView fileSize;
		TextView fileDownloadStatus;
		CircleProgressBar downloadStatusProgressBar;
		TextView downloadStatusProgressTxv;
	}
	
	private LayoutInflater layoutInflater;
	/**
	 * When true, getView shows and wires the checkboxes, and the ring click listener ignores taps.
	 */
	private boolean isChooseModel = false;
	private OnItemButtonListener onOperateButtonClickListener;
	/**
	 * Created without a Looper, so it binds to the Looper of the thread that constructs the
	 * adapter. Every posted list change and refresh runs there.
	 */
	private Handler handler = new Handler();
	private Context mContext;
	private ListView listView;
	
	public RouterAria2DownloadListAdapter(Context context, List<RouterAria2DownloadTask> dataList, ListView listView){
		this.mContext = context;
		this.dataList = dataList;
		this.listView = listView;
		this.layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Appends rather than replaces, and a null list is ignored. synchronized covers only the post;
	 * the append happens later on the handler's thread.
	 */
	public synchronized void addDataAndUpdateUI(final List<RouterAria2DownloadTask> dataListTemp){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if(dataListTemp != null){
					dataList.addAll(dataListTemp);
					notifyDataSetChanged();
				}
			}
		});
	}
	
	public synchronized void setDataAndUpdateUI(List<RouterAria2DownloadTask> list){
		setDataAndUpdateUI(list, null);
	}
	
	/**
	 * Replaces the contents in place. The callback runs only after notifyDataSetChanged. A null
	 * list leaves the data unchanged and skips the callback.
	 */
	public synchronized void setDataAndUpdateUI(final List<RouterAria2DownloadTask> dataListTemp, final CallBack callback){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if(dataListTemp != null){
					dataList.clear();
					dataList.addAll(dataListTemp);
					notifyDataSetChanged();
					if(callback != null){
						callback.call();
					}
				}
			}
		});
	}
	
	public void updateUI(){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * The flag changes at once, but rows redraw only when the posted refresh runs.
	 */
	public void setChooseModel(boolean isChooseModel) {
		this.isChooseModel = isChooseModel;
		updateUI();
	}

	@Override
	public int getCount() {
		return dataList == null?0:dataList.size();
	}

	@Override
	public Object getItem(int position) {
		// A position outside the list throws from List.get.
		return dataList == null?null:dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever the list is replaced or appended to.
		return position;
	}
	
	public OnItemButtonListener getOnOperateButtonClickListener() {
		return onOperateButtonClickListener;
	}

	public void setOnOperateButtonClickListener(
			OnItemButtonListener onOperateButtonClickListener) {
		this.onOperateButtonClickListener = onOperateButtonClickListener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		RouterViewHolder holder = null;
		if(convertView == null){
			holder = new RouterViewHolder();
			convertView = layoutInflater.inflate(R.layout.router_aria2_downloading_list_item,null);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
			holder.fileIcon = (ImageView)convertView.findViewById(R.id.fileIcon);
			holder.fileName = (TextView)convertView.findViewById(R.id.fileName);
			holder.fileSize = (TextView)convertView.findViewById(R.id.fileSize);
			holder.fileDownloadStatus = (TextView)convertView.findViewById(R.id.fileDownloadStatus);
			holder.downloadStatusProgressBar = (CircleProgressBar)convertView.findViewById(R.id.downloadStatusProgressBar);
			holder.downloadStatusProgressTxv = (TextView)convertView.findViewById(R.id.downloadStatusProgressTxv);
			convertView.setTag(holder);
		}else{
			holder = (RouterViewHolder)convertView.getTag();
		}
		// Hidden on every bind, so a recycled row that had a visible checkbox in choose mode loses
		// it once choose mode is off.
		holder.checkBox.setVisibility(View.GONE);
		final RouterAria2DownloadTask routerAria2DownloadTask = dataList.get(position);
		// A null entry returns the row with its checkbox hidden and its other views left
		// unchanged.
		if(routerAria2DownloadTask == null)
			return convertView;
		if(isChooseModel){
			// Detach the listener of a recycled row so it does not change the previous task
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(routerAria2DownloadTask.isChecked());
			holder.checkBox.setVisibility(View.VISIBLE);
			// The listener captures this task, so toggling the box changes only the task the row
			// is bound to now.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked)
						routerAria2DownloadTask.setChecked(true);
					else
						routerAria2DownloadTask.setChecked(false);
				}
			});
		}
		
		String downloadFileName = routerAria2DownloadTask.getFileName();
		holder.fileName.setText(downloadFileName);
		// Any type other than the five listed falls to the generic icon.
		FileType fileType = FileType.getFileType(downloadFileName);
		switch (fileType) {
		case IMAGE:
			holder.fileIcon.setImageResource(R.drawable.router_img_type);
			break;
		case AUDIO:
			holder.fileIcon.setImageResource(R.drawable.router_music_type);
			break;
		case VIDEO:
			holder.fileIcon.setImageResource(R.drawable.router_video_type);
			break;
		case ZIP:
			holder.fileIcon.setImageResource(R.drawable.router_zip_type);
			break;
		case TORRENT:
			holder.fileIcon.setImageResource(R.drawable.router_bt_type);
			break;
		default:
			holder.fileIcon.setImageResource(R.drawable.router_other_type);
		}
		long totalFileSize = routerAria2DownloadTask.getDownloadTotalFileSize();
		// A size of 0 or less shows the placeholder string instead of a formatted size.
		if(totalFileSize > 0){
			String fileSizeStr = FileUtil.formateFileSizeUnit(totalFileSize);
			holder.fileSize.setText(fileSizeStr);
		}else{
			holder.fileSize.setText(R.string.router_aria2_downloading_filesize_empty_text);
		}
		// The same percent drives the ring and the label; for example, 42 sets the ring to 42 and
		// shows "42%".
		holder.downloadStatusProgressBar.setProgress(routerAria2DownloadTask.getDownloadPercent());
		holder.downloadStatusProgressTxv.setText(routerAria2DownloadTask.getDownloadPercent()+"%");
		// A null status would throw here, because switch on an enum calls ordinal().
		RouterAria2DownloadTask.Aria2DownloadTaskStatus status = routerAria2DownloadTask.getStatus();
		// Stopped, missing and paused tasks share the pause look. Any status not listed clears the
		// text and ring image left by the reused row.
		switch (status) {
		case STATUS_DOWNLOAD_STOPPED:
		case STATUS_TASK_NOT_EXIST:
		case STATUS_DOWNLOAD_PAUSED:
			holder.downloadStatusProgressBar.setBackgroundResource(R.drawable.router_download_pause_img);
			holder.fileDownloadStatus.setTextColor(mContext.getResources().getColor(R.color.router_aria2_download_pause_color));
			holder.fileDownloadStatus.setText(R.string.router_aria2_task_pause_status);
			break;
		case STATUS_DOWNLOADING:
			holder.downloadStatusProgressBar.setBackgroundResource(R.drawable.router_download_start_img);
			holder.fileDownloadStatus.setTextColor(mContext.getResources().getColor(R.color.router_list_text_info_color));
			// The rate is formatted by formateFileSizeUnit with a second argument of 0, suffixed
			// "/S", and inserted into the rate string resource.
			holder.fileDownloadStatus.setText(mContext.getString(R.string.router_aria2_task_download_rate_status, FileUtil.formateFileSizeUnit(routerAria2DownloadTask.getDownloadRate(),0)+ "/S"));
			break;
		case STATUS_DOWNLOAD_ERROR:
			holder.downloadStatusProgressBar.setBackgroundResource(R.drawable.router_download_pause_img);
			holder.fileDownloadStatus.setTextColor(mContext.getResources().getColor(R.color.router_aria2_download_error_color));
			holder.fileDownloadStatus.setText(R.string.router_aria2_task_failed_status);
			break;
		default:
			holder.downloadStatusProgressBar.setBackgroundResource(0);
			holder.fileDownloadStatus.setText("");
			break;
		}
		// The listener is replaced on every bind and captures this call's position, so a recycled
		// ring reports the row's current position.
		holder.downloadStatusProgressBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The second if is the body of the first, and isChooseModel is read at click time.
				// The listener fires only outside choose mode and only when one is set.
				if(!isChooseModel)
				if(onOperateButtonClickListener != null){
					onOperateButtonClickListener.onClick(position);
				}
			}
		});
		return convertView;
	}

}
