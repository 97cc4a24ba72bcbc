/*
 * Tests FacebookHelper's calls to the Facebook SDK with no network. ShadowRequest replaces
 * Request.createConnection with a connection whose response code and body come from the static
 * fields code and answer. It keeps that connection in c, so tests can read the URL that was asked
 * for. What reached the game is read back from the newest "Unity" log line. Before each test the
 * active session is cleared, the SDK's executor is made to run tasks inline, the static fields are
 * reset and StartActivity is set up. Tests that need a logged-in session call open first.
 */
package jp.valdefen.enslingshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.facebook.*;
import com.facebook.widget.WebDialog;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

/** ShadowRequest (robolectric.properties) answers the SDK's requests: nothing leaves the machine. */
@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
  /**
   * The error JSON the game receives when a call is made with no open session. In that case no
   * connection is created.
   */
  static String NO = " {\"error\" : \"{HttpStatus: -1, errorCode: 0, errorType: not logged in yet,"
      + " errorMessage: not logged in yet}\"}";
  /**
   * The last connection the shadow created, or null when no request went out. It is static because
   * the shadow method is static.
   */
  static HttpURLConnection c;
  static int code = 200;
  static String answer = "{}";
  StartActivity a;

  @Implements(Request.class)
  public static class ShadowRequest {
    @Implementation
    protected static HttpURLConnection createConnection(URL url) {
      // The assignment inside the return keeps the connection so tests can check its URL and
      // method.
      return c = new HttpURLConnection(url) {
        public void connect() {}
        public void disconnect() {}
        public boolean usingProxy() { return false; }
        public int getResponseCode() { return code; }
        public InputStream getInputStream() { return new ByteArrayInputStream(answer.getBytes()); }
        // Serves the same body for error codes, so a 400 answer still carries the error JSON the
        // SDK parses.
        public InputStream getErrorStream() { return getInputStream(); }
        public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
      };
    }
  }

  @Before
  public void start() {
    Session.setActiveSession(null);
    // Running the SDK's background tasks inline means a request has finished when the helper call
    // returns.
    Settings.setExecutor(Runnable::run);
    c = null;
    code = 200;
    answer = "{}";
    a = Robolectric.setupActivity(StartActivity.class);
  }

  static String last() {
    // Runs callbacks posted to the main thread, so the newest result has been logged before it is
    // read.
    ShadowLooper.idleMainLooper();
    var l = ShadowLog.getLogsForTag("Unity");
    // Drops the first 17 characters of the newest "Unity" message, leaving the part the assertions
    // compare. It throws if nothing has been logged.
    return l.get(l.size() - 1).msg.substring(17);
  }

  static Uri asked() {
    // Parsed as a Uri so that query parameters such as q come back decoded.
    return Uri.parse(c.getURL().toString());
  }

  static AccessToken token() {
    return AccessToken.createFromExistingAccessToken("tok", null, null, null, null);
  }

  void open() {
    Session.openActiveSessionWithAccessToken(a, token(), null);
  }

  /**
   * Finds the first declared method with this name, including private ones, and invokes it on o
   * (null for static methods). It returns null when no method matches or when the method is void.
   * Overloads are not told apart.
   */
  static Object call(Class<?> k, String name, Object o, Object... args) throws Exception {
    for (Method m : k.getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        m.setAccessible(true);
        return m.invoke(o, args);
      }
    }
    return null;
  }

  @Test
  public void loginTakesTheLoginResultIsCachedAndLogoutEndsIt() throws Exception {
    // With no session, login starts LoginActivity.
    FacebookHelper.login(a, "");
    ShadowLooper.idleMainLooper();
    Intent login = shadowOf(a).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    // Builds a successful AuthorizationClient result holding the token through reflection, because
    // its factory cannot be called directly. It is handed back under the extra key that
    // LoginActivity's result uses.
    Object r = call(Class.forName("com.facebook.AuthorizationClient$Result"), "createTokenResult", null, null, token());
    shadowOf(a).receiveResult(login, Activity.RESULT_OK,
        new Intent().putExtra("com.facebook.LoginActivity:Result", (Serializable) r));
    assertEquals("OnLoginCompleted {}", last());
    // With the active session cleared, a second login still reports success and starts no
    // activity. This shows the login result is cached.
    Session.setActiveSession(null);
    FacebookHelper.login(a, "");
    assertEquals("OnLoginCompleted {}", last());
    assertNull(shadowOf(a).getNextStartedActivity());
    FacebookHelper.logout(a);
    assertEquals("OnLogoutCompleted {}", last());
    FacebookHelper.getMe(a);
    assertEquals("OnGetMeCompleted" + NO, last());
  }

  /**
   * Runs one helper call, then checks the FQL sent in the q parameter and the line that reached
   * the game.
   */
  void query(Runnable job, String fql, String reply) {
    job.run();
    assertEquals(fql, asked().getQueryParameter("q"));
    assertEquals(reply, last());
  }

  @Test
  public void queriesAskTheirFqlAndPassOnTheData() {
    open();
    answer = "{\"data\":[{\"uid\":1}]}";
    String u = "SELECT uid, name, first_name, last_name, is_app_user, pic FROM user ";
    // The reply uses the helper's own spacing around the data key, not the server's exact text.
    String d = "Completed {\"data\" : [{\"uid\":1}]}";
    query(() -> FacebookHelper.getMe(a), u + "WHERE uid = me()", "OnGetMe" + d);
    // The first flag picks is_app_user = 1 (true here, 0 on false as in the failure test). The two
    // numbers become LIMIT 20, 10.
    query(() -> FacebookHelper.getFriendsAppUser(a, true, false, 20, 10),
        u + "WHERE is_app_user = 1 and uid in (SELECT uid2 FROM friend where uid1 = me()) LIMIT 20, 10",
        "OnGetFriends" + d);
    query(() -> FacebookHelper.getFriendInfoList(a, "1,2"), u + "WHERE uid IN (1,2)", "OnGetFriendInfo" + d);
    query(() -> FacebookHelper.getAppRequests(a, 5, "gift"), "SELECT request_id,sender_uid,created_time,message,data"
        + " FROM apprequest WHERE app_id = 000000000000000 and recipient_uid = me() and data = \"gift\""
        + " ORDER BY created_time DESC LIMIT 0,5", "OnGetAppRequests" + d);
  }

  @Test
  public void failedRequestsReachTheGameAsErrorJson() {
    // With no session the delete sends nothing and returns the no-session error.
    FacebookHelper.deleteAppRequest(a, "7");
    assertEquals("OnDeleteAppRequestCompleted" + NO, last());
    assertNull(c);
    open();
    // A 400 answer with a Graph error body reaches the game with its status, code, type and
    // message.
    code = 400;
    answer = "{\"error\":{\"message\":\"bad\",\"type\":\"OAuthException\",\"code\":100}}";
    FacebookHelper.getFriendsAppUser(a, false, false, 0, 1);
    assertTrue(asked().getQueryParameter("q").contains("is_app_user = 0 and"));
    assertEquals("OnGetFriendsCompleted {\"error\" : \"{HttpStatus: 400, errorCode: 100, errorType: OAuthException,"
        + " errorMessage: bad}\"}", last());
    code = 200;
    answer = "{}";
    FacebookHelper.getMe(a);
    // A 200 answer without a data field is still reported as an error, using the JSON library's
    // message for a missing key.
    assertEquals("OnGetMeCompleted {\"error\" : \"No value for data\"}", last());
  }

  @Test
  public void requestsDialogGivesItsResultAndDeleteRemovesTheRequest() throws Exception {
    open();
    // Opens the request dialog with at most 5 recipients and data "gift". The null object id is
    // left out of the dialog URL.
    FacebookHelper.appRequests(a, "m", "t", null, "gift", "o", null, null, 5);
    ShadowLooper.idleMainLooper();
    WebDialog d = (WebDialog) ShadowDialog.getLatestDialog();
    assertTrue(d.isShowing());
    // The dialog's WebView is not public, so it is fetched by reflection.
    WebView w = (WebView) call(WebDialog.class, "getWebView", d);
    Uri shown = Uri.parse(shadowOf(w).getLastLoadedUrl());
    assertEquals("5", shown.getQueryParameter("max_recipients"));
    assertEquals("gift", shown.getQueryParameter("data"));
    assertNull(shown.getQueryParameter("object_id"));
    // Simulates the dialog redirecting to its success URL. The game receives the query part of
    // that URL.
    shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "fbconnect://success?request=7");
    assertEquals("OpenAppRequestDialogCompleted {\"query\":\"request=7\"}", last());
    answer = "true";
    FacebookHelper.deleteAppRequest(a, "7");
    assertEquals("OnDeleteAppRequestCompleted {}", last());
    // Deleting a request sends an HTTP DELETE to the request id's path.
    assertEquals("DELETE", c.getRequestMethod());
    assertEquals("/v2.2/7", asked().getPath());
  }

  @Test
  public void activateAppPublishesTheInstall() {
    // activateApp returns true and posts to the app's activities path.
    assertTrue(FacebookHelper.activateApp());
    assertEquals("/v2.2/000000000000000/activities", asked().getPath());
  }

  @Test
  public void messengerShareToastsWhenMessengerCannotTakeIt() {
    // Messenger cannot take the share under Robolectric, so only a toast is shown.
    AppHelper.postFacebookMessager(a, "l", "n", "c", "p", "d");
    assertEquals("Facebook Messenger App can't be launched.", ShadowToast.getTextOfLatestToast());
  }
}
