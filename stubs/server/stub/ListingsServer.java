// Stand-in for the two servers the app calls and that can't be had here: the TV listings host
// (tvlistings.example) and the image search (ajax.googleapis.com). stubs/hosts points both names at
// 127.0.0.1, where this one process answers on port 80. It serves the files under stubs/www, and
// answers an image search with the images there whose names share a word with the query.
// Alone, from the project's root: java stubs/server/stub/ListingsServer.java
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ListingsServer {
	public static final String ROOT = "stubs/www";

	public static HttpServer start(String root) throws IOException {
		Path www = Paths.get(root).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", exchange -> serveFile(exchange, www));
		server.createContext("/ajax/services/search/images", exchange -> searchImages(exchange, www));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		String root = args.length > 0 ? args[0] : ROOT;
		start(root);
		System.out.println("Serving " + root + " on 127.0.0.1:80");
	}

	static void serveFile(HttpExchange exchange, Path www) throws IOException {
		Path file = www.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (!file.startsWith(www) || !Files.isRegularFile(file))
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		else
			send(exchange, 200, file.toString().endsWith(".png") ? "image/png" : "application/json",
					Files.readAllBytes(file));
	}

	/** Answers {"responseData":{"results":[{"unescapedUrl":..},..]}} for the query's q. */
	static void searchImages(HttpExchange exchange, Path www) throws IOException {
		String query = "";
		String raw = exchange.getRequestURI().getRawQuery();
		// Only q is read here; any paging or size parameters in the request change nothing in the
		// answer.
		for (String pair : raw == null ? new String[0] : raw.split("&"))
			if (pair.startsWith("q="))
				query = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
		Set<String> wanted = words(query);
		String host = exchange.getRequestHeaders().getFirst("Host");
		List<String> results;
		try (Stream<Path> images = Files.list(www.resolve("images"))) {
			results = images.map(image -> image.getFileName().toString()).sorted()
					.filter(name -> !Collections.disjoint(wanted, words(name.replaceFirst("\\.png$", ""))))
					.map(name -> "{\"unescapedUrl\":\"http://" + host + "/images/" + name + "\"}")
					.collect(Collectors.toList());
		}
		String body = "{\"responseData\":{\"results\":[" + String.join(",", results) + "]}}";
		send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	static Set<String> words(String text) {
		return new HashSet<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
