/*
 * Robolectric tests of the utils library's dialog and web page screens, plus one string helper.
 * The dialog test builds a WebViewDialogDialog on a bare activity and reads back, through the
 * WebView shadow, the HTML and base URL last passed to loadDataWithBaseURL. The activity test goes
 * through WebViewActivity.showWebView, resolves the started intent and builds the activity from
 * it. The last test runs StringUtils.replaceStrings on its own thread with a time limit.
 */
package com.selretro.gflashplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.selretro.utils.StringUtils;
import com.selretro.utils.WebViewActivity;
import com.selretro.utils.WebViewDialogDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;

/** The public screens of the utils library: its HTML message dialog and its web page activity. */
@RunWith(AppTestRunner.class)
public class UtilsScreensTest {

    /**
     * Only the latest loadDataWithBaseURL call is kept, so each check sees what the most recent
     * load or setHtml passed.
     */
    static ShadowWebView.LoadDataWithBaseURL page(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL();
    }

    @Test
    public void webViewDialogShowsItsHtml() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewDialogDialog dialog = new WebViewDialogDialog(a, "Tide times", "<p>High water at 06:12</p>", null);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tide times", shadowOf(dialog).getTitle().toString());
        WebView web = (WebView) dialog.findViewById(R.id.webViewHtml);
        assertEquals("<p>High water at 06:12</p>", page(web).data);
        // The asset folder is the base, so relative links in the HTML resolve against the app's
        // assets.
        assertEquals("file:///android_asset/", page(web).baseUrl);
        dialog.setHtml("<p>Low water at 12:30</p>");
        assertEquals("<p>Low water at 12:30</p>", page(web).data);

        // A null title must turn off the window's title feature.
        WebViewDialogDialog untitled = new WebViewDialogDialog(a, null, "<p>No title</p>", null);
        untitled.show();
        assertTrue(untitled.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals("<p>No title</p>", page((WebView) untitled.findViewById(R.id.webViewHtml)).data);
    }

    @Test
    public void webViewActivityShowsAnAssetPage() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.showWebView(from, "file:///android_asset/", "help.html", R.string.help);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(),
                from.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Help", ((TextView) web.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, web.findViewById(com.selretro.utils.R.id.title_bar).getVisibility());
        WebView view = (WebView) web.findViewById(R.id.webview);
        try (InputStream in = web.getAssets().open("help.html")) {
            // The "\A" delimiter makes Scanner return the whole asset as one token, so the loaded
            // page must equal the asset's text exactly.
            assertEquals(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), page(view).data);
        }
        assertEquals("file:///android_asset/", page(view).baseUrl);

        // With title resource 0, the bar is expected to be GONE. The colour string is expected to
        // become the WebView background: -16777216 as an int is 0xFF000000, which is opaque black.
        WebViewActivity.showWebView(from, "file:///android_asset/", "help.html", 0, "-16777216");
        web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, web.findViewById(com.selretro.utils.R.id.title_bar).getVisibility());
        assertEquals(0xFF000000, shadowOf((WebView) web.findViewById(R.id.webview)).getBackgroundColor());
    }

    @Test
    public void replaceStringsReplacesEachOccurrenceOnce() throws Exception {
        // The replacement "ab" itself contains "a"; the expected "abXab" means each original
        // occurrence is replaced exactly once, with no rescan of inserted text.
        StringBuffer text = new StringBuffer("aXa");
        Thread replace = new Thread(() -> StringUtils.replaceStrings(text, "a", "ab"));
        replace.setDaemon(true); // a replacement that never ends must not hold up the run
        replace.start();
        // join waits at most 5 s; a thread still alive fails the test instead of hanging it.
        replace.join(5000);
        assertFalse("the replacement never ended", replace.isAlive());
        assertEquals("abXab", text.toString());
    }
}
