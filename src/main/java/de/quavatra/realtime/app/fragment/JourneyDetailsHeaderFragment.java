package de.quavatra.realtime.app.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.drawable.ColorizeIconFactory;
import de.quavatra.realtime.app.drawable.LocationIconFactory;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.ura.response.data.TextMessage;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.TimeConversionUtils;
import de.quavatra.realtime.app.view.TimelineView;

import java.util.Calendar;

/**
 * Provides a header with basic informations about the journey.<br/>
 * For example:<br/>
 * The date,<br/>
 * the startpoint and the endpoint of a journey with icons,<br/>
 * a timeline representation of the journey,<br/>
 * and a button to start/stop tracking the journey.<br/>
 * Additionally a message might be displayed if one is available.<br/>
 */
public class JourneyDetailsHeaderFragment extends Fragment {

    /** Tag for logging */
    private static final String TAG = JourneyDetailsHeaderFragment.class.getName();

    /** Constant for the argument key of the journey */
    public static final String ARGUMENT_KEY_JOURNEY =
            TAG + ".EXTRA_KEY_JOURNEY";

    /** Argument key for showing the switch to alternative button */
    private static final String ARGUMENT_KEY_SHOW_ALTERNATIVES_BUTTON =
            TAG + ".ARGUMENT_KEY_SHOW_ALTERNATIVES_BUTTON";

    /** Indicates if the switch to alternative button is shown or not */
    private boolean showAlternativesButton;

    /**
     * the associated journey
     */
    private JourneyWrapper journey;

    /** The view to be inflated */
    private ViewGroup root;

    /**
     * the date of the journey
     */
    private TextView dateTextView;

    /**
     * the start location of the journey
     */
    private TextView startLocationTextView;

    /**
     * the destination location of the journey
     */
    private TextView destinationLocationTextView;

    /**
     * the start location icon of the journey
     */
    private ImageView startLocationIcon;

    /**
     * the destination location icon of the journey
     */
    private ImageView destinationLocationIcon;

    /**
     * timeline representation of the journey's progress
     */
    private TimelineView timelineView;

    /**
     * button start/stops the journey
     */
    private RelativeLayout startStopButton;

    /**
     * icon start/stops the journey
     */
    private ImageView startStopImageView;

    /**
     * text start/stops the journey
     */
    private TextView startStopTextView;

    /**
     * displays important messages
     */
    private TextView messageLineTextView;

    /** the view of the message text view (to be displayed) */
    private View scrolledMessageView;

    /** Indicates if the user is currently tracking the journey */
    private boolean isTrackingJourney = false;

    /** Indicates if this initial setting (acquired by onCreate()) is valid
     * (cleared once the user clicks the start/stop button) */
    private boolean isInitialSetting = true;

