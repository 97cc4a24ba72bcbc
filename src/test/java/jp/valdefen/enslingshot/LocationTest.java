/*
 * Tests that location updates reach the game as LocationReceiver.OnLocationChanged JSON between
 * start and stop. Play services are not available here, and positions are fed in through the
 * platform LocationManager's shadow.
 */
package jp.valdefen.enslingshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
  /**
   * The exact message expected for latitude 35.5 and longitude 139.25.
   */
  private static final String FIX =
      "LocationReceiver.OnLocationChanged {\"latitude\":35.5,\"longitude\":139.25}";

  private static long fixes() {
    // Counts only exact matches, so other "Unity" messages don't change the count.
    return ShadowLog.getLogsForTag("Unity").stream().filter(l -> l.msg.equals(FIX)).count();
  }

  @Test
  public void fixesReachTheGameUntilStopped() {
    StartActivity activity = Robolectric.setupActivity(StartActivity.class);
    ShadowLocationManager lm =
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(35.5);
    location.setLongitude(139.25);
    assertFalse(GPLocationHelper.isGooglePlayServicesAvailable());

    AppHelper.startLocationUpdate();
    lm.simulateLocation(location);
    // Runs the posted listener callback before counting.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, fixes());

    AppHelper.stopLocationUpdate();
    lm.simulateLocation(location);
    shadowOf(Looper.getMainLooper()).idle();
    // The count stays at 1, so the position sent after stopping never reached the game.
    assertEquals(1, fixes());
  }
}
