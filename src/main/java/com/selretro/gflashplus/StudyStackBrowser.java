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
 * Lists the StudyStack sets of a user and downloads the one that is picked.
 */
public class StudyStackBrowser extends BaseListActivity {

	private EditText userNameInput;
	private TextView titleText;

	private StudyStackCatalogAdapter entryList;

	private StudyStackCatalog catalog;
	
	private StudyStackCatalog.RowData clickedEntry;

	private StudyStackBrowser successor; // the activity that took over after a configuration change

	private void finishCatalogLoad() {
		if (successor != null) { // show the load in the activity that replaced this one
			successor.entryList = entryList;
			successor.finishCatalogLoad();
			return;
		}
		// Show the loaded entries
		setListAdapter(entryList);
		getListView().setTextFilterEnabled(true);
	}
	
	private void refreshTitle() {
		titleText.setText("StudyStack Catalog");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.studystack_catalog_list);

		userNameInput = ((EditText) findViewById(R.id.username));

		// After a configuration change, the old instance returned by
		// onRetainNonConfigurationInstance supplies the loaded adapter and catalog, so no network
		// load is started; a load still running on it shows its list here when it ends.
		if (getLastNonConfigurationInstance() != null) {
			StudyStackBrowser prevActivity = (StudyStackBrowser) getLastNonConfigurationInstance();
			entryList = prevActivity.entryList;
			catalog = prevActivity.catalog;
			prevActivity.successor = this;

			setListAdapter(entryList);
			getListView().setTextFilterEnabled(true);

		} else {
			// No cached data yet; read the saved username
			String userName = Data.readVar("studyStackUser");
			// The catalog is created even with an empty name, because doUpdate later sets the
			// typed name on it.
			catalog = new StudyStackCatalog(this, userName);
			if (userName != null && userName.length() > 0) {
				userNameInput.setText(userName);
				// launch the catalog load if they already have a username
				startCatalogLoading();
			} else {
				// Need to know their username, so show the keyboard now
				userNameInput.postDelayed(new Runnable() {
					public void run() {
						// Runs 50 ms after onCreate, so the field is attached to a window when the
						// keyboard is requested.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(userNameInput, 0);
					}
				}, 50);
			}
		}

		titleText = ((TextView) findViewById(R.id.title));

