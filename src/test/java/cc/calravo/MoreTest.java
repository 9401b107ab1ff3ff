/*
 * Robolectric tests that log in, start the app on a Host and then use the settings, about and
 * privacy policy screens, the version check and push messages as a user would. Other phones send
 * messages or make calls so that there is something to clear or be told about. The helpers find a
 * settings row by walking the view tree for its label and click that row's switch. setting() reads
 * the saved flag back with true as the default. rows() counts list entries without header and
 * footer views.
 */
package cc.calravo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import cc.calravo.preference.SettingSharedPreference;
import cc.calravo.service.RPCService;
import cc.calravo.ui.activity.CalraVoActivity;
import cc.calravo.ui.activity.PrivacyPolicyActivity;
import cc.calravo.ui.activity.SetDalveRixActivity;
import cc.calravo.ui.activity.VideoScreenActivity;
import net.dalverix.rpc.RPCStatus;
import standin.Host;
import standin.OtherPhone;

/** J28 settings, J29 about and privacy policy, J30 app update, J31 push messages. */
public class MoreTest extends AppTest {

  /** Taps the on/off switch of the settings row with this label. */
  private void toggle(String label) {
    // The label must be shown on the top screen, since the search starts from that screen's decor
    // view; the switch is then looked up inside the row found.
    View row = row(host.top().getWindow().getDecorView(), label);
    row.findViewById(host.id("btn_setbeechat_item")).performClick();
    host.idle(100);
  }

  /**
   * Searches depth first and returns the parent of the first TextView whose text equals the label
   * exactly, or null if none matches. The switch must sit under that same parent for toggle() to
   * reach it.
   */
  private static View row(View view, String label) {
    if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
      return (View) view.getParent();
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = row(((ViewGroup) view).getChildAt(i), label);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private boolean setting(String key) {
    // A key that was never saved reads as true, so a false here shows that a toggle really wrote
    // the value.
    return SettingSharedPreference.getSharedPreferenceUtils().getDate(RuntimeEnvironment.getApplication(), key, true);
  }

  /**
   * Taps the item, then OK on its confirmation dialog, then waits for the clearing to finish.
   */
  private void confirm(String item) {
    host.click(item);
    host.click("OK");
    host.idle(500);
  }

  /** The rows of a list on the main screen. */
  private int rows(String listId) {
    host.idle(500);
    android.widget.ListView list = host.view(host.id(listId));
    // The adapter of a ListView with headers or footers counts those views too, so they are taken
    // off: 5 entries with 1 header and 1 footer give 3 rows.
    return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
  }

  @Test
  public void settingsSaveTogglesAndClearChats() {
    String me = login();
    host = Host.launch(3000);
    OtherPhone ann = phone("Ann", "");
    // A message from Ann gives the message list a row for "Clear messages" to remove.
    ann.sip.SendTextMessage(me, "Hello");
    host.idle(1000);
    host.tab(0);
    assertTrue(rows("lv_msg") > 0);

    host.tab(4);
    host.click("Settings");
    assertEquals(SetDalveRixActivity.class, host.top().getClass());
    toggle("Ringtone");
    toggle("Vibrate");
    confirm("Clear messages");
    host.back();
    // Both switches start on, so after one toggle each both keys read false.
    assertFalse(setting("SET_DALVERIX_RINGING_KEY"));
    assertFalse(setting("SET_DALVERIX_SHOCK_KEY"));
    host.tab(0);
    assertEquals(0, rows("lv_msg"));
  }

  @Test
  public void settingsRestoredInANewProcessShowTheSavedSwitches() {
    // Only the saved preference crosses into the new process, so the screen must read the switch
    // state from it.
    SettingSharedPreference.getSharedPreferenceUtils().saveDate(RuntimeEnvironment.getApplication(),
        "SET_DALVERIX_RINGING_KEY", false);
    // the system brings the settings screen back in a new process, before any other screen ran
    Host.newProcess();
    SetDalveRixActivity settings = Robolectric.buildActivity(SetDalveRixActivity.class).setup().get();
    View ringtone = row(settings.getWindow().getDecorView(), "Ringtone").findViewById(R.id.btn_setbeechat_item);
    // The switch shows its state through its background, so the resource the drawable was made
    // from tells off from on.
    assertEquals(R.drawable.ic_off, shadowOf(ringtone.getBackground()).getCreatedFromResId());
  }

  @Test
  public void vibrationOffMeansNoVibrationOnMessage() {
    String me = login();
    host = Host.launch(3000);
    OtherPhone ann = phone("Ann", "");
    Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
    ann.sip.SendTextMessage(me, "one");
    host.idle(1000);
    // With vibration on, the first message leaves a vibrate pattern on the shadow.
    assertNotNull(shadowOf(vibrator).getPattern());

    host.tab(4);
    host.click("Settings");
    toggle("Vibrate");
    host.back();
    // Clears the pattern left by the first message, so the null check below applies only to the
    // second one.
    ShadowVibrator.reset();
    ann.sip.SendTextMessage(me, "two");
    host.idle(1000);
    assertNull(shadowOf(vibrator).getPattern());
  }

  @Test
  public void clearCallLogEmptiesRecordsTab() {
    String me = login();
    host = Host.launch(3000);
    OtherPhone ann = phone("Ann", "");
    // Ann calls and hangs up after it has rung here, which leaves an unanswered call for the
    // records tab.
    ann.sip.MakeCall(me);
    ann.await("OnCallRinging");
    host.idle(1500);
    ann.sip.Hangup();
    waitFor(shows(CalraVoActivity.class));
    host.tab(1);
    assertTrue(rows("lv_uploadview") > 0);

    host.tab(4);
    host.click("Settings");
    confirm("Clear call records");
    host.back();
    host.tab(1);
    assertEquals(0, rows("lv_uploadview"));
    android.widget.ListView list = host.view(host.id("lv_uploadview"));
    // After clearing, the only child views of the list should be its footers.
    assertEquals(list.getFooterViewsCount(), list.getChildCount()); // no row of the cleared calls is left shown
  }

  @Test
  public void aboutShowsVersionAndOpensPrivacyPolicyFromWebHost() {
    login();
    host = Host.launch(1500);
    host.tab(4);
    host.click("About");
    assertTrue(host.texts().contains("1.0"));
    host.click("Privacy policy");
    host.idle(1500);
    assertEquals(PrivacyPolicyActivity.class, host.top().getClass());
    assertTrue(host.texts().toString().contains("Your phone book numbers are used only to find friends."));
  }

  @Test
  public void privacyPolicyInLanguageWithoutPageShowsEnglishPage() {
    // The default locale is put back in finally, so a failed assertion does not leave French in
    // place for later tests.
    Locale before = Locale.getDefault();
    Locale.setDefault(Locale.FRENCH);
    try {
      login();
      host = Host.launch(1500);
      host.tab(4);
      host.click("Privacy policy");
      host.idle(1500);
      // French has no page of its own, so the English text is expected.
      assertTrue(host.texts().toString().contains("Your phone book numbers are used only to find friends."));
    } finally {
      Locale.setDefault(before);
    }
  }

  /** Makes the installed app report this version name. */
  private void installedVersion(String name) {
    Context app = RuntimeEnvironment.getApplication();
    // Changes the version name the package manager reports for the app, which the update check
    // compares with the server's.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .versionName = name;
  }

  @Test
  public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
    login();
    installedVersion("0.9"); // the stand-in server names 1.0 (pom: dalverix.app.version)
    host = Host.launch(2000);
    // 0.9 is older than the server's 1.0, so the update dialog opens at launch.
    assertNotNull(host.dialog());
    assertTrue(host.texts().contains("A new version is available, your version is 0.9"));
    host.click("OK");
    host.idle(3000);
    // The last intent sent outside the app is the request to install the downloaded file.
    Intent install = host.outside.get(host.outside.size() - 1);
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    File apk = new File(install.getData().getPath());
    // The downloaded file must match the served APK byte for byte.
    assertArrayEquals(Files.readAllBytes(new File("stubs/web/www.messenger.example/download/CalraVo.apk").toPath()),
        Files.readAllBytes(apk.toPath()));
  }

