/*
 * Runs one native RPC object inside an Android service and turns its callbacks into app events.
 * startService sends a start intent only while no instance exists. onCreate builds and initializes
 * the shared RPC object, and onStart drives its event loop on a timer every 30 ms and sets the
 * saved login details. onDestroy stops the loop and terminates the object under the service's
 * lock. Depending on the event, each callback forwards to the single static UI listener, sends a
 * broadcast on the "net.dalverix.rpc.broadcast" action, stores friend lists in Constants, or
 * updates image transfer state through MsgChatManager.
 */
package cc.calravo.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import cc.calravo.bean.Friend;
import cc.calravo.bean.MoreUserMsg;
import cc.calravo.db.MsgChatManager;
import cc.calravo.preference.SettingSharedPreference;
import cc.calravo.util.BitmapUtil;
import cc.calravo.util.Constants;
import cc.calravo.util.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.dalverix.rpc.AppVersionInfo;
import net.dalverix.rpc.DalveRixFriend;
import net.dalverix.rpc.DalveRixFriendList;
import net.dalverix.rpc.DalveRixRPC;
import net.dalverix.rpc.DalveRixRPCFactory;
import net.dalverix.rpc.DalveRixRPCListener;
import net.dalverix.rpc.CallLogList;
import net.dalverix.rpc.ChatMediaResource;
import net.dalverix.rpc.ContactList;
import net.dalverix.rpc.CreateUserStatus;
import net.dalverix.rpc.OffLineRequestResault;
import net.dalverix.rpc.RPCStatus;
import net.dalverix.rpc.UserInfo;

/**
 * Service holding the native rpc object. Used to listen to rpc events, and
 * provide access to the rpc object. Any object interested in receiving rpc
 * events can implement DalveRixRPCListener and then call
 * RegisterUIEventListener.
 */
public class RPCService extends Service implements DalveRixRPCListener {

	private final String TAG = RPCService.class.getSimpleName(); 
	/**
	 * Set in onCreate and cleared in onDestroy, so isready and instance report whether a service
	 * is currently created.
	 */
	private static RPCService rpcInstance = null; 
	/**
	 * Holds one listener at a time; every callback that forwards checks it for null first, so
	 * events with no registered listener are simply not forwarded.
	 */
	private static DalveRixRPCListener dalveRixRPCListener;
	/**
	 * Written by onDestroy and read by the timer task under the service lock, so that no event
	 * loop run begins once teardown has started.
	 */
	private boolean isEndLoop = false;
	
	/**
	 * Replaces any previously registered listener rather than adding to it.
	 */
	public static void RegisterUIEventListener(DalveRixRPCListener aLinstener) {
		dalveRixRPCListener = aLinstener;
	}
	
	public static boolean isready() {
		return rpcInstance != null;
	}
	
