/*
 * Robolectric tests of the launcher's list of access points, backed by the app's content provider.
 * The static helpers insert schema and access point rows through the ContentResolver, and other
 * test classes reuse them. launch() is called after the inserts, so the activity reads them when
 * its list is built. Each test then taps, long-presses or reads the list's rows and checks the
 * database afterwards.
 */
package com.dalnovik.wifiautoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher's list of stored access points, edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class AccessPointListTest {

	/**
	 * Inserts a simple-form POST schema for the ssid and returns the new row's URI; its last
	 * segment is the id that callers pass to ContentUris.parseId. The mapping starts with a count,
	 * and each entry after a semicolon is name:type:name, e.g. "1;%id:text:%id".
	 */
	static Uri insertSchema(String ssid, String fields, String mapping) {
		ContentValues values = new ContentValues();
		values.put("ssid", ssid);
		values.put("type", Schema.TYPE_SIMPLE_FORM);
		values.put("method", "post");
		values.put("url", "http://login.hotspot.example/login");
		values.put("fields", fields);
		values.put("mapping", mapping);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(DataBase.SchemaTable.CONTENT_URI, values);
	}

	/**
	 * Inserts an access point that points at a schema row id; fields holds the placeholder values
	 * as %name=value pairs joined by &, or "none".
	 */
	static Uri insertWiFi(String name, String ssid, long schema, String fields) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("ssid", ssid);
		values.put("schema", schema);
		values.put("fields", fields);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(DataBase.WiFiTable.CONTENT_URI, values);
	}

	/** Starts the activity that the manifest names as the launcher. */
	static WiFiAutoConnectActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() runs the activity through create, start and resume, so the list is already
		// filled when it is returned.
		return (WiFiAutoConnectActivity) Robolectric.buildActivity(WiFiAutoConnectActivity.class, intent).setup().get();
	}

	static String text(android.view.View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void listsStoredAccessPointsOrThePlaceholder() {
		LinearLayout list = (LinearLayout) launch().findViewById(R.id.list);
		// With no stored access point, the list holds a single placeholder row.
		assertEquals(1, list.getChildCount());
		assertTrue(text(list.getChildAt(0), R.id.description).contains("Add a new access point"));

		long schema = ContentUris.parseId(insertSchema("Cafe", "user=%id&pw=%pass", "2;%id:text:%id;%pass:password:%pass"));
		insertWiFi("Work", "Cafe", schema, "%id=bob&%pass=secret");
		insertWiFi("Airport", "Free", schema, "none");
		// A fresh launch rebuilds the list from the rows now stored; the test expects Airport's
		// row before Work's.
		list = (LinearLayout) launch().findViewById(R.id.list);
		assertEquals(2, list.getChildCount());
		assertEquals("Airport", text(list.getChildAt(0), R.id.name));
		// Airport's fields are "none", so it has no login and its logins view is hidden.
		assertEquals(android.view.View.GONE, list.getChildAt(0).findViewById(R.id.logins).getVisibility());
		assertEquals("Work", text(list.getChildAt(1), R.id.name));
		assertEquals("Cafe", text(list.getChildAt(1), R.id.ssid));
		assertEquals("bob", text(list.getChildAt(1), R.id.login));
	}

	@Test
	public void tapOpensThePrefilledFormAndUpdateRewritesTheRow() {
		long schema = ContentUris.parseId(insertSchema("Cafe", "user=%id&pw=%pass", "2;%id:text:%id;%pass:password:%pass"));
		long wifi = ContentUris.parseId(insertWiFi("Work", "Cafe", schema, "%id=bob&%pass=secret"));
		WiFiAutoConnectActivity main = launch();
		((LinearLayout) main.findViewById(R.id.list)).getChildAt(0).performClick();
		// The tap starts FormActivity through an intent; the test builds that activity from the
		// recorded intent.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(FormActivity.class.getName(), started.getComponent().getClassName());

		FormActivity form = Robolectric.buildActivity(FormActivity.class, started).setup().get();
		LinearLayout fields = (LinearLayout) form.findViewById(R.id.form_list);
		// The form's EditTexts are found by view id: 3 holds the name, and 100 and 101 hold the
		// mapped fields in mapping order.
		assertEquals("Work", ((EditText) fields.findViewById(3)).getText().toString());
		assertEquals("bob", ((EditText) fields.findViewById(100)).getText().toString());
		assertEquals("secret", ((EditText) fields.findViewById(101)).getText().toString());
		assertEquals("Update", text(form.getWindow().getDecorView(), R.id.ok_button));

		((EditText) fields.findViewById(3)).setText("Office");
		((EditText) fields.findViewById(100)).setText("alice");
		// After Update, the form finishes. Only the name and the %id value change; %pass keeps
		// "secret" and the schema id stays the same.
		form.findViewById(R.id.ok_button).performClick();
		assertTrue(form.isFinishing());
		Cursor cursor = DataBase.getWiFi(form, (int) wifi);
		cursor.moveToFirst();
		assertEquals("Office", cursor.getString(cursor.getColumnIndex("name")));
		assertEquals("%id=alice&%pass=secret", cursor.getString(cursor.getColumnIndex("fields")));
		assertEquals(schema, cursor.getLong(cursor.getColumnIndex("schema")));
		cursor.close();
	}

	@Test
	public void longPressAndYesDeletesTheRow() {
		long schema = ContentUris.parseId(insertSchema("Cafe", "user=%id", "1;%id:text:%id"));
		insertWiFi("Work", "Cafe", schema, "%id=bob");
		WiFiAutoConnectActivity main = launch();
		LinearLayout list = (LinearLayout) main.findViewById(R.id.list);
		// A long press opens a confirmation dialog that shows the row's login.
		list.getChildAt(0).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("bob", text(dialog.getWindow().getDecorView(), R.id.login));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The main looper is idled so that work posted after the positive click runs before the
		// checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Cursor cursor = DataBase.getWiFiList(main);
		assertEquals(0, cursor.getCount());
		cursor.close();
		// The first child no longer has a name view, so the list shows the placeholder again.
		assertNull(list.getChildAt(0).findViewById(R.id.name));
	}
}
