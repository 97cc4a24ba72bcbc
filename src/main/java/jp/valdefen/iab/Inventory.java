/*
 * Two maps keyed by sku, which IabHelper fills directly through package access. A lookup returns
 * null for an unknown sku, and getAllPurchases hands out a fresh list in no set order.
 */
package jp.valdefen.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The store's item details and the user's owned purchases, by SKU.
 */
public class Inventory {
  final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
  final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

  public SkuDetails getSkuDetails(String sku) {
    return skuDetails.get(sku);
  }

  public List<Purchase> getAllPurchases() {
    return new ArrayList<Purchase>(purchases.values());
  }
}
