/*
 * Stores card decks, cards, per-deck metadata, scores, saved quiz state, premium pack details and
 * in-app purchases in one SQLite database, and offers deck queries plus generic query, insert,
 * update and delete calls. The database is opened lazily: doReadOperation and doWriteOperation
 * open it through the nested helper on first use and then run the caller's DbOperation. The query
 * methods read mDb directly, so they assume such an operation has already opened it. getDeckList
 * loads each deck through GFlashDbClient and sorts the result.
 */
package com.selretro.gflashplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Database access helper for card decks, cards, metadata, scores, quiz state,
 * premium packs and in-app purchases.
 */
public class GFlashDbAdapter {

    private static final String DATABASE_NAME = "gflash.db";
    /**
     * Both onCreate and onUpgrade run the same "create table if not exists" statements, so raising
     * this number only adds tables that are not present yet; existing tables keep their columns.
     */
    private static final int DATABASE_VERSION = 9;

    /**
     * Stays null until the first doDbOperation; that null check is what makes the database open
     * only once per adapter.
     */
    private DatabaseHelper mDbHelper = null;

    /**
     * Set by openForWrite; every query, insert, update and delete method dereferences it, so none
     * of them may run before the first doReadOperation or doWriteOperation.
     */
    private SQLiteDatabase mDb;
    protected final Context mCtx;
    
    /**
     * Static count of doDbOperation calls in progress across all adapters; a value above one means
     * an operation began while another was still running, for example a nested call from inside
     * doOperation.
     */
    public static int openOperations = 0;

    /**
     * Database creation sql statement
     */
    private static final String SCHEMA_VERSION_8 = 
    	"create table if not exists Deck ( _id integer primary key autoincrement," +
    		 " title varchar not null," +
    		 " uuid varchar, rating float)";

    private static final String DB_TABLE_DECK = "Deck";
    
    /**
     * The _id column here, and in MetaData, Score and State, holds the owning deck's id, not the
     * row's own key; deleteDeck and fetchCardSetInfo match on it.
     */
    private static final String DB_TABLE_CARD_CREATE_SQL = 
    	"create table if not exists Card ( cardId integer primary key autoincrement," +
    	" _id integer not null, " +
    	" front text not null, back text not null)";

    private static final String DB_TABLE_CARD = "Card";

    private static final String DB_TABLE_METADATA_CREATE_SQL = 
    	"create table if not exists MetaData ( metaId integer primary key autoincrement," +
    	" _id integer not null, " +
    	" key varchar not null, value varchar not null)";
    private static final String DB_TABLE_METADATA = "MetaData";    
    
    private static final String DB_TABLE_SCORE_CREATE_SQL = 
    	"create table if not exists Score ( scoreId integer primary key autoincrement," +
    	" _id integer not null, " +
    	" score float not null, timeTaken timestamp default current_timestamp)";
    
    /**
     * The order, score, correct and incorrect lists are each stored as a single string column.
     */
    private static final String DB_TABLE_STATE_CREATE_SQL = 
    	"create table if not exists State ( stateId integer primary key autoincrement," +
    	" _id integer not null, " +
    	" current integer not null," +
    	" quiz_mode VARCHAR not null," +
    	" order_list VARCHAR not null," +
    	" score_list VARCHAR null," +
    	" correct_list VARCHAR null," +
    	" incorrect_list VARCHAR null)";   
    
    private static final String DB_TABLE_PREMIUM_PACKS = "PremiumPacks";
    private static final String DB_PURCHASES_TABLE = "InAppPurchases";
    
    private static final String TAG = "gflash";
 
    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public GFlashDbAdapter(Context ctx) {
        this.mCtx = ctx;
		Log.d(TAG, "constructed GFlashDbAdapter " + ctx);
		// Prints the current stack for every construction, so each place that creates an adapter
		// shows up in the log.
		Thread.dumpStack();
    }
    
    /**
     * The context argument is ignored; the shared adapter comes from Application.getDB().
     */
    public static GFlashDbAdapter getInstance( Context ctx) {
    	return Application.getDB();    	
    }
    
    /**
     * getWritableDatabase runs onCreate for a new file or onUpgrade when the stored version is
     * below DATABASE_VERSION, before returning.
     */
    private GFlashDbAdapter openForWrite() throws SQLException {

    	mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
       
		Log.d(TAG, "got writable database" );
    	return this;
    }
    
    private long insert( String tableName, ContentValues values) {
    	return mDb.insert( tableName, null, values);
    }
    
    /**
     * The id is bound as the single ? argument, so where must contain exactly one placeholder.
     */
    private long delete( String tableName, String where, String id) {
    	String selection[] = { id};
    	return mDb.delete( tableName, where, selection);
    }
    
    private long delete( String tableName, String where, long rowId) {
    	return delete( tableName, where, Long.toString( rowId));
    }
    
