/*
 * Lists contacts so the user can pick one, and returns the pick to the caller. The SELECT_TYPE
 * extra chooses between app friends and phone contacts, and SelectAdapter is then built over that
 * list and the ListView. Tapping a row returns the contact under SELECT_ITEM with result code 100
 * and finishes. The cancel button and the back key finish without setting a result, so the caller
 * sees a cancelled result; all three exits play the same animation.
 */
package cc.calravo.ui.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cc.calravo.R;
import cc.calravo.adapter.SelectAdapter;
import cc.calravo.bean.Contact;
import cc.calravo.db.DalveRixDataBase;
import cc.calravo.util.ContactsUtil;
import cc.calravo.util.Debug;

import java.util.List;

public class SelectPeopleActivity extends Activity{
	private final String TAG=SelectPeopleActivity.class.getSimpleName();
	private Button btnCancel;
	private ListView lvSelect;
	
	private ContentResolver resolver;
	private SelectAdapter seleAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_select_main);
			// Null when the caller sends no extra. The comparison below is called on the literal,
			// so null simply falls to the phone-contact branch.
			String strSele=getIntent().getStringExtra("SELECT_TYPE");
			Debug.i(TAG, "select people activity strSele"+strSele);
			
			resolver=getContentResolver();
			List<Contact> contacts;
			// "SELECT_DALVERIX" lists friends from the app database. Any other value, or a missing
			// extra, lists phone contacts.
			if("SELECT_DALVERIX".equals(strSele)){
				contacts=DalveRixDataBase.getDalveRixDataBase().queryFriends(resolver);
			}else{
				contacts=ContactsUtil.getContacts(this);
			}
			btnCancel=(Button) findViewById(R.id.btn_cancel);
			
			lvSelect=(ListView) findViewById(R.id.lv_select);
			// The adapter is given the ListView as well as the list.
			seleAdapter=new SelectAdapter(contacts, this, lvSelect);
			lvSelect.setAdapter(seleAdapter);
			
			lvSelect.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(seleAdapter!=null){
						// The tapped position indexes straight into the adapter's items.
						Contact contact=(Contact) seleAdapter.getItem(position);
						Intent data =new Intent(SelectPeopleActivity.this, CalraVoActivity.class);
						// The contact travels as an intent extra, so Contact must be Parcelable or
						// Serializable for this putExtra to compile.
						data.putExtra("SELECT_ITEM", contact);
						// The component named in the intent does not route it. setResult hands the
						// intent to whichever activity started this one for a result, and that
						// caller must check for code 100.
						SelectPeopleActivity.this.setResult(100, data);
						SelectPeopleActivity.this.overridePendingTransition(R.anim.splash_anim, R.anim.activity_t2b);
						SelectPeopleActivity.this.finish();
					}
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SelectPeopleActivity.this.overridePendingTransition(R.anim.splash_anim, R.anim.activity_t2b);
					SelectPeopleActivity.this.finish();
					
				}
			});
			
	}
	//退出的动画效果
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so the exit plays the same animation as cancel; every other key
		// goes to the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			SelectPeopleActivity.this.overridePendingTransition(R.anim.splash_anim, R.anim.activity_t2b);
			SelectPeopleActivity.this.finish();
			return true;
		}else{
	    return super.onKeyDown(keyCode, event);}
	}

}
