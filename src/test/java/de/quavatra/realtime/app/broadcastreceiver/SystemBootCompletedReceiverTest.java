/*
 * Simulates a reboot while a journey is tracked. The test starts a fresh app process, bookmarks
 * the second planned journey from 490000101A to 490000104G and waits for a notification titled
 * "Start your journey in …". It then destroys the update service, clears every notification and
 * starts a new process. Before sending BOOT_COMPLETED it checks that SystemBootCompletedReceiver
 * is registered for it, and afterwards it waits for the same title to be posted again.
 * startProcess, endProcess and forgetSingletons share the service field and the static singletons
 * of the app classes.
 */
package de.quavatra.realtime.app.broadcastreceiver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import de.quavatra.realtime.app.JourneyTracking;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.application.RealtimeApp;
import de.quavatra.realtime.app.delegate.InstructionPresenterManager;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.service.JourneyUpdateService;
import de.quavatra.realtime.app.service.JourneyUpdateServiceFacade;
import de.quavatra.realtime.app.service.StaticMapDataBaseUpdaterFacade;

/**
 * After reboot: BOOT_COMPLETED starts the app, which resumes the live updates of a journey tracked before
 * the reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemBootCompletedReceiverTest {

    @Rule
    public UraTestServer server = new UraTestServer();

    /**
     * The Robolectric application, cast to RealtimeApp when startProcess runs its onCreate by
     * hand.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the service made by the latest startProcess; endProcess destroys it, so a test that
     * never calls startProcess would make endProcess throw a NullPointerException.
     */
    private ServiceController<JourneyUpdateService> service;

    @After
    public void endProcess() {
        // Destroys the service of the second process, and forgetSingletons then drops the static
        // instances, so the next test builds its bookmarks and facades anew.
        service.destroy();
        forgetSingletons();
    }

    @Test
    public void bootResumesLiveUpdatesOfTrackedJourney() throws Exception {
        startProcess();
        // get(1) needs at least two planned journeys; the wait below looks for the notification
        // that follows the bookmarking.
        BookmarksManager.getManager().addJourney(
                JourneyTracking.planJourneys("490000101A", "490000104G").getResultList().get(1));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        UraTestServer.idleUntil(() -> instruction(notifications).startsWith("Start your journey in "));

        // the reboot ends the process and its notifications; the system starts the app for BOOT_COMPLETED
        service.destroy();
        // Without this the notification from before the reboot would meet the condition below at
        // once, so only one posted after the boot can pass.
        notifications.cancelAll();
        // The static instances are cleared here, so the tracked journey can only reach the new
        // process through what BookmarksManager.initManager reads from the application.
        startProcess();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<String> receivers = new ArrayList<>();
        // Asks the package manager for the manifest registrations, so the assert proves the
        // receiver is declared for BOOT_COMPLETED and not merely reachable by sendBroadcast.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(boot, 0)) {
            receivers.add(receiver.activityInfo.name);
        }
        assertTrue(receivers.contains(SystemBootCompletedReceiver.class.getName()));
        app.sendBroadcast(boot);
        UraTestServer.idleUntil(() -> instruction(notifications).startsWith("Start your journey in "));
    }

    /**
     * Starts the app's process here: RealtimeApp's singletons afresh (they are static and would outlive a process
     * here), and the journey update service, made ready for the app's bind (Robolectric binds a service only to what
     * a test hands it); it is created once the bookmarks it reads are there.
     */
    private void startProcess() {
        // Cleared first so initManager and onCreate make new instances instead of reusing those of
        // the previous process.
        forgetSingletons();
        BookmarksManager.initManager(app);
        Intent intent = new Intent(app, JourneyUpdateService.class);
        // create() runs the service's onCreate only; its binder is then registered so that an app
        // bindService with this intent is connected to this very instance.
        service = Robolectric.buildService(JourneyUpdateService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, JourneyUpdateService.class), service.get().onBind(intent));
        ((RealtimeApp) app).onCreate();
    }

    private static void forgetSingletons() {
        try {
            for (Class<?> singleton : new Class<?>[]{JourneyUpdateServiceFacade.class, BookmarksManager.class,
                    InstructionPresenterManager.class, StaticMapDataBaseUpdaterFacade.class}) {
                for (Field field : singleton.getDeclaredFields()) {
                    // A singleton holder is any declared field whose type is the class itself; set
                    // with a null target, which works only for static fields.
                    if (field.getType() == singleton) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // The checked reflection failure is rethrown unchecked, so it fails the test or the
            // teardown at once.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the title of the first posted notification that starts with the prefix, or "" if
     * none does, so callers can call startsWith on the result without a null check.
     */
    private static String instruction(NotificationManager notifications) {
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        for (Notification notification : posted) {
            CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (title != null && title.toString().startsWith("Start your journey in ")) {
                return title.toString();
            }
        }
        return "";
    }
}
