/*
 * Dial screen that builds a number on a keypad, calls it, and shows who owns it. Key presses edit
 * the number view, and every number change, picked contact or recalled number goes through
 * search(), which waits one second and then looks the number up among app friends and then phone
 * contacts. Lookup results and online-status changes both arrive as messages to the fragment's
 * handler, so the name label and status views are only changed in handleMessage.
 */
package cc.calravo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.bean.Contact;
import cc.calravo.db.DalveRixDataBase;
import cc.calravo.listener.OnKeyPadClickListener;
import cc.calravo.preference.SettingSharedPreference;
import cc.calravo.ui.activity.SelectPeopleActivity;
import cc.calravo.ui.appWidget.DialKeyPad;
import cc.calravo.ui.appWidget.NumberTextView;
import cc.calravo.util.Constants;
import cc.calravo.util.ContactsUtil;
import cc.calravo.util.Debug;
import cc.calravo.util.MethodUtil;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * 首页拨号fragment
 * 
 * 
 */
public class DialFragment extends SherlockFragment {
	private final String TAG = DialFragment.class.getSimpleName();
	ImageView ivHead, ivOnlineStatus;// 头像
	TextView tvOnlineStatus, tvName;
	NumberTextView tvNumber;
	DialKeyPad dialKeyPad;
	/**
	 * Area code loaded from settings when the view is built, with Constants.COUNTRY_CODE as the
	 * fallback; it is not reloaded later.
	 */
	String code;
	private SearchRunnable searchRunnable;
	/**
	 * True while a lookup is posted but has not yet reported; cleared by a cancel from the number
	 * view or by the result message.
	 */
	private boolean isSearch = false;
	private final int SECONDS = 1 * 1000;
	private final int SERACH = 51;
	private final int UPDATEONLINESTATUS = 23;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dial_main, null);
		init(view);
		return view;
	}

	public void init(View view) {
		code = SettingSharedPreference.getSharedPreferenceUtils().getDate(getActivity(), "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
		ivOnlineStatus = (ImageView) view.findViewById(R.id.ic_onlinestatus);
		tvOnlineStatus = (TextView) view.findViewById(R.id.tv_onlinestatus);
		ivHead = (ImageView) view.findViewById(R.id.ic_head);
		tvNumber = (NumberTextView) view.findViewById(R.id.tv_showphoneNum);
		tvName = (TextView) view.findViewById(R.id.tv_name);
		dialKeyPad = (DialKeyPad) view.findViewById(R.id.v_keypad);
		// Key strings: A adds a contact, C calls, D removes one character, + and DELETE go to
		// their own number-view calls, and every other key is appended as a digit.
		dialKeyPad.setOnkeyPadClickListener(new OnKeyPadClickListener() {

			@Override
			public void onkeyPadClick(String key) {
				if ("A".equals(key)) {// add new contact
					String number = tvNumber.getNumber();
					if (!TextUtils.isEmpty(number)) {
						ContactsUtil.generateNewContact(getActivity(), number);
					}
				} else if ("C".equals(key)) {// call
					if (tvNumber != null) {
						String number = tvNumber.getNumber();
						if (null != number && !"".equals(number)) {
							//判断是否为 beechatnumber;
							String peer_caller = number;
							// The area-code conversion is used only to test friendship; a friend
							// is called at the converted number, anyone else at the number as
							// typed.
							String searNum = ContactsUtil.convertPrefix(number, code);
							if (DalveRixDataBase.getDalveRixDataBase().isExistFriend(getActivity().getContentResolver(), searNum)) {
								peer_caller = searNum;
							}
							MethodUtil.goToCall(getActivity(), peer_caller,22);
							// The number actually called is stored so that pressing Call with an
							// empty number can recall it.
							SettingSharedPreference.getSharedPreferenceUtils().saveDate(getActivity(), "public static final String DALVERIX_USER", peer_caller);
						} else {
							// Empty number: the last called number, or an empty string if none was
							// stored, is put back in the view and looked up, so a second press of
							// Call dials it.
							String callNumber = SettingSharedPreference.getSharedPreferenceUtils().getDate(getActivity(), "public static final String DALVERIX_USER", "");
							tvNumber.setNumber(callNumber);
							search(callNumber);
						}
					}
				} else if ("D".equals(key)) {// delete

					if (tvNumber != null) {
						tvNumber.backNumber();
					}

				} else if ("+".equals(key)) {
					if (tvNumber != null) {
						tvNumber.covertNumber(key);
					}

				} else if ("DELETE".equals(key)) {
					if (tvNumber != null) {
						tvNumber.clearNumber();
					}

				} else {// 拨号
					if (tvNumber != null) {
						tvNumber.addNumber(key);
					}

				}
			}
		});
		ivHead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSelctView();
			}
		});
		// A cancel drops any pending lookup, otherwise a fresh lookup is scheduled; the name label
		// is blanked either way until a result arrives.
		tvNumber.setOnSearchContactListener(new NumberTextView.SearchContactListener() {
			@Override
			public void serachContactListener(String number, boolean isCancel) {
				if (tvName != null) {
					tvName.setText("");
				}

				if (isCancel) {
					if (searchRunnable != null && isSearch) {
						handler.removeCallbacks(searchRunnable);
					}
					isSearch = false;
				} else {
					search(number);
				}
			}
		});
	}

	/**
	 * Debounces lookups: the pending lookup is removed before the new one is posted, so typing 1,
	 * 12, 123 within a second runs only the lookup for 123. An empty number schedules nothing and
	 * leaves an earlier pending lookup in place.
	 */
	private void search(String number) {
		if (!TextUtils.isEmpty(number)) {
			if (searchRunnable != null && isSearch) {
				handler.removeCallbacks(searchRunnable);
			}
			searchRunnable = new SearchRunnable(number);
			handler.postDelayed(searchRunnable, SECONDS);
			isSearch = true;
		}
	}
	/**
	 * Built with no looper argument, so it is bound to the looper of the thread that constructs
	 * the fragment; lookups posted here also run on that thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATEONLINESTATUS:
				if (msg.arg1 == 1) {
					ivOnlineStatus.setImageResource(R.drawable.ic_online);
					tvOnlineStatus.setTextColor(getResources().getColor(R.color.white));
					tvOnlineStatus.setText(R.string.tv_online);
				} else {
					ivOnlineStatus.setImageResource(R.drawable.ic_unonline);
					tvOnlineStatus.setTextColor(getResources().getColor(R.color.gray));
					tvOnlineStatus.setText(R.string.tv_unonline);
				}
				break;
			case SERACH:
				synchronized (DialFragment.class) {
					String content = (String) msg.obj;
					if (tvNumber != null) {
						tvName.setText(content);
					}
					// Each path of SearchRunnable.run sends exactly one of these messages, so this
					// is where a pending lookup is marked finished.
					isSearch = false;
					Debug.i("CONTACT", " Search Result  conent=" + content);
				}

				break;
			}
		}

	};

	/***
	 * 设置用户在线状态
	 * @param isOnLine true 在线  false 离线 
	 */
	public void setUserOnLineState (boolean isOnLine){
		// Sent through the handler so the status views are changed on the handler's thread rather
		// than the caller's.
		Message msg = new Message();
		if(isOnLine){
			msg.arg1=1;
		}else{
			msg.arg1=0;
		}
		msg.what = UPDATEONLINESTATUS;
		handler.sendMessage(msg);
	}
	/**
	 * Looks up one number and posts the label text as a SERACH message; an empty string clears the
	 * label when no named match is found.
	 */
	class SearchRunnable implements Runnable {
		String num;

		public SearchRunnable(String num) {
			this.num = num;
		}

		@Override
		public void run() {
			Debug.i("CONTACT", "serachContactListener  run ");
			String searNum = ContactsUtil.convertPrefix(num, code);
			DalveRixDataBase dalveRixDB = DalveRixDataBase.getDalveRixDataBase();
			String name;
			Message msg = new Message();
			String content;
			String type;
			msg.what = SERACH;
			// Friends are matched on the area-code-converted number, phone contacts on the number
			// as typed.
			if (dalveRixDB.isExistFriend(getActivity().getContentResolver(), searNum)) {
				Contact contact = DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(getActivity().getContentResolver(), searNum);
				name = contact.name;
				Debug.i("CONTACT", " isExistFriend name=" + name);

				if (TextUtils.isEmpty(name)) {
					msg.obj = "";
					handler.sendMessage(msg);
					return;
				}
				type = " DalveRix";
				// For a friend named "Ann" this gives "Ann DalveRix".
				content = contact.name + type;
			} else {
				// Index 0 is read as the name and index 1 as the type; name Bob with type Mobile
				// gives Bob Mobile, and an empty type gives just Bob.
				String[] contactInfo = ContactsUtil.getContactByNumber(getActivity(), num);
				if (null != contactInfo && contactInfo.length > 0) {
					name = contactInfo[0];
					Debug.i("CONTACT", " getContactByNumber name=" + name);
					if (TextUtils.isEmpty(name)) {
						msg.obj = "";
						handler.sendMessage(msg);
						return;
					}
					content = name;
					type = contactInfo[1];
					if (!TextUtils.isEmpty(type)) {
						content = content + " " + type;
					}
				} else {
					msg.obj = "";
					handler.sendMessage(msg);
					return;
				}
			}
			Debug.i("CONTACT", " content=" + content);
			msg.obj = content;
			handler.sendMessage(msg);
		}

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A lookup still pending would run with no activity left to read contacts through.
		handler.removeCallbacks(searchRunnable);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100 is the request code showSelctView uses; the chosen contact's app number replaces the
		// typed number and is looked up.
		if (requestCode == 100 && null != data) {
			Contact contact = (Contact) data.getSerializableExtra("SELECT_ITEM");
			if (contact != null) {
				Debug.i(TAG, "" + contact.dalverixPhone);
				tvNumber.setNumber(contact.dalverixPhone);
				search(contact.dalverixPhone);
			}
		}
	}

	private void showSelctView() {
		Intent intent = new Intent(getActivity(), SelectPeopleActivity.class);
		intent.putExtra("SELECT_TYPE", "SELECT_DALVERIX");
		Debug.i(TAG, "select people SELECT_DALVERIX");
		startActivityForResult(intent, 100);
		// The transition is overridden right after starting the activity so it applies to that
		// opening.
		getActivity().overridePendingTransition(R.anim.activity_b2t, R.anim.splash_anim);
	}
}
