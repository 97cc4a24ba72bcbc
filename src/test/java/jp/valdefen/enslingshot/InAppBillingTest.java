/*
 * Tests InAppBillingHelper and StartActivity's purchase flow against a BillingStore bound in place
 * of Google Play's billing service. start registers the store for the billing bind intent, sets up
 * the activity, and waits for the first price list that startup sends to the game. Messages to the
 * game are read from "Unity" log lines that begin with "ShopReceiver.<method> ". Billing answers
 * arrive from a worker thread, so every wait loops, sleeping and idling the main looper.
 */
package jp.valdefen.enslingshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.BillingStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
  private static final String PRICES = "ReceiveItemPriceData";
  private static final String PURCHASE = "ReceivePurchaseData";

  /** Starts the app with store as Google Play's billing service. */
  private static StartActivity start(BillingStore store) throws Exception {
    // Binding with this action and package now yields the given store as the service.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.android.vending.billing.InAppBillingService.BIND")
            .setPackage("com.android.vending"),
        new ComponentName("com.android.vending", "BillingStore"), store);
    StartActivity activity = Robolectric.setupActivity(StartActivity.class);
    // Startup sends one price list. Waiting for it means later counts start from 1.
    idleUntil(() -> game(PRICES).size() == 1);
    return activity;
  }

  /** What reached ShopReceiver.method. */
  private static List<String> game(String method) {
    List<String> got = new ArrayList<>();
    for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("Unity")) {
      if (l.msg.startsWith("ShopReceiver." + method + " ")) {
        // 14 is the length of "ShopReceiver." plus the space. For PRICES (20 characters), the
        // substring starts at 34 and keeps only the payload.
        got.add(l.msg.substring(method.length() + 14));
      }
    }
    return got;
  }

  /** Runs the main looper until done (billing answers come from a worker thread). */
  private static void idleUntil(BooleanSupplier done) throws Exception {
    // At most 500 × 10 ms = 5 s. A timeout does not fail here; the assertions that follow catch
    // it.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void pricesListEveryItemInOrderWithTheStoresDetails() throws Exception {
    BillingStore store = new BillingStore();
    StringBuilder items = new StringBuilder();
    // Covers item codes 0 to 16, with only 1 and 16 in the store. Each missing item is expected as
    // {} in its own position. For example, index 1 gives price "$1", title "T1" and description
    // "D1".
    for (int i = 0; i < 17; i++) {
      String sku = AppConsts.itemCodeId[i];
      if (i == 1 || i == 16) {
        store.addItem(sku, "$" + i, "T" + i, "D" + i);
        items.append(",{\"sku\":\"" + sku + "\",\"price\":\"$" + i + "\",\"title\":\"T" + i
            + "\",\"description\":\"D" + i + "\"}");
      } else {
        items.append(",{}");
      }
    }
    // substring(1) drops the leading comma.
    String want = "{\"ItemList\":[" + items.substring(1) + "]}";
    start(store);
    InAppBillingHelper.getSkuDetails();
    // The explicit request gives a second list, equal to the one sent at startup.
    idleUntil(() -> game(PRICES).size() == 2);
    assertEquals(Arrays.asList(want, want), game(PRICES));
  }

  @Test
  public void purchaseKeepsTheIdAndTellsTheGameTheStoreRefused() throws Exception {
    StartActivity activity = start(new BillingStore());
    // The plain store refuses the purchase with response 4. The product name and id are still
    // kept.
    InAppBillingHelper.requestMarket("Gems", AppConsts.ITEM_ID_GEM10, "http://127.0.0.1/");
    assertEquals(activity.getString(R.string.item_name_gem_10), InAppBillingHelper.productName);
    assertEquals(AppConsts.ITEM_ID_GEM10, InAppBillingHelper.getProductId());
    assertEquals(Arrays.asList("{\"error\" : \"Purchase failed (response 4)\"}"), game(PURCHASE));
  }

  @Test
  public void withNoLicenceKeyAPaidPurchaseIsRefusedAndACanceledOneFails() throws Exception {
    // This store returns a buy PendingIntent, so the purchase screen is launched.
    StartActivity activity = start(new BillingStore() {
      @Override
      public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
        Bundle b = new Bundle();
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(),
            0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        return b;
      }
    });
    int code = StartActivity.PURCHASE_REQUEST_CODE;
    activity.inappbillingStart(AppConsts.ITEM_ID_GEM1);
    // The purchase is launched through an IntentSender with PURCHASE_REQUEST_CODE.
    assertEquals(code, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    // A successful answer with purchase data and a signature. With no licence key the signature
    // check fails, and the game gets response -1003.
    activity.onActivityResult(code, Activity.RESULT_OK, new Intent()
        .putExtra("RESPONSE_CODE", 0)
        .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + AppConsts.ITEM_ID_GEM1
            + "\",\"orderId\":\"1\",\"purchaseToken\":\"t\"}")
        .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
    activity.inappbillingStart(AppConsts.ITEM_ID_GEM1);
    // A cancel with no data intent reaches the game as response 1.
    activity.onActivityResult(code, Activity.RESULT_CANCELED, null);
    idleUntil(() -> game(PURCHASE).size() >= 2);
    assertEquals(Arrays.asList(
        "{\"error\" : \"Purchase signature check failed (response -1003)\"}",
        "{\"error\" : \"Purchase failed (response 1)\"}"), game(PURCHASE));
  }

  @Test
  public void restoreTellsNothingWhenNothingIsOwnedAndShowsAFailedQueryWhenAsked()
      throws Exception {
    // An array, so the anonymous store sees the test change the code halfway through.
    final int[] response = {0};
    start(new BillingStore() {
      @Override
      public Bundle getPurchases(int v, String pkg, String type, String token) {
        Bundle b = super.getPurchases(v, pkg, type, token);
        // Overrides only the response code of the store's normal answer.
        b.putInt("RESPONSE_CODE", response[0]);
        return b;
      }
    });
    // With nothing owned, the restore tells the game nothing and shows no dialog.
    InAppBillingHelper.restorePurchasedItem(true);
    InAppBillingHelper.getSkuDetails(); // queries answer one at a time: this one after the restore
    idleUntil(() -> game(PRICES).size() == 2);
    assertEquals(2, game(PRICES).size());
    assertTrue(game(PURCHASE).isEmpty());
    assertTrue(ShadowDialog.getShownDialogs().isEmpty());

    // Response 6 makes the inventory query fail. Only the restore called with true shows it, so
    // exactly one dialog appears.
    response[0] = 6;
    InAppBillingHelper.restorePurchasedItem(false);
    InAppBillingHelper.restorePurchasedItem(true);
    idleUntil(() -> !ShadowDialog.getShownDialogs().isEmpty());
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertEquals("Inventory query failed (response 6)",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    assertTrue(game(PURCHASE).isEmpty());
  }
}
