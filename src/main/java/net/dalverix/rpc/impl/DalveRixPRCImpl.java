/*
 * Thin layer over a native client object. Init allocates the object with the listener and connects
 * it to the server. Each request method forwards the stored pointer and its arguments to a native
 * method of the same name, and Terminate releases the object. Request methods report only whether
 * the native side accepted the request; results reach the listener later. ContactList, UserInfo
 * and ChatMediaResource arguments are cast to their Impl classes so their native pointers can be
 * passed.
 */
package net.dalverix.rpc.impl;

import android.util.Log;

import net.dalverix.rpc.DalveRixRPC;
import net.dalverix.rpc.DalveRixRPCListener;
import net.dalverix.rpc.ChatMediaResource;
import net.dalverix.rpc.ContactList;
import net.dalverix.rpc.UserInfo;

public class DalveRixPRCImpl implements DalveRixRPC {

	/**
	 * Stays zero until Init allocates the native object; every method below passes it unchecked,
	 * so calling them before Init hands 0 to native code.
	 */
	protected long nativePtr;

	private static String TAG = "*DalveRixRPC*";
	/**
	 * Used only to hand the listener to the native constructor in Init; this class never calls it
	 * itself.
	 */
	protected DalveRixRPCListener mListener;

	public DalveRixPRCImpl(DalveRixRPCListener alistener) {
		mListener = alistener;
	}

	/**
	 * Only logs a warning when no native object exists; it neither throws nor returns anything, so
	 * callers cannot branch on it.
	 */
	public void isValid() {
		if (nativePtr == 0) {
			Log.w(TAG, "nativePtr == null");
		}
	}

	private native boolean ChangePassword(long ptr, String myNumber,
			String oldPassword, String newPassword);

	private native boolean ChangeUserInfo(long ptr, String myNumber, long info);

	private native boolean CheckAuthCode(long ptr, String myNumber,
			String devToken, String smsCode);

	private native String CreateUUID(long ptr);

	private native boolean CreateUser(long ptr, String myNumber, String devToken);

	private native boolean DeactiveUser(long ptr, String myNumber,
			String password);

	private native boolean GetAppVersionInfo(long ptr, int deviceType);

	private native boolean GetFriendChangedList(long ptr, String myNumber);

	private native boolean GetFriendList(long ptr, String myNumber);

	private native boolean GetMediaResource(long ptr, String peerNumber,
			String uuid, String date, boolean thumbnail);

	private native boolean GetMissedCallLog(long ptr, String myNumber);

	private native boolean GetPutedContacts(long ptr, String myNumber);

	private native boolean GetPutedContactsCounter(long ptr, String myNumber);

	private native boolean GetUserInfo(long ptr, String dalverixNumber);

	private native boolean Init(long ptr, String server, int port);

	private native boolean MakeOffLineCall(long ptr, String myNumber,
			String called, boolean video);
	private native boolean NotifyOffLineCallMissed(long ptr, String myNumber,
			String called, boolean video);

	/**
	 * Init treats a return of 0 as failure.
	 */
	private native long newDalveRixPRCImpl(DalveRixRPCListener listener);

	private native boolean PutContacts(long ptr, String myNumber, long contacts);

	private native boolean PutMediaResource(long ptr, String peerNumber,
			String uuid, String date, long mediaResource);

	private native boolean ResetFriendStatus(long ptr, String myNumber, int status);

	private native boolean RunEventLoop(long ptr);

	private native boolean SendOffLineMessage(long ptr, String myNumber,
			String to, String message);

	private native boolean SetChatAuthInfo(long ptr, String number,
			String password);

	/**
	 * Works in two ordered steps: allocate the native object with the listener, then connect it to
	 * the server and port. If allocation returns 0, the connect step is skipped and false is
	 * returned. Otherwise the result is whatever the native connect reports, and nativePtr stays
	 * set even when that result is false.
	 */
	@Override
	public boolean Init(String server, int port) {
		nativePtr = newDalveRixPRCImpl(mListener);
		if (nativePtr == 0) {
			Log.d(TAG, "Init failed ");
			return false;
		} else {
			Log.d(TAG, "Init successful");
			return Init(nativePtr, server, port);
		}
	}

	/**
	 * Returns the native result; the interface describes this as getting or creating the thread
	 * that sends messages to the server.
	 */
	@Override
	public boolean RunEventLoop() {
		return RunEventLoop(nativePtr);
	}

