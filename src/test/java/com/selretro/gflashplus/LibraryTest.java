/*
 * Tests the library screen and deck import. start resets the process state and builds
 * MainActivity; library adds settle, which waits for AsyncTask's shared pool to go idle. rows
 * renders each adapter row as a "header | title | description | count" string for comparison. gts
 * builds deck bytes by hand and GtsProvider serves them over content URIs. opened checks that the
 * manifest routes an intent to the expected activity, then builds that activity. The tests cover
 * the one-time sample load, opening and deleting decks, import from content and file URIs, the Add
 * Card Sets sources by purchase, and the downloadComplete broadcast.
 */
package com.selretro.gflashplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** The library screen MainActivity, and ImportActivity. */
@RunWith(AppTestRunner.class)
public class LibraryTest {

    /**
     * Kept beside main so a test can drive later lifecycle steps, such as pause, stop and destroy,
     * on the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Starts the library; a new process shows the splash and preloads, a recreated activity not. */
    private void start(boolean newProcess, Intent intent) {
        TestHost.newProcess(newProcess);
        // setup runs create through resume, so the list exists on return, though background
        // loading may still be running.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
    }

    /** A started library with the samples loaded (the start also fetches the premium pack list). */
    private void library() throws Exception {
        start(true, null);
        settle();
    }

    /** The host's part: runs the main thread until the AsyncTasks are done. */
    private static void settle() throws Exception {
        // The cast relies on AsyncTask's shared executor being a ThreadPoolExecutor, whose active
        // worker count can be polled.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        TestHost.await(() -> pool.getActiveCount() == 0);
        // once more: a task just taken from the queue by an idle worker is briefly in neither count
        Thread.sleep(50);
        TestHost.await(() -> pool.getActiveCount() == 0);
    }

    /** What the library rows show: header (when shown) | title | description | count. */
    private List<String> rows() {
        ListView list = main.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh view per position from the adapter, rather than the laid-out children, so
            // every row is read whatever the screen size.
            View row = list.getAdapter().getView(i, null, list);
            TextView header = row.findViewById(R.id.groupHeaderText);
            // The header prefix appears only on a row that opens a group, for example "Downloaded
            // | Empty |  | 0 Cards"; an empty description leaves two spaces between the bars.
            rows.add((header.getVisibility() == View.VISIBLE ? header.getText() + " | " : "")
                    + text(row, R.id.title) + " | " + text(row, R.id.description) + " | " + text(row, R.id.count));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A deck in the .gts form: big-endian 2-byte length, 1-byte type, text; a 0 length ends it. */
    static byte[] gts(Object... typeAndText) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Arguments alternate type then text, so an odd count fails on the missing text; for
        // example, gts(0, "Empty") writes length 5, type 0, the five bytes, then the two-byte
        // zero.
        for (int i = 0; i < typeAndText.length; i += 2) {
            byte[] text = ((String) typeAndText[i + 1]).getBytes("UTF-8");
            // The length counts UTF-8 bytes, not characters, so non-ASCII text records its encoded
            // size.
            out.writeShort(text.length);
            out.writeByte((Integer) typeAndText[i]);
            out.write(text);
        }
        // The closing zero length has no type byte or text after it.
        out.writeShort(0);
        return bytes.toByteArray();
    }

    /**
     * Rows expected after the first start: the first sample carries the Sample Card Sets header,
     * and the other three sit in the same group with no header.
     */
    private static final String[] SAMPLES = {
        "Sample Card Sets | Using Flashcards | A short guide to studying with Flashcards | 7 Cards",
        "World Capitals Quiz | Multiple choice: pick the capital city | 6 Cards",
        "Spanish Basics | Everyday Spanish words | 8 Cards",
        "Chemical Elements | Element symbols and names | 8 Cards"};

    @Test
    public void firstStartShowsSplashAndLoadsSamplesOnce() throws Exception {
        StubServer.start();
        start(true, null);
        View splash = main.findViewById(R.id.splashscreen);
        // The splash shows right after setup, and is expected gone only once background work has
        // settled and the main looper's clock has moved three seconds.
        assertEquals(View.VISIBLE, splash.getVisibility());
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, splash.getVisibility());
        assertNull(main.progressDialog);
        assertEquals(Arrays.asList(SAMPLES), rows());

        // a later start (a new process) does not insert them again
        controller.pause().stop().destroy();
        library();
        assertEquals(Arrays.asList(SAMPLES), rows());

