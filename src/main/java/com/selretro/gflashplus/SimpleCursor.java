package com.selretro.gflashplus;

import android.database.MatrixCursor;

/**
 * A MatrixCursor with exactly one column and one row. The int constructor stores its value as a
 * decimal string.
 */
public class SimpleCursor extends MatrixCursor {

	/** 
	 * A one-row cursor defined with the given information
	 * 
	 * @param columnName
	 * @param value
	 */
	public SimpleCursor(String columnName, String value) {
		// The column array comes from a static helper because nothing can run before super() in a
		// constructor.
		super(arrayWithOneValue(columnName));
		String[] resultValues = {value};
		addRow(resultValues);
	}
	
	/** 
	 * A one-row cursor defined with the given information
	 * 
	 * @param columnName
	 * @param value
	 */
	public SimpleCursor(String columnName, int value) {
		this(columnName, Integer.toString(value));
	}
	
	/** Make array from one value */
	static String[] arrayWithOneValue(String value) {
		return new String[] {value};
	}

}
