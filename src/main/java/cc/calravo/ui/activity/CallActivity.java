/*
 * Runs the screen for one SIP audio call, either incoming or outgoing, from dialing or answering
 * through hang-up. onCreate reads the call from its Intent, looks up the contact and registers two
 * receivers and a proximity sensor, then init() wires the buttons and starts network-quality
 * polling. From then on, broadcasts with a PHONESTATE code drive the screen, and one Handler on
 * the main thread dials, updates the talk time, closes the tip popup and finishes the activity.
 * Button taps call PhoneService.getSipEngine() and keep isMute, isSpeaker and holdState in step
 * with what the engine returns. onSaveInstanceState and onRestoreInstanceState carry that state
 * across recreation, and onDestroy undoes every registration made in onCreate and init.
 */
package cc.calravo.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.bean.Contact;
import cc.calravo.db.DalveRixDataBase;
import cc.calravo.listener.OnKeyPadClickListener;
import cc.calravo.preference.SettingSharedPreference;
import cc.calravo.service.PhoneService;
import cc.calravo.service.RPCService;
import cc.calravo.ui.appWidget.CustomButton;
import cc.calravo.ui.appWidget.KeyPad;
import cc.calravo.ui.appWidget.NumberTextView;
import cc.calravo.util.BitmapUtil;
import cc.calravo.util.BitmapUtil.OnLoadBitmapListener;
import cc.calravo.util.Constants;
import cc.calravo.util.ContactsUtil;
import cc.calravo.util.Debug;
import cc.calravo.util.DialogUtil;
import cc.calravo.util.MethodUtil;
import cc.calravo.util.TimeProcess;
import cc.calravo.util.UIUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click listener for the answer, hang-up and hide-keypad views and as the
 * proximity SensorEventListener; the CustomButton controls get their own anonymous listeners in
 * init().
 */
public class CallActivity extends Activity implements OnClickListener, SensorEventListener {

    private final String TAG = CallActivity.class.getSimpleName();

    /**
     * Static handle returned by instance(). It is set at the end of onCreate and cleared in
     * onDestroy, so it is null whenever no call screen exists.
     */
    private static CallActivity the_audio_call_activity_ = null;

    /**
     * Call direction from the Intent: 11 shows the answer button, 22 dials after a delay, and any
     * other value does neither.
     */
    private int callState = 0;

    private LinearLayout layoutOpenBtn;
    private LinearLayout layoutCloseBtn;
    private Button btnHidePad;

    private CustomButton layoutMute;
    private CustomButton layoutHold;
    private CustomButton layoutSpeaker;
    private CustomButton layoutGSM;
    private CustomButton layoutKeyPad;
    private CustomButton layoutVedio;

    private ImageView ivUserpic;
    private TextView tvUserName;
    private TextView tvTalkTime;
    private ImageView ivPhonepic;

    private String phoneName;

    private String phoneNumber;

    private String pushType;

    private boolean call_from_service = false;
    /**
     * Last packet-loss value read from the engine. changeNetworkStatus compares a new reading
     * against it to decide whether the quality bar stays visible.
     */
    private int CurrentNetworkState = 0;
    /**
     * The what code of the delayed dial message. onClick removes it on hang-up so a dial still
     * pending cannot go out afterwards.
     */
    private final int CALL = 81;

    AudioManager audioManager;
    NetWorkBroadCast mNetworkBC;

    private boolean isMute = false;
    private boolean isHold = false;
    private boolean isSpeaker = false;

    /**
     * Keeps a second tap on the answer view from answering or calling back twice.
     */
    private boolean isAnswer = false;

    private PopupWindow popupWindow;
    private LinearLayout network_Back = null;

    private Contact contact;

    /**
     * Static, so it outlives the activity. -2 means no connected network type has been seen yet,
     * and NetWorkBroadCast replaces it with the first real type it sees.
     */
    private static int CONNECT_TYPE = -2;
    static final String CONTACT = "CONTACT";
    static final String HOLD = "HOLD";
    static final String MUTE = "MUTE";
    static final String SPEAKER = "SPEAKER";
    static final String CALLERNAME = "CALLERNAME";
    static final String CALLNUMBER = "CALLNUMBER";

    /**
     * What codes for the main-thread handler below. FINISHVIEW is always sent with a 1500 ms delay
     * so the end-of-call text stays visible briefly.
     */
    private final int FINISHVIEW = 10;
    private final int CLOSEPOPUPWINDOW = 11;

    private final int UPDATETIME = 12;

    PowerManager.WakeLock wakeLock;

