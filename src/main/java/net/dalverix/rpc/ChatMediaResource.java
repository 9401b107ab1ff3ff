package net.dalverix.rpc;

/**
 * Media item sent with PutMediaResource and returned in OnGetMediaResourceStatus. Its type is
 * IMAGE, AUDIO or VIDEO. The data accessors are named for images, but they are the only data
 * accessors for all three types.
 */
public interface ChatMediaResource {

	/** 图片 **/
	public final static int IMAGE = 0;

	/** 音频 **/
	public final static int AUDIO = 1;

	/** 视频 **/
	public final static int VIDEO = 2;

	/**
	 * 设置多媒体类型<br/>
	 * <br/>
	 * 可能的值：<br/>
	 * {@link #IMAGE}/{@link #AUDIO}/{@link #VIDEO}<br/>
	 * 
	 * @param type
	 */
	public void setType(int type);

	/**
	 * 设置多媒体数据的UUID<br/>
	 * 
	 * @param uuid
	 */
	public void setUUID(String uuid);

	/**
	 * 设置多媒体数据对应的联系人号码
	 * 
	 * @param number
	 */
	public void setNumber(String number);

	/**
	 * 设置多媒体对应的日期
	 * 
	 * @param date
	 */
	public void setDate(String date);

	/**
	 * 设置是否为缩略图
	 * 
	 * @param yesno
	 *            是缩略图返回<code>true</code><br/>
	 *            非缩略图返回<code>false</code><br/>
	 * 
	 */
	public void setIsThumbnail(boolean yesno);

	/**
	 * 设置多媒体的数据
	 * 
	 * @param img_data
	 */
	public void setImageData(byte[] img_data);

	/**
	 * 获取多媒体的类型
	 * 
	 * @return
	 */
	public int getType();

	/**
	 * 获取多媒体对应的联系人号码
	 * 
	 * @return
	 */
	public String getNumber();

	/**
	 * 获取多媒体对应的UUID
	 * 
	 * @return
	 */
	public String getUUID();

	/**
	 * 获取多媒体对应的日期<br/>
	 * 
	 * @return
	 */
	public String getDate();

	/**
	 * 获取指定是否为缩略图
	 * 
	 * @return 是缩略图则返回<code>true</code><br/>
	 *         非缩略图则返回 <code>false</code><br/>
	 * 
	 */
	public boolean getIsThumbnail();

	/**
	 * 获取多媒体的数据
	 * 
	 * @return
	 */
	public byte[] getImageData();

}