	@Override
	public boolean CreateUser(String my_number, String dev_token) {
		return CreateUser(nativePtr, my_number, dev_token);
	}

	@Override
	public boolean CheckAuthCode(String my_number, String dev_token,
			String sms_code) {
		
		return CheckAuthCode(nativePtr, my_number, dev_token, sms_code);
	}

	/**
	 * The list must be a ContactListImpl, because only its native pointer crosses into native
	 * code; the Java object itself is not sent.
	 */
	@Override
	public boolean PutContacts(String my_number, ContactList cc_list) {
		return PutContacts(nativePtr, my_number, ((ContactListImpl) cc_list).nativePtr);
	}

	@Override
	public boolean GetPutedContacts(String my_number) {
		return GetPutedContacts(nativePtr, my_number);
	}

	@Override
	public boolean GetPutedContactsCounter(String my_number) {
		return GetPutedContactsCounter(nativePtr, my_number);
	}

	@Override
	public boolean GetFriendList(String my_number) {

		return GetFriendList(nativePtr, my_number);
	}

	@Override
	public boolean GetFriendChangedList(String my_number) {
		return GetFriendChangedList(nativePtr, my_number);

	}

	@Override
	public boolean GetUserInfo(String dalverix_num) {
		return GetUserInfo(nativePtr, dalverix_num);
	}

	/**
	 * Follows the same pattern with UserInfoImpl: the profile crosses into native code by its
	 * native pointer.
	 */
	@Override
	public boolean ChangeUserInfo(String my_number, UserInfo info) {
		return ChangeUserInfo(nativePtr, my_number, ((UserInfoImpl) info).nativePtr);
	}

	@Override
	public boolean ResetFriendStatus(String my_number, int status) {
		return ResetFriendStatus(nativePtr, my_number,status);
	}
	
	
	@Override
	public boolean ChangePassword(String my_number, String old_passwd,
			String new_passwd) {
		return ChangePassword(nativePtr, my_number,old_passwd,new_passwd);
	}

	@Override
	public boolean DeactiveUser(String my_number, String password) {
		return DeactiveUser(nativePtr, my_number,password);
	}

	@Override
	public boolean MakeOffLineCall(String my_number, String called,
			boolean is_video) {
		return MakeOffLineCall(nativePtr, my_number, called, is_video);
	}
	
	@Override
	public boolean NotifyOffLineCallMissed(String my_number, String called, boolean is_video) {
		return NotifyOffLineCallMissed(nativePtr, my_number, called, is_video);

	}

	@Override
	public boolean SendOffLineMessage(String my_number, String to, String message) {
		return SendOffLineMessage(nativePtr, my_number, to, message);
	}

	@Override
	public boolean GetAppVersionInfo(int device_type) {
		return GetAppVersionInfo(nativePtr, device_type);
	}

	@Override
	public boolean GetMissedCallLog(String my_number) {
		return GetMissedCallLog(nativePtr, my_number);
	}

	/**
	 * Unlike the request methods, returns its result directly rather than through the listener.
	 */
	@Override
	public String CreateUUID() {
		return CreateUUID(nativePtr);
	}

	@Override
	public boolean SetChatAuthInfo(String number, String password) {
		return SetChatAuthInfo(nativePtr, number, password);
	}

	/**
	 * The media object must be a ChatMediaResourceImpl, and its native pointer is sent together
	 * with the peer number, uuid and date.
	 */
	@Override
	public boolean PutMediaResource(String peer_num, String uuid, String date,
			ChatMediaResource media_resource) {
		return PutMediaResource(nativePtr, peer_num, uuid, date,
				((ChatMediaResourceImpl) media_resource).nativePtr);
	}

	/**
	 * Only the thumb flag describes the data wanted; the fetched resource arrives later through
	 * OnGetMediaResourceStatus.
	 */
	@Override
	public boolean GetMediaResource(String peer_num, String uuid, String date,
			boolean thumb) {
		return GetMediaResource(nativePtr, peer_num, uuid, date, thumb);
	}

	/**
	 * Releases the native object created in Init; the interface requires this at the end, and no
	 * request should follow it.
	 */
	@Override
	public void Terminate() {
		delete(nativePtr);
	}

	private native void delete(long ptr);

}
