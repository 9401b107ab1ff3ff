package cc.calravo.util;

import cc.calravo.bean.Friend;

import java.util.List;

/**
 * Values shared across screens and services. Constants.class also serves as the lock around the
 * friend lists (ContactFragment).
 */
public class Constants {

	/**
	 * Country calling code ("+" and digits) put in front of local numbers and saved as
	 * SHARE_AREA_CODE. RegesterFragment sets it from the system language (en, zh, ja) or from the
	 * picked country; any other language keeps this value, the same one English gets.
	 */
	public static String COUNTRY_CODE = "+374";

	/** Put in front of the stored device id to form the device token sent with ChangeUserInfo. */
	public static final String DEVICE_PRIX = "android_";

	/** Set once the call log has been cleared; the main screen resets it after reloading. */
	public static boolean ISCLEARED = false;

	/** Preference key of the digest of the uploaded address book. */
	public static final String NEEDUPLOAD = "NEED_UPLOAD_CONTACTS_KEY";

	/**
	 * Separator between pinyin, name and number in a search section. It is the ASCII unit
	 * separator, which users do not type and which has no meaning in LIKE patterns.
	 */
	public static final String SEARCH_SPLID = "\u001F";

	/**
	 * The form of a picture message as the sender writes it, "<img>uuid:date</img>"; other text
	 * that begins with "<img>" is plain text.
	 */
	public static final String PICTURE_MESSAGE = "<img>[^:<]+:[^:<]+</img>";

	/** Friends from the last full address-book upload; null until the reply arrives. */
	public static List<Friend> friends;

	/** Friends whose state changed since the last upload; null until the reply arrives. */
	public static List<Friend> changeFriends;

	/** True once the terms of service were accepted in this process. */
	public static boolean isAgreed = false;
}
