package jp.valdefen.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its JSON and the store's signature over that JSON.
 */
public class Purchase {
  private final String originalJson;
  private final String signature;
  private final String sku;
  private final String orderId;
  private final String token;

  public Purchase(String originalJson, String signature) throws JSONException {
    this.originalJson = originalJson;
    this.signature = signature;
    JSONObject o = new JSONObject(originalJson);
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

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }
}
