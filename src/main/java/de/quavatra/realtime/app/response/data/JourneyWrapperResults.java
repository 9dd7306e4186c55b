/*
 * Wraps each journey of a journey result set through JourneyWrapper.getJourneyWrapperForJourney
 * once, when the object is built, and keeps both the source results and the wrapper list for later
 * reads.
 */
package de.quavatra.realtime.app.response.data;

import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.ura.response.data.Journey;
import de.quavatra.realtime.app.ura.response.data.JourneyResults;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;

import java.util.ArrayList;
import java.util.List;

public class JourneyWrapperResults extends UraResponseEntity {

  //---
  // Members
  //---
  private JourneyResults journeyResults;
  private List<JourneyWrapper> resultList;


  //---
  // Creation.
  //---
  public JourneyWrapperResults(JourneyResults journeyResults) {
    this.journeyResults = journeyResults;
    resultList = new ArrayList<JourneyWrapper>();
    for (Journey currJourney : this.journeyResults.getResultList()) {
      JourneyWrapper currJourneyWrapper = JourneyWrapper.getJourneyWrapperForJourney(currJourney);
      // Journeys for which no wrapper is returned are dropped, so getResultCount can be lower than
      // the source count; the wrappers keep the source order.
      if (currJourneyWrapper != null) {
        resultList.add(currJourneyWrapper);
      }
    }
  }


  //---
  // Main public functions
  //---
  public List<JourneyWrapper> getResultList() {
    return resultList;
  }

  public int getResultCount() {
    return resultList.size();
  }

  public JourneyResults getJourneyResults() {
    return journeyResults;
  }

}
