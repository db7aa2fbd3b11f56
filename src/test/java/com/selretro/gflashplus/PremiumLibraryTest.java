/*
 * Drives the premium library from app start to the deck viewer, checking the pack table, the cache
 * directory, the catalog browser rows and the imported decks. Each test begins with a TestHost
 * process start, then follows the screens the way a user does: startMain, openBrowser through the
 * add-set picker, item clicks and dialog buttons, idle() to drain the main looper, and runDownload
 * to run the service the browser queued. Deck contents are read back through GFlashDbClient and
 * through viewer activities opened from library rows. All helpers share the one application
 * Context, so every database row written here is the same one the activities read.
 */
package com.selretro.gflashplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.utils.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The premium library, from the pack list refreshed at start to the decks in the viewer. */
@RunWith(AppTestRunner.class)
public class PremiumLibraryTest {
    /**
     * Every GFlashDbClient call, string lookup and cache-dir listing goes through this one
     * application Context.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Seeds a purchased chem201 under an old name before start. The start-up refresh must then
     * rename it and set its detail text while keeping the installed version of 0.5, and the
     * browser must list it first.
     */
    @Test
    public void startRefreshesPacksAndLibraryListsPurchasedFirst() throws Exception {
        // chem201 bought, installed and stored by an earlier start under another name
        GFlashDbClient.markSkuPurchased(app, "com.selretro.gflash.premium.chem201");
        GFlashDbClient.addPremiumPackDefinition(app,
                new PremiumPack(1, 1f, "chem201", "Old Chemistry", 0.5f, "old", 0.5f, 0.5f, false));
        // The argument is true, so this counts as a process's first start, which is when the
        // background pack refresh runs.
        MainActivity main = startMain(true);
        // Polls until the refresh has added biology101, renamed chem201 and written biology101's
        // icon to the cache dir. Checking only one of these could pass before the others are
        // written.
        TestHost.await(() -> GFlashDbClient.fetchPremiumPack(app, "biology101") != null
                && "Chemistry 201".equals(GFlashDbClient.fetchPremiumPack(app, "chem201").getDisplayName())
                && cached("icon.biology101.png"));
        PremiumPack chem = GFlashDbClient.fetchPremiumPack(app, "chem201");
        assertEquals("Chemical bonding for second-year students", chem.getDetailText());
        assertEquals(0.5f, chem.getInstalledVersion(), 0f); // an update keeps the install record

        // Exactly two rows: the seeded chem201 and biology101 from the refresh, with no duplicate
        // for the renamed pack.
        ListView packs = openBrowser(main).getListView();
        assertEquals(2, packs.getAdapter().getCount());
        View bought = row(packs, 0), free = row(packs, 1);
        assertEquals("Chemistry 201", text(bought, R.id.title));
        assertEquals(app.getString(R.string.purchasedGroupTitle), text(bought, R.id.groupTitle));
        // Purchased rows hide the price view rather than showing an empty one.
        assertEquals(View.GONE, bought.findViewById(R.id.price).getVisibility());
        assertEquals("Biology 101", text(free, R.id.title));
        assertEquals("Free starter pack: cells and genetics", text(free, R.id.description));
        assertEquals(app.getString(R.string.availableGroupTitle), text(free, R.id.groupTitle));
        assertEquals(app.getString(R.string.price_free), text(free, R.id.price));
        // bitmapWidth returns -1 when no bitmap is bound, so 16 shows that getView already set the
        // cached file.
        assertEquals(16, bitmapWidth(free, R.id.premiumIcon)); // from the cache, at once
    }

    /**
     * Not a first start, so the browser opens on an empty pack table. It toasts and finishes.
     */
    @Test
    public void emptyPackListToastsAndCloses() throws Exception {
        PremiumCatalogBrowser browser = openBrowser(startMain(false));
        assertEquals(app.getString(R.string.premiumLibraryNotAvailable), ShadowToast.getTextOfLatestToast());
        assertTrue(browser.isFinishing());
        // The table already holds both packs again when openBrowser returns, before any further
        // looper work.
        assertEquals(2, GFlashDbClient.fetchAllPremiumPacks(app).size()); // rebuilt for the next visit
    }

