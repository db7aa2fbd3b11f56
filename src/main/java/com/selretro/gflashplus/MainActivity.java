/*
 * Main screen of the app. It lists the card decks stored through GFlashDbClient, grouped under
 * headers, and lets the user add, open and delete sets. On the first creation in a process it
 * shows a splash image for three seconds. Meanwhile a background task imports sample decks from
 * the assets "preloads" folder and refreshes premium pack records, then reloads the list. The
 * shared `decks` field is replaced by fillData and indexed by position in the adapter and the
 * click handlers. Decks arriving through a launching content URI or a "downloadComplete" local
 * broadcast also trigger a reload or open the viewer.
 */
package com.selretro.gflashplus;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.utils.AndroidUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseListActivity
    implements View.OnClickListener, DialogResultListener {

    //===============================================================
    // constants

    public static final String KEY_DECK_ID = "deck.id";
    public static final String KEY_DECK_NAME = "deck.name";
    public static final String KEY_DECK_DATA = "deck.bytes";
    public static final String KEY_KEYWORDS = "gflash.keywords";
    
    public static final int ACTIVITY_VIEW_MY_LIBRARY = 1;
    public static final int ACTIVITY_VIEW_SET = 2;
    
    /**
     * Request code passed to startActivityForResult by every catalog browser started from the
     * add-set picker.
     */
    private static final int ACTIVITY_VIEW_CATALOG = 0;
    
    /**
     * Dialog ids given to showDialog; onCreateDialog and onPrepareDialog switch on these values.
     */
    private static final int ADD_SET_DIALOG = 1;
    private static final int NO_GOOGLE_DOCS = 2;

    /**
     * Message "what" value that splashHandler receives SPLASHTIME milliseconds after onCreate to
     * hide the splash image.
     */
    private static final int STOPSPLASH = 0;
    
    private static final long SPLASHTIME = 3000; // 3 seconds

    /**
     * Context menu item ids; onCreateContextMenu adds them and onContextItemSelected matches on
     * them.
     */
    private static final int RUN_ID = 10;
    private static final int DELETE_ID = 11;
    
    /**
     * Preference key recording that sample decks were imported; samplesHaveBeenLoaded reads it and
     * setSamplesLoadedFlag sets it.
     */
    private static final String SAMPLES_LOADED = "samplesLoaded";
   
    /**
     * Static, so it outlives activity recreation within the process: only the first onCreate shows
     * the splash and runs preloadItems, and it clears this flag before doing so.
     */
    private static boolean showSplash = true;
    
    /**
     * Labels for rows whose deck has no premium tag; initializeHeader compares header labels
     * against exactly these two strings to choose a text header over an image header.
     */
    private static String DOWNLOAD_HEADER_TEXT = "Downloaded";
    private static String SAMPLE_HEADER_TEXT = "Sample Card Sets";
    
    // UI
    
    static String PREMIUM_LIBRARY = "Premium Library";
    static String GOOGLE_DOCS = "Google Docs";
    static String GWHIZ_CATALOG = "gWhiz Catalog";
    static String STUDYSTACK = "StudyStack";
    static String QUIZLET = "Quizlet";

    
    //===============================================================
    // members

    private ImageView splash;
    private View upgradeBackDoor;

    private ListView listView;
    
    /**
     * Deck list last loaded by fillData, indexed by list position; it stays null until fillData
     * first succeeds.
     */
    private List<GWhizCardDeck> decks = null;

	private LocalBroadcastManager mLocalBroadcastManager; 
	private BroadcastReceiver mBroadcastReceiver;

    //===============================================================
    // private inner classes

    private Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case STOPSPLASH:
                //remove SplashScreen
                if (splash != null) {
                    splash.setVisibility(View.GONE);
                    if (upgradeBackDoor != null) upgradeBackDoor.setVisibility(View.GONE);
                    if (getProgressMessage() != null && MainActivity.this.progressDialog != null) {
                        MainActivity.this.progressDialog.show();
                    }
                    Log.d("splash","SPLASH done!");
                }
                break;
             default:
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Builds a row per deck from the outer `decks` list, the same list passed to the super
     * constructor. A header appears on the first row of each run of consecutive rows with equal
     * header labels.
     */
    private class GWhizLibraryAdapter extends ArrayAdapter<GWhizCardDeck> {

    	private final LayoutInflater inflater;
        private final NumberFormat fmt = NumberFormat.getNumberInstance();
        
        public GWhizLibraryAdapter(Context context, LayoutInflater inflater, int textViewResourceId,
                List<GWhizCardDeck> decks) {
            super(context, textViewResourceId, decks);
            
            this.inflater = inflater;
        }

        /**
         * Header label is the deck's premium tag when present; otherwise SAMPLE_HEADER_TEXT for
         * source "sample" and DOWNLOAD_HEADER_TEXT for any other source, including null.
         */
        private String getHeader(int position) {
            GWhizCardDeck deck = decks.get(position);
        	String curTag = deck.getPremiumTag();
        	if (curTag == null) {
        		if ("sample".equals(deck.getSource())) {
        			curTag =  SAMPLE_HEADER_TEXT;
        		} else {
        			curTag = DOWNLOAD_HEADER_TEXT;
        		}
        	}
            return curTag;
        }
        
        /**
         * Example: labels [Sample, Sample, Downloaded] give headers on rows 0 and 2 only. Both
         * header views are explicitly shown or hidden on every call because a recycled row may
         * still carry another row's header state.
         */
        private void initializeHeader(int position, View rowView) {
        	String curHeader = getHeader(position);
        	boolean displayHeader;
        	if (position == 0) {
        		displayHeader = true;
        	} else {
        		String prevHeader = getHeader(position - 1);
        		if (curHeader.equals(prevHeader)) {
        			displayHeader = false;
        		} else {
        			displayHeader = true;
        		}
        	}
        	TextView headingText = (TextView)rowView.findViewById(R.id.groupHeaderText);
        	View headingImageWrapper = rowView.findViewById(R.id.groupHeaderImageWrapper);
        	
        	if (displayHeader) {
        		if (curHeader.equals(SAMPLE_HEADER_TEXT) || curHeader.equals(DOWNLOAD_HEADER_TEXT)) {
        			headingText.setText(curHeader);
        			headingText.setVisibility(View.VISIBLE);
        			headingImageWrapper.setVisibility(View.GONE);
        		} else {
        			ImageView headingImage = (ImageView)rowView.findViewById(R.id.groupHeaderImage);
        			ImageView headingFillerImage = (ImageView)rowView.findViewById(R.id.groupHeaderFillerImage);
        	    	// Premium headers are images loaded from the temp path
        	    	// "materials.<tag>/groupheader.png". The filler view gets the one-pixel-wide
        	    	// rightmost column of that bitmap; for a 320-pixel-wide image, x = 319.
        	    	String headerFilename = AndroidUtils.getTempFilename("materials." + curHeader + "/groupheader.png");
        	    	File headerFile = new File(headerFilename);
        	    	Bitmap bitmap = AndroidUtils.loadBitmap(headerFile);
        	    	headingImage.setImageBitmap(bitmap);
        	    	Bitmap fillerBitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() - 1, 0, 1, bitmap.getHeight());
        	    	headingFillerImage.setImageBitmap(fillerBitmap);
        	    	
        			headingImageWrapper.setVisibility(View.VISIBLE);
        			headingText.setVisibility(View.GONE);
        			
        		}
        	} else {
        		headingText.setVisibility(View.GONE);
        		headingImageWrapper.setVisibility(View.GONE);
        	}
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row and its cached wrapper tag; a new wrapper is built when the
            // row is freshly inflated or carries no tag.
            View rowView = convertView;
            GWhizLibraryViewWrapper wrapper = null;
            
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.cardlib_row, null);
            } else {
                wrapper = (GWhizLibraryViewWrapper)rowView.getTag();
            }
            if (wrapper == null) {
                wrapper = new GWhizLibraryViewWrapper(rowView);
                rowView.setTag(wrapper);
            }
            
            // show header for first item in group
            
            GWhizCardDeck cardDeck = decks.get(position);


            initializeHeader(position, rowView);
            
            // show basic data
            
            wrapper.getTitle().setText(Html.fromHtml(cardDeck.getTitle()));              
            String description = cardDeck.getDescription();

            // Null or whitespace-only descriptions are shown as an empty string.
            if (description == null || description.trim().length() == 0) {
            	description = "";
            }

            wrapper.getDescription().setText(description);
            int count = cardDeck.getNumCards();
            // Singular label only for exactly one card; 0 yields "0 Cards".
            wrapper.getCount().setText(1 == count ? ("1 Card") : (count + " Cards"));
            
            // average score
            
            float aveScore = cardDeck.getAveScore();
            // An average of exactly 0 counts as "no score yet": blank text and no stars.
            if (0 == aveScore) {
	            wrapper.getAveScore().setText("");
	            wrapper.getRating().setRating(0);
            } else {
	            // Whole-number display using the default number format's rounding and locale; 87.6
	            // becomes "Avg: 88%".
	            fmt.setMaximumFractionDigits(0);
	            String avgString = "Avg: " + fmt.format(aveScore) + "%";
	            wrapper.getAveScore().setText(avgString);
	            int numStars = 0;
	            
	            // Thresholds are strict: 90 gives 4 stars and 90.5 gives 5; 60 gives 2; a negative
	            // average keeps 0 stars but still shows its text.
	            if (aveScore > 90) {
	            	numStars = 5;
	            } else if (aveScore > 80) {
	            	numStars = 4;
	            } else if (aveScore > 60) {
	            	numStars = 3;
	            } else if (aveScore > 40) {
	            	numStars = 2;
	            } else if (aveScore > 0) {
	            	numStars = 1;
	            }
	            wrapper.getRating().setRating(numStars);
            }
            
            return rowView;
        }
        
        @Override
		public void unregisterDataSetObserver (DataSetObserver observer){
        	if (null != observer) {
        		super.unregisterDataSetObserver(observer);
        	}
        }
    }
    
    /**
     * Holds a row's root view and looks up each child view on first request only, caching it. It
     * is stored as the row's tag so recycled rows skip repeated findViewById calls.
     */
    private final class GWhizLibraryViewWrapper {
        private TextView aveScore;
        private TextView count;
        private TextView description;
        private RatingBar rating;
        private TextView title;
        
        private View base;
        
        GWhizLibraryViewWrapper(View base) {
            this.base = base;
        }
        
        public RatingBar getRating() {
            if (rating == null) {
                rating = (RatingBar)base.findViewById(R.id.rating);
            }
            
            return rating;
        }

        public TextView getTitle() {
            if (title == null) {
                title = (TextView)base.findViewById(R.id.title);
            }
            
            return title;
        }

        public TextView getDescription() {
            if (description == null) {
                description = (TextView)base.findViewById(R.id.description);
            }
            
            return description;
        }

        public TextView getCount() {
            if (count == null) {
                count = (TextView)base.findViewById(R.id.count);
            }
            
            return count;
        }

        public TextView getAveScore() {
            if (aveScore == null) {
                aveScore = (TextView)base.findViewById(R.id.score);
            }
            
            return aveScore;
        }
    }
    
    private GWhizLibraryAdapter libraryAdaptor = null; 

    //===============================================================
    // private methods
     
    private void fillData() {
        
        Log.d(APP_ID,"MainActivity.fillData");
        
        try {
            List<GWhizCardDeck> newDecks = GFlashDbClient.getDeckList(this);
            decks = newDecks;
            Log.d("fillData", "decks.size = " + decks.size());
            libraryAdaptor = 
                new GWhizLibraryAdapter(this,
                        getLayoutInflater(),
                        R.layout.cardlib_row, decks);
            setListAdapter(libraryAdaptor);
        } catch(Exception e) {
            Log.d(APP_ID,"adapter", e);
        }
    }

    /**
     * Order and content must match between calls: onDialogItemSelected rebuilds this list to
     * resolve the picked index. Example: without in-app purchases and without the upgrade, the
     * list is [Google Docs, gWhiz Catalog], so index 1 opens the gWhiz catalog.
     */
    ArrayList<String> getImportSources() {
    	ArrayList<String> importSources = new ArrayList<String>();
    	if (AndroidUtils.supportsInAppPurchases(this)) {
    		importSources.add(PREMIUM_LIBRARY);
    	} 
    	importSources.add(GOOGLE_DOCS);
    	importSources.add(GWHIZ_CATALOG);
    	// 3rd party sites are only offered once the upgrade has been purchased
    	if (BaseActivity.isUpgradePurchased(this, "gflash_3rd_party_sets")) {
    		importSources.add(STUDYSTACK);
    		importSources.add(QUIZLET);
    	}
    	return importSources;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        
        Dialog dialog = null;
        switch (id) {
        
        case ADD_SET_DIALOG:  
            dialog = new ItemPickerDialog(this, "Add Card Sets From", getImportSources(), this);
            break;
            
        case NO_GOOGLE_DOCS:
            dialog = new SmallOkDialog(this, "No Google Docs", getResources().getText(R.string.no_google_docs_text).toString());
            break;
            
        default:
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {

        switch (id) {
        case ADD_SET_DIALOG:
            ItemPickerDialog addSetDialog = (ItemPickerDialog)dialog;
            addSetDialog.setChoices(getImportSources());
            break;
            
        default:
            break;
        }
        super.onPrepareDialog(id, dialog);
    }

    private void launchViewer(long deckId) {
		// The box-mode setting is read from the preference key named by a string resource and
		// defaults to false.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean boxMode = prefs.getBoolean(getResources().getString(R.string.pref_boxes), false);
        Log.d("gflash", "launchViewer for deckId=" + deckId + " boxMode=" + boxMode);
        GWhizCardDeck deck = GFlashDbClient.fetchCardSet(this, deckId, false);
        // Only a deck that exists and has at least one card opens; otherwise a short toast is
        // shown. Its welcome message, if any, is toasted first. Failures starting the viewer are
        // logged, not rethrown.
        if (null != deck && deck.getNumCards() > 0) {
            if (null != deck.getWelcomeMessage()) {
                Toast.makeText(this, deck.getWelcomeMessage(), Toast.LENGTH_LONG).show();
            }
            
            try {
            	if (boxMode) {
                    startActivity(BoxFlashcardDisplayerActivity
                            .buildStartIntent(this, deckId));            		
            	} else {
                    startActivity(FlashcardDisplayerActivity
                            .buildStartIntent(this, deckId));
            	}
            }catch (Throwable t) {
                Log.e("gflash", "start View Deck failed!",t);
            }
        } else {
            Toast.makeText(this, "No cards to display", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The menu position indexes `decks`, which matches the adapter because both come from the
        // same fillData call.
        GWhizCardDeck deck = decks.get(info.position);
        boolean retVal = true;

        switch (item.getItemId()) {
        case RUN_ID:
            launchViewer(deck.getId());
            break;
            
        case DELETE_ID:
            deleteDeck(deck.getId());
            // After deletion the list is rebuilt; restoring the same position selects the deck
            // that followed the deleted one.
            fillData();
            listView.setSelection(info.position);
            break;
            
        default:
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    private void deleteDeck(long deckId) {
        GFlashDbClient.deleteDeck(this, deckId);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
        // Reloading on every resume picks up changes made in other activities. The receiver is
        // active only between resume and pause, so broadcasts sent while paused are missed, but
        // this reload covers them.
        fillData();
        
        // Register for the intent broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction("downloadComplete");
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter); 
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }
    //===============================================================
    // public methods
    
    @Override
    public void onCreate(Bundle savedInstanceState) {


    	Log.d("gFlash","========================= MainActivity.onCreate =================================");

		super.onCreate(savedInstanceState);
        
        // The theme is set after super.onCreate but before setContentView, so the inflated layout
        // uses it.
        setTheme(R.style.GWhizTheme);

        setContentView(R.layout.main);
        
    	splash = (ImageView)findViewById(R.id.splashscreen);
    	upgradeBackDoor = findViewById(R.id.upgradeBackDoor);
        listView = getListView();
        
        findViewById(R.id.addSet).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);
        
        // Without in-app purchase support the upgrade button is hidden and the back-door view
        // takes over its click handling.
        if (AndroidUtils.supportsInAppPurchases(this)) {
            findViewById(R.id.upgrade).setOnClickListener(this);
        } else {
            findViewById(R.id.upgrade).setVisibility(View.GONE);
            upgradeBackDoor.setOnClickListener(this);
        }
        
        registerForContextMenu(listView);
        
        // The splash is hidden by a delayed STOPSPLASH message after 3000 ms while preloadItems
        // starts the sample import.
        if(showSplash){
        	showSplash = false;
        	splash.setVisibility(View.VISIBLE);
        	Log.d("splash","SPLASH");

            Message msg = new Message();
            msg.what = STOPSPLASH;
            splashHandler.sendMessageDelayed(msg, SPLASHTIME);
            preloadItems();
        }
        
        // Built at the end of onCreate, so the receiver and manager exist before onResume
        // registers them.
        createBroadcastReceiver();
    }

	private void createBroadcastReceiver() {

		// Get a local broadcast manager 
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);	    
		// Reloads the list when the "downloadComplete" action arrives.
		mBroadcastReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        if (intent.getAction().equals("downloadComplete")) { 
		        	// we got the download complete event
		        	MainActivity.this.fillData();
		        }
		    }
		};
	}	
    
    private void preloadItems() {
        // The progress dialog is created and immediately hidden; splashHandler reveals it after
        // the splash only if the preload is still running then.
        progressDialog = ProgressDialog.show(this, null, "Initializing. Please wait...", true,
                false);
        progressDialog.hide();
        if (splash.getVisibility() == View.VISIBLE) {
            final MainActivity activity = this;
            new AsyncTask<Void, String, Void>() {
                
                @Override
                protected Void doInBackground(Void... arg0) {
                    loadSamples(activity, activity.getApplicationContext().getAssets(), activity);
                    publishProgress("samples loaded");
                    refreshPremiumPackItems(getApplicationContext());
                    return null;
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    Log.d(APP_ID,"preloadItems.onProgressUpdate" + values[0]);
                    try {
                        // Runs on the UI thread. Nulling progressDialog afterward stops
                        // splashHandler from showing it later.
                        progressDialog.dismiss();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    progressDialog = null;
                    activity.fillData();
                }
            }.execute();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Select action");
        menu.add(0, RUN_ID, 0, R.string.context_menu_run);
        menu.add(0, DELETE_ID, 0, R.string.context_menu_delete);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Opens the deck at the tapped position, indexed into `decks`.
        launchViewer(decks.get(position).getId());
    }
      
    /**
     * Returns true only if an installed account authenticator's type equals `type` exactly; it
     * stops at the first match.
     */
    private boolean hasAuthenticatorForType(String type) {
    	boolean found = false;
        AccountManager accountManager = AccountManager.get(this); 
        
        AuthenticatorDescription[] authenticators = accountManager.getAuthenticatorTypes();
        for(AuthenticatorDescription authenticator : authenticators){
        	if(type.equals(authenticator.type)) {
            	found = true;
            	break;
        	}
        }
        return found;
    }
    
    private void startGDocsCatalog() {
    	// The Google Docs browser starts only when a "com.google" account authenticator is
    	// installed; otherwise the NO_GOOGLE_DOCS dialog explains why.
    	if (hasAuthenticatorForType("com.google")) {
            Intent intent = new Intent(this, GDocsCatalogBrowser.class);
            startActivityForResult(intent, ACTIVITY_VIEW_CATALOG);
    	} else {
    		showDialog(NO_GOOGLE_DOCS);
    	}
    }

    private void startGWhizCatalog(String keywords) {
        Intent intent = new Intent(this, GWhizCatalogBrowser.class);
        // The keywords extra is attached only when non-null; the picker path always passes null.
        if (null != keywords) {
            Bundle extras = new Bundle();
            extras.putString(KEY_KEYWORDS, keywords);
            intent.putExtras(extras);
        }
        startActivityForResult(intent, ACTIVITY_VIEW_CATALOG);
    }

    private void startPremiumCatalog() {
        Intent intent = new Intent();
        // The premium catalog and the upgrade screen are addressed by explicit package and class
        // name strings instead of class literals.
        intent.setClassName("com.selretro.gflashplus", "com.selretro.gflashplus.PremiumCatalogBrowser");
        startActivityForResult(intent, ACTIVITY_VIEW_CATALOG);
    }
    
    private void startStudyStackCatalog() {
        Intent intent = new Intent(this, StudyStackBrowser.class);
        startActivityForResult(intent, ACTIVITY_VIEW_CATALOG);
    }

    private void startQuizletCatalog() {
        Intent intent = new Intent(this, QuizletBrowser.class);
        startActivityForResult(intent, ACTIVITY_VIEW_CATALOG);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.addSet:
            showDialog(ADD_SET_DIALOG);
            break;
   
        case R.id.settings:
            startActivity(new Intent(this,
                    EditPreferencesActivity.class));
        	
        	break;
        	
        case R.id.upgrade:
        // Both the visible upgrade button and the back-door view lead to the upgrade screen.
        case R.id.upgradeBackDoor:
        	launchUpgradeActivity();
        	break;
            
        default:
            super.onClick(v);
            break;
        }
    }

	private void launchUpgradeActivity() {
		// The back-door view is hidden before the upgrade screen opens.
		upgradeBackDoor.setVisibility(View.GONE);
		Intent intent = new Intent();
        intent.setClassName("com.selretro.gflashplus", "com.selretro.gflashplus.UpgradeActivity");
		startActivity(intent);
	}
    
  
    //===============================================================
    // implementation of DialogResultListener interface

    @Override
    public void onDialogItemSelected(int id) {
    	// `id` is the picker index, resolved against a freshly built source list; a label matching
    	// none of the constants does nothing.
    	String selectedItem = getImportSources().get(id);
        if (selectedItem.equals(GOOGLE_DOCS)) {
            startGDocsCatalog();
        } else if (selectedItem.equals(GWHIZ_CATALOG)) {
            startGWhizCatalog(null);
        } else if (selectedItem.equals(PREMIUM_LIBRARY)) {
            startPremiumCatalog();
        } else if (selectedItem.equals(STUDYSTACK)) {
            startStudyStackCatalog();
        } else if (selectedItem.equals(QUIZLET)) {
        	startQuizletCatalog();
        }
    }
    
    //===============================================================
    // static setup methods
    
    private void setSamplesLoadedFlag() {
        // commit writes synchronously; it is reached from the preload's background thread through
        // loadSamples.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(SAMPLES_LOADED, true);
        edit.commit();
    }
    
    private boolean samplesHaveBeenLoaded(Context context) {
        // Preferences come from the activity, while the deck count uses the passed context.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean samplesLoaded = prefs.getBoolean(SAMPLES_LOADED, false);
        if (!samplesLoaded) {
            // we may be here because the user deleted the cardset. To cover this case,
            // let's check to see if there are any cardsets. If none, reload samples
            samplesLoaded = GFlashDbClient.getDeckList(context).size() != 0;
            if (samplesLoaded) {
                setSamplesLoadedFlag();
            }
        }
        return samplesLoaded;
    }
    
    private void loadSamples(Context context, AssetManager assetMgr,
                             ProgressUpdater progressUpdater ) {
        
        Log.d("gflash","loadSamples");
        // preload the first time only
        if (!samplesHaveBeenLoaded(context)) {
            String files[] = null;
            String FILE_TO_LOAD_LAST = "guide.gts";
            
            try {
                // If the asset folder cannot be listed, the method returns without setting the
                // flag, so the next preload tries again.
                files = assetMgr.list("preloads");
            } catch (IOException e) {
                Log.e("gflash", "Error searching for preloads", e);
                return;
            }

            // Every preload except guide.gts is imported in listing order, then guide.gts is
            // imported last, and only after that is the flag set.
            for (int f = 0; f < files.length; ++f) {
                if (!FILE_TO_LOAD_LAST.equals(files[f])) {
                    loadSample(context, assetMgr, files[f], progressUpdater);
                }
            }

            loadSample(context, assetMgr, FILE_TO_LOAD_LAST, progressUpdater);
            
            setSamplesLoadedFlag();
        }
    }
  
    private void loadSample(Context context, AssetManager assetMgr,
                            String fileToLoad, ProgressUpdater progressUpdater) {
        
        Log.d("gflash","Loading file: " + fileToLoad);
        String filePath = "preloads/" + fileToLoad;
        // The deck is built from "preloads/<name>" and its title is reported before insertion,
        // which passes null as the third argument.
        GWhizCardDeck deck = 
                GWhizCardDeckBuilder.loadFromAssetFile(assetMgr, filePath);
        
        progressUpdater.updateProgressMessage("Loading sample: " + deck.getTitle());
        GFlashDbClient.insertDeck(context, deck, null);
    }

    public static void refreshPremiumPackItems(Context context) {
        // Static so the background preload can call it with an application context. Each available
        // pack is looked up by tag in the database.
        List<PremiumPack> premiumPacks = PremiumPack.getAvailablePacks();
        Log.d("test","getAvailablePacks returned " + premiumPacks.size() + " sets");
        for (PremiumPack set: premiumPacks) {
            Log.d("test"," set=" + set.toString());
            PremiumPack dbSet = GFlashDbClient.fetchPremiumPack(context, set.getTag());
            if (null == dbSet) {
            	// not in DB - add it like new
                GFlashDbClient.addPremiumPackDefinition(context,set);
                
    			// populate cache with thumbnail image
                URL url = set.getIconURL();
                AndroidUtils.loadImage(url, null);
            } else {
            	// already in DB. Check if set has changed. If so, update db
                if (!dbSet.productInfoEqual(set)) {
                    GFlashDbClient.updatePremiumPackDefinition(context,set);
                }
            }
        }
    }

	private void showToast(final Context context, final String message) {
        // Posts to the context's main looper so importDataUri can show toasts from its background
        // thread.
        Handler h = new Handler(context.getMainLooper());

        h.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    // Handle the initial intent that started the app, if it started it.
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = this.getIntent();
        // The launching intent goes to the base class's onNewIntent before any data URI it carries
        // is imported.
        super.onNewIntent(intent);
        Log.d("gflash","MainActivity.onStart intent="+intent);
        if (null != intent) {
            Uri dataUri = intent.getData();
            Log.d("gflash"," dataUri="+dataUri);
            if (null != dataUri) {
                importDataUriAsynchronously(dataUri);
            }
            // clear this. we'll get null next time
            intent.setData(null);
        }
    }
    
	/**
	 * Returns the DISPLAY_NAME of the first row, or null when the provider gives no row or has no
	 * such column.
	 */
	public String getContentName(ContentResolver resolver, Uri uri){
	    // A null projection requests all columns; the cursor is closed in finally on every path
	    // once the query returns non-null.
	    Cursor cursor = resolver.query(uri, null, null, null, null);
	    if (cursor == null) {
	        return null;
	    }
	    try {
	        boolean hasRow = cursor.moveToFirst();
	        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
	        if (hasRow && nameIndex >= 0) {
	            return cursor.getString(nameIndex);
	        } else {
	            return null;
	        }
	    } finally {
	        cursor.close();
	    }
	}


    private void importDataUriAsynchronously(final Uri dataUri) {
        Log.d("gflash","importDataUriAsynchronously "+dataUri);
        // Imports in the background; onPostExecute runs on the UI thread and opens the viewer only
        // for a row id above 0.
        new AsyncTask<Void,String,Long>() {
            
            @Override
            protected Long doInBackground(Void... arg0) {
                return importDataUri(dataUri);
            }
            
            @Override
            protected void onProgressUpdate(String... values) {
                Log.d("gflash","importDataUriAsynchronously.onProgressUpdate" + values[0]);
            }
            
            @Override
            protected void onPostExecute(final Long setRowId) {
                if (setRowId > 0) {
                    launchViewer(setRowId);
                }
            }
        }.execute();
    }

    private Long importDataUri(Uri dataUri) {
    	// Starts at -1, so callers see -1 for non-content schemes or when the stream cannot be
    	// opened.
    	Long rc = -1L;
    	String scheme = dataUri.getScheme();
    	Log.d("gflash","importDataUri scheme is "+scheme);
    	if ("content".equals(scheme)) {
    		Log.d("gflash"," got content scheme");
    		ContentResolver contentResolver = getContentResolver();
    		try {
				InputStream inputStream = contentResolver.openInputStream(dataUri);
	    		// The deck title comes from the provider's display name with a trailing ".gts"
	    		// removed, so "French.gts" becomes "French"; with no name it falls back to "Set".
	    		String title = getContentName(contentResolver, dataUri);
	    		if (title == null) {
	    			title = "Set";
	    		} else if (title.endsWith(".gts")) {
	    			title = title.substring(0,title.length()-4);
	    		}
	    		showToast(this, "Importing " + title);
				// The deck is built from the stream with fixed id "id" and score 0, and the
				// inserted row id becomes the result.
				GWhizCardDeck cardDeck = 
	    			GWhizCardDeckBuilder
	    				.createFromGWhizCatalogStream("id", title, 0f, inputStream);
	
	    		rc = GFlashDbClient.insertDeck(this, cardDeck, this);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
    	} else {
    		Log.d("gflash"," got file scheme");
    	}
    	return rc;
    }
    
}
