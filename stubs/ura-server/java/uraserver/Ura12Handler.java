/*
 * Stand-in for the URA server (not the real server, no part of the app): the URA 1/2 "instant"
 * answers. One JSON array a line, no blanks, the URA version line first; each row type has its
 * columns in the fixed order the app's UraJsonResponseParser reads, and only the columns the
 * ReturnList asks for.
 */
package uraserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Ura12Handler {

	private static final List<String> STOP_COLUMNS = Arrays.asList("stoppointname", "stopid", "stopcode1", "stopcode2",
			"stoppointtype", "towards", "bearing", "stoppointindicator", "stoppointstate", "latitude", "longitude");
	private static final List<String> PREDICTION_COLUMNS = Arrays.asList("visitnumber", "lineid", "linename", "directionid",
			"destinationtext", "destinationname", "vehicleid", "tripid", "registrationnumber", "estimatedtime",
			"planneddeparturetime", "lowfloorvehicle", "expiretime");
	private static final List<String> MESSAGE_COLUMNS = Arrays.asList("messageuuid", "messagetype", "messagepriority",
			"messagetext", "starttime");
	private static final List<String> VEHICLE_COLUMNS = Arrays.asList("vehiclelongitude", "vehiclelatitude",
			"vehiclelinename", "vehiclenextstopcode");

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final Network net;
	private final long now;
	private final Map<String, List<String>> params;
	private final Set<String> returnList;
	private final StringBuilder out = new StringBuilder();

	/**
	 * @param params the query parameters, names in lower case, values split at the commas
	 */
	Ura12Handler(Network net, long now, Map<String, List<String>> params) {
		this.net = net;
		this.now = now;
		this.params = params;
		List<String> asked = params.containsKey("returnlist") ? params.get("returnlist")
				: Arrays.asList("stoppointname", "linename", "estimatedtime");
		returnList = new HashSet<String>();
		for (String column : asked) {
			String name = column.toLowerCase(Locale.US);
			if (!STOP_COLUMNS.contains(name) && !PREDICTION_COLUMNS.contains(name) && !MESSAGE_COLUMNS.contains(name)
					&& !VEHICLE_COLUMNS.contains(name) && !name.equals("baseversion")) {
				throw new UraServer.BadRequest("unknown ReturnList entry " + column);
			}
			returnList.add(name);
		}
	}

	String answer(int majorVersion) {
		line(Arrays.asList("4", quote(majorVersion + ".0"), Long.toString(now)));
		if (returnList.contains("baseversion")) {
			line(Arrays.asList("3", quote(net.baseVersion)));
		}
		boolean vehicles = !Collections.disjoint(returnList, VEHICLE_COLUMNS);
		boolean messages = !vehicles && !Collections.disjoint(returnList, MESSAGE_COLUMNS);
		boolean predictions = !vehicles && !messages && !Collections.disjoint(returnList, PREDICTION_COLUMNS);
		boolean stopAlso = params.containsKey("stopalso") && "true".equalsIgnoreCase(params.get("stopalso").get(0));
		if (stopAlso || (!vehicles && !messages && !predictions && !Collections.disjoint(returnList, STOP_COLUMNS))) {
			for (Network.Stop stop : net.stops) {
				if (stopMatches(stop)) {
					List<String> row = new ArrayList<String>(Collections.singletonList("0"));
					stopColumns(row, stop);
					line(row);
				}
			}
		}
		if (messages) {
			writeMessages();
		}
		if (predictions) {
			writePredictions();
		}
		if (vehicles) {
			writeVehicles();
		}
		return out.toString();
	}

	private void writeMessages() {
		long dayStart = Math.floorDiv(now, 86400000L) * 86400000L; // a message stands for the whole (UTC) day
		for (Network.Message message : net.messages) {
			Network.Stop stop = net.stop(message.stopId);
			if (stop == null || !stopMatches(stop) || !matches("messagetype", Integer.toString(message.type))
					|| !matches("messagepriority", Integer.toString(message.priority))) {
				continue;
			}
			List<String> row = new ArrayList<String>(Collections.singletonList("2"));
			stopColumns(row, stop);
			add(row, "messageuuid", quote(message.id));
			add(row, "messagetype", Integer.toString(message.type));
			add(row, "messagepriority", Integer.toString(message.priority));
			add(row, "messagetext", quote(message.text));
			// Every message here starts at the UTC midnight before now and expires one day later,
			// whatever the message. A real URA server instead gives each message its own start and
			// expire times.
			add(row, "starttime", Long.toString(dayStart));
			add(row, "expiretime", Long.toString(dayStart + 86400000L));
			line(row);
		}
	}

	/** A call is one trip at one of its stops. */
	private static final class Call {
		final Network.Trip trip;
		final int index;
		final long estimated;

		Call(Network.Trip trip, int index, long estimated) {
			this.trip = trip;
			this.index = index;
			this.estimated = estimated;
		}
	}

	private void writePredictions() {
		List<Call> calls = new ArrayList<Call>();
		for (Network.Trip trip : tripsAsked()) {
			for (int i = 0; i <= trip.lastIndex(); i++) {
				long estimated = trip.estimatedAt(i, now);
				if (estimated > now) {
					calls.add(new Call(trip, i, estimated));
				}
			}
		}
		if (calls.isEmpty() && !params.containsKey("tripid") && !params.containsKey("vehicleid")) {
			for (Network.Direction dir : net.directions()) {
				for (int i = 0; i < dir.stops.size(); i++) {
					Network.Trip trip = dir.firstScheduledFrom(i, now - Network.MAX_DELAY_MS);
					for (; trip.scheduledAt(i) <= now + Network.HORIZON_MS; trip = trip.next(1)) {
						long estimated = trip.estimatedAt(i, now);
						if (estimated > now && estimated <= now + Network.HORIZON_MS) {
							calls.add(new Call(trip, i, estimated));
						}
					}
				}
			}
		}
		Collections.sort(calls, new Comparator<Call>() {
			@Override
			public int compare(Call a, Call b) {
				return Long.compare(a.estimated, b.estimated);
			}
		});
		for (Call call : calls) {
			Network.Trip trip = call.trip;
			Network.Stop stop = trip.stop(net, call.index);
			String visit = Integer.toString(call.index + 1);
			if (!stopMatches(stop) || !tripMatches(trip) || !matches("visitnumber", visit)) {
				continue;
			}
			List<String> row = new ArrayList<String>(Collections.singletonList("1"));
			stopColumns(row, stop);
			add(row, "visitnumber", visit);
			add(row, "lineid", quote(trip.dir.line.id));
			add(row, "linename", quote(trip.dir.line.name));
			add(row, "directionid", quote(trip.dir.id));
			add(row, "destinationtext", quote(trip.dir.destination));
			add(row, "destinationname", quote(trip.dir.destination));
			add(row, "vehicleid", quote(trip.vehicleId()));
			add(row, "tripid", quote(trip.id()));
			// The registration number here is the generated vehicle id, unlike a real URA server,
			// which reports the vehicle's own registration.
			add(row, "registrationnumber", quote(trip.vehicleId()));
			add(row, "estimatedtime", Long.toString(call.estimated));
			add(row, "planneddeparturetime", Long.toString(trip.scheduledAt(call.index)));
			// Every prediction here reports a low-floor vehicle, unlike a real URA server, which
			// reports each vehicle's actual low-floor status.
			add(row, "lowfloorvehicle", "true");
			add(row, "expiretime", Long.toString(call.estimated + 60000L));
			line(row);
		}
	}

	private void writeVehicles() {
		List<Network.Trip> trips = tripsAsked();
		if (trips.isEmpty() && !params.containsKey("tripid") && !params.containsKey("vehicleid")) {
			for (Network.Direction dir : net.directions()) { // every trip on the road now
				int last = dir.stops.size() - 1;
				for (Network.Trip trip = dir.firstScheduledFrom(last, now - Network.MAX_DELAY_MS);
						trip.startMs() <= now; trip = trip.next(1)) {
					if (trip.estimatedAt(last, now) >= now) {
						trips.add(trip);
					}
				}
			}
		}
		for (Network.Trip trip : trips) {
			if (!tripMatches(trip)) {
				continue;
			}
			double[] position = net.position(trip, now);
			List<String> row = new ArrayList<String>(Collections.singletonList("9"));
			add(row, "vehicleid", quote(trip.vehicleId()));
			add(row, "tripid", quote(trip.id()));
			add(row, "vehiclelongitude", coordinate(position[1]));
			add(row, "vehiclelatitude", coordinate(position[0]));
			add(row, "vehiclelinename", quote(trip.dir.line.name));
			add(row, "vehiclenextstopcode", quote(trip.dir.stops.get((int) position[2])));
			line(row);
			if (returnList.contains("lowfloorvehicle")) {
				List<String> message = new ArrayList<String>(Collections.singletonList("8"));
				add(message, "vehicleid", quote(trip.vehicleId()));
				add(message, "lowfloorvehicle", "true");
				line(message);
			}
		}
	}

	/** The trips named by TripId, and those the vehicles of VehicleId run now. */
	private List<Network.Trip> tripsAsked() {
		List<Network.Trip> trips = new ArrayList<Network.Trip>();
		if (params.containsKey("tripid")) {
			for (String id : params.get("tripid")) {
				Network.Trip trip = net.trip(id);
				if (trip != null) {
					trips.add(trip);
				}
			}
		} else if (params.containsKey("vehicleid")) {
			for (String id : params.get("vehicleid")) {
				Network.Trip trip = id.isEmpty() ? null : net.vehicleTrip(id, now);
				if (trip != null) {
					trips.add(trip);
				}
			}
		}
		return trips;
	}

	private boolean stopMatches(Network.Stop stop) {
		if (params.containsKey("circle")) {
			List<String> circle = params.get("circle");
			double lat, lon, radius;
			try {
				lat = Double.parseDouble(circle.get(0));
				lon = Double.parseDouble(circle.get(1));
				radius = Double.parseDouble(circle.get(2));
			} catch (RuntimeException e) {
				throw new UraServer.BadRequest("Circle must be latitude,longitude,radius");
			}
			if (Network.distanceM(lat, lon, stop.lat, stop.lon) > radius) {
				return false;
			}
		}
		return matches("stoppointname", stop.name) && matches("stopid", stop.id) && matches("stopcode1", stop.code1)
				&& matches("stopcode2", stop.code2) && matches("stoppointtype", stop.type)
				&& matches("towards", stop.towards) && matches("bearing", Integer.toString(stop.bearing))
				&& matches("stoppointstate", Integer.toString(stop.state))
				&& matches("stoppointindicator", stop.indicator);
	}

	private boolean tripMatches(Network.Trip trip) {
		if (params.containsKey("directionid") && !Arrays.asList("1", "2").contains(params.get("directionid").get(0))) {
			throw new UraServer.BadRequest("DirectionId must be 1 or 2");
		}
		return matches("lineid", trip.dir.line.id) && matches("linename", trip.dir.line.name)
				&& matches("directionid", trip.dir.id) && matches("destinationtext", trip.dir.destination)
				&& matches("destinationname", trip.dir.destination) && matches("vehicleid", trip.vehicleId())
				&& matches("tripid", trip.id()) && matches("registrationnumber", trip.vehicleId());
	}

	/** True when the parameter is absent or one of its values equals the value (ignoring case). */
	private boolean matches(String param, String value) {
		if (!params.containsKey(param)) {
			return true;
		}
		for (String wanted : params.get(param)) {
			if (wanted.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	private void stopColumns(List<String> row, Network.Stop stop) {
		add(row, "stoppointname", quote(stop.name));
		add(row, "stopid", quote(stop.id));
		add(row, "stopcode1", quote(stop.code1));
		add(row, "stopcode2", quote(stop.code2));
		add(row, "stoppointtype", quote(stop.type));
		add(row, "towards", quote(stop.towards));
		add(row, "bearing", Integer.toString(stop.bearing));
		add(row, "stoppointindicator", quote(stop.indicator));
		add(row, "stoppointstate", Integer.toString(stop.state));
		add(row, "latitude", coordinate(stop.lat));
		add(row, "longitude", coordinate(stop.lon));
	}

	private void add(List<String> row, String column, String value) {
		if (returnList.contains(column)) {
			row.add(value);
		}
	}

	private void line(List<String> row) {
		out.append('[');
		for (int i = 0; i < row.size(); i++) {
			out.append(i == 0 ? "" : ",").append(row.get(i));
		}
		out.append("]\n");
	}

	private static String quote(String text) {
		return GSON.toJson(text);
	}

	/** Always with a decimal point and never in exponent form: the app's record pattern needs both. */
	private static String coordinate(double value) {
		return String.format(Locale.ROOT, "%.6f", value);
	}
}
