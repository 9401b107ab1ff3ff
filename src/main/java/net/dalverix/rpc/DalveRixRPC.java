package net.dalverix.rpc;

/**
 * 
 * <br/>
 * <br/>
 * <b>接口使用说明：</b><br>
 * <br/>
 * <b>如果应用程序需要使用BeeChat的服务，应首先应建立{@link DalveRixRPCListener}接口实现类，并为该实现类提供处理各种状态的回调</b><br/>
 * 
 * <br/>
 * <b>1、BeeChat客户端SDK的使用需要三个类或者接口：</b><br/>
 * DalveRixRPCFactory：提供了新建BeeChatRPC的实例<br/>
 * DalveRixRPC：提供了BeeChat服务功能操作接口<br/>
 * DalveRixRPCListener：定义了一组BeeChat服务功能操作的回调接口<br/>
 * <br/>
 * 
 * <b>2、在进行一系列相关操作前建立相关的环境</b><br/>
 * （1）新建{@link DalveRixRPC}实现类对象，并为其提供{@link DalveRixRPCListener}实现类，此实现类提供BeeChat服务的各种状态的处理方式；<br/>
 * （2）调用BeeChatRPC接口组{@link DalveRixRPC#Init(String, int)}方法，完成客户端环境的初始化；<br/>
 * （3）开始调用{@link DalveRixRPC}接口组进行操作（细则见文档{@link DalveRixRPC}）；<br/>
 * <br/>
 * 
 * <b>3、结束调用时，必须调用{@link DalveRixRPC#Terminate()}进行清理工作</b><br/>
 * 
 * <br/>
 * 
 * <b>使用举例：</b><br/>
 * <p>DalveRixRPCFactory.setFactoryClassName("net.dalverix.rpc.DalveRixRPCFactoryImpl");<br/>
 * DalveRixRPCFactory factory=DalveRixRPCFactory.instance();<br/>
 * DalveRixRPC bchat_rpc=factory.createPhoneCore(new DalveRixRPCListenerImpl());<br/>
 * bchat_rpc.Init(server, port);<br/>
 * bchat_rpc.CreateUUID();<br/>
 * bchat_rpc.Terminate();<br/>
 * </p>
 * <br/>
 * 
 */
public interface DalveRixRPC {

	/**
	 * 初始化环境，必须在调用其他方法之前调用<br/>
	 * 
	 * @param server
	 * @param port
	 * @return 初始化成功返回 true<br/>
	 *         初始化失败返回 false<br/>
	 * 
	 */
	public boolean Init(String server, int port);

	/**
	 * 获取或者创建线程，发送消息到服务端<br/>
	 * 
	 * @return 成功则返回 true<br/>
	 *         发生错误则返回 false<br/>
	 */
	public boolean RunEventLoop();

	/**
	 * 在BeeChat服务端创建用户<br/>
	 * 
	 * @param my_number
	 *            本机BeeChat号码<br/>
	 * @param dev_token
	 *            手机的唯一标识<br/>
	 * @return 发送创建BeeChat号码的请求成功则返回 true<br/>
	 *         发送创建BeeChat号码的请求成功失败则返回 false<br/>
	 * 
	 */
	public boolean CreateUser(String my_number, String dev_token);

	/**
	 * 在BeeChat服务端校验BeeChat号码<br/>
	 * 
	 * @param my_number
	 *            本机BeeChat号码<br/>
	 * @param dev_token
	 *            手机的唯一标识<br/>
	 * @param sms_code
	 *            手机收到的验证码<br/>
	 * @return 发送校验BeeChat号码的请求成功则返回 true<br/>
	 *         发送校验BeeChat号码的请求失败则返回 false<br/>
	 * 
	 */
	public boolean CheckAuthCode(String my_number, String dev_token,
			String sms_code);

	/**
	 * 把联系人列表上传到BeeChat服务端<br/>
	 * 
	 * @param my_number
	 *            本机BeeChat号码<br/>
	 * @param cc_list
	 *            联系人列表<br/>
	 * @return 发送上传联系人列表请求成功则返回 true<br/>
	 *         发送上传联系人列表请求失败则返回 false<br/>
	 */
	public boolean PutContacts(String my_number, ContactList cc_list);

