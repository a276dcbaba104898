/*
 * Stand-in for the offline ad server (http://adsdk.example/offlineads/..., http://adsync.example/...)
 * and the country look-up http://ip-api.com/json, which can't be had here. A small HTTP server on
 * 127.0.0.1; start() makes it the JVM's HTTP proxy (http.proxyHost/http.proxyPort), so the code's
 * URLs stay as written. The ads it lists come from ads.properties beside this class, the images
 * are blank placeholder PNGs, and each report it receives is kept in reports().
 */
package com.rennenia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {

	private static final List<String> reports = new CopyOnWriteArrayList<String>();
	private static HttpServer server;

	/** Starts the server once and points the JVM's HTTP proxy at it; returns its port. */
	public static synchronized int start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", AdServer::handle);
			server.start();
		}
		int port = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	/** The JSON of each report received by report.php, oldest first. */
	public static List<String> reports() {
		return reports;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			Map<String, String> form = parse(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8)
					+ (query == null ? "" : "&" + query));
			if (path.endsWith("/mobile/syncads.php")) {
				Properties ads = new Properties();
				try (InputStream in = AdServer.class.getResourceAsStream("ads.properties")) {
					ads.load(in);
				}
				send(ex, "{\"ads\":" + ads.getProperty(String.valueOf(form.get("view_id")), "[]") + "}");
			} else if (path.endsWith("/mobile/report.php")) {
				reports.add(form.get("report"));
				System.out.println("[ad server] report " + form.get("report"));
				send(ex, "{\"result\":{\"type\":1}}");
			} else if (path.endsWith("/gfx/mtime.php") || path.endsWith("/regpic/mtime.php")) {
				URL img = image((path.contains("/gfx/") ? "gfx/pic" : "regpic/reg") + form.get("AdId"));
				if (img == null) {
					send(ex, 404, new byte[0]);
				} else {
					send(ex, "{\"mtime\":" + img.openConnection().getLastModified() + "}");
				}
			} else if (path.equals("/json")) {
				// the country is told from the caller's address; private and local ones have none, and
				// this stand-in holds no address ranges, so it fails as the look-up does for those
				InetAddress caller = ex.getRemoteAddress().getAddress();
				boolean local = caller.isLoopbackAddress() || caller.isSiteLocalAddress() || caller.isLinkLocalAddress();
				send(ex, "{\"status\":\"fail\",\"message\":\"" + (local ? "private range" : "no location data")
						+ "\",\"query\":\"" + caller.getHostAddress() + "\"}");
			} else {
				URL img = image(path.substring(path.indexOf("/offlineads/") + 1 + "offlineads/".length()));
				if (img == null) {
					send(ex, 404, new byte[0]);
				} else {
					try (InputStream in = img.openStream()) {
						send(ex, 200, read(in));
					}
				}
			}
		} catch (RuntimeException e) {
			send(ex, 500, new byte[0]);
		}
	}

	private static URL image(String name) {
		return name.matches("(gfx/pic|regpic/reg)\\d+") ? AdServer.class.getResource(name + ".png") : null;
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> out = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return out;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, String json) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json");
		send(ex, 200, json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
