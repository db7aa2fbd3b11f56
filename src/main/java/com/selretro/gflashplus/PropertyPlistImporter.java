/*
 * Flattens a property list file into a map from key to value text by streaming it with an
 * XmlPullParser. Nesting is not tracked, so keys from any dict land in the same map, and a later
 * duplicate key overwrites the earlier value.
 */
package com.selretro.gflashplus;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a premium pack's property.plist: an XML property list whose top dict holds string, number
 * or boolean values.
 */
public class PropertyPlistImporter {

    /**
     * Each key of the plist mapped to its value as text; booleans give "true" or "false".
     */
    public static Map<String, String> buildPropertyMap(String path) throws IOException, XmlPullParserException {
        Map<String, String> map = new HashMap<String, String>();
        InputStream in = new FileInputStream(path);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String key = null;
            // A key tag sets the pending key. The next start tag after it is taken as that key's
            // value and clears the key, so a value tag with no key before it is skipped.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("key".equals(tag)) {
                    key = parser.nextText();
                } else if (key != null) {
                    // A plist boolean is an empty element whose tag name is the value, so an empty
                    // true element stores the text true. A dict or array value makes nextText
                    // throw and ends the parse.
                    if ("true".equals(tag) || "false".equals(tag)) {
                        map.put(key, tag);
                    } else {
                        map.put(key, parser.nextText());
                    }
                    key = null;
                }
            }
        } finally {
            // Closed in finally, so a parse error still releases the file before the exception
            // reaches the caller.
            in.close();
        }
        return map;
    }
}
