/*
 * Shows a grid of MainApp entries, taking each cell's icon, label and label colour from
 * MainAppManager using the entry's type and usable status. The list is changed only inside
 * runnables handed to ThreadUtils.runOnUIThread with the adapter's handler. Each of those
 * runnables ends with notifyDataSetChanged, and getView reads the list when it binds a cell.
 */
package com.priviren.xcloud.widget.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.services.impl.MainAppManager;
import com.priviren.xcloud.services.impl.MainAppManager.MainApp;
import com.priviren.xcloud.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 主智能应用界面状态模块
 */
public class MainAppGridViewAdapter extends BaseAdapter implements AdapterInterface {
    /**
     * Grid position equals index in this list.
     */
    private List<MainApp>   dataList        = new ArrayList<MainApp>();
    private LayoutInflater layoutInflater;
    private Activity context;
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
     * the adapter.
     */
    private Handler handler=new Handler();
    private GridView gridView;


    public MainAppGridViewAdapter(Activity context,GridView gridView) {
        this.context = context;
        this.gridView=gridView;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return dataList != null ? dataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ItemViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ItemViewHolder();
            convertView = layoutInflater.inflate(R.layout.main_app_grid_view_item_layout, null);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.mainAppItemIcon);
            viewHolder.label = (TextView) convertView.findViewById(R.id.mainAppItemLabel);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ItemViewHolder) convertView.getTag();
        }

        if (position >= 0 && position <= getCount() - 1) {
            MainApp mainApp = (MainApp) getItem(position);
            if (mainApp != null) {

                // The icon depends on both type and usable status, the label text on type alone,
                // and the label colour on status alone. The icon is applied as the view
                // background.
                int resId = MainAppManager.getMainAppIconResId(mainApp.getMainAppType(),
                        mainApp.getMainAppUseableStatus());
                viewHolder.icon.setBackgroundResource(resId);

                resId = MainAppManager.getMainAppLabelResId(mainApp.getMainAppType());
                viewHolder.label.setText(resId);
                viewHolder.label.setTextColor(context.getResources().getColor(
                        MainAppManager.getMainAppLabelColorResId(mainApp.getMainAppUseableStatus())));
            }
        }
        return convertView;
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

    @Override
    public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
        ThreadUtils.runOnUIThread(handler,new Runnable() {
            @Override
            public void run() {
                if (dataListTemp != null) {
                    // The cast is unchecked, so elements that are not MainApp fail later in
                    // getView's cast.
                    dataList.addAll((List<MainApp>) dataListTemp);
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void clearDataAndUpdateUI() {
        ThreadUtils.runOnUIThread(handler,new Runnable() {
            @Override
            public void run() {
                dataList.clear();
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setDataAndUpdateUI(List<? extends Domain> dataListTemp) {
            setDataAndUpdateUI(dataListTemp,null);
    }

    @Override
    public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp, final CallBack callback) {
        ThreadUtils.runOnUIThread(handler,new Runnable() {
            @Override
            public void run() {
                if (dataListTemp != null) {
                    dataList.clear();
                    dataList.addAll((List<MainApp>) dataListTemp);
                    notifyDataSetChanged();

                    if(callback!=null)callback.call();
                }
            }
        });
    }


    private class ItemViewHolder {
        ImageView icon;
        TextView label;
    }
}
