/*
 * Tests the push path. A broadcast shaped like a GCM receive reaches the app's receiver, which
 * starts GCMIntentService, and push then runs that service's handleIntent directly. The message
 * extra is URL-encoded JSON with subject, message and url. The tests check that one notification
 * is kept and that it opens the game at the last URL, and that bad or missing messages post
 * nothing.
 */
package jp.valdefen.enslingshot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Sends a message as GCM does, then runs the service the receiver started. */
  private void push(String message) {
    // The category and package match the app, so the broadcast goes to its own receiver.
    Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
        .addCategory("jp.valdefen.enslingshot").setPackage("jp.valdefen.enslingshot");
    // A null message sends the intent with no message extra at all.
    app.sendBroadcast(message == null ? gcm : gcm.putExtra("message", message));
    // Delivers the broadcast, so the receiver runs and queues the service start.
    shadowOf(Looper.getMainLooper()).idle();
    // Builds the started service from its intent and runs handleIntent synchronously on this
    // thread.
    Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService())
        .create().handleIntent();
  }

  private ShadowNotificationManager notifications() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  @Test
  public void eachMessageReplacesTheNotificationThatOpensTheGameAtItsUrl() throws Exception {
    push(URLEncoder.encode("{\"subject\":\"Gift\",\"message\":\"A gem\",\"url\":\"http://a.example/1\"}", "utf-8"));
    push(URLEncoder.encode("{\"subject\":\"Sale\",\"message\":\"Half off\",\"url\":\"http://a.example/2\"}", "utf-8"));
    // Both notifications use the id R.string.app_name, so the second replaces the first and only
    // one remains.
    assertEquals(1, notifications().size());
    Notification n = notifications().getNotification(R.string.app_name);
    // The ticker shows the subject, the title is the app's string resource, and the text is the
    // message.
    assertEquals("Sale", n.tickerText.toString());
    assertEquals(app.getString(R.string.notification_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Half off", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags);
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("http://a.example/2", tap.getStringExtra("GCMString"));
    // The default of 0 tells an absent extra apart from the value 1 the notification sets.
    assertEquals(1, tap.getIntExtra("GCMSceneString", 0));
  }

  @Test
  public void aMalformedMessagePostsNothing() {
    // "not+json" decodes to text that is not JSON. A null message has no extra to decode.
    push("not+json");
    push(null);
    assertEquals(0, notifications().size());
  }
}
