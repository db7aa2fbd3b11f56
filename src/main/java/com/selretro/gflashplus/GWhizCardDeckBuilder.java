package com.selretro.gflashplus;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.selretro.spreadsheets.Spreadsheet;
import com.selretro.spreadsheets.Worksheet;

import com.selretro.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The GWhizCardDeckBuilder, as the name suggests, is for building card decks.
 */
public class GWhizCardDeckBuilder {

    // Card entry type codes
    private static final int CARD_NOTHING = 0;              // Deck title in DB data; ignored in catalog streams
    private static final int CARD_TAGS = 1;                 // Tags/categories for this deck
    private static final int CARD_DESCRIPTION = 2;          // Long description of deck
    private static final int CARD_FRONT = 4;                // Card front side
    private static final int CARD_BACK = 5;                 // Card back side
    private static final int CARD_REVERSEABLE = 6;          // This deck is reverseable
    private static final int CARD_MULTIPLE_CHOICE = 7;      // Multiple Choice mode
    private static final int CARD_COPYRIGHT = 8;            // Copyright text
    private static final int CARD_WELCOME_MESSAGE = 9;      // Welcome message
    private static final int CARD_TEST_ONLY_MODE = 10;      // Test-only mode flag
    private static final int CARD_HIDE_PREVIEW = 11;        // Hide preview flag
    private static final int CARD_AUTHOR = 13;              // Author of the deck
    private static final int CARD_SWITCH_LABEL_DETAIL = 14;    // Switch the front/back labels on the card detail screen
    
    // range 15 - 49 is not currently assigned
    private static final int CARD_META_DATA = 50;           // Arbitrary meta data as a name/value pair
    
    /**
     * This method takes a Google Spreadsheet entity, and generates a GWhiz card deck.
     */
    public static GWhizCardDeck createFromSpreadsheet(Spreadsheet spreadsheet, List<Worksheet.Cell>dataCells,
            List<Worksheet.Cell>infoCells) { 
           
        Log.d("gflash", "in createFromSpreadsheet****************************************");
        
        GWhizCardDeck deckObj = new GWhizCardDeck(spreadsheet.getId()); 
        deckObj.setTitle(spreadsheet.getTitle());
        
        // Set these to blank. If they are a part of the spreadsheet, later they will be set.
        deckObj.setMetaData("description", "");
        deckObj.setMetaData("tags", "");
        deckObj.setMetaData("source", "gdoc");
        
        // One try covers the whole loop. If any cell throws, the remaining rows are abandoned,
        // cards already added are kept, and the partial deck is still returned.
        try {
            // Data worksheet: we use a row-based approach here, and the number of columns doesn't actually matter
            // Iterate over the cells
            int oldRow = -1;
            ArrayList<String> rowValues = new ArrayList<String>(); 
            Iterator<Worksheet.Cell> iter = dataCells.iterator();
            while (iter.hasNext()) {
                // Grab the next cell in row/column order
                Worksheet.Cell cell = iter.next();
                // Cells must arrive grouped by row; a row change is seen only when the next cell's
                // row differs. The oldRow >= 0 check stops the very first cell from flushing an
                // empty list.
                if (oldRow >= 0 && cell.getRow() != oldRow) {
                    // New row! Process this row.
                    processRow(deckObj, rowValues);
                    
                    // Clear the row value storage so it doesn't keep being processed
                    rowValues.clear();
                }
                
                // Add to row values
                rowValues.add(cell.getValue().trim());
                oldRow = cell.getRow();
            }
            
            // Still have rows to process?
            if (rowValues.size() > 0) {
                processRow(deckObj, rowValues);
            }
            
        } catch (Exception e) {
        	Log.e("gflash", "Error loading card,  title=" + deckObj.getTitle(), e);
        }
        
        if (infoCells != null) {
            try {
                // Info worksheet: only the first two columns (key, value) are used
                // Iterate over the cells
                int oldRow = -1;
                ArrayList<String> rowValues = new ArrayList<String>(); 
                Iterator<Worksheet.Cell> iter = infoCells.iterator();
                while (iter.hasNext()) {
                    // Grab the next cell in row/column order
                    Worksheet.Cell cell = iter.next();
                    Log.d("gflash", " cell=" + cell.toString());
                    // Cells past column 2 are skipped entirely, so they never trigger a row flush;
                    // the row change is noticed at the next kept cell.
                    if (cell.getCol() <= 2) {
                        if (oldRow >= 0 && cell.getRow() != oldRow) {
                            // New row! Process this row.
                            processMetaRow(deckObj, rowValues);
                            
                            // Clear the row value storage so it doesn't keep being processed
                            rowValues.clear();
                        }
                        
                        // Add to row values
                        rowValues.add(cell.getValue().trim());
                        oldRow = cell.getRow();
                    }
                }
                
                // Still have rows to process?
                if (rowValues.size() > 0) {
                    processMetaRow(deckObj, rowValues);
                }
                
            } catch (Exception e) {
            	Log.e("gflash", "Error loading info worksheet,  title=" + deckObj.getTitle(), e);
            }
        }
 
        return deckObj;
    }
    
