package com.selretro.gflashplus;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.selretro.spreadsheets.Spreadsheet;
import com.selretro.spreadsheets.SpreadsheetsService;
import com.selretro.spreadsheets.Worksheet;

import com.selretro.utils.AndroidUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.lingala.zip4j.exception.ZipException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DownloadIntentService extends IntentService implements ProgressUpdater {

    // source of GFlashCard content.  determines implementation of runnable task
    public static final int PREMIUM_CONTENT = 1;
    public static final int GWHIZ_CATALOG_CONTENT = 2;
    public static final int STUDYSTACK_CONTENT = 3;
    public static final int QUIZLET_CONTENT = 4;
    public static final int GOOGLE_DOCS_CONTENT = 5;

    /**
     * Action of the local broadcast sent after a successful import; receivers must register for
     * this exact string with LocalBroadcastManager.
     */
    public static final String DOWNLOAD_COMPLETE = "downloadComplete";

    /**
     * Intent extra keys written by the request methods and read back in onHandleIntent, so both
     * sides must use these same constants.
     */
    private static final String PARAM_SOURCE = "source";
    private static final String PARAM_ITEM = "item";

    // params specific to GWhiz Catalog download
    private static final String PARAM_TITLE = "title";
    private static final String PARAM_RATING = "rating";

    private static final String PARAM_DELETE_EXISTING = "deleteExisting";

    /**
     * Set in onCreate, which the framework runs before any onHandleIntent call.
     */
    private LocalBroadcastManager mLocalBroadcastManager = null;

	/**
	 * IntentService runs onHandleIntent on a single worker thread, so queued requests are handled
	 * one at a time in arrival order.
	 */
	public DownloadIntentService() {
        super("DownloadIntentService");
        // don't redeliver intents if the process is killed
        setIntentRedelivery(false);
    }

    // shared SpreadSheets waiting to be handled as Google Drive items, in request order
    private static final Queue<Spreadsheet> spreadsheetsToDownload = new ConcurrentLinkedQueue<Spreadsheet>();

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the LocalBroadcastManager
        mLocalBroadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        showToast("Download starting");
        try {

            // determine what to download based on the source parameter passed with the request
            int source = intent.getIntExtra(PARAM_SOURCE, -1);
            String setId = intent.getStringExtra(PARAM_ITEM);

            Log.d("gflash", "**********>>>  onHandleIntent for source " + source + " setId=" + setId);

            // A missing source extra reads as -1, which matches no constant and falls to the
            // default branch.
            switch (source) {

                case PREMIUM_CONTENT:
                    boolean deleteExisting = intent.getBooleanExtra(PARAM_DELETE_EXISTING, false);
                    downloadPremiumPack(getApplicationContext(), setId, deleteExisting);
                    break;
                case GWHIZ_CATALOG_CONTENT:
                    // extract params specific to GWhiz Catalog downloads
                    float rating = intent.getFloatExtra(PARAM_RATING, 0);
                    String title = intent.getStringExtra(PARAM_TITLE);
                    downloadGwhizSet(getApplicationContext(), setId, title, rating);
                    break;
                case STUDYSTACK_CONTENT:
                    downloadStudyStack(getApplicationContext(), setId);
                    break;
                case QUIZLET_CONTENT:
                    downloadQuizletSet(getApplicationContext(), setId);
                    break;
                case GOOGLE_DOCS_CONTENT:
                    downloadGoogleDoc(getApplicationContext(), spreadsheetsToDownload.poll());
                    break;
                default:
                    // unknown source!  show a message
                    showToast("Unknown source " + source);
                    break;
            }// end switch source

            // Reached only when no download threw; any exception goes to failDownload instead and
            // this toast is skipped.
            showToast("Download complete");

        } catch (Exception e) {
            // something bad happened
            failDownload(e);
        }

    }

    private void showToast(String message) {
        // onHandleIntent runs off the main thread, so the toast is posted to the main looper.
        Handler h = new Handler(getApplicationContext().getMainLooper());
        h.post(new Runnable() {

            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Starts this service to download a StudyStack deck. If
     * the service is already performing a task this request will be queued.
     *
     * @see IntentService
     */
    public static void requestStudyStackDownload(Context context, String studyStackId) {
        Intent intent = new Intent(context, DownloadIntentService.class);
        intent.putExtra(PARAM_SOURCE, STUDYSTACK_CONTENT);
        intent.putExtra(PARAM_ITEM, studyStackId);
        context.startService(intent);
    }

    /**
     * Starts this service to download a premium pack. If
     * the service is already performing a task this request will be queued.
     *
     * @see IntentService
     */
    public static void requestPremiumDownload(Context context, String packTag, boolean deleteExisting) {

        Log.d("gflash", " **********************************************************************************");
        Log.d("gflash", " ***************    requestPremiumDownload for "+packTag + "    *********************");
        Log.d("gflash", " **********************************************************************************");

        Intent intent = new Intent(context, DownloadIntentService.class);
        intent.putExtra(PARAM_SOURCE, PREMIUM_CONTENT);
        intent.putExtra(PARAM_ITEM, packTag);
        intent.putExtra(PARAM_DELETE_EXISTING, deleteExisting);
        context.startService(intent);
    }

    public static void requestQuizletDownload(Context context, String quizletId) {
        Intent intent = new Intent(context, DownloadIntentService.class);
        intent.putExtra(PARAM_SOURCE, QUIZLET_CONTENT);
        intent.putExtra(PARAM_ITEM, quizletId);
        context.startService(intent);
    }

    public static void requestGWhizCatalogDownload(Context context, String deckId, String title, float rating) {
        Intent intent = new Intent(context, DownloadIntentService.class);
        intent.putExtra(PARAM_SOURCE, GWHIZ_CATALOG_CONTENT);
        intent.putExtra(PARAM_ITEM, deckId);
        intent.putExtra(PARAM_TITLE, title);
        intent.putExtra(PARAM_RATING, rating);
        context.startService(intent);
    }

    public static void requestGoogleDocsDownload(Context context, Spreadsheet spreadsheet) {
        Intent intent = new Intent(context, DownloadIntentService.class);
        intent.putExtra(PARAM_SOURCE, GOOGLE_DOCS_CONTENT);
        // The item extra is only logged for this source.
        intent.putExtra(PARAM_ITEM, "?");
        // The spreadsheet does not travel in the intent; it waits in this static queue and is taken
        // from it when the request is handled, in the same order as the queued requests.
        spreadsheetsToDownload.add(spreadsheet);
        context.startService(intent);
    }

    /**
     * Fetches a catalog deck, closing the stream even if parsing throws, then inserts it and
     * clears the notification.
     */
    private void downloadGwhizSet(Context applicationContext, String setId, String title, float rating) throws MalformedURLException, IOException {

        // get URL
        String deckUrl = GWhizCatalog.getDeckUrl(setId);

        // Open connection to URL, and read the input stream.
        InputStream urlInput = null;
        GWhizCardDeck loadedDeck = null;
        try {
            urlInput = new URL(deckUrl).openStream();
            // parse the content and create a corresponding GWhizCardDeck instance
            loadedDeck = GWhizCardDeckBuilder.createFromGWhizCatalogStream(setId, title, rating, urlInput);
        } finally {
            if (urlInput != null) {
                urlInput.close();
            }
        }

        // import sets into the db and continue
        GFlashDbClient.insertDeck(this, loadedDeck, this);

        // we've completed the import, clear out the message and send broadcast message
        clearProgressMessage();
    }


    private void downloadGoogleDoc(Context applicationContext, Spreadsheet spreadsheet) throws IOException, SpreadsheetsService.SpreadsheetsException {

        Log.d("gflash", "downloadGoogleDoc spreadsheet = " + spreadsheet);

        // examine the worksheets.  The first worksheet contains the cells with the data for the flashcards
        // the second worksheet (title ending in "-info") is used for metadata describing the contents
        // if a second worksheet is not found with a title ending in "-info" then no metadata cells are passed on
        SpreadsheetsService.FeedIterator<Worksheet> wsFeed = spreadsheet.getWorksheets();
        Worksheet ws = wsFeed.getNextEntry();

        SpreadsheetsService.FeedIterator<Worksheet.Cell> cellIter = ws.getCells();
        List<Worksheet.Cell> dataCellList = cellIter.getEntries();

        List<Worksheet.Cell> infoCellList = null;
        // Only the worksheet right after the first is checked for metadata; any later worksheets
        // are ignored.
        Worksheet wsInfo = wsFeed.getNextEntry();
        if (wsInfo != null) {
            // if the title ends in "-info" then this is the worksheet with the metadata about the contents
            if (wsInfo.getTitle().endsWith("-info")) {
                cellIter = wsInfo.getCells();
                infoCellList = cellIter.getEntries();
            }
        }

        // parse the content and create a corresponding GWhizCardDeck instance
        GWhizCardDeck loadedDeck = GWhizCardDeckBuilder.createFromSpreadsheet(spreadsheet, dataCellList, infoCellList);

        // import sets into the db and continue
        GFlashDbClient.insertDeck(this, loadedDeck, this);

        // we've completed the import, clear out the message and send broadcast message
        clearProgressMessage();

    }

    /**
     * On failure the error stays in the status-bar notification: it is not cancelled and no
     * DOWNLOAD_COMPLETE broadcast is sent.
     */
    private void failDownload(Throwable t) {
        t.printStackTrace();
        updateProgressMessage("Error downloading set. " + t.toString());
    }


    /**
     * Downloads a StudyStack deck and imports it into the db.
     */
    private void downloadStudyStack(Context context, String studyStackId) throws MalformedURLException, IOException {

        // Fetch the StudyStack deck information from the website
        String deckUrl = StudyStackCatalog.getDeckUrl(studyStackId);
        // Opened outside the try, so if opening throws there is no stream to close.
        InputStream urlInput = new URL(deckUrl).openStream();

        // parse the content and create a corresponding GWhizCardDeck instance
        GWhizCardDeck loadedDeck = null;
        try {
            loadedDeck = GWhizCardDeckBuilder.createFromStudyStackStream(urlInput);
        } finally {
            urlInput.close();
        }

        GFlashDbClient.insertDeck(this, loadedDeck, this);

        // we've completed the import, clear out the message and send broadcast message
        clearProgressMessage();
    }


    private void downloadQuizletSet(Context context, String quizletId) throws MalformedURLException, IOException {

        // Fetch the Quizlet deck information from the website
        String deckUrl = QuizletCatalog.getDeckUrl(quizletId);
        InputStream urlInput = new URL(deckUrl).openStream();
        GWhizCardDeck loadedDeck = null;
        try {
            loadedDeck = GWhizCardDeckBuilder.createFromQuizletStream(urlInput);
        } finally {
            urlInput.close();
        }

        // import into db
        GFlashDbClient.insertDeck(this, loadedDeck, this);

        // we've completed the import, clear out the message and send broadcast message
        clearProgressMessage();

    }

    /**
     * Handles a premium request; with deleteExisting set, the installed copy is deleted once the
     * new one is downloaded and unzipped, before the import begins.
     */
    private void downloadPremiumPack(Context context, String packTag, boolean deleteExisting) throws IOException, XmlPullParserException, ZipException {

        Log.d("gflash", "DownloadIntentService.downloadPremiumPack tag=" + packTag);

        // fetch the PremiumPack instance from the db
        PremiumPack pack = GFlashDbClient.fetchPremiumPack(this.getApplicationContext(), packTag);

        // download
        importPremiumPack(context, pack, deleteExisting);
    }


    /** Downloads and imports a premium pack, perhaps a purchased Pack or a free one.
     *  Free packs are marked as purchased.
     */
    private void importPremiumPack(Context context, PremiumPack premiumPack, boolean deleteExisting) throws IOException, XmlPullParserException, ZipException {

        // Free packs are recorded as purchased before any download, so this holds even if the
        // download later fails.
        if (premiumPack.isFree()) {
            GFlashDbClient.markSkuPurchased(context, premiumPack.getSku());
        }

        URL premiumPackSource = premiumPack.getMaterialsURL();

        // download and unzip
        String zipFile = AndroidUtils.getTempFilename(premiumPack.getTag() + ".zip");

        // Example: tag "bio" downloads to the temp file "bio.zip", and its contents are expected
        // under "materials.bio/" in the temp directory.
        Log.d("import", "url=" + premiumPackSource + " to " + zipFile);
        // The label ends in a format pattern with one float placeholder; it is passed to
        // downloadFile along with this progress updater.
        AndroidUtils.downloadFile(premiumPackSource, zipFile, this, premiumPack.getDisplayName() + " (%.1f M).");
        AndroidUtils.unzip(zipFile, premiumPack.getPassword(), AndroidUtils.getTempFilename("/"));

        // we read a single property.plist and a single JSON file.  The property.plist tells us the name
        // of the datafile, then we import the entire JSON file.

        // parse property.plist

        Map<String, String> propertyMap = PropertyPlistImporter.buildPropertyMap(AndroidUtils.getTempFilename("materials." + premiumPack.getTag() + "/property.plist"));
        // The plist's "datafilename" entry names the JSON file inside the same materials folder.
        String packJSONFileName = propertyMap.get("datafilename");

        if (deleteExisting) {
            // this is an upgrade!  delete existing version of this pack
            GFlashDbClient.deleteInstalledPack(this.getApplicationContext(), premiumPack.getTag());
        }

        JSONImporter.importSetsFromPackJson(context, AndroidUtils.getTempFilename("materials." + premiumPack.getTag() + "/" + packJSONFileName), premiumPack.getTag(), propertyMap, this);


        // now delete zip file
        new File(zipFile).delete();
        // Runs only after the import returned without throwing; the zip is deleted first, while
        // the unzipped folder is left in place.
        GFlashDbClient.updateInstalledVersion(getApplicationContext(), premiumPack);

        // we've completed the import, clear out the message and send broadcast message
        clearProgressMessage();

    }


    /** shows the progress message as a status bar notification.
     */
    @Override
    public void updateProgressMessage(String message) {

        // message may have html entities, which Android doesn't like.  find any "&amp;" and replace with "&"
        message = message.replace("&amp;", "&");

        Log.d("gflash", "updateProgressMessage: " + message);

        // Each call replaces the single notification with id 1; clearProgressMessage cancels that
        // same id, so the two must stay equal.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.icon = com.selretro.gflashplus.R.drawable.animated_download_status_icon;
        notification.tickerText = message;

        // prepare intent which is triggered if the notification is selected
        Intent intent = new Intent(Intent.ACTION_MAIN); // FIXME!!  hardcoded class/component name
        // Tapping the notification opens MainActivity by explicit component name.
        intent.setClassName("com.selretro.gflashplus", "com.selretro.gflashplus.MainActivity");
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        notification.setLatestEventInfo(getApplicationContext(), "Downloading Flashcards", message, pendingIntent);

        final int HELLO_ID = 1;
        notificationManager.notify(HELLO_ID, notification);


    }

    // special variant for clearing
    private void clearProgressMessage() {
        // Removes the progress notification, then tells local receivers the import finished.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final int HELLO_ID = 1;
        notificationManager.cancel(HELLO_ID);

        // send a local broadcast
        Intent localIntent = new Intent(DOWNLOAD_COMPLETE);

        // Broadcasts the Intent to receivers in this app.
        mLocalBroadcastManager.sendBroadcast(localIntent);


    }


}
