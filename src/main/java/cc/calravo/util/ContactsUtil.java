/*
 * Reads the device's phone-number rows from the Android contacts provider and turns them into the
 * app's Contact objects, a change check, and lookups by number or contact id. getContacts builds
 * the list shown to the user: each row gets a section from its sort key and a lowercased search
 * string, and its number is normalized with convertPrefix; if that number is in the friend
 * database, the friend's extra fields are copied in. checkUPload and saveCheckCode share the
 * static preBase: the first computes a Base64 fingerprint of all numbers and keeps it there, and
 * the second persists it, so they must be called in that order. Failures are caught, printed, and
 * turned into null or default results.
 */
package cc.calravo.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents;
import android.text.TextUtils;
import android.util.Base64;

import cc.calravo.bean.Contact;
import cc.calravo.bean.UserPhone;
import cc.calravo.db.DalveRixDataBase;
import cc.calravo.preference.SettingSharedPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.dalverix.rpc.impl.ContactListImpl;

public class ContactsUtil {
  /**
   * Fingerprint from the last checkUPload call that found the contacts changed; it is null when
   * they matched the saved one or when nothing was computed, and then saveCheckCode writes
   * nothing.
   */
  public static String preBase;

  private static final String TAG = ContactsUtil.class.getSimpleName();

  /**
   * The order matters because the code reads these columns by index: 0 name, 1 contact id, 2
   * number, 3 sort key.
   */
  private static final String[] PHONES_PROJECTION = new String[] {Phone.DISPLAY_NAME,
      Phone.CONTACT_ID, Phone.NUMBER, Phone.SORT_KEY_PRIMARY};

  /**
   * Allowed section labels, each mapped to itself: the 26 upper-case letters and "#". Lookups are
   * case-sensitive, so "a" is not found.
   */
  private static HashMap<String, String> setionMap =
      new HashMap<String, String>();
  static {
    setionMap.put("A", "A");
    setionMap.put("B", "B");
    setionMap.put("C", "C");
    setionMap.put("D", "D");
    setionMap.put("E", "E");
    setionMap.put("F", "F");
    setionMap.put("G", "G");
    setionMap.put("H", "H");
    setionMap.put("I", "I");
    setionMap.put("J", "J");
    setionMap.put("K", "K");
    setionMap.put("L", "L");
    setionMap.put("M", "M");
    setionMap.put("N", "N");
    setionMap.put("O", "O");
    setionMap.put("P", "P");
    setionMap.put("Q", "Q");
    setionMap.put("R", "R");
    setionMap.put("S", "S");
    setionMap.put("T", "T");
    setionMap.put("U", "U");
    setionMap.put("V", "V");
    setionMap.put("W", "W");
    setionMap.put("X", "X");
    setionMap.put("Y", "Y");
    setionMap.put("Z", "Z");
    setionMap.put("#", "#");
  }

