package devserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SDK's ad server, on loopback, JDK only. Every answer is computed from the
 * request and from the data folder (apps.txt and the files it names):
 * a POST with the form field ximei registers a device and gets a token derived from its fields;
 * an address holding appid=N is the score check (did once per device and app);
 * md5.php answers the md5 of the offered file that the posted url names;
 * GET /files/NAME serves a file of the folder, honouring Range;
 * any other request gets the offered apps, keyed "1", "2"...
 * Run: java stubs/devserver/StandInServer.java PORT [DATA_FOLDER]
 */
public class StandInServer {

	private static final Pattern APP_ID = Pattern.compile("appid=(\\d+)");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final File dataDir;
	private final List<String[]> apps;
	private final Set<String> given = new HashSet<>();
	private final HttpServer server;

	public StandInServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		this.apps = Files.readAllLines(new File(dataDir, "apps.txt").toPath()).stream()
				.filter(line -> !line.isBlank() && !line.startsWith("#")).map(line -> line.split("\\|")).toList();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	/** The root the SDK's dev.server setting points at. */
	public String root() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]),
				new File(args.length > 1 ? args[1] : "stubs/devserver/data"));
		System.out.println("stand-in server at " + server.root());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String path = uri.getRawPath();
			Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Matcher appId = APP_ID.matcher(uri.toString());
			if (path.startsWith("/files/")) {
				sendFile(exchange, new File(dataDir, new File(path).getName()));
			} else if (form.containsKey("ximei")) {
				register(exchange, form);
			} else if (path.endsWith("md5.php")) {
				File file = new File(dataDir, new File(URI.create(form.getOrDefault("url", "/")).getPath()).getName());
				send(exchange, 200, file.isFile() && find(file.getName(), 7) != null
						? "{\"status\":1,\"data\":{\"md5\":\"" + md5(Files.readAllBytes(file.toPath())) + "\"}}"
						: "{\"status\":0}");
			} else if (appId.find()) {
				checkScore(exchange, appId.group(1), form.getOrDefault("token", ""));
			} else {
				sendApps(exchange);
			}
		} catch (Exception e) {
			send(exchange, 500, e.toString());
		}
	}

	private void register(HttpExchange exchange, Map<String, String> form) throws IOException {
		String imei = form.getOrDefault("ximei", "");
		if (imei.isEmpty()) {
			send(exchange, 200, "{\"status\":0,\"message\":\"no device id\"}");
			return;
		}
		String token = md5((imei + "|" + form.getOrDefault("xwifimac", "")).getBytes(StandardCharsets.UTF_8));
		send(exchange, 200, "{\"status\":1,\"token\":\"" + token + "\"}");
	}

	private void checkScore(HttpExchange exchange, String appId, String token) throws IOException {
		String[] app = find(appId, 0);
		if (app == null) {
			send(exchange, 200, "{\"status\":0,\"message\":\"app " + appId + " is not offered\"}");
		} else if (!given.add(token + "/" + appId)) {
			send(exchange, 200, "{\"status\":0,\"message\":\"this device already got app " + appId + "\"}");
		} else {
			send(exchange, 200, "{\"status\":1,\"did\":" + app[1] + "}");
		}
	}

	private void sendApps(HttpExchange exchange) throws IOException {
		String files = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < apps.size(); i++) {
			String[] app = apps.get(i);
			Map<String, String> entry = new LinkedHashMap<>();
			entry.put("appid", app[0]);
			entry.put("title", app[2]);
			entry.put("packagename", app[3]);
			entry.put("versionname", app[4]);
			entry.put("softsize", app[5]);
			entry.put("imgtype", app[6]);
			entry.put("download", files + app[7]);
			entry.put("logo", files + app[8]);
			entry.put("recommend", app[11]);
			entry.put("content", app[12]);
			for (int j = 13; j < app.length; j++) {
				entry.put(app[j].substring(0, app[j].indexOf('=')), app[j].substring(app[j].indexOf('=') + 1));
			}
			data.append(i == 0 ? "" : ",").append(quote(String.valueOf(i + 1))).append(":{");
			entry.forEach((key, value) -> data.append(quote(key)).append(':').append(quote(value)).append(','));
			data.append("\"appimage\":{\"img1\":").append(quote(files + app[9])).append(",\"img2\":")
					.append(quote(files + app[10])).append("}}");
		}
		send(exchange, 200, "{\"status\":1,\"data\":{" + data + "}}");
	}

	private void sendFile(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, "not found");
			return;
		}
		long length = file.length();
		long start = 0;
		long end = length - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher matcher = range == null ? null : RANGE.matcher(range);
		if (matcher != null && matcher.matches()) {
			start = Long.parseLong(matcher.group(1));
			if (!matcher.group(2).isEmpty()) {
				end = Math.min(end, Long.parseLong(matcher.group(2)));
			}
			if (start > end) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				send(exchange, 416, "");
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		byte[] body = new byte[(int) (end - start + 1)];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(start);
			in.readFully(body);
		}
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		send(exchange, matcher != null && matcher.matches() ? 206 : 200, body);
	}

	private String[] find(String value, int column) {
		for (String[] app : apps) {
			if (app[column].equals(value)) {
				return app;
			}
		}
		return null;
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
