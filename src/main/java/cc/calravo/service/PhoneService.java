/*
 * Runs a background Android service that owns one SIP engine core, polls its event loop every 100
 * ms on a timer, registers the stored account, and receives every engine callback as its event
 * listener. Each callback is passed to the single UI listener set through RegisterUIEventListener.
 * When no listener is set, the service acts itself: it starts the call or video screen, broadcasts
 * a "net.dalverix.CallState" intent with a numeric state, plays ringtone and vibration, keeps an
 * ongoing in-call notification, and stores incoming text messages in the chat database. Static
 * fields hold the live instance, the engine and the UI listener, so other code reaches them
 * without binding; instance() and getSipEngine() only return something once onCreate has run. A
 * connectivity receiver tells the engine when the network comes and goes and forces
 * re-registration on reconnect.
 */
package cc.calravo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cc.calravo.R;
import cc.calravo.bean.Contact;
import cc.calravo.bean.Msg;
import cc.calravo.db.DalveRixDataBase;
import cc.calravo.db.MsgChatManager;
import cc.calravo.preference.SettingSharedPreference;
import cc.calravo.ui.activity.CallActivity;
import cc.calravo.ui.activity.VideoScreenActivity;
import cc.calravo.util.Constants;
import cc.calravo.util.ContactsUtil;
import cc.calravo.util.Debug;
import cc.calravo.util.TimeProcess;
import cc.calravo.util.UIUtils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.dalverix.voip.sipengine.SipEngineCore;
import net.dalverix.voip.sipengine.SipEngineEventListener;
import net.dalverix.voip.sipengine.SipEngineFactory;

public class PhoneService extends Service implements SipEngineEventListener {

	/**
	 * Passed as the server argument to RegisterSipAccount together with the stored phone number
	 * and password.
	 */
	private final String server = "0ASJu7NXTeQv5/RUeNP9eyU=0";

	/**
	 * Set in onCreate and cleared in onDestroy; isready(), instance() and startService() all test
	 * it.
	 */
	private static PhoneService the_service_instance_ = null;

	/**
	 * Static, so it outlives a destroyed service: onCreate builds it only while it is null, and
	 * otherwise ResetCore replaces it.
	 */
	private static SipEngineCore the_sipengine_ = null;

	private final String TAG = PhoneService.class.getSimpleName();

	private NetWorkBroadCast mNetWorkBC;

	/**
	 * Holds at most one listener, and registering replaces the previous one. While it is non-null,
	 * most callbacks go only to it and the service's own fallback (broadcasts, starting
	 * activities, storing messages) is skipped.
	 */
	private static SipEngineEventListener the_ui_event_linstener_ = null;

	public Handler mHandler = new Handler();

	/**
	 * Drives CoreEventProgress; ResetCore and onDestroy cancel it and drop the reference.
	 */
	Timer mTimer = new Timer("SipEngine scheduler");

	private MediaPlayer mediaPlayer;

	private Vibrator vib;

	private boolean isAlreadyLogin = false;

	private boolean isEndLoop = false;

	SettingSharedPreference share = SettingSharedPreference
			.getSharedPreferenceUtils();

	/**
	 * Wait tone for calls of direction 0. It is created lazily in startCallingSound and released
	 * by stopCallingSound on connect, end or failure.
	 */
	private MediaPlayer waitMedia = null;

	// 当前通话的对方号码
	private String caller;

	public static boolean isready() {
		return the_service_instance_ != null;
	}

	public static SipEngineCore getSipEngine() {
		return the_sipengine_;
	}

	public static void RegisterUIEventListener(
			SipEngineEventListener aLinstener) {
		the_ui_event_linstener_ = aLinstener;
	}

	public static void DeRegisterUIEventListener() {
		the_ui_event_linstener_ = null;
	}

