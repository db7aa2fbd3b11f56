/*
 * Exposes the app database through content URIs under one authority. Every operation takes the
 * shared adapter from Application.getDB and, for reads, updates and deletes, runs inside a
 * DbOperation passed to doReadOperation or doWriteOperation. The UriMatcher singles out a few
 * special cases: deleting a deck by id, checking a purchase, and looking up a meta value. Every
 * other URI treats its last path segment as a table name for generic insert, query, update or
 * delete.
 */
package com.selretro.gflashplus;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.selretro.gflashplus.GFlashDbAdapter.DbOperation;

public class GFlashContentProvider extends ContentProvider {
	private static final String authority = "com.selretro.gflashplus.provider";
	private static final int DECKS=1;
	private static final int DECKS_ID=2;
	private static final int INAPP_PURCHASES=3;
	private static final int INAPP_PURCHASES_ID=4;
	private static final int STATES=5;
	private static final int STATES_ID=6;
	private static final int SCORES=7;
	private static final int META_VALUES=8;
	public static final Uri DECK_URI = uriForPath("decks");
	public static final String VALUE_PARAM_KEY = "value";
	public static final Uri INAPP_PURCHASE_URI = uriForPath("inappPurchases");
	public static final Uri SCORES_URI = uriForPath("score");
	public static final Uri META_VALUES_URI = uriForPath("meta");
	
	/**
	 * In these patterns "#" matches only a numeric segment and "*" matches any single segment.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(authority, "decks", DECKS);
		sUriMatcher.addURI(authority, "decks/#", DECKS_ID);
		sUriMatcher.addURI(authority, "inappPurchases", INAPP_PURCHASES);
		sUriMatcher.addURI(authority, "inappPurchases/*", INAPP_PURCHASES_ID);
		sUriMatcher.addURI(authority, "states", STATES);
		sUriMatcher.addURI(authority, "states/#", STATES_ID);
		sUriMatcher.addURI(authority, "scores", SCORES);
		sUriMatcher.addURI(authority, "meta/*", META_VALUES);
	}

	public static Uri uriForPath(String path) {
		return new Uri.Builder().scheme("content").authority(authority).path(path).build();
	}
	
	@Override
	public boolean onCreate() {
		Log.d("gflash", "GFlashContentProvider.onCreate    !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		return true;
	}					

	@Override
	public int delete(Uri uri, final String selection, final String[] selectionArgs) {
		final GFlashDbAdapter dbAdapter = Application.getDB();
		Log.d("gflash", "GFlashContentProvider.detelete uri="+uri+" selection="+selection+" args="+selectionArgs);
		switch(sUriMatcher.match(uri)) {
		case DECKS_ID:
			// The "#" pattern guarantees a numeric last segment before it is parsed here.
			final long id = Integer.valueOf(uri.getLastPathSegment());
			dbAdapter.doWriteOperation(new DbOperation() {				
				@Override
				public Object doOperation() {
					dbAdapter.deleteDeck(id);
					return null;
				}
			});
			break;
		default:
			// Any other URI deletes from the table named by its last segment, e.g. ".../decks"
			// with the given selection.
			final String tableName = uri.getLastPathSegment();
			dbAdapter.doWriteOperation(new DbOperation() {				
				@Override
				public Object doOperation() {
					dbAdapter.genericDelete(tableName, selection, selectionArgs);
					return null;
				}
			});
		}

		return 0;
	}

	@Override
	public String getType(Uri arg0) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		sUriMatcher.match(uri);
		return genericInsert(uri.getLastPathSegment(), values);
	}

	private Uri genericInsert(String tableName, ContentValues values) {
		GFlashDbAdapter dbAdapter = Application.getDB();
		long rowId = dbAdapter.genericInsert(tableName, values);
		Log.d("gflash", "GFlashContentProvider insert into "+tableName+" at row "+rowId);
		// Default case: return the URI of the new value
		return Uri.withAppendedPath(uriForPath(tableName), Long.toString(rowId));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Log.d("gflash", "In GFlashContentProvider.query for "+uri);
		switch(sUriMatcher.match(uri)) {
		case INAPP_PURCHASES_ID:
			return isPurchased(uri.getLastPathSegment());
		case META_VALUES:
			return queryMetaValues(uri.getLastPathSegment(),uri.getQueryParameter(VALUE_PARAM_KEY));
		default:
			return genericQuery(uri.getLastPathSegment(), projection, selection, selectionArgs, sortOrder);
		}
	}

	private Cursor genericQuery(final String lastPathSegment, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		final GFlashDbAdapter dbAdapter = Application.getDB();
		return (Cursor)(dbAdapter.doReadOperation(new DbOperation() {
			@Override
			public Object doOperation() {
				return dbAdapter.genericQuery(lastPathSegment, projection, selection, selectionArgs, sortOrder);
			}
		}));
	}
	private Cursor queryMetaValues(final String key, final String value) {
		final GFlashDbAdapter dbAdapter = Application.getDB();
		return (Cursor)(dbAdapter.doReadOperation(new DbOperation() {
			@Override
			public Object doOperation() {
				return dbAdapter.queryMetaValues(key, value);
			}
		}));
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		final GFlashDbAdapter dbAdapter = Application.getDB();
		dbAdapter.doWriteOperation(new DbOperation() {				
			@Override
			public Object doOperation() {
				dbAdapter.genericUpdate(uri.getLastPathSegment(), values, selection, selectionArgs);
				return null;
			}
		});
		return 0;
	}

	/**
	 * Wraps the boolean result as 1 or 0 under the name "isPurchased", so callers read a number
	 * rather than a boolean.
	 */
	private Cursor isPurchased(final String productId) {
		final GFlashDbAdapter dbAdapter = Application.getDB();
		return (Cursor)(dbAdapter.doReadOperation(new DbOperation() {
			@Override
			public Object doOperation() {
				boolean isit = dbAdapter.isPurchased(productId);
				Log.d("gflash", "in GFlashContentProvider isPurchased for "+productId+" is "+isit);
				return new SimpleCursor("isPurchased",isit?1:0);
			}
		}));
	}
}
