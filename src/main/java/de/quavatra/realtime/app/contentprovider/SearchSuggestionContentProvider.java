/*
 * Serves search-box suggestions that combine saved recent queries with live location matches. For
 * non-empty text, query takes the recent-query rows from the superclass and gathers locations from
 * the URA3 client. It falls back to the local stop data when URA3 returns null, optionally merges
 * geocoded addresses, and writes each location as a row of a MatrixCursor. The two cursors are
 * merged with the recent queries first. dataFacade is created in onCreate, so it exists before any
 * local stop query runs.
 */
package de.quavatra.realtime.app.contentprovider;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.quavatra.realtime.app.BuildConfig;
import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.drawable.LocationIconFactory;
import de.quavatra.realtime.app.ura.response.adapter.LocationAdapter;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.LocationResults;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;
import de.quavatra.realtime.app.util.AddressUtils;
import de.quavatra.realtime.app.util.GeocoderUtils;
import de.quavatra.realtime.app.util.LocationTextUtils;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.Ura3AppClient;
import de.quavatra.realtime.app.util.Ura3AppLocationSearchQuery;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.ArrayList;
import java.util.List;

public class  SearchSuggestionContentProvider extends SearchRecentSuggestionsProvider {

    public static final String TAG = SearchSuggestionContentProvider.class.getName();

    /**
     * Both setupSuggestions and the URI matcher use this value, so it must match the authority the
     * provider is declared under.
     */
    public final static String AUTHORITY = "de.quavatra.realtime.app.london.SearchSuggestion";
    private final static int SEARCH_SUGGEST = 1;
    /**
     * Recent-query storage saves each query together with a second text line; recent suggestions
     * for this authority must be saved with this same mode.
     */
    public final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;

