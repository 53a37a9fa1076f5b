/*
 * Robolectric tests drive the add screen, the form screen and the broadcast-driven login against a
 * local HTTP server, with schemas and access points stored in the app's database. The helpers act
 * as the system. connectTo marks a WiFi connection as complete in the shadow managers and then
 * sends the network-state broadcast. insertSchema writes a schema row directly. token reads the
 * server's form token from the redirect that check.php returns before any login. Every test that
 * starts a server keeps it in the server field, so stopServer shuts it down after that test.
 */
package com.dalnovik.wifiautoconnect;

import static com.dalnovik.wifiautoconnect.ServerJobsTest.dialog;
import static com.dalnovik.wifiautoconnect.ServerJobsTest.openAddScreen;
import static com.dalnovik.wifiautoconnect.ServerJobsTest.row;
import static com.dalnovik.wifiautoconnect.ServerJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.StubServer;

/** Scan, join, read the login page, fill the form, log in on connect. */
@RunWith(RobolectricTestRunner.class)
public class WiFiJobsTest {
	/**
	 * The host root of the hotspot joined with the form's action "/login". Every schema read from
	 * the hotspot's pages is expected to end up with this address.
	 */
	static final String LOGIN_URL = "http://login.hotspot.example/login";
	private final Context context = RuntimeEnvironment.getApplication();
	private final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	/**
	 * Stays null in tests that start no server. Each test that starts one assigns it here so the
	 * After method can stop it.
	 */
	private StubServer server;

	@After
	public void stopServer() {
		// Tests such as storedSchemasOpenTheirFormOrAreDeletedWithTheirAccessPoints never start a
		// server, so without this check the After method would fail on null.
		if (server != null) {
			server.stop();
		}
	}

