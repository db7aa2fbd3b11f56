/*
 * Shared base of the deck viewers. It reads the deck id from the start intent's extras, loads that
 * deck through GFlashDbClient into mDeck, and routes clicks to BaseActivity's shared handler.
 * processIntentParameters has to run before anything that reads mDeck.
 */
package com.selretro.gflashplus;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;

/**
 * Base of the two deck viewers: loads the deck named by the start intent.
 */
public class BaseFlashcardDisplayerActivity extends FragmentActivity implements View.OnClickListener {

    public static final String APP_ID = Data.APP_ID;

    protected GWhizCardDeck mDeck;

    /**
     * Loads mDeck, with its cards, from the deck id that buildStartIntent put in the extras.
     */
    protected void processIntentParameters(Bundle extras) {
        // Bundle.getLong returns 0 when the key is absent, so an intent without a deck id reaches
        // fetchCardSet with id 0.
        long deckId = extras.getLong(GWhizCardDeck.INTENT_PARM_NAME);
        mDeck = GFlashDbClient.fetchCardSet(this, deckId);
    }

    /**
     * Called by the viewers once their own views are set up.
     */
    protected void setupViews() {
    }

    protected void setTitle(GWhizCardDeck deck) {
        setTitle(Html.fromHtml(deck.getTitle()));
    }

    @Override
    public void onClick(View view) {
        BaseActivity.handleClicks(this, view);
    }
}