	/**
	 * 向BeeChat服务端请求获取联系人列表<br/>
	 * 
	 * @param my_number
	 *            本机BeeChat号码<br/>
	 * @return 发送获取联系人列表请求成功则返回 true<br/>
	 *         发送获取联系人请求失败则返回 false<br/>
	 */
	public boolean GetPutedContacts(String my_number);

	/**
	 * 向BeeChat服务端用户的联系人数量<br/>
	 * 
	 * @param my_number
	 *            本机BeeChat号码<br/>
	 * @return 发送获取本机联系人数量请求成功则返回 true<br/>
	 *         发送获取本机联系人数量请求失败则返回 false<br/>
	 */
	public boolean GetPutedContactsCounter(String my_number);

	/**
	 * 向BeeChat服务端获取本机的好友列表<br/>
	 * 
	 * @param my_number
	 *            本机BeeChat号码<br/>
	 * @return 发送获取本机好友列表请求成功则返回 true<br/>
	 *         发送获取本机好友列表请求失败返回 false<br/>
	 */
	public boolean GetFriendList(String my_number);

	/**
	 * 向BeeChat服务端获取本机好友有变化的部分<br/>
	 * 
	 * @param my_number
	 *            本机BeeChat号码<br/>
	 * @return 发送获取本机好友列表请求成功则返回 true<br/>
	 *         发送获取本机好友列表请求失败返回 false<br/>
	 */
	public boolean GetFriendChangedList(String my_number);

	/**
	 * 向BeeChat服务端获取指定BeeChat号码的用户信息<br/>
	 * 
	 * @param dalverix_num
	 *            指定用户BeeChat号码<br/>
	 * @return 发送获取指定BeeChat号码用户的信息成功则返回 true<br/>
	 *         发送获取指定BeeChat号码用户的信息失败则返回 false<br/>
	 */
	public boolean GetUserInfo(String dalverix_num);

	/**
	 * 向BeeChat服务器修改本机的用户资料<br/>
	 * 
	 * @param my_number
	 *            本机BeeChat号码<br/>
	 * @param info
	 *            用户信息<br/>
	 * @return 发送用户信息修改请求成功则返回 true<br/>
	 *         发送用户信息修改请求失败则返回 false<br/>
	 * 
	 */
	public boolean ChangeUserInfo(String my_number, UserInfo info);

	/**
	 * 重置好友的状态<br/>
	 * 
	 * @param my_number
	 *            本机BeeChat号码<br/>
	 * @param status
	 *            好友状态<br/>
	 * @return 
	 * 
	 */
	public boolean ResetFriendStatus(String my_number, int status);

	/**
	 * 向BeeChat服务器发送修改密码请求<br/>
	 * 
	 * @param my_number
	 *            本机BeeChat号码<br/>
	 * @param old_passwd
	 *            旧的密码<br/>
	 * @param new_passwd
	 *            新的密码<br/>
	 * @return 发送修改密码请求成功则返回 true<br/>
	 *         发送修改密码请求失败则返回 false<br/>
	 * 
	 */
	public boolean ChangePassword(String my_number, String old_passwd,
			String new_passwd);

	/**
	 * 向BeeChat服务器发送注销用户请求<br/>
	 * 
	 * @param my_number
	 *            本机BeeChat号码<br/>
	 * @param password
	 *            密码<br/>
	 * @return 发送注销用户请求成功则返回 true<br/>
	 *         发送注销用户请求失败则返回 false<br/>
	 */
	public boolean DeactiveUser(String my_number, String password);

	/**
	 * 向BeeChat服务器发送离线呼叫请求<br/>
	 * 
	 * @param my_number
	 *            本机BeeChat号码<br/>
	 * @param called
	 *            接收方的号码<br/>
	 * @param is_video
	 *            是否是视频通话<br/>
	 * @return 发送离线呼叫请求成功则返回 true<br/>
	 *         发送离线呼叫请求失败则返回 false<br/>
	 */
	public boolean MakeOffLineCall(String my_number, String called,
			boolean is_video);
	
