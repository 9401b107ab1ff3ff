/*
 * Drives the logged-in main screen through Host: launching, switching the five pager tabs, and
 * pressing Back. It checks that Back ends the chat-server core and unregisters the content
 * observers. It also covers SIP registration as shown on the dial tab, and the friend table filled
 * from the device address book, including across a restart. The contacts tab's three lists, search
 * and the own-profile editor on the More tab are covered too. Most tests call login() before
 * Host.launch, because the saved account is what routes the launcher to CalraVoActivity. They read
 * state through the fragment tags, the friend table and the other phones' callbacks.
 */
package cc.calravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import cc.calravo.adapter.SectionListAdapter;
import cc.calravo.bean.Contact;
import cc.calravo.db.DalveRixDataBase;
import cc.calravo.service.PhoneService;
import cc.calravo.service.RPCService;
import cc.calravo.ui.activity.CalraVoActivity;
import cc.calravo.ui.appWidget.PinnedHeaderListView;
import cc.calravo.util.Constants;
import cc.calravo.util.UIUtils;
import net.dalverix.rpc.DalveRixRPC;
import net.dalverix.rpc.RPCStatus;
import standin.DeviceContacts;
import standin.Gallery;
import standin.Host;
import standin.OtherPhone;

/**
 * J7–J11 and J27: the main screen a logged-in user reaches from the launcher, its tabs, the SIP
 * registration, the friend sync from the address book, the contacts tab, search and the own profile.
 */
public class MainScreenTest extends AppTest {

  /**
   * Looks a fragment up by the tag the main activity gave it; host.top() must be the
   * CalraVoActivity, or the cast throws.
   */
  private Fragment page(String tag) {
    return ((CalraVoActivity) host.top()).getSupportFragmentManager().findFragmentByTag(tag);
  }

  /**
   * The fragment must already have its view, because getView() is null before then and the lookup
   * would throw.
   */
  private <T extends View> T in(String tag, int id) {
    return page(tag).getView().findViewById(id);
  }

  /**
   * The 300 ms idle lets work posted by the click, such as swapping the shown list, run before the
   * test reads the screen.
   */
  private void tap(String tag, int id) {
    in(tag, id).performClick();
    host.idle(300);
  }

  /** The friend table's rows, once it holds this many friends. */
  private List<Contact> friends(int count) {
    // The friend sync finishes some time after launch returns, so this polls until the table holds
    // exactly count rows; a null query counts as not yet.
    waitFor(() -> {
      List<Contact> friends = DalveRixDataBase.getDalveRixDataBase().queryFriends(host.app.getContentResolver());
      return friends != null && friends.size() == count;
    });
    // Queries once more, because the list seen inside the lambda cannot be handed out of it.
    return DalveRixDataBase.getDalveRixDataBase().queryFriends(host.app.getContentResolver());
  }

