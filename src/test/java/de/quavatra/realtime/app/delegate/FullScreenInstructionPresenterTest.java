/*
 * Checks the full-screen instruction alarm. With pref_check_full_screen_instructions set to "2",
 * the last planned journey from 490000101A to 490000104G is tracked from a JourneyDetailsActivity
 * that is then paused, stopped and destroyed. The looper is moved on five minutes at a time until
 * JourneyInstructionActivity is started. The test then builds that activity, checks its clock,
 * title, message and right-hand text, and clicks its stop button, after which the activity must be
 * finishing.
 */
package de.quavatra.realtime.app.delegate;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.List;

import de.quavatra.realtime.app.JourneyTracking;
import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.activity.JourneyDetailsActivity;
import de.quavatra.realtime.app.activity.JourneyInstructionActivity;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.util.TimeConversionUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Full-screen instruction alarm: with the setting "always", the instruction to start a tracked journey
 * opens the alarm screen with the clock and the message; its stop button closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenInstructionPresenterTest {

    @Rule
    public final UraTestServer ura = new UraTestServer();

    @Rule
    public final JourneyTracking tracking = new JourneyTracking();

    @Test
    public void startInstructionOpensAlarmScreenThatStops() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The preference is stored as a string, not an int; commit() writes it before tracking
        // starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_check_full_screen_instructions", "2").commit();
        // Oxford Circus (A) to Aldwych (G), the latest journey planned, which has not begun when the alarm comes;
        // tracked from its details screen, which the traveller then leaves
        List<JourneyWrapper> planned = JourneyTracking.planJourneys("490000101A", "490000104G").getResultList();
        JourneyWrapper journey = planned.get(planned.size() - 1);
        // Destroying the details screen leaves tracking to run without it, so the alarm must be
        // raised from outside that screen.
        Robolectric.buildActivity(JourneyDetailsActivity.class, new Intent(context, JourneyDetailsActivity.class)
                .putExtras(JourneyDetailsActivity.newIntentExtras(journey, true))).setup().pause().stop().destroy();

        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Each check first moves five more minutes, so the loop steps on in time instead of only
        // running what is already due.
        UraTestServer.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)); // on towards the journey's start
            return app.peekNextStartedActivity() != null && app.peekNextStartedActivity()
                    .getComponent().getClassName().equals(JourneyInstructionActivity.class.getName());
        });
        // The clock is read during setup, so it must match the formatted time at either end. If
        // the text changes between before and after, e.g. from 10:59 to 11:00, either is accepted.
        long before = System.currentTimeMillis();
        JourneyInstructionActivity alarm =
                Robolectric.buildActivity(JourneyInstructionActivity.class, app.getNextStartedActivity()).setup().get();
        long after = System.currentTimeMillis();

        String clock = ((TextView) alarm.findViewById(R.id.clockTextView)).getText().toString();
        assertTrue(clock, clock.equals(TimeConversionUtils.convertTimeInMillisToString(alarm, before))
                || clock.equals(TimeConversionUtils.convertTimeInMillisToString(alarm, after)));
        assertEquals(context.getString(R.string.start_journey),
                ((TextView) alarm.findViewById(R.id.titleTextView)).getText().toString());
        String message = ((TextView) alarm.findViewById(R.id.messageTextView)).getText().toString();
        assertTrue(message, message.contains("Oxford Circus"));
        assertEquals("15\n Aldwych", ((TextView) alarm.findViewById(R.id.rightTextView)).getText().toString());

        alarm.findViewById(R.id.stopButton).performClick();
        // No looper idle runs after the click, so the stop button must call finish() while
        // handling the click.
        assertTrue(alarm.isFinishing());
    }
}
