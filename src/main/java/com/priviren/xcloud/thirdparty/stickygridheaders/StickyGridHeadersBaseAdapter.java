package com.priviren.xcloud.thirdparty.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter of a StickyGridHeadersGridView: the items of the ListAdapter are split into groups, each
 * shown under its header. Item positions run over all groups in order, without the headers.
 */
public interface StickyGridHeadersBaseAdapter extends ListAdapter {
	/** 第header组的条目数 */
	public int getCountForHeader(int header);

	/** 组(头部)的数量 */
	public int getNumHeaders();

	/** 第position组的头部视图 */
	public View getHeaderView(int position, View convertView, ViewGroup parent);
}
