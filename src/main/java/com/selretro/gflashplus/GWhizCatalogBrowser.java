/*
 * Shows the remote flash-card catalog one page at a time in a list, with Prev and Next buttons, a
 * keyword search dialog, and a tap on an entry that queues that deck for download. Network calls
 * run in AsyncTasks against the shared GWhizCatalog, whose page offset drives both the requested
 * range and the title text. Across a configuration change the old activity itself is retained: the
 * new one takes over its adapter and catalog and registers as its successor. That way a first-page
 * load still running in the old activity finishes in the new one's views.
 */
package com.selretro.gflashplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public class GWhizCatalogBrowser extends BaseListActivity {
	private static final int SEARCH_DIALOG = 0;

	private static final int MEDIA_ALERT = 2;

	/**
	 * Shared with any successor activity, so the page offset and keywords survive rotation.
	 */
	private GWhizCatalog catalog;
	private GWhizCatalogAdapter entryList;
	private Button nextButton;
	private Button prevButton;
	private Button searchButton;
	private EditText keywordsText;
	private static final int HELP_DIALOG = 5;
	private TextView titleText;
	private GWhizCatalogBrowser successor; // the activity that took over after a configuration change

	/**
	 * Completes a first-page load by handing the adapter along the successor chain to the activity
	 * now on screen and showing it there. Prev is disabled because firstPage always restarts at
	 * offset 1.
	 */
	private void finishCatalogLoad() {
		if (successor != null) { // show the load in the activity that replaced this one
			successor.entryList = entryList;
			successor.finishCatalogLoad();
			return;
		}
		setListAdapter(entryList);
		getListView().setTextFilterEnabled(true);
		prevButton.setEnabled(false);
		refreshTitle();
	}
	
	/**
	 * An empty field gives an empty string, not null, so the reload still sends an empty search
	 * parameter; the load starts again from page 1 with the new keywords.
	 */
	protected void handleSearch() {
		String searchKeywords = keywordsText.getText().toString();
		catalog.setKeywords(searchKeywords);
		startCatalogLoading();
	}

	/**
	 * Loads the following page off the UI thread and refills the existing adapter. If nextPage
	 * fails, the catalog has already rolled its offset back, so only a toast is shown and the list
	 * and title stay as they were.
	 */
	protected void nextEntries() {
	    new AsyncTask<Void, Void, List<CatalogEntry>>() {

	    	Exception backgroundException = null;
			@Override
			protected List<CatalogEntry> doInBackground(Void... nada) {
				List<CatalogEntry> catalogEntries = null;

				try {
					catalogEntries = catalog.nextPage();
				} catch (Exception e) {
					backgroundException = e;
				}

				return catalogEntries;
			}

	        @Override
	        protected void onPostExecute(List<CatalogEntry> entries) {
				if (backgroundException != null) {
					backgroundException.printStackTrace();
					Toast.makeText(nextButton.getContext(), backgroundException.toString(), Toast.LENGTH_LONG).show();
					return;
				}

				try {
					entryList.clear();
					for (CatalogEntry catalogEntry : entries)
						entryList.add(catalogEntry);
					entryList.notifyDataSetChanged();
					// After a successful next page the offset is at least 1 + pageSize, so Prev
					// becomes usable.
					if (catalog.getPageOffset() > 0)
						prevButton.setEnabled(true);
					refreshTitle();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	    }.execute();
	}

	/**
	 * Loads the preceding page off the UI thread; prevPage clamps the offset at 1, so pressing
	 * Prev on the first page reloads that page.
	 */
	protected void prevEntries() {
	    new AsyncTask<Void, Void, List<CatalogEntry>>() {

	    	Exception backgroundException = null;
			@Override
			protected List<CatalogEntry> doInBackground(Void... nada) {
				List<CatalogEntry> catalogEntries = null;

				try {
					catalogEntries = catalog.prevPage();
				} catch (Exception e) {
					backgroundException = e;
				}

				return catalogEntries;
			}

	        @Override
	        protected void onPostExecute(List<CatalogEntry> entries) {
				if (backgroundException != null) {
					backgroundException.printStackTrace();
					Toast.makeText(nextButton.getContext(), backgroundException.toString(), Toast.LENGTH_LONG).show();
				}

				try {
					entryList.clear();
					for (CatalogEntry catalogEntry : entries)
						entryList.add(catalogEntry);
					entryList.notifyDataSetChanged();
					// At offset 1 there is nothing before the page, so Prev is turned off.
					if (catalog.getPageOffset() <= 1)
						prevButton.setEnabled(false);
					refreshTitle();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	    }.execute();
	}

	/**
	 * Shows the requested range, not how many entries came back: offset 21 with page size 20 reads
	 * "21 to 40".
	 */
	private void refreshTitle() {
		titleText.setText("gWhiz Catalog: " + catalog.getPageOffset() + " to " + (catalog.getPageOffset() + catalog.getPageSize() - 1));
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catalog_list);

		/* This code attempts to reuse the gw catalog browser from the previous activity */
		Object prevLastNonConfigurationInstance = getLastNonConfigurationInstance();
		// Non-null only when the system kept what onRetainNonConfigurationInstance returned, which
		// is the old activity itself.
		if (prevLastNonConfigurationInstance != null) {
		    GWhizCatalogBrowser prevActivity = (GWhizCatalogBrowser)getLastNonConfigurationInstance();
			entryList = prevActivity.entryList;
			catalog = prevActivity.catalog;
			// Lets a first-page load still running in the old activity deliver its result here.
			prevActivity.successor = this;
	 		setListAdapter(entryList);
			getListView().setTextFilterEnabled(true);
		} else {
			catalog = new GWhizCatalog(this, null);
			// The load ends in onPostExecute on the UI thread after onCreate returns, so the
			// buttons and title found below are assigned by then.
			startCatalogLoading();
		}

		titleText = (TextView) findViewById(R.id.title);
		prevButton = (Button)findViewById(R.id.catPrev);
		nextButton = (Button)findViewById(R.id.catNext);
		searchButton = (Button)findViewById(R.id.catSearch);
		// Restores Prev's state from the shared offset, since finishCatalogLoad is not called in
		// the retained branch.
		prevButton.setEnabled(catalog.getPageOffset() > 1);

		// Same resource as the catalog's page size, so the button labels match the step that Prev
		// and Next take.
		int pageSize = getResources().getInteger(R.integer.gwhiz_catalog_pageSize);
		refreshTitle();
		nextButton.setText("Next " + pageSize);
		prevButton.setText("Prev " + pageSize);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nextEntries();
			}
		});

		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				prevEntries();
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GWhizCatalogBrowser.this.showDialog(SEARCH_DIALOG);
			}
		});
		registerForContextMenu(getListView());
	}

	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		switch (id) {
			case SEARCH_DIALOG:
				LayoutInflater inflater = getLayoutInflater();
				// The keywords field is captured here; handleSearch reads it when Search is
				// pressed.
				View searchLayout = inflater.inflate(R.layout.enter_keywords,
						(ViewGroup) findViewById(R.id.layout_keywords));
		
				keywordsText = (EditText) searchLayout.findViewById(R.id.keywords);
				builder = new AlertDialog.Builder(this);
				builder.setTitle("Enter Keywords");
				builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GWhizCatalogBrowser.this.handleSearch();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setView(searchLayout);
		
				dialog = builder.create();
		
				return dialog;
			
			case HELP_DIALOG:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.help_text));
		
				builder.setCancelable(true);
				builder.setTitle("Connection Help");
				builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int id) {
		
					}
				});
				dialog = builder.create();
				return dialog;
			
			case MEDIA_ALERT:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(
				"This card set contains media content such as images, sounds, or other." +
				"  The free version of gFlash+ does not support media. " +
				"You cannot save this card set to your library");
				builder.setCancelable(false);
				builder.setTitle("Media Alert");
				builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});
				dialog = builder.create();
				return dialog;
		}
		
		// Unknown ids fall through and return null.
		return dialog;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position indexes the adapter, which holds only the entries of the current page.
		startDownload((CatalogEntry) getListAdapter().getItem(position));
	}

	@Override
	public boolean onSearchRequested() {
		// Shows the keyword dialog in place of the system search; returning false reports that no
		// system search was started.
		showDialog(SEARCH_DIALOG);
		return false;
	}

	/**
	 * Caches a row's child views on first use so getView does not look them up on every rebind.
	 */
	private final class GWhizCatalogViewWrapper {
		private View base;
		private RatingBar rating;
		private TextView title;

		GWhizCatalogViewWrapper(View base) {
			this.base = base;
		}

		public RatingBar getRating() {
			if (rating == null) {
				rating = (RatingBar) base.findViewById(R.id.catalog_entry_rating);
			}
			return rating;
		}

		public TextView getTitle() {
			if (title == null) {
				title = (TextView) base.findViewById(R.id.catalog_entry_title);
			}
			return title;
		}
	}

	private class GWhizCatalogAdapter extends ArrayAdapter<CatalogEntry> {

        private final List<CatalogEntry> entryList;
		private final LayoutInflater inflater;

		public GWhizCatalogAdapter(Context context, final LayoutInflater theInflater, int textViewResourceId,
			    List<CatalogEntry> objects) {
			super(context, textViewResourceId, objects);
	        this.inflater = theInflater;
	        this.entryList = objects;
		}
		@Override
		public View getView(int position, View convertView, android.view.ViewGroup parent) {
			View row = convertView;
			GWhizCatalogViewWrapper wrapper = null;
			if (row == null) {
				row = inflater.inflate(R.layout.catalog_row, null);
				wrapper = new GWhizCatalogViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (GWhizCatalogViewWrapper) row.getTag();
			}
			CatalogEntry entry = getItem(position);
			TextView titleView = wrapper.getTitle();
			titleView.setText(entry.getTitle());
			RatingBar ratingBar = wrapper.getRating();
			ratingBar.setRating(entry.getRating());

			return (row);
		}

		@Override
		public void unregisterDataSetObserver (DataSetObserver observer) {
				// A null observer is ignored rather than passed to the superclass.
				if (null != observer)
						super.unregisterDataSetObserver(observer);
		}
	}

	/**
	 * Shows a cancellable progress dialog, then fetches the first page in the background and
	 * builds a fresh adapter there. Only IOException is caught; after it a toast is shown and
	 * entryList keeps its earlier value.
	 */
	protected void startCatalogLoading() {
		progressDialog = ProgressDialog.show(this, null, "Loading. Please wait...",
				true, true);

	    new AsyncTask<Void, Void, Void>() {

	    	Exception backgroundException = null;
			@Override
			protected Void doInBackground(Void... nada) {
				try {
					GWhizCatalogBrowser.this.entryList = 
							new GWhizCatalogAdapter(GWhizCatalogBrowser.this,
									getLayoutInflater(),
									R.layout.catalog_list,
									catalog.firstPage());
				} catch (IOException e) {
					backgroundException = e;
				}
				return null;
			}

	        @Override
	        protected void onPostExecute(Void result) {
				if (backgroundException != null) {
					backgroundException.printStackTrace();
					Toast.makeText(GWhizCatalogBrowser.this, backgroundException.toString(), Toast.LENGTH_LONG).show();
				}
				// Dismiss the progressDialog after the search to show that it
				// is done
				try {
					// Failures here are caught so finishCatalogLoad still runs, for instance when
					// this activity's window is already gone.
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

				finishCatalogLoad();
	        }
	    }.execute();
	}

	private void startDownload(final CatalogEntry catalogEntry) {
		// Passes the entry's id, title and rating to the download service; this screen keeps
		// nothing about the download.
		DownloadIntentService.requestGWhizCatalogDownload(GWhizCatalogBrowser.this, catalogEntry.getId(), catalogEntry.getTitle(), catalogEntry.getRating());
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		if (progressDialog != null)
			progressDialog.dismiss(); // its window goes with this activity; the load goes on
		return this; // retain this activity
	}
}
