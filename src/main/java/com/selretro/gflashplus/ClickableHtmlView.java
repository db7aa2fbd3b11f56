/*
 * A WebView that shows a card's HTML and turns taps on the page into OnClickListener calls.
 * setHtml wraps the fragment in a page whose body onclick calls processClick through a Javascript
 * interface registered under the name clickableHtmlView. processClick then posts the listener call
 * onto the UI thread of the Activity passed to setOnClickListener. That setter must therefore run
 * before any tap, or clicks are only logged. The layout mode comes from constructor flags or from
 * the style attribute: multiple-choice and multi-sided items are left-aligned, and all others are
 * centered.
 */
package com.selretro.gflashplus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * A View that contains HTML, and invokes an OnClickListener when it is clicked.
 */
public class ClickableHtmlView extends WebView
{
    /**
     * The two flags are separate bits, so passing 3 (MULTICHOICE | MULTISIDED) sets both modes.
     */
    public static final int MULTICHOICE = 1<<1;
    public static final int MULTISIDED = 1<<0;
    private boolean isMultipleChoiceItem = false;
    private boolean isMultiSidedItem = false;
    private Activity mActivity;
    private OnClickListener onClickListener;
    /**
     * One static instance is shared by every multiple-choice view; the static block gives it a
     * 10-pixel bottom margin.
     */
    static LinearLayout.LayoutParams answerLayout = new LinearLayout.LayoutParams(new MarginLayoutParams(
            MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT));
    /**
     * These start as null and 0.0, so the first setHtml call never matches them and always loads
     * the page.
     */
    private String curHtml = null;
    private float curScale = 0.0f;
    
    static
    {
    	answerLayout.setMargins(0, 0, 0, 10);
    }

    public ClickableHtmlView(Context context)
    {
        super(context);
    }
    
    public ClickableHtmlView( Context context, int flags )
    {
    	super( context );
    	isMultipleChoiceItem = ( flags & MULTICHOICE ) != 0;
    	isMultiSidedItem = ( flags & MULTISIDED ) != 0;
    }

    public ClickableHtmlView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        processAttributeSet(attrs);
    }

    public ClickableHtmlView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        processAttributeSet(attrs);
    }
    
    private void processAttributeSet(AttributeSet attrs)
    {
        int count = attrs.getAttributeCount();
        for (int i = 0; i < count; i++)
        {
            String name = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);
            
            // Because this is an else-if on the same attribute, a style containing both
            // "multipleChoice" and "multiSidedItem" sets only the multiple-choice mode.
            if (name.equals("style") && value.contains("multipleChoice"))
            {
                isMultipleChoiceItem = true;
            } else if( name.equals("style") && value.contains("multiSidedItem"))
            {
            	isMultiSidedItem = true;
            }
        }
        
    }

	/**
     * Must be called to register onClickListener before we can work properly.
     * 
     * @param onClickListener
     */
    public void setOnClickListener(Activity activity, OnClickListener onClickListener)
    {
    	mActivity = activity;
        this.onClickListener = onClickListener;
    }

    @JavascriptInterface
    public void processTouchStart()
    {
    	
    }
    /**
     * Called from Javascript.
     */
    @JavascriptInterface
    public void processClick()
    {
    	Log.d("gflash", "processClick");
    	if(mActivity == null)
    	{
    		Log.e("processClick", "Need to pass activity as 1st parameter to ClickableHtmlView.setOnClickListener");
    		Thread.dumpStack();
    	} else
    	{
    		final ClickableHtmlView view = this;
    		mActivity.runOnUiThread(new Runnable()
    		{		   
    		    @Override
    		    public void run()
    		    {
    		    	onClickListener.onClick((View) view);
    		    }});
    		
    		
    	}
    }

    /**
     * Call this method rather than using loadDataWithBaseURL to wrap your HTML before displaying.
     * 
     * @param html
     * @param baseUrl
     * @param scale
     */
    public void setHtml(String html, String baseUrl, float scale)
    {
    	// html must be non-null here. Skipping a reload when the fragment and the scale both match
    	// avoids flicker and lost state on repeated calls.
    	boolean isSameHtml = html.equals(curHtml);
    	
    	if(isSameHtml && scale == curScale)
    	{
    		return;
    	}
    	
    	curHtml = html;
    	curScale = scale;

    	Log.d("ClickableHtml", "setHtml scale=" + scale + " html=" + html);
        // time for some html-wrapping
        String htmlTemplate = "<!DOCTYPE html><html><head><title>Q</title><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />" +
                              "<style type='text/css'>* { -webkit-tap-highlight-color: rgba(0,0,0,0); } .noselect { -webkit-user-select: none; -khtml-user-select: none; -moz-user-select: none; -o-user-select: none; user-select: none;}" +
                " body { margin: 0px; padding: 0px;  }\n"+
                // Multiple choice and multi-sided items are not centered horizontally.
                " #gfdiv { display:table; text-align: left; "+ ((!isMultipleChoiceItem && !isMultiSidedItem) ? "margin-left: auto; margin-right: auto; " : "") + "padding: 10px; font-size: " + Math.round(scale) + "pt; }\n" +
                " html { margin: 0; padding: 0;}\n"+
                " a { margin: 0; padding: 0 5px; color: blue; text-decoration:underline; }\n" +

                "</style>" +
                "</head>" +
                "<body onclick='window.clickableHtmlView.processClick();' class='noselect'>" +
                "<div id='gfdiv'  class='noselect' >" + html + "</div>" +
                "<script type='text/javascript'>" +
                "document.getElementById( 'gfdiv' ).ontouchstart=window.clickableHtmlView.processTouchStart;" +
                "</script>" +
                "</body>" +
                "</html>";

        setLayerType( View.LAYER_TYPE_SOFTWARE, null );
        
        if(isMultipleChoiceItem)
        {
        	// Only multiple-choice items get the shared margin layout; others keep whatever layout
        	// parameters they already have.
        	setLayoutParams( answerLayout );
        }

        // Clicks are reported from the page through the Javascript interface.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setNeedInitialFocus(true);
        // The name here must match window.clickableHtmlView in the template, or the page's onclick
        // and ontouchstart handlers find no object.
        this.addJavascriptInterface(this, "clickableHtmlView");
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        
       	WebViewActivity.loadWebView(this, htmlTemplate, baseUrl);
        
        getSettings().setBuiltInZoomControls(false);
    }
}
