/*
 * Verification screen: hosts VerificationFragment in the layout_main container and passes it the
 * USER_PHONE extra as an argument. The back key is first passed to the fragment's onBack and then
 * to the default handling.
 */
package cc.calravo.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import cc.calravo.R;
import cc.calravo.ui.VerificationFragment;

/**
 * 验证页
 */
public class VerificationActivity extends BaseActivity {

	private VerificationFragment verificationFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verification_main);
		FragmentManager fm = getSupportFragmentManager();
		// After a restore the fragment manager has put the fragment back already.
		verificationFragment = (VerificationFragment) fm.findFragmentById(R.id.layout_main);
		if (verificationFragment == null) {
			FragmentTransaction transaction = fm.beginTransaction();
			verificationFragment = new VerificationFragment();
			// Null if the caller sent no phone; it is placed in the bundle as it is.
			String phone = this.getIntent().getStringExtra("USER_PHONE");
			Bundle bundle = new Bundle();
			bundle.putString("USER_PHONE", phone);
			verificationFragment.setArguments(bundle);
			transaction.add(R.id.layout_main, verificationFragment);
			transaction.commit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The fragment hears about back first. This method then returns the result of super,
			// so the default handling still decides whether back finishes the activity.
			verificationFragment.onBack();
		}
		return super.onKeyDown(keyCode, event);
	}
}
