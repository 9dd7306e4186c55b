/*
 * Holds "near me" defaults: result and departure counts, which have getters and setters, and two
 * radii in metres, which have getters only. Unset values read as 0.
 */
package de.quavatra.realtime.app.util.configuration;

public class NearMeConfig implements ConfigEntity {
    private int defaultNumberOfResults;
    private int defaultNumberOfDepartures;
    private int defaultRadiusInMeter;
    private int hugeRadiusInMeter;

    public int getDefaultNumberOfResults() {
        return defaultNumberOfResults;
    }

    public void setDefaultNumberOfResults(int defaultNumberOfResults) {
        this.defaultNumberOfResults = defaultNumberOfResults;
    }

    public int getDefaultNumberOfDepartures() {
        return defaultNumberOfDepartures;
    }

    public void setDefaultNumberOfDepartures(int defaultNumberOfDepartures) {
        this.defaultNumberOfDepartures = defaultNumberOfDepartures;
    }

    /**
     * This class has no setter for either radius, so both read 0 unless assigned some other way.
     */
    public int getDefaultRadiusInMeter() {
        return defaultRadiusInMeter;
    }

    public int getHugeRadiusInMeter() {
        return hugeRadiusInMeter;
    }
}
