package com.dordafen.stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stand-in data for the stub server: writes a minimal offline map in mapsforge's published binary
 * map file format (version 3): one sub-file, no ways, one POI (railway=station, with its name) per
 * station, so that mapsforge's MapFile opens it and the offline map shows the stations.
 */
final class MapFileWriter {
	static final class Poi {
		final double lat;
		final double lon;
		final String name;

		Poi(double lat, double lon, String name) {
			this.lat = lat;
			this.lon = lon;
			this.name = name;
		}
	}

	private static final byte BASE_ZOOM = 14;
	private static final byte MIN_ZOOM = 0;
	private static final byte MAX_ZOOM = 20;

	private MapFileWriter() {
	}

	static byte[] write(List<Poi> pois, long date) {
		double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;
		for (Poi poi : pois) {
			minLat = Math.min(minLat, poi.lat);
			maxLat = Math.max(maxLat, poi.lat);
			minLon = Math.min(minLon, poi.lon);
			maxLon = Math.max(maxLon, poi.lon);
		}
		// A margin around the stations, so the map shows their surroundings too.
		minLat -= 0.02;
		maxLat += 0.02;
		minLon -= 0.02;
		maxLon += 0.02;
		int left = tileX(minLon), right = tileX(maxLon), top = tileY(maxLat), bottom = tileY(minLat);
		int columns = right - left + 1, rows = bottom - top + 1;

		// Sub-file: the tile index, then the tiles row by row.
		ByteArrayOutputStream tiles = new ByteArrayOutputStream();
		long[] offsets = new long[columns * rows];
		long indexSize = 5L * offsets.length;
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				offsets[row * columns + column] = indexSize + tiles.size();
				writeTile(tiles, pois, left + column, top + row);
			}
		}
		ByteArrayOutputStream subFile = new ByteArrayOutputStream();
		for (long offset : offsets) {
			for (int shift = 32; shift >= 0; shift -= 8) {
				subFile.write((int) (offset >>> shift) & 0xff);
			}
		}
		subFile.write(tiles.toByteArray(), 0, tiles.size());

		// Header after the magic bytes and the header size field.
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		writeInt(header, 3);
		int fileSizePosition = header.size();
		writeLong(header, 0);
		writeLong(header, date);
		writeInt(header, micro(minLat));
		writeInt(header, micro(minLon));
		writeInt(header, micro(maxLat));
		writeInt(header, micro(maxLon));
		header.write(1);
		header.write(0);
		writeString(header, "Mercator");
		header.write(0x04);
		writeString(header, "stub server");
		writeShort(header, 1);
		writeString(header, "railway=station");
		writeShort(header, 0);
		header.write(1);
		header.write(BASE_ZOOM);
		header.write(MIN_ZOOM);
		header.write(MAX_ZOOM);
		int subFileStartPosition = header.size();
		writeLong(header, 0);
		writeLong(header, subFile.size());

		byte[] magic = "mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII);
		byte[] head = header.toByteArray();
		long subFileStart = magic.length + 4 + head.length;
		long fileSize = subFileStart + subFile.size();
		putLong(head, fileSizePosition, fileSize);
		putLong(head, subFileStartPosition, subFileStart);

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(magic, 0, magic.length);
		writeInt(file, head.length);
		file.write(head, 0, head.length);
		file.write(subFile.toByteArray(), 0, subFile.size());
		return file.toByteArray();
	}

	private static void writeTile(ByteArrayOutputStream out, List<Poi> pois, int x, int y) {
		double tileTop = tileLat(y), tileLeft = tileLon(x);
		ByteArrayOutputStream poiData = new ByteArrayOutputStream();
		int count = 0;
		for (Poi poi : pois) {
			if (tileX(poi.lon) != x || tileY(poi.lat) != y) {
				continue;
			}
			count++;
			writeSigned(poiData, micro(poi.lat) - micro(tileTop));
			writeSigned(poiData, micro(poi.lon) - micro(tileLeft));
			// Layer 0 (+5) in the high four bits, one tag in the low four.
			poiData.write((5 << 4) | 1);
			writeUnsigned(poiData, 0);
			poiData.write(0x80);
			writeString(poiData, poi.name);
		}
		// Zoom table: the counts add up from the lowest zoom level, so every POI shows at each level.
		for (int zoom = MIN_ZOOM; zoom <= MAX_ZOOM; zoom++) {
			writeUnsigned(out, zoom == MIN_ZOOM ? count : 0);
			writeUnsigned(out, 0);
		}
		writeUnsigned(out, poiData.size());
		out.write(poiData.toByteArray(), 0, poiData.size());
	}

	static int tileX(double lon) {
		return (int) Math.floor((lon + 180) / 360 * (1 << BASE_ZOOM));
	}

	static int tileY(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		return (int) Math.floor(y * (1 << BASE_ZOOM));
	}

	private static double tileLon(int x) {
		return x * 360.0 / (1 << BASE_ZOOM) - 180;
	}

	private static double tileLat(int y) {
		double n = Math.PI - 2 * Math.PI * y / (1 << BASE_ZOOM);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	private static int micro(double degrees) {
		return (int) Math.round(degrees * 1e6);
	}

	private static void writeUnsigned(ByteArrayOutputStream out, long value) {
		while (value > 0x7f) {
			out.write((int) (value & 0x7f) | 0x80);
			value >>>= 7;
		}
		out.write((int) value);
	}

	private static void writeSigned(ByteArrayOutputStream out, int value) {
		int rest = Math.abs(value);
		while (rest > 0x3f) {
			out.write((rest & 0x7f) | 0x80);
			rest >>>= 7;
		}
		out.write(rest | (value < 0 ? 0x40 : 0));
	}

	private static void writeString(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		writeUnsigned(out, bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	private static void writeShort(ByteArrayOutputStream out, int value) {
		out.write((value >>> 8) & 0xff);
		out.write(value & 0xff);
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		writeShort(out, value >>> 16);
		writeShort(out, value);
	}

	private static void writeLong(ByteArrayOutputStream out, long value) {
		writeInt(out, (int) (value >>> 32));
		writeInt(out, (int) value);
	}

	private static void putLong(byte[] bytes, int position, long value) {
		for (int i = 0; i < 8; i++) {
			bytes[position + i] = (byte) (value >>> (56 - 8 * i));
		}
	}
}
