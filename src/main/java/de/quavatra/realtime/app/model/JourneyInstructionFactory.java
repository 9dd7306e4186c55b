package de.quavatra.realtime.app.model;

import de.quavatra.realtime.app.delegate.JourneyInstruction;
import de.quavatra.realtime.app.model.journeywrapper.JourneyStep;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.ura.response.data.IndividualTrip;
import de.quavatra.realtime.app.ura.response.data.JourneyTripElement;
import de.quavatra.realtime.app.ura.response.data.PublicTransportTrip;
import de.quavatra.realtime.app.ura.response.data.StopPoint;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.StringUtils;

/**
 * The JourneyInstructionFactory evaluates JourneyWrapper data and builds
 * JourneyInstruction objects for a given point in time.
 */
public class JourneyInstructionFactory {
    /** Debugging tag. */
    private static final String TAG = JourneyInstructionFactory.class.getName();
    
    /**
     * Analyzes the JourneyWrapper and builds a corresponding JourneyInstruction
     * for the current time point.
     * 
     * @param journey
     *            The journey to create the instruction for.
     * @param updateTime
     *            The time in Unix epoch time in ms that is regarded as
     *            "current time" during the creation process.
     * @return JourneyInstruction object
     */
    public static JourneyInstruction createNextInstructionForJourney(JourneyWrapper journey,
            long updateTime) {

        // The instruction is picked by the time window: before start, running, or at/after end. An
        // updateTime equal to the start time already counts as started, and one equal to the end
        // time counts as DONE.
        if (Log.V) Log.v(TAG, "createNextInstructionForJourneyState()");
        
        // Find indices for current element and following element.
        int currentElementIndex = journey.indexOfCurrentElement(updateTime);
        // A negative index stands for "no such element" at updateTime; the uses below check for >=
        // 0 before indexing.
        int followingElementIndex = journey.indexOfFollowingElement(updateTime);
        
        // Generate new JourneyInstruction for current time.
        JourneyInstruction newInstruction = new JourneyInstruction();
        newInstruction.setLastUpdateTimeInUnixEpochMillis(updateTime);
        newInstruction.setJourney(journey);
        // UNDEFINED survives when the journey is running but the moment is neither a changeover
        // nor a boarding, e.g. during an individual trip that links to the next element.
        newInstruction.setType(JourneyInstruction.JourneyInstructionType.UNDEFINED);
        newInstruction.setNewInstruction(true);
        
        // Analyze if current element is public transport.
        boolean currentElementIsPublicTransport =
            ( (currentElementIndex >= 0)
                && (journey.getTripElements().get(currentElementIndex)
                        instanceof PublicTransportTrip ) );
        
        // Analyze following elements.
        if (updateTime < journey.getStartTimeInUnixEpochMillis()) {
            //
            // Before journey start.
            //
            modifyToJourneyStartInstruction(newInstruction);
            
        } else if (updateTime < journey.getEndTimeInUnixEpochMillis()) {
            //
            // Journey has started but not ended yet.
            // 
            
            boolean currentIsChangeover = (
                ( (currentElementIndex >= 0) && (currentElementIsPublicTransport) )
                    && (journey.getLinkToNextElement(currentElementIndex) == null) );
            
            // Boarding needs a public transport element next and no link into it from the current
            // element. Either there is no current element, or the current one has no link.
            boolean followingIsBoarding = (
                ( (followingElementIndex >= 0) && (journey.getTripElements()
                    .get(followingElementIndex) instanceof PublicTransportTrip) )
                && ( (currentElementIndex < 0)
                    || (journey.getLinkToNextElement(currentElementIndex) == null)) );
            
            // The changeover is tested first, so when both flags are true, transfer/disembark wins
            // over boarding.
            if (currentIsChangeover) {
                //
                // The current element is a public transport trip without a
                // link to the next element, so it ends with a disembarkation
                // or a transfer.
                //
                modifyToTransferOrDisembarkationInstruction(newInstruction, currentElementIndex, followingElementIndex);
                
            } else if (followingIsBoarding) {
                //
                // End of current element is no changeover. The following
                // element is a public transport trip.
                //
                modifyToBoardingInstruction(newInstruction, followingElementIndex);
            }
            
        } else {            
            //
            // After the journey.
            //
            modifyToDoneInstruction(newInstruction);
        }   
        
        return newInstruction;
    }
    
