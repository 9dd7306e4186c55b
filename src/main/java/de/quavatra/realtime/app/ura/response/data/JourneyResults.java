/*
 * Search results of type Journey with one extra field, a maximum journey duration in seconds that
 * starts at Integer.MAX_VALUE until set. equals needs the same runtime class, then the inherited
 * SearchResults comparison through appendSuper, then an equal maximum duration.
 */
package de.quavatra.realtime.app.ura.response.data;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class JourneyResults extends SearchResults<Journey> {

    private int maxJourneyDurationInS = Integer.MAX_VALUE;
    

    public int getMaxJourneyDurationInS() {
        return maxJourneyDurationInS;
    }

    public void setMaxJourneyDurationInS(int maxJourneyDurationInS) {
        this.maxJourneyDurationInS = maxJourneyDurationInS;
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        JourneyResults searchResults = (JourneyResults) other;

        return new EqualsBuilder()
                .appendSuper(super.equals(other))
                .append(getMaxJourneyDurationInS(), searchResults.getMaxJourneyDurationInS())
                .isEquals();
    }

}
