/*
 * Lists download tasks in one of two layouts, chosen once by the state passed to the constructor.
 * State 0 shows in-progress tasks with size, progress, speed and status; state 1 shows finished
 * tasks with size only. Each row has a checkbox that is visible only in delete mode. Ticking it
 * records the position in checkBoxStateMap, adds the task to backSource (which callers read
 * through getBackSource as the set to delete), and reports the new tick count to the file-count
 * listener. Replacing the data resets both the ticks and backSource, since ticks are keyed by
 * position. turnUntil and ToDBC format sizes and names for display.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.widget.expand.CircleProgressBar;
import com.priviren.xunlei_lib.constant.API_CommonCode;
import com.priviren.xunlei_lib.domain.TaskInfoBaseResponseModel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XunleiInfoListViewAdapter extends BaseAdapter {
    /**
     * backSource      标记添加到backsource  用于选取删除的文件
     */
    private List<TaskInfoBaseResponseModel> source = new ArrayList<TaskInfoBaseResponseModel>();
    /**
     * Tasks ticked for deletion. The checkbox listeners, chooseTotal, chooseNull and
     * setDataAndUpdateUI keep it in step with checkBoxStateMap.
     */
    private List<TaskInfoBaseResponseModel> backSource = new ArrayList<TaskInfoBaseResponseModel>();
    /**
     * Fixed at construction: 0 selects the in-progress row layout and 1 the finished one. For any
     * other value getView inflates nothing and returns the view it was given.
     */
    private int state = -1;

    public interface statusChangeListener{
        void onStatusChange(API_CommonCode.TaskStatus state);
    }

    public interface chooseDelectFileChangeListener{
        void FileCountChange(int size);
    }

    /**
     * Tick state keyed by row position, 0 to count-1. initStateMap fills every key with false so
     * getCheckedItemCount can read each key without meeting a null.
     */
    private HashMap<Integer, Boolean> checkBoxStateMap = new HashMap<Integer,Boolean>();
    private Context context;
    private statusChangeListener mstateChangeListener;
    private chooseDelectFileChangeListener mChooseDelectFileChangeListener;
    private LayoutInflater layoutInflater;
    /**
     * While false, every bound row hides and unticks its checkbox and empties backSource.
     */
    private boolean isDeleteState = false;

    public void setStateChangeListener(statusChangeListener mstateChangeListener) {
        this.mstateChangeListener = mstateChangeListener;
    }

    public void setChooseDelectFileChangeListener(
            chooseDelectFileChangeListener mChooseDelectFileChangeListener) {
        this.mChooseDelectFileChangeListener = mChooseDelectFileChangeListener;
    }

    public List<TaskInfoBaseResponseModel> getBackSource() {
        return backSource;
    }

    /**
     * The given list is copied into source, so later changes to the caller's list are not seen
     * until setDataAndUpdateUI.
     */
    public XunleiInfoListViewAdapter(List<TaskInfoBaseResponseModel> source,int state,Context context){
        this.source.clear();
        this.source.addAll(source);
        this.state = state;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        initStateMap();
    }
    @Override
    public int getCount() {
        return source.size();
    }

    private void initStateMap(){


        checkBoxStateMap.clear();

        if(source == null || source.size() <= 0){
            return;
        }

        // One false entry per task; for example, three tasks give keys 0, 1 and 2.
        for(int i =0;i < source.size();i++){
            checkBoxStateMap.put(i, false);
        }
    }
    
    /**
     * 描述：全选
     */
    public void chooseTotal(){
        // backSource becomes a copy of every task and every position is ticked, so a count read
        // afterwards equals getCount.
        backSource.clear();
        backSource.addAll(source);
        for(int i = 0 ; i < source.size() ; i++){
            checkBoxStateMap.put(i, true);
        }
        notifyDataSetChanged();
    }
    
    /**
     * 描述：全不选
     */
    public void chooseNull(){
        // Empties the selection and resets every tick to false. No count is sent to the file-count
        // listener here.
        backSource.clear();
        initStateMap();
        notifyDataSetChanged();
    }
    
    @Override
    public Object getItem(int position) {
        return source.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Counts the true values for keys 0 to size-1. This relies on the map holding exactly those
     * keys, as initStateMap sets them.
     */
    public int getCheckedItemCount(){
        int checkedCount = 0;
        for(int i=0;i < checkBoxStateMap.size();i++){
            if(checkBoxStateMap.get(i))
                checkedCount++;
        }
        return checkedCount;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder mHolder = null;
        if(state == 0){
            if (view == null) {
                mHolder = new ViewHolder();
                view = layoutInflater.inflate(R.layout.xunlei_loading_listview_item, null);
                mHolder.curSiza = (TextView) view.findViewById(R.id.xunlei_loading_cursize);
                mHolder.totalSize = (TextView) view.findViewById(R.id.xunlei_loading_totalsize);
                mHolder.fileName = (TextView) view.findViewById(R.id.xunlei_loading_filename);
                mHolder.speed=(TextView)view.findViewById(R.id.xunlei_loading_speed);
                mHolder.mProgressBar = (CircleProgressBar) view.findViewById(R.id.xunlei_loadingpersent_ProgressBar);
                mHolder.chooseButton = (CheckBox)view.findViewById(R.id.xunlei_loadingitem_choosefile_radiobutton);
                view.setTag(mHolder);
            }else{
                mHolder = (ViewHolder) view.getTag();
            }
            // Both listeners must be set before any in-progress row is bound: the checkbox
            // listener calls the file-count listener, and each status branch below calls the
            // status listener.
            if(position < source.size()){
                mHolder.chooseButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if(isChecked){
                            // The contains check keeps a task from being added twice. The
                            // selection is held by task object, so tasks that are equal count only
                            // once.
                            if(!backSource.contains(source.get(position))&&position < source.size()) {
                                backSource.add(source.get(position));//添加到要删除的文件集合
                            }
                            checkBoxStateMap.put(position, true);
                            mChooseDelectFileChangeListener.FileCountChange(getCheckedItemCount());
                        }else{
                            if(backSource.contains(source.get(position))&&position < source.size())
                                backSource.remove(source.get(position));
                            checkBoxStateMap.put(position, false);
                            mChooseDelectFileChangeListener.FileCountChange(getCheckedItemCount());
                        }
                    }
                });
                // Restores the tick stored for this position, so a recycled checkbox does not show
                // another row's tick.
                if(position < checkBoxStateMap.size()){
                    mHolder.chooseButton.setChecked(checkBoxStateMap.get(position));
                }

                source.get(position).getProgress();
                // Progress is taken as hundredths of a percent. For size 2048 and progress 5000,
                // curSize is 2048*5000/10000 = 1024, and the bar below gets 5000/100 = 50.
                long curSize = source.get(position).getSize()*source.get(position).getProgress()/10000;
                String curSizeStr = turnUntil(curSize,true);
                mHolder.curSiza.setText(curSizeStr);
                mHolder.totalSize.setText(turnUntil(source.get(position).getSize(), true));
                mHolder.fileName.setText(ToDBC(source.get(position).getName()));
                mHolder.mProgressBar.setProgress(source.get(position).getProgress()/100);
                mHolder.mProgressBar.setColorFilter(R.color.blue);
                // The status listener is called once for every drawn row, not once per change.
                // Downloading rows show their speed in green with the pause image, and waiting
                // rows show the waiting text in green. Any other status is shown as paused, in
                // red, with the start image.
                if (source.get(position).getState() == API_CommonCode.TaskStatus.DOWNLOADING) {
                    mstateChangeListener.onStatusChange(API_CommonCode.TaskStatus.DOWNLOADING);
                    mHolder.speed.setText(turnUntil(source.get(position).getSpeed(), true) + "/s");
                    mHolder.speed.setTextColor(context.getResources().getColor(
                            R.color.green));
                    mHolder.mProgressBar.setBackgroundResource(R.drawable.xunlei_listitem_pause);
                }else if (source.get(position).getState() == API_CommonCode.TaskStatus.WAITTING){
                    mstateChangeListener.onStatusChange(API_CommonCode.TaskStatus.WAITTING);
                    mHolder.speed.setText(R.string.xunlei_PREDOWNLOAD);
                    mHolder.mProgressBar.setBackgroundResource(R.drawable.xunlei_listitem_start);
                    mHolder.speed.setTextColor(context.getResources().getColor(
                            R.color.green));
                }else{
                    mstateChangeListener.onStatusChange(API_CommonCode.TaskStatus.PAUSE);
                    mHolder.speed.setText(R.string.xunlei_pause);
                    mHolder.mProgressBar.setBackgroundResource(R.drawable.xunlei_listitem_start);
                    mHolder.speed.setTextColor(context.getResources().getColor(
                            R.color.red));
                }
            }
        } else if(state == 1){
            if (view == null) {
                mHolder = new ViewHolder();
                view = layoutInflater.inflate(R.layout.xunlei_finish_listview_item, null);
                mHolder.totalSize = (TextView) view.findViewById(R.id.xunlei_finish_totalsize);
                mHolder.fileName = (TextView) view.findViewById(R.id.xunlei_finish_filename);
                mHolder.chooseButton = (CheckBox)view.findViewById(R.id.xunlei_finishitem_choosefile_radiobutton);
                view.setTag(mHolder);
            }else{
                mHolder = (ViewHolder) view.getTag();
            }

            if(position < source.size()){
                // The listener is cleared before the stored tick is restored, so setChecked does
                // not feed back into backSource or the count. It is attached again right after.
                mHolder.chooseButton.setOnCheckedChangeListener(null);
                if(position < checkBoxStateMap.size()){
                    mHolder.chooseButton.setChecked(checkBoxStateMap.get(position));
                }
                mHolder.chooseButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if(isChecked){
                            if(!backSource.contains(source.get(position))&&position < source.size()) {
                                backSource.add(source.get(position));
                            }
                            checkBoxStateMap.put(position, true);
                            mChooseDelectFileChangeListener.FileCountChange(getCheckedItemCount());
                        }else{
                            if(backSource.contains(source.get(position))&&position < source.size())
                                backSource.remove(source.get(position));
                            checkBoxStateMap.put(position, false);
                            mChooseDelectFileChangeListener.FileCountChange(getCheckedItemCount());
                        }
                    }
                });

                mHolder.totalSize.setText(turnUntil(source.get(position).getSize(), true));
                mHolder.fileName.setText(ToDBC(source.get(position).getName()));
            }
        }
        // mHolder is null when state is neither 0 nor 1. In normal mode, each drawn row unticks
        // its box and clears the whole of backSource.
        if (isDeleteState && mHolder != null) {
            mHolder.chooseButton.setVisibility(View.VISIBLE);
        } else if (!isDeleteState && mHolder != null) {
            mHolder.chooseButton.setVisibility(View.GONE);
            mHolder.chooseButton.setChecked(false);
            backSource.clear();
        }

        return view;
    }

    private class ViewHolder{
        TextView curSiza;
        TextView percent;
        TextView totalSize;
        TextView fileName;
        TextView speed;
        CircleProgressBar mProgressBar;
        CheckBox chooseButton;
    }

    /**
     * Scales by 1024 per step, but the first pass through the loop only advances countNum, so
     * dividing starts on the second pass. For 1536, pass 1 keeps 1536 and pass 2 gives 1.5,
     * printed as "1.5KB". 1024 itself is not above the limit and prints as "1024.0B". ROUND_UP
     * true keeps one decimal; false keeps none.
     */
    private String turnUntil(long sourceNum,boolean ROUND_UP){
        double Num = sourceNum;
        String Dw = "B";
        int countNum = 0;
        while (Num > 1024) {
            Dw = "B";
            if (countNum == 1) {
                Num = Num / 1024;
                Dw = "KB";
            } else if (countNum == 2) {
                Num = Num / 1024;
                Dw = "M";
            } else if (countNum == 3) {
                Num = Num / 1024;
                Dw = "G";
            } else if (countNum == 4) {
                Num = Num / 1024;
                Dw = "T";
            }
            countNum++;
        }
        DecimalFormat df = null;
        if (ROUND_UP) {
            df = new DecimalFormat("######0.0");
        } else {
            df = new DecimalFormat("######0");
        }
        return df.format(Num) + Dw;
    }

    /**
     * 设置是否进入删除状态
     * @param deleteState 为true时显示选择框，为false时隐藏选择框
     */
    public void turn2DeleteState(boolean deleteState){
        // Leaving delete mode makes getView untick rows and clear backSource as they are redrawn.
        // Entering it only shows the boxes.
        this.isDeleteState = deleteState;
        //刷新列表
        this.notifyDataSetChanged();
    }

    /**
     * Turns full-width characters into half-width ones. The ideographic space (12288) becomes a
     * plain space, and code points 65281 to 65374 are shifted down by 65248 to ASCII 33 to 126;
     * for example, full-width 'Ａ' (65313) becomes 'A' (65). input must not be null, since
     * toCharArray is called on it.
     */
    public static String ToDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }if (c[i]>65280&& c[i]<65375)
                c[i] = (char) (c[i] - 65248);
            }
        return new String(c);
    }

    /**
     * 描述：更新Listview
     *
     * @param datalist
     */
    public void setDataAndUpdateUI(List<TaskInfoBaseResponseModel> datalist) {
        // The new list is copied, not kept, and datalist must not be null.
        source.clear();
        source.addAll(datalist);
        // Ticks are reset because positions now refer to new tasks. backSource is cleared
        // with them.
        backSource.clear();
        initStateMap();
        notifyDataSetChanged();
    }

    /**
     * 描述：返回数据集
     *
     * @return
     */
    public List<TaskInfoBaseResponseModel> getDataList() {
        // Returns the live list, not a copy.
        return this.source;
    }

}