	/**
	 * 向BeeChat服务器发送呼叫失败离线呼叫请求<br/>
	 * 
	 * @param my_number
	 *            本机BeeChat号码<br/>
	 * @param called
	 *            接收方的号码<br/>
	 * @param is_video
	 *            是否是视频通话<br/>
	 * @return发送呼叫失败离线呼叫请求成功则返回 true<br/>
	 *         发送呼叫失败离线呼叫请求失败则返回 false<br/>
	 */
	public boolean NotifyOffLineCallMissed(String my_number, String called, boolean is_video);

	/**
	 * 向BeeChat服务器发送离线消息请求<br/>
	 * 
	 * @param my_number
	 *            本机BeeChat号码<br/>
	 * @param to
	 *            接收方的BeeChat号码<br/>
	 * @param message
	 *            发送的消息内容<br/>
	 * @return 发送离线呼叫请求成功则返回 true<br/>
	 *         发送离线呼叫请求失败则返回 false<br/>
	 */
	public boolean SendOffLineMessage(String my_number, String to,
			String message);

	/**
	 * 向BeeChat服务器发送获取指定设备对应的应用的版本信息。<br/>
	 * 
	 * <br/>
	 * device_type可用以下的取值:<br/>
	 * {@link AppVersionInfo#APP_TYPE_IOS}
	 * /{@link AppVersionInfo#APP_TYPE_ANDROID}
	 * /{@link AppVersionInfo#APP_TYPE_WIN32}
	 * /{@link AppVersionInfo#APP_TYPE_WIN_PHONE}/{@link AppVersionInfo#APP_TYPE_MACOS}
	 * 
	 * @param device_type
	 *            设备类型。
	 * @return 发送获取设备应用版本信息的请求成功则返回 true<br/>
	 *         发送获取设备应用版本信息的请求失败则返回 false<br/>
	 * 
	 */
	public boolean GetAppVersionInfo(int device_type);

	/**
	 * 向BeeChat服务器发送获取未接来电记录的请求
	 * 
	 * @param my_number
	 *            本机BeeChat号码<br/>
	 * @return 发送请求获取呼叫日志请求成功则返回 true<br/>
	 *         发送请求获取呼叫日志请求失败则返回 false<br/>
	 */
	public boolean GetMissedCallLog(String my_number);

	/**
	 * 创建UUID
	 * 
	 * @return UUID<br/>
	 */
	public String CreateUUID();

	/**
	 * 设置BeeChat认证信息
	 * 
	 * @param number
	 *            BeeChat号码<br/>
	 * @param password
	 *            BeeChat密码<br/>
	 * @return 设置BeeChat认证信息成功则返回 true<br/>
	 *         设置BeeChat认证信息失败则返回 false<br/>
	 */
	public boolean SetChatAuthInfo(String number, String password);

	/**
	 * 向BeeChat服务器上传多媒体数据
	 * 
	 * @param peer_num
	 *            好友号码<br/>
	 * @param uuid
	 *            <br/>
	 * @param date
	 *            <br/>
	 * @param media_resource
	 *            媒体数据实例<br/>
	 * @return 向服务器发送多媒体数据成功则返回 true<br/>
	 *         向服务器发送多媒体数据失败则返回 false<br/>
	 */
	public boolean PutMediaResource(String peer_num, String uuid, String date,
			ChatMediaResource media_resource);

	/**
	 * 向BeeChat服务器获取多媒体数据
	 * 
	 * @param peer_num
	 *            好友号码<br/>
	 * @param uuid
	 *            <br/>
	 * @param date
	 *            <br/>
	 * @param thumb
	 *            是否是缩略图<br/>
	 * @return 向服务器获取多媒体数据成功则返回 true<br/>
	 *         向服务器获取多媒体数据失败则返回 false<br/>
	 */
	public boolean GetMediaResource(String peer_num, String uuid, String date,
			boolean thumb);

	/**
	 * 停止所有服务并进行相应的清理工作<br/>
	 * 
	 */
	public void Terminate();

}