    /**
     * must be registered to a TextView to know when his box has been completely drawn on screen
     */
    private final View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
        // Pins the TextView to the size of its first layout so later text changes neither grow nor
        // shrink its box. Example: left 10, right 310, top 0, bottom 40 gives a fixed 300 x 40.
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                int oldTop, int oldRight, int oldBottom) {
            if (Log.D) {
                Log.d(TAG, "onLayoutChangeListener.onLayoutChange()");
            }
            // fixate to the current (first size ever) outer border of the TextView
            // so that it does not grow anymore and will also not shrink away
            final ViewGroup.LayoutParams lp = v.getLayoutParams();
            // Without layout params nothing is pinned and the listener stays registered, so the
            // next layout pass tries again.
            if (lp != null) {
                lp.width = right - left;
                lp.height = bottom - top;
                // we only need to layout once - therefore we also quit listening for layout changes
                v.removeOnLayoutChangeListener(this);
                // The listener is removed before setLayoutParams because that call requests
                // another layout, which would otherwise fire this listener again.
                v.setLayoutParams(lp);
            }
        }
    };

    /**
     * Empty constructor (should not be used).
     * Please use newInstance(JourneyWrapper journey, boolean showAlternativesButton) instead!
     */
    public JourneyDetailsHeaderFragment() {
        super();
        if (Log.D) {
            Log.d(TAG, "new JourneyDetailsHeaderFragment()");
        }
    }

    /**
     * Returns a new instance of this fragment for the given journey.
     *
     * @param journey the journey to represent
     * @param showAlternativesButton boolean value if the switch to alternative button is displayed
     *
     * @return a new instance of the JourneyDetailsHeaderFragment representing the given journey
     */
    public static JourneyDetailsHeaderFragment newInstance(JourneyWrapper journey,
            boolean showAlternativesButton) {
        // The journey goes into the arguments rather than a field so the framework can restore it
        // when it recreates the fragment; it must therefore be Serializable.
        if (Log.D) {
            Log.d(TAG, "newInstance()");
        }
        JourneyDetailsHeaderFragment journeyDetailsHeaderFragment = new JourneyDetailsHeaderFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_KEY_JOURNEY, journey);
        args.putBoolean(ARGUMENT_KEY_SHOW_ALTERNATIVES_BUTTON, showAlternativesButton);
        journeyDetailsHeaderFragment.setArguments(args);
        return journeyDetailsHeaderFragment;
    }

    /**
     * Initializes the header;
     * reads its arguments
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.D) {
            Log.d(TAG, "onCreate()");
        }

        readArguments();

        // A null journey counts as not tracked; isJourneyBookmarked must not be called then,
        // because it dereferences the journey.
        isTrackingJourney = journey != null && isJourneyBookmarked();
    }

    /**
     * Precondition: journey is not null.
     */
    private boolean isJourneyBookmarked() {
        if (Log.V) {
            Log.v(TAG, "isJourneyBookmarked()");
        }

        return BookmarksManager.getManager().isJourneyBookmarked(journey.getUuid());
    }

    /**
     * Reads in the journey from the arguments into the field
     */
    private void readArguments() {
        if (Log.D) {
            Log.d(TAG, "readArguments()");
        }
        // read in the journey wrapper
        journey = (JourneyWrapper) getArguments().getSerializable(ARGUMENT_KEY_JOURNEY);
        // Requires arguments set by newInstance; a fragment built with the empty constructor has
        // no arguments and fails here.
        showAlternativesButton = getArguments().getBoolean(ARGUMENT_KEY_SHOW_ALTERNATIVES_BUTTON);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (Log.D) {
            Log.d(TAG, "onCreateView()");
        }
        // Inflate the layout for this fragment
        root = (ViewGroup) inflater.inflate(
                R.layout.fragment_journey_details_header, container, false);

        // get all relevant views
        findViews();

        // fill the views with data
        updateViews();

        return root;
    }

    private void findViews() {
        if (Log.D) {
            Log.d(TAG, "findViews()");
        }

        dateTextView = (TextView) root.findViewById(R.id.dateTextView);
        startLocationTextView = (TextView) root.findViewById(R.id.startLocationTextView);
        destinationLocationTextView = (TextView) root.findViewById(R.id.destinationLocationTextView);
        startLocationIcon = (ImageView) root.findViewById(R.id.startLocationIcon);
        destinationLocationIcon = (ImageView) root.findViewById(R.id.destinationLocationIcon);
        timelineView = (TimelineView) root.findViewById(R.id.timeLineView);
        startStopButton = (RelativeLayout) root.findViewById(R.id.startStopButton);
        startStopImageView = (ImageView) root.findViewById(R.id.startStopIcon);
        startStopTextView = (TextView) root.findViewById(R.id.startStopTextView);
        messageLineTextView = (TextView) root.findViewById(R.id.scrolledMessageTextView);
        scrolledMessageView = root.findViewById(R.id.message);
    }

    /**
     * Updates all the read views with the data
     * from the header's associated journey
     */
    private void updateViews() {
        if (Log.V) {
            Log.v(TAG, "updateViews()");
        }

        Calendar startTime = Calendar.getInstance();
        // With no journey this is epoch 0, so the date view shows that date rather than staying
        // empty.
        startTime.setTimeInMillis(getStartTimeInUnixEpochMillis());
        String todayText = getResources().getString(R.string.date_today);
        String naturalLanguageDate = TimeConversionUtils.convertDateToStringLong(getActivity(), startTime, todayText);
        dateTextView.setText(naturalLanguageDate);

        // A null description leaves the TextView empty.
        startLocationTextView.setText(getStartLocationDescription());
        destinationLocationTextView.setText(getEndLocationDescription());

        // when journey is set:
        // displays extra information
        // i.e. start/end location icons,
        // the timeline representation,
        if (journey != null) {
            updateViewsWithJourney();
        }

        // all following actions are independent from the journey (info)
        // focus for selecting the text box - needed for marque
        messageLineTextView.setFocusable(true);
        messageLineTextView.setSelected(true);

        // update the tracking start/stop button
        updateStartStopButton();
    }

    /**
     * begins journey specific updates of the header's view
     */
    private void updateViewsWithJourney() {
        if (Log.V) {
            Log.v(TAG, "updateViewsWithJourney()");
        }

        // load and set start location icon
        Drawable locationIconDrawable =
                LocationIconFactory.getIconDrawableForLocation(
                        journey.getStartLocation(), getActivity());
        startLocationIcon.setImageDrawable(locationIconDrawable);

        // load and set destination location icon
        locationIconDrawable =
                LocationIconFactory.getIconDrawableForLocation(
                        journey.getEndLocation(), getActivity());
        destinationLocationIcon.setImageDrawable(locationIconDrawable);

        // pass the journey to the timeline representation
        timelineView.setJourney(journey);
    }

    /**
     * @return the same value as returned by journey.getStartTimeInUnixEpochMillis(),<br/>
     *          0 if journey == null
     */
    private long getStartTimeInUnixEpochMillis() {
        if (Log.V) {
            Log.v(TAG, "getStartTimeInUnixEpochMillis()");
        }

        // Callers use 0 as the "no journey" time, so it reaches the Calendar in updateViews as
        // epoch 0.
        return journey != null ? journey.getStartTimeInUnixEpochMillis() : 0;
    }

    /** @return the journey's start location description or null */
    private String getStartLocationDescription() {
        if (Log.V) {
            Log.v(TAG, "getStartLocationDescription()");
        }

        return (journey != null && journey.getStartLocation() != null
                ? journey.getStartLocation().getDescription() : null);
    }

    /** @return the journey's end location description or null */
    private String getEndLocationDescription() {
        if (Log.V) {
            Log.v(TAG, "getEndLocationDescription()");
        }

        return (journey != null && journey.getEndLocation() != null
                ? journey.getEndLocation().getDescription() : null);
    }

    /** Updates the state and the view of the start / stop button */
    private void updateStartStopButton() {
        if (Log.V) {
            Log.v(TAG, "updateStartStopButton()");
        }

        // the button is hidden unless the build is the "navigation" variant
        if (!"base".equals("navigation")) {
            // Branch order sets precedence: the alternatives button wins over the tracking state,
            // and tracking over not tracking.
            startStopButton.setVisibility(View.GONE);
        } else if (isSwitchToAlternativeAvailable()) {
            // initially, if alternatives should be shown
            // AND if the journey is not bookmarked to be tracked, already
            // ONLY display the "Choose alternative" !!!INSTEAD!!!

            updateStartStopToAlternativesButton();
        } else if (isTrackingJourney) {
            // if the journey was already bookmarked to be tracked
            // ,to stop tracking it is possible, now
            updateStartStopToTrackingButton();
        } else {
            updateStartStopToNotTrackingButton();
        }
    }

    /**
     * True only before the first start/stop click, only when requested through the arguments, and
     * only while the journey is not tracked. isInitialSetting is not saved, so a recreated
     * fragment offers alternatives again.
     */
    private boolean isSwitchToAlternativeAvailable() {
        boolean result =
                isInitialSetting &&
                showAlternativesButton &&
                !isTrackingJourney;

        if (Log.V) {
            Log.v(TAG, "isSwitchToAlternativeAvailable(): " + result);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Log.D) {
            Log.d(TAG, "onResume()");
        }

        // Read again on every resume because the bookmark may have changed while this fragment was
        // paused.
        isTrackingJourney = journey != null && isJourneyBookmarked();

        // activate listeners for switching bookmark state and message layout
        registerListeners();

        // ensure that the startStopState fits the journey's state
        updateStartStopButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Log.D) {
            Log.d(TAG, "onPause()");
        }

        // deactivate listeners for switching bookmark state and message layout
        unregisterListeners();
    }

    /**
     * Paired with unregisterListeners in onPause, so clicks are handled only while the fragment is
     * resumed.
     */
    private void registerListeners() {
        if (Log.D) {
            Log.d(TAG, "registerListeners()");
        }
        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartStopClick();
            }
        });

        // detect when the TextView with the message has been drawn, completely
        messageLineTextView.addOnLayoutChangeListener(onLayoutChangeListener);
    }

    private void unregisterListeners() {
        if (Log.D) {
            Log.d(TAG, "unregisterListeners()");
        }

        // remove any listeners on the start/stop button
        startStopButton.setOnClickListener(null);

        messageLineTextView.removeOnLayoutChangeListener(onLayoutChangeListener);
    }

    private void updateStartStopToTrackingButton() {
        if (Log.V) {
            Log.v(TAG, "updateStartStopToTrackingButton()");
        }

        startStopTextView.setText(R.string.stop_tracking);

        // All three button states share this color and differ only in text and mask icon.
        int startStopColor = getResources().getColor(R.color.primary_branding_color);
        int startStopIcon = R.drawable.route_list_active_icon_colorable;

        Bitmap startStopBitmap = ColorizeIconFactory.createIconFromColorWithMask(
                getActivity(), startStopColor, startStopIcon);

        startStopImageView.setImageBitmap(startStopBitmap);
    }

    private void updateStartStopToNotTrackingButton() {
        if (Log.V) {
            Log.v(TAG, "updateStartStopToNotTrackingButton()");
        }

        startStopTextView.setText(R.string.start_tracking);

        int startStopColor = getResources().getColor(R.color.primary_branding_color);
        int startStopIcon = R.drawable.route_list_inactive_icon_colorable;

        Bitmap startStopBitmap = ColorizeIconFactory.createIconFromColorWithMask(
                getActivity(), startStopColor, startStopIcon);

        startStopImageView.setImageBitmap(startStopBitmap);
    }

    private void updateStartStopToAlternativesButton() {
        if (Log.V) {
            Log.v(TAG, "updateStartStopToAlternativesButton()");
        }

        startStopTextView.setText(R.string.choose_alternative);

        int startStopColor = getResources().getColor(R.color.primary_branding_color);
        int startStopIcon = R.drawable.switch_to_alternative_icon_colorable;

        Bitmap startStopBitmap = ColorizeIconFactory.createIconFromColorWithMask(
                getActivity(), startStopColor, startStopIcon);

        startStopImageView.setImageBitmap(startStopBitmap);
    }

    private void addJourneyToBookmarks() {
        if (Log.D) {
            Log.d(TAG, "addJourneyToBookmarks()");
        }
        // safety check -> skip if already bookmarked
        if (!isJourneyBookmarked()) {
            ((OnToggleJourneyBookmarkStateListener) getActivity()).addJourneyToBookmarks();
        }
    }

    private void removeJourneyFromBookmarks() {
        if (Log.D) {
            Log.d(TAG, "removeJourneyFromBookmarks()");
        }
        // safety check -> skip if not bookmarked, at the moment
        if (isJourneyBookmarked()) {
            ((OnToggleJourneyBookmarkStateListener) getActivity()).removeJourneyFromBookmarks();
        }
    }

    /** Is called when the user click the start / stop button */
    private void onStartStopClick () {
        if (Log.D) {
            Log.d(TAG, "onStartStopClick()");
        }

        // Must be cleared before setIsTracking, because that call redraws the button and would
        // otherwise offer alternatives again.
        isInitialSetting = false;

        // toggle tracking state
        setIsTracking(!isTrackingJourney);

        // Uses the toggled value: a click while not tracking adds the bookmark, a click while
        // tracking removes it.
        if (isTrackingJourney) {
            addJourneyToBookmarks();
        } else {
            removeJourneyFromBookmarks();
        }
    }

    /**
     * Replaces the header fragment's associated journey with the given journey
     * and updates the header's view with elements of this journey
     *
     * @param journey the journey which will be set
     */
    public void setJourney(JourneyWrapper journey) {
        if (Log.V) {
            Log.v(TAG, "setJourney()");
        }
        // Before the fragment is added only the field changes; onCreateView fills the views from
        // it later.
        this.journey = journey;

        // if the fragment is already inflated with a view
        if (this.isAdded()) {
            // the fragment updates its data
            updateViews();
            updateTimeLine();
            updateDisplayMessage();
        }
    }

    /**
     * Updates the progress of the timeline.
     * Does nothing if the fragment was not initialized with a journey
     */
    private void updateTimeLine() {
        if (Log.V) {
            Log.v(TAG, "updateTimeLine()");
        }
        // safety check
        if (journey != null) {
            // Elapsed time in seconds since the journey start, rounded. Example: current minus
            // start = 90,400 ms gives 90.4, so 90. Before the start the value is negative, e.g.
            // -1,500 ms gives -1.5, which rounds to -1.
            float rawProgress = (float) (journey.getCurrentTimeInUnixEpochMillis() -
                                         journey.getStartTimeInUnixEpochMillis()) / 1000;
            int progress = Math.round(rawProgress);
            timelineView.setProgressInS(progress);
        }
    }

    private void updateDisplayMessage() {
        if (Log.V) {
            Log.v(TAG, "updateDisplayMessage()");
        }
        // Precondition: journey is not null; setJourney is the only caller.
        final TextMessage displayMessage = journey.getDisplayMessage();

        // Null before onCreateView has found the views; then the message is skipped.
        if (messageLineTextView != null) {
            if (displayMessage != null) {
                updateMessageLineTextWithDisplayMessage(displayMessage);
            } else {
                scrolledMessageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the text of the message line text view only if necessary.<br/>
     * Otherwise the displayed text would start bouncing - what is not wanted!<br/>
     * <br/>
     * The necessary criteria is either a changed display message text
     * or the message line TextView is currently hidden.<br/>
     * :ATTENTION: Display message must NOT be null!
     *
     * @param displayMessage may NOT be null.<br/>
     * Will be used for setting or skipping the {@code displayMessage.getText()}.
     */
    private void updateMessageLineTextWithDisplayMessage(TextMessage displayMessage) {
        if (Log.V) {
            Log.v(TAG, "updateMessageLineTextWithDisplayMessage() - displayMessage:"
                       + displayMessage.getText());
        }

        // Setting identical text would restart the marquee, so the text is set only when it
        // differs or the view is hidden. A null current text never counts as differing.
        boolean messageTextDiffers =
                messageLineTextView.getText() != null &&
                !messageLineTextView.getText().toString().equals(displayMessage.getText());

        boolean messageTextViewHidden =
                scrolledMessageView.getVisibility() != View.VISIBLE;

        boolean updateNecessary = messageTextDiffers || messageTextViewHidden;

        if (updateNecessary) {
            doUpdateMessageLineTextWithDisplayMessage(displayMessage);
        }
    }

    /**
     * Sets the text of the message line text view to the display message text.
     *
     * @param displayMessage may NOT be null.
     * {@code displayMessage.getText()} will be used for updating the text line view.
     */
    private void doUpdateMessageLineTextWithDisplayMessage(TextMessage displayMessage) {
        if (Log.V) {
            Log.v(TAG, "doUpdateMessageLineTextWithDisplayMessage() - displayMessage:"
                       + displayMessage.getText());
        }

        messageLineTextView.setText(displayMessage.getText());
        // The surrounding view is shown together with the new text; updateDisplayMessage hides it
        // again when there is no message.
        scrolledMessageView.setVisibility(View.VISIBLE);
    }

    /**
     * Updates the journey's tracking state and the start stop button.
     * arg: isTracking boolean value to set the journey as tracked or not
     */
    public void setIsTracking(boolean isTracking) {
        // Only the displayed state changes here; bookmarks are changed only through
        // onStartStopClick.
        isTrackingJourney = isTracking;
        updateStartStopButton();
    }

    /**
     * Collects all important data of this header
     * and constructs a String containing those information
     *
     * @return a String containing important user information
     *          in a human and developer friendly format
     */
    public String onReportError() {
        if (Log.D) {
            Log.d(TAG, "onReportError()");
        }

        // Reads the TextViews, so this must not be called before onCreateView has run.
        // isBookmarked reports the displayed tracking state, which after a click is the requested
        // state.
        String reportText = "Displayed header data:\n" +
                            "\t Journey [" +
                                "date=" + dateTextView.getText() + ", " +
                                "start=" + startLocationTextView.getText() + ", " +
                                "end=" + destinationLocationTextView.getText() + ", " +
                                "isBookmarked=" + isTrackingJourney +
                            "]";
        reportText += "\n";

        return reportText;
    }

    /**
     * Communication interface to let the surrounding activity add
     * the journey displayed in this fragment to the user's bookmarks
     */
    public interface OnToggleJourneyBookmarkStateListener {
        /**
         * Add journey to the bookmarks.
         */
        void addJourneyToBookmarks();

        /**
         * Remove journey from the bookmarks.
         */
        void removeJourneyFromBookmarks();
    }
}