    /**
     * The journey is done and all trips (walking/individualTrip trips and i.e.
     * train trips) are finished.
     * 
     * @param instruction
     *            The instruction to be finalized with done data.
     */
    private static void modifyToDoneInstruction(JourneyInstruction instruction) {
        if (Log.V) Log.v(TAG, "modifyToDoneInstruction()");
        
        // Modify instruction.
        instruction.setType(JourneyInstruction.JourneyInstructionType.DONE);
        // Long.MAX_VALUE means a DONE instruction never expires.
        instruction.setExpireTimeInUnixEpochMillis(Long.MAX_VALUE);
    }

    /**
     * Fills temporal data of the first journey element into the corresponding
     * JourneyInstruction properties. Also data for other properties are filled.
     * 
     * @param instruction
     *            The instruction to be transformed into a journey start
     *            instruction.
     */
    private static void modifyToJourneyStartInstruction(JourneyInstruction instruction) {
        // Precondition: the journey has at least one element, and element 0 has at least one step;
        // index 0 is read without checks.
        if (Log.V) Log.v(TAG, "modifyToJourneyStartInstruction()");
        
        JourneyWrapper journey = instruction.getJourney();
         
        // Modify JourneyInstruction.
        instruction.setType(JourneyInstruction.JourneyInstructionType.JOURNEY_START);
        instruction.setNextElementModalType(journey.getTripElements().get(0).getModalType());
        instruction.setNextElementStartDescription(journey.getStep(0, 0).getDescription());
        instruction.setNextElementStartTimeInUnixEpochMillis(
                journey.getStep(0, 0).getBestDepartureTimeInUnixEpochMillis());
        
        // An individual first element always counts as predicted. Otherwise only a non-zero
        // estimated departure does, 0 meaning no estimate.
        if (   (journey.getTripElement(0) instanceof IndividualTrip)
            || (journey.getStep(0, 0).getEstimatedDepartureTimeInUnixEpochMillis() != 0)) {
            instruction.setPredictedTime(true);
        }
        
        // First element is public transport.
        if (journey.getTripElements().get(0) instanceof PublicTransportTrip) {
            instruction.setNextElementStartDescription(journey.getStep(0, 0).getDescription());
            
            // Cast public transport data.
            PublicTransportTrip pubTrans = (PublicTransportTrip) journey.getTripElements().get(0);
            instruction.setNextElementLineName(pubTrans.getLineName());
            instruction.setNextElementLineDestination(pubTrans.getDestinationText());
            
            if (journey.getTripElements().get(0).getStart().getLocation() instanceof StopPoint) {
                StopPoint stopPoint = (StopPoint) journey.getTripElements().get(0).getStart().getLocation();
                
                // Falls back to an empty string when the stop point has no indicator. Starts that
                // are not StopPoints leave the indicator unset.
                if (StringUtils.isNonVoid(stopPoint.getStopPointIndicator())) {
                    instruction.setNextElementIndicator(stopPoint.getStopPointIndicator());
                    
                } else {
                    instruction.setNextElementIndicator("");
                }
            }
            
        // First element is individualTrip trip (walking, biking, etc.).
        } else if (journey.getTripElements().get(0) instanceof IndividualTrip) {
            // For a walking or biking first element, the step description set above is replaced by
            // the journey's start location.
            instruction.setNextElementStartDescription(instruction.getJourney().getStartLocation().getDescription());   
        }
        
        instruction.setNextElementEndDescription(journey.getTripElement(0).getEnd().getLocation().getDescription());
        instruction.setJourneyEndDescription(journey.getEndLocation().getDescription());
        // Valid only until the first departure.
        instruction.setExpireTimeInUnixEpochMillis(
            journey.getStep(0, 0).getBestDepartureTimeInUnixEpochMillis());
    }
    
