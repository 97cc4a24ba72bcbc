/*
 * Parses one item's store JSON in the constructor and keeps id, price, title and description as
 * strings. A missing field reads as "". Malformed JSON throws JSONException, which fails the whole
 * inventory query in IabHelper.
 */
package jp.valdefen.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item's details, read from the store's JSON.
 */
public class SkuDetails {
  private final String sku;
  private final String price;
  private final String title;
  private final String description;

  public SkuDetails(String json) throws JSONException {
    JSONObject o = new JSONObject(json);
    sku = o.optString("productId");
    price = o.optString("price");
    title = o.optString("title");
    description = o.optString("description");
  }

  public String getSku() {
    return sku;
  }

  public String getPrice() {
    return price;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }
}
