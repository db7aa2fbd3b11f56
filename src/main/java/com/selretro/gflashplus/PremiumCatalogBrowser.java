/*
 * Shows the premium packs stored in the local database as an Android list, with purchased packs
 * first, and turns a tap into one of three paths. A purchased pack opens a re-download dialog, a
 * free pack opens a download dialog, and any other pack starts an in-app purchase request. An
 * in-app purchase helper, built in onCreate and forwarded the lifecycle calls, reports ownership
 * changes back through an observer. When that happens the catalog is reloaded from the database,
 * and a newly purchased sku is handed to DownloadIntentService. selectedPack is set on each tap,
 * read by the dialog builders and kept across instance state.
 */
package com.selretro.gflashplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.utils.AndroidUtils;
import com.selretro.utils.IAPActivityHelperInterface;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PremiumCatalogBrowser extends BaseListActivity {

   // dialogs
    private static final int SEARCH_DIALOG = 0;
    /**
     * Ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog; SEARCH_DIALOG
     * has no builder here and goes to the superclass.
     */
    private static final int FREE_SET_DIALOG = 5;
    private static final int INSTALLED_SET_DIALOG = 6;
    private static final int ERROR_DIALOG = 7;

    
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "MMM d, yyyy h:mm:ss a");
    private static final int rowLayoutId = R.layout.premium_cardset_row;
    
    private static final String ERROR_MSG_KEY = "error";
    /**
     * Sorted list backing the adapter; startCatalogLoading replaces it on every reload.
     */
    private List<PremiumPack> premiumPacks;
    private TextView titleText;
    private IAPActivityHelperInterface iapHelper = null;
    
    /**
     * Set in onListItemClick before any dialog is shown; the dialog builders and onPrepareDialog
     * dereference it, and onRestoreInstanceState puts it back after recreation.
     */
    PremiumPack selectedPack = null;
    private static final String SELECTED_PACK = "SP";
   
   private void setupList() {
        Log.d("premCatBr","setupList() premiumPacks.size="+premiumPacks.size());
        
        // The adapter wraps premiumPacks itself, and the text view id 0 goes unused because
        // getView binds every row through initializeRow.
        ArrayAdapter<PremiumPack> newAdapter = new ArrayAdapter<PremiumPack>(this,
                rowLayoutId, 0, premiumPacks) {
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		Log.d("getView","getView position="+position);
        		View row = convertView;

        		// Inflate only when no recycled row is offered; recycled rows are fully rebound,
        		// so visibility must be set on both branches below.
        		if (row == null) {
        			LayoutInflater inflater = (LayoutInflater) 
        			getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        			row = inflater.inflate(rowLayoutId, null);
        		}

        		initializeRow(row,position);

        		return row;
        	}
        }; 
        setListAdapter(newAdapter);
	}


	/**
	 * Binds one row from premiumPacks at the same position, so it depends on the list the adapter
	 * was built with. The icon URL may be null when getIconURL failed and is passed to
	 * AndroidUtils.loadImage as is.
	 */
	private void initializeRow(View row, int position) {
 	    final PremiumPack premiumPack = premiumPacks.get(position);
		final ImageView iconImageView = (ImageView) row.findViewById(R.id.premiumIcon);
        TextView titleTextView = (TextView) row.findViewById(R.id.title);
        TextView descriptionTextView = (TextView) row.findViewById(R.id.description);
        titleTextView.setText(premiumPack.getDisplayName());
        descriptionTextView.setText(premiumPack.getDetailText());

    	AndroidUtils.loadImage((premiumPack.getIconURL()), 
    			iconImageView);
		
        TextView groupTitle = (TextView) row.findViewById(R.id.groupTitle);
        // A header shows only on the first row of each purchased or unpurchased run, which relies
        // on the purchased-first sort. For [purchased, purchased, unpurchased], row 0 gets the
        // purchased title, row 1 hides it and row 2 gets the available title.
        if ( position == 0 || premiumPacks.get(position-1).isPurchased() != premiumPack.isPurchased() ) {
            groupTitle.setText( premiumPack.isPurchased() ? R.string.purchasedGroupTitle : R.string.availableGroupTitle );
            groupTitle.setVisibility( View.VISIBLE );
        } else {
            groupTitle.setVisibility( View.GONE );
        }
        
        TextView prices = (TextView) row.findViewById(R.id.price);
        // The price label appears only for free packs (item code 2), and other prices are not
        // shown in the list.
        if ( premiumPack.isFree() ) {
            prices.setText( R.string.price_free );
            prices.setVisibility( View.VISIBLE );
        } else {
            prices.setVisibility( View.GONE );
        }
	}

	/**
	 * Android calls this once per id and then reuses the Dialog, so anything that changes between
	 * taps is set again in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
	    Dialog dialog;
	    switch(id) {
	    case FREE_SET_DIALOG:
	        dialog = makeFreeSetDialog( args );
	        break;
	    case INSTALLED_SET_DIALOG:
	        dialog = makeInstalledSetDialog( args );
	        break;
	    case ERROR_DIALOG:
	        dialog = makeErrorDialog( args );
	        break;
	    default:
	        dialog = super.onCreateDialog(id);
	    }
        return dialog;
	}


    /**
     * Runs before every show: the title set at creation may belong to an earlier selection, so it
     * is reset from the current selectedPack. The error dialog also takes its message from args.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch ( id ) {
        case FREE_SET_DIALOG:
            dialog.setTitle((CharSequence) selectedPack.getDisplayName());
            break;
        case INSTALLED_SET_DIALOG:
            dialog.setTitle((CharSequence) selectedPack.getDisplayName());
            break;
        case ERROR_DIALOG:
            dialog.setTitle((CharSequence) selectedPack.getDisplayName());
            // Bundle.getString returns null when the key is absent, so callers must put the
            // message under ERROR_MSG_KEY.
            String errorMessage = args.getString(ERROR_MSG_KEY);
            Log.d("error","errorMessage="+errorMessage);
            ((AlertDialog) dialog).setMessage(errorMessage);
        }
        super.onPrepareDialog(id, dialog);
    }


    /**
     * For a free pack, Download records the pack as purchased locally and requests a download that
     * keeps existing data (deletePreExisting false).
     */
    private Dialog makeFreeSetDialog(Bundle args) {
	    
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getResources().getString(R.string.free_set_text));
        dialogBuilder.setCancelable(true);
        dialogBuilder.setTitle(selectedPack.getDisplayName());
        dialogBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //do nothing
                    }
                });
        dialogBuilder.setPositiveButton(R.string.download,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        simulatePurchase(selectedPack, false);
                    }
                });
        return dialogBuilder.create();
	}


	/**
	 * For an owned pack, Yes repeats the local purchase marking and requests a download with
	 * deletePreExisting true, replacing installed content.
	 */
	private Dialog makeInstalledSetDialog(Bundle args) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getResources().getString(R.string.installed_set_text));
        dialogBuilder.setCancelable(true);
        dialogBuilder.setTitle(selectedPack.getDisplayName());
        dialogBuilder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //do nothing
                    }
                });
        dialogBuilder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        simulatePurchase(selectedPack, true);
                    }
                });
        return dialogBuilder.create();
	}

    /**
     * The empty message is a starting value that onPrepareDialog replaces with the text from args.
     */
    private Dialog makeErrorDialog(Bundle args) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setTitle(selectedPack.getDisplayName());
        dialogBuilder.setMessage("");
        dialogBuilder.setNegativeButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //do nothing
                    }
                });
        return dialogBuilder.create();
    }    
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Order matters: titleText must be assigned before startCatalogLoading, because fillData
    	// uses its context for the error toast.
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.catalog_list);
		
        View toolbar = findViewById(R.id.toolbar);
        // This screen does not use the shared layout's toolbar.
        toolbar.setVisibility(View.GONE);

        titleText = (TextView) findViewById(R.id.title);
        titleText.setText(R.string.premiumContentTitle);
        
        startCatalogLoading();

        final PremiumCatalogBrowser browser = this;
        // The observer's callbacks run on purchase events; onIapChange and markSkuPurchased both
        // refresh this screen's data.
        this.iapHelper = Application.createIAPActivityHelper(new IAPObserverClass() {
            /**
             * Called when in app purchases affect the ownership of products
             */
            @Override
            public void onIapChange() {
                PremiumCatalogBrowser.this.doInitializeOwnedItems();
            }
            /**
             * Alert user of the complaint string passed in.
             */
            public void complain(String message) {
                Toast.makeText(browser, message, Toast.LENGTH_LONG).show();
            }

            /**
             * Override method and provide tag of current working library around which
             * in app purchase transaction is taking place.
             */
            public String getCurLibItemTag() {
                // No single library item is the focus of a purchase on this screen, so no tag is
                // supplied.
                return null;
            }

            /**
             * Called to notify that the sku purchase resulted in the item being marked as purchased.
             */
            @Override
            public void markSkuPurchased(Context ctx, String sku) {
                // The superclass records the purchase first, and then the download is requested
                // for the matching pack in the current list. A sku that is not in the list is
                // ignored.
                super.markSkuPurchased(ctx, sku);
                PremiumCatalogBrowser.this.downloadNewPurchase(sku);
            }
        });
        // The helper needs its onCreate before the onStart and onActivityResult calls that are
        // forwarded later.
        iapHelper.onCreate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Helper teardown follows the activity's own, and the reference is dropped.
        this.iapHelper.onDestroy();
        this.iapHelper = null;
    }
    @Override
    protected void onStart() {
        super.onStart();
        this.iapHelper.onStart( this );
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is passed to the helper, which handles the purchase flow's
        // returns.
        this.iapHelper.onActivityResult(requestCode, resultCode, data);
    }    

    /**
     * Reads every pack from the database. An empty result asks MainActivity to rebuild the list,
     * shows a toast and finishes the activity; the sort and fill below still run on the empty
     * list.
     */
    private void startCatalogLoading() {
        premiumPacks = GFlashDbClient.fetchAllPremiumPacks(this);
        if ( premiumPacks.size()==0 ) {
            // list in db is missing; rebuild it
            MainActivity.refreshPremiumPackItems(this.getApplicationContext());
            Toast.makeText(this, R.string.premiumLibraryNotAvailable, Toast.LENGTH_LONG).show();
            finish();
        }
        // sort so purchased sets listed ahead of un-purchased
        Collections.sort(premiumPacks, new Comparator<PremiumPack>() {
            @Override
            public int compare(PremiumPack pack1, PremiumPack pack2) {
                return ( pack1.isPurchased() == pack2.isPurchased() ) ? 
                        pack1.getDisplayName().compareTo(pack2.getDisplayName()) :
                        pack1.isPurchased() ? -1 : 1;
            }
        });
        Log.d("premium","num premiumPacks="+premiumPacks.size());
        // Builds a fresh adapter over the newly sorted list.
        fillData();
    }

    private void downloadNewPurchase(String sku) {
        android.util.Log.d("gflash", " downloadNewPurchase    sku="+sku+"   <---------------------");
        // The sku is matched against the prefix plus tag of each loaded pack, so packs missing
        // from the current list get no download.
        PremiumPack pack = getPack(sku);
        if ( pack != null ) {
         android.util.Log.d("gflash", ">>>>> pack " + pack.getTag() + " lastInstalledVersion=" + pack.lastInstalledVersion );
         // A fresh purchase keeps any existing data (deletePreExisting false).
         startDownload(pack,false);
        }
     }
    
    private void fillData() {
		try {
			// Any exception while building the adapter is shown as a toast instead of ending the
			// activity.
			setupList();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(titleText.getContext(), e.toString(), Toast.LENGTH_LONG).show();
		}
    }
	    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The position indexes premiumPacks directly, which holds because the adapter wraps this
		// same list.
		selectedPack = premiumPacks.get(position);
        if ( selectedPack.isPurchased() ) {
		    Bundle args = new Bundle();
		    showDialog(INSTALLED_SET_DIALOG,args);
		} else if ( selectedPack.isFree() ) {
		    Bundle args = new Bundle();
		    showDialog(FREE_SET_DIALOG,args);
		} else {
		    // The requested sku is the same prefix plus tag that getSku and findPackIndexBySku
		    // use. The result comes back through onActivityResult and the observer.
		    iapHelper.startPurchaseRequest( this, "com.selretro.gflash.premium." + selectedPack.getTag() );
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pack is saved only when one is selected; it can go into the Bundle because
		// PremiumPack is Serializable.
		if ( this.selectedPack != null ) {
		    outState.putSerializable(SELECTED_PACK, this.selectedPack);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // selectedPack is read before calling super, because the superclass restores managed
	    // dialogs there, and onPrepareDialog then reads selectedPack. A missing key leaves it
	    // null.
	    this.selectedPack = (PremiumPack) savedInstanceState.getSerializable(SELECTED_PACK);
		super.onRestoreInstanceState(savedInstanceState);
	}

    private void startDownload(PremiumPack pack, final boolean deletePreExisting) {
        final Context context = this;
        // The service receives only the tag and the delete flag.
        DownloadIntentService.requestPremiumDownload(context, pack.getTag(),deletePreExisting);
    }
    
	/**
	 * Marks the sku purchased in the database with no store transaction. The catalog is reloaded
	 * after the marking so the sort and group headers see the new state, and the download is
	 * requested last.
	 */
	private void simulatePurchase(PremiumPack pack, final boolean deletePreExisting) {
		GFlashDbClient.markSkuPurchased(this, pack.getSku());
		doInitializeOwnedItems();
		startDownload(pack, deletePreExisting);
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false stops the default search UI; the SEARCH_DIALOG id is handled by the
		// superclass's onCreateDialog.
		showDialog(SEARCH_DIALOG);
		return false;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The retained object is this activity instance itself.
		return this;
	}

	protected void doInitializeOwnedItems() {
	    Log.e("inap","overriden doInitializeOwnedItems()");
        // Ownership changes reload and re-sort the whole catalog from the database rather than
        // updating single rows.
        startCatalogLoading();
	}

    /**
     * Lookup index in premiumPacks of the provided sku.
     * @param sku
     * @return index of sku in premiumPacks.  If not found, returns -1.
     */
    private int findPackIndexBySku(String sku) {
        // Linear scan in which the first match wins; -1 means no pack in the current list has that
        // sku.
        int index=-1;
        for ( int i=0; i<premiumPacks.size(); ++i ) {
            PremiumPack pack = premiumPacks.get(i);
            String packSku = "com.selretro.gflash.premium." + pack.getTag();
            if ( sku.equals(packSku) ) {
                index = i;
                break;
            }
        }
        return index;
    }

    private PremiumPack getPack(String sku) {
        int index = findPackIndexBySku(sku);
        // Returns null for an unknown sku, which downloadNewPurchase checks.
        return ( index < 0 ) ? null : premiumPacks.get(index);
    }
}
