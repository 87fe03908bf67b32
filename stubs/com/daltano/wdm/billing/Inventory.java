// Stand-in for the app's in-app billing inventory (Google Play billing); holds no purchase
// unless a test adds one.
package com.daltano.wdm.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * For tests only; the stand-in itself never adds a purchase.
     */
    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.sku, purchase);
    }
}
