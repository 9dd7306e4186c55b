/*
 * Stand-in for the URA server (not the real server, no part of the app): the URA 3 JSON answers
 * (location, journey, journeyUpdate, journeyAlternatives), each one object whose "type" names the
 * class the app's Ura3GsonResponseParser reads it into, keys as the app's data classes name their
 * fields. Journeys are planned on the network's timetable: one line, or two lines with one change,
 * with walks to, between and from stops. A journey on a trip that a disruption of the data stops
 * carries the disruption's message, and journeyUpdate reports it as "Disturbed".
 *
 * A journey's uuid holds its plan, so an update or an alternative search needs no memory here:
 * "J~" origin "~" leg ["~" leg] "~" destination, a place being "s" + stop id or "g" + lat "_" lon,
 * a leg being trip id "." boarding stop id "." alighting stop id.
 */
package uraserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Ura3Handler {

	/** How far one walks to or from a coordinate to reach a stop, and between stops to change. */
	private static final double ACCESS_RADIUS_M = 1000, CHANGE_RADIUS_M = 250;
	/** Walking paths are this much longer than the straight line. */
	private static final double DETOUR = 1.25;

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final Network net;
	private final long now;
	private final Map<String, String> params;

	/**
	 * @param params the query parameters, decoded; the first of a repeated name counts
	 */
	Ura3Handler(Network net, long now, Map<String, String> params) {
		this.net = net;
		this.now = now;
		this.params = params;
	}

	/** @return the JSON text of the answer, or null for an endpoint that is not URA 3 */
	String answer(String endpoint) {
		Map<String, Object> result;
		if (endpoint.equals("location")) {
			result = location();
		} else if (endpoint.equals("journey")) {
			result = results("JourneyResults", search(place("start"), place("end"), 0, maxResults(), maxChanges()));
		} else if (endpoint.equals("journeyUpdate")) {
			result = journeyUpdate();
		} else if (endpoint.equals("journeyAlternatives")) {
			result = journeyAlternatives();
		} else {
			return null;
		}
		return GSON.toJson(result);
	}

	// ---------------------------------------------------------------- location

	private Map<String, Object> location() {
		String text = params.containsKey("searchString") ? params.get("searchString").trim().toLowerCase(Locale.ROOT) : "";
		int max = params.containsKey("maxResults") ? number("maxResults") : Integer.MAX_VALUE;
		boolean stopPoints = !params.containsKey("searchTypes")
				|| Arrays.asList(params.get("searchTypes").split(",")).contains("STOPPOINT");
		List<Object> found = new ArrayList<Object>();
		for (Network.Stop stop : net.stops) {
			if (stopPoints && !text.isEmpty() && found.size() < max && stop.name.toLowerCase(Locale.ROOT).contains(text)) {
				found.add(stopPoint(stop));
			}
		}
		Map<String, Object> results = entity("LocationResults");
		results.put("resultList", found);
		results.put("resultCount", found.size());
		return results;
	}

	// ---------------------------------------------------------------- journeys

	/** A start or end of a journey: a stop, or a coordinate. */
	private static final class Place {
		final Network.Stop stop;
		final double lat, lon;

		Place(Network.Stop stop, double lat, double lon) {
			this.stop = stop;
			this.lat = lat;
			this.lon = lon;
		}

		String code() {
			return stop != null ? "s" + stop.id : String.format(Locale.ROOT, "g%.6f_%.6f", lat, lon);
		}
	}

	/** A ride on one trip from stop index "from" to stop index "to". */
	private static final class Leg {
		final Network.Trip trip;
		final int from, to;

		Leg(Network.Trip trip, int from, int to) {
			this.trip = trip;
			this.from = from;
			this.to = to;
		}
	}

	private static final class Plan {
		final Place origin, destination;
		final List<Leg> legs;
		long departure, arrival; // door to door, estimated

		Plan(Place origin, Place destination, List<Leg> legs) {
			this.origin = origin;
			this.destination = destination;
			this.legs = legs;
		}

		String uuid() {
			StringBuilder uuid = new StringBuilder("J~").append(origin.code());
			for (Leg leg : legs) {
				uuid.append('~').append(leg.trip.id()).append('.').append(leg.trip.dir.stops.get(leg.from))
						.append('.').append(leg.trip.dir.stops.get(leg.to));
			}
			return uuid.append('~').append(destination.code()).toString();
		}
	}

	/** A stop one can walk to, with the walk in seconds. */
	private static final class Reach {
		final Network.Stop stop;
		final long walkMs;

		Reach(Network.Stop stop, long walkMs) {
			this.stop = stop;
			this.walkMs = walkMs;
		}
	}

	private Place place(String prefix) {
		for (String name : new String[] {prefix + "StopPointId", prefix + "StopId", prefix + "StopAreaId"}) {
			if (params.containsKey(name)) {
				Network.Stop stop = net.stop(params.get(name));
				if (stop == null) {
					throw new UraServer.BadRequest("unknown stop " + params.get(name));
				}
				return new Place(stop, stop.lat, stop.lon);
			}
		}
		if (params.containsKey(prefix + "GeoCoordinates")) {
			double[] c = coordinates(params.get(prefix + "GeoCoordinates"));
			return new Place(null, c[0], c[1]);
		}
		throw new UraServer.BadRequest("no " + prefix + " given");
	}

	/**
	 * The journeys from origin to destination at the requested time: departing at or after
	 * departureTime (or now, and not before notBefore), or arriving at or before arrivalTime.
	 */
	private List<Plan> search(Place origin, Place destination, long notBefore, int maxResults, int maxChanges) {
		boolean arriving = params.containsKey("arrivalTime") && !params.containsKey("departureTime");
		long time = params.containsKey("departureTime") ? longNumber("departureTime")
				: arriving ? longNumber("arrivalTime") : now;
		time = arriving ? time : Math.max(time, notBefore);
		List<Plan> plans = new ArrayList<Plan>();
		if (Network.distanceM(origin.lat, origin.lon, destination.lat, destination.lon) <= CHANGE_RADIUS_M) {
			return plans; // a walk, not a ride
		}
		if (params.containsKey("modalTypes") && !params.get("modalTypes").toLowerCase(Locale.ROOT).contains("bus")) {
			return plans;
		}
		List<Reach> starts = reach(origin), ends = reach(destination);
		for (Reach start : starts) {
			for (Network.Direction first : net.directions()) {
				int a = first.indexOf(start.stop.id);
				for (int x = a + 1; a >= 0 && x < first.stops.size(); x++) {
					for (Reach end : ends) {
						if (end.stop.id.equals(first.stops.get(x))) {
							plans.addAll(timed(origin, destination, start, end, first, a, x, null, 0, 0, 0, time, arriving, maxResults));
						}
					}
					for (Reach change : maxChanges < 1 ? new ArrayList<Reach>() : near(net.stop(first.stops.get(x)), CHANGE_RADIUS_M)) {
						for (Network.Direction second : net.directions()) {
							int b = second.indexOf(change.stop.id);
							for (int y = b + 1; b >= 0 && second.line != first.line && y < second.stops.size(); y++) {
								for (Reach end : ends) {
									if (end.stop.id.equals(second.stops.get(y))) {
										plans.addAll(timed(origin, destination, start, end, first, a, x, second, b, y,
												change.walkMs, time, arriving, maxResults));
									}
								}
							}
						}
					}
				}
			}
		}
		return best(plans, arriving, maxResults);
	}

	/** Up to n journeys of one pattern: the next ones (departing) or the last ones (arriving). */
	private List<Plan> timed(Place origin, Place destination, Reach start, Reach end, Network.Direction first, int a, int x,
			Network.Direction second, int b, int y, long changeMs, long time, boolean arriving, int n) {
		List<Plan> plans = new ArrayList<Plan>();
		if (!arriving) {
			Network.Trip trip = first.firstScheduledFrom(a, time + start.walkMs - Network.MAX_DELAY_MS);
			for (; plans.size() < n; trip = trip.next(1)) {
				if (trip.estimatedAt(a, now) < time + start.walkMs) {
					continue;
				}
				List<Leg> legs = new ArrayList<Leg>(Collections.singletonList(new Leg(trip, a, x)));
				if (second != null) {
					// the slack covers any delay the first trip may still pick up
					legs.add(new Leg(second.firstScheduledFrom(b, trip.scheduledAt(x) + Network.MAX_DELAY_MS + changeMs), b, y));
				}
				plans.add(timed(new Plan(origin, destination, legs)));
			}
		} else {
			Network.Direction lastDir = second != null ? second : first;
			int last = second != null ? y : x;
			Network.Trip trip = lastDir.lastScheduledUntil(last, time - end.walkMs);
			for (; plans.size() < n; trip = trip.next(-1)) {
				if (trip.estimatedAt(last, now) > time - end.walkMs) {
					continue;
				}
				List<Leg> legs = new ArrayList<Leg>();
				if (second != null) {
					legs.add(new Leg(first.lastScheduledUntil(x, trip.scheduledAt(b) - Network.MAX_DELAY_MS - changeMs), a, x));
				}
				legs.add(new Leg(trip, second != null ? b : a, last));
				plans.add(timed(new Plan(origin, destination, legs)));
			}
		}
		return plans;
	}

	private Plan timed(Plan plan) {
		Leg first = plan.legs.get(0), last = plan.legs.get(plan.legs.size() - 1);
		plan.departure = first.trip.estimatedAt(first.from, now) - walkMs(plan.origin, first.trip.stop(net, first.from));
		plan.arrival = last.trip.estimatedAt(last.to, now) + walkMs(plan.destination, last.trip.stop(net, last.to));
		return plan;
	}

	/** Drops the journeys another one beats (leaves no earlier, arrives no later, changes no more) and keeps the n nearest the time. */
	private static List<Plan> best(List<Plan> plans, final boolean arriving, int n) {
		List<Plan> kept = new ArrayList<Plan>();
		for (Plan plan : plans) {
			boolean beaten = false;
			for (Plan other : plans) {
				boolean asGood = other.departure >= plan.departure && other.arrival <= plan.arrival
						&& other.legs.size() <= plan.legs.size();
				boolean better = other.departure > plan.departure || other.arrival < plan.arrival
						|| other.legs.size() < plan.legs.size();
				beaten |= asGood && better;
			}
			for (Plan other : kept) { // of two as good as each other, the first stays
				beaten |= other.departure == plan.departure && other.arrival == plan.arrival
						&& other.legs.size() == plan.legs.size();
			}
			if (!beaten) {
				kept.add(plan);
			}
		}
		Collections.sort(kept, new Comparator<Plan>() {
			@Override
			public int compare(Plan p, Plan q) {
				return arriving ? Long.compare(q.arrival, p.arrival) : Long.compare(p.departure, q.departure);
			}
		});
		kept = new ArrayList<Plan>(kept.subList(0, Math.min(n, kept.size())));
		Collections.sort(kept, new Comparator<Plan>() {
			@Override
			public int compare(Plan p, Plan q) {
				return p.departure != q.departure ? Long.compare(p.departure, q.departure) : Long.compare(p.arrival, q.arrival);
			}
		});
		return kept;
	}

	/** The stops one may start or end at: a stop itself and those beside it, or the stops around a coordinate. */
	private List<Reach> reach(Place place) {
		return place.stop != null ? near(place.stop, CHANGE_RADIUS_M) : near(place.lat, place.lon, ACCESS_RADIUS_M);
	}

	private List<Reach> near(Network.Stop stop, double radius) {
		List<Reach> reach = near(stop.lat, stop.lon, radius);
		for (int i = 0; i < reach.size(); i++) {
			if (reach.get(i).stop == stop) {
				reach.set(i, new Reach(stop, 0)); // no walk from a stop to itself
			}
		}
		return reach;
	}

	private List<Reach> near(double lat, double lon, double radius) {
		List<Reach> reach = new ArrayList<Reach>();
		for (Network.Stop stop : net.stops) {
			double distance = Network.distanceM(lat, lon, stop.lat, stop.lon);
			if (distance <= radius) {
				reach.add(new Reach(stop, walkMs(distance)));
			}
		}
		return reach;
	}

	private long walkMs(double distanceM) {
		String speed = params.containsKey("walkingSpeed") ? params.get("walkingSpeed") : "medium";
		double metresPerSecond = speed.equals("slow") ? 0.9 : speed.equals("fast") ? 1.6 : 1.25;
		return (long) Math.ceil(distanceM * DETOUR / metresPerSecond) * 1000L;
	}

	// ---------------------------------------------------------------- update and alternatives

	/** The plan a uuid holds, or null if it names no journey of this network. */
	private Plan plan(String uuid) {
		String[] parts = uuid.split("~");
		if (parts.length < 4 || !parts[0].equals("J")) {
			return null;
		}
		List<Leg> legs = new ArrayList<Leg>();
		for (int i = 2; i < parts.length - 1; i++) {
			String[] leg = parts[i].split("\\.");
			Network.Trip trip = leg.length == 3 ? net.trip(leg[0]) : null;
			if (trip == null || trip.dir.indexOf(leg[1]) < 0 || trip.dir.indexOf(leg[2]) <= trip.dir.indexOf(leg[1])) {
				return null;
			}
			legs.add(new Leg(trip, trip.dir.indexOf(leg[1]), trip.dir.indexOf(leg[2])));
		}
		Place origin = placeOf(parts[1]), destination = placeOf(parts[parts.length - 1]);
		return origin == null || destination == null ? null : timed(new Plan(origin, destination, legs));
	}

	private Place placeOf(String code) {
		if (code.startsWith("s")) {
			Network.Stop stop = net.stop(code.substring(1));
			return stop == null ? null : new Place(stop, stop.lat, stop.lon);
		}
		String[] c = code.startsWith("g") ? code.substring(1).split("_") : new String[0];
		try {
			return c.length == 2 ? new Place(null, Double.parseDouble(c[0]), Double.parseDouble(c[1])) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private Map<String, Object> journeyUpdate() {
		String uuid = required("uuid");
		Plan plan = plan(uuid);
		if (plan == null) {
			Map<String, Object> unknown = entity("Journey");
			unknown.put("uuid", uuid);
			unknown.put("status", "UnknownId");
			return unknown;
		}
		Map<String, Object> journey = journey(plan);
		if (disruption(plan) != null) {
			journey.put("status", "Disturbed");
		}
		return journey;
	}

	/** The disruption that stops a trip of the journey, or null. */
	private Network.Disruption disruption(Plan plan) {
		for (Leg leg : plan.legs) {
			for (Network.Disruption disruption : net.disruptions) {
				if (disruption.stops(leg.trip)) {
					return disruption;
				}
			}
		}
		return null;
	}

	/**
	 * Other journeys to the same destination from where the traveller is now: the stop the
	 * current trip reaches next (at the time it gets there), else the given coordinates, else the
	 * journey's start. Kept are those that arrive earlier than the journey itself, by at least
	 * minTimeSavingInS if given, each extra change counting extraTransferPenaltyInS.
	 */
	private Map<String, Object> journeyAlternatives() {
		Plan current = plan(required("uuid"));
		List<Plan> alternatives = new ArrayList<Plan>();
		if (current != null) {
			Place from = current.origin;
			long notBefore = now;
			if (params.containsKey("nextStopPointId")) {
				Network.Stop next = net.stop(params.get("nextStopPointId"));
				if (next == null) {
					throw new UraServer.BadRequest("unknown stop " + params.get("nextStopPointId"));
				}
				from = new Place(next, next.lat, next.lon);
				Network.Trip trip = params.containsKey("currentTripId") ? net.trip(params.get("currentTripId")) : null;
				if (trip != null && trip.dir.indexOf(next.id) >= 0) {
					notBefore = Math.max(now, trip.estimatedAt(trip.dir.indexOf(next.id), now));
				}
			} else if (params.containsKey("currentGeoCoordinates")) {
				double[] c = coordinates(params.get("currentGeoCoordinates"));
				from = new Place(null, c[0], c[1]);
			}
			long saving = params.containsKey("minTimeSavingInS") ? number("minTimeSavingInS") * 1000L : 0;
			long penalty = params.containsKey("extraTransferPenaltyInS") ? number("extraTransferPenaltyInS") * 1000L : 0;
			params.remove("departureTime");
			params.remove("arrivalTime");
			for (Plan plan : search(from, current.destination, notBefore, maxResults(), maxChanges())) {
				long extraChanges = Math.max(0, plan.legs.size() - current.legs.size());
				if (current.arrival - (plan.arrival + extraChanges * penalty) >= Math.max(saving, 1)) {
					alternatives.add(plan);
				}
			}
		}
		return results("JourneyAlternativeResults", alternatives);
	}

	// ---------------------------------------------------------------- JSON of journeys

	private Map<String, Object> results(String type, List<Plan> plans) {
		List<Object> journeys = new ArrayList<Object>();
		long longest = 0;
		for (Plan plan : plans) {
			journeys.add(journey(plan));
			longest = Math.max(longest, (plan.arrival - plan.departure) / 1000);
		}
		Map<String, Object> results = entity(type);
		results.put("maxJourneyDurationInS", longest);
		results.put("resultList", journeys);
		results.put("resultCount", journeys.size());
		return results;
	}

	private long walkMs(Place place, Network.Stop stop) {
		return place.stop == stop ? 0 : walkMs(Network.distanceM(place.lat, place.lon, stop.lat, stop.lon));
	}

	private Map<String, Object> journey(Plan plan) {
		String uuid = plan.uuid();
		List<Object> elements = new ArrayList<Object>();
		double distance = 0;
		Leg first = plan.legs.get(0);
		Network.Stop boarding = first.trip.stop(net, first.from);
		if (plan.origin.stop != boarding) {
			distance += walk(elements, uuid, plan.origin, new Place(boarding, boarding.lat, boarding.lon), plan.departure);
		}
		for (int i = 0; i < plan.legs.size(); i++) {
			Leg leg = plan.legs.get(i);
			distance += ride(elements, uuid, leg);
			Network.Stop alighting = leg.trip.stop(net, leg.to);
			Place to = i + 1 < plan.legs.size() ? stopPlace(plan.legs.get(i + 1)) : plan.destination;
			if (to.stop != alighting) {
				distance += walk(elements, uuid, new Place(alighting, alighting.lat, alighting.lon), to,
						leg.trip.estimatedAt(leg.to, now));
			}
		}
		Map<String, Object> journey = entity("Journey");
		journey.put("uuid", uuid);
		journey.put("status", "OK");
		journey.put("mode", "Details");
		journey.put("querySettings", "walkingSpeed=" + (params.containsKey("walkingSpeed") ? params.get("walkingSpeed") : "medium"));
		journey.put("startTimeInUnixEpochMillis", plan.departure);
		journey.put("endTimeInUnixEpochMillis", plan.arrival);
		journey.put("elementCount", elements.size());
		journey.put("durationsInS", Collections.singletonMap("Total", (plan.arrival - plan.departure) / 1000));
		journey.put("distancesInM", Collections.singletonMap("Total", Math.round(distance)));
		journey.put("startLocation", location(plan.origin));
		journey.put("endLocation", location(plan.destination));
		journey.put("elementList", elements);
		Network.Disruption disruption = disruption(plan);
		if (disruption != null) {
			Map<String, Object> message = new LinkedHashMap<String, Object>();
			message.put("type", disruption.messageType);
			message.put("text", disruption.text);
			journey.put("messageList", Collections.singletonList(message));
		}
		return journey;
	}

	private Place stopPlace(Leg leg) {
		Network.Stop stop = leg.trip.stop(net, leg.from);
		return new Place(stop, stop.lat, stop.lon);
	}

	private double ride(List<Object> elements, String uuid, Leg leg) {
		Network.Trip trip = leg.trip;
		double distance = 0;
		List<Object> halts = new ArrayList<Object>();
		for (int i = leg.from + 1; i <= leg.to; i++) {
			Network.Stop a = trip.stop(net, i - 1), b = trip.stop(net, i);
			distance += Network.distanceM(a.lat, a.lon, b.lat, b.lon);
			if (i < leg.to) {
				halts.add(call(trip, i));
			}
		}
		Map<String, Object> ride = new LinkedHashMap<String, Object>();
		ride.put("type", "PublicTransportTrip");
		ride.put("uuid", uuid + "/" + elements.size());
		ride.put("modalType", "bus/");
		ride.put("durationInS", (trip.estimatedAt(leg.to, now) - trip.estimatedAt(leg.from, now)) / 1000);
		ride.put("lengthInM", Math.round(distance));
		ride.put("isAccessible", true);
		ride.put("isLowFloorVehicle", true);
		ride.put("tripId", trip.id());
		ride.put("lineId", trip.dir.line.id);
		ride.put("lineName", trip.dir.line.name);
		ride.put("destinationText", trip.dir.destination);
		ride.put("destinationName", trip.dir.destination);
		ride.put("direction", trip.dir.id);
		ride.put("vehicleId", trip.vehicleId());
		ride.put("start", call(trip, leg.from));
		ride.put("end", call(trip, leg.to));
		ride.put("haltCount", halts.size());
		ride.put("haltList", halts);
		elements.add(ride);
		return distance;
	}

	private Map<String, Object> call(Network.Trip trip, int i) {
		long scheduled = trip.scheduledAt(i), estimated = trip.estimatedAt(i, now);
		Map<String, Object> call = prediction(stopPoint(trip.stop(net, i)), scheduled, estimated);
		call.put("visitNumber", i + 1);
		return call;
	}

	private double walk(List<Object> elements, String uuid, Place from, Place to, long startMs) {
		double distance = Network.distanceM(from.lat, from.lon, to.lat, to.lon);
		long walkMs = walkMs(distance);
		long metres = Math.round(distance * DETOUR);
		String towards = to.stop != null ? to.stop.name + " (" + to.stop.indicator + ")" : "your destination";
		Map<String, Object> path = new LinkedHashMap<String, Object>();
		path.put("version", 1.0);
		path.put("status", 0);
		path.put("routeGeometry", Arrays.asList(Arrays.asList(from.lat, from.lon), Arrays.asList(to.lat, to.lon)));
		path.put("routeInstructions", Collections.singletonList(Arrays.<Object>asList("Walk to " + towards, metres, 0,
				walkMs / 1000, metres + " m", compass(from, to))));
		Map<String, Object> walk = new LinkedHashMap<String, Object>();
		walk.put("type", "IndividualTrip");
		walk.put("uuid", uuid + "/" + elements.size());
		walk.put("modalType", "walk/");
		walk.put("durationInS", walkMs / 1000);
		walk.put("lengthInM", metres);
		walk.put("start", prediction(location(from), startMs, startMs));
		walk.put("end", prediction(location(to), startMs + walkMs, startMs + walkMs));
		walk.put("pathData", path);
		elements.add(walk);
		return metres;
	}

	private static String compass(Place from, Place to) {
		double bearing = Math.toDegrees(Math.atan2((to.lon - from.lon) * Math.cos(Math.toRadians(from.lat)), to.lat - from.lat));
		String[] points = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
		return points[(int) Math.floorMod(Math.round(bearing / 45), 8L)];
	}

	/** A prediction at one place; arrival and departure fall together (no dwell times). */
	private static Map<String, Object> prediction(Object location, long scheduled, long estimated) {
		Map<String, Object> prediction = new LinkedHashMap<String, Object>();
		prediction.put("location", location);
		prediction.put("scheduledArrivalInUnixEpochMillis", scheduled);
		prediction.put("estimatedArrivalInUnixEpochMillis", estimated);
		prediction.put("scheduledDepartureInUnixEpochMillis", scheduled);
		prediction.put("estimatedDepartureInUnixEpochMillis", estimated);
		prediction.put("expireTimeInUnixEpochMillis", estimated + 60000L);
		return prediction;
	}

	private static Object location(Place place) {
		if (place.stop != null) {
			return stopPoint(place.stop);
		}
		Map<String, Object> position = new LinkedHashMap<String, Object>();
		position.put("type", "Position");
		position.put("latitude", place.lat);
		position.put("longitude", place.lon);
		return position;
	}

	private static Map<String, Object> stopPoint(Network.Stop stop) {
		Map<String, Object> stopPoint = new LinkedHashMap<String, Object>();
		stopPoint.put("type", "StopPoint");
		stopPoint.put("stopPointId", stop.id);
		stopPoint.put("stopPointName", stop.name);
		stopPoint.put("towards", stop.towards);
		stopPoint.put("stopPointIndicator", stop.indicator);
		stopPoint.put("latitude", stop.lat);
		stopPoint.put("longitude", stop.lon);
		return stopPoint;
	}

	private Map<String, Object> entity(String type) {
		Map<String, Object> entity = new LinkedHashMap<String, Object>();
		entity.put("type", type);
		entity.put("currentServerTimeInUnixEpochMillis", now);
		return entity;
	}

	// ---------------------------------------------------------------- parameters

	private int maxResults() {
		return params.containsKey("maxNumResults") ? Math.max(1, number("maxNumResults")) : 3;
	}

	private int maxChanges() {
		return params.containsKey("maxNumChanges") ? number("maxNumChanges") : 1;
	}

	private String required(String name) {
		if (!params.containsKey(name)) {
			throw new UraServer.BadRequest("no " + name + " given");
		}
		return params.get(name);
	}

	private int number(String name) {
		return (int) longNumber(name);
	}

	private long longNumber(String name) {
		try {
			return Long.parseLong(params.get(name).trim());
		} catch (NumberFormatException e) {
			throw new UraServer.BadRequest(name + " is not a number");
		}
	}

	/** "[lat,lon]" or "lat,lon". */
	private static double[] coordinates(String text) {
		String[] c = text.replace("[", "").replace("]", "").split(",");
		try {
			return new double[] {Double.parseDouble(c[0].trim()), Double.parseDouble(c[1].trim())};
		} catch (RuntimeException e) {
			throw new UraServer.BadRequest("coordinates must be latitude,longitude: " + text);
		}
	}
}
