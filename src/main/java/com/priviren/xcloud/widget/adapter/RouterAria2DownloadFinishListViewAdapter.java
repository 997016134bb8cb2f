/*
 * Lists finished aria2 download tasks in a ListView, one row each with the file name, formatted
 * total size, an icon picked from the file name's type, and a delete button. A click on that
 * button is passed to the registered OnItemViewClickListener together with the ListView and the
 * row position. Each data change is posted through ThreadUtils.runOnUIThread with the adapter's
 * Handler, where it changes the list and then calls notifyDataSetChanged.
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
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.router.aria2.RouterAria2DownloadTask;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.interfaces.OnItemViewClickListener;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ThreadUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RouterAria2DownloadFinishListViewAdapter extends BaseAdapter implements AdapterInterface {

    private Context context;
	private LayoutInflater layoutInflater;
    /**
     * Backing list, changed only inside the posted runnables and through the list returned by
     * getDataList.
     */
    private List<RouterAria2DownloadTask> dataList = new ArrayList<RouterAria2DownloadTask>();
    private ListView listView;
    /**
     * Read at click time, so a listener set after rows are bound still receives the clicks.
     */
    private OnItemViewClickListener onItemViewClickListener;
    public OnItemViewClickListener getOnItemViewClickListener() {
        return onItemViewClickListener;
    }

    public void setOnItemViewClickListener(OnItemViewClickListener onItemViewClickListener) {
        this.onItemViewClickListener = onItemViewClickListener;
    }

    /**
     * Created with the adapter, so it is bound to the Looper of the thread that constructs it.
     */
    private Handler handler = new Handler();

	public RouterAria2DownloadFinishListViewAdapter(Context context, ListView listView){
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
		return dataList == null ? 0 : (Serializable)dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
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
	
	private final class  ViewHolder {
		ImageView itemIcon;
		TextView itemName;
		TextView itemSize;
		ImageButton itemDelete;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Inflates a row and its ViewHolder only when no recycled view is given.
		if(convertView == null) {
		    convertView = layoutInflater.inflate(R.layout.transmission_finish_manager_list_view_item_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.itemIcon = (ImageView)convertView.findViewById(R.id.tranmissionFinishManagerItemIcon);	//数据显示
			viewHolder.itemName = (TextView)convertView.findViewById(R.id.tranmissionFinishManagerItemName);
			viewHolder.itemSize = (TextView)convertView.findViewById(R.id.tranmissionFinishManagerItemSize);
			viewHolder.itemDelete = (ImageButton)convertView.findViewById(R.id.tranmissionFinishManagerItemDeleteBtn);	//删除功能
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Binds only positions from 0 to getCount()-1; for three tasks, positions 0 to 2. Any
		// other position returns the row unchanged.
		if(position >= 0 && position <= getCount() - 1){
		    RouterAria2DownloadTask aria2DownloadTask = (RouterAria2DownloadTask) getItem(position);
	        if(aria2DownloadTask != null){
    		    String fileName = aria2DownloadTask.getFileName();
    		    // The type is derived from the file name alone, and the switch below maps it to an
    		    // icon.
    		    FileType fileType = FileType.getFileType(fileName);
    		    long fileSize = aria2DownloadTask.getDownloadTotalFileSize();
    		    viewHolder.itemName.setText(fileName);
    		    viewHolder.itemSize.setText(FileUtil.formateFileSizeUnit(fileSize, 2));
    		    // IMAGE, AUDIO, VIDEO and DOCUMENT get their own icons; every other type gets the
    		    // unknown-type icon.
    		    switch (fileType)
                {
                    case IMAGE:
                        viewHolder.itemIcon.setBackgroundResource(R.drawable.public_file_type_icon_image);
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
                // A new listener is set on every bind because a recycled row's button would
                // otherwise still report its previous position.
                viewHolder.itemDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onItemViewClickListener != null) {
                            // Passes the ListView, the delete button and the bound position, so
                            // the receiver can index into getDataList().
                            onItemViewClickListener.onItemViewClick(listView, v, position);
                        }
                    }
                });
	        }
		}
		
		return convertView;
	}

	@Override
	public void updateUI() {
		ThreadUtils.runOnUIThread(handler, new Runnable(){
            @Override
            public void run() {

            	notifyDataSetChanged();
            }
        });
	}

	@Override
	public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
	    ThreadUtils.runOnUIThread(handler, new Runnable(){
	        @Override
	        public void run() {
	        	// A null list is ignored; otherwise elements are appended and must be
	        	// RouterAria2DownloadTask.
	        	if(dataListTemp != null){
                    dataList.addAll((List<RouterAria2DownloadTask>)dataListTemp);
                    notifyDataSetChanged();
    			}
	        }
	    });
		
	}

	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
	    setDataAndUpdateUI(dataListTemp,null);
	}

    @Override
    public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp,final CallBack callbank) {
        ThreadUtils.runOnUIThread(handler, new Runnable() {

            @Override
            public void run() {
                if (dataListTemp != null) {
                    dataList.clear();
                    dataList.addAll((List<RouterAria2DownloadTask>)dataListTemp);
                    notifyDataSetChanged();
                    if (callbank != null){
                        callbank.call();
                    }
                }
            }
        });
    }

    /**
     * Returns the adapter's own list. Changes made through it are not shown until updateUI or
     * notifyDataSetChanged runs.
     */
    public List<RouterAria2DownloadTask> getDataList() {
        return dataList;
    }

    @Override
	public void clearDataAndUpdateUI() {
	    ThreadUtils.runOnUIThread(handler, new Runnable(){
	        @Override
	        public void run() {
		        dataList.clear();
		        notifyDataSetChanged();
	        }
	    });
	}
}
