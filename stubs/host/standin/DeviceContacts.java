/*
 * Stand-in for the device's address book: Android's contacts provider (authority
 * com.android.contacts), a part of the host that Robolectric lacks. It answers the app's queries on
 * ContactsContract.CommonDataKinds.Phone.CONTENT_URI from its own table and notifies observers on
 * change. It holds no contact data of its own: the start command and the tests fill it with add().
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DeviceContacts extends ContentProvider {

  private SQLiteDatabase db;

  /** Registers the provider with the host under com.android.contacts. */
  public static void register() {
    Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
  }

  /** Adds one phone row as a user would in the phone book; returns its contact id. */
  public static long add(String name, String number) {
    ContentValues values = new ContentValues();
    values.put(Phone.DISPLAY_NAME, name);
    values.put(Phone.NUMBER, number);
    values.put(Phone.TYPE, Phone.TYPE_MOBILE);
    Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, values);
    return Long.parseLong(uri.getLastPathSegment());
  }

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE phone (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
        + " display_name TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, sort_key TEXT)");
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    // The uri is ignored, so every query reads the one phone table with its selection used as raw
    // SQL, whereas the real contacts provider picks its data by uri.
    Cursor cursor = db.query("phone", projection, selection, args, null, null, order);
    cursor.setNotificationUri(getContext().getContentResolver(), Phone.CONTENT_URI);
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    values.put(Phone.SORT_KEY_PRIMARY, sortKey(values.getAsString(Phone.DISPLAY_NAME)));
    long id = db.insert("phone", null, values);
    if (!values.containsKey(Phone.CONTACT_ID)) {
      db.execSQL("UPDATE phone SET contact_id = _id WHERE _id = ?", new Object[] {id});
    }
    getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
    return Uri.withAppendedPath(Phone.CONTENT_URI, String.valueOf(id));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    int rows = db.update("phone", values, selection, args);
    getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
    return rows;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    int rows = db.delete("phone", selection, args);
    getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
    return rows;
  }

  @Override
  public String getType(Uri uri) {
    // Every uri gets the single-item type, whereas the real provider gives the directory type for
    // Phone.CONTENT_URI.
    return Phone.CONTENT_ITEM_TYPE;
  }

  /** As the real provider does, a Chinese character sorts by its pinyin: "张三" → "ZHANG 张 SAN 三". */
  static String sortKey(String name) {
    StringBuilder key = new StringBuilder();
    for (char c : (name == null ? "" : name).toCharArray()) {
      String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
      if (pinyin != null && pinyin.length > 0) {
        key.append(pinyin[0].replaceAll("[0-9]", "").toUpperCase()).append(' ').append(c).append(' ');
      } else {
        key.append(c);
      }
    }
    return key.toString().trim();
  }
}
