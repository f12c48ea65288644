/*
 * Stand-in for the game's login server and CDN, which can't be had here: a small HTTPS server on
 * 127.0.0.1 that the app reaches through a proxy on PORT (Java's https.proxyHost and https.proxyPort),
 * which tunnels each CONNECT to it. Its key is target/server.p12 (password changeit, made by the
 * build's keytool for server.example and cdn.example), which the app's side trusts through
 * javax.net.ssl.trustStore. At each request it reads its settings from these system properties:
 *   server.versionCode, server.versionSO  the latest versions it answers;
 *   server.zip                            the SO zip's name it answers;
 *   server.cdn                            the CDN base URL it answers;
 *   server.dir                            the folder whose files it serves under .../libs/.
 * Start (it needs the JDK and that key, so run from the project's folder after a build):
 *   java -Dserver.versionSO=... stubs/server/GameServer.java PORT
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
	public static void main(String[] args) throws Exception {
		ServerSocket proxy = start(Integer.parseInt(args[0]));
		System.out.println("GameServer: listening on 127.0.0.1:" + proxy.getLocalPort());
	}

	/** Starts the HTTPS server and its proxy on port (0: any free one); closing the proxy stops both. */
	public static ServerSocket start(int port) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File("target/server.p12"), password), password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", GameServer::handle);
		server.start();
		ServerSocket proxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket client = proxy.accept();
					new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
				}
			} catch (IOException closed) {
				server.stop(0);
			}
		}).start();
		return proxy;
	}

	/** Answers the client's CONNECT request and then passes bytes both ways between it and the HTTPS server. */
	private static void tunnel(Socket client, int port) {
		try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), port)) {
			InputStream in = client.getInputStream();
			for (int ends = 0, c; ends < 4 && (c = in.read()) != -1; )
				ends = (c == '\r' || c == '\n') ? ends + 1 : 0;
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread up = new Thread(() -> {
				try {
					in.transferTo(target.getOutputStream());
					target.shutdownOutput();
				} catch (IOException ended) {
				}
			});
			up.start();
			target.getInputStream().transferTo(client.getOutputStream());
		} catch (IOException ended) {
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/Login/GetLatestVersions")) {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("GameServer: GetLatestVersions " + form);
			body = ("[" + System.getProperty("server.versionCode") + "," + System.getProperty("server.versionSO")
					+ ",\"\",\"" + System.getProperty("server.zip") + "\",\"" + System.getProperty("server.cdn") + "\"]")
					.getBytes(StandardCharsets.UTF_8);
		} else if ("GET".equals(exchange.getRequestMethod()) && path.contains("/libs/")) {
			File file = new File(System.getProperty("server.dir"), path.substring(path.lastIndexOf('/') + 1));
			System.out.println("GameServer: GET " + path + (file.isFile() ? "" : ": no such file"));
			if (file.isFile())
				body = Files.readAllBytes(file.toPath());
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
