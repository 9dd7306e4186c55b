/*
 * Turns journey instructions into full-screen instruction screens. Each instruction hook builds a
 * title, a message, labels and icons and hands them to openMessageActivity. Only new instructions
 * are passed on to the superclass. openMessageActivity starts JourneyInstructionActivity only when
 * the setting read through FullScreenInstructionSettingsListener allows it. getSubtitle supplies
 * the shared duration-and-stop message used by the start, transfer, exit and boarding hooks.
 */
package de.quavatra.realtime.app.delegate;

import android.content.Context;
import android.content.Intent;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.JourneyInstructionActivity;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.TimeConversionUtils;
import de.quavatra.realtime.app.util.configuration.Configuration;

public class FullScreenInstructionPresenter extends JourneyInstructionPresenter {

	private static final String TAG = FullScreenInstructionPresenter.class.getSimpleName();
	private final FullScreenInstructionSettingsListener fullScreenInstructionSettingsListener;

	public FullScreenInstructionPresenter(Context context) {
		// context is the superclass field; it must be set here before any hook formats strings.
		this.context = context;
		// The listener registers itself for preference changes when it is created, so the cached
		// setting follows later changes while this presenter holds it.
		this.fullScreenInstructionSettingsListener = new FullScreenInstructionSettingsListener(
				context);
	}

	/*
	 * handle new or old Instruction
	 */
	@Override
	public void onTriggerInstruction(JourneyInstruction incomingJourneyInstruction) {
		if (Log.D)
			Log.d(TAG, "onTriggerInstruction()");
		/* you only show a new instruction */
		if (!incomingJourneyInstruction.isNewInstruction()) {
			if (Log.D)
				Log.d(TAG, "onTriggerInstruction() - old instruction. Canceling!");
			return;
		}
		super.onTriggerInstruction(incomingJourneyInstruction);

	}

	@Override
	protected void onJourneyStartImminent(JourneyInstruction journeyInstruction) {
		if (Log.D)
			Log.d(TAG, "onJourneyStartImminent()");
		// Time from now until the next leg starts; it becomes negative once that start has passed.
		long durationInMillis = journeyInstruction.getNextElementStartTimeInUnixEpochMillis()
				- System.currentTimeMillis();
		String durationString = TimeConversionUtils.convertTimePeriodInMillisToStringShort(context, durationInMillis);
		String futureLabel = null;
		String pastLabel = null;
		final int normalLabel;
		final int pastIcon;
		String stopName = journeyInstruction.getNextElementStartDescription();
		String title = context.getResources().getString(R.string.start_journey);
		String subjectLabel = null;
		String message;
		int subjectIcon = 0;

		// Any modal type containing "walk" takes the footpath branch. For any other next leg, its
		// line name and destination become the subject label and its modality icon the subject
		// icon.
		if (!journeyInstruction.getNextElementModalType().contains("walk")) {
			subjectLabel = journeyInstruction.getNextElementLineName()
					+ "\n " + journeyInstruction.getNextElementLineDestination();
			subjectIcon = Configuration.getInstructionElementDrawableResourceForSubModality(context,
					journeyInstruction.getNextElementModalType());
			message = getSubtitle(journeyInstruction.getNextElementStartTimeInUnixEpochMillis(), stopName);
			pastIcon = R.drawable.ic_instruction_walk;
			normalLabel = R.drawable.ic_instruction_arrow;
		} else {
			message = context.getResources().getString(R.string.footpath_instruction_message, durationString, stopName);
			normalLabel = R.drawable.ic_instruction_walk;
			// A walking start has no icon in this slot, and subjectLabel and subjectIcon stay null
			// and 0.
			pastIcon = 0;
		}
		// Arguments are matched by position, so pastIcon fills the normalLabel parameter,
		// normalLabel fills pastIcon and subjectIcon fills futureIcon. futureLabel and pastLabel
		// are null on both paths.
		openMessageActivity(title, message, futureLabel, pastLabel, subjectLabel, pastIcon, normalLabel, subjectIcon);

	}

	@Override
	protected void onTransferImminent(JourneyInstruction journeyInstruction) {
		if (Log.D)
			Log.d(TAG, "onTransferImminent()");
		String title = context.getResources().getString(R.string.transfer);
		String currentDestination = journeyInstruction.getCurrentElementEndDescription();
		String subtitle = getSubtitle(journeyInstruction.getCurrentElementEndTimeInUnixEpochMillis(), currentDestination);
		// Transfer time is the gap between arrival and the next departure. For example, an end at
		// 1,000,000 ms and a next start at 1,420,000 ms give 420,000 ms, which is shown in the
		// past label.
		long durationInMillis = journeyInstruction.getNextElementStartTimeInUnixEpochMillis()
				- journeyInstruction.getCurrentElementEndTimeInUnixEpochMillis();
		int normalLabel = Configuration.getInstructionElementDrawableResourceForSubModality(context,
				journeyInstruction.getCurrentElementModalType());
		String futureLabel = journeyInstruction.getCurrentElementLineName()
				+ "\n " + journeyInstruction.getCurrentElementLineDestination();
		String pastLabel = TimeConversionUtils.convertTimePeriodInMillisToStringShort(context, durationInMillis)
				+ "\n "
				+ context.getResources().getString(R.string.transfer_time);
		int pastIcon = R.drawable.ic_instruction_arrow;
		String subjectLabel = journeyInstruction.getNextElementLineName() + "\n "
				+ journeyInstruction.getNextElementLineDestination();
		int futureIcon = Configuration.getInstructionElementDrawableResourceForSubModality(context,
				journeyInstruction.getNextElementModalType());
		openMessageActivity(title, subtitle, futureLabel, pastLabel, subjectLabel, normalLabel, pastIcon,
				futureIcon);

	}

