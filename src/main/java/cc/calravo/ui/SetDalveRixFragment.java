/*
 * Shows a settings screen with on/off toggles for notifications, reminders and phone-book calling,
 * plus two actions that clear records. initView reads each flag from SettingSharedPreference, and
 * initData then passes the flags and matching labels to the list adapters. Each toggle click flips
 * its field, saves it under the same key and swaps the button image. A clear action asks for
 * confirmation, shows a loading dialog and deletes on a new thread, which posts to handler to
 * dismiss that dialog. initData relies on the views and flags set up earlier by initView.
 */
package cc.calravo.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cc.calravo.R;
import cc.calravo.adapter.ClearRecordAdapter;
import cc.calravo.adapter.SetDalveRixAdapter;
import cc.calravo.db.DalveRixDataBase;
import cc.calravo.db.MsgChatManager;
import cc.calravo.preference.SettingSharedPreference;
import cc.calravo.ui.appWidget.CustomListView;
import cc.calravo.util.DialogUtil;

/**
 * 边聊设置界面Fragment
 */
public class SetDalveRixFragment extends Fragment {
	private Button btnMore;
	private CustomListView listNotification;
	private CustomListView listRemind;
	private CustomListView listClear;
	private CustomListView listPhoneBook;

	private Context context;

	/**
	 * waitDialog is created once, on the first confirmed clear, and reused by both clear actions;
	 * tipDialog holds the most recent confirmation dialog so its own confirm handler can dismiss
	 * it.
	 */
	private Dialog waitDialog;
	private Dialog tipDialog;

	/**
	 * These flags are the in-memory copies of the stored settings and must be written back under
	 * the same keys used for reading them, or the screen and the preferences drift apart.
	 */
	private boolean set_dalverix_call_phonebook;
	private boolean set_dalverix_friend_join;
	private boolean set_dalverix_text_message_view;
	private boolean set_dalverix_ringing;
	private boolean set_dalverix_shock;

	private SettingSharedPreference share;

