/*
 * Keeps recent journey search presets as one JSON list in the default SharedPreferences, newest
 * first and capped by the configured history size. Every public operation reads the whole list,
 * changes it and writes it back with Gson. Duplicates are detected through the presets' equals
 * method.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.google.gson.Gson;

import de.quavatra.realtime.app.model.bookmarks.JourneySearchPreset;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to get, add, and modify the journey search history.
 */
public class JourneySearchHistory {

    private static final String TAG = JourneySearchHistory.class.getName();
    private static final String JOURNEY_SEARCH_HISTORY = "JourneySearchHistory";

    @NonNull
    public static List<JourneySearchPreset> getSearchHistory(Context context) {
        if (Log.V) {
            Log.v(TAG, "getSearchHistory()");
        }
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String jsonHistory = sharedPrefs.getString(JOURNEY_SEARCH_HISTORY, "");
        final List<JourneySearchPreset> history = LocalJsonHelper.getJourneySearchPresetsFromJson(jsonHistory);
        // A null result from the JSON helper is replaced by a new empty list, so callers never
        // receive null.
        if (history == null) {
            return new ArrayList<>();
        }
        return history;
    }

    public static void append(Context context, JourneySearchPreset requestedPreset) {
        if (Log.V) {
            Log.v(TAG, "append()");
        }
        List<JourneySearchPreset> searchHistory = getSearchHistory(context);
        // A preset already present is moved to the front instead of being added a second time.
        // That branch reloads the list itself and does not reapply the size limit.
        if (searchHistory.contains(requestedPreset)) {
            moveToTop(context, requestedPreset);
        } else {
            searchHistory.add(0, requestedPreset);
            // Oldest entries are dropped until the list fits the limit. For example, with a limit of 5, five
            // entries plus a new one make 6, and the last is removed. A list already above a
            // lowered limit is trimmed down to it.
            while (searchHistory.size() > Configuration.getConfiguration().getRouting().getNumberOfSearchHistories()) {
                searchHistory.remove(searchHistory.size() - 1);
            }
            save(context, searchHistory);
        }
    }

    /**
     * For example, [A, B, C] with C requested becomes [C, A, B]. A preset already at position 0,
     * or not found (-1), leaves the order unchanged, but the list is still saved.
     */
    private static void moveToTop(Context context, JourneySearchPreset requestedPreset) {
        if (Log.V) {
            Log.v(TAG, "moveToTop()");
        }
        List<JourneySearchPreset> searchHistory = getSearchHistory(context);
        int position = searchHistory.indexOf(requestedPreset);
        if (position > 0) {
            searchHistory.remove(position);
            searchHistory.add(0, requestedPreset);
        }
        save(context, searchHistory);
    }

    private static void save(Context context, List<JourneySearchPreset> history) {
        if (Log.V) {
            Log.v(TAG, "save()");
        }
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        // The whole stored list is replaced. apply() writes to disk asynchronously, but updates
        // the in-memory preferences at once, so a following getSearchHistory already sees the
        // change.
        editor.putString(JOURNEY_SEARCH_HISTORY, new Gson().toJson(history));
        editor.apply();
    }

    /**
     * Stores an empty JSON list rather than removing the key.
     */
    public static void removeAllSearchHistories(Context context) {
        if (Log.V) {
            Log.v(TAG, "removeAllSearchHistories()");
        }
        List<JourneySearchPreset> searchHistory = getSearchHistory(context);
        searchHistory.clear();
        save(context, searchHistory);
    }
}
