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
    Host.prepareDevice();
  }

  @After
  public void tearDownHost() {
    if (host != null) {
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
