/*
 * Tests StartActivity and the state AppHelper reports to the game. The Unity player is the first
 * child of the content view and holds the splash until removeSplash runs. The tests also cover
 * default values read back, the sound flag following pause and resume, shop mode round trips,
 * orientation unlock, and the two-step shutdown. Main looper idles let work posted by AppHelper
 * run before checks.
 */
package jp.valdefen.enslingshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
  @Test
  public void startShowsTheUnityPlayerWithTheSplashUntilTheGameRemovesIt() {
    StartActivity activity = Robolectric.setupActivity(StartActivity.class);
    // The player must be the very object held in mUnityPlayer, not just a view of the same type.
    assertSame(activity.mUnityPlayer, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    ImageView splash = (ImageView) activity.mUnityPlayer.getChildAt(0);
    // Checks that the splash image was loaded from R.drawable.splash.
    assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
    AppHelper.removeSplash();
    // The removal is posted to the main looper, so it happens only after this idle.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, activity.mUnityPlayer.getChildCount());
  }

  @Test
  public void appStateForTheGame() {
    // The controller is kept so the test can pause and resume the same activity.
    ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
    StartActivity activity = controller.get();
    assertEquals("false", AppHelper.getScreenLockMode());
    assertEquals(0, AppHelper.isAdsRemoved());
    ((ValdefenApplication) activity.getApplication()).getConfig().setLastBootTime(false, "Tue, 15 Dec 2026 10:00:00 GMT");
    assertEquals("Tue, 15 Dec 2026 10:00:00 GMT", AppHelper.getApplicationBootTime());
    assertEquals(Locale.getDefault().getCountry(), AppHelper.getLocale());
    assertEquals(Environment.getExternalStorageDirectory().getPath(), AppHelper.getSdCardPath());

    controller.pause();
    // Pausing sets the sound resume flag to 0, and resuming sets it to 1.
    assertEquals(0, AppHelper.getSoundResume());
    controller.resume();
    assertEquals(1, AppHelper.getSoundResume());

    AppHelper.setShopMode(true);
    assertTrue(AppHelper.getShopMode());
    AppHelper.setShopMode(false);
    assertFalse(AppHelper.getShopMode());

    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    // After unloackOrientation the requested orientation is UNSPECIFIED, however it was set
    // before.
    AppHelper.unloackOrientation();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
  }

  @Test
  public void shutdownTellsTheGameThenEndsTheProcess() {
    StartActivity activity = Robolectric.setupActivity(StartActivity.class);
    AppHelper.PrepareKillProcess();
    // The game is told first. The message ends in a space because it carries an empty argument.
    assertEquals("PlayerStatus.ApplicationTerminate ", ShadowLog.getLogsForTag("Unity").get(ShadowLog.getLogsForTag("Unity").size() - 1).msg);
    // Commit finishes the activity and kills the process. ShadowProcess only records the kill, so
    // the test can check it.
    AppHelper.ProcessKillCommit();
    assertTrue(activity.isFinishing());
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }
}
