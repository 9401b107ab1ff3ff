package net.dalverix.rpc;

/**
 * 
 * Public API描述了获取APP升级的版本信息、版本号、下载url以及目标版本类型（针对设备的操作系统类型）<br/>
 * <br/>
 *
 */
public interface AppVersionInfo {

	/** iOS系统 **/
	public final static int APP_TYPE_IOS = 0;

	/** Android系统 **/
	public final static int APP_TYPE_ANDROID = 1;

	/** Windows(win32)系统 **/
	public final static int APP_TYPE_WIN32 = 2;

	/** Windows Phone系统 **/
	public final static int APP_TYPE_WIN_PHONE = 3;

	/** Mac系统 **/
	public final static int APP_TYPE_MACOS = 4;

	/**
	 * 返回目标版本的设备系统类名称<br/>
	 * <br/>
	 * 返回值可能的取值：<br/>
	 * {@link #APP_TYPE_IOS}/{@link #APP_TYPE_ANDROID}/{@link #APP_TYPE_WIN32}
	 * /{@link #APP_TYPE_WIN_PHONE}/{@link #APP_TYPE_MACOS}
	 * 
	 * @return
	 */
	public int getType();

	/**
	 * 返回APP的版本号
	 * 
	 * @return
	 */
	public String getVersion();

	/**
	 * 返回APP的版本号（版本维度）
	 * 
	 * @return
	 */
	public int getVersionNum();

	/**
	 * App下载url
	 * 
	 * @return
	 */
	public String getDownloadUrl();

}
