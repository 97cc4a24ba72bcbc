/*
 * Starts StartActivity under Robolectric, then checks that AppHelper's tracking id stays the same
 * across calls, and that an opt-out UUID can be written, read back and, once deleted, reads as an
 * empty string.
 */
package jp.valdefen.enslingshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingUUIDTest {
  @Test
  public void trackingIdStaysTheSameAndTheOptOutIsWrittenReadAndDeleted() {
    Robolectric.setupActivity(StartActivity.class);
    String id = AppHelper.GetGeneratedUUID();
    // UUID.fromString throws on text not in UUID form, which fails the test; the opt-out check
    // below works the same way.
    UUID.fromString(id);
    assertEquals(id, AppHelper.GetGeneratedUUID());
    assertTrue(AppHelper.GenerateOptOutTrackingUUID());
    UUID.fromString(AppHelper.GetOptOutText());
    AppHelper.DeleteOptOutTrackingUUID();
    assertEquals("", AppHelper.GetOptOutText());
  }
}
