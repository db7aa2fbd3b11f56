/*
 * Fetches a StudyStack user's list of card sets as JSON over HTTPS and turns each array element
 * into a RowData. It also builds the URL for downloading one set by its id. The username is kept
 * in a field and read only when the URL is built, so setUsername changes the next fetch. The fetch
 * does blocking network I/O on the calling thread.
 */
package com.selretro.gflashplus;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class StudyStackCatalog {
	
	private static final String browseApiUrl  = "https://www.studystack.com/servlet/userStackListJson?strict=Y&appId=YOUR_APP_ID&userName=";
	private static final String getSetApiUrl  = "https://www.studystack.com/servlet/json?strict=Y&appId=YOUR_APP_ID&studyStackId=";

	private String username;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public StudyStackCatalog(Context appContext, String username) {
		this.username = username;
	}

	// get the first page of the catalog listing
	public List<RowData> firstPage() throws IOException {
		return openPage(null);
	}

	// get a specific page as an array of RowData 
	private List<RowData> openPage(String keys) throws IOException {
		List<RowData> list = new ArrayList<RowData>();
		InputStream inputStream = null;
		try {
			Log.d("gflash", "StudyStackCatalog.openPage for "+getCatalogUrl());
			URL url = new URL(getCatalogUrl());
			URLConnection connection = url.openConnection();
			inputStream = connection.getInputStream();
			// Gson's reader throws IllegalStateException if the body is not an array of objects,
			// and an IOException for malformed JSON. The exception leaves the method, so no
			// partial list is returned.
			JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
			reader.beginArray();
			while(reader.hasNext()) {
				reader.beginObject();
				RowData rowData = new RowData();
				String name = null;
				// Keys may come in any order. A missing key leaves its field at null or 0, and a
				// repeated key keeps its last value.
				while(reader.hasNext()) {
					name = reader.nextName();
					if (name.equals("stackName")) {
						rowData.name = reader.nextString();
					} else if (name.equals("id")) {
						rowData.id = reader.nextInt();
					} else if (name.equals("description")) {					
						rowData.description = reader.nextString();
					} else if (name.equals("numCards")) {
						rowData.numCards = reader.nextInt();
					} else if (name.equals("lastModifiedDate")) {
						rowData.lastModified = reader.nextString();
					} else {
						// skip any fields we don't recognize
						reader.skipValue();
					}
				}
				reader.endObject();
				list.add(rowData);
			}
			reader.endArray();
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		Log.d("gflash", "StudyStackCatalog read "+list.size());
		return list;
	}

	public static String getDeckUrl(String id) {
		return getSetApiUrl + id;
	}

	public String getCatalogUrl() {
		// Uri.encode percent-escapes the name, so a user name of "a b" is sent as a%20b in the
		// query.
		return browseApiUrl + (username != null ? Uri.encode(username) : null);
	}

	class RowData {
		String  name;
		int     id;
		String  description;
		int     numCards;
		String  lastModified;
	}
	
}
