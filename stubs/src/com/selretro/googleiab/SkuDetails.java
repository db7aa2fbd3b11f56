package com.selretro.googleiab;

/**
 * Stand-in for the billing helper's product details. Nothing is fetched: the title is the sku,
 * description and price are empty. See {@link IabHelper}.
 */
public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku;
    }

    public String getDescription() {
        return "";
    }

    public String getPrice() {
        return "";
    }
}
