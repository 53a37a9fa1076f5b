/*
 * Unit checks of the helpers the Wi-Fi jobs rely on: HTML form and script parsing, meta refresh
 * following and URL joining, form field formatting for GET and POST, URL forms fed by a redirect,
 * mapping derivation, field and login lookup, SSID log files, and an https page with a self-signed
 * certificate. Network cases run against StubServer or a local HttpsServer. Schemas are inserted
 * through WiFiJobsTest and read back through Schema.
 */
package com.dalnovik.wifiautoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** The rules that the Wi-Fi jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void htmlParserReadsOneFormItsInputsAndScriptsOutsideComments() {
		// A comment over several lines; two inputs on one line.
		HTMLParser parser = new HTMLParser("<!-- <form action=\"/old\">\n</form> -->\n"
				+ "<script type=\"text/javascript\" src='/a.js'></script>\n"
				+ "<form action=\"/login\" method=\"GET\">\n"
				+ "<input type='hidden' name=token value=\"abc\"><input name=\"user\">\n"
				+ "</form>\n<form class=\"x\">\n</form>");
		// The form inside the comment is skipped, so two forms are found. The method is
		// lowercased, and a form without one reads as "post" with a null action.
		assertTrue(parser.parse());
		assertEquals(2, parser.getFormCount());
		HTMLParser.Form form = parser.getForm(0);
		assertEquals("get", form.getMethod());
		assertEquals("/login", form.getAction());
		assertTrue(form.parse());
		assertEquals(2, form.getInputCount());
		assertEquals("hidden", form.getInput(0).getType());
		assertEquals("token", form.getInput(0).getName());
		assertEquals("abc", form.getInput(0).getValue());
		// An input without a type reads as "text", and one without a value gives null.
		assertEquals("text", form.getInput(1).getType());
		assertNull(form.getInput(1).getValue());
		assertEquals("post", parser.getForm(1).getMethod());
		assertNull(parser.getForm(1).getAction());
		assertEquals("/a.js", parser.javascriptList.get(0).getUrl());
		assertNull(parser.getEnclosedTags("meta"));
		// An unquoted value ends at a space or at the tag's end.
		assertEquals("pw", parser.getAttribute("name", "<input type=password name=pw>"));
		assertEquals("/auth", parser.new Form("<form method=post action=/auth>").getAction());
		// Only the last segment of the page's address is taken off, even where its name appears earlier.
		assertEquals("http://portal.example/", parser.getUrl("http://portal.example/portal"));
		assertFalse(new HTMLParser(null).parse());
	}

	@Test
	public void metaRefreshesAreFollowedUpToTenTimes() throws Exception {
		// CreateSchema is an inner task, so it needs an activity that has been set up.
		NewAccessPointActivity.CreateSchema task = Robolectric.buildActivity(NewAccessPointActivity.class).setup().get().new CreateSchema();
		final Map<String, String> pages = new HashMap<String, String>();
		final List<String> fetched = new ArrayList<String>();
		pages.put("http://h/a/first", "<meta http-equiv=\"REFRESH\" content=\"0; url=second\">");
		// A meta tag without http-equiv comes first and must be passed over; the REFRESH spelling
		// checks that the match ignores case.
		pages.put("http://h/a/second", "<meta name=\"x\" content=\"y\"><meta http-equiv='refresh' content='0;url=/loop'>");
		pages.put("http://h/loop", "<meta http-equiv=\"refresh\" content=\"1; url=http://h/loop\">");
		URLLoader loader = new URLLoader() {
			@Override
			public String getURL(String url) {
				fetched.add(url);
				return pages.get(url);
			}
		};
		// checkRedirect is private and is reached through reflection; its arguments are the
		// loader, the page, a depth counter from 0, and the page's address.
		Method checkRedirect = task.getClass().getDeclaredMethod("checkRedirect", URLLoader.class, String.class, int.class, String.class);
		checkRedirect.setAccessible(true);
		// Trace: second, then loop, then loop again, up to 10 fetches in all, after which the last
		// page fetched is returned as is.
		assertEquals(pages.get("http://h/loop"), checkRedirect.invoke(task, loader, pages.get("http://h/a/first"), 0, "http://h/a/first"));
		assertEquals(10, fetched.size());
		assertEquals("[http://h/a/second, http://h/loop, http://h/loop]", fetched.subList(0, 3).toString());
		// A page with no refresh comes back unchanged, and a null page gives null.
		assertEquals("<html>no refresh</html>", checkRedirect.invoke(task, loader, "<html>no refresh</html>", 0, "http://h/"));
		assertNull(checkRedirect.invoke(task, loader, null, 0, "http://h/"));
		// A refresh with a delay and no address keeps the page.
		assertEquals("<meta http-equiv=\"refresh\" content=\"5\">", checkRedirect.invoke(task, loader, "<meta http-equiv=\"refresh\" content=\"5\">", 0, "http://h/"));

		assertEquals("https://x/y", task.formatUrl("https://x/y", "http://h/a/b"));
		assertEquals("http://h/c", task.formatUrl("/c", "http://h/a/b"));
		assertEquals("http://h/a/c", task.formatUrl("c", "http://h/a/b"));
		assertEquals("http://h/a/c", task.formatUrl("c", "http://h/a/"));
		assertEquals("http://portal.example/login.html", task.formatUrl("login.html", "http://portal.example/portal"));
		assertNull(task.formatUrl("/c", "ftp:h"));
	}

	/**
	 * Inserts a schema with an empty mapping and opens it by the returned id.
	 */
	private Schema schema(int type, String method, String url, String fields) {
		return new Schema(context, WiFiJobsTest.insertSchema("Cafe", type, method, url, fields, ""));
	}

	@Test
	public void connectFormFillsTheFieldsForGetAndPost() {
		ConnectForm form = new ConnectForm(schema(Schema.TYPE_SIMPLE_FORM, "get", "none", "u=%id&p=%pass&c=x=y&flag&a=$1"));
		Bundle filled = new Bundle();
		filled.putString("%id", "b$o\\b&=1");
		form.setFilledFields(filled);
		// The filled value is encoded in the query and posted as typed.
		assertEquals("u=b%24o%5Cb%26%3D1&p=%pass&c=x=y&flag&a=$1", form.getGetFormatedFields());
		Bundle post = form.getPostFormatedFields();
		// The POST bundle has four keys, u, p, c and a. c takes "x", the text between the first
		// and second '=', and flag, which has no '=', is dropped.
		assertEquals(4, post.size());
		assertEquals("b$o\\b&=1", post.getString("u"));
		assertEquals("x", post.getString("c"));
		assertFalse(post.containsKey("flag"));
		// A schema with null fields gives a null query and an empty POST bundle.
		ConnectForm noFields = new ConnectForm(schema(Schema.TYPE_SIMPLE_FORM, "post", "none", null));
		assertNull(noFields.getGetFormatedFields());
		assertEquals(0, noFields.getPostFormatedFields().size());
	}

	@Test
	public void urlFormTakesParametersFromTheRedirect() throws Exception {
		StubServer server = StubServer.start("--account", "bob:secret");
		try {
			String token = WiFiJobsTest.token();
			// Each entry is separated by ';'. Before connecting, "token:token:none" uses its
			// default, "time:t:12:30" keeps everything after the second colon, and "bad" is
			// dropped.
			Schema schema = schema(Schema.TYPE_URL_FORM, "get", WiFiJobsTest.LOGIN_URL, "token:token:none;user:%id;password:%pass;lang:lang:en;time:t:12:30;bad");
			UrlForm form = new UrlForm(schema);
			Bundle filled = new Bundle();
			filled.putString("%id", "bob");
			filled.putString("%pass", "wrong");
			form.setFilledFields(filled);
			assertEquals("token=none&user=bob&password=wrong&lang=en&time=12:30", form.getGetFormatedFields());
			// After connect, token takes the token parameter of the redirect, while lang, which
			// the redirect lacks, keeps "en".
			form.connect(false);
			assertEquals("token=" + token + "&user=bob&password=wrong&lang=en&time=12:30", form.getGetFormatedFields());
			assertTrue(schema.connect("%id=bob&%pass=secret", true));
		} finally {
			server.stop();
		}
	}

	@Test
	public void connectFormChecksTheServerAndFailedFormsNotifyFailure() throws Exception {
		StubServer server = StubServer.start("--account", "bob:secret");
		try {
			// With the check flag set, a none form fails while the account server reports no
			// connectivity; without the flag it succeeds.
			assertFalse(schema(Schema.TYPE_NONE_FORM, "none", "none", "none").connect("none", true));
			assertTrue(schema(Schema.TYPE_NONE_FORM, "none", "none", "none").connect("none", false));
			// A page that can't be had fails before the server is asked.
			assertFalse(schema(Schema.TYPE_SIMPLE_FORM, "post", "http://nowhere.invalid/", "u=%id").connect("%id=bob", false));
		} finally {
			server.stop();
		}
		server = StubServer.start();
		try {
			// The server started with no account reports connectivity, so the checked none form
			// succeeds.
			assertTrue(schema(Schema.TYPE_NONE_FORM, "none", "none", "none").connect("none", true));
		} finally {
			server.stop();
		}
	}

	@Test
	public void parseMappingDerivesSavesAndCountsTheMapping() {
		Schema derived = schema(Schema.TYPE_SIMPLE_FORM, "get", "none", "u=%id&p=%pass&both=%id%pass&x=1");
		// Trace: u, p and both each give one entry, both's being %id, and x=1 gives none, so the
		// count is 3 and the stored mapping is as shown.
		assertEquals(3, derived.parseMapping());
		assertEquals("3;%id:text:%id;%pass:password:%pass;%id:text:%id", new Schema(context, derived.getID()).getMapping());
		Schema none = schema(Schema.TYPE_NONE_FORM, "none", "none", "none");
		none.setMapping("none");
		// A mapping of "none" counts 0, is saved as "0;", and has no item at index 0.
		assertEquals(0, none.parseMapping());
		assertEquals("0;", none.getMapping());
		assertNull(none.getFormItem(0));
	}

	@Test
	public void fieldsAndLoginsAreReadByName() {
		// The last occurrence of a name wins; an empty value gives "", and a name with no '='
		// gives null.
		assertEquals("2", Schema.getField("a", "a=1&b=&a=2"));
		assertEquals("", Schema.getField("b", "a=1&b=&a=2"));
		assertNull(Schema.getField("c", "a=1&c"));
		// A login is the %id value, and null when fields are null, "none" or lack %id.
		assertNull(WiFiAutoConnectActivity.getLogin(null));
		assertNull(WiFiAutoConnectActivity.getLogin("none"));
		assertNull(WiFiAutoConnectActivity.getLogin("user=a"));
		assertEquals("bob", WiFiAutoConnectActivity.getLogin("user=a&%id=bob&%pass=x"));
		assertEquals("", WiFiAutoConnectActivity.getLogin("%id="));
	}

	@Test
	public void ssidFilesListThisVersionAndKeepThePendingId() throws Exception {
		File dir = context.getFilesDir();
		String version = context.getString(R.string.app_version);
		// Files are named ssid.version.log, or ssid.pending.version.log for pending ones.
		String[] names = { "Cafe." + version + ".log", "Old.0.1.log", "Bar.pending." + version + ".log", "Old.pending.0.1.log", "logfile.log" };
		for (String name : names) {
			assertTrue(new File(dir, name).createNewFile());
		}
		// Only ssid logs of this version are listed. Logs of other versions, pending ones
		// included, are deleted, while this version's pending file and logfile.log are kept.
		assertEquals("[Cafe]", new SSIDFile(context).getList().toString());
		assertFalse(new File(dir, names[1]).exists());
		assertFalse(new File(dir, names[3]).exists());
		assertTrue(new File(dir, names[2]).exists() && new File(dir, names[4]).exists());

		SSIDFile file = new SSIDFile(context, "Cafe");
		// With no pending file the id reads 0.
		assertEquals(0, file.getPendingID());
		file.createPendingFile(42);
		assertEquals(42, file.getPendingID());
		file.deletePendingFile();
		assertFalse(file.hasPendingFile());
	}

	@Test
	public void aSelfSignedLoginPageIsReadOnTheSecondTry() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("src/test/resources/selfsigned.p12"), "changeit".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		// Port 0 makes the system choose a free loopback port, which is read back for the URL.
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("login".getBytes());
			exchange.close();
		});
		server.start();
		try {
			assertEquals("login", new URLLoader().getURL("https://localhost:" + server.getAddress().getPort() + "/"));
		} finally {
			server.stop(0);
		}
	}
}
