/*
 * Lists one page of Quizlet card-set search results and lets the user page through them, change
 * the creator name and search phrase, and pick a set to download. Each load runs in an AsyncTask
 * that asks QuizletCatalog for a page, wraps the rows in a new adapter, and hands that adapter to
 * finishCatalogLoad on the UI thread. On a configuration change the old instance is passed as the
 * retained object, and the new one takes its adapter and catalog and registers itself as the old
 * one's successor. A load still running in the old instance then shows its result in the new one.
 * Tapping a row asks DownloadIntentService to fetch that set by id.
 */
package com.selretro.gflashplus;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

/**
 * A list of quizlet decks that match the search phrase specified on the screen
 */
public class QuizletBrowser extends BaseListActivity {
    /**
     * Filled from the stored "quizletUser" value in onCreate; doUpdate reads it back when the user
     * runs a new search.
     */
    private EditText userNameInput;
    /**
     * Holds the paging state (current page and total pages). A new instance after a configuration
     * change reuses this object, so the page number carries over.
     */
    private QuizletCatalog catalog;

    /**
     * Assigned on the background thread in doInBackground and installed on the list only on the UI
     * thread, in finishCatalogLoad.
     */
    private QuizletCatalogAdapter entryList;
    private QuizletBrowser successor; // the activity that took over after a configuration change
    
