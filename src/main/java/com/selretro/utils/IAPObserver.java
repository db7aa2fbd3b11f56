package com.selretro.utils;

import android.content.Context;

import java.util.Set;

/**
 * Implemented by the app so the shared billing code can report purchases and changes and obtain
 * the SKUs, license key and current library item tag.
 */
public interface IAPObserver {

    void complain(String message);

    void markSkuPurchased(Context context, String sku);

    void deletePurchase(Context context, String sku);
    
    /**
     * Update the stored info for an item that can be purchased.
     */
    void updateSkuDetails(String sku, String shortDescription, String price, String description);

    
    /**
     * Get all the SKU IDs that this apk knows about.
     * This list is used for querying for info.
     * The query must include any SKU for which the user has bought a license.
     */
    Set<String> getAllSkus(Context context);

    void onIapChange();
    
    /**
     * The license key used with the in-app billing data.
     */
    String getLicenseKey();
    
    String getSkuBase();
    
    /**
     * Get the tag for the current library item.
     */
    String getCurLibItemTag();


}
