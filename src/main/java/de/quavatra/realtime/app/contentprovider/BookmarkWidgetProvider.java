/*
 * Drives the bookmark home-screen widget. onEnabled and onDisabled keep a preference flag
 * recording whether the widget is placed, and onEnabled also stores the bookmarked stops as
 * visible and forces a refresh. onUpdate either shows the data-ready view, when WidgetHelper
 * reports that the refresh came from leaving the app, or schedules BookmarkWidgetUpdateService
 * every two minutes and shows the list view. onReceive handles the widget's refresh and settings
 * actions after the framework callbacks.
 */
package de.quavatra.realtime.app.contentprovider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.SettingsActivity;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.service.BookmarkWidgetUpdateService;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.util.BookmarkWidgetDataProvider;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.WidgetHelper;

import java.util.List;

/**
 * Responsible for handling broadcast events from the {@link android.appwidget.AppWidgetManager}.
 * <p>
 * It will also schedule the update service BookmarkWidgetUpdateService to run
 * repeatedly.
 */

public class  BookmarkWidgetProvider extends AppWidgetProvider {
    private static final String TAG = BookmarkWidgetProvider.class.getName();

    /**
     * Two minutes in milliseconds: 2 * 60 * 1000 = 120000.
     */
    private final static long UPDATE_INTERVAL = 2 * 60 * 1000;

    /**
     * True after onEnabled and false after onDisabled.
     */
    public static final String IS_BOOKMARK_WIDGET_ACTIVE = "is_widget_active";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        if(Log.D) Log.d(TAG, "onEnabled()");
        //update the widget visible stops List in application preferences
        WidgetHelper.editWidgetVisibleStops(context, BookmarksManager.getManager().getStopPoints());
        //sets that the widget is active
        setWidgetActive(context, true);
        //updates immediately the widget content
        WidgetHelper.immediateRefresh(context);
    }

    /**
     * apply writes to disk in the background, but later reads through the same preferences see the
     * new value at once.
     */
    private void setWidgetActive(Context context, boolean isActive){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_BOOKMARK_WIDGET_ACTIVE, isActive);
        editor.apply();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if(Log.D) Log.d(TAG, "onUpdate()");
        //if the widget was refreshed by leaving the app
        if(WidgetHelper.isRefreshedByLeavingTheApp()) {
            // This branch schedules no alarm and does not call the superclass onUpdate.
            updateWidget(context, appWidgetIds, true);
        }else {
            //normal update process every 2 minutes
            Intent intent = new Intent(context, BookmarkWidgetUpdateService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each
                // call, carrying the latest widget ids. The cancel just before it therefore
                // removes the alarm set by an earlier update instead of stacking a second one.
                PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                am.cancel(pi);
                // An RTC alarm fires by wall-clock time without waking the device; it fires once
                // right away and then every UPDATE_INTERVAL.
                am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), UPDATE_INTERVAL, pi);
            }
            updateWidget(context, appWidgetIds, false);
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    /**
     * dataReady only matters when there is at least one bookmark and at least one selected stop.
     * Otherwise the shared widget rows are cleared and a message is shown, and the no-bookmarks
     * message takes precedence.
     */
    private void updateWidget(Context context, int[] appWidgetIds, boolean dataReady){
        BookmarkWidgetDataProvider dataProvider = new BookmarkWidgetDataProvider(context);
        List<UraStopInformationResponse>  bookmarkList = BookmarksManager.getManager().getStopPoints();
        List<UraStopInformationResponse>  visibleBookmarkList = dataProvider.getSelectedStopPoints();

        if (bookmarkList.size() == 0) {
            BookmarkWidgetDataProvider.widgetRows.clear();
            WidgetHelper.updateBookmarkWidgetMessage(context, appWidgetIds,
                    context.getResources().getString(R.string.no_bookmarks_footer));
        }else if(visibleBookmarkList.size() == 0){
            BookmarkWidgetDataProvider.widgetRows.clear();
            WidgetHelper.updateBookmarkWidgetMessage(context, appWidgetIds,
                    context.getResources().getString(R.string.no_selected_stop_widget_message));
        }else{
            if (dataReady) {
                //display data ready view
                WidgetHelper.updateBookmarkDataReadyView(context, appWidgetIds);
            } else {
                //display the listView
                WidgetHelper.updateBookmarkWidgetListView(context, appWidgetIds);
            }
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget actions to onUpdate, onEnabled and
        // onDisabled, so those run before the custom actions below are checked.
        super.onReceive(context, intent);
        if(Log.D) Log.d(TAG, "onReceive()");
        if(intent.getAction() != null) {
            if (intent.getAction().equals(WidgetHelper.REFRESH_IMMEDIATELY_ACTION)) {
                WidgetHelper.immediateRefresh(context);
            }
            if (intent.getAction().equals(WidgetHelper.LAUNCH_SETTINGS_ACTION)) {
                // A receiver context is not an activity, so NEW_TASK is needed; SINGLE_TOP reuses
                // the settings screen when it is already on top.
                context.startActivity(new Intent(context, SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    @Override
    public void onDisabled(Context context) {
        if(Log.D) Log.d(TAG, "onDisabled()");
        setWidgetActive(context, false);
        super.onDisabled(context);
    }
}
