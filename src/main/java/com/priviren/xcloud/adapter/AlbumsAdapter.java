/*
 * Grid adapter for local photos with a browse mode and a multi-select edit mode. Selection lives
 * in each LocalFile's upload flag, and checkedCount is kept in step by chooseAllFile,
 * changeCheckBox and resetCheck, which change flags and count and then call updateUI. updateUI
 * posts to the handler to set the upload and delete buttons on AlbumsActivity and to redraw the
 * grid. setEditModel animates the bottom bar and swaps the top-right button text. The context must
 * be an AlbumsActivity because it is cast to one, and clear recycles bitmaps and drops every
 * reference.
 */
package com.priviren.xcloud.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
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

import com.priviren.xcloud.R;
import com.priviren.xcloud.activity.AlbumsActivity;
import com.priviren.xcloud.domain.LocalFile;

import java.util.ArrayList;
import java.util.List;

public class AlbumsAdapter extends BaseAdapter
{
    private Context context;
    private LayoutInflater layoutInflater;
    private List<LocalFile> localPhotoList;
    private GridView gridView;  //显示视图
    private RelativeLayout bottomLayout;    //底部导航
    /**
     * Created without a looper argument, so it is bound to the thread that builds the adapter;
     * updateUI's posts run there.
     */
    private final Handler mHandler = new Handler();

    private boolean isEditModel = false;  //记录是否支持多选,false-单选，true-多选
    private boolean isAllChoose = false; //false-true记录是否全选
    /**
     * Side length of a square cell, taken from the first image measured wider than zero; it stays
     * 0 until then.
     */
    private int singleWidth = 0;    //单个图片宽高度
    /**
     * Never recomputed from the flags; each method that flips flags adjusts it by hand.
     */
    private int checkedCount;   //已选中条数

    public AlbumsAdapter(List<LocalFile> localPhotoList, Context context, GridView gridView, RelativeLayout linearLayout)
    {
        this.localPhotoList = localPhotoList;
        this.context = context;
        this.gridView = gridView;
        layoutInflater = LayoutInflater.from(context);
        this.bottomLayout = linearLayout;
    }

    /**
     * DESCRIPTION : 清空相关数据
     */
    public void clear()
    {
        // Bitmaps are recycled before the list is emptied; afterwards getCount returns 0 and
        // getItem returns null.
        if (localPhotoList != null)
        {
            for (LocalFile localFile : localPhotoList)
            {
                localFile.recycleBitmap();
            }
            localPhotoList.clear();
            localPhotoList = null;
        }
        context = null;
        gridView = null;
        layoutInflater = null;
        bottomLayout = null;
    }

    public boolean isEditModel()
    {
        return isEditModel;
    }

    public List<LocalFile> getIsCheckLocalFile()
    {
        // Returns a new list of the files whose upload flag is set, in grid order.
        List<LocalFile> tempList = new ArrayList<LocalFile>();
        for (LocalFile localFile : localPhotoList)
        {
            if (localFile.isUpload())
            {
                tempList.add(localFile);
            }
        }
        return tempList;
    }

    public boolean isAllChoose()
    {
        return isAllChoose;
    }

    /**
     * 全选
     * @param isAll 是否全选
     */
    public void chooseAllFile(boolean isAll)
    {
        // A request for the current state does nothing; isAllChoose changes only here, so toggles
        // in changeCheckBox leave it as it was.
        if (isAllChoose == isAll)
        {
            return;
        }

        for (LocalFile localFile : localPhotoList)
        {
            localFile.setUpload(isAll);
        }

        if (isAll)
        {
            // Selecting all makes the count equal the list size; for example, 12 photos give 12.
            checkedCount = localPhotoList.size();
        }
        else
        {
            checkedCount = 0;
        }
        updateUI();
        isAllChoose = isAll;
    }

