/*
 * Feeds a sticky-header grid of local videos grouped by month. Each month's files are padded with
 * a shared placeholder entry before every run of up to three. Month groups arrive through
 * setDataAndUpdateUI or addDataAndUpdateUI. updateLocalFile then flattens them into
 * localTempFiles, which getCount, getView and showVideo index, and into stringListHashMap, which
 * getCountForHeader reads; each rebuild clears the upload flags. In upload mode, checkboxes
 * replace the video mark, and header clicks set LocalFile upload flags that getNeedUploadFile and
 * changeTextNum read back to refresh the bottom bar. Thumbnails come from ImageCacheUtil, with
 * cache-only reads while the adapter is marked busy.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.LocalMonthMedia;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.thirdparty.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.ThreadUtils;
import com.priviren.xcloud.widget.activity.LocalVideosActivity;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 本地相册视频数据适配器
 */
public class LocalVideosAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter,AdapterInterface {
    /**文件数据集合*/
    private List<LocalMonthMedia> localMonthMediaList=new ArrayList<>();
    /**模拟的文件集合*/
    private List<LocalFile> localTempFiles = new ArrayList<>();
    /**给gridview header 赋数据*/
    private HashMap<String, List<LocalFile>> stringListHashMap = new HashMap<>();



    /**
     * Decides checkbox versus video-mark visibility in both getView and getHeaderView, and which
     * bottom-bar animation showMenu plays.
     */
    private boolean isUploadModel=false;// 是否是上传模式
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
     * the adapter. Every data-changing method passes its work to ThreadUtils.runOnUIThread
     * together with this handler.
     */
    private Handler handler=new Handler();
    private Context context;
    private LayoutInflater layoutInflater;
    private RelativeLayout bottomLayout;
    private GridView gridView;

    /**
     * Joined with the header index so that each header checkbox gets a distinct view tag.
     */
    public final String HEAD_CHECKBOX_TAG_PREFIX="head_checkbox_";
    /**
     * Joined with the flattened grid position, placeholders included, to tag each item checkbox.
     */
    public final String CHECKBOX_TAG_PREFIX="checkbox_";
    /**
     * isTempFile matches placeholders by comparing the File's name alone against this value.
     */
    public final String TEMP_FILE_NAME="Temp";// 模拟文件名称

    private ImageCacheUtil imageCacheUtil = ImageCacheUtil.getInstance();

    private int initSize=32;

    /**
     * Volatile so that a change made on another thread is seen by getView. While true, getView
     * shows only thumbnails already in the cache and starts no loads.
     */
    private volatile boolean isBusy=false;//忙碌时不异步加载缩略图，只读取缓存

    /**
     * A single shared placeholder instance; updateLocalFile inserts this same object many times
     * across the month lists.
     */
    private LocalFile tempFile=new LocalFile();


    /**
     * The grid view is kept so the async thumbnail callback can find an ImageView by its path tag.
     * The bottom layout holds the selection counter and slides in or out with upload mode.
     */
    public LocalVideosAdapter(Context context, RelativeLayout bottomLayout,GridView gridView) {
        this.context = context;
        this.bottomLayout=bottomLayout;
        layoutInflater = LayoutInflater.from(context);
        this.gridView=gridView;

        if(getCount()<initSize)
        initSize=getCount();

        //初始化模拟文件
        tempFile.setFile(new File(TEMP_FILE_NAME));
        for(int i=0;i<initSize;i++)
        {
            localTempFiles.get(i).setShow(true);
        }
    }


    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Returns the size of the padded list stored for that month, so the count includes placeholder
     * slots. A month with five videos reports seven, and a month with no map entry reports 0. The
     * header must be a valid index into localMonthMediaList.
     */
    @Override
    public int getCountForHeader(int header) {
        LocalMonthMedia localMonthMedia = localMonthMediaList.get(header);
        List<LocalFile> list = stringListHashMap.get(localMonthMedia.getMonth());
        return list == null ? 0 : list.size();
    }

