package cc.calravo.ui;

import android.support.v4.app.Fragment;

/**
 * Common base of the registration and detail fragments. It stays a plain support Fragment, not a
 * SherlockFragment, because RegesterFragment overrides the platform onCreateOptionsMenu.
 */
public class BaseFragment extends Fragment {

}
