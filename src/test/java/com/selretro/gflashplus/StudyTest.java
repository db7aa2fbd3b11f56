/*
 * Tests the flashcard viewer and provides the helpers that SettingsHelpTest static-imports. Decks
 * are built with deck and insert, opened with open, driven with click, grade, tap and yes, and
 * read back with text, status, html, page, pixel, choices and sides. Native graphics mode lets
 * pixel draw the real scoreboard into a bitmap. Every tap waits past the viewer's half-second
 * guard, then advances the main looper so animations and posted work finish before the next check.
 * Preferences are written directly to the default shared preferences before a viewer is opened.
 */
package com.selretro.gflashplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.example.android.apis.animation.Rotate3dAnimation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the score board is checked by its pixels
public class StudyTest {

    @Before
    public void setUp() throws Exception { freshStart(); }

    /** Cards in deck order. */
    static void freshStart() throws Exception {
        // Auto shuffle is off so that every assertion can rely on cards appearing in insertion
        // order.
        pref("pref_auto_shuffle", false);
    }

    static Context a0() { return RuntimeEnvironment.getApplication(); }

    static GWhizCardDeck deck(String title, String... meta) {
        // The uuid comes from the title, so two decks with the same title get the same uuid.
        GWhizCardDeck deck = new GWhizCardDeck("uuid-" + title);
        deck.setTitle(title);
        // meta is read as key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < meta.length; i += 2) deck.setMetaData(meta[i], meta[i + 1]);
        return deck;
    }

    static long insert(String title, String... frontBack) { return insert(deck(title), frontBack); }

    /** Backs as the database keeps them: choices or sides joined by U+001F, the right choice marked >>. */
    static long insert(GWhizCardDeck deck, String... frontBack) {
        // Pairs again, for example "Q1", "A1", "Q2", "A2" gives two cards. The returned long is
        // the id the viewer intent needs.
        for (int i = 0; i < frontBack.length; i += 2) deck.addFlashCard(new Flashcard(frontBack[i], frontBack[i + 1]));
        return GFlashDbClient.insertDeck(a0(), deck, null);
    }

    static ActivityController<FlashcardDisplayerActivity> open(long id) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityController<FlashcardDisplayerActivity> c = Robolectric.buildActivity(FlashcardDisplayerActivity.class,
                FlashcardDisplayerActivity.buildStartIntent(from, id)).setup();
        // Lets the viewer finish loading its deck before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static void pref(String key, boolean on) {
        // commit writes synchronously, so an activity built on the next line already sees the
        // value.
        PreferenceManager.getDefaultSharedPreferences(a0()).edit().putBoolean(key, on).commit();
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * For example "Card 2 of 3 | Study Score: 100%". The progress part can be empty text in quiz
     * mode, which is why some checks read the score alone.
     */
    static String status(Activity a) { return text(a, R.id.progress) + " | " + text(a, R.id.score); }

    static String html(View v, int id) {
        String d = shadowOf((WebView) v.findViewById(id)).getLastLoadDataWithBaseURL().data;
        // 11 is the length of the marker "noselect' >", so the result is the card text between the
        // marker and the closing div before the script.
        return d.substring(d.indexOf("noselect' >") + 11, d.indexOf("</div><script"));
    }

    /** The pager's current page (pages are laid out side by side, a page width apart). */
    static View page(Activity a) {
        ViewPager p = (ViewPager) a.findViewById(R.id.pager);
        for (int i = 0; i < p.getChildCount(); i++)
            if (p.getChildAt(i).getLeft() == p.getCurrentItem() * p.getWidth()) return p.getChildAt(i);
        throw new AssertionError("no current page");
    }

    static void grade(Activity a, boolean right) throws InterruptedException {
        // The answer must be revealed first; the check and xmark buttons stay disabled until then.
        click(page(a).findViewById(R.id.answerWrapper));
        click(a.findViewById(right ? R.id.check : R.id.xmark));
    }

