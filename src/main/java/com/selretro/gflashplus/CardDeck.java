/*
 * Describes a parcelable deck read through getters: its title, identifiers, rating, welcome text,
 * mode flags, and its cards with metadata.
 */
package com.selretro.gflashplus;

import android.os.Parcelable;

public interface CardDeck extends Parcelable {
	public String getWelcomeMessage();
	public boolean allowMultipleChoice();
	public boolean hasMultipleChoice();
	public boolean hasMedia();
	public boolean isTestOnlyMode();
	public String getUuid();
	public float getRating();
	public CardSet getCards();
	public CardMetaData getMetaData();
	public String getTitle();
}
