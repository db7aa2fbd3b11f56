/*
 * Queries the Quizlet set-search API one page at a time and parses the JSON reply into RowData
 * entries. firstPage, nextPage and prevPage adjust the page counter and then call openPage.
 * openPage builds the request URL from the search phrase, optional creator and page, then
 * overwrites page and totalPages with the values the server returns. Errors reported in the
 * response body are stored in errorTitle and errorDescription, cleared at the start of each
 * request; callers check them after the call returns.
 */
package com.selretro.gflashplus;

import android.content.Context;
import android.util.Log;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * parse a list of quizlet decks
 */
public class QuizletCatalog {
	/**
	 * One-based, and sent as the page parameter; each response replaces it with the page the
	 * server reports.
	 */
	private int page = 1;
	private String username, searchPhrase;
	/**
	 * Stays 0 until a response containing total_pages has been parsed.
	 */
	private int totalPages;
	private String errorTitle, errorDescription;
	class RowData
	{
		String name;
		int id;
		String description;
		String lastModified; // formatted last modified date
		int numCards;     
	}
	private static final String browseApiUrl = "https://api.quizlet.com/2.0/search/sets?client_id=YOUR_CLIENT_ID&time_format=fuzzy_date";
    private static final String getSetApiUrl = "https://api.quizlet.com/2.0/sets?client_id=YOUR_CLIENT_ID&set_ids=";


	public QuizletCatalog(Context appContext, String username, String searchPhrase)
	{
		this.username = username;
		this.searchPhrase = searchPhrase;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSearchPhrase() {
		return searchPhrase;
	}

	public void setSearchPhrase(String searchPhrase) {
		this.searchPhrase = searchPhrase;
	}

	public List<RowData> firstPage() throws IOException {
		page = 1;
		return openPage();
	}

	/**
	 * There is no upper bound here; if the server reports a different page, that value replaces
	 * the increment.
	 */
	public List<RowData> nextPage() throws IOException {
		page ++;
		return openPage();
	}

	private List<RowData> openPage() throws IOException {
		// Cleared first so that an error from an earlier request is not reported for this one.
		errorDescription = null;
		errorTitle = null;
		List<RowData> rowList = new ArrayList<RowData>();
    	InputStream stream = null;
    	try {
    		URL url = new URL(getCatalogUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

	    	int response = connection.getResponseCode();
	    	// For status 400 and above, HttpURLConnection's getInputStream throws, so the error
	    	// stream is read instead. The error's JSON body is then parsed by the same loop into
	    	// errorTitle and errorDescription.
	    	if (response >= 400) stream = connection.getErrorStream();
	    	else stream = connection.getInputStream();
	        JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
	        reader.beginObject();
	        // keys may come in any order, so look each one up by name
	         while (reader.hasNext()) {
	        	 String name = reader.nextName();
	        	 if ("total_pages".equals(name)) {
	        		 totalPages = reader.nextInt();
	        	 } else if ("page".equals(name)) {
	        		 page = reader.nextInt();
	        	 } else if ("error_title".equals(name)) {
	        		 errorTitle = reader.nextString();
	        	 } else if ("error_description".equals(name)) {
	        		 errorDescription = reader.nextString();
	        	 } else if ("sets".equals(name)) {
	        		 // Each array element becomes one RowData, in the order the server returns
	        		 // them.
	        		 reader.beginArray();
	        		 while (reader.hasNext()) {
	        			 RowData rowData = parseSetJson(reader);
	        			 rowList.add(rowData);
	        		 }
	        		 reader.endArray();
	        	 } else {
	        		 // Keys not listed above are skipped whole, including nested objects and
	        		 // arrays.
	        		 reader.skipValue();
	        	 }
	         };
	         reader.endObject();
	         
            return rowList;
    	} finally {
    		// The stream is closed even when parsing throws; the IOException still reaches the
    		// caller.
    		if (stream != null)
    		{
    			stream.close();
    		}
    	}
	}

	/**
	 * received an open reader that is at the element to parse.
	 */
	RowData parseSetJson(JsonReader reader) throws IOException {
        // Only title, id, term_count and modified_date are read. A field missing from the JSON
        // keeps its default, null or 0.
        reader.beginObject();
        RowData rowData = new RowData();
        while (reader.hasNext()) {
          // we have a set of name/value pairs
          String name = reader.nextName();
          if (name.equals("title")) {
                String title = reader.nextString();
                rowData.name = title;
          } else if (name.equals("id")) {
                int id = reader.nextInt();
                rowData.id = id;
          } else if (name.equals("term_count")) {
              int numCards = reader.nextInt();
              rowData.numCards = numCards;
          } else if (name.equals("modified_date")) {
        	  long value = reader.nextLong();  // seconds since epoch time
        	  // The value is in seconds, so it is scaled to milliseconds for Date. For example, 60
        	  // becomes 60000.
        	  java.util.Date date = new java.util.Date(value*1000);
        	  rowData.lastModified = Data.SHORT_DATE_FORMAT.format(date);
        	  Log.d("gflash"," modified_date   value=" +value + " formatted=" + rowData.lastModified + " now="+new java.util.Date().getTime());
          } else {
              reader.skipValue();
            }
        }
        reader.endObject();
		return rowData;
	}

	public List<RowData> prevPage() throws IOException {
		// The page never drops below 1, so pressing previous on page 1 reloads page 1.
		if (page > 1) page--;
		return openPage();
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public String getErrorTitle() {
		return errorTitle;
	}

    /**
     * URL to a quiz in quizlet
     * @param id e.g. "989548"
     * @return the API URL for that set
     */
	public static String getDeckUrl(String id) {
		return getSetApiUrl+id;
	}
	
	public String getCatalogUrl()
    {
    	// Stays null if UTF-8 encoding is reported as unsupported; otherwise it holds the full
    	// query URL.
    	String ret = null;
    	try {
    		StringBuilder b = new StringBuilder();
    		b.append(browseApiUrl);
    	    b.append("&q=");
    	    // The q parameter is always added, even when the phrase is empty.
    	    b.append(URLEncoder.encode(searchPhrase, "UTF-8"));
    	    // The creator filter is added only for a non-empty username.
    	    if (username != null && username.length() > 0)
    	    {
    		    b.append("&creator=" + URLEncoder.encode(username, "UTF-8"));
    	    }

		    b.append("&page=");
		    b.append(page);
		    Log.d("gflash",b.toString());
			ret = b.toString();
    	} catch (UnsupportedEncodingException e)
    	{
    		e.printStackTrace();
    	}
    	
    	return ret;
    }

	public int getPage() {
		return page;
	}

	public int getTotalPages() {
		return totalPages;
	}
	

}