	public static void DeRegisterUIEventListener() {
		dalveRixRPCListener = null;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public DalveRixRPC getDalveRixRPC() {
		return  rpc;
	}
	
	/**
	 * Throws instead of returning null, so callers must check isready first or run only after
	 * onCreate.
	 */
	public static RPCService instance() {
		if (rpcInstance != null) 
			return rpcInstance;
		else
			throw new RuntimeException("rpcInstance not instanciated yet");
	}

	/**
	 * Static, so other code reaches it through the service; onDestroy sets it to null, which makes
	 * the next onCreate build a fresh object.
	 */
	private static DalveRixRPC rpc = null;

	public static void startService(Context ctx) {
		// Request the service to start
		Debug.i("RPCService", "rpcInstance=" + (rpcInstance == null));
		// Only the static instance is checked; once a service is created, no further start intent
		// is sent from here.
		if (rpcInstance == null) {
			Intent intent = new Intent(ctx, RPCService.class);
			ctx.startService(intent);
		}
	}	
	
	/**
	 * 设置认证信息, 使用已保存的手机号与密码
	 */
	public void setRPCAuthInfo() {
		Debug.d(TAG, "注册");
		try {
		// Each value falls back to an empty string when nothing was stored under its key.
		String phoneNumber = SettingSharedPreference.getSharedPreferenceUtils().getDate(getApplicationContext(), "USER_PHONE", "");
		String password = SettingSharedPreference.getSharedPreferenceUtils().getDate(getApplicationContext(), "PASSWORD", "");
		rpc.SetChatAuthInfo(phoneNumber, password);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

    @Override  
    public void onCreate() {	
        super.onCreate();
        Debug.i(TAG, "rpc service onCreate");
        // The instance is published before the RPC object exists. This service, which implements
        // the listener interface, is handed to the factory when the object is created.
        rpcInstance = this;
        
        if(rpc == null) {
        	rpc = DalveRixRPCFactory.instance().createPhoneCore(this);
        	rpc.Init("api.chat-server.example", 9090);
        }
    }  
    
    /**
     * One background thread runs every loop task; it is created with the service object and
     * cancelled in onDestroy.
     */
    Timer mTimer = new Timer("SipEngine scheduler");
    
    @Override  
    public void onStart(Intent intent, int startId) {  
        super.onStart(intent, startId);
        Debug.i(TAG, "rpc service onStart");
        
        // Drive the native event loop every 30 ms
        TimerTask loopTask = new TimerTask() {
			@Override
			public void run() {
				// A run holds the service's lock, and none runs once onDestroy has set isEndLoop.
				synchronized (RPCService.this) {
					if (!isEndLoop)
						rpc.RunEventLoop();
				}
			}
		};		
		// No initial delay, so the first run happens at once. Fixed-rate scheduling times runs
		// from their planned start, so a late run is followed by catch-up runs.
		mTimer.scheduleAtFixedRate(loopTask, 0, 30);
		
        // Runs after the loop is scheduled, so the event loop is already being driven when the
        // auth info is handed to the RPC object.
        setRPCAuthInfo();
    }  

    @Override  
    public void onDestroy() {  
        super.onDestroy();
        Debug.i(TAG, "rpc service destroy");
        // Set before the timer is cancelled, so a run already taken off the queue but still
        // waiting for the lock skips RunEventLoop.
        isEndLoop = true;
        // The timer is cancelled before Terminate so no new loop run starts afterwards. Cancel
        // does not interrupt a run already in progress: Terminate waits for it on the lock.
        if(mTimer != null) {
        	mTimer.cancel();
        }
        
        // Cleared before Terminate, so isready reports false while teardown is still going on.
        rpcInstance = null;
        // Taking the lock waits for any loop run in progress. rpc is nulled inside the same lock,
        // so a run that got the lock earlier never sees a terminated object.
        synchronized (this) {
        	rpc.Terminate();
        	rpc = null;
        }
        
        rpcInstance = null;
    }

	@Override
	public void OnCreateUser(RPCStatus status, CreateUserStatus reg_status, String md5) {
		// Forwards to the listener before broadcasting, the opposite order to OnCheckAuthCode.
		if(dalveRixRPCListener != null)
			dalveRixRPCListener.OnCreateUser(status, reg_status, md5);
		
		Debug.e(TAG, " OnCreateUser   phoneNumber＝" );
		Debug.e(TAG, "status:" + status.toString());
		Debug.e(TAG, "reg_status:" + reg_status.toString());
		Intent intent = new Intent("net.dalverix.rpc.broadcast");
		Bundle bundle = new Bundle();
		// A type code in the bundle lets receivers of the shared action tell this event from the
		// others sent on it.
		bundle.putInt("RPC_TYPE", 52);
		bundle.putString("RPC_STATE", status.toString());
		bundle.putString("CREATE_USER_STATE", reg_status.toString());
		intent.putExtra("RPC_BUNDLE", bundle);
		sendBroadcast(intent);
	}

	@Override
	public void OnCheckAuthCode(RPCStatus status, int res) {
		Intent intent = new Intent("net.dalverix.rpc.broadcast");
		Bundle bundle = new Bundle();
		// Here the broadcast is sent before the listener is called.
		bundle.putInt("RPC_TYPE", 50);
		bundle.putString("RPC_STATE", status.toString());
		bundle.putInt("RPC_RES", res);
		intent.putExtra("RPC_BUNDLE", bundle);
		sendBroadcast(intent);
		if(dalveRixRPCListener != null)
			dalveRixRPCListener.OnCheckAuthCode(status, res);
		Debug.e(TAG, "status:" + status.toString());
		Debug.e(TAG, "res:" + res);
	}

	@Override
	public void OnChangePassword(RPCStatus status, int res) {
		if(dalveRixRPCListener != null)
			dalveRixRPCListener.OnChangePassword(status, res);		
	}

	@Override
	public void OnDeactiveUser(RPCStatus status, int res) {
		Debug.e(TAG, " OnDeactiveUser  status=" + status.toString() + " res=" + res );
		Intent intent = new Intent("net.dalverix.rpc.broadcast");
		Bundle bundle = new Bundle();
		bundle.putInt("RPC_TYPE", 54);
		bundle.putString("RPC_STATE", status.toString());
		// The bundle goes under "MORE_USERMSG_BUNDLE", not "RPC_BUNDLE", so receivers must read
		// that key. This event is broadcast only and never forwarded.
		intent.putExtra("MORE_USERMSG_BUNDLE", bundle);
		this.sendBroadcast(intent);
	}

	@Override
	public void OnPutContacts(RPCStatus status, DalveRixFriendList dalverix_cc_list) {
		Debug.e(TAG, " OnPutContacts " );
		Debug.i(TAG, "STATUS=" + status.toString() + " dalverix_cc_list size=" + dalverix_cc_list.getSize());
		
			int count = dalverix_cc_list.getSize();
			// Constants.friends is replaced only for a non-empty list; an empty list leaves the
			// previous value. For example, three entries give three Friend objects in the same
			// order.
			if(count > 0) {
				List<Friend> friends = new ArrayList<Friend>();
				for(int i = 0; i < dalverix_cc_list.getSize(); i++) {
					DalveRixFriend rpcFriend = dalverix_cc_list.getDalveRixFriendAtIndex(i);
					Debug.i(TAG, "rpcFriend Number=" + rpcFriend.getNumber() + " Status=" + rpcFriend.getStatus() + " toString=" + rpcFriend.toString());
					Friend friend = new Friend(rpcFriend.getNumber(), rpcFriend.getStatus());
					friends.add(friend);
				}
				Constants.friends = friends;
			}
		
		if(dalveRixRPCListener != null)
			dalveRixRPCListener.OnPutContacts(status, dalverix_cc_list);
	}

	@Override
	public void OnGetContacts(RPCStatus status, ContactList cc_list) {
		Debug.e(TAG, " OnGetContacts " );
		Debug.i(TAG, "OnGetContacts  STATUS=" + status.toString() + " dalverix_cc_list size=" + cc_list.getContactListSize());
		if(dalveRixRPCListener != null)
			dalveRixRPCListener.OnGetContacts(status, cc_list);
	}

	@Override
	public void OnGetPutedContactsCounter(RPCStatus status, int contacts_count) {
		if(dalveRixRPCListener != null)
			dalveRixRPCListener.OnGetPutedContactsCounter(status, contacts_count);
	}

	@Override
	public void OnGetFriendList(RPCStatus status, DalveRixFriendList cc_list) {
		if(dalveRixRPCListener != null)
			dalveRixRPCListener.OnGetFriendList(status, cc_list);
	}

	@Override
	public void OnGetFriendChangedList(RPCStatus status,
			DalveRixFriendList cc_list) {
		Debug.e(TAG, " OnGetFriendChangedList " );
		Debug.e(TAG, "OnGetFriendChangedList");
		int count  = cc_list.getSize();
		// Same conversion as OnPutContacts, but it fills Constants.changeFriends. A zero-size list
		// again leaves the old value in place.
		if(count > 0) {
			List<Friend> friends = new ArrayList<Friend>();
			for(int i = 0; i < cc_list.getSize(); i++) {
				DalveRixFriend rpcFriend = cc_list.getDalveRixFriendAtIndex(i);
				Debug.i(TAG, "rpcFriend Number=" + rpcFriend.getNumber() + " Status=" + rpcFriend.getStatus()
						+ " toString=" + rpcFriend.toString());
				Friend friend = new Friend(rpcFriend.getNumber(), rpcFriend.getStatus());
				friends.add(friend);
			}
			Constants.changeFriends = friends;
		}
		if(dalveRixRPCListener != null)
			dalveRixRPCListener.OnGetFriendChangedList(status, cc_list);
	}
	
	@Override
	public void OnGetUserInfo(RPCStatus status, UserInfo userInfo) {
		// A null userInfo is not logged, and it is neither broadcast nor forwarded below.
		if(userInfo != null) {
			Log.e("phone: ", userInfo.getNumber());
			Debug.i(TAG, " RPCStatus status=" + status + " bc_userinfo" + userInfo.getNumber() + " singture=" + userInfo.getSignature() + " username=" + userInfo.getUserName());
		}
		// All handling sits inside the listener check, so with no listener registered even the
		// user's own info is not broadcast.
		if(dalveRixRPCListener != null) {
			if(userInfo != null) {
					String userPhone = SettingSharedPreference.getSharedPreferenceUtils().getDate(RPCService.this, "USER_PHONE", "");
					// Own user info is broadcast, others go to the listener
					if(userPhone.equals(userInfo.getNumber())){
						MoreUserMsg userMsg = new MoreUserMsg();
						
						userMsg.number = userInfo.getNumber();
						userMsg.username = userInfo.getUserName();
						userMsg.email = userInfo.getEmail();
						userMsg.device_token = userInfo.getDeviceToken();
						userMsg.len = userInfo.getImageDataLen();
						userMsg.signature = userInfo.getSignature();
						userMsg.imageData = userInfo.getHeadImageData();
						userMsg.allow_off_line_req = userInfo.getAllowOfflineRequest();
						
						Intent intent = new Intent("net.dalverix.rpc.broadcast");
						Bundle bundle = new Bundle();
						bundle.putSerializable("MORE_USERMSG", userMsg);
						intent.putExtra("MORE_USERMSG_BUNDLE", bundle);
						this.sendBroadcast(intent);
						Debug.e(TAG, "接受到信息，手机号码：" +  userMsg.number);
					}else {
						dalveRixRPCListener.OnGetUserInfo(status, userInfo);
					}
			}
			
			Debug.i(TAG, " OnGetUserInfo ");
		}
	}

	@Override
	public void OnChangeUserInfo(RPCStatus status, int res) {
		Debug.i(TAG, " OnChangeUserInfo  status=" + status.toString() + " res=" + res );
		Intent intent = new Intent("net.dalverix.rpc.broadcast");
		Bundle bundle = new Bundle();
		bundle.putInt("RPC_TYPE", 53);
		bundle.putString("RPC_STATE", status.toString());
		bundle.putInt("RPC_RES", res);
		// Uses the same bundle key as the own-user broadcast. Receivers tell them apart by whether
		// "RPC_TYPE" or "MORE_USERMSG" is present.
		intent.putExtra("MORE_USERMSG_BUNDLE", bundle);
		this.sendBroadcast(intent);
	}

	@Override
	public void OnResetFriendStatus(RPCStatus status, int res) {
		if(dalveRixRPCListener != null)
			dalveRixRPCListener.OnResetFriendStatus(status, res);
	}

	@Override
	public void OnGetMissedCallLog(RPCStatus status, CallLogList cdr_list) {
		if(dalveRixRPCListener != null)
			dalveRixRPCListener.OnGetMissedCallLog(status, cdr_list);
	}

	@Override
	public void OnGetAppVersionInfo(RPCStatus status, AppVersionInfo ver_info) {
		Debug.i(TAG, "OnGetAppVersionInfo status=" + status + " ver_info=" + (ver_info == null ? null : ver_info.getVersion() + " url=" + ver_info.getDownloadUrl()));
		if(dalveRixRPCListener != null)
			dalveRixRPCListener.OnGetAppVersionInfo(status, ver_info);
	}

	@Override
	public void OnMakeOffLineCall(RPCStatus status, OffLineRequestResault offline_req_res) {
		if(dalveRixRPCListener != null)
			dalveRixRPCListener.OnMakeOffLineCall(status, offline_req_res);
	}

	@Override
	public void OnNotifyOffLineCallMissed(RPCStatus status, OffLineRequestResault offline_req_res) {
		if(dalveRixRPCListener != null)
			dalveRixRPCListener.OnNotifyOffLineCallMissed(status, offline_req_res);
	}

	@Override
	public void OnSendOffLineMessage(RPCStatus status, OffLineRequestResault offline_req_res) {
		if(dalveRixRPCListener != null)
			dalveRixRPCListener.OnSendOffLineMessage(status, offline_req_res);
	}
	
	/**
	 * 发送图片之后的回调
	 */
	@Override
	public void OnPutMediaResourceStatus(int res, String peer_num, String uuid) {
		Debug.i(TAG, "上传图片结果   res=" + res + " peer_num=" + peer_num + " uuid=" + uuid);
		if(dalveRixRPCListener != null)
			dalveRixRPCListener.OnPutMediaResourceStatus(res, peer_num, uuid);
	}
	
	/**
	 *  下载图片之后的回调
	 */
	@Override
	public void OnGetMediaResourceStatus(int res, ChatMediaResource media_resource) {
		String number = media_resource.getNumber();
		String uuid = media_resource.getUUID();
		// A nonzero result, or a uuid that fails the file name check, sets status "2" and saves
		// nothing. For example, uuid "../x" gets "2", while uuid "abc" with result 0 gets "1" and
		// is saved as "abc.jpg".
		if(res != 0 || !isPlainFileName(uuid)) {
			MsgChatManager.getInstance().updatePicMessageReceiveStatus(getContentResolver(), number, uuid, "2");
		} else {			
			//图片下载成功
			MsgChatManager.getInstance().updatePicMessageReceiveStatus(getContentResolver(), number, uuid, "1");
			byte[] bytes = media_resource.getImageData();	
			// The uuid becomes the file name, which is why it must pass isPlainFileName first.
			BitmapUtil.getInstance().doSave(bytes, uuid + ".jpg");
		}
		Debug.i(TAG, "下载图片结果   res=" + res + " peer_num=" + number + " uuid=" + uuid);
	}

	/**
	 * Returns true for null, or for a name with no '/', '\\' or NUL character and no "..". For
	 * example, "a.b" passes and "a..b" does not.
	 */
	private static boolean isPlainFileName(String name) {
		return name == null
				|| (name.indexOf('/') < 0 && name.indexOf('\\') < 0
						&& name.indexOf('\0') < 0 && !name.contains(".."));
	}
	
	@Override   
	public void TransferProgressDownload(String peer_num, String uuid, double rDlTotal, double rDlNow, double speed_kb) {
		Debug.i(TAG, "下载图片  peer_num=" + peer_num + " rUlTotal=" 
				+ rDlTotal + " rDlNow=" + rDlNow + " uuid=" + uuid);

		// The result is a fraction, not a percent: 512 of 2048 gives 0.25.
		double rDlPer = rDlNow/rDlTotal; 
		MsgChatManager.getInstance().updateMessageSendImagePro(getContentResolver(), peer_num, uuid, rDlPer);
	}

	@Override
	public void TransferProgressUpload(String peer_num, String uuid, double rUlTotal,
			double rUlNow, double speed_kb) {
			Debug.i(TAG, "上传图片  peer_num=" + peer_num + " rUlTotal=" 
					+ rUlTotal + " rUlNow=" + rUlNow + " uuid=" + uuid);

			// Same fraction as the download progress, sent to the same MsgChatManager method, so
			// upload and download share one progress field per message.
			double rUlPer = rUlNow/rUlTotal; 
			MsgChatManager.getInstance().updateMessageSendImagePro(getContentResolver(), peer_num, uuid, rUlPer);  
	}
}