    /**
     * Runs from onPostExecute on the UI thread. If the screen was recreated while loading, it
     * passes the adapter to the successor and recurses, so a chain of several recreations ends at
     * the live activity. After a failed load, entryList still holds the previous adapter, or null
     * on the first load, so the old page stays shown.
     */
    private void finishCatalogLoad()
    {
	    if (successor != null) { // show the load in the activity that replaced this one
	    	successor.entryList = entryList;
	    	successor.finishCatalogLoad();
	    	return;
	    }
	    setListAdapter(entryList);
	    Log.d("gflash","finishCatalogLoad - entryList "
	    		+ (entryList == null ? "is null" : entryList.getCount()));
	    getListView().setTextFilterEnabled(true);
	    
	    // if we have some data, deactivate the entry field
	    if (entryList != null && entryList.getCount() > 0)
	    {
	    	// Once rows are shown the search fields are hidden; the catSearch button makes them
	    	// visible again.
	    	findViewById(R.id.searchArea).setVisibility(View.GONE);
	    }
    }
    
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);

		    setContentView(R.layout.quizlet_catalog_list);
		    setTitle(getResources().getDrawable(R.drawable.quizlet));
		    userNameInput = (EditText)findViewById(R.id.username);
		    
		    // After a configuration change, reuse the previous instance's adapter and catalog
		    // (including its current page), so the list is shown again without a new network load;
		    // a load still running there shows its list here when it ends.
		    if (getLastNonConfigurationInstance() != null)
		    {
		    	// This is the object returned by onRetainNonConfigurationInstance, which is always
		    	// the previous activity itself.
		    	QuizletBrowser prevActivity = (QuizletBrowser) getLastNonConfigurationInstance();
		    	entryList = prevActivity.entryList;
		    	catalog = prevActivity.catalog;
		    	// Without this link, a load started in the previous instance would end in a window
		    	// that is gone and the new screen would stay empty.
		    	prevActivity.successor = this;
                setListAdapter(entryList);
                getListView().setTextFilterEnabled(true);
		    } else {
			    String userName = Data.readVar("quizletUser");
			    // The catalog starts with an empty search phrase, so the first load lists sets
			    // filtered only by the stored creator, if there is one.
			    catalog = new QuizletCatalog(this, userName, "");
			    if (userName == null || userName.length()<=0) {
	    			// With no stored name, the keyboard is requested 50 ms later instead of at
	    			// once, so the request runs after the layout is on screen; no load starts
	    			// until the user presses update.
	    			userNameInput.postDelayed(new Runnable(){
	    				  public void run() {
	    				    InputMethodManager imm = (InputMethodManager)	    				    		
	    				    		getSystemService(Context.INPUT_METHOD_SERVICE);  
	    				    imm.showSoftInput(userNameInput, 0);  
	    				  }
	    				}, 50);					  		    			
			    } else {
				    userNameInput.setText(userName);
			    	// Argument 0 means load the first page.
			    	startCatalogLoading(0);
			    }
		    }

		    // handle the clicks
		    findViewById(R.id.update).setOnClickListener(this);
		    findViewById(R.id.catSearch).setOnClickListener(this);
		    findViewById(R.id.catNext).setOnClickListener(this);
		    findViewById(R.id.catPrev).setOnClickListener(this);
		    registerForContextMenu(getListView());
	 }

	    @Override
	    protected void onListItemClick(ListView l, View v, int position, long id) {
	      super.onListItemClick(l, v, position, id);

	      // ok, they've clicked on a list item. open the quiz itself
	      startDownload((QuizletCatalog.RowData) getListAdapter().getItem(position));
	    }

	    /**
	     * prevFirstNext selects the page: a negative value goes back one page, a positive value
	     * goes forward one page, and zero resets to page 1. For example, catPrev passes -1, which
	     * calls prevPage.
	     */
	    protected void startCatalogLoading(final int prevFirstNext)
	    {
			 InputMethodManager imm = (InputMethodManager)	    				    		
		    		getSystemService(Context.INPUT_METHOD_SERVICE);  
		    imm.hideSoftInputFromWindow(userNameInput.getWindowToken(), 0);

	    	// The dialog can be cancelled, but no cancel listener is set, so cancelling only hides
	    	// it and the task keeps running.
	    	progressDialog = ProgressDialog.show(this, null, "Loading. Please wait...", true, true);
	    	
	    	// Kept for the Toast in onProgressUpdate, which needs a Context.
	    	final Context browser = this;
	    	new AsyncTask<Void, String, Void>()
	    	{

				@Override
				protected Void doInBackground(Void... arg0) {
					try
					{
						List<QuizletCatalog.RowData> data;

						if (prevFirstNext < 0) data = catalog.prevPage();
						else if (prevFirstNext > 0) data = catalog.nextPage(); else data = catalog.firstPage();
						// An error sent in the API's JSON body is shown as a toast, but an adapter
						// is still built from whatever rows were parsed, possibly none.
						if (catalog.getErrorDescription()!=null)
						{
							publishProgress(catalog.getErrorDescription());
						}
						entryList = new QuizletCatalogAdapter(QuizletBrowser.this,
								getLayoutInflater(), R.layout.catalog_list, data);
					} catch (IOException e)
					{
						e.printStackTrace();
						// On a network or parse failure no adapter is created, so entryList keeps
						// its previous value.
						publishProgress(e.getMessage());
					}
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					try
					{      
						// An exception from dismissing the dialog is logged and ignored, so
						// finishCatalogLoad still runs.
						progressDialog.dismiss();
					}catch (Exception e)
					{
						e.printStackTrace();
					}
					finishCatalogLoad();
				}

				/**
				 * display the error
				 */
				@Override
				protected void onProgressUpdate(String... arg) {
					// arg[0] is either the API's error description or the IOException message.
					Toast.makeText(browser, arg[0], Toast.LENGTH_LONG).show();
				}
	    	}.execute();
	    }

	    /**
	     * start the download of quizlet deck through the intent service
	     */
		private void startDownload(QuizletCatalog.RowData entry) {
			// The service takes the set id as a string, for example id 989548 becomes "989548".
			DownloadIntentService.requestQuizletDownload(this, Integer.toString(entry.id));
		}
		
	    @Override
	    /**
	     * when the user rotates the module, keep the entry list around
	     * removes one download/parse from the whole procedure
	     */
		public Object onRetainNonConfigurationInstance() {
	       // The dialog window belongs to the activity being destroyed, so it is closed here. The
	       // running task keeps this object and reaches the new screen through successor.
	       if (progressDialog != null)
	    	   progressDialog.dismiss(); // its window goes with this activity; the load goes on
	       // The whole activity is retained rather than just the list, so the new instance can
	       // copy both entryList and catalog and set itself as successor.
	       return this;
		}
	    
	    /**
	     * handle the catalog buttons; anything else is handled as normal.
	     */
	    @Override
	    public void onClick(View clicked)
	    {
	        int id = clicked.getId();
	    	if (id == R.id.update)
	    	{
	    		doUpdate();
	    	} else if (id == R.id.catSearch)
	    	{
	    		findViewById(R.id.searchArea).setVisibility(View.VISIBLE);
	    	} else if (id == R.id.catNext)
	    	{
	    		startCatalogLoading(1);
	    	} else if (id == R.id.catPrev)
	    	{
	    		startCatalogLoading(-1);
	    	} else {
	    		// Any click other than these four catalog buttons goes to the shared BaseActivity
	    		// handler.
	    		BaseActivity.handleClicks(this, clicked);	    		
	    	}
	    }

	    /**
	     * Saves the typed username, copies it and the search phrase into the catalog, and reloads
	     * from page 1. If saving fails, only a toast is shown and the search still runs with the
	     * new name.
	     */
	    private void doUpdate() {
	    	String userName = userNameInput.getText().toString();
	    	try
	    	{
	    		Data.saveVar("quizletUser", userName);
	    	} catch (Exception e)
	    	{
	    		Toast.makeText(this, "Unable to save username - "+e, Toast.LENGTH_LONG).show();
	    	}
	    	catalog.setUsername(userName);
	    	TextView searchPhraseTextView = (TextView)findViewById(R.id.searchPhrase);
	    	catalog.setSearchPhrase(searchPhraseTextView.getText().toString());
	    	startCatalogLoading(0);
		}
	    
	    /**
	     * Looks up each child view of a row the first time it is needed and caches it. It is
	     * stored as the row's tag, so a recycled row skips the findViewById calls.
	     */
	    private final class ItemViewWrapper
	    {
	    	ItemViewWrapper(View base)
	    	{
	    		this.base = base;
	    	}
	    	
	        private View base;
	        private TextView title;

	        private TextView description;
	        private TextView count;

	        private TextView lastModifiedDate;
	        
	        public TextView getTitle() {
	            if (title==null) {
	                title=(TextView) base.findViewById(R.id.title);
	            }
	            return(title);
	        }
	        
	        public TextView getDescription() {
	            if (description==null) {
	                description=(TextView) base.findViewById(R.id.description);
	            }
	            return(description);
	        }
	        
	        public TextView getCount() {
	            if (count==null) {
	            	count=(TextView) base.findViewById(R.id.count);
	            }
	            return(count);
	        }
	        
	        public TextView getLastModifiedDate() {
	            if (lastModifiedDate==null) {
	            	lastModifiedDate=(TextView) base.findViewById(R.id.lastModifiedDate);
	            }
	            return(lastModifiedDate);
	        }
	    }
	    
	    private class QuizletCatalogAdapter extends ArrayAdapter<QuizletCatalog.RowData>
	    {
	    	private final LayoutInflater inflater;
	    	private final List<QuizletCatalog.RowData> entryList;
	    	
				public QuizletCatalogAdapter(Context context,
						LayoutInflater inflater,
						int textViewResourceId, List<QuizletCatalog.RowData> objects) {
					super(context, textViewResourceId, objects);
					this.inflater = inflater;
					this.entryList = objects;
				}
				
				 @Override
				 public View getView(int position, View convertView, ViewGroup parent) {
			      View row = convertView;
			      ItemViewWrapper wrapper = null;

			      if (row == null) {
			    	// No recycled row is available, so a new one is inflated and gets its wrapper
			    	// as the tag.
			    	row = inflater.inflate(R.layout.quizlet_row, null);
			        wrapper = new ItemViewWrapper(row);
			        row.setTag(wrapper);
			      } else {
			        wrapper = (ItemViewWrapper) row.getTag();
			      }
		    	  // Rows are recycled, so the header must be set or hidden on every bind, not only
		    	  // when a row is inflated.
		    	  initializeHeader(row, position);
			      QuizletCatalog.RowData entry = getItem(position);
			      wrapper.getTitle().setText(entry.name);
			      wrapper.getDescription().setText(entry.description);
			      // For example, numCards 12 shows as "12 cards".
			      wrapper.getCount().setText( entry.numCards + " cards");
			      wrapper.getLastModifiedDate().setText("Updated: "+entry.lastModified);
			      return(row);
				}

				/**
				 * show the page number for the 1st card in the set
				 */
	        	private void initializeHeader(View row, int position) {
					// Only the first row shows the header, such as "Page 2 of 5". The values are
					// read from the catalog when the row is bound, so they reflect the most recent
					// load.
					TextView groupHeaderText = (TextView)row.findViewById(R.id.groupHeaderText);
					if (position == 0)
					{
						groupHeaderText.setText("Page " + catalog.getPage() +" of " + catalog.getTotalPages());
						groupHeaderText.setVisibility(View.VISIBLE);
					} else {
						groupHeaderText.setVisibility(View.GONE);
					}
					
				}
				
				/**
				 * only unregister non-null observers
				 */
				@Override
				public void unregisterDataSetObserver (
						DataSetObserver observer) {
					// Null observers are ignored here instead of being passed to the superclass.
					if (observer != null) super.unregisterDataSetObserver(observer);
				}
	    }
}
