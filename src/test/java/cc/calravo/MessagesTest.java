/*
 * Runs the messaging flows end to end: the app under Host against other phones whose rpc and sip
 * handles send and await callbacks. startWithFriend signs the user up, puts Bob in the address
 * book and launches, waiting until his signature shows so the friend sync has finished. Later
 * steps open chats, pick people, send and receive texts and pictures, and check contact detail
 * actions and invites. Results are read from three places: host.texts(), the message rows
 * MsgChatManager stores per number, and what Bob receives. Delete bars and the photo viewer are
 * separate windows, so they are reached through WindowManagerGlobal's root views.
 */
package cc.calravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import cc.calravo.bean.Msg;
import cc.calravo.db.DalveRixDataBase;
import cc.calravo.db.MsgChatManager;
import cc.calravo.ui.activity.CallActivity;
import cc.calravo.ui.activity.ChatRoomActivity;
import cc.calravo.ui.activity.ContactDetailActivity;
import cc.calravo.ui.activity.SelectPeopleActivity;
import cc.calravo.ui.appWidget.NumberTextView;
import cc.calravo.ui.appWidget.PhotoViewer;
import net.dalverix.rpc.impl.ChatMediaResourceImpl;
import standin.DeviceContacts;
import standin.Gallery;
import standin.Host;
import standin.OtherPhone;

/** J12–J19: picking a person, contact detail, SMS invite, conversations, sending and receiving. */
public class MessagesTest extends AppTest {

  /**
   * Set by startWithFriend, which every test calls first; me is the signed-up account that other
   * phones send to.
   */
  private String me;
  private String friend;
  private OtherPhone bob;

  /** Signs me up, puts Bob (a registered, online phone) in my address book and starts the app. */
  private void startWithFriend() {
    me = login();
    bob = phone("Bob", "at the beach");
    friend = bob.number;
    DeviceContacts.add("Bob", friend);
    host = Host.launch(3000);
    // Bob's signature on screen is the sign that the sync has made him a friend.
    waitFor(() -> host.texts().contains("at the beach"));
  }

  /** Messages tab → New → Bob. */
  private void openChatWithBob() {
    host.tab(0);
    host.click(host.id("btn_select"));
    pick("Bob");
    assertEquals(ChatRoomActivity.class, host.top().getClass());
  }

  /** Picks the named person on the pick-a-person screen. */
  private void pick(String name) {
    tapPerson("lv_select", name);
  }

