/*
 * Uses Robolectric to check the install hit and tracking. The first StartActivity must send
 * exactly one install hit, read back from the log tag GoogleAnalyticsTracker, and store today's
 * date as yyMMdd under "install". After the activity is destroyed, later hits must be dropped. A
 * second start must send no second install hit but must track pages again.
 */
package jp.valdefen.enslingshot;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsHelperTest {
  private static List<String> hits() {
    List<String> hits = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
      hits.add(item.msg);
    }
    return hits;
  }

  @Test
  public void onlyTheFirstStartSendsTheInstallHitAndDestroyStopsTracking() {
    ActivityController<StartActivity> first = Robolectric.buildActivity(StartActivity.class).setup();
    // A hit is the tracker id, then the page, then /a/ and the version, as the later /title hit
    // also shows.
    assertEquals(Arrays.asList("UA-00000000-0 /install/a/1.0.0"), hits());
    assertEquals(new SimpleDateFormat("yyMMdd", Locale.JAPAN).format(new Date()),
        PreferenceManager.getDefaultSharedPreferences(first.get()).getString("install", null));
    first.destroy();
    // Sent after destroy, so this page must not appear in the final list.
    AnalyticsHelper.trackPageView("/after_stop");
    AnalyticsHelper.dispatch();
    Robolectric.setupActivity(StartActivity.class);
    AnalyticsHelper.trackPageView("/title");
    AnalyticsHelper.dispatch();
    assertEquals(Arrays.asList("UA-00000000-0 /install/a/1.0.0", "UA-00000000-0 /title/a/1.0.0"), hits());
  }
}
