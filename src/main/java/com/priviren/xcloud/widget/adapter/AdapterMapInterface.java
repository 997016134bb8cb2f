package com.priviren.xcloud.widget.adapter;

import java.util.Map;

import com.priviren.xcloud.interfaces.CallBack;

/**
 * Like AdapterInterface, for adapters whose data is a map.
 */
public interface AdapterMapInterface {
	/** Adds the entries and refreshes the view */
	public void addDataAndUpdateUI(Map<? extends Object, ? extends Object> dataMap);

	/** Replaces the entries and refreshes the view */
	public void setDataAndUpdateUI(Map<? extends Object, ? extends Object> dataMap);

	/** Replaces the entries, refreshes the view, then runs callback (may be null) */
	public void setDataAndUpdateUI(Map<? extends Object, ? extends Object> dataMap, CallBack callback);

	/** Removes all entries and refreshes the view */
	public void clearDataAndUpdateUI();

	/** Refreshes the view with the current entries */
	public void updateUI();
}
