/*
 * Backs a ListView of finished uploads and downloads, each held as a TransferFile. The list is
 * appended, replaced or cleared only inside runnables handed to ThreadUtils.runOnUIThread with the
 * adapter's handler, each followed by notifyDataSetChanged. getView shows the file name, a
 * formatted size and an icon chosen from the FileType derived from the name. For images it tries
 * the local file's bitmap through the shared ImageCacheUtil; an async load finds its row again by
 * matching the ImageView tag to the path inside listView. The delete button forwards the click and
 * position to an OnItemViewClickListener set by the caller.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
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
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.TransferFile;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.interfaces.OnItemViewClickListener;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ThreadUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 传输-上传下载
 * 完成列表适配器
 *
 */
public class TransmissionFinishManagerListViewAdapter extends BaseAdapter implements AdapterInterface {
    
    // Private
    private Context                     context;
    private LayoutInflater              layoutInflater;
    /**
     * getDataList returns this same instance, so it is shared with callers.
     */
    private List<TransferFile>          dataList = new ArrayList<TransferFile>();
    /**
     * Kept for two uses: findViewWithTag lookups when an async thumbnail arrives, and as the
     * parent passed to the click listener.
     */
    private ListView                    listView;
    /**
     * Created when the adapter is constructed, and it binds to that thread's looper; every data
     * change is routed through it.
     */
    private Handler                     handler = new Handler();
    
    // 加载图片缓存工具
    private ImageCacheUtil              imageCacheUtil = ImageCacheUtil.getInstance();
    
    // ListView中某项被点击后的逻辑
    private OnItemViewClickListener     onItemViewClickListener;
    
    public TransmissionFinishManagerListViewAdapter(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;
        this.layoutInflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
        return (dataList == null ? 0 : dataList.size());
    }
    @Override
    public Object getItem(int i) {
        return (dataList == null ? Integer.valueOf(0) : (Serializable) dataList.get(i));
    }
    @Override
    public long getItemId(int i) {
        return i;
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
    public View getView(int position, View convertView, ViewGroup arg2) {
        
        ViewHolder holder = null;
        // Rows are inflated once, and their child views are cached in a ViewHolder kept as the
        // row's tag for reuse.
        if(convertView == null) {
           convertView = layoutInflater.inflate(R.layout.transmission_finish_manager_list_view_item_layout, null);
            
           holder = new ViewHolder();
           holder.itemIcon = (ImageView) convertView.findViewById(R.id.tranmissionFinishManagerItemIcon);
           holder.itemName = (TextView) convertView.findViewById(R.id.tranmissionFinishManagerItemName);
           holder.itemSize = (TextView) convertView.findViewById(R.id.tranmissionFinishManagerItemSize);
           holder.itemDelete = (ImageButton) convertView.findViewById(R.id.tranmissionFinishManagerItemDeleteBtn);
            
           convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Range guard: with 3 items, a position of 3 fails 3 > 2 and the row is returned unbound.
        if (position < 0 || position > getCount() - 1) {
            return convertView;
        }
        TransferFile transferFile = (TransferFile) getItem(position);
        if (transferFile == null) {
            return convertView;
        }
        String fileName = transferFile.getFileName();
        // The icon type is derived from the file name alone, not from whether the entry is an
        // upload or a download.
        FileType fileType = FileType.getFileType(fileName);
        long fileSize = transferFile.getFileSize();
        
        ///////////////////////////////文件名称/////////////////////////////////
        holder.itemName.setText(fileName);
        
        ///////////////////////////////文件大小/////////////////////////////////
        String formateFileSize = FileUtil.formateFileSizeUnit(fileSize,2);
        holder.itemSize.setText(formateFileSize);
        
        /////////////////////文件缩略图显示 start////////////////////////////
        // 根据文件类型显示图标
        holder.itemIcon.setTag(null);
        switch (fileType) {
            /////////////////////////////////音乐/////////////////////////////////
            case AUDIO:{
                // 默认加载音乐
                holder.itemIcon.setImageResource(R.drawable.public_file_type_icon_audio);
                break;
            }
            
            /////////////////////////////////视频/////////////////////////////////
            case VIDEO:{
                // 默认加载视频
                holder.itemIcon.setImageResource(R.drawable.public_file_type_icon_video);
                break;
            }
            
            /////////////////////////////文档/////////////////////////////////////
            case DOCUMENT: {
                // 默认加载文档
                holder.itemIcon.setImageResource(R.drawable.public_file_type_icon_document);
                break;
            }
            
            /////////////////////////////////图片/////////////////////////////////
            case IMAGE:{
                
                // 文件本地路径绝对路径
                String localFilePath = null;
                // 如果是上传文件
                if (transferFile instanceof UploadFile) {
                    final UploadFile uploadFile = (UploadFile) transferFile; 
                    localFilePath = uploadFile.getUploadFileLocalPath();
                } else 
                // 如果是下载文件
                if (transferFile instanceof DownloadFile) {
                    final DownloadFile downloadFile = (DownloadFile) transferFile;
                    localFilePath = downloadFile.getDownloadFileLocalAbsPath(); 
                }
                
                // 图片本地文件路径为空, 默认加载图片
                if (TextUtils.isEmpty(localFilePath)) {
                    
                    // 默认加载图片
                    holder.itemIcon.setImageResource(R.drawable.public_file_type_icon_image);
                } else {
                    
                    // 图片本地路径
                    if (imageCacheUtil.hasBitmapInCache(localFilePath)) {
                        // On a cache hit no callback is passed; a null bitmap still falls back to
                        // the default icon.
                        Bitmap bitmap = imageCacheUtil.loadBitmap(localFilePath, null);
                        // 缓存中有，立即加载
                        if (bitmap != null) {
                            
                            holder.itemIcon.setImageBitmap(bitmap);
                        } else {
                            // 默认加载图片
                            holder.itemIcon.setImageResource(R.drawable.public_file_type_icon_image);
                        }
                    } else {
                        
                        // 缓存中没有加载到的话，先设定标记，然后异步加载图片
                        holder.itemIcon.setTag(localFilePath);
                        final String localFilePathTag = localFilePath;
                        // loadBitmap may return a bitmap right away, and that result is used
                        // below; otherwise the default icon stays until the callback replaces it.
                        Bitmap bitmap = imageCacheUtil.loadBitmap(localFilePath, new ImageCacheUtil.ImageCallback() {
                            @Override
                            public void imageLoaded(Bitmap bitmap) {
                                if (bitmap != null) {
                                    
                                    // The search covers the list's current view tree only, so a
                                    // row scrolled out of view yields null and the bitmap is
                                    // simply not shown.
                                    ImageView imageView = (ImageView) listView.findViewWithTag(localFilePathTag);
                                    if (imageView != null) {
                                        imageView.setImageBitmap(bitmap);
                                    }
                                }
                            }
                        });
                        
                        if (bitmap != null) {
                            holder.itemIcon.setImageBitmap(bitmap);
                        } else {
                            // 默认加载图片
                            holder.itemIcon.setImageResource(R.drawable.public_file_type_icon_image);
                        }
                    }
                    
                    
                }
                
                break;
            }
            
            /////////////////////////////////其他文件/////////////////////////////////
            default:{
                // 默认其他
                holder.itemIcon.setImageResource(R.drawable.public_file_type_icon_unkown);
                break;
            }
        };
        
        /////////////////////文件缩略图显示 end///////////////////////////

        // 文件删除事件
        holder.itemDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                if (onItemViewClickListener != null) {
                    onItemViewClickListener.onItemViewClick(listView, paramView, position);
                }
            }
        });
        