        // deleting every deck does not bring them back
        for (GWhizCardDeck deck : GFlashDbClient.getDeckList(main)) {
            GFlashDbClient.deleteDeck(main, deck.getId());
        }
        controller.pause().stop().destroy();
        library();
        assertEquals(0, rows().size());
    }

    @Test
    public void tapOpensTheViewerOrToastsForAnEmptyDeck() throws Exception {
        library();
        ListView list = main.getListView();
        // Position 2 is a sample with cards; with pref_boxes off the tap opens
        // FlashcardDisplayerActivity.
        shadowOf(list).performItemClick(2);
        opened(FlashcardDisplayerActivity.class);
        // commit writes synchronously, so the very next tap already sees pref_boxes set and opens
        // the box viewer instead.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.pref_boxes), true).commit();
        shadowOf(list).performItemClick(2);
        opened(BoxFlashcardDisplayerActivity.class);

        // A deck whose only record is its title, with type 0, so it holds zero cards.
        GFlashDbClient.insertDeck(main, GWhizCardDeckBuilder.createFromDBBytes(gts(0, "Empty")), null);
        // Pausing and resuming is what makes the new deck show, at position 4 under a Downloaded
        // header, as the next assertion checks.
        controller.pause().resume();
        assertEquals("Downloaded | Empty |  | 0 Cards", rows().get(4));
        shadowOf(list).performItemClick(4);
        // An empty deck starts no activity and only shows a toast.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("No cards to display", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuDeleteRemovesTheDeck() throws Exception {
        library();
        // getChildAt reads the laid-out rows, which setup provides; index 2 is the third sample,
        // Spanish Basics.
        main.getListView().getChildAt(2).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(1); // Delete
        // Idles the main looper so any work the delete posted runs before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only Spanish Basics is gone, and the other samples keep their order and header.
        assertEquals(Arrays.asList(SAMPLES[0], SAMPLES[1], SAMPLES[3]), rows());
    }

    /** Serves the file of the cache folder named by the URI's last segment, with its display name. */
    public static class GtsProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Every query returns a one-row cursor with only DISPLAY_NAME, whatever projection or
            // selection is asked; for example, .../Biology.gts gives Biology.gts.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file read-only from the cache folder; a missing file makes open throw
            // FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Always octet-stream, the same type the content-stream intent below is built with.
         */
        @Override public String getType(Uri uri) { return "application/octet-stream"; }
        /**
         * Writes change nothing; the provider only serves reads.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static Uri write(File dir, String name, byte[] bytes) throws Exception {
        // Overwrites any file of that name and returns a file URI, unlike the content URIs that
        // GtsProvider serves.
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void importsGtsFromContentAndFileUris() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers the provider under the authority that the content URIs below use.
        Robolectric.buildContentProvider(GtsProvider.class).create("com.selretro.test.gts");
        // Two pairs of type 4 and type 5 records make the two cards. The type 2 text ends up as
        // the description, while the title comes from the display name, as the final rows show.
        byte[] deck = gts(2, "Cells", 4, "cell", 5, "unit of life", 4, "DNA", 5, "genes");
        write(context.getCacheDir(), "Biology.gts", deck);
        write(context.getCacheDir(), "Anatomy.gts", deck);
        Uri biology = Uri.parse("content://com.selretro.test.gts/Biology.gts");

        // A view intent sent to MainActivity itself imports the URI; newProcess false means no
        // samples are loaded, so only imported decks appear.
        start(false, new Intent(Intent.ACTION_VIEW, biology));
        settle();
        // The toast uses the display name without its .gts ending.
        assertEquals("Importing Biology", ShadowToast.getTextOfLatestToast());
        opened(FlashcardDisplayerActivity.class);

        // ImportActivity, as the manifest's filters route a content stream and a .gts file to it
        Uri anatomy = Uri.parse("content://com.selretro.test.gts/Anatomy.gts");
        // (a folder without dots: the filter's pattern .*\\.gts stops at a path's first dot)
        Uri physics = write(Environment.getExternalStorageDirectory(), "physics.gts", gts(0, "Physics", 4, "F", 5, "ma"));
        for (Intent view : new Intent[] {
                new Intent(Intent.ACTION_VIEW).setDataAndType(anatomy, "application/octet-stream"),
                new Intent(Intent.ACTION_VIEW, physics)}) {
            // Resolving through the package manager checks that the manifest filters route each
            // intent to ImportActivity, before the class is set explicitly to build it.
            assertEquals(ImportActivity.class.getName(),
                    context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
            view.setClass(context, ImportActivity.class);
            ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, view).setup().get();
            settle();
            // ImportActivity finishes itself after starting MainActivity, which is built next from
            // the intent it started.
            assertTrue(importer.isFinishing());
            // main is replaced on each pass, so the final rows() reads the library started after
            // the last import.
            main = (MainActivity) opened(MainActivity.class, shadowOf(importer).getNextStartedActivity());
        }
        assertEquals(Arrays.asList("Sample Card Sets | Physics |  | 1 Card", // loadFromFile marks it a sample
                "Downloaded | Anatomy | Cells | 2 Cards",
                "Biology | Cells | 2 Cards"), rows());
    }

    /**
     * Returns the offered source names and taps the one at index; a negative index taps nothing
     * and leaves the dialog open for the caller to dismiss.
     */
    private List<String> pickAddSource(int index) {
        main.findViewById(R.id.addSet).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView choices = picker.findViewById(R.id.itemPickerList);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            shown.add((String) choices.getAdapter().getItem(i));
        }
        if (index >= 0) {
            shadowOf(choices).performItemClick(index);
        }
        return shown;
    }

    /** Checks that the library started this manifest activity, and builds it from the intent. */
    private Activity opened(Class<? extends Activity> activity) {
        return opened(activity, shadowOf(main).getNextStartedActivity());
    }

    private static Activity opened(Class<? extends Activity> activity, Intent intent) {
        // Matching goes through manifest resolution, so an intent carrying only an action and data
        // must still reach the expected class.
        assertEquals(activity.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        Activity started = Robolectric.buildActivity(activity, intent).setup().get();
        // An activity that finishes itself during setup counts as a failure.
        assertFalse(started.isFinishing());
        return started;
    }

    @Test
    public void addCardSetsOffersSourcesByPurchaseAndOpensEach() throws Exception {
        library();
        // With no purchase, only the three built-in sources are offered.
        assertEquals(Arrays.asList("Premium Library", "Google Docs", "gWhiz Catalog"), pickAddSource(0));
        opened(PremiumCatalogBrowser.class);

        pickAddSource(1); // no com.google authenticator
        assertEquals("No Google Docs", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.titleText)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        // The authenticator, an account and a wise token, the same setup that lets the Google Docs
        // pick open the browser.
        ShadowAccountManager accounts = shadowOf(AccountManager.get(main));
        accounts.addAuthenticator("com.google");
        Account me = new Account("me@example.com", "com.google");
        accounts.addAccount(me);
        AccountManager.get(main).setAuthToken(me, "wise", "token");
        pickAddSource(1);
        opened(GDocsCatalogBrowser.class);
        pickAddSource(2);
        opened(GWhizCatalogBrowser.class);

        List<String> all = Arrays.asList("Premium Library", "Google Docs", "gWhiz Catalog", "StudyStack", "Quizlet");
        // Either gflash_all or gflash_3rd_party_sets adds StudyStack and Quizlet; the first is
        // removed before the second is marked, showing the second works alone.
        GFlashDbClient.markSkuPurchased(main, "gflash_all");
        assertEquals(all, pickAddSource(-1));
        // Dismissed because index -1 made no pick, which left the picker open.
        ShadowDialog.getLatestDialog().dismiss();
        GFlashDbClient.deletePurchase(main, "gflash_all");
        GFlashDbClient.markSkuPurchased(main, "gflash_3rd_party_sets");
        assertEquals(all, pickAddSource(3));
        opened(StudyStackBrowser.class);
        pickAddSource(4);
        opened(QuizletBrowser.class);
    }

    @Test
    public void downloadCompleteRefreshesTheList() throws Exception {
        // A start without a new process, so no samples load and the list begins empty.
        start(false, null);
        assertEquals(0, rows().size());
        GFlashDbClient.insertDeck(main, GWhizCardDeckBuilder.createFromDBBytes(gts(0, "Fetched", 4, "a", 5, "b")), null);
        // The downloadComplete broadcast on the local manager makes the library reload; idling the
        // looper delivers it before the rows are read.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("downloadComplete"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Downloaded | Fetched |  | 1 Card"), rows());
    }
}
