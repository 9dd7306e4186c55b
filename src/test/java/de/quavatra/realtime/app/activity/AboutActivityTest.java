/*
 * Checks the about screen and the licences screen, both reached from the home screen. The test
 * clicks the about menu item and builds the activity from the intent the home screen started. It
 * then compares the visible texts and web-view HTML with fixed lists, and reaches the licences
 * screen the same way from the about screen's button. The two private helpers walk the content
 * view depth first to gather those texts.
 */
package de.quavatra.realtime.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.UraTestServer;

/**
 * About and licences: the overflow's about item shows the entries of raw/info and raw/ivu with the app and
 * stop data versions; its button shows the third-party licences of raw/licenses.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Rule
    public UraTestServer server = new UraTestServer();

    @Test
    public void aboutShowsInfoVersionsAndLicences() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Idling runs the work posted while the screen was set up, so the texts are filled in
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected order is the depth-first order that collect visits the views in, and the
        // literal </br> is part of the compared text.
        assertEquals(Arrays.asList("About", "Realtime",
                "Live departures at your stops, a map of all stops and journey planning with live updates.",
                "Development",
                "Built and maintained by the app's development team.</br>Use Feedback in the menu to tell us what you think.",
                "Third-party libraries", "Version 3.4.2, stop data 0"), texts(about));

        about.findViewById(R.id.third_party_button).performClick();
        ThirdPartyLicenseActivity licences = Robolectric.buildActivity(ThirdPartyLicenseActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first four entries are compared, so licences listed after Gson do not affect
        // the result.
        assertEquals(Arrays.asList("Third-party libraries", "Android Support Library",
                "Licensed under the Apache License, Version 2.0.", "Gson"), texts(licences).subList(0, 4));
    }

    /** The texts on the screen, with the HTML of the web views, in screen order. */
    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), texts);
        return texts;
    }

    /**
     * A WebView is a ViewGroup, so it has to be tested before the ViewGroup branch, and its
     * content is read as the data last passed to loadData. A hidden TextView is skipped, but
     * hidden view groups are still walked.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof WebView) {
            texts.add(shadowOf((WebView) view).getLastLoadData().data);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
