/*
 * Base for the pieces of a journey, holding a duration in seconds that starts at Integer.MAX_VALUE
 * until set. Equality needs the same runtime class, equal inherited fields and an equal duration;
 * JourneyTripElement chains into this comparison through appendSuper.
 */
package de.quavatra.realtime.app.ura.response.data;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class JourneyElement extends UraResponseEntity {

    private int durationInS = Integer.MAX_VALUE;

    public int getDurationInS() {
        return durationInS;
    }

    public void setDurationInS(int durationInS) {
        this.durationInS = durationInS;
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        JourneyElement journeyElement = (JourneyElement) other;

        return new EqualsBuilder()
                .appendSuper(super.equals(other))
                .append(getDurationInS(), journeyElement.getDurationInS())
                .isEquals();
    }

}
