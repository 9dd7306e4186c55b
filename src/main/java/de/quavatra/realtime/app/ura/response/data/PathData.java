/*
 * Carries route geometry as a list of coordinates plus a list of route instructions, with a
 * version number and an integer status that start at their type's largest value until set.
 * IndividualTrip holds one of these and compares it through this class's equals, which checks all
 * four fields after the inherited ones.
 */
package de.quavatra.realtime.app.ura.response.data;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class PathData extends UraResponseEntity {

    private double version = Double.MAX_VALUE;
    private int status = Integer.MAX_VALUE;
    private List<GeoCoordinate> routeGeometry;
    private List<RouteInstruction> routeInstructions;

    /**
     * Private, so other classes cannot create instances with new; the public setters still allow
     * changes once an instance exists.
     */
    private PathData() {
    }

    public double getVersion() {
        return version;
    }

    public void setVersion(double version) {
        this.version = version;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<GeoCoordinate> getRouteGeometry() {
        return routeGeometry;
    }

    public void setRouteGeometry(List<GeoCoordinate> routeGeometry) {
        this.routeGeometry = routeGeometry;
    }

    public List<RouteInstruction> getRouteInstructions() {
        return routeInstructions;
    }

    public void setRouteInstructions(List<RouteInstruction> routeInstructions) {
        this.routeInstructions = routeInstructions;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        PathData pathData = (PathData) other;

        return new EqualsBuilder()
                .appendSuper(super.equals(other))
                .append(getVersion(), pathData.getVersion())
                .append(getStatus(), pathData.getStatus())
                .append(getRouteGeometry(), pathData.getRouteGeometry())
                .append(getRouteInstructions(), pathData.getRouteInstructions())
                .isEquals();
    }

}