    // First value is meta key, 2nd value is meta value
    private static void processMetaRow(GWhizCardDeck deckObj, ArrayList<String>rowValues) {
        // A row with only a key cell and no value cell is ignored rather than stored with an empty
        // value.
        if (rowValues.size() >= 2) {
            String metaKey = rowValues.get(0);
            String metaValue = rowValues.get(1);
            
            deckObj.setMetaData(metaKey, metaValue);
        }
    }
    
    /**
     * Turns one data row into one card. It is only called with at least one value, so the
     * remove(0) in the multiple-choice branch never sees an empty list.
     */
    private static void processRow(GWhizCardDeck deckObj, ArrayList<String>rowValues) {
        
        Log.d("gflash", "GWhizCardDeckBuilder processRow rowValues.size=" + rowValues.size());

        // Strip empty values off the end
        while (rowValues.size() > 2 && rowValues.get(rowValues.size() - 1).trim().length() == 0) {
            // Strip more empty values
            rowValues.remove(rowValues.size() - 1);
        }
        
        // Create a new card object
        Flashcard c = null;
        // Trailing blanks were stripped only down to two values. ["Q","A","",""] becomes a plain
        // ["Q","A"] card, and ["Q","",""] becomes a card with an empty back rather than a type
        // prompt card.
        if (rowValues.size() == 1) {
            // 1 value means this is a type prompt card.
            c = new Flashcard(rowValues.get(0));
        }
        else if (rowValues.size() == 2) {
            c = new Flashcard(rowValues.get(0), rowValues.get(1));
        }
        else {
            // Multiple choice! The correct answer is preceded with '>>'.
            // Iterate over the values, finding the one with '>>' and removing it;
            // if several are marked, the last one wins.
            String q = rowValues.remove(0);
            // correctAnswer indexes the answers left after the question is removed, and stays 0
            // (the first answer) when nothing is marked. ["Capital?","Rome",">>Paris","Oslo"]
            // gives answers ["Rome","Paris","Oslo"] with correctAnswer 1.
            int x = 0;
            int correctAnswer = 0;
            for (String s : rowValues) {
                if (s.startsWith(">>")) {
                    correctAnswer = x;
                    // set() replaces an element without changing the list's size, so it is allowed
                    // inside the for-each. Only ">>" is removed: ">> Paris" keeps its leading
                    // space.
                    rowValues.set(x, s.substring(2));
                }
                x++;
            }
            c = new Flashcard(q, rowValues.toArray(new String[]{}), correctAnswer);
        }

        deckObj.addFlashCard(c);
    }
    
