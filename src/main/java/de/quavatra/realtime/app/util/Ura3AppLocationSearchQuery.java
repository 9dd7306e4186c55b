package de.quavatra.realtime.app.util;

import de.quavatra.realtime.app.ura.query.Ura3LocationSearchQuery;
import de.quavatra.realtime.app.util.configuration.Configuration;

/**
 * A location search over the location types the app's configuration names
 * (search.locationSearchTypes).
 */
public class Ura3AppLocationSearchQuery extends Ura3LocationSearchQuery {

    public Ura3AppLocationSearchQuery() {
        super();
        setSearchTypes(Configuration.getConfiguration().getSearch().getLocationSearchTypes());
    }
}
