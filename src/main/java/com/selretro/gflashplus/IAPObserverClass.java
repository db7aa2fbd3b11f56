/*
 * Links the in-app purchase helper to this app. Purchases and removals are written through
 * GFlashDbClient, the license key comes from Application, and the product list is a fixed set of
 * three SKUs. getSkuBase returns an empty string and SKU detail updates are ignored.
 */
package com.selretro.gflashplus;

import android.content.Context;
import android.util.Log;

import com.selretro.utils.IAPObserver;

import java.util.HashSet;
import java.util.Set;

public abstract class IAPObserverClass implements IAPObserver {

	@Override
	public String getSkuBase() {
		return "";
	}

	@Override
	public void markSkuPurchased(Context context, String sku) {
		Log.d("gflash", "IAPObserverClass.markSkuPurchased sku=" + sku);
		GFlashDbClient.markSkuPurchased(context, sku);
	}

	@Override
	public void deletePurchase(Context context, String sku) {
		GFlashDbClient.deletePurchase(context, sku);
	}

	@Override
	public String getLicenseKey() {
		return Application.getLicenseKey();
	}
	
	@Override
	public Set<String> getAllSkus(final Context context) {
		final Set<String> allSkus = new HashSet<String>();
		allSkus.add("gflash_all");
		allSkus.add("gflash_no_ads");
		allSkus.add("gflash_3rd_party_sets");
		return allSkus;
	}

	@Override
    public void updateSkuDetails(final String thisSku, final String title, final String description, final String price) {
	}
}
