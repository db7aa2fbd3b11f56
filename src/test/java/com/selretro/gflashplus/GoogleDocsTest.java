/*
 * Tests browsing and importing Google Docs spreadsheets. signIn registers a com.google
 * authenticator, an account and a token with the shadow AccountManager. openBrowser picks Google
 * Docs from the Add Card Sets dialog and builds the started GDocsCatalogBrowser, and waitLoaded
 * polls until the browser's progress dialog exists and is hidden. importRow taps a row, runs the
 * queued download service itself and reads the stored deck back by title. Other tests page and
 * search through the browser and through GDocsCatalog directly, and one points the
 * spreadsheets.dir system property at an empty folder, putting the property back afterwards.
 */
package com.selretro.gflashplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.spreadsheets.SpreadsheetsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Google Docs spreadsheets, browsed with a Google account and imported. */
@RunWith(AppTestRunner.class)
public class GoogleDocsTest {

    @Test
    public void withoutGoogleAuthenticatorShowsNoGoogleDocsDialog() throws Exception {
        MainActivity main = startMain();
        // With no com.google authenticator registered, picking Google Docs shows a dialog instead
        // of starting the browser.
        pickGoogleDocs(main);
        assertEquals("No Google Docs", text(ShadowDialog.getLatestDialog().findViewById(R.id.titleText)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void tapImportsSpreadsheetListedUnderDownloaded() throws Exception {
        signIn();
        MainActivity main = startMain();
        GDocsCatalogBrowser browser = openBrowser(main);
        ListView list = browser.getListView();
        assertEquals("Chemistry Elements", row(list, 0, R.id.title));
        // The expected text formats the same instant with the browser's own DATE_FORMAT, so it
        // follows whatever pattern and default zone that formatter uses.
        assertEquals("Last updated: " + GDocsCatalogBrowser.DATE_FORMAT.format(
                Date.from(Instant.parse("2013-02-11T09:30:00Z"))), row(list, 0, R.id.description));

        // Row 6 of the first page is Planets; importRow checks the title again before tapping.
        GWhizCardDeck planets = importRow(browser, 6, "Planets");
        assertEquals(2, planets.getNumCards());
        // The first card is multiple choice: getCorrectAnswer 1 points at the second choice,
        // Jupiter, counting from zero.
        Flashcard mc = (Flashcard) planets.getCards().get(0);
        assertEquals("Largest planet?", mc.getFront());
        assertArrayEquals(new String[] {"Mars", "Jupiter", "Venus"}, mc.getMultipleChoices());
        assertEquals(1, mc.getCorrectAnswer());
        Flashcard plain = (Flashcard) planets.getCards().get(1);
        assertEquals("Closest to the sun", plain.getFront());
        assertEquals("Mercury", plain.getBack());
        // Description and the tags entry of getMetaData come from the spreadsheet alongside its
        // cards.
        assertEquals("The planets of the solar system", planets.getDescription());
        assertEquals("astronomy", planets.getMetaData().get("tags"));
        assertEquals("gdoc", planets.getSource());
        // The library refreshed on the download broadcast and lists it under "Downloaded".
        String downloaded = null;
        ListView library = main.getListView();
        for (int i = 0; i < library.getAdapter().getCount(); i++) {
            // Only the row that opens a group shows its header, so this picks the deck under
            // Downloaded; if that header showed on several rows, the last one would win.
            View header = library.getAdapter().getView(i, null, library).findViewById(R.id.groupHeaderText);
            if (header.getVisibility() == View.VISIBLE && "Downloaded".equals(text(header))) {
                downloaded = row(library, i, R.id.title);
            }
        }
        assertEquals("Planets", downloaded);

        // A second worksheet not named "-info" gives no metadata.
        GWhizCardDeck bones = importRow(browser, 3, "Human Bones");
        assertEquals(2, bones.getNumCards());
        // With no description in the spreadsheet, it reads back as an empty string, not null.
        assertEquals("", bones.getDescription());
    }

    @Test
    public void twoTapsQueuedBeforeTheServiceRunsImportBothSpreadsheets() throws Exception {
        signIn();
        GDocsCatalogBrowser browser = openBrowser(startMain());
        ListView list = browser.getListView();
        assertEquals("Planets", row(list, 6, R.id.title));
        assertEquals("Human Bones", row(list, 3, R.id.title));
        // Both taps happen before any service runs, so two intents are queued; each runService
        // call below takes the next one in the order of the taps.
        list.performItemClick(null, 6, 6);
        list.performItemClick(null, 3, 3);
        TestHost.runService(shadowOf(browser).getNextStartedService());
        TestHost.runService(shadowOf(browser).getNextStartedService());
        List<String> titles = new ArrayList<>();
        for (GWhizCardDeck deck : GFlashDbClient.getDeckList(browser)) {
            titles.add(deck.getTitle());
        }
        // Exactly one of each: neither tap was lost, and neither import ran twice.
        assertEquals(1, Collections.frequency(titles, "Planets"));
        assertEquals(1, Collections.frequency(titles, "Human Bones"));
    }

    @Test
    public void pagesWithNextAndPrevAndSearchesInexactly() throws Exception {
        signIn();
        GDocsCatalogBrowser browser = openBrowser(startMain());
        View next = browser.findViewById(R.id.catNext);
        View prev = browser.findViewById(R.id.catPrev);
        // The browser shows ten rows a page, so eleven spreadsheets give pages 1 to 10 and 11 to
        // 11; Prev is off on the first page and Next on the last.
        assertPage(browser, "Google Docs: 1 to 10", 10, "Chemistry Elements");
        assertTrue(next.isEnabled());
        assertFalse(prev.isEnabled());

        next.performClick();
        waitLoaded(browser);
        assertPage(browser, "Google Docs: 11 to 11", 1, "World Rivers");
        assertFalse(next.isEnabled());
        assertTrue(prev.isEnabled());

        prev.performClick();
        waitLoaded(browser);
        assertPage(browser, "Google Docs: 1 to 10", 10, "Chemistry Elements");
        assertFalse(prev.isEnabled());

        browser.findViewById(R.id.catSearch).performClick();
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.keywords)).setText("spanish");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitLoaded(browser);
        assertPage(browser, "Google Docs: 1 to 2", 2, "Spanish Food");
        assertEquals("Spanish Verbs", row(browser.getListView(), 1, R.id.title));
    }

    @Test
    public void catalogPagesForwardAndBackWithAndWithoutSearch() throws Exception {
        // The token supplier always returns the same token and ignores invalidation, so the
        // catalog runs without any AccountManager account.
        GDocsCatalog catalog = new GDocsCatalog(new SpreadsheetsService("test", new SpreadsheetsService.TokenSupplier() {
            public String getToken(String type) {
                return "token-1";
            }

            public void invalidateToken(String token) {
            }
        }));
        // With a page of 20, one page holds all eleven, a nextPage past it is empty, and prevPage
        // comes back to the full first page.
        assertEquals(11, catalog.firstPage().size()); // all eleven fit on the first page of 20
        assertEquals(0, catalog.nextPage().size());
        assertEquals(11, catalog.prevPage().size());
        // Moves off the first page, so the search that follows starts from a position other than
        // the first.
        catalog.nextPage();
        assertEquals(Arrays.asList("Planets"), titles(catalog.firstPage("Planets")));
        assertEquals(0, catalog.nextPage("Planets").size());
        assertEquals(Arrays.asList("Planets"), titles(catalog.prevPage("Planets")));
    }

    @Test
    public void noSpreadsheetsToastsAndCloses() throws Exception {
        // Saved so the finally block can restore it for later tests.
        String dir = System.getProperty("spreadsheets.dir");
        // An empty folder makes the spreadsheet listing come back with nothing.
        File empty = Files.createTempDirectory("nosheets").toFile();
        empty.deleteOnExit();
        System.setProperty("spreadsheets.dir", empty.getPath());
        try {
            signIn();
            GDocsCatalogBrowser browser = openBrowser(startMain());
            // With no spreadsheets the browser toasts and finishes itself instead of showing an
            // empty list.
            assertEquals("No spreadsheets found", ShadowToast.getTextOfLatestToast());
            assertTrue(browser.isFinishing());
        } finally {
            System.setProperty("spreadsheets.dir", dir);
        }
    }

    private static void signIn() {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("learner@gmail.com", "com.google");
        // The authenticator is added before the account, and a token is stored under the wise
        // type; together these let the Google Docs pick go on to the browser.
        shadowOf(am).addAuthenticator("com.google");
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, "wise", "token-1");
    }

