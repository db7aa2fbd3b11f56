/*
 * Abstract base for a store's purchase helper. Subclasses must implement setup, purchase start,
 * purchase handling and inventory refresh, while the lifecycle and activity-result hooks default
 * to doing nothing. The observer given through setObserver is kept for subclasses to report
 * purchases to.
 */
package com.selretro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The base of a store's in-app purchase helper. A screen creates one, hands it the observer that
 * records purchases, and forwards its lifecycle calls to it.
 */
public abstract class IAPActivityHelperInterface {

    /**
     * Null until setObserver is called; Application.createIAPActivityHelper sets it right after
     * building the helper.
     */
    protected IAPObserver observer;

    public void setObserver(IAPObserver observer) {
        this.observer = observer;
    }

    public abstract void onCreate(Context context);

    public void onStart(Activity activity) {
    }

    public abstract void startPurchaseRequest(Activity activity, String sku);

    /**
     * Results the store helper does not handle itself end here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }

    public abstract void onSkuPurchased(Context context, String sku);

    public abstract void refreshInventory(Context context);
}
