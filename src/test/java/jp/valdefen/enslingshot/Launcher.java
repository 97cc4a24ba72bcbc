/*
 * Runs one Robolectric session and asserts nothing. Its time server answers 200 with no body. The
 * activity is driven through create, start, resume and visible. The method waits up to five
 * seconds for a server time to be stored, stops the server, then prints the output. The
 * daily.present.url property is set here and not set back.
 */
package jp.valdefen.enslingshot;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.BillingStore;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as a device would (README: Start); not part of the test run. It serves the daily
 * present's time server on this machine, registers the billing store stand-in with two items,
 * starts StartActivity, and prints the screen's views and what reached the game.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void start() throws Exception {
    // Port 0 takes any free loopback port.
    HttpServer timeServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    timeServer.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    timeServer.start();
    System.setProperty("daily.present.url", "http://127.0.0.1:" + timeServer.getAddress().getPort() + "/");

    BillingStore store = new BillingStore();
    // Two priced items, so the price list sent at startup has details for them.
    store.addItem(AppConsts.ITEM_ID_GEM1, "$0.99", "1 Gem", "One gem");
    store.addItem(AppConsts.ITEM_ID_GEM10, "$7.99", "10 Gems", "Ten gems");
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
        new ComponentName("com.android.vending", "BillingStore"), store);

    // visible() attaches the window, so the content view has been laid out before its sizes are
    // printed.
    StartActivity activity = Robolectric.buildActivity(StartActivity.class).create().start().resume().visible().get();
    // Polls every 100 ms, up to 50 times (5 s), and stops as soon as a boot time is stored.
    for (int i = 0; i < 50 && AppHelper.getApplicationBootTime().equals(""); i++) {
      Thread.sleep(100);
    }
    // Runs callbacks posted during the wait, so their messages are in the log before it is
    // printed.
    shadowOf(Looper.getMainLooper()).idle();
    timeServer.stop(0);

    System.out.println("StartActivity started: " + activity.getTitle());
    print((View) activity.findViewById(android.R.id.content), "  ");
    System.out.println("Daily present open: " + AppHelper.isDailyPresentEnable() + ", server time "
        + AppHelper.getApplicationBootTime());
    System.out.println("Reached the game:");
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
      System.out.println("  " + item.msg);
    }
  }

  /**
   * Prints the tree depth-first, adding two spaces of indent per level.
   */
  private static void print(View view, String indent) {
    System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
