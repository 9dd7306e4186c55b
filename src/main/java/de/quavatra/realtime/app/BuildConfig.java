package de.quavatra.realtime.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.quavatra.realtime.app.london";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "londonBase";
    public static final int VERSION_CODE = 263;
    public static final String VERSION_NAME = "3.4.2";
    public static final String FLAVOR_client = "london";
    public static final String FLAVOR_settings = "base";
    public static final String HOCKEY_APP_ID = "HOCKEY_APP_ID_PLACEHOLDER";
    public static final String SEARCH_SUGGESTION_PROVIDER_AUTHORITY = "de.quavatra.realtime.app.london.SearchSuggestion";
    public static final String STATIC_MAP_DATA_PROVIDER_AUTHORITY = "de.quavatra.realtime.app.london.StaticMapData";
}