  /**
   * Builds every row's view fresh and reads its tv_name; rows without one, such as section
   * headers, become "", which is why the sectioned lists read as "", name pairs. A null adapter
   * yields an empty list.
   */
  private static List<String> rows(ListView list) {
    List<String> rows = new ArrayList<>();
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      View row = adapter.getView(i, null, list);
      TextView name = row.findViewById(R.id.tv_name);
      rows.add(name != null ? name.getText().toString() : "");
    }
    return rows;
  }

  // ---- J7 ----

  @Test
  public void mainScreenHasFiveTabsOpensOnContactsAndBackClosesTheApp() {
    login();
    host = Host.launch(1500);
    CalraVoActivity main = (CalraVoActivity) host.top();
    ViewPager pager = (ViewPager) main.findViewById(R.id.view_viewpager);
    assertEquals(5, pager.getAdapter().getCount());
    // Item 2 is the contacts tab, the one the screen opens on.
    assertEquals(2, pager.getCurrentItem());
    assertTrue(page("contactFragment").isVisible());

    // Tags in pager order, so tab i must show tags[i].
    String[] tags = {"ChatMsgFragment", "CallRecord", "contactFragment", "dialFragment", "moreFragment"};
    for (int i = 0; i < tags.length; i++) {
      host.tab(i);
      assertEquals(i, pager.getCurrentItem());
      assertTrue(tags[i], page(tags[i]).isVisible());
    }

    // Back on the main screen finishes it and ends the core, so RPCService reports not ready
    // afterwards.
    host.back();
    assertTrue(main.isFinishing());
    assertFalse(RPCService.isready());
    // the contacts tab stops watching the address book and the friend table
    ShadowContentResolver resolver = shadowOf(host.app.getContentResolver());
    assertTrue(resolver.getContentObservers(Phone.CONTENT_URI).isEmpty());
    assertTrue(resolver.getContentObservers(
        Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider/friend/")).isEmpty());
  }

  /** Back while a chat-server loop pass runs: the core is ended only after that pass. */
  @Test
  public void backWaitsForTheRunningEventLoopBeforeEndingTheCore() throws Exception {
    login();
    host = Host.launch(1500);
    // Replaces the static rpc field with a proxy that forwards every call to the real core. It
    // also records whether Terminate arrived while the first RunEventLoop pass was still running.
    Field f = RPCService.class.getDeclaredField("rpc");
    f.setAccessible(true);
    DalveRixRPC real = (DalveRixRPC) f.get(null);
    CountDownLatch inPass = new CountDownLatch(1);
    CountDownLatch ended = new CountDownLatch(1);
    AtomicBoolean passDone = new AtomicBoolean();
    AtomicBoolean endedDuringPass = new AtomicBoolean();
    f.set(null, Proxy.newProxyInstance(DalveRixRPC.class.getClassLoader(), new Class<?>[] {DalveRixRPC.class},
        (proxy, method, args) -> {
          // Only the first pass is stretched. If Terminate comes during it, ended is counted down
          // while passDone is still false, so endedDuringPass becomes true. If Back waits, the
          // pass runs out its one-second wait first, passDone is already true, and the flag stays
          // false.
          if (method.getName().equals("RunEventLoop") && inPass.getCount() > 0) {
            inPass.countDown();
            ended.await(1, TimeUnit.SECONDS); // a long pass, as one with many events
            passDone.set(true);
          } else if (method.getName().equals("Terminate")) {
            endedDuringPass.set(!passDone.get());
            ended.countDown();
          }
          return method.invoke(real, args);
        }));
    // Back is pressed only once a pass is inside the proxy, so the test really makes the two
    // overlap.
    assertTrue(inPass.await(5, TimeUnit.SECONDS));
    host.back();
    assertFalse(RPCService.isready());
    assertFalse(endedDuringPass.get());
  }

  /** User info that the core hands over as null (an error answer) is passed over. */
  @Test
  public void nullUserInfoIsPassedOver() {
    login();
    host = Host.launch(1500);
    // The test passes if this callback returns without throwing on the null info.
    RPCService.instance().OnGetUserInfo(RPCStatus.StatusFailed, null);
  }

  // ---- J8 ----

  @Test
  public void registersWithTheSavedAccountAndTheDialTabShowsOnline() {
    String me = login();
    host = Host.launch(2000);
    host.tab(3);
    // By the time the dial tab shows, PhoneService must be up, and its status line must read the
    // online string.
    assertTrue(PhoneService.isready());
    assertEquals(host.app.getString(R.string.tv_online),
        this.<TextView>in("dialFragment", R.id.tv_onlinestatus).getText().toString());
    // the registrar now reaches the user: another phone's message is delivered
    OtherPhone other = phone("Ann", "");
    // Ann's message reaching OnTextMessageDelivered shows the registrar can route to this account
    // after the registration.
    other.sip.SendTextMessage(me, "hello");
    other.await("OnTextMessageDelivered");
  }

  @Test
  public void aFailedRegistrationShowsOffline() {
    login();
    // Overwrites the password that login saved, so registration is attempted with a wrong code and
    // the dial tab must read the offline string.
    save("PASSWORD", "000000"); // not the code the server issued
    host = Host.launch(2000);
    host.tab(3);
    assertEquals(host.app.getString(R.string.tv_unonline),
        this.<TextView>in("dialFragment", R.id.tv_onlinestatus).getText().toString());
  }

  // ---- J9 ----

  @Test
  public void addressBookUploadMakesRegisteredContactsFriendsWithTheirProfiles() throws Exception {
    OtherPhone ann = phone("Ann Peer", "Hello there");
    // Ann first publishes a profile with a 4-byte head picture, so the sync has a signature and an
    // image to copy into her friend row.
    net.dalverix.rpc.impl.UserInfoImpl head = new net.dalverix.rpc.impl.UserInfoImpl();
    head.setNumber(ann.number);
    head.setUserName("Ann Peer");
    head.setSignature("Hello there");
    head.setHeadImageData(new byte[] {1, 2, 3, 4});
    head.setImageDataLen(4);
    ann.rpc.ChangeUserInfo(ann.number, head);
    ann.await("OnChangeUserInfo");
    OtherPhone bob = phone("Bob Peer", "Hi");
    DeviceContacts.add("Ann Lee", ann.number);
    DeviceContacts.add("Bob Ray", bob.number);
    DeviceContacts.add("Cy Nobody", fresh()); // not signed up: no friend
    login();

    host = Host.launch(1500);
    List<Contact> friends = friends(2);
    assertEquals(2, friends.size());
    // The two friend rows come in no fixed order, so Ann's row is picked out by her number.
    Contact first = friends.get(0).dalverixPhone.equals(ann.number) ? friends.get(0) : friends.get(1);
    assertEquals("Ann Lee", first.name); // the address book's name
    assertEquals("Hello there", first.signature);
    // The stored head image path is accepted either relative to the SD path or as a full path.
    assertTrue(new File(UIUtils.getSDPath(), first.headimguri).exists()
        || new File(first.headimguri).exists());
    host.idle(1000);
    // Both friends must also appear as rows of the friends list on the contacts tab.
    assertEquals(2, rows(host.view(R.id.lv_honey)).size());

    // Bob leaves the address book: the next start uploads it again and drops him
    host.back();
    // The app is shut down before Bob's address book entry is deleted, and a new process is
    // started. The next launch therefore syncs from the changed address book and must leave only
    // Ann.
    host.shutdown();
    host.app.getContentResolver().delete(Phone.CONTENT_URI, Phone.NUMBER + "=?", new String[] {bob.number});
    Host.newProcess();
    host = Host.launch(1500);
    friends = friends(1);
    assertEquals(1, friends.size());
    assertEquals(ann.number, friends.get(0).dalverixPhone);
    host.back();
  }

  // ---- J10 ----

  @Test
  public void contactsTabShowsAllFriendsFavouritesAndAddsAContact() {
    OtherPhone ann = phone("Ann Peer", "Hello there");
    DeviceContacts.add("Ann Lee", ann.number);
    DeviceContacts.add("Cy Nobody", fresh());
    login();
    host = Host.launch(1500);
    // Waiting for the one friend makes sure the sync has finished before the tab's lists are read.
    friends(1);
    host.idle(1000);

    // friends (the tab it opens on)
    assertEquals(List.of("Ann Lee"), rows(in("contactFragment", R.id.lv_honey)));
    // all contacts, in sections
    tap("contactFragment", R.id.btn_all);
    // Each contact sits in its own lettered section, so every name is preceded by an empty header
    // row: A for Ann, C for Cy.
    assertEquals(List.of("", "Ann Lee", "", "Cy Nobody"), rows(in("contactFragment", R.id.lv_pinned)));
    // favourites: Ann made one on her detail screen
    tap("contactFragment", R.id.btn_serect);
    // Opens Ann's detail screen and marks her a favourite there; Back returns to the contacts tab
    // with the friends list showing again.
    host.clickItem(R.id.lv_honey, 0);
    host.click(R.id.rl_favorite);
    host.back();
    tap("contactFragment", R.id.btn_favorite);
    assertEquals(List.of("Ann Lee"), rows(in("contactFragment", R.id.lv_favorite)));
    // add contact opens the contacts app's insert screen
    tap("contactFragment", R.id.btn_serect);
    tap("contactFragment", R.id.btn_add);
    // The last intent the app sent outside itself must be the contacts app's insert action.
    Intent insert = host.outside.get(host.outside.size() - 1);
    assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
  }

  @Test
  public void allTabOpenedWhileTheAddressBookIsReadShowsItOnceRead() {
    DeviceContacts.add("Ann Lee", fresh());
    DeviceContacts.add("Cy Nobody", fresh());
    login();
    // Holding this lock during launch and the tap keeps the address book read waiting, so the All
    // list is opened before it has data and must fill in once the lock is released.
    synchronized (Constants.class) { // the contacts tab reads the address book under this lock
      host = Host.launch(1500);
      tap("contactFragment", R.id.btn_all);
    }
    host.idle(1000);
    assertEquals(List.of("", "Ann Lee", "", "Cy Nobody"), rows(in("contactFragment", R.id.lv_pinned)));
  }

  @Test
  public void allTabWithOneSectionShowsIt() {
    DeviceContacts.add("Ann Lee", fresh());
    login();
    host = Host.launch(1500);
    tap("contactFragment", R.id.btn_all);
    host.idle(1000);
    // With a single contact there is one header row followed by its name.
    assertEquals(List.of("", "Ann Lee"), rows(in("contactFragment", R.id.lv_pinned)));
  }

  @Test
  public void sectionsSortByPinyinAndTheSideIndexAndPinnedHeaderFollowThem() throws Exception {
    // The Chinese name is expected under Z, the section of its pinyin initial, and a name starting
    // with a digit under #.
    DeviceContacts.add("张三", "13800138000");
    DeviceContacts.add("9 Lives", "13800138001");
    String[] names = {"Ann", "Bea", "Carl", "Dan", "Eve", "Finn", "Gus", "Hal", "Ivy", "Jo", "Kim"};
    // Eleven names with numbers 13800138100 to 138001381010 fill sections A to K, so the list is
    // long enough to scroll.
    for (int i = 0; i < names.length; i++) {
      DeviceContacts.add(names[i], "1380013810" + i);
    }
    login();
    host = Host.launch(1500);
    tap("contactFragment", R.id.btn_all);
    PinnedHeaderListView list = in("contactFragment", R.id.lv_pinned);
    SectionListAdapter adapter = (SectionListAdapter) list.getAdapter();

    // the section each list row belongs to, and each contact's
    List<String> rowSection = new ArrayList<>();
    Map<String, String> sectionOf = new LinkedHashMap<>();
    Map<String, Integer> headerAt = new LinkedHashMap<>();
    String section = null;
    for (int i = 0; i < adapter.getCount(); i++) {
      View row = adapter.getView(i, null, list);
      // The test treats view type 10 as a section header row and takes the section letter from its
      // tv_section.
      if (adapter.getItemViewType(i) == 10) {
        section = ((TextView) row.findViewById(R.id.tv_section)).getText().toString();
        headerAt.put(section, i);
      } else {
        sectionOf.put(((Contact) adapter.getItem(i)).name, section);
      }
      // Every row, header or contact, is recorded with the section it falls in, for checking the
      // pinned header at any top position later.
      rowSection.add(section);
    }
    assertEquals("Z", sectionOf.get("张三"));
    assertEquals("#", sectionOf.get("9 Lives"));
    assertEquals("A", sectionOf.get("Ann"));
    // # comes before the letters and Z comes last, because headerAt keeps the order in which
    // headers appear.
    assertEquals(List.of("#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "Z"),
        List.copyOf(headerAt.keySet()));

    // the side index's letter (MySideBar calls scollerToPos) brings its header to the top, and the
    // pinned header names the section of the top row, down to the end of the list
    java.lang.reflect.Field field = PinnedHeaderListView.class.getDeclaredField("mHeaderView");
    field.setAccessible(true);
    TextView pinned = ((View) field.get(list)).findViewById(R.id.tv_section);
    // Scrolling to D must put D's header row at the top and make the pinned header read D.
    list.scollerToPos("D");
    host.idle(300);
    assertEquals((int) headerAt.get("D"), list.getFirstVisiblePosition());
    assertEquals("D", pinned.getText().toString());
    // After jumping to the last row, the pinned header must name whichever section the new top row
    // belongs to.
    list.setSelection(adapter.getCount() - 1);
    host.idle(300);
    assertTrue(list.getFirstVisiblePosition() > headerAt.get("D"));
    assertEquals(rowSection.get(list.getFirstVisiblePosition()), pinned.getText().toString());
  }

  // ---- J11 ----

  @Test
  public void searchFindsFriendsFavouritesAndContacts() {
    OtherPhone ann = phone("Ann Peer", "Hello there");
    DeviceContacts.add("Ann Lee", ann.number);
    DeviceContacts.add("Cy Nobody", fresh());
    login();
    host = Host.launch(1500);
    friends(1);
    host.idle(1000);

    // friends
    tap("contactFragment", R.id.header);
    // "ann" matches the friend Ann Lee; the 900 ms idle gives the search time to deliver its
    // results.
    host.type(R.id.et_input, "ann");
    host.idle(900);
    assertEquals(1, ((ListView) host.view(R.id.lv_search)).getAdapter().getCount());
    // a further term's results replace these, and their cursor is closed
    Cursor first = ((CursorAdapter) ((ListView) host.view(R.id.lv_search)).getAdapter()).getCursor();
    host.type(R.id.et_input, "an");
    host.idle(900);
    assertTrue(first.isClosed());
    host.back();
    // all contacts
    tap("contactFragment", R.id.btn_all);
    tap("contactFragment", R.id.header);
    host.type(R.id.et_input, "nobody");
    // "nobody" finds Cy Nobody by a word other than the first one.
    assertEquals(List.of("Cy Nobody"), rows(host.view(R.id.lv_search)));
    host.back();
    // favourites: none yet, then Ann
    tap("contactFragment", R.id.btn_favorite);
    tap("contactFragment", R.id.header);
    host.type(R.id.et_input, "ann");
    host.idle(900);
    // Ann is not yet a favourite, so a search in favourites finds nothing.
    assertEquals(0, ((ListView) host.view(R.id.lv_search)).getAdapter().getCount());
    host.back();
    // Marks Ann a favourite straight in the database, so the next favourites search must return
    // her.
    DalveRixDataBase.getDalveRixDataBase().updateFavorite(host.app.getContentResolver(), ann.number, true);
    tap("contactFragment", R.id.header);
    host.type(R.id.et_input, "ann");
    host.idle(900);
    ListAdapter found = ((ListView) host.view(R.id.lv_search)).getAdapter();
    assertNotNull(found);
    assertEquals(1, found.getCount());
  }

  // ---- J27 ----

  @Test
  public void moreTabShowsAndEditsTheOwnProfile() throws Exception {
    // The name and signature come from sign-up. Nothing is saved to preferences yet, so the More
    // tab must show them from the server's answer.
    String me = login("Me", "Set on sign-up");
    OtherPhone friend = phone("Ann", "");
    host = Host.launch(2000);
    host.tab(4);
    // own info from the server's answer (no name saved yet)
    assertEquals("Me", this.<TextView>in("moreFragment", R.id.tv_user_name).getText().toString());
    assertEquals("Set on sign-up",
        this.<TextView>in("moreFragment", R.id.tv_user_signature).getText().toString());
    // The label is the account number without its first three characters; for +37410000001 it
    // would read (MEET+:410000001).
    assertEquals("(MEET+:" + me.substring(3) + ")",
        this.<TextView>in("moreFragment", R.id.tv_user_bet_number).getText().toString());

    tap("moreFragment", R.id.btn_edit);
    this.<TextView>in("moreFragment", R.id.et_name).setText("Me Myself");
    this.<TextView>in("moreFragment", R.id.et_signature).setText("Out walking");
    // the head picture, from the device's gallery app
    tap("moreFragment", R.id.iv_head);
    // host.id turns the resource name into its id, because btn_picture lives in a chooser shown by
    // the head tap.
    host.click(host.id("btn_picture"));
    assertEquals(Intent.ACTION_PICK, host.outside.get(host.outside.size() - 1).getAction());
    // Answers the pick with a gallery entry holding a generated picture, as the gallery app would.
    host.reply(Activity.RESULT_OK, new Intent().setData(Gallery.add(picture("me.jpg", 0xff3366cc))));
    tap("moreFragment", R.id.btn_more_save);
    host.idle(500);
    assertEquals("Me Myself", this.<TextView>in("moreFragment", R.id.tv_user_name).getText().toString());
    assertEquals("Me Myself", pref("USER_NAME"));
    assertEquals("Out walking", pref("USER_SINGTURE"));
    String progress = this.<TextView>in("moreFragment", R.id.tv_progress).getText().toString();
    // The upload progress text must have reached 100% once the save is done.
    assertTrue(progress, progress.endsWith(" 100%"));

    // Another phone reads the profile back from the server. The answer must be
    // number|name|signature| followed by a positive integer with no leading zero.
    friend.rpc.GetUserInfo(me);
    String info = (String) friend.await("OnGetUserInfo")[2];
    assertTrue(info, info.matches(java.util.regex.Pattern.quote(me + "|Me Myself|Out walking|") + "[1-9]\\d*"));
  }
}
