package de.quavatra.realtime.app.util;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RemoteViews;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.contentprovider.BookmarkWidgetProvider;
import de.quavatra.realtime.app.model.WidgetRow;
import de.quavatra.realtime.app.service.BookmarkWidgetUpdateService;
import de.quavatra.realtime.app.service.WidgetService;
import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Static helpers that build and push RemoteViews for the bookmark widgets. Methods taking
 * widgetIds read widgetIds[0], so the array must hold at least one id or they throw
 * ArrayIndexOutOfBoundsException.
 */
public class WidgetHelper {

  private static final String TAG = WidgetHelper.class.getName();
  public static String REFRESH_IMMEDIATELY_ACTION = "refresh_immediately";
  public static String LAUNCH_SETTINGS_ACTION = "launch_settings";
  /**
   * Held in memory only and never written to preferences, so it is false again after the process
   * restarts.
   */
  private static boolean isRefreshedByLeavingTheApp;

  /**
   * Whether the widget is refreshed after leaving the app
   *
   * @return whether the widget is refreshed after leaving the app
   */
  public static boolean isRefreshedByLeavingTheApp() {
    return isRefreshedByLeavingTheApp;
  }

  /**
   * Set the value whether the widget is refreshed after
   * leaving the app and the context to obtain the shared preferences
   *
   * @param isRefreshedByLeavingTheApp whether the widget is refreshed after
   *                                   leaving the app
   * @param context                    the context to obtain the shared preferences
   */
  public static void setIsRefreshedByLeavingTheApp(Context context,
                                                   boolean isRefreshedByLeavingTheApp) {

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

    // Clearing the flag is always allowed, but setting it to true only happens while the
    // "is_widget_active" preference is true. Otherwise the call leaves the flag unchanged.
    if (!isRefreshedByLeavingTheApp ||
        sharedPreferences.getBoolean("is_widget_active", false)) {
      WidgetHelper.isRefreshedByLeavingTheApp = isRefreshedByLeavingTheApp;
    }
  }

  /**
   * Initializes a row for a stop with a header row type
   *
   * @param stop the stop info representing a stop
   * @return a row of a stop
   */
  static WidgetRow createStopRow(UraStopInformationResponse stop) {
    WidgetRow row = new WidgetRow();
    row.setPrimaryInfo(stop.getStopPointName());
    row.setType(WidgetRow.RowType.HEADER);
    row.setTag(stop);
    return row;
  }

  /**
   * Initializes a bare footer row
   *
   * @param message the message to be set in the footer row
   * @return a footer row with a given message
   */
  static WidgetRow createFooterRow(final String message) {
    WidgetRow row = new WidgetRow();
    row.setType(WidgetRow.RowType.FOOTER);
    row.setPrimaryInfo(message);
    return row;
  }

  /**
   * Initializes a body row containing the prediction
   *
   * @param prediction the prediction shown in the row
   * @return a body row containing the prediction
   */
  static WidgetRow createPredictionRow(Context context, UraPredictionResponse prediction) {
    WidgetRow row = new WidgetRow();
    row.setType(WidgetRow.RowType.BODY);
    row.setIconText(prediction.getLineName());

    String primaryInfoString = prediction.getDestinationText();
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // The user's stored choice wins. The configuration value is used only while the user has never
    // set this preference.
    boolean isUsersChoiceUseStopPointIndicatorWidget = sharedPreferences
        .getBoolean(context.getString(R.string.pref_show_stoppoint_indicator_widget),
            Configuration.getConfiguration().getWidget().getShowStoppointIndicatorWidget());

    if (StringUtils.isNonVoid(prediction.getStopPointIndicator()) &&
        isUsersChoiceUseStopPointIndicatorWidget &&
        Configuration.getConfiguration().getAppearance().isStopPointIndicatorForStopPointDepartureEnabled()) {
      primaryInfoString = primaryInfoString + " (" + prediction.getStopPointIndicator() + ")";
    }

    row.setPrimaryInfo(primaryInfoString);

    row.setSecondaryInfo(TimeConversionUtils.convertTimeInMillisToString(context, prediction.getEstimatedTime()));
    row.setInfoIconVisibility(PredictionTimeIconUtils.isRealtimeIconVisible(prediction));
    return row;
  }

