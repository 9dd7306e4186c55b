/*
 * Sets up a device with NFC enabled and a ScriptedLimaCard holding a card number, a balance, eight
 * contracts and three events. It then delivers a tech-discovered intent to the home screen and
 * reads what the card-reader page shows. holdCardToPage is the path both tests use: it builds the
 * home screen, sends the intent through newIntent, idles the main looper, and returns the view of
 * the current page after asserting it is an NfcCardReaderFragment. card.insert() runs before
 * holdCardToPage in each test, so the card is already present when the intent arrives. Ids and
 * strings come from the smartcardreader R, except the pager id, which comes from the app's R.
 */
package de.quavatra.realtime.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.activity.HomeActivity;
import de.quavatra.smartcardreader.R;
import de.quavatra.smartcardreader.ScriptedLimaCard;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Read an NFC transit card: a scripted card is held to the phone while the home screen is open; its
 * card-reader page shows what it decodes from the card.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ScriptedLimaCard.ShadowScriptedIsoDep.class)
public class NfcCardReaderFragmentTest {

    @Rule
    public UraTestServer uraServer = new UraTestServer();

    /**
     * The events are added in this order. The test compares the first two event rows with these
     * times, formatted by the default date-time format.
     */
    private final Calendar[] eventTimes = {dateTime(2024, 5, 2, 8, 15), dateTime(2024, 5, 3, 17, 40),
            dateTime(2024, 5, 4, 12, 5)};
    private ScriptedLimaCard card;

    @Before
    public void setUp() {
        // NFC is switched on in setUp, before any activity exists, because the home screen is only
        // built later inside holdCardToPage.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        card = new ScriptedLimaCard(12345678, 1595);
        for (int i = 0; i < 8; i++) {
            card.addContract(2 + i % 2, ScriptedLimaCard.date(2024, 5, 1 + i));
        }
        for (int i = 0; i < eventTimes.length; i++) {
            card.addEvent(eventTimes[i], 1, i + 1);
        }
    }

    @Test
    public void showsNumberBalanceContractsAndEventsOfTheCard() {
        card.insert();
        View view = holdCardToPage();

        assertEquals(": 12345678", text(view, R.id.textCardNr));
        assertEquals(": " + string(R.string.currency) + " 15.95", text(view, R.id.textSaldo));
        assertEquals(View.VISIBLE, view.findViewById(R.id.eventContractLayout).getVisibility());

        ListView events = (ListView) view.findViewById(R.id.eventList);
        // getCount counts every adapter item, all three events. The rows themselves are read with
        // getChildAt, which reaches only laid-out children, and the loops check the first two.
        assertEquals(3, events.getCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(DateFormat.getDateTimeInstance().format(eventTimes[i].getTime()),
                    text(events.getChildAt(i), R.id.eventTitle));
            assertEquals(string(R.string.eventType1) + ", " + string(R.string.providerCode1),
                    text(events.getChildAt(i), R.id.eventDetails));
        }

        ListView contracts = (ListView) view.findViewById(R.id.contractList);
        assertEquals(8, contracts.getCount());
        for (int i = 0; i < 2; i++) {
            int tariff = i % 2 == 0 ? R.string.tariffCode2 : R.string.tariffCode3;
            assertEquals(string(tariff) + ", " + string(R.string.statusCode1),
                    text(contracts.getChildAt(i), R.id.contractTitle));
            String validFrom = DateFormat.getDateInstance()
                    .format(ScriptedLimaCard.date(2024, 5, 1 + i).getTime());
            assertTrue(text(contracts.getChildAt(i), R.id.contractValidity).startsWith(validFrom));
        }
    }

    @Test
    public void cardAnsweringWithErrorStatusShowsReadFail() {
        // With failingIns set, this test expects the read-fail toast and the empty view instead of
        // any card data.
        card.failingIns = 0x7C;
        card.insert();
        View view = holdCardToPage();

        assertEquals(string(R.string.readFail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view.findViewById(R.id.emptyView).getVisibility());
    }

    /**
     * Starts the home screen on a device with NFC, then delivers the card's TECH_DISCOVERED intent as foreground
     * dispatch does; the home screen switches to the card-reader page and hands the intent on.
     */
    private View holdCardToPage() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // The technology array and the extras array must have the same length, one empty Bundle
        // per technology. The IsoDep exchanges are answered by the shadow named in @Config.
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4},
                new int[]{TagTechnology.ISO_DEP, TagTechnology.NFC_B},
                new Bundle[]{new Bundle(), new Bundle()}, 0L);
        // newIntent hands the intent to the already running activity, as foreground dispatch
        // would.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag));
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) controller.get().findViewById(de.quavatra.realtime.app.R.id.pager);
        // Uses the pager's current item, so the assertion on the next line also checks that
        // handling the intent switched the page.
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        assertTrue(page instanceof NfcCardReaderFragment);
        return page.getView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Calendar dateTime(int year, int month, int day, int hour, int minute) {
        Calendar calendar = ScriptedLimaCard.date(year, month, day);
        // Starts from ScriptedLimaCard.date and sets only the hour and minute; every other field
        // keeps the value date gave it.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }
}
