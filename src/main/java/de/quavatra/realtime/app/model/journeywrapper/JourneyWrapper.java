/*
 * Wraps a Journey response entity and exposes its trip elements to views as a two-level index of
 * elements and steps. Steps are built on demand from each element: step 0 is the element start,
 * the middle indices are halts or route instructions, and the last index is the element end. The
 * time-based queries for the current and following element or step, progress and update urgency
 * scan these steps and compare best departure and arrival times against a time the caller passes
 * in. Instances come from the static factory, which rejects implausible journeys, and most simple
 * getters delegate straight to the wrapped Journey.
 */
package de.quavatra.realtime.app.model.journeywrapper;

import de.quavatra.realtime.app.ura.response.data.IndividualTrip;
import de.quavatra.realtime.app.ura.response.data.Journey;
import de.quavatra.realtime.app.ura.response.data.JourneyElement;
import de.quavatra.realtime.app.ura.response.data.JourneyLinkElement;
import de.quavatra.realtime.app.ura.response.data.JourneyTripElement;
import de.quavatra.realtime.app.ura.response.data.LineChange;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.Message;
import de.quavatra.realtime.app.ura.response.data.Prediction;
import de.quavatra.realtime.app.ura.response.data.PublicTransportTrip;
import de.quavatra.realtime.app.ura.response.data.TextMessage;
import de.quavatra.realtime.app.ura.response.data.TripChange;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.HashMap;
import java.util.List;

/**
 * This class wraps a {@link Journey} object and exposes an interface that can be used by Views
 * to show an itinerary to the user.
 * 
 */
public class JourneyWrapper extends UraResponseEntity {

	private static final String LOG_TAG = JourneyWrapper.class.getName();

	/**
	 * Set once in the constructor and never null afterwards, because the constructor rejects null;
	 * every query reads the element and link lists from it.
	 */
	private final Journey journey;

	/**
	 * Held only for views through its getter and setter; none of the step or time logic here reads
	 * it.
	 */
	private TextMessage displayMessage;

	/**
	 * Starts from the journey's server time in the constructor and changes afterwards only through
	 * the setter; the time queries take their time as a parameter instead of reading this field.
	 */
	private long currentTimeInUnixEpochMillis;

	/**
	 * This enum describes how urgently the internal representation of a
	 * {@link Journey} should be updated.
	 * 
	 */
	public static enum UpdateUrgency {
		/**
		 * Returned by getUpdateUrgency, ordered from a start that is still far away, through the
		 * active journey, to after its end.
		 */
		MORE_THAN_24_H, LESS_THAN_24_H, LESS_THAN_1_H, ACTIVE, FINISHED;
	}

	/**
	 * Used internally to choose between the public transport and individual trip step logic;
	 * UNKNOWN_JOURNEY_ELEMENT_TYPE makes the step counts come out as -1.
	 */
	enum JourneyElementType {
		PUBLIC_TRANSPORT_TRIP, INDIVIDUAL_TRIP, UNKNOWN_JOURNEY_ELEMENT_TYPE;
	}

	/**
	 * An IndexPath points to a certain {@link JourneyStep} in the {@link List} of
	 * {@link JourneyElement}s kept by this class
	 */
	public class IndexPath {

		/**
		 * Index into the journey's trip element list.
		 */
		public final int elementIndex;
		/**
		 * Step within that element, where 0 is the start and stepCount - 1 is the end.
		 */
		public final int stepIndex;

		/**
		 * IndexPath is a non-static inner class, so each instance also keeps a reference to the
		 * wrapper that created it.
		 */
		public IndexPath(int elementIndex, int stepIndex) {
			this.elementIndex = elementIndex;
			this.stepIndex = stepIndex;
		}

	}

	protected JourneyWrapper(Journey journey) {
		if (Log.V)
			Log.v(LOG_TAG, "new JourneyWrapper()");

		if (journey == null) {
			// Only the factory and copy() call this constructor; the factory runs the plausibility
			// check first, but copy() does not.
			throw new IllegalArgumentException("You " + "may not create a wrapper for a null object.");
		}

		this.journey = journey;
		// At this point the field still holds its default of 0, so the stored value is the
		// journey's server time whenever that time is non-negative.
		currentTimeInUnixEpochMillis = Math.max(this.currentTimeInUnixEpochMillis,
		        this.journey.getCurrentServerTimeInUnixEpochMillis());
	}

