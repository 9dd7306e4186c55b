package de.quavatra.realtime.app.viewmodel.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.activity.StopPointActivity;
import de.quavatra.realtime.app.fragment.StopPointFragment;
import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.util.TimeConversionUtils;
import de.quavatra.realtime.app.viewmodel.prediction.PredictionViewModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The stop departures view model as the stop screen fills it: StopPointActivity, started with the
 * extras its callers build, shows the departures the URA stand-in predicts for the stop, one row a
 * prediction, in time order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StopPointViewModelTest {

    @Rule
    public final UraTestServer server = new UraTestServer();

    @Test
    public void predictionsFromTheServerBecomeRowsInTimeOrder() throws Exception {
        // Trafalgar Square (E): line 15 to Aldwych and line 8 to Holborn call there.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StopPointActivity.class)
                .putExtras(StopPointActivity.newIntentExtras("490000103E", "Trafalgar Square", "STBC", "Aldwych", "E"));
        ActivityController<StopPointActivity> controller = Robolectric.buildActivity(StopPointActivity.class, intent).setup();
        StopPointFragment fragment = (StopPointFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_stop_point_recycler);
        final PredictionViewModel model = fragment.predictionViewModel;
        // Until the footer no longer shows the progress of the first query.
        UraTestServer.idleUntil(() -> !model.getFooterAttributes().isProgressBarVisible);


        List<UraPredictionResponse> responses = model.responses;
        // The stand-in's hour ahead holds 6 departures of line 15 and 5 of line 8 at least.
        assertTrue("rows: " + responses.size(), responses.size() >= 10);
        assertEquals(responses.size(), model.itemAttributes.size());
        // Header, message and on-demand rows come first, the footer last.
        assertEquals(responses.size() + 4, model.getItemCount());
        assertEquals(R.id.prediction_type, model.getItemType(3));
        long previous = 0;
        for (int i = 0; i < responses.size(); i++) {
            UraPredictionResponse prediction = responses.get(i);
            StopPointAttributes row = (StopPointAttributes) model.getItem(i + 3);
            assertTrue("time order", prediction.getEstimatedTime() >= previous);
            previous = prediction.getEstimatedTime();
            assertEquals("Line " + prediction.getLineName(), row.title);
            assertEquals(prediction.getLineName().equals("15") ? "Aldwych" : "Holborn", row.destinationText);
            assertEquals(TimeConversionUtils.convertTimeInMillisToString(model.context, prediction.getEstimatedTime()),
                    row.predictionTimeText);
        }
        controller.pause().stop().destroy();
    }
}
