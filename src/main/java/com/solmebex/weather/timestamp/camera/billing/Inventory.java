/*
 * Maps each sku to its Purchase; getPurchase gives null for an sku never added.
 */
package com.solmebex.weather.timestamp.camera.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned items by sku.
 */
public class Inventory {
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * Adding the same sku again replaces the earlier purchase.
     */
    public void addPurchase(Purchase p) {
        purchases.put(p.sku, p);
    }
}
