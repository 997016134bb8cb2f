/*
 * Shows local video files as square thumbnails in a GridView and tracks selection through each
 * file's upload flag. Selection only works in edit mode: changeCheckBox flips one flag and adjusts
 * checkedCount, chooseAllFile sets or clears every flag, and resetCheck leaves edit mode and
 * zeroes the count. Switching edit mode can animate a bottom menu in or out. Every refresh goes
 * through updateUI, which posts notifyDataSetChanged so getView redraws the checkboxes from the
 * flags.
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
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.LocalFile;

import java.util.ArrayList;
import java.util.List;

public class VideosAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private List<LocalFile> localVideoList;
    private GridView gridView;
    private RelativeLayout bottomLayout;
    /**
     * Tied to the Looper of the thread that constructs the adapter; updateUI posts refreshes to
     * that thread.
     */
    private final Handler mHandler = new Handler();

    private boolean isEditModel = false;
    /**
     * Cell side length in pixels, taken once from the first cell frame with a measured width; 0
     * until then.
     */
    private int singleWidth = 0;
    private boolean isAllChoose = false;
    /**
     * Number of files whose upload flag is set, kept in step by changeCheckBox, chooseAllFile and
     * resetCheck.
     */
    private int checkedCount;

    private class ViewHolder {
        ImageView imageView;
        CheckBox checkBox;
        FrameLayout frameLayout;
    }

    public VideosAdapter(List<LocalFile> localVideoList, GridView gridView, Context context,RelativeLayout bottomLayout) {
        this.localVideoList = localVideoList;
        this.gridView = gridView;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.bottomLayout = bottomLayout;
    }

    @Override
    public int getCount() {
        return localVideoList == null ? 0 : localVideoList.size();
    }

    @Override
    public Object getItem(int position) {
        return localVideoList == null ? null : localVideoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.videos_item_layout, null);
            viewHolder.frameLayout = (FrameLayout) convertView.findViewById(R.id.frameLayout);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.photo);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A freshly inflated cell has not been measured and reports 0, so the width is only
        // recorded once a laid-out, recycled cell reports a positive value.
        int width = viewHolder.frameLayout.getMeasuredWidth();
        if (singleWidth <= 0 && width > 0) {
            singleWidth = width;
        }

        // Setting the height equal to the width makes every cell square; until singleWidth is
        // known, the layout keeps its own size.
        if(singleWidth>0){
            ViewGroup.LayoutParams lp = viewHolder.frameLayout.getLayoutParams();
            lp.width=singleWidth;
            lp.height=singleWidth;
            viewHolder.frameLayout.setLayoutParams(lp);
        }

        if (position >= 0 && position <= (getCount() - 1)) {
            LocalFile localFile = (LocalFile) getItem(position);
            if (localFile != null && localFile.getFile() != null) {
                String localPath = localFile.getFile().getAbsolutePath();
                boolean isUpload = localFile.isUpload();
                try {
                    viewHolder.imageView.setTag(localPath);
                    // Only selected files show the checkbox, checked; unselected files hide it
                    // with GONE rather than showing an empty box.
                    if (isUpload) {
                        viewHolder.checkBox.setChecked(true);
                        viewHolder.checkBox.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.checkBox.setChecked(false);
                        viewHolder.checkBox.setVisibility(View.GONE);
                    }
                    if (localFile.getBitmap() != null && !localFile.getBitmap().isRecycled()) {
                        viewHolder.imageView.setImageBitmap(localFile.getBitmap());
                    } else {
                        viewHolder.imageView.setImageResource(R.drawable.no_pic_bg);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }

            } else {
                Log.i("xCloud", "VideoAdapter => localFile is null");
            }
        }

        return convertView;
    }

    public boolean isEditModel() {
        return isEditModel;
    }

    /**
     * Builds a new list of the files whose upload flag is set, in adapter order, without changing
     * the adapter's list.
     */
    public List<LocalFile> getIsCheckLocalFile() {
        List<LocalFile> tempList = new ArrayList<LocalFile>();
        for (LocalFile lf : localVideoList) {
            if (lf.isUpload()) {
                tempList.add(lf);
            }
        }
        return tempList;
    }

    /**
     * A request for the current mode does nothing. Leaving edit mode clears every upload flag even
     * when changBtn is false. isEditModel and the bottom menu only change when changBtn is true,
     * so with false the adapter stays in its current mode.
     */
    public void setEditModel(boolean isEditModel,boolean changBtn) {
        if (this.isEditModel != isEditModel) {
            if(!isEditModel) {
                for (LocalFile localFile : localVideoList) {
                    localFile.setUpload(false);
                }
                if(changBtn){
                    if (bottomLayout != null) {
                        // On exit, the out-animation is attached before the menu is hidden; on
                        // entry below, the menu is made visible first and then animated in.
                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.menu_anim_out);
                        bottomLayout.setAnimation(animation);
                        bottomLayout.setVisibility(View.GONE);
                    }
                }
            }else{
                if(changBtn){
                    if(bottomLayout!=null){
                        bottomLayout.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.menu_anim_in);
                        bottomLayout.setAnimation(animation);
                    }
                }
            }
            if(changBtn){
                this.isEditModel = isEditModel;
            }

        }
    }

    public int getCheckedCount() {
        return checkedCount;
    }

    /**
     * Acts only in edit mode: it zeroes the count and the select-all state, leaves edit mode
     * through setEditModel, then refreshes.
     */
    public void resetCheck(boolean changBtn) {
        if (isEditModel) {
            checkedCount = 0;
            isAllChoose = false;
            setEditModel(false,changBtn);
            updateUI();
        }
    }

    public boolean isAllChoose() {
        return isAllChoose;
    }

    /**
     * checkedCount is set to match the number of selected files after choosing all or none.
     */
    public void chooseAllFile(boolean all) {
        // Repeating the same choice does nothing. With 12 files, choosing all sets 12 flags and
        // checkedCount 12, while choosing none clears them and sets it to 0.
        if (isAllChoose != all) {
            for (LocalFile localFile : localVideoList) {
                localFile.setUpload(all);
            }
            checkedCount = all ? localVideoList.size() : 0;
            updateUI();
            isAllChoose = all;
        }
    }

    /**
     * Negative positions and calls outside edit mode are ignored. Each toggle moves the count by
     * one: selecting files 2 and 5, then deselecting 2, leaves checkedCount at 1.
     */
    public void changeCheckBox(int currentPosition) {
        if (currentPosition >= 0) {
            if (isEditModel) {
                LocalFile localFile = localVideoList.get(currentPosition);
                if (localFile.isUpload()) {
                    localFile.setUpload(false);
                    checkedCount--;
                } else {
                    localFile.setUpload(true);
                    checkedCount++;
                }
                updateUI();
            }
        }
    }

    public void updateUI() {
        // Posting defers notifyDataSetChanged to the Handler's thread, so it runs after the
        // caller's changes and on that thread, whichever thread calls updateUI.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Recycles thumbnails and empties the list only while the list is still present, so a second
     * call skips that part and only nulls the references.
     */
    public void clear() {
        if (localVideoList != null) {
            for (LocalFile localFile : localVideoList) {
                localFile.recycleBitmap();
            }
            localVideoList.clear();
            localVideoList = null;
        }
        context = null;
        gridView = null;
        layoutInflater = null;
        bottomLayout = null;
    }

}
