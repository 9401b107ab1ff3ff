/*
 * Checks where the launcher sends the user: with nothing saved it opens the guide and stores a
 * non-empty registration id, and with a saved phone and password it opens the main screen.
 */
package cc.calravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cc.calravo.ui.activity.CalraVoActivity;
import cc.calravo.ui.activity.GuideActivity;
import cc.calravo.ui.activity.SplashFirstAcitivity;

/** J1: the launcher routes a fresh install to the guide and a saved account to the main screen. */
public class LaunchTest extends AppTest {

  @Test
  public void freshInstallOpensGuide() {
    host = standin.Host.launch(1000);
    assertEquals(GuideActivity.class, host.top().getClass());
    assertFalse(pref(SplashFirstAcitivity.REG_ID).isEmpty());
  }

  @Test
  public void savedAccountOpensMainScreen() {
    save("USER_PHONE", "+37410000001");
    save("PASSWORD", "123456");
    host = standin.Host.launch(1000);
    assertEquals(CalraVoActivity.class, host.top().getClass());
  }

  @Test
  public void backDuringSplashOpensNothing() {
    // With 0 passed to launch, Back arrives while the splash still shows; the later idle gives any
    // delayed routing time to open a screen, and the top must stay null.
    host = standin.Host.launch(0);
    host.back();
    host.idle(1000);
    assertNull(host.top());
  }
}
