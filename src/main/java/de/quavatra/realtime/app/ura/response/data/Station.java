/*
 * A Location marking a station, with a free-text subtype; the constructor tags it with the type
 * string "Station".
 */
package de.quavatra.realtime.app.ura.response.data;

public class Station extends Location {
    private String stationSubtype;

    public Station() {
        setType(Station.class.getSimpleName());
    }

    public String getStationSubtype() {
        return stationSubtype;
    }

    public void setStationSubtype(String stationSubtype) {
        this.stationSubtype = stationSubtype;
    }

}
