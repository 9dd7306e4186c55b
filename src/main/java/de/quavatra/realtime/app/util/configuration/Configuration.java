package de.quavatra.realtime.app.util.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton class that encapsulates the default config and an optional customer-specific config file. Values specified in the customer-specific config file override those of the default config. If the customer-specific config file does not specify a setting, the value is taken from the default config.
 */

public class Configuration implements ConfigEntity {

    private static final String TAG = Configuration.class.getName();
    /**
     * Holds the singleton. It stays null until initConfig runs, so getConfiguration returns null
     * before that.
     */
    private static Configuration configuration;

    public static final String FLAVOUR_BASE = "base";
    public static final String FLAVOUR_NAVIGATION = "navigation";
    public static final String FLAVOUR_ROUTING = "routing";

    private ServerConfig server;
    private SearchConfig search;
    private MapConfig map;
    private SimpleSmsEticketingConfig simpleSmsEticketing;
    private AppearanceConfig appearance;
    private DebuggingConfig debugging;
    private FeedbackConfig feedback;
    private NfcReaderConfig nfcReader;

    private NavigationConfig navigation;
    private RoutingConfig routing;
    private NearMeConfig nearMe;
    private WidgetConfig widget;

    /**
     * After initConfig this holds the default modalities merged with the customer ones. Entries
     * only in the customer file are appended at the end.
     */
    private ArrayList<Modalities> modalities;
    // HashMap for quick access to modalities by name
    private HashMap<String, Modalities> modalitiesLookup;
    private ArrayList<SubModalities> subModalities;
    // HashMap for quick access to sub modalities by full name
    private HashMap<String, SubModalities> subModalitiesLookup;

    // Set from the device resources, not from the configuration file
    private boolean tablet = false;


    // Getters/setters

    public ServerConfig getServer() {
        return server;
    }

    public void setServer(ServerConfig server) {
        this.server = server;
    }

    public SearchConfig getSearch() {
        return search;
    }

    public void setSearch(SearchConfig search) {
        this.search = search;
    }

    public MapConfig getMap() {
        return map;
    }

    public void setMap(MapConfig map) {
        this.map = map;
    }

    public SimpleSmsEticketingConfig getSimpleSmsEticketing() {
        return simpleSmsEticketing;
    }

    public void setSimpleSmsEticketing(SimpleSmsEticketingConfig simpleSmsEticketing) {
        this.simpleSmsEticketing = simpleSmsEticketing;
    }

    public AppearanceConfig getAppearance() {
        return appearance;
    }

    public void setAppearance(AppearanceConfig appearance) {
        this.appearance = appearance;
    }

    public DebuggingConfig getDebugging() {
        return debugging;
    }

    public void setDebugging(DebuggingConfig debugging) {
        this.debugging = debugging;
    }

    public FeedbackConfig getFeedback() {
        return feedback;
    }

    public void setFeedback(FeedbackConfig feedback) {
        this.feedback = feedback;
    }

    public NfcReaderConfig getNfcReader() {
        return nfcReader;
    }

    public void setNfcReader(NfcReaderConfig nfcReader) {
        this.nfcReader = nfcReader;
    }

    public ArrayList<Modalities> getModalities() {
        return modalities;
    }

    public void setModalities(ArrayList<Modalities> modalities) {
        this.modalities = modalities;
    }

    public ArrayList<SubModalities> getSubModalities() {
        return subModalities;
    }

    public void setSubModalities(ArrayList<SubModalities> subModalities) {
        this.subModalities = subModalities;
    }

    public HashMap<String, Modalities> getModalitiesLookup() {
        return modalitiesLookup;
    }

    public void setModalitiesLookup(HashMap<String, Modalities> modalitiesLookup) {
        this.modalitiesLookup = modalitiesLookup;
    }

    public HashMap<String, SubModalities> getSubModalitiesLookup() {
        return subModalitiesLookup;
    }

