/*
 * Builds explicit intents that open the app's chat, video-call, voice-call and contact-detail
 * screens and starts them from the given context. Each method puts its arguments into the intent
 * as extras under fixed string keys such as "PHONESTATE", "PHONNUMBER" and "NOTIFACTION_TYPE". The
 * target activities read those same keys, so renaming a key here needs a matching change on the
 * receiving side.
 */
package cc.calravo.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cc.calravo.bean.Contact;
import cc.calravo.ui.activity.CallActivity;
import cc.calravo.ui.activity.ChatRoomActivity;
import cc.calravo.ui.activity.ContactDetailActivity;
import cc.calravo.ui.activity.VideoScreenActivity;

/**
 * 跳转界面的 方 法 工 具 栏
 * 
 * 
 */
public class MethodUtil {

    // 跳转聊天界面
    public static void goToChatRoom(Context context, Contact contact, int from) {
        Intent intent = new Intent(context, ChatRoomActivity.class);
        // The contact goes in directly as an extra under "SELECT_ITEM", and the caller's from code
        // goes under "CALLEDSTART".
        intent.putExtra("SELECT_ITEM", contact);
        intent.putExtra("CALLEDSTART", from);
        // No FLAG_ACTIVITY_NEW_TASK is added on any path in this class, so callers should pass an
        // Activity context to startActivity.
        context.startActivity(intent);
    }

    // 跳转视频界面
    public static void goToVedioCall(Context context, String dalveRixNumber, int state) {

        Intent vedioIntent = new Intent();
        vedioIntent.setClass(context, VideoScreenActivity.class);
        // Both video overloads store the call state and the number under the same keys; the
        // four-argument version only adds the "NOTIFACTION_TYPE" extra.
        vedioIntent.putExtra("PHONESTATE", state);
        vedioIntent.putExtra("PHONNUMBER", dalveRixNumber);
        context.startActivity(vedioIntent);
    }

    // 跳转视频界面
    public static void goToVedioCall(Context context, String dalveRixNumber, int state, String type) {
        Intent vedioIntent = new Intent();
        vedioIntent.setClass(context, VideoScreenActivity.class);
        vedioIntent.putExtra("PHONESTATE", state);
        vedioIntent.putExtra("PHONNUMBER", dalveRixNumber);
        vedioIntent.putExtra("NOTIFACTION_TYPE", type);
        context.startActivity(vedioIntent);
    }

    // 跳转音频界面
    public static void goToCall(Context context, String dalveRixNumber, int callDir) {
        Intent intent = new Intent(context, CallActivity.class);
        // REORDER_TO_FRONT brings an existing CallActivity in the task to the front instead of
        // stacking a new one; the video path does not set this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("PHONESTATE", callDir);
        intent.putExtra("PHONNUMBER", dalveRixNumber);
        context.startActivity(intent);
    }

    public static void goToCall(Context context, String dalveRixNumber, int callDir, String type) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("PHONESTATE", callDir);
        intent.putExtra("PHONNUMBER", dalveRixNumber);
        // This is the same intent as the three-argument overload, plus the notification type
        // string.
        intent.putExtra("NOTIFACTION_TYPE", type);
        context.startActivity(intent);
    }

    // 跳转出去详情核心方法
    public static void goToContactDetail(Context context, Contact contact) {
        Intent intent = new Intent(context, ContactDetailActivity.class);
        // The contact is put in a Bundle under "KEY_CONTACT", and that bundle goes under
        // "KEY_CONTACT_BUNDLE". The detail screen therefore unpacks two levels, unlike
        // goToChatRoom.
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_CONTACT", contact);
        intent.putExtra("KEY_CONTACT_BUNDLE", bundle);
        context.startActivity(intent);
    }
}
