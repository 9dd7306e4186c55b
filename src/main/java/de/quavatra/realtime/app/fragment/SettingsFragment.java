package de.quavatra.realtime.app.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.telephony.PhoneNumberUtils;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.contentprovider.StaticMapDataFacadeSync;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.util.BookmarkWidgetDataProvider;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.LogCatBuffer;
import de.quavatra.realtime.app.util.configuration.AppearanceConfig;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.view.NumberPickerPreference;
import de.quavatra.realtime.app.view.TimeInMinutesPickerDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The settings fragment allows to interact with specific user settings.
 * 
 */
public class SettingsFragment extends PreferenceFragment 
		implements SharedPreferences.OnSharedPreferenceChangeListener, 
			TimeInMinutesPickerDialog.OnWarningTimeChangedListener{
	
	private static final String TAG = SettingsFragment.class.getName();

    private static final int MIN_NUMBER_OF_STOP_POINTS = 1;
	
	private static final int MAX_NUMBER_OF_STOP_POINTS = 20;
	
	private static final int MIN_NUMBER_OF_DEPARTURES = 1;
	
	private static final int MAX_NUMBER_OF_DEPARTURES = 10;
	
	private static final int MIN_NUMBER_OF_DEPARTURES_WIDGET = 1;
	
	private static final int MAX_NUMBER_OF_DEPARTURES_WIDGET = 10;
	
	private static final int MINUTE_IN_SECONDS = 60;
	
	public static final int FULL_SCREEN_INSTRUCTION_CONDITIONAL = 1;
	
	public static final int FULL_SCREEN_INSTRUCTION_ALWAYS = 2;
	
	// developer settings:
    /**
     * The key for storing the ura url entry in a settings file.
     */
    public static final String KEY_URA_URL = "pref_ura_url";
    
    /**
     * The key for storing the protocol entry in a settings file.
     */
    public static final String KEY_PROTOCOL = "pref_protocol";
    
    /**
     * The key for storing the error reporting entry in a settings file.
     */
    public static final String KEY_ERROR_REPORTING = "pref_error_reporting";
    
    /**
     * The key for storing the logging level entry in a settings file.
     */
    public static final String KEY_LOGGING_LEVEL = "pref_logging_level";
    
    /**
     * The key for storing the ticketing number entry in a settings file.
     */
    public static final String KEY_TICKETING_NUMBER = "pref_ticketing_number";
	
    // navigation settings:
    /**
     * The key for storing the transfer warning activated entry in a settings file.
     */
    public static final String KEY_TRANSFER_WARNING_ACTIVATED =
    			"pref_transfer_warning_active";
	
    /**
     * The key for storing the transfer warning time entry in a settings file.
     */
    public static final String KEY_TRANSFER_WARNING_TIME = "pref_transfer_warning_time";
    
    /**
     * The key for showing all connections for navigation.
     */
    public static final String KEY_CHECK_FOR_ALTERNATIVES = "pref_check_for_alternatives";
    
    /**
     * The key for showing instructions in fullscreen mode.
     */
    public static final String KEY_CHECK_FULL_SCREEN_INSTRUCTIONS =
    			"pref_check_full_screen_instructions";
    
	/**
	 * The key for the mock data entry.
	 */
	private static final String KEY_MOCK_DATA = "pref_mock_data";
	
	/**
	 * The preference that offers the user to select the number of stop points that
	 * are shown on the near me screen. 
	 */
	private NumberPickerPreference maxNumberOfStopPointsPreference;
	
	/**
	 * 
	 * The preference that offers the user to select the number of departures that
	 * are shown on the near me screen.
	 */
	private NumberPickerPreference maxNumberOfDeparturesPreference;
	
	/**
	 * The preference that offers the user to select the number of departures that
	 * are shown on the bookmark widget.
	 */
	private NumberPickerPreference maxNumberOfDeparturesWidgetPreference;
	
	/**
	 * The preference that offers the user to show or hide the stop point indicator
	 * on the bookmark widget.
	 */
	private SwitchPreference showStopPointIndicatorWidgetPreference;
	
	/**
	 * The number picker used for setting the warning time before a required transfer.
	 * The value is saved in seconds and has to be interpreted as minutes.
	 */
	private TimeInMinutesPickerDialog timeInMinutesPicker;
	
	/**
	 * This method is invoked when the Fragment is first created. In contrast to onCreateView() it is only called
	 * once during the lifecycle.
	 * 
	 * @param savedInstanceState Provides access to previously saved state, may contain null.
	 * 
	 * @see android.app.Fragment#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(Log.D) {
			Log.d(TAG, "onCreate()");
		}
		
		// The base settings are loaded right after super.onCreate, so every findPreference lookup
		// below depends on R.xml.settings.
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		if ("base".equals("navigation")) {
			addPreferencesFromResource(R.xml.navigation_settings);
			
			CheckBoxPreference checkforAlternativesPreference = (CheckBoxPreference) findPreference(KEY_CHECK_FOR_ALTERNATIVES);
			PreferenceCategory navigationCategory = (PreferenceCategory) findPreference("navigation_settings");
			navigationCategory.removePreference(checkforAlternativesPreference);
		}
		if (getActivity() == null) {
			if(Log.E) {
				Log.e(TAG, "onCreate() - The given activity is null.");
			}
		} else if (getActivity().getApplicationInfo() == null) {
			if(Log.E) {
				Log.e(TAG, "onCreate() - The given application info is null.");
			}
		} else {
			// Bit 2 of ApplicationInfo.flags is FLAG_DEBUGGABLE, so the developer section appears
			// in debuggable builds. The resource flag makes it appear in any other build as well.
			if((getActivity().getApplicationInfo().flags & 2) != 0 || 
					getResources().getBoolean(R.bool.debug_settings_always_enabled)) {
				PreferenceScreen developerPreferenceScreen = createDeveloperPreferences();
				setPreferenceScreen(developerPreferenceScreen);
			}
			// Initialization is skipped when the activity or its application info is missing. In
			// that case the summaries keep their resource defaults.
			initGeneralPreferences();
			if ("base".equals("navigation")) {
				initNavigationPreferences();
			}
		}
	}
	
	/**
	 * Creates the preferences related to developers.
	 * @return A new PreferenceScreen object that contains the created developer related preference entries.
	 */
	private PreferenceScreen createDeveloperPreferences() {
		if(Log.D) {
			Log.d(TAG, "createDeveloperPreferences()");
		}
		
		// The developer category is appended to the screen already loaded from R.xml.settings. The
		// returned screen is that same object, not a new one.
		PreferenceScreen developerPreferences = getPreferenceScreen();
		PreferenceCategory developerSettingsCategory = new PreferenceCategory(getActivity());
		developerSettingsCategory.setTitle(R.string.developer_settings);
        // The category is attached to the screen before any entry is added to it. A group only
        // gets the preference manager its children need once it is part of the hierarchy.
        developerPreferences.addPreference(developerSettingsCategory);
        
        addUraUrlPreference(developerSettingsCategory);
        
        addProtocolPreference(developerSettingsCategory);
        
        addMockDataPreference(developerSettingsCategory);
        
        addErrorReportingPreference(developerSettingsCategory);
        
        addLoggingLevelPreference(developerSettingsCategory);
        
        // Add simple-sms ticketing preference:
        if (Configuration.getConfiguration().getSimpleSmsEticketing().isEnabled()) {
            // add simple-sms preference entry:
            addPhoneNumberPreferenceEntry(developerSettingsCategory);
        }
        
        return developerPreferences;
	}
	
	
	/**
	 * Adds the URA URL preference to the given preference category.
	 * @param developerSettingsCategory The preference category that offers the settings options.
	 */
	private void addUraUrlPreference(PreferenceCategory developerSettingsCategory) {
		if(Log.D) {
			Log.d(TAG, "addUraUrlPreference()");
		}
		EditTextPreference uraUrlPreference = 
				createEditTextPreference(R.string.pref_ura_url, 
						KEY_URA_URL, 
						Configuration.getConfiguration().getServer().getUrl());
		developerSettingsCategory.addPreference(uraUrlPreference);
	}

	/**
	 * Adds the protocol preference to the given preference category.
	 * @param developerSettingsCategory The preference category that offers the settings options.
	 */
	private void addProtocolPreference(PreferenceCategory developerSettingsCategory) {
		if(Log.D) {
			Log.d(TAG, "addProtocolPreference()");
		}
		ListPreference listPreference = new ListPreference(getActivity());
		listPreference.setTitle(R.string.pref_protocol);
		// Entries and values are the same strings, so the summary shows the raw protocol value
		// that is handed to the server configuration.
		String[] entries = { "http", "https" };
		listPreference.setKey(KEY_PROTOCOL);
		listPreference.setEntries(entries);
		listPreference.setEntryValues(entries);
		listPreference.setValue(Configuration.getConfiguration().getServer().getProtocol());
		// The summary mirrors the value taken from Configuration, even if that value is neither
		// "http" nor "https".
		listPreference.setSummary(listPreference.getValue());
		developerSettingsCategory.addPreference(listPreference);
	}
	
	/**
	 * Adds the mock data preference to the given preference category.
	 * @param developerSettingsCategory The preference category that offers the settings options.
	 */
	private void addMockDataPreference(PreferenceCategory developerSettingsCategory) {
		if(Log.D) {
			Log.d(TAG, "addMockDataPreference()");
		}
		CheckBoxPreference mockDataCheckBox = createCheckBoxPreference(R.string.pref_mock_data,
				KEY_MOCK_DATA,
				Configuration.getConfiguration().getDebugging().isMockDataEnabled());
		developerSettingsCategory.addPreference(mockDataCheckBox);
	}
	
	/**
	 * Adds the error reporting preference to the given preference category.
	 * @param developerSettingsCategory The preference category that offers the settings options.
	 */
	private void addErrorReportingPreference(PreferenceCategory developerSettingsCategory) {
		if(Log.D) {
			Log.d(TAG, "addErrorReportingPreference()");
		}
		CheckBoxPreference errorReportingCheckBox = createCheckBoxPreference(R.string.pref_error_reporting,
				KEY_ERROR_REPORTING, 
				Configuration.getConfiguration().getDebugging().isErrorReportingEnabled());
		developerSettingsCategory.addPreference(errorReportingCheckBox);
	}
	
	/**
	 * Creates a new edit text preference object.
	 * @param titleRessourceID The ID that references a locally saved string. The string holds
	 * the title text of the preference that is shown on the app's settings screen.
	 * @param key The key under which the preference is saved in the settings.
	 * @param initialText The text, that should be used as the preference's initial value.
	 * @return Returns the created preference object.
	 */
	private EditTextPreference createEditTextPreference(int titleRessourceID, String key, String initialText) {
		if(Log.D) {
			Log.d(TAG, "createEditTextPreference() - key: " + key);
		}
		EditTextPreference preference  = new EditTextPreference(getActivity());
		preference.setTitle(titleRessourceID);
		preference.setKey(key);
		// The summary repeats the initial text. It is refreshed on change only for keys that
		// onSharedPreferenceChanged handles.
		preference.setText(initialText);
		preference.setSummary(initialText);
		return preference;
	}
	
	/**
	 * Creates a new checkbox preference object.
	 * @param titleRessourceID The ID that references a locally saved string. The string holds
	 * the title text of the preference that is shown on the app's settings screen.
	 * @param key The key under which the preference is saved in the settings.
	 * @param isChecked Current status of the preference, determining if it is checked or not checked.
	 * @return Returns the created preference object.
	 */
	private CheckBoxPreference createCheckBoxPreference(int titleRessourceID, String key, boolean isChecked) {
		if(Log.D) {
			Log.d(TAG, "createCheckBoxPreference() - key: " + key);
		}
		CheckBoxPreference preference = new CheckBoxPreference(getActivity());
		preference.setTitle(titleRessourceID);
		preference.setKey(key);
		preference.setChecked(isChecked);
		return preference;
	}
	
	/**
	 * Adds the logging level preference to the given preference category.
	 * @param developerSettingsCategory The preference category that offers the settings options.
	 */
	private void addLoggingLevelPreference(PreferenceCategory developerSettingsCategory) {
		if(Log.D) {
			Log.d(TAG, "addLoggingLevelPreference()");
		}
		ListPreference loggingLevelListPreference = new ListPreference(getActivity());
		loggingLevelListPreference.setTitle("Logging level");
		String[] loggingLevelList = {
				Log.LoggingLevel.VERBOSE.toString(),
				Log.LoggingLevel.DEBUG.toString(),
				Log.LoggingLevel.INFO.toString(),
				Log.LoggingLevel.WARN.toString(),
				Log.LoggingLevel.ERROR.toString(),
				Log.LoggingLevel.ASSERT.toString() };
		loggingLevelListPreference.setKey(KEY_LOGGING_LEVEL);
		loggingLevelListPreference.setEntries(loggingLevelList);
		loggingLevelListPreference.setEntryValues(loggingLevelList);
		loggingLevelListPreference.setValue((Configuration.getConfiguration().getDebugging().getLoggingLevel().toString()));
		loggingLevelListPreference.setSummary(loggingLevelListPreference.getValue());
		developerSettingsCategory.addPreference(loggingLevelListPreference);
	}
	
	/**
	 * Adds a simple-sms ticketing phone number entry to the given preference category.
	 * @param developerSettingsCategory The preference category that offers the settings options.
	 */
    private void addPhoneNumberPreferenceEntry(PreferenceCategory developerSettingsCategory) {
    	if(Log.D) {
    		Log.d(TAG, "addPhoneNumberPreferenceEntry()");
    	}
		if (getActivity() == null) {
			if(Log.E) {
				Log.e(TAG, "addPhoneNumberPreferenceEntry() - The given activity is null.");
			}
		} else {
	        // add simple-sms preference entry:
	        EditTextPreference ticketingNumberPreference = new EditTextPreference(getActivity());
	        ticketingNumberPreference.setTitle(R.string.pref_phone_number_eticketing);
	        ticketingNumberPreference.setKey(KEY_TICKETING_NUMBER);
	        // The text and the summary both start from the configured number.
	        // updateTicketingNumber() keeps Configuration and the summary in step afterwards.
	        ticketingNumberPreference.setText(Configuration.getConfiguration().getSimpleSmsEticketing().getPhoneNumber());
	        ticketingNumberPreference.setSummary(Configuration.getConfiguration().getSimpleSmsEticketing().getPhoneNumber());
	        developerSettingsCategory.addPreference(ticketingNumberPreference);
		}
    }
    
    /**
     * Initialize user settings which are configured from within this application view.
     */
    private void initGeneralPreferences() {
		if(Log.V) {
			Log.v(TAG, "initGeneralPreferences()");
		}
		
		// This must run before initTimePreferencesRepresentation(). That method copies getEntry()
		// into the summary, so the labels derived from Configuration have to be in place first.
		setAbsoluteDepartureTimesEntryStringsFromConfig();
		initTimePreferencesRepresentation();
    	updateDataUpdatesRepresentation();
    	initNearMePreferences();
    	
    	initBookmarkWidgetPreferences();
    	initMaxNumberOfDeparturesWidget();
    	initShowWidgetStopPointIndicator();
    }
    
    private void initTimePreferencesRepresentation() {
    	if(Log.D) {
    		Log.d(TAG, "initTimePreferencesRepresentation()");
    	}

    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	// When no time format has been stored yet, the legacy format value is used as the current
    	// choice.
    	String defaultTimeFormat = sharedPrefs.getString(getString(R.string.pref_key_time_format), getString(R.string.pref_time_format_legacy));
		ListPreference listPreference = (ListPreference) findPreference(getString(R.string.pref_key_time_format));
		
		if (listPreference != null) {

			// Update time format preference:
			listPreference.setDefaultValue(defaultTimeFormat);
			String[] arr = getResources().getStringArray(R.array.pref_time_format_entry_values);
			// Only an exact match with an entry value selects an index. If nothing matches, the
			// list keeps whatever value it already had.
			for (int i = 0; i < arr.length; i++) {
				if (arr[i].equals(defaultTimeFormat)) {
					listPreference.setValueIndex(i);
					break;
				}
			}
			updateTimeFormatPreference();
			
		} else {
			if(Log.E) {
				Log.e(TAG, "updateDataUpdatesRepresentation() - The listPreference is null.");
			}
		}
	}
    
	/**
	 * The time format preference is updated and indicates the chosen time format in its summary.
	 */
	private void updateTimeFormatPreference() {
		if(Log.V) {
			Log.v(TAG, "updateTimeFormatPreference()");
		}

    	ListPreference listPreference = (ListPreference) findPreference(getString(R.string.pref_key_time_format));
    	if (listPreference == null) {
			if(Log.E) {
				Log.e(TAG, "updateDataUpdatesRepresentation() - The listPreference is null.");
			}
    	} else {
    		// getEntry() returns the label for the current value, as set by
    		// setAbsoluteDepartureTimesEntryStringsFromConfig.
    		listPreference.setSummary(listPreference.getEntry());
    	}
	}
	
	private void updateDataUpdatesRepresentation() {
		if(Log.V) {
			Log.v(TAG, "updateDataUpdatesRepresentation()");
		}
		
    	ListPreference listPreference = (ListPreference) findPreference(getString(R.string.pref_key_data_updates));
		if (listPreference == null) {
			if(Log.E) {
				Log.e(TAG, "updateDataUpdatesRepresentation() - The listPreference is null.");
			}
		} else {
    		// The summary shows the label for the stored value rather than the raw value.
    		listPreference.setSummary(listPreference.getEntry());
		}
	}

	/** 
	 * Initializes the near me preferences. 
	 */
	private void initNearMePreferences(){
		if(Log.V) {
			Log.v(TAG, "initNearMePreferences()");
		}
	    
		initMaxNumberOfStopPoints();
		initMaxNumberOfDepartures();
	} 
	
	/**
	 * Initializes the max number of stop points preference by updating
	 * its description according to the user's current setting.
	 */
	private void initMaxNumberOfStopPoints(){
		if(Log.V) {
			Log.v(TAG, "initMaxNumberOfStopPoints()");
		}
		maxNumberOfStopPointsPreference = (NumberPickerPreference) findPreference(getString(R.string.pref_max_number_of_stop_points_key));
		if (maxNumberOfStopPointsPreference != null) {
			// The stored count takes precedence over the Configuration default. The picker limits
			// the choice to MIN_NUMBER_OF_STOP_POINTS through MAX_NUMBER_OF_STOP_POINTS, which is
			// 1 to 20.
			int currentSetting = PreferenceManager
				.getDefaultSharedPreferences(getActivity())
				.getInt(getString(R.string.pref_max_number_of_stop_points_key), 
						Configuration.getConfiguration().getNearMe().getDefaultNumberOfResults());
			maxNumberOfStopPointsPreference.setValue(currentSetting);
			maxNumberOfStopPointsPreference.setMinValue(MIN_NUMBER_OF_STOP_POINTS);
			maxNumberOfStopPointsPreference.setMaxValue(MAX_NUMBER_OF_STOP_POINTS);
			maxNumberOfStopPointsPreference.setText(R.plurals.stop_point_number_picker_unit);
			
			maxNumberOfStopPointsPreference.setSummary(String.valueOf(currentSetting));
		} 
	}
	
	/**
	 * Initializes the max number of departures preference by updating
	 * its description according to the user's current setting.
	 */
	private void initMaxNumberOfDepartures(){
		maxNumberOfDeparturesPreference = (NumberPickerPreference) findPreference(getString(R.string.pref_max_number_of_departures_key));
		if (maxNumberOfDeparturesPreference != null) {
			// The stored count takes precedence over the Configuration default. The picker range
			// is 1 to 10 departures.
			int currentSetting = PreferenceManager
					.getDefaultSharedPreferences(getActivity())
					.getInt(getString(R.string.pref_max_number_of_departures_key),
							Configuration.getConfiguration().getNearMe().getDefaultNumberOfDepartures());
			maxNumberOfDeparturesPreference.setValue(currentSetting);
			maxNumberOfDeparturesPreference.setMinValue(MIN_NUMBER_OF_DEPARTURES);
			maxNumberOfDeparturesPreference.setMaxValue(MAX_NUMBER_OF_DEPARTURES);
			maxNumberOfDeparturesPreference.setText(R.plurals.departure_number_picker_unit);
			
			maxNumberOfDeparturesPreference.setSummary(String.valueOf(currentSetting));
		} 
	}
	
	/**
	 * Initializes the max number of departures widget preference by updating
	 * its description according to the user's current setting.
	 */
	private void initMaxNumberOfDeparturesWidget(){
    	if(Log.D) {
    		Log.d(TAG, "initMaxNumberOfDeparturesWidget()");
    	}
		maxNumberOfDeparturesWidgetPreference = (NumberPickerPreference) findPreference(getString(R.string.pref_max_number_of_departures_key_widget));
		if (maxNumberOfDeparturesWidgetPreference != null) {
			// The stored count takes precedence over the widget's configured default. The picker
			// range is 1 to 10 departures.
			int currentSetting = PreferenceManager
				.getDefaultSharedPreferences(getActivity())
				.getInt(getString(R.string.pref_max_number_of_departures_key_widget), 
						Configuration.getConfiguration().getWidget().getDefaultNumberOfDepartures());
			maxNumberOfDeparturesWidgetPreference.setValue(currentSetting);
			maxNumberOfDeparturesWidgetPreference.setMinValue(MIN_NUMBER_OF_DEPARTURES_WIDGET);
			maxNumberOfDeparturesWidgetPreference.setMaxValue(MAX_NUMBER_OF_DEPARTURES_WIDGET);
			maxNumberOfDeparturesWidgetPreference.setText(R.plurals.departure_number_picker_unit);
			maxNumberOfDeparturesWidgetPreference.setSummary(String.valueOf(currentSetting));
		} 
	}
	
	private void initShowWidgetStopPointIndicator() {
    	if(Log.D) {
    		Log.d(TAG, "initShowStoppointIndicator()");
    	}
    	
    	showStopPointIndicatorWidgetPreference = (SwitchPreference)findPreference(getString(R.string.pref_show_stoppoint_indicator_widget));
		if (showStopPointIndicatorWidgetPreference != null) {
			// A stored choice takes precedence. The configuration default applies only while
			// nothing has been stored under this key.
			boolean isChecked = PreferenceManager
					.getDefaultSharedPreferences(getActivity())
					.getBoolean(getString(R.string.pref_show_stoppoint_indicator_widget), 
							Configuration.getConfiguration().getWidget().getShowStoppointIndicatorWidget());
			showStopPointIndicatorWidgetPreference.setChecked(isChecked);
			
			// Add preference according to views:
			PreferenceCategory prefCatWidget = (PreferenceCategory) findPreference("widget_key");
			// The widget switch stays in the widget category only when the appearance
			// configuration enables the stop point indicator for stop point departures. Otherwise
			// it is removed, so the user cannot reach it.
			if (Configuration.getConfiguration().getAppearance().isStopPointIndicatorForStopPointDepartureEnabled()) {
				prefCatWidget.addPreference(showStopPointIndicatorWidgetPreference);
			} else {
				prefCatWidget.removePreference(showStopPointIndicatorWidgetPreference);
			}
		}
	}
	
	/**
	 * Initializes the preferences needed for setting the stop points that should be shown on the bookmarks widget.
	 */
	private void initBookmarkWidgetPreferences(){
		if(Log.D) {
			Log.d(TAG, "initBookmarkWidgetPreferences()");
		}
		String summaryText = ""; 
				
		MultiSelectListPreference maxNumberOfVisibleStops = (MultiSelectListPreference) findPreference(getString(R.string.pref_widget_visible_stops_key));
		List<UraStopInformationResponse> currentBookmarks = BookmarksManager.getManager().getStopPoints();
		// Nothing has been bookmarked so far.
		if(currentBookmarks.size() == 0){
			// The header replaces the summary and the footer becomes the dialog message when no
			// stop point is bookmarked.
			summaryText = getActivity().getResources().getString(R.string.no_bookmarks_header);
			maxNumberOfVisibleStops.setDialogMessage(getActivity().getResources().getString(R.string.no_bookmarks_footer));
		} 
		// Selected stop ids come from BookmarkWidgetDataProvider, separately from the bookmark
		// list. They are used as given, without being checked against the entries built below.
		List<UraStopInformationResponse> selectedStopPoints = new BookmarkWidgetDataProvider(getActivity()).getSelectedStopPoints();
		String[] selectedStopPointArray = new String[selectedStopPoints.size()];
		for (int i = 0; i < selectedStopPoints.size(); i++) {
			selectedStopPointArray[i] = selectedStopPoints.get(i).getStopId();
			// Each selected name is followed by three spaces. Selections "A" and "B" give "A   B
			// ". With no bookmarks, these names are appended after the no-bookmarks header text.
			summaryText = summaryText.concat(selectedStopPoints.get(i).getStopPointName()+ "   ");
		}
		
		// Entries show stop point names, while the stored values are stop ids. Index i in both
		// arrays refers to the same bookmark.
		String[] entryArray = new String[currentBookmarks.size()];
		String[] entryValueArray = new String[currentBookmarks.size()];
		for (int i = 0; i < currentBookmarks.size(); i++) {
			entryArray[i] = currentBookmarks.get(i).getStopPointName();
			entryValueArray[i] = currentBookmarks.get(i).getStopId();
		}
		
		maxNumberOfVisibleStops.setEntries(entryArray);
        maxNumberOfVisibleStops.setEntryValues(entryValueArray);
		// Duplicate selected ids collapse into one value in the set.
		maxNumberOfVisibleStops.setValues(new HashSet<String>(Arrays.asList(selectedStopPointArray)));
		
        maxNumberOfVisibleStops.setSummary(summaryText);
        maxNumberOfVisibleStops.setDialogTitle(getActivity().getResources().getString(R.string.pref_widget_selected_stops_dialog_title));

	}
	
	/** 
	 * Initializes the navigation preferences. 
	 */
	private void initNavigationPreferences(){
    	if(Log.D) {
    		Log.d(TAG, "initNavigationPreferences()");
    	}

    	// The configured time is held in seconds and shown in whole minutes. Integer division
    	// truncates: 300 s gives 5, and 150 s gives 2.
    	int initialTime = Configuration.getConfiguration().getNavigation().getTransferAdvanceWarningTimeInS() / MINUTE_IN_SECONDS;
		timeInMinutesPicker = (TimeInMinutesPickerDialog) findPreference(KEY_TRANSFER_WARNING_TIME);
		if (timeInMinutesPicker != null){
			// This fragment receives picker changes through onWarningTimeChanged, which stores the
			// value in seconds.
			timeInMinutesPicker.setListener(this);
			setWarningTimeSummary(initialTime);
		}		
		updateFullScreenInstructionRepresentation();
	}

	/**
	 * Sets the summary of the transfer warning time preference.
	 * @param minutes Minutes to represent.
	 */
	private void setWarningTimeSummary(int minutes) {
    	if(Log.D) {
    		Log.d(TAG, "setWarningTimeSummary()");
    	}
    	int minuteRessourceID;
    	// Only exactly 1 takes the singular unit. Zero and every other count use the plural, for
    	// example "0 " followed by the plural string.
    	if (minutes == 1) {
    		minuteRessourceID = R.string.time_period_minute;
    	} else {
    		minuteRessourceID = R.string.time_period_minutes;
    	}
		// The summary is built as the count, a space and the unit, for example "5 " followed by
		// the minutes string.
		timeInMinutesPicker.setSummary(String.valueOf(minutes) + " " + getResources().getString(minuteRessourceID));		
	}
	
	/**
	 * Updates the summary text of the navigation preference on fullscreen instruction.
	 */
	private void updateFullScreenInstructionRepresentation() {
		if(Log.D) {
			Log.d(TAG, "updateFullScreenInstructionRepresentation()");
		}
    	ListPreference listPreference = (ListPreference) findPreference(KEY_CHECK_FULL_SCREEN_INSTRUCTIONS);
    	if (listPreference == null) {
			if(Log.E) {
				Log.e(TAG, "updateFullScreenInstructionRepresentation() - The listPreference is null.");
			}
    	} else {
    		// The summary shows the label for the stored value rather than the raw value.
    		listPreference.setSummary(listPreference.getEntry());
    	}
	}

	/**
	 * Set the departure times entry strings according to the configuration value for the threshold value of relative
	 * times display.
	 */
	private void setAbsoluteDepartureTimesEntryStringsFromConfig() {
		if(Log.D) {
			Log.d(TAG, "setAbsoluteDepartureTimesEntryStringsFromConfig()");
		}

    	ListPreference listPreference = (ListPreference) findPreference(getString(R.string.pref_key_time_format));
    	if (listPreference == null) {
			if(Log.E) {
				Log.e(TAG, "setAbsoluteDepartureTimesEntryStringsFromConfig() - The listPreference is null.");
			}
    	} else {
    		int relativeTimeThreshold = Configuration.getConfiguration().getAppearance().getRelativeTimeUsageThresholdInMin();

    		String absoluteTimeEntry = getResources().getString(R.string.absolute_times);
    		// The threshold in minutes is inserted into the relative-times label, for example 10
    		// becomes part of that label's text.
    		String relativeTimeEntry = getResources().getString(R.string.relative_times, String.valueOf(relativeTimeThreshold));
    		String legacyTimeEntry = getResources().getString(R.string.legacy_times);

    		// When scheduled and estimated departures are told apart, all three labels switch to
    		// their live/plan variants together.
    		if(Configuration.getConfiguration().getAppearance().isDistinctionOfScheduledAndEstimatedDeparturesEnabled()) {
        		absoluteTimeEntry = getResources().getString(R.string.absolute_times_live_plan_diff);
        		relativeTimeEntry = getResources().getString(R.string.relative_times_live_plan_diff, String.valueOf(relativeTimeThreshold));
        		legacyTimeEntry = getResources().getString(R.string.legacy_times_live_plan_diff);
    		}

    		// Only the visible labels are replaced here; the stored values still come from
    		// R.array.pref_time_format_entry_values. The three labels must keep the same order as
    		// that array: absolute, relative, legacy.
    		listPreference.setEntries(new CharSequence[] { absoluteTimeEntry, relativeTimeEntry, legacyTimeEntry });
    	}
	}

	/**
	 * The event occurs if a preference has been changed by the user.
	 * 
	 *
	 * @param sharedPreferences The shared preferences that received
	 *            the change.
	 * @param key The key of the preference that was changed, added, or
	 *            removed.
	 * 
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences,
	 *      java.lang.String)
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(Log.D) {
			Log.d(TAG, "onSharedPreferenceChanged()");
		}
		// developer settings
		if(key.equals(KEY_URA_URL)) {
			updateUraUrl();
		} else if(key.equals(KEY_PROTOCOL)) {
			updateProtocol();
		} else if(key.equals(KEY_LOGGING_LEVEL)){
			updateLoggingLevel();
		} else if(key.equals(KEY_ERROR_REPORTING)){
			CheckBoxPreference loggingCheckBoxPreference = (CheckBoxPreference) findPreference(key);
			// The checkbox state is copied into Configuration first, and the LogCat step below
			// reads it back from there.
			Configuration.getConfiguration().getDebugging().setErrorReportingEnabled(loggingCheckBoxPreference.isChecked());
			if(Configuration.getConfiguration().getDebugging().isErrorReportingEnabled()) {
				// Activate the initially inactive LogCat extension:
				LogCatBuffer logCatBuffer = LogCatBuffer.getInstance();
				// The LogCat extension is added only once, the first time reporting is switched on
				// and no LogCatBuffer exists yet. Switching reporting off later leaves the
				// extension registered.
				if(logCatBuffer == null) {
					Log.addExtension(TAG, LogCatBuffer.init());
				}
			}
		} else if(key.equals(KEY_MOCK_DATA)){
			CheckBoxPreference mockDataCheckBoxPreference = (CheckBoxPreference) findPreference(key);
			// The state of the checkbox on screen is copied into Configuration.
			Configuration.getConfiguration().getDebugging().setMockDataEnabled(mockDataCheckBoxPreference.isChecked());
		} else if(key.equals(KEY_TICKETING_NUMBER)){
			updateTicketingNumber();
		} else if(key.equals(getString(R.string.pref_key_time_format))) {	
			ListPreference listPreference = (ListPreference) findPreference(key);
			String value = listPreference.getValue();
			// valueOf throws IllegalArgumentException for any value that is not a TimeFormat
			// constant name. Every string in R.array.pref_time_format_entry_values must therefore
			// spell a TimeFormat constant exactly.
			Configuration.getConfiguration().getAppearance().setTimeFormat(AppearanceConfig.TimeFormat.valueOf(value));

			updateTimeFormatPreference();
		} else if(key.equals(KEY_CHECK_FULL_SCREEN_INSTRUCTIONS)) {
			updateFullScreenInstructionRepresentation();
		} else if (key.equals(getString(R.string.pref_key_data_updates))) {
			updateDataUpdatesRepresentation();

		} else if(key.equals(getString(R.string.pref_max_number_of_stop_points_key))){
			updateMaxNumberOfStopPoints(sharedPreferences, key);	
		} else if(key.equals(getString(R.string.pref_max_number_of_departures_key))){
			updateMaxNumberOfDepartures(sharedPreferences, key);
		} else if(key.equals(getString(R.string.pref_widget_visible_stops_key))){
			updateWidgetVisibleStops();
		} else if(key.equals(getString(R.string.pref_max_number_of_departures_key_widget))){
			updateMaxNumberOfDeparturesWidget(sharedPreferences, key);
		} else if (key.equals(getString(R.string.pref_show_stoppoint_indicator_widget))) {
			updateShowStoppointIndicatorWidget(sharedPreferences, key);
		}
	}

	/**
	 * Updates the text of the relevant preference component and writes the new changed ura url into the configuration
	 * object.
	 */
	private void updateUraUrl() {
		if(Log.D) {
			Log.d(TAG, "updateUraUrl()");
		}
		EditTextPreference editTextPreference = (EditTextPreference) findPreference(KEY_URA_URL);
		if(editTextPreference == null) {
			if(Log.E) {
				Log.e(TAG, "updateTicketingNumber() - The EditTextPreference is null.");
			}
		} else {
			// Configuration receives the new text first, and the summary then shows the same text.
			Configuration.getConfiguration().getServer().setUrl(editTextPreference.getText());
			findPreference(KEY_URA_URL).setSummary(editTextPreference.getText());
		}
	}

	/**
	 * Updates the text of the relevant preference component and writes the new changed protocol into the configuration
	 * object.
	 */
	private void updateProtocol() {
		if(Log.D) {
			Log.d(TAG, "updateProtocol()");
		}
		ListPreference listPreference = (ListPreference) findPreference(KEY_PROTOCOL);
		if(listPreference == null) {
			if(Log.E) {
				Log.e(TAG, "updateProtocol() - The listPreference is null.");
			}
		} else {
			// Configuration receives the chosen protocol before the summary is updated.
			Configuration.getConfiguration().getServer().setProtocol(listPreference.getValue());
			findPreference(KEY_PROTOCOL).setSummary(listPreference.getValue());
		}
	}

	/**
	 * Updates the text of the relevant preference component and writes the new changed logging level into the
	 * configuration object.
	 */
	private void updateLoggingLevel() {
		if(Log.D) {
			Log.d(TAG, "updateLoggingLevel()");
		}
		ListPreference listPreference = (ListPreference) findPreference(KEY_LOGGING_LEVEL);
		if(listPreference == null) {
			if(Log.E) {
				Log.e(TAG, "updateLoggingLevel() - The listPreference is null.");
			}
		} else {
			// valueOf expects the enum constant's name. The list entries were built from
			// toString(), so this round trip only works while toString() returns that name.
			Log.LoggingLevel loggingLevel = Log.LoggingLevel.valueOf((listPreference.getValue()));
			Configuration.getConfiguration().getDebugging().setLoggingLevel(loggingLevel);
			// The logger is switched to the numeric level of the chosen enum, and the summary
			// shows the name.
			Log.setLoggingLevels(loggingLevel.getLoggingLevel());
			findPreference(KEY_LOGGING_LEVEL).setSummary(listPreference.getValue());
		}
	}

	/**
	 * Updates the text of the relevant preference component and writes the new changed ticketing number into the
	 * configuration object if the given phone number is a valid global phone number.
	 */
	private void updateTicketingNumber() {
		if(Log.D) {
			Log.d(TAG, "updateTicketingNumber()");
		}
		EditTextPreference editTextPreference = (EditTextPreference) findPreference(KEY_TICKETING_NUMBER);
		if(editTextPreference == null) {
			if(Log.E) {
				Log.e(TAG, "updateTicketingNumber() - The EditTextPreference is null.");
			}
		} else {
			// Only a number accepted by isGlobalPhoneNumber reaches Configuration. Otherwise the
			// summary falls back to the number Configuration already holds. The rejected text
			// itself remains stored under KEY_TICKETING_NUMBER.
			if(PhoneNumberUtils.isGlobalPhoneNumber(editTextPreference.getText())) {
				Configuration.getConfiguration().getSimpleSmsEticketing().setPhoneNumber(editTextPreference.getText());
				findPreference(KEY_TICKETING_NUMBER)
						.setSummary(editTextPreference.getText());
			} else {
				findPreference(KEY_TICKETING_NUMBER).setSummary(Configuration.getConfiguration().getSimpleSmsEticketing().getPhoneNumber());
			}
		}
	}


	private void updateMaxNumberOfStopPoints(SharedPreferences sharedPreferences, String key){
		if(Log.V) {
			Log.v(TAG, "updateMaxNumberOfStopPoints()");
		}
		maxNumberOfStopPointsPreference = (NumberPickerPreference) findPreference(key);
		if (maxNumberOfStopPointsPreference != null){
			// The new count is read from the picker itself rather than from sharedPreferences. It
			// is then copied into Configuration, the summary and the stored value.
			int newNumber = maxNumberOfStopPointsPreference.getValue();
			
			// update configuration
			Configuration.getConfiguration().getNearMe().setDefaultNumberOfResults(newNumber);
			
			//update summary
			maxNumberOfStopPointsPreference.setSummary(String.valueOf(newNumber));
			
			//save value
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Putting back the value that was just stored raises no further change event, because
			// SharedPreferences only notifies for values that actually differ. This handler
			// therefore does not call itself again.
			editor.putInt(key, newNumber);
			editor.apply();
		
		}	else {
			if(Log.E) {
				Log.e(TAG, "updateMaxNumberOfStopPoints() - The " + key + " preference is null.");
			}
		}
	}
	
	
	
	private void updateMaxNumberOfDepartures(SharedPreferences sharedPreferences, String key){
		if(Log.V) {
			Log.v(TAG, "updateMaxNumberOfDepartures()");
		}
		maxNumberOfDeparturesPreference = (NumberPickerPreference) findPreference(key);
		if (maxNumberOfDeparturesPreference != null) {
			// The new count is read from the picker, copied into the near-me Configuration and
			// written back under the same key.
			int newNumber = maxNumberOfDeparturesPreference.getValue();
			
			// update configuration
			Configuration.getConfiguration().getNearMe().setDefaultNumberOfDepartures(newNumber);
			
			//update summary
			maxNumberOfDeparturesPreference.setSummary(String.valueOf(newNumber));
			
			//save value
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(key, newNumber);
			editor.apply();
			
		} else {
			if(Log.E) {
				Log.e(TAG, "updateMaxNumberOfDepartures() - The " + key + " preference is null.");
			}
		}
	}
	
	/**
	 * Updates the text of the relevant preference component and writes the new changed number of departures for the bookmark widget
	 * into the configuration.
	 */
	private void updateMaxNumberOfDeparturesWidget(SharedPreferences sharedPreferences, String key) {
		if(Log.V) {
			Log.v(TAG, "updateMaxNumberOfDeparturesWidget()");
		}
		maxNumberOfDeparturesWidgetPreference = (NumberPickerPreference) findPreference(key);
		if (maxNumberOfDeparturesWidgetPreference != null){
			// The new count is read from the picker, copied into the widget Configuration and
			// written back under the same key.
			int newNumber = maxNumberOfDeparturesWidgetPreference.getValue();
		
			// update configuration
			Configuration.getConfiguration().getWidget().setDefaultNumberOfDepartures(newNumber);
			
			//update summary
			maxNumberOfDeparturesWidgetPreference.setSummary(String.valueOf(newNumber));
			
			//save value
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(key, newNumber);
			editor.apply();
		
		}	else {
			if(Log.E) {
				Log.e(TAG, "updateMaxNumberOfDeparturesWidget() - The " + key + " preference is null.");
			}
		}
	}
	
	/**
	 * Writes the changed visibility of the stop point indicator for the bookmark widget
	 * into the configuration.
	 */
	private void updateShowStoppointIndicatorWidget(SharedPreferences sharedPreferences, String key) {
		if(Log.V) {
			Log.v(TAG, "updateShowStoppointIndicatorWidget()");
		}
		showStopPointIndicatorWidgetPreference = (SwitchPreference) findPreference(key);
		if (showStopPointIndicatorWidgetPreference != null){
			// The switch state is copied into the widget Configuration and written back under the
			// same key.
			boolean isChecked = showStopPointIndicatorWidgetPreference.isChecked();
		
			// update configuration
			Configuration.getConfiguration().getWidget().setShowStoppointIndicatorWidget(isChecked);
			
			//save value
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(key, isChecked);
			editor.apply();
		
		}	else {
			if(Log.E) {
				Log.e(TAG, "updateShowStoppointIndicatorWidget() - The " + key + " preference is null.");
			}
		}
	}

	/**
	 * Updates the displayed summary text with the stop points shown on the bookmark widget.
	 */
	private void updateWidgetVisibleStops(){
		if(Log.V) {
			Log.v(TAG, "updateWidgetVisibleStops()");
		}

		MultiSelectListPreference visibleStops = (MultiSelectListPreference) findPreference(getString(R.string.pref_widget_visible_stops_key));
		
		if (visibleStops != null) {
			String summaryText = "";
			// The check tests the available entry values, not the selected ones. When bookmarks
			// exist but none is selected, the summary ends up as an empty string.
			if (visibleStops.getEntryValues().length == 0) { //depends on values not text
				summaryText = getActivity().getResources().getString(R.string.no_bookmarks_header);
			} else {
				String[] stoppointIds = visibleStops.getValues()
						.toArray(new String[0]);
				
				StaticMapDataFacadeSync staticMapDataFacade = new StaticMapDataFacadeSync(getActivity());
	
				for (String stoppointId : stoppointIds) {
					// One synchronous lookup is made per selected id. The names are appended in
					// the iteration order of the set that getValues() returns.
					UraStopInformationResponse aStopPoint = staticMapDataFacade.getStopInfo(stoppointId);
					summaryText = summaryText.concat(aStopPoint.getStopPointName() + "   ");
				}
			}
			visibleStops.setSummary(summaryText);
		}
	}
	
	/**
	 * Called when PreferenceFragment gets visible to user.
	 * 
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		if(Log.D) {
			Log.d(TAG, "onResume()");
		}

		super.onResume();
		// The change listener is only registered while the fragment is resumed. Values written
		// during onCreate, such as setValueIndex in initTimePreferencesRepresentation, are stored
		// before registration and never reach onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Called when PreferenceFragment gets no longer visible to user.
	 * 
	 * @see android.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		if(Log.D) {
			Log.d(TAG, "onPause()");
		}
		
		super.onPause();
        // This must stay paired with the registration in onResume(). Changes made while the
        // fragment is paused do not update Configuration or the summaries.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/** {@inheritDoc} */
	public void onWarningTimeChanged(final int newTimeInMinutes) {
		if(Log.D) {
			Log.d(TAG, "onWarningTimeChanged()");
		}
    	// update configuration
		Configuration.getConfiguration().getNavigation().setTransferAdvanceWarningTimeInS(newTimeInMinutes * MINUTE_IN_SECONDS);
		
		// Show new value:
		setWarningTimeSummary(newTimeInMinutes);
		
		//save value
		if (getActivity() == null) {
			if(Log.E) {
				Log.e(TAG, "onWarningTimeChanged() - The activity is null.");
			}
		} else {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// The time is stored in seconds under KEY_TRANSFER_WARNING_TIME, for example 5 minutes
			// becomes 300. This is the same unit that Configuration keeps.
			editor.putInt(KEY_TRANSFER_WARNING_TIME, newTimeInMinutes * MINUTE_IN_SECONDS);
			editor.apply();
		}
	}

}
