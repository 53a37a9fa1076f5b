/*
 * Exercises the content provider that serves the schema and wifi tables through the
 * ContentResolver: MIME types, per-id queries and deletes, refusal of unknown URIs, and the
 * upgrade of a version-1 database. Rows are inserted with AccessPointListTest's helpers. The
 * upgrade case writes the old tables by hand before any provider access, then opens the data
 * through Schema.
 */
package com.dalnovik.wifiautoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The content provider that the manifest registers for both tables. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	/**
	 * Queries every column of the URI with no selection and closes the cursor before returning the
	 * row count.
	 */
	private int count(Uri uri) {
		Cursor cursor = resolver.query(uri, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void queriesByIdAndCascadesASchemaToItsAccessPoints() {
		long cafe = ContentUris.parseId(AccessPointListTest.insertSchema("Cafe", "u=%id", "1;%id:text:%id"));
		long hotel = ContentUris.parseId(AccessPointListTest.insertSchema("Hotel", "u=%id", "1;%id:text:%id"));
		AccessPointListTest.insertWiFi("A", "Cafe", cafe, "%id=a");
		AccessPointListTest.insertWiFi("B", "Cafe", cafe, "%id=b");
		Uri kept = AccessPointListTest.insertWiFi("C", "Hotel", hotel, "%id=c");
		// A schema id URI reports the item type, and the whole wifi table URI reports the
		// directory type.
		assertEquals(DataBase.SchemaTable.CONTENT_ITEM_TYPE, resolver.getType(ContentUris.withAppendedId(DataBase.SchemaTable.CONTENT_ID_URI_BASE, cafe)));
		assertEquals(DataBase.WiFiTable.CONTENT_TYPE, resolver.getType(DataBase.WiFiTable.CONTENT_URI));

		Cursor cursor = DataBase.getSchema(context, (int) hotel);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("Hotel", cursor.getString(cursor.getColumnIndex("ssid")));
		cursor.close();

		// Deleting the Cafe schema by its id URI reports one row and also removes access points A
		// and B, which referred to it, so only C is left.
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(DataBase.SchemaTable.CONTENT_ID_URI_BASE, cafe), null, null));
		assertEquals(1, count(DataBase.WiFiTable.CONTENT_URI));
		assertEquals(1, count(kept));
		// A delete through the whole-table URI leaves the access points.
		resolver.delete(DataBase.SchemaTable.CONTENT_URI, null, null);
		assertEquals(1, count(DataBase.WiFiTable.CONTENT_URI));
	}

	@Test
	public void refusesUnknownUrisAndInsertsOnIdUris() {
		// Both URIs are refused with IllegalArgumentException: a path the provider doesn't know,
		// and a wifi id that is not a number.
		Uri[] refused = {
				Uri.parse("content://" + DataBase.AUTHORITY + "/other"),
				Uri.parse("content://" + DataBase.AUTHORITY + "/wifi/abc") };
		for (Uri uri : refused) {
			try {
				resolver.query(uri, null, null, null, null);
				fail("query " + uri);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// Insert accepts only a table URI; an id URI is refused.
			resolver.insert(ContentUris.withAppendedId(DataBase.WiFiTable.CONTENT_ID_URI_BASE, 1), new ContentValues());
			fail("insert on an id URI");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void upgradesAVersionOneDatabase() {
		// Builds the version-1 tables in the file the provider uses; the schema table has no
		// mapping column.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("wifiautoconnect"), null);
		old.execSQL("CREATE TABLE schema (_id INTEGER PRIMARY KEY AUTOINCREMENT, ssid TEXT, type INTEGER, method TEXT, url TEXT, fields TEXT);");
		old.execSQL("CREATE TABLE wifi (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ssid TEXT, schema INTEGER, fields TEXT);");
		old.execSQL("INSERT INTO schema (ssid, type, method, url, fields) VALUES ('Old', 0, 'get', 'none', 'u=%id');");
		old.setVersion(1);
		old.close();

		// Opening the schema through the provider upgrades the file from version 1.
		Schema schema = new Schema(context, 1);
		assertEquals("Old", schema.getSSID());
		// A row carried over from version 1 reads 0 for both source and sid.
		assertEquals(0, schema.getSource());
		assertEquals(0, schema.getSID());
		// The mapping column exists and, empty, is derived from the fields and saved.
		assertEquals(1, schema.parseMapping());
		assertTrue(new Schema(context, 1).getMapping().startsWith("1;%id:text:%id"));
	}
}
