/*
 * Loads the registration layout and places a RegesterFragment in its layout_main container.
 */
package cc.calravo.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.ui.RegesterFragment;

public class RegesterActivity extends BaseActivity{
	/**
	 * Assigned only on first creation. After a restore this field stays null, even though the
	 * fragment manager has put the fragment back.
	 */
	private RegesterFragment regesterFragment;
	public TextView tvTitle, tvBack, tvOk;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regester_main);
		// Only on first creation. After a restore the fragment manager puts the fragment back.
		if(savedInstanceState==null){
			FragmentManager fm=getSupportFragmentManager();
			FragmentTransaction transaction =fm.beginTransaction();
			regesterFragment=new RegesterFragment();
			transaction.add(R.id.layout_main, regesterFragment);
			transaction.commit();
		}
	}

}