	/**
	 * Throws rather than returning null, so calling it before onCreate or after onDestroy fails;
	 * callers can test isready() first.
	 */
	public static PhoneService instance() {
		if (the_service_instance_ == null)
			throw new RuntimeException("the_service_instance_ " + "not instanciated yet");
		return the_service_instance_;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Fallback channel used when no UI listener is registered. Receivers read the int extra
	 * "PHONESTATE", and for the two-argument form also the text extra "PHONEMSG".
	 */
	public void sendMessage(int state) {
		Intent intent = new Intent("net.dalverix.CallState");
		intent.putExtra("PHONESTATE", state);
		sendBroadcast(intent);
	}

	public void sendMessage(int state, String msg) {
		Intent intent = new Intent("net.dalverix.CallState");
		intent.putExtra("PHONESTATE", state);
		intent.putExtra("PHONEMSG", msg);
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Debug.e(TAG, "PhoneService::onCreate");

		the_service_instance_ = this;

		// The first creation builds, initialises and schedules the engine. A later onCreate that
		// finds the engine still in the static field goes through ResetCore, which replaces both
		// engine and timer.
		if (the_sipengine_ == null) {


			the_sipengine_ = SipEngineFactory.instance().createPhoneCore(this,this);
			the_sipengine_.CoreInit();
			the_sipengine_.EnableDebug(true);

			Debug.d("*SipEngine*", "Start CoreEventProgress timer");
			TimerTask coreTask = new TimerTask() {
				@Override
				public void run() {
					the_sipengine_.CoreEventProgress();
				}
			};

			// Runs immediately and then every 100 ms, so the engine's events are polled about ten
			// times a second until the timer is cancelled.
			mTimer.scheduleAtFixedRate(coreTask, 0, 100/*ms*/);
		} else
			ResetCore();

		// Registered here and unregistered in onDestroy, so it lives exactly as long as the
		// service.
		mNetWorkBC = new NetWorkBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetWorkBC, filter);
	}


	public static void startService(Context ctx) {
		Debug.i("PhoneService", "Need start service ="
				+ (the_service_instance_ == null));

		// Sends a start intent only while no instance exists, so repeated calls on a running
		// service do not trigger onStart again from here.
		if (the_service_instance_ == null) {
			Intent intent = new Intent(ctx, PhoneService.class);
			ctx.startService(intent);
		}
	}

	/**
	 * Cancels the old timer first, so no task keeps calling CoreEventProgress while the engine
	 * reference is swapped. A fresh Timer is needed because a cancelled java.util.Timer cannot
	 * schedule new tasks.
	 */
	public void ResetCore() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		the_sipengine_ = SipEngineFactory.instance().createPhoneCore(this,this);
		the_sipengine_.CoreInit();