    public void setSubModalitiesLookup(HashMap<String, SubModalities> subModalitiesLookup) {
        this.subModalitiesLookup = subModalitiesLookup;
    }

    public boolean isTablet() {
        return tablet;
    }

    public void setTablet(boolean tablet) {
        this.tablet = tablet;
    }

    public RoutingConfig getRouting() {
        return routing;
    }

    public void setRouting(RoutingConfig routing) {
        this.routing = routing;
    }

    public NavigationConfig getNavigation() {
        return navigation;
    }

    public void setNavigation(NavigationConfig navigation) {
        this.navigation = navigation;
    }

    public NearMeConfig getNearMe() {
        return nearMe;
    }

    public void setNearMe(NearMeConfig nearMe) {
        this.nearMe = nearMe;
    }

    public WidgetConfig getWidget() {
        return widget;
    }

    public void setWidget(WidgetConfig widget) {
        this.widget = widget;
    }


    /**
     * Creates the configuration singleton from the default configuration and the customer-specific
     * configuration.
     *
     * @param context the application's context
     */
    public static void initConfig(Context context) {
        // Runs only once. Later calls keep the existing instance and do not re-read the
        // preferences.
        if (configuration == null) {
            // Base main configuration
            createConfigurationFromResource(context, R.raw.default_config, false);
            // Shallow copies are taken before the customer file is parsed into this same object,
            // so the default list survives even if the customer file supplies its own list. The
            // entries themselves are shared, not copied.
            ArrayList<SubModalities> defaultSubModalities = (ArrayList<SubModalities>) getConfiguration().getSubModalities().clone();
            ArrayList<Modalities> defaultModalities = (ArrayList<Modalities>) getConfiguration().getModalities().clone();

            // Custom main configuration with SubModalities and Modalities
            Resources res = context.getResources();
            InputStream customerConfigStream = res.openRawResource(R.raw.customer_config);
            if (customerConfigStream != null) {
                try {
                    customerConfigStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Parsed with instance creators, so values land in the objects built from the
                // default file. Keys the customer file omits keep their default values.
                createConfigurationFromResource(context, R.raw.customer_config, true);
            }
            // If the customer file has no modality lists, these copies hold the default entries
            // again and the merge below changes nothing.
            ArrayList<SubModalities> customSubModalities = (ArrayList<SubModalities>) getConfiguration().getSubModalities().clone();
            ArrayList<Modalities> customModalities = (ArrayList<Modalities>) getConfiguration().getModalities().clone();

            // Merge default and custom configs for modalities
            ArrayList<Modalities> mergedModalities = mergeModalities(defaultModalities, customModalities);
            // The merged list replaces whatever list the customer parse left in the field.
            configuration.setModalities(mergedModalities);

            // Merge default and custom configs for SubModalities
            ArrayList<SubModalities> mergedSubModalities = mergeSubModalities(defaultSubModalities, customSubModalities);
            configuration.setSubModalities(mergedSubModalities);

            // Both lookup tables are built after the merged lists are set; built earlier, they
            // would lack the entries added by the customer file.
            createModalityLookupTable();
            createTypeLookupTable();
            // Runs after the customer file is applied, so a device without telephony disables SMS
            // ticketing even if the customer file enables it.
            checkDeviceSmsFunctionality(context);

            configuration.setTablet(context.getResources().getBoolean(R.bool.isTablet));

            // With readAgain false, the defaults from the settings XML are written only if that
            // was never done before, so values the user changed are kept.
            PreferenceManager.setDefaultValues(context, R.xml.settings, false);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // An empty string means the preference is unset, and the value from the config files
            // is kept.
            String backendUrl = sharedPreferences.getString("pref_ura_url", "");
            if (!backendUrl.isEmpty()) {
                getConfiguration().getServer().setUrl(backendUrl);
            }

            String protocol = sharedPreferences.getString("pref_protocol", "");
            if (!protocol.isEmpty()) {
                getConfiguration().getServer().setProtocol(protocol);
            }

            String loggingLevel = sharedPreferences.getString("pref_logging_level", "");
            if (!loggingLevel.isEmpty()) {
                // valueOf throws IllegalArgumentException if the stored text is not the exact name
                // of a LoggingLevel constant.
                Log.LoggingLevel level = Log.LoggingLevel.valueOf(loggingLevel);
                getConfiguration().getDebugging().setLoggingLevel(level);
            }

            String smsTicketingNumber = sharedPreferences.getString("pref_ticketing_number", "");
            if (!smsTicketingNumber.isEmpty()) {
                getConfiguration().getSimpleSmsEticketing().setPhoneNumber(smsTicketingNumber);
            }

            // -1 marks a missing value. Zero and negative values are ignored as well, so the
            // config value stays.
            int transferAdvanceWarningTimeInS = sharedPreferences.getInt("pref_transfer_warning_time", -1);
            if (transferAdvanceWarningTimeInS > 0) {
                getConfiguration().getNavigation().setTransferAdvanceWarningTimeInS(transferAdvanceWarningTimeInS);
            }

            // Checked with contains because false is a valid stored value and must still override
            // the config.
            if (sharedPreferences.contains("pref_error_reporting")) {
                boolean isErrorReportingEnabled = sharedPreferences.getBoolean("pref_error_reporting", false);
                getConfiguration().getDebugging().setErrorReportingEnabled(isErrorReportingEnabled);
            }

            // These run after both config files are parsed, so a stored preference wins over both.
            setTimeFormat(context);
            setNearMeStopPointsCount(context);
            setNearMeDeparturesCount(context);
            setWidgetDeparturesCount(context);

            // Applied last so the level reflects the config files and any level picked in the
            // preferences.
            Log.setLoggingLevels(getConfiguration().getDebugging().getLoggingLevel().getLoggingLevel());
        }
    }

    /**
     * Resolves the time format from the preferences, falls back to the configured value, and
     * writes the result back.
     */
    private static void setTimeFormat(Context context) {
        if (Log.D) Log.d(TAG,"setTimeFormat()");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String defaultValue = getConfiguration().getAppearance().getTimeFormat().toString();
        SharedPreferences defaultPrefs = context.getSharedPreferences("de.quavatra.realtime.app.activity.HomeActivity", Context.MODE_PRIVATE);
        // If the old HomeActivity key is present while the new key is absent, the legacy format
        // string is used instead of the configured default.
        boolean showsPreviousVersionOfPrefTimeFormat = defaultPrefs.contains("de.quavatra.realtime.app.activity.HomeActivity.SELECTED_INDEX");
        boolean hasNewPrefTimeFormat = sharedPreferences.contains(context.getString(R.string.pref_key_time_format));
        String timeFormatString = sharedPreferences.getString(context.getString(R.string.pref_key_time_format), defaultValue);
        if(showsPreviousVersionOfPrefTimeFormat&&!hasNewPrefTimeFormat) {
            timeFormatString = context.getString(R.string.pref_time_format_legacy);
        }
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // TimeFormat constant.
        getConfiguration().getAppearance().setTimeFormat(AppearanceConfig.TimeFormat.valueOf(timeFormatString));

        // save the new preferences value
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Writing the value back means the new key exists from now on, so the legacy branch above
        // is taken at most once.
        editor.putString(context.getString(R.string.pref_key_time_format), timeFormatString);
        editor.apply();
    }

    /**
     * Replaces the configured stop count with the stored one, if any. getInt requires the stored
     * value to be an int.
     */
    private static void setNearMeStopPointsCount(Context context) {
        if (Log.D) Log.d(TAG,"setNearMeStopPointsCount()");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int defaultValue = getConfiguration().getNearMe().getDefaultNumberOfResults();
        int maxStopsCount = sharedPreferences.getInt(context.getString(R.string.pref_max_number_of_stop_points_key), defaultValue);
        getConfiguration().getNearMe().setDefaultNumberOfResults(maxStopsCount);

    }

    /**
     * Same as setNearMeStopPointsCount, for the number of departures shown near me.
     */
    private static void setNearMeDeparturesCount(Context context) {
        if (Log.D) Log.d(TAG,"setNearMeDeparturesCount()");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int defaultValue = getConfiguration().getNearMe().getDefaultNumberOfDepartures();
        int maxDepartures = sharedPreferences.getInt(context.getString(R.string.pref_max_number_of_departures_key), defaultValue);
        getConfiguration().getNearMe().setDefaultNumberOfDepartures(maxDepartures);
    }

    /**
     * Same for the widget, which has its own preference key.
     */
    private static void setWidgetDeparturesCount(Context context) {
        if (Log.D) Log.d(TAG,"setWidgetDeparturesCount()");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int defaultValue = getConfiguration().getWidget().getDefaultNumberOfDepartures();
        int maxDepartures = sharedPreferences.getInt(context.getString(R.string.pref_max_number_of_departures_key_widget), defaultValue);
        getConfiguration().getWidget().setDefaultNumberOfDepartures(maxDepartures);
    }

    /**
     * Parse configuration from raw resource.
     *
     * @param context the application's context
     * @param rawResourceId the id of the resource. Has to be a component of the R class
     * @param customerConfig set to true if this is the customer configuration. This will enable additional type adapters.
     */
    private static void createConfigurationFromResource(Context context, int rawResourceId, boolean customerConfig) {
        Resources res = context.getResources();
        InputStream inputStream = res.openRawResource(rawResourceId);
        String json = openFileToString(inputStream);
        // Without the type adapters Gson builds new objects, so this parse replaces configuration
        // completely.
        GsonBuilder gsonBuilder = new GsonBuilder();
        if(customerConfig) {
            // addTypeAdapters reads the current configuration and its sub-configs, so the default
            // file must already have been parsed.
            addTypeAdapters(gsonBuilder);
        }
        Gson gson = gsonBuilder.create();
        // With the adapters, Gson fills and returns the existing instance, so this assignment
        // keeps the same object.
        configuration = gson.fromJson(json, Configuration.class);
    }

    /**
     * Disable the flag for SMS ticketing if the user's device has no phone functionality.
     */
    private static void checkDeviceSmsFunctionality(Context context) {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        //Check if telephony is the device's capability using the phone type
        boolean isPhone = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        if (!isPhone) {
            configuration.getSimpleSmsEticketing().setEnabled(false);
        }
    }

    /**
     * Creates a lookup table for easy access to modalities by name.
     */
    private static void createModalityLookupTable() {
        // A fresh map is built on each call. If two entries share a name, the one later in the
        // list wins.
        getConfiguration().setModalitiesLookup(new HashMap<String, Modalities>());
        for (Modalities m : getConfiguration().getModalities()) {
            getConfiguration().getModalitiesLookup().put(m.getName(), m);
        }
    }

    /**
     * Creates a lookup table for easy access to sub modalities by full name.
     */
    private static void createTypeLookupTable() {
        // Same as createModalityLookupTable, keyed by full name.
        getConfiguration().setSubModalitiesLookup(new HashMap<String, SubModalities>());
        for (SubModalities sm : getConfiguration().getSubModalities()) {
            getConfiguration().getSubModalitiesLookup().put(sm.getFullName(), sm);
        }
    }

    /**
     * Convenience method for reading an {@link java.io.InputStream} into a String variable.
     *
     * @param inputStream The input stream of the JSON data that shall be read
     * @return The stream's content as a String
     */
    private static String openFileToString(InputStream inputStream) {
        StringBuilder builder = new StringBuilder();
        String line;
        // InputStreamReader without a charset uses the platform default, which is UTF-8 on
        // Android.
        BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            while ((line = bufReader.readLine()) != null) {
                // Line breaks are dropped, so "{\n\"a\":1}" becomes "{\"a\":1}". For JSON this is
                // harmless, since line breaks only separate tokens there.
                builder.append(line);
            }
        } catch (IOException e) {
            // A read error is only printed. Whatever was read so far is returned and handed to the
            // parser.
            e.printStackTrace();
        } finally {
            try {
                if (bufReader != null) {
                    bufReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }

    /**
     * Every creator returns an object already filled from the default file, so Gson writes
     * customer values into it instead of building a new one. A nested config type without a
     * creator here is built fresh, so keys the customer file omits for it fall back to Java field
     * defaults rather than to the default file.
     */
    @SuppressWarnings({"unchecked"})
	private static void addTypeAdapters(GsonBuilder gsonBuilder) {
        // Needed, because the JSON parser will create a new instance of Configuration. Without the
        // line for Configuration, the variable Configuration.configuration will always refer to the
        // uninitialized default values.
        gsonBuilder.registerTypeAdapter(Configuration.class, getInstanceCreator(configuration))
                // Appearance
                .registerTypeAdapter(AppearanceConfig.class, getInstanceCreator(configuration.getAppearance()))
                .registerTypeAdapter(AppearanceConfig.MapPinAppearanceConfig.class, getInstanceCreator(configuration.getAppearance().getMapPin()))
                .registerTypeAdapter(AppearanceConfig.AndroidAppearanceConfig.class, getInstanceCreator(configuration.getAppearance().getAndroid()))

                        //Server
                .registerTypeAdapter(ServerConfig.class, getInstanceCreator(configuration.getServer()))
                .registerTypeAdapter(ServerConfig.PollingConfig.class, getInstanceCreator(configuration.getServer().getPolling()))
                .registerTypeAdapter(ServerConfig.BackupConfig.class, getInstanceCreator(configuration.getServer().getBackup()))
                .registerTypeAdapter(ServerConfig.AuthenticationConfig.class, getInstanceCreator(configuration.getServer().getAuthentication()))
                .registerTypeAdapter(ServerConfig.StringReplacementConfig.class, getInstanceCreator(configuration.getServer().getStringReplacement()))
                .registerTypeAdapter(ServerConfig.StopPointTypeFilterConfig.class, getInstanceCreator(configuration.getServer().getStopPointTypeFilter()))

                        // Search
                .registerTypeAdapter(SearchConfig.class, getInstanceCreator(configuration.getSearch()))

                        // Routing
                .registerTypeAdapter(RoutingConfig.class, getInstanceCreator(configuration.getRouting()))

                        // NearMe
                .registerTypeAdapter(NearMeConfig.class, getInstanceCreator(configuration.getNearMe()))

                        // Navigation
                .registerTypeAdapter(NavigationConfig.class, getInstanceCreator(configuration.getNavigation()))

                        // Map
                .registerTypeAdapter(MapConfig.class, getInstanceCreator(configuration.getMap()))
                .registerTypeAdapter(MapConfig.AndroidMapConfig.class, getInstanceCreator(configuration.getMap().getAndroid()))


                        // Feature specific
                .registerTypeAdapter(SimpleSmsEticketingConfig.class, getInstanceCreator(configuration.getSimpleSmsEticketing()))


                        // Debug and features
                .registerTypeAdapter(DebuggingConfig.class, getInstanceCreator(configuration.getDebugging()))

                        // Feedback
                .registerTypeAdapter(FeedbackConfig.class, getInstanceCreator(configuration.getFeedback()))

                        // Widget
                .registerTypeAdapter(WidgetConfig.class, getInstanceCreator(configuration.getWidget()))

                        // TimeFormat
                .registerTypeAdapter(AppearanceConfig.TimeFormat.class, new InstanceCreator<AppearanceConfig.TimeFormat>() {
                    @Override
                    public AppearanceConfig.TimeFormat createInstance(Type type) {
                        return configuration.getAppearance().getTimeFormat();
                    }
                });
    }

    /**
     * Every call to the returned creator yields the same instance, whatever type Gson asks for.
     */
    private static InstanceCreator<ConfigEntity> getInstanceCreator(final ConfigEntity configEntity) {
        return new InstanceCreator<ConfigEntity>() {
            @Override
            public ConfigEntity createInstance(Type type) {
                return configEntity;
            }
        };
    }

    /**
     * Method used to merge the default configurations for Modalities with the customer specific modalities.
     *  @param defaultModalityConfiguration  The default configuration of the Modalities
     * @param customModalityConfiguration   The customer specific modality list that can override the values of the default configuration
     */
    private static ArrayList<Modalities> mergeModalities
    (ArrayList<Modalities> defaultModalityConfiguration,
     ArrayList<Modalities> customModalityConfiguration) {
        // Looks up the default entries by name. The default list itself is changed and returned.
        HashMap<String, Modalities> configLookUp = new HashMap<>();
        for (Modalities m : defaultModalityConfiguration) {
            configLookUp.put(m.getName(), m);
        }
        for (Modalities customModality : customModalityConfiguration) {
            // Only color and image can be overridden, and a null value in the customer entry keeps
            // the default. Example: default bus {color "#FF0000", imageSrc "bus"} merged with
            // custom bus {color "#00FF00"} gives color "#00FF00" and imageSrc "bus".
            if (configLookUp.containsKey(customModality.getName())) {
                Modalities defaultModality = configLookUp.get(customModality.getName());
                if(customModality.getColor() != null) {
                    defaultModality.setColor(customModality.getColor());
                }
                if(customModality.getImageSrc() != null) {
                    defaultModality.setImageSrc(customModality.getImageSrc());
                }
            }
            else {
                // Names not in the default list are appended after the default entries. The lookup
                // is not updated here, so a repeated new name is appended again.
                defaultModalityConfiguration.add(customModality);
            }
        }

        return defaultModalityConfiguration;
    }


    /**
     * Method used to merge the default configurations for SubModalities types with the customer specific SubModalities.
     *  @param defaultSubModalitiesConfig  The default configurations of the SubModalities
     * @param customSubModalitiesConfig   The customer specific SubModalities that can override the values of the default configuration
     */
    private static ArrayList<SubModalities> mergeSubModalities
    (ArrayList<SubModalities> defaultSubModalitiesConfig,
     ArrayList<SubModalities> customSubModalitiesConfig) {
        // Same merge as mergeModalities, keyed by full name.
        HashMap<String, SubModalities> configLookUp = new HashMap<>();
        for (SubModalities m : defaultSubModalitiesConfig) {
            configLookUp.put(m.getFullName(), m);
        }
        for (SubModalities customSubModality : customSubModalitiesConfig) {
            if (configLookUp.containsKey(customSubModality.getFullName())) {
                SubModalities defaultSubModality = configLookUp.get(customSubModality.getFullName());
                if(customSubModality.getImageSrc() != null) {
                    defaultSubModality.setImageSrc(customSubModality.getImageSrc());
                }
                if(customSubModality.getColor() != null) {
                    defaultSubModality.setColor(customSubModality.getColor());
                }
            }
            else {
                defaultSubModalitiesConfig.add(customSubModality);
            }
        }

        return defaultSubModalitiesConfig;
    }


    /**
     * Returns the drawable image that should be used for a type (e.g. for icons).
     *
     * @param context The application's context
     * @param modality the modality to look the icon for
     * @return      The drawable resource ID of the icon
     */
    private static int getDrawableResourceForSubModalityAndPrefix(Context context, String modality, String pictureIdentifier) {
        // Lookup order is the exact full name, then the base modality before the first "/", then
        // the "Default" modality. Example: "bus/express" with prefix "ic_small_" and a
        // sub-modality imageSrc "express" resolves "@drawable/ic_small_express".
        if (Log.V) Log.v(TAG, "getDrawableResourceForSubModalityAndPrefix()");

        HashMap<String, SubModalities> subModalitiesLookup = getConfiguration().getSubModalitiesLookup();
        HashMap<String, Modalities> modalitiesLookup = getConfiguration().getModalitiesLookup();

        String baseModality;
        if (modality.contains("/")) {
            baseModality = modality.substring(0, modality.indexOf("/"));
        } else {
            baseModality = modality;

        }
        // Entries with an empty imageSrc are skipped, so the next level is tried.
        if (subModalitiesLookup.containsKey(modality) && subModalitiesLookup.get(modality).getImageSrc() != null && !subModalitiesLookup.get(modality).getImageSrc().isEmpty()) {
            // getIdentifier returns 0 when no drawable of that name exists, so a matching entry
            // can still yield 0.
            return context.getResources().getIdentifier("drawable/" + pictureIdentifier + subModalitiesLookup.get(modality).getImageSrc(), null, context.getPackageName());
        } else if (modalitiesLookup.containsKey(baseModality) && modalitiesLookup.get(baseModality).getImageSrc() != null && !modalitiesLookup.get(baseModality).getImageSrc().isEmpty()) {
            return context.getResources().getIdentifier("drawable/" + pictureIdentifier + modalitiesLookup.get(baseModality).getImageSrc(), null, context.getPackageName());
        } else if( modalitiesLookup.containsKey("Default") && modalitiesLookup.get("Default").getImageSrc() != null) {
            // Unlike the levels above, "Default" is used whenever its imageSrc is non-null.
            return context.getResources().getIdentifier("drawable/" + pictureIdentifier + modalitiesLookup.get("Default").getImageSrc(), null, context.getPackageName());
        }
        // Integer.MIN_VALUE means no entry matched at any level. It differs from 0, which means an
        // entry matched but its drawable does not exist.
        return Integer.MIN_VALUE;
    }

    /**
     * Returns the drawable image that should be used for a type (e.g. for icons).
     *
     * @param context The application's context
     * @param modality the modality to look the icon for
     * @return      The drawable resource ID of the icon
     */
    public static int getSmallElementDrawableResourceForSubModality(Context context, String modality) {
        if (Log.V) Log.v(TAG, "getSmallElementDrawableResourceForSubModality()");

        return getDrawableResourceForSubModalityAndPrefix(context, modality, "ic_small_");
    }

    /**
     * Returns the drawable image that should be used for a type (e.g. for icons).
     *
     * @param context The application's context
     * @param modality the modality to look the icon for
     * @return      The drawable resource ID of the icon
     */
    public static int getSmallStopDrawableResourceForSubModality(Context context, String modality) {
        if (Log.V) Log.v(TAG, "getSmallElementDrawableResourceForSubModality()");

        // The fallback chain is the stop icon by full name, then the stop icon by base modality,
        // then the plain small icon by full name, then the bus stop icon. The result is never 0 or
        // Integer.MIN_VALUE.
        int iconResourceId = getDrawableResourceForSubModalityAndPrefix(context, modality, "ic_small_stop_");

        if (iconResourceId == Integer.MIN_VALUE || iconResourceId == 0) {
            String baseModality;
            if (modality.contains("/")) {
                baseModality = modality.substring(0, modality.indexOf("/"));
            } else {
                baseModality = modality;

            }

            iconResourceId = getSmallStopDrawableResourceForModality(context, baseModality);
        }


        if (iconResourceId == Integer.MIN_VALUE || iconResourceId == 0) {
            iconResourceId = getDrawableResourceForSubModalityAndPrefix(context, modality, "ic_small_");

        }

        if (iconResourceId == Integer.MIN_VALUE || iconResourceId == 0) {
            iconResourceId = R.drawable.ic_small_stop_bus;

        }

        return iconResourceId;
    }
    /**
     * Returns the drawable image that should be used for a type (e.g. for icons).
     *
     * @param context The application's context
     * @param modality the modality to look the icon for
     * @return      The drawable resource ID of the icon
     */
    private static int getSmallStopDrawableResourceForModality(Context context, String modality) {
        if (Log.V) Log.v(TAG, "getSmallElementDrawableResourceForSubModality()");

        // Tries the stop icon first, then the plain small icon. The result may still be 0 or
        // Integer.MIN_VALUE.
        int iconResourceId = getDrawableResourceForSubModalityAndPrefix(context, modality, "ic_small_stop_");

        if (iconResourceId == Integer.MIN_VALUE || iconResourceId == 0) {
            iconResourceId = getDrawableResourceForSubModalityAndPrefix(context, modality, "ic_small_");
        }

        return iconResourceId;
    }

    /**
     * Returns the drawable image that should be used for a type (e.g. for icons).
     *
     * @param context The application's context
     * @param modality the modality to look the icon for
     * @return      The drawable resource ID of the icon
     */
    public static int getInstructionElementDrawableResourceForSubModality(Context context, String modality) {
        if (Log.V) Log.v(TAG, "getInstructionElementDrawableResourceForSubModality()");
        return getDrawableResourceForSubModalityAndPrefix(context, modality, "ic_instruction_");
    }

    /**
     * Returns the color that is specified for the given type.
     *
     * @param context The application's context
     * @param modality    The modality to look the color for
     * @return        The color value
     */
    public static int getColorForSubModality(Context context, String modality) {
        // Color lookup order is the full name, then the base modality. Unlike the icons there is
        // no "Default" step; the branding color is used instead.
        HashMap<String, SubModalities> subModalitiesLookup = getConfiguration().getSubModalitiesLookup();
        HashMap<String, Modalities> modalitiesLookup = getConfiguration().getModalitiesLookup();

        String baseModality;
        if (modality.contains("/")) {
            baseModality = modality.substring(0, modality.indexOf("/"));
        } else {
            baseModality = modality;

        }
        // An entry with a null color falls through to the next level.
        if (subModalitiesLookup.containsKey(modality)) {
            if (subModalitiesLookup.get(modality).getColor() != null) {
                // Color.parseColor throws IllegalArgumentException for strings that are neither
                // #RRGGBB, #AARRGGBB nor a supported color name.
                return Color.parseColor(subModalitiesLookup.get(modality).getColor());
            }
        }
        if (modalitiesLookup.containsKey(baseModality)) {
            if (modalitiesLookup.get(baseModality).getColor() != null) {
                return Color.parseColor(modalitiesLookup.get(baseModality).getColor());
            }
        }

        return context.getResources().getColor(R.color.primary_branding_color);
    }

    /**
     * Checks whether a given type is known.
     *
     * @param type      The type to look for (e.g. ICE)
     * @return          A boolean telling if the type is known
     */
    public static boolean isKnownModality(String type) {
        HashMap<String, SubModalities> subModalitiesLookup = getConfiguration().getSubModalitiesLookup();
        HashMap<String, Modalities> modalitiesLookup = getConfiguration().getModalitiesLookup();

        String baseType;
        // A null type is accepted. It counts as known only if null was stored as a key.
        if (type != null && type.contains("/")) {
            baseType = type.substring(0, type.indexOf("/"));
        } else {
            baseType = type;

        }
        if (subModalitiesLookup.containsKey(type)) {
            return true;
        } else return modalitiesLookup.containsKey(baseType);
    }

    /**
     * Returns the translated string for a given type.
     *
     * @param type      The type ID string of the type
     * @return          The localized string for the type or the type ID itself if no localization exists
     */
    public static String getLocalizedNameForModalType(String type) {
        String typeName;

        if(type.contains("/")) {
            // split drops trailing empty parts, so "bus/" has length 1 and is treated as a plain
            // modality. For "bus/express/x" only "bus" and "express" are used.
            String[] typeString = type.split("/");
            String modality = typeString[0];
            if(typeString.length > 1) {
            	typeName = SubModalities.getLocalizedSubmodalityName(modality, typeString[1]);
            } else {
            	typeName = Modalities.getLocalizedModalityName(modality);
            }
        } else {
            typeName = Modalities.getLocalizedModalityName(type);
        }
        return typeName;
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

}
