package com.selretro.googleiab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Google Play in-app billing helper, with only the members the app calls.
 * It takes no payments: setup succeeds, the inventory owns nothing, and a purchase flow ends as
 * a failure (BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, or ITEM_ALREADY_OWNED for an owned
 * sku). Only a test's own call to {@link #setOwnedForTest(String)} marks a product owned; the
 * inventory then holds a Purchase and SkuDetails for it. Like the real service, every answer
 * reaches its listener later on the main thread, never inside the call.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private static final String TAG = "IabHelper";
    private static final Set<String> owned = new LinkedHashSet<String>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private boolean setupDone;
    private boolean disposed;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** The key is not checked (the app ships none). */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test hook: from now on the inventory reports a purchase of this sku. */
    public static void setOwnedForTest(String sku) {
        synchronized (owned) {
            owned.add(sku);
        }
    }

    /** Test hook: forget every sku marked owned by {@link #setOwnedForTest(String)}. */
    public static void clearOwnedForTest() {
        synchronized (owned) {
            owned.clear();
        }
    }

    private static List<String> ownedSkus() {
        synchronized (owned) {
            return new ArrayList<String>(owned);
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Unlike the real helper, a second call does not throw IllegalStateException for a helper
     * already set up, and no billing service is bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        logDebug("startSetup");
        setupDone = true;
        handler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Unlike the real helper, which throws IllegalStateException while another async operation
        // runs, overlapping calls are accepted here and in launchPurchaseFlow.
        checkSetupDone("queryInventory");
        // The inventory is built on the caller's thread, while the real helper queries on a
        // background thread.
        final Inventory inventory = new Inventory();
        for (String sku : ownedSkus()) {
            inventory.add(new SkuDetails(sku), new Purchase(sku));
        }
        logDebug("queryInventoryAsync");
        handler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        logDebug("launchPurchaseFlow " + sku);
        final IabResult result;
        if (ownedSkus().contains(sku)) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned");
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing unavailable: purchases are not taken in this build");
        }
        handler.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    /** No purchase activity is ever started, so no result belongs to the helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false, while the real helper returns true for its pending purchase's request
        // code.
        return false;
    }

    /** Pending answers are dropped; later calls throw IllegalStateException. */
    public void dispose() {
        logDebug("dispose");
        disposed = true;
        setupDone = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void logDebug(String msg) {
        if (debugLogging) {
            Log.d(TAG, msg);
        }
    }
}
