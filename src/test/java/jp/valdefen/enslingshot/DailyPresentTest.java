/*
 * Tests the daily present check that runs when StartActivity starts, against a local HTTP server
 * whose answer each test controls. Before each test the server is started on a free loopback port
 * and the system property daily.present.url is pointed at it. After each test the server is
 * stopped and the property is set back. Each test stores an earlier server time in the config,
 * starts the activity, and waits until the server has answered and the stored boot time has
 * changed. It then checks whether the present opened and which time was kept.
 */
package jp.valdefen.enslingshot;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DailyPresentTest {
  private HttpServer server;
  private String defaultUrl;
  /**
   * Read on the server's handler thread, so it is volatile. It is 200 unless a test sets another
   * code before starting.
   */
  private volatile int status = 200;
  /**
   * Holds the Date header of the last response, written on the handler thread. It stays null until
   * a request has been answered, and start polls it for that reason.
   */
  private volatile String served;

  @Before
  public void startTimeServer() throws Exception {
    // Port 0 lets the system pick a free port. A backlog of 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // A length of -1 sends the headers with no body.
      exchange.sendResponseHeaders(status, -1);
      served = exchange.getResponseHeaders().getFirst("Date");
      exchange.close();
    });
    server.start();
    // setProperty returns the previous value, and stopTimeServer puts that value back.
    defaultUrl = System.setProperty("daily.present.url",
        "http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  @After
  public void stopTimeServer() {
    server.stop(0);
    System.setProperty("daily.present.url", defaultUrl);
  }

  /** Starts the game with this stored server time, then waits (at most 5 s) for the answer and done. */
  private void start(String stored, BooleanSupplier done) throws InterruptedException {
    // Cleared so that the wait below needs a request made by this start.
    served = null;
    ((ValdefenApplication) RuntimeEnvironment.getApplication()).getConfig().setLastBootTime(false, stored);
    Robolectric.setupActivity(StartActivity.class);
    // Waits at most 250 × 20 ms = 5 s, for both an answer from the server and the caller's
    // condition. There is no failure on timeout; the assertions that follow catch it.
    for (int i = 0; i < 250 && !(served != null && done.getAsBoolean()); i++) {
      Thread.sleep(20);
    }
  }

  private void startAfter(long millis) throws InterruptedException {
    // An earlier server time, millis before now, in the GMT string form that the config stores.
    String stored = new Date(System.currentTimeMillis() - millis).toGMTString();
    // Done once the app has replaced the stored time with a new one.
    start(stored, () -> !AppHelper.getApplicationBootTime().equals(stored));
  }

  @Test
  public void firstStartOpensThePresentAndStoresTheServerTime() throws Exception {
    // An empty stored time is a first start, so the present opens at once.
    start("", () -> !AppHelper.getApplicationBootTime().equals(""));
    assertEquals(1, AppHelper.isDailyPresentEnable());
    assertEquals(served, AppHelper.getApplicationBootTime());
  }

  @Test
  public void presentOpensOnlyAfter24HoursAndABadAnswerClosesIt() throws Exception {
    // 3600000 ms is one hour. The present stays closed, yet the stored time is still replaced by
    // the server's time.
    startAfter(3600000);
    assertEquals(0, AppHelper.isDailyPresentEnable());
    assertEquals(served, AppHelper.getApplicationBootTime());
    // 86400000 + 60000 ms is 24 hours and one minute, just past the limit, so the present opens.
    startAfter(86400000 + 60000);
    assertEquals(1, AppHelper.isDailyPresentEnable());
    // A 404 answer closes the present and empties the stored time.
    status = 404;
    start("", () -> AppHelper.isDailyPresentEnable() == 0);
    assertEquals(0, AppHelper.isDailyPresentEnable());
    assertEquals("", AppHelper.getApplicationBootTime());
  }
}
