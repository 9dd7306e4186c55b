package de.quavatra.realtime.app.util;

import de.quavatra.realtime.app.ura.query.Ura3JourneyQuery;

/**
 * Told when the journey search settings start or stop a journey query, and when it is finished.
 */
public interface OnJourneyQueryStartedListener {

    void startQuery(Ura3JourneyQuery query);

    void stopQuery();

    void onQueryFinished();
}