    /**
     * Loads a deck from the byte format stored in the database.
     */
    public static GWhizCardDeck createFromDBBytes(byte[] bytes) {
        
        DataInputStream din;
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        din = new DataInputStream(bis);
        
        // Create the card deck for storing the loaded data in
        GWhizCardDeck card = new GWhizCardDeck("0");
        
        // Temporary flashcard (last thing read)
        Flashcard thisCard = null;
        
        // Process the byte[] until we run out
        int bytePos = 0;
        short entrySize;
        byte entryKey;
        byte[] entryBytes;
        String entryData;
        boolean done = false;
        
        try {
            while (!done) {
            
                // What's the total length read from file?
                entrySize = -1;
                try {
                   // Each entry is a 2-byte big-endian signed length, then a 1-byte type key, then
                   // that many bytes of text. A negative length or the end of the data ends the
                   // loop normally.
                   entrySize = din.readShort();
                   
                   // Negative means EOF
                   if (entrySize < 0) {
                       // Reached the end, so we're done
                       done = true;
                       break;
                   }
                }
                catch (EOFException e) {
                    done = true;
                    break;
                }
                // A length with no key byte after it is treated as the end rather than an error.
                bytePos += 2;
                
                // Don't read past the end of the data
                if (bytePos >= bytes.length) {
                    done = true;
                    break;
                }
                
                // Oversized entries are only logged; they are still read in full.
                if (entrySize > 512) {
                    Log.e("gflash", "Big entry, size is " + entrySize);
                }
                
                // What's the key?
                entryKey = din.readByte();
                bytePos++;
                
                // Now load in the whole entry
                entryBytes = new byte[entrySize];  // Allocate big enough to hold it
                // Running out of bytes here throws EOFException, which skips to the outer catch.
                // Entries read so far stay in the deck.
                din.readFully(entryBytes);

                if (bytePos + entrySize > bytes.length) {
                    Log.e("gflash", "Not enough data: count=" + bytePos + ", bytes=" + bytes.length);
                }
                
                bytePos += entrySize;
                
                // Convert to String, and trim spaces
                entryData = new String(entryBytes);
                // Decoded with the platform default charset, unlike the catalog stream, which
                // names UTF-8. trim() also drops control characters such as 0x1F at either end. A
                // zero-length entry therefore lands in the "bad data" branch below and is skipped,
                // instead of ending the loop as in the catalog reader.
                entryData = entryData.trim();

                // Length must be at least 1
                if (entryData.length() < 1) {
                    Log.e("gflash", "Bad data, entry length is " + entryData.length());
                    continue;
                }
                
                // Now inspect the key type
                switch (entryKey) {
                
                // In this format a type-0 entry carries the deck title.
                case CARD_NOTHING:
                    card.setTitle(entryData);
                    break;
                    
                case CARD_TAGS:
                    card.setMetaData("tags", entryData);
                    break;
                    
                case CARD_DESCRIPTION:
                    card.setMetaData("description", entryData);
                    break;
                    
                case CARD_FRONT:
                    // New detail card, front side: new card
                    thisCard = new Flashcard(entryData, null);
                    break;
                    
                // A card enters the deck only when its back arrives. A front with no following
                // back is never added, and a back with no earlier front is dropped.
                case CARD_BACK:
                    // Back side of card: only save if we have a front
                    if (thisCard != null) {
                        // Save the back side, and add this card to the deck
                        thisCard.setBack(entryData);
                        card.addFlashCard(thisCard);
                    }
                    
                    break;
                    
                case CARD_REVERSEABLE:
                    card.setMetaData("reverseable", entryData);
                    break;
                    
                // Stored as "multiplechoice"; the catalog loader writes "multiple_choice".
                case CARD_MULTIPLE_CHOICE:
                    card.setMetaData("multiplechoice", entryData);
                    break;
                    
                case CARD_COPYRIGHT:
                    card.setMetaData("copyright", entryData);
                    break;
                
                case CARD_WELCOME_MESSAGE:
                    card.setMetaData("welcomemessage", entryData);
                    break;
                    
                case CARD_TEST_ONLY_MODE:
                    card.setMetaData("testonlymode", entryData);
                    break;
                    
                case CARD_HIDE_PREVIEW:
                    card.setMetaData("hide_preview", entryData);
                    break;
                    
                case CARD_AUTHOR:
                    card.setMetaData("author", entryData);
                    break;
                    
                case CARD_SWITCH_LABEL_DETAIL:
                	card.setMetaData("switch_label_detail", entryData);
                	break;
                	
                case CARD_META_DATA:
                    String[] nameValue = entryData.split("\\x1F", 2);
                    if (nameValue.length == 1) {
                        card.setMetaData(entryData, "");
                    }
                    else if (nameValue.length == 2) {
                        card.setMetaData(nameValue[0], nameValue[1]);
                    }
                    break;
                    
                default:
                    Log.e("gflash", "Bad type code: " + entryKey);
                }
            }
            
            
        } catch (Exception e) {
        	Log.e("gflash", "Error loading card,  title=" + card.getTitle(), e);
        }
        
        return card;
    }
    
