/*
 * Robolectric tests of the box study mode, run under AppTestRunner. Each test stores a deck
 * straight into the database, opens the library with the boxes preference set, taps the deck, and
 * builds whatever activity that tap started. The helpers read state only from the screen: the box
 * count labels, the card area's visibility, the HTML last loaded into the question WebView, and
 * private progress fields read by reflection. The main looper is idled after every tap and menu
 * pick so posted work finishes before the assertions.
 */
package com.selretro.gflashplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Box (Leitner) mode: BoxFlashcardDisplayerActivity opened from the library. */
@RunWith(AppTestRunner.class)
public class BoxModeTest {

    /**
     * Set by openDeck and reused by tapDeck, so tapDeck works only after an openDeck call in the
     * same test.
     */
    private MainActivity main;

    /** Inserts a deck of cards Q1..Qn, starts the library with the boxes preference and taps the deck. */
    private Intent openDeck(boolean boxes, boolean testOnly, int cards) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the library started below already reads the boxes value
        // set here.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_boxes), boxes).commit();
        GWhizCardDeck deck = new GWhizCardDeck("box-test");
        deck.setTitle("Box Test");
        if (testOnly) {
            // The TRUE value under TEST_ONLY_KEY is what makes box mode refuse the deck in
            // testOnlyDeckOpensStandardViewer.
            deck.setMetaData(CardMetaData.TEST_ONLY_KEY, "TRUE");
        }
        for (int i = 1; i <= cards; i++) {
            deck.addFlashCard(new Flashcard("Q" + i, "A" + i));
        }
        GFlashDbClient.insertDeck(app, deck, null);
        main = TestHost.startLibrary().get();
        return tapDeck();
    }

    private Intent tapDeck() {
        ListView list = main.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by title rather than position, so other decks already in the
            // library can't change which row is tapped.
            if ("Box Test".equals(((GWhizCardDeck) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Returns the intent the tap started without launching it; box() and the standard-viewer
        // checks build activities from it.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void idle() {
        // Idling the paused main looper for one second runs posted messages, including any delayed
        // by up to that long, such as view updates after a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ActivityController<BoxFlashcardDisplayerActivity> box(Intent intent) {
        assertEquals(BoxFlashcardDisplayerActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives create, start, post-create, resume and visible, so the returned activity is
        // already on screen.
        return Robolectric.buildActivity(BoxFlashcardDisplayerActivity.class, intent).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The counts Unknown/Known/Mastered as shown. */
    private static String counts(Activity a) {
        // An empty box shows an empty label. Three cards all in Unknown read 3//, and one card
        // each in Unknown and Mastered reads 1//1.
        return text(a, R.id.unknownCount) + "/" + text(a, R.id.knownCount) + "/" + text(a, R.id.masteredCount);
    }

    /** The card's front shown in the card area, or null when the card area is hidden. */
    private static String shownCard(Activity a) {
        if (a.findViewById(R.id.mainscroll).getVisibility() != View.VISIBLE
                || a.findViewById(R.id.cards_layout).getVisibility() != View.VISIBLE) {
            return null;
        }
        String html = shadowOf((WebView) a.findViewById(R.id.question_text)).getLastLoadDataWithBaseURL().data;
        // The (?s) flag lets the dot cross newlines, and the lazy group takes the text up to the
        // first closing div after the gfdiv opening tag. If the pattern doesn't match, replaceAll
        // returns the whole HTML unchanged.
        return html.replaceAll("(?s).*<div id='gfdiv'  class='noselect' >(.*?)</div>.*", "$1");
    }

    private static void tap(Activity a, int boxId) {
        a.findViewById(boxId).performClick();
        idle();
    }

    /** Picks an options menu item through the window, as the menu key does; false when disabled. */
    private static boolean menu(Activity a, int itemId) {
        // performPanelIdentifierAction returns false for a disabled item, which lets tests assert
        // whether a menu item is enabled.
        boolean done = a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
        idle();
        return done;
    }

    private static int progress(Activity a, int id, String field) {
        // Private fields of the progress view are read by name, so renaming load, capacity or
        // position breaks these tests at run time rather than at compile time.
        return ReflectionHelpers.getField(a.findViewById(id), field);
    }

    @Test
    public void libraryOpensBoxesAndCardsMoveBetweenThem() throws Exception {
        BoxFlashcardDisplayerActivity a = box(openDeck(true, false, 3)).get();
        assertEquals("3//", counts(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tapBoxHelp).getVisibility());
        assertNull(shownCard(a));

        View unknownProgress = a.findViewById(R.id.unknownProgress);
        // Clearing the flag first makes the later wasInvalidated check prove that the tap itself
        // redrew the bar.
        shadowOf(unknownProgress).clearWasInvalidated();
        tap(a, R.id.boxUnknown);
        assertTrue("progress redrawn", shadowOf(unknownProgress).wasInvalidated());
        String first = shownCard(a);
        // The draw order isn't fixed, so any of the three fronts is accepted.
        assertTrue(first, first.matches("Q[123]"));
        assertEquals(View.GONE, a.findViewById(R.id.tapBoxHelp).getVisibility());
        assertEquals("2//", counts(a));
        // The drawn card leaves Unknown: load falls from 3 to 2 while capacity stays at the deck
        // size of 3.
        assertEquals(2, progress(a, R.id.unknownProgress, "load"));
        assertEquals(3, progress(a, R.id.unknownProgress, "capacity"));

        tap(a, R.id.boxKnown);
        assertNull(shownCard(a));
        assertEquals("2/1/", counts(a));
        assertEquals(1, progress(a, R.id.knownProgress, "load"));

        tap(a, R.id.boxMastered);
        assertEquals("Mastered box is empty", ShadowToast.getTextOfLatestToast());
        assertNull(shownCard(a));

        // Filed back in Unknown a card goes behind the others.
        tap(a, R.id.boxUnknown);
        String second = shownCard(a);
        tap(a, R.id.boxUnknown);
        assertEquals("2/1/", counts(a));
        tap(a, R.id.boxUnknown);
        String third = shownCard(a);
        // first is in Known and second was filed back behind the other card in Unknown, so the
        // next draw has to be the card never drawn before.
        assertFalse(third.equals(first) || third.equals(second));
    }

    @Test
    public void boxesSurviveReopeningAndMenuResetsAndBringsBackLastCard() throws Exception {
        ActivityController<BoxFlashcardDisplayerActivity> c = box(openDeck(true, false, 3));
        BoxFlashcardDisplayerActivity a = c.get();
        tap(a, R.id.boxUnknown);
        tap(a, R.id.boxMastered);
        tap(a, R.id.boxUnknown);
        String studied = shownCard(a);
        c.pause().stop().destroy();

        c = box(tapDeck());
        a = c.get();
        // One card was filed Mastered and one is still being studied and belongs to no box, so the
        // counts read 1//1 after reopening and the same card is shown again.
        assertEquals("1//1", counts(a));
        assertEquals(studied, shownCard(a));

        tap(a, R.id.boxKnown);
        assertEquals("1/1/1", counts(a));
        // Last card takes the card just filed out of Known and shows it again, so the counts go
        // from 1/1/1 back to 1//1.
        assertTrue(menu(a, BoxFlashcardDisplayerActivity.MENU_LAST_CARD));
        assertEquals(studied, shownCard(a));
        assertEquals("1//1", counts(a));
        tap(a, R.id.boxKnown);
        c.pause().stop().destroy();

        // Reopened with no card drawn, nothing has just been filed.
        a = box(tapDeck()).get();
        assertEquals("1/1/1", counts(a));
        assertNull(shownCard(a));
        assertFalse(menu(a, BoxFlashcardDisplayerActivity.MENU_LAST_CARD));
        assertEquals("1/1/1", counts(a));

        // Shuffling is seen through the Unknown bar's position field, which is non-zero before the
        // shuffle and 0 after it while the counts stay the same.
        assertTrue(progress(a, R.id.unknownProgress, "position") != 0);
        assertTrue(menu(a, BoxFlashcardDisplayerActivity.MENU_SHUFFLE));
        assertEquals(0, progress(a, R.id.unknownProgress, "position"));
        assertEquals("1/1/1", counts(a));

        // Reset while a card is studied: it goes back to Unknown with the rest.
        tap(a, R.id.boxUnknown);
        // Drawing the only card in Unknown leaves that box empty, giving /1/1.
        assertEquals("/1/1", counts(a));
        assertTrue(menu(a, BoxFlashcardDisplayerActivity.MENU_RESET));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The reset runs only once the confirmation's positive button is pressed; until then the
        // counts are untouched.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("3//", counts(a));
        assertNull(shownCard(a));
        assertFalse("all in Unknown already", menu(a, BoxFlashcardDisplayerActivity.MENU_RESET));

        // Settings and help only start other activities, so the next started intent confirms each
        // target.
        assertTrue(menu(a, BoxFlashcardDisplayerActivity.MENU_SETTINGS));
        assertEquals(EditPreferencesActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu(a, BoxFlashcardDisplayerActivity.MENU_HELP));
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lastCardIsOffOnceShuffleOrResetMovesTheFiledCard() throws Exception {
        BoxFlashcardDisplayerActivity a = box(openDeck(true, false, 3)).get();
        tap(a, R.id.boxUnknown);
        tap(a, R.id.boxKnown);
        assertTrue(menu(a, BoxFlashcardDisplayerActivity.MENU_SHUFFLE));
        assertFalse("the filed card is no longer last", menu(a, BoxFlashcardDisplayerActivity.MENU_LAST_CARD));
        assertEquals("2/1/", counts(a));
        assertNull(shownCard(a));

        tap(a, R.id.boxUnknown);
        tap(a, R.id.boxKnown);
        assertTrue(menu(a, BoxFlashcardDisplayerActivity.MENU_RESET));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse("Known is empty", menu(a, BoxFlashcardDisplayerActivity.MENU_LAST_CARD));
        assertEquals("3//", counts(a));
        assertNull(shownCard(a));
    }

    @Test
    public void preferenceOffOpensStandardViewer() throws Exception {
        Intent standard = openDeck(false, false, 2);
        // With the preference off, the library's tap opens the standard viewer directly, without
        // passing through box mode.
        assertEquals(FlashcardDisplayerActivity.class.getName(), standard.getComponent().getClassName());

        // Boxes turned off in Settings while box mode is open: back to it, it leaves for the standard viewer.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.pref_boxes), true).commit();
        ActivityController<BoxFlashcardDisplayerActivity> c = box(tapDeck());
        assertFalse(c.get().isFinishing());
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.pref_boxes), false).commit();
        // The preference change is noticed on the resume that follows the pause; box mode then
        // finishes and starts the standard viewer.
        c.pause().resume();
        assertTrue(c.get().isFinishing());
        assertEquals(FlashcardDisplayerActivity.class.getName(),
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void testOnlyDeckOpensStandardViewer() throws Exception {
        BoxFlashcardDisplayerActivity a = box(openDeck(true, true, 2)).get();
        // The library still sends a test-only deck to box mode, which finishes at once, shows the
        // toast and starts the standard viewer instead.
        assertTrue(a.isFinishing());
        assertEquals("Flashcard boxes not allowed for this set.", ShadowToast.getTextOfLatestToast());
        Intent standard = shadowOf(a).getNextStartedActivity();
        assertEquals(FlashcardDisplayerActivity.class.getName(), standard.getComponent().getClassName());
        // The standard viewer keeps the test-only deck rather than sending it back to boxes.
        Activity f = Robolectric.buildActivity(FlashcardDisplayerActivity.class, standard).setup().get();
        assertFalse(f.isFinishing());
        assertNull(shadowOf(f).getNextStartedActivity());
    }
}