    /**
     * The column order is fixed. handleLocationEntry adds its values in exactly this order, and
     * the recent-query cursor is requested with the same projection so that MergeCursor can stack
     * the two.
     */
    private static final String[] SEARCH_SUGGEST_COLUMNS = {
            SearchManager.SUGGEST_COLUMN_FORMAT,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            "_id",
            SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
    };

    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // The second pattern matches the suggestion path followed by one more segment, such as the
        // typed text appended to the URI.
        uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
    }

    private StaticMapDataFacadeSyncUra3StopPointWrapper dataFacade = null;

    public SearchSuggestionContentProvider() {
        // Registers the authority and mode with the superclass before it handles any query.
        setupSuggestions(AUTHORITY, MODE);
    }

    @Override
    public boolean onCreate() {
        super.onCreate();

        dataFacade = new StaticMapDataFacadeSyncUra3StopPointWrapper(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (Log.D) Log.d(TAG, "query() - " + selectionArgs[0]);

        switch(uriMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                String queryString = selectionArgs[0];
                if (Log.D) Log.d(TAG, "query() - queryString: " + queryString);
                // The superclass query returns the stored recent queries for the typed text; the
                // wrapper only replaces their icon.
                Cursor recentSuggestionsCursor = getCursorForRecentSuggestions(super.query(uri,
                        SEARCH_SUGGEST_COLUMNS,
                        selection, selectionArgs, sortOrder));
                MatrixCursor matrixCursor = new MatrixCursor(SEARCH_SUGGEST_COLUMNS);

                if (!queryString.isEmpty()) {
                    if (Log.D) Log.d(TAG, "query() - not empty: " + queryString);

                    List<Location> locationList = null;

                    // The "base" flavour never asks URA3 and goes straight to the local stop
                    // search. Otherwise an empty URA3 list is kept as it is, and only a null
                    // result falls back to local stops.
                    if(!BuildConfig.FLAVOR.equals("base"))
                        locationList = performURA3Query(queryString);

                    // If URA3 search didn't return any result, perform search for
                    // local stops
                    if(locationList == null)
                        locationList = performLocalStopQuery(queryString);

                    if (Configuration.getConfiguration().getSearch().isAddressSearchEnabled()) {
                        // perform a Google Maps query on addresses too and
                        // merge the results
                        List<Location> googleMapsQueryResults
                                = performGoogleMapsAddressQuery(queryString);
                        if(googleMapsQueryResults!= null) {
                            // Merged only when the geocoder returned a list; a null address result
                            // leaves the stop results unchanged.
                            locationList = AddressUtils.getInstance()
                                    .mergeResultList(locationList, googleMapsQueryResults);
                        }
                    }

                    if (locationList != null) {
                        if(locationList.size()>0) {
                            for (int i=0; i < locationList.size(); i++) {
                                // Passing the list index as the counter keeps _id values unique
                                // after the recent rows. With 3 recent rows, locations at indexes
                                // 0, 1 and 2 get ids 3, 4 and 5. A null entry adds no row but
                                // still uses up its index.
                                handleLocationEntry(locationList.get(i), i, matrixCursor,
                                        recentSuggestionsCursor);
                            }
                        }
                    }
                }

                // Recent queries come first, so they appear above the location matches; for empty
                // text only the recent queries are returned.
                Cursor cursors[] = { recentSuggestionsCursor, matrixCursor };
                return new MergeCursor(cursors);
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    private Cursor getCursorForRecentSuggestions(Cursor cursor) {
        if (Log.D) Log.d(TAG, "getCursorForRecentSuggestions()");

        // Every read of the icon column through this wrapper returns the recent-suggestion
        // drawable's resource id as a string, whatever value is stored, so all recent rows share
        // that icon. All other columns pass through unchanged.
        class RecentSuggestionCursorWrapper extends CursorWrapper {

            RecentSuggestionCursorWrapper(Cursor cursor) {
                super(cursor);
            }

            @Override
            public String getString(int columnIndex) {
                // The -1 check stops a column index of -1 from matching when the icon column is
                // absent and getColumnIndex also returns -1.
                if (columnIndex != -1 &&
                        columnIndex == this.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)) {
                    // Returns a resource identifier instead of a string uri
                    return String.valueOf(R.drawable.ic_recent_suggestion);
                }
                return super.getString(columnIndex);
            }
        }

        return new RecentSuggestionCursorWrapper(cursor);
    }

    private List<Location> performGoogleMapsAddressQuery(String queryText) {
        // Results are capped by the same configured maximum as the URA3 query, then converted into
        // Location objects.
        return AddressUtils.getInstance().convertToUraAddresses(GeocoderUtils.getInstance()
                .getAddressesForSearchString(queryText, Configuration
                        .getConfiguration().getSearch()
                        .getMaxNumberOfLocationAutocompleteSearchResults(),
                        getContext()));
    }

    private void handleLocationEntry(Location location, int counter, MatrixCursor matrixCursor,
                                     Cursor recentSuggestionsCursor) {
        if (Log.D) Log.d(TAG, "handleLocationEntry()");

        if (location != null){
            int imageId = LocationIconFactory.getTextViewIconResourceIdForLocation(location);
            String locationDescription = LocationTextUtils.getDescriptionText(location);
            String locationTowards = LocationTextUtils.getTowardsText(getContext(), location);
            String locationAsString = getLocationAsString(location);
            // The values follow SEARCH_SUGGEST_COLUMNS. The intent data carries the whole location
            // serialized as JSON, and the intent action is ACTION_VIEW.
            matrixCursor.addRow(new Object[] {
                    null, // no format
                    imageId, // icon1 id: use image instead of uri
                    locationDescription,
                    locationTowards,
                    locationAsString,
                    recentSuggestionsCursor.getCount() + counter,
                    Intent.ACTION_VIEW
            });
        }
    }

    @NonNull
    @Override
    public String getType(@NonNull Uri uri) {
        if (Log.D) Log.d(TAG, "getType()");

        switch (uriMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    /**
     * Serializes under the declared type UraResponseEntity, so Gson uses the registered
     * LocationAdapter rather than reflecting on the runtime class. A new Gson is built on each
     * call.
     */
    public String getLocationAsString(Location selectedLocation) {
        if (Log.V) Log.v(TAG, "getLocationAsString()");

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(UraResponseEntity.class,
                new LocationAdapter());
        Gson gson = gsonBuilder.create();

        java.lang.reflect.Type locationType = new TypeToken<UraResponseEntity>() {}.getType();
        return gson.toJson(selectedLocation, locationType);
    }

    /**
     * Perform a query in the URA3 App.
     *
     * @param queryText
     *            The query text.
     * @return
     *            Returns a list of {@link Location} which matches the query text.
     */
    private List<Location> performURA3Query(String queryText) {
        if (Log.D) Log.d(TAG, "performURA3Query()");

        Ura3AppClient ura3 = new Ura3AppClient(getContext());

        // Setup the URA3 query
        Ura3AppLocationSearchQuery query = new Ura3AppLocationSearchQuery();
        query.setMaxNumberOfResults(Configuration.getConfiguration().getSearch()
                .getMaxNumberOfLocationAutocompleteSearchResults());
        query.setSearchText(queryText);

        // The listener does nothing because startOneTimeQueryWithResults below runs the query
        // synchronously and returns its result directly.
        ura3.setQuery(query, new Ura3AppClient.OnQueryListener() {

            @Override
            public void onReadyToStartQuery() {
                //Nothing here because the query is performed synchronously
            }
        });
        UraResponseEntity entity = ura3.startOneTimeQueryWithResults();
        // Any other entity type, or null, yields null, which makes query fall back to the local
        // stop search.
        if (entity != null && entity instanceof LocationResults) {
            LocationResults locationResults = (LocationResults) entity;
            return locationResults.getResultList();
        } else {
            return null;
        }
    }

    private List<Location> performLocalStopQuery(String queryText) {
        if (Log.D) Log.d(TAG, "performLocalStopQuery()");

        ArrayList<Location> stopPoints = new ArrayList<>();
        // Copies the facade results into a fresh list, so this path returns a list, possibly
        // empty.
        stopPoints.addAll(dataFacade.queryString(queryText, true));
        return stopPoints;
    }
}
