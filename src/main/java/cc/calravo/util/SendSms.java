/*
 * Sends a text straight through SmsManager to a fixed number, or hands an invitation text from
 * resources to the device's messaging app, either with no recipient or addressed to a given
 * number.
 */
package cc.calravo.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import cc.calravo.R;

/**
 * 发送短信的工具类
 * 
 * 
 */
public class SendSms {
	
	/**
	 * 通过系统短信接口向固定号码发送校验短信
	 */
	public static void sendCheckSms(Context context) {

		String body = "   ";
		String mobile = "555012345";
		SmsManager sms = SmsManager.getDefault();
		PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
		// This sends in the background with no user interface. The app needs the SEND_SMS
		// permission, or the platform throws SecurityException.
		sms.sendTextMessage(mobile, null, body, sentIntent, null);
	}

	/** 发送邀请短信 */
	public static void sendInvitation(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		String body = context.getResources().getString(R.string.sms_invitation);
		intent.putExtra("sms_body", body);
		
		// An ACTION_VIEW intent with only this MIME type and the "sms_body" extra opens a
		// messaging app with the text filled in and no recipient.
		intent.setType("vnd.android-dir/mms-sms");
		context.startActivity(intent);
	}
	
	/** 向指定号码发送邀请短信 */
	public static void sendInvitation(Context context, String number) {

		String body = context.getResources().getString(R.string.sms_invitation);
		// The "smsto:" URI sets the recipient, and ACTION_SENDTO opens the composer addressed to
		// it with the body prefilled.
		Uri uri = Uri.parse("smsto:" + number);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra("sms_body", body);
		context.startActivity(intent);
	}
}