    /**
     * Every message is handled on the main thread that created this Handler. Timer threads and the
     * TimeProcess handoff post here rather than touch views themselves.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Stops the talk timer before finishing so it does not keep sending updates to a
                // screen that is gone.
                case FINISHVIEW:
                    TimeProcess.getInstance().stopTimer();
                    finish();
                    break;
                case CLOSEPOPUPWINDOW:
                    if (msPopupWindow != null && msPopupWindow.isShowing()) {
                        msPopupWindow.dismiss();
                        msPopupWindow = null;
                    }
                    break;

                // The text in obj is shown only while the call is RESUME. In either hold state the
                // matching hold label replaces it on every update, so the held label cannot be
                // overwritten by the clock.
                case UPDATETIME:
                    String time = (String) msg.obj;
                    if (tvTalkTime != null) {
                        if (holdState == HoldState.RESUME) {
                            tvTalkTime.setText(time);
                        } else if (holdState == HoldState.HOLDDING) {
                            tvTalkTime.setText(getResources().getString(R.string.callhold));
                        } else if (holdState == HoldState.HOLDED) {
                            tvTalkTime.setText(getResources().getString(R.string.callbeholded));
                        }
                        tvTalkTime.invalidate();
                    }
                    break;

                // Sent from init() 600 ms after an outgoing screen opens. Any exception from the
                // engine is swallowed, so a failed dial leaves the screen showing its calling
                // text.
                case CALL:
                    try {
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            // A number given as a SIP URI is dialed with MakeUrlCall, and anything
                            // else goes to MakeCall as a plain number.
                            if (phoneNumber.startsWith("sip:")) {
                                PhoneService.instance();
                                PhoneService.getSipEngine().MakeUrlCall(phoneNumber);
                            } else {
                                PhoneService.instance();
                                PhoneService.getSipEngine().MakeCall(phoneNumber);
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    };

    private CallStateBroadCast callStateBroadCast;

    private LinearLayout mMainFrame;
    private SensorManager mSensorManager;

    boolean isFront = false;

    /**
     * Lets other classes reach the live call screen. It returns null before onCreate finishes and
     * after onDestroy.
     */
    public static CallActivity instance() {
        return the_audio_call_activity_;
    }

