/*
 * Binds a list of TransferFile records to ListView rows, each showing the file name, transferred
 * and total size, a file-type icon, a coloured status label, a control button background and a
 * percent progress bar. The list is replaced, appended to or cleared through the AdapterInterface
 * methods. Each of these posts its work through ThreadUtils.runOnUIThread with the adapter's
 * Handler, so the list change and notifyDataSetChanged run together in one posted Runnable. The
 * size, status and progress views are tagged with the transfer's key plus one of the public suffix
 * constants, so a row's views can be found by key with findViewWithTag. Image uploads get a
 * thumbnail from ImageCacheUtil, and its async callback finds the row's ImageView by the local
 * path tag.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.TransferFile;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.type.TransmissionStatus;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ThreadUtils;
import com.priviren.xcloud.widget.expand.CircleProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：传输管理界面列表项目适配器
 */
public class TransmissionManagerListViewAdapter extends BaseAdapter implements AdapterInterface{
	/**
	 * Appended to a transfer's key to build view tags; for key "k" the tags are "kstatus", "ksize"
	 * and "kprogress".
	 */
	public static final String TAG_SUFFIX_STATUS = "status";
	public static final String TAG_SUFFIX_SIZE = "size";
	public static final String TAG_SUFFIX_PROGRESS = "progress";
	
	/**
	 * Assigned once and never set to null in this class, so the null checks in getCount and
	 * getItem do not trigger here.
	 */
	private List<TransferFile> dataList = new ArrayList<TransferFile>();
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the adapter; the update
	 * methods post their Runnables through it.
	 */
	private Handler handler = new Handler();
	private ImageCacheUtil imageCacheUtil = ImageCacheUtil.getInstance();
	/**
	 * Kept so the async thumbnail callback can search the list for the ImageView still tagged with
	 * the image path.
	 */
	private ListView listView;
	
