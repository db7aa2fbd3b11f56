/*
 * An ordered, resizable list of Card objects with no extra behavior.
 */
package com.selretro.gflashplus;

import java.util.ArrayList;

/**
 * A collection of cards (just an ArrayList<Card>).
 */
public class CardSet extends ArrayList<Card> {

    private static final long serialVersionUID = 1L;
}
