/*
 * Drives a gWhiz catalog download under Robolectric, from a fresh process state each time. The
 * deck is reached either through the library's Add Card Sets picker or directly through
 * requestGWhizCatalogDownload. The queued service is then run by hand with TestHost.runService.
 * Each test checks the stored deck, the library list and the notification. newestDeck reads back
 * whichever deck has the largest id, so it relies on a new download getting an id above every deck
 * already stored.
 */
package com.selretro.gflashplus;

import static com.selretro.gflashplus.TestHost.await;
import static com.selretro.gflashplus.TestHost.runService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** DownloadIntentService, started from a tap in the gWhiz catalog. */
@RunWith(AppTestRunner.class)
public class DownloadTest {

    @Before
    public void setUp() {
        TestHost.newProcess(true);
    }

    /** The newest deck in the library (with its cards), as the app reads it back. */
    static GWhizCardDeck newestDeck() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Starts at 0, so an empty library makes fetchCardSet be asked for id 0.
        long id = 0;
        for (GWhizCardDeck d : GFlashDbClient.getDeckList(ctx)) {
            // Keeps the largest id seen; for example, ids 3, 7 and 5 give 7.
            id = Math.max(id, d.getId());
        }
        return GFlashDbClient.fetchCardSet(ctx, id);
    }

    @Test
    public void tappingACatalogEntryDownloadsTheDeckAndRefreshesTheLibrary() throws Exception {
        MainActivity main = TestHost.startLibrary().get();
        // Row count before the download, so the refresh can be checked as exactly one added row.
        int before = main.getListView().getAdapter().getCount();

        // Add Card Sets offers StudyStack and Quizlet only with the 3rd-party upgrade (not owned)
        main.findViewById(R.id.addSet).performClick();
        ListView picker = ShadowDialog.getLatestDialog().findViewById(R.id.itemPickerList);
        List<Object> sources = new ArrayList<>();
        for (int i = 0; i < picker.getAdapter().getCount(); i++) {
            sources.add(picker.getAdapter().getItem(i));
        }
        assertEquals(Arrays.asList("Premium Library", "Google Docs", "gWhiz Catalog"), sources);
        // Position 2 is gWhiz Catalog in the list asserted just above; the click only records a
        // started intent, which the next line builds into the browser.
        picker.performItemClick(null, 2, 2);
        GWhizCatalogBrowser browser = Robolectric.buildActivity(GWhizCatalogBrowser.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = browser.getListView();
        // The catalog fills its adapter in the background, so the test polls until rows exist
        // before tapping one.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(null, 2, 2); // World Capitals
        // The tap only queues the service intent; running it here performs the download
        // synchronously inside the test.
        runService(shadowOf(browser).getNextStartedService());

        GWhizCardDeck deck = newestDeck();
        assertEquals("World Capitals", deck.getTitle());
        assertEquals("gwhizlib", deck.getSource());
        assertEquals(5, deck.getNumCards());
        assertEquals("France", deck.getCards().get(0).getFront());
        assertEquals("Paris", deck.getCards().get(0).getBack());
        // downloadComplete makes the open library list the new deck
        await(() -> main.getListView().getAdapter().getCount() == before + 1);
        // A successful download leaves no notification posted, unlike the failure case below.
        assertEquals(0, shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void aFailedDownloadLeavesItsErrorInTheNotification() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // A key with no deck behind it, so the fetch throws the FileNotFoundException that the
        // message check below expects.
        DownloadIntentService.requestGWhizCatalogDownload(ctx, "9999", "Missing", 1f);
        runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Notification id 1 is where the service leaves its text, which on failure carries the
        // exception message.
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        String text = String.valueOf(shadowOf(n).getContentText());
        assertTrue(text, text.startsWith("Error downloading set. java.io.FileNotFoundException") && text.endsWith("key=9999"));
        // A failed download must not leave any deck, partial or empty, in the library.
        assertEquals(0, GFlashDbClient.getDeckList(ctx).size());
    }
}
