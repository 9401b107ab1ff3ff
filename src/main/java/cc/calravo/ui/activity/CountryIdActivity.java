/*
 * Hosts a CountryIdFragment, with no arguments, in layout_countrymain.
 */
package cc.calravo.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cc.calravo.R;
import cc.calravo.ui.CountryIdFragment;

public class CountryIdActivity extends BaseActivity {
	
	/**选择国家编号 fragment*/
	private CountryIdFragment countryIdFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country_main);
		// Only added on first creation, so a recreated activity keeps its restored fragment rather
		// than adding a duplicate.
		if (savedInstanceState == null) {
			countryIdFragment = new CountryIdFragment();
		
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transcation = fm.beginTransaction();
			transcation.add(R.id.layout_countrymain, countryIdFragment);
			transcation.commit();
		}
	}

}
