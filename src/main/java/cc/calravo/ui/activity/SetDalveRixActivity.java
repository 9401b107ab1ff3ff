/*
 * Hosts SetDalveRixFragment in a full-screen FrameLayout created in code with the fixed id
 * ROOT_ID. The title feature is requested before super.onCreate, so it is in place before any
 * content is set. The fragment is added only on first creation. The support action bar, when there
 * is one, is hidden on every creation.
 */
package cc.calravo.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import cc.calravo.ui.SetDalveRixFragment;

import com.actionbarsherlock.app.ActionBar;

public class SetDalveRixActivity extends BaseActivity {
	private final int ROOT_ID=10001; 
	private SetDalveRixFragment fragment;
	private FragmentManager fm;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if(savedInstanceState==null){
			FrameLayout frame=new FrameLayout(this);
			frame.setId(ROOT_ID);
			setContentView(frame,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			fragment=new SetDalveRixFragment();
			fm=getSupportFragmentManager();
			
			FragmentTransaction ft=fm.beginTransaction();
			// commit only schedules the add; the fragment is attached later on the main thread.
			ft.add(ROOT_ID, fragment).commit();
		}
		ActionBar actionBar=getSupportActionBar();
		if(actionBar!=null){
			actionBar.hide();
		}
	}

}
