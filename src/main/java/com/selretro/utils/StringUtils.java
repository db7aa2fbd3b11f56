package com.selretro.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Collection of generic string methods.
 */
public class StringUtils {

    public static final SimpleDateFormat SHORT_DATE_TIME_FORMAT = new SimpleDateFormat("MM/dd/yy h:mm");
    public static final NumberFormat ONE_DECIMAL_PLACE = new DecimalFormat("#,##0.0");
    public static final NumberFormat TWO_DECIMAL_PLACES = new DecimalFormat("#,##0.00");
    
    /**
     * Returns a String representing the list of values, with the specified delimiter.
     */
    public static String toDelimitedString(List<?> ndxList , String delim) {
        // E.g. [1, 2, 3] with "," gives "1,2,3". An empty list gives "", and a null element
        // throws.
        StringBuffer buf = new StringBuffer();
        boolean first = true;
        for (Object i : ndxList) {
            if (first) {
                first = false;
            } else {
                buf.append(delim);
            }
            buf.append(i.toString());
        }
        return buf.toString();
    }
    
    /**
     * Replace one substring of a StringBuffer for another.
     */
    public static void replaceStrings(StringBuffer str, String oldValue, String newValue) {
        int oldPos = -1;
        int len = oldValue.length();
        // Each pass searches on after the text just put in, so every occurrence is replaced once,
        // e.g. "a" to "ab" turns "aXa" into "abXab".
        int pos = str.indexOf(oldValue);
        while (pos >= 0) {
            if (pos == oldPos) {
            	throw new RuntimeException("Can't replace "+ oldValue + " with " + newValue);
            }
            str.replace(pos, pos + len, newValue);
            pos = str.indexOf(oldValue, pos + newValue.length());
        }
    }
    
    /**
     * Comma-separated form of a list of integers, as listFromString reads it back.
     */
    public static String listToString(List<Integer> list) {
        return toDelimitedString(list, ",");
    }

    /**
     * The list of integers that listToString wrote; null or empty text gives an empty list.
     */
    public static List<Integer> listFromString(String text) {
        List<Integer> list = new ArrayList<Integer>();
        if (text != null && text.length() > 0) {
            for (String item : text.split(",")) {
                list.add(Integer.valueOf(item.trim()));
            }
        }
        return list;
    }

    /**
     * Returns the text with every occurrence of oldValue replaced by newValue.
     */
    public static String StrReplace(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }

}
