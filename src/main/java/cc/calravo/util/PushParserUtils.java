package cc.calravo.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import cc.calravo.R;
import cc.calravo.bean.Aps;
import cc.calravo.bean.PushMessage;
import cc.calravo.ui.activity.SplashFirstAcitivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a push payload in JSON into a PushMessage, then uses its type to post a system
 * notification and prepare a sound. generateMessage reads the "aps" object (alert body, badge,
 * sound) plus the top-level "type" and "num". diviedMessage takes that message and picks the
 * notification text, the splash-screen intent extras and the sound for its type. It returns a
 * MediaPlayer, so calls go parse first, then dispatch.
 */
public class PushParserUtils {

    public static PushMessage generateMessage(String msg) {

        // This stays null when parsing fails. Callers must check for null before passing the
        // result to diviedMessage, which reads pushMsg.type directly.
        PushMessage pushMessage = null;

        try {
            JSONObject jsObj = new JSONObject(msg);
            // getJSONObject throws JSONException when "aps" is absent or not an object, so such a
            // payload makes the whole method return null.
            JSONObject apsObj = jsObj.getJSONObject("aps");

            // Fields missing from the payload default to empty strings, not null.
            String body = "", badge = "", sound = "";
            Aps aps = null;

            if (apsObj != null) {

                if (apsObj.has("alert")) {
                    // If "alert" is a plain string rather than an object, this throws, and the
                    // whole message is lost to the catch below.
                    JSONObject alertObj = apsObj.getJSONObject("alert");
                    if (alertObj != null) {
                        if (alertObj.has("body")) {
                            body = alertObj.getString("body");
                        }
                    }
                }

                if (apsObj.has("badge")) {
                    // getString on org.json turns a numeric badge such as 3 into "3".
                    badge = apsObj.getString("badge");
                }

                if (apsObj.has("sound")) {
                    sound = apsObj.getString("sound");
                }

                aps = new Aps(body, badge, sound);
            }

            // For example,
            // {"aps":{"alert":{"body":"hi"},"badge":1},"type":"inc_call","num":"1001"} yields body
            // "hi", badge "1", sound "", type "inc_call" and num "1001".
            String type = "", num = "";
            if (jsObj.has("type")) {
                type = jsObj.getString("type");
            }

            if (jsObj.has("num")) {
                num = jsObj.getString("num");
            }

            Debug.i("PushParserUtils", " body=" + body + " badge=" + badge
                    + " badge=" + badge + " sound=" + sound + " type=" + type
                    + " num=" + num);

            pushMessage = new PushMessage(aps, type, num);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pushMessage;
    }


    /**
     * Shows the notification for the push type and returns a MediaPlayer with the matching sound
     * (null for a type it does not know); the caller must start, stop and release it.
     */
    public static MediaPlayer diviedMessage(Context context, PushMessage pushMsg) {

        // A null pushMsg throws NullPointerException here. A null or unrecognised type matches no
        // branch below.
        String type = pushMsg.type;

        Intent intent = null;
        // A soundId of 0 marks that no branch matched, and the check near the end depends on it.
        int soundId = 0;
        boolean isLoop = false;
        if ("inc_call".equals(type)) {  // 收到语音通话
            // 跳转至首页 传递点对点通话信息
            intent = new Intent();
            intent.setClass(context, SplashFirstAcitivity.class);
            // NEW_TASK lets the intent start an activity from a non-Activity context. CLEAR_TOP
            // removes activities above an existing splash screen in its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_TOCALL");
            // Only the incoming voice and video branches pass the caller's number under
            // "NOTIFACTION_NUMBER".
            intent.putExtra("NOTIFACTION_NUMBER", pushMsg.num);

            UIUtils.showPushNotification(context, intent, pushMsg,
                    context.getResources().getString(R.string.off_call));
            // Incoming calls use the long ringtone with looping on; every other known type plays
            // the message sound once.
            soundId = R.raw.ringtone_long;

            isLoop = true;
        } else if ("missed_inc_call".equals(type)) { // 未接语音通话
            // 跳转至首页
            intent = new Intent(context, SplashFirstAcitivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A missed voice call uses the same "NOTIFACTION_LOSE_VIDEO" tag as a missed video
            // call, so this extra alone does not tell them apart.
            intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_LOSE_VIDEO");

            UIUtils.showPushNotification(context, intent, pushMsg,
                    context.getResources().getString(R.string.miss_call));
            soundId = R.raw.message;

        } else if ("fr_join".equals(type)) { // 好友请求
            // 跳转至首页
            intent = new Intent(context, SplashFirstAcitivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_FRIEND_ADD");

            UIUtils.showPushNotification(context, intent, pushMsg,
                    context.getResources().getString(R.string.fre_join));
            soundId = R.raw.message;

        } else if ("offline_msg".equals(type)) { //离线消息
            // 跳转至首页
            intent = new Intent(context, SplashFirstAcitivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_OFFLINE_MSG");

            UIUtils.showPushNotification(context, intent, pushMsg,
                    context.getResources().getString(R.string.off_msg));
            soundId = R.raw.message;

        } else if ("ver_update".equals(type)) { //版本号更新
            //跳转至首页
            intent = new Intent(context, SplashFirstAcitivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_VERSION_UPDATE");

            UIUtils.showPushNotification(context, intent, pushMsg,
                    context.getResources().getString(R.string.ver_update));
            soundId = R.raw.message;

        } else if ("inc_vcall".equals(type)) { // 收到视频通话
            // 进入通知界面
            intent = new Intent(context, SplashFirstAcitivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_TOVIDEO");
            intent.putExtra("NOTIFACTION_NUMBER", pushMsg.num);

            UIUtils.showPushNotification(context, intent, pushMsg,
                    context.getResources().getString(R.string.off_vedio));
            soundId = R.raw.ringtone_long;

            isLoop = true;
        } else if ("missed_inc_vcall".equals(type)) {     //丢失视频电话
            // 进入通知界面
            intent = new Intent(context, SplashFirstAcitivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_LOSE_VIDEO");

            UIUtils.showPushNotification(context, intent, pushMsg,
                    context.getResources().getString(R.string.miss_vedio));
            soundId = R.raw.message;

        } else if ("other_msg".equals(type)) { // 其他消息
            // 跳转至首页
            intent = new Intent(context, SplashFirstAcitivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_OTHRE_MSG");

            UIUtils.showPushNotification(context, intent, pushMsg,
                    context.getResources().getString(R.string.other_msg));
            soundId = R.raw.message;

        }

        // For an unknown type no branch ran, so no notification was shown and no player is
        // created.
        if (soundId == 0) { // a type it does not know: no notification, no sound
            return null;
        }
        // MediaPlayer.create returns a player that is already prepared, so the caller only needs
        // start().
        MediaPlayer mediaPlayer = MediaPlayer.create(context, soundId);
        // With looping on, an incoming-call ring continues until the caller stops the player.
        mediaPlayer.setLooping(isLoop);

        return mediaPlayer;
    }

}
