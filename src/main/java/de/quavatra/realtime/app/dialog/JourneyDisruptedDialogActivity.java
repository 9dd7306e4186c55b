/*
 * Shows a cancelable alert for a disrupted journey and, if the user confirms, opens HomeActivity
 * with a search preset that runs from the journey's next step location to its end location. A
 * caller builds the launch extras with newIntentExtras, and readExtras restores the journey, title
 * and message into fields. displayAlert and startNewSearch both read those fields, so readExtras
 * must have run first. Every way out of the dialog (positive button, negative button or cancel)
 * ends in finish(), so the activity never stays open without its dialog.
 */
package de.quavatra.realtime.app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.HomeActivity;
import de.quavatra.realtime.app.model.bookmarks.JourneySearchPreset;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.util.Log;

public class JourneyDisruptedDialogActivity extends BaseDialogActivity {
	private static final String TAG = JourneyDisruptedDialogActivity.class.getName();

	/**
	 * Each key is prefixed with the fully qualified class name, so it cannot clash with extras
	 * that other components put into the same Intent.
	 */
	public static final String SELECTED_JOURNEY_KEY  = TAG + ".ORIGINAL_JOURNEY_KEY";
	public static final String DIALOG_TITLE_KEY = TAG + ".DIALOG_TITLE_KEY";
	public static final String DIALOG_MESSAGE_KEY = TAG + ".DIALOG_MESSAGE_KEY";
	
	private JourneyWrapper selectedJourney;
	private String dialogTitle;
	private String dialogMessage;

	/**
	 * The journey is stored as a Serializable, so readExtras must read it back with the same key
	 * and cast it to JourneyWrapper.
	 */
	public static Bundle newIntentExtras(JourneyWrapper selectedJourney, String dialogTitle, String dialogMessage) {
		if (Log.D) Log.d(TAG, "newIntentExtras()");
		
		Bundle extras = new Bundle(3);
		extras.putSerializable(SELECTED_JOURNEY_KEY, selectedJourney);
		extras.putString(DIALOG_TITLE_KEY, dialogTitle);
		extras.putString(DIALOG_MESSAGE_KEY, dialogMessage);
		return extras;		
	}
	
	protected void readExtras(Bundle extras) {
		if (Log.D) Log.d(TAG, "readExtras()");
	
		selectedJourney = (JourneyWrapper) extras.getSerializable(SELECTED_JOURNEY_KEY);
		dialogTitle = extras.getString(DIALOG_TITLE_KEY);
		dialogMessage = extras.getString(DIALOG_MESSAGE_KEY);
	}
	
	protected void displayAlert() {		
		if (Log.D) Log.d(TAG, "displayAlertDialog()");
		
		final AlertDialog alertDialog = (new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.IvuDialogTheme)))
			.setTitle(dialogTitle)
			.setMessage(dialogMessage)
			.setCancelable(true)
			.setPositiveButton(R.string.journey_disruption_search_new, positiveButtonListener)
			.setNegativeButton(R.string.cancel, negativeButtonListener)
			.create();
		// A back press or an outside tap cancels the dialog instead of clicking a button. Without
		// this listener, the activity would stay open with no dialog on screen.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();				
			}
		});
		alertDialog.show();

	}
	
	private void startNewSearch() {
		if (Log.D) Log.d(TAG, "startNewSearch()");
		
		final JourneySearchPreset searchPreset = new JourneySearchPreset();
		// The start location is taken at the moment of the click, so it is the step still ahead of
		// the traveller rather than the journey's original origin.
		searchPreset.setStart(selectedJourney.getNextStepLocation(System.currentTimeMillis()));
		searchPreset.setDestination(selectedJourney.getEndLocation());
		
		final Intent intent = new Intent(this, HomeActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtras(HomeActivity.newIntentExtras(searchPreset));
		startActivity(intent);			
	}
	
	private final DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (Log.D) Log.d(TAG, "positiveButton.onClick()");
			
			// HomeActivity is started first, and then this dialog activity closes so it does not
			// remain behind the new search.
			startNewSearch();
			finish();
		}
	};
	
	private final DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (Log.D) Log.d(TAG, "negativeButton.onClick()");

			finish();
		}
	};
}