  /** Taps the row of the named person in a list of contacts. */
  private void tapPerson(String listId, String name) {
    // Header rows (view type 10) are skipped and never matched. The click uses the adapter
    // position, which counts the headers, and a name with no row fails the test.
    ListView list = host.view(host.id(listId));
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItemViewType(i) == 10 ? null : list.getAdapter().getItem(i);
      if (item instanceof cc.calravo.bean.Contact && name.equals(((cc.calravo.bean.Contact) item).name)) {
        host.clickItem(host.id(listId), i);
        host.idle(300);
        return;
      }
    }
    throw new AssertionError("no " + name + " to pick");
  }

  /** Taps the view with this id in the app's windows (the delete bars are windows of their own). */
  private void tapInWindows(String idName) {
    // Every root view of the app's windows is listed here; a copy is walked, because a click can
    // add or remove windows. Only the first shown match is clicked.
    List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    for (View root : new ArrayList<>(roots)) {
      View found = root.findViewById(host.id(idName));
      if (found != null && found.isShown()) {
        found.performClick();
        host.idle(100);
        return;
      }
    }
    throw new AssertionError("no " + idName + " shown");
  }

  /** Ticks a row, has it redrawn (as on a scroll) and unticks it: the row is no longer chosen. */
  private void tickRedrawUntick(ListView list, int position, int box) {
    ((CheckBox) list.getChildAt(position).findViewById(box)).setChecked(true);
    // Rebuilding the row with no view to reuse stands in for a scroll. The untick lands on the new
    // row's box, so the row counts as chosen only if the choice follows the position across the
    // redraw.
    list.getAdapter().getView(position, null, list);
    ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(box)).setChecked(false);
  }

  private void send(String text) {
    // Types into the chat input and taps the send button.
    host.type(host.id("et_inputmsg"), text);
    host.click(host.id("btn_enter"));
  }

  private List<Msg> rows(String number) {
    // No rows comes back as null, so it is mapped to an empty list for size and isEmpty checks.
    List<Msg> rows = MsgChatManager.getInstance().queryAllMessageByNumber(host.app.getContentResolver(), number);
    return rows == null ? new ArrayList<>() : rows;
  }

  /** Bob sends a picture as the app does: the bytes to the media store, then the <img> text. */
  private String bobSendsPicture(File file) throws Exception {
    // Uploads the picture under a fresh UUID before sending the tag, so the media exists by the
    // time the app fetches it.
    String uuid = bob.rpc.CreateUUID();
    ChatMediaResourceImpl media = new ChatMediaResourceImpl();
    media.setUUID(uuid);
    media.setDate("2024-05-01");
    media.setType(0);
    media.setImageData(java.nio.file.Files.readAllBytes(file.toPath()));
    bob.rpc.PutMediaResource(me, uuid, "2024-05-01", media);
    // Status 0 in the first argument is taken as a finished upload.
    bob.awaitArgs("OnPutMediaResourceStatus", 0);
    bob.sip.SendTextMessage(me, "<img>" + uuid + ":20240501120000</img>");
    return uuid;
  }


  // ---- J12 pick a person ----

  @Test
  public void newChatPicksFriendAndDialPadHeadFillsNumber() {
    startWithFriend();
    host.tab(0);
    host.click(host.id("btn_select"));
    assertEquals(SelectPeopleActivity.class, host.top().getClass());
    // Bob's avatar loads after the list; the idle lets it land on his row before the texts are
    // read.
    host.idle(500); // the avatar loads and is matched back to its row
    assertTrue(host.texts().containsAll(List.of("Bob", "at the beach")));
    host.clickItem(host.id("lv_select"), 0);
    assertEquals(ChatRoomActivity.class, host.top().getClass());
    assertTrue(host.texts().contains("Bob"));
    host.back();

    // The head on the dial pad opens the same picker; choosing Bob must put his app number in the
    // number display.
    host.tab(3);
    host.click(host.id("ic_head"));
    host.idle(500);
    host.clickItem(host.id("lv_select"), 0);
    assertEquals(friend, ((NumberTextView) host.view(host.id("tv_showphoneNum"))).getNumber());
  }

  // ---- J13 contact detail ----

  @Test
  public void friendDetailCallsMessagesAndTogglesFavourite() {
    startWithFriend();
    host.clickItem(host.id("lv_honey"), 0);
    assertEquals(ContactDetailActivity.class, host.top().getClass());
    assertTrue(host.texts().containsAll(List.of("Bob", "at the beach", friend)));
    // iv_check is the favourite mark: hidden at first, shown after one tap and hidden again after
    // a second.
    View check = host.view(host.id("iv_check"));
    assertFalse(check.isShown());
    host.click(host.id("rl_favorite"));
    host.idle(300);
    assertTrue(check.isShown());
    assertTrue(DalveRixDataBase.getDalveRixDataBase().isFavorites(host.app.getContentResolver(), friend));
    host.click(host.id("rl_favorite"));
    host.idle(300);
    assertFalse(check.isShown());
    assertFalse(DalveRixDataBase.getDalveRixDataBase().isFavorites(host.app.getContentResolver(), friend));
    // a favourite keeps its mark through a profile update, and leaving the favourites keeps the friend
    DalveRixDataBase db = DalveRixDataBase.getDalveRixDataBase();
    // A profile update written over a favourite must not clear the mark. Deleting the favourite
    // must then leave the friend row in place.
    db.updateFavorite(host.app.getContentResolver(), friend, true);
    db.updateFriendByNumber(host.app.getContentResolver(), friend, db.queryFriendByNumber(host.app.getContentResolver(), friend));
    assertTrue(db.isFavorites(host.app.getContentResolver(), friend));
    db.deleteFavorites(host.app.getContentResolver(), friend);
    assertFalse(db.isFavorites(host.app.getContentResolver(), friend));
    assertTrue(db.isExistFriend(host.app.getContentResolver(), friend));

    host.click(host.id("layout_freemsg"));
    assertEquals(ChatRoomActivity.class, host.top().getClass());
    host.back();
    // Tapping the number row calls Bob's app number, so Bob sees OnNewCall.
    host.click(friend); // the number row: an app call to the friend's app number
    assertEquals(CallActivity.class, host.top().getClass());
    bob.await("OnNewCall");
  }

  @Test
  public void plainContactNumberDialsAndInviteGoesToItsNumber() {
    // Carol is in the address book only and never signed up, so she is no friend.
    DeviceContacts.add("Carol", "+37477000111");
    startWithFriend();
    // the contacts page's "All" (the call records page has one too)
    View friends = host.view(host.id("btn_serect"));
    ((View) friends.getParent()).findViewById(host.id("btn_all")).performClick();
    // The parent of btn_serect is the contacts page's button row, which keeps the call records
    // page's own All button out of the lookup.
    host.idle(500);
    tapPerson("lv_pinned", "Carol");
    assertEquals(ContactDetailActivity.class, host.top().getClass());
    // A plain contact's number dials through the phone app with a tel: URI.
    host.click("+37477000111");
    Intent dial = host.outside.get(host.outside.size() - 1);
    assertEquals("tel:+37477000111", dial.getDataString());

    // J14: the invite goes to the contact's number through the SMS app
    host.click(host.id("btn_constact_invit"));
    // The invite asks for confirmation first, and OK sends it.
    host.click("OK");
    Intent sms = host.outside.get(host.outside.size() - 1);
    assertEquals(Intent.ACTION_SENDTO, sms.getAction());
    assertEquals("smsto:+37477000111", sms.getDataString());
    assertEquals(host.app.getString(R.string.sms_invitation), sms.getStringExtra("sms_body"));
  }

  // ---- J15 conversation list ----

  @Test
  public void conversationsNewestFirstAndDeleteRemovesMessages() throws Exception {
    startWithFriend();
    OtherPhone carol = phone("Carol", "");
    host.tab(0);
    bob.sip.SendTextMessage(me, "yo");
    waitFor(() -> host.texts().contains("yo"));
    // Message dates are kept to the second. Idling 1100 ms makes Carol's message strictly newer,
    // so the list order between the two is decided.
    host.idle(1100); // dates are kept to the second
    carol.sip.SendTextMessage(me, "hey");
    waitFor(() -> host.texts().contains("hey"));
    List<String> texts = host.texts();
    // Newest first: Carol's "hey" must come above Bob's "yo".
    assertTrue(texts.toString(), texts.indexOf("hey") < texts.indexOf("yo"));

    host.click("Edit");
    ListView list = host.view(host.id("lv_msg"));
    // row 0 is the search header; row 2 is Bob's conversation, the older one
    tickRedrawUntick(list, 1, R.id.cb_delete);
    ((CheckBox) list.getChildAt(2).findViewById(R.id.cb_delete)).setChecked(true);
    // Carol's row 1 was ticked and then unticked across a redraw, so only Bob's row 2 is chosen
    // when the delete bar's button is tapped.
    tapInWindows("iv_delete");
    confirmWhileLaidOut(list, () -> rows(friend).isEmpty());
    waitFor(() -> !host.texts().contains("yo"));
    assertTrue(host.texts().contains("hey"));
    assertTrue(rows(friend).isEmpty());
    // Only Bob's messages go; Carol's conversation keeps its rows.
    assertFalse(rows(carol.number).isEmpty());
  }

  // ---- J16 send a text ----

  @Test
  public void sentTextEndsDelivered() {
    startWithFriend();
    openChatWithBob();
    send("hello bob");
    assertEquals("hello bob", bob.await("OnNewTextMessage")[2]);
    waitFor(() -> host.texts().contains("Delivered"));
    // The stored status for a delivered text is "3".
    assertEquals("3", rows(friend).get(0).msgStatus);
  }

  @Test
  public void textToUnregisteredNumberEndsFailed() {
    // Carol has a profile but her phone is closed right away, so the message cannot reach her.
    OtherPhone carol = new OtherPhone(fresh()).profile("Carol", "asleep"); // never online
    carol.close();
    DeviceContacts.add("Carol", carol.number);
    startWithFriend();
    host.tab(0);
    host.click(host.id("btn_select"));
    pick("Carol");
    send("are you there");
    waitFor(() -> host.texts().contains("Failed"));
    // The stored status for a failed text is "2".
    assertEquals("2", rows(carol.number).get(0).msgStatus);
  }

  // ---- J17 send a picture ----

  private void assertPictureSent() {
    // imgStatus "1" marks the upload as finished. A sent picture row then has type 1, progress 1.0
    // and a non-empty file at content, relative to external storage.
    waitFor(() -> rows(friend).size() == 1 && "1".equals(rows(friend).get(0).imgStatus));
    Msg sent = rows(friend).get(0);
    assertEquals(1, sent.type);
    assertEquals(1.0, sent.msgProgress, 0.0);
    assertTrue(new File(Environment.getExternalStorageDirectory(), sent.content).length() > 0);
    // Bob gets the picture as an <img>UUID:…</img> text carrying the row's UUID.
    String text = (String) bob.await("OnNewTextMessage")[2];
    assertTrue(text, text.startsWith("<img>" + sent.msgUUID + ":") && text.endsWith("</img>"));
    // Bob fetching that UUID must succeed with status 0 in the second argument, proving the bytes
    // reached the server.
    bob.rpc.GetMediaResource(me, sent.msgUUID, "", false);
    assertEquals(0, bob.await("OnGetMediaResourceStatus")[1]);
    waitFor(() -> host.texts().contains("Delivered"));
  }

  @Test
  public void pictureFromGalleryIsUploadedAndAnnounced() throws Exception {
    startWithFriend();
    openChatWithBob();
    host.click(host.id("iv_takepic"));
    host.click(host.id("btn_picture"));
    assertEquals(Intent.ACTION_PICK, host.outside.get(host.outside.size() - 1).getAction());
    host.reply(Activity.RESULT_OK, new Intent().setData(Gallery.add(picture("beach.jpg", 0xff3366cc))));
    assertPictureSent();
  }

  @Test
  public void pictureTheGalleryCannotGiveIsNotSent() {
    startWithFriend();
    openChatWithBob();
    host.click(host.id("iv_takepic"));
    host.click(host.id("btn_picture"));
    // Image id 999 is not in the gallery, so the app cannot read it and must store nothing.
    host.reply(Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "999")));
    host.idle(500);
    assertTrue(rows(friend).isEmpty());
  }

  @Test
  public void pictureFromTheOnlyCameraAppIsSent() throws Exception {
    startWithFriend();
    openChatWithBob();
    host.click(host.id("iv_takepic"));
    host.click(host.id("btn_photo"));
    Intent capture = host.outside.get(host.outside.size() - 1);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    // Writes the picture to the output URI the app gave, as a camera app would, and then answers
    // with no data intent. The app has to take the picture from that URI.
    Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    try (java.io.OutputStream out = host.app.getContentResolver().openOutputStream(output)) {
      out.write(java.nio.file.Files.readAllBytes(picture("shot.jpg", 0xff33cc66).toPath()));
    }
    host.reply(Activity.RESULT_OK, null);
    assertPictureSent();
  }

  // ---- J18 receive ----

  @Test
  public void receivedTextIsStoredBadgedAndNotifiedWhenAway() throws Exception {
    startWithFriend();
    bob.sip.SendTextMessage(me, "lunch?");
    waitFor(() -> rows(friend).size() == 1);
    assertEquals("lunch?", rows(friend).get(0).content);
    host.idle(200);
    View tabs = host.view(host.id("view_tabview"));
    // While the app is in front, the tab bar's msgCounts rises to 1 and no notification is posted.
    assertEquals(1, (int) ReflectionHelpers.getField(tabs, "msgCounts"));
    assertTrue(notifications().getAllNotifications().isEmpty());
    host.tab(0);
    assertTrue(host.texts().containsAll(List.of("Bob", "lunch?")));

    // After Home the app is in the background, so the next message must raise a notification
    // titled with Bob's name.
    host.home();
    bob.sip.SendTextMessage(me, "still there?");
    waitFor(() -> rows(friend).size() == 2);
    waitFor(() -> !notifications().getAllNotifications().isEmpty());
    Notification shown = notifications().getAllNotifications().get(0);
    assertEquals("Bob", shadowOf(shown).getContentTitle().toString());
    assertEquals("still there?", shadowOf(shown).getContentText().toString());
    host.idle(300);
  }

  /** The messages badge shows each new message, also after the messages tab was opened once. */
  @Test
  public void messagesBadgeShowsAgainAfterTheTabWasOpened() {
    startWithFriend();
    View tabs = host.view(host.id("view_tabview"));
    // Pixel snapshots of the tab bar: plain before any message, badged after one.
    Bitmap plain = drawn(tabs);
    bob.sip.SendTextMessage(me, "lunch?");
    waitFor(() -> rows(friend).size() == 1);
    host.idle(200);
    Bitmap badged = drawn(tabs);
    // the badge is drawn whole: it covers more than half of its square
    int side = ReflectionHelpers.getField(tabs, "tipHeight");
    // With tipHeight 20, for example, over 200 pixels must differ, so the whole badge is drawn and
    // not just a sliver.
    assertTrue(differing(plain, badged) > side * side / 2);
    host.tab(0);
    drawn(tabs);
    // Opening the messages tab clears the badge, so back on contacts the bar must look plain
    // again.
    host.tab(2);
    assertTrue(drawn(tabs).sameAs(plain));
    bob.sip.SendTextMessage(me, "still there?");
    waitFor(() -> rows(friend).size() == 2);
    host.idle(200);
    // A later message must draw the same badge as the first time.
    assertTrue(drawn(tabs).sameAs(badged));
  }

  private static Bitmap drawn(View view) {
    // The view must be laid out with a non-zero size, since createBitmap rejects a zero width or
    // height.
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  /**
   * Both bitmaps are taken from the same view, so they share a size and every pixel pair can be
   * compared.
   */
  private static int differing(Bitmap a, Bitmap b) {
    int count = 0;
    for (int y = 0; y < a.getHeight(); y++) {
      for (int x = 0; x < a.getWidth(); x++) {
        if (a.getPixel(x, y) != b.getPixel(x, y)) {
          count++;
        }
      }
    }
    return count;
  }

  @Test
  public void receivedPictureIsFetchedShownAndOpens() throws Exception {
    startWithFriend();
    String uuid = bobSendsPicture(picture("sunset.jpg", 0xffcc3333));
    waitFor(() -> rows(friend).size() == 1 && "1".equals(rows(friend).get(0).imgStatus));
    Msg got = rows(friend).get(0);
    assertEquals(uuid, got.msgUUID);
    // Received pictures are saved under /CalraVo/headImage/ by UUID, relative to external storage.
    assertEquals("/CalraVo/headImage/" + uuid + ".jpg", got.content);
    assertTrue(new File(Environment.getExternalStorageDirectory(), got.content).length() > 0);

    host.tab(0);
    // Row 0 of the conversation list is the search header, so Bob's conversation is row 1.
    host.clickItem(host.id("lv_msg"), 1);
    host.idle(300);
    assertEquals(ChatRoomActivity.class, host.top().getClass());
    View bubble = host.view(host.id("rl_pic"));
    host.idle(300);
    assertNotNull(((android.widget.ImageView) bubble.findViewById(R.id.iv_pic)).getDrawable());
    bubble.performClick();
    host.idle(200);
    // This is the live list of window roots, so later anyMatch calls see viewers added and
    // removed.
    List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    assertTrue(windows.stream().anyMatch(v -> v instanceof PhotoViewer));

    // its back button closes it; with the picture gone from storage, a tap opens no viewer
    tapInWindows("back");
    assertFalse(windows.stream().anyMatch(v -> v instanceof PhotoViewer));
    // a viewer shown again after its back button closed it shows the picture as the first time
    PhotoViewer viewer = new PhotoViewer(host.top());
    viewer.show(got.content);
    host.idle(100);
    android.widget.ImageView image = viewer.findViewById(R.id.imageViewer);
    android.graphics.Matrix first = new android.graphics.Matrix(image.getImageMatrix());
    tapInWindows("back");
    viewer.show(got.content);
    host.idle(100);
    assertTrue(viewer.isShown());
    assertEquals(first, image.getImageMatrix());
    viewer.close();
    // With the picture file deleted, tapping the bubble must open no viewer.
    assertTrue(new File(Environment.getExternalStorageDirectory(), got.content).delete());
    bubble.performClick();
    host.idle(200);
    assertFalse(windows.stream().anyMatch(v -> v instanceof PhotoViewer));
  }

  /** After Back closed the app, the phone service stores a text that merely begins with "<img>" as text. */
  @Test
  public void textBeginningWithImageTagIsStoredAsTextAfterTheAppCloses() {
    startWithFriend();
    // Back closes the app, but the phone service still receives the message, stores it and posts
    // the notification.
    host.back();
    bob.sip.SendTextMessage(me, "<img> is the tag for pictures");
    waitFor(() -> rows(friend).size() == 1);
    assertEquals("<img> is the tag for pictures", rows(friend).get(0).content);
    // Type 0 means text: a message that only begins with <img> is not treated as a picture.
    assertEquals(0, rows(friend).get(0).type);
    Notification shown = notifications().getAllNotifications().get(0);
    assertEquals("<img> is the tag for pictures", shadowOf(shown).getContentText().toString());
  }

  /** A text that merely begins with the picture tag stays a text. */
  @Test
  public void textBeginningWithPictureTagStaysText() {
    startWithFriend();
    // Neither text carries a picture reference of the form UUID:timestamp, so both must be stored
    // as type-0 text.
    bob.sip.SendTextMessage(me, "<img>see you</img>");
    waitFor(() -> rows(friend).size() == 1);
    bob.sip.SendTextMessage(me, "<img>:) later");
    waitFor(() -> rows(friend).size() == 2);
    List<String> texts = new ArrayList<>();
    for (Msg row : rows(friend)) {
      texts.add(row.type + " " + row.content);
    }
    assertTrue(texts.toString(), texts.containsAll(List.of("0 <img>see you</img>", "0 <img>:) later")));
  }

  // ---- J19 chat room extras ----

  @Test
  public void chatRoomDeletesMessagesShowsInfoAndCalls() {
    startWithFriend();
    openChatWithBob();
    send("first");
    send("second");
    waitFor(() -> rows(friend).size() == 2);
    host.click("Edit");
    ListView list = host.view(host.id("lv_chat"));
    // row 0 is the header with Contact info and Edit
    tickRedrawUntick(list, 2, R.id.cb_del);
    ((CheckBox) list.getChildAt(1).findViewById(R.id.cb_del)).setChecked(true);
    // Row 2 ("second") was ticked and unticked across a redraw and row 1 ("first") stays ticked,
    // so only "first" is deleted once OK confirms.
    tapInWindows("iv_delete");
    host.click("OK");
    waitFor(() -> !host.texts().contains("first"));
    assertEquals(1, rows(friend).size());
    assertEquals("second", rows(friend).get(0).content);

    host.click("Contact info");
    assertEquals(ContactDetailActivity.class, host.top().getClass());
    host.back();
    // The free video button opens the video screen and calls Bob.
    host.click(host.id("btn_free_video"));
    assertEquals(cc.calravo.ui.activity.VideoScreenActivity.class, host.top().getClass());
    // The fourth argument of Bob's OnNewCall must be true for this call.
    assertEquals(true, bob.await("OnNewCall")[3]);
  }
}