	/**
	 * Created when the fragment is constructed, so it is bound to that thread's looper. The
	 * dismiss then runs there rather than on the worker threads. Any message, whatever its what
	 * value, closes the loading dialog.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The guard covers a message arriving when the loading dialog was never created or is
			// already closed.
			if(waitDialog!=null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
		}
		
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		View root = inflater.inflate(R.layout.fragment_setbeechat, container,
				false);
		initView(root);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initData runs here because it needs the activity for string lookups and the list views
		// found in onCreateView.
		initData();
	}

	private void initView(View root) {
		btnMore = (Button) root.findViewById(R.id.btn_more);
		listNotification = (CustomListView) root
				.findViewById(R.id.list_nofication);
		listRemind = (CustomListView) root.findViewById(R.id.list_remind);
		listClear = (CustomListView) root.findViewById(R.id.list_clear);
		listPhoneBook = (CustomListView) root.findViewById(R.id.list_photo_book);
		btnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// Each getDate call falls back to true when no value is stored, so every toggle starts on
		// for a fresh install.
		context = getActivity();
		share = SettingSharedPreference.getSharedPreferenceUtils();
		set_dalverix_friend_join = share.getDate(context,
				"SET_DALVERIX_FRIEND_JOIN_KEY", true);
		set_dalverix_text_message_view = share.getDate(context,
				"SET_DALVERIX_TEXT_MESSAGE_VIEW_KEY", true);
		set_dalverix_ringing = share.getDate(context,
				"SET_DALVERIX_RINGING_KEY", true);
		set_dalverix_shock = share.getDate(context,
				"SET_DALVERIX_SHOCK_KEY", true);
		set_dalverix_call_phonebook = share.getDate(context,
				"SET_DALVERIX_CALL_PHONEBOOK_KEY", true);
	}

	private void initData() {
		context = getActivity();	
		// Label order fixes the positions the listeners switch on: 0 is friend join and 1 is text
		// message view.
		String[] arrnotification = {
				context.getString(R.string.setting_item_friends),
				context.getString(R.string.setting_item_sms) };
		String[] arrremind = {
				context.getString(R.string.setting_item_ring),
				context.getString(R.string.setting_item_shock) };
		String[] arrclear = {
				context.getString(R.string.setting_item_clear_phone),
				context.getString(R.string.setting_item_clear_sms), };
		String[] arrphotobook = {
				context.getString(R.string.setting_item_call_phone_book)};

		// The boolean array holds the flag values as they are at this moment and runs parallel to
		// the label array. Later toggles change the fields, not this array.
		SetDalveRixAdapter adapterNofi = new SetDalveRixAdapter(context,
				arrnotification,new boolean[]{set_dalverix_friend_join,set_dalverix_text_message_view});
		listNotification.setAdapter(adapterNofi);

		SetDalveRixAdapter adapterRemind = new SetDalveRixAdapter(context,
				arrremind,new boolean[]{set_dalverix_ringing,set_dalverix_shock});
		listRemind.setAdapter(adapterRemind);

		ClearRecordAdapter adapterClear = new ClearRecordAdapter(context,
				arrclear);
		listClear.setAdapter(adapterClear);
		
		SetDalveRixAdapter adapterPhotoBook = new SetDalveRixAdapter(context,arrphotobook,new boolean[]{set_dalverix_call_phonebook});
		listPhoneBook.setAdapter(adapterPhotoBook);
		
		adapterNofi
				.setOnItemBtnClickListener(new OnNotificationItemClickListener());
		adapterRemind
				.setOnItemBtnClickListener(new OnRemindItemClickListener());
		adapterPhotoBook.setOnItemBtnClickListener(new OnPhoneBookItemClickListener());
		// Clear rows react to a tap on the whole row through the list view, not to an adapter
		// button like the toggle rows.
		listClear.setOnItemClickListener(new OnClearItemClickListener());
	}

	private class OnNotificationItemClickListener implements
			SetDalveRixAdapter.OnItemBtnClickListener {
		@Override
		public void onItemBtnClick(View view, int position) {
			// Positions other than 0 and 1 fall through the switch and change nothing.
			switch (position) {
			case 0:
				// Example: a stored true becomes false, is saved as false, and the button shows
				// ic_off.
				if (set_dalverix_friend_join) {
					set_dalverix_friend_join = false;
				} else {
					set_dalverix_friend_join = true;
				}
				share.saveDate(context,
						"SET_DALVERIX_FRIEND_JOIN_KEY",
						set_dalverix_friend_join);
				setBackGroundByBoolean(set_dalverix_friend_join,view);
				break;
			case 1:
				if (set_dalverix_text_message_view) {
					set_dalverix_text_message_view = false;
				} else {
					set_dalverix_text_message_view = true;
				}
				share.saveDate(context,
						"SET_DALVERIX_TEXT_MESSAGE_VIEW_KEY",
						set_dalverix_text_message_view);
				setBackGroundByBoolean(set_dalverix_text_message_view,view);
				break;
			}
		}

	}
	
	private class OnPhoneBookItemClickListener implements
		SetDalveRixAdapter.OnItemBtnClickListener {
		@Override
		public void onItemBtnClick(final View view, int position) {
			// The current value only chooses which message the dialog shows. Both confirm handlers
			// flip the flag the same way, and nothing changes unless the confirm button is
			// pressed.
			if (set_dalverix_call_phonebook) {
				DialogUtil.showConfirmDialog(
						getActivity(),
						getActivity().getString(
								R.string.dialog_title_address_call_phone),
						getActivity().getString(
								R.string.dialog_msg_address_call_phone),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The field is read when confirm is clicked, not when the dialog
								// opened.
								if (set_dalverix_call_phonebook) {
									set_dalverix_call_phonebook = false;
								} else {
									set_dalverix_call_phonebook = true;
								}
								share.saveDate(
										context,
										"SET_DALVERIX_CALL_PHONEBOOK_KEY",
										set_dalverix_call_phonebook);
								setBackGroundByBoolean(set_dalverix_call_phonebook,view);
							}
						});
			}else{
				DialogUtil.showConfirmDialog(
						getActivity(),
						getActivity().getString(
								R.string.dialog_title_address_call_phone),
						getActivity().getString(
								R.string.dialog_msg_address_call_phone_other),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (set_dalverix_call_phonebook) {
									set_dalverix_call_phonebook = false;
								} else {
									set_dalverix_call_phonebook = true;
								}
								share.saveDate(
										context,
										"SET_DALVERIX_CALL_PHONEBOOK_KEY",
										set_dalverix_call_phonebook);
								setBackGroundByBoolean(set_dalverix_call_phonebook,view);
							}
						});
			}
		}
	}

	private class OnRemindItemClickListener implements SetDalveRixAdapter.OnItemBtnClickListener {

		@Override
		public void onItemBtnClick(View view, int position) {
			// Positions match arrremind: 0 is ringing and 1 is shock.
			switch (position) {
			case 0:
				if (set_dalverix_ringing) {
					set_dalverix_ringing = false;
				} else {
					set_dalverix_ringing = true;
				}
				share.saveDate(context,
						"SET_DALVERIX_RINGING_KEY",
						set_dalverix_ringing);
				setBackGroundByBoolean(set_dalverix_ringing, view);
				break;
			case 1:
				if (set_dalverix_shock) {
					set_dalverix_shock = false;
				} else {
					set_dalverix_shock = true;
				}
				share.saveDate(context,
						"SET_DALVERIX_SHOCK_KEY",
						set_dalverix_shock);
				setBackGroundByBoolean(set_dalverix_shock, view);
				break;
			default:
				break;
			}
		}

	}

	private class OnClearItemClickListener implements CustomListView.OnItemClickListener {

		@Override
		public void onItemClick(int position) {
			switch (position) {
			case 0:
				// The returned dialog is kept in tipDialog so the confirm handler below can close
				// it before starting the work.
				tipDialog = DialogUtil.showConfirmAndCancelDialog(getActivity(),
						null,
						getResources().getString(R.string.dialog_clear_records_phone),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if(tipDialog!=null){
									tipDialog.dismiss();
								}
								// The loading dialog is built only once and shown again on later
								// clears.
								if(waitDialog==null){
									waitDialog = DialogUtil.showLoadingDialog(getActivity());
								}
								waitDialog.show();
								// The clear starts after the loading dialog is shown, so the
								// dialog stays up until the worker thread's message reaches
								// handler.
								clearCallLog();
							}
						});
				break;
			case 1:
				tipDialog = DialogUtil.showConfirmAndCancelDialog(getActivity(),
						null,
						getResources().getString(R.string.dialog_clear_records_sms),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if(tipDialog!=null){
									tipDialog.dismiss();
								}
								if(waitDialog==null){
									waitDialog = DialogUtil.showLoadingDialog(getActivity());
								}
								waitDialog.show();
								clearChatMessages();
							}
						});
				break;
			}
		}
	}

	/**
	 * 清空通话记录
	 */
	private void clearCallLog() {
		// The content-resolver delete runs on a new thread so the caller's thread is not held up
		// by it.
		new Thread() {

			@Override
			public void run() {
				DalveRixDataBase.getDalveRixDataBase().deleteAllLogs(getActivity().getContentResolver());
				// The message code is ignored; handler only uses the message as a signal to close
				// the loading dialog.
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * 清空短信记录
	 */
	private void clearChatMessages() {
		new Thread() {
			
			@Override
			public void run() {
				// Same flow as clearCallLog: delete on this thread, then signal handler to close
				// the loading dialog.
				MsgChatManager.getInstance().deleteChats(getActivity().getContentResolver());
				handler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	/**
	 * 根据boolean变量来设置背景图片
	 */
	private void setBackGroundByBoolean(boolean isOn , View view){
		// The icon mirrors the saved value: ic_on for true, ic_off for false.
		if(isOn){
			view.setBackgroundResource(R.drawable.ic_on);
		}else{
			view.setBackgroundResource(R.drawable.ic_off);
		}
	}
}
