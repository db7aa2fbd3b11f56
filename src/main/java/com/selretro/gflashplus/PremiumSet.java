/*
 * Holds one premium set's catalog fields, parsed from a tab-separated line, along with its seen
 * and installed versions. It applies the same new, updated and update-needed checks as PremiumPack
 * but has no purchase state, price or URLs and is not Serializable. getAvailableSets downloads the
 * catalog text and parses each non-comment line.
 */
package com.selretro.gflashplus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class PremiumSet {

    /**
     * Named item codes, which nothing here compares against.
     */
    public static final int CODE_DISABLE = 0;
    public static final int CODE_NORMAL = 1;
    public static final int CODE_PROMO = 2;
    
    int itemCode;
    float minAppVersion;
    String tag;
    String displayName;
    float contentVersion;
    String detailText;
    float seenVersion;
    /**
     * A value of 0 means not installed, so updateNeeded is false for an uninstalled set.
     */
    float installedVersion;
    
    private static String AVAILABLE_SETS_URL = "http://downloads.example/iap/premium/materialsList.txt";
    
    public PremiumSet(int code, float apiLevel, String tag, String displayName, float contentVersion, String detailText, 
            float seenVersion, float installedVersion) {
        this.itemCode = code; this.minAppVersion = apiLevel;
        this.tag = tag; this.displayName = displayName;
        this.contentVersion = contentVersion;
        this.detailText = detailText;
        this.seenVersion = seenVersion;
        this.installedVersion = installedVersion;
    }
    
    @Override
    public String toString() {
        String result = "PremiumSet itemCode=" + this.itemCode +
            " minAppVersion=" + this.minAppVersion + 
            " tag=" + this.tag + 
            " displayName=" + this.displayName +
            " contentVersion=" + this.contentVersion + 
            " detailText=" + this.detailText + 
            " seenVersion=" + this.seenVersion + 
            " installedVersion=" + this.installedVersion;
        return result;
    }
    
    public boolean isUpdated() {
        // A content version above the last seen one marks the set as updated; content 3.0 with
        // seen 2.5 is true.
        return contentVersion > seenVersion;
    }

    public boolean isNew() {
        return seenVersion == 0;
    }
    
    public boolean updateNeeded() {
        return installedVersion > 0 && contentVersion > installedVersion;
    }
    
    /**
     * Compares catalog fields only, ignoring seen and installed versions; floats are compared with
     * ==.
     */
    public boolean productInfoEqual(PremiumSet that) {
        return this.itemCode == that.itemCode &&
                this.minAppVersion == that.minAppVersion &&
                this.tag.equals(that.getTag()) &&
                this.displayName.equals(that.displayName) &&
                this.contentVersion == that.getContentVersion() &&
                this.detailText.equals(that.getDetailText());
    }

    /**
     * Here a bad numeric field throws NumberFormatException. It is a runtime exception, so the
     * IOException handlers in getAvailableSets do not catch it and the whole call ends, with the
     * reader still closed by finally.
     */
    public static PremiumSet createFromString(String delimitedDef) {
        String[] parts = delimitedDef.split("\\t");
        if (parts.length >= 6) {
            return new PremiumSet(Integer.parseInt(parts[0]),
                    Float.parseFloat(parts[1]),
                    parts[2],
                    parts[3],
                    Float.parseFloat(parts[4]),
                    parts[5],0,0 );
        }
        return null;
    }

    public int getItemCode() {
        return itemCode;
    }

    public float getMinAppVersion() {
        return minAppVersion;
    }

    public String getTag() {
        return tag;
    }

    public String getDisplayName() {
        return displayName;
    }

    public float getContentVersion() {
        return contentVersion;
    }
    
    public String getDetailText() {
        return detailText;
    }

    public float getSeenVersion() {
        return seenVersion;
    }

    public float getInstalledVersion() {
        return installedVersion;
    }

    /**
     * Never returns null. A network or read failure returns the sets parsed up to that point, "#"
     * lines are skipped, and short lines are dropped.
     */
    public static List<PremiumSet> getAvailableSets() {
        List<PremiumSet> sets = new ArrayList<PremiumSet>();

        try {
            URL url = new URL(AVAILABLE_SETS_URL);
            URLConnection urlConn = url.openConnection();
            urlConn.setDoInput(true);
            urlConn.setDoOutput(false);
            urlConn.setUseCaches(false);

            BufferedReader in = new BufferedReader( new InputStreamReader( urlConn.getInputStream(), "UTF-8" ) );
            try {
                for ( String line = in.readLine(); line != null; line = in.readLine() ) {
                    if ( !line.startsWith("#") ) {
                        PremiumSet newSet = createFromString( line );
                        if ( newSet != null ) {
                            sets.add( newSet );
                        }
                    }
                }
            } finally {
                in.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sets;
    }
    
}