	/**
	 * This is the static factory method for this class. It ensures that the
	 * data is wrapped as a plausible {@link Journey} object before the object
	 * is constructed.
	 * 
	 * @param journey
	 *            The journey to wrap
	 * @return The configured JourneyWrapper, or <code>null</code>, if the data
	 *         is implausible
	 */
	public static JourneyWrapper getJourneyWrapperForJourney(Journey journey) {
		// Returns null instead of throwing when the data fails the checks, so callers must
		// null-check the result.
		return checkJourneyForPlausibility(journey) ? new JourneyWrapper(journey) : null;
	}

	private static boolean checkJourneyForPlausibility(Journey journey) {
		if (Log.V)
			Log.v(LOG_TAG, "checkJourneyForPlausibility()");

		// A journey that is unknown to the server is accepted without
		// further checks.
		if (journey.getStatus() == Journey.Status.UnknownId) {
			// An UnknownId status is returned before any other check, so such a journey may have
			// no locations or elements at all.
			return true;
		}

		// The checks run in order and the first failure rejects the journey: missing start or end
		// location, a zero element count, a missing or empty element list, or time conflicts.
		if (journey.getStartLocation() == null) {
			return false;
		}
		if (journey.getEndLocation() == null) {
			return false;
		}
		if (journey.getElementCount() == 0) {
			return false;
		}
		if (journey.getElementList() == null || journey.getElementList().size() == 0) {
			return false;
		}
		if (journey.hasTimeConflicts()) {
			return false;
		}

		return true;
	}

	public JourneyTripElement getTripElement(int elementIndex) {
		if (Log.V)
			Log.v(LOG_TAG, "getTripElement() - elementIndex: " + elementIndex);

		JourneyTripElement ret = null;
		// Returns null instead of throwing when the list is missing or the index is at or past its
		// size. getStep and the step-count methods rely on that null to report -1 or null.
		if (journey.getTripElements() == null) {
			if (Log.E)
				Log.e(LOG_TAG, "getTripElement() - Cannot access " + "journey element, because the Journey" + " has no JourneyElements, yet.");
		} else if (elementIndex >= journey.getTripElements().size()) {
			if (Log.E)
				Log.e(LOG_TAG, "getTripElement() - Index " + elementIndex + " is out of bounds. There are only " + journey.getTripElements().size() + " journey elements.");
		} else {
			ret = journey.getTripElements().get(elementIndex);
		}
		return ret;
	}

	public int getStepCountForElement(int elementIndex) {
		if (Log.V)
			Log.v(LOG_TAG, "getStepCountForElement() - elementIndex: " + elementIndex);

		// -1 signals that the element could not be found or has an unknown type; callers such as
		// isLastStepOfElement test for it.
		int ret = -1;
		JourneyTripElement element = getTripElement(elementIndex);
		if (element == null) {
			if (Log.E)
				Log.e(LOG_TAG, "getStepCountForElement() - Cannot access journey element at index " + elementIndex);
		} else {
			ret = getStepCountForElement(element);
		}
		return ret;
	}

	public JourneyStep getStep(IndexPath indexPath) {
		return getStep(indexPath.elementIndex, indexPath.stepIndex);
	}

	public JourneyStep getStep(int elementIndex, int stepIndex) {
		if (Log.V)
			Log.v(LOG_TAG, "getStep() - elementIndex: " + elementIndex + ", stepIndex: " + stepIndex);

		// A bad element index gives a null element here. The private overload then computes a step
		// count of -1 for it, so every step index is out of range and the result is null.
		return getStep(getTripElement(elementIndex), stepIndex);
	}

	private JourneyStep getStep(JourneyTripElement element, int stepIndex) {
		if (Log.V)
			Log.v(LOG_TAG, "getStep() - stepIndex: " + stepIndex);

		JourneyStep step = null;
		// An element of unknown type gives stepCount -1, so the range check below returns null for
		// it before any cast is attempted.
		JourneyElementType elementType = typeOfElement(element);
		int stepCount = getStepCountForElement(element);

		// Valid indices run from 0 to stepCount - 1. For example, a public transport trip with
		// start, end and 3 halts accepts 0 to 4.
		if (stepIndex < 0 || stepIndex >= stepCount) {
			if (Log.E)
				Log.e(LOG_TAG, "getStep() - Index " + stepIndex + " out of range, " + "journeyElement has " + stepCount + " children.");
			return null;
		}

		// If the StartPoint is 0 in a public transport trip, this is not a
		// halt, but the start of the trip. The same goes for end points, of
		// course!
		if (element.getStart() != null) {
			if (elementType == JourneyElementType.PUBLIC_TRANSPORT_TRIP) {
				step = getStepForPublicTransportTrip((PublicTransportTrip) element, stepIndex);
			} else if (elementType == JourneyElementType.INDIVIDUAL_TRIP) {
				step = getStepForIndividualTrip((IndividualTrip) element, stepIndex);
			} else if (Log.E) {
				Log.e(LOG_TAG, "getStep() - Unknown subclass of " + "JourneyElement. Cannot create JourneyStep.");
			}
		} else if (Log.E) {
			Log.e(LOG_TAG, "getStep() - Start of JourneyElement is not set.");
		}
		return step;
	}

