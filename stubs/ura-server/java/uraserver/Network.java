/*
 * Stand-in for the URA server (not the real server, no part of the app): the small bus network it
 * serves, read from network.json, and the timetable arithmetic every answer is computed from.
 */
package uraserver;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Network {

	/** Largest delay a trip picks up; a change between two trips keeps at least this much slack. */
	static final long MAX_DELAY_MS = 2 * 60000L;
	/** How far ahead stop predictions reach. */
	static final long HORIZON_MS = 60 * 60000L;

	String baseVersion;
	List<Stop> stops = new ArrayList<Stop>();
	List<Line> lines = new ArrayList<Line>();
	List<Message> messages = new ArrayList<Message>();
	List<Disruption> disruptions = new ArrayList<Disruption>();

	private final transient Map<String, Stop> stopsById = new LinkedHashMap<String, Stop>();
	private final transient List<Direction> directions = new ArrayList<Direction>();

	static final class Stop {
		String id, name, code1 = "", code2 = "", type = "STBC", towards = "", indicator = "";
		int bearing, state;
		double lat, lon;
	}

	static final class Line {
		String id, name;
		int headwayMin;
		List<Direction> directions;
	}

	static final class Direction {
		String id, destination;
		int offsetMin;
		List<String> stops;
		List<Integer> runTimesS;
		transient Line line;
		transient long[] cumMs; // time from the first stop to stop i

		long headwayMs() {
			return line.headwayMin * 60000L;
		}

		long offsetMs() {
			return offsetMin * 60000L;
		}

		int indexOf(String stopId) {
			return stops.indexOf(stopId);
		}

		Trip trip(long k) {
			return new Trip(this, k);
		}

		/** The first trip whose scheduled time at stop i is at or after t. */
		Trip firstScheduledFrom(int i, long t) {
			return trip(ceilDiv(t - offsetMs() - cumMs[i], headwayMs()));
		}

		/** The last trip whose scheduled time at stop i is at or before t. */
		Trip lastScheduledUntil(int i, long t) {
			return trip(Math.floorDiv(t - offsetMs() - cumMs[i], headwayMs()));
		}

		/** Number of vehicle ids of this direction; unique among the trips that can be live at once. */
		long fleetSize() {
			return ceilDiv(cumMs[cumMs.length - 1] + HORIZON_MS + MAX_DELAY_MS, headwayMs()) + 1;
		}
	}

	static final class Message {
		String id, stopId, text;
		int type, priority;
	}

	/**
	 * Trips of a line (of one direction, or of both if none is given) that leave their first stop
	 * at a time of day (UTC, "HH:mm") from "from" until before "until" do not run: a journey on one
	 * is disturbed, and carries a message of messageType (a URA 3 message type) with the text.
	 */
	static final class Disruption {
		String lineId, directionId, from, until, text, messageType = "Text";

		boolean stops(Trip trip) {
			long minuteOfDay = Math.floorMod(trip.startMs() / 60000L, 24 * 60L);
			return lineId.equals(trip.dir.line.id) && (directionId == null || directionId.equals(trip.dir.id))
					&& minuteOfDay >= minutes(from) && minuteOfDay < minutes(until);
		}

		private static long minutes(String time) {
			String[] hm = time.split(":");
			return Long.parseLong(hm[0]) * 60 + Long.parseLong(hm[1]);
		}
	}

	/** One run of a direction: it leaves the first stop at offset + k * headway. */
	static final class Trip {
		final Direction dir;
		final long k;

		Trip(Direction dir, long k) {
			this.dir = dir;
			this.k = k;
		}

		long startMs() {
			return dir.offsetMs() + k * dir.headwayMs();
		}

		String id() {
			return dir.line.id + "-" + dir.id + "-" + (startMs() / 60000L);
		}

		String vehicleId() {
			return "V" + dir.line.id + "." + dir.id + "." + Math.floorMod(k, dir.fleetSize());
		}

		Trip next(int n) {
			return new Trip(dir, k + n);
		}

		Stop stop(Network net, int i) {
			return net.stop(dir.stops.get(i));
		}

		long scheduledAt(int i) {
			return startMs() + dir.cumMs[i];
		}

		/** Before it leaves its first stop a trip runs to time; from then on it carries its delay. */
		long delayMs(long now) {
			return now < startMs() ? 0 : Math.floorMod(id().hashCode(), 3) * 60000L;
		}

		long estimatedAt(int i, long now) {
			return scheduledAt(i) + delayMs(now);
		}

		int lastIndex() {
			return dir.stops.size() - 1;
		}
	}

	static Network load(File file) throws IOException {
		Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8);
		try {
			Network net = new Gson().fromJson(reader, Network.class);
			net.index();
			return net;
		} finally {
			reader.close();
		}
	}

	private void index() {
		for (Stop stop : stops) {
			stopsById.put(stop.id, stop);
		}
		for (Line line : lines) {
			for (Direction dir : line.directions) {
				if (dir.runTimesS.size() != dir.stops.size() - 1) {
					throw new IllegalArgumentException("line " + line.id + "/" + dir.id + ": one run time between each two stops");
				}
				dir.line = line;
				dir.cumMs = new long[dir.stops.size()];
				for (int i = 0; i < dir.stops.size(); i++) {
					if (stop(dir.stops.get(i)) == null) {
						throw new IllegalArgumentException("line " + line.id + ": unknown stop " + dir.stops.get(i));
					}
					dir.cumMs[i] = i == 0 ? 0 : dir.cumMs[i - 1] + dir.runTimesS.get(i - 1) * 1000L;
				}
				directions.add(dir);
			}
		}
	}

	Stop stop(String id) {
		return stopsById.get(id);
	}

	List<Direction> directions() {
		return directions;
	}

	/** The trip of an id made by {@link Trip#id()}, or null. */
	Trip trip(String tripId) {
		String[] parts = splitIds(tripId);
		if (parts == null) {
			return null;
		}
		Direction dir = direction(parts[0], parts[1]);
		long startMs;
		try {
			startMs = Long.parseLong(parts[2]) * 60000L;
		} catch (NumberFormatException e) {
			return null;
		}
		if (dir == null || Math.floorMod(startMs - dir.offsetMs(), dir.headwayMs()) != 0) {
			return null;
		}
		return dir.trip((startMs - dir.offsetMs()) / dir.headwayMs());
	}

	/** The trip a vehicle id of {@link Trip#vehicleId()} runs now: the first of its trips that has not ended. */
	Trip vehicleTrip(String vehicleId, long now) {
		String[] parts = vehicleId.startsWith("V") ? splitIds(vehicleId.substring(1).replace('.', '-')) : null;
		if (parts == null) {
			return null;
		}
		Direction dir = direction(parts[0], parts[1]);
		long slot;
		try {
			slot = Long.parseLong(parts[2]);
		} catch (NumberFormatException e) {
			return null;
		}
		if (dir == null || slot < 0 || slot >= dir.fleetSize()) {
			return null;
		}
		int last = dir.stops.size() - 1;
		Trip trip = dir.firstScheduledFrom(last, now - MAX_DELAY_MS);
		trip = trip.next((int) Math.floorMod(slot - trip.k, dir.fleetSize()));
		return trip.estimatedAt(last, now) < now ? trip.next((int) dir.fleetSize()) : trip;
	}

	/** Where a trip's vehicle is now: {lat, lon, index of the next stop}. It waits at the first stop until it leaves. */
	double[] position(Trip trip, long now) {
		int last = trip.lastIndex();
		if (now <= trip.estimatedAt(0, now)) {
			Stop first = trip.stop(this, 0);
			return new double[] {first.lat, first.lon, 0};
		}
		for (int i = 1; i <= last; i++) {
			long arrival = trip.estimatedAt(i, now);
			if (now < arrival || i == last) {
				long departure = trip.estimatedAt(i - 1, now);
				double f = Math.min(1.0, (now - departure) / (double) (arrival - departure));
				Stop a = trip.stop(this, i - 1), b = trip.stop(this, i);
				return new double[] {a.lat + f * (b.lat - a.lat), a.lon + f * (b.lon - a.lon), i};
			}
		}
		throw new IllegalStateException();
	}

	private Direction direction(String lineId, String dirId) {
		for (Direction dir : directions) {
			if (dir.line.id.equals(lineId) && dir.id.equals(dirId)) {
				return dir;
			}
		}
		return null;
	}

	/** "line-dir-number" split from the right (a line id may hold '-'), or null. */
	private static String[] splitIds(String id) {
		int b = id.lastIndexOf('-');
		int a = b > 0 ? id.lastIndexOf('-', b - 1) : -1;
		if (a <= 0) {
			return null;
		}
		return new String[] {id.substring(0, a), id.substring(a + 1, b), id.substring(b + 1)};
	}

	/** Great-circle distance in metres. */
	static double distanceM(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static long ceilDiv(long a, long b) {
		return -Math.floorDiv(-a, b);
	}
}
