/*
 * Hosts a ClauseFragment in layout_main and forwards the USER_PHONE and COUNTRY_ID intent extras
 * to it as arguments.
 */
package cc.calravo.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cc.calravo.R;
import cc.calravo.ui.ClauseFragment;

public class ClauseActivity extends BaseActivity {
	
	/** 显示的fragment*/
	private ClauseFragment clauseFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clause_main);
		
		// The fragment is added only on first creation. On recreation the fragment manager
		// restores it, and clauseFragment is then left null.
		if (savedInstanceState == null) {
			clauseFragment = new ClauseFragment();
		
			String phone = getIntent().getStringExtra("USER_PHONE");
			String countryId = getIntent().getStringExtra("COUNTRY_ID");
			Bundle bundle = new Bundle();
			bundle.putString("USER_PHONE", phone);
			bundle.putString("COUNTRY_ID", countryId);
			clauseFragment.setArguments(bundle);
		
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.layout_main, clauseFragment);
			transaction.commit();
		}
	}
}