  @Test
  public void equalVersionOffersNoUpdate() {
    login();
    host = Host.launch(3000);
    // The installed version is left as it is, which matches the server's, so the main screen stays
    // on top with no dialog.
    assertEquals(CalraVoActivity.class, host.top().getClass());
    assertNull(host.dialog());
  }

  /** A version reply without a status or version info offers no update. */
  @Test
  public void versionReplyWithoutInfoOffersNoUpdate() {
    login();
    host = Host.launch(3000);
    RPCService.instance().OnGetAppVersionInfo(null, null); // passed on to the main screen
    // The reply is sent twice, once without a status and once with Success but without version
    // info, and neither may open a dialog.
    RPCService.instance().OnGetAppVersionInfo(RPCStatus.Success, null);
    assertNull(host.dialog());
  }

  private void push(String json) {
    // Delivers a push the way the push service would, as a RECEIVE broadcast for the app's package
    // carrying the JSON under "message".
    host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
        .addCategory("cc.calravo").putExtra("message", json));
    host.idle(300);
  }

  @Test
  public void videoCallPushOpensVideoCallScreen() throws Exception {
    login();
    // Ann's video call failed while this phone was offline; she waits for the call back
    OtherPhone annPhone = phone("Ann", "");
    // Ann's phone is set to answer by itself, so the call back from this phone connects without
    // any step on her side.
    annPhone.sip.AllowAutoAnswer(true);
    String ann = annPhone.number;
    host = new Host();
    // The type inc_vcall with Ann's number should give an incoming video call notification whose
    // text is the alert body.
    push("{\"aps\":{\"alert\":{\"body\":\"Ann is calling\"},\"badge\":1,\"sound\":\"default\"},"
        + "\"type\":\"inc_vcall\",\"num\":\"" + ann + "\"}");
    android.app.Notification shown = notifications().getNotification(11);
    assertEquals("Incoming video call", shadowOf(shown).getContentTitle());
    assertEquals("Ann is calling", shadowOf(shown).getContentText());
    // Sending the content intent stands for the user tapping the notification.
    shown.contentIntent.send();
    waitFor(shows(VideoScreenActivity.class));
    assertEquals(ann, ((TextView) host.view(host.id("tv_video_username"))).getText().toString());
    // answering calls Ann back
    host.click(host.id("btn_video_answer"));
    annPhone.awaitArgs("OnNewCall", 1);
    annPhone.await("OnCallConnected");
    // The camera switch control appears once the video call is under way.
    waitFor(() -> host.texts().contains("Switch camera"));
  }

  @Test
  public void unknownPushTypeMakesNoCrash() {
    login();
    host = new Host();
    push("{\"aps\":{\"alert\":{\"body\":\"?\"}},\"type\":\"no_such_type\",\"num\":\"1\"}");
    // A push of an unknown type must neither crash the app nor post a notification under id 11.
    assertNull(notifications().getNotification(11));
  }
}
