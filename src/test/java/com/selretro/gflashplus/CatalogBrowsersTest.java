/*
 * Robolectric tests of the three online catalog browsers, run against the stub web server that
 * AppTestRunner keeps shared. Loads run in the background, so tests wait through TestHost.await on
 * what the list or title shows, and list rows are read by building each adapter view. Imports are
 * checked by running the started download service by hand and reading back the newest deck.
 * rotatedWhileLoading holds AsyncTask work so it can recreate a screen while a load is still
 * queued.
 */
package com.selretro.gflashplus;

import static com.selretro.gflashplus.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

/** The gWhiz catalog, StudyStack and Quizlet browsers against the stub server. */
@RunWith(AppTestRunner.class)
public class CatalogBrowsersTest {

    @Before
    public void setUp() {
        TestHost.newProcess(true);
    }

    private static <T extends Activity> T open(Class<T> browser) {
        // An explicit intent with no extras; setup runs the whole start-up lifecycle, so a browser
        // that loads on start has already begun its load.
        return Robolectric.buildActivity(browser, new Intent(RuntimeEnvironment.getApplication(), browser))
                .setup().get();
    }

    /** What the rows of the list show in the view with this id. */
    private static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // The null check gives an empty list while no load has set an adapter yet, so await can
        // poll without failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void gwhizCatalogPagesAndSearches() throws Exception {
        GWhizCatalogBrowser b = open(GWhizCatalogBrowser.class);
        ListView list = b.getListView();
        View prev = b.findViewById(R.id.catPrev);
        await(() -> column(list, R.id.catalog_entry_title).size() == 10);
        assertEquals("Spanish Verbs", column(list, R.id.catalog_entry_title).get(0));
        RatingBar rating = list.getAdapter().getView(0, null, list).findViewById(R.id.catalog_entry_rating);
        // The rating is compared exactly, with a delta of 0.
        assertEquals(4.5f, rating.getRating(), 0);
        assertEquals("gWhiz Catalog: 1 to 10", text(b, R.id.title));
        assertFalse(prev.isEnabled());

        b.findViewById(R.id.catNext).performClick();
        await(() -> text(b, R.id.title).equals("gWhiz Catalog: 11 to 20"));
        // The second page holds only two entries after a full first page of ten, so the stub
        // catalog has twelve in all.
        assertEquals(Arrays.asList("Italian Food Words", "Famous Painters"), column(list, R.id.catalog_entry_title));
        assertTrue(prev.isEnabled());
        prev.performClick();
        await(() -> text(b, R.id.title).equals("gWhiz Catalog: 1 to 10"));
        assertEquals(10, list.getAdapter().getCount());
        assertFalse(prev.isEnabled());

