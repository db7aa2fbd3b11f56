/*
 * Builds the upgrade page: one block per in-app product, under a heading for each product group,
 * with a background that shows whether the product is bought. Clicking a block that is not bought
 * starts a purchase through the helper. The static product array is shared state. makePackBlock
 * stores each block's view in its product, and both the repaint in doInitializeOwnedItems and the
 * lookup in onClick find blocks through those stored views, so both work only after onCreate has
 * built the page. Lifecycle calls are passed on to the helper, and the helper's change callback
 * triggers the repaint.
 */
package com.selretro.gflashplus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.utils.IAPActivityHelperInterface;

public class UpgradeActivity extends BaseActivity implements View.OnClickListener {
	
	/** This defines the sku, title and description of each of the IAB upgrades */
	private static final InAppProduct [] IN_APP_PRODUCTS = new InAppProduct[] {
		new InAppProduct(
			"All-in-One", 
			"gflash_all",
			"Pro Upgrade: $2.50",
			"This combined upgrade configures gFlash+ with all the individual features listed below."
		),
		new InAppProduct(
			"Individual Upgrades", 
			"gflash_no_ads",
			"No Ads!: $1.99",
			"Removes all ads from the app."
		),
		new InAppProduct(
			"Individual Upgrades", 
			"gflash_3rd_party_sets",
			"3rd-Party Card Set Sources: $0.99",
			"Download sets from StudyStack or Quizlet.com!"
		)
	};

	/** 
	 * Search the list of products to see if 1 exists with this SKU,
	 * null if none.
	 */
	public static InAppProduct getProductFromSku(String sku) {
		// Scans the array in order and returns the first product whose sku equals the argument.
		for (InAppProduct product: IN_APP_PRODUCTS) {
			if (product.sku.equals(sku)) {
				return product;
			}
		}
		return null;
	}
	
	/** 
	 * Set the background of the view for whether there is a purchase or not 
	 */
	private void showPurchaseState(View view, boolean purchased) {
		Log.d("buy", "showPurchaseState "+purchased+" id="+view.getId());
		if (purchased) {
			// Only the background changes here. The click listener set by makePackBlock stays as
			// it was.
			view.setBackgroundDrawable(getResources().getDrawable(R.drawable.purchased_item_background));
		} else {
			view.setBackgroundDrawable(getResources().getDrawable(R.drawable.unpurchased_item_background));
		}
	}

	/**
	 * Build the block showing this product, marked as purchased or clickable
	 */
	private View makePackBlock(boolean purchased, InAppProduct inAppProduct) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View baseView = layoutInflater.inflate(R.layout.product_block, null);
		// This stored view group is what onClick compares against and what doInitializeOwnedItems
		// repaints. Because the array is static, building the page again overwrites it with the
		// newest block.
		inAppProduct.viewGroup = (ViewGroup) baseView.findViewById(R.id.productBlock);
		TextView title = (TextView) inAppProduct.viewGroup.findViewById(R.id.productTitle);
		title.setText(inAppProduct.title);
		TextView description = (TextView) inAppProduct.viewGroup.findViewById(R.id.productDescription);
		description.setText(inAppProduct.description);
		if (purchased) {
			showPurchaseState(inAppProduct.viewGroup, true);
			// shouldn't be clickable
			inAppProduct.viewGroup.setOnClickListener(null);
		} else {
			showPurchaseState(inAppProduct.viewGroup, false);
			// should be clickable
			inAppProduct.viewGroup.setOnClickListener(this);
		}
		return baseView;
	}
	
	private View makeGroupHeading(String heading) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView headingView = (TextView) layoutInflater.inflate(R.layout.product_group_heading, null);
		headingView.setText(heading);
		return headingView;
	}
	
	/** Helper module to handle through-app purchases */
	private IAPActivityHelperInterface iapHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_page);
		super.setTitle(R.string.upgradeOptions);

		final UpgradeActivity activity = this;
		// The observer shows errors as long toasts. On any purchase change it repaints every block
		// from the stored purchase state.
		iapHelper = Application.createIAPActivityHelper(new IAPObserverClass() {
			@Override
			public void complain(String message) {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
			@Override
			public void onIapChange() {
				doInitializeOwnedItems();
			}
			@Override
			public String getCurLibItemTag() {
				return null;
			}
		});	
		
		iapHelper.onCreate(this);
		
		ViewGroup upgradeContainer = (ViewGroup) findViewById(R.id.upgradeContainer);
		// Starting from an empty name gives the first product a heading. After that, a heading is
		// added only when the group differs from the one before, so products of one group must
		// stay next to each other in the array. With the current array this gives All-in-One and
		// its block, then Individual Upgrades over two blocks.
		String previousGroup = "";
		
		for (InAppProduct inAppProduct : IN_APP_PRODUCTS) {
			if (!previousGroup.equals(inAppProduct.productGroup)) {
				previousGroup = inAppProduct.productGroup;
				upgradeContainer.addView(makeGroupHeading(inAppProduct.productGroup));
			}
			boolean isPurchased = BaseActivity.isUpgradePurchased(this, inAppProduct.sku);
			upgradeContainer.addView(makePackBlock(isPurchased, inAppProduct));
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper is released and its reference cleared, so no lifecycle call may reach it
		// after this.
		iapHelper.onDestroy();
		iapHelper = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		iapHelper.onStart(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of the purchase flow come back through this callback and are passed straight to
		// the helper.
		iapHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Refresh the display of the purchase state
	 */
	protected void doInitializeOwnedItems() {
		Log.d("buy", "doInitializeOwnedItems");
		for (InAppProduct inAppProduct : IN_APP_PRODUCTS) {
			showPurchaseState(inAppProduct.viewGroup, BaseActivity.isUpgradePurchased(this, inAppProduct.sku));
		}

		// After the repaint, the ad display is checked again, since a purchase can include
		// removing ads.
		BaseActivity.checkShowingAds(this);
	}

	@Override
	public void onClick(View clickedView) {
		Log.d("buy", "UpgradeActivity.onClick()");
		for (InAppProduct inAppProduct : IN_APP_PRODUCTS) {
			if (clickedView == inAppProduct.viewGroup) {
				// Do nothing if this item is already purchased
				boolean isPurchased = GFlashDbClient.isPurchased(this, inAppProduct.sku);
				if (isPurchased) {
					Toast.makeText(this, "This item has already been purchased.", Toast.LENGTH_LONG).show();
				} else {
					iapHelper.startPurchaseRequest(this, inAppProduct.sku);
				}
				// The scan stops at the first block that matches the clicked view.
				break;
			}
		}
	}

}
