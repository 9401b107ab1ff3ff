/*
 * Stand-in for the device's picture gallery as the media store shows it (MediaStore.Images, the
 * provider under authority "media"), a part of the host that Robolectric lacks. A picture put on
 * the device with add() gets a content://media/external/images/media/<n> address, the one a
 * gallery app hands back from ACTION_PICK, and a query on that address answers its file path in
 * the DATA column. Like the real provider it answers the "scan_file" call, with which the platform
 * turns a camera request's file:// output into a content:// address that the camera app writes to.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class Gallery extends ContentProvider {

  private static final List<String> paths = new ArrayList<>();

  /** Registers the provider with the host under the media store's authority. */
  public static void register() {
    Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
  }

  /** Puts a picture file in the gallery; returns the address the gallery gives for it. */
  public static synchronized Uri add(File picture) {
    paths.add(picture.getAbsolutePath());
    return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(paths.size()));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    String[] columns = projection != null ? projection : new String[] {MediaStore.Images.Media.DATA};
    MatrixCursor cursor = new MatrixCursor(columns);
    int index = Integer.parseInt(uri.getLastPathSegment()) - 1;
    synchronized (Gallery.class) {
      if (index >= 0 && index < paths.size()) {
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
          row[i] = MediaStore.Images.Media.DATA.equals(columns[i]) ? paths.get(index) : null;
        }
        cursor.addRow(row);
      }
    }
    return cursor;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    Bundle out = new Bundle();
    if ("scan_file".equals(method)) {
      out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
    }
    return out;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    int index = Integer.parseInt(uri.getLastPathSegment()) - 1;
    synchronized (Gallery.class) {
      if (index < 0 || index >= paths.size()) {
        throw new FileNotFoundException(uri.toString());
      }
      return ParcelFileDescriptor.open(new File(paths.get(index)), ParcelFileDescriptor.parseMode(mode));
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Inserting adds nothing and returns null, and update and delete below change nothing either,
    // unlike the real media store, which writes such changes.
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    // Every address reports image/jpeg, whereas the real media store answers the type stored for
    // each item.
    return "image/jpeg";
  }
}
