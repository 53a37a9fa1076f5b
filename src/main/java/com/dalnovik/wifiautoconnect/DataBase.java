/*
 * Defines two tables under one content authority: schema rows describe how to connect, and wifi
 * rows hold saved networks that point at a schema row by its id. DatabaseHelper creates the
 * version 3 tables on a fresh install and adds the missing columns to older files. SimpleProvider
 * maps the four URI shapes (each table as a whole or one row by numeric id) to SQLite queries,
 * inserts, deletes and updates, and notifies observers after every write. The static helpers build
 * those URIs and projections and query through the ContentResolver.
 */
package com.dalnovik.wifiautoconnect;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.database.DatabaseUtilsCompat;

import java.util.HashMap;

//Database class whose SimpleProvider extends the ContentProvider class to enable data exchange between program components,
//such as database, activities and interface components.
public class DataBase {
	
	/**
	 * Every content URI and every UriMatcher pattern below is built from this authority, so the
	 * provider answers only URIs that carry it.
	 */
	public static final String AUTHORITY = "com.dalnovik.wifiautoconnect";
	
    public static final class WiFiTable implements BaseColumns {

        private WiFiTable() {}

        public static final String TABLE_NAME = "wifi";           
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);           
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");
        /**
         * Both tables return the same MIME types, so getType tells a collection from a single row
         * but not one table from the other.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.wifiautoconnect";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.wifiautoconnect"; 

        // Table columns
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_FIELDS = "fields";
        public static final String COLUMN_SSID = "ssid";
        /**
         * Holds the _ID of a schema row; deleting that schema through its id URI also deletes
         * every wifi row whose value equals that id.
         */
        public static final String COLUMN_SCHEMA = "schema"; //schema id

