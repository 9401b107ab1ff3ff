/*
 * Registration screen: the user enters a phone number and country code, agrees to the terms,
 * confirms in a dialog, and is sent to verification. The number field is prefilled from the SIM
 * line number. The country code lives in the static Constants.COUNTRY_CODE, set from the system
 * language at init and from the country picker's result. Continue converts the number with that
 * code and saves the code under SHARE_AREA_CODE, which DialFragment reads as its area code. If the
 * terms are not yet agreed, ClauseActivity runs first, and onActivityResult opens the confirm
 * dialog once Constants.isAgreed is set.
 */
package cc.calravo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.bean.AreaId;
import cc.calravo.preference.SettingSharedPreference;
import cc.calravo.service.RPCService;
import cc.calravo.ui.activity.ClauseActivity;
import cc.calravo.ui.activity.CountryIdActivity;
import cc.calravo.ui.activity.SplashFirstAcitivity;
import cc.calravo.ui.activity.VerificationActivity;
import cc.calravo.util.Constants;
import cc.calravo.util.ContactsUtil;
import cc.calravo.util.Debug;
import cc.calravo.util.DialogUtil;

import java.util.Locale;

/**
 * 注册fragment
 * 
 * 
 */
public class RegesterFragment extends BaseFragment implements OnClickListener {
	private final String TAG = RegesterFragment.class.getSimpleName();
	/**
	 * Request code for the country picker; the terms screen uses 12.
	 */
	public static final int REQUEST_CODE = 100;
	private EditText etPhoneNum;
	private TextView countryId;
	private Dialog dialog;
	private Button btnContinue, btnBack;
	private RelativeLayout relative;
	/**
	 * Holds the SIM number at first, then the typed number converted with the country code once
	 * Continue passes; the dialog and the verification screen use the converted form.
	 */
	private String phoneNumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_regester, null);
		init(view);
		return view;

	}

	public void init(View view) {
		relative = (RelativeLayout) view.findViewById(R.id.layout_conutry);
		btnBack = (Button) view.findViewById(R.id.register_btn_back);
		countryId = (TextView) view.findViewById(R.id.conutry_id);
		etPhoneNum = (EditText) view.findViewById(R.id.et_phone_num);
		btnContinue = (Button) view.findViewById(R.id.btn_regester_continue);
		getUserPhoneNumber();
		countryId.setOnClickListener(this);
		btnContinue.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		relative.setOnClickListener(this);
		//设置默认国际号码
		String loc = Locale.getDefault().getLanguage();
		Debug.d(TAG, "当前手机系统语言：" + loc);
		// Only these three languages change the default; any other leaves Constants.COUNTRY_CODE
		// and the label as they were.
		if ("en".equals(loc)) {	
		    Constants.COUNTRY_CODE = "+374";
			countryId.setText("Armenia:(+374)");
		} else if ("zh".equals(loc)) {
			 Constants.COUNTRY_CODE = "+86";
			 countryId.setText("China:(+86)");
		} else if ("ja".equals(loc)) {
			 Constants.COUNTRY_CODE = "+81";
			 countryId.setText("Japan:(+81)");
		} 
	}

	@Override
	public void onAttach(Activity activity) {
		// Called before super.onAttach; onCreateOptionsMenu adds no items of its own.
		setHasOptionsMenu(true);
		super.onAttach(activity);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	/***
	 * 获取手机号码
	 */
	private void getUserPhoneNumber() {
		TelephonyManager phoneMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		if (etPhoneNum != null) {
			phoneNumber = phoneMgr.getLine1Number();
			// getLine1Number can return null or an empty string when the line number is not
			// available; that case and the value 0 both become an empty field.
			if (TextUtils.isEmpty(phoneNumber) || "0".equals(phoneNumber)) {
				phoneNumber = "";
			}
			etPhoneNum.setText(phoneNumber);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_btn_back:
			getActivity().onBackPressed();
			break;
		case R.id.layout_conutry:
			Debug.i(TAG, "跳转到国家id列表");
			goToCountryId();
			break;
		case R.id.btn_regester_continue:
			Debug.i(TAG, "跳转到服务条款页面");
			phoneNumber = etPhoneNum.getText().toString();
			// An empty field or a lone 0 is rejected with a tip, and nothing else happens.
			if (TextUtils.isEmpty(phoneNumber) || "0".equals(phoneNumber)) {
				DialogUtil.showTipDialog(getActivity(), null, getString(R.string.dialog_message_input_phone));
				break;
			}
			phoneNumber = ContactsUtil.convertPrefix(phoneNumber, Constants.COUNTRY_CODE);
			Debug.e("log", "国家区号=+" + Constants.COUNTRY_CODE);
			SettingSharedPreference.getSharedPreferenceUtils().saveDate(getActivity(), "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
			// Constants.isAgreed is static, so once the terms have been accepted in this process
			// the terms screen is skipped.
			if (!Constants.isAgreed) {
				goToCaluse();
			} else {
				generateDilag();
			}
			break;
		default:
			break;
		}
	}

	private void goToCountryId() {
		Intent intent = new Intent(getActivity(), CountryIdActivity.class);
		startActivityForResult(intent, REQUEST_CODE);
	}

	private void goToCaluse() {
		Intent intent = new Intent(getActivity(), ClauseActivity.class);
		// The terms screen gets the number as typed and the label text, not the converted number.
		intent.putExtra("USER_PHONE", etPhoneNum.getText().toString());
		intent.putExtra("COUNTRY_ID", countryId.getText());
		startActivityForResult(intent, 12);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Debug.i(TAG, "从服务款页返回");
		// resultCode is not checked; whether to continue depends only on Constants.isAgreed.
		if (requestCode == 12) {// 确认服务条款
			if (Constants.isAgreed) {
				generateDilag();
			}
		} else if (requestCode == REQUEST_CODE) {
			Debug.d(TAG, "设置区号");
			if (null != data) {
				AreaId entity = (AreaId) data.getSerializableExtra("AREA_ID_INTENT_KEY");
				if (entity != null) {
					// For an entry with area Japan and code 81, this gives the label Japan(+81)
					// and the code +81.
					countryId.setText(entity.getArea() + "(+" + entity.getCode() + ")");
					Constants.COUNTRY_CODE = "+" + entity.getCode();
				}
			}

		}
	}

	private void goToVerification() {
		Intent intent = new Intent(getActivity(), VerificationActivity.class);
		intent.putExtra("USER_PHONE", phoneNumber);
		startActivity(intent);
		// The registration activity is finished, which removes it from the back stack behind
		// verification.
		getActivity().finish();
	}

	private void generateDilag() {
		dialog = DialogUtil.showConfirmAndCancelDialog(getActivity(), getString(R.string.dialog_tel_message_back_msg),  getString(R.string.register_sms_str_head)
				+ phoneNumber + getString(R.string.register_sms_str_tail), getString(R.string.confirm), getString(R.string.cancle),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Debug.i(TAG, "点击确定按钮");
						Debug.d(TAG, "注册 phoneNumber＝" + phoneNumber);
						//向服务器 注册用户
						SettingSharedPreference.getSharedPreferenceUtils();
						// The registration id is read from a static field of the splash activity
						// at the moment of confirming.
						String regId = SplashFirstAcitivity.REG_ID;
						// The activity is captured here because getActivity() can return null if
						// the fragment is detached while the thread runs.
						final Activity activity = getActivity();
						// The server call runs off the main thread. The result is only logged; the
						// verification screen opens on the main thread whether or not the call
						// succeeded.
						new Thread() {
							public void run() {
								boolean isSuc=RPCService.instance().getDalveRixRPC().CreateUser(phoneNumber,regId);
								if(isSuc)
								{Debug.d(TAG, "成功发送短信消息");}
								activity.runOnUiThread(new Runnable() {
									public void run() {
										// The user may have left this screen while the call ran.
										if (isAdded()) {
											goToVerification();
										}
										dialog.dismiss();
									}
								});
							}
						}.start();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only closes the dialog, and the user stays on this screen.
						if (dialog != null)
							dialog.dismiss();
					}
				});
	}

	
	

}
