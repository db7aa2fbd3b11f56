package com.selretro.gflashplus;

import com.selretro.utils.StringUtils;

import java.util.Vector;

/** This class holds the utilities for working with a particular
 * chunk of text that has been read into memory.
 */
public class TextUtilities {

	/**
	 * Figure out if this text has any HTML formatting
	 */
	public static boolean hasHTMLTags(String text) {
		// Only the opening tags i, b, u and small count, in any case. "x</b>" alone returns false.
		String lc = text.toLowerCase();
		return lc.indexOf("<i>") >= 0 || 
			    lc.indexOf("<b>") >= 0 || 
			    lc.indexOf("<u>") >= 0 || 
			    lc.indexOf("<small") >= 0;
	}

	public static String removeHTMLFormatting(String text) {
		// Only exact lowercase <b> and </b> are stripped.
		return StringUtils.StrReplace(StringUtils.StrReplace(text, "<b>", ""), "</b>", "");
	}

	/**
	 * Scan the input, and break it out into words. Words are a series of 
	 * characters that are grouped together. Spaces, tabs, new lines, etc.
	 * break up the words.
	 */
	public static String[] stringToWords(String input) {
		Vector<String> v = new Vector<String>();
		char [] buf = input.toCharArray();
		int bsize = buf.length;


		StringBuffer sb = new StringBuffer();
		boolean lastWasChar = false;

		for (int i = 0; i < bsize; i++) {
			char c = buf[i];
			// Separators stay with the word they end, or lead the next one, e.g. "a, b" gives
			// ["a,", " b"].
			if (c == '\t'  || c == ' ' ||
				 c == '\n' || c == '\r'|| 
				 c == ';'  || c == ',' || 
				 c == '.'  || c == '\\' || c == '/') {

				// A newline is not appended. It becomes its own "\n" element after any pending
				// word, e.g. "a\nb" gives ["a", "\n", "b"].
				if (c != '\n') { sb.append(c); }

				if (lastWasChar) {
				   v.addElement(sb.toString());
					sb.setLength(0);
				}
				
				if (c == '\n') {
					v.addElement("\n");
				}
				
			   lastWasChar = false;
				continue;
			}

			sb.append(c);
			lastWasChar = true;
		}

		// Remaining letters in buffer
		if (lastWasChar) {
			v.addElement(sb.toString());
		}

		// copy it to an array
		int cnt = v.size();
		String [] out = new String[cnt];
		for (int i = 0; i < cnt; i++) {
			out[i] = v.elementAt(i);
		}
		return out;
	}
	
	/**
	 * For debugging ONLY
	 */
   public static void debugMemory(byte [] data) {
		// Hex dump of at most the first 161 bytes, 16 per line. A last partial line is never
		// printed.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			if (i > 160) {
				break;
			}
			byte b = data[i];
			sb.append(String.format("%02X ", b));
			if (((i+1) % 16) == 0) {
				System.out.println(sb.toString());
				sb.setLength(0);
			}
		}		
	}

}
