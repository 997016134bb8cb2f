/*
 * Feeds a ListView with share accounts, one text row per account showing its user account name.
 * Accounts for which isHasOnline() is true get the normal text color and stay selectable; the
 * others get the secondary color and isEnabled reports them disabled. The backing list is changed
 * only inside Runnables handed to ThreadUtils.runOnUIThread with the adapter's Handler, and each
 * change ends with notifyDataSetChanged.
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
import com.priviren.xcloud.domain.ShareAccount;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *共享好友选择空间Adapter
 */
public class XCloudShareFriendExtractAdapter extends BaseAdapter implements AdapterInterface
{
	private Context context;
	private LayoutInflater inflater;
	private Handler mHandler = new Handler();
	private ListView listView;
	/**
	 * Rows in display order; package-private, so other classes in this package can reach it
	 * directly.
	 */
	List<ShareAccount> shareAccountList = new ArrayList<ShareAccount>();
	
	public XCloudShareFriendExtractAdapter(Context context, ListView listView)
	{
		this.context = context;
		this.listView = listView;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount()
	{
		return shareAccountList == null ? 0 : shareAccountList.size();	
	}
	
	@Override
	public Object getItem(int position)
	{
		// The null check covers only the list itself; a position outside its range still throws
		// IndexOutOfBoundsException.
		return shareAccountList == null ? null : shareAccountList.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		if(convertView == null)
        {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.xcloud_share_friend_list_item, null);	
			viewHolder.devcName = (TextView) convertView.findViewById(R.id.folderName);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Entries are assumed non-null; the color is set on every bind because a recycled row
		// keeps the previous account's color.
		ShareAccount shareAccount = (ShareAccount) getItem(position);
		if(shareAccount.isHasOnline())
			viewHolder.devcName.setTextColor(context.getResources().getColor(R.color.list_item_text_color_public));
		else
			viewHolder.devcName.setTextColor(context.getResources().getColor(R.color.list_item_sub_text_color_public));
		
		viewHolder.devcName.setText(shareAccount.getShareUserAccount());
		
		return convertView;
	}
	
	/**
	 * Offline accounts cannot be clicked; online ones fall back to BaseAdapter's default of true.
	 */
	@Override
	public boolean isEnabled(int position)
	{
		ShareAccount shareAccount = (ShareAccount) getItem(position);
		if(!shareAccount.isHasOnline())
			return false;
		
		return super.isEnabled(position);
	}
	
	class ViewHolder
	{
		TextView devcName;
	}
	
	@Override
	public void updateUI()
	{
		ThreadUtils.runOnUIThread(mHandler, new Runnable()
		{
			@Override
			public void run()
			{
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Appends to the current rows; a null list is ignored, and the unchecked cast means it must
	 * hold ShareAccount objects.
	 */
	@Override
	public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp)
	{
		ThreadUtils.runOnUIThread(mHandler, new Runnable()
		{
			@Override
			public void run()
			{
				if(dataListTemp != null)
				{
					shareAccountList.addAll((List<ShareAccount>)dataListTemp);
					notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void setDataAndUpdateUI(List<? extends Domain> dataListTemp)
	{
		setDataAndUpdateUI(dataListTemp, null);
	}

	/**
	 * Replaces the rows only when the list is not null; the callback runs before
	 * notifyDataSetChanged, so it sees the new data before the list is redrawn.
	 */
	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp, final CallBack callback)
	{
		ThreadUtils.runOnUIThread(mHandler, new Runnable()
		{
			@Override
			public void run()
			{
				if (dataListTemp != null)
				{
					shareAccountList.clear();
					shareAccountList.addAll((List<ShareAccount>) dataListTemp);
					
					if(callback != null)
						callback.call();
					
					notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Empties the list unconditionally and redraws it with no rows.
	 */
	@Override
	public void clearDataAndUpdateUI()
	{
		ThreadUtils.runOnUIThread(mHandler, new Runnable()
		{
			@Override
			public void run()
			{
				shareAccountList.clear();
				notifyDataSetChanged();
			}
		});
	}
}
