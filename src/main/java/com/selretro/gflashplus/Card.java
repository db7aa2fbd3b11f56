package com.selretro.gflashplus;

/**
 * Defines an abstract way of accessing cards.
 *
 */
public interface Card {
	/**
	 * Obtains the result of a given card front.
	 * 
	 * @return The card front.
	 */
	public String getFront();

	/**
	 * Obtains the result of a given card back.
	 * 
	 * @return The card back.
	 */
	public String getBack();
	
	public boolean hasMultipleValues();
	/**
	 * Index of the right answer within the array from getMultipleChoices.
	 */
	public int getCorrectAnswer();
	public String[] getMultipleChoices();
	public boolean hasMedia();
	public String[] getCurrentDataItems();
}
