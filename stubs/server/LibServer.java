/*
 * Stand-in for the app's servers (the app's update server, the library list's server and each
 * library's server), which can't be had here. It serves the files of a data folder (stubs/data by
 * default) on localhost, at the port that src/main/res/values/strings.xml names, with their
 * Content-Length, and answers the login check that IdAndPasswordChecker POSTs (form fields
 * username and password) from the users file of that folder: one "id password" pair a line.
 *
 * Run it alone:  java stubs/server/LibServer.java [data folder]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LibServer {
	public static final int PORT = 18765;
	private static final String USERS_FILE = "users.txt";

	public static HttpServer start(final File dataDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", exchange -> {
			try {
				if ("POST".equals(exchange.getRequestMethod())) {
					checkLogin(exchange, dataDir);
				} else {
					serveFile(exchange, new File(dataDir, exchange.getRequestURI().getPath()));
				}
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void serveFile(HttpExchange exchange, File f) throws IOException {
		if (!f.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		send(exchange, Files.readAllBytes(f.toPath()));
	}

	private static void checkLogin(HttpExchange exchange, File dataDir) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		String answer = "failed";
		List<String> users = Files.readAllLines(new File(dataDir, USERS_FILE).toPath());
		if (users.contains(form.get("username") + " " + form.get("password"))) {
			answer = "succeed";
		}
		send(exchange, answer.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, byte[] data) throws IOException {
		exchange.sendResponseHeaders(200, data.length);
		OutputStream os = exchange.getResponseBody();
		os.write(data);
		os.close();
	}

	public static void main(String[] args) throws IOException {
		File dataDir = new File(args.length > 0 ? args[0] : "stubs/data");
		start(dataDir);
		System.out.println("LibServer: serving " + dataDir + " on http://localhost:" + PORT + "/");
	}
}
