/*
 * Static helpers that read and write the flashcard app's data through a content provider, using
 * the ContentResolver of whatever Context is passed in. The data covers decks, cards, per-deck
 * metadata, scores, saved study state, premium pack definitions and in-app purchase rows. Reading
 * a deck takes three steps: fetchCardSetInfo builds the GWhizCardDeck, then loadMetaInfo and
 * loadCards fill that same object. getDeckList runs the first two steps for every deck id and then
 * sorts the result. Writing a deck goes through insertDeck, which first picks a free title with
 * findUniqueValue and then inserts the deck row, its metadata rows and its card rows, all keyed by
 * the new row id.
 */
package com.selretro.gflashplus;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import com.selretro.utils.StringUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GFlashDbClient {
    
    /**
     * makePremiumPack reads these columns by position, so reordering this list means changing its
     * indexes too. The last column counts InAppPurchases rows whose product id is the fixed prefix
     * joined to this pack's tag. For example, tag "x" matches "com.selretro.gflash.premium.x".
     */
    private static String[] PREMIUM_PACK_ARGS =
            new String[] { 
                        "itemCode",
                        "minAppVersion",
                        "displayName",
                        "contentVersion",
                        "detailText",
                        "seenVersion",
                        "lastInstalledVersion",
                        "tag",
                        "(select count(*) from InAppPurchases"
                        + " where InAppPurchases.productId=( 'com.selretro.gflash.premium.' || PremiumPacks.tag)) as \"Count\""
            };

    
    /**
     * The deck id is appended to DECK_URI as a path segment, so no selection or arguments are
     * passed.
     */
    public static void deleteDeck(Context context, long setId) {
        Uri uri = ContentUris.withAppendedId(GFlashContentProvider.DECK_URI, setId);
        ContentResolver cr = context.getContentResolver();
        cr.delete(uri, null, null);
    }
    
    /**
     * Deletes every InAppPurchases row whose productId matches, so duplicate purchase rows go
     * together.
     */
    public static void deletePurchase(Context context, String productId) {
        Uri uri = GFlashContentProvider.uriForPath( "InAppPurchases");
        String[] selectionArgs = new String[] { productId };
        String selection = "productId=?";
        ContentResolver cr = context.getContentResolver();
        cr.delete(uri, selection, selectionArgs);
    }
    
    /**
     * The parameter is matched against _id, the deck id. The result is the number of rows deleted,
     * which is 0 when that deck has no saved state.
     */
    public static long deleteState(Context context, long level) {
        String[] selectionArgs = new String[] { Long.toString(level)};
        String selection = "_id=?";
        ContentResolver cr = context.getContentResolver();
        Uri uri = GFlashContentProvider.uriForPath("State");
        return cr.delete(uri, selection, selectionArgs);
    }
    
    /**
     * The sku is appended to the purchase URI as a path segment, and the literal "isPurchased" is
     * passed in the selection slot for the provider to interpret. The result is true only when the
     * first column of the first row is exactly 1; a null or empty cursor, or any other value,
     * gives false.
     */
    public static boolean isPurchased( Context context, String sku) {
        Uri uri = GFlashContentProvider.INAPP_PURCHASE_URI;
        uri = uri.buildUpon().appendPath(sku).build();
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query( uri, null, "isPurchased", null, null);
        boolean purchased = false;
        if (cur != null && cur.moveToFirst()) {
            //  the first column holds 1 when the product has been purchased
            int recCount = cur.getInt(0);
            if (recCount == 1) {
                purchased = true;
            }
        }
        return purchased;
    }
    
    public static void markSkuPurchased( Context context, String sku) {
        // Both log lines build their text before Log.d is called, so each one runs a full
        // isPurchased query; one call to this method makes three provider requests.
        Log.d("gflash", "markPackPurchased for " + sku + " already purchased = " + isPurchased(context, sku));
        ContentValues cv = new ContentValues();
        cv.put( "productId", sku);
        Uri uri = GFlashContentProvider.uriForPath( "InAppPurchases");
        ContentResolver cr = context.getContentResolver();
        // The insert is not preceded by an existence check, so whether a repeat purchase adds a
        // second row is up to the provider's table.
        cr.insert(uri, cv);
        Log.d("gflash", "after markPackPurchased for " + sku + " now purchased = " + isPurchased(context, sku));
    }
    
    /**
     * Each call adds one Score row keyed by the deck id, and fetchCardSetInfo averages all such
     * rows. For example, saving 0.5 and then 1.0 gives an average of 0.75.
     */
    public static void saveScore(Context context, long deckId, float score) {
        ContentValues cv = new ContentValues();
        cv.put("_id", deckId);
        cv.put("score", score);
        
        ContentResolver cr = context.getContentResolver();
        cr.insert(GFlashContentProvider.SCORES_URI, cv);
    }

    /**
     * Builds META_VALUES_URI/key?value=value; key "premiumtag" and value "x" gives
     * .../premiumtag?value=x, with Uri.Builder encoding both parts. The caller must close the
     * returned cursor.
     */
    public static Cursor queryMetaValues(Context context, String key, String value) {
        Uri uri = GFlashContentProvider.META_VALUES_URI;
        uri = uri.buildUpon()
                .appendPath(key)
                .appendQueryParameter("value", value)
                .build();
        ContentResolver cr = context.getContentResolver();
        return cr.query(uri, null, null, null, null);
    }
    
    /**
     * Column 0 is read as the key and column 1 as the value, which matches the projection order in
     * loadMetaInfo.
     */
    private static void addMetaData( GWhizCardDeck set, Cursor cursor) {
        String key = cursor.getString(0);
        String value = cursor.getString(1);
        Log.d("gflash", "GFlashDbClient.addMetaData key=" + key + " value=" + value + ".");
        set.setMetaData(key, value);
    }
    
    /**
     * Each MetaData row whose _id equals the deck id becomes one setMetaData call on the deck, in
     * the order the cursor returns them.
     */
    public static void loadMetaInfo(Context context, GWhizCardDeck deck) {
        String[] projection = 
                new String[] {
                        "key",
                        "value"
        };
        String[] selectionArgs = 
                new String[] { Long.toString(deck.getId()) };
        String selection = "_id=?";
        Uri uri = GFlashContentProvider.uriForPath( "MetaData");
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);                               
        try {
            // moveToFirst handles the first row, and moveToNext then continues from the second. On
            // an empty cursor both calls return false, so nothing is added.
            if (cursor.moveToFirst()) {
                addMetaData( deck, cursor);
            }

            while (cursor.moveToNext()) {
                addMetaData( deck, cursor);
            }
        }
        finally {
            cursor.close();
        }
    }
    
    /**
     * Returns null when no Deck row has this id. The card count and average score come from
     * subqueries in the projection, and the average is SQL NULL when the deck has no Score rows.
     */
    public static GWhizCardDeck fetchCardSetInfo(Context context, long setId) throws SQLException {

        Uri uri = GFlashContentProvider.uriForPath( "Deck");
        String[] projection = 
                new String[] {
                        "_id",
                        "title",
                        "uuid",
                        "(select count(*) from Card where Card._id=Deck._id) as \"Count\"",
                        "(select avg(score) from Score where Score._id=Deck._id) as \"Ave\""
                    };
        String[] selectionArgs = 
                new String[] { Long.toString(setId)};
        String selection = "_id=?";
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, projection, selection, selectionArgs, null);                                                                            
            GWhizCardDeck deck = null;                                               
            // The column indexes 1 to 4 follow the projection order: title, uuid, Count, Ave.
            if (cursor.moveToFirst()) {                                
                String title = cursor.getString(1);                                
                String uuid = cursor.getString(2);
                int numCards = cursor.getInt(3);
                float aveScore = cursor.getFloat(4);

                Log.d("gflash", " fetchCardSet title=" + title + " aveScore=" + aveScore);
                deck = new GWhizCardDeck( setId, uuid, title, numCards, aveScore);                                          
            }                                                  
            return deck;                                                           
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Get deck info, meta data and cards.
     */
    public static GWhizCardDeck fetchCardSet(Context context, long deckId) throws SQLException {
        return fetchCardSet( context, deckId, true);
    }

    /**
     * When the deck row is missing, null comes back and no further queries are run. getDeckList
     * passes false for loadCards so that listing decks skips the card query.
     */
    public static GWhizCardDeck fetchCardSet(Context context, long deckId, boolean loadCards) throws SQLException {
        GWhizCardDeck deck = fetchCardSetInfo(context, deckId);
        if (deck != null) {
            loadMetaInfo( context, deck);
            if (loadCards) {
                loadCards( context, deck);
            }
        }
        return deck;  
    }
    
    /**
     * Each Card row with this deck's _id becomes a Flashcard appended to the deck. No sort order
     * is requested, so cards arrive in whatever order the provider returns them.
     */
    private static void loadCards(Context context, GWhizCardDeck deck) {
        String[] projection = new String[]{
            "front",
            "back"
        };
        String[] selectionArgs = new String[] {Long.toString(deck.getId())};
        String selection = "_id=?";
        Uri uri =  GFlashContentProvider.uriForPath( "Card");
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
        try {
            if (cursor.moveToFirst()) {
                addCardData( deck, cursor);
            }

            while (cursor.moveToNext()) {
                addCardData( deck, cursor);
            }
        }
        finally {
            cursor.close();
        }    
        Log.d("gflash", "deck " + deck.getTitle() + " has " + deck.getNumCards() + " numCards");
    }
    
    private static void addCardData(GWhizCardDeck set, Cursor cursor) {
        String front = cursor.getString(0);
        String back = cursor.getString(1);
        Log.d("gflash", "adding front: " + front);
        Flashcard card = new Flashcard(front, back);
        set.addFlashCard(card);
    }
    
    
    //
    //  deletes every deck whose premium tag meta data matches the pack name
    //
    public static void deleteInstalledPack( Context context, String packName) {
        Cursor cursor = null;
        Log.d("gflash", "deleteInstalledPack.   packName=" + packName);
        try {
            // Column 0 of each returned row is read as a deck id and passed to deleteDeck.
            cursor = queryMetaValues( context, "premiumtag", packName);
            
            if (cursor.moveToFirst()) {
                do {
                    int rowId = cursor.getInt(0);
                    GFlashDbClient.deleteDeck( context, rowId);
                }
                while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Makes one query for the ids and then calls fetchCardSet without cards for each id, which
     * costs two more queries per deck: 10 decks cost 21 queries in all.
     */
    public static List<GWhizCardDeck> getDeckList(Context context) {
        Cursor cursor = null;
        List<GWhizCardDeck> decks = new ArrayList<GWhizCardDeck>();

        try {
            String[] projection = new String[]{ "_id" };
            ContentResolver cr = context.getContentResolver();
            Uri uri =  GFlashContentProvider.uriForPath( "Deck");
            cursor = cr.query(uri, projection, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    int rowId = cursor.getInt(0);
                    GWhizCardDeck deck = GFlashDbClient.fetchCardSet( context, rowId, false);
                    decks.add( deck);
                }
                while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        //  order the decks: premium library first, then samples, then the rest.
        //  Within that, tagged decks sort by tag and title, untagged decks newest first.
        Collections.sort(decks, new Comparator<GWhizCardDeck>() {

            @Override
            public int compare(GWhizCardDeck lhs, GWhizCardDeck rhs) {
                String lSource = lhs.getSource();
                String rSource = rhs.getSource();
                if (!lSource.equals(rSource)) {
                    if (lSource.equals( "premiumlib")) {
                        return -1;
                    }
                    else if (rSource.equals( "premiumlib")) {
                        return 1;
                    }
                    else if (lSource.equals( "sample")) {
                        return -1;
                    }
                    else if (rSource.equals( "sample")) {
                        return 1;
                    }
                }
                
                //  if the sources are the same, or neither is premium library or sample then
                int compareVal = -1;
                String lPremiumTag = lhs.getPremiumTag();
                String rPremiumTag = rhs.getPremiumTag();
                if (lPremiumTag == null && rPremiumTag == null) {
                    //  for newer one to go first.
                    compareVal =(int)(rhs.getId() - lhs.getId());
                }
                else if (lPremiumTag == null) {
                    compareVal = 1;
                }
                else if (rPremiumTag != null){
                    if (lPremiumTag.equals(rPremiumTag)) {
                        // Decks that share a tag are ordered by title with String.compareTo, which
                        // is case-sensitive.
                        return lhs.getTitle().compareTo(rhs.getTitle());
                    }
                    else {
                        compareVal = lPremiumTag.compareTo(rPremiumTag);
                    }
                }
                return compareVal;
            }
        });
        return decks;
    }
    
    /**
     * Maps the PREMIUM_PACK_ARGS positions into the constructor: 0 itemCode, 1 minAppVersion, 7
     * tag, 2 displayName, 3 contentVersion, 4 detailText, 5 seenVersion, 6 lastInstalledVersion.
     * The purchase count in column 8 becomes true when at least one matching purchase row exists.
     */
    private static PremiumPack makePremiumPack(Cursor cursor) {
        return new PremiumPack(
                cursor.getInt(0),
                cursor.getFloat(1),
                cursor.getString(7),
                cursor.getString(2),
                cursor.getFloat(3),
                cursor.getString(4),
                cursor.getFloat(5),
                cursor.getFloat(6),
                cursor.getInt(8) > 0);
    }
    
    
    /**
     * Get all premium packs whose item code is not 0.
     */
    public static List<PremiumPack> fetchAllPremiumPacks(Context context) {
        List<PremiumPack> packs = new ArrayList<PremiumPack>();

        ContentResolver cr = context.getContentResolver();
        Uri uri = GFlashContentProvider.uriForPath( "PremiumPacks");
        // No selection is passed, so every pack row is read and the item code filter is applied in
        // Java.
        Cursor cursor = cr.query(uri, PREMIUM_PACK_ARGS, null, null, null);
        
        try {
            if (cursor.moveToFirst()) {
                do {
                    PremiumPack pack = makePremiumPack( cursor);
                    Log.d("gflash", "premium set = " + pack.toString());
                    if (pack.getItemCode() != 0)
                        packs.add( pack);
                }
                while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
        Log.d("gflash", "done fetchAllPremiumPacks packs.size=" + packs.size());
        return packs;
    }
    
    /**
     * Returns null when no row has the tag; if several rows share it, only the first is used.
     * Unlike fetchAllPremiumPacks, packs with item code 0 are not filtered out here.
     */
    public static PremiumPack fetchPremiumPack(Context context, String tag) {
        PremiumPack set = null;
        String[] selectionArgs = 
                new String[] { tag };
        String selection = "tag=?";
        
        ContentResolver cr = context.getContentResolver();
        Uri uri = GFlashContentProvider.uriForPath( "PremiumPacks");
        Cursor cursor = cr.query(uri, PREMIUM_PACK_ARGS, selection, selectionArgs, null);
        try {
            if (cursor.moveToFirst()) {                                  
                set = makePremiumPack( cursor);
            }
        }
        finally {
            cursor.close();
        }
        Log.d("gflash", "fetchPremiumPack for " + tag + " returning " + set);
        return set;
    }
    
    /**
     * Writes the eight stored columns. The purchase Count in PREMIUM_PACK_ARGS is computed at
     * query time and is never stored.
     */
    public static void addPremiumPackDefinition(Context context, PremiumPack set) {
        ContentValues songValues = new ContentValues();
        songValues.put( "itemCode", set.getItemCode());
        songValues.put( "minAppVersion", set.getMinAppVersion());
        songValues.put( "tag", set.getTag());
        songValues.put( "displayName", set.getDisplayName());
        songValues.put( "contentVersion", set.getContentVersion());
        songValues.put( "detailText", set.getDetailText());
        songValues.put( "seenVersion", set.getSeenVersion());
        songValues.put( "lastInstalledVersion", set.getInstalledVersion());
        ContentResolver cr = context.getContentResolver();
        Uri uri = GFlashContentProvider.uriForPath( "PremiumPacks");
        cr.insert(uri, songValues);
    }
    
    /**
     * Matches rows by tag and rewrites only the catalogue fields, leaving seenVersion and
     * lastInstalledVersion unchanged. Returns the number of rows changed, so 0 means no pack has
     * that tag.
     */
    public static long updatePremiumPackDefinition(Context context, PremiumPack set) {
        Log.d("gflash", "updating premium set definition for " + set);
        ContentValues songValues = new ContentValues();
        songValues.put( "itemCode", set.getItemCode());
        songValues.put( "minAppVersion", set.getMinAppVersion());
        songValues.put( "displayName", set.getDisplayName());
        songValues.put( "contentVersion", set.getContentVersion());
        songValues.put( "detailText", set.getDetailText());
        ContentResolver cr = context.getContentResolver();
        Uri uri = GFlashContentProvider.uriForPath( "PremiumPacks");
        String[] selectionArgs = new String[] { set.getTag()};
        String selection = "tag=?";    
        return cr.update(uri, songValues, selection, selectionArgs);
    }
    
    /**
     * Copies the pack's contentVersion into the stored lastInstalledVersion, which records the
     * current content as installed. The PremiumPack object itself is not modified.
     */
    public static void updateInstalledVersion(Context context, PremiumPack set) {
        Log.d("gflash", "*****--------->>>>  GFlashDbClient.updating lastInstalledVersion for " + set);
        ContentValues songValues = new ContentValues();
        songValues.put( "lastInstalledVersion", set.getContentVersion());
        Log.d("gflash", "------> updateInstalledVersion of " + set.getTag() + " to " + set.getContentVersion());
        ContentResolver cr = context.getContentResolver();
        Uri uri = GFlashContentProvider.uriForPath( "PremiumPacks");
        String whereArgs[] = new String[] { set.getTag()};
        cr.update( uri, songValues, "tag=?", whereArgs);
    }
    
    /**
     * Returns null when no State row has this id. The row's _id goes into state.level.
     */
    public static TermSetState fetchState(Context context, long setId) {
    
      String[] cols = new String[] {            
              "_id",
              "current",  
              "quiz_mode",
              "order_list",
              "score_list",
              "correct_list",
              "incorrect_list"
            };
      String[] arguments = new String[] {"" +  setId};
      TermSetState state = null;
      
      Log.d("gflash", "fetching state for " + setId);
      ContentResolver cr = context.getContentResolver();
      Uri uri = GFlashContentProvider.uriForPath( "State");
      Cursor c = cr.query( uri, cols, "_id=?", arguments, null);
      
      try {
          if (c.moveToFirst()) {
              state = new TermSetState();
              state.level = c.getInt(0);
              state.index = c.getInt(1);
              
              Log.d("gflash", "fetch state index = " + state.index);
              // Boolean.parseBoolean gives true only for the text "true", ignoring case; null or
              // any other text gives false.
              state.quizMode = Boolean.parseBoolean(
                              c.getString(2));
              state.currentList = StringUtils.listFromString(
                              c.getString(3));
              
              //  the score list column is not read
              state.goodList = StringUtils.listFromString(
                              c.getString(5));
              state.badList = StringUtils.listFromString(
                              c.getString(6));
          }
      }
      finally {
          c.close();
      }
      return state;
  }
    
    //
    //  appends (2), (3), ... to the value until it is not present in the column.
    //  only works on string value fields.
    //  gives up after (49) and returns the original value.
    //
    private static String findUniqueValue(Context context, String tableName, String colName, String startValue) {
        
        // A null start value is replaced with an empty string before the first query and the
        // suffix joins.
        if (startValue == null) {
            startValue = new String();
        }
        String uniqueVal = startValue;
        int count = 1;
        Uri rawUri = GFlashContentProvider.uriForPath( tableName);
        // Worked example: if "Math" and "Math(2)" are both taken, the loop checks "Math(3)", finds
        // no row and returns it. After "(49)" fails, count becomes 50 and the loop ends without
        // querying "(50)".
        do {
            
            String[] selectionArgs = new String[] {  uniqueVal};
            // The column name is placed directly into the selection text; only the value is bound
            // as an argument.
            String selection = colName + "=?";    
            String columns[] = new String[] { colName };
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = cr.query(rawUri, columns, selection, selectionArgs, null);
                if (!cursor.moveToFirst()) {
                    return uniqueVal;
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            ++count;
            uniqueVal = startValue + "(" + count + ")";
        } while (count < 50);
        return startValue;
    }
    
    
    /**
     * Returns the _id of the first deck with this exact title, or -1 when there is no match. Any
     * Throwable is logged and also gives -1, so nothing is thrown to the caller despite the throws
     * clause.
     */
    public static int findDeckIdByTitle(Context context, String title) throws SQLException {
        
        int rowId = -1;
        try {
            String[] selectionArgs = new String[] {  title};
            String selection = "title=?";    
            Uri uri = GFlashContentProvider.uriForPath( "Deck"); 
            String columns[] = new String[] { "_id" };
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(uri, columns, selection, selectionArgs, null);
            try {
                if (cursor.moveToFirst()) {
                   rowId = cursor.getInt(0);
                }
            }
            finally {
                cursor.close();
            }

        }
        catch (Throwable e) {
            Log.e("gflash", "findRowByTitle Failed: " + e, e);

        }
        return rowId;
    }
    
    public static long insertDeck(Context context, GWhizCardDeck deck, ProgressUpdater progressUpdater) {
        ContentResolver cr = context.getContentResolver();
        String title = deck.getTitle();
        if (title == null) {
            title = "NO TITLE";
        }
        // Because the title has just been made unique, findDeckIdByTitle normally returns -1. It
        // finds a row only when findUniqueValue ran out of suffixes and returned the original
        // title.
        title = findUniqueValue(context, "Deck", "title", title);
        deck.setTitle( title);
        int existingDeckRowId = findDeckIdByTitle(context, deck.getTitle());
        
        // create the row for the deck __
        Log.d("gflash", "GFlashDbClient.insertingDeck " + deck.getTitle() + " existingRowId=" + existingDeckRowId);
        ContentValues deckValues = new ContentValues();
        deckValues.put("title", deck.getTitle());
        deckValues.put("uuid", deck.getUuid());
        deckValues.put("rating", deck.getRating());
        Uri uri = GFlashContentProvider.uriForPath( "Deck");
        Uri rowUri = cr.insert(uri, deckValues);
        // The new row id is parsed from the last path segment of the URI returned by insert, so
        // the provider must return an id-suffixed URI.
        long setRowId = Long.valueOf(rowUri.getLastPathSegment());
        Log.d("gflash", "deck inserted.   setRowId=" + setRowId);
        // insert the metadata __
        Iterator<Map.Entry<String, String>> it = deck.getMetaData().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            ContentValues metaValues = new ContentValues();
            metaValues.put("_id", setRowId);
            metaValues.put("key", entry.getKey());
            metaValues.put("value", entry.getValue());
            uri = GFlashContentProvider.uriForPath( "MetaData");
            cr.insert( uri, metaValues);
        }
        
        int cardsSaved = 0;
        // __ insert the flash cards __
        ContentValues cardValues = new ContentValues();
        String previousPercentString = "";
        for (Card gc : deck.getCards()) {
            cardValues.put("_id", setRowId);
            // A card with a null front or back is logged and skipped without being counted, so the
            // final percentage can stay below 100%.
            if (gc.getFront() != null && gc.getBack() != null) {
                cardValues.put("front", gc.getFront());
                cardValues.put("back", gc.getBack());
                uri = GFlashContentProvider.uriForPath( "Card");
                cr.insert(uri, cardValues);
                cardValues.clear();
                ++cardsSaved;
            } else {
                Log.e("db", "ERROR ----->  attempt to insert null value front=" + gc.getFront() + " back=" + gc.getBack());
            }
            if (progressUpdater != null) {
                NumberFormat percentFormatter = NumberFormat.getPercentInstance();
                // Worked example: after 1 of 3 cards, the percent instance formats 0.333 as "33%",
                // with locale-dependent formatting. The message is sent only when the formatted
                // text changes, which is at most once per whole-percent step.
                String percentString = percentFormatter.format((double) cardsSaved / deck.getCards().size());
                
                if (!percentString.equals(previousPercentString)) {
                    progressUpdater.updateProgressMessage( "Saving " + deck.getTitle() + ". " + percentString);
                    previousPercentString = percentString;
                }
            }
        }
        Log.d("gflash", cardsSaved + " cards saved.");
        // Runs only when a deck already held the final title. The older deck is deleted after the
        // new deck and its cards are fully written.
        if (existingDeckRowId >= 0) {
            //  delete the existing deck row by its id
            Uri rawUri = Uri.withAppendedPath(GFlashContentProvider.uriForPath( "Decks"),
                    Integer.toString(existingDeckRowId));
            cr.delete(rawUri, null, null);
        }
        return setRowId;
    }
    
    /**
     * score_list is never written here, just as fetchState never reads it. stateExists decides
     * whether the row is updated or inserted.
     */
    public static void saveState(Context context, long setId, TermSetState state) {
        // values for the state row __
        ContentValues stateValues = new ContentValues();
        stateValues.put( "_id", setId);
        stateValues.put( "current", state.index);
        stateValues.put( "quiz_mode", Boolean.toString(state.quizMode));
        stateValues.put( "order_list", StringUtils.listToString(state.currentList));
        stateValues.put( "correct_list", StringUtils.listToString(state.goodList));
        stateValues.put( "incorrect_list", StringUtils.listToString(state.badList));
        Log.d("gflash", "saveState index = " + state.index);
       
        // __ update or insert state info __
        if (stateExists(context, setId)) {
            Log.d("gflash", "stateExists so updating");
            ContentResolver cr = context.getContentResolver();
            Uri uri = GFlashContentProvider.uriForPath( "State");
            // The id is put into the where text rather than bound as an argument; since it is a
            // long, that text is only digits and an optional minus sign.
            cr.update( uri, stateValues, "_id=" + setId, null);
        } else {
            Log.d("gflash", "no state so inserting");
            ContentResolver cr = context.getContentResolver();
            Uri uri = GFlashContentProvider.uriForPath( "State");
            cr.insert( uri, stateValues);
         }
    }
    
    /**
     * Returns true when at least one State row has this _id.
     */
    private static boolean stateExists(Context context, long id) {
        String[] cols = new String[] {"_id"};
        String[] arguments = new String[] {"" +  id};
        boolean stateExists = false;
         
        ContentResolver cr = context.getContentResolver();
        Uri uri = GFlashContentProvider.uriForPath( "State");
        Cursor c = cr.query( uri, cols, "_id=?", arguments, null);
        try {
            stateExists = c.moveToFirst();
        }
        finally {
            c.close();
        }
        return stateExists;
    }
    
    /**
     * Returns true when any Deck row has exactly this title. A failed query is logged and reported
     * as false.
     */
    public static boolean deckWithTitleExists(Context context, String title) {
      
        boolean exists = false;
        try {
            String[] selectionArgs = new String[] {  title};
            String columns[] = new String[] { "title" };
            String selection = "title=?";    
            Uri uri = GFlashContentProvider.uriForPath( "Deck");
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(uri, columns, selection, selectionArgs, null);
            try {
                exists = cursor.moveToFirst();
            }
            finally {
                cursor.close();
            }
        }
        catch (Throwable e) {
            Log.e("gflash", "titleExists Failed: " + e, e);
        }
        return exists;
    }
  
}
