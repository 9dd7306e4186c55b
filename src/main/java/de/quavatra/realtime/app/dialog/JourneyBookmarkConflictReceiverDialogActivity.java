package de.quavatra.realtime.app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.model.JourneyBookmark;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.TimeConversionUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An {@link Activity} that displays a dialog, which informs the user about a newly added bookmarks
 * conflict with one or more existing bookmarks.
 * The conflicting bookmarks are shown as a list to the user.
 * The user may then choose between removing the conflicting bookmarks from his bookmarks list,
 * or to remove the new pick instead.
 *
 */
public class JourneyBookmarkConflictReceiverDialogActivity extends BaseDialogActivity {

    /** Debugging tag.*/
    private static final String TAG = JourneyBookmarkConflictReceiverDialogActivity.class.getName();
    /**
     * Keys are private, so newIntentExtras is the only way to build matching extras.
     */
    private static final String JOURNEY_BOOKMARK_KEY = TAG+".JOURNEY_BOOKMARK_KEY";
    private static final String CONFLICTS_KEY = TAG+"CONFLICTS_KEY";

    /* the journey bookmark */
    private JourneyBookmark journeyBookmark;

    /* the conflicting journey bookmarks */
    private ArrayList<JourneyBookmark> conflicts;

    /* true if dialog buttons were clicked */
    private boolean isDialogButtonClicked;

    /**
     * Creates a {@link Bundle} that can be used as the extras of the {@link Intent}
     * to start this activity.
     *
     * @param journeyBookmark the bookmark added by the user
     * @param conflicts the conflicting bookmarks
     * @return the created extras.
     */
    public static Bundle newIntentExtras(JourneyBookmark journeyBookmark,
                                         List<JourneyBookmark> conflicts) {
        if (Log.D) Log.d(TAG, "newIntentExtras()");
        Bundle extras = new Bundle(2);
        extras.putParcelable(JOURNEY_BOOKMARK_KEY, journeyBookmark);
        // The list is copied because putParcelableArrayList needs an ArrayList. A null list throws
        // here.
        extras.putParcelableArrayList(CONFLICTS_KEY, new ArrayList<>(conflicts));
        return extras;
    }

    @Override
    protected void readExtras(Bundle extras) {
        if (Log.D) Log.d(TAG, "readExtras()");
        journeyBookmark = extras.getParcelable(JOURNEY_BOOKMARK_KEY);
        // No null check: later code assumes both entries were present.
        conflicts = extras.getParcelableArrayList(CONFLICTS_KEY);
    }

    @Override
    protected void displayAlert() {
        if (Log.D) Log.d(TAG, "displayAlert()");
        // create the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.IvuDialogTheme));
        // build the dialog texts
        String conflictsListing = createConflictsListingString();
        // The listing built below is inserted into the localized message template.
        String message = getString(R.string.journey_conflict_message, conflictsListing);
        String title = getString(R.string.journey_conflict_title);
        String positiveOption = getString(R.string.journey_conflict_option_remove_old_picks);
        String negativeOption = getString(R.string.journey_conflict_option_remove_new_pick);
        builder.setTitle(title);
        // Not cancelable and has no cancel listener, unlike the other dialogs. The two buttons or
        // onStop decide the conflict.
        builder.setMessage(message)
                .setCancelable(false)
                // removes the conflicting bookmarks
                .setPositiveButton(positiveOption,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (Log.D) Log.d(TAG, "positiveButton.onClick()");
                                removeConflicts();
                                finish();
                            }
                        })
                // removes the new bookmark
                .setNegativeButton(negativeOption,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (Log.D) Log.d(TAG, "negativeButton.onClick()");
                                removeNewJourney();
                                finish();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Creates a summary String that contains the conflict's description texts.
     *
     * @return the single String with all contained lines of text.
     */
    private String createConflictsListingString() {
        if (Log.V) Log.v(TAG, "createConflictsListingString()");
        StringBuilder conflictsListing = new StringBuilder();

        // An empty conflict list yields an empty listing, so the message shows no entries.
        for (JourneyBookmark conflictingBookmark : conflicts) {
            // times
            long fromTime = conflictingBookmark.journey.getStartTimeInUnixEpochMillis();
            long toTime = conflictingBookmark.journey.getEndTimeInUnixEpochMillis();
            // A non-empty day difference is appended in parentheses after the end time. An empty
            // result means no suffix.
            String startDate = TimeConversionUtils.getDayDifferenceAsString(
                    this, fromTime, toTime);
            Calendar beginning = Calendar.getInstance();
            beginning.setTimeInMillis(fromTime);
            String todayDate = getResources().getString(R.string.date_today);
            String abbrStartDate = TimeConversionUtils.
                    convertDateToStringShort(this, beginning, todayDate);
            String abbrFromTime = TimeConversionUtils.convertTimeInMillisToString(this, fromTime);
            String abbrToTime = TimeConversionUtils.convertTimeInMillisToString(this, toTime);
            //  if journeys end date is after start date, append the day difference
            if (!startDate.isEmpty()) abbrToTime += " (" + startDate + ")";

            // add line to output
            final String bullet = "\n\u2022 ";
            // Each entry becomes a new bulleted line "start → end" followed by an indented line
            // "(date, from — to)".
            final String arrow = " \u2192 ";
            final String date = abbrStartDate + ", " + abbrFromTime;
            conflictsListing.append(bullet)
                    .append(conflictingBookmark.journey.getStartLocation().getDescription())
                    .append(arrow)
                    .append(conflictingBookmark.journey.getEndLocation().getDescription())
                    .append("\n  (").append(date).append(" \u2014 ").append(abbrToTime).append(")");
        }

        return conflictsListing.toString();
    }

    /**
     * Removes all conflicting bookmarks.
     * This is called when path 'remove conflicts' has been chosen in this activities
     * {@link Dialog}.
     */
    private void removeConflicts() {
        if (Log.D) Log.d(TAG, "removeConflicts()");
        // Set before removing so that onStop, which follows finish(), does not also remove the new
        // bookmark.
        this.isDialogButtonClicked = true;
        // remove all conflicting journey bookmarks
        for (JourneyBookmark conflictingBookmark : conflicts) {
            String uuid = conflictingBookmark.getUuid();
            // One removal per conflicting bookmark, by its uuid.
            BookmarksManager.getManager().removeJourney(uuid);
        }
    }

    /**
     * Removes the new journey bookmark.
     * This is called when path 'remove the new journey' has been chosen in this activities
     * {@link Dialog}, or when the activity is stopped without a button being clicked.
     */
    private void removeNewJourney() {
        if (Log.D) Log.d(TAG, "removeNewJourney()");
        // Setting the flag here also keeps onStop from removing the same bookmark a second time.
        this.isDialogButtonClicked = true;
        //remove the new bookmark
        BookmarksManager.getManager().removeJourney(journeyBookmark.getUuid());
    }

    @Override
    protected void onStop() {
        // This runs on every stop without a click except a configuration change, which recreates
        // the dialog. The new bookmark is removed at most once, because removeNewJourney sets the
        // flag.
        super.onStop();
        // If no button was clicked, i.e. the dialog was left by the user by back button or by
        // pressing the home button, ensure that the new bookmark is removed, even if the activity
        // is not finished, but only stopped; the dialog then closes, as its choice is made.
        if (!this.isDialogButtonClicked && !isChangingConfigurations()) {
            removeNewJourney();
            finish();
        }
    }

}