		Debug.d("*SipEngine*", "Reset CoreEventProgress timer");
		TimerTask coreTask = new TimerTask() {
			@Override
			public void run() {
				the_sipengine_.CoreEventProgress();
			}
		};

		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(coreTask, 0, 100/*ms*/);
	}

	/**
	 * Reads "USER_PHONE" and "PASSWORD" from preferences and attempts registration only when both
	 * are non-empty; otherwise it does nothing. The boolean result is only logged.
	 */
	public void regesterAccount() {

		String phone_number = SettingSharedPreference.getSharedPreferenceUtils().getDate(this, "USER_PHONE", "");
		String password = SettingSharedPreference.getSharedPreferenceUtils().getDate(this, "PASSWORD", "");

		if (!TextUtils.isEmpty(phone_number) && !TextUtils.isEmpty(password)) {
			boolean isRegister = the_sipengine_.RegisterSipAccount(phone_number, password, server);

			Debug.i(TAG, "isRegister=" + isRegister);

		}

	}


	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		Debug.i(TAG, "phone service onStart");

		// Runs on every start request: ICE, noise suppression (SetNS with 4), gain control and
		// echo cancellation are configured before regesterAccount, so the settings are already
		// applied when the account registers.
		the_sipengine_.SetUseICE(true);
		the_sipengine_.SetNS(true, 4);
		the_sipengine_.SetAGC(true);
		the_sipengine_.SetAEC(true);

		
		 regesterAccount();
		
	}

	@Override
	public void onDestroy() {
		Debug.i(TAG, "PhoneService::onDestroy");
		super.onDestroy();
		// Deregisters the account, then clears the static instance so isready() turns false and
		// startService will start a fresh service. The engine itself stays in its static field, so
		// the next onCreate takes the ResetCore path.
		isEndLoop = true;
		if (the_sipengine_ != null)
			the_sipengine_.DeRegisterSipAccount();

		the_service_instance_ = null;
		if (mNetWorkBC != null)
			this.unregisterReceiver(mNetWorkBC);
		mTimer.cancel();
		mTimer = null;
	}

	/**
	 * Starts the wait tone only if none is playing. with_spk sets the loudspeaker; OnNewCall
	 * passes is_video_call, so video calls use the speaker.
	 */
	private void startCallingSound(boolean with_spk){
			if (waitMedia == null) {
				waitMedia = UIUtils.phoneWaitSound(this);
			}
			if(the_sipengine_!=null){
				the_sipengine_.SetLoudspeakerStatus(with_spk);
			}
	}

	private void stopCallingSound(){
			if (waitMedia != null) {
				waitMedia.stop();
				waitMedia.release();
				waitMedia = null;
			}
	}
	
	/**
	 * 来电振铃和震动
	 */
	public void playCallSound(boolean isRinging, boolean isShock) {
		// Guarded by the null check: while a ringtone player exists, further calls neither restart
		// the ring nor start vibration. Callers must clear mediaPlayer, as the call-end paths do,
		// before the next call can ring.
		if (mediaPlayer == null) {
			if (isRinging) {
				mediaPlayer = UIUtils
						.phoneSound(getApplicationContext());

				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
						mediaPlayer.reset();
					}
					mediaPlayer.start();
				}
			}
			if (isShock)
				vib = UIUtils.Vibrate(this, true);

		}
	}
	
	// ================================================================================================
	// =====================================SipEngineEventListener=====================================

	@Override
	public void OnSipEngineState(int code) {

		// Forwarded only; no fallback when no UI listener is registered.
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnSipEngineState(code);
	}

	@Override
	public void OnRegistrationState(int code, int error_code) {

		// Logged and forwarded; registration results have no fallback handling.
		Debug.i(TAG, "code=" + code + " error_code=" + error_code);
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnRegistrationState(code, error_code);
	}

	@Override
	public void OnNewCall(int CallDir, String peer_number, boolean is_video_call) {

		Debug.i(TAG, " service  OnNewCall ");
		
		// Kept because OnCallReceivedUpdateRequest and resetTalkingNotificationIntent need the
		// peer number but are not given it.
		this.caller = peer_number;

		// Only builds the notification. It is first posted when the call timer reports a time
		// through showTalkingNotification.
		initTalkingNotification(is_video_call,peer_number,CallDir);
		
		// Direction 0 plays the wait tone. Every other direction turns the loudspeaker on and
		// rings and vibrates according to the two settings, both of which default to true.
		if(CallDir == 0){
			startCallingSound(is_video_call);
		}else{
			the_sipengine_.SetLoudspeakerStatus(true);
			boolean set_dalverix_ringing = share.getDate(this,
					"SET_DALVERIX_RINGING_KEY", true);
			boolean set_dalverix_shock = share.getDate(this,
					"SET_DALVERIX_SHOCK_KEY", true);
			playCallSound(set_dalverix_ringing, set_dalverix_shock);
			
		}

		
		// Sounds are already started, so they play whether or not a UI listener exists. Without
		// one, the service opens the screen itself: VideoScreenActivity with PHONESTATE 35, or
		// CallActivity with 11, both with ACTION_FROM_SERVICE 40 and the peer number.
		if (the_ui_event_linstener_ != null){

			the_ui_event_linstener_.OnNewCall(CallDir, peer_number,
					is_video_call);


		}else {

			Intent intent;
			if(is_video_call){

				intent= new Intent(getBaseContext(),VideoScreenActivity.class);
				// 用指定的状态来启动它
				intent.putExtra("PHONESTATE", 35);
				intent.putExtra("ACTION_FROM_SERVICE", 40);
				intent.putExtra("PHONNUMBER",
						peer_number);

			}else {

				intent = new Intent(getBaseContext(),CallActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("PHONESTATE", 11);
				intent.putExtra("ACTION_FROM_SERVICE", 40);
				intent.putExtra("PHONNUMBER",
						peer_number);

				

			}
			// 在Service中启动Activity时，必须为其新建一个task
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(intent);

		}
		
	}

	@Override
	public void OnCallProcessing() {

		Debug.i(TAG, " service  OnCallProcessing()  ");

		if (the_ui_event_linstener_ != null) {
			the_ui_event_linstener_.OnCallProcessing();
		} else {
			// Without a UI listener, state 25 is broadcast instead.
			sendMessage(25);
		}

	}

	@Override
	public void OnCallRinging() {
		Debug.i(TAG, " service  OnCallRinging ");

		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallRinging();
	
	}

	@Override
	public void OnCallConnected() {
		Debug.i(TAG, "service  通话链接 ");
		
		// The call timer starts at connect. Its listener reposts the notification with the elapsed
		// time on each change and cancels it when the timer stops.
		TimeProcess.getInstance().startTime();	
		
		TimeProcess.getInstance().setListener(new TimeProcess.OnNotifactionListener() {
			
			@Override
			public void notificationTimeStop() {
			
				if(talKingNM != null)
					talKingNM.cancel(TALKINGNOTIFICATION_ID);
				
			}
			
			@Override
			public void notificationTimeChange(String hourAndMin) {
			
				showTalkingNotification(hourAndMin);
			
				
			}
		});	

		// The wait tone stops on connect regardless of who handles the event.
		stopCallingSound();

		
		if (the_ui_event_linstener_ != null){

			the_ui_event_linstener_.OnCallConnected();

		}else {
		
			// Broadcasts state 26 only if a call screen exists; otherwise nothing is sent.
			if (CallActivity.instance() != null || VideoScreenActivity.get_instance()!=null) {

				sendMessage(26);
			} 

		}

		// The reference is cleared even when the player was not playing, so the next playCallSound
		// passes its null check and rings again.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {

				mediaPlayer.stop();
				mediaPlayer.release();
			}

			mediaPlayer = null;

		}

		// Vibration stops and the reference is cleared, ready for the next incoming call.
		if (vib != null) {
			vib.cancel();
			vib = null;

		}

	}

	@Override
	public void OnCallStreamsRunning(boolean is_video_call) {

		Debug.i(TAG, "service  OnCallStreamsRunning ");
		
		// Points the notification's tap target at the right screen once media is flowing.
		resetTalkingNotificationIntent(is_video_call);
		
		if (the_ui_event_linstener_ != null) {

			the_ui_event_linstener_.OnCallStreamsRunning(is_video_call);
		} else {

			// Fallback: a video call starts the video screen if it exists, turns the loudspeaker
			// on and closes the voice call screen. A voice call turns the loudspeaker off and
			// broadcasts state 42.
			if (is_video_call){
				
				if (VideoScreenActivity.get_instance() != null)
					VideoScreenActivity.get_instance().startVideoCallScreen();
				the_sipengine_.SetLoudspeakerStatus(true);
				
				// 如果视频通话打开，关闭语音通话界面
				if (CallActivity.instance() != null) {
					CallActivity.instance().finish();
				}
				
			}else{

				the_sipengine_.SetLoudspeakerStatus(false);
				sendMessage(42);
				
			}
			
		
		}
	
	}

	@Override
	public void OnCallPaused() {
		Debug.i(TAG, "service  OnCallPaused ");

		if (the_ui_event_linstener_ != null) {

			the_ui_event_linstener_.OnCallPaused();
		} else {

			// Without a UI listener, state 27 is broadcast.
			sendMessage(27);
		}

	}

	@Override
	public void OnCallResuming() {
		Debug.i(TAG, "service  OnCallResuming ");
		if (the_ui_event_linstener_ != null) {

			the_ui_event_linstener_.OnCallResuming();

		} else {

			// Without a UI listener, state 28 is broadcast.
			sendMessage(28);

		}

	}

	@Override
	public void OnCallEnded() {
		Debug.i(TAG, "service  OnCallEnded() ");
		// Stops the call timer started in OnCallConnected; the timer listener's stop callback
		// cancels the notification.
		TimeProcess.getInstance().stopTimer();
		
		stopCallingSound();

		if(the_ui_event_linstener_ != null){
			
			the_ui_event_linstener_.OnCallEnded();
			
		}else{
			sendMessage(29);
		}

			// Same cleanup as on connect, so a call that ends while still ringing silences the
			// ringtone and vibration.
			if (mediaPlayer != null&&mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
			mediaPlayer = null;

		if (vib != null) {
			vib.cancel();
			vib = null;
		}
	}

	@Override
	public void OnCallFailed(int status) {
		Debug.i(TAG, "service  OnCallFailed status＝" + status);

		TimeProcess.getInstance().stopTimer();
		
		stopCallingSound();

			if (the_ui_event_linstener_ != null){
				the_ui_event_linstener_.OnCallFailed(status);
			} else {

				// UIUtils turns the status into readable text, which is broadcast as PHONEMSG with
				// state 31.
				String reason = UIUtils.showCallReqStatus(status,getApplicationContext());

				sendMessage(31,reason);
			}

			if (mediaPlayer != null&&mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}

			mediaPlayer = null;

			if (vib != null) {
				vib.cancel();
				vib = null;
			}
		}

	@Override
	public void OnNetworkQuality(int ms) {
		Debug.i(TAG, " service  OnNetworkQuality(int ms)  " + ms);

		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnNetworkQuality(ms);
	}

	@Override
	public void OnRemoteDtmfClicked(int dtmf) {

		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnRemoteDtmfClicked(dtmf);

	}

	@Override
	public void OnCallReport(long KpiValue) {
		
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallReport(KpiValue);
	}

	@Override
	public void OnCallMediaStreamConnected(int mode) {
		Debug.i(TAG, "service  OnCallMediaStreamConnected mode＝" + mode);

		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallMediaStreamConnected(mode);

	}

	@Override
	public void OnCallPausedByRemote() {
		Debug.i(TAG, " service  OnCallPausedByRemote");

		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallPausedByRemote();
	
	}

	@Override
	public void OnCallResumingByRemote() {
		Debug.i(TAG, " service   OnCallResumingByRemote ");
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallResumingByRemote();

	}

	@Override
	public void OnCallReceivedUpdateRequest(boolean has_video) {
		Debug.i(TAG, " service    OnCallReceivedUpdateRequest ");
		if (the_ui_event_linstener_ != null) {

			the_ui_event_linstener_.OnCallReceivedUpdateRequest(has_video);

		} else {

			// Opens the video screen only when it is not already open, using the number saved in
			// OnNewCall because this callback carries none.
			if (VideoScreenActivity.get_instance() == null) {

				Intent vintent = new Intent(getBaseContext(), VideoScreenActivity.class);
				vintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				vintent.putExtra("PHONESTATE", 35);
				vintent.putExtra("ACTION_FROM_SERVICE", 40);
				vintent.putExtra("PHONNUMBER", caller);

				vintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(vintent);
			}
		}
	}

	@Override
	public void OnCallUpdated(boolean has_video) {
		Debug.i(TAG, " service  OnCallUpdated ");
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallUpdated(has_video);
	}

	/**
	 * Gives plain text messages a random id, which processMessgae uses for both of its id fields.
	 */
	private String getMyUUID() {
		UUID uuid = UUID.randomUUID();
		String myUniqueID = uuid.toString();
		Debug.d(TAG, "UUID: " + uuid);

		return myUniqueID;
	}
	/**
	 * The id becomes a file name under /CalraVo/headImage/, so anything with a slash, a backslash,
	 * or equal to "." or ".." is rejected. For example, "a/b" makes processMessgae return without
	 * storing anything.
	 */
	private static boolean isMediaFileName(String name) {
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !".".equals(name) && !"..".equals(name);
	}

	/**
	 * Sorts the message into one of three forms, resolves a display name, and inserts one Msg row.
	 * An id rejected by isMediaFileName drops the whole message.
	 */
	public void processMessgae(String peer_number,
							   String message) {
		String time = UIUtils.formatCurrentData();


		Msg msg;
		int message_type;

		String id;
		message_type =0;
		String msgContent ;
		// The id is everything after the 11-character prefix, so "<img></img>abc" gives id "abc".
		// Only this form requests the image from RPCService, using the current formatted date as
		// key.
		if(message.startsWith("<img></img>")){

			id = message.substring(11, message.length());

			if (!isMediaFileName(id)) {
				return;
			}

			msgContent = "/CalraVo/headImage/" + id + ".jpg";
			message_type = 1;

			String key = UIUtils.formatData();

			RPCService.instance().getDalveRixRPC().GetMediaResource(peer_number, id, key,false);



		}else if(message.matches(Constants.PICTURE_MESSAGE)){
			// Only the form the sender writes, <img>uuid:date</img>, is a picture; other text stays text.

			int startLength = "<img>".length();

			int index = message.indexOf("</img>");

			// Takes the text between "<img>" (5 chars) and the first "</img>", then splits it on
			// ':'. For example, "<img>u1:d1</img>" gives "u1:d1", so id is "u1".
			String strMedia = message.substring(startLength, index);

			String[] split = strMedia.split(":");

			id = split[0];

			String cryptoStr = split[1];

			if (!isMediaFileName(id)) {
				return;
			}

			msgContent = "/CalraVo/headImage/" + id + ".jpg";
			message_type =1;


		}else {

			// Any other message is stored as type 0 text with a fresh random id.
			id = getMyUUID();
			msgContent = message;

		}

		final Contact friend = DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(getContentResolver(), peer_number);

		String searchSection;
		String peerName;

		// Uses the contact name when it is non-empty; otherwise the raw number serves as both
		// display name and search section.
		if(friend != null && !TextUtils.isEmpty(friend.name)){

			peerName = friend.name;
			searchSection = friend.searchSection;

		}else {

			peerName = peer_number;
			searchSection = peer_number;

		}

		msg = new Msg(peer_number, peerName,msgContent,time
				,message_type,0,id, "0", 0.0,
				id,"0");

		MsgChatManager.getInstance().insertMsg(
				getContentResolver(), msg, searchSection);

	}

	

	@Override
	public void OnNewTextMessage(String peer_number, String message) {

		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnNewTextMessage(peer_number, message);
		else {

			// Fallback only: with a UI listener present the message is neither notified nor stored
			// here. The notification setting defaults to true.
			boolean set_dalverix_text_message_view = share.getDate(this,
					"SET_DALVERIX_TEXT_MESSAGE_VIEW_KEY", true);

			if (set_dalverix_text_message_view) {
				Debug.i(TAG, "OnNewTextMessage peer_number " + peer_number + " message="
						+ message);

				UIUtils.showNotificationWhenMsg(this,peer_number,message);

			}

			boolean set_dalverix_ringing = share.getDate(this,
					"SET_DALVERIX_RINGING_KEY", true);
			boolean set_dalverix_shock = share.getDate(this,
					"SET_DALVERIX_SHOCK_KEY", true);

			// Ring only plays a short sound, vibrate only vibrates, both do both, and neither does
			// nothing.
			if (set_dalverix_ringing && !set_dalverix_shock) {

				UIUtils.shortMsgSound(this);

			} else if (!set_dalverix_ringing && set_dalverix_shock) {

				UIUtils.msgVibrate(this, false);

			} else if (set_dalverix_ringing && set_dalverix_shock) {

				UIUtils.msgVibrate(this, false);
				UIUtils.shortMsgSound(this);

			}

			processMessgae(peer_number,message);

		}

	}

	@Override
	public void OnTextMessageDelivered(String message_id) {

		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnTextMessageDelivered(message_id);
		else {

			// The id is converted with convertMsgid before lookup, and the stored status is set to
			// "3".
			String new_id = convertMsgid(message_id);
			MsgChatManager.getInstance().updateMessageSendStatus(
					getContentResolver(), new_id, 3 + "");
		}

	}
	/**
	 * replaceAll takes a regex, but "/" has no special meaning there, so every slash becomes '-'.
	 * For example, "a/b/c" becomes "a-b-c".
	 */
	public String convertMsgid(String msgid) {

		return msgid.replaceAll("/", "-");

	}
	@Override
	public void OnTextMessageSendStatus(String message_id, int status) {

		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnTextMessageSendStatus(message_id, status);
		else {

			Debug.i(TAG, "OnNewTextMessage message_id " + message_id + " status="
					+ status);

			// Statuses 0 and 1 map to "1" and 2 maps to "2". Any other status leaves the empty
			// string, which is still written.
			String message_state = "";

			switch (status) {

				case 0:
				case 1:

					message_state = 1 + "";
					break;
				case 2:
					message_state = 2 + "";
					break;

			}

			String new_id = convertMsgid(message_id);
			MsgChatManager.getInstance().updateMessageSendStatus(
					getContentResolver(), new_id, message_state);

		}

	}

	@Override
	public void OnFriendStatusUpdated(String firend_num, int status) {

		// Only status 2 acts, deleting the friend; other statuses are ignored, and none are
		// forwarded to the UI listener.
		if (status == 2) {

			// 删除该好友
			DalveRixDataBase.getDalveRixDataBase().deleteFriendByNumber(getContentResolver(), firend_num);

		}

	}

	/**
	 * Camera and frame-size callbacks are ignored and not forwarded to the UI listener.
	 */
	@Override
	public void OnLocalCameraBeginChange(int new_camera_index) {
	}

	@Override
	public void OnLocalCameraChanged(int camera_index) {
	}

	@Override
	public void OnRemoteCameraBeginChange(int new_camera_index) {
	}

	@Override
	public void OnRemoteCameraChanged(int camera_index) {
	}

	@Override
	public void OnVideoFrameSizeChanged(int width, int height) {
	}
	
	
	/**
	 * Shared by initTalkingNotification, resetTalkingNotificationIntent and
	 * showTalkingNotification. They stay null until the first OnNewCall.
	 */
	NotificationManager talKingNM;
	Notification talkingNft;
	RemoteViews remoteViews;
	PendingIntent contentIntent;
	/**
	 * A fixed id, so every notify replaces the same notification and cancel removes it.
	 */
	public static final int TALKINGNOTIFICATION_ID = 30;
	
	public void initTalkingNotification(boolean is_video_call,String phone_number,int direction){
		
		talKingNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		int icon = R.drawable.notification_icon; 

	    long when = System.currentTimeMillis(); 

	     talkingNft = new Notification(icon, getString(R.string.incall), when);
	    
	    // Marked ongoing, so the user cannot swipe it away during the call.
	    talkingNft.flags = Notification.FLAG_ONGOING_EVENT;
	    
		Intent intent;
		
		if(is_video_call){
			intent = new Intent(this, VideoScreenActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}else {
			intent = new Intent(this, CallActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
		}
		
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a stale
		// target from a previous call is not reused.
		contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		remoteViews = new RemoteViews(getPackageName(),
				R.layout.layout_talking);
		
		// 联系人姓名
		String areaCode = SettingSharedPreference.getSharedPreferenceUtils()
				.getDate(this, "SHARE_AREA_CODE",
						Constants.COUNTRY_CODE);

		// The number is normalised with the stored area code (default Constants.COUNTRY_CODE)
		// before the contact lookup; the raw number is still what is shown when no name is found.
		String searchNumber = ContactsUtil.convertPrefix(
				phone_number, areaCode);

		final Contact friend = DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(getContentResolver(), searchNumber);
		
		String peerName;
		
		if(friend != null&& !TextUtils.isEmpty(friend.name)){
			
			peerName = friend.name;
			
		}else {
			
			peerName = phone_number;
		}
		
		remoteViews.setTextViewText(R.id.tv_name, peerName);
		// 通话时长
		remoteViews.setTextViewText(R.id.tv_time, getString(R.string.incall)+" (0"+")");
		// 当前时间
		remoteViews.setTextViewText(R.id.tv_systime, UIUtils.getHourAndMin(this));
		// 头像
		remoteViews.setImageViewResource(R.id.iv_pic, R.drawable.ic_bc);
		// notification对象设置contentView属性
		talkingNft.contentView = remoteViews;
		talkingNft.contentIntent = contentIntent;
		
	}

	
	
	public void resetTalkingNotificationIntent(boolean is_video_call){

		Intent intent;
		
		if(is_video_call){
			intent = new Intent(this, VideoScreenActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
		}else {
			intent = new Intent(this, CallActivity.class);
			intent.putExtra("PHONEFRONT",true);
			intent.putExtra("PHONNUMBER", caller);
			
			
		}
		
		// Acts only after initTalkingNotification has run. The new pending intent lands in
		// contentIntent and takes effect on the next showTalkingNotification, which copies it into
		// the notification. The voice target carries PHONEFRONT and the saved number.
		if(talkingNft!=null&&contentIntent!=null)
		 contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
	}
	/**
	 * Requires initTalkingNotification to have run, since remoteViews, talkingNft and talKingNM
	 * are used without checks. For example, "01:05" sets tv_time to the in-call text plus "
	 * (01:05)"; the parameter is then reused for the current clock time.
	 */
	public void showTalkingNotification(String hourAndMin){
		
		// 通话时长
		remoteViews.setTextViewText(R.id.tv_time, getString(R.string.incall)+" ("+hourAndMin+")");
		// 当前时间
		hourAndMin = UIUtils.getHourAndMin(this);
		
		remoteViews.setTextViewText(R.id.tv_systime,hourAndMin);
		// notification对象设置contentView属性
		
		talkingNft.contentView = remoteViews;
		talkingNft.contentIntent = contentIntent;
		
		talKingNM.notify(TALKINGNOTIFICATION_ID,talkingNft); 
	}
	
     /**
      * Listens for connectivity changes and updates the engine's reachability through the static
      * engine field, skipping the update while that field is null.
      */
     class NetWorkBroadCast extends BroadcastReceiver{

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        Debug.e(TAG, "网络状态改变");
	        ConnectivityManager connManager = (ConnectivityManager) PhoneService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
	        try {
				// A present and available active network marks the engine reachable and forces
				// re-registration on it. No active network, an unavailable one, or an exception
				// while checking all mark it unreachable.
				if (networkInfo != null&&networkInfo.isAvailable()) {
					Debug.e(TAG, "网络已连接!");
					if(the_sipengine_ != null){
						the_sipengine_.SetNetworkStateReachable(true);
						the_sipengine_.ForceReRegster();
					}
				} else {
					Debug.e(TAG, "mNetworkInfo==null," +
							          " 网络已断开!");
					if(the_sipengine_ != null){
						the_sipengine_.SetNetworkStateReachable(false);
					}
	               
				}   
			} catch (Exception e) {
		           e.printStackTrace();
		           Debug.e(TAG, "网络已断开!");
		           if(the_sipengine_ != null){
						the_sipengine_.SetNetworkStateReachable(false);
					}
		           
		       }
	        
	    }

      }

	
}
