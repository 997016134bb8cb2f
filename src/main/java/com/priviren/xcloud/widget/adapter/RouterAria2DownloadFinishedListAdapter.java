/*
 * Lists a router's finished aria2 download tasks, showing a type icon from the file name, the name
 * itself and the total size or a placeholder. In choose mode each row shows a checkbox that reads
 * and writes the task's own checked flag, so selections survive row recycling. The list passed to
 * the constructor is held directly and refilled in place by setDataAndUpdateUI. All redraws are
 * posted to a handler bound to the constructing thread.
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
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;

import java.util.List;

public class RouterAria2DownloadFinishedListAdapter extends BaseAdapter {
    /**
     * The constructor's list object itself; setDataAndUpdateUI clears and refills it, so its other
     * holders see the new contents.
     */
    private List<RouterAria2DownloadTask> dataList;
    private Context mContext;
    private LayoutInflater layoutInflater;
    /**
     * Whether row checkboxes are shown; changed through setChooseModel, which also schedules a
     * redraw.
     */
    private boolean isChooseModel = false;
    private ListView listView;
    
    private Handler handler = new Handler();
    
    public RouterAria2DownloadFinishedListAdapter(Context context, List<RouterAria2DownloadTask> dataList,ListView listView) {
        this.mContext = context;
        this.dataList = dataList;
        this.listView = listView;
        layoutInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    public Object getItem(int position) {
        return dataList == null ? null : dataList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Hides the checkbox on every bind because recycled rows may still show it from choose mode.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        RouterViewHolder holder;
        if (convertView == null) {
            holder = new RouterViewHolder();

            convertView = layoutInflater.inflate(R.layout.router_aria2_download_finished_list_item, null);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            holder.fileIcon = (ImageView) convertView.findViewById(R.id.fileIcon);
            holder.fileName = (TextView) convertView.findViewById(R.id.fileName);
            holder.fileSize = (TextView) convertView.findViewById(R.id.fileSize);
            convertView.setTag(holder);
        }else {
            holder = (RouterViewHolder) convertView.getTag();
        }
        
        holder.checkBox.setVisibility(View.GONE);
        final RouterAria2DownloadTask routerAria2DownloadTask = dataList.get(position);
        
        if(routerAria2DownloadTask != null) {
            
            if (isChooseModel) {
                // 先移除复用视图上旧条目的监听，避免setChecked改动旧条目
                holder.checkBox.setOnCheckedChangeListener(null);
                // The checkbox state comes from the task, not from the view, so a recycled row
                // shows the right selection.
                holder.checkBox.setChecked(routerAria2DownloadTask.isChecked());
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        routerAria2DownloadTask.setChecked(isChecked);
                    }
                });
            }
            String fileName = routerAria2DownloadTask.getFileName();
            holder.fileName.setText(fileName);
            // Types not listed below, including unrecognised names, fall back to the generic icon.
            FileType fileType = FileType.getFileType(fileName);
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
                break;
            }
            long fileSize = routerAria2DownloadTask.getDownloadTotalFileSize();
            // A size of zero or less shows placeholder text instead of a formatted size.
            if(fileSize > 0) {
                String fileSizeContent = FileUtil.formateFileSizeUnit(fileSize);
                holder.fileSize.setText(fileSizeContent);
            }else{
                holder.fileSize.setText(R.string.router_aria2_downloading_filesize_empty_text);
            }
        }
        return convertView;
    }

    public void setChooseModel(boolean chooseModel) {
        this.isChooseModel = chooseModel;
        updateUI();
    }

    public synchronized void setDataAndUpdateUI(final List<RouterAria2DownloadTask> dataListTemp){
        setDataAndUpdateUI(dataListTemp, null);
    }
    
    /**
     * Runs on the handler's thread; the callback fires only after the list has been replaced and
     * redrawn. A null list is ignored and the callback is not called.
     */
    public synchronized void setDataAndUpdateUI(final List<RouterAria2DownloadTask> dataListTemp,final CallBack callBack){
        handler.post(new Runnable() {
            public void run() {
                if(dataListTemp != null) { 
                    dataList.clear();
                    dataList.addAll(dataListTemp);
                    notifyDataSetChanged();
                    if (callBack != null) {
                        callBack.call();
                    }
                }
            }
        });
    }
    
    /**
     * Posted rather than called directly, so it is safe to call from a thread other than the
     * handler's.
     */
    public void updateUI(){
        handler.post(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }
    
    class RouterViewHolder {
        CheckBox checkBox;
        ImageView fileIcon;
        TextView fileName;
        TextView fileSize;
    }
}
