package de.quavatra.realtime.app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.JourneyAlternativesSelectionActivity;
import de.quavatra.realtime.app.activity.JourneyDetailsActivity;
import de.quavatra.realtime.app.drawable.ColorizeIconFactory;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.response.data.JourneyWrapperResults;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.TimeConversionUtils;

import java.util.Calendar;

/**
 * Activity that shows a dialog with a notification that new alternative journeys exist that belong to a bookmarked journey.
 *
 */
public class AlternativeJourneysDialogActivity extends BaseDialogActivity {

    /** Debugging tag.*/
    private static final String TAG = AlternativeJourneysDialogActivity.class.getName();

    /** The {@link JourneyWrapperResults} with the alternative journeys.*/
    public static final String ALTERNATIVE_JOURNEYS_KEY = TAG + ".ALTERNATIVE_JOURNEYS_KEY";

    /** The {@link JourneyWrapper} that the user had selected and we now got new alternative journeys for.*/
    public static final String SELECTED_JOURNEY_KEY = TAG + ".ORIGINAL_JOURNEY_KEY";

    /** The {@link JourneyWrapperResults} with the alternative journeys.*/
    private JourneyWrapperResults alternativeJourneys;

    /** The {@link JourneyWrapper} that the user had selected and we now got new alternative journeys for.*/
    private JourneyWrapper selectedJourney;

    /**
     * Creates a {@link Bundle} that can be used as the extras of the {@link Intent} to start this activity.
     * @param selectedJourney - the {@link JourneyWrapper} that the user had selected and we now got new alternative journeys for.
     * @param alternativeJourneys - the {@link JourneyWrapperResults} with the alternative journeys.
     * @return the created extras.
     */
    public static Bundle newIntentExtras(JourneyWrapper selectedJourney, JourneyWrapperResults alternativeJourneys) {
        if(Log.D) Log.d(TAG, "newIntentExtras()");
        // Capacity 2 matches the two entries. Both travel as Serializable, so readExtras must cast
        // them back to the same types under the same keys.
        Bundle extras = new Bundle(2);
        extras.putSerializable(ALTERNATIVE_JOURNEYS_KEY, alternativeJourneys);
        extras.putSerializable(SELECTED_JOURNEY_KEY, selectedJourney);
        return extras;
    }

    @Override
    protected void readExtras(Bundle extras) {
        if(Log.D) Log.d(TAG, "readExtras()");
        // A missing key yields null here. displayAlert and createJourneyDescription then throw on
        // the first call on either field.
        alternativeJourneys = (JourneyWrapperResults) extras.getSerializable(ALTERNATIVE_JOURNEYS_KEY);
        selectedJourney = (JourneyWrapper) extras.getSerializable(SELECTED_JOURNEY_KEY);
    }

    @Override
    protected void displayAlert() {
        if(Log.D) Log.d(TAG, "displayAlertDialog()");

        // The theme wrapper gives the dialog the app's dialog style instead of the hosting
        // activity's own theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.IvuDialogTheme));

        String title = getResources().getString(R.string.journey_alternatives_notification_title);
        // The count picks the plural form and is also passed as the second format argument after
        // the journey description. The resource's placeholders must follow that order.
        int amountOfAlternativeJourneys = alternativeJourneys.getResultList().size();
        String journeyDescription = createJourneyDescription();
        String content = getResources().getQuantityString(R.plurals.journey_alternatives_dialog_content,
                amountOfAlternativeJourneys, journeyDescription, amountOfAlternativeJourneys);

        builder.setTitle(title);

        // the dialog icon is the alternative icon colorized with the primary branding color
        Drawable selectAlternativeIcon = new BitmapDrawable(getResources(),
                ColorizeIconFactory.createIconFromColorWithMask(this,
                            getResources().getColor(R.color.primary_branding_color),
                            R.drawable.switch_to_alternative_icon_colorable));
        builder.setIcon(selectAlternativeIcon);

        // Cancelable, so the back key cancels the dialog and lands in the cancel listener below.
        builder.setMessage(content)
                .setCancelable(true)
                .setPositiveButton(R.string.filter_check_box_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (Log.D) Log.d(TAG, "positiveButton.onClick()");
                        // The next screen is started from this activity's context before it
                        // finishes.
                        startAlternativesSelectionActivity();
                        // Every button and the cancel path finish the activity, because it exists
                        // only to host this dialog.
                        finish();
                    }
                })
                .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (Log.D) Log.d(TAG, "negativeButton.onClick()");
                        finish();
                    }
                })
                .setNeutralButton(R.string.journey_alternatives_select_first, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (Log.D) Log.d(TAG, "neutralButton.onClick()");
                        // Requires at least one alternative: with an empty result list, get(0)
                        // throws and the activity is not finished.
                        selectAndShowFirstAlternative();
                        finish();
                    }
                });

        AlertDialog dialog = builder.create();
        // Cancelling ends the activity like the dismiss button, without opening anything.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Gets the displayed descriptions of the currently selected journey for it to be displayed
     * inside the dialog.
     * @return the description of the currently selected journey.
     */
    private String createJourneyDescription() {
        if(Log.D) Log.d(TAG, "createJourneyDescription()");

        // The Calendar is only used for the start date. Start and end times are formatted from the
        // raw epoch millis.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(selectedJourney.getStartTimeInUnixEpochMillis());
        String dateToday = getResources().getString(R.string.date_today);
        String startDate = TimeConversionUtils.convertDateToStringShort(this, calendar, dateToday);
        String startTime = TimeConversionUtils.convertTimeInMillisToString(
                this, selectedJourney.getStartTimeInUnixEpochMillis());
        String endTime = TimeConversionUtils.convertTimeInMillisToString(
                this, selectedJourney.getEndTimeInUnixEpochMillis());

        // Argument order is start location, end location, start time, end time, start date; the
        // string resource must use matching positions.
        return getResources().getString(R.string.journey_alternatives_dialog_journey_description,
                selectedJourney.getStartLocation().getDescription(),
                selectedJourney.getEndLocation().getDescription(),
                startTime, endTime, startDate);
    }

    /**
     * Selects the first alternative journey in the list of alternatives and shows its details.
     */
    private void selectAndShowFirstAlternative() {
        if (Log.D) Log.d(TAG, "selectAndShowFirstAlternative()");
        // Details are opened for the first alternative, while the uuid passed along is that of the
        // journey the user had selected.
        String selectedAlternative = selectedJourney.getUuid();

        Intent detailsIntent = new Intent(this, JourneyDetailsActivity.class);
        detailsIntent.putExtras(JourneyDetailsActivity.newIntentExtras((JourneyWrapper) alternativeJourneys.getResultList().get(0), selectedAlternative, true));
        startActivity(detailsIntent);
    }

    /**
     * Starts the activity responsible for handling the list of alternative journeys and the selection
     * of the most viable one.
     */
    private void startAlternativesSelectionActivity() {
        if (Log.D) Log.d(TAG, "startAlternativesSelectionActivity()");

        // we want to show the sheet to select an alternative, so open it up
        Intent alternativesIntent = new Intent(this, JourneyAlternativesSelectionActivity.class);
        // The selected journey and the full alternatives result are handed over as they are.
        alternativesIntent.putExtras(JourneyAlternativesSelectionActivity.newIntentExtras(selectedJourney, alternativeJourneys));
        startActivity(alternativesIntent);
    }

}