    @Override
    public int getNumHeaders() {
        return localMonthMediaList == null ? 0 : localMonthMediaList.size();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup viewGroup) {
        HeaderViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.local_video_head_layout, viewGroup, false);
            holder = new HeaderViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.fileDateTxv);
            holder.fileYearTxv=(TextView) convertView.findViewById(R.id.fileYearTxv);
            holder.checkBox=(CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        if (position >= 0 && position <= getCount() - 1) {
            LocalMonthMedia localMediaTags = localMonthMediaList.get(position);
            // A last-week group shows two fixed strings instead of a month label.
            if(localMediaTags.isLastWeek())
            {
                holder.textView.setText(context.getString(R.string.local_album_video_last_text));
                holder.fileYearTxv.setText(context.getString(R.string.local_album_video_week_text));
            }else
            {
                // The month key must contain a slash. The second segment goes to fileDateTxv and
                // the first to fileYearTxv with the slash restored, so "A/B" shows "B" and "/A". A
                // key without a slash throws at strs[1].
                String[] strs=localMediaTags.getMonth().split("/");
                holder.textView.setText(strs[1]);
                holder.fileYearTxv.setText("/"+strs[0]);
            }


            if(isUploadModel)
                holder.checkBox.setVisibility(View.VISIBLE);
            else
                holder.checkBox.setVisibility(View.GONE);

            // Both the checked state and the tag are set on every bind, because the header view
            // may be recycled from another month.
            holder.checkBox.setChecked(localMediaTags.isChecked());
            holder.checkBox.setTag(HEAD_CHECKBOX_TAG_PREFIX + position);
        }

        return convertView;
    }



    @Override
    public int getCount() {
        return localTempFiles == null ? 0 : localTempFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return localTempFiles == null ? null : localTempFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.local_videos_item_layout, null);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.photo);
            viewHolder.videoMak=(ImageView) convertView.findViewById(R.id.videoMak);
            viewHolder.checkBox=(CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Reset first so a recycled cell never keeps the mark of its last item; only real files
        // outside upload mode turn it back on.
        viewHolder.videoMak.setVisibility(View.GONE);
        if (position >= 0 && position <= getCount() - 1) {
            LocalFile localFile = (LocalFile) getItem(position);
            // Placeholders and entries without a File fall to the else branch and render as an
            // empty cell.
            if (localFile != null && localFile.getFile() != null&&!isTempFile(localFile)) {
                final String path = localFile.getFile().getAbsolutePath();
                boolean isChecked=localFile.isUpload();
                viewHolder.imageView.setVisibility(View.VISIBLE);
                try {
                    // The async callback searches the grid for this path tag. A cell rebound to
                    // another video before its load finishes is therefore not found and keeps its
                    // own image.
                    viewHolder.imageView.setTag(path);
                    viewHolder.checkBox.setTag(CHECKBOX_TAG_PREFIX+position);


                    if(isUploadModel)
                    {
                        viewHolder.checkBox.setVisibility(View.VISIBLE);
                        viewHolder.videoMak.setVisibility(View.GONE);

                    }else
                    {
                        viewHolder.videoMak.setVisibility(View.VISIBLE);
                        viewHolder.checkBox.setVisibility(View.GONE);
                        viewHolder.videoMak.setVisibility(View.VISIBLE);
                    }


                    // The checkbox mirrors the file's upload flag, which header clicks and mode
                    // changes set.
                    if(isChecked)
                    {
                        viewHolder.checkBox.setChecked(true);
                    }else
                    {
                        viewHolder.checkBox.setChecked(false);
                    }

                    // The default image is drawn first, so a recycled cell never shows the
                    // previous video's thumbnail while a load is pending or when none arrives.
                    viewHolder.imageView.setImageResource(R.drawable.defult_mov);

                    if (!isBusy) {
                        // The callback looks the view up by tag instead of using viewHolder,
                        // because by then this row may show another file. A non-null return value
                        // is applied right away below.
                        Bitmap bitmap = imageCacheUtil.loadBitmap(path, new ImageCacheUtil.ImageCallback() {
                            @Override
                            public void imageLoaded(Bitmap bitmap) {
                                if (null != bitmap) {
                                    ImageView iv = (ImageView) gridView.findViewWithTag(path);
                                    if (null != iv) {
                                        iv.setImageBitmap(bitmap);
                                    }
                                }
                            }
                        });

                        if (null != bitmap) {//本地缓存读取数据
                            viewHolder.imageView.setImageBitmap(bitmap);
                        }

                    } else {
                        // While busy, only bitmaps already cached are shown; the others keep the
                        // default image until a later bind.
                        if (imageCacheUtil.hasBitmapInCache(path)) {
                            Bitmap bitmap = imageCacheUtil.loadBitmapFromCache(path);
                            viewHolder.imageView.setImageBitmap(bitmap);
                        }
                    }
                }catch(OutOfMemoryError err)
                {
                   // An OutOfMemoryError while decoding is caught here, so the cell keeps the
                   // default image and is still returned.
                   err.printStackTrace();
                }
            } else {
                viewHolder.imageView.setVisibility(View.GONE);
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.videoMak.setVisibility(View.GONE);
                // Replacing the path tag with the position stops a pending callback for this
                // view's previous video from drawing over the empty cell.
                viewHolder.imageView.setTag(position);
                viewHolder.imageView.setImageBitmap(null);
                viewHolder.checkBox.setTag(CHECKBOX_TAG_PREFIX+position);
            }
        }
        return convertView;
    }

    private class ViewHolder{
        /**视频缩略图*/
        ImageView imageView;
        /**视频标识符*/
        ImageView videoMak;
        /**选择框标签*/
        CheckBox checkBox;
    }

    protected class HeaderViewHolder {
        TextView textView;
        TextView fileYearTxv;
        CheckBox checkBox;
    }

    @Override
    public void updateUI() {
        ThreadUtils.runOnUIThread(handler, new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Appends months instead of replacing them. The elements must really be LocalMonthMedia,
     * because the cast is unchecked and a wrong type fails later. The context must be a
     * LocalVideosActivity. sortFiles reorders the whole month list before the rebuild, and the
     * rebuild clears every file's upload flag. A null list does nothing.
     */
    @Override
    public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
        ThreadUtils.runOnUIThread(handler,new Runnable() {
            @Override
            public void run() {
                        if(dataListTemp!=null)
                        {
                            localMonthMediaList.addAll((List<LocalMonthMedia>) dataListTemp);
                            LocalVideosActivity localVideosActivity=(LocalVideosActivity)context;
                            localVideosActivity.sortFiles(localMonthMediaList);

                            updateLocalFile();
                            notifyDataSetChanged();
                        }
            }
        });
    }

    /**
     * Empties all three collections at once on the calling thread without notifying the grid, so a
     * redraw must follow.
     */
    public void clearData(){
                localMonthMediaList.clear();
                localTempFiles.clear();
                stringListHashMap.clear();
    }


    /**是否为模拟文件*/
    public boolean isTempFile(LocalFile file)
    {
        return file != null && file.getFile() != null ?  TEMP_FILE_NAME.equals(file.getFile().getName()):false;
    }


    /**
     * 更新文件集合
     */
    private void updateLocalFile(){
        // The flattened list and the map are rebuilt from every month each time, never patched.
        localTempFiles.clear();
        stringListHashMap.clear();
        for (LocalMonthMedia tags : localMonthMediaList) {

            // Each rebuild drops all selections.
            for(LocalFile file:tags.getLocalFileList())
            {
                file.setUpload(false);
            }


            // A copy is padded, so placeholders never enter the month's own list, which
            // onClickHeader and showVideo walk.
            List<LocalFile> files=new ArrayList<>();
            files.addAll(tags.getLocalFileList());


            //需要添加的模拟文件数量
           int num= files.size()/3;
           // num is size divided by three, rounded up: five files give 2, three give 1, and zero
           // give 0, so an empty month adds nothing.
           num= files.size()%3>0?num+1:num;

            for(int i=0;i<num;i++)
            {
                // Inserts at 0, 4, 8 and so on. For a,b,c,d,e this gives T,a,b,c,T,d,e. The index
                // stays in range because after i insertions the list holds size+i elements and 3i
                // < size for every i < num.
                files.add(i+i*3,tempFile);
            }


            stringListHashMap.put(tags.getMonth(),files);
            localTempFiles.addAll(files);
        }
    }

    @Override
    public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
        setDataAndUpdateUI(dataListTemp,null);
    }

    @Override
    public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp, final CallBack callback) {
        ThreadUtils.runOnUIThread(handler, new Runnable() {
            @Override
            public void run() {
                if(dataListTemp!=null)
                {
                    localMonthMediaList.clear();
                    localMonthMediaList.addAll((List<LocalMonthMedia>) dataListTemp);


                    updateLocalFile();

                    notifyDataSetChanged();

                    if(callback!=null)callback.call();
                }

            }
        });
    }



    @Override
    public void clearDataAndUpdateUI() {
        ThreadUtils.runOnUIThread(handler, new Runnable() {
            @Override
            public void run() {
                localMonthMediaList.clear();
                localTempFiles.clear();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * header tag单击事件
     * @param position
     */
    public void onClickHeader(int position){

        LocalMonthMedia localMonthMedia=localMonthMediaList.get(position);
        // Toggles the whole month. Every real file in the month's own list takes the new state,
        // while placeholders are untouched.
        boolean isChecked=!localMonthMedia.isChecked();
        localMonthMedia.setChecked(isChecked);
        for(LocalFile file:localMonthMedia.getLocalFileList())
        {
            file.setUpload(isChecked);
        }
        changeTextNum();
        updateUI();
    }


    /**
     * 更新文字数量
     */
    public void changeTextNum(){
        // Counts selections by walking the flattened grid list.
        int n=getNeedUploadFile().size();

        TextView textView = (TextView) bottomLayout.findViewById(R.id.localFileNumTxv);

        LocalVideosActivity localVideosActivity=(LocalVideosActivity)context;

        // More than one selection uses the plural string, exactly one uses the singular, and zero
        // shows the unchosen text. The upload button is enabled only when at least one file is
        // selected.
        if(n>0)
        {
            if(n>1)
                textView.setText(Html.fromHtml(context.getString(R.string.local_file_checked_nums,n)));
            else
                textView.setText(Html.fromHtml(context.getString(R.string.local_file_checked_num,n)));

            localVideosActivity.setUploadBtnEnable(true);
        }else
        {
            textView.setText(R.string.unchoose_file_text);

            localVideosActivity.setUploadBtnEnable(false);
        }
    }



    /**
     * 显示菜单
     */
    public void showMenu(){

        // Animates only when the visibility actually changes, so repeated calls do not replay the
        // slide.
        if(isUploadModel)
        {
            if(!bottomLayout.isShown())
            {
                bottomLayout.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.menu_anim_in);
                bottomLayout.setAnimation(animation);
            }
        }else
        {
            if(bottomLayout.isShown()) {

                Animation animation = AnimationUtils.loadAnimation(context, R.anim.menu_anim_out);
                bottomLayout.setAnimation(animation);
                bottomLayout.setVisibility(View.GONE);
            }
        }
    }


    public void showVideo(int position){

        // position is the flattened grid index, placeholders included.
        LocalFile file=localTempFiles.get(position);
        File fileTemp=file.getFile();
        // A missing, hidden or directory entry cannot be opened, so the entry is removed and the
        // grid rebuilt.
        if(fileTemp==null||!fileTemp.exists()||fileTemp.isHidden()||fileTemp.isDirectory())
        {
            XToast.showToast(R.string.open_video_error,Toast.LENGTH_SHORT);

            //删除文件和记录

            if(fileTemp!=null)
            {
                //删除文件
                SystemUtil.deleteFileURI(fileTemp.getAbsolutePath());

                //删除列表记录
                localTempFiles.remove(file);

                // The entry is also removed from its month's own list; otherwise the following
                // rebuild would bring it back.
                for (LocalMonthMedia tags : localMonthMediaList) {
                    if (tags.getLocalFileList() != null) {
                        if (tags.getLocalFileList().contains(file)) {
                            tags.getLocalFileList().remove(file);
                        }
                    }
                }
                //刷新
                updateLocalFile();
                notifyDataSetChanged();
            }
            return ;

        }

        // A zero-length file shows a tip instead of being passed to the viewer.
        if(fileTemp.length()==0)
        {
            XToast.showToast(R.string.file_size_is_zero_tip, Toast.LENGTH_SHORT);
        }else
        {
            SystemUtil.openFile((LocalVideosActivity)context,file.getFile().getAbsolutePath());
        }



    }

    /**
     * 重置选择
     */
    public void resetCheck(){

        // Clears flags in the flattened list and the month checks, then refreshes only the counter
        // text.
        for(LocalFile localFile:localTempFiles)
        {
            localFile.setUpload(false);
        }

        for (LocalMonthMedia localMediaTags : localMonthMediaList) {
            localMediaTags.setChecked(false);
        }

        //更新数量
        changeTextNum();
    }




    public void setUploadModel(boolean uploadModel) {
        // Acts only on a real change. Leaving upload mode clears every file flag and month check
        // first. The mode is stored before showMenu because showMenu reads it.
        if(this.isUploadModel!=uploadModel)
        {
            if(!uploadModel)
            {
                //重置文件上传标志位
                for (LocalMonthMedia localMediaTags : localMonthMediaList) {

                    for(LocalFile localFile:localMediaTags.getLocalFileList())
                    {
                        localFile.setUpload(false);
                    }

                    localMediaTags.setChecked(false);
                }
            }

            this.isUploadModel = uploadModel;
            //显示隐藏菜单
            showMenu();
            //更新UI
            updateUI();
        }
    }

    public boolean isUploadModel() {
        return isUploadModel;
    }

    /**
     * 得到需要上传的文件
     */
    public List<LocalFile> getNeedUploadFile(){
        // Returns a new list in grid order; changing it does not affect the adapter.
        List<LocalFile> files = new ArrayList<>();
        for (LocalFile localFile : localTempFiles) {
            if (localFile.isUpload()) {
                files.add(localFile);
            }
        }
        return files;
    }



    public boolean isBusy() {
        return isBusy;
    }

    /**
     * getView reads the flag on the next bind. Cells already bound are not reloaded when it turns
     * false.
     */
    public void setBusy(boolean isBusy) {
        this.isBusy = isBusy;
    }
}
