package com.selretro.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * An activity for displaying information in a web viewer.
 */
public class WebViewActivity extends Activity {

    /** Menu item IDs */
    public static final int MENU_LOCK = Menu.FIRST+4;

    /**
     * Intent parameter keys.
     * These keys are used as the parameter names that get passed in
     * when this Activity is called.
     */
    public static final String PARM_BASE_URL = "baseUrl";
    public static final String PARM_URL = "url";
    public static final String PARM_SUBTITLE = "subtitle";
    public static final String PARM_BACKGROUND_COLOR = "background";
    public static final String PARM_SCALE_TO_FIT = "scale";
    
    /**
     * Keeps navigation inside this WebView, except mailto: links, which go to the system as
     * ACTION_VIEW.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        
        /** (non-Javadoc)
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url.startsWith("mailto:")) {
                launchIntent(url);
            } else {
                webView.loadUrl(url);
            }
            // Returning true stops the WebView loading the URL itself; the branch above has
            // already loaded or launched it.
            return true;
        }

    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        
        // Without extras nothing is loaded and the page stays blank.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            //  If a subtitle was specified, then show it - otherwise hide the title bar.
            int subTitleResource = bundle.getInt(PARM_SUBTITLE);
            // getInt returns 0 when the key is absent, so a missing subtitle hides the title bar.
            if (subTitleResource <= 0) {
            	hideTitleBar();
            }
            else {
                // set the subtitle for this html data
                TextView titleView = (TextView) findViewById(R.id.title);
                if (titleView != null) {
                    titleView.setText(subTitleResource);
                }
            }
            
            // Enable JavaScript and DOM storage
            WebView webView = (WebView) findViewById(R.id.webview);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(webViewClient);
            
            // Scale the content to fit and allow zooming
            if (bundle.getBoolean(PARM_SCALE_TO_FIT)) {
                // A missing flag reads as false, so scaling is off unless the caller requested it.
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setSupportZoom(true);
            }

            String bgColInt = bundle.getString(PARM_BACKGROUND_COLOR);
            if (bgColInt != null) {
                // Expects the decimal text of an ARGB int, e.g. "-16777216" for opaque black
                // (0xFF000000). Non-numeric text throws NumberFormatException.
                webView.setBackgroundColor(Integer.parseInt(bgColInt));
            }
            
            // With a base URL the page is read from the assets, otherwise the URL is loaded directly
            String url = bundle.getString(PARM_URL);
            String baseUrl = bundle.getString(PARM_BASE_URL);
            // With a base URL, url is an asset path whose content is loaded, and relative links
            // resolve against baseUrl.
            if (baseUrl != null) {
                String html = AndroidUtils.readEntireAssetFile(this, url);
                webView.loadDataWithBaseURL(
                        baseUrl, 
                        html,
                        "text/html", "utf-8", null);
            } else {
                webView.loadUrl(url);
            }            
        }
    }
    
    private void hideTitleBar() {
    	 /*
    	  * Look for the title bar view, and make it disappear.
    	  * With some views this resource doesn't exist, so in those cases just
    	  * leave it alone.
    	  */
    	 try {
             View titleBar = findViewById(R.id.title_bar);
    		 titleBar.setVisibility(View.GONE);
    	 } catch (NoSuchFieldError ex) {
    		 // Don't do anything - no title bar item found in this view
    	 }
    }
    

    /**
     * Called when the menu is about to become visible.
     * Remove the items and re-build the menu from scratch.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared on every display and then refilled through onCreateOptionsMenu, so no items
        // accumulate.
        menu.clear();
        
        return super.onCreateOptionsMenu(menu);
    }
    
    private void launchIntent(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri u = Uri.parse(url);
        i.setData(u);
        startActivity(i);
    }

    /**
     * Show a web view with the specified URL and the specified
     * text in the subtitle area.
     */
    public static void showWebView(Activity currentActivity, String baseUrl, String url, int subTitleResource) {
        // Sets no background or scale flag, so onCreate uses the default colour and no scaling.
        Intent myIntent = new Intent(currentActivity, WebViewActivity.class);
        Bundle b = new Bundle();
        b.putString(WebViewActivity.PARM_BASE_URL, baseUrl);
        b.putString(WebViewActivity.PARM_URL, url);
        b.putInt(WebViewActivity.PARM_SUBTITLE, subTitleResource);
        myIntent.putExtras(b);
        currentActivity.startActivity(myIntent);
    }

    public static void showWebView(Activity currentActivity, String baseUrl, String url, int subTitleResource, String bgColor) {
        // Scaling is off for this overload.
        showWebView(currentActivity, baseUrl, url, subTitleResource, bgColor, false);
    }
    
    public static void showWebView(Activity currentActivity, String baseUrl, String url, int subTitleResource, String bgColor, boolean scaleToFit) {
        Intent myIntent = new Intent(currentActivity, WebViewActivity.class);
        Bundle b = new Bundle();
        b.putString(WebViewActivity.PARM_BASE_URL, baseUrl);
        b.putString(WebViewActivity.PARM_URL, url);
        b.putInt(WebViewActivity.PARM_SUBTITLE, subTitleResource);
        b.putBoolean(WebViewActivity.PARM_SCALE_TO_FIT, scaleToFit);
        if (bgColor != null) {
            b.putString(WebViewActivity.PARM_BACKGROUND_COLOR, bgColor);
        }
        myIntent.putExtras(b);
        currentActivity.startActivity(myIntent);
    }
    
    /**
     * Load this HTML data into the specified WebView.
     */
    public static void loadWebView(WebView wv, String html, String baseUrlPath) {
        final String MIME_TYPE = "text/html";
        final String ENCODING = "utf-8";
        
        // Empty page loaded first to clear the previous content
        String tempHtml = "";
        
        // Default to the assets folder when no base path is given
        if (baseUrlPath == null) {
            baseUrlPath = "file:///android_asset/";
        }
        Log.d(AndroidUtils.LOG_ID, "loadWebView baseUrl=" + baseUrlPath + " html=" + html);
        // Order matters: clear, load the empty page, and only then load the real HTML.
        wv.clearView();
        wv.loadData(tempHtml, MIME_TYPE, ENCODING);
        wv.forceLayout();
        wv.loadDataWithBaseURL(baseUrlPath, html, MIME_TYPE, ENCODING, null);
        wv.invalidate();
    }
    
}
