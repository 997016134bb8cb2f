/*
 * Adds nothing to the support Fragment; subclasses share it as a common type.
 */
package com.priviren.xcloud.widget.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments of the widget screens.
 */
public class BaseFragment extends Fragment {

	public BaseFragment() {
		super();
	}
}
