/*
 * Stand-in for the device's SMS inbox: Android's telephony provider under authority "sms", a part
 * of the host that Robolectric lacks. It keeps the texts this phone received in its own table and
 * answers queries on content://sms/inbox, notifying content://sms observers as a text arrives. The
 * chat-server stand-in "texts" a sign-in code by appending "<number> <code>" to its SMS file;
 * receive(), which the host runs as it drives the app, delivers each new line addressed to the
 * device's own number (TelephonyManager's line number, -Dline in the start command) as a text.
 * Texts to other numbers don't arrive here, as on a real phone.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;

public class SmsInbox extends ContentProvider {

  private static final Uri INBOX = Uri.parse("content://sms/inbox");
  /** How much of the SMS file has been looked at: texts sent before the device was set up are not its. */
  private static long read;
  private SQLiteDatabase db;

  /** Registers the provider with the host under "sms". */
  public static void register() {
    Robolectric.setupContentProvider(SmsInbox.class, "sms");
    read = OtherPhone.smsFile().length();
  }

  /** Delivers the texts that the stand-in server sent to this device's number since the last look. */
  static void receive(Context context) {
    File file = OtherPhone.smsFile();
    if (file.length() <= read) {
      return;
    }
    String own = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
    // the device's number as given, in any form ("+374...", "0...") that ends the number texted
    String digits = own == null ? "" : own.replaceFirst("^[+0]+", "");
    String text;
    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
      byte[] bytes = new byte[(int) (in.length() - read)];
      in.seek(read);
      in.readFully(bytes);
      text = new String(bytes, StandardCharsets.ISO_8859_1);
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
    // whole lines only; a line still being written is read next time
    text = text.substring(0, text.lastIndexOf('\n') + 1);
    read += text.length();
    for (String line : text.split("\n")) {
      String[] parts = line.trim().split(" ");
      if (parts.length == 2 && !digits.isEmpty() && parts[0].endsWith(digits)) {
        ContentValues values = new ContentValues();
        values.put("address", "CalraVo");
        values.put("body", "Your sign-in code is " + parts[1] + ". Do not share it.");
        values.put("date", System.currentTimeMillis());
        context.getContentResolver().insert(INBOX, values);
      }
    }
  }

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT,"
        + " date INTEGER)");
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    return db.query("sms", projection, selection, args, null, null, order);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    Uri row = Uri.withAppendedPath(INBOX, String.valueOf(db.insert("sms", null, values)));
    getContext().getContentResolver().notifyChange(row, null);
    return row;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    // Nothing is changed and 0 rows are reported, unlike Android's telephony provider, which edits
    // its stored messages.
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return "vnd.android.cursor.dir/sms";
  }
}
