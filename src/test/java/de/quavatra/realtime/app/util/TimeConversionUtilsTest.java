package de.quavatra.realtime.app.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The departure lists show "due" or "N min" through the numeric ids of util.R, which public.xml pins.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeConversionUtilsTest {

    @Test
    public void countdownShowsDueAndMinutesThroughPinnedIds() {
        Context context = RuntimeEnvironment.getApplication();
        long now = 1_700_000_000_000L;
        assertEquals("due", TimeConversionUtils.getTimeInCountdownRepresentation(context, 60, now + 20_000, now));
        assertEquals("5 min", TimeConversionUtils.getTimeInCountdownRepresentation(context, 60, now + 5 * 60_000, now));
    }
}