    /**
     * 设置编辑模式
     * @param isEditModel : 是否编辑模式
     * @param changeViewStatus : 是否要改变底部视图和按钮状态，true-改变，false-不要改变
     */
    public void setEditModel(boolean isEditModel, boolean changeViewStatus)
    {
        if (isEditModel == this.isEditModel)
        {
            return;
        }
        // Leaving edit mode clears every upload flag even when changeViewStatus is false;
        // checkedCount is not changed here, and resetCheck sets it to zero.
        if (!isEditModel) //非编辑模式
        {
            //复位所有的
            for (LocalFile localFile : localPhotoList)
            {
                localFile.setUpload(false);
            }
            if (changeViewStatus)
            {
                if (bottomLayout != null)
                {
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.menu_anim_out);
                    bottomLayout.setAnimation(animation);
                    bottomLayout.setVisibility(View.GONE);
                }
            }
            if (changeViewStatus)
            {
                ((AlbumsActivity) context).setTopRightBtnText(R.string.photo_right_upload_text);
            }
        }
        else
        {
            // Entering edit mode shows the bar before starting its in-animation; the top-right
            // text is switched to the browse label whether or not changeViewStatus is true.
            if (changeViewStatus)
            {
                if (bottomLayout != null)
                {
                    bottomLayout.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.menu_anim_in);
                    bottomLayout.setAnimation(animation);
                }
            }
            ((AlbumsActivity) context).setTopRightBtnText(R.string.photo_right_browse_text);
        }
        //设置多选模式
        if (changeViewStatus)
        {
            // The mode is stored only when changeViewStatus is true; with false the flags and
            // button text can still change while isEditModel keeps its old value, so the same call
            // later does not return early.
            this.isEditModel = isEditModel;
        }
    }

    /**
     * DESCRIPTION ：获取选中条数
     * @return 选中条数
     */
    public int getCheckedCount()
    {
        return this.checkedCount;
    }

    public void resetCheck(boolean changeViewStatus)
    {
        // Acts only in edit mode: it zeroes the count, leaves edit mode and posts a UI update.
        if (isEditModel)
        {
            checkedCount = 0;
            setEditModel(false, changeViewStatus);
            updateUI();
        }
    }

    /**
     * 切换选择框状态
     * @param position : 选中框
     */
    public void changeCheckBox(int position)
    {
        // Ignored for a negative position or outside edit mode; each tap flips one flag and moves
        // the count by one, for example from 2 to 1 when a selected photo is tapped.
        if (position < 0 || !isEditModel) return;
        
        LocalFile localFile = localPhotoList.get(position);
        if (localFile.isUpload())
        {
            localFile.setUpload(false);
            checkedCount--;
        }
        else
        {
            localFile.setUpload(true);
            checkedCount++;
        }
        updateUI();
        
    }

    /**
     * DESCRIPTION : 更新UI
     */
    public void updateUI()
    {
        //在主线程更新按钮状态并刷新列表
        mHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                // A count of zero passes the plain upload string and false; otherwise the string
                // that takes an argument, true and the count are passed, and the delete button
                // flag follows the same split.
                if (checkedCount == 0)
                {
                    AlbumsActivity albumsActivity = (AlbumsActivity) context;
                    albumsActivity.setUploadBtnText(R.string.album_upload_btn, false, checkedCount);
                    albumsActivity.setDeleteBtnText(false);
                }
                else
                {
                    AlbumsActivity albumsActivity = (AlbumsActivity) context;
                    albumsActivity.setUploadBtnText(R.string.album_upload_arg_btn_txt, true, checkedCount);
                    albumsActivity.setDeleteBtnText(true);
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount()
    {
        return localPhotoList == null ? 0 : localPhotoList.size();
    }

    @Override
    public Object getItem(int position)
    {
        // No range check here; getView checks the position before calling it.
        return localPhotoList == null ? null : localPhotoList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.ablums_item_layout, null);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.photo);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(viewHolder);

        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The measured width is 0 before the first layout pass, so cells keep their layout size
        // until one image has been measured; after that every image is forced square at that
        // width.
        int currentWidth = viewHolder.imageView.getMeasuredWidth();
        if (singleWidth <= 0 && currentWidth > 0)
        {
            singleWidth = currentWidth;
        }
        if (singleWidth > 0)
        {
            ViewGroup.LayoutParams vp = viewHolder.imageView.getLayoutParams();
            vp.width = singleWidth;
            vp.height = singleWidth;
            viewHolder.imageView.setLayoutParams(vp);
        }

        if (position >= 0 && position <= getCount() - 1)
        {
            LocalFile localFile = (LocalFile) getItem(position);
            if (localFile == null || localFile.getFile() == null)
            {
                Log.i("xCloud", "AlbumsAdapter => localFile is null");
                return convertView;
            }
            String filePath = localFile.getFile().getAbsolutePath();
            boolean isSlected = localFile.isUpload();
            try
            {
                viewHolder.imageView.setTag(filePath);
                // Both checkbox states are set because recycled views keep the previous row's
                // state; only selected files show the checkbox.
                if (isSlected)
                {
                    viewHolder.checkBox.setChecked(true);
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.checkBox.setChecked(false);
                    viewHolder.checkBox.setVisibility(View.GONE);
                }

                // A null or recycled bitmap gets the placeholder, since drawing a recycled bitmap
                // throws.
                if (localFile.getBitmap() == null || localFile.getBitmap().isRecycled())
                {
                    viewHolder.imageView.setImageResource(R.drawable.no_pic_bg);
                }
                else
                {
                    viewHolder.imageView.setImageBitmap(localFile.getBitmap());
                }
            }
            catch (OutOfMemoryError e)
            {
                // If memory runs out while the cell is set up, the error is logged and the cell is
                // returned as it is.
                e.printStackTrace();
            }
        }

        return convertView;
    }

    private class ViewHolder
    {
        ImageView imageView;
        CheckBox checkBox;
    }
}