    /**
     * The steps run in a fixed order. The contact must be found before init(), because init()
     * takes the shown name and picture from it, and init() must run before the isFront block,
     * which uses the views it looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_call_main);

        mMainFrame = (LinearLayout) findViewById(R.id.layout_call_main);
        // Only the first proximity sensor is used. A device without one gets no listener, so the
        // screen is never blanked.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            List<Sensor> lSensorList = mSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
            if (lSensorList.size() > 0) {
                mSensorManager.registerListener(this, lSensorList.get(0),
                        SensorManager.SENSOR_DELAY_UI);
                Debug.i("yun", "Proximity sensor detected, registering");
            }
        }

        // get parameters
        Intent intent = getIntent();
        // Extras read from the launching Intent. If PHONNUMBER is missing, phoneNumber stays null,
        // and the shown name and both dial paths depend on it.
        callState = intent.getIntExtra("PHONESTATE", 0);
        phoneNumber = intent.getStringExtra("PHONNUMBER");
        pushType = intent.getStringExtra("NOTIFACTION_TYPE");
        // The flag is true only when ACTION_FROM_SERVICE is exactly 40, and 0 is the default when
        // the extra is absent.
        call_from_service = (intent.getIntExtra("ACTION_FROM_SERVICE", 0) == 40);
        isFront = intent.getBooleanExtra("PHONEFRONT", false);

        // The number is prefixed with the stored area code, or Constants.COUNTRY_CODE if none is
        // stored, before the lookup, so a contact saved in either form can match.
        String code = SettingSharedPreference.getSharedPreferenceUtils().getDate(this,
                "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
        String searchNumber = ContactsUtil.convertPrefix(phoneNumber, code);
        contact = DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(this.getContentResolver(),
                searchNumber);

        // register broadcast to get state
        callStateBroadCast = new CallStateBroadCast();
        // From here on, call progress arrives only through this receiver; CallStateBroadCast turns
        // each PHONESTATE code into changes on the screen.
        registerReceiver(callStateBroadCast, new IntentFilter("net.dalverix.CallState"));
        Debug.i("yun", " CallStateBroadCast ");

        // Watches for connectivity changes so the call can react when the network is lost or
        // switches type.
        mNetworkBC = new NetWorkBroadCast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(mNetworkBC, filter);

        // The wake lock is only created here. onResume acquires it and onPause releases it, so the
        // screen stays bright only while the activity is in front.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                "WakeLockActivity");

        // setup window
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // These flags let the call screen light up and appear over the lock screen, which an
        // incoming call needs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // MODE_IN_CALL routes audio for a call. The speaker button switches between this mode and
        // MODE_NORMAL.
        if (null == audioManager) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }

        // the_audio_call_activity_ is assigned only after init(), so instance() never returns a
        // screen whose views are still unset.
        init();
        the_audio_call_activity_ = this;

        // Used when the screen is brought back to an ongoing call. Buttons are enabled,
        // TimeProcess gets this screen's handler, and the hang-up controls replace the answer
        // button.
        if (isFront) {
            setSomeBtnUnable(false);
            Debug.i("CALLCALL", "onRestore isMute=" + isMute + " isSpearker=" + isSpeaker + " holdState="
                    + holdState + " contact=" + contact + " ");
            TimeProcess.getInstance().setHandler(handler);
            layoutOpenBtn.setVisibility(View.GONE);
            layoutCloseBtn.setVisibility(View.VISIBLE);
            setSomeBtnUnable(false);
        }
    }

    /**
     * Android calls this after onCreate, so init() has already set holdState to RESUME and these
     * values overwrite it. The restored mute, speaker and hold flags then set the button faces.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The caller name is restored from the label text saved earlier, not looked up again.
        phoneName = savedInstanceState.getString(CALLERNAME);
        phoneNumber = savedInstanceState.getString(CALLNUMBER);
        callState = savedInstanceState.getInt("PHONESTATE", 0);
        layoutOpenBtn.setVisibility(View.GONE);
        setSomeBtnUnable(false);
        layoutCloseBtn.setVisibility(View.VISIBLE);
        setSomeBtnUnable(false);

        contact = (Contact) savedInstanceState.getSerializable(CONTACT);
        pushType = savedInstanceState.getString("NOTIFACTION_TYPE");
        isMute = savedInstanceState.getBoolean(MUTE, false);
        isSpeaker = savedInstanceState.getBoolean(SPEAKER, false);
        // If HOLD was not in the bundle, holdState becomes null, and then none of the hold
        // branches below or in the handler match.
        holdState = (HoldState) savedInstanceState.getSerializable(HOLD);

        setSomeBtnUnable(false);
        Debug.i("CALLCALL", "onRestore isMute=" + isMute + " isSpearker=" + isSpeaker + " holdState="
                + holdState + " contact=" + contact + " ");
        TimeProcess.getInstance().setHandler(handler);
        // Only the button faces are restored here. The engine is told about mute and speaker again
        // in the state-42 broadcast.
        if (isMute) {
            layoutMute.setPressState();
        }

        if (isSpeaker) {
            layoutSpeaker.setPressState();
        }

        // HOLDED is set only by the state-40 broadcast. It shows its own label and leaves the hold
        // button face as it is.
        if (holdState == HoldState.HOLDED) {
            tvTalkTime.setText(getResources().getString(R.string.callbeholded));
        }

        if (holdState == HoldState.HOLDDING) {
            layoutHold.setPressState();
            tvTalkTime.setText(getResources().getString(R.string.callhold));
        } else if (holdState == HoldState.RESUME) {
            layoutHold.setNormalState();
        }
    }

    /**
     * Saves everything onRestoreInstanceState reads back. The keys must match on both sides,
     * including the plain strings "PHONESTATE" and "NOTIFACTION_TYPE".
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CALLERNAME, tvUserName.getText() + "");
        outState.putString(CALLNUMBER, phoneNumber);
        outState.putInt("PHONESTATE", callState);
        outState.putSerializable(CONTACT, contact);
        outState.putString("NOTIFACTION_TYPE", pushType);
        outState.putBoolean(MUTE, isMute);
        outState.putBoolean(SPEAKER, isSpeaker);
        outState.putSerializable(HOLD, holdState);
        Debug.i("CALLCALL", "isMute=" + isMute + " isSpearker=" + isSpeaker + " holdState="
                + holdState);
    }

    /**
     * Paired with onPause, so every acquire is matched by a release.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }

    /**
     * Releases the lock taken in onResume so the screen can turn off once the call screen is not
     * in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * Sorts a loss reading into three bands: up to 10 is smooth, 11 to 20 is normal, and above 20
     * is bad. In the smooth band the bar hides only once two readings in a row are 10 or less. For
     * example, readings of 15 then 8 keep it visible, and a further 8 hides it.
     */
    public void changeNetworkStatus(int status) {
        // Values at or below zero fall into the smooth band as well.
        if (status <= 10) {
            if (CurrentNetworkState <= 10) {
                setNetQuality(0);
                network_Back.setVisibility(View.INVISIBLE);
                iv_Qulity.setVisibility(View.INVISIBLE);
            } else {
                setNetQuality(0);
                network_Back.setVisibility(View.VISIBLE);
                iv_Qulity.setVisibility(View.VISIBLE);
            }
        } else if (status <= 20 && status > 10) {
            setNetQuality(1);
            network_Back.setVisibility(View.VISIBLE);
            iv_Qulity.setVisibility(View.VISIBLE);
        } else {
            setNetQuality(2);
            network_Back.setVisibility(View.VISIBLE);
            iv_Qulity.setVisibility(View.VISIBLE);
        }
        // The reading is stored after the visibility choice, because that choice depends on the
        // previous value.
        CurrentNetworkState = status;
    }

