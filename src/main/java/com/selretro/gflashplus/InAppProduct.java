/*
 * Plain holder for one purchasable product's group, SKU, title and description, with a view group
 * that starts null for callers to attach.
 */
package com.selretro.gflashplus;

import android.view.ViewGroup;

public class InAppProduct {
	public String productGroup;
	public String sku;
	public String title;
	public String description;
	public ViewGroup viewGroup;
	
	public InAppProduct(String productGroup, String sku, String title, String description) {
		this.productGroup = productGroup;
		this.sku = sku;
		this.title = title;
		this.description = description;
		viewGroup = null;
	}
}
