/*
 * Serves each request through one synchronized handler, which merges the query and any urlencoded
 * or multipart body into last-value and all-values maps, then routes by Host header and path. A
 * client is online when no account is set or its address has posted the matching user, password
 * and per-run token to /login; otherwise check.php, test.php and the API's check action redirect
 * to the portal with that token. Configurations get sids one above the highest held, and uploads
 * are numbered by count. JSON replies are built by hand.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the servers that WiFi AutoConnect talks to, which can't be had here: the app's
 * server (www.server.example: appapi.php, check.php), its test page (test.server.example), its
 * status pages (status.example) and the login page of a hotspot (login.hotspot.example). One
 * HTTP server on port 80 answers them all by the Host header; stubs/hosts maps the names to
 * 127.0.0.1.
 *
 * Options: --account USER:PASSWORD (the hotspot's account; without one the network needs no
 * login), --seed FILE (a JSON array of stored configurations), --min-version V (older app versions
 * are answered OLD), --port N (80 by default).
 */
public class StubServer {
	private static final String PORTAL = "http://login.hotspot.example/";
	private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
	private static final Pattern MEMBER = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:\\\\.|[^\"\\\\])*\"|-?\\d+)");

	private final HttpServer server;
	private final String token = UUID.randomUUID().toString().substring(0, 8);
	private final Set<InetAddress> loggedIn = new HashSet<InetAddress>();
	/** Stored configurations, each a map of member names to raw JSON values. */
	private final List<Map<String, String>> configurations = new ArrayList<Map<String, String>>();
	private final Map<Integer, String> uploads = new HashMap<Integer, String>();
	private String account;
	private String minVersion;

	public static StubServer start(String... args) throws IOException {
		return new StubServer(args);
	}

	public static void main(String[] args) throws IOException {
		start(args);
		System.out.println("Stand-in servers listening; stop with Ctrl-C");
	}