        public static final String DEFAULT_SORT_ORDER = "";
    }
        
    public static final class SchemaTable implements BaseColumns{

        private SchemaTable() {}

        public static final String TABLE_NAME = "schema";           
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);           
        /**
         * Same scheme as the wifi base: appending id 3 gives .../schema/3.
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.wifiautoconnect";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.wifiautoconnect"; 

        // Table columns
        public static final String COLUMN_SSID = "ssid";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_METHOD = "method";
        public static final String COLUMN_URL = "url";
        public static final String COLUMN_FIELDS = "fields";
        /**
         * Mapping and source were added in version 2 and sid in version 3; onCreate and onUpgrade
         * must both be kept in step with this list.
         */
        public static final String COLUMN_MAPPING = "mapping";
        public static final String COLUMN_SOURCE = "source";
        public static final String COLUMN_SID = "sid";

        public static final String DEFAULT_SORT_ORDER = "";
    }
    
    /**
     * This class helps open, create, and upgrade the database file.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "wifiautoconnect";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so
         * every increase needs a matching step there.
         */
        private static final int DATABASE_VERSION = 3;

        DatabaseHelper(Context context) {

        	//Calls database from SQLite using the standard builder.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install creates the mapping, source and sid columns directly, reaching the
            // same column set that onUpgrade gives older files.
            db.execSQL("CREATE TABLE " + SchemaTable.TABLE_NAME + " (" 
                    + SchemaTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
            		+ SchemaTable.COLUMN_SSID + " TEXT, " 
            		+ SchemaTable.COLUMN_TYPE + " INTEGER, " 
                    + SchemaTable.COLUMN_METHOD + " TEXT, " 
            		+ SchemaTable.COLUMN_URL + " TEXT, " 
            		+ SchemaTable.COLUMN_FIELDS + " TEXT, " 
            		+ SchemaTable.COLUMN_MAPPING + " TEXT, "
                    + SchemaTable.COLUMN_SOURCE + " INTEGER, "
                    + SchemaTable.COLUMN_SID + " INTEGER);"); 
            db.execSQL("CREATE TABLE " + WiFiTable.TABLE_NAME + " (" 
            		+ WiFiTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
            		+ WiFiTable.COLUMN_NAME + " TEXT, " 
            		+ WiFiTable.COLUMN_SSID + " TEXT, " 
            		+ WiFiTable.COLUMN_SCHEMA + " INTEGER, " 
            		+ WiFiTable.COLUMN_FIELDS + " TEXT);");    
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The steps are separate ifs, not else-ifs, so they add up: a version 1 file runs both
            // blocks, and a version 2 file runs only the sid step.
            if(oldVersion < 2){
	            db.execSQL("ALTER TABLE schema ADD COLUMN mapping TEXT;");
                db.execSQL("ALTER TABLE schema ADD COLUMN source INTEGER DEFAULT 0;");
            }

            if(oldVersion < 3){
                db.execSQL("ALTER TABLE schema ADD COLUMN sid INTEGER DEFAULT 0;");
            }
        }
    }
    
    public static class SimpleProvider extends ContentProvider {
        
    	/**
    	 * Turns an incoming URI into one of the four codes below, or NO_MATCH.
    	 */
    	private final UriMatcher mUriMatcher;
        /**
         * Each map lists the columns a query may request on its table; a new column must be added
         * here as well as in onCreate, or queries for it are refused by SQLiteQueryBuilder.
         */
        private final HashMap<String, String>  mSchemaProjectionMap;
        private final HashMap<String, String>  mWiFiProjectionMap;

        /**
         * The "#" patterns match only a numeric last segment, so a URI such as wifi/abc gets
         * NO_MATCH and each operation throws IllegalArgumentException.
         */
        private static final int SCHEMA = 1;
        private static final int SCHEMA_ID = 2;
        private static final int WIFI = 3;
        private static final int WIFI_ID = 4;

        public SimpleProvider(){
        	mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            mUriMatcher.addURI(AUTHORITY, SchemaTable.TABLE_NAME, SCHEMA);
            mUriMatcher.addURI(AUTHORITY, SchemaTable.TABLE_NAME + "/#", SCHEMA_ID);
            mUriMatcher.addURI(AUTHORITY, WiFiTable.TABLE_NAME, WIFI);
            mUriMatcher.addURI(AUTHORITY, WiFiTable.TABLE_NAME + "/#", WIFI_ID);

            mSchemaProjectionMap = new HashMap<String, String>();
            mWiFiProjectionMap = new HashMap<String, String>();

            mSchemaProjectionMap.put(SchemaTable._ID, SchemaTable._ID);
            mSchemaProjectionMap.put(SchemaTable.COLUMN_SSID, SchemaTable.COLUMN_SSID);
            mSchemaProjectionMap.put(SchemaTable.COLUMN_TYPE, SchemaTable.COLUMN_TYPE);
            mSchemaProjectionMap.put(SchemaTable.COLUMN_METHOD, SchemaTable.COLUMN_METHOD);
            mSchemaProjectionMap.put(SchemaTable.COLUMN_URL, SchemaTable.COLUMN_URL);
            mSchemaProjectionMap.put(SchemaTable.COLUMN_FIELDS, SchemaTable.COLUMN_FIELDS);
            mSchemaProjectionMap.put(SchemaTable.COLUMN_MAPPING, SchemaTable.COLUMN_MAPPING);
            mSchemaProjectionMap.put(SchemaTable.COLUMN_SOURCE, SchemaTable.COLUMN_SOURCE);
            mSchemaProjectionMap.put(SchemaTable.COLUMN_SID, SchemaTable.COLUMN_SID);
            
            mWiFiProjectionMap.put(WiFiTable._ID, WiFiTable._ID);
            mWiFiProjectionMap.put(WiFiTable.COLUMN_NAME, WiFiTable.COLUMN_NAME);
            mWiFiProjectionMap.put(WiFiTable.COLUMN_SSID, WiFiTable.COLUMN_SSID);
            mWiFiProjectionMap.put(WiFiTable.COLUMN_SCHEMA, WiFiTable.COLUMN_SCHEMA);
            mWiFiProjectionMap.put(WiFiTable.COLUMN_FIELDS, WiFiTable.COLUMN_FIELDS);
        }

        private DatabaseHelper mOpenHelper;

        @Override
        public boolean onCreate() {
        	//Create new database helper object (to manage opened database file).
            mOpenHelper = new DatabaseHelper(getContext());
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, 
        		String[] selectionArgs, String sortOrder) {
        	
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

            int match = mUriMatcher.match(uri);
            switch (match) {
                case SCHEMA:
                    qb.setTables(SchemaTable.TABLE_NAME);
                    qb.setProjectionMap(mSchemaProjectionMap);
                    break;

                case SCHEMA_ID:
                	qb.setTables(SchemaTable.TABLE_NAME);
                    qb.setProjectionMap(mSchemaProjectionMap);
                    // The id comes from the last path segment, which the "#" pattern has already
                    // checked as numeric, and it is bound as an argument instead of being joined
                    // into the SQL.
                    qb.appendWhere(SchemaTable._ID + "=?");
                    selectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
                    break;               

                case WIFI:
                	qb.setTables(WiFiTable.TABLE_NAME);
                    qb.setProjectionMap(mWiFiProjectionMap);
                    break;

                case WIFI_ID:
                	qb.setTables(WiFiTable.TABLE_NAME);
                    qb.setProjectionMap(mWiFiProjectionMap);
                    qb.appendWhere(WiFiTable._ID + "=?");
                    selectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
                    break;
                    
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

            SQLiteDatabase db = mOpenHelper.getReadableDatabase();

            // No grouping or having clause is used; the caller's projection, selection and sort
            // order pass straight through.
            return qb.query(
                db,            
                projection,    
                selection,     
                selectionArgs,
                null,        
                null,       
                sortOrder);           
        }
        
        @Override
        public String getType(Uri uri) {
            int match = mUriMatcher.match(uri);
            switch(match) {
                case SCHEMA:
                    return SchemaTable.CONTENT_TYPE;  
                case SCHEMA_ID:
                    return SchemaTable.CONTENT_ITEM_TYPE;
                case WIFI:
                    return WiFiTable.CONTENT_TYPE;
                case WIFI_ID:
                    return WiFiTable.CONTENT_ITEM_TYPE;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues initialValues) {
        	
        	String table;
        	Uri baseUri, contentUri;
            
        	SQLiteDatabase db = mOpenHelper.getWritableDatabase();

            ContentValues values;
            // A null argument becomes an empty value set, so the copy below is never null.
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            // Only the two collection URIs accept inserts; an id URI falls to the default branch
            // and throws.
            switch (mUriMatcher.match(uri)) {

            case SCHEMA:
            	table = SchemaTable.TABLE_NAME;
                baseUri = SchemaTable.CONTENT_ID_URI_BASE;
                break;
            case WIFI:
            	table = WiFiTable.TABLE_NAME;
                baseUri = WiFiTable.CONTENT_ID_URI_BASE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            
          	long rowId = db.insert(table, null, values);
          	// SQLiteDatabase.insert returns -1 on failure; on success, row id 5 in the schema
          	// table gives .../schema/5, observers are told of that item URI, and it is returned.
          	// Failure returns null.
          	if (rowId > 0) {
                contentUri = ContentUris.withAppendedId(baseUri, rowId);
                getContext().getContentResolver().notifyChange(contentUri, null);
                return contentUri;
            }
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] whereArgs) {

        	SQLiteDatabase db = mOpenHelper.getWritableDatabase();

            int count;
            String itemID;
            String finalWhere; 

            switch (mUriMatcher.match(uri)) {

            case SCHEMA:
            	count = db.delete(SchemaTable.TABLE_NAME, where, whereArgs);
                break;
                
            case SCHEMA_ID:
            	// The id is parsed as a long, so only digits are joined in; concatenateWhere ANDs
            	// the caller's clause, so schema/3 with "ssid=?" gives "(_id = 3) AND (ssid=?)".
            	itemID = SchemaTable._ID + " = "+ ContentUris.parseId(uri);
            	finalWhere = DatabaseUtilsCompat.concatenateWhere(itemID, where);
            	count = db.delete(SchemaTable.TABLE_NAME, finalWhere, whereArgs);
            	
            	// Wifi rows pointing at the schema are removed only on this single-row path, and
            	// only when the schema row itself was deleted.
            	if (count > 0) {
            		itemID = WiFiTable.COLUMN_SCHEMA + " = "+ ContentUris.parseId(uri);
            		// With a null second clause, concatenateWhere returns the id clause unchanged.
            		finalWhere = DatabaseUtilsCompat.concatenateWhere(itemID, null);
            		db.delete(WiFiTable.TABLE_NAME, finalWhere, null);
            	}
                break;
            case WIFI:
            	count = db.delete(WiFiTable.TABLE_NAME, where, whereArgs);
                break;

            case WIFI_ID:
            	itemID = WiFiTable._ID + " = "+ ContentUris.parseId(uri);
            	finalWhere = DatabaseUtilsCompat.concatenateWhere(itemID, where);
            	count = db.delete(WiFiTable.TABLE_NAME, finalWhere, whereArgs);
            	break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            
            // Observers of the request URI are notified even when no row was deleted.
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
            
        	SQLiteDatabase db = mOpenHelper.getWritableDatabase();

            int count;
            String itemID;
            String finalWhere; 

            switch (mUriMatcher.match(uri)) {

            case SCHEMA:
            	count = db.update(SchemaTable.TABLE_NAME, values, where, whereArgs);
                break;
            // As in delete, the numeric id is ANDed with the caller's clause, and only the
            // matching row of that table is updated.
            case SCHEMA_ID:
            	itemID = SchemaTable._ID + " = "+ ContentUris.parseId(uri);
            	finalWhere = DatabaseUtilsCompat.concatenateWhere(itemID, where);
            	count = db.update(SchemaTable.TABLE_NAME, values, finalWhere, whereArgs);
                break;           
            case WIFI:
            	count = db.update(WiFiTable.TABLE_NAME, values, where, whereArgs);
                break;		
            case WIFI_ID:
            	itemID = WiFiTable._ID + " = "+ ContentUris.parseId(uri);
            	finalWhere = DatabaseUtilsCompat.concatenateWhere(itemID, where);
            	count = db.update(WiFiTable.TABLE_NAME, values, finalWhere, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            }

            // Notification goes to the request URI whatever the count, including zero.
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        }
    }
    
    /**
     * Returns at most one row, since the id URI restricts the query to that _ID; the caller owns
     * the cursor and must close it.
     */
    public static Cursor getSchema(Context context, int id)
    {
        Uri schema = ContentUris.withAppendedId(DataBase.SchemaTable.CONTENT_ID_URI_BASE, id);
		String[] projection = new String[] {
	    	DataBase.SchemaTable._ID,
	    	DataBase.SchemaTable.COLUMN_URL,
	    	DataBase.SchemaTable.COLUMN_TYPE,
	    	DataBase.SchemaTable.COLUMN_METHOD,
	    	DataBase.SchemaTable.COLUMN_SSID,
	    	DataBase.SchemaTable.COLUMN_FIELDS,
	    	DataBase.SchemaTable.COLUMN_MAPPING,
            DataBase.SchemaTable.COLUMN_SOURCE,
            DataBase.SchemaTable.COLUMN_SID
	    	};
		
		return context.getContentResolver().query(schema, projection, null, null, null);
    }
    
    public static Cursor getSchemaList(Context context)
    {
		return getSchemaList(context, null);
    }
    
    /**
     * A null SSID leaves the selection empty and lists every schema; otherwise only rows with
     * exactly that ssid are returned. Rows are ordered by ssid ascending.
     */
    public static Cursor getSchemaList(Context context, String SSID)
    {
    	Uri uri = DataBase.SchemaTable.CONTENT_URI;
    	String selection = null;
    	String[] selectionArgs = null;
    	
		if(SSID != null) {
			selection = DataBase.SchemaTable.COLUMN_SSID + "=?";
			selectionArgs = new String[]{SSID};
		}
		
		String[] projection = new String[] {
				DataBase.SchemaTable._ID, 
				DataBase.SchemaTable.COLUMN_SSID,
                DataBase.SchemaTable.COLUMN_SOURCE,
                DataBase.SchemaTable.COLUMN_MAPPING,
                DataBase.SchemaTable.COLUMN_SID
				};

		return context.getContentResolver().query(uri, projection, selection, selectionArgs, 
				DataBase.SchemaTable.COLUMN_SSID + " ASC");
		
    }
    
    /**
     * Looks up one saved network by _ID; the schema column in the result holds the id to pass to
     * getSchema.
     */
    public static Cursor getWiFi(Context context, int id)
    {
    	Uri wifi = ContentUris.withAppendedId(DataBase.WiFiTable.CONTENT_ID_URI_BASE, id);

    	String[] projection = new String[] {
    			DataBase.WiFiTable._ID,
				DataBase.WiFiTable.COLUMN_NAME, 
				DataBase.WiFiTable.COLUMN_SCHEMA, 
				DataBase.WiFiTable.COLUMN_FIELDS,
				DataBase.WiFiTable.COLUMN_SSID
				};
		
		return context.getContentResolver().query(wifi, projection, null, null, null);
    }
    
    /**
     * Lists every saved network by name, without the schema column that the SSID variant returns.
     */
    public static Cursor getWiFiList(Context context)
    {
		String[] projection = new String[] {
				DataBase.WiFiTable._ID, 
				DataBase.WiFiTable.COLUMN_NAME,
				DataBase.WiFiTable.COLUMN_SSID, 
				DataBase.WiFiTable.COLUMN_FIELDS 
				};
		
		Uri uri = DataBase.WiFiTable.CONTENT_URI;
		return context.getContentResolver().query(uri, projection, null, null, 
				DataBase.WiFiTable.COLUMN_NAME + " ASC");
    }
    
    /**
     * Unlike getSchemaList, a null SSID returns null instead of all rows, so callers must check
     * the result before using it.
     */
    public static Cursor getWiFiList(Context context, String SSID)
    {
    	if(SSID != null)
    	{
			String[] projection = new String[] {
					DataBase.WiFiTable._ID, 
					DataBase.WiFiTable.COLUMN_NAME,
					DataBase.WiFiTable.COLUMN_SSID, 
					DataBase.WiFiTable.COLUMN_SCHEMA, 
					DataBase.WiFiTable.COLUMN_FIELDS 
					};
			
	    	Uri uri = DataBase.WiFiTable.CONTENT_URI;
	    	String selection = WiFiTable.COLUMN_SSID + "=?";
	    	String[] selectionArgs = new String[]{SSID};
	    	
	    	return context.getContentResolver().query(uri, projection, selection, selectionArgs, 
					DataBase.WiFiTable.COLUMN_NAME + " ASC");
    	}
    	else return null;
    	
    }
}
