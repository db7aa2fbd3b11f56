package com.selretro.googleiab;

/**
 * Stand-in for the billing helper's record of an owned product. See {@link IabHelper}.
 */
public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
