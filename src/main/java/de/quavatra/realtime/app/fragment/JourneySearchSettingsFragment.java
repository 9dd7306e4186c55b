/*
 * Collects the inputs for a journey search and turns them into a Ura3JourneyQuery for the parent
 * fragment. The inputs are a start and a destination location, chosen in two autocomplete fields,
 * plus departure or arrival mode, date, time and sorting mode. The parent must implement both
 * OnJourneyQueryStartedListener and OnSearchSettingsChangedListener, and it is told about every
 * settings change with a freshly built query. Typing into a field clears its resolved Location.
 * When a query is triggered with unresolved text, a server location search runs, falling back to
 * local stop-point data on failure, and either sets the location itself or asks the user to
 * choose. Listeners live from onResume to onPause, state survives through bundles written in
 * onStop or onSaveInstanceState, and the picks buttons follow BookmarksManager.
 */
package de.quavatra.realtime.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.ShowOnMapActivity;
import de.quavatra.realtime.app.autocomplete.LocationAutoCompleteAdapter;
import de.quavatra.realtime.app.autocomplete.LocationAutoCompleteTextView;
import de.quavatra.realtime.app.contentprovider.StaticMapDataFacadeSyncUra3StopPointWrapper;
import de.quavatra.realtime.app.drawable.LocationIconFactory;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManagerListener;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManagerListenerAdapter;
import de.quavatra.realtime.app.model.bookmarks.JourneySearchPreset;
import de.quavatra.realtime.app.ura.query.Ura3JourneyQuery;
import de.quavatra.realtime.app.ura.query.Ura3JourneyQuerySettings;
import de.quavatra.realtime.app.ura.response.data.GeoCoordinate;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.LocationResults;
import de.quavatra.realtime.app.ura.response.data.MyLocation;
import de.quavatra.realtime.app.ura.response.data.Position;
import de.quavatra.realtime.app.ura.response.data.Stop;
import de.quavatra.realtime.app.ura.response.data.StopPoint;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;
import de.quavatra.realtime.app.util.JourneySearchHistory;
import de.quavatra.realtime.app.util.LocationTextUtils;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.OnJourneyQueryStartedListener;
import de.quavatra.realtime.app.util.PermissionChecker;
import de.quavatra.realtime.app.util.TimeConversionUtils;
import de.quavatra.realtime.app.util.Ura3AppClient;
import de.quavatra.realtime.app.util.Ura3AppClientListener;
import de.quavatra.realtime.app.util.Ura3AppLocationSearchQuery;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the date and time picker callbacks so the picker dialog fragments can report back to
 * this fragment through setCallBack, including dialogs that outlived an earlier view.
 */
public class JourneySearchSettingsFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {
    /**
     * Callbacks that go to the parent fragment. onQuerySettingsChange receives a newly built query
     * after every change, and onSortingModeChange receives the display text of the selected
     * sorting item.
     */
    public interface OnSearchSettingsChangedListener {
        void onReadyToTriggerJourneyQuery();
        void onQuerySettingsChange(Ura3JourneyQuery journeyQuery);
        void onShowHistories();
        void onSortingModeChange(String newMode);
        void onPicksButtonClick();
    }
    /**
     * Serves as the log tag, as the prefix of every bundle key and fragment tag below, and as the
     * name of the SharedPreferences file that holds the sorting choice.
     */
    private static final String TAG = JourneySearchSettingsFragment.class.getName();

    public static final String ARGUMENT_KEY_SELECTED_LOCATION = "selectedLocation";
    /**
     * These two keys hold the serializable start and destination Location. onCreateView also
     * restores from getArguments, so a caller can preset the locations by putting them under these
     * keys.
     */
    public static final String START_LOCATION_KEY = TAG + ".START_LOCATION_KEY";
    public static final String DESTINATION_LOCATION_KEY = TAG + ".DESTINATION_LOCATION_KEY";
    public static final String ARGUMENT_KEY_IS_START_LOCATION = "isStartLocation";
    private static final String DEPARTURE_ARRIVAL_SELECTED_POSITION_KEY = TAG + ".DEPARTURE_ARRIVAL_SELECTED_POSITION_KEY";
    private static final String CURRENT_TIME_SETTING_KEY = TAG + ".CURRENT_TIME_SETTING_KEY";
    private static final String SEARCH_STATE_KEY = TAG + ".SEARCH_STATE_KEY";
    /**
     * This key and CURRENT_DATE_NOW_KEY store whether the buttons showed the relative "now" and
     * "today" labels. Restoring then keeps those settings relative instead of freezing the moment
     * of saving.
     */
    private static final String CURRENT_TIME_NOW_KEY = TAG + ".CURRENT_TIME_NOW_KEY";
    private static final String CURRENT_DATE_NOW_KEY = TAG + ".CURRENT_DATE_NOW_KEY";
    /**
     * These keys store the hour and minute shown in an open time picker so it can be put back
     * after recreation.
     */
    private static final String TIME_DIALOG_HOUR_KEY = TAG + ".TIME_DIALOG_HOUR_KEY";
    private static final String TIME_DIALOG_MINUTE_KEY = TAG + ".TIME_DIALOG_MINUTE_KEY";
    private static final String DATE_DIALOG_DATE_KEY = TAG + ".DATE_DIALOG_DATE_KEY";
    /**
     * Tags under which the picker dialogs are shown on the activity's support FragmentManager.
     * findFragments looks them up after recreation.
     */
    private static final String DATE_DIALOG_FRAGMENT_TAG = TAG + ".DATE_DIALOG_FRAGMENT_TAG";
    private static final String TIME_DIALOG_FRAGMENT_TAG = TAG + ".TIME_DIALOG_FRAGMENT_TAG";
    /**
     * Key inside the TAG-named SharedPreferences that keeps the sorting spinner position across
     * sessions.
     */
    private static final String SORTING_TYPE_KEY = TAG + ".SORTING_TYPE_KEY";

    private OnJourneyQueryStartedListener journeyQueryListener;
    private OnSearchSettingsChangedListener searchSettingsListener;
    private LocationAutoCompleteAdapter startAdapter;
    private LocationAutoCompleteTextView autoCompleteStartView;
    private LocationAutoCompleteTextView autoCompleteDestinationView;
    private LocationAutoCompleteAdapter destinationAdapter;
    private Spinner departureArrivalSelectionSpinner;
    private Spinner sortingSpinner;
    private SortingAdapter sortingAdapter;
    private Button dateButton;
    private Button timeButton;
    private Button goButton;
    private Button cancelButton;
    private ImageButton switchButton;
    private ImageButton historyButton;
    private ImageButton resetButton;
    private ImageButton addToPicksButton;
    private ImageButton removeFromPicksButton;
    private ViewGroup root;
    private DatePickerDialogFragment datePickerDialogFragment;
    private TimePickerDialogFragment timePickerDialogFragment;
    private Location startLocation;
    private Location destinationLocation;
    /**
     * True when BookmarksManager holds a preset for the current start and destination. It is
     * computed in updatePicksButtonsModel and chooses between the add and remove buttons.
     */
    private boolean isCurrentSettingAPickedPreset;
    /**
     * Built and connected in onStart and disconnected in onStop. getCurrentPosition also builds
     * one if it is still null.
     */
    private GoogleApiClient googleApiClient;
    private ArrayAdapter<CharSequence> departureArrivalAdapter;
    /**
     * Position 0 is the default mode, and updateResetButton treats it as "not changed".
     */
    private int departureArrivalSelectedPosition = 0;
    /**
     * Loaded from preferences in onCreateView, written when the user picks another item, and read
     * by SortingAdapter to highlight the selected row.
     */
    private int sortingSpinnerPosition = 0;
    /**
     * The preset found by the last model update, or the one just added. removeFromPicks removes
     * exactly this object, so it must be current when the remove button is enabled.
     */
    private JourneySearchPreset preset;
    private boolean areBothLocationsSet;
    /**
     * Registered with BookmarksManager in registerListeners and removed in unregisterListeners, so
     * preset changes only reach this fragment while it is resumed.
     */
    private final BookmarksManagerListener bookmarksListener = new BookmarksListener(this);
    /**
     * Holds only the hour and minute from the last onTimeSet. Its date fields stay at creation
     * time, and isNow ignores them.
     */
    private final Calendar timeCalendar = Calendar.getInstance();
    /**
     * Set when triggerJourneyQueryAfterResume is called while not resumed; onResume then runs the
     * deferred trigger once and clears the flag.
     */
    private boolean triggerQueryOnResume = false;
    /**
     * A snapshot written in onStop when the system did not save state. It is consumed by the next
     * onCreateView or onResume and then set to null, so it is restored only once.
     */
    private Bundle mySavedInstanceStateBundle;
    /**
     * True once onSaveInstanceState has run since the last onCreateView or onResume. It stops
     * onStop from taking a second snapshot of its own.
     */
    private boolean savedInstanceState;
    /**
     * True from onCreateView until the first onPause. Together with isStateRestored it lets
     * onResume preset the start to the current location only for a freshly created view with
     * nothing restored.
     */
    private boolean isReCreated = false;
    private boolean isStateRestored;
    /**
     * Set by triggerJourneyQuery and cleared by stopQuery and onFinishSearch. It is saved and
     * restored so that onResume shows either the go or the cancel button.
     */
    private boolean isSearchRunning = false;

