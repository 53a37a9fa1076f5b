/*
 * Drives sharing, downloading, support requests and the status page against StubServer, plus the
 * helpers these rely on: JSON extraction and connectivity checks. Background tasks run on their
 * own threads, so tests click a view, then poll with waitFor while idling the main looper until
 * the expected UI or file state appears. The add screen is opened with a faked Wi-Fi scan. Each
 * started server is stopped after the test.
 */
package com.dalnovik.wifiautoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/**
 * Share, download, support requests and the status page against the stand-in server of stubs/,
 * and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set by tests that start a server and stopped after each test; it stays null when a test
	 * starts none.
	 */
	private StubServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Runs the main looper until the condition holds; background tasks run on their own threads. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 400 rounds of 25 ms give roughly ten seconds before the assertion error.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("condition not met in time");
	}

	/** Opens the add screen and plays a scan that finds the given open networks. */
	static NewAccessPointActivity openAddScreen(String... ssids) {
		Context context = RuntimeEnvironment.getApplication();
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			ScanResult result = new ScanResult();
			result.SSID = ssid;
			result.capabilities = "[ESS]";
			results.add(result);
		}
		// Scan results are set before the activity starts. The broadcast then delivers them to its
		// receiver, and idling runs that delivery.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
		NewAccessPointActivity activity = Robolectric.buildActivity(NewAccessPointActivity.class).setup().get();
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static View row(NewAccessPointActivity activity, int list, int index) {
		return ((LinearLayout) activity.findViewById(list)).getChildAt(index);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String dialogText(int id) {
		return ((TextView) dialog().getWindow().getDecorView().findViewById(id)).getText().toString();
	}

	/**
	 * Builds the schema through Schema with id 0 and creates its row with source 1 and the given
	 * sid; returns the new id.
	 */
	static int insertSchema(String ssid, int sid) {
		Schema schema = new Schema(RuntimeEnvironment.getApplication(), 0);
		schema.setSSID(ssid);
		schema.setSID(sid);
		schema.setSource(1);
		schema.setFields("u=%id");
		schema.setMapping("1;%id:text:%id");
		return (int) ContentUris.parseId(schema.create());
	}

	@Test
	public void shareStoresTheServersSidAndHidesTheIcon() throws Exception {
		server = StubServer.start();
		final int id = (int) ContentUris.parseId(AccessPointListTest.insertSchema("Cafe", "token=1&user=%id", "1;%id:text:%id"));
		final NewAccessPointActivity activity = openAddScreen();
		View share = row(activity, R.id.schema_list, 0).findViewById(R.id.logo);
		// A schema with no sid shows the share icon.
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		assertTrue(dialogText(R.id.share).contains("Cafe"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> row(activity, R.id.schema_list, 0).findViewById(R.id.logo).getVisibility() == View.GONE);
		// The stub server assigns sid 1; the preconfiguration it stores carries the sid and the
		// fields.
		assertEquals(1, new Schema(context, id).getSID());
		String stored = new Server(context).getPreConfiguration("Cafe");
		assertTrue(stored, stored.contains("\"sid\":1") && stored.contains("token=1&user=%id"));
	}

	@Test
	public void downloadCreatesUpdatesDeletesAndMergesSchemas() throws Exception {
		File seed = File.createTempFile("seed", ".json");
		String entry = "\"method\":\"post\",\"fields\":\"u=%id\",\"url\":\"http://login.hotspot.example/login\",\"type\":0,\"mapping\":\"1;%id:text:%id\"";
		// The seed gives Cafe as new and Hotel to update, deletes Bar and Gone, and merges Mall
		// (sid 4) into sid 5.
		Files.write(seed.toPath(), ("[{\"SSID\":\"Cafe\",\"sid\":1," + entry + "},{\"SSID\":\"Hotel\",\"sid\":2," + entry
				+ "},{\"SSID\":\"Bar\",\"sid\":3,\"delete\":1," + entry + "},{\"SSID\":\"Mall\",\"sid\":4,\"merge\":5," + entry
				+ "},{\"SSID\":\"Gone\",\"sid\":6,\"delete\":1," + entry + "}]").getBytes("UTF-8"));
		server = StubServer.start("--seed", seed.getPath());
		int hotel = insertSchema("Hotel", 2);
		insertSchema("Bar", 3);
		int mall = insertSchema("Mall", 4);
		int mallTarget = insertSchema("Mall", 5);
		long wifi = ContentUris.parseId(AccessPointListTest.insertWiFi("Shop", "Mall", mall, "%id=bob"));

		final NewAccessPointActivity activity = openAddScreen("Bar", "Cafe", "Hotel", "Mall", "Gone");
		activity.findViewById(R.id.download_button).performClick();
		// Bar is deleted, Gone is never created, and the two Mall schemas become one, leaving
		// three rows.
		waitFor(() -> ((LinearLayout) activity.findViewById(R.id.schema_list)).getChildCount() == 3);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			names.add(((TextView) row(activity, R.id.schema_list, i).findViewById(R.id.name)).getText().toString());
		}
		assertEquals("[Cafe, Hotel, Mall]", names.toString());
		assertEquals("http://login.hotspot.example/login", new Schema(context, hotel).getUrl());
		// The merged schema's row is gone, so its SSID reads null, and the access point that used
		// it now refers to the merge target.
		assertNull(new Schema(context, mall).getSSID());
		Cursor cursor = DataBase.getWiFi(context, (int) wifi);
		cursor.moveToFirst();
		assertEquals(mallTarget, cursor.getInt(cursor.getColumnIndex("schema")));
		cursor.close();
	}

	/** Clicks the view and gives the text of the error dialog that follows. */
	static String errorAfterClick(View view) throws Exception {
		// The previous dialog is kept so that the wait only ends on a new one that has an error
		// view.
		final AlertDialog before = dialog();
		view.performClick();
		waitFor(() -> dialog() != before && dialog().getWindow().getDecorView().findViewById(R.id.error) != null);
		return dialogText(R.id.error);
	}

	@Test
	public void downloadErrorsShowTheirDialogs() throws Exception {
		View download = openAddScreen("Cafe").findViewById(R.id.download_button);
		// With no server there is no internet. A server with no seed has no preconfiguration, and
		// a server demanding version 9.0 reports the application as old.
		assertEquals(context.getString(R.string.error_no_internet), errorAfterClick(download));
		server = StubServer.start();
		assertEquals(context.getString(R.string.error_no_pre_configuration), errorAfterClick(download));
		server.stop();
		server = StubServer.start("--min-version", "9.0");
		assertEquals(context.getString(R.string.error_application_old), errorAfterClick(download));
	}

	private static void writeSSIDFile(Context context, String ssid) throws IOException {
		FileOutputStream out = new FileOutputStream(new SSIDFile(context, ssid).getFile());
		// An SSID file holds a URL line, a "===" separator and the page body.
		out.write(("URL: http://login.hotspot.example/terms.html\n===\n<html></html>").getBytes());
		out.close();
	}

	@Test
	public void requestSupportUploadsThePageAndKeepsTheServersId() throws Exception {
		server = StubServer.start();
		writeSSIDFile(context, "Library");
		writeSSIDFile(context, "Cafe");
		final NewAccessPointActivity activity = openAddScreen("Cafe");
		// Library is out of range, so only the request button offers it.
		activity.findViewById(R.id.request_button).performClick();
		// The Library request uploads that page, keeps the server's id 1 as pending and removes
		// the page file.
		assertTrue(dialogText(R.id.submit).contains("Library"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> new SSIDFile(context, "Library").hasPendingFile());
		assertEquals(1, new SSIDFile(context, "Library").getPendingID());
		assertFalse(new SSIDFile(context, "Library").hasFile());

		row(activity, R.id.wifi_list, 0).findViewById(R.id.logo).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Requesting Cafe from its row stores id 2. The request button hides once no page is left
		// to request, and the row's icon turns to the status drawable.
		waitFor(() -> activity.findViewById(R.id.request_button).getVisibility() == View.GONE
				&& new SSIDFile(context, "Cafe").getPendingID() == 2);
		View status = row(activity, R.id.wifi_list, 0).findViewById(R.id.logo);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(R.drawable.status, shadowOf(((android.widget.ImageView) status).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void statusIconShowsTheRequestsPage() throws Exception {
		server = StubServer.start();
		writeSSIDFile(context, "Cafe");
		// Uploads Cafe directly and keeps only the digits of the JSON answer as the pending id,
		// here 1.
		new SSIDFile(context, "Cafe").createPendingFile(Integer.parseInt(Server.getJSON(new Server(context).wifiUpload("Cafe", new SSIDFile(context, "Cafe"))).replaceAll("\\D", "")));
		NewAccessPointActivity activity = openAddScreen("Cafe");
		row(activity, R.id.wifi_list, 0).findViewById(R.id.logo).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		WiFiStatusActivity status = Robolectric.buildActivity(WiFiStatusActivity.class, intent).setup().get();
		WebView webView = (WebView) status.findViewById(R.id.webview);
		String url = shadowOf(webView).getLastLoadedUrl();
		// The status address is built from the pending id, and the web view gets orientation, WxH
		// size and density headers.
		assertEquals("http://status.example/wifiautoconnect/request-1.html", url);
		assertEquals("Portrait", shadowOf(webView).getLastAdditionalHttpHeaders().get(WiFiStatusActivity.HEADER_ORIENTATION));
		assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().get(WiFiStatusActivity.HEADER_SIZE).matches("\\d+x\\d+"));
		assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().containsKey(WiFiStatusActivity.HEADER_DENSITY));
		assertTrue(new URLLoader().getURL(url).contains("Cafe"));
		// The status page for another id does not name Cafe.
		assertFalse(new URLLoader().getURL("http://status.example/wifiautoconnect/request-9.html").contains("Cafe"));

		// Menu reloads the page, back finishes the activity, and an activity started without an
		// intent finishes at once.
		status.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, null);
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		status.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(status.isFinishing());
		assertTrue(Robolectric.buildActivity(WiFiStatusActivity.class).setup().get().isFinishing());
	}

	@Test
	public void getJSONTakesTheFirstBalancedObject() {
		assertNull(Server.getJSON(null));
		assertNull(Server.getJSON("<html>Login first</html>"));
		// The first balanced object is taken, including nested braces; an unclosed object gives
		// the rest of the text from its brace.
		assertEquals("{\"a\":{\"b\":1}}", Server.getJSON("junk {\"a\":{\"b\":1}} {\"c\":2}"));
		assertEquals("{\"a\":1", Server.getJSON("{\"a\":1"));
	}

	@Test
	public void checkAnswersOnlyOnceThisClientHasLoggedIn() throws Exception {
		server = StubServer.start("--account", "bob:secret");
		Server api = new Server(context);
		URLLoader loader = new URLLoader();
		// Before any login, both checks report no connectivity, and the loader records a new
		// redirect URL that carries the login token.
		assertFalse(api.checkConnectivity(1));
		assertFalse(loader.checkConnectivity());
		assertTrue(loader.isNewUrl());
		String token = loader.getRedirectURL().replaceFirst(".*token=", "");
		Bundle login = new Bundle();
		login.putString("token", token);
		login.putString("user", "bob");
		login.putString("password", "wrong");
		// A wrong password gets an answer with "Wrong" and still no connectivity; the right one
		// opens it for both checks.
		assertTrue(loader.postURL("http://login.hotspot.example/login", login).contains("Wrong"));
		assertFalse(api.checkConnectivity(1));
		login.putString("password", "secret");
		loader.postURL("http://login.hotspot.example/login", login);
		assertTrue(api.checkConnectivity(1));
		assertTrue(loader.checkConnectivity());
	}

	@Test
	public void shareWithNoServerShowsTheTimeoutDialog() throws Exception {
		AccessPointListTest.insertSchema("Cafe", "user=%id", "1;%id:text:%id");
		NewAccessPointActivity activity = openAddScreen();
		row(activity, R.id.schema_list, 0).findViewById(R.id.logo).performClick();
		// With no server, confirming the share shows the timeout error.
		assertEquals(context.getString(R.string.error_timeout), errorAfterClick(dialog().getButton(AlertDialog.BUTTON_POSITIVE)));
	}
}
