/*
 * Assembles the rows shown by the bookmark widget. getSelectedStopPoints narrows the bookmarked
 * stops to those whose ids are stored in the default shared preferences. For each stop,
 * startFetchingDataForStops adds a stop row to newWidgetRows and starts a separate prediction
 * fetch. Each completion callback inserts prediction or footer rows right after the matching stop
 * row. When the callback count equals the number of stops, the buffer is copied into the static
 * widgetRows and passed to the listener. setListener must be called first, because every callback
 * calls the listener directly.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.model.WidgetRow;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class BookmarkWidgetDataProvider implements
		UraWidgetPredictionResponseProvider.PredictionsProviderListener {

	/**
	 * Static, so it is shared by every instance; it is replaced with a new list rather than
	 * changed in place.
	 */
	public static ArrayList<WidgetRow> widgetRows = new ArrayList<WidgetRow>();
	private ArrayList<WidgetRow> newWidgetRows = new ArrayList<WidgetRow>();
	private final Context context;
	private static String TAG = BookmarkWidgetDataProvider.class.getName();
	private BookmarkWidgetDataProviderListener listener;
	private List<UraStopInformationResponse> stopPoints = new ArrayList<UraStopInformationResponse>();
	/**
	 * Counts completion callbacks. Only the all-done branch resets it; the failure callbacks clear
	 * the row buffer but leave it unchanged.
	 */
	private int numberOfProcessedStops = 0;

	public BookmarkWidgetDataProvider(Context context) {
		this.context = context;
	}

	public void setListener(BookmarkWidgetDataProviderListener listener) {
		this.listener = listener;
	}

	public List<UraStopInformationResponse> getSelectedStopPoints() {
		// get all bookmarked stops
		List<UraStopInformationResponse> allStops = BookmarksManager
				.getManager().getStopPoints();
		// Works on a copy so that removals change neither the manager's list nor the loop over
		// allStops.
		List<UraStopInformationResponse> visibleStops = new ArrayList<UraStopInformationResponse>(
				allStops);

		// get selected stops from preferences
		SharedPreferences widgetPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> visibleStopsSet = widgetPreferences.getStringSet(
				context.getString(R.string.pref_widget_visible_stops_key),
				Collections.<String> emptySet());
		String[] visibleStopsStrings = visibleStopsSet
				.toArray(new String[] {});

		// remove all stops from the list, that are not selected
		for (int i = 0; i < allStops.size(); i++) {
			boolean selected = false;
			for (String stopString : visibleStopsStrings) {
				if (allStops.get(i).getStopId().equals(stopString)) {
					selected = true;
					break;
				}
			}
			if (!selected) {
				// remove(Object) drops the first element equal to the unselected stop.
				visibleStops.remove(allStops.get(i));
			}
		}

		return visibleStops;
	}

	public void startFetchingDataForStops(
			List<UraStopInformationResponse> stopPoints) {
		if (Log.D)
			Log.d(TAG, "startFetchingDataForStops()");

		// Kept so the completion check can compare against its size. An empty list starts no
		// fetch, so onDataReady is not called.
		this.stopPoints = stopPoints;
		for (UraStopInformationResponse stopPoint : stopPoints) {
			// The stop row is added before its fetch starts, so the callback for that stop can
			// find it by tag.
			newWidgetRows.add(WidgetHelper.createStopRow(stopPoint));
			UraWidgetPredictionResponseProvider provider = new UraWidgetPredictionResponseProvider(
					context);
			provider.setListener(this);
			provider.startFetchingData(stopPoint);
		}
	}

	@Override
	public void didFinishProcessingUraQuery(UraStopInformationResponse stopInfo,
			ArrayList<UraPredictionResponse> predictions) {
		if (Log.D)
			Log.d(TAG, "didFinishProcessingUraQuery()");

		numberOfProcessedStops++;

		// get current index of the stop to be added
		int idx = getStopIndex(stopInfo);

		// add footer, if there is no item at all
		if (predictions.size() == 0) {
			String text = context.getResources().getString(
					R.string.no_departures_in_preview_window_short,
					String.valueOf(Configuration.getConfiguration()
							.getAppearance().getPreviewWindowInMin()));
			newWidgetRows.add(idx + 1, WidgetHelper.createFooterRow(text));
		}

		for (int i = 0; i < predictions.size(); i++) {
			UraPredictionResponse response = predictions.get(i);
			WidgetRow predictionRow = WidgetHelper.createPredictionRow(context,
					response);
			// Keeps predictions in order directly after their stop row. For example, with the stop
			// row at 3, three predictions land at 4, 5 and 6.
			newWidgetRows.add(i + idx + 1, predictionRow);
		}

		// if all stops are fetched notify the listener. This ensures, that only
		// changes to the root widget view are made, if all data is available
		if (numberOfProcessedStops == stopPoints.size()) {
			// The buffer is copied and then cleared, so the published list is unaffected by the
			// next fetch round.
			widgetRows = new ArrayList<WidgetRow>(newWidgetRows);
			newWidgetRows.clear();
			listener.onDataReady(widgetRows);
			numberOfProcessedStops = 0;
		}

	}

	private int getStopIndex(UraStopInformationResponse stopInfo) {
		int i;
		for (i = 0; i < newWidgetRows.size(); i++) {
			// Compares by identity, so stopInfo must be the same object whose row was created at
			// fetch start.
			if (newWidgetRows.get(i).getTag() == stopInfo) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void didFailWithNoResponse() {
		// On failure, partial rows are discarded and an empty list is published before the
		// listener is told.
		newWidgetRows.clear();
		widgetRows = new ArrayList<WidgetRow>(newWidgetRows);
		listener.onFailWithNoResponse();
	}

	@Override
	public void didFailWithNoInternetConnection() {
		newWidgetRows.clear();
		widgetRows = new ArrayList<WidgetRow>(newWidgetRows);
		listener.onFailWithNoInternetConnection();
	}

	public interface BookmarkWidgetDataProviderListener {
		void onDataReady(ArrayList<WidgetRow> widgetRows);

		void onFailWithNoResponse();

		void onFailWithNoInternetConnection();
	}

}
