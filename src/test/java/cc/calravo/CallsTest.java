/*
 * Exercises calling end to end. The app is signed up and launched logged in, while OtherPhone
 * objects place, answer and hang up calls on the other side and report the events they saw.
 * Touches on a KeyPad are built as down/up pairs at the centre of each key's rectangle, and dial()
 * chains a number's keys with the call key. Some tests read private fields by reflection, or swap
 * the static SIP engine and RPC client for recording proxies, to see what the app does. Call logs
 * come from the database, and the records tab's contents from its list adapter.
 */
package cc.calravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVibrator;

import cc.calravo.bean.CallLog;
import cc.calravo.bean.LogGroup;
import cc.calravo.db.DalveRixDataBase;
import cc.calravo.preference.SettingSharedPreference;
import cc.calravo.service.PhoneService;
import cc.calravo.service.RPCService;
import cc.calravo.ui.CallRecord;
import cc.calravo.ui.VideoTalkFragment;
import cc.calravo.ui.activity.CallActivity;
import cc.calravo.ui.activity.CalraVoActivity;
import cc.calravo.ui.activity.ContactDetailActivity;
import cc.calravo.ui.activity.VideoScreenActivity;
import cc.calravo.ui.appWidget.KeyPad;
import cc.calravo.ui.appWidget.NumberTextView;
import cc.calravo.util.Constants;
import cc.calravo.util.TimeProcess;
import net.dalverix.rpc.DalveRixRPC;
import net.dalverix.voip.sipengine.SipEngineCore;
import standin.DeviceContacts;
import standin.Host;
import standin.OtherPhone;

/**
 * J20–J26: the dial pad, outgoing, offline, incoming and video calls, the call log and the
 * records tab, with a second phone (OtherPhone) on the other side of every call.
 */
public class CallsTest extends AppTest {

  /**
   * The number this device is logged in as, set by startLoggedIn and expected by the other phones
   * as the caller.
   */
  private String me;

  /** Signs a new user up through the stand-in server and starts the app logged in. */
  private void startLoggedIn() {
    // the device plays any sound it is given
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    // login saves the account before the launch, so the app opens straight onto its main screen.
    me = login();
    host = Host.launch(1500);
    assertEquals(CalraVoActivity.class, host.top().getClass());
  }

  // ---- the user's fingers ----

  private void touch(View view, Rect r, long holdMillis) {
    // Both events share the down time t, and the up event is stamped t plus the hold. A 700 ms
    // hold therefore reads as a long press, and the last idle lets the app handle the release.
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
    host.idle(holdMillis);
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
    host.idle(100);
  }

  /** Taps a button that handles its own touches (CustomButton). */
  private void press(String idName) {
    View view = host.view(host.id(idName));
    // A 2×2 rectangle puts the touch at (1,1), which lies inside any view's bounds.
    touch(view, new Rect(0, 0, 2, 2), 0);
  }

  /** Dial-pad keys: digits, "*", "#", "+" (a long press on 0), "A" add, "C" call, "D" delete. */
  private void keys(KeyPad pad, String keys) {
    // A key's index in this string is its index in pad.rects. For example "*" is 9, "0" is 10 and
    // "C" is 13.
    String order = "123456789*0#ACD";
    for (char k : keys.toCharArray()) {
      // "+" is the 0 key held for 700 ms. Every other key is a plain tap.
      touch(pad, pad.rects.get(order.indexOf(k == '+' ? '0' : k)), k == '+' ? 700 : 0);
    }
  }

  private void keys(String keys) {
    keys((KeyPad) host.view(host.id("v_keypad")), keys);
  }

  /** Dials a "+..." number on the dial pad and presses call. */
  private void dial(String number) {
    host.tab(3);
    // The leading "+" is typed as the long-pressed 0, so "+37491234567" becomes "+", then 3, 7, 4,
    // 9 and so on, then C.
    keys("+" + number.substring(1) + "C");
    host.idle(1200);
  }

  private String text(String idName) {
    return ((TextView) host.view(host.id(idName))).getText().toString();
  }

