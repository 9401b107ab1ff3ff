/*
 * Immutable message record holding sender, content, date, type, direction, status, progress and
 * ids, with the id kept both raw and in a slash-free form.
 */
package cc.calravo.bean;

import android.text.TextUtils;

public class Msg {

	public final String number;
	public final String name;
	public final String content;
	public final String date;
	public final int type;
	public final int direction;
	public final String msgUUID;
	public final String messageId;
	public final String msgStatus;
	public final double msgProgress;
	public final String imgStatus;
	/**
	 * Raw id as passed in, read only through getMsgId.
	 */
	private String msgid;

	public Msg(String number, String name, String content, String date, int type, int direction, String msgId, String msgStatus, double msgProgress, String msgUUID, String imgStatus) {
		this.number = number;
		this.name = name;
		this.content = content;
		this.date = date;
		this.type = type;
		this.direction = direction;
		// Slashes become dashes in messageId; getMsgId returns the id as given. A null msgId
		// throws NullPointerException.
		this.messageId = convertMsgid(msgId);
		this.msgid = msgId;
		this.msgStatus = msgStatus;
		this.msgProgress = msgProgress;
		this.msgUUID = msgUUID;
		this.imgStatus = imgStatus;
	}

	/**
	 * replaceAll takes a regex, but "/" has no special meaning there, so every slash is replaced:
	 * "a/b/c" becomes "a-b-c".
	 */
	public String convertMsgid(String msgid) {
		return msgid.replaceAll("/", "-");
	}

	public String getMsgId() {
		// A null or empty msgid gives "".
		String result = "";
		if (!TextUtils.isEmpty(msgid)) {
			result = msgid;
		}
		return result;
	}
}
