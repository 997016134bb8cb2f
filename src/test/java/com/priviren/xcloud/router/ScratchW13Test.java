package com.priviren.xcloud.router;

import android.widget.GridView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.services.impl.MainAppManager;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.activity.RouterManagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchW13Test {
	private RouterPhone phone;

	@Before
	public void setUp() {
		phone = new RouterPhone();
	}

	@After
	public void tearDown() {
		phone.close();
	}

	@Test
	public void tiles() {
		phone.login();
		MainActivity main = phone.open(MainActivity.class, null);
		RouterPhone.sleep(500);
		phone.pump();
		GridView grid = (GridView) main.findViewById(R.id.mainAppGridView);
		int pos = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			MainAppManager.MainApp app = (MainAppManager.MainApp) grid.getAdapter().getItem(i);
			System.out.println("DBG tile " + i + " " + app.getMainAppType() + " " + app.getMainAppUseableStatus());
			if (app.getMainAppType() == com.priviren.xcloud.type.MainAppType.XROUTER_MANAGER) pos = i;
		}
		System.out.println("DBG child count " + grid.getChildCount() + " pos " + pos + " dialog=" + RouterPhone.dialog());
		grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, pos);
		phone.pump();
		RouterManagerActivity rm = phone.follow(main, RouterManagerActivity.class, 10000);
		System.out.println("DBG opened " + rm);
	}
}
