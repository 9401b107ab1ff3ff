/*
 * Base for the app tests. It runs under Robolectric, prepares the device through Host before each
 * test, shuts the launched app down afterwards, and then hangs up and closes every OtherPhone the
 * test created. Subclasses assign host when they launch the app, create accounts with login or
 * phone, and use waitFor to keep the app running until a condition holds. save and pref read and
 * write the same shared preferences the app uses, with an empty string as the default.
 */
package cc.calravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import cc.calravo.preference.SettingSharedPreference;
import standin.Host;
import standin.OtherPhone;

/** Every job test starts the app from the launcher inside the host stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

  private static final Random RANDOM = new Random();

  /**
   * Stays null until a test launches the app. In that case tearDownHost skips the shutdown.
   */
  protected Host host;
  /** The other phones of this test; they leave after the app has ended. */
  protected final List<OtherPhone> phones = new ArrayList<>();

  @Before
  public void setUpHost() throws Exception {
    Host.prepareDevice();
  }

  @After
  public void tearDownHost() {
    if (host != null) {
      host.shutdown();
    }
    // Phones are closed only after the app has shut down. A phone with a sip engine is hung up
    // first, and one without is only closed.
    for (OtherPhone phone : phones) {
      if (phone.sip != null) {
        phone.sip.Hangup();
      }
      phone.close();
    }
  }

  /** A number nobody has used yet in this run, in convertPrefix form. */
  protected static String fresh() {
    // nextInt(9000000) plus 1000000 always lies between 1000000 and 9999999, so every number is
    // "+3749" followed by seven digits, for example "+37491234567".
    return "+3749" + (1000000 + RANDOM.nextInt(9000000));
  }

  /** Signs a fresh number up through the stand-in server and saves it as the account, as J6 leaves it. */
  protected String login() {
    return login(null, null);
  }

  /** The same, with this name and signature set on sign-up. */
  protected String login(String name, String signature) {
    // The phone signs up, sets the profile only when a name is given, and closes. Its number and
    // password are then saved as this device's account, so the next launch starts logged in.
    OtherPhone me = new OtherPhone(fresh());
    if (name != null) {
      me.profile(name, signature);
    }
    me.close();
    save("USER_PHONE", me.number);
    save("PASSWORD", me.password);
    return me.number;
  }

  /** Another phone signed up with the stand-in server, with a profile, online. */
  protected OtherPhone phone(String name, String signature) {
    OtherPhone phone = new OtherPhone(fresh()).profile(name, signature).online();
    // Keeping the phone in phones lets tearDownHost hang it up and close it.
    phones.add(phone);
    return phone;
  }

  /** Runs the app until the condition holds (at most 10 s). */
  protected void waitFor(BooleanSupplier condition) {
    // The deadline is checked only between polls. Each failed poll gives the app 50 ms of idle
    // time before the next check.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        // host.describe() in the message shows what state the app was in when the wait ran out.
        throw new AssertionError("timed out on " + host.describe());
      }
      host.idle(50);
    }
  }

  /** The condition that this screen is on top. */
  protected BooleanSupplier shows(Class<? extends Activity> screen) {
    // A missing top activity counts as not showing, instead of throwing.
    return () -> host.top() != null && host.top().getClass() == screen;
  }

  protected ShadowNotificationManager notifications() {
    return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  /** A picture file on the device's storage, as a camera leaves it. */
  protected static File picture(String name, int color) throws Exception {
    // The DCIM folder is created first so that the output stream can open the file.
    File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
    file.getParentFile().mkdirs();
    // A 40×30 bitmap in one colour, written as a JPEG at quality 90.
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return file;
  }

  /**
   * Taps OK on the confirm dialog and, once the worker it starts has done its part, lays the list
   * out again before the UI thread runs on, as a frame may come at any time.
   */
  protected void confirmWhileLaidOut(ListView list, BooleanSupplier workerDone) throws InterruptedException {
    ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).runOneTask(); // the OK listener starts the worker
    // Polls for up to 500 × 10 ms, about 5 s. If the worker never reports done, the method goes on
    // anyway.
    for (int i = 0; i < 500 && !workerDone.getAsBoolean(); i++) {
      Thread.sleep(10);
    }
    Thread.sleep(300);
    // Moving the bottom edge down one pixel changes the bounds, so the list really lays out again
    // rather than skipping an unchanged layout.
    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
    host.idle(500);
  }

  protected void save(String key, String value) {
    SettingSharedPreference.getSharedPreferenceUtils().saveDate(
        org.robolectric.RuntimeEnvironment.getApplication(), key, value);
  }

  protected String pref(String key) {
    // Returns "" for a key that was never saved. Tests compare against that to mean not set.
    return SettingSharedPreference.getSharedPreferenceUtils().getDate(
        org.robolectric.RuntimeEnvironment.getApplication(), key, "");
  }
}
