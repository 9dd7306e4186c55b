package de.quavatra.realtime.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import de.quavatra.realtime.app.response.data.JourneyWrapperResults;
import de.quavatra.realtime.app.service.JourneyUpdateService;
import de.quavatra.realtime.app.ura.query.Ura3JourneyQuery;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;
import de.quavatra.realtime.app.util.Ura3AppClient;
import de.quavatra.realtime.app.util.Ura3AppClientListener;

import static org.robolectric.Shadows.shadowOf;

/**
 * For tests of jobs that follow a tracked journey. As a rule: lets the journey update service be created and bound
 * when JourneyUpdateServiceFacade binds it (Robolectric binds a service only to what a test hands it), and destroys
 * that service after the test. Also: journeys planned by the URA stand-in, its network with added entries, and the
 * journeys a list shows.
 */
public class JourneyTracking extends ExternalResource {

    private ServiceController<JourneyUpdateService> service;

    @Override
    protected void before() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, JourneyUpdateService.class);
        service = Robolectric.buildService(JourneyUpdateService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, JourneyUpdateService.class), service.get().onBind(intent));
    }

    @Override
    protected void after() {
        service.destroy();
    }

    /**
     * The stand-in's network (stubs/ura-server/network.json) with the given member (e.g. "disruptions") added, as a
     * data file for {@link UraTestServer#UraTestServer(File)}.
     */
    public static File networkWith(String member, String json) {
        try (Reader reader = new FileReader("stubs/ura-server/network.json")) {
            JsonObject network = new JsonParser().parse(reader).getAsJsonObject();
            network.add(member, new JsonParser().parse(json));
            File file = File.createTempFile("network", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), network.toString().getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The number of journeys a list of journeys (search results or alternatives) shows.
     */
    public static int journeyRows(RecyclerView list) {
        int rows = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows += list.getAdapter().getItemViewType(i) == R.id.journey_type ? 1 : 0;
        }
        return rows;
    }

    /**
     * The journeys the stand-in plans from one stop point to another, departing now, as the app receives them.
     */
    public static JourneyWrapperResults planJourneys(String startStopPointId, String endStopPointId) throws Exception {
        final Ura3AppClient client = new Ura3AppClient(RuntimeEnvironment.getApplication());
        Ura3JourneyQuery query = new Ura3JourneyQuery();
        query.setStartStopPointId(startStopPointId);
        query.setEndStopPointId(endStopPointId);
        final AtomicReference<UraResponseEntity> response = new AtomicReference<>();
        client.setListener(new Ura3AppClientListener() {
            @Override
            public void onBeginQuery() {
            }

            @Override
            public void onReceiveUraResponse(UraResponseEntity entity) {
                response.set(entity);
            }

            @Override
            public void onReceiveEmptyUraResponse() {
            }

            @Override
            public void onFinishProcessingUraQuery() {
            }

            @Override
            public void onFailWithoutUraServer() {
            }

            @Override
            public void onFailWithoutInternetConnection() {
            }

            @Override
            public void onFailWithUnknownException(Exception ex) {
            }

            @Override
            public void onFailGettingResponse() {
            }
        });
        client.setQuery(query, new Ura3AppClient.OnQueryListener() {
            @Override
            public void onReadyToStartQuery() {
                client.startOneTimeQuery();
            }
        });
        UraTestServer.idleUntil(() -> response.get() != null);
        return (JourneyWrapperResults) response.get();
    }
}