	public TransmissionManagerListViewAdapter(Context context,ListView listView) {
		this.context = context;
		this.listView = listView;
		this.layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList == null ? Integer.valueOf(0) : dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so an item's id changes when items before it are added
		// or removed.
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
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		// Inflates a row and caches its child views in a ViewHolder only for a new row; recycled
		// rows reuse the holder from their tag.
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.transmission_manager_list_view_item_layout, null);	
			viewHolder = new ViewHolder();
			viewHolder.itemIcon = (ImageView)convertView.findViewById(R.id.tranmissionManagerItemIcon);
			viewHolder.itemName = (TextView) convertView.findViewById(R.id.tranmissionManagerItemName);
			viewHolder.itemSize = (TextView) convertView.findViewById(R.id.tranmissionManagerItemSize);
			viewHolder.itemStatus  = (TextView) convertView.findViewById(R.id.tranmissionManagerItemStatus);
			viewHolder.itemProgressBar = (ProgressBar) convertView.findViewById(R.id.tranmissionManagerItemProgressBar);
			viewHolder.itemControlBtn = (CircleProgressBar) convertView.findViewById(R.id.tranmissionManagerItemControlBtn);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Binds only positions inside the list, e.g. 0 to 2 for three items; any other position
		// returns the view unchanged.
		if (position >= 0 && position <= getCount() - 1) {
			TransferFile transferFile = (TransferFile) getItem(position);
			if (transferFile != null) {

				String key = transferFile.getKey();

				String fileName = transferFile.getFileName();
				FileType fileType = FileType.getFileType(fileName);

				long transferredSize = transferFile.getTransferredFileSize();
				long fileSize = transferFile.getFileSize();

				long speed = transferFile.getTransferSpeed();

				TransmissionStatus transmissionStatus = transferFile
						.getTransmissionStatus();

				int transmissionPercent = transferFile.getTransferredPercent();

				viewHolder.itemName.setText(fileName);

				viewHolder.itemSize.setTag(key + TAG_SUFFIX_SIZE);
				viewHolder.itemSize.setText(FileUtil.formateFileSizeUnit(
						transferredSize, 1)
						+ "/" + FileUtil.formateFileSizeUnit(fileSize, 1));

				// Clears any image-path tag left from an earlier binding of this recycled row, so
				// a late callback for that path no longer finds this icon.
				viewHolder.itemIcon.setTag(null);
				switch (fileType) {
				case IMAGE:
					if (transferFile instanceof UploadFile) {
						final String path = ((UploadFile) transferFile)
								.getUploadFileLocalPath();

						// On a cache hit the bitmap is loaded with no callback; a null result
						// falls back to the generic image icon.
						if (imageCacheUtil.hasBitmapInCache(path)) {

							Bitmap bitmap = imageCacheUtil.loadBitmap(path,
									null);
							if (bitmap != null) {
								viewHolder.itemIcon.setImageBitmap(bitmap);
							} else {
								viewHolder.itemIcon
										.setImageResource(R.drawable.public_file_type_icon_image);
							}
						} else {
							// On a cache miss the icon is tagged with the path before loadBitmap,
							// so the callback can find it; a non-null immediate return is shown at
							// once, otherwise the placeholder stays until the callback.
							viewHolder.itemIcon.setTag(path);
							Bitmap bitmap = imageCacheUtil.loadBitmap(path,
									new ImageCacheUtil.ImageCallback() {
										@Override
										public void imageLoaded(Bitmap bitmap) {
											// findViewWithTag returns null once the row has been
											// rebound to a different path, and then nothing is
											// drawn.
											if (bitmap != null) {
												ImageView imageView = (ImageView) listView
														.findViewWithTag(path);
												if (imageView != null) {
													imageView
															.setImageBitmap(bitmap);
												}
											}
										}
									});
							if (bitmap != null) {
								viewHolder.itemIcon.setImageBitmap(bitmap);
							} else {
								viewHolder.itemIcon
										.setImageResource(R.drawable.public_file_type_icon_image);
							}
						}

					} else {
						viewHolder.itemIcon
								.setImageResource(R.drawable.public_file_type_icon_image);
					}
					
					break;

				case AUDIO:
					viewHolder.itemIcon
							.setImageResource(R.drawable.public_file_type_icon_audio);
					
					break;

				case VIDEO:
					viewHolder.itemIcon
							.setImageResource(R.drawable.public_file_type_icon_vedio);
					
					break;

				case DOCUMENT:
					viewHolder.itemIcon
							.setImageResource(R.drawable.public_file_type_icon_document);
					
					break;

				default:
					viewHolder.itemIcon
							.setImageResource(R.drawable.public_file_type_icon_unkown);
					
					break;
				}

				viewHolder.itemStatus.setTag(key + TAG_SUFFIX_STATUS);
				// TRANSMITING shows the speed per second with a pause button, WAITING shows the
				// waiting label, FAILED_PAUSED_BY_USER shows the pause label with a start button,
				// and any other status shows the failed label with a start button.
				switch (transmissionStatus) {
				case TRANSMITING:
					viewHolder.itemControlBtn
							.setBackgroundResource(R.drawable.transmission_task_operate_pause);
					viewHolder.itemStatus.setTextColor(context.getResources()
							.getColor(R.color.transmission_manager_transferring_text_color));
					viewHolder.itemStatus.setText(FileUtil
							.formateFileSizeUnit(speed, 1) + "/S");
					
					break;
					
				// SUCCESS falls through and is drawn exactly like WAITING.
				case SUCCESS:
				case WAITING:
					viewHolder.itemControlBtn
							.setBackgroundResource(R.drawable.transmission_task_operate_pause);
					viewHolder.itemStatus.setTextColor(context.getResources()
							.getColor(R.color.transmission_manager_waiting_text_color));
					viewHolder.itemStatus
							.setText(R.string.transmission_manager_transfer_status_waiting_label);
					
					break;

				case FAILED_PAUSED_BY_USER:
					viewHolder.itemControlBtn
							.setBackgroundResource(R.drawable.transmission_task_operate_start);
					viewHolder.itemStatus.setTextColor(context.getResources()
							.getColor(R.color.transmission_manager_pause_text_color));
					viewHolder.itemStatus
							.setText(R.string.transmission_manager_transfer_status_pause_label);
					
					break;

				default:
					viewHolder.itemControlBtn
							.setBackgroundResource(R.drawable.transmission_task_operate_start);
					viewHolder.itemStatus.setTextColor(context.getResources()
							.getColor(R.color.transmission_manager_failed_text_color));
					viewHolder.itemStatus
							.setText(R.string.transmission_manager_transfer_status_failed_label);
					
					break;
				}

				viewHolder.itemProgressBar.setTag(key + TAG_SUFFIX_PROGRESS);
				viewHolder.itemProgressBar.setProgress(transmissionPercent);
				
			}
		}
		return convertView;
	}

	@Override
	public void updateUI() {
		// Rebinds every visible row from the list's current contents; the notification is posted
		// through the Handler rather than called directly.
		ThreadUtils.runOnUIThread(handler, new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
				
			}
		});
	}

	@Override
	public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		ThreadUtils.runOnUIThread(handler, new Runnable() {
			
			@Override
			public void run() {
				if(dataListTemp != null){
					dataList.addAll((List<TransferFile>) dataListTemp);
					notifyDataSetChanged();
				}
				
			}
		});
		
	}

	@Override
	public void setDataAndUpdateUI(List<? extends Domain> dataListTemp) {
		setDataAndUpdateUI(dataListTemp, null);
	}

	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp,
			final CallBack callback) {
		ThreadUtils.runOnUIThread(handler, new Runnable() {
			
			@Override
			public void run() {
				if(dataListTemp != null){
					dataList.clear();
					dataList.addAll((List<TransferFile>) dataListTemp);
					notifyDataSetChanged();
					if(callback != null){
						callback.call();
					}
				}
			}
		});
		
	}
	
	/**
	 * Returns the live list itself, so changes made through it skip the UI-thread posting and the
	 * change notification.
	 */
	public List<TransferFile> getDataList(){
		return dataList;
	}

	@Override
	public void clearDataAndUpdateUI() {
		ThreadUtils.runOnUIThread(handler, new Runnable() {
			
			@Override
			public void run() {
				dataList.clear();	
				notifyDataSetChanged();
			}
		});
		
	}
	
	/**
	 * Caches a row's child views so getView does not repeat findViewById on recycled rows.
	 */
	private final class ViewHolder{
		ImageView itemIcon;
		TextView itemName;
		TextView itemSize;
		TextView itemStatus;
		CircleProgressBar itemControlBtn;
		ProgressBar itemProgressBar;
	}
}
