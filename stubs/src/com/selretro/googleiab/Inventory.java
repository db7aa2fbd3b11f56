package com.selretro.googleiab;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the billing helper's inventory: the SkuDetails and Purchase of each owned sku
 * (none unless a test marked one owned). See {@link IabHelper}.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory() {
    }

    void add(SkuDetails details, Purchase purchase) {
        skuDetails.put(details.getSku(), details);
        purchases.put(purchase.getSku(), purchase);
    }

    /** Null when the sku is not in the inventory. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /** Null when the sku is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