  /*
   * get contacts
   */
  public static List<Contact> getContacts(Context context) {
    // Null here, as for no rows and for any exception caught below.
    if (context == null) {
      return null;
    }

    ContentResolver resolver = context.getContentResolver();
    Cursor phoneCursor = null;
    try {
      String language = Locale.getDefault().getLanguage();
      // Rows come back ordered by the localized sort key, so lettered entries are appended in that
      // order.
      phoneCursor = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION,
          null, null, Phone.SORT_KEY_PRIMARY + " COLLATE " + "LOCALIZED asc");
      // A null cursor or zero rows falls through to the final return null.
      if (phoneCursor != null && phoneCursor.getCount() > 0) {
        List<Contact> phoneContacts = new ArrayList<Contact>();
        // Country code used to normalize numbers before the friend lookup, read with
        // Constants.COUNTRY_CODE passed as the default.
        String code =
            SettingSharedPreference.getSharedPreferenceUtils().getDate(context, "SHARE_AREA_CODE",
                Constants.COUNTRY_CODE);
        // Loaded once before the loop so every row is checked against the same list rather than
        // querying per row.
        List<String> friendNumbers = DalveRixDataBase.getDalveRixDataBase().getFriendNumbers(context.getContentResolver());
        while (phoneCursor.moveToNext()) {

          Long contactid = phoneCursor.getLong(1);
          // Spaces and dashes are stripped, e.g. "123-456 78" becomes "12345678"; mobliePhone
          // keeps this form, not the prefixed one made below.
          String contactNumber =
              phoneCursor.getString(2).replaceAll(" ", "")
                  .replaceAll("-", "");
          String contactName = phoneCursor.getString(0);
          Contact contact = new Contact();
          contact.contactid = contactid;
          contact.name = contactName;
          contact.mobliePhone = contactNumber;
          contact.sectionName = phoneCursor.getString(3);
          Debug.i(TAG, "当前手机系统语言：" + language);
          // Only for Chinese is the pinyin of the name put in front, so a search by romanized
          // spelling also matches; other languages search by name and number only.
          if ("zh".equals(language)) {
            contact.searchSection =
                Pinyin4jUtil.toPinYin(contactName) + Constants.SEARCH_SPLID
                    + contactName + Constants.SEARCH_SPLID + contactNumber;
          } else {

            contact.searchSection =
                contactName + Constants.SEARCH_SPLID + contactNumber;
          }

          // Lowercased with a fixed English locale so case folding does not depend on the device
          // language.
          contact.searchSection = contact.searchSection.toLowerCase(Locale.ENGLISH);
          // An empty sort key, or one whose first character is not an ASCII letter (e.g. a digit
          // or a non-Latin character), is filed under "#"; otherwise sectionName keeps the whole
          // sort key, not just its first letter.
          if (TextUtils.isEmpty(contact.sectionName)) {
            contact.sectionName = "#";
          }

          boolean isMatch = Pattern.matches("[a-zA-Z]", contact.sectionName.substring(0, 1));
          if (!isMatch) {
            contact.sectionName = "#";
          }
          // Normalized only for the friend lookup, e.g. with code "+44" both "0712" and "0044712"
          // become "+44712".
          contactNumber = convertPrefix(contactNumber, code);
          if (friendNumbers != null && friendNumbers.contains(contactNumber)) {
          	// A matched contact takes the friend record's account fields and type 1, and keeps the
          	// name and number from the device.
          	Contact friend = DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(resolver, contactNumber);
          	contact.dalverixPhone = friend.dalverixPhone;
          	contact.email = friend.email;
          	contact.devicetoken = friend.devicetoken;
          	contact.headimguri = friend.headimguri;
          	contact.signature = friend.signature;
          	contact.isFavorite = friend.isFavorite;
          	contact.type = 1;
            Debug.i("ContactsUtil", "dalverixPhone = " + contact.dalverixPhone + " headimguri="+ contact.headimguri);
          }
          Debug.i(TAG, "contact   charAt="
              + contact.sectionName.charAt(0) + "    contact.sectionName="
              + contact.sectionName);
          // "#" entries are inserted at the front, so they precede all lettered ones and end up in
          // reverse cursor order among themselves.
          if ("#".equals(contact.sectionName.substring(0, 1))) {
            phoneContacts.add(0, contact);
          } else {
            phoneContacts.add(contact);
          }

        }
        return phoneContacts;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (phoneCursor != null) {
        phoneCursor.close();
      }
    }
    return null;
  }

  /**
   * Persists the fingerprint kept by the last checkUPload under NEEDUPLOAD; it depends on the
   * shared preBase, so call it after checkUPload.
   */
  public static void saveCheckCode(Context context) {
    if (preBase != null) {
      SettingSharedPreference.getSharedPreferenceUtils().saveDate(context, Constants.NEEDUPLOAD, preBase);
    }
  }