	/**
	 * Returns the first element, in list order, whose step 0 departs strictly after the given
	 * time, or -1 when there is none. An element that has already started therefore never counts
	 * as following.
	 */
	public int indexOfFollowingElement(long timeInMillis) {
		if (Log.V)
			Log.v(LOG_TAG, "indexOfFollowingElement() - timeInMillis: " + timeInMillis);

		if (journey.getTripElements() != null) {
			for (int i = 0; i < journey.getTripElements().size(); i++) {
				long elementStartInMillis = getStep(i, 0).getBestDepartureTimeInUnixEpochMillis();
				if (elementStartInMillis > timeInMillis) {
					return i;
				}
			}
		} else if (Log.E) {
			Log.e(LOG_TAG, "indexOfFollowingElement() - The list of journey elements" + " is not set.");
		}
		return -1;
	}

	public IndexPath indexPathOfFollowingStep(long timeInMillis) {
		if (Log.V)
			Log.v(LOG_TAG, "indexPathOfFollowingStep() - timeInMillis: " + timeInMillis);

		IndexPath ret = null;
		// The search first looks inside the element that contains the time. It falls back to the
		// next element only when that element has no step departing later, for example when the
		// time lies between its last departure and its arrival at the end.
		int elementIndex = indexOfCurrentElement(timeInMillis);
		int stepIndex;

		if (elementIndex != -1) {
			stepIndex = indexOfFollowingStep(getTripElement(elementIndex), timeInMillis);
		} else {
			stepIndex = -1;
		}
		if (stepIndex == -1) {
			// Time does not fit into a current element, look for the
			// next one.
			elementIndex = indexOfFollowingElement(timeInMillis);
			if (elementIndex != -1) {
				// The fallback element departs strictly after the time, so its step 0 qualifies
				// and the result is normally its first step.
				stepIndex = indexOfFollowingStep(getTripElement(elementIndex), timeInMillis);
			}
		}
		if (elementIndex != -1 && stepIndex != -1) {
			ret = new IndexPath(elementIndex, stepIndex);
		}
		return ret;
	}

