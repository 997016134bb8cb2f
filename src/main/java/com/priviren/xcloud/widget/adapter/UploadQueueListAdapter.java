/*
 * Backs the list of uploads that are still queued or running. Each row shows the name, a type
 * icon, the size, a delete button and status-dependent widgets: a progress bar and percent text
 * while transmitting, otherwise a formatted waiting or pause message. Deleting goes through
 * deleteTask, which stops a running transfer, removes the entry from UploadQueueManager's queue
 * and reloads this adapter from the manager's list. Every data change is posted to the Handler, so
 * it runs on the thread that built the adapter.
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
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.DocumentType;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;

import java.util.List;

public class UploadQueueListAdapter extends BaseAdapter
{
    /**
     * No Looper is passed, so it binds to the Looper of the thread that constructs the adapter.
     */
    private final Handler mHandler = new Handler();
    
    /**
     * Held by reference and changed in place by the setters below.
     */
    private List<UploadFile> dataList;
    
    private LayoutInflater inflater;
    
    private Context context;
    
    private ListView listView;
    
    // 透明度最小单位
    private float singleTransparency = 0;
    
    /**
     * A null list is refused with a bare RuntimeException.
     */
    public UploadQueueListAdapter(Context context, List<UploadFile> dataList, ListView listView)
    {
        if(dataList == null)
        {
            throw new RuntimeException();
        }
        
        this.context = context;
        this.listView =  listView;
        this.dataList = dataList;
        this.inflater = LayoutInflater.from(context);
    }
    
    /**
     * Appends and redraws on the Handler thread; a null argument is ignored.
     */
    public void addDataAndUpdateUI(final List<UploadFile> dataListTemp)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(dataListTemp != null)
                {
                    dataList.addAll(dataListTemp);
                    notifyDataSetChanged();
                }
            }
        });
    }
    
    /**
     * 将指定文件上传任务从上传队列中删除
     */
    private void deleteTask(UploadFile uploadFile)
    {
        // A null task is ignored.
        if(uploadFile != null)
        {
            // Only a transmitting task is stopped before removal; a waiting task, or one with any
            // other status, goes straight to removal.
            switch (uploadFile.getTransmissionStatus())
            {
                case WAITING:
                    break;
                case TRANSMITING:
                    UploadQueueManager.stopCurTask(uploadFile);
                    break;
                default:
                    break;
            }
    
            UploadQueueManager.removeFromUploadQueue(uploadFile, true);
            // Reloads from the manager after the removal, so the row disappears once the posted
            // update runs.
            setDataAndUpdateUI(UploadQueueManager.getUploadFileList());
        }
    }
    
    @Override
    public int getCount()
    {
        return dataList != null ? dataList.size() : 0;
    }
    
    @Override
    public Object getItem(int position)
    {
        // Returns null only for an empty list; otherwise List.get throws for a position out of
        // range.
        return getCount() > 0 ? dataList.get(position) : null;
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ItemHolder holder = null;
        // On first use the row is inflated and its children are cached in an ItemHolder tag;
        // recycled rows reuse that holder.
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.upload_file_queue_list_item, null);
            holder = new ItemHolder();
            holder.uploadFileStatusIcon = (ImageView) convertView.findViewById(R.id.uploadFileStatusIcon);
            holder.uploadFileName = (TextView) convertView.findViewById(R.id.uploadFileName);
            holder.uploadFileSize = (TextView) convertView.findViewById(R.id.uploadFileSize);
            holder.uploadSpeed = (TextView) convertView.findViewById(R.id.uploadSpeed);
            holder.uploadPogressBar = (ProgressBar) convertView.findViewById(R.id.uploadPogressBar);
            holder.uploadDelete = (ImageButton) convertView.findViewById(R.id.uploadDelete);
            holder.uploadFileIcon = (ImageView) convertView.findViewById(R.id.uploadFileIcon);
            holder.uploadStatusInfo = (TextView) convertView.findViewById(R.id.uploadStatusInfo);
            
            convertView.setTag(holder);
        }
        else
        {
            holder = (ItemHolder) convertView.getTag();
        }
        
        // 默认
        holder.uploadPogressBar.setVisibility(View.GONE);
        // These resets run before the range check, so even a row that is not rebound hides its
        // progress, percent and status views.
        holder.uploadSpeed.setVisibility(View.GONE);
        holder.uploadStatusInfo.setVisibility(View.INVISIBLE);
        
        if(position >= 0 && position <= getCount() - 1)
        {
            final UploadFile uploadFile = (UploadFile) getItem(position);
            // Only the name view is null-checked; the other views are assumed to exist in the
            // layout.
            if(holder.uploadFileName != null)
            {
                holder.uploadFileName.setText(uploadFile.getFileName());
            }
            
            // WAITING and TRANSMITING each have their own look; every other status falls to the
            // default branch, which shows the failed icon and the pause message with the current
            // percent.
            switch(uploadFile.getTransmissionStatus())
            {
                case WAITING:
                    holder.uploadFileStatusIcon.setImageResource(R.drawable.transmission_status_waitting);
                    String statusInfo = context.getResources().getString(R.string.transmission_status_waiting_info, uploadFile.getTransmissionPercent());
                    holder.uploadStatusInfo.setText(statusInfo);
                    holder.uploadPogressBar.setVisibility(View.GONE);
                    holder.uploadSpeed.setVisibility(View.GONE);
                    holder.uploadStatusInfo.setVisibility(View.VISIBLE);
                    break;
                case TRANSMITING:
                    holder.uploadFileStatusIcon.setImageResource(R.drawable.transmission_status_running);
                    holder.uploadPogressBar.setVisibility(View.VISIBLE);
                    holder.uploadSpeed.setVisibility(View.VISIBLE);
                    holder.uploadStatusInfo.setVisibility(View.INVISIBLE);
                    break;
                default:
                    holder.uploadFileStatusIcon.setImageResource(R.drawable.transmission_status_failed);
                    statusInfo = context.getResources().getString(R.string.transmission_status_pause_info, uploadFile.getTransmissionPercent());
                    holder.uploadStatusInfo.setText(statusInfo);
                    holder.uploadPogressBar.setVisibility(View.GONE);
                    holder.uploadSpeed.setVisibility(View.GONE);
                    holder.uploadStatusInfo.setVisibility(View.VISIBLE);
                    break;
            }
            
            // The icon is chosen from the file name alone, with a second name lookup for
            // documents; unmatched types get the generic icon.
            FileType fileType = FileType.getFileType(uploadFile.getFileName());
            switch (fileType)
            {
                case AUDIO:
                    holder.uploadFileIcon.setImageResource(R.drawable.transmission_file_type_music);
                    break;
                case IMAGE:
                    holder.uploadFileIcon.setImageResource(R.drawable.transmission_file_type_image);
                    break;
                case VIDEO:
                    holder.uploadFileIcon.setImageResource(R.drawable.transmission_file_type_video);
                    break;
                case DOCUMENT:
                    DocumentType documentType = DocumentType.getDocumentType(uploadFile.getFileName());
                    switch (documentType)
                    {
                        case WORD:
                            holder.uploadFileIcon.setImageResource(R.drawable.transmission_file_type_doc);
                            break;
                        case EXCEL:
                            holder.uploadFileIcon.setImageResource(R.drawable.transmission_file_type_xls);
                            break;
                        case PDF:
                            holder.uploadFileIcon.setImageResource(R.drawable.transmission_file_type_pdf);
                            break;
                        case PPT:
                            holder.uploadFileIcon.setImageResource(R.drawable.transmission_file_type_ppt);
                            break;
                        case TXT:
                            holder.uploadFileIcon.setImageResource(R.drawable.transmission_file_type_txt);
                            break;
                        default:
                            holder.uploadFileIcon.setImageResource(R.drawable.transmission_file_type_others);
                            break;
                    }
                    break;
                default:
                    holder.uploadFileIcon.setImageResource(R.drawable.transmission_file_type_others);
                    break;
            }
            
            holder.uploadFileSize.setText(FileUtil.formateFileSizeUnit(uploadFile.getUploadFileSize()));
            // Shows the transmission percent with a sign, e.g. 42 becomes "42%".
            holder.uploadSpeed.setText(uploadFile.getTransmissionPercent() + "%");
            // The suffix keeps this view's tag apart from the progress bar's tag, which is the
            // bare local path.
            holder.uploadSpeed.setTag(uploadFile.getUploadFileLocalPath() + "uploadSpeed");
            holder.uploadPogressBar.setTag(uploadFile.getUploadFileLocalPath());
            // Byte counts are cast from long to int, so the bar's scale is in bytes; sizes over
            // Integer.MAX_VALUE wrap on the cast.
            holder.uploadPogressBar.setMax((int) uploadFile.getUploadFileSize());
            holder.uploadPogressBar.setProgress((int) uploadFile.getUploadedFileSize());
            // A new listener is set on every bind, replacing the one on a recycled button so that
            // it deletes the task now shown.
            holder.uploadDelete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    deleteTask(uploadFile);
                }
            });
        }
        
        return convertView;
    }
    
    /**
     * Replaces the contents on the Handler thread and ignores null; clear runs before addAll, so
     * the argument must be a different list from the adapter's own.
     */
    public void setDataAndUpdateUI(final List<UploadFile> dataListTemp)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(dataListTemp != null)
                {
                    dataList.clear();
                    dataList.addAll(dataListTemp);
                    notifyDataSetChanged();
                }
            }
        });
    }
    
    /**
     * Per-row cache of child views, stored in the row's tag.
     */
    private final class ItemHolder
    {
        ImageView uploadFileStatusIcon;
        TextView uploadFileName;
        TextView uploadFileSize;
        TextView uploadSpeed;
        ProgressBar uploadPogressBar;
        ImageButton uploadDelete;
        ImageView uploadFileIcon;
        TextView uploadStatusInfo;
    }
}
