/*
 * The README's start command: starts the app under Robolectric (its host) from the launcher intent,
 * as a user would, then follows the steps given in -Dsteps and prints each screen with its visible
 * texts; the last screen is saved as target/screen.png. Not part of the test suite (the pom leaves
 * it out); run it with: mvn -q test -Dtest=StartApp [-Dcontacts=...] [-Dsteps=...]
 *   -Dcontacts="Ann Lee=+37410000001;张三=13800138000"   phone-book entries (name=number)
 *   -Dlogin=+37410000009   sign this number up with the stand-in server (as OtherPhone does) and save
 *      it with its SMS code as USER_PHONE/PASSWORD before the launch: the app starts logged in
 *   -Dsteps="wait 1000;click Continue;type et_phone_num 10000002;back;item lv_honey 0;show"
 *      click TEXT | click #id_name | type id_name TEXT | item list_id_name POSITION | back | wait MS | show
 *      push JSON: the push service hands the app this payload (GCM intent, extra "message");
 *      tap-notification: the user opens the last push notification; tab N: the main screen's tab N
 *      (0 messages .. 4 more); switch LABEL: the on/off switch of that settings row
 */
package standin;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    Host.prepareDevice();
    for (String entry : System.getProperty("contacts", "").split(";")) {
      if (entry.contains("=")) {
        DeviceContacts.add(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
      }
    }
    String login = System.getProperty("login", "");
    if (!login.isEmpty()) {
      OtherPhone me = new OtherPhone(login);
      me.close();
      cc.calravo.preference.SettingSharedPreference prefs =
          cc.calravo.preference.SettingSharedPreference.getSharedPreferenceUtils();
      prefs.saveDate(org.robolectric.RuntimeEnvironment.getApplication(), "USER_PHONE", login);
      prefs.saveDate(org.robolectric.RuntimeEnvironment.getApplication(), "PASSWORD", me.password);
    }
    Host host = Host.launch(1500);
    System.out.println("start -> " + host.describe());
    for (String step : System.getProperty("steps", "").split(";")) {
      String[] words = step.trim().split(" ", 3);
      switch (words[0]) {
        case "click":
          String what = step.trim().substring(6);
          if (what.startsWith("#")) {
            host.click(host.id(what.substring(1)));
          } else {
            host.click(what);
          }
          break;
        case "type":
          host.type(host.id(words[1]), words[2]);
          break;
        case "item":
          host.clickItem(host.id(words[1]), Integer.parseInt(words[2]));
          break;
        case "back":
          host.back();
          break;
        case "push":
          host.app.sendBroadcast(new android.content.Intent("com.google.android.c2dm.intent.RECEIVE")
              .addCategory(host.app.getPackageName()).putExtra("message", step.trim().substring(5)));
          host.idle(300);
          android.app.Notification shown = org.robolectric.Shadows.shadowOf((android.app.NotificationManager)
              host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(11);
          System.out.println("notification: " + (shown == null ? "none"
              : shown.extras.get("android.title") + " | " + shown.extras.get("android.text")));
          break;
        case "tap-notification":
          org.robolectric.Shadows.shadowOf((android.app.NotificationManager) host.app.getSystemService(
              android.content.Context.NOTIFICATION_SERVICE)).getNotification(11).contentIntent.send();
          break;
        case "tab":
          android.view.View tabs = host.view(host.id("view_tabview"));
          float x = tabs.getWidth() * (Integer.parseInt(words[1]) + 0.5f) / 5;
          tabs.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, x, tabs.getHeight() / 2f, 0));
          break;
        case "switch":
          ((android.view.View) find(host.top().getWindow().getDecorView(), step.trim().substring(7))
              .getParent()).findViewById(host.id("btn_setbeechat_item")).performClick();
          break;
        case "wait":
          host.idle(Long.parseLong(words[1]));
          break;
        default:
          continue;
      }
      host.idle(300);
      System.out.println(step.trim() + " -> " + host.describe());
    }
    System.out.println("outside intents: " + Arrays.toString(host.outside.toArray()));
    host.screenshot("target/screen.png");
  }

  private static android.view.View find(android.view.View view, String text) {
    if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
      return view;
    }
    for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
      android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
