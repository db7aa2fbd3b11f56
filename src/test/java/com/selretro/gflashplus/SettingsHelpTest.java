/*
 * Checks the settings and help screens as reached from the two viewers. The first test opens
 * settings from FlashcardDisplayerActivity's menu, changes the font size, orientation lock and
 * scoreboard preferences, then resumes the paused viewer and checks it applied all three. The
 * second follows the box viewer's help menu item to WebViewActivity and checks that the asset page
 * it loads is packaged. freshStart, static-imported from StudyTest, turns off auto shuffle so
 * cards come in deck order.
 */
package com.selretro.gflashplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.selretro.gflashplus.StudyTest.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class SettingsHelpTest {

    @Before
    public void setUp() throws Exception { freshStart(); }

    @Test
    public void settingsFromTheViewer() throws Exception {
        ActivityController<FlashcardDisplayerActivity> viewer = open(insert("Deck", "Q1", "A1", "Q2", "A2"));
        FlashcardDisplayerActivity a = viewer.get();
        shadowOf(a).clickMenuItem(R.id.prefs);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(EditPreferencesActivity.class.getName(), intent.getComponent().getClassName());
        // The viewer is paused while settings are in front and resumed only after settings are
        // destroyed, the same order as returning from the screen. The new values take effect on
        // that resume.
        viewer.pause();
        ActivityController<EditPreferencesActivity> settings = Robolectric.buildActivity(EditPreferencesActivity.class, intent).setup();
        PreferenceScreen screen = settings.get().getPreferenceScreen();
        // Nine preferences in all; the loop below checks each key exists with the pref_ prefix.
        assertEquals(9, screen.getPreferenceCount());
        for (String key : "auto_shuffle reverse multiple_choice show_scoreboard one_card boxes full_screen lock_orientation font_size".split(" "))
            assertNotNull(key, screen.findPreference("pref_" + key));
        ListPreference font = (ListPreference) screen.findPreference("pref_font_size");
        ListPreference orientation = (ListPreference) screen.findPreference("pref_lock_orientation");
        // The summaries show the chosen entry's label, so setting "24" changes the font summary to
        // "Extra large".
        assertEquals("Medium", font.getSummary());
        assertEquals("Follow the device", orientation.getSummary());
        font.setValue("24");
        orientation.setValue("landscape");
        ((CheckBoxPreference) screen.findPreference("pref_show_scoreboard")).setChecked(false);
        assertEquals("Extra large", font.getSummary());
        assertEquals("Landscape", orientation.getSummary());
        settings.pause().stop().destroy();

        viewer.resume();
        // Work posted by onResume must run before the orientation and scoreboard are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(View.GONE, a.findViewById(R.id.scoreboard).getVisibility());
        // The font size reaches the card as a CSS font-size in the HTML loaded into the current
        // page's question view.
        assertTrue(shadowOf((WebView) page(a).findViewById(R.id.question_text)).getLastLoadDataWithBaseURL().data.contains("font-size: 24pt"));
    }

    @Test
    public void helpFromTheBoxViewerMenu() throws Exception {
        // A plain activity serves only as the Context for buildStartIntent.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        BoxFlashcardDisplayerActivity box = Robolectric.buildActivity(BoxFlashcardDisplayerActivity.class,
                BoxFlashcardDisplayerActivity.buildStartIntent(from, insert("Deck", "Q1", "A1"))).setup().get();
        shadowOf(box).clickMenuItem(BoxFlashcardDisplayerActivity.MENU_HELP);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(box).getNextStartedActivity()).setup().get();
        assertEquals("Help", web.getTitle().toString());
        assertEquals(View.GONE, web.findViewById(R.id.helpButton).getVisibility());
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        // The help page must be a packaged asset. Opening the path after the prefix throws an
        // IOException, and so fails the test, when the file does not ship.
        assertTrue(url, url.startsWith("file:///android_asset/"));
        web.getAssets().open(url.substring("file:///android_asset/".length())).close(); // the page ships
    }
}
