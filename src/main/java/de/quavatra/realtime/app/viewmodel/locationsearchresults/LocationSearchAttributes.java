package de.quavatra.realtime.app.viewmodel.locationsearchresults;

import de.quavatra.realtime.app.ura.response.data.Location;

import java.util.List;

/**
 * The state of a location search as the result list shows it: the query text, whether the query
 * has finished, and the locations found so far.
 */
public class LocationSearchAttributes {

    public final String queryString;
    public final boolean isQueryFinished;
    public final List<Location> results;

    public LocationSearchAttributes(String queryString, boolean isQueryFinished, List<Location> results) {
        this.queryString = queryString;
        this.isQueryFinished = isQueryFinished;
        this.results = results;
    }
}
