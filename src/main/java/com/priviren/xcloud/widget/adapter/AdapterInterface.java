package com.priviren.xcloud.widget.adapter;

import java.util.List;

import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.interfaces.CallBack;

/**
 * Adapters whose list data is replaced, extended or cleared from any thread; the list view is
 * refreshed on the UI thread.
 */
public interface AdapterInterface {
	/** Appends the items and refreshes the view */
	public void addDataAndUpdateUI(List<? extends Domain> dataList);

	/** Replaces the items and refreshes the view */
	public void setDataAndUpdateUI(List<? extends Domain> dataList);

	/** Replaces the items, refreshes the view, then runs callback (may be null) */
	public void setDataAndUpdateUI(List<? extends Domain> dataList, CallBack callback);

	/** Removes all items and refreshes the view */
	public void clearDataAndUpdateUI();

	/** Refreshes the view with the current items */
	public void updateUI();
}
