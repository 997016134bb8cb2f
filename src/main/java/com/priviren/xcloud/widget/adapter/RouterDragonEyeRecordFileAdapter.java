/*
 * Shows the names of cameras in list rows, one per entry, with no selection or status markers. The
 * list is filled and changed only through the AdapterInterface methods. Each of them hands its
 * work to ThreadUtils.runOnUIThread with the adapter's Handler and finishes with
 * notifyDataSetChanged, so a change to the data and the redraw that shows it are always posted
 * together.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCamera;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.util.ThreadUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RouterDragonEyeRecordFileAdapter extends BaseAdapter implements AdapterInterface {

    private Context mContext;
    /**
     * Created once and never reassigned, so getCount's null branch never applies and an empty list
     * gives a count of 0.
     */
    private List<RouterDragonEyeCamera> routerDragonEyeCameraList = new ArrayList<RouterDragonEyeCamera>();
    private LayoutInflater layoutInflater;
    private ListView listView;
    /**
     * Built with no arguments, so it binds to the looper of the thread that constructs the
     * adapter; every data change below is posted through it.
     */
    private Handler handler = new Handler();

    public RouterDragonEyeRecordFileAdapter(Context context, ListView listView) {
        this.mContext = context;
        this.listView = listView;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return routerDragonEyeCameraList == null ? 0 : routerDragonEyeCameraList.size();
    }

    @Override
    public Object getItem(int position) {
        return routerDragonEyeCameraList == null ? 0 : (Serializable) routerDragonEyeCameraList.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Row views are recycled: a fresh row is inflated and its name view cached in the tag, and
     * later binds reuse that cached view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.dragon_eye_camera_record_list_item, null);
            viewHolder.recordCameraName = (TextView) convertView.findViewById(R.id.cameraName);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        RouterDragonEyeCamera routerDragonEyeCamera = routerDragonEyeCameraList.get(position);
        // Only the name is bound; a null element leaves the recycled row's previous text in place.
        if (routerDragonEyeCamera != null) {

            viewHolder.recordCameraName.setText(routerDragonEyeCamera.getName());
        }
        return convertView;
    }

    @Override
    public void updateUI() {

        ThreadUtils.runOnUIThread(handler, new Runnable() {

            @Override
            public void run() {
                RouterDragonEyeRecordFileAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {

        ThreadUtils.runOnUIThread(handler, new Runnable() {

            @Override
            public void run() {
                // Appends without clearing, so calling it twice with the same list shows each
                // camera twice; null adds nothing but still redraws.
                if (dataListTemp != null) {
                    routerDragonEyeCameraList.addAll((List<RouterDragonEyeCamera>) dataListTemp);
                }
                RouterDragonEyeRecordFileAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setDataAndUpdateUI(List<? extends Domain> dataListTemp) {

        setDataAndUpdateUI(dataListTemp, null);
    }

    @Override
    public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp, final CallBack callback) {

        ThreadUtils.runOnUIThread(handler, new Runnable() {

            @Override
            public void run() {

                // Replaces the rows only when a list is given; null keeps the current rows.
                if (dataListTemp != null) {
                    routerDragonEyeCameraList.clear();
                    routerDragonEyeCameraList.addAll((List<RouterDragonEyeCamera>) dataListTemp);
                }
                RouterDragonEyeRecordFileAdapter.this.notifyDataSetChanged();
                // Runs after the redraw has been requested, so the callback sees the new count.
                if (callback != null) {
                    callback.call();
                }
            }
        });

    }

    @Override
    public void clearDataAndUpdateUI() {

        ThreadUtils.runOnUIThread(handler, new Runnable() {

            @Override
            public void run() {
                // Empties the rows in the same posted task as the redraw, so the list never shows
                // a count that disagrees with its contents.
                routerDragonEyeCameraList.clear();
                RouterDragonEyeRecordFileAdapter.this.notifyDataSetChanged();
            }
        });
    }

    class ViewHolder {
        TextView recordCameraName;
    }

}
