/*
 * Shows one row per chat conversation with the contact's name or number, a shortened last message,
 * a date and a head picture, and supports a delete mode with a check box on each row. Rows are
 * rebound through a Holder kept as the view's tag. Ticked messages collect in deleChatMsgs, which
 * setDeleteState empties on every mode change and deleteChoiceItems empties after deleting. Head
 * pictures are loaded by path through BitmapUtil, and a late load finds its row again by that same
 * path used as view tag.
 */
package cc.calravo.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.bean.ChatMessage;
import cc.calravo.db.MsgChatManager;
import cc.calravo.ui.ChatMsgFragment;
import cc.calravo.util.BitmapUtil;
import cc.calravo.util.Debug;
import cc.calravo.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends CustomAdapter<ChatMessage>{
	private final String TAG = ChatAdapter.class.getSimpleName();
	private Context context;
	private List<ChatMessage> list;
	/** 是否进入删除状态 **/
	private boolean isDeleteState = false;
	/**
	 * Messages ticked in delete mode; found and removed with contains and remove, so matching
	 * relies on ChatMessage's equals.
	 */
	private ArrayList<ChatMessage> deleChatMsgs = new ArrayList<ChatMessage>();
	private ListView listView;
	private ChatMsgFragment chatMsgFragment;
	public ChatAdapter(Context context, List<ChatMessage> list, ChatMsgFragment chatMsgFragment, ListView listView){
		super(list);
		this.context = context;
		this.list = list;
		this.listView = listView;
		this.chatMsgFragment = chatMsgFragment;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.item_msg, null);
			// init also stores the holder as the view's tag, which the recycled branch below reads
			// back.
			holder = init(convertView);
		}else{
			holder = (Holder) convertView.getTag();
		}
		
        initData(holder, list.get(position));
		return convertView;
	}
	private void initData(final Holder holder, final ChatMessage msg) {
		String name = msg.name;
		if(TextUtils.isEmpty(msg.name)){
			name=msg.number;	
		}
		holder.tvName.setText(name);
		
		 // 截取字数
	        String lastmsg = msg.lastMsg;
	        // Messages longer than seven characters keep their first seven plus an ellipsis, so
	        // "HelloWorld" shows as "HelloWo..."; a null message is set as it is.
	        if (lastmsg!=null&&lastmsg.length()>7)
	        {
	            lastmsg=lastmsg.substring(0, 7);
	            lastmsg+="...";
	        }
		
		holder.tvLastMsg.setText(lastmsg);
		
        String[] times=UIUtils.divideTime(msg.date);
        String week=UIUtils.dateToWeek(context, times[0]);
        // When dateToWeek returns "0", the second part of divideTime's result is shown instead of
        // a weekday label.
        if("0".equals(week)){
        	holder.tvDate.setText(times[1]);
        }else{
        	holder.tvDate.setText(week);
        }
		// 显示checkbox
		if (isDeleteState) {
			if (holder.deleteBox.getVisibility() != View.VISIBLE) {
				holder.deleteBox.setVisibility(View.VISIBLE);
				holder.tvDate.setVisibility(View.INVISIBLE);
			}
			// 设置OnChangeListener,记录选中的消息
			holder.deleteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							Debug.i(TAG, "onCheckedChange");
							// Restoring the tick below fires this too, so a conversation is added
							// only once.
							if (isChecked) {
								if (deleChatMsgs != null && !deleChatMsgs.contains(msg)) {
									deleChatMsgs.add(msg);
								}
							} else {
								if (deleChatMsgs != null) {
									deleChatMsgs.remove(msg);
								}
							}
							holder.deleteBox.setTag(isChecked);
						}
					});
			// 设置check状态
			if (deleChatMsgs.contains(msg)) {
				holder.deleteBox.setChecked(true);
			} else {
				holder.deleteBox.setChecked(false);
			}
		} else {
			// Leaving delete mode hides the box and unticks it; the untick fires the listener,
			// which removes this message if it is still held.
			if (holder.deleteBox.getVisibility() == View.VISIBLE) {
				holder.deleteBox .setVisibility(View.INVISIBLE);
				holder.deleteBox.setChecked(false);
				holder.tvDate.setVisibility(View.VISIBLE);
			}
		}
		String img = UIUtils.convertImgUrl(msg.number);
		// The path doubles as the view tag, so a late load reaches whichever row shows that path
		// now and is dropped when none does; a null late drawable leaves the current picture.
		holder.ivHead.setTag(img);
		Drawable drawable = BitmapUtil.getInstance().loadBitmap(img,
				new BitmapUtil.OnLoadBitmapListener() {

					@Override
					public void onLoadBitmap(String path, Drawable drawable) {
						 ImageView imageView= (ImageView) listView.findViewWithTag(path);
	                  if (imageView!=null&&drawable!=null)
	                  {
	                	  imageView.setImageDrawable(drawable);
	                	  imageView.postInvalidate();
	                  }
					}
				},0);
		
		if (drawable!=null)
		{
			holder.ivHead.setImageDrawable(drawable);
		}else{
			holder.ivHead.setImageResource(R.drawable.ic_def_pic);
		}
	}
	/** 获取当前是否正在删除状态 **/
	public boolean isDelete() {
		return isDeleteState;
	}
	/**
	 *  设置进入删除状态
	 *  
	 */
	public void setDeleteState(boolean delete) {
		// Selections are dropped both when entering and when leaving delete mode, and the refresh
		// rebinds every visible row so the check boxes show or hide.
		if(deleChatMsgs !=null && !deleChatMsgs.isEmpty()){
			deleChatMsgs.clear();
		}
		isDeleteState = delete;
		notifyDataSetChanged();
	}
	
	
	/** 判断deleChatMsgs是否为空 **/
	public boolean isDeleteEmpty(){
		// True only when the selection list exists and holds nothing.
		return deleChatMsgs != null && deleChatMsgs.isEmpty();
	}
	  
	/** 删除选中的聊天信息 **/
	public void deleteChoiceItems() {
		MsgChatManager msgChatMann = MsgChatManager.getInstance();
		ContentResolver contentResolver = context.getContentResolver();
		// This deletes every chat stored for each selected number, not just the one message. It
		// then updates list and the fragment on the UI thread, as it runs off it, but does not call
		// notifyDataSetChanged.
		for (final ChatMessage msg : deleChatMsgs) {
			//删除数据库信息
			msgChatMann.deleteChatByNumber(contentResolver, msg.number);
			// Clearing deleChatMsgs at the end does not affect these posts, as each runnable holds
			// its own msg.
			listView.post(new Runnable() {
				@Override
				public void run() {
					//删除数据列表信息
					list.remove(msg);
					//通知fragment显示
					chatMsgFragment.doRemoveItem(msg);
				}
			});
		}
		deleChatMsgs.clear();
	}
	
	/** 初始化holder **/
	private Holder init(View view) {
		Holder mHolder = new Holder();

		mHolder.tvName = (TextView) view.findViewById(R.id.tv_name);

		mHolder.tvLastMsg = (TextView) view.findViewById(R.id.tv_lastmsg);

		mHolder.tvDate = (TextView) view.findViewById(R.id.tv_date);

		mHolder.deleteBox = (CheckBox) view.findViewById(R.id.cb_delete);

		mHolder.ivHead = (ImageView) view.findViewById(R.id.iv_head);
		view.setTag(mHolder);

		return mHolder;
	}
	class Holder{
		TextView tvName;
		TextView tvLastMsg;
		CheckBox deleteBox;
		TextView tvDate;
		ImageView ivHead;
	}
}
