/*
 * Shows a splash screen and then sends the user onward about half a second after each start.
 * onStart makes sure a device id is stored, starts RPCService and posts a delayed message. The
 * handler then reads the saved phone and password. If either is empty it opens GuideActivity;
 * otherwise it opens CalraVoActivity, passing on push extras from the launching intent. Either way
 * the splash finishes itself.
 */
package cc.calravo.ui.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;

import cc.calravo.R;
import cc.calravo.preference.SettingSharedPreference;
import cc.calravo.service.RPCService;
import cc.calravo.util.Debug;
import cc.calravo.util.UIUtils;

public class SplashAcitivity extends Activity {

	private final String TAG = "SplashAcitivity";

	/**
	 * Message code shared by the post in onStart, the switch in the handler and the removal in
	 * onStop.
	 */
	private final int CHECK_FIRST_LOGIN = 23;
	String phoneNumber;
	SettingSharedPreference sp;
	/**
	 * Static key, set in onCreate and used in onStart as the preference key for the stored device
	 * id.
	 */
	public static String REG_ID;
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		// Set here, before onStart reads it as a preference key.
		REG_ID = "12345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890";
		 init();
	}

	private void init() {

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			// Cancels any push notification; nothing happens if none is showing.
			nm.cancel(UIUtils.PUSH_NOTIFICATION_ID);
		}

		sp = SettingSharedPreference.getSharedPreferenceUtils();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// With the empty default, a missing entry counts as absent, so ANDROID_ID is looked up and
		// saved only while nothing is stored under the key.
		String id = sp.getDate(getApplicationContext(), REG_ID, "");
		if (TextUtils.isEmpty(id)) {
			String mDeviceID = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
			sp.saveDate(getApplicationContext(), REG_ID, mDeviceID);
		}
		// Started on each onStart, before the delayed login check is posted.
		RPCService.startService(getApplicationContext());
		Message msg = new Message();
		msg.what = CHECK_FIRST_LOGIN;
		// The 500 ms delay keeps the splash visible. onStop removes a check that has not run yet,
		// and each return to this screen posts it again.
		handler.sendMessageDelayed(msg, 500);
	}

	@Override
	protected void onStop() {
		super.onStop();
		handler.removeMessages(CHECK_FIRST_LOGIN);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void goToMainPage() {

		Intent pushIntent = getIntent();
		String pushType = "";
		if (null != pushIntent) {
			// getStringExtra can return null when no push extra was sent. TextUtils.isEmpty below
			// treats null the same as empty.
			pushType = pushIntent.getStringExtra("NOTIFACTION_TYPE");
		}

		Intent intent = new Intent(this, CalraVoActivity.class);
		String number = "";
		if (!TextUtils.isEmpty(pushType)) {
			intent.putExtra("NOTIFACTION_TYPE", pushType);
			// The number is read only when a push type is present, so a number sent without a type
			// is not forwarded.
			number = pushIntent.getStringExtra("NOTIFACTION_NUMBER");
			Debug.i(TAG, "判断为推送开启" + pushType + number + pushIntent
					+ intent.toString());
		}

		if (!TextUtils.isEmpty(number)) {
			intent.putExtra("NOTIFACTION_NUMBER", number);
		}

		// Reuses an existing CalraVoActivity in the task and removes the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// Called straight after startActivity so the custom animation applies to this switch.
		overridePendingTransition(R.anim.splash_anim, R.anim.splash_anim);
		this.finish();
	}

	/**
	 * Built with no looper argument during field setup on the main thread, so messages are handled
	 * on the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_FIRST_LOGIN:
				Debug.i("kaka", "checkFirstLogin");
				checkFirstLogin();
				break;
			}
		}
	};

	/**
	 * Reads both values through the helper on every check, so values saved while the splash was
	 * hidden are picked up. Both must be non-empty to reach the main page; for example, a stored
	 * phone with an empty password still goes to GuideActivity.
	 */
	private void checkFirstLogin() {
		phoneNumber = SettingSharedPreference.getSharedPreferenceUtils()
				.getDate(SplashAcitivity.this, "USER_PHONE", "");
		String password = SettingSharedPreference.getSharedPreferenceUtils()
				.getDate(SplashAcitivity.this, "PASSWORD", "");
		Debug.e(TAG, "phoneNumber=" + phoneNumber);
		// Only a mask is logged for the password, never its text.
		Debug.e(TAG, "password=" + (TextUtils.isEmpty(password) ? "" : "***"));
		if ((TextUtils.isEmpty(phoneNumber)) || (TextUtils.isEmpty(password))) {
			goToLoginPage();
		} else {
			goToMainPage();
	
		}
	}

	private void goToLoginPage() {
		// No push extras are forwarded on this path; only the main page receives them.
		Intent intent = new Intent(this, GuideActivity.class);
		startActivity(intent);
		this.finish();
	}

}
