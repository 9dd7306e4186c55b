/*
 * Adapts the text search of StaticMapDataFacadeSync to StopPoint results, using a facade built
 * from the given context. queryString keeps the facade's order and converts each result with
 * StopPoint.fromStopInfo. It returns null when the facade returns null, which happens when there
 * is no context.
 */
package de.quavatra.realtime.app.contentprovider;

import android.content.Context;

import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.ura.response.data.StopPoint;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.ArrayList;
import java.util.List;

public class StaticMapDataFacadeSyncUra3StopPointWrapper
	{
	private static final String TAG =
		StaticMapDataFacadeSyncUra3StopPointWrapper.class.getName();

	private final StaticMapDataFacadeSync staticMapDataFacadeSync;

	public StaticMapDataFacadeSyncUra3StopPointWrapper(final Context context)
		{
		super();
		this.staticMapDataFacadeSync = new StaticMapDataFacadeSync(context);
		}

	/**
	 * When beLessExact is false, every match is returned.
	 */
	public ArrayList<StopPoint> queryString(
			final String queryString,
			final boolean beLessExact)
		{
		if (Log.D)
			{
			Log.d(TAG, "queryString() - queryString: " + queryString);
			}

		final List<UraStopInformationResponse>
		stopPointsFromLocationSearch =
			this.staticMapDataFacadeSync.queryString(queryString);

		ArrayList<StopPoint> stopPoints = null;

		if (stopPointsFromLocationSearch != null)
			{
			stopPoints =
				new ArrayList<StopPoint>(stopPointsFromLocationSearch.size());

			// With 25 matches and a configured autocomplete maximum of 10, only the first 10 in
			// the facade's order are converted.
			final int size = stopPointsFromLocationSearch.size();
			// limit the number of results for autocomplete searches
			final int limit =
				beLessExact
					? Math
							.min(
									size,
									Configuration
										.getConfiguration()
										.getSearch()
										.getMaxNumberOfLocationAutocompleteSearchResults())
					: size;

			for (int i = 0; i < limit; ++i)
				{
				stopPoints.add(StopPoint.fromStopInfo(
						stopPointsFromLocationSearch.get(i)));
				}
			}
		return stopPoints;
		}

	}