  /**
   * Walks up the class chain until some class declares the field. If none does, getSuperclass ends
   * at null and the next lookup throws NullPointerException.
   */
  private static Object field(Object owner, String name) throws Exception {
    Class<?> type = owner.getClass();
    while (true) {
      try {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
      } catch (NoSuchFieldException e) {
        type = type.getSuperclass();
      }
    }
  }

  private CallRecord records() throws Exception {
    // The main screen keeps its records tab in a private field named callRecord.
    return (CallRecord) field(host.top(), "callRecord");
  }

  private ListView recordList() {
    return host.view(host.id("lv_uploadview"));
  }

  /** The groups the records tab shows now. */
  private List<LogGroup> shownGroups() {
    List<LogGroup> groups = new ArrayList<>();
    ListView list = recordList();
    // Skips adapter items that are not LogGroup and returns an empty list while the list has no
    // adapter.
    for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof LogGroup) {
        groups.add((LogGroup) item);
      }
    }
    return groups;
  }

  private View recordRow(int position) {
    ListView list = recordList();
    // Builds a new row view from the adapter for this position instead of finding the one on
    // screen.
    return list.getAdapter().getView(position, null, list);
  }

  private Notification notification(int id) {
    return notifications().getNotification(id);
  }

  private String remoteText(Notification n, String idName) {
    // Inflates the notification's RemoteViews to read the text it would show.
    View v = n.contentView.apply(host.app, null);
    return ((TextView) v.findViewById(host.id(idName))).getText().toString();
  }

  private List<CallLog> logs() {
    return DalveRixDataBase.getDalveRixDataBase().queryCallLogs(host.app.getContentResolver());
  }

  /** The newest call log of this number, once there is one. */
  private CallLog lastLog(String number) {
    // Polls until a log for the number exists, then queries again to return it.
    waitFor(() -> newestLog(number) != null);
    return newestLog(number);
  }

  private CallLog newestLog(String number) {
    List<CallLog> logs = logs();
    // Scans from the end, so the last matching row in query order counts as the newest.
    for (int i = logs.size() - 1; i >= 0; i--) {
      if (logs.get(i).number.equals(number)) {
        return logs.get(i);
      }
    }
    return null;
  }

  // ---- J20 ----

  /** J20: keys with tones, name lookup, delete, add contact, call, and redial of the last number. */
  @Test
  public void dialPad() throws Exception {
    startLoggedIn();
    OtherPhone ann = phone("Ann", "");
    DeviceContacts.add("Ann Lee", ann.number);
    host.tab(3);
    NumberTextView shown = host.view(host.id("tv_showphoneNum"));
    // Counts the tones before typing, so that only this input's tones are compared.
    int tones = ShadowToneGenerator.getPlayedTones().size();
    keys("+" + ann.number.substring(1) + "9");
    assertEquals(ann.number + "9", shown.getNumber());
    // One tone per key: the held 0 for "+", one for each remaining digit of the number, and one
    // for the extra 9, which gives the number's length plus one.
    assertEquals(ann.number.length() + 1, ShadowToneGenerator.getPlayedTones().size() - tones);
    keys("D");
    assertEquals(ann.number, shown.getNumber());
    // Waiting past the delayed name lookup lets tv_name show the contact's name.
    host.idle(1300);
    assertTrue(text("tv_name"), text("tv_name").startsWith("Ann Lee"));

    keys("A");
    // The last intent sent outside the app must be a contact insert carrying the dialled number.
    Intent insert = host.outside.get(host.outside.size() - 1);
    assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
    assertEquals(ann.number, insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

    keys("C");
    waitFor(shows(CallActivity.class));
    assertEquals(ann.number, text("tv_username"));
    // The other phone must report a new call from this account before the call is closed.
    ann.awaitArgs("OnNewCall", 1, me, false);
    press("layout_close");
    waitFor(shows(CalraVoActivity.class));

    // With the display cleared, the call key refills the last dialled number and places no call,
    // so the main screen stays on top.
    shown.clearNumber();
    keys("C");
    assertEquals(ann.number, shown.getNumber());
    assertEquals(CalraVoActivity.class, host.top().getClass());

    // the app is closed within a second of a key: the pending name lookup goes with it
    keys("5");
    host.back();
    host.idle(1300);
  }

  /** J20: a number too long for the display keeps the leading digits it hides; a cleared one forgets them. */
  @Test
  public void longNumberKeepsItsHiddenDigits() throws Exception {
    startLoggedIn();
    host.tab(3);
    NumberTextView shown = host.view(host.id("tv_showphoneNum"));
    // Drawing into a 320-pixel-wide canvas after each key gives the view a width to fit the number
    // into.
    Canvas screen = new Canvas(Bitmap.createBitmap(320, 60, Bitmap.Config.ARGB_8888));
    String typed = "";
    // Thirty-six digits, many more than the display holds.
    for (char k : "123456789012345678901234567890123456".toCharArray()) {
      keys(String.valueOf(k));
      typed += k;
      shown.draw(screen);
    }
    assertEquals(typed, shown.getNumber());
    keys("D");
    shown.draw(screen);
    assertEquals(typed.substring(0, typed.length() - 1), shown.getNumber());
    shown.clearNumber();
    // After clearing, 1, 2 and delete leave "1", with no digits left over from the long number.
    keys("12D");
    assertEquals("1", shown.getNumber());
  }

  /** J20, J21: on a dense screen the digits and letters fit their keys, and the call key its label. */
  @Test
  @Config(qualifiers = "xxhdpi")
  public void keyLabelsFitTheirKeysOnADenseScreen() throws Exception {
    startLoggedIn();
    OtherPhone ann = phone("Ann", "");
    host.tab(3);
    KeyPad dialPad = host.view(host.id("v_keypad"));
    assertLabelsFit(dialPad);
    Bitmap callIcon = BitmapFactory.decodeResource(host.app.getResources(), R.drawable.ic_call);
    // keyWords[13] is the call key's label. Together with the call icon it must fit within one
    // key's width.
    assertTrue(dialPad.keyPaint.measureText(dialPad.keyWords[13]) + callIcon.getWidth() <= dialPad.tabWidth);

    dial(ann.number);
    waitFor(shows(CallActivity.class));
    ann.awaitArgs("OnNewCall", 1, me, false);
    ann.sip.AnswerCall();
    // Waiting for the talk timer makes sure the call is connected before the in-call keypad opens.
    waitFor(() -> text("tv_talktime").matches("00:0\\d"));
    press("layout_keypad");
    View pad = shadowOf(host.app).getLatestPopupWindow().getContentView();
    assertLabelsFit((KeyPad) pad.findViewById(host.id("keypad")));
    press("layout_close");
    ann.await("OnCallEnded");
  }

  private static void assertLabelsFit(KeyPad pad) {
    Paint.FontMetrics num = pad.keyNumPaint.getFontMetrics();
    Paint.FontMetrics word = pad.keyWordPaint.getFontMetrics();
    // A key stacks the digit line above the letter line, so the two lines' font heights together
    // must not exceed the key height.
    float height = num.descent - num.ascent + word.descent - word.ascent;
    assertTrue(height + " > " + pad.tabHeight, height <= pad.tabHeight);
  }

  // ---- J21 ----

  /** J21: ringing, connected with the timer and notification, hold, mute, speaker, DTMF, hang up. */
  @Test
  public void outgoingAudioCall() throws Exception {
    startLoggedIn();
    OtherPhone ann = phone("Ann", "");
    dial(ann.number);
    waitFor(shows(CallActivity.class));
    assertEquals("Calling…", text("tv_talktime"));
    ann.awaitArgs("OnNewCall", 1, me, false);
    ann.sip.AnswerCall();
    // After 2.3 s the timer must read 1 to 3 seconds, which allows for the time the connection
    // takes.
    host.idle(2300);
    assertTrue(text("tv_talktime"), text("tv_talktime").matches("00:0[1-3]"));
    Notification inCall = notification(PhoneService.TALKINGNOTIFICATION_ID);
    assertNotNull(inCall);
    assertTrue(remoteText(inCall, "tv_time"), remoteText(inCall, "tv_time").matches("In call \\(00:0\\d\\)"));
    // The notification's clock must match the app's own hour-and-minute text.
    assertTrue(remoteText(inCall, "tv_systime"), remoteText(inCall, "tv_systime").equals(cc.calravo.util.UIUtils.getHourAndMin(host.app)));

    press("layout_hold");
    ann.await("OnCallPausedByRemote");
    host.idle(1100);
    assertEquals("On hold", text("tv_talktime"));
    press("layout_hold");
    ann.await("OnCallResumingByRemote");

    AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
    press("layout_speaker");
    // Speaker on sets the audio mode to MODE_NORMAL, and a second press returns it to
    // MODE_IN_CALL.
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    press("layout_speaker");
    assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());

    press("layout_keypad");
    View pad = shadowOf(host.app).getLatestPopupWindow().getContentView();
    keys((KeyPad) pad.findViewById(host.id("keypad")), "5#");
    ann.await("OnRemoteDtmfClicked");
    // "5" and "#" reach the other phone as two separate DTMF events.
    assertEquals(2, ann.events("OnRemoteDtmfClicked").size());

    // after Home, the in-call notification brings the call screen back, with the peer's name
    host.home();
    // Sending the notification's content intent stands in for the user tapping it.
    notification(PhoneService.TALKINGNOTIFICATION_ID).contentIntent.send();
    host.idle(300);
    assertEquals(CallActivity.class, host.top().getClass());
    assertEquals(ann.number, text("tv_username"));
    press("layout_close");
    ann.await("OnCallEnded");
    host.idle(300);
    assertEquals("Call ended", text("tv_talktime"));
    // The in-call notification is gone once the call has ended.
    assertNull(notification(PhoneService.TALKINGNOTIFICATION_ID));
    waitFor(shows(CalraVoActivity.class));
  }

  /** Mute reaches the engine: MuteMic returns the state set, so a second press unmutes. */
  @Test
  public void muteTogglesTheMicrophone() throws Exception {
    startLoggedIn();
    OtherPhone ann = phone("Ann", "");
    dial(ann.number);
    ann.await("OnNewCall");
    ann.sip.AnswerCall();
    host.idle(800);
    CallActivity call = (CallActivity) host.top();
    press("layout_mute");
    assertTrue((Boolean) field(call, "isMute"));
    press("layout_mute");
    assertFalse((Boolean) field(call, "isMute"));
    press("layout_close");
  }

  /** Hanging up before the dialled call goes out places no call. */
  @Test
  public void hangUpBeforeTheCallGoesOutPlacesNone() throws Exception {
    startLoggedIn();
    OtherPhone ann = phone("Ann", "");
    host.tab(3);
    keys("+" + ann.number.substring(1) + "C");
    // Without the idle that dial() adds, the call screen is already up but the call has not gone
    // out yet.
    assertEquals(CallActivity.class, host.top().getClass());
    press("layout_close");
    waitFor(shows(CalraVoActivity.class));
    host.idle(1000);
    // A second after closing, the other phone has still seen no new call.
    assertTrue(ann.events("OnNewCall").isEmpty());
  }

  /** A closed call screen stops its quality polling and no longer holds the engine when the phone rings. */
  @Test
  public void closedCallScreenLeavesTheEngineAlone() throws Exception {
    startLoggedIn();
    OtherPhone ann = phone("Ann", "");
    dial(ann.number);
    ann.await("OnNewCall");
    ann.sip.AnswerCall();
    host.idle(800);
    TelephonyManager telephony = (TelephonyManager) host.top().getSystemService(Context.TELEPHONY_SERVICE);
    press("layout_close");
    waitFor(shows(CalraVoActivity.class));
    // The proxy goes in only after the screen has closed, so any call it records comes from work
    // that the closed CallActivity left behind.
    List<String> engineCalls = recordCallScreenEngineCalls();
    host.idle(3500);
    // Robolectric's telephony shadow reports a cellular call ringing and then idle, which reaches
    // any phone-state listener still registered.
    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+37410000000");
    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
    host.idle(100);
    assertTrue(engineCalls.toString(), engineCalls.isEmpty());
  }

  /** Wraps the app's SIP engine so the test sees the methods that call screen code calls on it. */
  private List<String> recordCallScreenEngineCalls() throws Exception {
    List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
    Field f = PhoneService.class.getDeclaredField("the_sipengine_");
    f.setAccessible(true);
    // The engine field is static, so it is read and replaced with null as the owner.
    SipEngineCore real = (SipEngineCore) f.get(null);
    f.set(null, Proxy.newProxyInstance(SipEngineCore.class.getClassLoader(), new Class<?>[] {SipEngineCore.class},
        (proxy, method, args) -> {
          // Records a call only when some stack frame belongs to CallActivity or a class whose
          // name starts with it, such as its inner classes.
          for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (frame.getClassName().startsWith(CallActivity.class.getName())) {
              calls.add(method.getName());
              break;
            }
          }
          // Every call still goes on to the real engine, so the app keeps working while it is
          // watched.
          return method.invoke(real, args);
        }));
    return calls;
  }

  // ---- J22 ----

  /** J22 and the failed-call rule: a 404 leaves an offline call with the caller's own number. */
  @Test
  public void callToUnregisteredNumberFailsAndLeavesOfflineCall() throws Exception {
    startLoggedIn();
    OtherPhone bob = new OtherPhone(fresh()); // signed up, but not online
    phones.add(bob);
    List<Object[]> offline = recordOfflineCalls();
    dial(bob.number);
    waitFor(shows(CallActivity.class));
    // The proxy stores the arguments as sent: the caller first, then the callee.
    waitFor(() -> !offline.isEmpty());
    assertEquals(1, offline.size());
    assertEquals(me, offline.get(0)[0]);
    assertEquals(bob.number, offline.get(0)[1]);
    CallLog log = lastLog(bob.number);
    assertEquals("CallOutgoing", log.direction);
    assertEquals(3, log.getState()); // failed

    // bob comes online and calls back: answered at once on the waiting call screen
    Activity waiting = host.top();
    bob.online();
    bob.sip.MakeCallAskAutoAnswer(me, true);
    bob.await("OnCallStreamsRunning");
    host.idle(2300);
    // The same activity instance proves that the call back is answered on the failed call's screen
    // rather than on a new one.
    assertSame(waiting, host.top());
    assertTrue(text("tv_talktime"), text("tv_talktime").matches("00:0[1-3]"));
    bob.sip.Hangup();
    waitFor(shows(CalraVoActivity.class));
  }

  /** Wraps the app's chat-server client so the test sees the MakeOffLineCall requests it sends. */
  private List<Object[]> recordOfflineCalls() throws Exception {
    List<Object[]> calls = new ArrayList<>();
    Field f = RPCService.class.getDeclaredField("rpc");
    f.setAccessible(true);
    DalveRixRPC real = (DalveRixRPC) f.get(null);
    f.set(null, Proxy.newProxyInstance(DalveRixRPC.class.getClassLoader(), new Class<?>[] {DalveRixRPC.class},
        (proxy, method, args) -> {
          if (method.getName().equals("MakeOffLineCall")) {
            calls.add(args);
          }
          // The request still reaches the real client after it is recorded.
          return method.invoke(real, args);
        }));
    return calls;
  }

  // ---- J23 ----

  /** J23: an incoming call rings (per settings), shows state 11, is answered and then hung up. */
  @Test
  public void incomingCallRingsAndIsAnswered() throws Exception {
    startLoggedIn();
    // Vibration is turned off in settings, so the ringtone should play while the service keeps no
    // vibrator.
    SettingSharedPreference.getSharedPreferenceUtils().saveDate(host.app, "SET_DALVERIX_SHOCK_KEY", false);
    OtherPhone ann = phone("Ann", "");
    ann.sip.MakeCall(me);
    waitFor(shows(CallActivity.class));
    assertEquals(ann.number, text("tv_username"));
    assertEquals("Incoming call…", text("tv_talktime"));
    PhoneService service = PhoneService.instance();
    // Reads the service's private player to check that the ringtone is playing.
    assertTrue(((android.media.MediaPlayer) field(service, "mediaPlayer")).isPlaying());
    assertNull(field(service, "vib"));
    host.click("Answer");
    ann.await("OnCallConnected");
    host.idle(1300);
    assertTrue(text("tv_talktime"), text("tv_talktime").matches("00:0\\d"));
    ann.sip.Hangup();
    ann.await("OnCallReport");
    waitFor(shows(CalraVoActivity.class));
    assertEquals("CallSuccess", lastLog(ann.number).status);
  }

  /** Rejecting an incoming call declines it on both sides. */
  @Test
  public void incomingCallIsRejected() throws Exception {
    startLoggedIn();
    OtherPhone ann = phone("Ann", "");
    ann.sip.MakeCall(me);
    waitFor(shows(CallActivity.class));
    press("layout_close");
    ann.await("OnCallEnded");
    assertEquals("CallDeclined", lastLog(ann.number).status);
  }

  /** J23 with the main screen not in front: the call is announced by a notification that opens it. */
  @Test
  public void incomingCallInBackgroundShowsNotification() throws Exception {
    startLoggedIn();
    OtherPhone ann = phone("Ann", "");
    host.home();
    ann.sip.MakeCall(me);
    ann.await("OnCallRinging");
    Notification[] found = {null};
    waitFor(() -> { // the app hears of the call on its engine's next pass
      for (Notification each : notifications().getAllNotifications()) {
        // The notification is picked out by its title, which is the caller's number.
        if (ann.number.equals(String.valueOf(each.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
          found[0] = each;
        }
      }
      return found[0] != null;
    });
    Notification n = found[0];
    assertEquals("Incoming call", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    // tapping it opens the ringing call, which the user answers
    n.contentIntent.send();
    waitFor(shows(CallActivity.class));
    host.click("Answer");
    ann.await("OnCallConnected");
  }

  /** An incoming call that fails before it is answered stops the vibration it started. */
  @Test
  public void incomingCallThatFailsStopsVibrating() {
    startLoggedIn();
    OtherPhone ann = phone("Ann", "");
    ann.sip.MakeCall(me);
    waitFor(shows(CallActivity.class));
    ShadowVibrator vibrator = shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE));
    assertFalse(vibrator.isCancelled());
    // Calls the service's failure callback directly with 480, as the engine would.
    PhoneService.instance().OnCallFailed(480); // the engine gives the call up
    assertTrue(vibrator.isCancelled());
  }

  /** An incoming call the user never answers shows under missed. */
  @Test
  public void unansweredIncomingCallShowsUnderMissed() throws Exception {
    startLoggedIn();
    OtherPhone ann = phone("Ann", "");
    ann.sip.MakeCall(me);
    waitFor(shows(CallActivity.class));
    ann.sip.Hangup();
    waitFor(shows(CalraVoActivity.class));
    assertEquals("CallMissed", lastLog(ann.number).status);
    host.tab(1);
    host.click(host.id("btn_lose"));
    List<LogGroup> missed = shownGroups();
    assertEquals(1, missed.size());
    assertEquals(ann.number, missed.get(0).number);
    assertEquals(0, missed.get(0).status);
  }

  // ---- J24 ----

  /** J24: an incoming video call opens the video screen, the talk view, and hangs up. */
  @Test
  public void videoCall() throws Exception {
    startLoggedIn();
    OtherPhone ann = phone("Ann", "");
    ann.sip.MakeCall(me, true);
    waitFor(shows(VideoScreenActivity.class));
    assertEquals(ann.number, text("tv_video_username"));
    host.click(host.id("btn_video_answer"));
    ann.await("OnCallStreamsRunning");
    host.idle(1500);
    VideoScreenActivity screen = (VideoScreenActivity) host.top();
    Object talk = screen.getSupportFragmentManager().findFragmentByTag("videoTalkFragment");
    assertTrue(talk instanceof VideoTalkFragment);
    // The timer is captured before hangup, so the test can check afterwards that it was cancelled.
    Timer quality = (Timer) field(talk, "networkQualityTimer");
    assertTrue(TimeProcess.getInstance().isTiming());
    press("hangup");
    ann.await("OnCallEnded");
    assertFalse(TimeProcess.getInstance().isTiming());
    waitFor(shows(CalraVoActivity.class));
    host.idle(300);
    // the talk view's network-quality poll has ended with it: its timer takes no more work
    assertThrows(IllegalStateException.class, () -> quality.schedule(new TimerTask() {
      public void run() {}
    }, 0));
    assertEquals("video", lastLog(ann.number).callType);
  }

  /** Video streams that run while no video screen exists (Back closed the app) crash nothing. */
  @Test
  public void videoStreamsWithoutVideoScreen() {
    startLoggedIn();
    host.back();
    assertNull(VideoScreenActivity.get_instance());
    // Called while no video screen exists. The test passes if nothing throws.
    PhoneService.instance().OnCallStreamsRunning(true);
  }

  // ---- J25 ----

  /** J25: a connected call is logged with direction, status, duration and the split date-time. */
  @Test
  public void callReportIsLogged() throws Exception {
    startLoggedIn();
    OtherPhone ann = phone("Ann", "");
    dial(ann.number);
    ann.await("OnNewCall");
    ann.sip.AnswerCall();
    host.idle(1200);
    ann.sip.Hangup();
    CallLog log = lastLog(ann.number);
    assertEquals("CallOutgoing", log.direction);
    assertEquals("CallSuccess", log.status);
    assertEquals("audio", log.callType);
    // duration is stored as text and parsed as an integer. About 1.2 s of talk must give at least
    // 1.
    assertTrue(log.duration, Integer.parseInt(log.duration) >= 1);
    assertTrue(log.date, log.date.matches("\\d{4}-\\d\\d-\\d\\d"));
    assertTrue(log.time, log.time.matches("\\d\\d:\\d\\d:\\d\\d"));
    assertEquals(1, log.getState());

    // the call log by number stores a row as the call log does
    ContentValues values = new ContentValues();
    // sort is one more than the newest log's id, so the inserted row sorts after it and becomes
    // the newest.
    values.put("sort", Double.parseDouble(log.id) + 1);
    values.put("number", ann.number);
    values.put("direction", "Callincoming");
    values.put("status", "CallSuccess");
    host.app.getContentResolver().insert(Uri.parse(
        "content://cc.calravo.contentprovider.ChatMsgProvider/calllog/number/" + ann.number), values);
    // lastLog now returns the inserted row, showing that the by-number URI writes to the same call
    // log.
    assertEquals("Callincoming", lastLog(ann.number).direction);
  }

  // ---- J26 ----

  /** J26: all and missed, tap to call, arrow to the detail, multi-delete, clear. */
  @Test
  public void recordsTab() throws Exception {
    startLoggedIn();
    OtherPhone ann = phone("Ann", "");
    OtherPhone bob = phone("Bob", "");
    ann.sip.MakeCall(me);               // missed
    waitFor(shows(CallActivity.class));
    ann.sip.Hangup();
    waitFor(shows(CalraVoActivity.class));
    dial(bob.number);                   // connected
    bob.await("OnNewCall");
    bob.sip.AnswerCall();
    host.idle(1200);
    bob.sip.Hangup();
    waitFor(shows(CalraVoActivity.class));
    lastLog(bob.number);
    host.idle(300);

    host.tab(1);
    List<LogGroup> all = shownGroups();
    assertEquals(2, all.size());
    // Groups are listed newest first: the outgoing call comes before the earlier missed one.
    assertEquals(bob.number, all.get(0).number);
    assertEquals("CallOutgoing", all.get(0).direction);
    assertEquals(ann.number, all.get(1).number);
    assertEquals("Callincoming", all.get(1).direction);
    host.click(host.id("btn_lose"));
    assertEquals(1, shownGroups().size());
    host.click(host.id("btn_all"));
    assertEquals(2, shownGroups().size());

    // a call missed after Missed was shown is listed there (the reload rebuilds it)
    bob.sip.MakeCall(me);               // declined
    waitFor(shows(CallActivity.class));
    press("layout_close");
    bob.await("OnCallEnded");
    waitFor(shows(CalraVoActivity.class));
    host.idle(500);
    // The declined call shows up as a third group without the test reloading the tab.
    assertEquals(3, shownGroups().size());
    host.click(host.id("btn_lose"));
    assertEquals(2, shownGroups().size());
    // Missed now holds both the missed and the declined calls, with the declined one first as the
    // newest.
    assertEquals(bob.number, shownGroups().get(0).number);
    host.click(host.id("btn_all"));

    recordRow(0).findViewById(host.id("iv_arrow")).performClick();
    host.idle(300);
    assertEquals(ContactDetailActivity.class, host.top().getClass());
    host.back();
    waitFor(shows(CalraVoActivity.class));

    // Tapping the first caller's row calls that number back, and the call screen gets it as the
    // PHONNUMBER extra.
    host.clickItem(host.id("lv_uploadview"), 2);
    waitFor(shows(CallActivity.class));
    assertEquals(ann.number, ((Activity) host.top()).getIntent().getStringExtra("PHONNUMBER"));
    ann.await("OnNewCall");
    press("layout_close");
    waitFor(shows(CalraVoActivity.class));
    lastLog(ann.number);
    host.idle(500);

    // multi-delete: the menu key opens the delete bar; tick bob's missed call and delete it
    host.click(host.id("btn_lose"));
    // The counts are taken before the delete, so the results can be compared afterwards.
    int missed = shownGroups().size();
    host.click(host.id("btn_all"));
    int before = shownGroups().size();
    host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    host.idle(100);
    // a row ticked, redrawn (as on a scroll) and unticked is not deleted
    int other = 0;
    // Finds the first group row whose number is not the one to delete.
    while (!(recordList().getAdapter().getItem(other) instanceof LogGroup)
        || bob.number.equals(((LogGroup) recordList().getAdapter().getItem(other)).number)) {
      other++;
    }
    LogGroup kept = (LogGroup) recordList().getAdapter().getItem(other);
    ((CheckBox) recordRow(other).findViewById(host.id("cb_delete"))).setChecked(true);
    // Building the row again in between acts like a scroll rebinding it. The unticked state must
    // survive that, so the row is not deleted.
    recordRow(other);
    ((CheckBox) recordRow(other).findViewById(host.id("cb_delete"))).setChecked(false);
    int row = 0;
    while (!(recordList().getAdapter().getItem(row) instanceof LogGroup)
        || !bob.number.equals(((LogGroup) recordList().getAdapter().getItem(row)).number)) {
      row++;
    }
    ((CheckBox) recordRow(row).findViewById(host.id("cb_delete"))).setChecked(true);
    ((View) field(records(), "popView")).findViewById(host.id("iv_delete")).performClick();
    host.idle(100);
    // The delete is done once the ticked number has no logs left.
    confirmWhileLaidOut(recordList(), () -> newestLog(bob.number) == null);
    assertEquals(before - 1, shownGroups().size());
    assertTrue(shownGroups().contains(kept));
    // it stays gone from both lists
    host.click(host.id("btn_lose"));
    assertEquals(missed - 1, shownGroups().size());
    host.click(host.id("btn_all"));
    assertEquals(before - 1, shownGroups().size());

    host.click(host.id("btn_clear"));
    // The clear is done once no call logs remain.
    confirmWhileLaidOut(recordList(), () -> logs().isEmpty());
    assertEquals(0, shownGroups().size());
    assertTrue(logs().isEmpty());
    // ISCLEARED is set by the clear, and switching to another tab and back resets it while the
    // list stays empty.
    assertTrue(Constants.ISCLEARED);
    host.tab(2);
    host.tab(1);
    assertFalse(Constants.ISCLEARED);
    assertEquals(0, shownGroups().size());
  }
}
