/*
 * Parses the purchase JSON once, in the constructor. optString turns a missing field into "".
 * Malformed JSON throws JSONException, which IabHelper's verifier catches and treats as an
 * unverified purchase.
 */
package jp.valdefen.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the store's JSON.
 */
public class Purchase {
  private final String sku;
  private final String orderId;
  private final String token;

  public Purchase(String json) throws JSONException {
    JSONObject o = new JSONObject(json);
    sku = o.optString("productId");
    orderId = o.optString("orderId");
    token = o.optString("purchaseToken");
  }

  public String getSku() {
    return sku;
  }

  public String getOrderId() {
    return orderId;
  }

  public String getToken() {
    return token;
  }
}