    /**
     * Start-field watcher. onTextChanged clears the start location for real edits and refilters
     * the suggestions, and afterTextChanged pushes a rebuilt query to the parent. It is detached
     * around programmatic text changes that must keep the location.
     */
    private final TextWatcher autoCompleteStartViewWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            onQuerySettingsChange();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            if (Log.D) {
                Log.d(TAG, "autoCompleteStartViewWatcher.onTextChanged()");
            }
            // Runs before the filter so the location is already cleared when new suggestions
            // arrive.
            onStartTextChanged(sequence, before, count);
            // Force the autocomplete to update the suggestion list
            startAdapter.getFilter().filter(sequence.toString());
        }
    };

    /**
     * Destination-field watcher. It works like the start watcher but does not force the adapter to
     * refilter.
     */
    private final TextWatcher autoCompleteDestinationViewWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            onQuerySettingsChange();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            if (Log.D) {
                Log.d(TAG, "autoCompleteDestinationViewWatcher.onTextChanged()");
            }
            onDestinationTextChanged(sequence, before, count);
        }
    };
    /**
     * One instance serves one location search started by performLocationQuery. It keeps the
     * LocationResults from the response, and on finish it shows a dialog if nothing was found,
     * sets the only result automatically, or looks for an exact text match among several results.
     * Every failure callback replaces the results with a local stop-point query and finishes right
     * away.
     */
    class UraLocationSearchListener implements Ura3AppClientListener {
        private final boolean isStartLocation;
        /**
         * Stays null until a LocationResults response or a failure fills it. While it is null,
         * finishQuery does nothing, so the user sees neither a dialog nor a change.
         */
        private List<Location> locations;

        public UraLocationSearchListener(boolean isStartLocation) {
            if (Log.D) {
                Log.d(TAG, "new UraLocationSearchListener()");
            }
            this.isStartLocation = isStartLocation;
        }

        @Override
        public void onBeginQuery() {
        }

        public void onFailGettingResponse() {
            if (Log.D) {
                Log.d(TAG, "onFailGettingResponse()");
            }
            handleFailure();
        }

        public void onFailWithoutInternetConnection() {
            if (Log.D) {
                Log.d(TAG, "onFailWithoutInternetConnection()");
            }
            handleFailure();
        }

        public void onFailWithoutUraServer() {
            if (Log.D) {
                Log.d(TAG, "onFailWithoutUraServer()");
            }
            handleFailure();
        }

        @Override
        public void onFailWithUnknownException(Exception e) {
            if (Log.D) {
                Log.d(TAG, "onFailWithUnknownException()");
            }
            handleFailure();
        }

        public void onFinishProcessingUraQuery() {
            if (Log.D) {
                Log.d(TAG, "onFinishProcessingUraQuery()");
            }
            finishQuery();
        }

        public void onReceiveEmptyUraResponse() {
        }

        public void onReceiveUraResponse(UraResponseEntity entity) {
            if (Log.D) {
                Log.d(TAG, "onReceiveUraResponse()");
            }
            // Other response entity types are ignored and leave the list unchanged.
            if (entity instanceof LocationResults) {
                locations = ((LocationResults) entity).getResultList();
            }
        }

        /**
         * Reads the field's text at the moment of failure, not the text that was sent to the
         * server. An edit made during the request therefore changes the local search.
         */
        private void handleFailure() {
            final String startText = autoCompleteStartView.getText().toString();
            this.locations = performLocalQuery(isStartLocation ? startText : autoCompleteDestinationView.getText().toString());
            finishQuery();
        }

        /**
         * Searches the static stop-point data for the text, passing true as the wrapper's second
         * flag. A null result from the wrapper is passed on as null, which finishQuery treats as
         * "nothing to do". The raw list is copied into a typed list without a check on its
         * elements.
         */
        private List<Location> performLocalQuery(String stationText) {
            if (Log.D) {
                Log.d(TAG, "performLocalQuery()");
            }
            StaticMapDataFacadeSyncUra3StopPointWrapper stopPointsWrapper = new StaticMapDataFacadeSyncUra3StopPointWrapper(getActivity());
            ArrayList list = stopPointsWrapper.queryString(stationText, true);
            return list == null ? null : new ArrayList<Location>(list);
        }

        /**
         * Chooses the follow-up by result count. For example, zero results show the "missing"
         * dialog, one result is set directly, and three results go to handleLocationSearchResult.
         */
        private void finishQuery() {
            if (Log.D) {
                Log.d(TAG, "finishQuery()");
            }
            if (this.locations != null) {
                if (this.locations.size() == 0) {
                    // no location found, inform the user
                    showMissingLocationDialog(isStartLocation);
                } else if (this.locations.size() == 1) {
                    // automatically set the location
                    autoSetLocationDuringJourneyQuery(this.locations.get(0), isStartLocation);
                } else {
                    // user needs to choose the suitable location, which matches the entered text
                    // in the according autocomplete text view
                    handleLocationSearchResult();
                }
            }
        }

        /**
         * With several results, an exact match to the typed text is taken without asking.
         * Otherwise the chooser dialog lists every result.
         */
        private void handleLocationSearchResult() {
            if (Log.V) {
                Log.v(TAG, "handleLocationSearchResult()");
            }
            // choose location from list, which matches entered text (ignoring upper and lower case)
            final Location matchingLocation = this.getLocationMatchingTextViewText();
            if (matchingLocation != null) {
                // automatically set the location
                autoSetLocationDuringJourneyQuery(matchingLocation, isStartLocation);
            } else {
                // user needs to choose the suitable location if there is no matching location
                showMissingLocationDialog(isStartLocation, this.locations);
            }
        }

        /**
         * Returns the location matching the entered text from the list of locations. Searching is
         * case-insensitive. Returns null if no location matches.
         */
        private Location getLocationMatchingTextViewText() {
            if (Log.V) {
                Log.v(TAG, "getLocationMatchingTextViewText()");
            }
            Location matchingLocation = null;
            LocationAutoCompleteTextView resolvedTextView;
            LocationAutoCompleteTextView forwardedTextView = autoCompleteDestinationView;
            if (isStartLocation) {
                resolvedTextView = autoCompleteStartView;
            } else {
                resolvedTextView = forwardedTextView;
            }
            // The first match in list order wins. Because the comparison is whole-string after
            // lowercasing, "central station" matches "Central Station" but not "Central Station "
            // with a trailing space.
            for (Location l : this.locations) {
                if (l.getDescription().toLowerCase().equals(resolvedTextView.getText().toString().toLowerCase())) {
                    matchingLocation = l;
                    break;
                }
            }
            return matchingLocation;
        }
    }

    /**
     * Sets the found location and then checks readiness again. If the other field is still
     * unresolved, that check starts its own search, so the two searches chain until the query
     * finally runs.
     */
    private void autoSetLocationDuringJourneyQuery(Location location, boolean isStartLocation) {
        if (Log.D) {
            Log.d(TAG, "autoSetLocationDuringJourneyQuery()");
        }
        if (isStartLocation) {
            setStartLocation(location, true);
        } else {
            setDestinationLocation(location, true);
        }
        if (isReadyToTriggerJourneyQuery()) {
            triggerJourneyQuery();
        }
    }

    /**
     * Chooser dialog for several candidate locations, titled with the text the user entered. It
     * needs getActivity because the result may arrive after the fragment has been detached.
     */
    private void showMissingLocationDialog(final boolean isStartLocation, final List<Location> locations) {
        if (Log.D) {
            Log.d(TAG, "showMissingLocationDialog()");
        }
        if (getActivity() != null) {
            final String dialogTitle;
            if (isStartLocation) {
                dialogTitle = getString(R.string.select_departure_warning,
                        autoCompleteStartView.getText().toString());
            } else {
                dialogTitle = getString(R.string.select_destination_warning,
                        autoCompleteDestinationView.getText().toString());
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(dialogTitle);
            builder.setInverseBackgroundForced(true);
            builder.setNegativeButton(getString(R.string.cancel), null);

            final LayoutInflater inflater = getActivity().getLayoutInflater();
            final View dialogLayout = inflater.inflate(R.layout.dialog_custom_list, null);
            builder.setView(dialogLayout);
            final AlertDialog dialog = builder.create();

            // fill ListView of layout view
            final ListView listView = (ListView) dialogLayout.findViewById(R.id.listView);
            // The watcher is detached while the chosen location is set, so any text change this
            // causes does not run onStartTextChanged or onDestinationTextChanged and clear the
            // location again.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (isStartLocation) {
                        autoCompleteStartView.removeTextChangedListener(autoCompleteStartViewWatcher);
                        setStartLocation(locations.get(position), true);
                        autoCompleteStartView.addTextChangedListener(autoCompleteStartViewWatcher);
                    } else {
                        autoCompleteDestinationView.removeTextChangedListener(autoCompleteDestinationViewWatcher);
                        setDestinationLocation(locations.get(position), true);
                        autoCompleteDestinationView.addTextChangedListener(autoCompleteDestinationViewWatcher);
                    }
                    dialog.dismiss();
                    // Re-checking readiness after the choice continues the chain. It may resolve
                    // the other field or start the journey query.
                    if (isReadyToTriggerJourneyQuery()) {
                        triggerJourneyQuery();
                    }
                }
            });
            // The adapter wraps the same list that the click handler indexes, so row positions and
            // list indices match.
            listView.setAdapter(new LocationListViewAdapter(locations));
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Message-only dialog shown when the field is empty or the search found nothing. It does
     * nothing once the fragment has no context.
     */
    private void showMissingLocationDialog(boolean isStartLocation) {
        if (Log.D) {
            Log.d(TAG, "showMissingLocationDialog()");
        }
        if (getContext() != null) {
            final String dialogMessage;
            if (isStartLocation) {
                dialogMessage = getString(R.string.missing_departure_warning);
            } else {
                dialogMessage = getString(R.string.missing_destination_warning);
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(dialogMessage);
            builder.setPositiveButton(getString(R.string.ok), null);
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * This fragment must be hosted as a child of a fragment that implements both listener
     * interfaces. A failure of either cast is rethrown as the same exception type with a message
     * that names the parent.
     */
    @Override
    public void onAttach(Activity activity) {
        if (Log.D) {
            Log.d(TAG, "onAttach()");
        }
        super.onAttach(activity);
        try {
            journeyQueryListener = (OnJourneyQueryStartedListener) getParentFragment();
            searchSettingsListener = (OnSearchSettingsChangedListener) getParentFragment();
        } catch (ClassCastException ex) {
            throw new ClassCastException(getParentFragment() + " must implement OnJourneyQueryStartedListener");
        }
    }

    /**
     * Inflating, finding views, creating adapters and finding dialog fragments must all happen
     * before any restore, because restoring calls setters on the views and on the dialog
     * fragments. The source is chosen in this order: the system bundle, then the fragment's own
     * onStop snapshot, then the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Log.D) {
            Log.d(TAG, "onCreateView()");
        }
        // A new view starts as "not restored". Any restore below sets isStateRestored back to
        // true.
        isStateRestored = false;
        isReCreated = true;

        // prevent keyboard from being shown when opening the view
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        super.onCreateView(inflater, container, savedInstanceState);
        this.root = (ViewGroup) inflater.inflate(R.layout.fragment_journey_settings, container, false);
        findViews();
        createAdapters();
        findFragments();

        // Cleared so the next onStop takes its own snapshot unless the system saves state first.
        this.savedInstanceState = false;
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        } else if (mySavedInstanceStateBundle != null) {
            onRestoreInstanceState(mySavedInstanceStateBundle);
            // Dropped after use so onResume does not apply the same snapshot a second time.
            mySavedInstanceStateBundle = null;
        } else if(getArguments() != null) {
            onRestoreInstanceState(getArguments());
        }

        // remember the spinner position for sorting
        sortingSpinnerPosition = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE).getInt(SORTING_TYPE_KEY, 0);

        return this.root;
    }

    private void findViews() {
        if (Log.D) {
            Log.d(TAG, "findViews()");
        }
        // Each field is told its role, which controls start-specific behaviour inside the custom
        // view.
        this.autoCompleteStartView = (LocationAutoCompleteTextView) this.root.findViewById(R.id.startTextView);
        this.autoCompleteStartView.setStartLocation(true);
        this.autoCompleteDestinationView = (LocationAutoCompleteTextView) this.root.findViewById(R.id.destinationTextView);
        this.autoCompleteDestinationView.setStartLocation(false);
        this.departureArrivalSelectionSpinner = (Spinner) this.root.findViewById(R.id.departure_arrival_selection_spinner);
        this.historyButton = (ImageButton) this.root.findViewById(R.id.historyImageButton);
        this.goButton = (Button) this.root.findViewById(R.id.goButton);
        this.cancelButton = (Button) this.root.findViewById(R.id.cancelButton);
        this.dateButton = (Button) this.root.findViewById(R.id.dateButton);
        this.timeButton = (Button) this.root.findViewById(R.id.timeButton);
        this.sortingSpinner = (Spinner) this.root.findViewById(R.id.sorting_spinner);
        this.addToPicksButton = (ImageButton) this.root.findViewById(R.id.addToPicksButton);
        this.removeFromPicksButton = (ImageButton) this.root.findViewById(R.id.removeFromPicksButton);
        this.switchButton = (ImageButton) this.root.findViewById(R.id.switchButton);
        this.resetButton = (ImageButton) this.root.findViewById(R.id.clearButton);
    }

    /**
     * Rebuilds the chosen date and time from the button labels rather than from a stored field. A
     * "today" label means today's date, and a "now" label means the current clock time. Otherwise
     * the date is parsed with TimeConversionUtils and the time with the locale's time format. For
     * example, "today" and "14:30" give today at 14:30. The result is null when the buttons or the
     * context are missing.
     */
    private Calendar getCurrentTimeSettings() {
        if (Log.D) {
            Log.d(TAG, "getCurrentTimeSettings()");
        }
        if (this.timeButton != null && this.dateButton != null && getContext() != null) {
            final String timeText = this.timeButton.getText().toString();
            final String dateText = this.dateButton.getText().toString();
            Calendar date = Calendar.getInstance();
            if (!dateText.equals(getResources().getString(R.string.date_today))) {
                date = TimeConversionUtils.convertStringToDate(getContext(), dateText, getResources().getString(R.string.date_today));
            }
            Calendar currentTime = Calendar.getInstance();
            if (!timeText.equals(getResources().getString(R.string.time_now))) {
                try {
                    // Parsing a bare time gives a date near the epoch, so only the hour and minute
                    // are copied out below. If parsing fails, the current time stays in place.
                    currentTime.setTime(DateFormat.getTimeFormat(getContext()).parse(timeText));
                } catch (ParseException e) {
                    if (Log.E) {
                        Log.e(TAG, "An exception occurred.", e);
                    }
                }
            }
            final int hourOfDay = currentTime.get(Calendar.HOUR_OF_DAY);
            final int minute = currentTime.get(Calendar.MINUTE);
            // Seconds and milliseconds are not reset, so they keep the values of the current
            // clock.
            date.set(Calendar.HOUR_OF_DAY, hourOfDay);
            date.set(Calendar.MINUTE, minute);
            return date;
        }
        return null;
    }

    /**
     * Only the start adapter gets the door-to-door flag, which lets it offer current-location
     * rows. The destination adapter is always built with false.
     */
    private void createAdapters() {
        if (Log.D) {
            Log.d(TAG, "createAdapters()");
        }
        this.startAdapter = new LocationAutoCompleteAdapter(getActivity(),Configuration.getConfiguration().getRouting().isDoorToDoorQueriesEnabled());
        this.destinationAdapter = new LocationAutoCompleteAdapter(getActivity(), false);
        this.departureArrivalAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.departure_arrival_selection_array, android.R.layout.simple_spinner_item);
        this.departureArrivalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final String[] sortingSpinnerItems = getResources().getStringArray(R.array.sorting_selection_array);
        // The adapter keeps a reference to the fragment so it can read sortingSpinnerPosition when
        // it draws dropdown rows.
        this.sortingAdapter = new SortingAdapter(this, android.R.layout.simple_spinner_dropdown_item, sortingSpinnerItems);
    }

    /**
     * Picker dialog fragments survive recreation inside the activity's FragmentManager. They are
     * found here by tag so the restore and onResume can reach them. Each field is null when its
     * dialog is not showing.
     */
    private void findFragments() {
        if (Log.D) {
            Log.d(TAG, "findFragments()");
        }
        this.timePickerDialogFragment = (TimePickerDialogFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag(TIME_DIALOG_FRAGMENT_TAG);
        this.datePickerDialogFragment = (DatePickerDialogFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag(DATE_DIALOG_FRAGMENT_TAG);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Log.D) {
            Log.d(TAG, "onStart()");
        }
        // Connect to the location services to retrieve the current location
        createAndConnectGoogleApiClient();
    }

    /**
     * A new client is built on every onStart. Once connected, it refreshes whether the start
     * adapter may offer the current location, and a failed connection turns that offer off.
     */
    private void createAndConnectGoogleApiClient() {
        if (Log.D) {
            Log.d(TAG, "createAndConnectGoogleApiClient()");
        }
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        if (Log.D) {
                            Log.d(TAG, "GoogleApiClient.onConnected()");
                        }
                        if (Configuration.getConfiguration().getRouting().isDoorToDoorQueriesEnabled()) {
                            determineAndSetGpsStatusForStartAdapter();
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        startAdapter.setHasCurrentLocation(false);
                    }
                })
                .build();
        googleApiClient.connect();
    }

    /**
     * Runs the resume steps in a fixed order. First it refreshes location availability and binds
     * the adapters. It then applies any pending snapshot and syncs the icons, spinners and
     * buttons. Only after that does it attach the listeners, so none of the programmatic changes
     * before it trigger the watchers.
     */
    @Override
    public void onResume() {
        if (Log.D) {
            Log.d(TAG, "onResume()");
        }
        super.onResume();

        if (Configuration.getConfiguration().getRouting().isDoorToDoorQueriesEnabled()) {
            determineAndSetGpsStatusForStartAdapter();
        }
        bindAdapters();
        savedInstanceState = false;
        // Covers the case where the view was kept but the fragment was stopped: the onStop
        // snapshot is applied here because onCreateView did not run.
        if (mySavedInstanceStateBundle != null) {
            onRestoreInstanceState(mySavedInstanceStateBundle);
            mySavedInstanceStateBundle = null;
        }
        autoCompleteStartView.determineAndSetLocationIcon();
        autoCompleteDestinationView.determineAndSetLocationIcon();
        // Presets the start to the current location only for a freshly created view with no
        // restored state, and only when a current location can be offered.
        if (Configuration.getConfiguration().getRouting().isDoorToDoorQueriesEnabled()) {
            if (startAdapter.isHasCurrentLocation() && isReCreated && !isStateRestored) {
                setStartLocation(new MyLocation(), true);
            }
        }
        // Points any surviving picker dialog at this fragment so that its result reaches the
        // current view.
        if (timePickerDialogFragment != null) {
            timePickerDialogFragment.setCallBack(this);
        }
        if (datePickerDialogFragment != null) {
            datePickerDialogFragment.setCallBack(this);
        }
        // Re-formats the date label through the shared formatter, starting from the date currently
        // shown.
        if (getCurrentTimeSettings() != null) {
            dateButton.setText(TimeConversionUtils.convertDateToStringShort(getActivity(), getCurrentTimeSettings(), getResources().getString(R.string.date_today)));
        }
        departureArrivalSelectionSpinner.setSelection(departureArrivalSelectedPosition);
        sortingSpinner.setSelection(sortingSpinnerPosition);
        // The parent learns the sorting mode directly on every resume, because the spinner
        // listener is not attached yet and would also skip an unchanged position.
        searchSettingsListener.onSortingModeChange(sortingSpinner.getSelectedItem().toString());

        updatePicksButtons();
        updateSwitchButton();
        registerListeners();

        // Runs a trigger that was requested while the fragment was not resumed. The flag is
        // cleared whether or not the query was ready.
        if (triggerQueryOnResume) {
            if (isReadyToTriggerJourneyQuery()) {
                triggerJourneyQuery();
            }
            triggerQueryOnResume = false;
        }

        if (isSearchRunning) {
            goButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            goButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Adapters are attached in onResume, not onCreateView, so the views get them on each resume.
     */
    private void bindAdapters() {
        if (Log.D) {
            Log.d(TAG, "bindAdapters()");
        }
        this.autoCompleteStartView.setAdapter(startAdapter);
        this.autoCompleteDestinationView.setAdapter(destinationAdapter);
        this.departureArrivalSelectionSpinner.setAdapter(departureArrivalAdapter);
        this.sortingSpinner.setAdapter(sortingAdapter);
    }

    /**
     * The current location is offered only when the app has location permission and the GPS or
     * network provider is on. For example, with permission, GPS off and network on, the offer is
     * true; with GPS on but no permission, it is false. Without a context the offer is false.
     */
    private void determineAndSetGpsStatusForStartAdapter() {
        if (Log.D) {
            Log.d(TAG, "determineAndSetGpsStatusForStartAdapter()");
        }
        if (getContext() != null) {
            final LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            final boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            final boolean hasLocationPermission = PermissionChecker.getInstance().hasLocationPermission(getActivity(), false);
            final boolean isWifiEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            final boolean hasCurrentLocation;
            if (isGpsEnabled || isWifiEnabled) {
                hasCurrentLocation = hasLocationPermission;
            } else {
                hasCurrentLocation = false;
            }
            startAdapter.setHasCurrentLocation(hasCurrentLocation);
        } else {
            startAdapter.setHasCurrentLocation(false);
        }
    }

    /**
     * Attaches every UI listener and the bookmarks listener. It must always be paired with
     * unregisterListeners, because addTextChangedListener adds to a list and a second call without
     * a removal would register each watcher twice. Item clicks and the switch action call the pair
     * around their programmatic changes.
     */
    private void registerListeners() {
        if (Log.D) {
            Log.d(TAG, "registerListeners()");
        }
        this.autoCompleteStartView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, final long rowId) {
                onStartItemClicked(position);
            }
        });
        this.autoCompleteStartView.addTextChangedListener(autoCompleteStartViewWatcher);
        this.autoCompleteStartView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (Log.D) {
                    Log.d(TAG, "onFocusChange()");
                }
                if (!hasFocus) {
                    // Losing focus is the moment to resolve the field from a single remaining
                    // suggestion.
                    onTextViewLostFocus(true);
                }
            }
        });
        this.autoCompleteDestinationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, final long rowId) {
                onDestinationItemClicked(position);
            }
        });
        this.autoCompleteDestinationView.addTextChangedListener(autoCompleteDestinationViewWatcher);
        this.autoCompleteDestinationView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (Log.D) {
                    Log.d(TAG, "onFocusChange()");
                }
                if (!hasFocus) {
                    onTextViewLostFocus(false);
                }
            }
        });
        this.historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.D) {
                    Log.d(TAG, "onClick() - historyButton");
                }
                // Any running journey query is stopped before the parent switches to the
                // histories.
                stopQuery();
                searchSettingsListener.onShowHistories();
            }
        });
        this.goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.D) {
                    Log.d(TAG, "onClick() - goButton text: " + goButton.getText().toString());
                }
                if (isReadyToTriggerJourneyQuery()) {
                    triggerJourneyQuery();
                }
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.D) {
                    Log.d(TAG, "onClick() - cancelButton text: " + cancelButton.getText().toString());
                }
                stopQuery();
                searchSettingsListener.onShowHistories();
            }
        });
        this.dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        this.timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
        this.addToPicksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToPicks();
                // The parent is notified after the bookmark change, whether or not adding
                // succeeded.
                searchSettingsListener.onPicksButtonClick();
            }
        });
        this.removeFromPicksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFromPicks();
                searchSettingsListener.onPicksButtonClick();
            }
        });
        this.switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchStartAndStopLocation();
            }
        });
        this.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTimeSettings();
            }
        });
        this.autoCompleteStartView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @SuppressWarnings("SimplifiableIfStatement")
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                if (Log.V) {
                    Log.v(TAG, "autoCompleteStartView.onEditorAction()");
                }
                // IME "next" moves focus to the destination field, which also fires the start
                // field's focus-loss handler.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // focus hops to next view
                    autoCompleteDestinationView.requestFocus();
                    return true;
                }
                return false;
            }
        });
        this.autoCompleteDestinationView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @SuppressWarnings("SimplifiableIfStatement")
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                if (Log.V) {
                    Log.v(TAG, "autoCompleteStartView.onEditorAction()");
                }
                // IME "go" is always consumed, even when the query is not ready and only a dialog
                // or a location search results from it.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // trigger query
                    if (isReadyToTriggerJourneyQuery()) {
                        triggerJourneyQuery();
                    }
                    return true;
                }
                return false;
            }
        });
        this.sortingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (Log.D) {
                    Log.d(TAG, "onItemSelected() - " + position);
                }
                // Ignores a reselection of the stored position. This avoids a preferences write
                // and a parent notification for the initial selection made in onResume.
                if (position != sortingSpinnerPosition) {
                    // remember the spinner position for sorting
                    sortingSpinnerPosition = position;
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
                    editor.putInt(SORTING_TYPE_KEY, sortingSpinnerPosition);
                    editor.apply();

                    searchSettingsListener.onSortingModeChange(sortingSpinner.getSelectedItem().toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.departureArrivalSelectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (Log.V) {
                    Log.v(TAG, "onItemSelected()");
                }
                // The position is remembered so onResume can reselect it. The parent then gets a
                // query whose time is set as arrival or departure.
                departureArrivalSelectedPosition = position;
                onQuerySettingsChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (Log.V) {
                    Log.v(TAG, "onNothingSelected()");
                }
                onQuerySettingsChange();
            }
        });
        BookmarksManager.getManager().addListener(bookmarksListener);
    }

    /**
     * Only the start and destination go into the history, not the time or mode.
     */
    private void addJourneyToHistory() {
        if (getContext() != null) {
            JourneySearchHistory.append(getContext(), getJourneySearchPreset());
        }
    }

    private JourneySearchPreset getJourneySearchPreset() {
        final JourneySearchPreset journeySearchPreset = new JourneySearchPreset();
        journeySearchPreset.setStart(this.startLocation);
        journeySearchPreset.setDestination(this.destinationLocation);
        return journeySearchPreset;
    }

    /**
     * Returns mode, date and time to their defaults (position 0, today, "now"), after which
     * updateResetButton disables the reset button.
     */
    public void resetTimeSettings() {
        if (Log.V) {
            Log.v(TAG, "resetTimeSettings()");
        }
        this.departureArrivalSelectionSpinner.setSelection(0);
        this.dateButton.setText(TimeConversionUtils.convertDateToStringShort(getActivity(),
                Calendar.getInstance(), getResources().getString(R.string.date_today)));
        this.timeButton.setText(R.string.time_now);
        updateResetButton();
    }

    /**
     * Used only internally for updating the query settings sent to the parent fragment.
     */
    private void onQuerySettingsChange() {
        // Builds a complete query on every call and so needs the buttons and a context, because
        // createJourneyQuery dereferences getCurrentTimeSettings.
        if (Log.V) {
            Log.v(TAG, "setSearchSettings()");
        }
        final Ura3JourneyQuery journeyQuery = this.createJourneyQuery();
        this.searchSettingsListener.onQuerySettingsChange(journeyQuery);
        updateResetButton();
    }

    /**
     * The reset button is enabled when any setting differs from its default. For example,
     * departure mode, today and 14:30 enable it, while departure mode, today and "now" disable it.
     */
    private void updateResetButton() {
        if (Log.V) {
            Log.v(TAG, "updateResetButton()");
        }
        boolean result = departureArrivalSelectionSpinner.getSelectedItemPosition() == 0;
        result = result && dateButton.getText().equals(TimeConversionUtils.convertDateToStringShort(getActivity(),
                Calendar.getInstance(), getResources().getString(R.string.date_today)));
        result = result && timeButton.getText().equals(getString(R.string.time_now));
        resetButton.setEnabled(!result);
    }

    /**
     * Called if the text view lost focus. Sets a location for the text view if there is exactly one
     * suggestion in the list.
     *
     * @param isStartLocation specifies if the text view is text view for the start location
     */
    private void onTextViewLostFocus(boolean isStartLocation) {
        if (Log.D) {
            Log.d(TAG, "onTextViewLostFocus()");
        }
        final LocationAutoCompleteAdapter adapter;
        final LocationAutoCompleteTextView textView;
        final TextWatcher watcher;
        if (isStartLocation) {
            adapter = startAdapter;
            textView = autoCompleteStartView;
            watcher = autoCompleteStartViewWatcher;
        } else {
            adapter = destinationAdapter;
            textView = autoCompleteDestinationView;
            watcher = autoCompleteDestinationViewWatcher;
        }

        int index = 0;
        if (adapter.isPlayServicesAvailable()) {
            index = index + 1;
        }
        if (adapter.isHasCurrentLocation()) {
            index = index + 1;
        }

        // Do nothing if the entry is empty, is the current location or there is not exactly one suggestion.
        final String entry = textView.getText().toString();
        // Returns early when the field is empty, shows the current-location label, or does not
        // have exactly one real suggestion.
        if (entry.isEmpty() || entry.equals(getString(R.string.current_location)) || (adapter.resultList.size() != (index + 1))) {
            return;
        }

        // set location as first element in result list
        final Location location = adapter.resultList.get(index);

        // The watcher is detached so setting the location does not clear it again. An already
        // resolved location is never replaced here.
        textView.removeTextChangedListener(watcher);
        if (isStartLocation && startLocation == null) {
            setStartLocation(location, true);
        } else if (!isStartLocation && destinationLocation == null) {
            setDestinationLocation(location, true);
        }
        textView.addTextChangedListener(watcher);
        // The parent is notified even when neither location changed above.
        onQuerySettingsChange();
    }

    /**
     * Detaches listeners and cancels pending autocomplete queries. isReCreated is cleared so a
     * later resume of the same view does not preset the current location.
     */
    @Override
    public void onPause() {
        if (Log.D) {
            Log.d(TAG, "onPause()");
        }
        this.unregisterListeners();
        this.startAdapter.stopQuery();
        this.destinationAdapter.stopQuery();
        isReCreated = false;
        super.onPause();
    }

    private void unregisterListeners() {
        if (Log.D) {
            Log.d(TAG, "unregisterListeners()");
        }
        this.autoCompleteStartView.setOnItemClickListener(null);
        this.autoCompleteStartView.removeTextChangedListener(this.autoCompleteStartViewWatcher);
        this.autoCompleteStartView.setOnFocusChangeListener(null);
        this.autoCompleteDestinationView.setOnItemClickListener(null);
        this.autoCompleteDestinationView.removeTextChangedListener(this.autoCompleteDestinationViewWatcher);
        this.autoCompleteDestinationView.setOnFocusChangeListener(null);
        this.historyButton.setOnClickListener(null);
        this.goButton.setOnClickListener(null);
        this.cancelButton.setOnClickListener(null);
        this.dateButton.setOnClickListener(null);
        this.timeButton.setOnClickListener(null);
        this.addToPicksButton.setOnClickListener(null);
        this.removeFromPicksButton.setOnClickListener(null);
        this.switchButton.setOnClickListener(null);
        this.resetButton.setOnClickListener(null);
        this.sortingSpinner.setOnItemSelectedListener(null);
        this.departureArrivalSelectionSpinner.setOnItemSelectedListener(null);
        BookmarksManager.getManager().removeListener(bookmarksListener);
    }

    /**
     * The client that onStart connected is disconnected here in every case.
     */
    @Override
    public void onStop() {
        if (Log.D) {
            Log.d(TAG, "onStop()");
        }
        super.onStop();
        googleApiClient.disconnect();

        // When the system did not save state before this stop, the fragment takes its own
        // snapshot, so the next onCreateView or onResume can still restore the inputs.
        if (!savedInstanceState) {
            mySavedInstanceStateBundle = new Bundle();
            onSaveInstanceState(mySavedInstanceStateBundle);
        }
    }

    /**
     * Stores the locations, mode, the values of any open picker dialog, the combined date and
     * time, the search state, and whether the buttons showed "today" and "now". It marks the state
     * as saved so onStop does not take a second snapshot.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (Log.D) {
            Log.d(TAG, "onSaveInstanceState()");
        }
        outState.putSerializable(START_LOCATION_KEY, this.startLocation);
        outState.putSerializable(DESTINATION_LOCATION_KEY, this.destinationLocation);
        if (this.departureArrivalSelectionSpinner != null) {
            outState.putInt(DEPARTURE_ARRIVAL_SELECTED_POSITION_KEY, this.departureArrivalSelectionSpinner.getSelectedItemPosition());
        }
        // Storing the picker's current values lets a dialog that is open during recreation keep
        // what the user was choosing.
        if (timePickerDialogFragment != null) {
            final Calendar calendar = timePickerDialogFragment.getTime();
            final int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            final int minute = calendar.get(Calendar.MINUTE);

            outState.putInt(TIME_DIALOG_HOUR_KEY, hourOfDay);
            outState.putInt(TIME_DIALOG_MINUTE_KEY, minute);
        }
        if (datePickerDialogFragment != null) {
            final Calendar calendar = datePickerDialogFragment.getDate();
            outState.putSerializable(DATE_DIALOG_DATE_KEY, calendar);
        }
        if (dateButton != null && dateButton.getText() != null) {
            outState.putBoolean(CURRENT_DATE_NOW_KEY, dateButton.getText().equals(getResources().getString(R.string.date_today)));
        }
        final Calendar currentTimeSettings = getCurrentTimeSettings();
        outState.putSerializable(CURRENT_TIME_SETTING_KEY, currentTimeSettings);
        outState.putBoolean(SEARCH_STATE_KEY, isSearchRunning);
        if (timeButton != null && timeButton.getText() != null) {
            outState.putBoolean(CURRENT_TIME_NOW_KEY, timeButton.getText().equals(getResources().getString(R.string.time_now)));
        }

        savedInstanceState = true;
    }

    /**
     * Applies a bundle through the normal setters, so text views, icons, picks buttons and the
     * parent's query are all refreshed. It also serves for the arguments bundle, where most keys
     * may be missing.
     */
    private void onRestoreInstanceState(Bundle savedInstanceState) {
        if (Log.D) {
            Log.d(TAG, "onRestoreInstanceState()");
        }
        isStateRestored = true;
        if (savedInstanceState.containsKey(START_LOCATION_KEY)) {
            final Location startLoc = (Location) savedInstanceState.getSerializable(START_LOCATION_KEY);
            if (startLoc != null) {
                setStartLocation(startLoc, true);
            }
        }
        if (savedInstanceState.containsKey(DESTINATION_LOCATION_KEY)) {
            final Location dest = (Location) savedInstanceState.get(DESTINATION_LOCATION_KEY);

            if (dest != null) {
                setDestinationLocation(dest, true);
            }
        }
        // A missing key reads as 0, the default mode.
        departureArrivalSelectedPosition = savedInstanceState.getInt(DEPARTURE_ARRIVAL_SELECTED_POSITION_KEY);
        departureArrivalSelectionSpinner.setSelection(departureArrivalSelectedPosition);

        final Calendar calendar = (Calendar) savedInstanceState.getSerializable(CURRENT_TIME_SETTING_KEY);
        // With the "today" flag, the saved date is moved to the current day. A state saved
        // yesterday with "today" therefore restores as today at the saved time.
        if (savedInstanceState.containsKey(CURRENT_DATE_NOW_KEY) && savedInstanceState.getBoolean(CURRENT_DATE_NOW_KEY)) {
            final Calendar currentTime = Calendar.getInstance();
            calendar.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
            calendar.set(Calendar.DAY_OF_MONTH, currentTime.get(Calendar.DAY_OF_MONTH));
        }
        if (calendar != null) {
            // The time is set before the date, so that handleTimeText inside onDateSet sees the
            // restored time label. Both calls also push a rebuilt query to the parent.
            onTimeSet(null, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            onDateSet(null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        // The "now" label is applied last so the relative setting wins over the concrete time
        // written just above.
        if (savedInstanceState.containsKey(CURRENT_TIME_NOW_KEY) && savedInstanceState.getBoolean(CURRENT_TIME_NOW_KEY)) {
            timeButton.setText(R.string.time_now);
        }
        if (timePickerDialogFragment != null && savedInstanceState.containsKey(TIME_DIALOG_HOUR_KEY)) {
            timePickerDialogFragment.setTime(savedInstanceState.getInt(TIME_DIALOG_HOUR_KEY),
                    savedInstanceState.getInt(TIME_DIALOG_MINUTE_KEY));
        }
        if (datePickerDialogFragment != null && savedInstanceState.containsKey(DATE_DIALOG_DATE_KEY)) {
            datePickerDialogFragment.setDate((Calendar) savedInstanceState.getSerializable(DATE_DIALOG_DATE_KEY));
        }
        // A bundle without the key reads as false, so the go button is shown.
        isSearchRunning = savedInstanceState.getBoolean(SEARCH_STATE_KEY);
    }

    /**
     * Maps the clicked row to an action. With both play services and the current location
     * available, row 0 is the current location, row 1 opens the map and rows 2 and up are results.
     * With play services only, row 0 opens the map. Listeners are detached meanwhile so the new
     * text does not clear the location.
     */
    private void onStartItemClicked(final int itemPosition) {
        if (Log.D) {
            Log.d(TAG, "onStartItemClicked() - itemPosition: " + itemPosition);
        }
        unregisterListeners();
        if (startAdapter.isPlayServicesAvailable() &&
                ((startAdapter.isHasCurrentLocation() && itemPosition == 1) ||
                        (!startAdapter.isHasCurrentLocation() && itemPosition == 0))) {
            // Opens the map centred on the current start location. The map's outcome is not
            // handled here.
            openMapView(startLocation);
        } else if (itemPosition == 0 && startAdapter.isHasCurrentLocation()) {
            setStartLocation(new MyLocation(), true);
        } else {
            setStartLocation(startAdapter.resultList.get(itemPosition), true);
        }
        updateSwitchButton();
        registerListeners();
    }

    /**
     * Returns the current position of the device
     *
     * @return the current position or null if it can't be obtained
     */
    @SuppressWarnings("ResourceType")
    protected Position getCurrentPosition() {
        if (Log.V) {
            Log.v(TAG, "getCurrentPosition()");
        }
        Position currentPosition = null;
        if (googleApiClient == null) {
            createAndConnectGoogleApiClient();
        }
        android.location.Location location = null;
        if (PermissionChecker.getInstance().hasLocationPermission(getActivity(), false) && googleApiClient.isConnected()) {
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }
        if (location != null) {
            currentPosition = new Position();
            currentPosition.setLatitude(location.getLatitude());
            currentPosition.setLongitude(location.getLongitude());
        }
        return currentPosition;
    }

    /**
     * Swapping is allowed as soon as either field contains text.
     */
    private void updateSwitchButton() {
        if (Log.V) {
            Log.v(TAG, "updateSwitchButton()");
        }
        final boolean isEmptyDepartureTextField = this.autoCompleteStartView.getText().toString().isEmpty();
        final boolean isEmptyArrivalTextField = this.autoCompleteDestinationView.getText().toString().isEmpty();
        this.switchButton.setEnabled(!isEmptyDepartureTextField || !isEmptyArrivalTextField);
    }

    /**
     * Action performed if a destination dropdown item was clicked
     *
     * @param itemPosition The clicked position
     */
    private void onDestinationItemClicked(final int itemPosition) {
        if (Log.D) {
            Log.d(TAG, "onDestinationItemClicked() - position: " + itemPosition);
        }
        if (destinationAdapter.isPlayServicesAvailable() && itemPosition == 0) {
            openMapView(destinationLocation);
        } else if (destinationAdapter.resultList.get(itemPosition) != null) {
            setDestinationLocation(destinationAdapter.resultList.get(itemPosition), true);
        }
    }

    /**
     * The map receives a stop id for a Stop, a stop point id for a StopPoint, the location itself
     * for any other type, and no extras at all for null.
     */
    private void openMapView(final Location location) {
        if (Log.D) {
            Log.d(TAG, "openMapView()");
        }
        final Intent intent = new Intent(getActivity(), ShowOnMapActivity.class);

        // pass the stop id or the location to the map, if available
        Bundle bundle = null;
        if (location instanceof Stop) {
            bundle = ShowOnMapActivity.newIntentExtra(((Stop) location).getStopId());
        } else if (location instanceof StopPoint) {
            bundle = ShowOnMapActivity.newIntentExtra(((StopPoint) location).getStopPointId());
        } else if (location != null) {
            bundle = ShowOnMapActivity.newIntentExtra(location);
        }
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * Sets the selected start location on the start text view and optionally closes the drop-down list.
     *
     * @param location the start location
     * @param dismissDropDownList whether to close the drop-down list
     */
    protected void setStartLocation(Location location, boolean dismissDropDownList) {
        if (Log.V) {
            Log.v(TAG, "setStartLocation()");
        }
        // Null is allowed and means "not resolved". Text edits use it to clear the start.
        this.startLocation = location;
        setLocationOnAutoCompleteTextView(location, autoCompleteStartView);
        if (dismissDropDownList) {
            autoCompleteStartView.dismissDropDown();
        }
        // Every location change recomputes the picks buttons, because the matching preset depends
        // on both ends.
        updatePicksButtons();
    }

    /**
     * Sets the start location to null and sets the text in the start location autoCompleteTextView
     *
     * @param entry              the text the textView display
     * @param dismissDropDownList whether to close the drop-down list
     */
    public void setStartEntry(String entry, boolean dismissDropDownList) {
        if (Log.V) {
            Log.v(TAG, "setStartEntry()");
        }
        this.startLocation = null;
        // When the watcher is registered, this setText fires it, which also pushes a new query to
        // the parent.
        autoCompleteStartView.setText(entry);
        // The current-location label keeps the location null, yet it counts as set in
        // updatePicksButtonsModel and in isReadyToTriggerJourneyQuery.
        if (entry.equals(getString(R.string.current_location))) {
            autoCompleteStartView.determineAndSetLocationIcon();
        }
        if (dismissDropDownList) {
            autoCompleteStartView.dismissDropDown();
        }
        updatePicksButtons();
    }

    /**
     * Sets the selected destination location on the destination text view and optionally closes the
     * drop-down list.
     *
     * @param location the Destination location
     * @param dismissDropDownList whether to close the drop-down list
     */
    protected void setDestinationLocation(Location location, boolean dismissDropDownList) {
        if (Log.V) {
            Log.v(TAG, "setDestinationLocation()");
        }
        this.destinationLocation = location;
        setLocationOnAutoCompleteTextView(location, autoCompleteDestinationView);
        if (dismissDropDownList) {
            autoCompleteDestinationView.dismissDropDown();
        }
        updatePicksButtons();
    }

    /**
     * Sets the destination location to null and sets the text in the destination location autoCompleteTextView
     *
     * @param entry              the text the textView display
     * @param dismissDropDownList whether to close the drop-down list
     */
    public void setDestinationEntry(String entry, boolean dismissDropDownList) {
        if (Log.V) {
            Log.v(TAG, "setStartEntry()");
        }
        this.destinationLocation = null;
        autoCompleteDestinationView.setText(entry);
        if (entry.equals(getString(R.string.current_location))) {
            autoCompleteDestinationView.determineAndSetLocationIcon();
        }
        if (dismissDropDownList) {
            autoCompleteDestinationView.dismissDropDown();
        }
        updatePicksButtons();
    }

    private void setLocationOnAutoCompleteTextView(final Location location, final LocationAutoCompleteTextView autoCompleteTextView) {
        if (Log.D) {
            Log.d(TAG, "setLocationOnAutoCompleteTextView()");
        }
        // The icon is recomputed from the location that was just set.
        autoCompleteTextView.setLocation(location);
        autoCompleteTextView.determineAndSetLocationIcon();
    }

    /**
     * Returns the selected start location or null if not a valid location.
     *
     * @return the selected start location or null
     */
    public Location getStartLocation() {
        return this.startLocation;
    }

    /**
     * Returns the selected destination location or null if not a valid location.
     *
     * @return the selected destination location or null
     */
    public Location getDestinationLocation() {
        return this.destinationLocation;
    }

    /**
     * The model must be computed first, because the enabled and visibility steps only read its two
     * flags.
     */
    private void updatePicksButtons() {
        if (Log.V) {
            Log.v(TAG, "updatePicksButtons()");
        }
        // Determine the state of the buttons from the current model state.
        updatePicksButtonsModel();
        // Enable and disable buttons as requested.
        updatePicksButtonsEnabled();
        // Hide and show button as requested.
        updatePicksButtonsVisibility();
    }

    /**
     * Determines if both locations are set and if the current locations are saved as a preset in the picks.
     */
    private void updatePicksButtonsModel() {
        if (Log.V) {
            Log.v(TAG, "updatePicksButtonsModel()");
        }
        // A field counts as set when it has a Location or shows the current-location label.
        areBothLocationsSet =
                (startLocation != null || autoCompleteStartView.getText().toString().equals(getString(R.string.current_location))) &&
                        (destinationLocation != null || autoCompleteDestinationView.getText().toString().equals(getString(R.string.current_location)));
        isCurrentSettingAPickedPreset = false;
        if (areBothLocationsSet) {
            // The lookup can receive a null location for an end that shows the current-location
            // label.
            preset = BookmarksManager.getManager().getJourneySearchPreset(startLocation, destinationLocation);
            isCurrentSettingAPickedPreset = preset != null;
        }
    }

    private void updatePicksButtonsEnabled() {
        if (Log.V) {
            Log.v(TAG, "updatePicksButtonsEnabled()");
        }
        this.addToPicksButton.setEnabled(areBothLocationsSet);
        this.removeFromPicksButton.setEnabled(isCurrentSettingAPickedPreset);
    }

    private void updatePicksButtonsVisibility() {
        if (Log.V) {
            Log.v(TAG, "updatePicksButtonsVisibility()");
        }
        // Only one of the two picks buttons is visible at a time.
        if (isCurrentSettingAPickedPreset) {
            this.removeFromPicksButton.setVisibility(View.VISIBLE);
            this.addToPicksButton.setVisibility(View.GONE);
        } else {
            this.addToPicksButton.setVisibility(View.VISIBLE);
            this.removeFromPicksButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the start text has changed. Resets the start location unless the text is one of the
     * special entries (select from map, current location).
     *
     * @param sequence The text
     * @param before The length of the replaced text
     * @param count The length of the new text
     */
    private void onStartTextChanged(CharSequence sequence, final int before, int count) {
        if (Log.D) {
            Log.d(TAG, "onStartTextChanged()");
        }
        if (before != count &&
                !sequence.toString().equals(getString(R.string.select_from_map)) &&
                !sequence.toString().equals(getString(R.string.current_location))) {
            // The action icon is removed together with the location, so the field no longer looks
            // resolved.
            autoCompleteStartView.setActionIcon(null);
            setStartLocation(null, false);
        }

        updateSwitchButton();
    }

    /**
     * Called when the destination text has changed. Resets the destination location unless the text is one
     * of the special entries (select from map, current location).
     *
     * @param sequence The text
     * @param before The length of the replaced text
     * @param count The length of the new text
     */
    private void onDestinationTextChanged(CharSequence sequence, final int before, int count) {
        if (Log.D) {
            Log.d(TAG, "onDestinationTextChanged()");
        }
        if (before != count &&
                !sequence.toString().equals(getString(R.string.select_from_map)) &&
                !sequence.toString().equals(getString(R.string.current_location))) {
            autoCompleteDestinationView.setActionIcon(null);
            setDestinationLocation(null, false);
        }
        updateSwitchButton();
    }

    /**
     * Checks if all necessary inputs are specified in order to trigger the journey query.
     *
     * @return true if the necessary inputs are specified, otherwise false
     */
    private boolean isReadyToTriggerJourneyQuery() {
        if (Log.D) {
            Log.d(TAG, "isReadyToTriggerJourneyQuery()");
        }
        boolean isReady = false;
        if (isAdded()) {
            if (this.autoCompleteStartView.getText().toString().equals(getString(R.string.current_location))) {
                if (getCurrentPosition() == null) {
                    // The no-GPS dialog appears only when the permission check called with true
                    // passes; otherwise the method returns false silently.
                    if (PermissionChecker.getInstance().hasLocationPermission(getActivity(), true)) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(R.string.no_gps_title);
                        dialog.setMessage(R.string.no_gps_message);
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.show();
                    }
                    return isReady;
                }
            } else {
                if (this.startLocation == null) {
                    this.handleEmptyLocation(this.autoCompleteStartView.getText().toString(), true);
                    return isReady;
                }
            }
            if (this.autoCompleteDestinationView.getText().toString().equals(getString(R.string.current_location))) {
                if (getCurrentPosition() == null) {
                    if (PermissionChecker.getInstance().hasLocationPermission(getActivity(), true)) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(R.string.no_gps_title);
                        dialog.setMessage(R.string.no_gps_message);
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.show();
                    }
                    return isReady;
                }
            } else {
                if (this.destinationLocation == null) {
                    this.handleEmptyLocation(this.autoCompleteDestinationView.getText().toString(), false);
                    return isReady;
                }
            }
            isReady = true;
        }
        return isReady;
    }
    /**
     * Triggers the journey query via the journey query listener and adds the journey to the history.
     */
    private void triggerJourneyQuery() {
        if (Log.D) {
            Log.d(TAG, "triggerJourneyQuery()");
        }

        final Ura3JourneyQuery journeyQuery = this.createJourneyQuery();
        this.journeyQueryListener.startQuery(journeyQuery);
        isSearchRunning = true;

        addJourneyToHistory();
        searchSettingsListener.onReadyToTriggerJourneyQuery();
    }

    /**
     * Handles a location that is not set: searches for the entered text or warns if the text is empty.
     * @param text The text of the autoCompleteTextView
     * @param isOrigin True for the start location
     */
    private void handleEmptyLocation(final String text, boolean isOrigin) {
        if (Log.D) {
            Log.d(TAG, "handleEmptyLocation()");
        }
        // Non-empty text starts a server search whose listener may later set the location and
        // retry. Empty text only shows the warning dialog.
        if (!text.isEmpty()) {
            performLocationQuery(text, isOrigin);
        } else {
            showMissingLocationDialog(isOrigin);
        }
    }

    /**
     * Creates a client to query the server. Assigning then a query and a listener to the client.
     * When the query is set, the client immediately starts its query.
     *
     * @param searchQueryText the text containing a location entry
     */
    private void performLocationQuery(final String searchQueryText, boolean isStartLocation) {
        if (Log.D) {
            Log.d(TAG, "performLocationQuery()");
        }
        final Ura3AppClient client = new Ura3AppClient(getActivity());
        final UraLocationSearchListener listener = new UraLocationSearchListener(isStartLocation);
        Ura3AppLocationSearchQuery query = new Ura3AppLocationSearchQuery();
        query.setMaxNumberOfResults(Configuration.getConfiguration().getSearch().getMaxNumberOfLocationSearchResults());
        query.setSearchText(searchQueryText);
        client.setListener(listener);
        client.setQuery(query, new Ura3AppClient.OnQueryListener() {
            @Override
            public void onReadyToStartQuery() {
                client.startOneTimeQuery();
            }
        });
    }

    /**
     * Hides the keyboard and replaces the go button with the cancel button while the search runs.
     */
    private void updateUiAfterStartingJourneySearch() {
        if (Log.D) {
            Log.d(TAG, "updateUiAfterStartingJourneySearch()");
        }
        this.hideSoftInput();
        this.goButton.requestFocus();
        this.goButton.setVisibility(View.GONE);
        this.cancelButton.setVisibility(View.VISIBLE);
    }

    private void hideSoftInput() {
        if (Log.D) {
            Log.d(TAG, "hideSoftInput()");
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.autoCompleteStartView.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.autoCompleteDestinationView.getWindowToken(), 0);
    }

    /**
     * Builds a new query from the current inputs on every call.
     */
    public Ura3JourneyQuery getJourneyQuery() {
        if (Log.V) {
            Log.v(TAG, "getJourneyQuery()");
        }
        return createJourneyQuery();
    }

    /**
     * Creates the journey query object
     *
     * @return the journey query
     */
    private Ura3JourneyQuery createJourneyQuery() {
        if (Log.D) {
            Log.d(TAG, "createJourneyQuery()");
        }

        final Ura3JourneyQuery query = new Ura3JourneyQuery();
        final Object selectedItem = departureArrivalSelectionSpinner.getSelectedItem();
        // Requires the buttons and a context, because a null time settings result would end in an
        // exception here.
        final long timeInMillis = getCurrentTimeSettings().getTimeInMillis();
        if (selectedItem != null && !selectedItem.toString().isEmpty()) {
            if (selectedItem.toString().equals(getResources().getString(R.string.arrival))) {
                query.setArrivalTime(timeInMillis);
            } else if (selectedItem.toString().equals(getResources().getString(R.string.departure))) {
                query.setDepartureTime(timeInMillis);
            }
        }
        // One position fix serves both ends. When there is none, a MyLocation falls through to the
        // last branch and its own coordinates are used.
        final Location currentLocation = getCurrentPosition();
        if (startLocation instanceof MyLocation && currentLocation != null) {
            query.setStartGeoCoordinates(new GeoCoordinate(currentLocation.getLatitude(), currentLocation.getLongitude()));
        } else if (startLocation instanceof Stop) {
            query.setStartStopId(String.valueOf(((Stop) startLocation).getStopId()));
        } else if (startLocation instanceof StopPoint) {
            query.setStartStopId(String.valueOf(((StopPoint) startLocation).getStopPointId()));
        } else if (startLocation != null) {
            query.setStartGeoCoordinates(new GeoCoordinate(startLocation.getLatitude(), startLocation.getLongitude()));
        }
        if (destinationLocation instanceof MyLocation && currentLocation != null) {
            query.setEndGeoCoordinates(new GeoCoordinate(currentLocation.getLatitude(), currentLocation.getLongitude()));
        } else if (destinationLocation instanceof Stop) {
            query.setEndStopId(String.valueOf(((Stop) destinationLocation).getStopId()));
        } else if (destinationLocation instanceof StopPoint) {
            query.setEndStopId(String.valueOf(((StopPoint) destinationLocation).getStopPointId()));
        } else if (destinationLocation != null) {
            query.setEndGeoCoordinates(new GeoCoordinate(destinationLocation.getLatitude(), destinationLocation.getLongitude()));
        }

        query.setBarrierFree(false);
        query.setMaxNumChanges(-1);
        query.setMaxNumResults(Configuration.getConfiguration().getSearch().getMaxNumberOfJourneySearchResults());
        query.setWalkingSpeed(Ura3JourneyQuerySettings.Speed.MEDIUM);

        return query;
    }

    /**
     * Called by the parent when a search ends; it puts the go button back and clears the running
     * flag.
     */
    public void onFinishSearch() {
        if (Log.D) {
            Log.d(TAG, "onFinishSearch()");
        }
        goButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        isSearchRunning = false;
    }

    /**
     * Called by the parent when a search starts, so the UI switches to the running state.
     */
    public void onStartSearch() {
        if (Log.V) {
            Log.v(TAG, "onStartSearch()");
        }
        updateUiAfterStartingJourneySearch();
    }

    /**
     * Builds a plain-text summary of the visible inputs for error reports, read from the views
     * rather than from the query.
     */
    public String onReportError() {
        if (Log.D) {
            Log.d(TAG, "onReportError()");
        }
        return "\tJourneySettings [start=" + autoCompleteStartView.getText() +
                ", destination=" + autoCompleteDestinationView.getText() +
                ", arrival/departure=" + departureArrivalSelectionSpinner.getSelectedItem().toString() +
                ", date=" + dateButton.getText() + ", time=" + timeButton.getText() +
                "] \n \tSorted by: " + sortingSpinner.getSelectedItem().toString() + "\n";
    }

    /**
     * Asks the query listener to stop and clears the running flag. The buttons are not switched
     * back here.
     */
    private void stopQuery() {
        if (Log.D) {
            Log.d(TAG, "stopQuery()");
        }
        this.journeyQueryListener.stopQuery();
        isSearchRunning = false;
    }

    /**
     * The dialog opens on the date that is currently shown and calls back through onDateSet.
     */
    private void showDatePicker() {
        if (Log.D) {
            Log.d(TAG, "showDatePicker()");
        }
        final Calendar calendar = getCurrentTimeSettings();

        final DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        fragment.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        fragment.setCallBack(this);
        fragment.show(getActivity().getSupportFragmentManager(), DATE_DIALOG_FRAGMENT_TAG);
    }

    /**
     * Keeps the current time of day in the new date, sets the label, adjusts the time label, and
     * notifies the parent.
     */
    public void onDateSet(DatePicker view, int yearGregorian, int monthOfYear, int dayOfMonth) {
        if (Log.D) {
            Log.d(TAG, "onDateSet()");
        }
        final Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.set(Calendar.YEAR, yearGregorian);
        dateCalendar.set(Calendar.MONTH, monthOfYear);
        dateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        final String dateText = TimeConversionUtils.convertDateToStringShort(getActivity(),
                dateCalendar, getResources().getString(R.string.date_today));
        this.dateButton.setText(dateText);
        handleTimeText(dateCalendar);
        onQuerySettingsChange();
    }

    /**
     * If the time still says "now" and the chosen date is not today, the current clock time
     * becomes an explicit time. For example, at 14:05, choosing tomorrow turns "now" into 14:05.
     * Otherwise the "now" label returns when the stored time equals the current hour and minute.
     */
    private void handleTimeText(Calendar dateCalendar) {
        if (timeButton.getText().equals(getResources().getString(R.string.time_now))
                && !DateUtils.isToday(dateCalendar.getTimeInMillis())) {
            onTimeSet(null, dateCalendar.get(Calendar.HOUR_OF_DAY), dateCalendar.get(Calendar.MINUTE));
        } else if (isNow(timeCalendar)) {
            this.timeButton.setText(R.string.time_now);
        }
    }

    /**
     * Compares only the hour and minute with the clock, so any date with a matching minute counts
     * as now.
     */
    private boolean isNow(Calendar calendar) {
        return (calendar.get(Calendar.HOUR_OF_DAY) == Calendar.getInstance().get(Calendar.HOUR_OF_DAY) && calendar.get(Calendar.MINUTE) == Calendar.getInstance().get(Calendar.MINUTE));
    }

    /**
     * Shows the time picker
     */
    private void showTimePicker() {
        if (Log.D) {
            Log.d(TAG, "showTimePicker()");
        }
        final Calendar calendar = getCurrentTimeSettings();

        timePickerDialogFragment = new TimePickerDialogFragment();
        timePickerDialogFragment.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        timePickerDialogFragment.setCallBack(this);
        timePickerDialogFragment.show(getActivity().getSupportFragmentManager(), TIME_DIALOG_FRAGMENT_TAG);
    }

    /**
     * The new preset is kept for a later remove. The toast and button refresh happen only when the
     * manager reports that it added the preset.
     */
    private void addToPicks() {
        if (Log.D) {
            Log.d(TAG, "addToPicks()");
        }
        preset = getJourneySearchPreset();
        if (BookmarksManager.getManager().addJourneySearchPreset(preset)) {
            Toast.makeText(getActivity(), R.string.journey_search_preset_added_to_bookmarks, Toast.LENGTH_LONG).show();
            updatePicksButtons();
        }
    }

    /**
     * Removes the preset that the last model update found. The button is enabled only when that
     * preset exists.
     */
    private void removeFromPicks() {
        if (Log.D) {
            Log.d(TAG, "removeFromPicks()");
        }
        BookmarksManager.getManager().removeJourneySearchPreset(preset);
        Toast.makeText(getActivity(), R.string.journey_search_preset_removed_from_bookmarks, Toast.LENGTH_LONG).show();
        updatePicksButtons();
    }

    /**
     * Swaps text and locations with listeners detached and focus disabled, so neither watchers nor
     * focus-loss handlers fire during the swap. The parent gets one notification at the end.
     */
    private void switchStartAndStopLocation() {
        if (Log.D) {
            Log.d(TAG, "switchStartAndStopLocation()");
        }
        unregisterListeners();

        autoCompleteStartView.setFocusable(false);
        autoCompleteStartView.setFocusableInTouchMode(false);
        autoCompleteDestinationView.setFocusable(false);
        autoCompleteDestinationView.setFocusableInTouchMode(false);

        String tempText;
        try {
            tempText = autoCompleteStartView.getText().toString();
        } catch (NullPointerException e) {
            if (Log.E) {
                Log.e(TAG, "switchStartAndStopLocation() - Cannot read contents of autoCompleteStartView", e);
            }
            registerListeners();
            return;
        }
        // The start location is kept aside because setStartLocation overwrites it before the
        // destination is set.
        Location tempLocation = startLocation;

        autoCompleteStartView.setText(autoCompleteDestinationView.getText());
        autoCompleteDestinationView.setText(tempText);

        setStartLocation(destinationLocation, true);
        setDestinationLocation(tempLocation, true);
        registerListeners();

        autoCompleteStartView.setFocusable(true);
        autoCompleteStartView.setFocusableInTouchMode(true);

        autoCompleteDestinationView.setFocusable(true);
        autoCompleteDestinationView.setFocusableInTouchMode(true);
        onQuerySettingsChange();
    }

    /**
     * Called by the picker dialog and internally with a null view. It stores the hour and minute,
     * relabels the button, and pushes a new query.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (Log.D) {
            Log.d(TAG, "onTimeSet()");
        }
        timeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        timeCalendar.set(Calendar.MINUTE, minute);
        this.timeButton.setText(createTimeText());
        onQuerySettingsChange();
    }

    /**
     * Shows "now" only when the date label says today and the time matches the current minute. At
     * 14:30 today, choosing 14:30 gives "now" while 14:31 gives a formatted time.
     */
    private String createTimeText() {
        return dateButton.getText().equals(getResources().getString(R.string.date_today)) &&
                isNow(timeCalendar) ? getResources().getString(R.string.time_now) :
                DateFormat.getTimeFormat(getActivity()).format(timeCalendar.getTime());
    }

    /**
     * Hides the keyboard when the parent swipes this fragment away.
     */
    public void onSwipeOut() {
        if (Log.D) {
            Log.d(TAG, "onSwipeOut()");
        }
        hideSoftInput();
    }

    /**
     * Triggers at once if the fragment is resumed; otherwise onResume does it later. Either way
     * only a ready query is started.
     */
    public void triggerJourneyQueryAfterResume() {
        if (Log.D) {
            Log.d(TAG, "triggerJourneyQueryAfterResume()");
        }
        if (isResumed()) {
            if (isReadyToTriggerJourneyQuery()) {
                triggerJourneyQuery();
            }
            triggerQueryOnResume = false;
        } else {
            triggerQueryOnResume = true;
        }
    }

    /**
     * Safe to call before the view exists, because the button is checked for null.
     */
    public void changeHistoryButtonState(boolean enabled) {
        if (this.historyButton != null) {
            this.historyButton.setEnabled(enabled);
        }
    }

    /**
     * Holds the views of one chooser row so a reused row skips the findViewById lookups.
     */
    static class LocationItemViewHolder {
        TextView locationNameTextView;
        TextView locationSubtitleTextView;
        ImageView locationTypeImageView;

        private LocationItemViewHolder() {
        }
    }

    /**
     * Adapter for the chooser dialog's list. It shows each candidate's description, optional
     * "towards" subtitle and type icon.
     */
    class LocationListViewAdapter extends BaseAdapter {
        private final List<Location> locations;

        public LocationListViewAdapter(List<Location> locations) {
            if (Log.V) {
                Log.v(TAG + ".LocationListViewAdapter", "new LocationListViewAdapter()");
            }
            this.locations = locations;
        }

        @Override
        public int getCount() {
            if (Log.V) {
                Log.v(TAG + ".LocationListViewAdapter", "getCount()");
            }
            return locations.size();
        }

        @Override
        public Object getItem(int position) {
            if (Log.V) {
                Log.v(TAG + ".LocationListViewAdapter", "getItem(" + position + ")");
            }
            return locations.get(position);
        }

        @Override
        public long getItemId(int position) {
            if (Log.V) {
                Log.v(TAG + ".LocationListViewAdapter", "getItemId(" + position + ")");
            }
            return position;
        }

        /**
         * Inflates a row only when no view is given for reuse, then fills it through the holder
         * stored in its tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (Log.V) {
                Log.v(TAG + ".LocationListViewAdapter", "getView(" + position + ")");
            }
            View view = convertView;
            if (convertView == null) {
                view = initializeView(parent, position);
            }
            LocationItemViewHolder locationItemViewHolder = (LocationItemViewHolder) view.getTag();
            if (locationItemViewHolder != null) {
                fillView(locationItemViewHolder, position);
            }
            return view;
        }

        private View initializeView(final ViewGroup parent, final int position) {
            if (Log.V) {
                Log.v(TAG + ".LocationListViewAdapter", "initializeView(" + position + ")");
            }
            final View view = JourneySearchSettingsFragment.this.getActivity().getLayoutInflater()
                    .inflate(R.layout.list_item_location, parent, false);
            final LocationItemViewHolder locationItemViewHolder = new LocationItemViewHolder();
            locationItemViewHolder.locationNameTextView =
                    (TextView) view.findViewById(R.id.locationNameTextView);
            locationItemViewHolder.locationSubtitleTextView =
                    (TextView) view.findViewById(R.id.locationSubtitleTextView);
            locationItemViewHolder.locationTypeImageView =
                    (ImageView) view.findViewById(R.id.locationTypeImageView);
            view.setTag(locationItemViewHolder);
            view.setId(position);
            return view;
        }

        /**
         * The subtitle row is hidden when LocationTextUtils returns no "towards" text for the
         * location.
         */
        private void fillView(final LocationItemViewHolder holder, final int position) {
            if (Log.V) {
                Log.v(TAG + ".LocationListViewAdapter", "fillView(" + position + ")");
            }
            final Location location = locations.get(position);
            holder.locationNameTextView.setText(location.getDescription());
            final String towardsText = LocationTextUtils.getTowardsText(getActivity(), location);
            if (towardsText != null) {
                holder.locationSubtitleTextView.setVisibility(View.VISIBLE);
                holder.locationSubtitleTextView.setText(towardsText);
            } else {
                holder.locationSubtitleTextView.setVisibility(View.GONE);
            }
            final Drawable iconDrawable = LocationIconFactory.getIconDrawableForLocation(locations.get(position), getActivity());
            holder.locationTypeImageView.setImageDrawable(iconDrawable);
        }
    }

    /**
     * The collapsed spinner shows no item text, while the dropdown highlights the stored sorting
     * position. It is a static nested class that holds an explicit fragment reference.
     */
    static class SortingAdapter extends ArrayAdapter<String> {
        private final JourneySearchSettingsFragment journeySearchSettingsFragment;

        public SortingAdapter(final JourneySearchSettingsFragment journeySearchSettingsFragment, final int resource, final String[] items) {
            super(journeySearchSettingsFragment.getActivity(), resource, items);
            if (Log.D) {
                Log.d(TAG, "new SortingAdapter()");
            }
            this.journeySearchSettingsFragment = journeySearchSettingsFragment;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (Log.V) {
                Log.v(TAG + ".SortingAdapter", "getView() - position: " + position);
            }
            // The collapsed spinner view shows no text
            View view = super.getView(position, convertView, parent);
            ((TextView) view).setText(null);

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (Log.V) {
                Log.v(TAG + ".SortingAdapter", "getDropDownView() - position: " + position);
            }
            View view = super.getDropDownView(position, convertView, parent);
            // highlight currently selected item
            if (this.journeySearchSettingsFragment.sortingSpinnerPosition == position) {
                view.setBackgroundColor(journeySearchSettingsFragment.getResources().getColor(R.color.selector));
            }
            return view;
        }
    }

    /**
     * Refreshes the picks buttons whenever any preset is added or removed, including changes made
     * by this fragment's own buttons.
     */
    static class BookmarksListener extends BookmarksManagerListenerAdapter {
        private final JourneySearchSettingsFragment journeySearchSettingsFragment;

        public BookmarksListener(final JourneySearchSettingsFragment journeySearchSettingsFragment) {
            this.journeySearchSettingsFragment = journeySearchSettingsFragment;
        }

        @Override
        public void onJourneySearchPresetAdded(int index, JourneySearchPreset preset) {
            journeySearchSettingsFragment.updatePicksButtons();
        }

        @Override
        public void onJourneySearchPresetRemoved(int index, JourneySearchPreset preset) {
            journeySearchSettingsFragment.updatePicksButtons();

        }
    }
}
