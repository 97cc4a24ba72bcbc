package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's billing service: a store that answers unpaid. It gives the details of
 * the items in its catalog (filled by a run or a test), owns no purchases and takes no payment.
 */
public class BillingStore extends IInAppBillingService.Stub {
  private final Map<String, String> catalog = new HashMap<String, String>();

  public void addItem(String sku, String price, String title, String description)
      throws JSONException {
    catalog.put(sku, new JSONObject().put("productId", sku).put("price", price)
        .put("title", title).put("description", description).toString());
  }

  public int isBillingSupported(int apiVersion, String packageName, String type) {
    // Only API version 3 with type "inapp" gets 0, so "subs" always gets 3 here, while Google
    // Play's service answers 0 for "subs" where subscriptions are supported.
    return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
  }

  public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
    ArrayList<String> details = new ArrayList<String>();
    for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
      if (catalog.containsKey(sku)) {
        details.add(catalog.get(sku));
      }
    }
    Bundle answer = answer(0);
    answer.putStringArrayList("DETAILS_LIST", details);
    return answer;
  }

  /** No payment is taken, so no item can be bought: 4 (item unavailable). */
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
      String developerPayload) {
    return answer(4);
  }

  public Bundle getPurchases(int apiVersion, String packageName, String type,
      String continuationToken) {
    Bundle answer = answer(0);
    answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
    answer.putStringArrayList("INAPP_SIGNATURE_LIST", new ArrayList<String>());
    return answer;
  }

  /** Nothing is owned: 8 (item not owned). */
  public int consumePurchase(int apiVersion, String packageName, String token) {
    return 8;
  }

  private static Bundle answer(int responseCode) {
    Bundle answer = new Bundle();
    answer.putInt("RESPONSE_CODE", responseCode);
    return answer;
  }
}
