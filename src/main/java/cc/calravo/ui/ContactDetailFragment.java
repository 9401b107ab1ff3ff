/*
 * Shows one contact, one call-log group, or both, taken from the fragment arguments, and lets the
 * user call, video call, message, invite, edit the contact or toggle it as a favorite.
 * onCreateView binds the views, then initData reads the arguments, works out the registered and
 * favorite state, and fills the header, the phone list and the log section. Toggling the favorite
 * flips isFavorite on the UI thread and writes it on a FavoriteTask thread. The handler's FAVORITE
 * message then clears isUpdatingFavorite and redraws the star. Calls, invites and favorite writes
 * all use the shared dalveRixNumber.
 */
package cc.calravo.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.adapter.LogTimeAdapter;
import cc.calravo.adapter.UserPhoneAdapter;
import cc.calravo.bean.Contact;
import cc.calravo.bean.LogGroup;
import cc.calravo.bean.UserPhone;
import cc.calravo.db.DalveRixDataBase;
import cc.calravo.listener.OnExpandListClickListener;
import cc.calravo.preference.SettingSharedPreference;
import cc.calravo.service.PhoneService;
import cc.calravo.ui.appWidget.ExpandListView;
import cc.calravo.util.BitmapUtil;
import cc.calravo.util.Constants;
import cc.calravo.util.ContactsUtil;
import cc.calravo.util.DialogUtil;
import cc.calravo.util.MethodUtil;
import cc.calravo.util.SendSms;
import cc.calravo.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailFragment extends BaseFragment implements View.OnClickListener {
	private Button btnBack;
	private Button btnInvition;
	private Button btnEditContact;
	private RelativeLayout rlFree;
	private RelativeLayout rlFavorite;
	private LinearLayout lyFreeCall;
	private LinearLayout lyFreeVedio;
	private LinearLayout lyFreeMsg;
	private LinearLayout lyCallLogTitle;
	private ImageView ivHeadPic;
	private ImageView ivCheck;
	private ImageView ivFavorite;
	private TextView tvName;
	private TextView tvPhoneDirection;
	private TextView tvPhoneDate;
	private TextView tvSignature;
	private ExpandListView lvPhoneList;
	private ExpandListView lvLogList;
	//	user regester state ,true by default.
	private boolean isNotRegester=true;
	/**
	 * Set from contact.isFavorite (0 is false, anything else true), then overwritten from the
	 * database for registered users; favoriteContact flips it before the write.
	 */
	private boolean isFavorite;
	private Contact contact;
	private LogGroup logGroup;
	private Dialog tipDialog;
	/**
	 * Starts empty and is taken from the contact, or from the log group when no contact is given.
	 */
	private String dalveRixNumber="";
	/**
	 * Message code that redraws the log section; FAVORITE is the code FavoriteTask posts when its
	 * write ends.
	 */
	private final int LOADINGLOG=42;
	DalveRixDataBase dalveRixDataBase;
	/**
	 * True while a FavoriteTask is running, so star taps are ignored; the handler's FAVORITE case
	 * clears it.
	 */
	private boolean isUpdatingFavorite=false;
	private final int FAVORITE=10;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_constact_detail, null);
		init(view);
		// initData writes into the views bound by init, so init must run first.
		initData();
		return view;
	}

	public void init(View view){
		btnEditContact=(Button)view.findViewById(R.id.btn_edit);
		btnBack=(Button)view.findViewById(R.id.btn_back);
		btnInvition=(Button)view.findViewById(R.id.btn_constact_invit);
		lyFreeCall=(LinearLayout)view.findViewById(R.id.layout_freecall);
		lyFreeVedio=(LinearLayout)view.findViewById(R.id.layout_freevedio);
		lyFreeMsg=(LinearLayout)view.findViewById(R.id.layout_freemsg);
		ivHeadPic=(ImageView)view.findViewById(R.id.iv_photo);
		ivCheck=(ImageView)view.findViewById(R.id.iv_check);
		ivFavorite=(ImageView)view.findViewById(R.id.iv_favoritepic);
		tvName=(TextView)view.findViewById(R.id.tv_name);
		tvSignature=(TextView)view.findViewById(R.id.tv_signature);
		rlFree=(RelativeLayout)view.findViewById(R.id.rl_free);
		rlFavorite=(RelativeLayout)view.findViewById(R.id.rl_favorite);
		lvPhoneList=(ExpandListView)view.findViewById(R.id.lv_phone_list);
		lvLogList=(ExpandListView)view.findViewById(R.id.lv_log_list);
		lvLogList.setDivideShow(false);
		lyCallLogTitle=(LinearLayout)view.findViewById(R.id.layout_calllog_tilte);
		tvPhoneDirection=(TextView)view.findViewById(R.id.tv_phonederction);
		tvPhoneDate=(TextView)view.findViewById(R.id.tv_phonedate);
		btnEditContact.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnInvition.setOnClickListener(this);
		lyFreeCall.setOnClickListener(this);
		lyFreeVedio.setOnClickListener(this);
		lyFreeMsg.setOnClickListener(this);
		rlFavorite.setOnClickListener(this);
	}
	private void initData(){
		// Both extras are optional: a null contact means only a log group is shown, and a null log
		// group hides the log section.
		Bundle data=getArguments();
		contact = (Contact) data.getSerializable("KEY_CONTACT");
		logGroup = (LogGroup) data.getSerializable("KEY_LOG");
		if(contact!=null){
			dalveRixNumber=contact.dalverixPhone;
		}
		
		if(contact!=null){
			// Type 1 marks a registered user; any other type, or no contact at all, is treated as
			// unregistered.
			if(contact.type==1){
				isNotRegester=false;
			}else{
				isNotRegester=true;
			}
			if(contact.isFavorite==0){
				isFavorite=false;
			}else{
				isFavorite=true;
			}
		}else{
			isNotRegester=true;
		}

		if(contact!=null){
			tvName.setText(contact.name);
		}
		// Must run after dalveRixNumber is taken from the contact, because the favorite lookup in
		// the registered branch queries by that number.
		showViewByUserState();
		// Phone numbers are listed when there is no log group, or when a contact and a log group
		// are both given; a log group alone shows only the log section.
		if(logGroup==null){
			showUserPhoneNumbers();
		}else if(contact!=null){
			showUserPhoneNumbers();
		}
		if(logGroup!=null){
			showUserLogGroup();
			if(contact==null){
				// With no contact, the log group's number is taken here, after the views above
				// were filled with the empty default; later calls and invites use it.
				dalveRixNumber=logGroup.number;
			}
		}
	}
	private void showViewByUserState(){
		if(isNotRegester){
			showUnregesterView();
		}else{
			showRegesterView();
			showRegesterUserInfo();
			// For registered users the database value replaces contact.isFavorite, and the star is
			// only changed here when the result is true.
			isFavorite=DalveRixDataBase.getDalveRixDataBase().isFavorites(getActivity().getContentResolver(),dalveRixNumber);
			if(isFavorite){
				setFavoriteBtnState(true);
			}
		}
	}

	/**
	 * show regester user headpic and singature info.
	 */
	private void showRegesterUserInfo(){
		ivHeadPic.setTag(contact.headimguri);
		// A non-null return is shown at once and a null return shows the default picture; the
		// listener replaces the image whenever it is called with a drawable.
		Drawable drawable=BitmapUtil.getInstance().loadBitmap(contact.headimguri, new BitmapUtil.OnLoadBitmapListener() {

			public void onLoadBitmap(String url,Drawable drawable) {
				if(ivHeadPic!=null&&drawable!=null){
					ivHeadPic.setImageDrawable(drawable);
				}
			}
		},1);
		if(drawable!=null){
			ivHeadPic.setImageDrawable(drawable);
		}else{
			ivHeadPic.setImageResource(R.drawable.ic_def_pic);
		}
		String signature=contact.signature;
		// A null or empty signature falls back to the text of the signature string resource.
		if(TextUtils.isEmpty(contact.signature)){
			signature=getResources().getString(R.string.singature);
		}
		tvSignature.setText(signature);
	}

	/**
	 * init unregester view info.
	 */
	private void showUnregesterView(){
		ivHeadPic.setImageResource(R.drawable.ic_def_pic);
		tvSignature.setVisibility(View.GONE);
		rlFree.setVisibility(View.GONE);
		btnInvition.setVisibility(View.VISIBLE);
	}
	/**
	 * init regester user view info.
	 */
	private void showRegesterView(){
		tvSignature.setVisibility(View.VISIBLE);
		rlFree.setVisibility(View.VISIBLE);
		btnInvition.setVisibility(View.GONE);
	}

	/**
	 * A favorite gets the pressed star and a visible check mark; otherwise the normal star shows
	 * and the check is hidden.
	 */
	private void setFavoriteBtnState(boolean favorite){
		if(favorite){
			ivFavorite.setImageResource(R.drawable.ic_star_press);
			ivCheck.setVisibility(View.VISIBLE);
		}else{
			ivFavorite.setImageResource(R.drawable.ic_star_normal);
			ivCheck.setVisibility(View.GONE);
		}
	}
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so the
	 * worker thread's result reaches the views here.
	 */
	private final Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADINGLOG:
				showUserLogGroup();
				break;
			case FAVORITE:
				// isFavorite already holds the new value from favoriteContact; this case copies it
				// into the contact as 0 or 1 and redraws the star.
				isUpdatingFavorite=false;
				if(!isFavorite){
					contact.isFavorite=0;
					setFavoriteBtnState(false);
				}else{
					contact.isFavorite=1;
					setFavoriteBtnState(true);
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * add/remove user's favortie.
	 */
	private void favoriteContact(){
		// A tap while a write is in progress does nothing. Example: the flag is false and the user
		// taps, so it becomes true, the task writes true, and FAVORITE sets contact.isFavorite to
		// 1 and shows the pressed star.
		if(!isUpdatingFavorite){
			isUpdatingFavorite=true;
			if(isFavorite){
				isFavorite=false;
			}else{
				isFavorite=true;
			}
			if(dalveRixDataBase==null){
				dalveRixDataBase=DalveRixDataBase.getDalveRixDataBase();
			}
			new FavoriteTask().start();
		}
	}
	private void showUserPhoneNumbers(){
		List<UserPhone> userPhones; 
		// A positive contactid reads that phone-book entry's numbers. Otherwise, or when the read
		// yields nothing, one row labelled MEET+ with the app number is shown.
		if(contact!=null&&contact.contactid>0){
			userPhones = ContactsUtil.getContact(getActivity(), contact.contactid+"");
		}else{
			userPhones=new ArrayList<UserPhone>();
			userPhones.add(new UserPhone("MEET+",dalveRixNumber));
		}
		if(userPhones==null||userPhones.size()<=0){
			userPhones=new ArrayList<UserPhone>();
			userPhones.add(new UserPhone("MEET+",dalveRixNumber));
		}
		final UserPhoneAdapter userPhoneAdapter=new UserPhoneAdapter(getActivity(), userPhones, R.layout.item_userphone);
		// Only registered users hand the app number to the adapter.
		if(!isNotRegester){
			userPhoneAdapter.setDalveRixNumber(dalveRixNumber);
		}
		if(lvPhoneList!=null){
			lvPhoneList.setAdapter(userPhoneAdapter);
			lvPhoneList.setOnExpandListClickListener(new OnExpandListClickListener() {

				public void onClick(View view) {
					// The clicked view's tag is read as the row position and used to fetch the
					// row's UserPhone.
					Integer position = (Integer) view.getTag();
					if(userPhoneAdapter!=null){
						callByPhoneType(userPhoneAdapter.getItem(position));
					}
				}
			});
		}
	}

	/**
	 * show the call log of this number.
	 */
	private void showUserLogGroup(){
		// Reads logGroup without a null check; the initData caller checks it first.
		lyCallLogTitle.setVisibility(View.VISIBLE);
		lvLogList.setVisibility(View.VISIBLE);
		lvLogList.setDivideShow(false);
		lvLogList.setItemHeight(20);
		lvLogList.setAdapter(new LogTimeAdapter(getActivity(), logGroup));
		String direction="";
		// Any direction other than Callincoming is shown as outgoing.
		if("Callincoming".equals(logGroup.direction)){
			direction=getResources().getString(R.string.comming);
		}else{
			direction=getResources().getString(R.string.outgoing);
		}
		tvPhoneDirection.setText(direction);
		tvPhoneDate.setText(logGroup.date);
	}

	/**
	 * call user by phone type.
	 * @param userPhone
	 */
	private void callByPhoneType(UserPhone userPhone){
		// The area code stored under SHARE_AREA_CODE, with Constants.COUNTRY_CODE as the fallback
		// argument, is used to convert the row number's prefix before it is compared.
		String code=SettingSharedPreference.getSharedPreferenceUtils().getDate(getActivity(), "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
		String number=ContactsUtil.convertPrefix(userPhone.phoneNumber, code);
		// The first test holds only when dalveRixNumber is non-empty. A matching number places an
		// in-app call; anything else dials the unconverted number through the phone.
		if(!TextUtils.isEmpty(dalveRixNumber)&&dalveRixNumber.equals(number)){
			MethodUtil.goToCall(getActivity(), number,22);
		}else{
			UIUtils.call(getActivity(), userPhone.phoneNumber);
		}
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			backToMain();
			break;
		case R.id.btn_edit:
			// A positive contactid opens the editor; otherwise a new contact is created from the
			// contact's app phone. Any exception is only printed.
			try{
				if(contact!=null){
					long contactid=contact.contactid;
					if(contactid>0){
						goToEditContact(contactid);
					}else{
						try{
							ContactsUtil.generateNewContact(getActivity(), contact.dalverixPhone);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		case R.id.layout_freecall:
			// Registered users get an in-app call to the app number; unregistered ones dial that
			// number through the phone.
			if(!isNotRegester){
				MethodUtil.goToCall(getActivity(), dalveRixNumber,22);
			}else{
				UIUtils.call(getActivity(), dalveRixNumber);
			}
			break;
		case R.id.layout_freemsg:
			MethodUtil.goToChatRoom(getActivity(), contact,303);
			break;
		case R.id.layout_freevedio:
			try {
				// The SIP call starts before the video screen opens; if MakeCall throws, the
				// screen is not opened.
				PhoneService.getSipEngine().MakeCall(dalveRixNumber, true);
				MethodUtil.goToVedioCall(getActivity(), dalveRixNumber,36);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_constact_invit:
			showInvition();
			break;
		case R.id.rl_favorite:
			// Only registered users can toggle the favorite. Others see a one-button dialog, kept
			// in tipDialog so its button can dismiss it.
			if(!isNotRegester){
				favoriteContact();
			}else{
				tipDialog = DialogUtil.showConfirmDialog(getActivity(), null,getString(R.string.cannotin), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int which) {
						if(tipDialog!=null){
							tipDialog.dismiss();
						}
					}
				});
			}
			break;
		default:
			break;
		}
	}

	private void showInvition(){
		DialogUtil.showConfirmAndCancelDialog(getActivity(), null, getString(R.string.message_custom_dialog), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// A phone-book contact has no app number; its own number gets the invite.
				SendSms.sendInvitation(getActivity(), contact!=null?contact.mobliePhone:dalveRixNumber);
			}
		});	
	}

	private void backToMain(){
		// Finishes the whole host activity rather than just this fragment.
		getActivity().finish();
	}

	/**	open the contact editor for the given contact
	 * @param contactId
	 */
	private void goToEditContact(long contactId){
		try{
			ContactsUtil.editContact(contactId, getActivity());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs the database write off the UI thread, then posts FAVORITE to the handler. It reads
	 * isFavorite and dalveRixNumber from the fragment when it runs.
	 */
	class FavoriteTask extends Thread {
		public void run() {
			dalveRixDataBase.updateFavorite(getActivity().getContentResolver(), dalveRixNumber,isFavorite);
			Message msg=new Message();
			msg.what=FAVORITE;
			handler.sendMessage(msg);
		}
	}
}