    static void click(View v) throws InterruptedException {
        // Without the wait, the viewer ignores the tap and the assertion that follows sees no
        // change.
        Thread.sleep(550); // the viewer ignores taps in a card's first half second
        v.performClick();
        // One second of looper time covers the flip animation and the advance to the next card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int pixel(Activity a, int x, int y) {
        View sb = a.findViewById(R.id.scoreboard);
        // Draws the scoreboard at its laid-out size. From the assertions, each card has a cell 10
        // pixels tall: y 5 is card 1, y 15 card 2, y 45 card 5. Color 0 means no cell is drawn
        // there.
        Bitmap b = Bitmap.createBitmap(sb.getWidth(), sb.getHeight(), Bitmap.Config.ARGB_8888);
        sb.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    @Test
    public void studyRun() throws Exception {
        FlashcardDisplayerActivity a = open(insert("Three", "Q1", "A1", "Q2", "A2", "Q3", "A3")).get();
        assertEquals("Card 1 of 3", text(a, R.id.progress));
        // 0xFFAAAAAA is an ungraded cell. After grading right and then wrong, the first two cells
        // read 0xFF00DD00 and 0xFFCC0000.
        assertEquals(0xFFAAAAAA, pixel(a, 5, 5));
        assertFalse(a.findViewById(R.id.check).isEnabled());
        click(page(a).findViewById(R.id.answerWrapper));
        assertEquals("A1", html(page(a), R.id.answer_text));
        assertTrue(a.findViewById(R.id.check).isEnabled());
        click(a.findViewById(R.id.check));
        assertEquals("Card 2 of 3 | Study Score: 100%", status(a));
        assertEquals("Q2", html(page(a), R.id.question_text));
        grade(a, false);
        // One right and one wrong out of two graded cards gives 50%.
        assertEquals("Study Score: 50%", text(a, R.id.score));
        assertEquals(0xFF00DD00, pixel(a, 5, 5));
        assertEquals(0xFFCC0000, pixel(a, 5, 15));
        // The last card closes the run with one card missed, which starts a rerun instead of the
        // end-of-deck dialog.
        grade(a, true);
        // one missed: it runs again first, with the score reset
        assertEquals("Focusing on the terms you missed plus a couple others", ShadowToast.getTextOfLatestToast());
        assertEquals("Card 1 of 3 | Study Score: 0%", status(a));
        String rerun = "";
        // The loop grades each card right after reading its question, so three passes give three
        // questions and end the rerun.
        for (int i = 0; i < 3; i++, grade(a, true)) rerun += html(page(a), R.id.question_text);
        assertTrue(rerun, rerun.matches("Q2(Q1Q3|Q3Q1)")); // the missed card first, each card shown
        assertEquals("Congratulations! You got them all right. Would you like to take the Quiz?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Yes on the congratulations dialog switches to quiz mode with a fresh score.
        yes();
        assertEquals("Quiz Score: 0%", text(a, R.id.score));
    }

    @Test
    public void scoreBoardLaysOutANewDecksCards() throws Exception {
        ActivityController<FlashcardDisplayerActivity> c = open(insert("Two", "Q1", "A1", "Q2", "A2"));
        assertEquals(0xFFAAAAAA, pixel(c.get(), 5, 15));
        assertEquals(0, pixel(c.get(), 5, 45));
        // newIntent reuses the same activity for a five-card deck. The cell at y 45, blank for two
        // cards, must now be drawn, so the scoreboard was laid out again.
        c.newIntent(FlashcardDisplayerActivity.buildStartIntent(c.get(),
                insert("Five", "Q1", "A1", "Q2", "A2", "Q3", "A3", "Q4", "A4", "Q5", "A5")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Card 1 of 5", text(c.get(), R.id.progress));
        assertEquals(0xFFAAAAAA, pixel(c.get(), 5, 45)); // the fifth card's cell
    }

    @Test
    public void cardChoicesFromPlainBacksAndThroughParcels() {
        Flashcard plain = new Flashcard("Q", "A");
        assertArrayEquals(new String[] {"A"}, plain.getMultipleChoices());
        assertEquals(0, plain.getCorrectAnswer());
        // A card with no back has no choices at all, not one empty choice.
        assertEquals(0, new Flashcard("Q").getMultipleChoices().length);

        Parcel p = Parcel.obtain();
        new Flashcard("Capital?", new String[] {"Rome", "Paris", "Oslo"}, 1).writeToParcel(p, 0);
        // The read must start where the write began, or createFromParcel reads past the data.
        p.setDataPosition(0);
        Flashcard copy = Flashcard.CREATOR.createFromParcel(p);
        p.recycle();
        assertArrayEquals(new String[] {"Rome", "Paris", "Oslo"}, copy.getMultipleChoices());
        assertEquals(1, copy.getCorrectAnswer());
    }

    @Test
    public void savedStateAndStartOver() throws Exception {
        long id = insert("Three", "Q1", "A1", "Q2", "A2", "Q3", "A3");
        ActivityController<FlashcardDisplayerActivity> c = open(id);
        grade(c.get(), true);
        c.pause().stop().destroy();
        // The state is written in the background after destroy, so this polls up to 50 times at
        // 100 ms each, about 5 seconds, before reopening.
        for (int i = 0; i < 50 && GFlashDbClient.fetchState(a0(), id) == null; i++) Thread.sleep(100); // saved in the background
        FlashcardDisplayerActivity a = open(id).get();
        assertEquals("Card 2 of 3 | Study Score: 100%", status(a));
        assertEquals("Q2", html(page(a), R.id.question_text));
        shadowOf(a).clickMenuItem(R.id.reverse_score);
        assertEquals("Study Score: 0%", text(a, R.id.score));
        shadowOf(a).clickMenuItem(R.id.start_over);
        // Start over asks for confirmation; without yes the deck stays on card 2.
        yes();
        assertEquals("Card 1 of 3", text(a, R.id.progress));
        assertEquals("Q1", html(page(a), R.id.question_text));
    }

    @Test
    public void quizScoreShowsInLibrary() throws Exception {
        FlashcardDisplayerActivity a = open(insert("Quiz", "Q1", "A1", "Q2", "A2", "Q3", "A3")).get();
        shadowOf(a).clickMenuItem(R.id.quiz_mode);
        yes();
        assertEquals("Quiz Score: 0%", text(a, R.id.score));
        grade(a, true);
        grade(a, false);
        grade(a, true);
        assertEquals("Saving quiz score 67% ...", ShadowToast.getTextOfLatestToast());
        // A later start does not load the samples, so row 0 is the Quiz deck just saved.
        TestHost.newProcess(false); // only a process's first start loads the samples
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row = main.getListView().getAdapter().getView(0, null, null);
        assertEquals("Quiz", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Two of three right is 66.7%, shown rounded as 67% in both the toast and the library.
        assertEquals("Avg: 67%", ((TextView) row.findViewById(R.id.score)).getText().toString());
        assertEquals(3f, ((RatingBar) row.findViewById(R.id.rating)).getRating(), 0f);
    }

    /**
     * Index i is choice letter i, A to D; multipleChoice relies on this order.
     */
    static final int[] FC = { R.id.choice_a, R.id.choice_b, R.id.choice_c, R.id.choice_d };

    static String choices(View page) {
        String s = "";
        // Hidden choice views are skipped, so a three-choice card yields three entries such as "A:
        // red|B: green|C: blue|".
        for (int id : FC) if (page.findViewById(id).getVisibility() == View.VISIBLE) s += html(page, id) + "|";
        return s;
    }

    static void tap(View choice, int seconds) {
        ((ClickableHtmlView) choice).processClick(); // what the page's onclick calls
        // Callers pass how long to run the looper so the viewer can finish its reaction and
        // advance the card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void multipleChoice() throws Exception {
        FlashcardDisplayerActivity a = open(insert(deck("Choices", "shufflemultiplechoice", "FALSE"),
                "Q1", "red\u001f>>green\u001fblue", "Q2", ">>one\u001ftwo", "Q3", ">>x\u001fy")).get();
        assertEquals(View.GONE, a.findViewById(R.id.check).getVisibility());
        assertEquals("A: red|B: green|C: blue|", choices(page(a)));
        // B is right on card 1, so the score is 100% and the viewer moves to card 2.
        tap(page(a).findViewById(R.id.choice_b), 2);
        assertEquals("Card 2 of 3 | Study Score: 100%", status(a));
        // Card 2's right answer is A ("one"), so tapping B is wrong and the score drops to 50%.
        tap(page(a).findViewById(R.id.choice_b), 4);
        assertEquals("Card 3 of 3 | Study Score: 50%", status(a));

        // plain deck with the preference on: choices are the backs of the deck's cards
        pref("pref_multiple_choice", true);
        a = open(insert("Plain", "Q1", "A1", "Q2", "A2", "Q3", "A3")).get();
        String shown = choices(page(a));
        // With the preference on, a plain deck offers the backs of its three cards, shuffled, as
        // the choices.
        assertTrue(shown, shown.matches("A: A\\d\\|B: A\\d\\|C: A\\d\\|") && shown.contains("A2") && shown.contains("A3"));
        // Each entry such as "B: A1|" is six characters long, so the index of "A1" divided by 6
        // gives its slot. For example, "A1" at index 9 gives 9 / 6 = 1, which is choice_b.
        tap(page(a).findViewById(FC[shown.indexOf("A1") / 6]), 2);
        assertEquals("Study Score: 100%", text(a, R.id.score));
    }

    @Test
    public void flipReverseMultiSided() throws Exception {
        pref("pref_one_card", false);
        FlashcardDisplayerActivity a = open(insert("Flip", "Q1", "A1", "Q2", "A2")).get();
        // With one_card off, the question and answer are separate faces, and tapping flips
        // cards_layout with a 3D rotation.
        View p = page(a), card = p.findViewById(R.id.cards_layout);
        // performClick is called directly here instead of through click(), so the half-second wait
        // is done by hand.
        Thread.sleep(550);
        p.findViewById(R.id.questionWrapper).performClick();
        assertTrue(card.getAnimation() instanceof Rotate3dAnimation);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once the rotation ends, the question face is hidden and the answer face shows the back.
        assertEquals(View.GONE, p.findViewById(R.id.question_layout).getVisibility());
        assertEquals("A1", html(p, R.id.answer_text));

        pref("pref_one_card", true);
        pref("pref_reverse", true);
        a = open(insert("Reverse", "Q1", "A1", "Q2", "A2")).get();
        // With reverse on, the back is shown as the question and the front as the answer.
        assertEquals("A1", html(page(a), R.id.question_text));
        click(page(a).findViewById(R.id.answerWrapper));
        assertEquals("Q1", html(page(a), R.id.answer_text));

        // multisidedtitles names the sides, split on ":", and each back holds one value per side,
        // joined by U+001F.
        a = open(insert(deck("Sides", "multisided", "TRUE", "multisidedtitles", "Spanish:French"),
                "one", "uno\u001fun", "two", "dos\u001fdeux")).get();
        ViewGroup rows = (ViewGroup) page(a).findViewById(R.id.studyRows);
        assertEquals("Spanish=uno folded;French=un folded;", sides(rows));
        // Grading stays disabled until at least one side has been opened.
        assertFalse(a.findViewById(R.id.check).isEnabled());
        assertFalse(a.findViewById(R.id.xmark).isEnabled());
        click(rows.getChildAt(1).findViewById(R.id.heading));
        assertEquals("Spanish=uno folded;French=un open;", sides(rows));
        assertTrue(a.findViewById(R.id.check).isEnabled());
        assertTrue(a.findViewById(R.id.xmark).isEnabled());
        // Tapping the arrow folds the side again, just as tapping the heading opened it.
        click(rows.getChildAt(1).findViewById(R.id.stateIndicator));
        assertEquals("Spanish=uno folded;French=un folded;", sides(rows));
        click(a.findViewById(R.id.check));
        assertEquals("Card 2 of 2 | Study Score: 100%", status(a));
        assertEquals("Spanish=dos folded;French=deux folded;", sides((ViewGroup) page(a).findViewById(R.id.studyRows)));
    }

    /** Each side's title, value and whether it is folded (value hidden, right arrow) or open (value shown, down arrow). */
    static String sides(ViewGroup rows) {
        String shown = "";
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            boolean open = row.findViewById(R.id.answerArea).getVisibility() == View.VISIBLE;
            int arrow = shadowOf(((ImageView) row.findViewById(R.id.stateIndicator)).getDrawable()).getCreatedFromResId();
            // The arrow must match the row's state: down when the value is shown, right when it is
            // folded.
            assertEquals(open ? R.drawable.down : R.drawable.right, arrow);
            // For example "Spanish=uno folded;" for a folded side whose hidden value is still
            // loaded in the answer view.
            shown += ((TextView) row.findViewById(R.id.heading)).getText() + "=" + html(row, R.id.answer) + (open ? " open;" : " folded;");
        }
        return shown;
    }
}
