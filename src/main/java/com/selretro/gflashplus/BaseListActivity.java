/*
 * Base of the list screens. It adds the ad check on every resume and the shared click handling.
 * Background work can also push a progress message from any thread to the screen's ProgressDialog,
 * which subclasses own. While that dialog is null, messages are still recorded in progressMessage.
 */
package com.selretro.gflashplus;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Base of the list screens: the library and the card set browsers.
 */
public class BaseListActivity extends ListActivity implements View.OnClickListener, ProgressUpdater {

    public static final String APP_ID = Data.APP_ID;

    protected ProgressDialog progressDialog = null;

    private String progressMessage = null;

    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.checkShowingAds(this);
    }

    @Override
    public void onClick(View view) {
        BaseActivity.handleClicks(this, view);
    }

    /**
     * Shows the message on the progress dialog; may be called from any thread.
     */
    @Override
    public void updateProgressMessage(final String message) {
        // The message is stored before the post, so getProgressMessage returns the newest text
        // even when no dialog is shown or the posted Runnable hasn't run yet.
        progressMessage = message;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog can be dismissed or still unset by the time the Runnable runs on the
                // UI thread.
                if (progressDialog != null) {
                    progressDialog.setMessage(message);
                }
            }
        });
    }

    public String getProgressMessage() {
        return progressMessage;
    }

    /**
     * Shows the image in the screen's title area.
     */
    public void setTitle(Drawable image) {
        ((ImageView) findViewById(R.id.titleImage)).setImageDrawable(image);
    }
}
