package jp.valdefen.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * In-app billing through Google Play's billing service. (Unfinished: setup reports a failure.)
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

  public IabHelper(Context context, String base64PublicKey) {
  }

  public void enableDebugLogging(boolean enable) {
  }

  public void startSetup(OnIabSetupFinishedListener listener) {
    listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable"));
  }

  public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
  }

  public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
  }

  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    return false;
  }

  public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
  }

  public void dispose() {
  }
}
