// Stand-in for the app's web server: ajax/setloc.php stores the position that a user posts (userid,
// name, lat, lng) with the time it came, replacing that user's earlier one; ajax/friends.php?userid=ID
// answers the other users' last positions as a JSON array in Friend's keys. JDK only, in memory, on
// 127.0.0.1. Start it alone with: java stubs/server/WebServer.java PORT
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public class WebServer {
	public static void main(String[] args) throws IOException {
		final HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Starts the server on the given port (0 for a free one); the handlers run on one thread. */
	public static HttpServer start(int port) throws IOException {
		final Map<String, String> positions = new LinkedHashMap<>();	// userid -> JSON object
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ajax/setloc.php", exchange -> {
			final Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			final String userid = form.get("userid");
			try {
				final double lat = Double.parseDouble(form.get("lat")), lng = Double.parseDouble(form.get("lng"));
				positions.put(userid, "{\"userid\":" + quote(userid) + ",\"name\":" + quote(form.getOrDefault("name", ""))
						+ ",\"lat\":" + lat + ",\"lng\":" + lng + ",\"timestamp\":" + System.currentTimeMillis() / 1000 + "}");
				respond(exchange, 200, "OK");
			}
			catch (RuntimeException e) {
				respond(exchange, 400, "Bad request: " + e.getMessage());
			}
		});
		server.createContext("/ajax/friends.php", exchange -> {
			final String userid = parse(exchange.getRequestURI().getRawQuery()).get("userid");
			final StringJoiner json = new StringJoiner(",", "[", "]");
			positions.forEach((id, position) -> {
				if (!id.equals(userid)) {
					json.add(position);
				}
			});
			respond(exchange, 200, json.toString());
		});
		server.start();
		return server;
	}

	private static Map<String, String> parse(String form) {
		final Map<String, String> values = new HashMap<>();
		if (form != null) {
			for (String pair : form.split("&")) {
				final String[] parts = pair.split("=", 2);
				if (parts.length == 2) {
					values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void respond(HttpExchange exchange, int status, String body) throws IOException {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
