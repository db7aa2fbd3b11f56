/*
 * Streams a pack JSON file and stores each dataset in it as a new deck in the database.
 * importSetsFromPackJson reads only the top-level "datasets" array and skips every other key. Each
 * element goes to readDataset, which hands title, meta and terms to helpers. The caller's tags and
 * two fixed entries are then added before the deck is inserted. Progress messages are updated as
 * each title and card is read.
 */
package com.selretro.gflashplus;

import android.content.Context;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

public class JSONImporter {
	
    public static void importSetsFromPackJson(Context context,
			String filename, String tagName, Map<String,String> tagList, ProgressUpdater progressUpdater)
		throws IOException {
		
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(filename);
			JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
			
			reader.beginObject();
			
			while (reader.hasNext()) { // the outer overall object (only one)
				String name = reader.nextName();
				if (name.equals("datasets")) {
					reader.beginArray();
					while (reader.hasNext()) { // each dataset
						// The deck starts with an empty title, and it keeps that title if the
						// dataset has no "title" key.
						GWhizCardDeck deck = new GWhizCardDeck("");
						readDataset(reader, deck, progressUpdater);
						
						// These tags are applied after readDataset, so they overwrite meta keys of
						// the same name from the file. The two fixed entries are set last and win
						// over both.
						for (String tag : tagList.keySet()) {
							String value = tagList.get(tag);
							deck.getMetaData().put(tag, value);							
						}						
						deck.setMetaData("premiumtag", tagName);
						deck.setMetaData("source", "premiumlib");
						
						// Each deck is stored as soon as it is read, so a parse error in a later
						// dataset leaves the earlier decks in the database.
						GFlashDbClient.insertDeck(context, deck, progressUpdater);
					}
					reader.endArray();
				} else {
					reader.skipValue();
				}
			}
			
			reader.endObject();
		} finally {
			if (inputStream != null)
				inputStream.close();
		}		
	}
	
	private static void readDataset(JsonReader reader, GWhizCardDeck deck, ProgressUpdater progressUpdater)
		throws IOException {

		reader.beginObject();
		while (reader.hasNext()) {	
			String name = reader.nextName();
			if (name.equals("title")) {
				deck.setTitle(reader.nextString());
				progressUpdater.updateProgressMessage("Importing " + deck.getTitle());				
			} else if (name.equals("meta")) {
				readMeta(reader, deck);
			} else if (name.equals("terms")) {
				readTerms(reader, deck, progressUpdater);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}
	
	private static void readTerms(JsonReader reader, GWhizCardDeck deck, ProgressUpdater progressUpdater)
		throws IOException {

		reader.beginArray();
		while (reader.hasNext()) {	
			reader.beginObject();
			// Members are taken in pairs by position: the first value is the front and the second
			// is the back, and their names are ignored.
			while (reader.hasNext()) {
				// XXX we won't know what they called these
				reader.nextName(); 
				String front = reader.nextString();
				reader.nextName(); 
				String back = readBackValue(reader);
				Flashcard fc = new Flashcard(front, back);
				deck.addFlashCard(fc);
				progressUpdater.updateProgressMessage("Importing " + deck.getTitle() + "(" + deck.getNumCards() + ")");
			}
			reader.endObject();
		}
		reader.endArray();
	}
	
	private static String readArrayAsString(JsonReader reader) throws IOException {
		reader.beginArray();
		StringBuffer strBuf = new StringBuffer();
		boolean first = true;
		while (reader.hasNext()) {
			String value = reader.nextString();
			if (first) 
				first = false;
			else
				strBuf.append("\u001f");
			strBuf.append(value);
		}
		reader.endArray();
		return strBuf.toString();		
	}
	
	/**
	 * A back value may be a single string or an array of strings.
	 */
	private static String readBackValue(JsonReader reader) throws IOException {
		String str;
		if (reader.peek() == JsonToken.BEGIN_ARRAY)
			str = readArrayAsString(reader);
		else
			str = reader.nextString();
		return str;
	}
	
	private static void readMeta(JsonReader reader, GWhizCardDeck deck) throws IOException {
		CardMetaData cmd = deck.getMetaData();
		reader.beginObject();
		while (reader.hasNext()) {	
			// XXX we won't know what they called these
			String tag = reader.nextName();
			// Each meta value is read with nextString, so it must be a string or number. A nested
			// object or array throws IllegalStateException.
			String value = reader.nextString();
			cmd.put(tag, value);
		}
		reader.endObject();
	
	}
	
}