    /**
     * This method loads a card from a GWhiz catalog
     */
    public static GWhizCardDeck createFromGWhizCatalogStream(String webId, String title, float rating, InputStream inStream) {
        GWhizCardDeck deckObj = new GWhizCardDeck(webId); 
        deckObj.setTitle(title);
        deckObj.setRating(rating);
        deckObj.setMetaData("source", "gwhizlib");

        DataInputStream din;
        din = new DataInputStream(inStream);
        int bytePos = 0;
        
        // Temporary flashcard (last thing read)
        Flashcard thisCard = null;
        
        // A stream that ends without a zero or negative length ends in EOFException here. It is
        // logged as an error, but every entry read before it is kept.
        try {
            // Process until we run out
            short entrySize;
            byte entryKey;
            byte[] entryBytes;
            String entryData;
            
            // Here a length of 0 terminates, whereas createFromDBBytes reads it as an empty entry
            // and skips it.
            while (true) {
                // What's the total length read from file?
                entrySize = din.readShort();
                
                // Length of zero or less means we're done
                if (entrySize <= 0) {
                    // Reached the end, so we're done
                    break;
                }
                bytePos += 2;
                 
                if (entrySize > 512) {
                    Log.e("gflash", "Big entry, size is " + entrySize);
                }
                
                // What's the key?
                entryKey = din.readByte();
                bytePos++;
                
                // Now load in the whole entry
                entryBytes = new byte[entrySize];  // Allocate big enough to hold it
                din.readFully(entryBytes);
                
                bytePos += entrySize;
                
                // Convert to String, and trim spaces; use UTF-8
                entryData = new String(entryBytes, "UTF-8");
                entryData = entryData.trim();

                // Length must be at least 1
                if (entryData.length() < 1) {
                    Log.e("gflash", "Bad data, entry length is " + entryData.length());
                    continue;
                }
                
                // Now inspect the key type
                switch (entryKey) {
                
                // The title comes from the caller, so a type-0 entry is read and discarded.
                case CARD_NOTHING:
                    break;
                    
                case CARD_TAGS:
                    deckObj.setMetaData("tags", entryData);
                    break;
                    
                case CARD_DESCRIPTION:
                    deckObj.setMetaData("description", entryData);
                    break;
                    
                case CARD_FRONT:
                    // New detail card, front side: new card
                    thisCard = new Flashcard(entryData, null);
                    break;
                    
                case CARD_BACK:
                    // Back side of card: only save if we have a front
                    if (thisCard != null) {
                        // Save the back side, and add this card to the deck
                        thisCard.setBack(entryData);
                        deckObj.addFlashCard(thisCard);
                    }
                    
                    break;
                    
                case CARD_REVERSEABLE:
                    deckObj.setMetaData("reverseable", entryData);
                    break;
                    
                case CARD_MULTIPLE_CHOICE:
                    deckObj.setMetaData("multiple_choice", entryData);
                    break;
                    
                case CARD_COPYRIGHT:
                    deckObj.setMetaData("copyright", entryData);
                    break;
                    
                case CARD_WELCOME_MESSAGE:
                    deckObj.setMetaData("welcomemessage", entryData);
                    break;
                    
                case CARD_TEST_ONLY_MODE:
                    deckObj.setMetaData("testonlymode", entryData);
                    break;
                    
                case CARD_HIDE_PREVIEW:
                    deckObj.setMetaData("hide_preview", entryData);
                    break;
                    
                case CARD_AUTHOR:
                    deckObj.setMetaData("author", entryData);
                    break;
                    
                case CARD_SWITCH_LABEL_DETAIL:
                	deckObj.setMetaData("switch_label_detail", entryData);
                	break;
                	
                case CARD_META_DATA:
                    String[] nameValue = entryData.split("\\x1F", 2);
                    if (nameValue.length == 1) {
                        deckObj.setMetaData(entryData, "");
                    }
                    else if (nameValue.length == 2) {
                        deckObj.setMetaData(nameValue[0], nameValue[1]);
                    }
                    break;
                    
                default:
                    Log.e("gflash", "Bad type code: " + entryKey);
                }
            }
        }
        catch (Exception e) {
        	Log.e("gflash", "Error loading card,  title=" + deckObj.getTitle(), e);
        }
        
        return deckObj;
    }
    
