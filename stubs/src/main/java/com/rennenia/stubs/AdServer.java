/*
 * Stand-in for the offline ad server (http://adsdk.example/offlineads/..., http://adsync.example/...,
 * reports over https) and the country look-up http://ip-api.com/json, which can't be had here. A small
 * HTTP server on 127.0.0.1; start() makes it the JVM's HTTP proxy (http.proxyHost/http.proxyPort), so
 * the code's URLs stay as written. For https it is the HTTPS proxy too: a CONNECT tunnel to the same
 * handler behind TLS, with a self-signed certificate for both hosts that keytool makes at start() and
 * that the JVM's HttpsURLConnection is set to trust. The ads it lists come from ads.properties beside
 * this class, the images are blank placeholder PNGs, and each report it receives is kept in reports().
 */
package com.rennenia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AdServer {

	private static final List<String> reports = new CopyOnWriteArrayList<String>();
	private static HttpServer server;
	private static ServerSocket tunnel;

	/** Starts the server once and points the JVM's HTTP and HTTPS proxies at it; returns its HTTP port. */
	public static synchronized int start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", AdServer::handle);
			server.start();
			HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			tls.setHttpsConfigurator(new HttpsConfigurator(tls()));
			tls.createContext("/", AdServer::handle);
			tls.start();
			tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			daemon(() -> tunnels(tls.getAddress().getPort()));
		}
		int port = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
		return port;
	}

	/** A new key and self-signed certificate for the server's hosts; HttpsURLConnection trusts it. */
	private static SSLContext tls() throws IOException {
		File store = File.createTempFile("adserver", ".p12");
		store.delete();
		store.deleteOnExit();
		char[] pass = "adserver".toCharArray();
		try {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(pass),
					"-alias", "adserver", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=adsdk.example",
					"-ext", "SAN=dns:adsdk.example,dns:adsync.example").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, pass);
			}
			KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			km.init(keys, pass);
			TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tm.init(keys);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			return context;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** The HTTPS proxy: answers each CONNECT and joins its socket to the TLS server. */
	private static void tunnels(int tlsPort) {
		while (true) {
			try {
				Socket client = tunnel.accept();
				daemon(() -> {
					try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), tlsPort)) {
						InputStream in = c.getInputStream();
						for (int last = 0, n; last != 0x0d0a0d0a; last = last << 8 | n) {
							if ((n = in.read()) < 0) {
								return;
							}
						}
						c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
						daemon(() -> pipe(s, c));
						pipe(c, s);
					} catch (IOException e) {
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
		}
	}

	private static void daemon(Runnable work) {
		Thread t = new Thread(work, "AdServer-tunnel");
		t.setDaemon(true);
		t.start();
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
