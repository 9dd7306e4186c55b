/*
 * Refreshes bookmark home-screen widgets when started with widget ids. It shows a message when no
 * stops are bookmarked, a different message when none are selected for the widget, and otherwise
 * redraws the widgets and starts an asynchronous fetch for the selected stops through
 * BookmarkWidgetDataProvider. In the fetch case the service is the provider's listener, and each
 * callback updates the widgets and stops the service, using the context and widget ids stored by
 * onStartCommand.
 */
package de.quavatra.realtime.app.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.model.WidgetRow;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.util.BookmarkWidgetDataProvider;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.WidgetHelper;

import java.util.ArrayList;
import java.util.List;

public class BookmarkWidgetUpdateService extends Service implements BookmarkWidgetDataProvider.BookmarkWidgetDataProviderListener {

  //---
  // Static fields
  //---
  private static final String TAG = BookmarkWidgetUpdateService.class.getName();

  //---
  // Members
  //---
  private Context context = null;
  /**
   * Holds the widget ids from the latest start command; callbacks read this field, so a later
   * start changes which widgets a pending fetch redraws.
   */
  private int[] appWidgetIds;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Log.D) {
      Log.d(TAG, "onStartCommand()");
    }
    context = getApplicationContext();
    if (intent != null && context != null) {
      // Get all ids.
      appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
      // Without widget ids there is nothing to update, so no bookmarks are read and nothing is
      // fetched.
      if (appWidgetIds == null || appWidgetIds.length == 0) {
        return super.onStartCommand(intent, flags, startId);
      }

      final BookmarkWidgetDataProvider bookmarkWidgetDataProvider = new BookmarkWidgetDataProvider(context);

      // The bookmark check runs before the selection check, so with nothing bookmarked the user
      // sees that message rather than the no-selection one.
      final List<UraStopInformationResponse> allAvailableStopPoints = BookmarksManager.getManager().getStopPoints();
      final List<UraStopInformationResponse> selectedStops = bookmarkWidgetDataProvider.getSelectedStopPoints();

      // how to handle the message that no bookmarks are available.
      if (allAvailableStopPoints.size() == 0) {
        // Reset data.
        BookmarkWidgetDataProvider.widgetRows.clear();

        // The static rows were emptied just before, so rows left from an earlier fetch are dropped
        // when the message is drawn.
        String message = context.getResources().getString(R.string.no_bookmarks_footer);
        WidgetHelper.updateBookmarkWidgetMessage(context, appWidgetIds, message);
        return super.onStartCommand(intent, flags, startId);
      }

      // how to handle the message that no stops are selected for the widget.
      if (selectedStops.size() == 0) {
        // Reset data.
        BookmarkWidgetDataProvider.widgetRows.clear();

        String message = context.getResources().getString(R.string.no_selected_stop_widget_message);
        WidgetHelper.updateBookmarkWidgetMessage(context, appWidgetIds, message);
        return super.onStartCommand(intent, flags, startId);
      }

      // The widgets are redrawn before the fetch is started, ahead of any listener callback.
      WidgetHelper.updateBookmarkWidget(context, appWidgetIds);

      // start the data provider.
      bookmarkWidgetDataProvider.setListener(this);
      // The listener is set before fetching starts, since the outcome comes back through these
      // callbacks, which are what call stopSelf on this path.
      bookmarkWidgetDataProvider.startFetchingDataForStops(selectedStops);

      // The service is stopped by the listener callbacks below once the results arrive.

    } else {
      return super.onStartCommand(null, flags, startId);
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }


  //---
  // BookmarkWidgetDataProvider listener functions
  //---
  @Override
  public void onDataReady(ArrayList<WidgetRow> widgetRowList) {
    if (Log.D) {
      Log.d(TAG, "onDataReady()");
    }
    if (context != null) {
      WidgetHelper.updateBookmarkDataReadyView(context, appWidgetIds);
    }
    // The service stops after every outcome the provider reports, whether data or failure.
    stopSelf();
  }

  @Override
  public void onFailWithNoResponse() {
    if (Log.D) {
      Log.d(TAG, "onFailWithNoResponse()");
    }
    // A missing response and a missing connection each show their own message text on the same
    // widget ids.
    String message = context.getResources().getString(R.string.no_ura_data_available_message);
    WidgetHelper.updateBookmarkWidgetMessage(context, appWidgetIds, message);
    stopSelf();
  }

  @Override
  public void onFailWithNoInternetConnection() {
    if (Log.D) {
      Log.d(TAG, "onFailWithNoInternetConnection()");
    }
    String message = context.getResources().getString(R.string.no_network_available_message);
    WidgetHelper.updateBookmarkWidgetMessage(context, appWidgetIds, message);
    stopSelf();
  }

}