    private static MainActivity startMain() throws Exception {
        return TestHost.startLibrary().get();
    }

    private static void pickGoogleDocs(MainActivity main) {
        main.findViewById(R.id.addSet).performClick();
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.itemPickerList);
        // Finds the position from the activity's own source list, so the tap follows the list's
        // actual order instead of a fixed index.
        int position = main.getImportSources().indexOf(MainActivity.GOOGLE_DOCS);
        choices.performItemClick(null, position, position);
    }

    private static GDocsCatalogBrowser openBrowser(MainActivity main) throws Exception {
        pickGoogleDocs(main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The pick only records the started intent; setup then drives the built activity to the
        // resumed state.
        GDocsCatalogBrowser browser = Robolectric.buildActivity(GDocsCatalogBrowser.class, intent).setup().get();
        waitLoaded(browser);
        return browser;
    }

    private static void waitLoaded(final GDocsCatalogBrowser browser) throws Exception {
        // Both conditions are needed: a null progressDialog means loading has not begun, and one
        // still showing means it has not finished.
        TestHost.await(() -> browser.progressDialog != null && !browser.progressDialog.isShowing());
    }

    /** Taps the row, runs the download service as the host would and reads the stored deck. */
    private static GWhizCardDeck importRow(GDocsCatalogBrowser browser, int position, String title) throws Exception {
        assertEquals(title, row(browser.getListView(), position, R.id.title));
        browser.getListView().performItemClick(null, position, position);
        TestHost.runService(shadowOf(browser).getNextStartedService());
        // The toast is checked before the lookup, so a failed import shows as a wrong toast text
        // rather than a missing deck id.
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
        // The stored deck is found by its title, the same title just checked on the tapped row.
        int id = GFlashDbClient.findDeckIdByTitle(browser, title);
        return GFlashDbClient.fetchCardSet(browser, id, true);
    }

    private static void assertPage(GDocsCatalogBrowser browser, String title, int rows, String first) {
        assertEquals(title, text(browser.findViewById(R.id.title)));
        assertEquals(rows, browser.getListAdapter().getCount());
        assertEquals(first, row(browser.getListView(), 0, R.id.title));
    }

    private static List<String> titles(List<CatalogEntry> entries) {
        List<String> titles = new ArrayList<>();
        for (CatalogEntry entry : entries) {
            titles.add(entry.getTitle());
        }
        return titles;
    }

    private static String row(ListView list, int position, int id) {
        // Asks the adapter for a fresh view at the position, so rows outside the visible area can
        // be read as well.
        return text(list.getAdapter().getView(position, null, list).findViewById(id));
    }

    private static String text(View view) {
        // Any view that is not a TextView makes the test fail with a ClassCastException.
        return ((TextView) view).getText().toString();
    }
}
