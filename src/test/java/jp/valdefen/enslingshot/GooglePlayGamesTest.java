/*
 * Tests GooglePlayGamesPlugin from StartActivity. connect and signin post their work to the main
 * looper, so a test idles it before expecting a connection. Once connected, the achievement list
 * and gift screens start for a result with StartActivity's request codes. Achievements unlocked
 * while connected travel in EXTRA_UNLOCKED. Calls made before connecting start nothing, and
 * unlocks made then are not kept.
 */
package jp.valdefen.enslingshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.google.android.gms.games.GamesClient;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesTest {
  /**
   * Sets up the activity and connects, idling the main looper so the connection is made before the
   * test goes on.
   */
  private StartActivity connected() {
    StartActivity activity = Robolectric.setupActivity(StartActivity.class);
    GooglePlayGamesPlugin.connect(activity);
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  @Test
  public void signinConnectsOnTheMainThread() {
    StartActivity activity = Robolectric.setupActivity(StartActivity.class);
    GooglePlayGamesPlugin.signin(activity);
    // Still false right after signin: the connection happens only once the looper runs.
    assertFalse(GooglePlayGamesPlugin.isConnected(activity));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(GooglePlayGamesPlugin.isConnected(activity));
  }

  @Test
  public void achievementsWithTheUnlockedOnesAndGiftScreensStartForAResult() {
    StartActivity activity = connected();
    // The unlocked id a1 is later expected in the achievement list's intent.
    GooglePlayGamesPlugin.unlockAchievement(activity, "a1");
    GooglePlayGamesPlugin.showAchievementsList(activity);
    // Each started intent is taken right after its call, because getNextStartedActivityForResult
    // consumes them in order.
    IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
    GooglePlayGamesPlugin.showGiftUI(activity, "For you");
    IntentForResult gift = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(GamesClient.ACTION_ACHIEVEMENTS, achievements.intent.getAction());
    assertEquals(StartActivity.ACHIEVEMENTS_REQUEST_CODE, achievements.requestCode);
    assertEquals(Arrays.asList("a1"), achievements.intent.getStringArrayListExtra(GamesClient.EXTRA_UNLOCKED));
    assertEquals(GamesClient.ACTION_SEND_GIFT, gift.intent.getAction());
    assertEquals(StartActivity.GIFT_REQUEST_CODE, gift.requestCode);
    assertEquals("For you", gift.intent.getStringExtra(GamesClient.EXTRA_MESSAGE));
  }

  @Test
  public void nothingActsBeforeConnecting() {
    StartActivity activity = Robolectric.setupActivity(StartActivity.class);
    GooglePlayGamesPlugin.unlockAchievement(activity, "a1");
    GooglePlayGamesPlugin.showAchievementsList(activity);
    GooglePlayGamesPlugin.showGiftUI(activity, "For you");
    // None of the three calls made before connecting started an activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
    GooglePlayGamesPlugin.connect(activity);
    shadowOf(Looper.getMainLooper()).idle();
    GooglePlayGamesPlugin.showAchievementsList(activity);
    // After connecting, the list opens with no unlocked ids, so the earlier unlock of a1 was
    // dropped.
    assertTrue(shadowOf(activity).getNextStartedActivity()
        .getStringArrayListExtra(GamesClient.EXTRA_UNLOCKED).isEmpty());
  }

  @Test
  public void playServicesCheckIsFalseAndShowsItsDialog() {
    StartActivity activity = Robolectric.setupActivity(StartActivity.class);
    // Play services are not available here. The check returns false and shows its dialog.
    assertFalse(GooglePlayGamesPlugin.isGooglePlayServicesAvailable(activity));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog != null && dialog.isShowing());
  }
}
