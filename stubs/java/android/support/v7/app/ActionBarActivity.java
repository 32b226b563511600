/*
 * Stand-in for AppCompat's android.support.v7.app.ActionBarActivity (AppCompat is not on Maven
 * Central): a support-v4 FragmentActivity whose support action bar is the platform action bar.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	/**
	 * Null when the window has no action bar.
	 */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar platformActionBar = getActionBar();
		return platformActionBar == null ? null : new ActionBar(platformActionBar);
	}
}