  /**
   * Triggers the update of list view in the {@link BookmarkWidgetProvider}.
   *
   * @param context   Context object.
   * @param widgetIds List of Ids of bookmark widget.
   */
  public static void updateBookmarkWidgetListView(Context context, final int[] widgetIds) {

    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    RemoteViews widgetView = setupBookmarkWidgetListView(context, widgetIds);
    // Only the first widget id receives the new RemoteViews, while the list data change below is
    // signalled to every id.
    appWidgetManager.updateAppWidget(widgetIds[0], widgetView);
    appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.widget_listView);
  }

  /**
   * Returns list view for Bookmark widget
   *
   * @param context   Context object.
   * @param widgetIds List of Ids of bookmark widget.
   *
   * @return RemoteViews
   */
  public static RemoteViews setupBookmarkWidgetListView(Context context, final int[] widgetIds) {

    if (Log.D) {
      Log.d(TAG, "setupBookmarkWidgetListView()");
    }

    Intent intent = new Intent(context, WidgetService.class);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[0]);
    // Turning the intent into its own data URI makes intents that differ only by widget id compare
    // as different. Without it, the system could hand one list adapter to several widgets.
    intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

    RemoteViews cellView = setupBookmarkWidget(context, widgetIds);
    cellView.setRemoteAdapter(widgetIds[0], R.id.widget_listView, intent);

    return cellView;
  }

  /**
   * Triggers the update of views in the {@link BookmarkWidgetProvider}.
   *
   * @param context   Context object.
   * @param widgetIds List of Ids of bookmark widget.
   */
  public static void updateBookmarkWidget(Context context, final int[] widgetIds) {

    RemoteViews view = setupBookmarkWidget(context, widgetIds);

    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    appWidgetManager.updateAppWidget(widgetIds[0], view);
  }

  /**
   * Returns updated Bookmark widget
   *
   * @param context   Context object.
   * @param widgetIds List of Ids of bookmark widget.
   *
   * @return RemoteViews
   */
  private static RemoteViews setupBookmarkWidget(Context context, final int[] widgetIds) {

    if (Log.D) {
      Log.d(TAG, "setupBookmarkWidget()");
    }

    // Both pending intents use request code 0 but different actions, so they stay two separate
    // pending intents. FLAG_UPDATE_CURRENT replaces the extras of an existing refresh intent with
    // the current widget ids.
    Intent refreshIntent = getIntent(context, REFRESH_IMMEDIATELY_ACTION, widgetIds);
    PendingIntent refreshPendingIntent = PendingIntent
        .getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    Intent settingsIntent = getIntent(context, LAUNCH_SETTINGS_ACTION, widgetIds);
    PendingIntent launchSettingsPendingIntent =
        PendingIntent.getBroadcast(context, 0, settingsIntent, 0);

    RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_bookmark);
    widgetView.setOnClickPendingIntent(R.id.refreshImageView, refreshPendingIntent);
    widgetView.setOnClickPendingIntent(R.id.settingsImageView, launchSettingsPendingIntent);
    // Every view built here starts with the "updating" status. The message and data-ready variants
    // overwrite it with a last-update time.
    widgetView.setTextViewText(R.id.statusTextView, context.getString(R.string.updating));

    return widgetView;
  }

  /**
   * Return {@link Intent} for the corresponding action.
   *
   * @param context   Context object.
   * @param action    String representing the name of action.
   * @param widgetIds List of Ids of bookmark widget.
   *
   * @return Intent
   */
  private static Intent getIntent(Context context, String action, final int[] widgetIds) {
    Intent intent = new Intent(context, BookmarkWidgetProvider.class);
    intent.setAction(action);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
    return intent;
  }

  /**
   * Returns ids of the bookmark widget.
   *
   * @param context Context object.
   *
   * @return ids of the bookmark widget.
   */
  public static int[] getAppWidgetIds(Context context) {

    if (Log.D) {
      Log.d(TAG, "getAppWidgetIds()");
    }

    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    return appWidgetManager
        .getAppWidgetIds(new ComponentName(context, BookmarkWidgetProvider.class));
  }

  /**
   * Updates the bookmark widget with error message.
   *
   * @param context   Context object.
   * @param widgetIds List of Ids of bookmark widget.
   * @param message   The message to show.
   */
  public static void updateBookmarkWidgetMessage(Context context, final int[] widgetIds,
                                                 String message) {
    if (Log.D) {
      Log.d(TAG, "updateBookmarkWidgetMessage()");
    }

    // Emptying the shared rows before the data change notice leaves the list with nothing to show
    // behind the message.
    BookmarkWidgetDataProvider.widgetRows.clear();

    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    RemoteViews widgetView = setupBookmarkWidgetMessage(context, widgetIds, message);

    appWidgetManager.updateAppWidget(widgetIds[0], widgetView);
    appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.widget_listView);
  }

  /**
   * Returns updated bookmark widget with error message.
   *
   * @param context   Context object.
   * @param widgetIds List of Ids of bookmark widget.
   * @param message   The message to show.
   *
   * @return RemoteViews
   */
  private static RemoteViews setupBookmarkWidgetMessage(Context context,
                                                        final int[] widgetIds,
                                                        String message) {

    if (Log.D) {
      Log.d(TAG, "setupBookmarkWidgetMessage()");
    }

    RemoteViews widgetView = setupBookmarkWidget(context, widgetIds);

    widgetView.setTextViewText(R.id.messageTextView, message);
    widgetView.setViewVisibility(R.id.messageTextView, View.VISIBLE);

    // The time shown is when this view was built, not when any data was fetched.
    String lastUpdate = TimeConversionUtils.convertTimeInMillisToDateAndTimeShort(context, System.currentTimeMillis());
    widgetView.setTextViewText(R.id.statusTextView,
        String.format(Locale.getDefault(),
            context.getResources().getString(R.string.last_update), lastUpdate));

    return widgetView;
  }

  /**
   * Triggers the update of views in the {@link BookmarkWidgetProvider}.
   *
   * @param context   Context object.
   * @param widgetIds List of Ids of bookmark widget.
   */
  public static void updateBookmarkDataReadyView(Context context, final int[] widgetIds) {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

    RemoteViews view = setupBookmarkDataReadyView(context, widgetIds);

    appWidgetManager.updateAppWidget(widgetIds[0], view);
    appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.widget_listView);
  }

  /**
   * Returns data ready view for Bookmark widget
   *
   * @param context   Context object.
   * @param widgetIds List of Ids of bookmark widget.
   *
   * @return RemoteViews
   */
  public static RemoteViews setupBookmarkDataReadyView(Context context, final int[] widgetIds) {
    if (Log.D) {
      Log.d(TAG, "setupBookmarkDataReadyView()");
    }

    RemoteViews widgetView = setupBookmarkWidgetListView(context, widgetIds);

    String lastUpdate = TimeConversionUtils.convertTimeInMillisToDateAndTimeShort(context, System.currentTimeMillis());
    widgetView.setTextViewText(R.id.statusTextView,
        String.format(Locale.getDefault(),
            context.getResources().getString(R.string.last_update), lastUpdate));
    // Hides a message left visible by an earlier message view, since both views use the same
    // layout.
    widgetView.setViewVisibility(R.id.messageTextView, View.GONE);

    return widgetView;
  }

  /**
   * Starts the {@link BookmarkWidgetUpdateService} to refresh
   * the ListView of the Bookmark Widgets.
   *
   * @param context Context object.
   */
  public static void immediateRefresh(@Nullable Context context) {
    if (Log.D) {
      Log.d(TAG, "immediateRefresh()");
    }

    if (context != null) {
      Intent serviceIntent = new Intent(context, BookmarkWidgetUpdateService.class);
      // The service is started even when no bookmark widget exists, with an empty id array in that
      // case.
      serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, getAppWidgetIds(context));
      context.startService(serviceIntent);
    }
  }

  /**
   * Save the stops of widget visible in departure list in the preference.
   *
   * @param context  Context object.
   * @param stopList list of all {@link UraStopInformationResponse} bookmark.
   */
  public static void editWidgetVisibleStops(Context context, List<UraStopInformationResponse> stopList) {
    String[] stopIds = new String[stopList.size()];

    for (int i = 0; i < stopList.size(); i++) {
      stopIds[i] = stopList.get(i).getStopId();
    }

    // Duplicate stop ids collapse into one entry and list order is lost. An empty list stores an
    // empty set.
    Set<String> stopIdSet = new HashSet<>(Arrays.asList(stopIds));

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

    SharedPreferences.Editor editor = sp.edit();
    editor.putStringSet(context.getString(R.string.pref_widget_visible_stops_key), stopIdSet);
    editor.apply();
  }
}
