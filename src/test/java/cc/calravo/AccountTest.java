/*
 * Drives the sign-up screens from the launcher through Host: the guide with its consent choice,
 * the registration form, the country picker, the terms screen and the SMS code check. The private
 * helpers chain these steps so that tests reach registration or verification the same way. The
 * account number is drawn from fresh() once per test instance, and local keeps only the digits
 * typed into the form. Results are read from the top activity, the visible texts, the saved
 * preferences, Constants.friends and the friend rows in the database.
 */
package cc.calravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cc.calravo.bean.AreaId;
import cc.calravo.db.DalveRixDataBase;
import cc.calravo.preference.SettingSharedPreference;
import cc.calravo.ui.activity.CalraVoActivity;
import cc.calravo.ui.activity.ClauseActivity;
import cc.calravo.ui.activity.CountryIdActivity;
import cc.calravo.ui.activity.GuideActivity;
import cc.calravo.ui.activity.RegesterActivity;
import cc.calravo.ui.activity.VerificationActivity;
import cc.calravo.util.Constants;
import standin.DeviceContacts;
import standin.Host;
import standin.OtherPhone;

/** J2–J6: guide and consent, registration, country code, terms, SMS-code sign-in. */
public class AccountTest extends AppTest {

  /**
   * fresh() gives a number such as "+37491234567". JUnit builds a new instance for every test, so
   * every test signs up its own number.
   */
  private final String number = fresh();
  /**
   * Drops the first four characters, so "+37491234567" becomes "91234567". The tests then expect
   * the full number, prefix included, in the confirmation text.
   */
  private final String local = number.substring("+374".length());

  /**
   * The phonebook consent flag defaults to false when nothing was saved, so a device where no
   * choice was made reads as no consent.
   */
  private boolean consent() {
    return SettingSharedPreference.getSharedPreferenceUtils().getDate(
        RuntimeEnvironment.getApplication(), "SET_DALVERIX_CALL_PHONEBOOK_KEY", false);
  }

  /** Launcher → guide → Continue → Agree: the registration screen. */
  private void toRegistration() {
    host = Host.launch(1000);
    host.click("Continue");
    // Agreeing on the guide is what the registration test later expects to have set the consent
    // flag.
    host.click("Agree");
    assertEquals(RegesterActivity.class, host.top().getClass());
  }

  /** From registration with the number typed: Continue → terms → Agree → OK. */
  private void toVerification() {
    toRegistration();
    host.type(host.id("et_phone_num"), local);
    confirmNumber();
  }

  /**
   * After Continue the terms screen comes first, then Agree returns to registration with the
   * confirmation dialog, and OK on that dialog opens the code screen.
   */
  private void confirmNumber() {
    host.click("Continue");
    host.idle(1000);
    host.click("Agree");
    host.click("OK");
    host.idle(300);
    assertEquals(VerificationActivity.class, host.top().getClass());
  }

  @Test
  public void guideDeclinedTwiceOpensRegistrationWithoutConsent() {
    host = Host.launch(1000);
    assertEquals(GuideActivity.class, host.top().getClass());
    host.click("Continue");
    host.click("Decline");
    assertTrue(host.texts().contains("Still decline"));
    host.click("Still decline");
    assertEquals(RegesterActivity.class, host.top().getClass());
    // Declining twice still opens registration, but the consent flag stays false.
    assertFalse(consent());
  }

  @Test
  public void registrationShowsTermsOnceThenConfirmsAndTextsCode() {
    toRegistration();
    assertTrue(consent());
    host.type(host.id("et_phone_num"), local);
    host.click("Continue");
    assertEquals(ClauseActivity.class, host.top().getClass());
    host.idle(1000);
    host.click("Agree");
    assertEquals(RegesterActivity.class, host.top().getClass());
    // The confirmation's second text holds the whole number with its prefix, although only local
    // was typed.
    assertTrue(host.texts().toString(), host.texts().get(1).contains(number));
    // Cancel closes the confirmation and stays on registration, so the next Continue shows whether
    // the terms are asked again.
    host.click("Cancel");
    host.click("Continue"); // terms already agreed: straight to the confirmation
    assertEquals(RegesterActivity.class, host.top().getClass());
    assertNotNull(host.dialog());
    host.click("OK");
    host.idle(300);
    assertEquals(VerificationActivity.class, host.top().getClass());
    // A code of at least four digits was texted to this number.
    assertTrue(OtherPhone.smsCode(number).matches("\\d{4,}"));
  }

  @Test
  public void emptyPhoneNumberShowsTipAndStays() {
    toRegistration();
    host.type(host.id("et_phone_num"), "");
    host.click("Continue");
    assertEquals(RegesterActivity.class, host.top().getClass());
    // The exact list shows that only the tip and its button are in view over the form.
    assertEquals("[Please enter your phone number., OK]", host.texts().toString());
  }