    /**
     *  Return the deck ids whose metadata has an exact match for the key and value.
     *  
     * @param key
     * @param value
     * @return
     */
    public Cursor queryMetaValues( String key, String value) {
    	// Yields one _id column with one row per matching metadata row, so a deck holding the same
    	// key and value twice appears twice; the caller must close the cursor.
    	String where = "select _id from MetaData where key=? and value=?";
    	String[] whereArgs = { key, value};
    	
		Log.d(TAG, "in GFlashDbAdapter.queryMetaValues for key=" + key + " value=" + value +  ".");
    	return mDb.rawQuery( where, whereArgs);
    }
    
    /**
     * Deletes the deck with its cards and metadata.
     * 
     * @param deckId
     * @return true if any rows were deleted
     */
    public boolean deleteDeck( long deckId) {
    	// Children are removed before the deck row; counter sums rows from all three tables, so a
    	// deck with 5 cards and 2 metadata rows gives 1 + 5 + 2 = 8.
    	long counter = delete( DB_TABLE_CARD, "_id=?", deckId);
    	counter += delete( DB_TABLE_METADATA, "_id=?", deckId);
    	counter += delete( DB_TABLE_DECK, "_id=?", deckId);    	
    	
		Log.d( TAG, " deleteDeck deleted " + counter + " rows");
    	
    	return counter > 0;
    }

    /**
     * Return a sorted list of all decks in the database
     * 
     * @return list of all decks
     */
    public List<GWhizCardDeck> getDeckList( Context context) {
    	List<GWhizCardDeck> result = new ArrayList<GWhizCardDeck>();
    	Cursor c = null;
    	try {
	    // Only ids are read here; each deck is then built by GFlashDbClient.fetchCardSet, one
	    // further lookup per deck.
	    c = mDb.rawQuery( "select Deck._id from Deck", null);
	    
	    if( c.moveToFirst()) {
	    	do {
	    		int idx = c.getInt( 0);
	    		GWhizCardDeck set = GFlashDbClient.fetchCardSet( context, idx, false);
	    		result.add( set);
	    	} while( c.moveToNext());
	    }
    } finally {
    	if( c != null) {
    		c.close();
    	}
    }
    
    // Resulting order: source "premiumlib" first, then "sample", then tagged decks before untagged
    // ones. Tags sort alphabetically, titles sort within the same tag, and untagged decks sort by
    // descending id. getSource must not return null, since equals is called on it.
    Collections.sort( result, new Comparator<GWhizCardDeck>() {
    	@Override
    	public int compare( GWhizCardDeck lhs, GWhizCardDeck rhs) {
    		String l = lhs.getSource();
    		String r = rhs.getSource();
    		
    		// look for source to determine returned result
    		if( !l.equals( r)) {
    			if( l.equals( "premiumlib")) {
    				return -1;
    			} else if( r.equals( "premiumlib")) {
    				return 1;
    			} else if( l.equals("sample")) {
    				return -1;
    			} else if( r.equals( "sample")) {
    				return 1;
    			}
    		}
    		
    		// sources don't decide the order, so now let's consider premium tags
    		String ltags = lhs.getPremiumTag();
    		String rtags = rhs.getPremiumTag();
    		if( ltags == null && rtags == null) {
    			// Newest first: with lhs id 3 and rhs id 7 this gives 7 - 3 = 4, so deck 7 sorts
    			// before deck 3.
    			return (int) (rhs.getId() - lhs.getId());
    		}
    		
    		// clearly one or both is not null here
    		if( ltags == null) {
    			return 1;	// left hand is user's deck, right is premium
    		} else if( rtags == null) {
    			return -1;
    		}
    		
    		// at this point ltags and rtags have values
    		if( ltags.equals( rtags)) {
    			return lhs.getTitle().compareTo( rhs.getTitle());
    		} else {
    			return ltags.compareTo( rtags);
    		}
    	}
    });
    	
    return result;
}
    
    public GWhizCardDeck fetchCardSetInfo( long id) {
  	    // The two scalar subqueries return the deck's card count and its average score in the same
  	    // row as the title and uuid.
  	    String sql = 
    		  "select _id, title, uuid, (select count(*) from Card where Card._id=Deck._id) as \"Count\", (select avg(score) from Score where Score._id=Deck._id) as \"Ave\" from Deck where _id=?";
  	    String[] whereArgs = { Long.toString( id) };	
        Cursor c = null;
        GWhizCardDeck card;
        String title;
        String uuid;
        int count;
        float score;
        try {
      	    c = mDb.rawQuery( sql, whereArgs);
      	    // No deck with that id gives null; the finally block still closes the cursor.
      	    if( !c.moveToFirst()) {
      		    return null;
      	    }
      	    title = c.getString( 1);
      	    uuid = c.getString( 2);
      	    count = c.getInt( 3);
      	    score = c.getFloat( 4);

     	    Log.d( TAG, " fetchCardSet title=" + title + " aveScore=" + score);
      	    card = new GWhizCardDeck( id, uuid, title, count, score);
      	    
        } finally {
        	c.close();
        }
        return card;
    }
    