        search(b, "spanish");
        await(() -> column(list, R.id.catalog_entry_title).equals(Arrays.asList("Spanish Verbs", "Spanish Numbers")));
    }

    @Test
    public void failedLoadsAreToasted() throws Exception {
        GWhizCatalogBrowser b = open(GWhizCatalogBrowser.class);
        await(() -> column(b.getListView(), R.id.catalog_entry_title).size() == 10);
        // The browser's private catalog is reached by reflection so its browse URL can be pointed
        // first at a page the server lacks and then at an address that refuses connections.
        GWhizCatalog catalog = ReflectionHelpers.getField(b, "catalog");
        ReflectionHelpers.setField(catalog, "browseApiUrl", "http://www.flashcards.example/Catalog/Missing.php");
        search(b, "spanish"); // the server answers 404
        // String.valueOf turns a missing toast into the text null, so await keeps polling instead
        // of throwing before any toast appears.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("404"));
        ReflectionHelpers.setField(catalog, "browseApiUrl", "http://127.0.0.1:9/Catalog/GetCatalog.php");
        search(b, "spanish"); // no server answers
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Connection refused"));

        StudyStackBrowser s = open(StudyStackBrowser.class);
        // Overriding getCatalogUrl sends the stack-list request to a single deck's URL, so the
        // list load receives the wrong JSON shape and fails.
        ReflectionHelpers.setField(s, "catalog", new StudyStackCatalog(s, "alice") {
            @Override
            public String getCatalogUrl() {
                return getDeckUrl("2001"); // a JSON object, not the list of stacks
            }
        });
        s.findViewById(R.id.update).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error communicating with studystack."));
    }

    @Test
    public void aLoadRunningAtRotationShowsInTheNewScreen() throws Exception {
        // The GWhiz browser starts loading on its own, so its startLoad does nothing.
        GWhizCatalogBrowser g = rotatedWhileLoading(GWhizCatalogBrowser.class, b -> { });
        await(() -> column(g.getListView(), R.id.catalog_entry_title).size() == 10);
        assertEquals("gWhiz Catalog: 1 to 10", text(g, R.id.title));

        StudyStackBrowser s = rotatedWhileLoading(StudyStackBrowser.class, b -> {
            ((TextView) b.findViewById(R.id.username)).setText("alice");
            b.findViewById(R.id.update).performClick();
        });
        // Three rows in the recreated screen show that the load begun in the old screen delivered
        // its result to the new one.
        await(() -> column(s.getListView(), R.id.title).size() == 3);

        QuizletBrowser q = rotatedWhileLoading(QuizletBrowser.class, b -> {
            ((TextView) b.findViewById(R.id.username)).setText("maria");
            ((TextView) b.findViewById(R.id.searchPhrase)).setText("spanish");
            b.findViewById(R.id.update).performClick();
        });
        await(() -> column(q.getListView(), R.id.title).size() == 3);
        assertEquals(View.GONE, q.findViewById(R.id.searchArea).getVisibility());
    }

    /** Opens the browser, lets startLoad start a load, rotates before the load runs, then runs it. */
    private static <T extends BaseListActivity> T rotatedWhileLoading(Class<T> browser, Consumer<T> startLoad) {
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask runnable is collected in held instead of running, which freezes each
        // load once it is queued, so the rotation always comes before the background work.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<T> controller = Robolectric.buildActivity(browser,
                new Intent(RuntimeEnvironment.getApplication(), browser)).setup();
        T old = controller.get();
        startLoad.accept(old);
        controller.recreate();
        // The destroyed screen's progress dialog is required to be closed by the rotation.
        assertFalse(old.progressDialog.isShowing());
        // The default executor is restored before the held tasks run, so AsyncTasks started later
        // run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held tasks run on a new thread, as a real executor would, so their results reach the
        // screen only through posts to the main looper.
        new Thread(() -> held.forEach(Runnable::run)).start();
        // After recreate the controller returns the new activity, not old.
        return controller.get();
    }

    private static void search(GWhizCatalogBrowser b, String keywords) {
        b.findViewById(R.id.catSearch).performClick();
        // The latest alert dialog is the search dialog that catSearch just opened.
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) search.findViewById(R.id.keywords)).setText(keywords);
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void studyStackListsAUsersStacksAndImportsOne() throws Exception {
        StudyStackBrowser s = open(StudyStackBrowser.class);
        ListView list = s.getListView();
        assertEquals("", text(s, R.id.username));
        ((TextView) s.findViewById(R.id.username)).setText("nobody");
        s.findViewById(R.id.update).performClick();
        // A user with no stacks yields an adapter with no rows, so the wait is for the adapter to
        // appear rather than for a count.
        await(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());

        ((TextView) s.findViewById(R.id.username)).setText("alice");
        s.findViewById(R.id.update).performClick();
        await(() -> column(list, R.id.title).size() == 3);
        assertEquals(Arrays.asList("Spanish Vocabulary", "Chemistry Symbols", "Capitals of Europe"), column(list, R.id.title));
        assertEquals("4 cards", column(list, R.id.count).get(0));
        assertEquals("Updated: 2012-04-18", column(list, R.id.lastModifiedDate).get(0));

        // next time the saved user's stacks load by themselves
        StudyStackBrowser again = open(StudyStackBrowser.class);
        assertEquals("alice", text(again, R.id.username));
        await(() -> column(again.getListView(), R.id.title).size() == 3);

        // performItemClick with a null view still calls the listener with position 0. The service
        // intent it started is then run directly.
        list.performItemClick(null, 0, 0);
        TestHost.runService(shadowOf(s).getNextStartedService());
        GWhizCardDeck deck = DownloadTest.newestDeck();
        assertEquals("Spanish Vocabulary", deck.getTitle());
        assertEquals(4, deck.getNumCards());
        assertEquals("perro", deck.getCards().get(0).getFront());
        // The extra column titles show that this import keeps more than two sides per card.
        assertTrue(deck.isMultiSided());
        assertEquals(Arrays.asList("English", "Part of Speech"), Arrays.asList(deck.getMultisidedTitles()));
    }

    @Test
    public void quizletSearchesPagesShowsErrorsAndImports() throws Exception {
        QuizletBrowser q = open(QuizletBrowser.class);
        ListView list = q.getListView();
        ((TextView) q.findViewById(R.id.username)).setText("maria");
        ((TextView) q.findViewById(R.id.searchPhrase)).setText("spanish");
        q.findViewById(R.id.update).performClick();
        await(() -> column(list, R.id.title).size() == 3);
        assertEquals(Arrays.asList("Spanish Verbs - Present Tense", "Spanish Food", "Spanish Colors"), column(list, R.id.title));
        // Only the first row of a page carries the Page x of y header; later rows have an empty
        // header that is hidden.
        assertEquals(Arrays.asList("Page 1 of 2", ""), column(list, R.id.groupHeaderText).subList(0, 2));
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.groupHeaderText).getVisibility());
        assertEquals("3 cards", column(list, R.id.count).get(0));
        // The expected date is built with the app's own SHORT_DATE_FORMAT, so the check holds
        // whatever the time zone and locale.
        assertEquals("Updated: " + Data.SHORT_DATE_FORMAT.format(new Date(1300000000000L)),
                column(list, R.id.lastModifiedDate).get(0));
        assertEquals(View.GONE, q.findViewById(R.id.searchArea).getVisibility());

        q.findViewById(R.id.catNext).performClick();
        // Page two holds one set after three on page one, so the stub's search matches four in
        // all.
        await(() -> column(list, R.id.title).equals(Arrays.asList("Spanish Family Members")));
        assertEquals("Page 2 of 2", column(list, R.id.groupHeaderText).get(0));
        q.findViewById(R.id.catPrev).performClick();
        await(() -> column(list, R.id.title).size() == 3);
        assertEquals("Page 1 of 2", column(list, R.id.groupHeaderText).get(0));

        list.performItemClick(null, 0, 0);
        TestHost.runService(shadowOf(q).getNextStartedService());
        GWhizCardDeck deck = DownloadTest.newestDeck();
        assertEquals("Spanish Verbs - Present Tense", deck.getTitle());
        assertEquals(3, deck.getNumCards());
        assertEquals("I speak", deck.getCards().get(0).getBack());

        QuizletBrowser again = open(QuizletBrowser.class); // the saved user's sets, with no phrase
        await(() -> column(again.getListView(), R.id.title).size() == 3);
        assertEquals("maria", text(again, R.id.username));

        q.findViewById(R.id.catSearch).performClick();
        // catSearch folds the search area back out, after a successful load had hidden it.
        assertEquals(View.VISIBLE, q.findViewById(R.id.searchArea).getVisibility());
        ((TextView) q.findViewById(R.id.username)).setText("");
        ((TextView) q.findViewById(R.id.searchPhrase)).setText("");
        q.findViewById(R.id.update).performClick();
        // With both the phrase and the user cleared, the load fails with this toast and the
        // earlier rows are cleared from the list.
        await(() -> "Please enter a search phrase (parameter q) or a creator.".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> list.getAdapter().getCount() == 0);
    }
}