	private StubServer(String[] args) throws IOException {
		int port = 80;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--account")) {
				account = args[i + 1];
			} else if (args[i].equals("--seed")) {
				Matcher object = OBJECT.matcher(new String(Files.readAllBytes(Paths.get(args[i + 1])), StandardCharsets.UTF_8));
				while (object.find()) {
					Map<String, String> configuration = new LinkedHashMap<String, String>();
					Matcher member = MEMBER.matcher(object.group());
					while (member.find()) {
						configuration.put(member.group(1), member.group(2));
					}
					configurations.add(configuration);
				}
			} else if (args[i].equals("--min-version")) {
				minVersion = args[i + 1];
			} else if (args[i].equals("--port")) {
				port = Integer.parseInt(args[i + 1]);
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				send(exchange, 500, "text/plain", e.toString());
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<String, String>();
		Map<String, List<String>> lists = new HashMap<String, List<String>>();
		readForm(exchange, form, lists);
		boolean online = account == null || loggedIn.contains(exchange.getRemoteAddress().getAddress());
		if (host.equals("www.server.example") && path.equals("/wifiautoconnect/check.php")) {
			if (online) {
				send(exchange, 200, "text/plain", "OK");
			} else {
				redirectToPortal(exchange);
			}
		} else if (host.equals("www.server.example") && path.equals("/wifiautoconnect/appapi.php")) {
			api(exchange, form, lists, online);
		} else if (host.equals("test.server.example") && path.equals("/test.php")) {
			if (online) {
				send(exchange, 200, "text/html", "<html><body>Test page</body></html>");
			} else {
				redirectToPortal(exchange);
			}
		} else if (host.equals("status.example") && path.matches("/wifiautoconnect/request-\\d+\\.html")) {
			String ssid = uploads.get(Integer.valueOf(path.replaceAll("\\D", "")));
			if (ssid == null) {
				send(exchange, 404, "text/html", "<html><body>Unknown request</body></html>");
			} else {
				send(exchange, 200, "text/html", "<html><body><h1>" + ssid + "</h1><p>State: pending</p></body></html>");
			}
		} else if (host.equals("login.hotspot.example")) {
			hotspot(exchange, path, form);
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	private void api(HttpExchange exchange, Map<String, String> form, Map<String, List<String>> lists, boolean online) throws IOException {
		String action = String.valueOf(form.get("action"));
		String reply;
		if (minVersion != null && compareVersions(String.valueOf(form.get("version")), minVersion) < 0) {
			reply = "{\"status\":\"OLD\"}";
		} else if (action.equals("check")) {
			if (!online) {
				redirectToPortal(exchange);
				return;
			}
			reply = "{\"status\":\"OK\"}";
		} else if (action.equals("share")) {
			Map<String, String> configuration = new LinkedHashMap<String, String>();
			configuration.put("SSID", quote(form.get("SSID")));
			configuration.put("sid", String.valueOf(nextSid()));
			for (String name : new String[] { "method", "fields", "url", "mapping" }) {
				configuration.put(name, quote(form.get(name)));
			}
			configuration.put("type", String.valueOf(Integer.parseInt(form.get("type"))));
			configurations.add(configuration);
			reply = "{\"status\":\"OK\",\"sid\":" + configuration.get("sid") + "}";
		} else if (action.equals("download")) {
			StringBuilder list = new StringBuilder();
			List<String> ssids = lists.containsKey("SSID[]") ? lists.get("SSID[]") : new ArrayList<String>();
			for (Map<String, String> configuration : configurations) {
				if (ssids.contains(unquote(configuration.get("SSID")))) {
					list.append(list.length() == 0 ? "" : ",").append(toJSON(configuration));
				}
			}
			reply = "{\"status\":\"OK\",\"list\":[" + list + "]}";
		} else if (action.equals("upload") && form.containsKey("file")) {
			int id = uploads.size() + 1;
			uploads.put(id, form.get("SSID"));
			reply = "{\"status\":\"OK\",\"id\":" + id + "}";
		} else {
			reply = "{\"status\":\"FAIL\"}";
		}
		send(exchange, 200, "application/json", reply);
	}

	/** The hotspot: a meta refresh to the login form, the form, its target and a page it does not support. */
	private void hotspot(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		if (path.equals("/")) {
			send(exchange, 200, "text/html", "<html><head><meta http-equiv=\"refresh\" content=\"0; url=/portal.html\"></head><body>Hotspot</body></html>");
		} else if (path.equals("/portal.html")) {
			send(exchange, 200, "text/html", "<html><body>\n"
					+ "<form method=post action=/login>\n"
					+ "<input type=\"text\" name=user>\n"
					+ "<input type=hidden name=\"token\" value=" + token + ">\n"
					+ "<input type=\"password\" name=password>\n"
					+ "<input type=\"submit\" name=\"go\" value=Login>\n"
					+ "</form>\n</body></html>");
		} else if (path.equals("/login")) {
			if (account != null && account.equals(form.get("user") + ":" + form.get("password")) && token.equals(form.get("token"))) {
				loggedIn.add(exchange.getRemoteAddress().getAddress());
				send(exchange, 200, "text/html", "<html><body>You are online</body></html>");
			} else {
				send(exchange, 403, "text/html", "<html><body>Wrong login or password</body></html>");
			}
		} else if (path.equals("/terms.html")) {
			send(exchange, 200, "text/html", "<html><head><script type=\"text/javascript\" src=\"/terms.js\"></script></head><body>\n"
					+ "<form action=\"/accept\">\n<input type=\"checkbox\" name=\"accept\">\n</form>\n</body></html>");
		} else if (path.equals("/terms.js")) {
			send(exchange, 200, "text/javascript", "function accept() { return true; }");
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	private void redirectToPortal(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Location", PORTAL + "?token=" + token);
		send(exchange, 302, "text/html", "<html><body>Login first</body></html>");
	}

	private int nextSid() {
		int sid = 0;
		for (Map<String, String> configuration : configurations) {
			sid = Math.max(sid, Integer.parseInt(configuration.get("sid")));
		}
		return sid + 1;
	}

	/** Reads the query, and a urlencoded or multipart body, into single values and lists. */
	private static void readForm(HttpExchange exchange, Map<String, String> form, Map<String, List<String>> lists) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		List<String[]> pairs = new ArrayList<String[]>();
		String query = exchange.getRequestURI().getRawQuery();
		String urlencoded = (query == null ? "" : query) + (contentType.startsWith("application/x-www-form-urlencoded") ? "&" + body : "");
		for (String pair : urlencoded.split("&")) {
			String[] item = pair.split("=", 2);
			if (item.length == 2) {
				pairs.add(new String[] { URLDecoder.decode(item[0], "UTF-8"), URLDecoder.decode(item[1], "UTF-8") });
			}
		}
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
		if (contentType.startsWith("multipart/form-data") && boundary.find()) {
			for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
				int split = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (split >= 0 && name.find() && name.start() < split) {
					String value = part.substring(split + 4).replaceFirst("\r\n$", "");
					pairs.add(new String[] { name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) });
				}
			}
		}
		for (String[] pair : pairs) {
			form.put(pair[0], pair[1]);
			lists.computeIfAbsent(pair[0], key -> new ArrayList<String>()).add(pair[1]);
		}
	}

	private static int compareVersions(String version, String other) {
		String[] a = version.split("\\.");
		String[] b = other.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int difference = (i < a.length && a[i].matches("\\d+") ? Integer.parseInt(a[i]) : 0)
					- (i < b.length && b[i].matches("\\d+") ? Integer.parseInt(b[i]) : 0);
			if (difference != 0) {
				return difference;
			}
		}
		return 0;
	}

	private static String toJSON(Map<String, String> configuration) {
		StringBuilder json = new StringBuilder();
		for (Map.Entry<String, String> member : configuration.entrySet()) {
			json.append(json.length() == 0 ? "{" : ",").append(quote(member.getKey())).append(":").append(member.getValue());
		}
		return json.append("}").toString();
	}

	private static String quote(String value) {
		return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static String unquote(String json) {
		return json.substring(1, json.length() - 1).replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\");
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
