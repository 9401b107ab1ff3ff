/*
 * Hosts the app's five-tab main screen and serves as the UI listener for both the SIP call engine
 * and the RPC service. onCreate starts or re-registers PhoneService and registers this activity
 * with PhoneService and RPCService. It then builds the tabs, watches the phone's own call state,
 * acts on a notification type from the launching intent, and starts a version check and a
 * background contact upload. Engine callbacks become "net.dalverix.CallState" broadcasts, stored
 * call logs or chat messages, or tab badge updates. Background work reports back through the
 * private handler, so fragment and tab updates run on the thread that created it.
 */
package cc.calravo.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import cc.calravo.R;
import cc.calravo.bean.CallLog;
import cc.calravo.bean.Contact;
import cc.calravo.bean.MoreUserMsg;
import cc.calravo.bean.Msg;
import cc.calravo.db.DalveRixDataBase;
import cc.calravo.db.MsgChatManager;
import cc.calravo.listener.OnChangeListener;
import cc.calravo.preference.SettingSharedPreference;
import cc.calravo.service.DownService;
import cc.calravo.service.PhoneService;
import cc.calravo.service.RPCService;
import cc.calravo.ui.CallRecord;
import cc.calravo.ui.ChatMsgFragment;
import cc.calravo.ui.ContactFragment;
import cc.calravo.ui.DialFragment;
import cc.calravo.ui.MoreFragment;
import cc.calravo.ui.appWidget.TabView;
import cc.calravo.util.Constants;
import cc.calravo.util.ContactsUtil;
import cc.calravo.util.Debug;
import cc.calravo.util.DialogUtil;
import cc.calravo.util.MethodUtil;
import cc.calravo.util.PlaySoundPool;
import cc.calravo.util.TimeProcess;
import cc.calravo.util.UIUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.DecimalFormat;

import net.dalverix.rpc.AppVersionInfo;
import net.dalverix.rpc.DalveRixFriendList;
import net.dalverix.rpc.DalveRixRPC;
import net.dalverix.rpc.DalveRixRPCListener;
import net.dalverix.rpc.CallLogList;
import net.dalverix.rpc.ChatMediaResource;
import net.dalverix.rpc.ContactItem;
import net.dalverix.rpc.ContactList;
import net.dalverix.rpc.CreateUserStatus;
import net.dalverix.rpc.OffLineCallLog;
import net.dalverix.rpc.OffLineRequestResault;
import net.dalverix.rpc.RPCStatus;
import net.dalverix.rpc.UserInfo;
import net.dalverix.rpc.impl.ContactListImpl;
import net.dalverix.voip.sipengine.CallDirection;
import net.dalverix.voip.sipengine.CallReport;
import net.dalverix.voip.sipengine.CallReportImpl;
import net.dalverix.voip.sipengine.SipEngineCore;
import net.dalverix.voip.sipengine.SipEngineEventListener;

/**
 * 主界面
 *
 * */
