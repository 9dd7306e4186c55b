/*
 * A journey element that connects a source and a target, both held as strings; equals adds the two
 * to the superclass comparison, and its class check keeps links of different subclasses apart.
 */
package de.quavatra.realtime.app.ura.response.data;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Links two trip elements of a journey. Source and target are the uuids of the
 * JourneyTripElements it connects.
 */
public class JourneyLinkElement extends JourneyElement {

    private String source;
    private String target;

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Because the classes must match exactly, a LineChange and a TripChange with the same
        // source and target are never equal.
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        JourneyLinkElement journeyLinkElement = (JourneyLinkElement) other;

        return new EqualsBuilder()
                .appendSuper(super.equals(other))
                .append(getSource(), journeyLinkElement.getSource())
                .append(getTarget(), journeyLinkElement.getTarget())
                .isEquals();
    }

}
