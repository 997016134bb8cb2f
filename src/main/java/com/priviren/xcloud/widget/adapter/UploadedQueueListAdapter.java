/*
 * Backs the list of finished uploads. Each row shows a type icon picked from the file name, the
 * name, the formatted size, and the last update time formatted with
 * PublicConstant.DATE_FORMAT_DEFAULT. The rows carry no actions. Contents are replaced or appended
 * through posts to the Handler, while setDataList swaps the list reference directly on the calling
 * thread.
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
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.expandwidget.RelativeLayoutExp;
import com.priviren.xcloud.type.DocumentType;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;

import java.util.List;

public class UploadedQueueListAdapter extends BaseAdapter
{
    /**
     * No Looper is passed, so it binds to the Looper of the thread that constructs the adapter.
     */
    private final Handler mHandler = new Handler();
    
    private List<UploadFile> dataList;
    
    private LayoutInflater inflater;
    
    private Context context;
    
    private ListView listView;
    
    // 透明度最小单位
    private float singleTransparency = 0;
    
    /**
     * A null list is refused with a bare RuntimeException; getCount's null check matters only
     * after setDataList(null).
     */
    public UploadedQueueListAdapter(Context context, List<UploadFile> dataList, ListView listView)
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
     
    @Override
    public int getCount()
    {
        return dataList != null ? dataList.size() : 0;
    }
    
    @Override
    public Object getItem(int position)
    {
        // There is no range check, so List.get throws for a bad position.
        return dataList.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        ItemHolder holder = null;
        // New rows are inflated without a parent and cache their child views in an ItemHolder tag;
        // recycled rows read the tag back.
        if(convertView == null)
        {
            view = inflater.inflate(R.layout.uploaded_file_queue_list_item, null);
            holder = new ItemHolder();
            
            holder.layout = (RelativeLayoutExp) view.findViewById(R.id.uploadedItemLayout);
            holder.uploadedFileIcon = (ImageView) view.findViewById(R.id.uploadedFileIcon);
            holder.uploadedFileName = (TextView) view.findViewById(R.id.uploadedFileName);
            holder.uploadedFileSize = (TextView) view.findViewById(R.id.uploadedFileSize);
            holder.uploadedFileDate = (TextView) view.findViewById(R.id.uploadedFileDate);
            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (ItemHolder) view.getTag();
        }

        // A position outside 0..getCount()-1 returns the row without rebinding it.
        if(position >= 0 && position <= getCount() - 1)
        {
            UploadFile uploadtFile = (UploadFile) getItem(position);
            // The icon comes from the file name alone, with a second lookup for documents;
            // unmatched types get the generic icon.
            FileType fileType = FileType.getFileType(uploadtFile.getFileName());
            switch (fileType)
            {
                case AUDIO:
                    holder.uploadedFileIcon.setImageResource(R.drawable.transmission_file_type_music);
                    break;
                case IMAGE:
                    holder.uploadedFileIcon.setImageResource(R.drawable.transmission_file_type_image);
                    break;
                case VIDEO:
                    holder.uploadedFileIcon.setImageResource(R.drawable.transmission_file_type_video);
                    break;
                case DOCUMENT:
                    DocumentType documentType = DocumentType.getDocumentType(uploadtFile.getFileName());
                    switch (documentType)
                    {
                        case WORD:
                            holder.uploadedFileIcon.setImageResource(R.drawable.transmission_file_type_doc);
                            break;
                        case EXCEL:
                            holder.uploadedFileIcon.setImageResource(R.drawable.transmission_file_type_xls);
                            break;
                        case PDF:
                            holder.uploadedFileIcon.setImageResource(R.drawable.transmission_file_type_pdf);
                            break;
                        case PPT:
                            holder.uploadedFileIcon.setImageResource(R.drawable.transmission_file_type_ppt);
                            break;
                        case TXT:
                            holder.uploadedFileIcon.setImageResource(R.drawable.transmission_file_type_txt);
                            break;
                        default:
                            holder.uploadedFileIcon.setImageResource(R.drawable.transmission_file_type_others);
                            break;
                    }
                    break;
                default:
                    holder.uploadedFileIcon.setImageResource(R.drawable.transmission_file_type_others);
                    break;
            }
            
            holder.uploadedFileName.setText(uploadtFile.getFileName());
            holder.uploadedFileSize.setText(FileUtil.formateFileSizeUnit(uploadtFile.getUploadFileSize()));
            // Any formatting error is caught and printed, and the date view keeps its previous
            // text; on a recycled row, that is the earlier file's date.
            try
            {
                holder.uploadedFileDate.setText(PublicConstant.DATE_FORMAT_DEFAULT.format(uploadtFile.getLastUpdateTime()));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        
        return view;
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
     * Replaces the reference without calling notifyDataSetChanged, so the caller must trigger a
     * redraw; unlike the constructor it accepts null, which getCount treats as an empty list.
     */
    public void setDataList(List<UploadFile> dataList)
    {
        this.dataList = dataList;
    }

    /**
     * Per-row cache of child views, stored in the row's tag.
     */
    private final class ItemHolder
    {
        RelativeLayoutExp layout;
        
        ImageView uploadedFileIcon;

        TextView uploadedFileName;

        TextView uploadedFileSize;
        
        TextView uploadedFileDate;
    }
}
