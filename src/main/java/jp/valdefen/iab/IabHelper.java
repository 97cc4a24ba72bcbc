/*
 * Binds to the store's billing service and runs inventory queries and consumption on one worker
 * thread. Their listeners are posted back to the main looper. A purchase is split in two:
 * launchPurchaseFlow starts the store's buy screen and remembers the request code and listener,
 * and handleActivityResult, fed from the activity's onActivityResult, completes it. Every service
 * answer passes through check, which turns a nonzero RESPONSE_CODE into an IabException. Every
 * outcome becomes an IabResult built by result.
 */
package jp.valdefen.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-app billing (API version 3) through Google Play's billing service. Queries and consumption
 * run off the main thread, one at a time, and answer on it. A purchase counts only when its
 * signature verifies against the licence key.
 */
public class IabHelper {
  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase info);
  }

  public interface OnConsumeFinishedListener {
    void onConsumeFinished(Purchase purchase, IabResult result);
  }

  private final Context context;
  private final String key;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread runs queued queries and consumptions one at a time, in the order they were
   * submitted.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private boolean debug;
  private ServiceConnection connection;
  /**
   * Set when the bind completes and cleared on disconnect or dispose. A call made while it is null
   * throws inside the try blocks and is reported as a failure.
   */
  private IInAppBillingService service;
  /**
   * requestCode and purchaseListener together mark the one purchase flow in progress; starting a
   * new flow overwrites them.
   */
  private int requestCode;
  private OnIabPurchaseFinishedListener purchaseListener;

  public IabHelper(Context context, String base64PublicKey) {
    this.context = context;
    key = base64PublicKey;
  }

  public void enableDebugLogging(boolean enable) {
    debug = enable;
  }

  public void startSetup(final OnIabSetupFinishedListener listener) {
    connection = new ServiceConnection() {
      public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IInAppBillingService.Stub.asInterface(binder);
        // Starts as a failure code, so an exception from the call below still gives a failed
        // setup.
        int response = 3;
        try {
          response = service.isBillingSupported(3, context.getPackageName(), "inapp");
        } catch (Exception e) {
          // no service behind the binder, or it died
        }
        // Connection callbacks arrive on the main thread, and this one runs again if the service
        // reconnects after its process died.
        listener.onIabSetupFinished(result(response, "Billing setup"));
      }

      public void onServiceDisconnected(ComponentName name) {
        service = null;
      }
    };
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
        .setPackage("com.android.vending");
    // When the bind is refused no callback will ever come, so the failure is reported here at
    // once.
    if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
      listener.onIabSetupFinished(result(3, "Billing setup"));
    }
  }

  /** Owned, verified purchases, and the details of skus when querySkuDetails. */
  public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
      final QueryInventoryFinishedListener listener) {
    worker.execute(new Runnable() {
      public void run() {
        final Inventory inventory = new Inventory();
        // The Inventory is filled on the worker and handed to the main thread only once it is
        // complete.
        final IabResult result = queryInventory(querySkuDetails, moreSkus, inventory);
        main.post(new Runnable() {
          public void run() {
            listener.onQueryInventoryFinished(result, inventory);
          }
        });
      }
    });
  }

  private IabResult queryInventory(boolean querySkuDetails, List<String> skus, Inventory inv) {
    String what = "Inventory query";
    try {
      Bundle owned = check(service.getPurchases(3, context.getPackageName(), "inapp", null), what);
      List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
      List<String> signatures = owned.getStringArrayList("INAPP_SIGNATURE_LIST");
      // The data and signature lists match by index. An entry whose signature fails is dropped
      // without an error, so the query can still succeed with fewer purchases.
      for (int i = 0; i < data.size(); i++) {
        Purchase p = verified(data.get(i), signatures.get(i));
        if (p != null) {
          // Keyed by sku, so of two purchases with the same sku only the last is kept.
          inv.purchases.put(p.getSku(), p);
        }
      }
      if (querySkuDetails) {
        Bundle query = new Bundle();
        // Copied into an ArrayList because the Bundle takes that type; a null list throws here and
        // fails the whole query.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details =
            check(service.getSkuDetails(3, context.getPackageName(), "inapp", query), what);
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
          SkuDetails d = new SkuDetails(json);
          inv.skuDetails.put(d.getSku(), d);
        }
      }
      return result(0, what);
    } catch (Exception e) {
      // An IabException keeps its service code. Any other exception, such as a missing service,
      // becomes code 6.
      return failure(e, what);
    }
  }

  /** Starts the store's buy intent; its answer comes to handleActivityResult. */
  public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
      OnIabPurchaseFinishedListener listener) {
    try {
      Bundle buy = check(service.getBuyIntent(3, context.getPackageName(), sku, "inapp", ""),
          "Purchase");
      PendingIntent intent = buy.getParcelable("BUY_INTENT");
      // If startIntentSenderForResult throws after these are set, the catch clears the listener
      // again, so no flow stays pending.
      this.requestCode = requestCode;
      purchaseListener = listener;
      activity.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0,
          0, 0);
    } catch (Exception e) {
      purchaseListener = null;
      listener.onIabPurchaseFinished(failure(e, "Purchase"), null);
    }
  }

  /** Takes the store's answer to the purchase flow; false when the result is not for it. */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    OnIabPurchaseFinishedListener listener = purchaseListener;
    // A mismatched code, or no flow pending, leaves the result to the caller's other handlers.
    if (requestCode != this.requestCode || listener == null) {
      return false;
    }
    // Cleared before any listener call, so a repeated result for the same code is not delivered
    // twice.
    purchaseListener = null;
    if (resultCode != Activity.RESULT_OK) {
      // Any result other than RESULT_OK, such as the user backing out, is reported as code 1 with
      // no purchase.
      listener.onIabPurchaseFinished(result(1, "Purchase"), null);
      return true;
    }
    // A missing RESPONSE_CODE extra reads as 0 and counts as success.
    int response = data.getIntExtra("RESPONSE_CODE", 0);
    Purchase p = null;
    if (response == 0) {
      p = verified(data.getStringExtra("INAPP_PURCHASE_DATA"),
          data.getStringExtra("INAPP_DATA_SIGNATURE"));
      if (p == null) {
        // A success whose data fails verification is reported as -1003 and the purchase is not
        // passed on.
        listener.onIabPurchaseFinished(result(-1003, "Purchase signature check"), null);
        return true;
      }
    }
    listener.onIabPurchaseFinished(result(response, "Purchase"), p);
    return true;
  }

  public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
    worker.execute(new Runnable() {
      public void run() {
        int response = 6;
        try {
          response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
        } catch (Exception e) {
          // no service, or it died
        }
        final IabResult result = result(response, "Consume");
        main.post(new Runnable() {
          public void run() {
            listener.onConsumeFinished(purchase, result);
          }
        });
      }
    });
  }

  public void dispose() {
    if (connection != null) {
      // Unbinding is skipped when setup never ran. The worker takes no new tasks but finishes
      // those already queued.
      context.unbindService(connection);
    }
    service = null;
    worker.shutdown();
  }

  /** The purchase, when its signature verifies against the licence key; null otherwise. */
  private Purchase verified(String json, String signature) {
    try {
      // The key is decoded and parsed on every call. The check is SHA1withRSA over the UTF-8 bytes
      // of the exact JSON string, compared against the Base64-decoded signature.
      Signature s = Signature.getInstance("SHA1withRSA");
      s.initVerify(KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
      s.update(json.getBytes("UTF-8"));
      return s.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(json) : null;
    } catch (Exception e) {
      return null; // no key, a bad key or signature, or no data
    }
  }

  private Bundle check(Bundle answer, String what) throws IabException {
    // getInt returns 0 when the key is absent, so an answer without RESPONSE_CODE passes as
    // success.
    int response = answer.getInt("RESPONSE_CODE");
    if (response != 0) {
      throw new IabException(result(response, what));
    }
    return answer;
  }

  private IabResult failure(Exception e, String what) {
    return e instanceof IabException ? ((IabException) e).getResult() : result(6, what);
  }

  private IabResult result(int response, String what) {
    // For example, result(7, "Consume") gives "Consume failed (response 7)", and result(0,
    // "Inventory query") gives "Inventory query done".
    String message = what + (response == 0 ? " done" : " failed (response " + response + ")");
    if (debug) {
      Log.d("IabHelper", message);
    }
    return new IabResult(response, message);
  }
}
