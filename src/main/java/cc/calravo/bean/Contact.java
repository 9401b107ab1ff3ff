package cc.calravo.bean;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Contact implements Serializable {
	/**
	 * SelectAdapter shows the signature only when type is 1.
	 */
	public int type = 0; // 0 mobile, 1 DalveRix
	public long contactid;
	public String name;
	public String imageUrl;
	public int isFavorite;
	public String email;

	public String signature; // for dalverix user
	public String devicetoken; // for dalverix user

	public boolean isSection = false; // for section

	public String dalverixPhone;
	public String mobliePhone; // 移动电话
	public String homePhone; // 家庭电话
	/**
	 * SelectAdapter uses headimguri as both the image load key and the view tag.
	 */
	public String headimguri;
	public String sectionName;
	public String searchSection;
}