    /**
     * Maps the band from changeNetworkStatus to an icon and a label. Any value other than 0, 1 or
     * 2 leaves both unchanged.
     */
    public void setNetQuality(int quality) {
        switch (quality) {
            case 0:
                iv_Qulity.setBackgroundResource(R.drawable.network_smooth);
                tv_Qulit.setText(R.string.call_network_quality_smooth);
                break;
            case 1:
                iv_Qulity.setBackgroundResource(R.drawable.network_normal);
                tv_Qulit.setText(R.string.call_network_quality_normal);
                break;
            case 2:
                iv_Qulity.setBackgroundResource(R.drawable.network_bad);
                tv_Qulit.setText(R.string.call_network_quality_bad);
                break;
        }
    }

    /**
     * Created in init() on the main thread, so the polling task can use it to run
     * changeNetworkStatus on the main thread.
     */
    public Handler mHandler = null;
    private PhoneStateListener listener;
    /**
     * Always created in init() but scheduled only if the engine was ready at that moment.
     * onDestroy cancels it either way.
     */
    private Timer networkQualityTimer = null;
    private ImageView iv_Qulity = null;
    private TextView tv_Qulit = null;

    /**
     * Finds the views, attaches every button action, fills in the caller's name and picture,
     * starts or waits for the call depending on callState, and starts the cellular-call listener
     * and the quality polling. onCreate calls it once, after the contact lookup.
     */
    private void init() {
        mHandler = new Handler();
        layoutMute = (CustomButton) findViewById(R.id.layout_mute);
        layoutHold = (CustomButton) findViewById(R.id.layout_hold);
        layoutSpeaker = (CustomButton) findViewById(R.id.layout_speaker);
        layoutGSM = (CustomButton) findViewById(R.id.layout_togsm);
        layoutKeyPad = (CustomButton) findViewById(R.id.layout_keypad);
        layoutVedio = (CustomButton) findViewById(R.id.layout_video);

        layoutOpenBtn = (LinearLayout) findViewById(R.id.layout_open);
        layoutCloseBtn = (LinearLayout) findViewById(R.id.layout_close);
        btnHidePad = (Button) findViewById(R.id.layout_hidepad);

        ivUserpic = (ImageView) findViewById(R.id.iv_userpic);
        tvUserName = (TextView) findViewById(R.id.tv_username);
        tvTalkTime = (TextView) findViewById(R.id.tv_talktime);
        ivPhonepic = (ImageView) findViewById(R.id.iv_phonepic);
        iv_Qulity = (ImageView) findViewById(R.id.iv_phonepic);
        tv_Qulit = (TextView) findViewById(R.id.tv_Audio_Netquality);
        network_Back = (LinearLayout) findViewById(R.id.Audio_NetworkQualityBar);

        layoutOpenBtn.setOnClickListener(this);
        layoutCloseBtn.setOnClickListener(this);
        btnHidePad.setOnClickListener(this);

        // isMute follows the engine's result. Muting sets it to what MuteMic(true) returns, and
        // unmuting sets it to the opposite of what MuteMic(false) returns. The button face changes
        // whatever the result.
        layoutMute.setClickListener(new CustomButton.ClickListener() {

            @Override
            public void onclick() {
                if (!isMute) {
                    PhoneService.instance();
                    boolean isSuccess = PhoneService.getSipEngine().MuteMic(true);
                    isMute = isSuccess;
                    layoutMute.setPressState();
                } else {
                    PhoneService.instance();
                    boolean isSuccess = PhoneService.getSipEngine().MuteMic(false);
                    isMute = !isSuccess;
                    layoutMute.setNormalState();
                }
            }
        });

        // Puts the call on hold or takes it off hold through HoldCall, and changes holdState and
        // the button face only when the engine reports success. So RESUME and HOLDDING alternate,
        // and a failed call leaves both as they were.
        layoutHold.setClickListener(new CustomButton.ClickListener() {

            @Override
            public void onclick() {
                // While the state is HOLDED, taps do nothing. Only the state-41 broadcast leaves
                // it.
                if (holdState == HoldState.HOLDED) {
                    return;
                }

                if (holdState == HoldState.HOLDDING) {
                    PhoneService.instance();
                    boolean isSuccess = PhoneService.getSipEngine().HoldCall(false);
                    if (isSuccess) {
                        holdState = HoldState.RESUME;
                        layoutHold.setNormalState();
                    }
                } else if (holdState == HoldState.RESUME) {
                    PhoneService.instance();
                    boolean isSuccess = PhoneService.getSipEngine().HoldCall(true);
                    if (isSuccess) {
                        holdState = HoldState.HOLDDING;
                        layoutHold.setPressState();
                    }

                }
            }
        });

        // Works like the mute toggle: isSpeaker follows the engine's result while the face changes
        // regardless. The audio mode goes to MODE_NORMAL for the loudspeaker and back to
        // MODE_IN_CALL for the earpiece.
        layoutSpeaker.setClickListener(new CustomButton.ClickListener() {

            @Override
            public void onclick() {
                if (!isSpeaker) {
                    PhoneService.instance();
                    boolean isSuccess = PhoneService.getSipEngine().SetLoudspeakerStatus(true);
                    isSpeaker = isSuccess;
                    layoutSpeaker.setPressState();
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                } else {
                    PhoneService.instance();
                    boolean isSuccess = PhoneService.getSipEngine().SetLoudspeakerStatus(false);
                    isSpeaker = !isSuccess;
                    layoutSpeaker.setNormalState();
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                }
            }
        });

        // After the user confirms, the same number is called through UIUtils.call, the SIP call is
        // hung up and the screen closes. The screen also closes if any of those steps throws.
        layoutGSM.setClickListener(new CustomButton.ClickListener() {

            @Override
            public void onclick() {
                DialogUtil.showConfirmDialog(CallActivity.this, null,
                        getResources().getString(R.string.change_togsm),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    UIUtils.call(CallActivity.this, phoneNumber);

                                    PhoneService.instance();
                                    PhoneService.getSipEngine().Hangup();
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    finish();
                                }
                            }
                        });
            }
        });

        layoutKeyPad.setClickListener(new CustomButton.ClickListener() {

            @Override
            public void onclick() {
                layoutKeyPad.setPressState();
                showKeyPad();
            }
        });

        // Turns the call into a video call with UpdateCall(true), hands the number to the video
        // screen with the code 36, and closes this screen.
        layoutVedio.setClickListener(new CustomButton.ClickListener() {

            @Override
            public void onclick() {

                PhoneService.instance();
                PhoneService.getSipEngine().UpdateCall(true);
                MethodUtil.goToVedioCall(CallActivity.this, phoneNumber, 36);
                finish();
            }
        });

        showAndHideView(View.GONE);

        // Without a contact, or with a contact that has no name, the number itself is shown as the
        // name.
        if (null != contact) {
            if (!TextUtils.isEmpty(contact.name)) {
                phoneName = contact.name;
            } else {
                phoneName = phoneNumber;
            }

            // loadBitmap may return a drawable at once. If it does not, the default picture is
            // shown until the listener delivers one and replaces it.
            Drawable drawable = BitmapUtil.getInstance().loadBitmap(
                    contact.headimguri, new OnLoadBitmapListener() {

                        @Override
                        public void onLoadBitmap(String path, Drawable drawable) {
                            if (drawable != null) {
                                ivUserpic.setImageDrawable(drawable);
                            }
                        }
                    }, 1);

            if (drawable != null) {
                ivUserpic.setImageDrawable(drawable);
            } else {
                ivUserpic.setImageResource(R.drawable.ic_def_pic);
            }
        } else {
            phoneName = phoneNumber;
        }

        // The existing layout params object is resized in place to 100 dp square, with no separate
        // setLayoutParams call.
        LayoutParams params = (LayoutParams) ivUserpic.getLayoutParams();
        params.height = UIUtils.dip2px(this, 100);
        params.width = UIUtils.dip2px(this, 100);

        tvUserName.setText(phoneName);

        // In both directions the hold, keypad and video buttons start disabled. The state-26
        // broadcast, or an isFront launch, enables them.
        if (callState == 11) {
            tvTalkTime.setText(getResources().getString(R.string.newcalling));
            layoutOpenBtn.setVisibility(View.VISIBLE);

            setSomeBtnUnable(true);
        } else if (callState == 22) {
            Debug.i(TAG, "拨打电话 " + phoneName);
            // The dial is delayed by 600 ms through the handler's CALL case, so hanging up within
            // that time cancels it before it is placed.
            Message msg = new Message();
            msg.what = CALL;
            msg.obj = phoneNumber;
            handler.sendMessageDelayed(msg, 600);

            tvTalkTime.setText(getResources().getString(R.string.oncalling));
            layoutOpenBtn.setVisibility(View.GONE);

            setSomeBtnUnable(true);
        }

        // Set after the callState branches. Until this point holdState is null, and the hold
        // toggle and the UPDATETIME case match no branch.
        holdState = HoldState.RESUME;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Links the SIP call to the device's cellular calls. A ringing cellular call puts a
        // running SIP call on hold, and returning to idle takes a HOLDDING call off hold again.
        // This applies whichever way the hold began.
        listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);

                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        Debug.i(TAG, "响铃:来电号码" + incomingNumber);
                        // Only a call that is currently RESUME is held, so a call already on hold
                        // is not sent a second hold request.
                        if (holdState == HoldState.RESUME) {
                            PhoneService.instance();
                            boolean isSuccess = PhoneService.getSipEngine().HoldCall(true);
                            if (isSuccess) {
                                holdState = HoldState.HOLDDING;
                                layoutHold.setPressState();
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Debug.i(TAG, "接听");
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        Debug.i(TAG, "挂断");
                        // Only HOLDDING is resumed. A HOLDED call is left for the state-41
                        // broadcast to clear.
                        if (holdState == HoldState.HOLDDING) {
                            PhoneService.instance();
                            boolean isSuccess = PhoneService.getSipEngine().HoldCall(false);
                            if (isSuccess) {
                                holdState = HoldState.RESUME;
                                layoutHold.setNormalState();
                            }
                        }
                        break;
                }
            }
        };
        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

        networkQualityTimer = new Timer();
        // The first reading is taken here to seed CurrentNetworkState. The task then reads again
        // every 3000 ms, starting at once, and skips any tick when the engine is not ready.
        if (PhoneService.isready()) {
            PhoneService.instance();
            CurrentNetworkState = PhoneService.getSipEngine().GetCallStatisticsfractionLost();
            TimerTask lTask = new TimerTask() {
                @Override
                public void run() {
                    if (PhoneService.isready()) {
                        PhoneService.instance();
                        final int NewNetStatus = PhoneService.getSipEngine()
                                .GetCallStatisticsfractionLost();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                changeNetworkStatus(NewNetStatus);
                            }
                        });
                    }
                }
            };
            // The task runs on the timer's own thread, which is why it only posts
            // changeNetworkStatus to mHandler and never touches views itself.
            networkQualityTimer.scheduleAtFixedRate(lTask, 0, 3000);
        }
    }

    /**
     * true disables the hold, keypad and video buttons and false enables them. Mute, speaker and
     * switch-to-GSM stay usable throughout.
     */
    private void setSomeBtnUnable(boolean flag) {
        layoutHold.setUnable(flag);
        layoutKeyPad.setUnable(flag);
        layoutVedio.setUnable(flag);
    }

    /**
     * Changes the visibility of ivPhonepic only when the new value differs from the current one.
     */
    private void showAndHideView(int status) {

        if (ivPhonepic.getVisibility() != status) {
            ivPhonepic.setVisibility(status);
        }
    }

    /**
     * Handles the three plain views registered in init(): hang-up, answer and hide-keypad.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_close:
                try {
                    Debug.i(TAG, "11111  挂断电话");
                    // A dial still waiting in the handler is dropped before hanging up, so
                    // pressing hang-up within 600 ms stops the call from going out.
                    handler.removeMessages(CALL);
                    PhoneService.instance();
                    PhoneService.getSipEngine().Hangup();
                    Message msg = new Message();
                    msg.what = FINISHVIEW;
                    // The screen closes 1.5 s after Hangup, through FINISHVIEW. If anything
                    // throws, it closes at once.
                    handler.sendMessageDelayed(msg, 1500);
                    CalraVoActivity.reCallCount = 0;
                    hideKeyPad();
                    layoutCloseBtn.setBackgroundResource(R.drawable.bg_pad_hide_normal);
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
                break;
            case R.id.layout_open:
                try {
                    if (!isAnswer) {
                        Debug.i(TAG, "11111  接听 电话");
                        // When the screen was opened from the NOTIFACTION_TOCALL notification,
                        // answering places an outgoing call with
                        // MakeCallAskAutoAnswer(phoneNumber, false) instead of AnswerCall.
                        if (!TextUtils.isEmpty(pushType)
                                && "NOTIFACTION_TOCALL".equals(pushType)) {
                            Debug.i(TAG, "调用sipengine  反打 电话");
                            PhoneService.instance();
                            PhoneService.getSipEngine()
                                    .MakeCallAskAutoAnswer(phoneNumber, false);
                        } else {
                            PhoneService.instance();
                            PhoneService.getSipEngine().AnswerCall();
                        }

                        isAnswer = true;
                        showAndHideView(View.VISIBLE);
                        layoutOpenBtn.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
                break;
            case R.id.layout_hidepad:
                hideKeyPad();
                break;
        }
    }

    /**
     * Shows the DTMF keypad popup above the hang-up area, along with its hide button. It hides the
     * quality bar and talk time that the popup would cover.
     */
    private void showKeyPad() {
        popupWindow = showPopupPad(CallActivity.this);

        btnHidePad.setVisibility(View.VISIBLE);
        network_Back.setVisibility(View.INVISIBLE);
        iv_Qulity.setVisibility(View.INVISIBLE);
        tvTalkTime.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing unless the popup is showing, so calling it from hang-up when no keypad is open
     * is harmless. The quality bar is not shown again here; the next changeNetworkStatus reading
     * decides its visibility.
     */
    private void hideKeyPad() {
        if (popupWindow != null && popupWindow.isShowing()) {
            btnHidePad.setVisibility(View.GONE);
            popupWindow.dismiss();
            popupWindow = null;
            layoutKeyPad.setNormalState();
            tvTalkTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns each PHONESTATE code broadcast under "net.dalverix.CallState" into screen changes. It
     * runs on the main thread, so it updates views directly and schedules closing through the
     * handler.
     */
    class CallStateBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // One Message is made for each broadcast, and only the cases that close the screen
            // send it.
            synchronized (this) {
                int state = intent.getIntExtra("PHONESTATE", 0);
                Message msg = new Message();
                switch (state) {
                    case 25:
                        Debug.i(TAG, "11111  正在连接 ");
                        break;
                    // The talk timer starts only if it is not already running, so a repeated 26
                    // does not restart the count. The handler is passed to TimeProcess either way.
                    case 26:
                        setSomeBtnUnable(false);
                        CalraVoActivity.reCallCount = 0;
                        if (!TimeProcess.getInstance().isTiming()) {
                            TimeProcess.getInstance().startTime();
                        }
                        TimeProcess.getInstance().setHandler(handler);
                        break;
                    // Sends the saved mute and speaker choices to the engine again, which is how a
                    // restored screen applies isMute and isSpeaker.
                    case 42:
                        Debug.i(TAG, "11111  媒体链接 ");
                        if (isMute) {
                            PhoneService.instance();
                            PhoneService.getSipEngine().MuteMic(true);
                        }

                        if (isSpeaker) {
                            PhoneService.instance();
                            PhoneService.getSipEngine().SetLoudspeakerStatus(true);
                        }

                        break;
                    case 27:
                        Debug.i(TAG, "11111  呼叫保持 ");
                        break;
                    // 40 puts holdState into HOLDED, which blocks the hold button, and 41 returns
                    // it to RESUME.
                    case 40:
                        holdState = HoldState.HOLDED;
                        layoutHold.setPressState();
                        break;
                    case 41:
                        holdState = HoldState.RESUME;
                        layoutHold.setNormalState();
                        break;
                    // Stops the timer, shows the end-of-call text and closes the screen after 1.5
                    // s, the same delay as a hang-up from the button.
                    case 29:
                        TimeProcess.getInstance().stopTimer();
                        Debug.i(TAG, "11111  呼叫结束 broadcast");

                        tvTalkTime.setText(R.string.endcall);
                        msg.what = FINISHVIEW;
                        handler.sendMessageDelayed(msg, 1500);
                        CalraVoActivity.reCallCount = 0;
                        if (layoutCloseBtn != null) {
                            layoutCloseBtn.setBackgroundResource(R.drawable.bg_pad_hide_normal);
                        }
                        break;
                    // Any tip already showing is dismissed first, so at most one is open. The new
                    // tip is anchored under ivPhonepic.
                    case 30:
                        String ms = intent.getStringExtra("PHONEMSG");
                        Debug.i(TAG, "网络延迟 " + ms);
                        if (msPopupWindow != null && msPopupWindow.isShowing()) {
                            msPopupWindow.dismiss();
                            msPopupWindow = null;
                        }

                        msPopupWindow = DialogUtil.showMsPopupTip(context, ms);
                        msPopupWindow.showAsDropDown(ivPhonepic, 0, 0);

                        break;
                    // A final result code in PHONEMSG. An empty or missing code only stops the
                    // timer and keeps the screen open.
                    case 31:
                        try {
                            TimeProcess.getInstance().stopTimer();
                            String result = intent.getStringExtra("PHONEMSG");

                            if (!TextUtils.isEmpty(result)) {
                                // For these three codes, the screen is not closed. It places an
                                // offline call through RPCService from the stored USER_PHONE to
                                // phoneNumber and turns on auto-answer. Any other code is shown as
                                // text, and the screen closes after 1.5 s.
                                if ("404".equals(result) || "408".equals(result)
                                        || "477".equals(result)) {
                                    String myNumber = SettingSharedPreference
                                            .getSharedPreferenceUtils()
                                            .getDate(context, "USER_PHONE",
                                                    "");
                                    RPCService.instance().getDalveRixRPC()
                                            .MakeOffLineCall(myNumber, phoneNumber, false);

                                    PhoneService.instance();
                                    PhoneService.getSipEngine().AllowAutoAnswer(true);
                                } else {
                                    tvTalkTime.setText(result);
                                    msg.what = FINISHVIEW;
                                    handler.sendMessageDelayed(msg, 1500);
                                    if (layoutCloseBtn != null) {
                                        layoutCloseBtn.setBackgroundResource(R.drawable.bg_pad_hide_normal);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            finish();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Back always returns true, so it never closes the call screen. It only dismisses the keypad
     * popup if one is showing. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean flag = true;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (null != popupWindow && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }

        } else {
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }

    /**
     * Undoes everything set up in onCreate and init: the static instance, both receivers, the
     * sensor listener, the telephony listener and the quality timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        the_audio_call_activity_ = null;
        CalraVoActivity.reCallCount = 0;
        if (null != callStateBroadCast)
            unregisterReceiver(callStateBroadCast);
        if (null != mNetworkBC) {
            unregisterReceiver(mNetworkBC);
        }
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(listener,
                PhoneStateListener.LISTEN_NONE);
        // Stops the 3000 ms polling. The timer always exists here because init() creates it
        // whether or not the engine was ready.
        networkQualityTimer.cancel();
    }

    PopupWindow msPopupWindow = null;

    /**
     * HOLDDING is entered only through HoldCall(true), from the button or from a ringing cellular
     * call. HOLDED is entered only through the state-40 broadcast. RESUME is the starting value
     * and the state after leaving either.
     */
    private enum HoldState {
        HOLDDING, HOLDED, RESUME
    }

    private HoldState holdState;

    Timer timer;

    /**
     * Schedules the tip popup to close after 1500 ms. Any earlier pending close is cancelled
     * first, so repeated calls only push the deadline back.
     */
    public void delayClosePopupWindow() {
        if (null != timer) {
            timer.cancel();
        }

        timer = new Timer();
        TimerTask tTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = CLOSEPOPUPWINDOW;
                handler.sendMessage(message);
            }
        };

        timer.schedule(tTask, 1500);
    }

    /**
     * Builds the keypad popup, shows it at once and returns it for hideKeyPad to dismiss later. It
     * is not focusable, so the activity keeps key events such as Back.
     */
    public PopupWindow showPopupPad(Context context) {

        View convertView = LayoutInflater.from(context).inflate(R.layout.layout_show_pad, null);

        PopupWindow popupWindow = new PopupWindow(convertView, LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);

        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setFocusable(false);
        // The view is measured with no limits before it is shown, so its height is known in time
        // to place the popup.
        convertView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = convertView.getMeasuredHeight();
        int h = layoutCloseBtn.getHeight();

        // A drop-down sits below its anchor, so moving it up by the popup height plus the anchor
        // height puts its bottom edge at the anchor's top. For example, a 600 px pad over a 120 px
        // button gets an offset of -720.
        popupWindow.showAsDropDown(layoutCloseBtn, 0, -(height + h));

        KeyPad keyPad = (KeyPad) convertView.findViewById(R.id.keypad);
        final NumberTextView numberTv = (NumberTextView) convertView
                .findViewById(R.id.tv_showphoneNum);
        keyPad.setOnkeyPadClickListener(new OnKeyPadClickListener() {

            @Override
            public void onkeyPadClick(String key) {
                try {
                    Debug.i(TAG, "   key=" + key);
                    // The plus key is ignored. Every other key is sent as a DTMF tone and then
                    // appended to the number line.
                    if("+".equals(key)){
                        return;
                    }
                    PhoneService.instance();
                    PhoneService.getSipEngine().SendDtmf(key);
                    numberTv.addNumber(key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return popupWindow;
    }

    /**
     * Reacts to connectivity broadcasts. Losing the active connection closes the screen, and a
     * change to a different network type unregisters the SIP account.
     */
    class NetWorkBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.i(TAG, "网络状态");
            try {
                ConnectivityManager connManager = (ConnectivityManager) CallActivity.this
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeInfo = connManager.getActiveNetworkInfo();

                if (activeInfo != null && activeInfo.isConnected()) {
                    // The first connected type seen is only recorded. Because CONNECT_TYPE is
                    // static, that first type carries over to later call screens.
                    if (CONNECT_TYPE == -2) {
                        CONNECT_TYPE = activeInfo.getType();
                    } else {
                        // Switching network types, for example between two different getType()
                        // values, unregisters the SIP account once and records the new type, so
                        // the same type does not trigger it again.
                        if (CONNECT_TYPE != activeInfo.getType()) {
                            PhoneService.instance();
                            PhoneService.getSipEngine().DeRegisterSipAccount();
                            CONNECT_TYPE = activeInfo.getType();
                        }

                    }
                } else {
                    // With no active or connected network, the screen closes without calling
                    // Hangup.
                    CallActivity.this.finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Blanks the main layout when something is close to the sensor during a call, and shows it
     * again when it moves away. Readings are ignored while the engine is not ready.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (PhoneService.isready()) {
            PhoneService.instance();
            // Near means the reading is below 4 and not the sensor's maximum range. Far means the
            // maximum range or 4 and above. For a sensor whose maximum is 5, a reading of 0 blanks
            // the layout and 5 restores it.
            if (PhoneService.getSipEngine().InCalling()
                    && event.values[0] != event.sensor.getMaximumRange()
                    && event.values[0] < 4) {
                hideScreen(true);
            } else if (mMainFrame != null && mMainFrame.getVisibility() != View.VISIBLE
                    && (event.values[0] == event.sensor.getMaximumRange() || event.values[0] >= 4)) {
                hideScreen(false);
            }
        }
    }

    /**
     * Only the visibility of the main layout changes, so the views and the call keep running while
     * it is blanked.
     */
    private void hideScreen(boolean isHidden) {
        if (isHidden) {
            if (null != mMainFrame) {
                mMainFrame.setVisibility(View.INVISIBLE);
            }
        } else {
            if (null != mMainFrame) {
                mMainFrame.setVisibility(View.VISIBLE);
            }
        }
    }
}
