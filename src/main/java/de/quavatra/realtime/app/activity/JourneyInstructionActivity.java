/*
 * Shows a full-screen journey instruction over the lock screen, with the screen kept on, while an
 * alarm sound plays; it closes itself when the user swipes the dial or sixty seconds after it was
 * first created. The launcher passes the instruction texts and icon ids as extras built by
 * newIntentExtras, and onCreate copies them into fields before building the clock, message and
 * swipe-dial fragments. The creation time is stored in the saved state, so a recreated screen
 * keeps its original deadline. onResume starts the sound and a once-per-second deadline check, and
 * onPause cancels both; an optional button sends an error report describing the shown instruction.
 */
package de.quavatra.realtime.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.alarm.InstructionSoundPlayer;
import de.quavatra.realtime.app.fragment.ClockFragment;
import de.quavatra.realtime.app.fragment.JourneyInstructionMessageFragment;
import de.quavatra.realtime.app.fragment.SwipeDialFragment;
import de.quavatra.realtime.app.util.ErrorReporter;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.configuration.Configuration;

public class JourneyInstructionActivity extends BaseActivity implements SwipeDialFragment.SwipeDialListener {

	private static final String TAG = JourneyInstructionActivity.class.getName();
	/**
	 * Fragment tags let findFragments look up the fragments that the FragmentManager recreated
	 * after a configuration change.
	 */
	private static final String CLOCK_FRAGMENT_TAG = TAG + ".CLOCK_FRAGMENT_TAG";
	private static final String MESSAGE_FRAGMENT_TAG = TAG + ".MESSAGE_FRAGMENT_TAG";
	private static final String SWIPE_DIAL_FRAGMENT_TAG = TAG + ".SWIPE_DIAL_FRAGMENT_TAG";

	/**
	 * Measured from creationTimeInUnixEpochMillis, not from the latest resume; see
	 * onTestAutoDismiss.
	 */
	private static final long AUTO_DISMISS_DELAY_IN_MILLIS = 60 * 1000;

	/**
	 * Every extra key is prefixed with the class name; newIntentExtras writes these keys and
	 * readExtras reads the same ones.
	 */
	public static final String TITLE_EXTRA_KEY = TAG + ".TITLE_EXTRA_KEY";
	public static final String MESSAGE_EXTRA_KEY = TAG + ".MESSAGE_EXTRA_KEY";
	public static final String LEFT_ICON_RES_EXTRA_KEY = TAG + ".LEFT_ICON_RES_EXTRA_KEY";
	public static final String LEFT_CAPTION_EXTRA_KEY = TAG + ".LEFT_CAPTION_EXTRA_KEY";
	public static final String CENTER_ICON_RES_EXTRA_KEY = TAG + ".CENTER_ICON_RES_EXTRA_KEY";
	public static final String CENTER_CAPTION_EXTRA_KEY = TAG + ".CENTER_CAPTION_EXTRA_KEY";
	public static final String RIGHT_ICON_RES_EXTRA_KEY = TAG + ".RIGHT_ICON_RES_EXTRA_KEY";
	public static final String RIGHT_CAPTION_EXTRA_KEY = TAG + ".RIGHT_CAPTION_EXTRA_KEY";

	/**
	 * Saved-state key for the creation time, so recreation keeps the existing countdown instead of
	 * starting a new one.
	 */
	private static final String CREATION_TIME_IN_UNIX_EPOCH_MILLIS_KEY = TAG
			+ ".CREATION_TIME_IN_UNIX_EPOCH_MILLIS_KEY";

	/**
	 * Defaults kept when an extra key is absent; a key that is present but holds null replaces the
	 * default with null.
	 */
	private String title = "";
	private String message = "";
	private int leftIconRes = 0;
	private String leftCaption = "";
	private int centerIconRes = 0;
	private String centerCaption = "";
	private int rightIconRes = 0;
	private String rightCaption = "";

	private SwipeDialFragment swipeDialFragment;
	private ClockFragment clockFragment;
	private JourneyInstructionMessageFragment messageFragment;
	private ImageButton reportErrorButton;

