package cc.calravo.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.bean.Contact;
import cc.calravo.db.DalveRixDataBase;
import cc.calravo.preference.SettingSharedPreference;
import cc.calravo.service.PhoneService;
import cc.calravo.service.RPCService;
import cc.calravo.ui.VideoTalkFragment;
import cc.calravo.util.Constants;
import cc.calravo.util.ContactsUtil;
import cc.calravo.util.Debug;
import cc.calravo.util.TimeProcess;

/**
 * 视频通话界面
 * <p>
 * The video twin of CallActivity. PHONESTATE says why it was opened: 35 an incoming video call, or
 * the peer asking to switch the current audio call to video; 36 an outgoing video call that the
 * caller has already dialled (MakeCall(n, true) or UpdateCall(true)); 11 a call shown from a
 * notification. Until the media runs it shows the peer and answer/hang-up buttons; then
 * startVideoCallScreen() puts a VideoTalkFragment over them, which starts the video channel.
 */
public class VideoScreenActivity extends FragmentActivity implements OnClickListener {

    private final String TAG = VideoScreenActivity.class.getSimpleName();

    private static VideoScreenActivity the_video_call_activity_ = null;

    private static final String VIDEOTALKFRAGMENT = "videoTalkFragment";

    private final int FINISHVIEW = 10;
    /** TimeProcess posts the talk time with this what. */
    private final int UPDATETIME = 12;

    private int callState = 0;
    private String phoneNumber;
    private String phoneName;
    private String pushType;
    private boolean call_from_service = false;
    /** 35 while a call is already connected: the peer asks to add video to it. */
    private boolean isUpdateRequest = false;
    private boolean isAnswer = false;

    private LinearLayout layoutCallInfo;
    private TextView tvUserName;
    private TextView tvStatus;
    private Button btnAnswer;
    private Button btnHangup;

