/*
 * Binds chat messages to ListView rows. Each message gets an incoming or outgoing layout and shows
 * either text or an image, with upload or download progress and a delivery status. A delete mode,
 * switched by showDeleteStatus, shows a checkbox on each row and collects the ticked messages in
 * deleChatMsgs. deleteChoiceItems then removes those messages from the message store, and through
 * runnables posted to the list it removes them from msgs and from the activity. Images come from
 * BitmapUtil, and late results find their ImageView in the ListView by a tag equal to the image
 * path.
 */
package cc.calravo.adapter;

import android.content.ContentResolver;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.bean.Msg;
import cc.calravo.db.MsgChatManager;
import cc.calravo.ui.activity.ChatRoomActivity;
import cc.calravo.ui.appWidget.PhotoViewer;
import cc.calravo.util.BitmapUtil;
import cc.calravo.util.Debug;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

	private String TAG ="MessageAdapter";
	/**
	 * Replaced by the constructor's list, so the adapter and its caller share one list object, and
	 * removals made in deleteChoiceItems are seen by both.
	 */
	private List<Msg> msgs = new ArrayList<Msg>();
	private ChatRoomActivity chatRoomAct;
	private LayoutInflater infalter;
	/**
	 * Screen width in pixels, used only to cap the width of text bubbles.
	 */
	private int screenW;
	private PhotoViewer photoViewer;

	private boolean isDeleteState = false;
	/**
	 * Messages ticked in delete mode. Entering delete mode empties it, and so does the end of
	 * deleteChoiceItems.
	 */
	private ArrayList<Msg> deleChatMsgs = new ArrayList<Msg>();
	private ListView listView;


	public MessageAdapter(ChatRoomActivity chatRoomAct, List<Msg> msgs,ListView mListView){
		this.msgs  = msgs;
		this.chatRoomAct = chatRoomAct;
		this.listView = mListView;
		this.infalter = LayoutInflater.from(chatRoomAct);
		this.screenW=chatRoomAct.getResources().getDisplayMetrics().widthPixels;
		photoViewer = new PhotoViewer(chatRoomAct);
	}


	@Override
	public int getCount() {
		// Locks on the class object, the same monitor that getItem and getView use when they read
		// msgs. A null list gives zero rows.
		synchronized(MessageAdapter.class){
			return msgs !=null ? msgs.size() : 0;
		}
	}


	@Override
	public Object getItem(int position) {
		synchronized(MessageAdapter.class){
			return msgs.get(position);
		}
	}


	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so that the checkbox listener can capture it; each row's listener adds or removes
		// exactly this message.
		final Msg msg;
		synchronized(MessageAdapter.class){
			 msg = msgs.get(position);
		}

		View view = null;
		// Direction 0 uses the item_chat_opposite layout and any other value uses item_chat. A
		// fresh row is inflated on every call and convertView is never reused, so no listener or
		// tag carries over from another message.
		if (msg.direction == 0) {
			view = infalter.inflate(R.layout.item_chat_opposite, null);
		} else {
			view = infalter.inflate(R.layout.item_chat,	null);
		}

		TextView tvContent = (TextView)view.findViewById(R.id.tv_content);
		TextView tvDate = (TextView)view.findViewById(R.id.tv_date);
		TextView tvStatus = (TextView)view.findViewById(R.id.tv_status);
		CheckBox checkBox = (CheckBox)view.findViewById(R.id.cb_del);
		final RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.rl_pic);
		ImageView ivPic= (ImageView)rl.findViewById(R.id.iv_pic);
		ProgressBar pbPro = (ProgressBar)rl.findViewById(R.id.pb_pro);

		if (isDeleteState) {
			checkBox.setVisibility(View.VISIBLE);
			if (checkBox != null) {
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Restoring the tick below fires this too, so a message is added only once.
						if (isChecked) {
							Debug.i(TAG,"选中 msg="+(msg == null));
							if (!deleChatMsgs.contains(msg)) {
								deleChatMsgs.add(msg);
							}
						} else {
							Debug.i(TAG,"取消选中");
							deleChatMsgs.remove(msg);
						}
					}
				});
			}
			// Restores the tick from the selection, so a row rebuilt during scrolling keeps its
			// checked state.
			if (deleChatMsgs.contains(msg)) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
		} else {
			// No listener is attached on this fresh row, so unticking here leaves deleChatMsgs
			// unchanged.
			checkBox.setVisibility(View.GONE);
			checkBox.setChecked(false);
		}

		//----- date
		tvDate.setText(msg.date);

		if (msg.type == 0) {

			//text
			tvContent.setText(msg.content);
			// The cap is derived from the width of the date string, not the content: half the
			// screen plus half that width. For example, a screen 1080 wide and a date 200 wide
			// give 540 + 100 = 640 px.
			float textW = tvContent.getPaint().measureText(msg.date);
			int msgW = (int) (screenW/2+textW/2);
			tvContent.setMaxWidth(msgW);
			rl.setVisibility(View.GONE);
			tvContent.setVisibility(View.VISIBLE);

		} else {
			//img
			ivPic.setTag(msg.content);
			rl.setVisibility(View.VISIBLE);
			// The "path:" prefix is five characters long, and the click handler strips exactly
			// five with substring(5) to get the path back.
			rl.setTag("path:"+msg.content);
			tvContent.setVisibility(View.GONE);
			if (msg.direction == 0) {
				if ("0".equals(msg.imgStatus)) {
					// msgProgress is a fraction, so 0.456 becomes 45. Anything at 1.0 or above is
					// clamped to 100.
					int percent = (int)(msg.msgProgress*100.0);
					if (percent >= 100) {
						percent = 100;
					}
					pbPro.setProgress(percent);
				} else {
					pbPro.setVisibility(View.GONE);
					// A drawable returned at once is shown straight away. Otherwise the listener
					// sets the image later, or the bg_morentu placeholder when it receives null.
					Drawable drawable= BitmapUtil.getInstance().loadBitmap(msg.content, new BitmapUtil.OnLoadBitmapListener() {
						@Override
						public void onLoadBitmap(String key, Drawable drawable) {
							ImageView ivImageView = (ImageView) listView
									.findViewWithTag(key);
							if (ivImageView != null) {
								if (drawable != null) {
									ivImageView.setImageDrawable(drawable);
								} else {
									ivImageView
											.setImageResource(R.drawable.bg_morentu);
								}
							}
						}
					}, 0,3);
					if (drawable != null) {
						ivPic.setImageDrawable(drawable);
					} else {
						ivPic.setImageResource(R.drawable.bg_morentu);
					}
				}
			} else {
				Debug.i("IMG","msg.imgStatus="+msg.imgStatus+" name="+msg.name);
				if ("0".equals(msg.imgStatus)) {
					// Sets the sending text for outgoing images. The status block near the end of
					// getView may overwrite it from msgStatus.
					tvStatus.setText(chatRoomAct.getResources().getString(R.string.msgsending));
					int percent = (int)(msg.msgProgress*100.0);
					if (percent >= 100) {
						percent = 100;
					}
					pbPro.setProgress(percent);
				} else {
					pbPro.setVisibility(View.GONE);
					Drawable drawable= BitmapUtil.getInstance().loadBitmap(msg.content, new BitmapUtil.OnLoadBitmapListener() {
						@Override
						public void onLoadBitmap(String key, Drawable drawable) {
							ImageView ivImageView = (ImageView) listView
									.findViewWithTag(key);
							if (ivImageView != null) {
								if (drawable != null) {
									ivImageView.setImageDrawable(drawable);
								} else {
									ivImageView
											.setImageResource(R.drawable.bg_morentu);
								}
							}
						}
					}, 0,3);
					if (drawable != null) {
						ivPic.setImageDrawable(drawable);
					} else {
						ivPic.setImageResource(R.drawable.bg_morentu);
					}
				}
			}

			rl.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String path = ((String)rl.getTag()).substring(5);
					if (!TextUtils.isEmpty(path)) {
						 // Each click builds a new PhotoViewer and replaces the field, so the
						 // instance made in the constructor is dropped after the first click.
						 photoViewer = new PhotoViewer(chatRoomAct);
						photoViewer.show(path);
					}
				}
			});
		}

		// Only outgoing messages with a non-empty msgStatus get a label. Codes other than 0 to 3
		// leave tvStatus as the layout or the image branch set it.
		if (msg.direction == 1  && !TextUtils.isEmpty(msg.msgStatus)) {
			/* 0 sending 1 sent 2 failed 3 arrived*/
			if ("0".equals(msg.msgStatus)) {
				tvStatus.setText(chatRoomAct.getResources().getString(R.string.msgsending));
			} else if ("1".equals(msg.msgStatus)) {
				tvStatus.setText(chatRoomAct.getResources().getString(R.string.msgsucess));
			} else if ("2".equals(msg.msgStatus)) {
				tvStatus.setText(chatRoomAct.getResources().getString(R.string.msgfailed));
			} else if ("3".equals(msg.msgStatus)) {
				tvStatus.setText(chatRoomAct.getResources().getString(R.string.msgarrived));
			}
		}

		return view;
	}


	class Holder {
		TextView tvContent;
		TextView tvDate;
		TextView tvStatus;
		CheckBox checkBox;
	}

	public void loadPicture() {

	}



	public boolean isDelete() {
		return isDeleteState;
	}

	/**
	 * Turning delete mode on always starts from an empty selection, while turning it off keeps it.
	 * Both cases redraw the list so checkboxes appear or disappear.
	 */
	public void showDeleteStatus(boolean isDeleteState) {
		this.isDeleteState = isDeleteState;
		if (isDeleteState) {
			synchronized (deleChatMsgs) {
				if (deleChatMsgs != null && !deleChatMsgs.isEmpty()) {
					deleChatMsgs.clear();
					Debug.i(TAG,"showDeleteStatus clear");
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Text messages are deleted by messageId and all others by msgUUID. Each one is also removed
	 * from msgs and passed to the activity, on the UI thread, as this runs off it. The selection is
	 * emptied afterwards, and this method does not request a redraw.
	 */
	public void deleteChoiceItems() {
		MsgChatManager msgChatMann = MsgChatManager.getInstance();
		ContentResolver contentResolver = chatRoomAct.getContentResolver();

		synchronized (deleChatMsgs) {
			for (final Msg msg : deleChatMsgs) {
				if (msg.type == 0) {
					msgChatMann.deleteMsgByMsgId(contentResolver,msg.number,msg.messageId);
				} else {
					msgChatMann.deleteMsgByUUId(contentResolver,msg.number,msg.msgUUID);
				}
				// One runnable is posted for each message, and each captures its own final msg.
				// The list and activity updates therefore run later on the list's thread,
				// independent of the loop.
				listView.post(new Runnable() {
					@Override
					public void run() {
						msgs.remove(msg);
						chatRoomAct.doRemoveItem(msg);
					}
				});
			}
		}

		Debug.i(TAG,"clear");
		// Runs outside the lock and usually before the posted runnables. This is harmless because
		// each runnable holds its own message reference, not the selection list.
		deleChatMsgs.clear();
	}
}