    /**
     * Fills the boarding data of the given PublicTransportTrip at element index
     * of the JourneyWrapper into the instruction.
     * 
     * @param instruction
     *            The instruction to be transformed to boarding instruction type
     * @param boardElementIndex
     *            The journey element index of the element that is used to board
     */
    private static void modifyToBoardingInstruction(
            JourneyInstruction instruction, int boardElementIndex) {
        
        // Precondition: the element at boardElementIndex is a PublicTransportTrip, otherwise the
        // cast throws. The caller checks this before calling.
        if (Log.V) Log.v(TAG, "modifyToBoardingInstruction()");
        
        // Extract data.
        JourneyWrapper journey = instruction.getJourney();
        JourneyStep boardStep = journey.getStep(boardElementIndex, 0);
        PublicTransportTrip boardTrip = (PublicTransportTrip)
                journey.getTripElements().get(boardElementIndex);
        
        // Modify JourneyInstruction.
        instruction.setType(JourneyInstruction.JourneyInstructionType.BOARDING);
        instruction.setNextElementLineName(boardTrip.getLineName());
        instruction.setNextElementLineDestination(boardTrip.getDestinationText());
        instruction.setNextElementStartDescription(boardStep.getDescription());
        instruction.setNextElementModalType(journey.getTripElements()
                .get(boardElementIndex).getModalType());
        instruction.setNextElementStartTimeInUnixEpochMillis(
                boardStep.getBestDepartureTimeInUnixEpochMillis());
        
        // 0 is read as "no real-time estimate"; only a real estimate marks the time as predicted.
        if (boardStep.getEstimatedDepartureTimeInUnixEpochMillis() != 0) {
            instruction.setPredictedTime(true);
        }
        
        // The indicator is set only for StopPoint starts with a non-empty indicator; otherwise it
        // keeps its prior value.
        if (boardTrip.getStart().getLocation() instanceof StopPoint) {
            
            StopPoint stopPoint = (StopPoint) boardTrip.getStart().getLocation();
            String stopPointIndicator = stopPoint.getStopPointIndicator();
            
            if (StringUtils.isNonVoid(stopPointIndicator)) {
                if (StringUtils.isNonVoid(stopPointIndicator)) {
                    instruction.setNextElementIndicator(stopPoint.getStopPointIndicator());
                }
            }
        }
        
        // Valid until the vehicle departs from the boarding stop.
        instruction.setExpireTimeInUnixEpochMillis(
                boardStep.getBestDepartureTimeInUnixEpochMillis());
    }
    
    /**
     * Evaluates whether to call modifyToDisembarkInstruction or
     * modifyToTransferInstruction to compose the corresponding instruction.
     * 
     * @param instruction
     *            The instruction that receives the disembark data
     * @param currentElementIndex
     *            The current index that is analyzed
     * @param followingElementIndex
     *            The following element
     */
    private static void modifyToTransferOrDisembarkationInstruction(
            JourneyInstruction instruction,
            int currentElementIndex,
            int followingElementIndex) {
        
        // Precondition: currentElementIndex >= 0, which the caller's changeover check guarantees.
        if (Log.V) Log.v(TAG, "modifyToTransferOrDisembarkationInstruction()");
        
        // Extract data.
        JourneyWrapper journey = instruction.getJourney();
        // Index of the last step of the current element, e.g. 3 steps give index 2.
        int currentStepIndex = journey.getStepCountForElement(currentElementIndex) - 1;
        
        // Modify JourneyInstruction.
        instruction.setCurrentElementModalType(
                journey.getTripElements().get(currentElementIndex).getModalType());
                
        // Always true from the only caller, because a changeover requires a public transport
        // element; the guard keeps the cast from failing.
        if (journey.getTripElements().get(currentElementIndex) instanceof PublicTransportTrip) {
            PublicTransportTrip currentPublicTransport =
                (PublicTransportTrip) journey.getTripElements().get(currentElementIndex);
            
            instruction.setCurrentElementLineName(currentPublicTransport.getLineName());
            instruction.setCurrentElementLineDestination(currentPublicTransport.getDestinationText());
        }
        
        // Analyze if current element is followed by the end of the journey or
        // individualTrip (walking/biking/etc.) trip.
        if ( (followingElementIndex < 0)
            || (journey.getTripElements().get(followingElementIndex) instanceof IndividualTrip) ) {
            // There is no following element, or a walking/biking element comes next: the passenger
            // gets off.
            modifyToDisembarkInstruction(instruction, currentElementIndex, currentStepIndex);
            
            // If the following element is not a walking trip.
        } else if ((journey.getTripElements().get(followingElementIndex) instanceof PublicTransportTrip)) {
            // Public transport comes next, so this is a transfer. Any other element type leaves
            // the type UNDEFINED, with only the current-element fields filled.
            modifyToTransferInstruction(instruction, currentElementIndex, currentStepIndex, followingElementIndex);
        }
    }

