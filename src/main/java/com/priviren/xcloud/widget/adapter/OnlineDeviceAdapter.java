/*
 * Lists devices with their name and an icon that reflects connection status and device type. List
 * changes are posted to the handler and end in notifyDataSetChanged, which this class overrides,
 * like notifyDataSetInvalidated, to stop the last animation getView started before rows are
 * rebound. Connected devices get a static icon and connecting ones a freshly loaded animation.
 * Waiting ones restart the animation already on the icon's background, and disconnected or other
 * states hide the icon while keeping its space.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.Device.DeviceType;

import java.util.List;

public class OnlineDeviceAdapter extends BaseAdapter {
    private Context context;
    private List<Device> dataList;
    private ListView listView;
    private LayoutInflater layoutInflater;
    /**
     * Bound to the constructing thread's Looper; add, clear and set all run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Only the most recently started animation is tracked, so only that one is stopped on a
     * refresh.
     */
    private AnimationDrawable curAnimDrawable;

    public OnlineDeviceAdapter(Context context, List<Device> dataList, ListView listView) {
        this.context = context;
        this.dataList = dataList;
        this.listView = listView;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Appends on the handler's thread; a null list is ignored.
     */
    public void addDataAndUpdateUI(final List<Device> dataListTemp) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dataListTemp != null) {
                    dataList.addAll(dataListTemp);
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Empties the list in place, which also empties the list passed to the constructor.
     */
    public void clearDataAndUpdateUI() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dataList.clear();
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList == null ? 0 : dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView) {
            convertView = layoutInflater.inflate(R.layout.online_device_list_item, null);
            holder = new ViewHolder();
            holder.onlineDeviceName = (TextView) convertView
                    .findViewById(R.id.onlineDeviceName);
            holder.onlineDeviceIcon = (ImageView) convertView
                    .findViewById(R.id.onlineDeviceIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A row whose device is null keeps whatever name and icon its recycled view last showed.
        if (position >= 0 && position <= getCount() - 1) {
            Device device = (Device) getItem(position);
            if (null != device) {
                String deviceNameStr = device.getName();
                holder.onlineDeviceName.setText(deviceNameStr);
                Device.DeviceConnectStatus status = device.getConnectStatus();
                switch (status) {
                    case CONNECTED:
                        holder.onlineDeviceIcon.setVisibility(View.VISIBLE);
                        // DeviceType.WIN uses the first icon, types whose value
                        // DeviceType.isRouter accepts use the router icon, and all others use the
                        // nas icon; the CONNECTING case repeats this three-way choice with
                        // animations.
                        if (device.getDeviceType() == DeviceType.WIN) {
                            holder.onlineDeviceIcon
                                    .setBackgroundResource(R.drawable.online_device_icon1);
                        } else if (DeviceType.isRouter(device.getDeviceType().getValue())) {
                            holder.onlineDeviceIcon
                                    .setBackgroundResource(R.drawable.online_device_routher_icon1);
                        } else {
                            holder.onlineDeviceIcon
                                    .setBackgroundResource(R.drawable.online_device_nas_icon1);
                        }
                        break;
                    case CONNECTING:
                        holder.onlineDeviceIcon.setVisibility(View.VISIBLE);
                        AnimationDrawable ad = null;
                        if (device.getDeviceType() == DeviceType.WIN) {
                            // Each bind loads the animation from resources, sets it as the
                            // background and starts it, then records it as curAnimDrawable.
                            ad = (AnimationDrawable) context.getResources().getDrawable(
                                    R.drawable.online_device_connecting_anim);
                        } else if (DeviceType.isRouter(device.getDeviceType().getValue())) {
                            ad = (AnimationDrawable) context.getResources().getDrawable(
                                    R.drawable.online_device_router_connecting_anim);
                        } else {
                            ad = (AnimationDrawable) context.getResources().getDrawable(
                                    R.drawable.online_device_nas_connecting_anim);
                        }
                        holder.onlineDeviceIcon.setBackgroundDrawable(ad);
                        ad.start();
                        this.curAnimDrawable = ad;
                        break;
                    case WAITING:
                        holder.onlineDeviceIcon.setVisibility(View.INVISIBLE);
                        // The cast needs the icon's current background to be an AnimationDrawable,
                        // such as one left by an earlier CONNECTING bind of this row view; the
                        // icon is INVISIBLE, so the animation runs unseen.
                        AnimationDrawable animationDrawable = (AnimationDrawable) holder.onlineDeviceIcon
                                .getBackground();
                        animationDrawable.start();
                        this.curAnimDrawable = animationDrawable;
                        break;
                    case DISCONNECT:
                        holder.onlineDeviceIcon.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        holder.onlineDeviceIcon.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        }
        return convertView;
    }

    /**
     * Stops the tracked animation before the base class asks the list to rebind; rows still
     * connecting start a new one in getView.
     */
    @Override
    public void notifyDataSetChanged() {
        if (null != curAnimDrawable) {
            curAnimDrawable.stop();
        }
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        if (null != curAnimDrawable) {
            curAnimDrawable.stop();
        }
        super.notifyDataSetInvalidated();
    }

    /**
     * Replaces the list contents in place on the handler's thread; null leaves the list as it was.
     */
    public void setDataAndUpdateUI(final List<Device> dataListTemp) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dataListTemp != null) {
                    dataList.clear();
                    dataList.addAll(dataListTemp);
                    notifyDataSetChanged();
                }
            }
        });
    }

    private final class ViewHolder {
        TextView onlineDeviceName;
        ImageView onlineDeviceIcon;
    }
}
