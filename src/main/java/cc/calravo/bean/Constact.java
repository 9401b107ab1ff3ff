package cc.calravo.bean;

/**
 * @Title 联系人
 */

public class Constact {

	/**
	 * Fields are public and unchecked. Here type is a String, unlike the int in Contact.
	 */
	public String name;
	public String signature;
	public String imageUrl;
	public String type;// mobile or dalverix

	public String dalverixPhone;
	public String mobliePhone; // 移动电话
	public String homePhone; // 家庭电话
}
