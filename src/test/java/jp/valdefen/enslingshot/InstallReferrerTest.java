/*
 * Tests the install referrer path. An INSTALL_REFERRER broadcast stores the referrer, and
 * CheckReferrerSendToAppBrowser then sends its a, p and c values to the game as "a:p:c" through
 * SetPromotionCode. It opens the affiliate URL, with the whole referrer URL-encoded, only when c
 * is from 4000 to 4999, and only once.
 */
package jp.valdefen.enslingshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void installReferrerReachesTheGameAndOpensTheAffiliateBrowserOnce() {
    // The package is set so the app's own receiver gets the broadcast. The idle after it delivers
    // it.
    app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
        .putExtra("referrer", "a=12&p=3&c=4100"));
    shadowOf(Looper.getMainLooper()).idle();
    StartActivity a = Robolectric.setupActivity(StartActivity.class);
    assertTrue(AppHelper.CheckReferrerSendToAppBrowser());
    assertTrue(ShadowLog.getLogsForTag("Unity").toString().contains("LoginManager.SetPromotionCode 12:3:4100"));
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    // The whole referrer string is passed URL-encoded as one query parameter.
    assertEquals("http://referrer.example/ad/cnt_slingshotus.php?referrer=a%3D12%26p%3D3%26c%3D4100", i.getDataString());
    // A second check returns false and starts nothing, so the browser opens once.
    assertFalse(AppHelper.CheckReferrerSendToAppBrowser());
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  private String check(String referrer) {
    ((ValdefenApplication) app).getConfig().setReferrerAtInstalled(referrer);
    PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
    ShadowLog.clear();
    boolean opened = AppHelper.CheckReferrerSendToAppBrowser();
    // 30 is the length of "LoginManager.SetPromotionCode ", which leaves the "a:p:c" text. Logs
    // were cleared, so entry 0 is this call's message.
    return ShadowLog.getLogsForTag("Unity").get(0).msg.substring(30) + "|" + opened;
  }

  @Test
  public void missingKeysStayEmptyAndOnlyACFrom4000To4999OpensTheBrowser() {
    Robolectric.setupActivity(StartActivity.class);
    assertEquals("::|false", check(""));
    // A key with no "=" stays empty. A c of 4000, the low bound, opens the browser.
    assertEquals("::4000|true", check("a&c=4000"));
    // The unknown key q is ignored, and 4999 is the high bound.
    assertEquals(":2:4999|true", check("p=2&q=9&c=4999"));
    assertEquals("1::3999|false", check("a=1&c=3999"));
    assertEquals("::5000|false", check("c=5000"));
    // A non-numeric c is passed on as it is but does not open the browser.
    assertEquals("::x1|false", check("c=x1"));
  }
}
