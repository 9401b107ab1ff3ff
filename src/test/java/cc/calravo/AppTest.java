package cc.calravo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cc.calravo.preference.SettingSharedPreference;
import standin.Host;

/** Every job test starts the app from the launcher inside the host stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

  protected Host host;

  @Before
  public void setUpHost() throws Exception {
    // a fresh install: the app's preference holder of an earlier test keeps its old settings
    java.lang.reflect.Field prefs = SettingSharedPreference.class.getDeclaredField("instance");
    prefs.setAccessible(true);
    prefs.set(null, null);
    Host.prepareDevice();
  }

  @After
  public void tearDownHost() {
    if (host != null) {
      // as when the process ends: no screen hears the services stop, and none is left listening
      cc.calravo.service.PhoneService.DeRegisterUIEventListener();
      cc.calravo.service.RPCService.DeRegisterUIEventListener();
      host.shutdown();
    }
  }

  protected void save(String key, String value) {
    SettingSharedPreference.getSharedPreferenceUtils().saveDate(
        org.robolectric.RuntimeEnvironment.getApplication(), key, value);
  }

  protected String pref(String key) {
    return SettingSharedPreference.getSharedPreferenceUtils().getDate(
        org.robolectric.RuntimeEnvironment.getApplication(), key, "");
  }
}