    private CallStateBroadCast callStateBroadCast;

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FINISHVIEW:
                    finish();
                    break;
                case UPDATETIME:
                    if (tvStatus != null) {
                        tvStatus.setText((String) msg.obj);
                    }
                    break;
            }
        }
    };

    /** The screen while it is alive, else null. */
    public static VideoScreenActivity get_instance() {
        return the_video_call_activity_;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first: the SIP thread may call startVideoCallScreen() as soon as the media runs;
        // the fragment is then added on the UI thread, after onCreate.
        the_video_call_activity_ = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_screen);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        callState = intent.getIntExtra("PHONESTATE", 0);
        phoneNumber = intent.getStringExtra("PHONNUMBER");
        pushType = intent.getStringExtra("NOTIFACTION_TYPE");
        call_from_service = (intent.getIntExtra("ACTION_FROM_SERVICE", 0) == 40);
        // PhoneService starts the talk timer when a call connects and stops it when the call
        // ends, so a running timer on 35 means the peer asks to upgrade the current call.
        isUpdateRequest = callState == 35 && TimeProcess.getInstance().isTiming();
        Debug.i(TAG, "state=" + callState + " number=" + phoneNumber + " push=" + pushType
                + " fromService=" + call_from_service + " update=" + isUpdateRequest);

        callStateBroadCast = new CallStateBroadCast();
        registerReceiver(callStateBroadCast, new IntentFilter("net.dalverix.CallState"));

        init();

        if (getSupportFragmentManager().findFragmentByTag(VIDEOTALKFRAGMENT) != null) {
            // Recreated while the video ran: the fragment manager brought the talk screen back.
            isAnswer = true;
            layoutCallInfo.setVisibility(View.GONE);
        } else if (callState == 0) {
            // Opened from the in-call notification without a live screen.
            if (TimeProcess.getInstance().isTiming()) {
                startVideoCallScreen();
            } else {
                finish();
            }
        }
    }

    private void init() {
        layoutCallInfo = (LinearLayout) findViewById(R.id.layout_video_callinfo);
        tvUserName = (TextView) findViewById(R.id.tv_video_username);
        tvStatus = (TextView) findViewById(R.id.tv_video_status);
        btnAnswer = (Button) findViewById(R.id.btn_video_answer);
        btnHangup = (Button) findViewById(R.id.btn_video_hangup);
        btnAnswer.setOnClickListener(this);
        btnHangup.setOnClickListener(this);

        phoneName = phoneNumber;
        if (!TextUtils.isEmpty(phoneNumber)) {
            String code = SettingSharedPreference.getSharedPreferenceUtils().getDate(this,
                    "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
            String searchNumber = ContactsUtil.convertPrefix(phoneNumber, code);
            Contact contact = DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(
                    getContentResolver(), searchNumber);
            if (contact != null && !TextUtils.isEmpty(contact.name)) {
                phoneName = contact.name;
            }
        }
        tvUserName.setText(phoneName);

        if (callState == 35 || callState == 11) {
            btnAnswer.setVisibility(View.VISIBLE);
            btnHangup.setText(R.string.video_decline);
            tvStatus.setText(isUpdateRequest ? R.string.video_update_request
                    : R.string.video_incoming);
        } else {
            btnAnswer.setVisibility(View.GONE);
            btnHangup.setText(R.string.video_hangup);
            tvStatus.setText(R.string.video_calling);
        }
    }

    /**
     * Shows the talk screen once the video streams run. The SIP engine calls this from its own
     * thread, so the fragment is added on the UI thread.
     */
    public void startVideoCallScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showVideoTalk();
            }
        });
    }

    private void showVideoTalk() {
        if (isFinishing()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(VIDEOTALKFRAGMENT) != null) {
            return;
        }
        isAnswer = true;
        layoutCallInfo.setVisibility(View.GONE);
        fm.beginTransaction()
                .add(R.id.layout_video_container, new VideoTalkFragment(), VIDEOTALKFRAGMENT)
                .commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_video_answer:
                answer();
                break;
            case R.id.btn_video_hangup:
                hangup();
                break;
        }
    }

    private void answer() {
        if (isAnswer) {
            return;
        }
        try {
            PhoneService.instance();
            if ("NOTIFACTION_TOVIDEO".equals(pushType)) {
                // As CallActivity, a call shown from a push is called back: here with video.
                PhoneService.getSipEngine().MakeCall(phoneNumber, true);
            } else if (isUpdateRequest) {
                PhoneService.getSipEngine().AcceptCallUpdate(true);
            } else {
                PhoneService.getSipEngine().AnswerCall(true);
            }
            isAnswer = true;
            btnAnswer.setVisibility(View.GONE);
            btnHangup.setText(R.string.video_hangup);
            tvStatus.setText(R.string.video_connecting);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    private void hangup() {
        try {
            if (isUpdateRequest && !isAnswer) {
                // Declining the upgrade keeps the audio call going.
                PhoneService.instance();
                PhoneService.getSipEngine().AcceptCallUpdate(false);
                finish();
                return;
            }
            PhoneService.instance();
            PhoneService.getSipEngine().Hangup();
            CalraVoActivity.reCallCount = 0;
            btnAnswer.setVisibility(View.GONE);
            tvStatus.setText(R.string.video_ended);
            Message msg = new Message();
            msg.what = FINISHVIEW;
            handler.sendMessageDelayed(msg, 1500);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    class CallStateBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("PHONESTATE", 0);
            Message msg = new Message();
            switch (state) {
                case 25:
                    tvStatus.setText(R.string.video_connecting);
                    break;
                case 26:
                    // Connected, also when the engine answered by itself.
                    CalraVoActivity.reCallCount = 0;
                    isAnswer = true;
                    btnAnswer.setVisibility(View.GONE);
                    btnHangup.setText(R.string.video_hangup);
                    if (!TimeProcess.getInstance().isTiming()) {
                        TimeProcess.getInstance().startTime();
                    }
                    TimeProcess.getInstance().setHandler(handler);
                    break;
                case 29:
                    TimeProcess.getInstance().stopTimer();
                    CalraVoActivity.reCallCount = 0;
                    tvStatus.setText(R.string.video_ended);
                    msg.what = FINISHVIEW;
                    handler.sendMessageDelayed(msg, 1500);
                    break;
                case 31:
                    TimeProcess.getInstance().stopTimer();
                    String result = intent.getStringExtra("PHONEMSG");
                    if ("404".equals(result) || "408".equals(result) || "477".equals(result)) {
                        // First failure on an unreachable peer: leave an offline video call
                        // and wait here for the call back.
                        try {
                            String myNumber = SettingSharedPreference.getSharedPreferenceUtils()
                                    .getDate(context, "USER_PHONE", "");
                            RPCService.instance().getDalveRixRPC()
                                    .MakeOffLineCall(myNumber, phoneNumber, true);
                            PhoneService.instance();
                            PhoneService.getSipEngine().AllowAutoAnswer(true);
                            tvStatus.setText(R.string.video_wait_callback);
                        } catch (Exception e) {
                            e.printStackTrace();
                            finish();
                        }
                    } else {
                        if (!TextUtils.isEmpty(result)) {
                            tvStatus.setText(result);
                        }
                        msg.what = FINISHVIEW;
                        handler.sendMessageDelayed(msg, 1500);
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // As on the audio call screen, Back does not leave a call; hang up ends it.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (the_video_call_activity_ == this) {
            the_video_call_activity_ = null;
        }
        handler.removeMessages(FINISHVIEW);
        if (null != callStateBroadCast) {
            unregisterReceiver(callStateBroadCast);
        }
    }
}
