/*
 * Small persistent values stored one file per key, each as a string. Integers and integer lists
 * are stored as decimal text, and lists are comma-separated. Writers encode with UTF-8 and may
 * throw. readVar instead returns null on any read failure, and the typed readers turn null or bad
 * text into a default or an empty list. The class also holds app-wide constants: key names, in-app
 * purchase SKUs derived from APP_ID, and a short date format.
 */
package com.selretro.gflashplus;

import android.util.Log;

import com.selretro.utils.AndroidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for holding strings of data that can be persisted to disk using the given key.
 */
public class Data {
  public static String UTF8_ENCODING = "UTF-8";
  public static final String VAR_CARD_ORDER = "cardOrder";
  public static final String VAR_QUIZLET_USER = "quizletUser";
  public static final String VAR_STUDYSTACK_USER = "studyStackUser";
  public static final String VAR_CURRENT_CARD = "currentCard";
  public static final String VAR_PRIOR_PURCHASE_OFFSET = "priorPurchaseOffset";
  public static final String VAR_BOX_PROGRESS = "boxProgress";
  public static final SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy"); 

  public static final String APP_ID="gflash";
  /**
   * Each SKU is APP_ID plus a suffix, so this one is "gflash_all".
   */
  public static final String SKU_PRO_UPGRADE = APP_ID + "_all";  // in app billing for premium upgrade
  public static final String SKU_NO_ADS = APP_ID + "_no_ads";
  public static final String SKU_3RD_PARTY_SETS = APP_ID + "_3rd_party_sets";
  
  private static String getFilename(String key) {
    // Every key is prefixed with "datafiles-" before it becomes a file name, so keys must be
    // usable inside a file name.
    return AndroidUtils.getTempFilename("datafiles-" + key);
  }
  
	public static void saveVar(String key, String value) throws UnsupportedEncodingException, IOException {
	  Log.e("saveVar", "saving " + key + " as " + value);
		// Each save replaces the whole file, so a key holds only its latest value.
		OutputStream fout= new FileOutputStream(getFilename(key));
		fout.write(value.getBytes(UTF8_ENCODING));
	 	fout.close();
	}
	
	public static String readVar(String key) {
	  Log.d("gflash", "readVar " + key);
	  try {
	    String filename = getFilename(key);
	    File f = new File(filename);
	    // The buffer is sized from the file length, and the whole file is read as one string. A
	    // missing file makes the stream constructor throw, which yields null.
	    byte[] buffer = new byte[(int)f.length()];
	    FileInputStream fin = new FileInputStream(getFilename(key));
	    fin.read(buffer);
	    fin.close();
	    return new String(buffer);
	  } catch(IOException e) {
	    return null;
	  }
	}
	
	public static String toString(int[] ints)
	{
		StringBuffer strBuf=new StringBuffer();
		// Commas go only between items, so {3,1,2} gives "3,1,2" and an empty array gives "".
		for (int i=0;i<ints.length;i++)
		{
			strBuf.append(ints[i]);
			if (i+1<ints.length) strBuf.append(",");
		}
		return strBuf.toString();
	}
	
	public static int[] toIntArray(String string)
	{
		// An empty string splits into one empty token, so parseInt throws NumberFormatException.
		String[] strList=string.split(",");
		int[] ints=new int[strList.length];
		for (int i=0;i<strList.length;i++)
		{
			ints[i]=Integer.parseInt(strList[i]);
		}
		return ints;
	}
	
	public static int readInt(String key, int defaultValue) {
	  String keyValue = readVar(key);
	  try { 
	    // A missing key makes readVar return null, and parseInt(null) throws too, so both absent
	    // and malformed values return defaultValue.
	    return Integer.parseInt(keyValue); 
	  } catch (Exception e) {
	    return defaultValue;
	  }
	}
	
	public static ArrayList<Integer> readIntList(String key) {
		ArrayList<Integer> retVal = new ArrayList<Integer>();
	  	try {
	    String csvString = readVar(key);
	  	Log.d("gflash", "readIntList for " + key + " read " + csvString + "<<<");
	  	// A missing key returns an empty list rather than null.
	  	if(csvString != null) {
	    	String[] intStrings = csvString.split(",");
	    	for(int i = 0; i < intStrings.length; i++) {
	    		retVal.add(Integer.valueOf(intStrings[i]));
	    	}
	    	return retVal;
	    }
	  	} catch(NumberFormatException nfe) {
	  		nfe.printStackTrace();
	  	}	  	  
	  	return retVal;
	}
	
	public static String toCsvString(List list) {
	  StringBuffer sb = new StringBuffer();
	  for(int i = 0; i < list.size(); i++) {
	    Object o=list.get(i);
	    // Elements are written with toString, so a null element throws; an empty list gives "".
	    if (i>0) sb.append(",");
	    sb.append(o.toString());
	  }
	  return sb.toString();
	}
	
	public static void saveIntList(String key, ArrayList<Integer> intList) throws UnsupportedEncodingException, IOException {
	  String csvList = toCsvString(intList);
	  Log.d("gflash", "saving " + key + " as " + csvList + "<<<");
	  saveVar(key, csvList);
	}

	public static void saveInt(String key, int value) throws UnsupportedEncodingException, IOException {
	  saveVar(key, "" + value);
	}
}
