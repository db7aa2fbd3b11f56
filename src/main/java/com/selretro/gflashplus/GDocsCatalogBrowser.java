/*
 * Lists the user's Google spreadsheets a page at a time and starts a download when a row is
 * tapped. onCreate either reuses the previous activity's state after a configuration change or
 * calls startCatalogLoading. The account manager then calls run, which records the chosen account
 * and starts AuthenticateTask. That task builds the SpreadsheetsService on a worker thread, then
 * calls fillData, which fetches the page at startIndex in the background and rebuilds the list on
 * the UI thread. Next, Prev and the search dialog all move startIndex or change the keywords, then
 * call fillData again.
 */
package com.selretro.gflashplus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.spreadsheets.Spreadsheet;
import com.selretro.spreadsheets.SpreadsheetsService;
import com.selretro.spreadsheets.SpreadsheetsService.FeedIterator;
import com.selretro.spreadsheets.SpreadsheetsService.SpreadsheetsException;
import com.selretro.spreadsheets.SpreadsheetsService.TokenSupplier;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

public class GDocsCatalogBrowser extends BaseListActivity implements AccountManagerCallback<Bundle> {
	private static final int SEARCH_DIALOG = 0;
	private static final int HELP_DIALOG = 5;
	/**
	 * Null until AuthenticateTask has run; fillDataBackground reads it on a worker thread.
	 */
	public SpreadsheetsService spreadsheetService;
	private static final int rowLayoutId=R.layout.external_cardset_row;
	/**
	 * The page currently shown; null until a fetch succeeds, and a non-null value on the retained
	 * activity is what lets onCreate skip reloading.
	 */
	private List<Spreadsheet> spreadsheets;
	/**
	 * 1-based index of the first row on the page; with pageSize 5 it goes 1, 6, 11 and back.
	 */
	private int startIndex=1;
    private TextView titleText;
    private Account account;
    private EditText keywordsText;
    private Button nextButton;
    private Button prevButton;
    private Button searchButton;
    /**
     * Used only from initializeRow, which runs on the UI thread.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
    "MMM d, yyyy h:mm:ss a");
    /**
     * Replaced in onCreate by the integer resource before any page is fetched.
     */
    private int pageSize=5;

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
    	try {
    		Log.d(APP_ID, "starting run of AccountManagerFuture "+future);
    		Bundle bundle= future.getResult();
			String name = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
			String type = bundle.getString(AccountManager.KEY_ACCOUNT_TYPE);
			Log.d(APP_ID, "name="+name+" type="+type);
    		account = new Account(name, type);
    		// The service is built on a worker thread, and its onPostExecute starts the first
    		// fillData on the UI thread.
    		new AuthenticateTask().execute();
		} catch (Exception e) {
			Log.e("gflash", "AccountCallback failed: "+e,e);
			Toast.makeText(this, "Unable to find google account.", Toast.LENGTH_LONG).show();
		}
    }

	private SpreadsheetsService createSpreadsheetsService() {
		return createSpreadsheetsService(this, account);
	}
	
	/**
	 * Builds a service whose tokens come from the account manager. getToken uses
	 * blockingGetAuthToken, which blocks, so it must be reached only from worker threads such as
	 * fillDataBackground. Passing true lets the account manager post a notification when the user
	 * still has to grant access. Any failure is rethrown unchecked to the service's caller.
	 */
	private static SpreadsheetsService createSpreadsheetsService(final Context context, final Account account) {
    	TokenSupplier supplier = new TokenSupplier() {
			// Drops a cached "com.google" token so that the next getToken call fetches a new one.
			public void invalidateToken(String token) {
			    AccountManager am = AccountManager.get(context);	
			    am.invalidateAuthToken("com.google", token);
			}
			public String getToken(String type) {		
				try {
					AccountManager am = AccountManager.get(context);
					return am.blockingGetAuthToken(account, type, true);
				} catch (Exception e) { 
					Log.d(APP_ID, "caught exception calling AccountManager.get");
					e.printStackTrace(); 
					throw new RuntimeException(e);
				}
			}
		};
		SpreadsheetsService svc=new SpreadsheetsService("GFlashPro", supplier);
		return svc;
	}

	/**
	 * A new adapter is built over the current spreadsheets list on every load. The text view id 0
	 * is never used, because getView fills each row itself through initializeRow and reuses
	 * recycled rows when it is given one.
	 */
	private void setupList() {
		ArrayAdapter<Spreadsheet> newAdapter = new ArrayAdapter<Spreadsheet>(this, 
				rowLayoutId, 0, spreadsheets) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView==null) {
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView=vi.inflate(rowLayoutId, null);
				}

				initializeRow(convertView, position);
				return convertView;
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				if (observer!=null)
					super.unregisterDataSetObserver(observer);
			}
		};
		setListAdapter(newAdapter);
	}
	
	private void initializeRow(View row, int position) {
		Spreadsheet entry=(Spreadsheet)getListAdapter().getItem(position);
		TextView titleView=(TextView)row.findViewById(R.id.title);
		TextView descView=(TextView)row.findViewById(R.id.description);
		titleView.setText(entry.getTitle());
		descView.setText("Last updated: "+DATE_FORMAT.format(entry.getUpdated()));
	}
	
	/**
	 * Managed dialogs are created once per id, so keywordsText stays null until the search dialog
	 * is first shown. Until then getKeywords returns null and pages are unfiltered.
	 */
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;

	    switch(id) {
        case SEARCH_DIALOG:
        	// This is where we make a keyword dialog appear.
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.enter_keywords,
                    (ViewGroup) findViewById(R.id.layout_keywords));
            keywordsText = (EditText) layout.findViewById(R.id.keywords);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Enter Keywords");
            builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// A new search is a new result set, so paging restarts at row 1.
                	startIndex=1;
            		fillData();     
            	}
            });
            builder.setNegativeButton("Reset", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// After Reset the text is empty rather than null, so fillDataBackground still
                	// takes the keyword branch, with an empty string.
                	keywordsText.setText("");
                	startIndex=1;
            		fillData();     
            	}
            });
            builder.setView(layout);
            dialog=builder.create();
        	break;

        case(HELP_DIALOG):
            AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
            String msg = this.getResources().getString(R.string.help_text);
            helpBuilder.setMessage(msg).setCancelable(true).setTitle("Connection Help")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            dialog=helpBuilder.create();
        break;
	    }

	    return dialog;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same page size drives the fetch size, the button labels and the full-page test for
		// Next.
		pageSize = getResources().getInteger(R.integer.gdocs_catalog_pageSize);

		setContentView(R.layout.catalog_list);
	    titleText=(TextView) findViewById(R.id.title);
	    titleText.setText("Google Docs");
	    nextButton = (Button)findViewById(R.id.catNext);
	    prevButton = (Button)findViewById(R.id.catPrev);
	    searchButton = (Button)findViewById(R.id.catSearch);

	    nextButton.setText("Next "+pageSize);
	    prevButton.setText("Prev "+pageSize);

	    nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				nextEntries();
			}
		});
	    prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				prevEntries();
			}
		});
	    searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showDialog(SEARCH_DIALOG);
			}
		});

		registerForContextMenu(getListView());

		// The retained instance is the whole previous activity; its state is copied only if it had
		// already loaded a page. Otherwise a fresh load starts below.
		if (getLastNonConfigurationInstance()!=null) {
			// reconnect to previous activity
			GDocsCatalogBrowser prevActivity = (GDocsCatalogBrowser) getLastNonConfigurationInstance();
			if (prevActivity.spreadsheets!=null) {
				spreadsheets=prevActivity.spreadsheets;
				startIndex=prevActivity.startIndex;
				account=prevActivity.account;
				spreadsheetService=prevActivity.spreadsheetService;
				refreshTitle();
				setupList();
			}
		}
		// Going back is only offered once the list is past the first page.
		prevButton.setEnabled(startIndex>1);
    	if (spreadsheets==null) {
    		startCatalogLoading();
    	}  
	}

	/**
	 * Warns when no Google account exists but still makes the request. Passing this activity lets
	 * the account manager show its own account chooser or add-account screens. The result arrives
	 * in run, and the token type string is passed unchanged.
	 */
	private void startCatalogLoading() {
		Log.d(APP_ID, "starting to get accounts");
		AccountManager mgr = AccountManager.get(this);
		Log.d(APP_ID, "got an account manager");
		Account[] accts = mgr.getAccountsByType("com.google");
		Log.d(APP_ID, "got google Accounts "+accts);
		if ((accts==null) || (accts.length==0)) {
			Toast.makeText(this, "Please configure your Google account in your device Settings", Toast.LENGTH_LONG).show();
		}
		mgr.getAuthTokenByFeatures("com.google", "wise", null,  this,  Bundle.EMPTY, Bundle.EMPTY, this,  null);
		Log.d(APP_ID, "started getAuthTokenByFeatures");
	}
	
	/**
	 * Relies on the button being disabled at row 1 rather than clamping, e.g. 6 - 5 = 1 disables
	 * it, so no further click is offered.
	 */
	protected void prevEntries() {
		startIndex=startIndex-pageSize;
		fillData();
		if (startIndex<=1)
			prevButton.setEnabled(false);
	}
	private void refreshTitle() {
		if (spreadsheets==null) {
			titleText.setText("Google Docs");
		} else {
			// For example, startIndex 6 with 5 rows gives "Google Docs: 6 to 10".
			titleText.setText("Google Docs: "+startIndex+" to "+(startIndex+spreadsheets.size()-1));
		}
	}
	protected void nextEntries() {
		startIndex=startIndex+pageSize;
		fillData();
		prevButton.setEnabled(true);
	}
	/**
	 * Runs on the AsyncTask worker thread. With no keywords (dialog never shown) it asks for an
	 * exact unfiltered listing, otherwise an inexact match. A null iterator leaves the previous
	 * page in place.
	 */
	private void fillDataBackground() throws IOException, SpreadsheetsException {
		FeedIterator<Spreadsheet> it=null;
		String keywords = getKeywords();
		
		if (keywords==null) {
			it=spreadsheetService.getSpreadsheets(null,startIndex,pageSize);
		} else {
			it=spreadsheetService.getSpreadsheetsInexactMatch(keywords,startIndex,pageSize);
		}
		if (it!=null) {
			spreadsheets=it.getEntries();
		}
	}
	protected void fillData() {
		// The progress dialog can be cancelled, but the fetch keeps running and onPostExecute
		// still dismisses it.
		progressDialog = ProgressDialog.show(this,
				null, "Loading. Please wait...", true, true);

		new AsyncTask<Void, Void, Void>() {
			Exception backgroundException=null;
			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					fillDataBackground();
				} catch (Exception e) {
					backgroundException=e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// An error is only reported; the code below still runs with whatever spreadsheets
				// held before, while startIndex may already point to a different page.
				if (backgroundException!=null) {
					backgroundException.printStackTrace();
					Toast.makeText(nextButton.getContext(), backgroundException.toString(), Toast.LENGTH_LONG).show();
				}
				try {
					progressDialog.dismiss();
					refreshTitle();
					// Closes the screen only when nothing was ever loaded or the first page is
					// empty. An empty later page stays open so the user can go back.
					if (spreadsheets==null || (spreadsheets.size()==0 && startIndex<=1) ) {
						Toast.makeText(nextButton.getContext(), "No spreadsheets found", Toast.LENGTH_LONG).show();
						GDocsCatalogBrowser.this.finish();
					}
					setupList();				
					// Next is enabled only when the page came back full, e.g. with pageSize 5,
					// three rows disable it. An exactly full last page leaves it enabled, and the
					// next click shows an empty page.
					nextButton.setEnabled(!(getListAdapter().getCount()!=pageSize));
					getListView().setTextFilterEnabled(true);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
			
		}.execute();
	}

	/**
	 * Returns null until the search dialog has been created, and the field text afterwards, even
	 * when empty.
	 */
	private String getKeywords() {
		String keywords = null;
		if (keywordsText!=null) {
			Editable kwords = keywordsText.getText();
			if (kwords!=null) {
				keywords=kwords.toString();
			}
		}
		return keywords;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		startDownload((Spreadsheet)getListAdapter().getItem(position));		
	}

	/**
	 * The download runs in DownloadIntentService, so this activity may finish without stopping it.
	 */
	private void startDownload(final Spreadsheet spreadsheet) {
		Log.d(APP_ID, "GDocsCatalogBrowser startDownload for "+spreadsheet);
		DownloadIntentService.requestGoogleDocsDownload(this, spreadsheet);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return this;
	}

	/**
	 * Errors while building the service are only logged, and fillData still runs. If the service
	 * is null, the background fetch fails and the error is shown as a toast.
	 */
	class AuthenticateTask extends AsyncTask<Void, Void, Void> {
		@Override
		public Void doInBackground(Void... params) {
			try {
				spreadsheetService=createSpreadsheetsService();
			} catch (Exception e) {
				Log.e("GWhiz", "Ouch", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void feedUrl) {
			super.onPostExecute(feedUrl);
			fillData();
		}
	}
}
