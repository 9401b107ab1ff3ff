/*
 * Shows PrivacyPolicyFragment inside a FrameLayout built in code. The frame's id ROOTID is the
 * container the fragment is added to, and both are created only when there is no saved state.
 */
package cc.calravo.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cc.calravo.ui.PrivacyPolicyFragment;

public class PrivacyPolicyActivity extends BaseActivity {
	private final int ROOTID = 101; 
	private PrivacyPolicyFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			FrameLayout frame = new FrameLayout(this);
			// The id has to be set before the add, since the transaction finds its container view
			// by this id.
			frame.setId(ROOTID);
			fragment = new PrivacyPolicyFragment();
			setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(ROOTID, fragment).commit();
		}
		
	}
}
