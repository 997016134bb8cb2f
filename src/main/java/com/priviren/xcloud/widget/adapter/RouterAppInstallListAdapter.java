/*
 * Backs a ListView of router plugin apps, showing each app's name, a rounded-corner icon, and
 * either an install button or an installed label depending on whether the app id is in pluginsIds.
 * List changes go through AdapterInterface methods that post onto the UI thread with a Handler.
 * setPluginsIds only swaps the id list, so a refresh such as updateUI is needed before rows
 * reflect it. Install-button clicks are forwarded to an OnItemViewClickListener with the row
 * position. Row widgets are tagged with the public prefixes plus position so they can be found
 * with findViewWithTag.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerInstalledApps;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerPlugin;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.interfaces.ImageCallback;
import com.priviren.xcloud.interfaces.OnItemViewClickListener;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class RouterAppInstallListAdapter extends BaseAdapter implements AdapterInterface {
    private Context mContext;
    private List<RouterPluginManagerPlugin> routerPluginManagerPluginList;
    private List<RouterPluginManagerInstalledApps> routerPluginManagerInstalledApps;
    /**
     * Ids of installed plugins, checked with contains for each row; getView needs it to be
     * non-null.
     */
    private List<String> pluginsIds;
    private LayoutInflater layoutInflater;
    private Handler handler;
    private OnItemViewClickListener onItemButtonListener;
    private ListView listView;
    /**
     * Tag prefixes joined with a row position, e.g. "installBtn" + 3 for the fourth row's button.
     */
    public static final String IMG_TAG_PREFIX = "installImg";
    public static final String TXV_TAG_PREFIX = "installInfo";
    public static final String BTN_TAG_PREFIX = "installBtn";

    public RouterAppInstallListAdapter(Context context, ListView listView) {
        this.handler = new Handler();
        this.routerPluginManagerPluginList = new ArrayList<RouterPluginManagerPlugin>();
        this.routerPluginManagerInstalledApps = new ArrayList<RouterPluginManagerInstalledApps>();
        this.pluginsIds = new ArrayList<String>();
        this.mContext = context;
        this.listView = listView;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if (routerPluginManagerInstalledApps == null) {
            return 0;
        }
        return routerPluginManagerInstalledApps.size();
    }

    @Override
    public Object getItem(int position) {
        if (routerPluginManagerInstalledApps == null) {
            return null;
        }
        return (RouterPluginManagerInstalledApps) routerPluginManagerInstalledApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.router_app_install_list_item, null);
            holder.appIconImg = (ImageView) convertView.findViewById(R.id.appIconImg);
            holder.appName = (TextView) convertView.findViewById(R.id.appName);
            holder.appSize = (TextView) convertView.findViewById(R.id.appSize);
            holder.installInfoTxv = (TextView) convertView.findViewById(R.id.installInfoTxv);
            holder.installImg = (ImageView) convertView.findViewById(R.id.installImg);
            holder.installBtn = (Button) convertView.findViewById(R.id.installBtn);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rows whose element is null are returned without binding.
        RouterPluginManagerInstalledApps temp = (RouterPluginManagerInstalledApps) routerPluginManagerInstalledApps.get(position);
        if(temp != null) {
            holder.appSize.setVisibility(View.GONE);
            holder.appName.setText(temp.getApp_name());
            // Defaults are reset first because convertView may be a recycled row; an installed app
            // then shows the success label instead of the button.
            boolean isInstalled = pluginsIds.contains(temp.getApp_id());
            holder.installInfoTxv.setVisibility(View.GONE);
            holder.installBtn.setVisibility(View.VISIBLE);
            if (isInstalled) {
                holder.installInfoTxv.setText(Global.getInstance().getApplicationContext().getString(R.string.xrouter_plugin_intall_success_status_text));
                holder.installInfoTxv.setVisibility(View.VISIBLE);
                holder.installBtn.setVisibility(View.GONE);
            }
            // A size of zero or less shows a placeholder string instead of a formatted size.
            if(temp.getSize() > 0) {
                holder.appSize.setText(FileUtil.formateFileSizeUnit(temp.getSize(), 2));
            } else {
                holder.appSize.setText(R.string.router_app_filesize_empty_text);
            }
            final String url = temp.getIcon_url();
            // The URL tag lets the load callback find this icon; once the row is recycled for
            // another app the tag changes, and a late image no longer lands on it.
            holder.appIconImg.setTag(url);
            // A non-null return is shown at once; otherwise the default icon is shown, and the
            // callback sets the image when one is delivered.
            Drawable drawable = AsyncThumbnailLoader.getInstance(mContext.getApplicationContext())
                  .loadDrawable(url, true, AsyncThumbnailLoader.ImageHandleType.ROUND_CORNER,
                        new ImageCallback() {
                           @Override
                           public void imageLoaded(Drawable imageDrawable) {
                              if (imageDrawable != null) {
                                 // Looks the view up by URL instead of using the holder, because
                                 // by then the holder may be bound to a different row.
                                 ImageView imageViewByTag = (ImageView) listView.findViewWithTag(url);
                                 if (imageViewByTag != null) {
                                    imageViewByTag.setImageDrawable(imageDrawable);
                                 }
                              }
                           }
                        }, 0, 0);
            if (drawable != null) {
                holder.appIconImg.setImageDrawable(drawable);
            } else {
                holder.appIconImg.setImageResource(R.drawable.router_plugin_default_icon);
            }
            // A new listener on each bind captures the current position, since a recycled button
            // would otherwise report its old row; the parent argument is passed as null.
            holder.installBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   if (onItemButtonListener != null) {
                      onItemButtonListener.onItemViewClick(null, v, position);
                   }
                }
            });
            
            holder.installInfoTxv.setTag(TXV_TAG_PREFIX + position);
            holder.installImg.setTag(IMG_TAG_PREFIX + position);
            holder.installBtn.setTag(BTN_TAG_PREFIX + position);
        }
        return convertView;
    }

    /**
     * Replaces the reference without redrawing; rows change only after the next refresh.
     */
    public void setPluginsIds(List<String> pluginsIds) {
        this.pluginsIds = pluginsIds;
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
        ThreadUtils.runOnUIThread(handler, new Runnable() {
            @Override
            public void run() {
                if (dataListTemp != null) {
                    // Unchecked cast: elements that are not RouterPluginManagerInstalledApps fail
                    // later, where getView reads them.
                    routerPluginManagerInstalledApps.addAll((List<RouterPluginManagerInstalledApps>) dataListTemp);
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
        setDataAndUpdateUI(dataListTemp, null);
    }

    @Override
    public synchronized void setDataAndUpdateUI(final List<? extends Domain> dataListTemp, final CallBack callback) {
        ThreadUtils.runOnUIThread(handler, new Runnable() {
            @Override
            public void run() {
                if (dataListTemp != null) {
                    routerPluginManagerInstalledApps.clear();
                    routerPluginManagerInstalledApps.addAll((List<RouterPluginManagerInstalledApps>) dataListTemp);
                    notifyDataSetChanged();
                    if (callback != null) {
                        callback.call();
                    }
                }
            }
        });
    }

    @Override
    public void clearDataAndUpdateUI() {
        ThreadUtils.runOnUIThread(handler, new Runnable() {
            @Override
            public void run() {
                routerPluginManagerInstalledApps.clear();
                notifyDataSetChanged();
            }
        });
    }
    
    
    /**
     * Holds a row's child views in its tag so a recycled row skips findViewById.
     */
    class ViewHolder {
        private ImageView appIconImg;
        private ImageView installImg;
        private TextView appName;
        private TextView appSize;
        private TextView installInfoTxv;
        private Button installBtn;
    }

    public OnItemViewClickListener getOnItemButtonListener() {
        return onItemButtonListener;
    }

    /**
     * Receives install-button clicks; with no listener set, clicks are ignored.
     */
    public void setOnItemButtonListener(OnItemViewClickListener onItemButtonListener) {
        this.onItemButtonListener = onItemButtonListener;
    }

}
