/*
 * The README's start command: starts the app under Robolectric (its host) from the launcher intent,
 * as a user would, then follows the steps given in -Dsteps and prints each screen with its visible
 * texts; the last screen is saved as target/screen.png. Not part of the test suite (the pom leaves
 * it out); run it with: mvn -q test -Dtest=StartApp [-Dcontacts=...] [-Dsteps=...]
 *   -Dcontacts="Ann Lee=+37410000001;张三=13800138000"   phone-book entries (name=number)
 *   -Dsteps="wait 1000;click Continue;type et_phone_num 10000002;back;item lv_honey 0;show"
 *      click TEXT | click #id_name | type id_name TEXT | item list_id_name POSITION | back | wait MS | show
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