		findViewById(R.id.update).setOnClickListener(this);
		// Must come after the titleText lookup above, or setText hits a null field.
		refreshTitle();
		registerForContextMenu(getListView());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The row is kept in clickedEntry. Only its numeric id is handed to the download service.
		clickedEntry = (StudyStackCatalog.RowData) getListAdapter().getItem(position);
		startDownload(clickedEntry);
	}

	/**
	 * Load the catalog from the network in the background, showing a progress
	 * dialog meanwhile.
	 */
	protected void startCatalogLoading() {
		Log.d("gflash", "StudyStackBrowser.startCatalogLoading");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(userNameInput.getWindowToken(), 0);
		// The dialog is indeterminate and cancelable. It is kept in progressDialog so
		// onPostExecute can dismiss it.
		progressDialog = ProgressDialog.show(this, null, "Loading. Please wait...", true, true);
		final StudyStackBrowser browser = this;
		new AsyncTask<Void, Void, Void>() {
			Exception backgroundException = null;
			@Override
			protected Void doInBackground(Void... nada) {
				try {
					// Runs off the UI thread. The adapter is built here but attached only in
					// onPostExecute, on the UI thread.
					entryList = new StudyStackCatalogAdapter(StudyStackBrowser.this, 
							                                   getLayoutInflater(), 
							                                   R.layout.catalog_list, 
							                                   catalog.firstPage());
				} catch (IOException | IllegalStateException e) {
					e.printStackTrace();
					// The exception is kept so the Toast can be shown from onPostExecute on the UI
					// thread.
					backgroundException = e;
				}
				return null;
			}
			protected void onPostExecute(Void result) {
				// A failure dismissing the dialog is logged and ignored, so the list still gets
				// set below.
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (backgroundException != null) {
					Toast.makeText(browser, 
							"Error communicating with studystack. " + 
								backgroundException.getMessage(), 
							Toast.LENGTH_LONG).show();
				}
				// Runs even after an error. entryList then keeps its previous value, which is null
				// on a first load.
				finishCatalogLoad();
			}
		}.execute();
	}

	private void startDownload(StudyStackCatalog.RowData entry) {
		DownloadIntentService.requestStudyStackDownload(this, Integer.toString(entry.id));
	}
	
	/**
	 * Return the object itself, as our state.
	 */
   @Override
	public Object onRetainNonConfigurationInstance() {
		// Returning the whole activity lets the next instance copy entryList and catalog in
		// onCreate.
		if (progressDialog != null) {
			progressDialog.dismiss(); // its window goes with this activity; the load goes on
		}
		return this;
	}

   @Override
	public void onClick(View clickedView) {
		int clickedId = clickedView.getId();
		if (clickedId == R.id.update) {
			doUpdate();
		} else {
			// Clicks other than update go to the shared BaseActivity handling.
			BaseActivity.handleClicks(this, clickedView);
		}
	}

	private void doUpdate() {
		String userName  = userNameInput.getText().toString();
		try {
			// A failed save is only reported. The load still proceeds with the typed name.
			Data.saveVar("studyStackUser", userName);
		} catch (Exception e) {
			Toast.makeText(this, "Unable to save username - " + e, Toast.LENGTH_LONG).show();
		}
		catalog.setUsername(userName);
		startCatalogLoading();
	}

	/**
	 * Looks up each child view on first access and caches it, so recycled rows skip repeated
	 * findViewById calls.
	 */
	private final class ItemViewWrapper {

		private TextView title;
		private TextView description, count, lastModifiedDate;
		private View base;

		ItemViewWrapper(View base) {
			this.base = base;
		}

		public TextView getTitle() {
			if (title == null) {
				title = (TextView) base.findViewById(R.id.title);
			}
			return title;
		}

		public TextView getDescription() {
			if (description == null) {
				description = (TextView) base.findViewById(R.id.description);
			}
			return description;
		}

		public TextView getCount() {
			if (count == null) {
				count = (TextView) base.findViewById(R.id.count);
			}
			return count;
		}

		public TextView getLastModifiedDate() {
			if (lastModifiedDate == null) {
				lastModifiedDate = (TextView) base.findViewById(R.id.lastModifiedDate);
			}
			return lastModifiedDate;
		}
	}

	/**
	 * Keeps its own reference to the row list; getView looks rows up by position through getItem,
	 * which follows the text filter.
	 */
	private class StudyStackCatalogAdapter extends ArrayAdapter<StudyStackCatalog.RowData> {

		private final LayoutInflater inflater;
		private final List<StudyStackCatalog.RowData> entryList;

		public StudyStackCatalogAdapter(Context context, LayoutInflater inflater, int textViewResourceId, List<StudyStackCatalog.RowData> objects) {
			super(context, textViewResourceId, objects);
			this.inflater = inflater;
			entryList = objects;
		}

	   @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ItemViewWrapper wrapper = null;
			// New rows get a wrapper stored as the tag and recycled rows reuse it. Every row view
			// from this adapter therefore carries an ItemViewWrapper tag.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.studystack_row, null);
				wrapper = new ItemViewWrapper(rowView);
				rowView.setTag(wrapper);
			} else {
				wrapper = (ItemViewWrapper) rowView.getTag();
			}
			StudyStackCatalog.RowData entry = getItem(position);
			wrapper.getTitle().setText(entry.name);
			wrapper.getDescription().setText(entry.description);
			// e.g. numCards 12 shows "12 cards".
			wrapper.getCount().setText(entry.numCards + " cards");
			wrapper.getLastModifiedDate().setText("Updated: " + entry.lastModified);
			return rowView;
		}
	
		// Ignore null observers
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// A null observer is skipped instead of being passed to the superclass.
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}
	
	}


}