    @Test
    public void paidPackStaysUnpaidFreePackInstallsAndReinstalls() throws Exception {
        MainActivity main = startMain(true);
        // Clicks before both packs are stored would hit a shorter list and the wrong positions.
        TestHost.await(() -> GFlashDbClient.fetchAllPremiumPacks(app).size() == 2);
        PremiumCatalogBrowser browser = openBrowser(main);
        ListView packs = browser.getListView();

        // paid: the purchase request, which the billing stand-in answers unpaid
        packs.performItemClick(null, 1, 1);
        // Position 1 is the paid chem201 row and position 0 the free biology101 row. After idle,
        // the purchase flow has answered, and the failure leaves the SKU unpurchased.
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
        assertFalse(GFlashDbClient.isPurchased(app, "com.selretro.gflash.premium.chem201"));
        // No download service was queued for an unpaid pack.
        assertNull(shadowOf(browser).getNextStartedService());

        // free: dialog, Download, recorded as purchased, downloaded and imported
        packs.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.free_set_text), shadowOf(dialog).getMessage().toString());
        // The positive button is Download. The purchase is recorded before the download starts, as
        // the next assertion shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(GFlashDbClient.isPurchased(app, "com.selretro.gflash.premium.biology101"));
        // The download and import run only when runDownload executes the queued service.
        runDownload(browser);
        assertEquals(1f, GFlashDbClient.fetchPremiumPack(app, "biology101").getInstalledVersion(), 0f);

        ListView library = main.getListView();
        View first = row(library, 0);
        // Only the first deck of the pack shows the group header image; the second row hides its
        // wrapper.
        assertEquals(View.VISIBLE, first.findViewById(R.id.groupHeaderImageWrapper).getVisibility());
        assertEquals(64, bitmapWidth(first, R.id.groupHeaderImage));
        assertEquals("Cell Biology", text(first, R.id.title));
        assertEquals("Genetics", text(row(library, 1), R.id.title));
        assertEquals(View.GONE, row(library, 1).findViewById(R.id.groupHeaderImageWrapper).getVisibility());
        // The ids are collected in getDeckList order, and the test takes index 1 as Genetics.
        List<Long> ids = premiumDeckIds();
        GWhizCardDeck genetics = GFlashDbClient.fetchCardSet(app, ids.get(1), true);
        assertEquals("premiumlib", genetics.getSource());
        assertEquals("biology101.json", genetics.getMetaData().get("datafilename")); // plist keys too
        // The correct choice is read through getCorrectAnswer as an index into getMultipleChoices,
        // so both must agree after import.
        Card choice = genetics.getCards().get(1);
        assertEquals("Thymine", choice.getMultipleChoices()[choice.getCorrectAnswer()]);

        // the viewer: Cell Biology has stretchable backgrounds, Genetics plain card colours
        ViewGroup front = viewerCard(main, library, 0, R.id.questionWrapper);
        // Cell Biology's card faces are wrapped in a LinearLayout as the first of two children.
        // Genetics faces carry a plain ColorDrawable instead, which background() casts.
        assertTrue(front.getChildCount() == 2 && front.getChildAt(0) instanceof LinearLayout);
        assertTrue(viewerCard(main, library, 0, R.id.answerWrapper).getChildAt(0) instanceof LinearLayout);
        assertEquals(Color.rgb(255, 242, 204), background(viewerCard(main, library, 1, R.id.questionWrapper)));
        assertEquals(Color.rgb(255, 229, 178), background(viewerCard(main, library, 1, R.id.answerWrapper)));

        // installed: the reinstall dialog, Yes replaces the old decks
        packs.performItemClick(null, 0, 0);
        // The same row now shows the installed-pack dialog instead of the free-pack one, because
        // installedVersion is set.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.installed_set_text), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        runDownload(browser);
        // After the reinstall there are still exactly two decks tagged biology101, and neither old
        // id remains, so the old decks were deleted and new rows inserted.
        List<Long> newIds = premiumDeckIds();
        assertEquals(2, newIds.size());
        assertFalse(newIds.contains(ids.get(0)) || newIds.contains(ids.get(1)));
    }

    @Test
    public void upgradeWhoseDownloadFailsKeepsTheInstalledDecks() throws Exception {
        TestHost.newProcess(false);
        // physics301 was installed earlier; the pack server has no materials for its upgrade
        long id = StudyTest.insert(StudyTest.deck("Mechanics", "premiumtag", "physics301"), "F = ?", "ma");
        GFlashDbClient.addPremiumPackDefinition(app,
                new PremiumPack(1, 1f, "physics301", "Physics 301", 2f, "Mechanics", 1f, 1f, true));
        DownloadIntentService.requestPremiumDownload(app, "physics301", true);
        // Runs the queued download service on this thread, so its failure has finished before the
        // deck is fetched.
        TestHost.runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        GWhizCardDeck kept = GFlashDbClient.fetchCardSet(app, id, true);
        assertNotNull(kept);
        assertEquals(1, kept.getNumCards());
    }

    @Test
    public void downloadReportsTheMegabytesRead() throws Exception {
        TestHost.newProcess(false);
        List<String> progress = new ArrayList<>();
        File zip = new File(app.getCacheDir(), "pack.zip");
        // The format receives the megabytes read. The stub zip is small enough that every value
        // formats as 0.0, so the text never changes and only one report is recorded.
        AndroidUtils.downloadFile(new URL("http://downloads.example/iap/premium/materials.biology101.zip"),
                zip.getPath(), progress::add, "Biology 101 (%.1f M).");
        assertEquals(Arrays.asList("Biology 101 (0.0 M)."), progress); // once per change of the text
        // The saved file must match the stub served for that URL byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/web/premium/materials.biology101.zip").toPath()),
                Files.readAllBytes(zip.toPath()));
    }

    /**
     * The process state is set before the activity is built, so MainActivity's start sees
     * firstStart.
     */
    private MainActivity startMain(boolean firstStart) {
        TestHost.newProcess(firstStart);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private PremiumCatalogBrowser openBrowser(MainActivity main) {
        // The picker position comes from getImportSources().indexOf(PREMIUM_LIBRARY), so
        // reordering the import sources does not break the click.
        main.findViewById(R.id.addSet).performClick();
        ListView picker = ShadowDialog.getLatestDialog().findViewById(R.id.itemPickerList);
        picker.performItemClick(null, main.getImportSources().indexOf(MainActivity.PREMIUM_LIBRARY), 0);
        // getNextStartedActivity pops the intent, so a second call without a new click returns
        // null.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(PremiumCatalogBrowser.class, intent).setup().get();
    }

    /** Runs the download the browser asked for, as the host runs the service. */
    private void runDownload(Activity from) throws Exception {
        // getNextStartedService pops the next queued service intent, so each call consumes one
        // download request. The toast check confirms the service reached completion.
        TestHost.runService(shadowOf(from).getNextStartedService());
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each call clicks the row and builds a new viewer from the started intent. Earlier viewers
     * are left running, and idle lets the new one finish loading before its views are read.
     */
    private ViewGroup viewerCard(MainActivity main, ListView library, int position, int id) {
        library.performItemClick(null, position, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity viewer = Robolectric.buildActivity(FlashcardDisplayerActivity.class, intent).setup().get();
        idle();
        return viewer.findViewById(id);
    }

    private List<Long> premiumDeckIds() {
        List<Long> ids = new ArrayList<>();
        for (GWhizCardDeck deck : GFlashDbClient.getDeckList(app)) {
            // Only decks tagged biology101 are kept, so the seeded or sample decks of other packs
            // never enter the list.
            if ("biology101".equals(deck.getPremiumTag())) {
                ids.add(deck.getId());
            }
        }
        return ids;
    }

    private boolean cached(String name) {
        // list() returns null when the cache dir does not exist, which counts as not cached. Names
        // are matched by suffix because the stored file names may carry a prefix.
        String[] files = app.getCacheDir().list();
        for (String f : files == null ? new String[0] : files) {
            if (f.endsWith(name)) {
                return true;
            }
        }
        return false;
    }

    private static int background(View v) {
        // Throws ClassCastException when the background is not a plain colour, failing the test.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static int bitmapWidth(View row, int id) {
        // Yields -1 for a missing drawable, a non-bitmap drawable or a BitmapDrawable without a
        // bitmap, so callers can tell an empty view apart from a real width.
        Drawable d = ((ImageView) row.findViewById(id)).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
                ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    private static View row(ListView list, int i) {
        // A null convertView makes the adapter build a fresh row each call, so rows never share
        // state between reads.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task posted to the main looper so far, including dialog shows, toasts and
        // results handed back from background work.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