	/** Plays the system: the phone is on the network and the state broadcast goes out. */
	static void connectTo(String ssid) {
		Context context = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// The SSID together with the COMPLETED state makes the shadow connection info look like a
		// finished association.
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// The info is marked CONNECTED and available for TYPE_WIFI.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The info is set both per type and as the active network, so code asking either way sees
		// WiFi.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(manager).setActiveNetworkInfo(wifi);
		// The broadcast is sent last, after both shadows are set, so a receiver that reads the
		// connection while handling it already sees the SSID as connected.
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	/** The hidden token of the stand-in's login form, read from its redirect. */
	static String token() {
		URLLoader loader = new URLLoader();
		// The server redirects this page until a login is recorded for the caller, so this only
		// yields a token in tests with an account that have not logged in yet.
		loader.getURL("http://www.server.example/wifiautoconnect/check.php");
		// The greedy ".*token=" drops everything up to and including the last "token=", leaving
		// only the token.
		return loader.getRedirectURL().replaceFirst(".*token=", "");
	}

	static int insertSchema(String ssid, int type, String method, String url, String fields, String mapping) {
		// The schema is built with id 0 and inserted by create(). ContentUris.parseId takes the
		// numeric last segment of the returned URI, which is the new row's id, and narrows it to
		// int.
		Schema schema = new Schema(RuntimeEnvironment.getApplication(), 0);
		schema.setSSID(ssid);
		schema.setType(type);
		schema.setMethod(method);
		schema.setUrl(url);
		schema.setFields(fields);
		schema.setMapping(mapping);
		return (int) ContentUris.parseId(schema.create());
	}

	private Intent startedForm(NewAccessPointActivity activity) throws Exception {
		// getNextStartedActivity removes the intent from the shadow's queue, so a second call on
		// the same activity sees the next start, not this one.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(FormActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void addScreenListsOpenNetworksOnceSortedAndRescans() throws Exception {
		// "Cafe" appears twice in the scan and "Airport" once, yet only two rows appear, in
		// alphabetical order, so duplicates are collapsed and names sorted.
		NewAccessPointActivity activity = openAddScreen("Cafe", "Airport", "Cafe");
		LinearLayout list = (LinearLayout) activity.findViewById(R.id.wifi_list);
		assertEquals(2, list.getChildCount());
		assertEquals("Airport", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals("Cafe", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());

		// The new results hold only a WPA2 network. After the refresh and the scan-results
		// broadcast the list shows just the no_wifi placeholder, so secured networks are not
		// offered.
		android.net.wifi.ScanResult secured = new android.net.wifi.ScanResult();
		secured.SSID = "Home";
		secured.capabilities = "[WPA2-PSK-CCMP][ESS]";
		shadowOf(wifiManager).setScanResults(java.util.Collections.singletonList(secured));
		activity.findViewById(R.id.refresh_button).performClick();
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		waitFor(() -> list.getChildCount() == 1);
		assertEquals(context.getString(R.string.no_wifi), ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
	}

	/** From the add screen: picks Cafe, joins it and returns the schema read from its login page. */
	private Schema schemaFromTheLoginPage() throws Exception {
		NewAccessPointActivity activity = openAddScreen("Cafe");
		// Clicking the row must make the app enable a network before the connection is simulated.
		// Only then does the app load the login page and start the form with the new schema's id.
		row(activity, R.id.wifi_list, 0).performClick();
		waitFor(() -> shadowOf(wifiManager).getLastEnabledNetwork() != null);
		connectTo("Cafe");
		return new Schema(context, startedForm(activity).getIntExtra("id", 0));
	}

	@Test
	public void pickingANetworkJoinsItAndTurnsItsLoginPageIntoASchema() throws Exception {
		// With an account set, check.php redirects to the hotspot until a login succeeds, which is
		// how the app finds the login page.
		server = StubServer.start("--account", "bob:secret");
		Schema schema = schemaFromTheLoginPage();
		assertEquals("Cafe", schema.getSSID());
		assertEquals(LOGIN_URL, schema.getUrl());
		assertEquals("post", schema.getMethod());
		// The inputs are kept in form order: the text and password inputs become %id and %pass,
		// while the hidden token and the submit button keep their literal values.
		assertEquals("user=%id&token=" + token() + "&password=%pass&go=Login", schema.getFields());
		// In every mapping in these tests the leading number equals the count of name:type:label
		// entries that follow: 0, 1, 2 or 3.
		assertEquals("2;%id:text:%id;%pass:password:%pass", schema.getMapping());
		FormActivity form = Robolectric.buildActivity(FormActivity.class, new Intent(context, FormActivity.class).putExtra("id", schema.getID())).setup().get();
		LinearLayout fields = (LinearLayout) form.findViewById(R.id.form_list);
		// Ids 100 and 101 hold the two mapped inputs. The CheckBox 1001 is the one whose click
		// switches the password field to a visible single-line transformation in the form test
		// below.
		assertTrue(fields.findViewById(100) instanceof EditText);
		assertTrue(fields.findViewById(101) instanceof EditText);
		assertTrue(fields.findViewById(1001) instanceof CheckBox);
	}

	private NewAccessPointActivity askForTheAddress(String url) throws Exception {
		// The phone is already on Cafe before the row is clicked, and the app then asks for an
		// address in a dialog with an EditText.
		connectTo("Cafe");
		NewAccessPointActivity activity = openAddScreen("Cafe");
		row(activity, R.id.wifi_list, 0).performClick();
		waitFor(() -> dialog() != null && shadowOf(dialog()).getView() instanceof EditText);
		// The server starts only after the dialog shows, so the typed address is fetched from a
		// running server while anything fetched earlier had none to answer.
		server = StubServer.start("--account", "bob:secret");
		((EditText) shadowOf(dialog()).getView()).setText(url);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return activity;
	}

	@Test
	public void withNoLoginPageDetectedTheAddressIsAskedFor() throws Exception {
		// The form's action "/login" goes after the host, not after the page's path.
		NewAccessPointActivity activity = askForTheAddress("http://login.hotspot.example/portal.html");
		// The page at /portal.html posts to "/login", and the saved URL is LOGIN_URL, which shows
		// the action is resolved against the host.
		Schema schema = new Schema(context, startedForm(activity).getIntExtra("id", 0));
		assertEquals(LOGIN_URL, schema.getUrl());
	}

	@Test
	public void anUnsupportedPageIsSavedForASupportRequest() throws Exception {
		NewAccessPointActivity activity = askForTheAddress("http://login.hotspot.example/terms.html");
		// Waits until the current dialog holds the error view before reading its text.
		waitFor(() -> dialog().getWindow().getDecorView().findViewById(R.id.error) != null);
		assertEquals(context.getString(R.string.error_not_supported), ServerJobsTest.dialogText(R.id.error));
		// The saved file starts with "URL: ", the address with a trailing slash added, a "==="
		// line and the page. Each script follows under "Javascript (n): " with its address and a
		// "====" line.
		String saved = new String(Files.readAllBytes(new SSIDFile(context, "Cafe").getFile().toPath()), "UTF-8");
		assertTrue(saved, saved.startsWith("URL: http://login.hotspot.example/terms.html/\n===\n<html>"));
		assertTrue(saved, saved.contains("Javascript (1): http://login.hotspot.example/terms.js\n====\nfunction accept()"));
		// After a rescan the network's row offers the upload.
		activity.findViewById(R.id.refresh_button).performClick();
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		waitFor(() -> row(activity, R.id.wifi_list, 0).findViewById(R.id.logo).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aNetworkWithNoLoginStoresAFormlessSchemaOnNo() throws Exception {
		// Without an account every check succeeds, so no login page is found and the app asks in a
		// dialog.
		server = StubServer.start();
		connectTo("Cafe");
		NewAccessPointActivity activity = openAddScreen("Cafe");
		row(activity, R.id.wifi_list, 0).performClick();
		waitFor(() -> dialog() != null);
		// Answering with the negative button still stores a schema: type TYPE_NONE_FORM, mapping
		// "0;" and no URL, and the form is opened for it.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Schema schema = new Schema(context, startedForm(activity).getIntExtra("id", 0));
		assertEquals(Schema.TYPE_NONE_FORM, schema.getType());
		assertEquals("0;", schema.getMapping());
		assertFalse(schema.hasUrl());
	}

	@Test
	public void anExistingSchemaForTheSSIDIsUpdatedFromTheDialog() throws Exception {
		server = StubServer.start("--account", "bob:secret");
		// An older GET schema for Cafe already exists. Its dialog lists two items, and item 0
		// rewrites that row in place.
		int id = insertSchema("Cafe", 0, "get", "http://old.example/", "u=%id", "1;%id:text:%id");
		connectTo("Cafe");
		NewAccessPointActivity activity = openAddScreen("Cafe");
		row(activity, R.id.wifi_list, 0).performClick();
		waitFor(() -> dialog() != null && dialog().getListView() != null && dialog().getListView().getCount() == 2);
		shadowOf(dialog()).clickOnItem(0);
		Schema schema = new Schema(context, id);
		assertEquals(LOGIN_URL, schema.getUrl());
		assertEquals("post", schema.getMethod());
		// Exactly one schema row remains, so the update added no second row.
		Cursor cursor = DataBase.getSchemaList(context);
		assertEquals(1, cursor.getCount());
		cursor.close();
	}

	@Test
	public void theFormSavesTheAccessPointAndLogsInWhenOnThatSSID() throws Exception {
		// The password contains '&' and '=', so the stored value shows whether the form encodes
		// them.
		server = StubServer.start("--account", "bob:s&e=cret");
		int id = insertSchema("Cafe", 0, "post", LOGIN_URL, "token=" + token() + "&user=%id&password=%pass",
				"3;%id:text:%id;%pass:password:%pass;remember:checkbox:Remember me");
		connectTo("Cafe");
		FormActivity form = Robolectric.buildActivity(FormActivity.class, new Intent(context, FormActivity.class).putExtra("id", id)).setup().get();
		LinearLayout fields = (LinearLayout) form.findViewById(R.id.form_list);
		((EditText) fields.findViewById(100)).setText("bob");
		EditText password = (EditText) fields.findViewById(101);
		password.setText("s&e=cret");
		fields.findViewById(1001).performClick();
		assertTrue(password.getTransformationMethod() instanceof SingleLineTransformationMethod);
		CheckBox remember = (CheckBox) fields.findViewById(102);
		// The last field passes focus to the OK button and shows the IME Done action, while the
		// password field moves down to 102.
		assertEquals(R.id.ok_button, remember.getNextFocusDownId());
		assertEquals(EditorInfo.IME_ACTION_DONE, remember.getImeOptions());
		assertEquals(102, password.getNextFocusDownId());
		remember.setChecked(true);

		form.findViewById(R.id.ok_button).performClick();
		waitFor(() -> form.isFinishing());
		Cursor cursor = DataBase.getWiFiList(context, "Cafe");
		cursor.moveToFirst();
		assertEquals("Cafe", cursor.getString(cursor.getColumnIndex("name")));
		// Values are URL-encoded under their mapping names: "s&e=cret" becomes "s%26e%3Dcret", and
		// a checked box is stored as "1".
		assertEquals("%id=bob&%pass=s%26e%3Dcret&remember=1", cursor.getString(cursor.getColumnIndex("fields")));
		cursor.close();
		// The app reports connectivity after OK, once the form's login has gone through on the
		// connected SSID.
		assertTrue(new Server(context).checkConnectivity(0));
	}

	@Test
	public void storedSchemasOpenTheirFormOrAreDeletedWithTheirAccessPoints() throws Exception {
		int id = insertSchema("Cafe", 0, "get", LOGIN_URL, "u=%id", "1;%id:text:%id");
		// The access point "Work" is linked to the schema, so deleting the schema should remove it
		// as well.
		AccessPointListTest.insertWiFi("Work", "Cafe", id, "%id=bob");
		NewAccessPointActivity activity = openAddScreen();
		row(activity, R.id.schema_list, 0).performClick();
		assertEquals(id, startedForm(activity).getIntExtra("id", 0));

		// A long click asks for confirmation, and the positive button deletes the schema.
		row(activity, R.id.schema_list, 0).performLongClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the pending main-thread work so that the list is redrawn before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.no_schema), ((TextView) row(activity, R.id.schema_list, 0).findViewById(R.id.name)).getText().toString());
		Cursor cursor = DataBase.getWiFiList(context);
		// An empty WiFi list proves the linked access point went with its schema.
		assertEquals(0, cursor.getCount());
		cursor.close();
	}

	private String title(int id) {
		// Notifications are looked up by id, and the tests pass schema ids. Returns null when
		// nothing was posted under that id.
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void joiningAStoredNetworkLogsInAndNotifies() throws Exception {
		server = StubServer.start("--account", "bob:secret");
		Schema schema = schemaFromTheLoginPage();
		int post = schema.getID();
		// A GET copy of the schema read from the page is stored alongside the POST one, so two
		// schemas exist for Cafe.
		int get = insertSchema("Cafe", schema.getType(), "get", schema.getUrl(), schema.getFields(), schema.getMapping());
		// A carries a wrong password under the POST schema and B the right one under the GET
		// schema, so one login should fail and one succeed.
		AccessPointListTest.insertWiFi("A", "Cafe", post, "%id=bob&%pass=wrong");
		AccessPointListTest.insertWiFi("B", "Cafe", get, "%id=bob&%pass=secret");
		connectTo("Cafe");
		// Waits until the GET schema has a notification and none remains under id 10000.
		waitFor(() -> title(get) != null && title(10000) == null);
		assertEquals("Cafe: " + context.getString(R.string.fail), title(post));
		assertEquals("Cafe: " + context.getString(R.string.ok), title(get));
	}

	@Test
	public void theSupplicantBroadcastLogsInAFormlessSchema() throws Exception {
		server = StubServer.start();
		// A formless schema, whose other columns hold "none", linked to one access point.
		int id = insertSchema("Cafe", Schema.TYPE_NONE_FORM, "none", "none", "none", "0;");
		AccessPointListTest.insertWiFi("A", "Cafe", id, "none");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Cafe");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		// Unlike connectTo, the connection info gets an address and the ConnectivityManager shadow
		// is left untouched. Only the supplicant-state broadcast is sent, and the login must still
		// run.
		shadowOf(info).setInetAddress(java.net.InetAddress.getLoopbackAddress());
		shadowOf(wifiManager).setConnectionInfo(info);
		context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		waitFor(() -> title(id) != null);
		assertEquals("Cafe: " + context.getString(R.string.ok), title(id));
	}
}