	/**
	 * Linear scan returning the first step whose best departure is strictly later than the given
	 * time. A step departing exactly at that time does not count as following.
	 */
	public int indexOfFollowingStep(JourneyTripElement element, long timeInMillis) {
		if (Log.V)
			Log.v(LOG_TAG, "indexOfFollowingStep() - timeInMillis: " + timeInMillis);

		JourneyStep step;
		int stepCount = getStepCountForElement(element);
		// If the element's type is unknown, stepCount is -1, the loop never runs, and the method
		// returns -1.
		for (int i = 0; i < stepCount; i++) {
			step = getStep(element, i);
			long stepStartInMillis = step.getBestDepartureTimeInUnixEpochMillis();
			if (stepStartInMillis > timeInMillis) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * An element is current when its step 0 departs at or before the time and its last step
	 * arrives at or after it. Both bounds are inclusive, so a time exactly at the end arrival
	 * still matches.
	 */
	public int indexOfCurrentElement(long timeInMillis) {
		if (Log.V)
			Log.v(LOG_TAG, "indexOfCurrentElement() - timeInMillis: " + timeInMillis);

		if (journey.getTripElements() != null) {
			for (int i = 0; i < journey.getTripElements().size(); i++) {
				JourneyStep startStep = getStep(i, 0);
				// The last step is fetched through getStepCountForElement(i) - 1, so this relies
				// on each element producing a non-null end step.
				JourneyStep endStep = getStep(i, getStepCountForElement(i) - 1);
				if (startStep.getBestDepartureTimeInUnixEpochMillis() <= timeInMillis
				        && timeInMillis <= endStep.getBestArrivalTimeInUnixEpochMillis()) {
					return i;
				}
			}
		} else if (Log.E) {
			Log.e(LOG_TAG, "indexOfCurrentElement() - The list of journey elements" + " is not set.");
		}
		return -1;
	}

	/**
	 * Unlike indexPathOfFollowingStep, this has no fallback to a later element. It returns null
	 * when the time lies outside every element or past the last departure inside the current one.
	 */
	public IndexPath indexPathOfCurrentStep(long timeInMillis) {
		if (Log.V)
			Log.v(LOG_TAG, "indexPathOfCurrentStep() - timeInMillis: " + timeInMillis);

		IndexPath ret = null;
		int elementIndex = indexOfCurrentElement(timeInMillis);
		int stepIndex = -1;
		if (elementIndex != -1) {
			stepIndex = indexOfCurrentStep(getTripElement(elementIndex), timeInMillis);
		}
		if (stepIndex != -1) {
			ret = new IndexPath(elementIndex, stepIndex);
		}
		return ret;
	}

	public int indexOfCurrentStep(JourneyTripElement element, long timeInMillis) {
		if (Log.V)
			Log.v(LOG_TAG, "indexOfCurrentStep() - timeInMillis: " + timeInMillis);

		JourneyStep step;
		int stepCount = getStepCountForElement(element);
		// The current step is the last one whose successor has not departed yet.
		for (int i = 0; i < stepCount - 1; i++) {
			step = getStep(element, i + 1);
			long stepStartInMillis = step.getBestDepartureTimeInUnixEpochMillis();
			if (stepStartInMillis > timeInMillis) {
				return i;
			}
		}
		return -1;
	}

	public JourneyStep getNextStep(long timeInMillis) {
		int currentElementIndex = indexOfCurrentElement(timeInMillis);
		if (currentElementIndex >= 0) {
			// If no step departs later, the index is -1, and getStep returns null through its
			// range check.
			int followingStepIndex = indexOfFollowingStep(getTripElements().get(currentElementIndex), timeInMillis);
			return getStep(currentElementIndex, followingStepIndex);
		} else {
			return null;
		}
	}

	public Location getNextStepLocation(long timeInMillis) {
		int currentElementIndex = indexOfCurrentElement(timeInMillis);
		Location location = null;
		// With no current element, the result is the start of the next element that has not
		// departed yet, or null when none remains.
		if (currentElementIndex == -1) {
			// No current element, probably the following step is from the
			// next element. Return the start location of that.
			int nextElementIndex = indexOfFollowingElement(timeInMillis);
			if (nextElementIndex >= 0) {
				JourneyTripElement nextElement = getTripElement(nextElementIndex);
				location = nextElement.getStart().getLocation();
			}
		} else if (currentElementIndex >= 0) {
			JourneyTripElement currentElement = getTripElement(currentElementIndex);
			// For an individual trip the next location is always the element's end, whatever
			// instruction step is active.
			if (currentElement instanceof IndividualTrip) {
				location = currentElement.getEnd().getLocation();
			} else {
				location = getNextStepLocationForPublicTransportTrip(currentElement, timeInMillis);
			}
		} else {
			location = getStartLocation();
		}
		return location;
	}

	private Location getNextStepLocationForPublicTransportTrip(JourneyTripElement element, long timeInMillis) {
		if (Log.V)
			Log.v(LOG_TAG, "getNextStepLocationForPublicTransportTrip()");

		int elementIndex = indexOfCurrentElement(timeInMillis);
		// Maps step indices to locations: 0 to the element start, the last index or -1 (nothing
		// departs later) to the element end, and anything between to halt stepIndex - 1, because
		// halt 0 sits at step 1.
		int stepIndex = indexOfFollowingStep(element, timeInMillis);
		int numberOfSteps = getStepCountForElement(elementIndex);
		Location location = null;
		if (stepIndex == 0) {
			location = element.getStart().getLocation();
		} else if (stepIndex == numberOfSteps - 1 || stepIndex == -1) {
			location = element.getEnd().getLocation();
		} else {
			List<Prediction> haltList = ((PublicTransportTrip) element).getHaltList();
			location = haltList.get(stepIndex - 1).getLocation();
		}
		return location;
	}

	public boolean isLastStepOfElement(int elementIndex, int stepIndex) {
		if (Log.V)
			Log.v(LOG_TAG, "isLastStepOfElement() - elementIndex: " + elementIndex + ", stepIndex: " + stepIndex);

		int stepCount = getStepCountForElement(elementIndex);
		// The -1 guard stops an invalid element from matching stepIndex -2, which would otherwise
		// equal stepCount - 1.
		return stepCount != -1 && stepIndex == stepCount - 1;
	}

	public float getProgressTowardsFollowingStep(long timeInMillis) {
		if (Log.V)
			Log.v(LOG_TAG, "getProgressTowardsFollowingStep()");

		float progress = 0;
		// Progress is measured from the current step's departure to the following step's arrival,
		// and both paths are resolved at the same time value.
		IndexPath currentStepIndexPath = indexPathOfCurrentStep(timeInMillis);
		IndexPath followingStepIndexPath = indexPathOfFollowingStep(timeInMillis);

		// When there is no current step, for example before the journey starts, progress stays 0.
		if (currentStepIndexPath != null) {
			if (followingStepIndexPath == null) {
				/*
				 * If its time to travel, but there is no following step, it
				 * means that the user is at his last destination, the
				 * progression to the following step is 100%.
				 */
				progress = 1;
			} else {
				JourneyStep currentStep = getStep(currentStepIndexPath);
				JourneyStep followingStep = getStep(followingStepIndexPath);
				long currentTimeInMillis = timeInMillis;
				long lBoundTimeInMillis = currentStep.getBestDepartureTimeInUnixEpochMillis();
				long rBoundTimeInMillis = followingStep.getBestArrivalTimeInUnixEpochMillis();
				long followingStepTimeInMillis = followingStep.getBestDepartureTimeInUnixEpochMillis();

				// Between the following step's arrival and its departure the traveller is waiting
				// at that step, so the leg counts as complete.
				if (currentTimeInMillis > rBoundTimeInMillis && currentTimeInMillis < followingStepTimeInMillis) {
					/*
					 * There is a gap between estimated arrival time of last
					 * step, and departure time of following step.
					 */
					progress = 1.0f;
				} else {
					// Example: departure at 1000 ms, following arrival at 2000 ms and time 1500 ms
					// give 0.5. The inner Math.max(1, ...) avoids division by zero when both
					// bounds are equal, and the outer one clamps negative values to 0. Values
					// above 1 are not capped.
					progress = Math.max(0.0f, ((float) (timeInMillis - lBoundTimeInMillis)) / Math.max(1, rBoundTimeInMillis - lBoundTimeInMillis));
				}
			}

		}

		return progress;
	}

	public UpdateUrgency getUpdateUrgency(long timeInMillis) {
		if (Log.D)
			Log.d(LOG_TAG, "getUpdateUrgency() - timeInMillis: " + timeInMillis);

		UpdateUrgency returnValue;

		long startTimeInMillis = journey.getStartTimeInUnixEpochMillis();
		long endTimeInMillis = journey.getEndTimeInUnixEpochMillis();
		// The transfer advance warning is configured in seconds and converted to milliseconds for
		// comparison with the remaining time before the start.
		long advanceTimeInMillis = Configuration.getConfiguration().getNavigation().getTransferAdvanceWarningTimeInS() * 1000L;
		if (timeInMillis < startTimeInMillis) {
			// the journey has not yet started.
			long timeUntilStartInMillis = startTimeInMillis - timeInMillis;
			// The thresholds are strict: exactly 24 h before the start gives LESS_THAN_24_H and
			// exactly 1 h gives LESS_THAN_1_H. Example with a 300 s warning: 10 minutes before the
			// start (600000 ms > 300000) gives LESS_THAN_1_H, while 2 minutes gives ACTIVE.
			if (timeUntilStartInMillis > 86400000L) { // 24
				// hours
				returnValue = UpdateUrgency.MORE_THAN_24_H;
			} else if (timeUntilStartInMillis > 3600000L) { // 1
				// hour
				returnValue = UpdateUrgency.LESS_THAN_24_H;
			} else if (timeUntilStartInMillis > advanceTimeInMillis) {
				returnValue = UpdateUrgency.LESS_THAN_1_H;
			} else {
				returnValue = UpdateUrgency.ACTIVE;
			}
		} else if (timeInMillis > endTimeInMillis) {
			returnValue = UpdateUrgency.FINISHED;
		} else {
			returnValue = UpdateUrgency.ACTIVE;
		}

		return returnValue;
	}

	/**
	 * This method returns the {@link JourneyLinkElement} fetched from the
	 * service, that links the element with the index 'index' to the element
	 * following that one. If the journeyElement is that last element in the
	 * array of .JourneyElements, the return value is <code>null</code>.
	 * 
	 * @param elementIndex
	 */
	public JourneyLinkElement getLinkToNextElement(int elementIndex) {
		if (Log.V)
			Log.v(LOG_TAG, "getLinkToNextElement() - " + "index=" + elementIndex);

		JourneyTripElement element = getTripElement(elementIndex);
		// The element's uuid is matched against each link's source; the first matching link wins,
		// and null is returned if none matches.
		String source = element.getUuid();
		JourneyLinkElement linkElement = null;

		// Linear scan over all link elements, done on every call; nothing is cached.
		for (JourneyLinkElement e : journey.getLinkElements()) {
			if (e.getSource().equals(source)) {
				linkElement = e;
				break;
			}
		}

		return linkElement;
	}

	/**
	 * This method returns the {@link JourneyLinkElement} fetched from the
	 * service, that links the element with the given uuid 'source' to the
	 * element following that one. If the journeyElement is that last element in
	 * the array of {@link JourneyElement}s, the return value is
	 * <code>null</code>.
	 * 
	 * @param source
	 */
	public JourneyLinkElement getLinkToNextElement(String source) {
		if (Log.V)
			Log.v(LOG_TAG, "getLinkToNextElement() - " + "uuid=" + source);

		JourneyLinkElement linkElement = null;

		for (JourneyLinkElement e : journey.getLinkElements()) {
			if (e.getSource().equals(source)) {
				linkElement = e;
				break;
			}
		}

		return linkElement;
	}

	/**
	 * This method returns the {@link JourneyLinkElement} fetched from the
	 * service, that links the element preceding the element with the given
	 * uuid 'target' to that element. If the journeyElement is the first element
	 * in the array of {@link JourneyElement}s, the return value is
	 * <code>null</code>.
	 * 
	 * @param target
	 */
	public JourneyLinkElement getLinkFromPreviousElement(String target) {
		if (Log.V)
			Log.v(LOG_TAG, "getLinkFromPreviousElement() - " + "uuid=" + target);

		JourneyLinkElement linkElement = null;

		for (JourneyLinkElement e : journey.getLinkElements()) {
			// Mirrors the source lookup but matches on the link target, returning the first link
			// that points at the given uuid.
			if (e.getTarget().equals(target)) {
				linkElement = e;
				break;
			}
		}

		return linkElement;
	}

	public int getNumberOfChanges() {
		if (Log.V)
			Log.v(LOG_TAG, "getNumberOfChanges()");

		// Starts from elements minus one and subtracts one for each LineChange or TripChange link.
		// Example: 3 elements with one LineChange link give 2 - 1 = 1.
		int numberOfChanges = this.getTripElements().size() - 1;
		for (JourneyLinkElement link : this.getLinkElements()) {
			if (link instanceof LineChange) {
				numberOfChanges--;
			} else if (link instanceof TripChange) {
				numberOfChanges--;
			}
		}
		return numberOfChanges;
	}

	private JourneyElementType typeOfElement(int elementIndex, int stepIndex) {
		if (Log.V)
			Log.v(LOG_TAG, "typeOfElement() - elementIndex: " + elementIndex + ", stepIndex: " + stepIndex);

		// stepIndex is only logged; the type depends on the element alone.
		return typeOfElement(getTripElement(elementIndex));
	}

	private JourneyElementType typeOfElement(JourneyElement element) {
		if (Log.V)
			Log.v(LOG_TAG, "typeOfElement()");

		JourneyElementType elementType = JourneyElementType.UNKNOWN_JOURNEY_ELEMENT_TYPE;

		// Any other subclass, or null, falls through to UNKNOWN_JOURNEY_ELEMENT_TYPE.
		if (element instanceof PublicTransportTrip) {
			elementType = JourneyElementType.PUBLIC_TRANSPORT_TRIP;
		} else if (element instanceof IndividualTrip) {
			elementType = JourneyElementType.INDIVIDUAL_TRIP;
		} else {
			if (Log.E)
				Log.e(LOG_TAG, "typeOfElement() - Unknown subclass of JourneyElement.");
		}

		return elementType;
	}

	private int getStepCountForElement(JourneyElement element) {
		if (Log.V)
			Log.v(LOG_TAG, "getStepCountForElement()");

		int ret = -1;
		JourneyElementType elementType = typeOfElement(element);
		if (elementType == JourneyElementType.PUBLIC_TRANSPORT_TRIP) {
			ret = getStepCountForPublicTransportTrip((PublicTransportTrip) element);
		} else if (elementType == JourneyElementType.INDIVIDUAL_TRIP) {
			ret = getStepCountForIndividualTrip((IndividualTrip) element);
		} else {
			if (Log.E)
				Log.e(LOG_TAG, "getStepCountForElement() - Unknown subclass of JourneyElement. Cannot compute number of steps in element.");
		}
		return ret;
	}

	private int getStepCountForPublicTransportTrip(PublicTransportTrip element) {
		if (Log.V)
			Log.v(LOG_TAG, "getStepCountForPublicTransportTrip()");

		// Counts present endpoints plus halts. Example: start, end and 3 halts give 5 steps; with
		// no halt list the count is 2.
		int steps = 0;
		if (element.getStart() != null) {
			steps++;
		}
		if (element.getEnd() != null) {
			steps++;
		}
		if (element.getHaltList() != null) {
			steps += element.getHaltList().size();
		}
		return steps;
	}

	private int getStepCountForIndividualTrip(IndividualTrip element) {
		if (Log.V)
			Log.v(LOG_TAG, "getStepCountForIndividualTrip()");

		// An individual trip has one step each for start and end plus one per route instruction.
		int steps = 0;
		if (element.getStart() != null) {
			steps++;
		}
		if (element.getEnd() != null) {
			steps++;
		}
		// Both the path data and its instruction list must be present before any instruction steps
		// are added.
		if (element.getPathData() != null && element.getPathData().getRouteInstructions() != null) {
			steps += element.getPathData().getRouteInstructions().size();
		}
		return steps;
	}

	private JourneyStep getStepForPublicTransportTrip(PublicTransportTrip element, int stepIndex) {
		if (Log.V)
			Log.v(LOG_TAG, "getStepForPublicTransportTrip()");

		JourneyStep step = null;
		// Step 0 always wraps the start, even when it is null. getStep avoids that case by
		// checking for a start before dispatching here.
		if (stepIndex == 0) {
			step = new PredictionStep(element.getStart());
		} else if (stepIndex > 0) {
			if (element.getHaltList() != null) {
				if (stepIndex - 1 < element.getHaltList().size()) {
					step = new PredictionStep(element.getHaltList().get(stepIndex - 1));
				} else if (stepIndex - 1 == element.getHaltList().size() && element.getEnd() != null) {
					step = new PredictionStep(element.getEnd());
				}
			} else {
				// if the list of halts is not set, we still provide
				// access to the endPoint.
				if (element.getEnd() != null && stepIndex == 1) {
					step = new PredictionStep(element.getEnd());
				}
			}
		}
		return step;
	}

	private JourneyStep getStepForIndividualTrip(IndividualTrip element, int stepIndex) {
		if (Log.V)
			Log.v(LOG_TAG, "getStepForIndividualTrip()");

		JourneyStep step = null;
		if (stepIndex == 0) {
			step = new PredictionStep(element.getStart());
		} else if (stepIndex > 0) {
			if (element.getPathData() != null && element.getPathData().getRouteInstructions() != null) {
				if (stepIndex - 1 < element.getPathData().getRouteInstructions().size()) {
					// If the IndividualTrip has route instructions, create
					// a RouteInstructionStep from the data
					long baseTimeInMillis = element.getStart().getEstimatedDepartureInUnixEpochMillis();
					for (int i = 0; i < stepIndex - 1; i++) {
						baseTimeInMillis += element.getPathData().getRouteInstructions().get(i).getTime() * 1000L;
					}
					step = new RouteInstructionStep(element.getPathData().getRouteInstructions().get(stepIndex - 1), baseTimeInMillis);
				} else if (stepIndex - 1 == element.getPathData().getRouteInstructions().size() && element.getEnd() != null) {
					step = new PredictionStep(element.getEnd());
				}
			} else {
				// if there are no route instructions, we still provide
				// access to the endPoint.
				if (element.getEnd() != null && stepIndex == 1) {
					step = new PredictionStep(element.getEnd());
				}
			}
		}
		return step;
	}

	public String getUuid() {
		return journey.getUuid();
	}

	public Journey.Status getStatus() {
		return journey.getStatus();
	}

	public double getPriceValue() {
		return journey.getPriceValue();
	}

	public int getCo2FootprintInGPTPKm() {
		return journey.getCo2FootprintInGPTPKm();
	}

	public int getNoxFootprintInGPTPKm() {
		return journey.getNoxFootprintInGPTPKm();
	}

	public String getPriceCurrency() {
		return journey.getPriceCurrency();
	}

	public long getStartTimeInUnixEpochMillis() {
		return journey.getStartTimeInUnixEpochMillis();
	}

	public long getEndTimeInUnixEpochMillis() {
		return journey.getEndTimeInUnixEpochMillis();
	}

	public Location getStartLocation() {
		return journey.getStartLocation();
	}

	public Location getEndLocation() {
		return journey.getEndLocation();
	}

	public HashMap<String, Integer> getDurationsInS() {
		return journey.getDurationsInS();
	}

	public int getTotalDurationInFullMin() {
		long startTimeInMin = journey.getStartTimeInUnixEpochMillis() / 60000;
		long endTimeInMin = journey.getEndTimeInUnixEpochMillis() / 60000;
		// Both times are floored to whole minutes before subtracting. Example: 650000 ms and
		// 910000 ms become minutes 10 and 15, giving 5, although only 260000 ms (about 4.3
		// minutes) pass.
		return (int) (endTimeInMin - startTimeInMin);
	}

	public HashMap<String, Double> getDistancesInM() {
		return journey.getDistancesInM();
	}

	public List<JourneyTripElement> getTripElements() {
		return journey.getTripElements();
	}

	public List<JourneyLinkElement> getLinkElements() {
		return journey.getLinkElements();
	}

	public List<Message> getMessageList() {
		return journey.getMessageList();
	}

	public Journey.Mode getDetailLevel() {
		return journey.getMode();
	}

	public Journey getJourney() {
		return journey;
	}

	/**
	 * Returns a deep copy of this {@link JourneyWrapper}
	 * 
	 * @return the new {@link JourneyWrapper}, a deep copy of this object
	 */
	public JourneyWrapper copy() {
		// The copy skips the plausibility check. Its current time comes from the copied journey's
		// server time, and its display message starts unset.
		return new JourneyWrapper(journey.copy());
	}

	public long getCurrentTimeInUnixEpochMillis() {
		return currentTimeInUnixEpochMillis;
	}

	public void setCurrentTimeInUnixEpochMillis(long currentTimeInUnixEpochMillis) {
		this.currentTimeInUnixEpochMillis = currentTimeInUnixEpochMillis;
	}

	public TextMessage getDisplayMessage() {
	    return displayMessage;
    }

	public void setDisplayMessage(TextMessage displayMessage) {
	    this.displayMessage = displayMessage;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.quavatra.realtime.app.ura.response.data.UraResponseEntity#getCurrentServerTimeInUnixEpochMillis
	 * ()
	 */
	@Override
	public long getCurrentServerTimeInUnixEpochMillis() {
		return journey.getCurrentServerTimeInUnixEpochMillis();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.quavatra.realtime.app.ura.response.data.UraResponseEntity#setCurrentServerTimeInUnixEpochMillis
	 * (long)
	 */
	@Override
	public void setCurrentServerTimeInUnixEpochMillis(long currentServerTimeInUnixEpochMillis) {
		// Writes straight into the wrapped journey; the separate currentTimeInUnixEpochMillis
		// field of this wrapper is not updated.
		journey.setCurrentServerTimeInUnixEpochMillis(currentServerTimeInUnixEpochMillis);
	}

	@Override
	public boolean equals(Object o) {
		if (Log.V)
			Log.v(LOG_TAG, "equals()");

		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		String uuid1 = null;
		String uuid2 = null;

		JourneyWrapper that = (JourneyWrapper) o;

		if (this.journey != null && this.journey.getUuid() != null)
			uuid1 = this.journey.getUuid();
		if (that.journey != null && that.journey.getUuid() != null)
			uuid2 = that.journey.getUuid();

		// Equality depends on the journey uuid alone, so two wrappers whose uuids are both null
		// compare as equal.
		return uuid1 != null ? uuid1.equals(uuid2) : uuid2 == null;

	}

	@Override
	public int hashCode() {
		if (Log.V)
			Log.v(LOG_TAG, "hashCode()");

		int result;
		// Consistent with equals: the uuid's hash, or 0 when there is no uuid, matching the case
		// where equals treats null uuids as equal.
		result = journey != null && journey.getUuid() != null ? journey.getUuid().hashCode() : 0;

		return result;
	}

}
