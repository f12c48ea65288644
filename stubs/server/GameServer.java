/*
 * Stand-in for the game's login server and CDN, which can't be had here: a small HTTP server on
 * 127.0.0.1 that the app reaches as its proxy (Java's http.proxyHost and http.proxyPort). At each
 * request it reads its settings from these system properties:
 *   server.versionCode, server.versionSO  the latest versions it answers;
 *   server.zip                            the SO zip's name it answers;
 *   server.cdn                            the CDN base URL it answers;
 *   server.dir                            the folder whose files it serves under .../libs/.
 * Start (it needs only the JDK): java -Dserver.versionSO=... stubs/server/GameServer.java PORT
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GameServer {
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("GameServer: listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", GameServer::handle);
		server.start();
		return server;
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
