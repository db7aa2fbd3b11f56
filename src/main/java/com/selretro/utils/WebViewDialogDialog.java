/*
 * Shows a block of HTML in a dialog built around a WebView. A null title drops the title bar in
 * the constructor; onCreate then sets the title and layout and loads any HTML given, and setHtml
 * can load new HTML later once the layout is set.
 */
package com.selretro.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.selretro.gflashplus.DialogResultListener;

public class WebViewDialogDialog extends Dialog {

    private String title;
    private String html;
    private DialogResultListener resultListener = null;
    
    public WebViewDialogDialog(Context ctx) {
        super(ctx);
    }
    
    public WebViewDialogDialog(Context ctx, String title, String html, DialogResultListener resultListener) {
        this(ctx);
        this.title = title;
        this.html = html;
        this.resultListener = resultListener;
        if (title == null) {
            // no title to show, so don't bother with the title bar
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        if (title != null) {
            setTitle(title);
        }
        
        setContentView(R.layout.web_view_dialog);
        if (html != null) {
            setDisplayedInfo(title, html);
        }
    }

    public void setDisplayedInfo(String title, String html) {
        this.title = title;
        setHtml(html);
    }   
    
    public void setHtml(String html) {
        this.html = html;
        WebView htmlWebView = (WebView) findViewById(R.id.webViewHtml);
        // A null base path makes loadWebView resolve relative links and images against the app's
        // assets folder.
        WebViewActivity.loadWebView(htmlWebView, html, null);
    }
    
}