    /**
     * No groupBy or having is passed; the caller owns and must close the returned cursor.
     */
    public Cursor genericQuery( String tablename, String columns[], String whereClause, String[] whereArgs, String orderBy) {
    	return mDb.query( tablename, columns, whereClause, whereArgs, null, null, orderBy);
    }
    
    public long genericInsert( String table, ContentValues values) {
		Log.d( TAG, "GFlashDbAdapter.genericInsert tableName=" + table + " values=" + values);
    	return insert( table, values);
    }
    
    public int genericUpdate( String tablename, ContentValues values, String whereClause, String[] whereArgs) {
    	return mDb.update( tablename, values, whereClause, whereArgs);
    }
    
    public int genericDelete( String tableName, String whereClause, String[] whereArgs) {
    	return mDb.delete( tableName, whereClause, whereArgs);
    }
    
    public boolean isPurchased( String productId) {
    	boolean retVal = false;
    	 try {
	    	// productId is UNIQUE in this table, so at most one row can match.
	    	String sql = "select productId from " + DB_PURCHASES_TABLE + " where productId=?";
	    	String[] args = { productId }; 
	    	Cursor c = mDb.rawQuery( sql, args);
			try {
			    if( c.moveToFirst()) {
			    	retVal = true;
			    }
			} finally {
				c.close();
			}
    	 
    	 } catch( Throwable e) {
    		 Log.e( TAG, "isPurchased Failed: " + e, e);
    		 // don't know, so retVal = false;
    	 }    	
    	return retVal;
    }    

    /**
     * Callback run after the database is open; doReadOperation hands its return value back, while
     * doWriteOperation discards it.
     */
    static interface DbOperation {
    	public Object doOperation();
    }

    /**
     * Runs the operation, opening the database first if it isn't open yet.
     */
    public synchronized void doWriteOperation( DbOperation dbOp) {
    	doDbOperation( true, dbOp);
    }
    
    /**
     * Runs the operation, opening the database first if it isn't open yet,
     * and returns the operation's result.
     */
    public synchronized Object doReadOperation( DbOperation dbOp) {
    	return doDbOperation( false, dbOp);
    }
    
    /**
     * The write flag is only logged; both paths open the same writable database.
     */
    private Object doDbOperation( boolean write, DbOperation dbOp) {
    	openOperations++;
		Log.d( TAG, "vvvvvvvvvvvvvvvvv   starting doDbOperation vvvvvvvvvvvvvvvvvv " + openOperations);
		try {
			if( openOperations > 1) {
				// more than once open at the same time.
				Thread.dumpStack();
			}
			
			Log.d( TAG, openOperations + "doDbOperation write=" + write + " this=" + this +" mDb=" + mDb);
			
			// Only the first call opens the database; later calls reuse mDb and mDbHelper.
			if( mDbHelper == null) {
				openForWrite();
			}
			return dbOp.doOperation();
			
		} finally {
			// Decrementing in finally keeps the counter balanced when the operation throws.
			openOperations--;
			Log.d( TAG, "^^^^^^^^^^^^^^^^^^^ ending doDbOperation ^^^^^^^^^^^^^^^^^ " + openOperations);
		}
	}
    
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	
        	// A new database gets the same tables that an upgrade would add.
        	createSchema( db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d( TAG, "Upgrading database from version " + 
                               oldVersion + " to "
                               + newVersion);
        	
        	createSchema( db);
        }
        
        
        private void createSchema( SQLiteDatabase db ) {
        	// Creates the Deck table; its _id is the key that every other deck-related table
        	// refers to.
        	db.execSQL( SCHEMA_VERSION_8);      
            db.execSQL( DB_TABLE_CARD_CREATE_SQL);
            db.execSQL( DB_TABLE_METADATA_CREATE_SQL);
            db.execSQL( DB_TABLE_SCORE_CREATE_SQL);
            db.execSQL( DB_TABLE_STATE_CREATE_SQL);
        	db.execSQL("create table if not exists " + DB_TABLE_PREMIUM_PACKS + " ( itemCode integer not null," +
    				" minAppVersion REAL not null," +
    				" tag VARCHAR not null," +
    				" displayName VARCHAR not null," +
    				" contentVersion REAL not null," +
    				" detailText VARCHAR not null," +
    				" seenVersion REAL," +
    				" lastInstalledVersion REAL)");
        	// The UNIQUE constraint makes a second insert of the same productId fail, so each
        	// product is recorded once.
        	db.execSQL("create table if not exists " + DB_PURCHASES_TABLE + " ( productId VARCHAR not null UNIQUE)");
        }
    }
}