    /**
     * The current activity is a vehicle ride. The end of the step is getting
     * filled into the instruction.
     * 
     * @param instruction
     *            The JourneyInstruction of the current JourneyState.
     * @param currentElementIndex
     *            The current activity/element of the journey.
     * @param currentStepIndex
     *            The index of the current transportation step with in the
     *            current element.
     */
    private static void modifyToDisembarkInstruction(
        JourneyInstruction instruction, int currentElementIndex, int currentStepIndex) {
        
        if (Log.V) Log.v(TAG, "modifyToDisembarkInstruction()");
        
        // Modify JourneyInstruction.
        instruction.setType(JourneyInstruction.JourneyInstructionType.DISEMBARK);
        
        // Extract data.
        JourneyWrapper journey = instruction.getJourney();
        // This is the last step of the current ride, so its arrival times refer to the final stop.
        JourneyStep step = journey.getStep(currentElementIndex, currentStepIndex);
        
        // The passenger gets off at the end of the current journey element.
        instruction.setCurrentElementEndDescription(
                journey.getTripElement(currentElementIndex).getEnd().getLocation().getDescription());
            
        instruction.setCurrentElementEndTimeInUnixEpochMillis(
                step.getBestArrivalTimeInUnixEpochMillis());
        
        // Predicted only when an estimated arrival exists (non-zero).
        if (step.getEstimatedArrivalTimeInUnixEpochMillis() != 0) {
            instruction.setPredictedTime(true);
        }
        
        // Valid until arrival at the final stop of the ride.
        instruction.setExpireTimeInUnixEpochMillis(
                step.getBestArrivalTimeInUnixEpochMillis());
    }

    /**
     * There are two public transport elements. This method modifies a
     * JourneyInstruction for a TRANSFER instruction with the data of the two
     * PublicTransport elements.
     * 
     * @param instruction
     *            The JourneyInstruction of the current JourneyState.
     * @param currentElementIndex
     *            The current activity/element of the journey.
     * @param currentStepIndex
     *            The index of the current transportation step with in the
     *            current element.
     * @param followingElementIndex
     *            The index of the transportationActivity that will be used in
     *            the next step of the journey.
     */
    private static void modifyToTransferInstruction(JourneyInstruction instruction,
            int currentElementIndex, int currentStepIndex, int followingElementIndex) {
        
        if (Log.V) Log.v(TAG, "modifyToPublicTransportUpdateInstruction()");
        
        // Modify JourneyInstruction.
        instruction.setType(JourneyInstruction.JourneyInstructionType.TRANSFER);
        
        // Extract data.
        JourneyWrapper journey = instruction.getJourney();
        // The caller passes the last step index, so this is the step arriving at the transfer
        // stop.
        JourneyStep currentStep = journey.getStep(currentElementIndex, currentStepIndex);
        
        // Get stop point indicator.
        if (journey.getTripElement(currentElementIndex)
                .getEnd().getLocation() instanceof StopPoint) {
            
            // Indicator of the stop point where the current ride ends, i.e. where to get off.
            instruction.setCurrentElementIndicator( ((StopPoint) journey
                    .getTripElement(currentElementIndex).getEnd().getLocation())
                    .getStopPointIndicator() );
        }
        
        instruction.setCurrentElementEndDescription(currentStep.getDescription());
            
        instruction.setCurrentElementEndTimeInUnixEpochMillis(
                currentStep.getBestArrivalTimeInUnixEpochMillis());
        
        // Cast following public transport trip.       
        PublicTransportTrip followingTransportTrip = (PublicTransportTrip)
                journey.getTripElements().get(followingElementIndex);
        // First step of the next ride; its departure is the connection time.
        JourneyStep followingStep =
                journey.getStep(followingElementIndex, 0);
        
        instruction.setNextElementLineName(followingTransportTrip.getLineName());
        instruction.setNextElementLineDestination(followingTransportTrip.getDestinationText());
        instruction.setNextElementModalType(followingTransportTrip.getModalType());
        instruction.setNextElementStartTimeInUnixEpochMillis(
                followingStep.getBestDepartureTimeInUnixEpochMillis());
        
        // Set expire time.
        JourneyStep currentLastStep = journey.getStep(currentElementIndex,
                journey.getStepCountForElement(currentElementIndex) - 1);
        // This is the same step as currentStep when called from
        // modifyToTransferOrDisembarkationInstruction. The instruction expires on arrival at the
        // transfer stop.
        instruction.setExpireTimeInUnixEpochMillis(
            currentLastStep.getBestArrivalTimeInUnixEpochMillis());
        
        // Get indicator of the stop point where to board the following transport trip.       
        if (journey.getTripElement(followingElementIndex)
                .getStart().getLocation() instanceof StopPoint) {
            
            // Unlike the boarding instruction, the indicator is copied as is, even when empty or
            // null.
            instruction.setNextElementIndicator( ((StopPoint) journey
                .getTripElement(followingElementIndex).getStart().getLocation())
                .getStopPointIndicator() );
        }
        
        // Check time information of both parts to decide about predicted time.
        if (   (currentLastStep.getEstimatedArrivalTimeInUnixEpochMillis() != 0)
            && (followingStep.getEstimatedDepartureTimeInUnixEpochMillis() != 0)) {
            // Predicted only if both the current ride's arrival and the next ride's departure have
            // estimates; one real-time value alone is not enough.
            instruction.setPredictedTime(true);
        }
    }
}
