/*
 * Holds static helpers that the list screens and deck viewers call directly, so they share
 * behaviour without extending this class. BaseListActivity and BaseFlashcardDisplayerActivity
 * forward clicks to handleClicks, and BaseListActivity calls checkShowingAds on every resume.
 * Every purchase lookup goes through GFlashDbClient.
 */
package com.selretro.gflashplus;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Base of the app's plain screens, with the helpers that every screen shares: purchase checks,
 * the help page, the ad placeholder and common clicks.
 */
public class BaseActivity extends Activity {

    public static final String APP_ID = Data.APP_ID;

    /**
     * True when the upgrade, or the all-in-one upgrade that includes it, has been purchased.
     */
    public static boolean isUpgradePurchased(Context context, String sku) {
        // Example: with sku SKU_NO_ADS the check passes when either SKU_NO_ADS or SKU_PRO_UPGRADE
        // is recorded as purchased, so the pro upgrade unlocks every other upgrade.
        return GFlashDbClient.isPurchased(context, sku)
                || GFlashDbClient.isPurchased(context, Data.SKU_PRO_UPGRADE);
    }

    /**
     * Handles the clicks that every screen shares.
     */
    public static void handleClicks(Activity activity, View view) {
        // Any other view id is ignored here, so callers keep handling their own buttons.
        if (view.getId() == R.id.helpButton) {
            showHelp(activity);
        }
    }

    public static void showHelp(Activity activity) {
        WebViewActivity.showWebView(activity, R.string.help_url, R.string.help, false);
    }

    /**
     * Analytics event; logged.
     */
    public static void reportEvent(String event, String key, String value) {
        Log.i(APP_ID, "event " + event + " " + key + "=" + value);
    }

    /**
     * Hides the activity's ad placeholder once ads have been bought off.
     */
    public static void checkShowingAds(Activity activity) {
        View adView = activity.findViewById(R.id.adView);
        // A layout without an adView gets null from findViewById and is left alone. This code only
        // ever hides the placeholder and never shows it again.
        if (adView != null && isUpgradePurchased(activity, Data.SKU_NO_ADS)) {
            adView.setVisibility(View.GONE);
        }
    }

    public void hideHelpButton() {
        View helpButton = findViewById(R.id.helpButton);
        if (helpButton != null) {
            helpButton.setVisibility(View.GONE);
        }
    }
}
