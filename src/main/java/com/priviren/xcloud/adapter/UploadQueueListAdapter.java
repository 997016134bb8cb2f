/*
 * Displays the pending upload queue in a ListView, one row per UploadFile, and reuses rows through
 * an ItemHolder kept as each row's view tag. getView first resets the progress widgets, then sets
 * the status icon, text and visibility from the transmission status, picks a type icon from the
 * file name, and wires the row's delete button. A delete goes through a confirmation dialog: if
 * the row is transmitting, the current task is stopped, the file is removed from
 * UploadQueueManager, and the whole list is reloaded from the manager. Every list change ends with
 * a Handler post that calls notifyDataSetChanged.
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
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.manager.UploadQueueManager;
import com.priviren.xcloud.type.DocumentType;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;

import java.util.List;

public class UploadQueueListAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private float singleTransparency = 0.0f;
	private  String[] transmissions = null;
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the adapter, so posted
	 * refreshes run on that thread.
	 */
	private final Handler mHandler = new Handler();
	private List<UploadFile> dataList;
	private ListView listView;

	/**
	 * Holds a row's child views so findViewById runs only once for each inflated row.
	 */
	public static final class ItemHolder{

		ImageView uploadFileStatusIcon;
		TextView uploadFileName;
		TextView uploadFileSize;
		TextView uploadStatusInfo;
		TextView uploadSpeed;
		ProgressBar uploadPogressBar;
		ImageView uploadDelete;
		ImageView uploadFileIcon;
	}

	/**
	 * The list is kept by reference, so the add and set methods below change the caller's list in
	 * place.
	 */
	public UploadQueueListAdapter(Context context, List<UploadFile> dataList, ListView listView) {
		if (dataList == null) {
			throw (new RuntimeException());
		}
		this.context = context;
		this.listView = listView;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(this.context);
		transmissions = context.getResources().getStringArray(R.array.upload_status);
	}

	public int getCount() {
		return (dataList != null) ? dataList.size() : 0;
	}

	public Object getItem(int position) {
		// On an empty list this returns null instead of indexing into it.
		return getCount() > 0 ? dataList.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ItemHolder itemHolder;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.upload_file_queue_list_item, null);
			itemHolder = new ItemHolder();
			itemHolder.uploadFileStatusIcon = (ImageView) convertView.findViewById(R.id.uploadFileStatusIcon);
			itemHolder.uploadFileName = (TextView) convertView.findViewById(R.id.uploadFileName);
			itemHolder.uploadFileSize = (TextView) convertView.findViewById(R.id.uploadFileSize);
			itemHolder.uploadSpeed = (TextView) convertView.findViewById(R.id.uploadSpeed);
			itemHolder.uploadPogressBar = (ProgressBar) convertView.findViewById(R.id.uploadPogressBar);
			itemHolder.uploadDelete = (ImageView) convertView.findViewById(R.id.uploadDelete);
			itemHolder.uploadFileIcon=(ImageView) convertView.findViewById(R.id.uploadFileIcon);
			itemHolder.uploadStatusInfo = (TextView) convertView.findViewById(R.id.uploadStatusInfo);
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ItemHolder) convertView.getTag();
		}

		// A recycled row may still show the progress bar and speed from a transmitting file, so
		// all three widgets are reset before binding.
		itemHolder.uploadPogressBar.setVisibility(View.GONE);
		itemHolder.uploadSpeed.setVisibility(View.GONE);
		itemHolder.uploadStatusInfo.setVisibility(View.INVISIBLE);

		// Binding happens only for an index inside the list; otherwise the row is returned with
		// just the reset above.
		if (position >= 0 && position <= this.getCount() - 1) {
			final UploadFile uploadFile = (UploadFile) this.getItem(position);

			itemHolder.uploadFileName.setText(uploadFile.getFileName());

			/**
			 * 设置传输状态图标和提示
			 */
			String uploadStatusInfoStr = null;
			// TRANSMITING shows the progress bar and percent label. WAITING shows the waiting text
			// formatted with the percent. Every other status falls through to the failed icon and
			// the pause text.
			switch (uploadFile.getTransmissionStatus()) {
			case TRANSMITING:
				itemHolder.uploadFileStatusIcon.setImageResource(R.drawable.transmission_status_running);
				itemHolder.uploadPogressBar.setVisibility(View.VISIBLE);
				itemHolder.uploadSpeed.setVisibility(View.VISIBLE);
				itemHolder.uploadStatusInfo.setVisibility(View.INVISIBLE);
				break;
			case WAITING:
				itemHolder.uploadFileStatusIcon.setImageResource(R.drawable.transmission_status_waitting);
				uploadStatusInfoStr = context.getResources().getString(R.string.transmission_status_waiting_info, uploadFile.getTransmissionPercent());
				itemHolder.uploadStatusInfo.setText(uploadStatusInfoStr);
				
				itemHolder.uploadPogressBar.setVisibility(View.GONE);
				itemHolder.uploadSpeed.setVisibility(View.GONE);
				itemHolder.uploadStatusInfo.setVisibility(View.VISIBLE);
				break;
			default:
				itemHolder.uploadFileStatusIcon.setImageResource(R.drawable.transmission_status_failed);
				uploadStatusInfoStr = context.getResources().getString(R.string.transmission_status_pause_info, uploadFile.getTransmissionPercent());
				itemHolder.uploadStatusInfo.setText(uploadStatusInfoStr);

				itemHolder.uploadPogressBar.setVisibility(View.GONE);
				itemHolder.uploadSpeed.setVisibility(View.GONE);
				itemHolder.uploadStatusInfo.setVisibility(View.VISIBLE);
				break;
			}

			/**
			 * 设置图标
			 */
			FileType fileType = FileType.getFileType(uploadFile.getFileName());
			// DOCUMENT is split further by DocumentType; any unmatched type or subtype gets
			// others_type.
			switch(fileType){
			case IMAGE:
				itemHolder.uploadFileIcon.setImageResource(R.drawable.image_type);
				break;
			case AUDIO:
				itemHolder.uploadFileIcon.setImageResource(R.drawable.music_type);
				break;
			case VIDEO:
				itemHolder.uploadFileIcon.setImageResource(R.drawable.video_type);
				break;
			case DOCUMENT:
				DocumentType documentType = DocumentType.getDocumentType(uploadFile.getFileName());
				switch(documentType){
				case EXCEL:
					itemHolder.uploadFileIcon.setImageResource(R.drawable.excel_type);
					break;
				case WORD:
					itemHolder.uploadFileIcon.setImageResource(R.drawable.word_type);
					break;
				case PDF:
					itemHolder.uploadFileIcon.setImageResource(R.drawable.pdf_type);
					break;
				case PPT:
					itemHolder.uploadFileIcon.setImageResource(R.drawable.ppt_type);
					break;
				default:
					itemHolder.uploadFileIcon.setImageResource(R.drawable.others_type);
					break;
				}
				break;
			default: 
				itemHolder.uploadFileIcon.setImageResource(R.drawable.others_type);
				break;
			}
			
			itemHolder.uploadFileSize.setText(FileUtil.formateFileSizeUnit(uploadFile.getUploadFileSize()));
			
			// A percent of 42 gives the label "42%".
			itemHolder.uploadSpeed.setText( (uploadFile.getTransmissionPercent()) +"%");
			// Both tags are keyed on the local path, and the "uploadSpeed" suffix keeps the
			// label's tag distinct from the progress bar's tag for the same file.
			itemHolder.uploadSpeed.setTag(uploadFile.getUploadFileLocalPath() + "uploadSpeed");
			itemHolder.uploadPogressBar.setTag(uploadFile.getUploadFileLocalPath());
			// Max and progress are both byte counts cast to int. For example, 5000 total and 2500
			// uploaded fills half the bar.
			itemHolder.uploadPogressBar.setMax((int)uploadFile.getUploadFileSize());
			itemHolder.uploadPogressBar.setProgress((int)uploadFile.getUploadedFileSize());

			// The listener is replaced on each bind, so a recycled row deletes the file it
			// currently shows.
			itemHolder.uploadDelete.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					deleteTask(uploadFile);
				}
			});
			
		}
		return convertView;
	}

	/**
	 * Appends to the held list at once; only the refresh is posted.
	 */
	public void addDataAndUpdateUI(List<UploadFile> dataList) {
		if (dataList != null) {
			this.dataList.addAll(dataList);
			this.updateUI();
		}
	}

	/**
	 * Clears and refills the held list, then posts a refresh.
	 */
	public void setDataAndUpdateUI(List<UploadFile> dataList) {
		if (dataList != null) {
			this.dataList.clear();
			this.dataList.addAll(dataList);
			this.updateUI();
		}
	}
	
	/**
	 * Swaps the list reference without notifying, so the view changes only at the next refresh.
	 */
	public void setDataList(List<UploadFile> dataList){
		this.dataList = dataList;
	}
	
	private void updateUI() {
		mHandler.post(new Runnable() {

			public void run() {
				notifyDataSetChanged();
			}

		});
	}
	
	/**
	 * Does nothing for a null file. The dialog title shows the file name, and removal happens only
	 * on confirm.
	 */
	private void deleteTask(final UploadFile uploadFile) {
		if (uploadFile != null) {
			AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);
			builder.setTitle(uploadFile.getFileName());
			builder.setMessage(R.string.transmission_delete_task_tip);
			builder.setPositiveButton(R.string.global_confirm, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only a file that is transmitting stops the manager's current task before it
					// is removed.
					switch (uploadFile.getTransmissionStatus()) {
					case TRANSMITING:
						UploadQueueManager.stopCurTask();
						break;
					default:
						break;
					}
					UploadQueueManager.removeFromUploadQueue(uploadFile, true);
					// The list is reloaded from the manager instead of removing one row locally,
					// so the rows match the manager's queue after removal.
					UploadQueueListAdapter.this.setDataAndUpdateUI(UploadQueueManager.getUploadFileList());
				}
			});
			builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});
			// The context is cast to Activity, and the dialog is shown only while that activity is
			// not finishing.
			if (context != null && !((Activity) context).isFinishing()) {
				builder.create().show();
			}
		}
	}
}
