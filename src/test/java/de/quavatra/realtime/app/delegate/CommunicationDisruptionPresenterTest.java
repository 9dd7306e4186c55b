/*
 * Checks the update error notice. A journey from 490000101A to 490000104G is tracked from
 * JourneyDetailsActivity, and a listener registered with JourneyUpdateServiceFacade sets a flag on
 * its first update. The test server is then stopped and an hour of main-looper time is run, so the
 * next update falls due while no server answers. The notice posted under
 * active_journeys_updater_service_error_notification must carry the error title and text and a
 * content intent that opens HomeActivity.
 */
package de.quavatra.realtime.app.delegate;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.JourneyTracking;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.activity.HomeActivity;
import de.quavatra.realtime.app.activity.JourneyDetailsActivity;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.service.JourneyUpdateServiceFacade;
import de.quavatra.realtime.app.service.OnJourneyUpdateAdapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Communication problem: while a journey is tracked the stand-in stops answering; the next update fails
 * and the app posts its notice, which leads home.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationDisruptionPresenterTest {

    /** The stand-in, which a test can stop. */
    static class StoppableUraTestServer extends UraTestServer {
        /**
         * Lets the test run the parent's after() while the test is still going.
         */
        void stop() {
            after();
        }
    }

    @Rule
    public final StoppableUraTestServer ura = new StoppableUraTestServer();

    @Rule
    public final JourneyTracking tracking = new JourneyTracking();

    @Test
    public void silentServerBringsNotice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Oxford Circus (A) to Aldwych (G)
        JourneyWrapper journey = JourneyTracking.planJourneys("490000101A", "490000104G").getResultList().get(0);
        // An effectively final holder that the anonymous listener can set and the wait can read;
        // the atomic type keeps the write visible across threads.
        final AtomicBoolean updated = new AtomicBoolean();
        JourneyUpdateServiceFacade.getFacade().addOnJourneyUpdateListener(journey.getUuid(), new OnJourneyUpdateAdapter() {
            @Override
            public void onJourneyUpdate(JourneyWrapper update) {
                updated.set(true);
            }
        });
        Robolectric.buildActivity(JourneyDetailsActivity.class, new Intent(app, JourneyDetailsActivity.class)
                .putExtras(JourneyDetailsActivity.newIntentExtras(journey, true))).setup();
        // One successful update proves tracking runs before the server stops, so the notice below
        // comes from a failed update rather than a journey that never started.
        UraTestServer.idleUntil(updated::get);

        ura.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1)); // the next update is due
        final ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Waits until the notice has been posted under its fixed id.
        UraTestServer.idleUntil(() -> notifications.getNotification(R.id.active_journeys_updater_service_error_notification) != null);
        Notification notice = notifications.getNotification(R.id.active_journeys_updater_service_error_notification);
        assertEquals(app.getString(R.string.update_error_notification_title),
                notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.update_error_notification_text),
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent reads the intent inside the notice's PendingIntent without firing it.
        Intent home = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }
}