  public static boolean checkUPload(Context context) {
    // Starts true, so no rows, an empty concatenation, a missing saved value or an exception all
    // report that an upload is needed; only an exact fingerprint match gives false.
    boolean isNeed = true;
    ContentResolver resolver = context.getContentResolver();
    Cursor phoneCursor = null;
    try {
      phoneCursor = resolver.query(Phone.CONTENT_URI, new String[] {Phone.NUMBER}, null, null,
          Phone.SORT_KEY_PRIMARY + " COLLATE " + "LOCALIZED asc");
      if (phoneCursor != null && phoneCursor.getCount() > 0) {
        // Saved fingerprint; empty when none was stored, which counts as changed.
        String code =
            SettingSharedPreference.getSharedPreferenceUtils().getDate(context, Constants.NEEDUPLOAD, "");
        String connectStr = "";
        while (phoneCursor.moveToNext()) {

          String contactNumber =
              phoneCursor.getString(0).replaceAll(" ", "")
                  .replaceAll("-", "");
          // Numbers are joined without separator in sort-key order, so editing, adding or
          // reordering numbers changes the fingerprint.
          connectStr = connectStr + contactNumber;
        }
        if (!TextUtils.isEmpty(connectStr)) {
          String base = Base64.encodeToString(connectStr.getBytes(), Base64.DEFAULT);
          preBase = base;
          Debug.i("CONTACT", " 原base=" + base + " 新code=" + code);
          if (TextUtils.isEmpty(code)) {
            isNeed = true;
          } else if (code.equals(base)) {
            isNeed = false;
            // Cleared on a match so a following saveCheckCode leaves the saved value alone.
            preBase = null;
          } else {
            isNeed = true;
          }

        } else {
          isNeed = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (phoneCursor != null) {
        phoneCursor.close();
      }
    }
    return isNeed;
  }

  /**
   * Returns {name, type label} for a row whose raw NUMBER equals searchNumber exactly, or null
   * when none matches; the number is not normalized, so "123 45" does not match a stored "12345".
   * data[0] stays null for an empty name, and after an exception the partly filled array is
   * returned.
   */
  public static String[] getContactByNumber(Context context,
      String searchNumber) {

    ContentResolver resolver = context.getContentResolver();
    Cursor phoneCursor = null;
    // 得到手机通讯录联系人信息
    String[] data = new String[2];
    try {

      phoneCursor =
          resolver
              .query(Phone.CONTENT_URI, PHONES_PROJECTION,
                  Phone.NUMBER + " = ?", new String[] {String.valueOf(searchNumber)},
                  Phone.SORT_KEY_PRIMARY + " COLLATE " + "LOCALIZED asc");
      if (phoneCursor != null && phoneCursor.getCount() > 0) {
        String id = "";
        // Only the first matching row is used; if several contacts share the number, the sort-key
        // order decides which one.
        if (phoneCursor.moveToFirst()) {
          Long contactid = phoneCursor.getLong(1);
          phoneCursor.getString(2).replaceAll(" ", "")
              .replaceAll("-", "");
          String contactName = phoneCursor.getString(0);
          if (!TextUtils.isEmpty(contactName)) {
            data[0] = contactName;
          }
          id = contactid + "";
        }
        // Looking up by both number and contact id gives this contact's label even when other
        // contacts share the number; id stays "" if moveToFirst failed.
        String type = getPhoneTypeByNumber(context, searchNumber, id);
        Debug.i("CONTACT", " type=" + type);
        data[1] = type;
      } else {
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (phoneCursor != null) {
        phoneCursor.close();
      }
    }

    return data;
  }

  /**
   * Rewrites a number to international form: a leading "00" becomes "+", a single leading "0" is
   * replaced by countryCode, any other number without "+" gets countryCode prepended, and "+"
   * numbers stay unchanged; null or empty input is returned as is. E.g. code "+44" turns "12345"
   * into "+4412345".
   */
  public static String convertPrefix(String number, String countryCode) {
    if (!TextUtils.isEmpty(number)) {
      int nLen = number.length();
      String convertStr = number;
      if (number.startsWith("00")) {
        convertStr = "+" + number.substring("00".length(), nLen);
      } else if (number.startsWith("0")) {
        convertStr =
            countryCode + number.substring("0".length(), nLen);
      } else if (!number.startsWith("+")) {
        convertStr = countryCode + number;
      }
      number = convertStr;
    }

    return number;
  }

  public String producess(String name) {
    int len = name.length();
    for (int index = 0; index < len; index++) {

    }
    return null;
  }

  /**
   * Returns the label itself for A to Z and "#", and null for anything else, including lower-case
   * letters.
   */
  public static String isHasSection(String sectionName) {
    String name = setionMap.get(sectionName);
    if (name != null) {
      return setionMap.get(sectionName);
    } else {
      return null;
    }
  }

  /*
   * get contacts
   */
  public static ContactListImpl getContactListImpl(Context context) {
    // Builds name and normalized-number pairs in sort-key order, with the same stripping and
    // convertPrefix as getContacts; returns null for no rows or on an exception.
    ContactListImpl list = null;
    ContentResolver resolver = context.getContentResolver();
    Cursor phoneCursor = null;
    String code =
        SettingSharedPreference.getSharedPreferenceUtils().getDate(context, "SHARE_AREA_CODE",
            Constants.COUNTRY_CODE);
    try {
      phoneCursor =
          resolver.query(Phone.CONTENT_URI, new String[] {Phone.DISPLAY_NAME,
              Phone.NUMBER}, null, null,
              Phone.SORT_KEY_PRIMARY + " COLLATE " + "LOCALIZED asc");
      if (phoneCursor != null && phoneCursor.getCount() > 0) {
        List<Contact> phoneContacts = new ArrayList<Contact>();
        list = new ContactListImpl();
        String connectStr = "";
        while (phoneCursor.moveToNext()) {
          String contactName = phoneCursor.getString(0);
          String contactNumber =
              phoneCursor.getString(1).replaceAll(" ", "")
                  .replaceAll("-", "");
          contactNumber = convertPrefix(contactNumber, code);
          list.addContact(contactName, contactNumber);
          connectStr = connectStr + contactNumber;
        }

        return list;

      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (phoneCursor != null) {
        phoneCursor.close();
      }
    }
    return null;
  }

  /**
   * Orders contacts by sectionName, comparing chars by UTF-16 value; when one name is a prefix of
   * the other, the shorter comes first, e.g. "AB" before "ABC" (at i = 1, the last shared index, 2
   * < 3 gives -1). If either name is empty, the loop does not run and the result is 0.
   */
  static class ComparaName implements Comparator<Contact> {
    @Override
    public int compare(Contact lhs, Contact rhs) {

      char[] lchars = lhs.sectionName.toCharArray();
      char[] rchars = rhs.sectionName.toCharArray();
      int llen = lchars.length;
      int rlen = rchars.length;
      int len = Math.min(llen, rlen);
      int compare = 0;
      for (int i = 0; i < len; i++) {
        if (lchars[i] < rchars[i]) {
          return -1;
        } else if (lchars[i] != rchars[i]) {
          return 1;
        } else {
          if (i == len - 1) {
            if (llen < rlen) {
              return -1;
            } else if (llen == rlen) {
              return 0;
            } else {
              return 1;
            }
          } else {
            continue;
          }
        }
      }

      return compare;
    }

  }

  /**
   * Sorts the given array in place and returns a fixed-size list view backed by that same array.
   */
  public static List<Contact> sort(Contact[] data) {

    Arrays.sort(data, new ComparaName());

    return Arrays.asList(data);
  }

  /**
   * Opens the screen for adding a new contact.
   */
  public static void generateNewContact(Activity activity) {
    Intent intent = new Intent(Intents.Insert.ACTION);
    intent.setType("vnd.android.cursor.dir/person");
    intent.setType("vnd.android.cursor.dir/contact");
    intent.setType("vnd.android.cursor.dir/raw_contact");
    activity.startActivity(intent);
  }

  /**
   * Opens the screen for adding a new contact with the given number filled in.
   */
  public static void generateNewContact(Activity activity, String number) {
    Intent intent = new Intent(Intents.Insert.ACTION);
    intent.setType("vnd.android.cursor.dir/person");
    intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
    activity.startActivity(intent);
  }

  /**
   * Opens the edit screen of the given contact.
   */
  public static void editContact(long contactId, Activity activity) {
    Intent intent =
        new Intent(Intent.ACTION_EDIT,
            Uri.withAppendedPath(Contacts.CONTENT_URI,
                String.valueOf(contactId)));
    activity.startActivity(intent);
  }

  /**
   * Returns the localized type label of the first row matching both number and contact id. For the
   * custom type, getTypeLabel returns the given fallback "error", and those rows are skipped; if
   * all rows are skipped the result is "error", with no rows it is "", and a null cursor or an
   * exception gives null.
   */
  public static String getPhoneTypeByNumber(Context context, String searchNumber,
						String conactid) {

    ContentResolver resolver = context.getContentResolver();
    Cursor phoneCursor = null;
    // 得到手机通讯录联系人信息
    String strPhoneType = "";
    phoneCursor = resolver.query(Phone.CONTENT_URI, null, Phone.NUMBER + " = ? AND "
	    + Phone.CONTACT_ID + " = ?",
        new String[] {String.valueOf(searchNumber), String.valueOf(conactid)}, null);

    if (phoneCursor != null) {
      try {
        while (phoneCursor.moveToNext()) {

          phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
          // TYPE is read as a string and parsed; a non-numeric value throws, ends in the catch and
          // yields null.
          String strPhoneNumberType =
              phoneCursor.getString(phoneCursor.getColumnIndex(Phone.TYPE));
          CharSequence fallbackLabel = "error";
          strPhoneType =
              Phone.getTypeLabel(context.getResources(),
                  Integer.parseInt(strPhoneNumberType), fallbackLabel).toString();
          if ("error".equals(strPhoneType)) {
            continue;
          }
          return strPhoneType;

        }
        return strPhoneType;
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (phoneCursor != null) {
          phoneCursor.close();
        }
      }
    }
    return null;
  }

  /**
   * Lists each typed number of one contact as UserPhone(label, number), skipping custom-typed rows
   * as getPhoneTypeByNumber does; gives an empty list when none remain, and null for a null cursor
   * or an exception.
   */
  public static List<UserPhone> getContact(Activity activity,
      String contactId) {

    ContentResolver resolver = activity.getContentResolver();
    Cursor phoneCursor = null;
    // 得到手机通讯录联系人信息
    phoneCursor = resolver.query(Phone.CONTENT_URI, null,
        Phone.CONTACT_ID + " = ?", new String[] {String.valueOf(contactId)}, null);
    if (phoneCursor != null) {
      List<UserPhone> phoneList = new ArrayList<UserPhone>();
      try {
        while (phoneCursor.moveToNext()) {

          String strPhoneNumber =
              phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
          String strPhoneNumberType =
              phoneCursor.getString(phoneCursor.getColumnIndex(Phone.TYPE));
          CharSequence fallbackLabel = "error";
          String strPhoneType =
              Phone.getTypeLabel(activity.getResources(),
                  Integer.parseInt(strPhoneNumberType), fallbackLabel).toString();
          if ("error".equals(strPhoneType)) {
            continue;
          }
          UserPhone phone = new UserPhone(strPhoneType, strPhoneNumber);
          phoneList.add(phone);

        }
        return phoneList;
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (phoneCursor != null) {
          phoneCursor.close();
        }
      }
    }
    return null;
  }
}
