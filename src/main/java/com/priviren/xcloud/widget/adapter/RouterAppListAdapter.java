/*
 * Shows router plugins in a ListView, one row each with the plugin name, an icon loaded through
 * AsyncThumbnailLoader and a version-status text. Every data change is posted through
 * ThreadUtils.runOnUIThread with the adapter's Handler, where it changes the list and then calls
 * notifyDataSetChanged. View tags connect rows to later updates. The icon ImageView is tagged with
 * its URL so the image callback can find the row. The status TextView is tagged "desc" plus the
 * plugin ID so setPlatformDataAndUpdateUI can find it, which means that call only reaches rows
 * getView has already bound.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerPlugin;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginPlatformResponse;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.interfaces.ImageCallback;
import com.priviren.xcloud.type.CompareResult;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class RouterAppListAdapter extends BaseAdapter implements AdapterInterface {
    
    /**
     * Prefix for the status TextView tag; for plugin ID 7 the tag is "desc7", which both getView
     * and setPlatformDataAndUpdateUI build the same way.
     */
    private static final String VERSION_DESC_TAG = "desc";
    
    private Context mContext;
    
    private ListView listView;

    /**
     * Backing list, changed only inside the posted runnables below, so reads in getView and the
     * changes both happen on the Handler's thread.
     */
    private List<RouterPluginManagerPlugin> routerPluginManagerPluginList = new ArrayList<RouterPluginManagerPlugin>();
    
    private LayoutInflater layoutInflater;
    
    /**
     * Created with the adapter, so it is bound to the Looper of the thread that constructs it.
     */
    private Handler handler = new Handler();
    
    public RouterAppListAdapter(Context mContext, ListView listView){
        this.mContext = mContext;
        this.listView = listView;
        this.layoutInflater = LayoutInflater.from(mContext);
    }
    
    public int getCount() {
        return routerPluginManagerPluginList == null ? 0 : routerPluginManagerPluginList.size();
    }

    @Override
    public Object getItem(int position) {
        return routerPluginManagerPluginList == null ? null : routerPluginManagerPluginList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Reuses convertView and its ViewHolder when given one, so findViewById runs only for newly
     * inflated rows.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        
        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.router_app_list_item, null);
            viewHolder.appIconImg = (ImageView) convertView.findViewById(R.id.appIconImg);
            viewHolder.appName = (TextView) convertView.findViewById(R.id.appName);
            viewHolder.appVersionDesc = (TextView)convertView.findViewById(R.id.appVersionDesc);
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolder) convertView.getTag();
        }

        // There is no bounds check here, so position must be below getCount().
        final RouterPluginManagerPlugin routerAppDomain = routerPluginManagerPluginList.get(position);
        if(routerAppDomain != null){
            String versionDescTag = VERSION_DESC_TAG+routerAppDomain.getPluginID();
            // A null tag means a fresh row. A different tag means the recycled row last showed
            // another plugin, so its old status is hidden and cleared. The same tag keeps any
            // status set earlier by setPlatformDataAndUpdateUI.
            if(viewHolder.appVersionDesc.getTag() != null && !versionDescTag.equals(viewHolder.appVersionDesc.getTag())){
                viewHolder.appVersionDesc.setVisibility(View.GONE);
                viewHolder.appVersionDesc.setText(null);
            }
            viewHolder.appVersionDesc.setTag(versionDescTag);
            viewHolder.appName.setText(routerAppDomain.getPluginName());
            final String url = routerAppDomain.getPluginIconPath();
            // The URL tag lets the async callback find the row that still shows this icon; if the
            // row has been rebound to another URL, the lookup no longer returns it.
            viewHolder.appIconImg.setTag(url);
            // A non-null return is shown at once below. Otherwise the default icon stays until the
            // callback sets the loaded drawable.
            Drawable cachedImageDrawable = AsyncThumbnailLoader.getInstance(mContext.getApplicationContext()).loadDrawable(url, new ImageCallback(){

                @Override
                public void imageLoaded(Drawable imageDrawable) {
                    if(imageDrawable != null){
                        // The view is looked up again when the image arrives rather than captured
                        // now, because by then this row may have been recycled.
                        ImageView imageViewStub = (ImageView) listView.findViewWithTag(url);
                        if(imageViewStub != null){
                            imageViewStub.setImageDrawable(imageDrawable);
                        }
                    }
                }
            }, AsyncThumbnailLoader.ImageHandleType.ROUND_CORNER, 0, 0);
            
            if(cachedImageDrawable != null){
            	viewHolder.appIconImg.setImageDrawable(cachedImageDrawable);
            } else {
            	viewHolder.appIconImg.setImageResource(R.drawable.router_plugin_default_icon);
            }
        }
        return convertView;
    }

	@Override
	public void updateUI() {
		// Only posts a refresh; the list itself is unchanged.
		ThreadUtils.runOnUIThread(handler, new Runnable(){

			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	@Override
    public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
        ThreadUtils.runOnUIThread(handler, new Runnable(){

            @Override
            public void run() {
					// A null list is ignored; otherwise elements are appended after the current
					// ones and must be RouterPluginManagerPlugin.
					if(dataListTemp != null){
					    routerPluginManagerPluginList.addAll((List<RouterPluginManagerPlugin>)dataListTemp);
					    notifyDataSetChanged();
					}
            }
            
        });
    }
	
	@Override
	public void setDataAndUpdateUI(List<? extends Domain> dataListTemp) {
	    setDataAndUpdateUI(dataListTemp,null);
	}


    /**
     * The lock covers only posting the runnable; the replace itself runs later on the Handler's
     * thread.
     */
    @Override
    public synchronized void setDataAndUpdateUI(final List<? extends Domain> dataListTemp,final CallBack callbank) {
        ThreadUtils.runOnUIThread(handler, new Runnable(){
            
            @Override
            public void run() {
                // For a null list, the current data stays and the callback is not called;
                // otherwise the callback runs after notifyDataSetChanged.
                if(dataListTemp != null){
                    routerPluginManagerPluginList.clear();
                    routerPluginManagerPluginList.addAll((List<RouterPluginManagerPlugin>)dataListTemp);
                    notifyDataSetChanged();
                    if(callbank != null){
                        callbank.call();
                    }
                }
            }
            
        });
    }
	
	@Override
    public void clearDataAndUpdateUI() {
        ThreadUtils.runOnUIThread(handler, new Runnable(){
            
            @Override
            public void run() {
                routerPluginManagerPluginList.clear();
                notifyDataSetChanged();
            }
            
        });
    }

	/**
	 * A null list posts nothing. Rows not currently attached to the ListView are skipped, and
	 * their status is reset when getView rebinds them.
	 */
	public void setPlatformDataAndUpdateUI(final List<RouterPluginPlatformResponse> routerPluginPlatformResponseList){
	    if(routerPluginPlatformResponseList != null){
	    	ThreadUtils.runOnUIThread(handler, new Runnable(){

				@Override
				public void run() {
					for (RouterPluginPlatformResponse routerPluginPlatformResponse : routerPluginPlatformResponseList) {
	                    int pluginId = routerPluginPlatformResponse.getPluginId();
	                    CompareResult compareResult = routerPluginPlatformResponse.getCompareResult();
	                    // The lookup depends on getView having tagged the TextView with the same
	                    // "desc"+pluginId string.
	                    TextView versionDescTextView = (TextView) listView.findViewWithTag(VERSION_DESC_TAG+pluginId);
	                    if(versionDescTextView != null){
	                        // MORE_THAN shows router_plugin_need_update_text, LESS_THAN shows
	                        // router_plugin_need_update_app_text, and any other result hides the
	                        // text.
	                        switch (compareResult) {
	                        case MORE_THAN:
	                            versionDescTextView.setVisibility(View.VISIBLE);
	                            versionDescTextView.setText(R.string.router_plugin_need_update_text);
	                            break;
	                        case LESS_THAN:
	                            versionDescTextView.setVisibility(View.VISIBLE);
	                            versionDescTextView.setText(R.string.router_plugin_need_update_app_text);
	                            versionDescTextView.setVisibility(View.VISIBLE);
	                            break;
	                        default:
	                            versionDescTextView.setVisibility(View.GONE);
	                            break;
	                        }
	                    }
	                }
				}
	    		
	    	});
	        
	    }
	}

	
	/**
	 * Caches the three child views of a row; it is stored as the row's tag.
	 */
	class ViewHolder {
		ImageView appIconImg;
		TextView appName;
		TextView appVersionDesc;
	}

}