        return convertView;
    }


    /**
     * 更新UI
     */
    @Override
    public void updateUI() {
        
        // Only schedules a refresh of the current rows; dataList is left unchanged.
        ThreadUtils.runOnUIThread(handler, 
                new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                }
            }
        );
    }

    
    /**
     * 为UI添加数据,
     * 该数据会附加到某个列表的最后, 之前的数据不会被删除
     */
    @Override
    public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
        
        ThreadUtils.runOnUIThread(handler, 
                new Runnable() {
                    @Override
                    public void run() {
                        if (dataListTemp != null) {
                            // The cast is unchecked: elements must be TransferFile instances, and
                            // a wrong type only shows up later, as a ClassCastException when that
                            // row is bound in getView.
                            dataList.addAll((List<? extends TransferFile>) dataListTemp);
                            notifyDataSetChanged();
                        }
                 
                }
            }
        );
        
    }
    
    
    /**
     * 为UI重新设置数据,
     * 调用该方法后,该列表之前的数据会被新列表的数据覆盖
     */
    @Override
    public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
        // Same as the callback form, with no completion callback.
        setDataAndUpdateUI(dataListTemp, null);
    }  
    
    
    /**
     * 为UI重新设置数据,
     * 调用该方法后,该列表之前的数据会被新列表的数据覆盖,
     * 数据设置完成后调用callback
     */
    @Override
    public void setDataAndUpdateUI(
            final List<? extends Domain> dataListTemp,
            final CallBack callback) {
        
        ThreadUtils.runOnUIThread(handler, 
                new Runnable() {
                    @Override
                    public void run() {
                        if (dataListTemp != null) {
                            // Clearing before adding makes this a full replacement; a null list
                            // leaves the current rows and skips the callback.
                            dataList.clear();
                            dataList.addAll((List<? extends TransferFile>) dataListTemp);
                            notifyDataSetChanged();
                            
                            if (null != callback) {
                                // Runs after notifyDataSetChanged, on the same handler thread as
                                // the data change.
                                callback.call();
                            }
                        }
                    }
            }
        );
    }
    
    
    /**
     * 获得数据集合
     */
    public List<TransferFile> getDataList() {
        // This is the adapter's own list, not a copy. Changes made through it skip
        // notifyDataSetChanged, and they should happen on the handler's thread like the other
        // mutations.
        return dataList;
    }

    
    /**
     * 清空数据
     */
    @Override
    public void clearDataAndUpdateUI() {
        
        ThreadUtils.runOnUIThread(handler, 
                new Runnable() {
                    @Override
                    public void run() {
                        // Clearing and refreshing in one runnable keeps getCount and the shown
                        // rows in step.
                        dataList.clear();
                        notifyDataSetChanged();
                }
            }
        );
    }
    

    /**
     * 获得点击列表中某项时的逻辑
     */
    public OnItemViewClickListener getOnItemViewClickListener() {
        return onItemViewClickListener;
    }

    
    /**
     * 设置点击列表中某项时的逻辑
     * @param onItemViewClickListener
     */
    public void setOnItemViewClickListener(OnItemViewClickListener onItemViewClickListener) {
        // Passing null turns delete clicks into no-ops, because getView checks for null at click
        // time.
        this.onItemViewClickListener = onItemViewClickListener;
    }


    /**
     * 每个list item的数据
     */
    private final class ViewHolder {
        ImageView   itemIcon;            // 文件类型图标
        TextView    itemName;            // 文件名称
        TextView    itemSize;            // 文件大小
        ImageButton itemDelete;          // 文件删除按钮  
    }


    
}
