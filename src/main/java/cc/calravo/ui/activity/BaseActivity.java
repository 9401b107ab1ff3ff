package cc.calravo.ui.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import cc.calravo.util.UIUtils;

/**
 * Common base of the app's own screens. It is a SherlockFragmentActivity so that subclasses get
 * the support fragment manager, the ABS action bar and the ABS menu callbacks.
 */
public class BaseActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate so that this screen is already counted as shown by
		// UIUtils.isActivityRunning.
		UIUtils.trackActivities(getApplication());
		super.onCreate(savedInstanceState);
	}
}
