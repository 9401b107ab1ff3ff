/*
 * Runs the app's main five-tab screen and receives events from both the SIP call engine and the
 * RPC service. onCreate starts the phone service or re-registers it, registers this activity as
 * the UI listener of both services, and builds the pager. It also handles the call or tab that a
 * notification asked for, and it starts the version check and the contact sync. Call-engine events
 * become "net.dalverix.CallState" broadcasts that carry numeric codes. Finished calls and incoming
 * texts are written to the database, and their results reach the UI through the handler, which
 * reloads the call log or raises a tab badge. The five tab fragments are added once and hidden,
 * and the custom adapter then shows or hides them instead of creating pages.
 */
package cc.calravo.ui.activity;

import android.content.Context;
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
 * 主页面
 */
public class CalraVoActivity extends BaseActivity implements
		SipEngineEventListener, SensorEventListener ,DalveRixRPCListener{
	/**
	 * Shared by every instance and set only through SetSipEnginePtr. The video and hangup wrappers
	 * below use it directly, so it must be set before any of them is called.
	 */
	private static SipEngineCore the_sipengine = null;
	/**
	 * Counts retries of failed calls for OnCallFailed. It is static, so the count carries across
	 * instances of this activity until OnCallFailed resets it to 0.
	 */
	public static int reCallCount = 0;

	/**
	 * Status codes that call_status2string turns into labels. Any other value maps to an empty
	 * string.
	 */
	static int CallSuccess = 0;
	static int CallAborted = 1;
	static int CallMissed = 2;
	static int CallDeclined = 3;
	/** 消息Fragment */
	private ChatMsgFragment chatMsgFragment;
	/** 拨号记录Fragment */
	private CallRecord callRecord;
	/** 通讯录Fragment */
	private ContactFragment contactFragment;
	/** 拨号 */
	private DialFragment dialFragment;
	/** 更多Fragment */
	private MoreFragment moreFragment;
	/** 选项卡父类 */
	private ViewPager viewPager;
	/** PagerAdapter适配器 */
	private PagerAdapter pagerAdapter;
	
	
	/**
	 * Bottom tab bar. It forwards tab taps to the pager and shows the unread badges that the
	 * handler raises.
	 */
	private TabView tabView;
	private SensorManager mSensorManager;
	
	/**
	 * Settings store that supplies the ring, vibrate and message-preview flags. Each of these
	 * flags defaults to true when unset.
	 */
	private SettingSharedPreference share;
	/**
	 * Fetched lazily by playHoldSound and switched back to normal mode by the STOPHOLDSOUND
	 * message.
	 */
	AudioManager audioManager;

	/**
	 * Stores the engine in the static field, so it replaces the engine for every instance of this
	 * activity.
	 */
	public void SetSipEnginePtr(SipEngineCore sip_en) {
		the_sipengine = sip_en;
	}

	public boolean StopVideoChannel() {
		return the_sipengine.StopVideoChannel();
	}

	public boolean SetVideoWindowId(Object glSurface_remote, Object glSurface_local) {
		 
		return the_sipengine.SetVideoWindowId(glSurface_remote, glSurface_local);
	}

	public boolean StartVideoCall(int camera_index, Object glSurface_remote, Object glSurface_local) {
		
		 
		return the_sipengine.StartVideoChannel( camera_index, glSurface_remote, glSurface_local);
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


	/**
	 * Ends the current call through the stored engine; the result is the engine's own return
	 * value.
	 */
	public boolean HangupCall() {
		 
		return the_sipengine.Hangup();
	}

	private final String TAG = CalraVoActivity.class.getSimpleName();
	/**
	 * Tags under which initView adds each tab fragment to the fragment manager.
	 */
	private String CHATMSGFRAGMENT = "ChatMsgFragment";
	private String CALLRECORD = "CallRecord";
	private String CONTACTFRAGMENT = "contactFragment";
	private String DIALFRAGMENT = "dialFragment";
	private String MOREFRAGMENT = "moreFragment";
	/**
	 * Maximum voice-call volume reported by the audio service. It stays 0 if that value could not
	 * be read.
	 */
	private int _maxVolume = 0;
	/**
	 * Volume on a 0–255 scale. onCreate rescales it to the device's step count and back.
	 */
	private int _volumeLevel = 200;
	boolean is_inited = false;
	public Handler mHandler = new Handler();
	/**
	 * Read once when the activity object is built, from whatever RPC service instance exists at
	 * that moment.
	 */
	DalveRixRPC dalveRixRPC = RPCService.instance().getDalveRixRPC();
	/**
	 * Posted by the contact-upload thread whether the upload succeeds or throws. The handler takes
	 * no action on it.
	 */
	private final int FRIENDLIST = 32;
	String pushType;
	/**
	 * Kept up to date by the telephony listener in onCreate. While it is true, OnNewCall hangs up
	 * SIP calls instead of showing them.
	 */
	private boolean isSystemCalling =false;

	/**
	 * Handler message codes. 71 and 72 raise the call-log and message badges, and 70 reloads the
	 * call log.
	 */
	private final int UPDATECALLPOP = 71;
	private final int UPDATEMSGPOP = 72; 
	private final int LOADDATA = 70;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dalverix_main);

		Debug.i(TAG, "onCreate");
		Intent intent = getIntent();
		// The notification type that launched the activity. Each branch that consumes it sets it
		// to "" so it is not acted on a second time.
		pushType = intent.getStringExtra("NOTIFACTION_TYPE");
		//启动或重启SDK
		if (!PhoneService.isready()) {
			//如果没有正常运行将重启
			Debug.i(TAG, "phoneService is running");
			PhoneService.startService(getApplicationContext());
		} else {
			//如果正常运行将从新注册
			Debug.i(TAG, "phoneService is not running");
			PhoneService.instance().regesterAccount();
			PhoneService.instance();
			PhoneService.getSipEngine().ForceReRegster();
		}
		Debug.e(TAG, "start PhoneService");
		//监听各项消息发送
		PhoneService.RegisterUIEventListener(this);
		RPCService.RegisterUIEventListener(this);
		share = SettingSharedPreference.getSharedPreferenceUtils();
		//电源管理器
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "*SipEngine*");

		// While this screen is in front, the hardware volume keys adjust the voice-call stream.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		_maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		if (_maxVolume <= 0)
			Debug.i(TAG, "Could not get max volume!");
		else {
			//超过音量的最大值进行调节和设置
			int androidVolumeLevel = (_volumeLevel * _maxVolume) / 255;
			_volumeLevel = (androidVolumeLevel * 255) / _maxVolume;
			// The stream is set to its maximum here; the rescaled level is not used.
			am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, _maxVolume, 0);
		}
		// Must run before the notification handling below, because those branches use viewPager
		// and tabView.
		initView();
		PlaySoundPool.getInstance(this);
		
		// Tracks the phone's own call state, so that an incoming SIP call can be dropped during a
		// normal phone call.
		TelephonyManager tm=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        PhoneStateListener listener=new PhoneStateListener(){
            //当发生状态改变的时候的动作写在这个方法里

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);
				switch (state) {
				// 电话的闲置状态
				case TelephonyManager.CALL_STATE_IDLE:
					Debug.i(TAG, "挂断");
					isSystemCalling = false;
					Debug.i(TAG, "TelephonyManager 挂断 isSystemCalling=" + isSystemCalling);
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					Debug.i(TAG, "响铃:" + "来电号码" + incomingNumber);
					isSystemCalling = true;
					Debug.i(TAG, "TelephonyManager 响铃 isSystemCalling=" + isSystemCalling);
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Debug.i(TAG, "接听");
					isSystemCalling = true;
					Debug.i(TAG, "TelephonyManager 接听 isSystemCalling=" + isSystemCalling);
					break;
				default:
					break;
				}
			}  
        };
        tm.listen(listener,PhoneStateListener.LISTEN_CALL_STATE);
		// Notification routing. A call or video notification goes to OnNewCall with direction 11,
		// and any non-zero direction takes the incoming-call path there. The other notification
		// types switch to a tab.
		try {
			if (!TextUtils.isEmpty(pushType)) {
				String number = intent.getStringExtra("NOTIFACTION_NUMBER");
				if ("NOTIFACTION_TOCALL".equals(pushType)) {
					OnNewCall(11, number, false);
				} else if ("NOTIFACTION_TOVIDEO".equals(pushType)) {
					OnNewCall(11, number, true);
				} else if ("NOTIFACTION_LOSE_VIDEO".equals(pushType) || "NOTIFACTION_LOSE_VIDEO".equals(pushType)) {
					// Tab 1 is the call-log page, which the adapter maps to callRecord.
					if (viewPager != null) {
						viewPager.setCurrentItem(1);
					}
					if (tabView != null) {
						tabView.setChosePos(1);
					}
					pushType = "";
				} else if("NOTIFACTION_OFFLINE_MSG".equals(pushType)) {
					// Tab 0 is the message page, which the adapter maps to chatMsgFragment.
					if (viewPager != null) {
						viewPager.setCurrentItem(0);
					}
					if (tabView != null) {
						tabView.setChosePos(0);
					}
					pushType = "";
				}else if("NOTIFACTION_OFFLINE_MSG".equals(pushType)) {
					if (viewPager != null) {
						viewPager.setCurrentItem(0);
					}
					if (tabView != null) {
						tabView.setChosePos(0);
					}
					pushType = "";
				}
			}
			// The reply arrives in OnGetAppVersionInfo, which may offer a download.
			RPCService.instance().getDalveRixRPC().GetAppVersionInfo(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Contacts are synced only when both the stored phone number and the stored password are
		// non-empty and the phonebook setting, which defaults to true, is on.
		String phoneNumber = SettingSharedPreference.getSharedPreferenceUtils().getDate(this, "USER_PHONE", "");
		String password = SettingSharedPreference.getSharedPreferenceUtils().getDate(this, "PASSWORD", "");
		
		if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(password)) {
			boolean set_dalverix_call_phonebook = SettingSharedPreference
					.getSharedPreferenceUtils().getDate(this,
							"SET_DALVERIX_CALL_PHONEBOOK_KEY", true);
			if (set_dalverix_call_phonebook) {
				//才去通讯录联动
				uploadConstacts(phoneNumber);
			} 
		}
		
		String name = SettingSharedPreference.getSharedPreferenceUtils().getDate(this, "USER_NAME", "");
		// When no user name is stored, the profile is requested; the reply comes back in
		// OnGetUserInfo. If no phone number is stored, the request is sent with an empty string.
		if(TextUtils.isEmpty(name) && RPCService.isready()){
			RPCService.instance().getDalveRixRPC().GetUserInfo(phoneNumber);
		}
		Debug.i("kaka", "onCreate end");
	}
	 
	private final int STOPHOLDSOUND = 89;

	/**
	 * Created with the activity on the main thread. Worker threads and engine callbacks post codes
	 * here so that fragments and views are touched only on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADDATA:
				// Reloads the call log after InsertLogTask has stored a new record.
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
			case FRIENDLIST:
				break;
			// Posted 2000 ms after playHoldSound. It returns the audio mode to normal once the
			// hold tone has played.
			case STOPHOLDSOUND:
				if (audioManager != null) {
					audioManager.setMode(AudioManager.MODE_NORMAL);
				}
				break;	
			default:
				break;
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Runs on a new thread. When checkUPload reports that no upload is needed, only the changed
	 * friends are requested, and the reply comes to OnGetFriendChangedList. Otherwise the whole
	 * phonebook is sent, and the reply comes to OnPutContacts.
	 */
	private void uploadConstacts(final String phoneNumber) {
		new Thread() {
			@Override
			public void run() {
				try{
					DalveRixRPC dalveRixRPC = RPCService.instance()
							.getDalveRixRPC();
					boolean isNeedUpdate = ContactsUtil.checkUPload(CalraVoActivity.this);
					Debug.i(TAG, "isNeedUpdate="+isNeedUpdate);
					if(!isNeedUpdate){
						dalveRixRPC.GetFriendChangedList(phoneNumber);
					}else{
						Debug.i(TAG, "isNeedUpdate="+isNeedUpdate);
						ContactListImpl cc_list = ContactsUtil.getContactListImpl(CalraVoActivity.this);
						// If the phonebook could not be read, an empty list is sent, so
						// PutContacts still runs.
						if (cc_list == null) {
							cc_list = new ContactListImpl();
						}
						Debug.i(TAG, "cc_list="+cc_list.getContactListSize());
						dalveRixRPC.PutContacts(phoneNumber, cc_list);
					}
					Message msg = new Message();
					msg.what = FRIENDLIST;
					handler.sendMessage(msg);
				}catch (Exception e){
					e.printStackTrace();
					Message msg = new Message();
					msg.what = FRIENDLIST;
					handler.sendMessage(msg);
				}
				
			}
		}.start();
	}

	/**
	 * 初始化界面
	 */
	public void initView() {
		// Builds the pager and the tab bar. The five fragments are created on every call and
		// placed in the pager container, hidden, before the adapter is attached.
		viewPager = (ViewPager) findViewById(R.id.view_viewpager);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int itemIndex) {
				if (itemIndex != 1 && callRecord != null && callRecord.isShown()) {
					callRecord.closeDeleteView();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			/**
			 * 在viewPager状态改变时触发
			 */
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		Debug.i(TAG, "viewPager="+viewPager);
		//添加消息Fragment
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Debug.i(TAG,
				"CalraVoActivity create chatMsgFragment=" + (chatMsgFragment == null) + " callRecord=" 
						+ (callRecord == null) + " contactFragment=" + (contactFragment == null));
		chatMsgFragment = new ChatMsgFragment();
		callRecord = new CallRecord();
		contactFragment = new ContactFragment();
		dialFragment = new DialFragment();
		moreFragment = new MoreFragment();
		
	
		transaction.add(R.id.view_viewpager,chatMsgFragment, CHATMSGFRAGMENT);
		transaction.add(R.id.view_viewpager, callRecord, CALLRECORD);
		transaction.add(R.id.view_viewpager, contactFragment, CONTACTFRAGMENT);
		transaction.add(R.id.view_viewpager, dialFragment, DIALFRAGMENT);
		transaction.add(R.id.view_viewpager, moreFragment, MOREFRAGMENT);
		transaction.hide(chatMsgFragment);
		transaction.hide(callRecord);
		transaction.hide(contactFragment);
		transaction.hide(dialFragment);
		transaction.hide(moreFragment);
		// The fragments are committed and executed at once, so they already exist when the adapter
		// shows them.
		transaction.commitAllowingStateLoss();
		fm.executePendingTransactions();
		
		
		pagerAdapter = new MPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// The listener consumes every touch, so the user cannot swipe between pages. Pages change
		// only through the tab bar or through setCurrentItem.
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			/**
			 * 该页面被选中时触发
			 */
			@Override
			public void onPageSelected(int position) {
				// Selecting tab 0 reloads the messages. On tab 1, a pending Constants.ISCLEARED
				// request clears all logs once, and the flag is then reset.
				if (position == 0 && chatMsgFragment != null) {
					chatMsgFragment.loadData();
				}
				if (position == 1 && Constants.ISCLEARED) {
					if (callRecord != null) {
						callRecord.clearAllLogs();
					}
					Constants.ISCLEARED = false;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		tabView = (TabView) findViewById(R.id.view_tabview);
		tabView.setOnChangeListener(new OnChangeListener() {
			@Override
			public void changeTab(int index) {
				if (viewPager != null) {
					viewPager.setCurrentItem(index, true);
				}
			}
		});
		// The screen opens on tab 2, which the adapter maps to contactFragment.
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
	 * Stops PhoneService with an explicit intent; the ACTION_MAIN action plays no part in which
	 * service is stopped.
	 */
	public void stopService() {
		Intent exitIntent = new Intent(Intent.ACTION_MAIN);
		exitIntent.setClass(this, PhoneService.class);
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

	@Override
	protected void onDestroy() {
		Debug.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void OnSipEngineState(int code) {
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
	
	private String caller;
	/**
	 * Direction 0 is an outgoing call and is only logged; any other value is handled as incoming.
	 * When this activity is not running, the call is shown as a notification. Otherwise the call
	 * screen or video screen opens at once, with pushType passed along and then cleared when a
	 * notification started the call.
	 */
	@Override
	public void OnNewCall(int CallDir, String peer_caller, boolean is_video_call) {
			 // 如果正在通话
			if (isSystemCalling) {
				Debug.i(TAG, "OnNewCall isSystemCalling=" + isSystemCalling);
				// The calling code reads the engine through the static getter. Calling instance()
				// first has no visible effect on that.
				PhoneService.instance();
				PhoneService.getSipEngine().Hangup();
			} else {
				// Kept so that a later video upgrade request, in OnCallReceivedUpdateRequest,
				// knows which peer to open.
				caller = peer_caller;
				if (CallDir == 0) {
					Debug.i(TAG, "新去电 " + peer_caller);
				} else {
					Debug.i(TAG, "新来电 " + peer_caller);
					boolean isActivityRunning = UIUtils.isActivityRunning(this);
					boolean set_dalverix_ringing = share.getDate(this,
							"SET_DALVERIX_RINGING_KEY", true);
					boolean set_dalverix_shock = share.getDate(this,
							"SET_DALVERIX_SHOCK_KEY", true);
					boolean isNotification = !TextUtils.isEmpty(pushType);
					if (!isActivityRunning) {
						UIUtils.showNotificationWhenCall(this, peer_caller, set_dalverix_ringing, set_dalverix_shock, is_video_call);	
					} else {
						Debug.i(TAG, "在此判断是否是视频is_video_call=" + is_video_call);
						if (!is_video_call) {
							if (TextUtils.isEmpty(pushType)) {
								MethodUtil.goToCall(this, caller,
										11);
							} else {
								MethodUtil.goToCall(this, caller,
										11, pushType);
								pushType = "";
							}
						} else {
							if (TextUtils.isEmpty(pushType)) {
								MethodUtil.goToVedioCall(this, peer_caller, 35);
							} else {
								MethodUtil.goToVedioCall(this, caller, 11,
										pushType);
								pushType = "";
							}
						}
					}
				}
		}

	}

	@Override
	public void OnCallProcessing() {
		Debug.i(TAG, "正在接续");
		// Call state codes sent by this activity: 25 connecting, 26 connected, 27 held here, 28
		// resumed, 29 ended, 30 network delay, 31 failed, 40 held by the peer, 41 resumed by the
		// peer, 42 audio media running.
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

	/**
	 * 媒体接通
	 */
	@Override
	public void OnCallStreamsRunning(boolean is_video_call) {
		Debug.i(TAG, "媒体接通");
		if (is_video_call) {
			VideoScreenActivity.get_instance().startVideoCallScreen();
			//无论选择什么东西都会跳转到扬声器模式
			PhoneService.instance();
			PhoneService.getSipEngine().SetLoudspeakerStatus(true);
			if (CallActivity.instance() != null) {
				CallActivity.instance().finish();
			}
		} else {
			//电话 默认为听筒状态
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
		// Stops sensor updates to this activity once the call is over.
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
	}

	@Override
	public void OnCallFailed(int status) {
		Debug.i(TAG, "呼叫失败,错误代码");
		String result = UIUtils.showCallReqStatus(status, getApplicationContext());
		//network error | request timeout| busy(408,477)
		if (status == 404 || status == 477 || status == 408) {
			if (reCallCount < 1) {
				result = status + "";
				sendMessage(31, result);
				reCallCount++;
			} else {
				reCallCount = 0;
				if (VideoScreenActivity.get_instance() != null) {
					VideoScreenActivity.get_instance().finish();
				}
				sendMessage(31, result);
			}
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
		// The delay in milliseconds is sent as text in PHONEMSG, for example "120".
		sendMessage(30, ms + "");
	}

	@Override
	public void OnRemoteDtmfClicked(int dtmf) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void OnRemoteCameraBeginChange(int camera_index) {
	}

	@Override
	public void OnLocalCameraBeginChange(int camera_index) {
	}

	@Override
	public void OnCallMediaStreamConnected(int mode) {
		if (mode == 0) {
			Debug.i(TAG, "媒体连接成功 模式 RTP");
		} else {
			Debug.i(TAG, "媒体连接成功 模式 P2P");
		}
	}

	/**
	 * Maps 0 to 3 to Chinese status labels using the constants above. For example, 2 gives the
	 * missed-call label, and 7 gives "".
	 */
	public String call_status2string(int status) {
		return (status == CallSuccess) ? "呼叫成功" : (status == CallAborted) ? "呼叫取消"
				: (status == CallMissed) ? "漏接"
				: (status == CallDeclined) ? "远端挂机" : "";
	}

	@Override
	public void OnCallReport(long nativePtr) {
		CallReport cdr = new CallReportImpl(nativePtr);
		String peer_caller;
		String call_type = "audio";
		if (cdr.getDirection() == CallDirection.Outgoing)
			peer_caller = cdr.getTo();
		else
			peer_caller = cdr.getFrom();
		Debug.i("call", "cdr.isVideoCall()" + cdr.isVideoCall());
		if (cdr.isVideoCall()) {
			call_type = "video";
		}
		DalveRixDataBase.getDalveRixDataBase();
		// id is the current time in milliseconds with one decimal, for example 12345 becomes
		// "12345.0". It is passed on into the call log record.
		DecimalFormat df=new DecimalFormat("#.0");//格式化小数，不足的补0
        String id = df.format(System.currentTimeMillis());//返回的是String类型 
        String time;String dat;String dir;String duration;String status;
		if (cdr.getCallRecord()) {
			Log.i("SipEngineTest", "[" + call_type + "]通话纪录: " + peer_caller + "\n状态 "
					+ cdr.getCallStatus().toString() + "\n呼叫方向 "
					+ cdr.getDirection().toString() + "\n呼叫时间 "
					+ cdr.getDateTime() + "\n呼叫时长 " + cdr.getDuration()
					+ "\n录音文件 " + cdr.getRecordFile());
			// devideData is expected to return the date at index 0 and the time at index 1.
			String[] date = UIUtils.devideData(cdr.getDateTime());
			Debug.i(TAG,"OnCallReport  saaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaort="+id);
			time = date[1];
			dat = date[0];
			dir = cdr.getDirection().toString();
			duration = cdr.getDuration()+"";
			status = cdr.getCallStatus().toString();
		} else {
			Log.i("SipEngineTest", "[" + call_type + "]通话纪录: " + peer_caller + "\n状态 "
					+ cdr.getCallStatus().toString() + "\n呼叫方向 "
					+ cdr.getDirection().toString() + "\n呼叫时间 "
					+ cdr.getDateTime() + "\n呼叫时长 " + cdr.getDuration());
			String[] date = UIUtils.devideData(cdr.getDateTime());
			Debug.i(TAG,"OnCallReport  saaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaort="+id);
			time = date[1];
			dat = date[0];
			dir = cdr.getDirection().toString();
			duration = cdr.getDuration() +"";
			status = cdr.getCallStatus().toString();
		}

		//添加到通话记录
		if("Callincoming".equals(dir) && viewPager.getCurrentItem() != 1){
			Message msg = new Message();
			msg.what = UPDATECALLPOP;
			handler.sendMessage(msg);
		}
		// The database work runs off the calling thread, and the call log is refreshed afterwards
		// through LOADDATA.
		new InsertLogTask(id, peer_caller, dir, duration, time, dat, status, call_type).start();
		
	}
   
	/**
	 * One-shot thread that stores a single call-log row. Its fields hold the values from
	 * OnCallReport, and only callType may change, once the contact lookup has run.
	 */
	class InsertLogTask extends Thread{
		String id;String peer_caller; String dir;String duration;String time; String date; String status;String callType;
		public InsertLogTask(String id, String peer_caller, String dir,
				String duration, String time, String date, String status,String callType) {
			super();
			this.id = id;
			this.peer_caller = peer_caller;
			this.dir = dir;
			this.duration = duration;
			this.time = time;
			this.date = date;
			this.status = status;
			this.callType = callType;
		}
		
		@Override
		public void run() {
			Contact contact = DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(getContentResolver(), peer_caller);
			// A peer that is a known friend with a dalverixPhone is logged as "friend" instead of
			// "audio" or "video".
			if ( contact != null && !TextUtils.isEmpty(contact.dalverixPhone)) {
				callType = "friend";
			}
			
			CallLog callLog = new CallLog(id, peer_caller, dir, duration,
					time, date, status, callType);
			// Insert first, then post LOADDATA, so the reload on the main thread sees the new row.
			DalveRixDataBase.getDalveRixDataBase().insertCallRecord(getContentResolver(), callLog);
			Message msg = new Message();
			msg.what = LOADDATA;
			handler.sendMessage(msg);
		}
	}
	
	@Override
	public void OnCallResuming() {
		Debug.i(TAG, "本方 呼叫恢复");
	}

	
	@Override
	public void OnCallPausedByRemote() {
		Debug.i(TAG, "对方 呼叫保持");
		sendMessage(40);
		playHoldSound();
	}
	
	/**
	 * 播放提示音
	 */
	public void playHoldSound (){
		try {
			if (audioManager == null) {
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			}
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			UIUtils.playHoldSound(this);
			Message msg = new Message();
			msg.what = STOPHOLDSOUND;
			handler.sendMessageDelayed(msg, 2000);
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
		if (VideoScreenActivity.get_instance() == null) {
			MethodUtil.goToVedioCall(this, caller, 35);
		}
	}

	@Override
	public void OnCallUpdated(boolean has_video) {
		Debug.i(TAG,"CallUpdated");
	}

	@Override
	public void OnNewTextMessage(String peer_number, String message) {
		boolean isActivityRunning = UIUtils.isActivityRunning(this);
		boolean set_dalverix_text_message_view = share.getDate(this, "SET_DALVERIX_TEXT_MESSAGE_VIEW_KEY", true);
		if(!isActivityRunning && set_dalverix_text_message_view){
			//查询数据库，有的话显示名字，没有的显示号码，弹出notification
			Debug.i(TAG, "OnNewTextMessage peer_number " + peer_number + " message=" + message);
			UIUtils.showNotificationWhenMsg(this,peer_number, message);
		}
		boolean set_dalverix_ringing = share.getDate(this, "SET_DALVERIX_RINGING_KEY", true);
		boolean set_dalverix_shock = share.getDate(this, "SET_DALVERIX_SHOCK_KEY", true);
		if(set_dalverix_ringing && !set_dalverix_shock){
			UIUtils.shortMsgSound(this);
		} else if(!set_dalverix_ringing && set_dalverix_shock){
			UIUtils.msgVibrate(this, false);
		} else if(set_dalverix_ringing && set_dalverix_shock){
			UIUtils.msgVibrate(this, false);
			UIUtils.shortMsgSound(this);
		}
		
		// Stores the message first, then raises the message badge when the message page is not on
		// screen.
		this.processMessgae(peer_number,message);
		if (viewPager.getCurrentItem() != 0) {
			Message msg = new Message();
			msg.what = UPDATEMSGPOP;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 消息处理
	 * @param peer_number
	 * @param message
	 */
	public void processMessgae(  String peer_number,   String message){
		String date = UIUtils.formatCurrentData();
		int type = 0;
		String uuid;
		String newMessage;
		String newDate = null;
		// 如果是图片
		if(message.startsWith("<img></img>")){
			// 11 is the length of "<img></img>", so the substring starts right after that prefix.
			uuid = message.substring(11, message.length());
			newMessage = "/CalraVo/headImage/" + uuid + ".jpg" ;
			type = 1;
			newDate = UIUtils.formatData();
		}else if(message.matches(Constants.PICTURE_MESSAGE)){
			int start = "<img>".length();
			// Only the "<img>uuid:date</img>" form that OnPutMediaResourceStatus sends is a picture.
			// Other text that begins with "<img>" is plain text.
			int end = message.indexOf("</img>");
			
			String content = message.substring(start, end);
			// Only the parts before the first and second colons are used, so a date that itself
			// contains colons is cut at its first colon.
			String[] contents = content.split(":");
			uuid = contents[0];
			type = 1;
			newDate = contents[1];
			newMessage = "/CalraVo/headImage/" + uuid + ".jpg" ;
		}else{
			  uuid = RPCService.instance().getDalveRixRPC().CreateUUID();
		    newMessage = message;
		}
		// 存库
		String name;
		String searchSection;
		Contact contact = DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(getContentResolver(), peer_number);
		// When there is no contact, or the contact has no name, the number doubles as the display
		// name and the search key.
		if(contact == null || TextUtils.isEmpty(contact.name)){
			name = peer_number;
			searchSection = peer_number;
		} else {
			name = contact.name;
			searchSection = contact.searchSection;
		}
		
		// Type 0 is text and 1 is a picture. The same uuid fills both id positions.
		Msg msg = new Msg(peer_number,name, newMessage, date, type, 0, uuid, "0", 0.0, uuid, "0");
		MsgChatManager.getInstance().insertMsg(this.getContentResolver(), msg, searchSection);
		// A picture is asked for once its row is stored, so that the reply finds the row to mark.
		if(type == 1){
			RPCService.instance().getDalveRixRPC().GetMediaResource(peer_number, uuid, newDate, false);
		}
	}
	
	

	@Override
	public void OnTextMessageDelivered(String message_id) {
		Debug.i(TAG, "消息送达通知 message_id " + message_id);
		// Marks the message as delivered, status "3". The id is converted first so that it matches
		// the form used when the message was stored.
		MsgChatManager.getInstance().updateMessageSendStatus(getContentResolver(), convertMsgid(message_id),"3");
	}
	
	/**
	 * Replaces each "/" with "-". For example, "a/b/c" becomes "a-b-c".
	 */
	public String convertMsgid(String msgId){
		return msgId.replaceAll("/", "-");
	}

	@Override
	public void OnTextMessageSendStatus(String message_id, int status) {
		Debug.i(TAG, "OnNewTextMessage message_id " + message_id + " status=" + status);
		String result = "";
		if(status == 0 || status == 1 ){
			result = "1";
		} else if(status == 2 ){
			result = "2";
		} 
		
		//===============存库===============
		MsgChatManager.getInstance().updateMessageSendStatus(getContentResolver(), convertMsgid(message_id),result);
	}

	@Override
	public void OnFriendStatusUpdated(String firend_num, int status) {
	}
	
	@Override
	public void OnLocalCameraChanged(int camera_index) {
	}

	@Override
	public void OnRemoteCameraChanged(int camera_index) {
	}

	@Override
	public void OnVideoFrameSizeChanged(int width, int height) {
	}
	/**
	 * Call state goes out as a "net.dalverix.CallState" broadcast. PHONESTATE holds the code, for
	 * example 29 when a call ended or 31 when it failed, and PHONEMSG holds any text.
	 */
	public void sendMessage(int state, String msg) {
		Intent intent = new Intent("net.dalverix.CallState");
		intent.putExtra("PHONESTATE", state);
		intent.putExtra("PHONEMSG", msg);
		sendBroadcast(intent);
	}

	public void sendMessage(int state) {
		Intent intent = new Intent("net.dalverix.CallState");
		// Sends only PHONESTATE, with no PHONEMSG extra.
		intent.putExtra("PHONESTATE", state);
		sendBroadcast(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean is_down = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (viewPager.getCurrentItem()) {
			case 0:
				if (chatMsgFragment != null) {
					if (chatMsgFragment.isDelPopViewShow()) {
						chatMsgFragment.closeDelPopView();
						return is_down;
					}
				}
				break;
			case 1:
				if (callRecord != null) {
					if (callRecord.isShown()) {
						callRecord.closeDeleteView();
						return is_down;
					}
				}
				break;
			// The case for tab 4 continues into default when no edit panel is open. This has the
			// same result as the break in the other cases.
			case 4:
				if (moreFragment != null) {
					if (moreFragment.isModifyShow()) {
						moreFragment.closeModify();
						return is_down;
					}
				}
			default:
				break;
			}
			closeApp();
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (viewPager.getCurrentItem() == 1 && callRecord != null) {
				if (callRecord.isShown()) {
					callRecord.closeDeleteView();
				} else {
					callRecord.showDeleteView();
				}
			}
		} else {
			is_down = super.onKeyDown(keyCode, event);
		}
		return is_down;
	}
	
	/**
	 * Stops the RPC service and detaches this activity from the phone service, then forces a
	 * re-register, stops the shared timer and finishes. PhoneService itself is not stopped here.
	 */
	public void closeApp(){
		RPCService rpcS = RPCService.instance();
		if(rpcS !=null){
			rpcS.stopSelf();
		}
		PhoneService pS = PhoneService.instance();
		if (pS != null) {
			PhoneService.DeRegisterUIEventListener();
			PhoneService.instance();
			PhoneService.getSipEngine().ForceReRegster();
		}
		TimeProcess.getInstance().stopTimer();
		finish();
	}

	/**
	 * Pager adapter with five fixed pages that reuses the fragments already added in initView.
	 * instantiateItem shows a page and destroyItem hides it, both in a shared transaction that
	 * finishUpdate commits and executes.
	 */
	class MPagerAdapter extends PagerAdapter {

		public MPagerAdapter(FragmentManager fm) {
			mFragmentManager = fm;
		}

		private final FragmentManager mFragmentManager;
		private FragmentTransaction mCurTransaction = null;

		@Override
		public int getItemPosition(Object object) {
			
			// Returns the fixed index of each fragment, so the pager keeps every page where it is.
			// Any other object also gives 0.
			int ret = 0;
			if (object == chatMsgFragment) {
				ret = 0;
			} else if (object == callRecord) {
				ret = 1;
			} else if (object == contactFragment) {
				ret = 2;
			} else  if (object == dialFragment) {
				ret = 3;
				
			} else if (object == moreFragment) {
				ret = 4;
			}
			return ret;
		}

		@Override
		public int getCount() {
			// Must stay in step with getFragment, which returns null for any position outside 0 to
			// 4.
			return 5;
		}

		private Fragment getFragment(int position) {
			return (position == 0 ? chatMsgFragment
					: (position == 1 ? callRecord
							: (position == 2 ? contactFragment
							    : (position == 3 ? dialFragment 
									: (position == 4 ? moreFragment
											: null)))));   
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// A single transaction is opened lazily and shared by every show and hide in one pager
			// update.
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
			mCurTransaction.hide((Fragment) object);
		}

		@Override
		public void finishUpdate(View container) {
			if (mCurTransaction != null) {
				// Commits the batch and runs it at once, so the shown fragments have their views
				// before isViewFromObject checks them.
				mCurTransaction.commitAllowingStateLoss();
				mCurTransaction = null;
				mFragmentManager.executePendingTransactions();
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Matches a page view to its fragment by comparing it with the fragment's root view.
			return ((Fragment) object).getView() == view;
		}
   
	}
	
	/**
	 * This reply and the three after it are only logged here.
	 */
	@Override
	public void OnCreateUser(RPCStatus status, CreateUserStatus reg_status,
			String md5) {
		Debug.i(TAG, "OnCreateUser(rpc_status=" + status.toString()
				+ ",reg_status=" + reg_status.toString() + ",md5=" + md5 + ")");
	}

	@Override
	public void OnCheckAuthCode(RPCStatus status, int res) {
		Debug.i(TAG, "OnCheckAuthCode(rpc_status=" + status.toString()
				+ ",res=" + res + ")");
	}

	@Override
	public void OnChangePassword(RPCStatus status, int res) {
		Debug.i(TAG, "OnCheckAuthCode(rpc_status=" + status.toString()
				+ ",res=" + res + ")");
	}

	@Override
	public void OnDeactiveUser(RPCStatus status, int res) {
		Debug.i(TAG, "OnDeactiveUser(rpc_status=" + status.toString() + ",res="
				+ res + ")");
	}

	@Override
	public void OnPutContacts(RPCStatus status,
			DalveRixFriendList dalverix_cc_list) {
		Debug.i(TAG, "OnPutContacts  contactFragment=" + (contactFragment != null) );
		String  st = status.toString();
		// Passes the status text and the shared Constants.friends list on, and only while the
		// contact fragment is attached.
		if(contactFragment != null && contactFragment.isAdded()){
			contactFragment.processDatas(st, Constants.friends);
		}
	}

	@Override
	public void OnGetContacts(RPCStatus status, ContactList cc_list) {
		// Only logs each returned contact.
		for (int i = 0; i < cc_list.getContactListSize(); i++) {
			ContactItem cc = cc_list.getContactItemAt(i);
			Debug.i(TAG, "OnGetContacts(name=" + cc.getNumber() + ",number="
					+ cc.getNumber() + ")");
		}
	}

	@Override
	public void OnGetPutedContactsCounter(RPCStatus status, int contacts_count) {
		Debug.i(TAG, "OnGetPutedContactsCounter(rpc_status=" + status.toString()
				+ ",contacts_count=" + contacts_count + ")");
	}

	@Override
	public void OnGetFriendList(RPCStatus status,
			DalveRixFriendList dalverix_cc_list) {
		Debug.i(TAG, "OnGetFriendList(status=" + status.toString()
				+ ",dalverix_cc_list=" + dalverix_cc_list.getSize() + ")");
		String  st = status.toString();
		Debug.i(TAG, "OnGetFriendList contactFragment=" + (contactFragment != null));
		Debug.i("kaka", "OnGetFriendList");
		// Unlike OnPutContacts, this forwards without checking that the fragment is attached.
		if(contactFragment != null){
			contactFragment.processDatas(st, Constants.friends);
		}
			
	}

	@Override
	public void OnGetFriendChangedList(RPCStatus status,
			DalveRixFriendList dalverix_cc_list) {
		Debug.i(TAG,"OnGetFriendChangedList  Constants.changeFriends=" + (Constants.changeFriends != null));
		if(contactFragment != null){
			if(Constants.changeFriends != null){
				Debug.i(TAG, "OnGetFriendChangedList  contactFragment=" + Constants.changeFriends.size());
			}
			// Forwards Constants.changeFriends even when it is null. Only the size log above is
			// guarded.
			contactFragment.processChanage(status.toString(),Constants.changeFriends);
		}
	}
	// 获取个人信息
	@Override
	public void OnGetUserInfo(RPCStatus status, UserInfo bc_userinfo) {
			Debug.i(TAG,
					"OnGetUserInfo(status=" + status.toString() + ","
					+ "bc_userinfo=" + bc_userinfo.getSignature() 
					+ ",image="+ bc_userinfo.getHeadImageData().length +")");
			
		MoreUserMsg userMsg = new MoreUserMsg();
		userMsg.number = bc_userinfo.getNumber();
		userMsg.username = bc_userinfo.getUserName(); 
		userMsg.email = bc_userinfo.getEmail();
		userMsg.device_token = bc_userinfo.getDeviceToken();
		userMsg.len = bc_userinfo.getImageDataLen();
		userMsg.signature = bc_userinfo.getSignature();
		userMsg.imageData = bc_userinfo.getHeadImageData().clone();
		Debug.i("XXXXXXXXXXXXXXX", " name="+bc_userinfo.getNumber()+" bc_userinfo＝"+bc_userinfo.getHeadImageData().length);
		userMsg.allow_off_line_req = bc_userinfo.getAllowOfflineRequest();
		if(contactFragment!= null){
			contactFragment.getFriendInfo(status.toString(), userMsg);
		}
	}

	@Override
	public void OnChangeUserInfo(RPCStatus status, int res) {
		Debug.i(TAG, "OnChangeUserInfo(rpc_status=" + status.toString()
				+ ",res=" + res + ")");
	}

	@Override
	public void OnResetFriendStatus(RPCStatus status, int res) {
		Debug.i(TAG, "OnChangeUserInfo(rpc_status=" + status.toString()
				+ ",res=" + res + ")");
	}

	@Override
	public void OnGetMissedCallLog(RPCStatus status, CallLogList cdr_list) {
		// Missed offline calls are only logged here; nothing is stored.
		for (int i = 0; i < cdr_list.getCallLogSize(); i++) {
			OffLineCallLog cdr = cdr_list.getCallLogAtIndex(i);
			Debug.i(TAG, "OnGetMissedCallLog(from=" + cdr.getFrom() + ",date="
					+ cdr.getDate() + ")");
		}
	}

	@Override
	public void OnGetAppVersionInfo(RPCStatus status, AppVersionInfo ver_info) {
		Debug.i(TAG, "OnGetAppVersionInfo(rpc_status=" + status
				+ ",ver_info=" + (ver_info == null ? null : ver_info.getDownloadUrl()) + ")");
		// 如果获取成功
		if (status != null && "Success".equals(status.toString())) {
			if (ver_info != null && ver_info.getType() == 1) {
				String versionName = UIUtils
						.getAppVersionName(getApplicationContext());
				if (!TextUtils.isEmpty(versionName)) {
					String version = ver_info.getVersion();
					if (!TextUtils.isEmpty(version)) {
						if (!versionName.equals(version)) {
							final String url = ver_info.getDownloadUrl();
							if (!TextUtils.isEmpty(url)) {
								String willVer = getString(R.string.willversion);
								willVer.replaceAll("  ",
										ver_info.getVersion());
								String content = ""
										+ getString(R.string.willversion) + ","
										+ getString(R.string.current)
										+ versionName;
								// The answer comes on the RPC loop's thread: the dialog is built on the UI thread.
								runOnUiThread(new Runnable() { public void run() {
								DialogUtil
										.showConfirmAndCancelDialog(
												CalraVoActivity.this,
												getString(R.string.findnewversion),
												content,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														Intent intent = new Intent(
																getApplicationContext(),
																DownService.class);
														intent.putExtra(
																"DOWN_LOAD_URL",
																url);
														startService(intent);
													}
												});
								}});
							}
						}
					}
				}
			}

		}
	}

	@Override
	public void OnMakeOffLineCall(RPCStatus status,
			OffLineRequestResault offline_req_res) {
		// Offline call and message replies are only logged.
		Debug.i(TAG, "OnMakeOffLineCall(rpc_status=" + status.toString()
				+ ",offline_req_res=" + offline_req_res.toString() + ")");
	}

	@Override
	public void OnNotifyOffLineCallMissed(RPCStatus status,
			OffLineRequestResault offline_req_res) {
		Debug.i(TAG, "OnNotifyOffLineCallMissed(rpc_status=" + status.toString()
				+ ",offline_req_res=" + offline_req_res.toString() + ")");
	}

	@Override
	public void OnSendOffLineMessage(RPCStatus status,
			OffLineRequestResault offline_req_res) {
		Debug.i(TAG, "OnSendOffLineMessage(rpc_status=" + status.toString()
				+ ",offline_req_res=" + offline_req_res.toString() + ")");
	}
	/**
	 * 发送图片成功后调用
	 */
	@Override
	public void OnPutMediaResourceStatus(int res, String peer_num, String uuid) {
		// Builds the form that processMessgae parses on the receiving side. For uuid "ab12" the
		// text is "<img>ab12:" followed by the formatted current date and "</img>".
		String  msg = "<img>"+uuid + ":" + UIUtils.formatData() + "</img>";
		if(res == 0){
			PhoneService.instance();
			String msgId = PhoneService.getSipEngine().SendTextMessage(peer_num, msg);
			MsgChatManager.getInstance().updatePicMessageReceive(getContentResolver(), peer_num, uuid, "1",msgId.replaceAll("/", "-"));
		}else{
			PhoneService.instance();
			String msgId = PhoneService.getSipEngine().SendTextMessage(peer_num, msg);
			MsgChatManager.getInstance().updatePicMessageReceive(getContentResolver(), peer_num, uuid, "2",msgId.replaceAll("/", "-"));
		}
	}

	@Override
	public void OnGetMediaResourceStatus(int res, ChatMediaResource media_resource) {
		
	}

	@Override
	public void TransferProgressDownload(String peer_num, String uuid,
			double rDlTotal, double rDlNow, double speed_kb) {
		
	}

	@Override
	public void TransferProgressUpload(String peer_num, String uuid,
			double rUlTotal, double rUlNow, double speed_kb) {
		
	}

	
	
}
