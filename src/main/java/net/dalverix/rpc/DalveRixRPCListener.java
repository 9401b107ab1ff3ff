package net.dalverix.rpc;

/**
 * Callbacks that deliver the results of DalveRixRPC requests. A request method returning true only
 * means the request was sent; its outcome arrives later through the matching On method here. The
 * RPCStatus argument reports how the call itself went, separately from the operation's own result
 * value. DalveRixPRCImpl.Init passes this listener to its native constructor, so the listener must
 * stay usable for as long as the native object lives. Transfer progress values are doubles, and
 * their units are not fixed by this interface.
 */
public interface DalveRixRPCListener {

	/**
	 * 进度条更新<br/>
	 * 
	 * @param peer_number
	 *            好友号码<br/>
	 * @param uuid
	 *            媒体文件id<br/>
	 * @param total
	 * @param uploaded
	 * @param speed
	 *            网络速度<br/>
	 * 
	 */
	public void TransferProgressUpload(String peer_number, String uuid,
			double total, double uploaded, double speed);

	/**
	 * 进度条更新<br/>
	 * 
	 * @param peer_number
	 *            好友号码<br/>
	 * @param uuid
	 *            媒体文件id<br/>
	 * @param total
	 * @param downloaded
	 * @param speed
	 *            网络速度<br/>
	 */
	public void TransferProgressDownload(String peer_number, String uuid,
			double total, double downloaded, double speed);

	/**
	 * 获得上传数据的状态<br/>
	 * 
	 * @param status
	 *            状态<br/>
	 * @param peer_number
	 *            好友号码<br/>
	 * @param uuid
	 *            媒体文件id<br/>
	 * 
	 */
	public void OnPutMediaResourceStatus(int status, String peer_number,
			String uuid);

	/**
	 * 获得下载数据的状态<br/>
	 * 
	 * @param status
	 *            状态<br/>
	 * @param resource
	 *            图片数据<br/>
	 * 
	 */
	public void OnGetMediaResourceStatus(int status, ChatMediaResource resource);

	/**
	 * 获得创建用户时的服务器的返回值<br/>
	 * 
	 * @param rpc_status
	 *            RPC状态<br/>
	 * @param status
	 *            创建用户的状态返回<br/>
	 * 
	 */
	public void OnCreateUser(RPCStatus rpc_status, CreateUserStatus status,
			String number);

	/**
	 * 获得校验BeeChat号码时的服务器的返回值<br/>
	 * 
	 * @param status
	 *            服务器返回的状态<br/>
	 * @param result
	 *            执行结果<br/>
	 * 
	 */
	public void OnCheckAuthCode(RPCStatus status, int result);

	/**
	 * 获得联系人上传时的服务器的返回值<br/>
	 * 
	 * @param status
	 *            服务器返回的状态<br/>
	 * @param result
	 *            上传的联系人列表<br/>
	 * 
	 */
	public void OnPutContacts(RPCStatus status, DalveRixFriendList result);

	/**
	 * 获得联系人列表<br/>
	 * 
	 * @param status
	 *            服务器返回的状态<br/>
	 * @param cc_list
	 *            联系人列表<br/>
	 * 
	 */
	public void OnGetContacts(RPCStatus status, ContactList cc_list);

	/**
	 * 获得联系人数量<br/>
	 * 
	 * @param status
	 *            服务器返回的状态<br/>
	 * @param number
	 *            联系人数量<br/>
	 * 
	 */
	public void OnGetPutedContactsCounter(RPCStatus status, int number);

	/**
	 * 获得好友列表<br/>
	 * 
	 * @param status
	 *            服务器返回的状态<br/>
	 * @param result
	 *            好友列表<br/>
	 * 
	 */
	public void OnGetFriendList(RPCStatus status, DalveRixFriendList result);

	/**
	 * 获得好友变化列表<br/>
	 * 
	 * @param status
	 *            服务器返回的状态<br/>
	 * @param result
	 *            好友列表<br/>
	 * 
	 */
	public void OnGetFriendChangedList(RPCStatus status,
			DalveRixFriendList result);

	/**
	 * 获得用户信息<br/>
	 * 
	 * @param status
	 *            服务器返回的状态<br/>
	 * @param result
	 *            用户信息<br/>
	 * 
	 */
	public void OnGetUserInfo(RPCStatus status, UserInfo result);

	/**
	 * 用户用户信息的请求<br/>
	 * 
	 * @param status
	 *            服务器返回的状态<br/>
	 * @param result
	 *            执行的结果<br/>
	 * 
	 */
	public void OnChangeUserInfo(RPCStatus status, int result);

	/**
	 * 修改用户密码<br/>
	 * 
	 * @param status
	 *            服务器返回的状态<br/>
	 * @param result
	 *            执行的结果<br/>
	 * 
	 */
	public void OnChangePassword(RPCStatus status, int result);

	/**
	 * 去活用户请求<br/>
	 * 
	 * @param status
	 *            服务器返回的状态<br/>
	 * @param result
	 *            执行的结果<br/>
	 * 
	 */
	public void OnDeactiveUser(RPCStatus status, int result);

	/**
	 * 离线呼叫通知请求<br/>
	 * 
	 * @param status
	 *            服务器返回的状态<br/>
	 * @param result
	 *            执行的结果<br/>
	 * 
	 */
	public void OnMakeOffLineCall(RPCStatus status, OffLineRequestResault result);

	/**
	 * 离线短信<br/>
	 * 
	 * @param status
	 *            服务器返回的状态<br/>
	 * @param result
	 *            执行的结果<br/>
	 * 
	 */
	public void OnSendOffLineMessage(RPCStatus status,
			OffLineRequestResault result);

	/**
	 * 获得未接来电记录<br/>
	 * 
	 * @param status
	 *            服务器返回的状态<br/>
	 * @param logs
	 *            未接来电记录<br/>
	 * 
	 */
	public void OnGetMissedCallLog(RPCStatus status, CallLogList logs);

	/**
	 * 获得应用版本信息<br/>
	 * 
	 * @param status
	 *            服务器返回的状态<br/>
	 * @param version
	 *            应用版本信息<br/>
	 * 
	 */
	public void OnGetAppVersionInfo(RPCStatus status, AppVersionInfo version);

	/**
	 * 发送呼叫失败的请求<br/>
	 * 
	 * @param status
	 *            服务器返回的状态<br/>
	 * @param result
	 *            执行的结果<br/>
	 * 
	 */
	public void OnNotifyOffLineCallMissed(RPCStatus status,
			OffLineRequestResault result);

	/**
	 * 重置好友的状态<br/>
	 * 
	 * @param status
	 * @param result
	 * 
	 */
	public void OnResetFriendStatus(RPCStatus status, int result);
}
