/*
 * Pages through the account's spreadsheets for the Catalog interface and turns each one into a
 * catalog entry. The first, next and previous page calls only move the shared 1-based pageOffset
 * by the fixed page size of 20, then all go through openPage. openPage fetches one page from the
 * SpreadsheetsService, optionally filtered by keywords, and wraps each result. Service failures
 * reach callers as IOException carrying only the original exception's text.
 */
package com.selretro.gflashplus;

import com.selretro.spreadsheets.Spreadsheet;
import com.selretro.spreadsheets.SpreadsheetsService;
import com.selretro.spreadsheets.SpreadsheetsService.FeedIterator;
import com.selretro.spreadsheets.SpreadsheetsService.SpreadsheetsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GDocsCatalog implements Catalog {
	/**
	 * Holds the raw spreadsheets of the page fetched last; openPage replaces it on every fetch.
	 */
	private List<Spreadsheet> spreadsheetList;
	/**
	 * 1-based index of the first row to request; firstPage must set it before nextPage or prevPage
	 * are meaningful, since an int field starts at 0.
	 */
	private int pageOffset;
	private final int pageSize=20;
	private SpreadsheetsService spreadsheetsService;
	
	public GDocsCatalog(SpreadsheetsService spreadsheetsService) throws IOException, SpreadsheetsException {
		super();
		this.spreadsheetsService=spreadsheetsService;
	}

	/**
	 * Starts a fresh unfiltered listing at row 1.
	 */
	public List<CatalogEntry> firstPage() throws IOException {
		pageOffset=1;
		try {
			return openPage();
		} catch (SpreadsheetsException e) {
			throw new IOException(e.toString());
		}
	}
	public List<CatalogEntry> firstPage(String searchKey) throws IOException {
		pageOffset=1;
		try {
			return openPage(searchKey);
		} catch (SpreadsheetsException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Advances by a whole page without checking whether more rows exist, e.g. 1 → 21 → 41; past
	 * the end the service's empty result is returned.
	 */
	public List<CatalogEntry> nextPage() throws IOException {
		pageOffset+=pageSize;
		try {
			return openPage();
		} catch (SpreadsheetsException e) {
			throw new IOException(e.toString());
		}
	}
	public List<CatalogEntry> nextPage(String searchKey) throws IOException {
		pageOffset+=pageSize;
		try {
			return openPage(searchKey);
		} catch (SpreadsheetsException e) {
			throw new IOException(e.toString());
		}
	}

	private List<CatalogEntry> openPage() throws IOException, SpreadsheetsException {
		return openPage(null);
	}

	/**
	 * A null keywords argument asks the service for an unfiltered page.
	 */
	private List<CatalogEntry> openPage(String keywords) throws IOException, SpreadsheetsException {
		FeedIterator<Spreadsheet> spreadsheetFeed;
		spreadsheetFeed = spreadsheetsService.getSpreadsheets(keywords,pageOffset,pageSize);

		spreadsheetList=spreadsheetFeed.getEntries();
		List<CatalogEntry> catList = new ArrayList<CatalogEntry>();
		int count=0;
		for (Spreadsheet spreadsheet : spreadsheetList) {
			// Entry ids are the position within this page, "1" up to the page length, so they
			// restart at "1" on every page and are not unique across pages.
			catList.add(new GDocsCatalogEntry(spreadsheet,""+(++count)));
		}

		return catList;
	}
	
	/**
	 * Steps back one page but never below row 1, e.g. 21 → 1 and 1 → 1.
	 */
	public List<CatalogEntry> prevPage() throws IOException {
		pageOffset=Math.max(1, pageOffset-pageSize);
		try {
			return openPage();
		} catch (SpreadsheetsException e) {
			throw new IOException(e.toString());
		}
	}

	public List<CatalogEntry> prevPage(String searchKey) throws IOException {
		pageOffset=Math.max(1, pageOffset-pageSize);
		try {
			return openPage(searchKey);
		} catch (SpreadsheetsException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Read-only view of one spreadsheet that keeps only its title; the other fields are filled
	 * locally rather than taken from the spreadsheet.
	 */
	private class GDocsCatalogEntry implements CatalogEntry {
		private final String id;
		private final String name;
		private final String date;
		private final float rating;

		public GDocsCatalogEntry(Spreadsheet spreadsheet, String catalogEntryId) {
			this.name=spreadsheet.getTitle();
			this.id=catalogEntryId;
			// The date is when this entry was built, not when the spreadsheet changed, and the
			// rating is always 0.
			date=new Date().toString();
			rating=0;
		}

		public String getDate() {			 
			return date;
		}

		public String getId() {			 
			return id;
		}

		public String getTitle() {			 
			return name;
		}

		public float getRating() {			 
			return rating;
		}
		
		@Override
		public String toString() {
			return name+" ("+rating+")";
		}
	}
}
