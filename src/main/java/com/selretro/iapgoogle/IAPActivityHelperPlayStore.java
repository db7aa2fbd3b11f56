/*
 * Connects a Play Store billing helper to the app's purchase observer. onCreate builds the helper
 * from the observer's license key and prepares the inventory and purchase listeners. It then
 * starts an asynchronous setup, and a successful setup triggers an inventory query. For every SKU
 * the app knows, the inventory listener pushes the store title, description and price to the
 * observer, records purchases already owned, and then signals one UI update. A purchase starts in
 * startPurchaseRequest, and its result only reaches the purchase listener if the host forwards
 * onActivityResult here. onDestroy disposes the helper and nulls it, and the callbacks check for
 * that to ignore late results.
 */
package com.selretro.iapgoogle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.selretro.googleiab.IabHelper;
import com.selretro.googleiab.IabResult;
import com.selretro.googleiab.Inventory;
import com.selretro.googleiab.Purchase;
import com.selretro.googleiab.SkuDetails;
import com.selretro.utils.IAPActivityHelperInterface;

import java.util.Set;

public class IAPActivityHelperPlayStore extends IAPActivityHelperInterface {

	/**
	 * Null until onCreate runs and again after onDestroy; startPurchaseRequest, onActivityResult
	 * and refreshInventory assume onCreate has already run.
	 */
	IabHelper mHelper;
	/**
	 * Built once in onCreate and reused by both the setup callback and refreshInventory, so both
	 * paths apply the same updates.
	 */
	IabHelper.QueryInventoryFinishedListener gotInventoryListener = null;
	/**
	 * Passed to launchPurchaseFlow so that handleActivityResult can recognise the matching result.
	 */
	static final int RC_REQUEST = 10001; // arbitrary value to use for request
											// code
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	/**
	 * Kept because an "already owned" failure comes with no Purchase object; only the most recent
	 * request is remembered.
	 */
	private String skuBeingPurchased = null;

	@Override
	public void onCreate(final Context context) {

		Log.d("iap", "IAPActivityHelperPlayStore.onCreate called");

		String base64EncodedPublicKey = observer.getLicenseKey();

		mHelper = new IabHelper(context, base64EncodedPublicKey);
		Log.d("iap","mHelper created as "+mHelper);
		mHelper.enableDebugLogging(true);

		gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				Log.d("iap", "Query inventory finished.");

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				// Is it a failure?
				if (result.isFailure()) {
					observer.complain("Failed to query inventory: " + result);
					return;
				}

				Log.d("iap", "Query inventory was successful.");

		    	// The loop covers the app's own SKU list, not the inventory. A SKU the store has
		    	// no details for is logged but still checked for an existing purchase.
		    	Set<String> skuSet = observer.getAllSkus(context);
		    	Log.d("iap","getAllSkus returned "+skuSet.size()+" skus");
		    	for(String sku : skuSet)
		    	{
			         SkuDetails skuDetails = inventory.getSkuDetails(sku);
			         
			         //Ensure we have details on this IAP from the Play Store
			         if (skuDetails != null)
			         {
			        	 observer.updateSkuDetails(sku, skuDetails.getTitle(), skuDetails.getDescription(), skuDetails.getPrice());
			         }
			         else
			         {
						Log.e("iap", "did not find skudetails for " + sku + " in inventory");						
			         }
		        	
			         //Verify if IAP has already been purchased.
			         Purchase purchase = inventory.getPurchase(sku);
			         // Re-run on every inventory query, so owned SKUs are marked again each time;
			         // markSkuPurchased is called repeatedly for the same SKU.
			         if ((purchase != null) && (verifyDeveloperPayload(purchase)))
			         {
			        	 Log.d("iap", "calling onSkuPurchased for "+sku);
			        	 onSkuPurchased(context,sku);
			         }
			         else
			         {
			        	 Log.d("iap","sku " + sku + " not purchased");
			         }
				}

				// Called once after the whole loop, so the observer refreshes only after every SKU
				// is processed.
				updateUi();

				Log.d("iap", "Initial inventory query finished; enabling main UI.");
			}

		};

		// Callback for when a purchase is finished
		mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		    @Override
		    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		        Log.d("iapgoogle", "Purchase finished: " + result + ", purchase: " + purchase);

		        if (result.isFailure()) {

		        	// An item already owned is recorded as purchased using the remembered SKU, yet
		        	// the user still gets the message.
		        	if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED){		        		
		        		observer.markSkuPurchased(context, skuBeingPurchased);
			            observer.complain("You already own this item");		        		
		        	} 
		        	else {
			            observer.complain("Error purchasing: " + result);
		        	}
		            return;
		        }
		        
		        if (!verifyDeveloperPayload(purchase)) {
		            observer.complain("Error purchasing. Authenticity verification failed.");
		            return;
		        }

		        Log.d("iapgoogle", "Purchase successful.  sku="+purchase.getSku());
		        onSkuPurchased(context, purchase.getSku());
		        updateUi();
		    }
		};
		
		
		// Setup IAB
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d("iap", "Setup finished.");

				if (!result.isSuccess()) {
					observer.complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d("iap", "Setup successful. Querying inventory.");
				// The query runs only after a successful setup; a failed setup only complains, so
				// no details or purchases are loaded.
				mHelper.queryInventoryAsync(gotInventoryListener);
			}
		});

	}
	
	
	// Initiate an IAP purchase
	@Override
	public void startPurchaseRequest(Activity act, String skuBeingPurchased) {

		Log.d("iap", "startPurchaseRequest for "+skuBeingPurchased+" mHelper="+mHelper);
		// Stored before the flow launches so the purchase listener can read it when the result
		// arrives.
		this.skuBeingPurchased = skuBeingPurchased;
		 
		try {		
			mHelper.launchPurchaseFlow(act, skuBeingPurchased, RC_REQUEST, 
					   mPurchaseFinishedListener, "");
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
			Toast toast = Toast.makeText(act, "In app purchases are temporarily not available.   Please try again.", Toast.LENGTH_LONG);
    		toast.show();
		}	
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		Log.d("iap", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Results the helper does not take are passed to the superclass, so the host must route
		// every activity result through here.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d("iap", "onActivityResult handled by mHelper");
		}
	}	
	
	/**
	 * Accepts every purchase; the developer payload is not checked.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}
	
    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Setting the field to null is what the listeners' null checks detect, so callbacks
        // arriving after destruction return early.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }	
    
    // updates UI to reflect model
    private void updateUi() {
    	observer.onIapChange();
    }

	@Override
	public void onSkuPurchased(Context ctx, String sku) {
		// record that we have this SKU
		try {
			
			Log.d("iapgoogle", "InAppPurchaseActivity.onSkuPurchased for sku="+sku+".");
			observer.markSkuPurchased(ctx, sku);
		
		} catch (Exception e) {
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(ctx, "Error recording purchase - " + e.getMessage(), duration);
			toast.show();
		}
	}
	
	
	@Override
	public void refreshInventory(Context ctx)
	{
	   try{
	      Log.d("iapgoogle", "refreshInventory");
	      // Reuses the same listener as the initial query; an IllegalStateException is only
	      // printed, with no message to the user.
	      mHelper.queryInventoryAsync(gotInventoryListener);
	   }
	   catch(IllegalStateException e)
	   {
		   e.printStackTrace();
	   }
	   
	}

}
