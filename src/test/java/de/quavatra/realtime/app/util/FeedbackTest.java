/*
 * Checks the home screen's feedback action end to end: the activity is built and made visible, its
 * toolbar's feedback item is clicked through the Robolectric shadow, and the started intent is
 * unpacked from the chooser wrapper down to the e-mail intent whose action, recipient, subject and
 * body are checked.
 */
package de.quavatra.realtime.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.activity.HomeActivity;

/**
 * Feedback: the overflow's feedback item offers an e-mail to the configured address with the app version in
 * its body.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * JUnit applies this rule around each test method, so the server it runs is up while
     * HomeActivity is created.
     */
    @Rule
    public UraTestServer server = new UraTestServer();

    @Test
    public void feedbackItemOffersEmailWithVersion() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar_shadow);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_feedback).isVisible());

        // The click goes through the activity's menu handling, and the resulting startActivity
        // call is captured rather than run, so getNextStartedActivity returns it.
        shadowOf(home).clickMenuItem(R.id.menu_feedback);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send feedback with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the real e-mail intent as its EXTRA_INTENT extra, so the e-mail
        // fields are checked on this inner intent.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:feedback@example.com", email.getDataString());
        assertEquals("Feedback on " + home.getString(R.string.app_name), email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The trailing newline makes this a check that the version ends its line, so extra text
        // after the version would fail.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 3.4.2\n"));
    }
}
