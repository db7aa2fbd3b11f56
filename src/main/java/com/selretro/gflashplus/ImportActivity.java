package com.selretro.gflashplus;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;

public class ImportActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Log.d("gFlash", "========================= ImportActivity.onCreate =================================");
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.import_page);
	}

	@Override
    protected void onStart() {
        super.onStart();
        
    	Intent intent = getIntent();
    	Log.d("gflash", "ImportActivity.onStart intent=" + intent);
    	
        if (intent != null) {
        	Uri dataUri = intent.getData();
        	
        	Log.d("gflash", " dataUri=" + dataUri);
        	if (null != dataUri) {
        		importDataUriAsynchronously(this, dataUri);
        	}
        	
        	// Clearing the data keeps a later onStart, such as on return from another app, from
        	// importing the same URI again.
        	intent.setData(null);
        }
    }
    
	/**
	 * Looks up the display name of the content behind the given URI.
	 * @param cr resolver used for the query
	 * @param uri content URI
	 * @return the display name, or null if the provider gives no row or has no such column
	 */
	public String getContentName(ContentResolver cr, Uri uri){
		Cursor cursor = cr.query(uri, null, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			boolean hasRow = cursor.moveToFirst();
			int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
			if (hasRow && nameIndex >= 0) {
				return cursor.getString(nameIndex);
			} else {
				return null;
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Success is judged only by a positive row id; either way the activity ends and the main
	 * screen opens.
	 */
	private void importDataUriAsynchronously(final ImportActivity thisActivity, final Uri dataUri) {
		Log.d("gflash", "importDataUriAsynchronously " + dataUri);
		new AsyncTask<Void, String, Long>() {
			@Override
			protected Long doInBackground(Void... arg0) {
				return importDataUri(thisActivity, dataUri);
			}

			@Override
			protected void onProgressUpdate(String... values) {
				Log.d("gflash", "importDataUriAsynchronously.onProgressUpdate" + values[0]);
			}

			@Override
			protected void onPostExecute(Long setRowId) {
				if (setRowId > 0)
					Log.d("gflash", "onPostExecute");
				else
					Toast.makeText(thisActivity.getApplicationContext(), "Import failed", Toast.LENGTH_LONG).show();
				
				endActivity();
			}

		}.execute();
	}


	private void endActivity() {
		finish();
		startActivity(new Intent(this, MainActivity.class));
	}

	private Long importDataUri(final ImportActivity thisActivity, final Uri dataUri) {
		
		long setRowId;

		String scheme = dataUri.getScheme();
		Log.d("gflash", "importDataUri scheme is " + scheme);

		// Handles content:// style URIs
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Log.d("gflash", " got scheme " + scheme);
			try {
				ContentResolver contentResolver = thisActivity.getContentResolver();
				
				String title = getContentName(contentResolver, dataUri);
				if (title == null) {
					// A provider without a display name gives the deck the title "Set".
					title = "Set";
				} else if (title.endsWith(".gts")) {
					title = title.substring(0, title.length()-4);
				}
				final String msg = "Importing " + title + "  Please wait..."; 
				// importDataUri runs on the background thread, so the status text is set on the UI
				// thread.
				thisActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TextView importText = (TextView) thisActivity.findViewById(R.id.importText);
							importText.setText(msg);
						}
					});

				InputStream inputStream = contentResolver.openInputStream(dataUri);
				
				
				GWhizCardDeck cardDeck = GWhizCardDeckBuilder.createFromGWhizCatalogStream("id", title, 0, inputStream);
				setRowId = GFlashDbClient.insertDeck(thisActivity, 
				cardDeck, null);
			} catch (Throwable e) {
				e.printStackTrace();
				setRowId = -1;
			}
			
			// File URI
		} else {
			Log.d("gflash", " got file scheme");
			// The URI path is used directly as a local file name.
			String fileName = dataUri.getPath();
			GWhizCardDeck cardDeck = GWhizCardDeckBuilder.loadFromFile(new File(fileName));	
			setRowId = GFlashDbClient.insertDeck(thisActivity, 
					cardDeck, null);		
		}
		
		return setRowId;
	}
}