	private InstructionSoundPlayer instructionSoundPlayer;

	/**
	 * Stays 0 until onCreate stamps it on a fresh start or onRestoreInstanceState restores it.
	 */
	private long creationTimeInUnixEpochMillis = 0;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * the runnable runs there; each run re-checks the deadline and re-posts itself through
	 * onTestAutoDismiss.
	 */
	private final Handler testAutoDismissHandler = new Handler();
	private final Runnable testAutoDismissRunnable = new Runnable() {
		@Override
		public void run() {
			if (Log.V) Log.v(TAG, "autoDismissRunnable.run()");
			onTestAutoDismiss();
		}
	};

	/**
	 * Builds the extras for starting this activity, meant for Intent.putExtras; icon values are
	 * resource ids that are handed unchanged to the message fragment.
	 */
	public static Bundle newIntentExtras(final String title, final String message, final int leftIconRes,
			final String leftCaption, final int centerIconRes, final String centerCaption, final int rightIconRes,
			final String rightCaption) {
		if (Log.D) Log.d(TAG, "newIntentExtras()");

		final Bundle bundle = new Bundle(7);

		bundle.putString(TITLE_EXTRA_KEY, title);
		bundle.putString(MESSAGE_EXTRA_KEY, message);
		bundle.putInt(LEFT_ICON_RES_EXTRA_KEY, leftIconRes);
		bundle.putString(LEFT_CAPTION_EXTRA_KEY, leftCaption);
		bundle.putInt(CENTER_ICON_RES_EXTRA_KEY, centerIconRes);
		bundle.putString(CENTER_CAPTION_EXTRA_KEY, centerCaption);
		bundle.putInt(RIGHT_ICON_RES_EXTRA_KEY, rightIconRes);
		bundle.putString(RIGHT_CAPTION_EXTRA_KEY, rightCaption);

		return bundle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window flags are added before super.onCreate and before the content view is set.
		changeWindowStyle();

		super.onCreate(savedInstanceState);

		if (Log.D) Log.d(TAG, "onCreate()");

		setContentView(R.layout.activity_journey_instruction);

		if (getIntent().getExtras() != null) {
			readExtras();
		}

		// The button must be found here because onResume reads its visibility.
		findAndInitErrorReportButton();

		// Only a fresh start stamps the creation time and adds fragments; on recreation the
		// FragmentManager restores the fragments itself, so they are only looked up by tag, and
		// the time comes back in onRestoreInstanceState.
		if (savedInstanceState == null) {
			creationTimeInUnixEpochMillis = System.currentTimeMillis();
			createFragments();
		} else {
			findFragments();
		}
	}

