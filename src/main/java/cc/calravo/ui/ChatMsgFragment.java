/*
 * Lists the user's chat conversations under a search header and lets the user open one, start a
 * new chat with a picked contact, or delete chosen conversations. Conversations are queried on
 * worker threads and handed to the handler, which refills chatMsgs and creates or refreshes the
 * ChatAdapter. A ContentObserver on the chat provider reloads the same list whenever it changes.
 * The handler, the observer and doRemoveItem all change chatMsgs under the ChatMsgFragment.class
 * lock. delPopView is made in onAttach, before init wires the list clicks that use it.
 */
package cc.calravo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cc.calravo.R;
import cc.calravo.adapter.ChatAdapter;
import cc.calravo.bean.ChatMessage;
import cc.calravo.bean.Contact;
import cc.calravo.db.DalveRixDataBase;
import cc.calravo.db.MsgChatManager;
import cc.calravo.ui.activity.SelectPeopleActivity;
import cc.calravo.ui.appWidget.DeletePopView;
import cc.calravo.ui.appWidget.MSearchView;
import cc.calravo.util.Debug;
import cc.calravo.util.DialogUtil;
import cc.calravo.util.MethodUtil;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.List;

public class ChatMsgFragment extends SherlockFragment implements View.OnClickListener {
	private final String TAG = ChatMsgFragment.class.getSimpleName();
	private MSearchView mSearchView;
	private ChatAdapter chatAdapter;
	private ListView lvChat;
	private Button btnEdit;
	private LinearLayout btnSelect;
	/**
	 * The adapter is given this one list instance, and reloads clear and refill it rather than
	 * replace it, so the adapter always reads the current rows.
	 */
	private List<ChatMessage> chatMsgs = new ArrayList<ChatMessage>();
	private MsgChatManager msgChatManager;
	/**
	 * Guards loadData: a second call starts no new query until onDestroyView or onDestroy clears
	 * it.
	 */
	private boolean isLoaded = false;
	/**
	 * Message code for a finished list load; it must differ from GOTOMESSAGE and DELETE_ITEM, the
	 * other cases of the handler's switch.
	 */
	private final int LOADDATE = 19;
    /**
     * Built together with the fragment object, so it is bound to that thread's looper and runs
     * every case below there; worker threads only post Messages to it.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOADDATE:
                	// The loaded rows replace the list here, on the UI thread, under the lock that
                	// doRemoveItem takes.
                	synchronized (ChatMsgFragment.class) {
                		chatMsgs.clear();
                		if(msg.obj!=null) {
                			chatMsgs.addAll((List<ChatMessage>) msg.obj);
                		}
                	}
                	// The adapter is created on the first load of each view, after lvChat exists.
                	// Later loads only refresh it.
                	if(chatAdapter==null) {
                		chatAdapter = new ChatAdapter(getActivity(), chatMsgs,ChatMsgFragment.this,lvChat);
                    	lvChat.setAdapter(chatAdapter);
                	}
                	chatAdapter.notifyDataSetChanged();
                	break;
                case GOTOMESSAGE:
                	Contact contact = (Contact) msg.obj;
                	if(contact!=null) {
                		goToChatRoom(contact);
                	}
                	break;
                // Posted by doDeleteItem after the adapter's deletion, whether or not that threw,
                // so the waiting dialog is closed and delete mode is left.
                case DELETE_ITEM:
                	try{
            			if(waitDialog!=null && waitDialog.isShowing()) {
                    		waitDialog.cancel();
                    	} 
                    	closeDelPopView();
                	}catch(Exception e){
                		e.printStackTrace();
                	}
                	break;
            }
        }
    };
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chatmsg_main,null);
		init(view);
		return view;
	}

	public void init(View view) {
		mSearchView = new MSearchView(getActivity(), R.style.popSearchDialog);
		mSearchView.setSearType(0);
		mSearchView.setOnSearchViewClistener(new MSearchView.OnSearchViewClickListener() {
			@Override
			public void doClick(Cursor c) {
				// Column 1 of the picked row is read as the phone number; an empty number does
				// nothing and leaves the search dialog open.
				if(c!=null) {
					String number = c.getString(1);
					if(!TextUtils.isEmpty(number)) {
						Contact contact =  DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(getActivity().getContentResolver(),number);
						if(contact!=null) {
							MethodUtil.goToChatRoom(getActivity(), contact, 304);
						} else {
							// With no friend stored for the number, a bare Contact holding only
							// the number is passed so the chat can still open.
							contact = new Contact();
							contact.dalverixPhone = number;
							MethodUtil.goToChatRoom(getActivity(), contact, 304);
						}
						
						mSearchView.dismiss();
					}
				}
			}

		});
		 // notifyForDescendants is true, so a change to any URI under this path triggers a reload.
		 // The observer lives until onDestroy, not onDestroyView, so a new view keeps the one there is.
		 if(chatObserver == null) {
			 chatObserver = new ChatObserver();
		     getActivity().getContentResolver().registerContentObserver(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider/chat/number/"),true,chatObserver);
		 }

		btnEdit = (Button) view.findViewById(R.id.btn_edit);
		btnSelect = (LinearLayout) view.findViewById(R.id.btn_select);
		lvChat = (ListView) view.findViewById(R.id.lv_msg);
		btnEdit.setOnClickListener(this);
		btnSelect.setOnClickListener(this);
		lvChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// While the delete pop view is up, a tap leaves delete mode instead of opening a
				// chat.
				if(delPopView.isShow()){
					delPopView.closeDelPopView();
					if(chatAdapter.isDelete()){
		        		Debug.i("ChatMsgFragment", " closeDelPopView ");
		        		chatAdapter.setDeleteState(false);
		        		chatAdapter.notifyDataSetChanged();
		        	}
					setBtnSelectStatus(true);
			   	}else {
			   		// the list has a search header, so item positions are shifted by one
			   		goToChatRoom((ChatMessage) chatAdapter.getItem(position-1));
			   	}
			}
		});
		
		// Must run after lvChat is found above, because it adds the header to that list.
		initHeader();
		
		msgChatManager = MsgChatManager.getInstance();

	}
	/**
	 * Adds the search row as the list's header. Its input is not focusable, so a tap on the input,
	 * the hidden cancel button or the row opens mSearchView instead of taking typing.
	 */
	private void initHeader(){
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_search_header, null);
		EditText etInput = (EditText)v.findViewById(R.id.et_input);
		etInput.setFocusable(false);
		etInput.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSearchView.show();
			}
		});
		Button btnCannel = (Button)v.findViewById(R.id.btn_cancel);
		btnCannel.setVisibility(View.GONE);
		btnCannel.setEnabled(false);
		btnCannel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSearchView.show();
			}
		});
		
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSearchView.show();
			}
		});
		lvChat.addHeaderView(v);
	} 
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		setHasOptionsMenu(true);
		// Made here so it exists before onCreateView wires the list clicks that read it.
		delPopView =new DeletePopView(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(delPopView!=null && delPopView.isShow()){
			delPopView.closeDelPopView();
		}
		if(chatObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(chatObserver);
		}
		isLoaded = false;
	}

	/**
	 * Runs queryAllChats on a new thread and posts the result as LOADDATE. isLoaded is set as soon
	 * as the thread starts, so calls made before the result arrives are ignored too.
	 */
	public void loadData() {
		if (!isLoaded) {
			new Thread() {
				@Override
				public void run() {
					// If the query returns null, the list is emptied and the adapter is still
					// refreshed.
					List<ChatMessage> messages = MsgChatManager.getInstance().queryAllChats(getActivity().getContentResolver());
					
					Message msg = new Message();
	                msg.what = LOADDATE;
	                msg.obj = messages;
	                handler.sendMessage(msg);
				}
			}.start();
			isLoaded = true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_edit:
			try{
				if (chatAdapter != null) {
					// Edit toggles delete mode. Entering it disables select, relabels edit to done
					// and shows the pop view; leaving it restores the buttons and closes the pop
					// view. Nothing happens before the first load has made the adapter.
					if (!chatAdapter.isDelete()) {
						chatAdapter.setDeleteState(true);

						setBtnSelectStatus(false);
						generateDeleteView();
					} else {
						chatAdapter.setDeleteState(false);
						setBtnSelectStatus(true);
						if(delPopView!=null) {
							delPopView.closeDelPopView();
						}
					}
					chatAdapter.notifyDataSetChanged();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		case R.id.btn_select:
			showSelctView();
			break;
		}
	}

	/**
	 * true is normal mode (select enabled, edit labelled edit); false is delete mode (select
	 * disabled, edit labelled done on a plain rectangle).
	 */
	private void setBtnSelectStatus(boolean flag) {
		btnSelect.setEnabled(flag);
		if (flag) {
			btnSelect.setBackgroundResource(R.drawable.edit_btn_selector);
			btnEdit.setText(getResources().getString(R.string.btn_edit));
			btnEdit.setBackgroundResource(R.drawable.edit_btn_selector);

		} else {
			btnSelect.setBackgroundResource(R.drawable.edit_btn_selector);
			btnEdit.setText(getResources().getString(R.string.done));
			btnEdit.setBackgroundResource(R.drawable.bg_rect_normal);

		}
	}

	private void showSelctView() {

		Intent intent = new Intent(getActivity(), SelectPeopleActivity.class);
		intent.putExtra("SELECT_TYPE", "SELECT_DALVERIX");
		Debug.i(TAG, "select people SELECT_DALVERIX");

		// Request code 100 is the one onActivityResult checks for the picked contact.
		startActivityForResult(intent, 100);
		getActivity().overridePendingTransition(R.anim.activity_b2t,R.anim.splash_anim);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isLoaded=false;
		// The adapter is bound to this view's list, so the next view's first load makes a new one.
		chatAdapter = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Debug.i(TAG, "onActivityResult  requestCode=" + requestCode
				+ " resultCode=" + resultCode);
		// A missing intent or a missing SELECT_ITEM contact opens nothing.
		if (requestCode == 100 && data != null) {
			Contact contact = (Contact) data
					.getSerializableExtra("SELECT_ITEM");
			if (contact != null) {
				Debug.i(TAG, "" + contact.dalverixPhone);
				goToChatRoom(contact);
			}

		}
	}

	private void goToChatRoom(Contact contact) {
		MethodUtil.goToChatRoom(getActivity(), contact, 304);
	}
	
	private final int GOTOMESSAGE = 20;
	private boolean isGoToMessge = false;
	private void goToChatRoom(ChatMessage chatMsg) {
		// The contact lookup is a database query, so it runs on LoadContactTask, and the chat
		// opens from the handler's GOTOMESSAGE case.
		new LoadContactTask(chatMsg.number).start();
	}
	/**
	 * Removes one conversation under the same lock the reload paths take; it does not refresh the
	 * adapter.
	 */
	public void doRemoveItem(ChatMessage chatMsg) {
		synchronized (ChatMsgFragment.class) {
			chatMsgs.remove(chatMsg);
		}
	}
	DeletePopView delPopView;
	ImageView ivDelete;
	WindowManager wm;
	View popView = null;
	/**
	 * Shows the delete pop view and sets its delete action. With no item chosen, that action does
	 * nothing; otherwise it asks for confirmation, then shows the waiting dialog and starts
	 * doDeleteItem.
	 */
	private void generateDeleteView() {
		if (delPopView != null) {
			delPopView.generateDeleteView(getActivity());
			delPopView.setDeleteListener(new DeletePopView.DeletePopViewListener() {
				@Override
				public void doDelete() {
					Debug.i("DIALOG","doConfirm  tipDialog="+(tipDialog==null));
					if(chatAdapter!=null && chatAdapter.isDeleteEmpty()){
						
					} else {
						tipDialog = DialogUtil.showConfirmAndCancelDialog(getActivity(), null,
								getResources().getString(R.string.tipdelete),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (tipDialog != null) {
											tipDialog.dismiss();
										}
										// The waiting dialog is made once and reused for later
										// deletions; the DELETE_ITEM case cancels it.
										if(waitDialog==null) {
											waitDialog = DialogUtil.showLoadingDialog(getActivity());
										}
										waitDialog.show();
										doDeleteItem();
									}
								}
							);
					}
				
				}
			});
		}
	}
	
	public boolean isDelPopViewShow(){
		return delPopView!=null && delPopView.isShow();
	}
	
	/**
	 * Does nothing unless the pop view is showing. Then it also clears the adapter's delete state
	 * and restores the buttons, the same steps a list tap takes in delete mode.
	 */
	public void closeDelPopView(){
		if(delPopView!=null && delPopView.isShow()){
			delPopView.closeDelPopView();
			if(chatAdapter.isDelete()){
        		Debug.i("ChatMsgFragment", " closeDelPopView ");
        		chatAdapter.setDeleteState(false);
        		chatAdapter.notifyDataSetChanged();
        	}
			setBtnSelectStatus(true);
		}
	}
	private final int DELETE_ITEM = 32;
	private Dialog tipDialog;
	private Dialog waitDialog;
    /**
     * Runs the adapter's deletion of the chosen items on a worker thread. DELETE_ITEM is sent on
     * success and from the catch block, so the UI side always runs.
     */
    public void doDeleteItem(){
    	new Thread(){
    		public void run(){
    			Message msg = new Message();
    			msg.what = DELETE_ITEM;
    			try{
	    			if(chatAdapter!=null) {
	    				chatAdapter.deleteChoiceItems();
	    			}
	    			handler.sendMessage(msg);
		    	}catch(Exception e){
		    		e.printStackTrace();
		    		handler.sendMessage(msg);
		    	}
    		}
    	}.start();
    }
    private ChatObserver chatObserver;
    class ChatObserver extends ContentObserver {
		public ChatObserver() {
			// Created in init on the UI thread, so this no-argument Handler delivers onChange, and
			// the query inside it, on that thread.
			super(new Handler());
		}
		@SuppressLint("NewApi")
		@Override
		public void onChange(boolean selfChange) {
			Debug.i(TAG, "onChange(boolean selfChange)");
			// Forwards with a null URI so both callback forms run the same reload; the
			// two-argument form is overridden too, so this call does not loop back here.
			this.onChange(selfChange, null);

		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Debug.i(TAG, "onChange(boolean selfChange, Uri uri) " + uri);

			// Unlike loadData, this query runs on the observer's thread. The adapter is refreshed
			// only if the current view has already made one.
			List<ChatMessage> messages = MsgChatManager.getInstance().queryAllChats(getActivity().getContentResolver());
			if(chatMsgs!=null) {
				synchronized (ChatMsgFragment.class) {
					chatMsgs.clear();
					if(messages!=null) {
						chatMsgs.addAll(messages);
					}
				}
			}
			
			if(chatAdapter!=null) {
				chatAdapter.notifyDataSetChanged();
			}
		}

	}
	/**
	 * Looks up the friend for a conversation's number off the UI thread and posts the contact as
	 * GOTOMESSAGE. If none is found, it posts a new contact that holds only the number.
	 */
	class LoadContactTask extends Thread {
		private String number;
		
		public LoadContactTask(String number) {
			this.number = number;
		}
		
		@Override
		public void run() {
			Contact contact = DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(getActivity().getContentResolver(), number);
			if(contact == null) {
				contact = new Contact();
				contact.dalverixPhone = number;
			}
			Message msg = new Message();
            msg.what = GOTOMESSAGE;
            msg.obj = contact;
            handler.sendMessage(msg);
		}
	}
}
