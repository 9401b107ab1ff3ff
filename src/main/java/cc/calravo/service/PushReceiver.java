package cc.calravo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import cc.calravo.bean.PushMessage;
import cc.calravo.util.PushParserUtils;

/**
 * Takes the push service's message intent (action com.google.android.c2dm.intent.RECEIVE, the
 * payload JSON in the extra "message"), shows its notification and plays its sound.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PushMessage pushMsg = PushParserUtils.generateMessage(intent.getStringExtra("message"));
		if (pushMsg != null) {
			MediaPlayer player = PushParserUtils.diviedMessage(context, pushMsg);
			if (player != null) {
				player.start();
			}
		}
	}
}