    /**
     * This method parses a StudyStacks spreadsheet-format JSON.
     */
    public static GWhizCardDeck createFromStudyStackStream(InputStream inStream) {
        GWhizCardDeck deck = new GWhizCardDeck(""); // No ID available
                        
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(inStream, "UTF-8"));
            
            // Top-level keys may come in any order, since each is handled on its own. Any parse
            // failure stops reading, and the partly filled deck is still returned.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("name")) {
            	    // We have the name of the deck
            	    deck.setTitle(reader.nextString());
                }
                else if (name.equals("description")) {
                    // And the deck description
                    deck.setMetaData("description", reader.nextString());
                }
                else if (name.equals("columnNames")) {
            	    // Next is an list of column names
                    processStudyStackColumnNames(reader, deck);
                }
                else if (name.equals("data")) {
                    // And then we have the data
                    processStudyStackData(reader, deck);
                }
                else {
                    // Skip this value; we don't care about it
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        catch (Exception e) {
        	Log.d("gflash", "Error loading card, title=" + deck.getTitle(), e);
        }
        
        return deck;
    }
    
    private static void processStudyStackData(JsonReader reader, GWhizCardDeck deck) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            // Begin a new card definition
            reader.beginArray();
            
            // Every data row must begin with a string. An empty row or a null front throws and
            // ends the whole parse.
            String front = reader.nextString();
            
            // Now process the "back" of the card (we will join multiple entries with the \u001f separator char)
            List<String> back = new ArrayList<String>();
            while (reader.hasNext()) {
                back.add(reader.nextString());
            }
            // Add to deck
            deck.addFlashCard(new Flashcard(front, StringUtils.toDelimitedString(back, "\u001f")));
            
            reader.endArray();
        }
        reader.endArray();
    }
    
    private static void processStudyStackColumnNames(JsonReader reader, GWhizCardDeck deck) throws IOException {
        reader.beginArray();
        
        // Ignore first column name (the front side)
        reader.skipValue();
        
        // Read column names into a List
        List<String> columns = new ArrayList<String>();
        while (reader.hasNext()) {
            columns.add(reader.nextString());
        }
        
        // If more than 1, add multisided metatag to card deck
        if (columns.size() > 1) {
            deck.setMetaData("multisided", "TRUE");
        }
        // Titles are written even with a single back column; "multisided" is set only with two or
        // more, which is when the 0x1F-joined backs hold more than one side.
        deck.setMetaData("multisidedtitles", StringUtils.toDelimitedString(columns, ":"));
        
        reader.endArray();
    }
    
    /**
     * This method parses a Quizlet JSON response
     */
    public static GWhizCardDeck createFromQuizletStream(InputStream inStream) {
        GWhizCardDeck deck = new GWhizCardDeck(""); // No ID available
        
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(inStream, "UTF-8"));
            // Only the first set object in the top-level array is read.
            reader.beginArray();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("title")) {
            	    // We have the name of the deck
            	    deck.setTitle(reader.nextString());
                }
                else if (name.equals("description")) {
                    // And the deck description
                    deck.setMetaData("description", reader.nextString());
                }
                else if (name.equals("terms")) {
                    // So this is how we define a card
                    processQuizletTerms(reader, deck);
                }
                else {
                    // Skip this value; we don't care about it
                    reader.skipValue();
                }
            }
            reader.endObject();
            // If the array holds more than one object, endArray throws here. That is logged, and
            // the deck built from the first object is returned unchanged.
            reader.endArray();
        }
        catch (Exception e) {
    	    Log.d("gflash", "Error loading card, title=" + deck.getTitle(), e);
        }
        return deck;
    }
    
    private static void processQuizletTerms(JsonReader reader, GWhizCardDeck deck) throws IOException {
        // So this is how we define a card
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            // A term or definition missing from the object leaves an empty string on that side
            // instead of skipping the card.
            String front = "";
            String back = "";
            
            while (reader.hasNext()) {
                String termDataName = reader.nextName();
                if ("term".equals(termDataName)) {
                    front = reader.nextString();
                }
                else if ("definition".equals(termDataName)) {
                    // The definition and image URL both write to back, so whichever field appears
                    // later in the object wins.
                    back = reader.nextString();
                }
                else if ("image".equals(termDataName) && reader.peek() != JsonToken.NULL) {
                    // Read image data
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String imageName = reader.nextName();
                        if ("url".equals(imageName)) {
                            String imageValue = reader.nextString();
                            if (imageValue != null && imageValue.length() > 7) {
                                // Must be longer than a bare scheme like http://
                                back = imageValue;
                            }
                        }
                        else {
                            // Ignore
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                else {
                    reader.skipValue(); // Ignore
                }
            }
            reader.endObject();
            
            // Add this card to the deck
            deck.addFlashCard(new Flashcard(front, back));
        }
        reader.endArray();
    }
    
    public static GWhizCardDeck loadFromAssetFile(AssetManager mgr, String name) {
    	
    	Log.d("gflash", "loadFromFile for " + name);
    	
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        
        InputStream in = null;

        try {
           
        	in = mgr.open(name);
        	
            byte[] buf = new byte[512];
            int nr;
            // read() returns -1 at end of stream. It returns 0 only for a zero-length buffer,
            // which this 512-byte buffer never is.
            while ((nr = in.read(buf, 0, buf.length)) > 0) {
               outBytes.write(buf, 0, nr);
            }
            
        } catch (IOException e) {
            // If open or a read fails, only the bytes already copied are parsed. With none at all,
            // the result is an empty deck that still gets the rating and source below.
            Log.e("gflash", "Error reading file " + name, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    Log.e("gflash", "close failed for " + name, e1);
                }
            }
        }
        
        // Now we have the bytes; load into a card deck
        GWhizCardDeck deck = createFromDBBytes(outBytes.toByteArray());
        // Rating and source are set after parsing, so they override any "source" meta entry stored
        // in the bytes.
        deck.setRating(5);  // Gets 5 stars
        deck.setMetaData("source", "sample");
        
    	return deck;
    }
    
    public static GWhizCardDeck loadFromFile(File file) {

    	Log.d("gflash", "loadFromFile for " + file);
    	
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        
        FileInputStream in = null;

        try {
           
        	in = new FileInputStream(file);
        	
            byte[] buf = new byte[512];
            int nr;
            while ((nr = in.read(buf, 0, buf.length)) > 0) {
               outBytes.write(buf, 0, nr);
            }
            
        } catch (IOException e) {
            Log.e("gflash", "Error reading file " + file, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    Log.e("gflash", "close failed for " + file, e1);
                }
            }
        }
        
        // Now we have the bytes; load into a card deck
        GWhizCardDeck deck = createFromDBBytes(outBytes.toByteArray());
        // Same rule as the asset loader: the fixed rating and "sample" source replace whatever the
        // file supplied.
        deck.setRating(5);  // Gets 5 stars
        deck.setMetaData("source", "sample");
        
    	return deck;
    }
}
