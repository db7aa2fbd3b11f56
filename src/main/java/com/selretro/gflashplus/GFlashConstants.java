/*
 * Shared markers; CHOICE_BYTE and CHOICE_STRING hold the same character code, so change both
 * together.
 */
package com.selretro.gflashplus;

public interface GFlashConstants {
	public static final byte CHOICE_BYTE = 31;
	public static final String CHOICE_STRING = "\u001F";
	public static final String ANSWER_INDICATOR = ">>";
	public static final String MEDIA_KEY = "http";
}
