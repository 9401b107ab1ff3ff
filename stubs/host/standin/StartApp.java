/*
 * The README's start command: starts the app under Robolectric (its host) from the launcher intent,
 * as a user would, then follows the steps given in -Dsteps and prints each screen with its visible
 * texts; the last screen is saved as target/screen.png. Not part of the test suite (the pom leaves
 * it out); run it with: mvn -q test -Dtest=StartApp [-Dcontacts=...] [-Dsteps=...]
 *   -Dcontacts="Ann Lee=+37410000001;张三=13800138000"   phone-book entries (name=number)
 *   -Dlogin=+37410000009   sign this number up with the stand-in server (as OtherPhone does) and save
 *      it with its SMS code as USER_PHONE/PASSWORD before the launch: the app starts logged in
 *   -Dpeers="+37410000001=Ann|Hello there;..."   other phones signed up with a profile
 *      (NUMBER=Name|Signature) and online, before the launch
 *   -Dline=+37491555777   the device's own number (TelephonyManager's line number); the sign-in
 *      codes the stand-in server texts to it arrive in the device's SMS inbox (SmsInbox)
 *   -Dsteps="wait 1000;click Continue;type et_phone_num 10000002;back;item lv_honey 0;show"
 *      click TEXT | click #id_name | type id_name TEXT | item list_id_name POSITION | back | wait MS | show
 *      tab N: the main screen's tab N (0 messages, 1 call records, 2 contacts, 3 dial pad, 4 more)
 *      switch LABEL: the on/off switch of that settings row
 *      push JSON: the push service hands the app this payload (GCM intent, extra "message")
 *      tap-notification: the user opens the last push notification
 *   type id_name @sms   types the last sign-in code the stand-in server texted (to the SMS file) to
 *                       the number last typed into et_phone_num (leading zeros aside)
 */
package standin;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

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
    for (String peer : System.getProperty("peers", "").split(";")) {
      if (peer.contains("=")) {
        String[] profile = peer.substring(peer.indexOf('=') + 1).split("\\|", 2);
        new OtherPhone(peer.substring(0, peer.indexOf('='))).profile(profile[0],
            profile.length > 1 ? profile[1] : "").online();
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
    String line = System.getProperty("line", "");
    if (!line.isEmpty()) {
      Shadows.shadowOf((android.telephony.TelephonyManager) org.robolectric.RuntimeEnvironment.getApplication()
          .getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(line);
    }
    Host host = Host.launch(1500);
    NotificationManager notifications =
        (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    String phone = "";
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
          if (words[1].equals("et_phone_num")) {
            phone = words[2].replaceFirst("^0+", "");
          }
          host.type(host.id(words[1]), words[2].equals("@sms") ? OtherPhone.smsCode(phone) : words[2]);
          break;
        case "item":
          host.clickItem(host.id(words[1]), Integer.parseInt(words[2]));
          break;
        case "tab":
          host.tab(Integer.parseInt(words[1]));
          break;
        case "switch":
          ((View) host.find(host.top().getWindow().getDecorView(), step.trim().substring(7)).getParent())
              .findViewById(host.id("btn_setbeechat_item")).performClick();
          break;
        case "push":
          host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
              .addCategory(host.app.getPackageName()).putExtra("message", step.trim().substring(5)));
          host.idle(300);
          Notification shown = Shadows.shadowOf(notifications).getNotification(11);
          System.out.println("notification: " + (shown == null ? "none"
              : shown.extras.get("android.title") + " | " + shown.extras.get("android.text")));
          break;
        case "tap-notification":
          Shadows.shadowOf(notifications).getNotification(11).contentIntent.send();
          break;
        case "back":
          host.back();
          break;
        case "show":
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
}
