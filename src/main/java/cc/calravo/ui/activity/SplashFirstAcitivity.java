/*
 * Shows a splash screen and then moves on about half a second after each start. onStart stores a
 * device id if none is stored yet, starts RPCService and posts a delayed message. The handler then
 * checks the saved phone and password. If either is empty it opens GuideActivity; otherwise it
 * opens CalraVoActivity with any push type and number taken from the launching intent. The splash
 * finishes itself in both cases.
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

public class SplashFirstAcitivity extends Activity {
	
	private final String TAG = "SplashFirstAcitivity";

	/**
	 * Code for the delayed check, used by the post in onStart, the handler switch and the removal
	 * in onStop.
	 */
	private final int CHECK_FIRST_LOGIN = 23;
	String phoneNumber;
	SettingSharedPreference sp;
	/**
	 * Static preference key, assigned in onCreate and read in onStart to find the stored device
	 * id.
	 */
	public static String REG_ID;
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		// Assigned here, before onStart uses it as a key.
		REG_ID = "12345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890";
		 init();
	}

	private void init() {

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			// Clears any push notification when the app opens; nothing happens if none
			// exists.
			nm.cancel(UIUtils.PUSH_NOTIFICATION_ID);
		}

		sp = SettingSharedPreference.getSharedPreferenceUtils();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A missing entry reads as the empty default, so the ANDROID_ID lookup and save happen
		// only while nothing is stored under the key.
		String id = sp.getDate(getApplicationContext(), REG_ID, "");
		if (TextUtils.isEmpty(id)) {
			String mDeviceID = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
			sp.saveDate(getApplicationContext(), REG_ID, mDeviceID);
		}
		// Started on each onStart, ahead of the delayed check.
		RPCService.startService(getApplicationContext());
		Message msg = new Message();
		msg.what = CHECK_FIRST_LOGIN;
		// Delayed so the splash stays on screen. onStop removes the check that has not run yet.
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
			// This may be null if the launch carried no push extra; TextUtils.isEmpty below treats
			// null as empty.
			pushType = pushIntent.getStringExtra("NOTIFACTION_TYPE");
		}

		Intent intent = new Intent(this, CalraVoActivity.class);
		String number = "";
		if (!TextUtils.isEmpty(pushType)) {
			intent.putExtra("NOTIFACTION_TYPE", pushType);
			// Read only when a push type exists, so a number alone is never forwarded.
			number = pushIntent.getStringExtra("NOTIFACTION_NUMBER");
			Debug.i(TAG, "判断为推送开启" + pushType + number + pushIntent
					+ intent.toString());
		}

		if (!TextUtils.isEmpty(number)) {
			intent.putExtra("NOTIFACTION_NUMBER", number);
		}

		// An existing CalraVoActivity is brought forward and the activities above it are cleared.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// Placed directly after startActivity so the given animation is used for this transition.
		overridePendingTransition(R.anim.splash_anim, R.anim.splash_anim);
		this.finish();
	}

	/**
	 * Created with no looper argument during field setup on the main thread, so it handles
	 * messages on the main thread.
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
	 * Reads both values again on each check. Both must be non-empty to reach the main page: a
	 * saved phone with an empty password still leads to GuideActivity.
	 */
	private void checkFirstLogin() {
		phoneNumber = SettingSharedPreference.getSharedPreferenceUtils()
				.getDate(SplashFirstAcitivity.this, "USER_PHONE", "");
		String password = SettingSharedPreference.getSharedPreferenceUtils()
				.getDate(SplashFirstAcitivity.this, "PASSWORD", "");
		Debug.e(TAG, "phoneNumber=" + phoneNumber);
		// The password is logged only as a mask.
		Debug.e(TAG, "password=" + (TextUtils.isEmpty(password) ? "" : "***"));
		if ((TextUtils.isEmpty(phoneNumber)) || (TextUtils.isEmpty(password))) {
			goToLoginPage();
		} else {
			goToMainPage();
	
		}
	}

	private void goToLoginPage() {
		// The guide path carries no push extras.
		Intent intent = new Intent(this, GuideActivity.class);
		startActivity(intent);
		this.finish();
	}

}