  @Test
  public void countryPickerReturnsChosenCode() {
    toRegistration();
    host.click(host.id("layout_conutry"));
    assertEquals(CountryIdActivity.class, host.top().getClass());
    ListAdapter list = ((ListView) host.view(host.id("myListView"))).getAdapter();
    // Looks up the Japan row by its area name instead of assuming its position. The loop relies on
    // such a row being in the list.
    int japan = 0;
    while (!((AreaId) list.getItem(japan)).getArea().equals("Japan")) {
      japan++;
    }
    host.clickItem(host.id("myListView"), japan);
    assertEquals(RegesterActivity.class, host.top().getClass());
    assertTrue(host.texts().contains("Japan(+81)"));
    host.type(host.id("et_phone_num"), "0312345678");
    host.click("Continue");
    host.idle(1000);
    host.click("Agree");
    // The chosen +81 is joined to the typed number with its leading 0 dropped, so "0312345678"
    // becomes "+81312345678".
    assertTrue(host.texts().get(1).contains("+81312345678"));
  }

  @Test
  public void termsTextComesFromTheTermsHost() throws Exception {
    toRegistration();
    host.type(host.id("et_phone_num"), local);
    host.click("Continue");
    host.idle(1000);
    // The expected text is the whole English terms file read as UTF-8, and it must appear on
    // screen as one text.
    String terms = new String(Files.readAllBytes(
        Paths.get("stubs/web/www.termshost.example/terms-of-service/en/terms.txt")), "UTF-8");
    assertTrue(host.texts().contains(terms));
    host.back(); // leaving without agreeing: back on registration, nothing asked
    assertEquals(RegesterActivity.class, host.top().getClass());
    // No dialog appears, because the number confirmation only follows Agree.
    assertNull(host.dialog());
  }

  @Test
  public void termsInALanguageWithoutTextAreTheEnglishOnes() throws Exception {
    // Runs the English terms test under French. Restoring the locale in finally keeps later tests
    // in the same JVM unaffected, even when an assertion fails.
    Locale before = Locale.getDefault();
    Locale.setDefault(Locale.FRENCH);
    try {
      termsTextComesFromTheTermsHost();
    } finally {
      Locale.setDefault(before);
    }
  }

  @Test
  public void codeFromSmsSignsInAndFriendsAreTheRegisteredContacts() {
    OtherPhone friend = new OtherPhone(fresh());
    // This phone signs up and then closes. The second contact's number was never signed up, so
    // only the first contact should become a friend.
    friend.close();
    DeviceContacts.add("Ann Friend", friend.number);
    DeviceContacts.add("Bob Stranger", fresh());
    toVerification();
    String code = OtherPhone.smsCode(number);
    host.type(host.id("et_code"), code);
    host.click("Submit");
    host.idle(1500);
    assertEquals(CalraVoActivity.class, host.top().getClass());
    // A successful sign-in saves the number and uses the texted code as the password.
    assertEquals(number, pref("USER_PHONE"));
    assertEquals(code, pref("PASSWORD"));
    // Exactly the signed-up contact becomes a friend, both in Constants.friends and in the
    // database rows.
    assertEquals(1, Constants.friends.size());
    assertEquals(friend.number, Constants.friends.get(0).number);
    List<String> rows = DalveRixDataBase.getDalveRixDataBase().getFriendNumbers(host.app.getContentResolver());
    assertEquals(java.util.Arrays.asList(friend.number), rows);
  }

  /** The device's own number is filled in, and the code texted to it fills itself in from the inbox. */
  @Test
  public void ownNumberAndTextedCodeFillThemselvesIn() {
    // Robolectric's TelephonyManager shadow reports this number as the device's own line, which
    // registration is expected to put into et_phone_num.
    shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
        .setLine1Number(number);
    toRegistration();
    assertEquals(number, ((TextView) host.view(host.id("et_phone_num"))).getText().toString());
    confirmNumber();
    String code = OtherPhone.smsCode(number);
    // The code arrives later, so waitFor keeps the app running until et_code holds it instead of
    // checking once.
    waitFor(() -> code.equals(((TextView) host.view(host.id("et_code"))).getText().toString()));
    host.click("Submit");
    host.idle(1500);
    assertEquals(CalraVoActivity.class, host.top().getClass());
    assertEquals(code, pref("PASSWORD"));
  }

  /** A rotation keeps one form on the registration and the verification screen. */
  @Test
  public void rotatedRegistrationAndVerificationKeepOneForm() {
    toRegistration();
    // A recreated screen must not add a second form next to the first.
    assertEquals(1, formsAfterRotation());
    host.type(host.id("et_phone_num"), local);
    confirmNumber();
    assertEquals(1, formsAfterRotation());
  }

  /** Recreates the screen on top, as a rotation does, and counts the forms in its layout_main. */
  private int formsAfterRotation() {
    host.rotate();
    return ((ViewGroup) host.view(host.id("layout_main"))).getChildCount();
  }

  @Test
  public void verificationRefusesEmptyAndWrongCodes() {
    toVerification();
    host.click("Submit");
    assertEquals("[Please enter the verification code., OK]", host.texts().toString());
    host.back();
    String code = OtherPhone.smsCode(number);
    // Picks a code that always differs from the real one: "0000", or "1111" when the real code is
    // "0000".
    host.type(host.id("et_code"), code.equals("0000") ? "1111" : "0000");
    host.click("Submit");
    host.idle(500);
    assertEquals(VerificationActivity.class, host.top().getClass());
    assertEquals("Verification failed. Please check the code.", ShadowToast.getTextOfLatestToast());
    // No login was saved, so USER_PHONE still reads as pref's empty default.
    assertEquals("", pref("USER_PHONE"));
  }
}