	private void changeWindowStyle() {
		if (Log.D) Log.d(TAG, "changeWindowStyle()");

		// Ensure the activity is shown over the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// Ensure the screen is not turned off.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Ensure the screen is turned on when the activity is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	/**
	 * read all needed extras from the intent extras bundle.
	 */
	private void readExtras() {
		if (Log.D) Log.d(TAG, "readExtras()");

		final Bundle argumentBundle = getIntent().getExtras();
		if (argumentBundle == null) {
			if (Log.E) Log.e(TAG, "readExtras() - The given argumentBundle is null.");
			return;
		}

		// Each value is read only when its key exists, so absent keys keep the field defaults.
		if (argumentBundle.containsKey(TITLE_EXTRA_KEY)) {
			title = argumentBundle.getString(TITLE_EXTRA_KEY);
		}
		if (argumentBundle.containsKey(MESSAGE_EXTRA_KEY)) {
			message = argumentBundle.getString(MESSAGE_EXTRA_KEY);
		}
		if (argumentBundle.containsKey(LEFT_ICON_RES_EXTRA_KEY)) {
			leftIconRes = argumentBundle.getInt(LEFT_ICON_RES_EXTRA_KEY);
		}
		if (argumentBundle.containsKey(LEFT_CAPTION_EXTRA_KEY)) {
			leftCaption = argumentBundle.getString(LEFT_CAPTION_EXTRA_KEY);
		}
		if (argumentBundle.containsKey(CENTER_ICON_RES_EXTRA_KEY)) {
			centerIconRes = argumentBundle.getInt(CENTER_ICON_RES_EXTRA_KEY);
		}
		if (argumentBundle.containsKey(CENTER_CAPTION_EXTRA_KEY)) {
			centerCaption = argumentBundle.getString(CENTER_CAPTION_EXTRA_KEY);
		}
		if (argumentBundle.containsKey(RIGHT_ICON_RES_EXTRA_KEY)) {
			rightIconRes = argumentBundle.getInt(RIGHT_ICON_RES_EXTRA_KEY);
		}
		if (argumentBundle.containsKey(RIGHT_CAPTION_EXTRA_KEY)) {
			rightCaption = argumentBundle.getString(RIGHT_CAPTION_EXTRA_KEY);
		}
	}

	private void findAndInitErrorReportButton() {
		reportErrorButton = (ImageButton) findViewById(R.id.reportImageButton);

		// With error reporting disabled in the debugging configuration the button is GONE, and
		// onResume then never wires its click listener.
		boolean isErrorReportingButtonEnabled = Configuration.getConfiguration().getDebugging()
				.isErrorReportingEnabled();
		if (!isErrorReportingButtonEnabled) {
			reportErrorButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Create all needed fragments for this view.
	 */
	private void createFragments() {
		if (Log.D) Log.d(TAG, "createFragments()");

		createClockFragment();
		createMessageFragment();
		createSwipeDialFragment();
	}

	private void createClockFragment() {
		if (Log.D) Log.d(TAG, "createClockFragment()");

		// Nothing is added when the layout lacks this frame, which leaves the field null.
		if (findViewById(R.id.clock_fragment_frame) != null) {
			if (clockFragment == null) {
				clockFragment = ClockFragment.newInstance();

				replaceFragment(R.id.clock_fragment_frame, clockFragment, CLOCK_FRAGMENT_TAG);
			}
		}
	}

	private void createMessageFragment() {
		if (Log.D) Log.d(TAG, "createMessageFragment()");

		if (findViewById(R.id.message_fragment_frame) != null) {
			if (messageFragment == null) {
				// Uses the fields filled by readExtras, which onCreate runs before
				// createFragments.
				messageFragment = JourneyInstructionMessageFragment.newInstance(title, message, leftIconRes,
						leftCaption, centerIconRes, centerCaption, rightIconRes, rightCaption);

				replaceFragment(R.id.message_fragment_frame, messageFragment, MESSAGE_FRAGMENT_TAG);
			}
		}
	}

	private void createSwipeDialFragment() {
		if (Log.D) Log.d(TAG, "createSwipeDialFragment()");

		if (findViewById(R.id.swipe_dial_fragment_frame) != null) {
			if (swipeDialFragment == null) {
				swipeDialFragment = SwipeDialFragment.newInstance();

				replaceFragment(R.id.swipe_dial_fragment_frame, swipeDialFragment, SWIPE_DIAL_FRAGMENT_TAG);
			}
		}
	}

	private void replaceFragment(int fieldId, Fragment fragment, String tag) {
		if (Log.D) Log.d(TAG, "replaceFragment() - tag: " + tag);

		final FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction ft = fragmentManager.beginTransaction();
		// replace removes any fragment already in the container and registers the new one under
		// the tag that findFragments uses later.
		ft.replace(fieldId, fragment, tag);
		ft.commit();
	}

	private void findFragments() {
		if (Log.D) Log.d(TAG, "findFragments()");

		final FragmentManager fragmentManager = getSupportFragmentManager();

		if (clockFragment == null) {
			// Returns null when no fragment with that tag was added, for example when the layout
			// had no frame for it.
			clockFragment = (ClockFragment) fragmentManager.findFragmentByTag(CLOCK_FRAGMENT_TAG);
		}

		if (messageFragment == null) {
			messageFragment =
					(JourneyInstructionMessageFragment) fragmentManager.findFragmentByTag(MESSAGE_FRAGMENT_TAG);
		}

		if (swipeDialFragment == null) {
			swipeDialFragment = (SwipeDialFragment) fragmentManager.findFragmentByTag(SWIPE_DIAL_FRAGMENT_TAG);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (Log.D) Log.d(TAG, "onRestoreInstanceState()");

		// Runs after onCreate and before onResume, so the restored time is in place when onResume
		// starts the check. If the key is missing the time stays 0, and the first check then
		// finishes the activity at once because 0 + 60000 is far in the past.
		if (savedInstanceState.containsKey(CREATION_TIME_IN_UNIX_EPOCH_MILLIS_KEY)) {
			creationTimeInUnixEpochMillis = savedInstanceState.getLong(CREATION_TIME_IN_UNIX_EPOCH_MILLIS_KEY);
		} else {
			if (Log.E) Log.e(TAG, "onRestoreInstanceState() - No value for CREATION_TIME_IN_UNIX_EPOCH_MILLIS_KEY " +
					"found in savedInstanceState Bundle.");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (Log.D) Log.d(TAG, "onResume()");

		// A new player is created on every resume and stopped in onPause.
		instructionSoundPlayer = new InstructionSoundPlayer();
		instructionSoundPlayer.playAlarmSound(this);

		// Starts the polling loop. The deadline is fixed to the creation time, so a resume that
		// comes after the deadline finishes the activity immediately.
		onTestAutoDismiss();

		if (reportErrorButton.getVisibility() == View.VISIBLE) {
			registerErrorButtonOnClickListener();
		}
	}

	private void registerErrorButtonOnClickListener() {
		reportErrorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onReportError();
			}
		});
	}

	@Override
	protected void onPause() {
		if (Log.D) Log.d(TAG, "onPause()");

		// Pending checks are removed so that no finish happens while paused; onResume starts them
		// again.
		testAutoDismissHandler.removeCallbacks(testAutoDismissRunnable);
		instructionSoundPlayer.stopSound();

		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (Log.D) Log.d(TAG, "onSaveInstanceState()");

		savedInstanceState.putLong(CREATION_TIME_IN_UNIX_EPOCH_MILLIS_KEY, creationTimeInUnixEpochMillis);
	}

	@Override
	public void onReportError() {
		if (Log.D) Log.d(TAG, "onReportError()");
		final ErrorReporter errorReporter = new ErrorReporter(this);
		// The report text is the general information for this class followed by the instruction
		// text shown on screen.
		errorReporter.reportError(errorReporter.generalInformation(JourneyInstructionActivity.class) +
				getDisplayedInformationString(), null, null);
	}

	private String getDisplayedInformationString() {
		if (Log.D) Log.d(TAG, "getDisplayedInformationString()");

		// Captions are appended only when non-null. For example, title "A", message "B" and an
		// empty left caption give "Fullscreen instruction [title=A, message=B, left caption=,
		// center caption=, right caption=]".
		final StringBuilder sb = new StringBuilder()
				.append("Fullscreen instruction [")
				.append("title=").append(title)
				.append(", message=").append(message)
				.append((leftCaption != null) ? (", left caption=" + leftCaption) : (""))
				.append((centerCaption != null) ? (", center caption=" + centerCaption) : (""))
				.append((rightCaption != null) ? (", right caption=" + rightCaption) : (""))
				.append("]");

		return sb.toString();
	}

	private void onTestAutoDismiss() {
		if (Log.V) Log.v(TAG, "onTestAutoDismiss()");

		// The comparison is strict. With creation at T and a resume at T+59500, the check fails,
		// and the re-check at T+60500 passes and finishes; at exactly T+60000 the activity stays
		// open.
		boolean isAutoDismissTimePassed = creationTimeInUnixEpochMillis + AUTO_DISMISS_DELAY_IN_MILLIS < System
				.currentTimeMillis();
		if (isAutoDismissTimePassed) {
			finish();
		} else {
			// Not yet due, so check again in one second.
			testAutoDismissHandler.postDelayed(testAutoDismissRunnable, 1000);
		}
	}

	@Override
	public void onDialSwept(SwipeDialFragment fragment, int selectedOption) {
		if (Log.V) Log.v(TAG, "onDialSwept() - selectedOption: " + selectedOption);

		finish();
	}
}
