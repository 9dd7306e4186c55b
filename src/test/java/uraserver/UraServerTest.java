package uraserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The URA server stand-in, over HTTP, against the timetable in its data file. */
public class UraServerTest {

	private static final File DATA = new File("stubs/ura-server/network.json");

	private UraServer server;

	@Before
	public void setUp() throws Exception {
		server = UraServer.start(0, DATA);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void stopPredictionsCarryTheNextDeparturesOfTheHeadway() throws Exception {
		// line 15, direction 1 at its third stop, Trafalgar Square (E), read from the data file
		JsonObject data = JsonParser.parseReader(Files.newBufferedReader(DATA.toPath())).getAsJsonObject();
		JsonObject line = data.getAsJsonArray("lines").get(0).getAsJsonObject();
		JsonObject direction = line.getAsJsonArray("directions").get(0).getAsJsonObject();
		JsonArray runTimes = direction.getAsJsonArray("runTimesS");
		String stopId = direction.getAsJsonArray("stops").get(2).getAsString();
		long headway = line.get("headwayMin").getAsLong() * 60000L;
		long atStop = direction.get("offsetMin").getAsLong() * 60000L + (runTimes.get(0).getAsLong() + runTimes.get(1).getAsLong()) * 1000L;
		long next = atStop + ((System.currentTimeMillis() + 5000 - atStop) / headway + 1) * headway; // first slot after now

		String body = get("/ura/instant_V2?ReturnList=lineid,tripid,estimatedtime,planneddeparturetime&StopId=" + stopId
				+ "&LineId=" + line.get("id").getAsString());
		String[] lines = body.split("\n");
		assertTrue(lines[0].startsWith("[4,\"2.0\","));
		List<Long> planned = new ArrayList<Long>();
		for (int i = 1; i < lines.length; i++) {
			JsonArray row = JsonParser.parseString(lines[i]).getAsJsonArray();
			assertEquals(1, row.get(0).getAsInt());
			assertEquals(line.get("id").getAsString(), row.get(1).getAsString());
			assertTrue(row.get(3).getAsLong() >= row.get(4).getAsLong()); // estimated not before planned
			planned.add(row.get(4).getAsLong());
		}
		assertTrue(planned.contains(next));
		assertTrue(planned.contains(next + headway));
		for (int i = 1; i < planned.size(); i++) {
			assertEquals(headway, planned.get(i) - planned.get(i - 1));
		}
	}

	@Test
	public void journeyBetweenTwoStopsOfOneLineRidesThatLine() throws Exception {
		long now = System.currentTimeMillis();
		JsonObject results = JsonParser.parseString(get("/ura/journey?startStopId=490000101A&endStopId=490000104G&departureTime="
				+ now + "&walkingSpeed=medium&maxNumResults=3")).getAsJsonObject();
		assertEquals("JourneyResults", results.get("type").getAsString());
		JsonArray journeys = results.getAsJsonArray("resultList");
		assertFalse(journeys.size() == 0);
		for (JsonElement element : journeys) {
			JsonObject journey = element.getAsJsonObject();
			assertEquals("Journey", journey.get("type").getAsString());
			JsonArray legs = journey.getAsJsonArray("elementList");
			assertEquals(1, legs.size());
			JsonObject ride = legs.get(0).getAsJsonObject();
			assertEquals("PublicTransportTrip", ride.get("type").getAsString());
			assertEquals("15", ride.get("lineId").getAsString());
			assertEquals("490000101A", ride.getAsJsonObject("start").getAsJsonObject("location").get("stopPointId").getAsString());
			assertEquals("490000104G", ride.getAsJsonObject("end").getAsJsonObject("location").get("stopPointId").getAsString());
			assertTrue(ride.getAsJsonObject("start").get("estimatedDepartureInUnixEpochMillis").getAsLong() >= now);
		}
	}

	private String get(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + path).openConnection();
		assertEquals(200, connection.getResponseCode());
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
