package com.priviren.xcloud.router;

import android.app.Activity;

/**
 * Stands for the home screen in the router tests: the screen from which the home grid's router
 * tiles start the admin sign-in.
 */
public class RouterHostActivity extends Activity {
}
