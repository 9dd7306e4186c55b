/*
 * Buys a ticket end to end under Robolectric. It grants SEND_SMS and launches HomeActivity, then
 * finds the pager page titled "Ticket" and checks its description. It presses Buy, accepts the
 * confirmation, and reads the sent message from ShadowSmsManager. Finally it fires the message's
 * sent PendingIntent with a radio-off result and checks the error dialog that follows.
 */
package de.quavatra.realtime.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.activity.HomeActivity;

/**
 * Buy a ticket by SMS: on the home screen's ticket page, Buy with the SMS permission granted and confirmed
 * sends the configured message to the configured number; a send error shows its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketFragmentTest {

    @Rule
    public UraTestServer server = new UraTestServer();

    @Test
    public void buySendsTicketSmsAndShowsSendError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the buy path finds the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // Searches by title rather than a fixed index, so the test follows the page wherever the
        // adapter places it.
        int page = 0;
        while (!"Ticket".equals(pager.getAdapter().getPageTitle(page))) {
            page++;
        }
        pager.setCurrentItem(page);
        // Idling lets the pager create the fragment's view before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        TicketFragment ticket = (TicketFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
        assertEquals("Send an SMS to buy a single ticket. The ticket arrives as a reply SMS and is charged to your phone bill.",
                ((TextView) ticket.getView().findViewById(R.id.ticketDescriptionTextView)).getText().toString());

        ticket.getView().findViewById(R.id.buyTicketButton).performClick();
        // The dialog shown by the Buy click is the confirmation.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Buy this ticket by SMS? The fare is charged by your mobile provider.",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow records the last text message, including its destination, its body and the
        // PendingIntent to fire once it is sent.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5554", sms.getDestinationAddress());
        assertEquals("TICKET", sms.getText());

        // the radio reports the send result
        sms.getSentIntent().send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null);
        // Idling delivers the sent result to the app's receiver; RESULT_ERROR_RADIO_OFF must
        // produce the "Mobile radio off" dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Mobile radio off", shadowOf(error).getTitle().toString());
        assertEquals("The SMS could not be sent because the mobile radio is switched off.", shadowOf(error).getMessage().toString());
    }
}
