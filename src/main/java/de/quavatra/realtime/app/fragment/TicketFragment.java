/*
 * Shows ticket information from the configuration and lets the user buy a ticket by SMS. The buy
 * button first checks the send-SMS permission. createDialog then asks for confirmation, and
 * sendMessage sends the configured message to the configured number with a PendingIntent that
 * broadcasts the SENT action. SentReceiver is registered between onResume and onPause and turns
 * the send result into a toast on success or a feedback dialog on the known errors.
 */
package de.quavatra.realtime.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.PermissionChecker;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.HashMap;
import java.util.Locale;

/**
 * This fragment displays ticket information and the possibily to send a SMS to
 * buy the tickets.
 * 
 */

public class TicketFragment extends SwipeNavigationFragment {

  /*
   * Constants
   */
  private static final String TAG = TicketFragment.class.getSimpleName();

  /**
   * Action string shared by the PendingIntent in sendMessage and the IntentFilter in onResume; the
   * two must match for the send result to reach SentReceiver.
   */
  private static final String SENT = "TICKET_SMS_SENT";
  /*
   * Member variables
   */
  private SentReceiver sentReceiver;

  /*
   * Lifecycle
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstance) {
    super.onCreateView(inflater, container, savedInstance);
    if (Log.D) {
      Log.d(TAG, "onCreateView()");
    }

    // Created here because onResume registers it and needs the instance to exist by then.
    sentReceiver = new SentReceiver();

    final View view = inflater.inflate(R.layout.fragment_ticket, container,
        false);

    TextView ticketDescriptionTextView = (TextView) view
        .findViewById(R.id.ticketDescriptionTextView);
    HashMap<String, String> ticketDescription = Configuration
        .getConfiguration().getSimpleSmsEticketing().getLocalizedInformation();

    // Only the language code is used, so a device set to German with a regional variant looks up
    // "de", not a regional key.
    String deviceLocale = Locale.getDefault().getLanguage();
    String ticketDescriptionText = "";

    // Lookup order: the device language first, then the "default" entry, otherwise an empty text.
    // For example, with entries for "de" and "default" on an English device, the "default" text is
    // shown.
    if (ticketDescription.containsKey(deviceLocale)) {
      ticketDescriptionText = ticketDescription.get(deviceLocale);
    } else if (ticketDescription.containsKey("default")) {
      ticketDescriptionText = ticketDescription.get("default");
    } else {
      ticketDescriptionText = "";
    }

    ticketDescriptionTextView.setText(ticketDescriptionText);

    Button buyTicketButton = (Button) view.findViewById(R.id.buyTicketButton);
    buyTicketButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The confirmation dialog only appears when PermissionChecker reports the permission as
        // granted; the true argument is passed through to it unchanged.
        if (PermissionChecker.getInstance().hasSendSmsPermission(
            getActivity(), true)) {
          createDialog();
        }
      }
    });
    return view;
  }

  public void createDialog() {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
    
    dialogBuilder.setMessage(getString(R.string.ticket_dialog_message));
    dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        sendMessage();
      }
    });
    // A null listener lets the cancel button just close the dialog without sending anything.
    dialogBuilder.setNegativeButton(R.string.cancel, null);
    final AlertDialog dialog = dialogBuilder.create();
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  private void sendMessage() {
    // Request code 0 and flags 0 are passed as they stand; the intent carries only the SENT action
    // that SentReceiver filters for.
    PendingIntent sentPI = PendingIntent.getBroadcast(getActivity(), 0,
        new Intent(SENT), 0);
    SmsManager sms = SmsManager.getDefault();
    sms.sendTextMessage(Configuration.getConfiguration()
        .getSimpleSmsEticketing().getPhoneNumber(), null, Configuration
        .getConfiguration().getSimpleSmsEticketing().getMessage(), sentPI, null);
  }

  public void createFeedbackDialog(String title, String message) {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
    dialogBuilder.setMessage(message);
    dialogBuilder.setTitle(title);
    dialogBuilder.setPositiveButton(R.string.ok, null);

    final AlertDialog dialog = dialogBuilder.create();
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registered on resume and unregistered in onPause, so a send result arriving while the
    // fragment is paused is not shown.
    getActivity().registerReceiver(sentReceiver, new IntentFilter(SENT));
  }

  @Override
  public void onPause() {
    super.onPause();
    // Must stay paired with the registration in onResume; unregistering a receiver that is not
    // registered throws.
    getActivity().unregisterReceiver(sentReceiver);
  }

  class SentReceiver extends BroadcastReceiver {
    private SentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // The result code is the one the SMS system sets on the SENT broadcast. Codes not listed
      // here produce no feedback at all.
      switch (getResultCode()) {
      case Activity.RESULT_OK:
        Toast.makeText(getActivity(), getString(R.string.sms_send_success),
            Toast.LENGTH_SHORT).show();
        break;
      case SmsManager.RESULT_ERROR_RADIO_OFF:
        createFeedbackDialog(getString(R.string.sms_radio_off_title),
            getString(R.string.sms_radio_off_message));
        break;
      case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
        createFeedbackDialog(getString(R.string.sms_other_error_title),
            getString(R.string.sms_other_error_message));
        break;
      case SmsManager.RESULT_ERROR_NO_SERVICE:
        createFeedbackDialog(getString(R.string.sms_no_service_title),
            getString(R.string.sms_no_service_message));
        break;
      // A null PDU error shows the same generic error dialog as a generic failure.
      case SmsManager.RESULT_ERROR_NULL_PDU:
        createFeedbackDialog(getString(R.string.sms_other_error_title),
            getString(R.string.sms_other_error_message));
        break;
      }
    }
  }
}