	private String getSubtitle(long nextElementStartTimeInUnixEpochMillis,
			String stopName) {
		if (Log.D)
			Log.d(TAG, "getSubtitle()");
		String duration = "";
		// A start time of 0 skips the computation and leaves duration empty.
		if (nextElementStartTimeInUnixEpochMillis != 0) {
			// For example, a start 300,000 ms after now gives 300,000 ms, which the converter
			// formats as a short period for the message.
			long durationInMillis = nextElementStartTimeInUnixEpochMillis - System.currentTimeMillis();
			duration = TimeConversionUtils.convertTimePeriodInMillisToStringShort(context, durationInMillis);
		}
		// If the formatted period contains the localized due text, the duration is dropped and the
		// immediate wording is used with only the stop name.
		if (duration.contains(context.getResources().getString(R.string.due))) {
			return context.getResources().getString(R.string.immediate_duration_and_stop_instruction_message,
					stopName);
		} else {
			return context.getResources().getString(R.string.duration_and_stop_instruction_message, duration, stopName);
		}
	}

	@Override
	protected void onExitImminent(JourneyInstruction journeyInstruction) {
		if (Log.D)
			Log.d(TAG, "onExitImminent()");
		String title = context.getResources().getString(R.string.disembarkation);

		String currentDestination = journeyInstruction.getCurrentElementEndDescription();
		String subtitle = getSubtitle(journeyInstruction.getCurrentElementEndTimeInUnixEpochMillis(),
				currentDestination);
		final String subjectLabel;
		final int subjectIcon;

		subjectIcon = Configuration.getInstructionElementDrawableResourceForSubModality(context,
				journeyInstruction.getCurrentElementModalType());
		subjectLabel = journeyInstruction.getCurrentElementLineName()
				+ "\n " + journeyInstruction.getCurrentElementLineDestination();

		// By position, the line label goes to futureLabel and the modality icon to normalLabel,
		// followed by the arrow and the walking icon.
		openMessageActivity(title, subtitle, subjectLabel, null, null, subjectIcon,
				R.drawable.ic_instruction_arrow,
				R.drawable.ic_instruction_walk);
	}

	@Override
	protected void onBoardingImminent(JourneyInstruction journeyInstruction) {
		if (Log.D)
			Log.d(TAG, "onBoardingImminent()");
		String title = context.getResources().getString(R.string.boarding);
		String subjectLabel = journeyInstruction.getNextElementLineName()
				+ "\n " + journeyInstruction.getNextElementLineDestination();

		String futureDestination = journeyInstruction.getNextElementStartDescription();
		String subtitle = getSubtitle(journeyInstruction.getNextElementStartTimeInUnixEpochMillis(), futureDestination);
		int normalLabel = R.drawable.ic_instruction_walk;
		int pastIcon = R.drawable.ic_instruction_arrow;
		int futureIcon = Configuration.getInstructionElementDrawableResourceForSubModality(context,
				journeyInstruction.getNextElementModalType());
		// Boarding shows the walk, arrow and next-leg modality icons, with the line as the subject
		// label.
		openMessageActivity(title, subtitle, null, null, subjectLabel, normalLabel, pastIcon, futureIcon);

	}

	@Override
	protected void onJourneyTerminated(JourneyInstruction journeyInstruction) {
		if (Log.D)
			Log.d(TAG, "onJourneyTerminated()");
		String title = context.getResources().getString(R.string.destination_reached);
		String lowerText = null;

		int normalLabel = 0;
		int pastIcon = R.drawable.ic_instruction_end;
		int futureIcon = 0;
		// Only the title and the end icon are shown; the message and all labels are null.
		openMessageActivity(title, lowerText, null, null, null, normalLabel, pastIcon, futureIcon);

	}

	@Override
	protected void onJourneyElementActive(JourneyInstruction journeyInstruction) {
		if (Log.D)
			Log.d(TAG, "onJourneyElementActive()");
		// Nothing to do
	}

	@Override
	public void onTriggerNextJourneyStart(JourneyInstruction journeyInstruction) {
		if (Log.V)
			Log.d(TAG, "onTriggerNextJourneyStart()");
		// No full screen instruction is shown for this event
	}

	private void openMessageActivity(String title, String message, final String futureLabel, final String pastLabel,
			final String subjectLabel, final int normalLabel, final int pastIcon, final int futureIcon) {
		if (Log.D)
			Log.d(TAG, "openMessageActivity()");
		// When this returns false, nothing is started and the instruction is not kept for later.
		if (fullScreenInstructionSettingsListener.isFullScreenInstructionsVisible()) {
			// Started from a non-activity context, so a new task is required
			Intent intent = new Intent(context, JourneyInstructionActivity.class);
			intent.putExtras(JourneyInstructionActivity.newIntentExtras(title, message, normalLabel, futureLabel,
					pastIcon,
					pastLabel, futureIcon, subjectLabel));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
