/*
 * Stand-in for the URA server (not the real server, no part of the app). The app's live data comes
 * from a URA server, which is not to be had here; this small HTTP server on the loopback interface
 * answers the app's requests from the network in network.json and the clock. It routes on the last
 * path segment, so any base path works (e.g. http://localhost:18080/ura):
 *   instant_V1, instant_V2 (and stream_V1, stream_V2, answered once) - URA 1/2, see Ura12Handler;
 *   location, journey, journeyUpdate, journeyAlternatives - URA 3, see Ura3Handler.
 * A bad parameter gets 400, an unknown path 404.
 *
 * By hand: java -cp target/test-classes:<gson jar> uraserver.UraServer [port [data file]]
 * (port 18080 and stubs/ura-server/network.json by default). Tests: UraServer.start(0, file).
 */
package uraserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class UraServer {

	/** A request this server cannot answer; the message goes back with status 400. */
	static final class BadRequest extends RuntimeException {
		private static final long serialVersionUID = 1L;

		BadRequest(String message) {
			super(message);
		}
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final Network net;

	private UraServer(int port, Network net) throws IOException {
		this.net = net;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "ura-stand-in");
				thread.setDaemon(true);
				return thread;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		File data = new File(args.length > 1 ? args[1] : "stubs/ura-server/network.json");
		UraServer server = start(port, data);
		System.out.println("URA server stand-in on http://localhost:" + server.getPort() + "/ura (data: " + data + ")");
	}

	/** Starts a server on the loopback interface; port 0 takes a free port. */
	public static UraServer start(int port, File dataFile) throws IOException {
		return new UraServer(port, Network.load(dataFile));
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String endpoint = path.substring(path.lastIndexOf('/') + 1);
		String query = exchange.getRequestURI().getRawQuery();
		long now = System.currentTimeMillis();
		int status = 200;
		String body;
		try {
			if (endpoint.matches("(instant|stream)_V[12](\\.\\d+)?")) {
				body = new Ura12Handler(net, now, ura12Params(query)).answer(endpoint.charAt(endpoint.indexOf('V') + 1) - '0');
			} else {
				body = new Ura3Handler(net, now, ura3Params(query)).answer(endpoint);
				if (body == null) {
					status = 404;
					body = "unknown path " + path + "\n";
				}
			}
		} catch (BadRequest e) {
			status = 400;
			body = e.getMessage() + "\n";
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			body = e + "\n";
		}
		System.out.println(status + " " + exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", (status == 200 ? "application/json" : "text/plain") + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** URA 1/2: names in lower case, each value split at its commas (a comma inside a value came as "\c"). */
	private static Map<String, List<String>> ura12Params(String query) {
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		for (Map.Entry<String, String> param : ura3Params(query).entrySet()) {
			List<String> values = new ArrayList<String>();
			for (String value : Arrays.asList(param.getValue().split(",", -1))) {
				values.add(value.replace("\\c", ","));
			}
			params.put(param.getKey().toLowerCase(Locale.US), values);
		}
		return params;
	}

	/** Decoded parameters; the first of a repeated name counts. */
	private static Map<String, String> ura3Params(String query) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			if (!name.isEmpty() && !params.containsKey(name)) {
				params.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return params;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (IllegalArgumentException e) {
			throw new BadRequest("bad URL encoding: " + text);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