public class DalveRixActivity extends BaseActivity implements SipEngineEventListener, SensorEventListener,
        DalveRixRPCListener {

    private final String TAG = DalveRixActivity.class.getSimpleName();

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter; // viewpager适配器
    private TabView tabView; // tab的控件
    /**
     * Tags under which initView adds the five fragments to the pager container.
     */
    private String CHATMSGFRAGMENT = "ChatMsgFragment";
    private String CALLRECORD = "CallRecord";
    private String CONTACTFRAGMENT = "contactFragment";
    private String DIALFRAGMENT = "dialFragment";
    private String MOREFRAGMENT = "moreFragment";
    private DialFragment dialFragment; // 拨号界面，即美聊+
    private MoreFragment moreFragment;
    private CallRecord callRecord; // 最近联系人
    private ChatMsgFragment chatMsgFragment; // 信息
    private ContactFragment contactFragment; // 联系人
    private SensorManager mSensorManager;
    /**
     * Static, so every instance of this activity shares one engine reference; the wrappers below
     * dereference it directly, so SetSipEnginePtr must run before any of them is called.
     */
    private static SipEngineCore the_sipengine = null;// 呼叫引擎信息
    /**
     * Fetched lazily by playHoldSound and put back to normal mode by the STOPHOLDSOUND message; it
     * stays null until the remote side first puts a call on hold.
     */
    AudioManager audioManager;

    public void SetSipEnginePtr(SipEngineCore sip_en) {
        the_sipengine = sip_en;
    }

    /**
     * Each wrapper here forwards to the shared engine and returns the engine's result unchanged.
     */
    public boolean StopVideoChannel() {
        return the_sipengine.StopVideoChannel();
    }

    public boolean SetVideoWindowId(Object glSurface_remote, Object glSurface_local) {
        return the_sipengine.SetVideoWindowId(glSurface_remote, glSurface_local);
    }

    public boolean StartVideoCall(int camera_index, Object glSurface_remote, Object glSurface_local) {
        return the_sipengine.StartVideoChannel(camera_index, glSurface_remote, glSurface_local);
    }

    public boolean SwapCamera(int camera_index, Object glSurface_local) {
        return the_sipengine.SwapCamera(camera_index, glSurface_local);
    }

    public int GetCameraOrientation(int cam_index) {
        return the_sipengine.GetCameraOrientation(cam_index);
    }

    public boolean SetCameraRotation(int rotation) {
        return the_sipengine.SetCameraOutputRotation(rotation);
    }

    public boolean HangupCall() {
        return the_sipengine.Hangup();
    }

    /**
     * Static counter used by OnCallFailed: one failure with status 404, 477 or 408 is reported
     * with its bare code, and the next failure resets it to 0.
     */
    public static int reCallCount = 0;

    /**
     * Status values that call_status2string turns into labels; any other value gives an empty
     * label.
     */
    static int CallSuccess = 0; // 呼叫成功
    static int CallAborted = 1; // 呼叫取消
    static int CallMissed = 2; // 漏接
    static int CallDeclined = 3; // 远端挂机
    private SettingSharedPreference share;
    /**
     * Notification type taken from the launching intent; it is cleared once acted on so that a
     * later OnNewCall does not pass it to a call screen again.
     */
    String pushType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dalverix_main);
        Debug.i(TAG, "onCreate");
        Intent intent = getIntent();
        pushType = intent.getStringExtra("NOTIFACTION_TYPE");
        // When the service is not ready it is started; otherwise the running instance re-registers
        // the account and forces the SIP engine to register again.
        if (!PhoneService.isready()) {
            Debug.i(TAG, "phoneService is running");
            PhoneService.startService(getApplicationContext());
        } else {
            Debug.i(TAG, "phoneService is not running");
            PhoneService.instance().regesterAccount();
            PhoneService.instance();
            PhoneService.getSipEngine().ForceReRegster();
        }

        Debug.e(TAG, "start PhoneService");
        // Both registrations happen before the version request and the contact upload below are
        // sent, so the RPC callbacks for those requests are delivered to this activity.
        PhoneService.RegisterUIEventListener(this);
        RPCService.RegisterUIEventListener(this);

        share = SettingSharedPreference.getSharedPreferenceUtils();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "*SipEngine*");
        // While this screen is in front, the hardware volume keys adjust the voice-call stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        AudioManager am = ((AudioManager) getSystemService(AUDIO_SERVICE));
        // A non-positive maximum is only logged and the stream volume is left as it is.
        _maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        if (_maxVolume <= 0) {
            Debug.i(TAG, "Could not get max volume!");
        } else {
            // Rescales _volumeLevel from a 0-255 range to the stream's range and back using
            // integer division: 200 with a maximum of 5 gives 200*5/255 = 3, then 3*255/5 = 153.
            // The stream itself is set to its maximum, not to this level.
            int androidVolumeLevel = _volumeLevel * _maxVolume / 255;
            _volumeLevel = (androidVolumeLevel * 255 / _maxVolume);
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, _maxVolume, 0);
        }
        // initView must run before the notification handling below, which moves viewPager and
        // tabView to a chosen page.
        initView();
        PlaySoundPool.getInstance(this);
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Tracks the phone's own calls: ringing or off-hook sets isSystemCalling, idle clears it,
        // and OnNewCall hangs up any SIP call that arrives while the flag is set.
        PhoneStateListener listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Debug.i(TAG, "挂断");
                    isSystemCalling = false;
                    Debug.i(TAG, "TelephonyManager 挂断 isSystemCalling="
                            + isSystemCalling);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Debug.i(TAG, "响铃:来电号码" + incomingNumber);
                    isSystemCalling = true;
                    Debug.i(TAG, "TelephonyManager 响铃 isSystemCalling="
                            + isSystemCalling);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Debug.i(TAG, "接听");
                    isSystemCalling = true;
                    Debug.i(TAG, "TelephonyManager 接听 isSystemCalling="
                            + isSystemCalling);
                    break;
                default:
                    break;
                }
            }
        };
        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

        // ------------------处理推送信息-------------------------------
        try {
            // A missing or empty notification type skips all of this handling.
            if (!TextUtils.isEmpty(pushType)) {
                String number = intent.getStringExtra("NOTIFACTION_NUMBER");
                if ("NOTIFACTION_TOCALL".equals(pushType)) {
                    // Direction 11 is non-zero, so OnNewCall treats the call as incoming; pushType
                    // is left set so that OnNewCall can hand it to the call screen and then clear
                    // it.
                    OnNewCall(11, number, false);
                } else if ("NOTIFACTION_TOVIDEO".equals(pushType)) {
                    OnNewCall(11, number, true);
                } else if ("NOTIFACTION_LOSE_VIDEO".equals(pushType)
                        || "NOTIFACTION_LOSE_VIDEO".equals(pushType)) {
                    // This type opens the call-record page at index 1, and the tab bar is moved
                    // too because pager changes do not update it.
                    if (viewPager != null) {
                        viewPager.setCurrentItem(1);
                    }
                    if (tabView != null) {
                        tabView.setChosePos(1);
                    }
                    pushType = "";
                } else if ("NOTIFACTION_OFFLINE_MSG".equals(pushType)) {
                    // Offline-message notifications open the chat page at index 0 in both the
                    // pager and the tab bar.
                    if (viewPager != null) {
                        viewPager.setCurrentItem(0);
                    }
                    if (tabView != null) {
                        tabView.setChosePos(0);
                    }
                    pushType = "";
                } else if ("NOTIFACTION_OFFLINE_MSG".equals(pushType)) {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(0);
                    }
                    if (tabView != null) {
                        tabView.setChosePos(0);
                    }
                    pushType = "";
                }
            }
            // The answer arrives later through OnGetAppVersionInfo; an exception here or in the
            // notification handling is printed and onCreate carries on.
            RPCService.instance().getDalveRixRPC().GetAppVersionInfo(1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String phoneNumber = SettingSharedPreference.getSharedPreferenceUtils().getDate(this, "USER_PHONE", "");
        String password = SettingSharedPreference.getSharedPreferenceUtils().getDate(this, "PASSWORD", "");
        // The upload runs only when both a number and a password are stored, and only while the
        // phonebook setting is on (it defaults to true).
        if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(password)) {
            boolean set_dalverix_call_phonebook = SettingSharedPreference.getSharedPreferenceUtils()
                    .getDate(this, "SET_DALVERIX_CALL_PHONEBOOK_KEY", true);
            if (set_dalverix_call_phonebook) {
                uploadConstacts(phoneNumber);
            }
        }
        Debug.i("kaka", "onCreate end");

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Runs on a new thread because it reads device contacts and calls the RPC layer. If
     * ContactsUtil reports that no upload is needed, only the changed-friend list is requested;
     * otherwise the whole contact list is sent. Results come back through OnGetFriendChangedList
     * or OnPutContacts. A FRIENDLIST message is posted to the handler whether the work succeeds or
     * throws.
     */
    private void uploadConstacts(final String phoneNumber) {
        new Thread() {
            public void run() {
                try {
                    DalveRixRPC dalveRixRPC = RPCService.instance().getDalveRixRPC();
                    boolean isNeedUpdate = ContactsUtil.checkUPload(DalveRixActivity.this);
                    Debug.i(TAG, "isNeedUpdate=" + isNeedUpdate);
                    if (!isNeedUpdate) {
                        dalveRixRPC.GetFriendChangedList(phoneNumber);
                    } else {
                        Debug.i(TAG, "isNeedUpdate=" + isNeedUpdate);
                        ContactListImpl cc_list = ContactsUtil.getContactListImpl(DalveRixActivity.this);
                        if (cc_list == null) {
                            // Substituting an empty list means PutContacts is never given null
                            // when no contacts could be read.
                            cc_list = new ContactListImpl();
                        }
                        Debug.i(TAG, "cc_list=" + cc_list.getContactListSize());
                        dalveRixRPC.PutContacts(phoneNumber, cc_list);
                    }
                    Message msg = new Message();
                    msg.what = FRIENDLIST;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = FRIENDLIST;
                    handler.sendMessage(msg);
                }
            };
        }.start();
    }

    private final int FRIENDLIST = 32;
    /**
     * Written by the PhoneStateListener callback set up in onCreate and read by OnNewCall.
     */
    private boolean isSystemCalling = false;

    /**
     * tab的初始化
     *
     * */
    public void initView() {
        viewPager = (ViewPager) findViewById(R.id.view_viewpager);
        Debug.i(TAG, "viewPager=" + viewPager);
        FragmentManager fm = DalveRixActivity.this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Debug.i(TAG, "DalverixActivity create chatMsgFragment=" + (chatMsgFragment == null) + " callRecord="
                + (callRecord == null) + " contactFragment=" + (contactFragment == null));
        // All five fragments are added to the pager container once and then hidden. From then on
        // the adapter only shows and hides them, so each fragment keeps its state across tab
        // switches.
        chatMsgFragment = new ChatMsgFragment();
        callRecord = new CallRecord();// 最近联系人页面
        contactFragment = new ContactFragment();// 联系人页面
        dialFragment = new DialFragment();// 拨号页面
        moreFragment = new MoreFragment();
        transaction.add(R.id.view_viewpager, chatMsgFragment, CHATMSGFRAGMENT);
        transaction.add(R.id.view_viewpager, callRecord, CALLRECORD);
        transaction.add(R.id.view_viewpager, contactFragment, CONTACTFRAGMENT);
        transaction.add(R.id.view_viewpager, dialFragment, DIALFRAGMENT);
        transaction.add(R.id.view_viewpager, moreFragment, MOREFRAGMENT);
        transaction.hide(chatMsgFragment);
        transaction.hide(callRecord);
        transaction.hide(contactFragment);
        transaction.hide(dialFragment);
        transaction.hide(moreFragment);
        transaction.commitAllowingStateLoss();
        // Executing the transaction at once attaches the fragments before the adapter below starts
        // showing them.
        fm.executePendingTransactions();

        pagerAdapter = new MPagerAdapter(getSupportFragmentManager());// 适配器
        viewPager.setAdapter(pagerAdapter);// 设置适配器
        // Consuming every touch turns off swiping, so pages change only through the tab bar or
        // through code.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Selecting the chat page reloads its messages. Selecting the call-record page
                // clears its list once when Constants.ISCLEARED is set, and then resets the flag
                // so the clear is not repeated.
                if (position == 0 && chatMsgFragment != null) {
                    chatMsgFragment.loadData();
                }
                if (position == 1) {
                    if (Constants.ISCLEARED) {
                        // 清零，重新刷界面
                        if (callRecord != null) {
                            callRecord.clearAllLogs();
                        }
                        Constants.ISCLEARED = false;
                    }

                }
            }
        });

        tabView = (TabView) this.findViewById(R.id.view_tabview);// 自定义的view
        // Tab presses drive the pager, but the pager does not drive the tab bar, so code that sets
        // the page also calls setChosePos.
        tabView.setOnChangeListener(new OnChangeListener() { // 设置tab之间的切换
                    public void changeTab(int index) {
                        if (viewPager != null) {
                            viewPager.setCurrentItem(index, true);
                        }
                    }
                });
        // The screen opens on index 2, the contact page.
        viewPager.setCurrentItem(2, true);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Stops PhoneService through an intent whose component is named explicitly, so the action set
     * on it plays no part in which service is stopped.
     */
    public void stopService() {
        Intent exitIntent = new Intent(Intent.ACTION_MAIN);
        exitIntent.setClass(DalveRixActivity.this, PhoneService.class);
        stopService(exitIntent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Viewpager适配器
     *
     * */
    class MPagerAdapter extends PagerAdapter {
        /**
         * Maps pages to the five fragments added in initView. Instead of adding and removing
         * fragments, instantiateItem shows and destroyItem hides a fragment in one shared
         * transaction, which finishUpdate commits.
         */
        private final FragmentManager mFragmentManager;

        /**
         * Transaction that collects the show and hide calls for the current pager update; it is
         * null between updates.
         */
        private FragmentTransaction mCurTransaction = null;

        public MPagerAdapter(FragmentManager fm) {
            mFragmentManager = fm;
        }

        @Override
        public int getItemPosition(Object object) {
            // Fixed positions 0 to 4 follow the tab order; an object that matches no fragment
            // falls back to 0.
            int result = 0;
            if (object == chatMsgFragment) {
                result = 0;
            } else if (object == callRecord) {
                result = 1;
            } else if (object == contactFragment) {
                result = 2;
            } else if (object == dialFragment) {
                result = 3;
            } else if (object == moreFragment) {
                result = 4;
            }
            return result;
        }

        @Override
        public int getCount() {
            return 5;
        }

        /**
         * Positions outside 0 to 4 give null.
         */
        private Fragment getFragment(int position) {
            return position == 0 ? chatMsgFragment : position == 1 ? callRecord : position == 2 ? contactFragment
                    : position == 3 ? dialFragment : position == 4 ? moreFragment : null;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // The transaction is opened lazily, so several instantiate and destroy calls within
            // one update share it.
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }
            Fragment f = getFragment(position);
            mCurTransaction.show(f);
            return f;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }
            // Hiding rather than removing keeps the fragment and its view alive for the next time
            // the page is shown.
            mCurTransaction.hide((Fragment) object);
        }

        @Override
        public void finishUpdate(View container) {
            // Committing with state loss allows an update after onSaveInstanceState. Executing
            // pending transactions at once applies the show and hide calls before the pager
            // continues.
            if (mCurTransaction != null) {
                mCurTransaction.commitAllowingStateLoss();
                mCurTransaction = null;
                mFragmentManager.executePendingTransactions();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page matches when the view is the fragment's root view; every fragment was added
            // to R.id.view_viewpager, so that view sits inside the pager.
            return ((Fragment) object).getView() == view;
        }

    }

    /**
     * _maxVolume holds the voice-call stream's maximum once onCreate has read it. _volumeLevel
     * starts at 200 on a 0-255 scale and is rescaled there.
     */
    private int _maxVolume = 0;
    private int _volumeLevel = 200;

    @Override
    protected void onDestroy() {
        Debug.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void OnSipEngineState(int code) {
        // Codes 0, 1 and 2 are only logged; any other code is ignored.
        if (code == 0) {
            Debug.i(TAG, "SIP 引擎初始化");
        }
        if (code == 1) {
            Debug.i(TAG, "SIP 引擎初始化完成");
        }
        if (code == 2) {
            Debug.i(TAG, "SIP 引擎初始化失败");
        }
    }

    @Override
    public void OnRegistrationState(int code, int error_code) {
        // Only codes 2, 3 and 4 change the dial screen: 2 marks the user online, while 3 and 4
        // mark the user offline.
        if (code == 1) {
            Debug.i(TAG, "正在注册...");
        }
        if (code == 2) {
            Debug.i(TAG, "注册成功！");
            if (dialFragment != null) {
                dialFragment.setUserOnLineState(true);
            }
        }
        if (code == 3) {
            Debug.i(TAG, "您的账号已注销");
            if (dialFragment != null) {
                dialFragment.setUserOnLineState(false);
            }
        }
        if (code == 4) {
            Debug.i(TAG, "注册失败，错误代码");
            if (dialFragment != null) {
                dialFragment.setUserOnLineState(false);
            }
        }
    }

    boolean is_inited = false;
    public Handler mHandler = new Handler();// 操作界面的handler
    /**
     * Number of the latest SIP call that was not rejected; OnCallReceivedUpdateRequest reuses it
     * to open the video screen.
     */
    private String caller;

    @Override
    public void OnNewCall(int CallDir, String peer_caller, boolean is_video_call) {
        // While a phone call is ringing or in progress, the SIP call is hung up at once and
        // nothing is shown.
        if (isSystemCalling) {
            Debug.i(TAG, "OnNewCall isSystemCalling=" + isSystemCalling);
            PhoneService.instance();
            PhoneService.getSipEngine().Hangup();
        } else {
            caller = peer_caller;
            // Direction 0 is only logged; every other value, including the 11 used from onCreate,
            // takes the incoming path.
            if (CallDir == 0) {
                Debug.i(TAG, "新去电 " + peer_caller);
            } else {
                Debug.i(TAG, "新来电 " + peer_caller);
                boolean isActivityRunning = UIUtils.isActivityRunning(this);
                boolean set_dalverix_ringing = share.getDate(this,
                        "SET_DALVERIX_RINGING_KEY", true);
                boolean set_dalverix_shock = share.getDate(this,
                        "SET_DALVERIX_SHOCK_KEY", true);

                // When UIUtils reports that the activity is not running, a notification that
                // follows the ring and vibrate settings is shown instead of a call screen.
                if (!isActivityRunning) {
                    UIUtils.showNotificationWhenCall(this, peer_caller,
                            set_dalverix_ringing, set_dalverix_shock,
                            is_video_call);
                } else {
                    // 判断是否是视频来电，如果是语音则语音来电动画
                    Debug.i(TAG, "在此判断是否是视频is_video_call="+is_video_call);
                    // With a pending notification type the call screen receives it, and it is then
                    // cleared so it is used only once. Without one, voice calls open with 11 and
                    // video calls with 35.
                    if (!is_video_call) {
                        if (!TextUtils.isEmpty(pushType)) {
                            MethodUtil.goToCall(this, caller, 11, pushType);
                            pushType = "";
                        } else {
                            MethodUtil.goToCall(this, caller, 11);
                        }
                    } else {
                        if (!TextUtils.isEmpty(pushType)) {
                            MethodUtil.goToVedioCall(this, caller, 11, pushType);
                            pushType = "";
                        } else {
                            MethodUtil.goToVedioCall(this, peer_caller, 35);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void OnCallProcessing() {
        Debug.i(TAG, "正在接续");
        // Call progress reaches other screens only as broadcast state codes sent through
        // sendMessage: 25 here and 26 when the call connects.
        sendMessage(25);
    }

    @Override
    public void OnCallRinging() {
        Debug.i(TAG, "正在振铃");
    }

    @Override
    public void OnCallConnected() {
        Debug.i(TAG, "呼叫接通");
        sendMessage(26);
    }

    @Override
    public void OnCallStreamsRunning(boolean is_video_call) {
        Debug.i(TAG, "媒体接通");
        // Video calls start the video screen, switch to the loudspeaker and close any open voice
        // call screen; audio calls switch the loudspeaker off and broadcast state 42.
        if (is_video_call) {
            VideoScreenActivity.get_instance().startVideoCallScreen();
            PhoneService.instance();
            PhoneService.getSipEngine().SetLoudspeakerStatus(true);
            if (CallActivity.instance() != null) {
                CallActivity.instance().finish();
            }
        } else {
            PhoneService.instance();
            PhoneService.getSipEngine().SetLoudspeakerStatus(false);
            sendMessage(42);
        }
    }

    @Override
    public void OnCallPaused() {
        Debug.i(TAG, "本方  呼叫保持");
        sendMessage(27);
    }

    public void OnCallResume() {
        Debug.i(TAG, "通话恢复");
        sendMessage(28);
    }

    @Override
    public void OnCallEnded() {
        Debug.i(TAG, "呼叫结束");
        sendMessage(29);
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void OnCallFailed(int status) {
        Debug.i(TAG, "呼叫失败,错误代码");
        String result = UIUtils.showCallReqStatus(status,
                getApplicationContext());
        // A first failure with status 404, 477 or 408 broadcasts the bare code, for example "408",
        // and raises the counter to 1. The next failure, whatever its status, resets the counter,
        // closes an open video screen and broadcasts the text from UIUtils.
        if ((status == 404 || status == 477 || status == 408) && reCallCount < 1) {
            result = "" + status;
            sendMessage(31, result);
            reCallCount++;
        } else {
            reCallCount = 0;
            if (VideoScreenActivity.get_instance() != null) {
                VideoScreenActivity.get_instance().finish();
            }
            sendMessage(31, result);
        }
    }

    @Override
    public void OnNetworkQuality(int ms) {
        Debug.i(TAG, "网络延迟 " + ms);
        // The delay in milliseconds is broadcast as text under state 30.
        sendMessage(30, "" + ms);
    }

    @Override
    public void OnRemoteDtmfClicked(int dtmf) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void OnCallMediaStreamConnected(int mode) {
        if (mode == 0) {
            Debug.i(TAG, "媒体连接成功 模式 RTP");
        } else {
            Debug.i(TAG, "媒体连接成功 模式 P2P");
        }
    }

    public String call_status2string(int status) {

        // Nested conditional over the four status constants; anything else gives an empty string.
        return ((status == CallSuccess) ? "呼叫成功"
                : ((status == CallAborted) ? "呼叫取消"
                        : ((status == CallMissed) ? "漏接"
                                : ((status == CallDeclined) ? "远端挂机" : ""))));
    }

    /**
     * Writes one call log off the main thread. The call type becomes "friend" when the number
     * belongs to a stored contact with a non-empty dalverixPhone. After the insert, a LOADDATA
     * message makes the call-record page reload on the handler's thread.
     */
    class InsertLogTask extends Thread {
        String id;
        String peer_caller;
        String dir;
        String duration;
        String time;
        String date;
        String status;
        String callType;

        public InsertLogTask(String id, String peer_caller, String dir, String duration, String time, String date,
                String status, String callType) {
            this.id = id;
            this.peer_caller = peer_caller;
            this.dir = dir;
            this.duration = duration;
            this.time = time;
            this.date = date;
            this.status = status;
            this.callType = callType;
        }

        public void run() {
            Contact contact = DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(getContentResolver(), peer_caller);
            if (contact != null && !TextUtils.isEmpty(contact.dalverixPhone)) {
                callType = "friend";
            }
            CallLog callLog = new CallLog(id, peer_caller,
                    dir, duration, time, date, status, callType);
            DalveRixDataBase.getDalveRixDataBase().insertCallRecord(
                    getContentResolver(), callLog);
            Message msg = new Message();
            msg.what = LOADDATA;
            handler.sendMessage(msg);
        }
    }

    /**
     * What codes handled by the handler below; they must stay distinct from each other and from
     * FRIENDLIST and STOPHOLDSOUND.
     */
    private final int UPDATECALLPOP = 71;
    private final int UPDATEMSGPOP = 72;
    private final int LOADDATA = 70;

    /**
     * Created along with the activity on the main thread, so background work posts here to touch
     * fragments and the tab bar. Each badge message adds exactly one to the count.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case LOADDATA:
                if (callRecord != null) {
                    callRecord.laodData();
                }
                break;

            case UPDATECALLPOP:
                if (tabView != null) {
                    tabView.addRecordCount();
                }
                break;

            case UPDATEMSGPOP:
                if (tabView != null) {
                    tabView.addMsgCount();
                }
                break;
            case STOPHOLDSOUND:
                if (audioManager != null) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
                break;
            }

        }
    };

    @Override
    public void OnCallReport(long nativePtr) {
        // Wraps the native report pointer and picks the remote party by direction: the callee for
        // outgoing calls and the caller otherwise. The record is built here, while the database
        // insert runs in InsertLogTask.
        CallReport cdr = new CallReportImpl(nativePtr);
        String peer_caller;
        if (cdr.getDirection() == CallDirection.Outgoing) {
            peer_caller = cdr.getTo();
        } else {
            peer_caller = cdr.getFrom();
        }
        String call_type = "audio";
        Debug.i("call", "cdr.isVideoCall()" + cdr.isVideoCall());
        if (cdr.isVideoCall()) {
            call_type = "video";
        }
        DalveRixDataBase.getDalveRixDataBase();
        // The id is the current time in milliseconds, formatted with one decimal place; for
        // example, 123456 becomes "123456.0".
        DecimalFormat df = new DecimalFormat("#.0");

        String id = df.format(System.currentTimeMillis());
        String time;
        String dat;
        String dir;
        String duration;
        String status;
        // Both branches derive the same fields, and the first also logs the recording file. Index
        // 0 from UIUtils.devideData is stored as the date and index 1 as the time.
        if (cdr.getCallRecord()) {
            Log.i("SipEngineTest", "[" + call_type
                    + "]通话纪录: " + peer_caller + "\n状态 "
                    + cdr.getCallStatus().toString() + "\n呼叫方向 "
                    + cdr.getDirection().toString() + "\n呼叫时间 "
                    + cdr.getDateTime() + "\n呼叫时长 " + cdr.getDuration()
                    + "\n录音文件 " + cdr.getRecordFile());
            String[] date = UIUtils.devideData(cdr.getDateTime());
            Debug.i(TAG, "OnCallReport  saaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaort="+id);
            time = date[1];
            dat = date[0];
            dir = cdr.getDirection().toString();
            duration = "" + cdr.getDuration();
            status = cdr.getCallStatus().toString();

        } else {
            Log.i("SipEngineTest", "[" + call_type
                    + "]通话纪录: " + peer_caller + "\n状态 "
                    + cdr.getCallStatus().toString() + "\n呼叫方向 "
                    + cdr.getDirection().toString() + "\n呼叫时间 "
                    + cdr.getDateTime() + "\n呼叫时长 " + cdr.getDuration());
            String[] date = UIUtils.devideData(cdr.getDateTime());
            Debug.i(TAG, "OnCallReport  saaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaort="+id);
            time = date[1];
            dat = date[0];
            dir = cdr.getDirection().toString();
            duration = "" + cdr.getDuration();
            status = cdr.getCallStatus().toString();

        }
        // Only incoming calls raise the call-record badge, and only when that page is not in view.
        if ("Callincoming".equals(dir)) {
            if (viewPager.getCurrentItem() != 1) {// 当前未在最近联系人tab
                Message msg = new Message();
                msg.what = UPDATECALLPOP;
                handler.sendMessage(msg);
            }
        }
        // The insert runs on its own thread, and its LOADDATA message refreshes the call-record
        // list once the row exists.
        new InsertLogTask(id, peer_caller, dir, duration, time, dat, status, call_type).start();
    }

    /**
     * 消息广播
     *
     * */
    public void sendMessage(int state,String msg) {
        // Call-state updates go out as a broadcast with action net.dalverix.CallState. The state
        // code is under PHONESTATE and, in this overload, a text is under PHONEMSG.
        Intent intent = new Intent("net.dalverix.CallState");
        intent.putExtra("PHONESTATE", state);
        intent.putExtra("PHONEMSG", msg);
        sendBroadcast(intent);
    }
    public void sendMessage(int state) {
    	// Same broadcast without PHONEMSG, so a receiver reading that extra for these states gets
    	// null.
    	Intent intent = new Intent("net.dalverix.CallState");
    	intent.putExtra("PHONESTATE", state);
        sendBroadcast(intent);
    }

    @Override
    public void OnCallResuming() {
        Debug.i(TAG, "本方 呼叫恢复");

    }

    @Override
    public void OnCallPausedByRemote() {
        Debug.i(TAG, "对方 呼叫保持");
        // State 40 is broadcast and a short hold tone is played.
        sendMessage(40);
        playHoldSound();
    }

    /**
     * Switches audio to in-call mode, plays the hold tone and schedules STOPHOLDSOUND 2000 ms
     * later, when the handler restores normal mode. If anything throws, normal mode is restored at
     * once.
     */
    public void playHoldSound() {
        try {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            }
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            UIUtils.playHoldSound(this);
            Message msg = new Message();
            msg.what = STOPHOLDSOUND;
            handler.sendMessageDelayed(msg, 2000L);
        } catch (Exception e) {
            e.printStackTrace();
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    @Override
    public void OnCallResumingByRemote() {
        Debug.i(TAG, "对方 呼叫恢复");
        sendMessage(41);
    }

    @Override
    public void OnCallReceivedUpdateRequest(boolean has_video) {
        Debug.i(TAG, "收到视频请求");
        // A video request opens the video screen for the current caller only when none is open
        // yet.
        if (VideoScreenActivity.get_instance() == null) {
            MethodUtil.goToVedioCall(this, caller, 35);
        }
    }

    @Override
    public void OnCallUpdated(boolean has_video) {
        Debug.i(TAG, "CallUpdated");

    }

    @Override
    public void OnNewTextMessage(String peer_number, String message) {
        // A notification appears only when UIUtils reports that the activity is not running and
        // the message-view setting (default true) is on.
        boolean isActivityRunning = UIUtils.isActivityRunning(this);
        boolean set_dalverix_text_message_view = share.getDate(
                this, "SET_DALVERIX_TEXT_MESSAGE_VIEW_KEY", true);
        if (!isActivityRunning && set_dalverix_text_message_view) {
            Debug.i(TAG, "OnNewTextMessage peer_number " + peer_number + " message=" + message);
            UIUtils.showNotificationWhenMsg(this, peer_number, message);
        }

        // 获取系统设置，判断是否开启了短信接收提示
        boolean set_dalverix_ringing = share.getDate(
                this, "SET_DALVERIX_RINGING_KEY", true);
        boolean set_dalverix_shock = share.getDate(
                this, "SET_DALVERIX_SHOCK_KEY", true);
        // Sound and vibration follow the two settings: ring only plays the sound, vibrate only
        // vibrates, both on does both, and both off gives no alert.
        if (set_dalverix_ringing && !set_dalverix_shock) {
            UIUtils.shortMsgSound(this);
        } else if (!set_dalverix_ringing && set_dalverix_shock) {
            UIUtils.msgVibrate(this, false);
        } else if (set_dalverix_ringing && set_dalverix_shock) {
            UIUtils.msgVibrate(this, false);
            UIUtils.shortMsgSound(this);
        }
        // 将消息存储到数据库
        processMessgae(peer_number, message);

        // The message is stored before the badge update, and the chat badge grows only when the
        // chat page is not in view.
        if (viewPager.getCurrentItem() != 0) {// 当前未在消息tab
            Message msg = new Message();
            msg.what = UPDATEMSGPOP;
            handler.sendMessage(msg);
        }

    }

    /**
     * Stores one incoming chat message through MsgChatManager. Picture messages come in two forms,
     * both carrying a uuid. If the uuid passes isMediaFileName, the stored text becomes a local
     * image path, the type becomes 1 and the image is requested from the RPC layer. Anything else,
     * including a picture whose uuid fails the check, is stored as type 0 text under a new uuid.
     */
    public void processMessgae(String peer_number, String message) {
        String date = UIUtils.formatCurrentData();
        int type = 0;
        String uuid;
        String newMessage;
        if (message.startsWith("<img></img>")) {
            // "<img></img>" is 11 characters long, so "<img></img>abc" gives uuid "abc". This form
            // carries no date, so the current formatted date goes with the media request.
            uuid = message.substring(11, message.length());
            DalveRixRPC bcRpc = RPCService.instance().getDalveRixRPC();
            if (isMediaFileName(uuid)) {
                type = 1;
                newMessage = "/CalraVo/headImage/" + uuid + ".jpg";
                String newDate = UIUtils.formatData();
                bcRpc.GetMediaResource(peer_number, uuid, newDate, false);
            } else {
                uuid = bcRpc.CreateUUID();
                newMessage = message;
            }
        } else if (message.matches(Constants.PICTURE_MESSAGE)) {
            // The text between the tags is split on colons into uuid and date;
            // "<img>abc:xyz</img>" gives uuid "abc" and date "xyz". OnPutMediaResourceStatus sends
            // messages in this form.
            int start = "<img>".length();
            int end = message.indexOf("</img>");
            String content = message.substring(start, end);
            String[] contents = content.split(":");
            uuid = contents[0];
            DalveRixRPC bcRpc = RPCService.instance().getDalveRixRPC();
            if (isMediaFileName(uuid)) {
                type = 1;
                String newDate = contents[1];
                newMessage = "/CalraVo/headImage/" + uuid + ".jpg";
                bcRpc.GetMediaResource(peer_number, uuid, newDate, false);
            } else {
                uuid = bcRpc.CreateUUID();
                newMessage = message;
            }
        } else {
            uuid = RPCService.instance().getDalveRixRPC().CreateUUID();
            newMessage = message;
        }
        String name;
        String seachSection;
        Contact contact = DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(getContentResolver(), peer_number);
        // With no stored contact or an empty name, both the displayed name and the search section
        // fall back to the number.
        if (contact == null || TextUtils.isEmpty(contact.name)) {
            name = peer_number;
            seachSection = peer_number;
        } else {
            name = contact.name;
            seachSection = contact.searchSection;
        }
        Msg msg = new Msg(peer_number, name, newMessage, date, type, 0, uuid, "0", 0.0, uuid, "0");
        MsgChatManager.getInstance().insertMsg(getContentResolver(), msg, seachSection);
    }

    /**
     * Rejects null and any value containing a slash, a backslash or "..", so the uuid placed into
     * the image path stays a single file name. For example, "a/b" fails and the message is stored
     * as plain text.
     */
    private static boolean isMediaFileName(String uuid) {
        return uuid != null && uuid.indexOf('/') < 0 && uuid.indexOf('\\') < 0 && !uuid.contains("..");
    }

    @Override
    public void OnTextMessageDelivered(String message_id) {
        Debug.i(TAG, "消息送达通知 message_id " + message_id);
        // Slashes in the id become dashes, the same conversion applied when sent ids are stored,
        // so the lookup matches. Delivery sets the status to "3".
        message_id = this.convertMsgid(message_id);
        MsgChatManager.getInstance().updateMessageSendStatus(getContentResolver(), message_id, "3");

    }

    /**
     * Replaces every slash, for example "a/b/c" becomes "a-b-c".
     */
    public String convertMsgid(String msgId) {
        return msgId.replaceAll("/", "-");
    }

    @Override
    public void OnTextMessageSendStatus(String message_id, int status) {
        Debug.i(TAG, "OnNewTextMessage message_id " + message_id + " status=" + status);
        String result = "";
        // Send statuses 0 and 1 map to "1" and status 2 maps to "2"; any other status is passed on
        // as an empty string.
        if (status == 0 || status == 1) {
            result = "1";
        } else if (status == 2) {
            result = "2";
        }
        message_id = convertMsgid(message_id);
        // 更新数据库
        MsgChatManager.getInstance().updateMessageSendStatus(getContentResolver(), message_id, result);
    }

    @Override
    public void OnFriendStatusUpdated(String firend_num, int status) {

    }

    @Override
    public void OnVideoFrameSizeChanged(int width, int height) {

    }

    @Override
    public void OnLocalCameraBeginChange(int camera_index) {

    }

    @Override
    public void OnLocalCameraChanged(int camera_index) {

    }

    @Override
    public void OnRemoteCameraBeginChange(int camera_index) {

    }

    @Override
    public void OnRemoteCameraChanged(int camera_index) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes whatever overlay the current page has open and consumes the key; only
        // when nothing was open does it shut the app down. Pages 2 and 3 have no overlay, so Back
        // there always closes the app.
        boolean isEnd = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (viewPager.getCurrentItem()) {
                case 0:
                    if (chatMsgFragment != null && chatMsgFragment.isDelPopViewShow()) {
                        isEnd = false;
                        chatMsgFragment.closeDelPopView();
                    }
                    break;
                case 1:
                    if (callRecord != null && callRecord.isShown()) {
                        callRecord.closeDeleteView();
                        isEnd = false;
                    }
                    break;
                case 2:

                    break;
                case 3:

                    break;
                case 4:
                    if (moreFragment != null && moreFragment.isModifyShow()) {
                        isEnd = false;
                        moreFragment.closeModify();

                    }
                    break;
            }
            if (isEnd) {
                closeApp();
                return super.onKeyDown(keyCode, event);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU && viewPager.getCurrentItem() == 1) {
            if (callRecord != null) {
                if (callRecord.isShown()) {
                    callRecord.closeDeleteView();
                } else {
                    callRecord.showDeleteView();
                }
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        // Keys handled above are reported as consumed.
        return true;
    }

    /**
     * Stops RPCService, removes this activity as PhoneService's UI listener, forces the SIP engine
     * to register again, stops the shared timer and finishes the activity. Null checks let it run
     * even when either service instance is absent.
     */
    public void closeApp() {
        RPCService rpcS = RPCService.instance();
        if (rpcS != null) {
            rpcS.stopSelf();
        }
        PhoneService pS = PhoneService.instance();
        if (pS != null) {
            PhoneService.DeRegisterUIEventListener();
            PhoneService.instance();
            PhoneService.getSipEngine().ForceReRegster();
        }
        TimeProcess.getInstance().stopTimer();
        this.finish();
    }

    @Override
    public void OnCreateUser(RPCStatus status, CreateUserStatus reg_status, String md5) {
        Debug.i(TAG, "OnCreateUser(rpc_status=" + status.toString() + ",reg_status=" + reg_status.toString() + ",md5=" + md5 + ")");
    }

    @Override
    public void OnCheckAuthCode(RPCStatus status, int res) {
        Debug.i(TAG, "OnCheckAuthCode(rpc_status=" + status.toString() + ",res=" + res + ")");
    }

    @Override
    public void OnChangePassword(RPCStatus status, int res) {
        Debug.i(TAG, "OnCheckAuthCode(rpc_status=" + status.toString() + ",res=" + res + ")");
    }

    @Override
    public void OnDeactiveUser(RPCStatus status, int res) {
        Debug.i(TAG, "OnDeactiveUser(rpc_status=" + status.toString() + ",res=" + res + ")");
    }

    @Override
    public void OnPutContacts(RPCStatus status, DalveRixFriendList dalverix_cc_list) {
        Debug.i(TAG, "OnPutContacts  contactFragment=" + (contactFragment != null));
        String st = status.toString();

        // The fragment receives the status text along with the shared Constants.friends list, and
        // only while it is added to the activity.
        if (contactFragment != null && contactFragment.isAdded()) {
            contactFragment.processDatas(st, Constants.friends);
        }

    }

    @Override
    public void OnGetContacts(RPCStatus status, ContactList cc_list) {
        // Only logs each returned item.
        for (int i = 0; i < cc_list.getContactListSize(); i++) {
            ContactItem cc = cc_list.getContactItemAt(i);
            Debug.i(TAG, "OnGetContacts(name=" + cc.getNumber() + ",number=" + cc.getNumber() + ")");
        }
    }

    @Override
    public void OnGetPutedContactsCounter(RPCStatus status, int contacts_count) {
        Debug.i(TAG, "OnGetPutedContactsCounter(rpc_status=" + status.toString() + ",contacts_count=" + contacts_count + ")");
    }

    private final int STOPHOLDSOUND = 89;

    @Override
    public void OnGetFriendList(RPCStatus status, DalveRixFriendList dalverix_cc_list) {
        Debug.i(TAG, "OnGetFriendList(status=" + status.toString() + ",dalverix_cc_list=" + dalverix_cc_list.getSize() + ")");
        String st = status.toString();
        Debug.i(TAG, "OnGetFriendList contactFragment=" + (contactFragment != null));
        Debug.i("kaka", "OnGetFriendList");
        // Unlike OnPutContacts, this forwards to the fragment even when it is not yet added.
        if (contactFragment != null) {
            contactFragment.processDatas(st, Constants.friends);
        }
    }

    @Override
    public void OnGetFriendChangedList(RPCStatus status, DalveRixFriendList dalverix_cc_list) {
        Debug.i(TAG, "OnGetFriendChangedList  Constants.changeFriends=" + (Constants.changeFriends != null));
        if (contactFragment != null) {
            if (Constants.changeFriends != null) {
                Debug.i(TAG, "OnGetFriendChangedList  contactFragment=" + Constants.changeFriends.size());
            }
            // The changed friends are read from Constants.changeFriends, which may be null here;
            // only the size log checks for that.
            contactFragment.processChanage(status.toString(), Constants.changeFriends);
        }
    }

    @Override
    public void OnGetUserInfo(RPCStatus status, UserInfo bc_userinfo) {
        Debug.i(TAG, "OnGetUserInfo(status=" + status.toString() + ",bc_userinfo=" + bc_userinfo.getSignature() + ",image="
                + bc_userinfo.getHeadImageData().length + ")");
        // Copies the user info into a MoreUserMsg; the head image array is cloned so the message
        // holds its own copy.
        MoreUserMsg userMsg = new MoreUserMsg();
        userMsg.number = bc_userinfo.getNumber();
        userMsg.username = bc_userinfo.getUserName();
        userMsg.email = bc_userinfo.getEmail();
        userMsg.device_token = bc_userinfo.getDeviceToken();
        userMsg.len = bc_userinfo.getImageDataLen();
        userMsg.signature = bc_userinfo.getSignature();
        userMsg.imageData = bc_userinfo.getHeadImageData().clone();
        Debug.i("XXXXXXXXXXXXXXX", " name=" + bc_userinfo.getNumber() + " bc_userinfo＝" + bc_userinfo.getHeadImageData().length);
        userMsg.allow_off_line_req = bc_userinfo.getAllowOfflineRequest();
        if (contactFragment != null) {
            contactFragment.getFriendInfo(status.toString(), userMsg);
        }
    }

    @Override
    public void OnChangeUserInfo(RPCStatus status, int res) {
        Debug.i(TAG, "OnChangeUserInfo(rpc_status=" + status.toString() + ",res=" + res + ")");
    }

    @Override
    public void OnResetFriendStatus(RPCStatus status, int res) {
        Debug.i(TAG, "OnChangeUserInfo(rpc_status=" + status.toString() + ",res=" + res + ")");
    }

    @Override
    public void OnGetMissedCallLog(RPCStatus status, CallLogList cdr_list) {
        for (int i = 0; i < cdr_list.getCallLogSize(); i++) {
            OffLineCallLog cdr = cdr_list.getCallLogAtIndex(i);
            Debug.i(TAG, "OnGetMissedCallLog(from=" + cdr.getFrom() + ",date=" + cdr.getDate() + ")");
        }
    }

    @Override
    public void OnGetAppVersionInfo(RPCStatus status, AppVersionInfo ver_info) {
        Debug.i(TAG, "OnGetAppVersionInfo(rpc_status=" + status + ",ver_info=" + (ver_info == null ? null : ver_info.getDownloadUrl()) + ")");
        // A dialog appears only when the status text is "Success", the info has type 1, the
        // installed and offered versions are both non-empty and differ, and a download URL is
        // present. Confirming starts DownService with that URL under DOWN_LOAD_URL.
        if (status != null) {
            String version_status = status.toString();
            if (TextUtils.isEmpty(version_status)) {
                return;
            }
            if ("Success".equals(version_status)) {
                if (ver_info != null) {
                    if (ver_info.getType() == 1) {
                        String versionName = UIUtils.getAppVersionName(getApplicationContext());
                        if (!TextUtils.isEmpty(versionName)) {
                            String version = ver_info.getVersion();
                            if (!TextUtils.isEmpty(version)) {
                                if (!versionName.equals(version)) {
                                    final String url = ver_info.getDownloadUrl();
                                    if (!TextUtils.isEmpty(url)) {
                                        String willVer = getString(R.string.willversion);
                                        willVer.replaceAll("  ", ver_info.getVersion());
                                        String content = getString(R.string.willversion) + "," + getString(R.string.current) + versionName;
                                        DialogUtil.showConfirmAndCancelDialog(this, getString(R.string.findnewversion), content,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(getApplicationContext(), DownService.class);
                                                intent.putExtra("DOWN_LOAD_URL", url);
                                                DalveRixActivity.this.startService(intent);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void OnMakeOffLineCall(RPCStatus status, OffLineRequestResault offline_req_res) {
        Debug.i(TAG, "OnMakeOffLineCall(rpc_status=" + status.toString() + ",offline_req_res=" + offline_req_res.toString() + ")");
    }

    @Override
    public void OnNotifyOffLineCallMissed(RPCStatus status, OffLineRequestResault offline_req_res) {
        Debug.i(TAG, "OnNotifyOffLineCallMissed(rpc_status=" + status.toString() + ",offline_req_res=" + offline_req_res.toString() + ")");
    }

    @Override
    public void OnSendOffLineMessage(RPCStatus status, OffLineRequestResault offline_req_res) {
        Debug.i(TAG, "OnSendOffLineMessage(rpc_status=" + status.toString() + ",offline_req_res=" + offline_req_res.toString() + ")");
    }

    @Override
    public void OnGetMediaResourceStatus(int res, ChatMediaResource media_resource) {
    }

    @Override
    public void OnPutMediaResourceStatus(int res, String peer_num, String uuid) {
        // Builds the "<img>uuid:date</img>" text that processMessgae parses when it arrives. The
        // text is sent whatever the upload result: res 0 marks the stored picture "1" and any
        // other value marks it "2". Slashes in the returned id become dashes, as in convertMsgid.
        String msg = "<img>" + uuid + ":" + UIUtils.formatData() + "</img>";
        if (res == 0) {
            // 上传成功
            PhoneService.instance();
            String msgId = PhoneService.getSipEngine().SendTextMessage(peer_num, msg);
            msgId = msgId.replaceAll("/", "-");
            MsgChatManager.getInstance().updatePicMessageReceive(getContentResolver(), peer_num, uuid, "1", msgId);

        } else {
            PhoneService.instance();
            String msgId = PhoneService.getSipEngine().SendTextMessage(peer_num, msg);
            msgId = msgId.replaceAll("/", "-");
            MsgChatManager.getInstance().updatePicMessageReceive(getContentResolver(), peer_num, uuid, "2", msgId);
        }
    }

    @Override
    public void TransferProgressDownload(String peer_num, String uuid, double rDlTotal, double rDlNow, double speed_kb) {

    }

    @Override
    public void TransferProgressUpload(String peer_num, String uuid, double rUlTotal, double rUlNow, double speed_kb) {

    }

}
