/*
 * Serializable model of one premium pack that combines catalog fields parsed from a tab-separated
 * line with device state: seen version, last installed version and purchased flag. Version
 * comparisons give the new, updated and update-needed flags. The materials zip and icon URLs are
 * built from the tag under a fixed base. getAvailablePacks downloads the catalog text and parses
 * every non-comment line, and instances travel through Bundles as Serializable objects.
 */
package com.selretro.gflashplus;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class PremiumPack implements Serializable {
    
    private static final long serialVersionUID = 1L;

    /**
     * isFree compares the item code with 2, the same value as CODE_PROMO.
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
    /**
     * A value of 0 in seenVersion means the pack was never seen (isNew), and a value of 0 in
     * lastInstalledVersion means it is not installed.
     */
    float seenVersion;
    float lastInstalledVersion;
    boolean purchased;
    String price;
    
    private static String AVAILABLE_SETS_URL = "http://downloads.example/iap/premium/materialsList.txt";
    private static String PREMIUM_SET_BASE_URL = "http://downloads.example/iap/premium/";
    
    public PremiumPack(int code, float apiLevel, String tag, String displayName, float contentVersion, String detailText, 
            float seenVersion, float installedVersion, boolean purchased) {
        this.itemCode = code; this.minAppVersion = apiLevel;
        this.tag = tag; this.displayName = displayName;
        this.contentVersion = contentVersion;
        this.detailText = detailText;
        this.seenVersion = seenVersion;
        this.lastInstalledVersion = installedVersion;
        this.purchased = purchased;
        // Every constructed pack starts with an empty price.
        this.price = "";
        Log.d("gflash","PremiumPack tag="+tag+" purchased="+purchased);
    }
    
    @Override
    public String toString() {
        String result = "PremiumPack itemCode=" + this.itemCode +
            " minAppVersion=" + this.minAppVersion + 
            " tag=" + this.tag + 
            " displayName=" + this.displayName +
            " contentVersion=" + this.contentVersion + 
            " detailText=" + this.detailText + 
            " seenVersion=" + this.seenVersion + 
            " lastInstalledVersion=" + this.lastInstalledVersion +
            " purchased=" + this.purchased;
        return result;
    }
    
    public boolean isUpdated() {
        // For example, content 1.2 with seen 1.0 is true, and equal versions are false.
        return contentVersion > seenVersion;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public boolean isNew() {
        return seenVersion == 0;
    }
    
    public boolean updateNeeded() {
        // An uninstalled pack (installed 0) never needs an update. Content 2.0 gives true with
        // installed 1.5 and false with installed 0.
        return lastInstalledVersion > 0 && contentVersion > lastInstalledVersion;
    }
    
    /**
     * Compares catalog fields only and ignores seen, installed and purchased state; floats are
     * compared with ==, and null text fields would throw.
     */
    public boolean productInfoEqual(PremiumPack that) {
        return itemCode == that.itemCode &&
                minAppVersion == that.minAppVersion &&
                tag.equals(that.getTag()) &&
                displayName.equals(that.displayName) &&
                contentVersion == that.getContentVersion() &&
                detailText.equals(that.getDetailText());
    }

    /**
     * Parse errors are caught and return null, unlike in PremiumSet. New packs start unseen,
     * uninstalled and unpurchased.
     */
    public static PremiumPack createFromString(String delimitedDef) {
        PremiumPack newPack = null;
        String[] parts = delimitedDef.split("\\t");
        if (parts.length >= 6) {
            try {
            newPack = new PremiumPack(
                    Integer.parseInt(parts[0]),
                    Float.parseFloat(parts[1]),
                    parts[2],
                    parts[3],
                    Float.parseFloat(parts[4]),
                    parts[5],0,0,false );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        return newPack;
    }

    public int getItemCode() {
        return itemCode;
    }
    public boolean isFree() {
        return getItemCode() == 2;
    }

    public float getMinAppVersion() {
        return minAppVersion;
    }

    public String getTag() {
        return tag;
    }

    public String getSku() {
        // Uses the same prefix that PremiumCatalogBrowser uses for purchase requests and sku
        // lookup.
        return "com.selretro.gflash.premium." + getTag();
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
        return lastInstalledVersion;
    }

    public URL getMaterialsURL() throws MalformedURLException {
        // For tag "x" this resolves to the base URL followed by "materials.x.zip".
        return new URL(PREMIUM_SET_BASE_URL+"materials."+getTag()+".zip");
    }

    public URL getIconURL() {
        // Returns null when the URL cannot be built.
        URL url = null;
        try {
            url = new URL(PREMIUM_SET_BASE_URL+"icon."+getTag()+".png");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    public String getPassword() {
        // Adds (char - '0') over "materials." plus the tag, so characters below '0', such as '.',
        // subtract. The sum is multiplied by 131 and returned in decimal, and it can be negative.
        final String key = "materials." + getTag();
        int hash = 0;
        for ( int i=0; i<key.length(); ++i ) {
            char thischar = key.charAt(i);
            int thischarvalue = thischar - '0';
            hash += thischarvalue;
        }
        hash *= 131;
        return Integer.toString(hash);
    }

    /**
     * Never returns null. An I/O failure returns the packs parsed before it, lines starting with
     * "#" are skipped, and lines createFromString rejects are dropped.
     */
    public static List<PremiumPack> getAvailablePacks() {
        List<PremiumPack> sets = new ArrayList<PremiumPack>();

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
                        PremiumPack newSet = createFromString( line );
                        if ( newSet != null ) {
                            sets.add( newSet );
                        }
                    }
                }
            } finally {
                // Closing in finally releases the stream even when reading fails partway.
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
