/*
 * Adds nothing to ImageShareAdapter: the rows and the null handling are the same, under a separate
 * type.
 */
package com.priviren.xcloud.widget.adapter;

import android.app.Activity;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Apps that can receive the shared text: icon and name of each target, in the rows of
 * ImageShareAdapter.
 */
public class TextShareAdapter extends ImageShareAdapter {

	public TextShareAdapter(Activity activity, List<ResolveInfo> resolveInfoList) {
		super(activity, resolveInfoList);
	}
}
