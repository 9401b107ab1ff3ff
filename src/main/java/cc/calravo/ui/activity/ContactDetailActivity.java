/*
 * Shows a ContactDetailFragment whose arguments are the KEY_CONTACT_BUNDLE bundle from the intent,
 * as built in ChatRoomActivity.goToContactInfo.
 */
package cc.calravo.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import cc.calravo.R;
import cc.calravo.ui.ContactDetailFragment;

public class ContactDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_detail_activity);

        // Only added on first creation, so a recreated activity keeps the fragment the manager
        // restored instead of stacking a second one.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            ContactDetailFragment contactDetailFragment = new ContactDetailFragment();
            Bundle data = getIntent().getBundleExtra("KEY_CONTACT_BUNDLE");
            contactDetailFragment.setArguments(data);
            transaction.add(R.id.layout_detail_main, contactDetailFragment);
            transaction.commit();
        }

    }

}
