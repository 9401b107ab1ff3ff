/*
 * Stand-in for the parts of Android's system server that Robolectric leaves out: it starts the
 * activities and services the app asks for, keeps the back stack, hands results back to the
 * activity that asked, and drives the main looper in step with real time (the app's RPC and SIP
 * engines run on their own timer threads). Intents for other apps (dialler, SMS, camera, gallery,
 * contacts editor, installer) are kept in outside; reply() answers the last one that wants a result.
 * It also reads the screen as a user sees it: the visible texts, clicks by text or id, typing, Back.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class Host {

  /** One activity on the back stack and the request it answers (-1 for none). */
  private static class Record {
    final ActivityController<? extends Activity> controller;
    final Record caller;
    final int requestCode;
    /** Paused and stopped (below another screen, or behind Home), not yet shown again. */
    boolean stopped;

    Record(ActivityController<? extends Activity> controller, Record caller, int requestCode) {
      this.controller = controller;
      this.caller = caller;
      this.requestCode = requestCode;
    }
  }

  /** The host of the app now running, if any. */
  public static Host current;

  public final Application app = RuntimeEnvironment.getApplication();
  public final List<Intent> outside = new ArrayList<>();
  private final List<Record> stack = new ArrayList<>();
  private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  private Record outsideCaller;
  private int outsideRequest = -1;

  /**
   * Sets the device up as a phone would be before the app is installed: its id, mounted storage,
   * the address book, the SMS inbox, the picture gallery with its gallery and camera apps, the web
   * hosts and the sounds its media player can play.
   */
  public static void prepareDevice() throws java.io.IOException {
    newProcess();
    // The device id is one fixed string on every run, whereas a real device has its own
    // ANDROID_ID.
    android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        android.provider.Settings.Secure.ANDROID_ID, "5a1e0d3c9b7f2468");
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    DeviceContacts.register();
    SmsInbox.register();
    Gallery.register();
    // one gallery app (ACTION_PICK of an image) and one camera app (ACTION_IMAGE_CAPTURE)
    try {
      installApp("com.example.gallery.Pick", new android.content.IntentFilter(Intent.ACTION_PICK, "image/*"));
    } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
      throw new IllegalStateException(e);
    }
    installApp("com.example.camera.Capture",
        new android.content.IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE));
    WebHost.start();
    // Its media player plays the app's own sounds (res/raw), opened as MediaPlayer.create(ctx, id) does.
    try {
      String pkg = RuntimeEnvironment.getApplication().getPackageName();
      for (java.lang.reflect.Field raw : Class.forName(pkg + ".R$raw").getFields()) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + raw.getInt(null)),
            new ShadowMediaPlayer.MediaInfo(1000, 0));
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Installs another app's activity (package: the class name's own) that answers this filter. */
  private static void installApp(String activity, android.content.IntentFilter filter) {
    org.robolectric.shadows.ShadowPackageManager apps =
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    android.content.ComponentName component =
        new android.content.ComponentName(activity.substring(0, activity.lastIndexOf('.')), activity);
    apps.addActivityIfNotPresent(component);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    apps.addIntentFilterForActivity(component, filter);
  }

  /** The values the app's static fields had as their classes were loaded, by field. */
  private static final Map<java.lang.reflect.Field, Object> FIRST_VALUES = new LinkedHashMap<>();

  /**
   * The app's classes stay loaded for the whole run in the one sandbox, so their static state
   * (services, engine cores, listeners, singletons holding a Context, cached settings, the country
   * code picked) is set back to what a new process starts with: the values of the first call.
   */
  public static void newProcess() {
    // the last process's threads die with it: a call timer left running would post to it
    cc.calravo.util.TimeProcess.getInstance().stopTimer();
    // and it shows no screen yet
    ((Set<?>) ReflectionHelpers.getStaticField(cc.calravo.util.UIUtils.class, "shownActivities")).clear();
    String[][] statics = {
        {"cc.calravo.service.RPCService", "rpcInstance", "dalveRixRPCListener", "rpc"},
        {"cc.calravo.service.PhoneService", "the_service_instance_", "the_sipengine_",
            "the_ui_event_linstener_"},
        {"cc.calravo.ui.activity.CalraVoActivity", "the_sipengine", "reCallCount"},
        {"cc.calravo.util.Constants", "friends", "changeFriends", "isAgreed", "ISCLEARED", "COUNTRY_CODE"},
        {"cc.calravo.preference.SettingSharedPreference", "instance"},
        {"cc.calravo.util.TimeProcess", "instance"},
        {"cc.calravo.util.PlaySoundPool", "instance"},
        {"cc.calravo.util.BitmapUtil", "instance"},
        {"cc.calravo.db.MsgChatManager", "instance"},
        {"cc.calravo.db.DalveRixDataBase", "instance"},
        {"cc.calravo.util.ContactsUtil", "preBase"}};
    try {
      if (FIRST_VALUES.isEmpty()) {
        for (String[] owner : statics) {
          for (int i = 1; i < owner.length; i++) {
            java.lang.reflect.Field field = Class.forName(owner[0]).getDeclaredField(owner[i]);
            field.setAccessible(true);
            FIRST_VALUES.put(field, field.get(null));
          }
        }
      }
      for (Map.Entry<java.lang.reflect.Field, Object> first : FIRST_VALUES.entrySet()) {
        first.getKey().set(null, first.getValue());
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Starts the app as the launcher does and lets it run for the given time. */
  public static Host launch(long millis) {
    Host host = new Host();
    current = host;
    Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
    host.start(launcher, null, -1);
    host.idle(millis);
    return host;
  }

  public Activity top() {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
  }

  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> type) {
    ServiceController<? extends Service> c = services.get(type.getName());
    return c == null ? null : (T) c.get();
  }

  /** Runs the main looper and the host's own work for about the given real time. */
  public void idle(long millis) {
    long end = System.currentTimeMillis() + millis;
    do {
      pump();
      ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
      pump();
      sleep(10);
    } while (System.currentTimeMillis() < end);
  }

  private void pump() {
    ShadowApplication shadowApp = shadowOf(app);
    boolean busy = true;
    while (busy) {
      busy = false;
      Intent intent;
      while ((intent = shadowApp.getNextStartedService()) != null) {
        startService(intent);
        busy = true;
      }
      while ((intent = shadowApp.getNextStoppedService()) != null) {
        stopService(intent.getComponent().getClassName());
        busy = true;
      }
      for (String name : new ArrayList<>(services.keySet())) {
        if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
          stopService(name);
        }
      }
      IntentForResult started;
      while ((started = shadowApp.getNextStartedActivityForResult()) != null) {
        Record caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        start(started.intent, caller, started.requestCode);
        busy = true;
      }
      for (int i = stack.size() - 1; i >= 0; i--) {
        if (i < stack.size() && stack.get(i).controller.get().isFinishing()) {
          finish(stack.get(i));
          busy = true;
        }
      }
    }
    SmsInbox.receive(app);
  }

  private void start(Intent intent, Record caller, int requestCode) {
    if (intent.getComponent() == null
        || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
      Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      // Any intent for another package is only recorded here and no other app's screen starts,
      // unlike Android, which resolves it to an installed activity or throws
      // ActivityNotFoundException when none matches.
      outside.add(inner != null ? inner : intent);
      if (requestCode >= 0) {
        outsideCaller = caller;
        outsideRequest = requestCode;
      }
      return;
    }
    String name = intent.getComponent().getClassName();
    // Only the intent's flags choose how the back stack changes; a launchMode declared in the
    // manifest (singleTop, singleTask, singleInstance) is ignored here, whereas Android applies
    // it.
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
      for (int i = 0; i < stack.size(); i++) {
        if (stack.get(i).controller.get().getClass().getName().equals(name)) {
          while (stack.size() > i + 1) {
            stack.get(stack.size() - 1).controller.get().finish();
            finish(stack.get(stack.size() - 1));
          }
          if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            stack.get(i).controller.newIntent(intent);
            show(stack.get(i));
            return;
          }
          // without SINGLE_TOP a standard activity is finished too and made anew with the intent
          stack.get(i).controller.get().finish();
          finish(stack.get(i));
          break;
        }
      }
    }
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
      // the screen the task already has comes to the front and gets the intent; none is made
      for (Record record : stack) {
        if (record.controller.get().getClass().getName().equals(name) && !record.controller.get().isFinishing()) {
          if (record != stack.get(stack.size() - 1)) {
            hide(stack.get(stack.size() - 1));
            stack.remove(record);
            stack.add(record);
          }
          record.controller.newIntent(intent);
          show(record);
          return;
        }
      }
    }
    Activity below = top();
    if (below != null && !below.isFinishing()) {
      // The screen below is paused and stopped before the new one is created, whereas Android
      // stops it only after the new screen has resumed.
      hide(stack.get(stack.size() - 1));
    }
    try {
      Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
      stack.add(new Record(controller, caller, requestCode));
      controller.setup();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private void finish(Record record) {
    int index = stack.indexOf(record);
    if (index < 0) {
      return;
    }
    boolean wasTop = index == stack.size() - 1;
    stack.remove(index);
    Activity activity = record.controller.get();
    // The finishing screen is stopped and destroyed before its caller gets the result and resumes,
    // whereas Android resumes the caller first and stops and destroys the finished screen
    // afterwards.
    hide(record);
    record.controller.destroy();
    if (record.requestCode >= 0 && stack.contains(record.caller)) {
      shadowOf(record.caller.controller.get()).callOnActivityResult(record.requestCode,
          shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }
    if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
      show(stack.get(stack.size() - 1));
    }
  }

  /** Pauses and stops a screen that shows; one already stopped is left as it is. */
  private static void hide(Record record) {
    if (!record.stopped) {
      record.controller.pause().stop();
      record.stopped = true;
    }
  }

  /** Restarts and resumes a stopped screen; one that shows is left as it is. */
  private static void show(Record record) {
    if (record.stopped) {
      record.controller.restart().resume();
      record.stopped = false;
    }
  }

  private void startService(Intent intent) {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = services.get(name);
    try {
      if (controller == null) {
        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
        services.put(name, controller);
        controller.create();
      }
      // Every start passes start id 1, whereas Android gives each start command of a running
      // service a new, increasing id.
      controller.withIntent(intent).startCommand(0, 1);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private void stopService(String name) {
    ServiceController<? extends Service> controller = services.remove(name);
    if (controller != null) {
      controller.destroy();
    }
  }

  /** The other app answers the last request for a result (camera, gallery). */
  public void reply(int resultCode, Intent data) {
    // Only the last outside request for a result is answered, so earlier ones are dropped, whereas
    // Android returns a result to every request.
    shadowOf(outsideCaller.controller.get()).callOnActivityResult(outsideRequest, resultCode, data);
    outsideCaller = null;
    idle(100);
  }

  /**
   * Stops every service and then finishes every activity, as when the process ends. The services'
   * engine timers ("SipEngine scheduler") are cancelled as they stop, but a task already running
   * goes on and may still call into the screens: its thread is waited for, and what it posted is
   * handled, while the screens are still there.
   */
  public void shutdown() {
    // Services and screens are destroyed with their callbacks run, whereas a real process that
    // ends calls none of them.
    for (String name : new ArrayList<>(services.keySet())) {
      stopService(name);
    }
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("SipEngine scheduler")) {
        try {
          thread.join(5000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
    idle(0);
    while (!stack.isEmpty()) {
      Record record = stack.get(stack.size() - 1);
      record.controller.get().finish();
      finish(record);
    }
    idle(50);
    current = null;
  }

  // ---- the screen as a user sees it ----

  public Dialog dialog() {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) {
      if (shown.get(i).isShowing()) {
        return shown.get(i);
      }
    }
    return null;
  }

  private View window() {
    Dialog dialog = dialog();
    return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
  }

  public int id(String name) {
    return app.getResources().getIdentifier(name, "id", app.getPackageName());
  }

  /** The view with this id that shows (several pages of a screen may use one id), else any. */
  public <T extends View> T view(int id) {
    T view = shown(window(), id);
    if (view == null) {
      view = window().findViewById(id);
    }
    return view != null ? view : top().findViewById(id);
  }

  @SuppressWarnings("unchecked")
  private static <T extends View> T shown(View view, int id) {
    if (!view.isShown()) {
      return null;
    }
    if (view.getId() == id) {
      return (T) view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = shown(group.getChildAt(i), id);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The visible texts of the top window, in screen order. */
  public List<String> texts() {
    List<String> texts = new ArrayList<>();
    collect(window(), texts);
    return texts;
  }

  private static void collect(View view, List<String> texts) {
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText()
          : text.getHint();
      if (shown != null && shown.length() > 0) {
        texts.add(shown.toString());
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), texts);
      }
    }
  }

  public String describe() {
    Dialog dialog = dialog();
    return (top() == null ? "(no screen)" : top().getClass().getSimpleName())
        + (dialog != null ? " + dialog" : "") + ": " + texts();
  }

  View find(View view, String text) {
    if (!view.isShown()) {
      return null;
    }
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = find(group.getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Taps the visible view showing this text (or its nearest clickable parent). */
  public void click(String text) {
    View view = find(window(), text);
    if (view == null) {
      throw new AssertionError("no \"" + text + "\" on " + describe());
    }
    while (!view.isClickable() && view.getParent() instanceof View) {
      view = (View) view.getParent();
    }
    tap(view);
  }

  public void click(int id) {
    View view = view(id);
    if (view == null || !view.isShown()) {
      throw new AssertionError("no view " + id + " shown on " + describe());
    }
    tap(view);
  }

  private void tap(View view) {
    view.performClick();
    idle(100);
  }

  /** Taps column N of the main screen's tab bar, which reacts to a touch only. */
  public void tab(int n) {
    View bar = view(id("view_tabview"));
    float x = bar.getWidth() * (n * 2 + 1) / 10f;
    bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x,
        bar.getHeight() / 2f, 0));
    bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x,
        bar.getHeight() / 2f, 0));
    idle(500);
  }

  public void clickItem(int listId, int position) {
    AdapterView<?> list = view(listId);
    list.performItemClick(list.getAdapter().getView(position, null, list), position,
        list.getAdapter().getItemId(position));
    idle(100);
  }

  public void type(int id, String text) {
    ((EditText) view(id)).setText(text);
    idle(50);
  }

  public void back() {
    Dialog dialog = dialog();
    if (dialog != null) {
      dialog.cancel();
    } else {
      top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
    idle(100);
  }

  /** The screen on top is made anew from its saved state, as on a rotation; the host follows the new one. */
  public void rotate() {
    // The screen is recreated without changing the configuration, so the orientation stays as it
    // was, unlike a real rotation.
    stack.get(stack.size() - 1).controller.recreate();
    idle(300);
  }

  /** The user presses Home: the screen on top pauses and stops; the app runs on behind it. */
  public void home() {
    hide(stack.get(stack.size() - 1));
    idle(100);
  }

  /** Saves a picture of the top window as a PNG. */
  public void screenshot(String path) throws Exception {
    View decor = window();
    if (decor.getWidth() == 0) {
      decor.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
      decor.layout(0, 0, 320, 470);
    }
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(path)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
