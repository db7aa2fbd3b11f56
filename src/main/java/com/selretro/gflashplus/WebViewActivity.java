/*
 * Shows a web page or HTML inside the app and routes links out of it. A caller uses showWebView,
 * which packs the URL, title and help flag into intent extras. onCreate reads those extras back,
 * applies the title and help setting, and loads the URL with JavaScript on. While the page is
 * shown, the client intercepts mailto links, splits them into recipient, subject and body, and
 * sends them to an email chooser. The static helpers open a URL in an outside app or render an
 * HTML string directly into a given WebView.
 */
package com.selretro.gflashplus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends BaseActivity
{
    /**
     * Set only in onCreate when extras exist, so getAnalyticEventParameters reports null if the
     * activity started without extras.
     */
    private String url;

    /**
     * These keys are shared by the writer (showWebView) and the reader (onCreate), so renaming one
     * side silently drops that value.
     */
    public static final String PARM_TITLE = "title";
    public static final String PARM_URL = "url";
    public static final String PARM_HELP_ENABLED = "help";

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("url", "shouldOverrideUrlLoading of " + url);
            boolean urlProcessed = false;

            if (url.startsWith("mailto:")) {
                sendEmail(url);
                urlProcessed = true;
            }

            return urlProcessed;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        
        setContentView(R.layout.web_view);

        if (extras != null) {

            String title = extras.getString(PARM_TITLE);
            if (title != null)
            {
                setTitle(title);
            }

            // getBoolean yields false when the key is absent, so the help button is hidden unless
            // a caller asks for it.
            boolean isHelpEnabled = extras.getBoolean(PARM_HELP_ENABLED);
            if (!isHelpEnabled)
            {
                hideHelpButton();
            }

            WebView webview = (WebView) findViewById(R.id.webview);

            // Colour 0 is fully transparent, so the layout's background shows through behind the
            // page.
            webview.setBackgroundColor(0);
            webview.setWebViewClient(webViewClient);
            webview.getSettings().setJavaScriptEnabled(true);
            
            url = extras.getString(PARM_URL);
            webview.loadUrl(url);
        }
                
    }


    protected Map<String, String> getAnalyticEventParameters() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(PARM_URL, url);
        return map;
    }


    /**
     * The int parameters are string resource ids, resolved here and passed to the String overload.
     */
    public static void showWebView(Activity currentActivity, int url, int title, boolean isHelpEnabled)
    {
        String urlString = currentActivity.getResources().getString(url);
        String titleString = currentActivity.getResources().getString(title);
        Log.d("webView", "showWebView url="+urlString+" title="+titleString);
        showWebView(currentActivity, urlString, titleString, isHelpEnabled);
    }

    public static void showWebView(Activity currentActivity, String url, String title, boolean isHelpEnabled)
    {
        Intent nextIntent = new Intent(currentActivity, WebViewActivity.class);
        Bundle extras = new Bundle();
        extras.putString(PARM_URL, url);
        extras.putString(PARM_TITLE, title);
        extras.putBoolean(PARM_HELP_ENABLED, isHelpEnabled);
        nextIntent.putExtras(extras);
        currentActivity.startActivity(nextIntent);
    }

    public static void showBrowserView(Activity currentActivity, String url)
    {
        BaseActivity.reportEvent("showBrowserView", "url", url);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        currentActivity.startActivity(i);
    }
    
    public void sendEmail(String url) {
        
        String to = null;
        String subject = null;
        String body = null;
        String[] addrSplit = url.split(":", 2);
        String[] parmSplit = addrSplit[1].split("\\?", 2);
        
        if (parmSplit.length == 1) {
            to = parmSplit[0];
        } else {
            to = parmSplit[0];
            String[] parms = parmSplit[1].split("&");
            for (String parm: parms) {
                String[] subparm = parm.split("=", 2);
                // Pairs without '=' are skipped, names match case-insensitively, other names such
                // as cc are ignored, and a repeated name keeps its last value.
                if (subparm.length >= 2) {
                    if (subparm[0].equalsIgnoreCase("body")) {
                        body = Uri.decode(subparm[1]);
                    } else if (subparm[0].equalsIgnoreCase("subject")) {
                        subject = Uri.decode(subparm[1]);
                    }
                }
            }
        }
        
        sendEmail(to, subject, body);
    }
    
    
    /**
     * Any Throwable from building or launching the intent is only logged, so a failed send leaves
     * the page open instead of crashing it.
     */
    public void sendEmail(String to, String subject, String body) {
        
        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            // EXTRA_EMAIL takes a String array, so the single recipient is wrapped.
            String aEmailList[] = { to };
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
            
            // A null subject or body leaves that extra unset rather than sending an empty value.
            if (subject != null) {
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            }
            
            if (body != null) {
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            }
            
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (Throwable t) {
            Log.d("email", t.toString());
            t.printStackTrace();
        }
    }

    public static void loadWebView(WebView webView, String html) {
        loadWebView(webView, html, null);
    }

    public static void loadWebView(WebView webView, String html, String baseUrl) {
        if (baseUrl == null) {
            // When no base is given, relative links and images in the HTML resolve against the
            // app's bundled assets.
            baseUrl = "file:///android_asset/";
        }
        Log.d("webview", "loadWebView baseUrl="+baseUrl+" html="+html);
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

}
