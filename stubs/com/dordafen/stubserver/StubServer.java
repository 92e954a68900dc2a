package com.dordafen.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small replacement, on this machine, for the servers the app fetches from (flights api.example,
 * station scheme tiles schemes.example, images cdn.example and metro-guide.example, the offline
 * map transit-maps.example). It answers `/<host>/<path>` on 127.0.0.1, the form that
 * MyApplication.resolveUrl gives a URL once the `metro.server` setting points at this server.
 * Flights are paged over a made-up timetable, tiles and images are plain placeholders, and the
 * offline map is written from the city data file's stations.
 */
public class StubServer {
	static final int PAGE_SIZE = 12;
	private static final String[] CITIES = {"Lisbon", "Oslo", "Vienna", "Madrid", "Dublin", "Riga",
			"Prague", "Athens", "Zurich", "Warsaw", "Helsinki", "Milan", "Sofia", "Porto"};
	private static final String[][] STATUS = {
			{"Landed", "Expected", "Departed", "Boarding", "Scheduled"},
			{"Gelandet", "Erwartet", "Abgeflogen", "Boarding", "Geplant"}};

	private final HttpServer server;
	private final JSONObject cityData;

	private StubServer(HttpServer server, JSONObject cityData) {
		this.server = server;
		this.cityData = cityData;
	}

	/** Starts the server on the given port of 127.0.0.1 (0 = any free port). */
	public static StubServer start(int port) throws IOException, JSONException {
		String dataFile = System.getProperty("metro.data", "src/main/assets/metro.json");
		JSONObject cityData = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		StubServer stub = new StubServer(http, cityData);
		http.createContext("/", stub::handle);
		http.start();
		return stub;
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		try {
			if (path.startsWith("/api.example/fs/x/")) {
				flights(exchange, path.substring("/api.example/fs/x/".length()).split("/"), query == null ? "" : query);
			} else if (path.startsWith("/schemes.example/") && path.endsWith(".jpg")) {
				// ".../<level>/<column>_<row>.jpg": neighbouring tiles get other shades.
				String[] cell = path.substring(path.lastIndexOf('/') + 1, path.length() - 4).split("_");
				int shade = (Integer.parseInt(cell[0]) + Integer.parseInt(cell[1])) % 2 == 0 ? 0xe8e8f0 : 0xd0d8e8;
				send(exchange, 200, "image/png", png(256, 256, shade));
			} else if (path.startsWith("/cdn.example/uploads/metro/")) {
				// the scheme icons' pictures, shown beside their popup's text
				send(exchange, 200, "image/png", png(96, 96, 0x6a8caf));
			} else if (path.startsWith("/cdn.example/") || path.startsWith("/metro-guide.example/")) {
				send(exchange, 200, "image/png", png(320, 180, 0x6a8caf));
			} else if (path.startsWith("/transit-maps.example/uploads/metro/offline/") && path.endsWith(".map")) {
				send(exchange, 200, "application/octet-stream", offlineMap());
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException | RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * `<airport id>/<0 arrivals | 1 departures>?p=<page>[&n]&ln=<language>`: a page of 12 rows;
	 * with `n` the page after `p`, which a list that already holds page `p` appends.
	 */
	private void flights(HttpExchange exchange, String[] parts, String query) throws IOException, JSONException {
		JSONObject airport = cityData.getJSONObject("airport");
		if (parts.length != 2 || !parts[0].equals(airport.getString("id"))) {
			send(exchange, 404, "text/plain", "unknown airport".getBytes(StandardCharsets.UTF_8));
			return;
		}
		boolean departures = parts[1].equals("1");
		int page = 0;
		boolean next = false;
		String language = "en";
		for (String pair : query.split("&")) {
			if (pair.startsWith("p=")) {
				page = Integer.parseInt(pair.substring(2));
			} else if (pair.equals("n")) {
				next = true;
			} else if (pair.startsWith("ln=")) {
				language = pair.substring(3);
			}
		}
		List<JSONObject> rows = timetable(departures, language, LocalTime.now(ZoneId.of(airport.getString("tz"))));
		int from = (page + (next ? 1 : 0)) * PAGE_SIZE;
		JSONArray x = new JSONArray();
		for (int i = from; i < Math.min(from + PAGE_SIZE, rows.size()); i++) {
			x.put(rows.get(i));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(body)) {
			deflater.write(new JSONObject().put("x", x).toString().getBytes(StandardCharsets.UTF_8));
		}
		send(exchange, 200, "application/octet-stream", body.toByteArray());
	}

	/** The day's flights, one every 25 minutes from 05:00, each with its status at `now`. */
	static List<JSONObject> timetable(boolean departures, String language, LocalTime now) throws JSONException {
		String[] status = STATUS[language.startsWith("de") ? 1 : 0];
		List<JSONObject> rows = new ArrayList<>();
		for (int minute = 5 * 60, i = 0; minute < 24 * 60; minute += 25, i++) {
			LocalTime time = LocalTime.of(minute / 60, minute % 60);
			String state;
			if (departures) {
				state = time.isBefore(now) ? status[2] : time.isBefore(now.plusMinutes(40)) ? status[3] : status[4];
			} else {
				state = time.isBefore(now) ? status[0] : status[1];
			}
			rows.add(new JSONObject()
					.put("time", String.format("%02d:%02d", time.getHour(), time.getMinute()))
					.put("flight", String.format("NX%d", (departures ? 400 : 100) + i * 7))
					.put("city", CITIES[(i * 5 + (departures ? 3 : 0)) % CITIES.length])
					.put("status", state));
		}
		return rows;
	}

	/** The offline map: a POI for each named station of the city data that has a position. */
	private byte[] offlineMap() throws JSONException {
		List<MapFileWriter.Poi> pois = new ArrayList<>();
		JSONObject stations = cityData.getJSONObject("metro").getJSONObject("stations");
		for (Iterator<String> ids = stations.keys(); ids.hasNext(); ) {
			JSONObject station = stations.getJSONObject(ids.next());
			double lat = station.optDouble("lat", 0), lon = station.optDouble("lon", 0);
			if (lat != 0 && lon != 0 && station.optString("station_name").length() > 0) {
				pois.add(new MapFileWriter.Poi(lat, lon, station.optString("station_name_en", station.getString("station_name"))
						.replace("/|", "/").replace("|", " ")));
			}
		}
		return MapFileWriter.write(pois, System.currentTimeMillis());
	}

	/** A plain PNG of one colour. */
	static byte[] png(int width, int height, int rgb) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
			byte[] row = new byte[1 + 3 * width];
			for (int i = 0; i < width; i++) {
				row[1 + 3 * i] = (byte) (rgb >> 16);
				row[2 + 3 * i] = (byte) (rgb >> 8);
				row[3 + 3 * i] = (byte) rgb;
			}
			for (int y = 0; y < height; y++) {
				deflater.write(row);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		byte[] header = {0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0};
		chunk(png, "IHDR", header);
		chunk(png, "IDAT", pixels.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		int length = data.length;
		out.write(new byte[]{(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length});
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		long value = crc.getValue();
		out.write(new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
