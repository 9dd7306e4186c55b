/*
 * A journey trip element that also carries a path data source string and a PathData object with
 * route geometry and instructions. equals first requires the exact same runtime class, then
 * everything JourneyTripElement compares, then both of the added fields.
 */
package de.quavatra.realtime.app.ura.response.data;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class IndividualTrip extends JourneyTripElement {

    private String pathDataSource;
    private PathData pathData;

    public String getPathDataSource() {
        return pathDataSource;
    }

    public void setPathDataSource(String pathDataSource) {
        this.pathDataSource = pathDataSource;
    }

    public PathData getPathData() {
        return pathData;
    }

    public void setPathData(PathData pathData) {
        this.pathData = pathData;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        IndividualTrip individualTrip = (IndividualTrip) other;

        // PathData is compared through its own equals, so two trips whose routes differ in any
        // single instruction or coordinate are unequal.
        return new EqualsBuilder()
                .appendSuper(super.equals(other))
                .append(getPathDataSource(), individualTrip.getPathDataSource())
                .append(getPathData(), individualTrip.getPathData())
                .isEquals();
    }

}
