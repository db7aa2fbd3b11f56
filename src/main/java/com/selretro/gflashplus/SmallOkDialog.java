/*
 * Shows a title and a message in a small dialog that has no title bar and one okay button, which
 * dismisses it. The message goes into a web view as an HTML fragment, a full HTML string, or the
 * name of an asset page. The constructor keeps both strings in fields until onCreate inflates the
 * layout, because the views exist only from then on.
 */
package com.selretro.gflashplus;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

public class SmallOkDialog extends Dialog implements View.OnClickListener {

	/** The header title */
	private String title = "";
	
	/** The detailed message text */
	private String message = "";

	public SmallOkDialog(Context context) {
		super(context);
	}

	public SmallOkDialog(Context context, String title, String message) {
		this(context);
		this.title = title;
		this.message = message;
	}

   @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView adds content, or the window
		// rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.small_ok_dialog);
		findViewById(R.id.okay).setOnClickListener(this);
		setDisplayedInfo(title, message);
	}

   @Override
	public void onClick(View clickedView) {
		if (clickedView.getId() == R.id.okay) {
			dismiss();
		}
	}

	/**
	 * Change the header and contents of the message
	 */
	public void setDisplayedInfo(String title, String message) {
		((TextView) findViewById(R.id.titleText)).setText(title);
		loadWebView((WebView) findViewById(R.id.message), message);
	}

	/**
	 * Show the given html text, or the named html asset page, in the web view
	 */
	private static void loadWebView(WebView webView, String html) {
		Log.d("webview", "loadWebView html="+html);
		// An asset name such as help.html contains "html", so it is not wrapped and is loaded from
		// the asset folder below. Plain text such as Saved is wrapped in a padded body.
		if (!html.contains("html")) {
			html =
				"<html>" +
				"<body style='padding:5px'>" +
				html +
				"</body>" +
				"</html>";
		}

		webView.setInitialScale(0);
		webView.clearView();
		// Loading an empty page first blanks whatever an earlier call showed before the new
		// content arrives.
		webView.loadData("", "text/html", "utf-8");
		webView.forceLayout();
		webView.setBackgroundColor(0);
		if (html.endsWith(".html")) {
			webView.loadUrl("file:///android_asset/html/" + html);
		} else {
			webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
		}
	}

}
