/*
 * Shows a guide screen whose continue button opens a dialog asking whether to upload contacts, and
 * every answer ends in RegesterActivity. Accepting stores true under the phonebook key and opens
 * registration. Declining opens a second prompt. There, accepting does the same as before, while
 * declining opens registration and then stores false. Both dialogs share OnPositiveClickListener,
 * and the listeners write through the preference helper that onCreate fetches before init wires
 * the button.
 */
package cc.calravo.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cc.calravo.R;
import cc.calravo.preference.SettingSharedPreference;
import cc.calravo.util.Debug;
import cc.calravo.util.DialogUtil;

public class GuideActivity extends Activity {
	/**
	 * Points at the most recently created instance; it is assigned in onCreate.
	 */
	public static GuideActivity instance = null;
	private final String TAG = GuideActivity.class.getSimpleName();
	Button btnContinue;
	private Dialog dialog;
	private Dialog dialogAgain;
	private SettingSharedPreference share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);
		// Fetched before init, so by the time any dialog listener can run and write through it, it
		// is already set.
		share = SettingSharedPreference.getSharedPreferenceUtils();
		instance = this;
		init();

	}

	private void init() {
		btnContinue = (Button) findViewById(R.id.btn_guid_continue);

		btnContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showFirstDialog();
				// Only logs; the dialog shown above decides what happens next.
				Debug.i(TAG, "进入注册界面");
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	private void showFirstDialog() {
		String title = getString(R.string.register_dialog_title);
		String message = getString(R.string.register_dialog_message);
		String positive = getString(R.string.register_dialog_btn_posi);
		String negative = getString(R.string.register_dialog_btn_noti);
		dialog = DialogUtil.showConfirmAndCancelDialog(this, title, message,
				positive, negative, new OnPositiveClickListener(),
				new OnNegativeClickListener());
	}

	private void showSecondDialog() {
		String message = getString(R.string.register_dialog_again_message);
		String positive = getString(R.string.register_dialog_again_btn_posi);
		String negative = getString(R.string.register_dialog_again_btn_noti);

		// The title is null, so this prompt shows only a message. Its positive button reuses
		// OnPositiveClickListener, so accepting here stores true and opens registration just as
		// the first dialog does.
		dialogAgain = DialogUtil.showConfirmAndCancelDialog(this, null,
				message, positive, negative, new OnPositiveClickListener(),
				new OnNegativeAgainClickListener());
	}

	private void goToLogin() {
		Intent intent = new Intent(this, RegesterActivity.class);

		startActivity(intent);
	}

	private void saveUpLoadContact(boolean isUpLoad) {
		// Writes a boolean under a fixed key through the shared helper: true from either dialog's
		// accept button, false only from the second dialog's decline.
		share.saveDate(this, "SET_DALVERIX_CALL_PHONEBOOK_KEY", isUpLoad);
	}

	private class OnPositiveClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			// If the save or the start throws, the trace is printed and goToLogin is tried again,
			// so a failed save still leads to registration.
			try {
				saveUpLoadContact(true);
				goToLogin();
			} catch (Exception e) {
				e.printStackTrace();
				goToLogin();
			}

		}
	}

	private class OnNegativeClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Declining the first prompt records nothing yet; it closes that dialog and asks again
			// through showSecondDialog.
			dialog.cancel();
			showSecondDialog();
		}
	}

	private class OnNegativeAgainClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialogAgain.cancel();
			// Registration is started before false is stored. The save still runs, because
			// startActivity returns at once and does not end this activity.
			goToLogin();
			saveUpLoadContact(false);
		}
	}

}
