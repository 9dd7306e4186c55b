package de.quavatra.realtime.app.model;

import de.quavatra.realtime.app.ura.response.data.IndividualTrip;
import de.quavatra.realtime.app.ura.response.data.Journey;
import de.quavatra.realtime.app.ura.response.data.JourneyTripElement;
import de.quavatra.realtime.app.ura.response.data.Prediction;
import de.quavatra.realtime.app.ura.response.data.PublicTransportTrip;
import de.quavatra.realtime.app.ura.response.data.StopPoint;
import de.quavatra.realtime.app.util.Log;

import java.util.List;

/**
 * The JourneyUpdateMerger is able to merge journey update data with existing
 * journeys. It walks through a journey object and its related children.
 */
public class JourneyUpdateMerger {
    /** Debugging tag. */
    private static final String TAG = JourneyUpdateMerger.class.getName();
    
    /**
     * Merges an update Journey tree with an existing Journey tree. The
     * "original" Journey object is updated with data from the "update" tree.
     * 
     * @param original
     *            The tree that gets updated with data from the "update"
     *            parameter.
     * @param update
     *            A Journey object containing the update data.
     * @return The updated original journey, or null if the UUIDs differ
     */
    public static Journey mergeJourneyWithUpdate(Journey original, Journey update) {
        // Merges in place: original is mutated and returned. Both journeys must be non-null, and
        // original must have a UUID.
        if (Log.V) {
            Log.v(TAG, "mergeJourneyWithUpdate()");
        }
        
        // Mismatched UUIDs return null and leave original untouched.
        if (!original.getUuid().equals(update.getUuid())) {
            return null;
            
        } else {
            //
            // Update data of the journey.
            //
            if (update.getQuerySettings() != null) {
                // Throughout the merge, an update field overwrites only when present. Null marks
                // absent objects, 0 absent times and MAX_VALUE absent numbers.
                original.setQuerySettings(update.getQuerySettings());
            }
            if (update.getStatus() != null) {
                original.setStatus(update.getStatus());
            }
            // Because 0 means "not sent", an update can never reset a time to 0.
            if (update.getEndTimeInUnixEpochMillis() != 0) {
                original.setEndTimeInUnixEpochMillis(update.getEndTimeInUnixEpochMillis());
            }
            if (update.getStartTimeInUnixEpochMillis() != 0) {
                original.setStartTimeInUnixEpochMillis(update.getStartTimeInUnixEpochMillis());
            }
            if (update.getDistancesInM() != null) {
                original.setDistancesInM(update.getDistancesInM());
            }
            if (update.getDurationsInS() != null) {
                original.setDurationsInS(update.getDurationsInS());
            }
            if (update.getCurrentServerTimeInUnixEpochMillis() != 0) {
                original.setCurrentServerTimeInUnixEpochMillis(update.getCurrentServerTimeInUnixEpochMillis());
            }
            if (update.getPriceCurrency() != null) {
                original.setPriceCurrency(update.getPriceCurrency());
            }
            // Double.MAX_VALUE marks a missing price, so a real price of 0 is still applied.
            if (update.getPriceValue() != Double.MAX_VALUE) {
                original.setPriceValue(update.getPriceValue());
            }
            if (update.getCo2FootprintInGPTPKm() != Integer.MAX_VALUE) {
                original.setCo2FootprintInGPTPKm(update.getCo2FootprintInGPTPKm());
            }
            if (update.getNoxFootprintInGPTPKm() != Integer.MAX_VALUE) {
                original.setNoxFootprintInGPTPKm(update.getNoxFootprintInGPTPKm());
            }
            // Lists are replaced wholesale, not merged; an empty update list clears the messages.
            if (update.getMessageList() != null) {
                original.setMessageList(update.getMessageList());
            }
            
            // Locations are replaced as whole objects, not merged field by field.
            if (update.getEndLocation() != null) {
                original.setEndLocation(update.getEndLocation());
            }
            if (update.getStartLocation() != null) {
                original.setStartLocation(update.getStartLocation());
            }
            
            //
            // Update the journey elements.
            //
            if ( (update.getElementList() != null)
                && (!(update.getElementList()).isEmpty()) ) {
                
                // Merge element data of journey elements.
                mergeJourneyElementLists(original.getTripElements(), update.getTripElements());
            }
        }

        // This is the same instance as the argument, so the changes are visible even if the return
        // value is ignored.
        return original;
    }
    
    /**
     * Iterates over two journey element lists. The original one that gets
     * updated with data from the update list.
     * 
     * @param originalList
     *            The journey list that is updated with data.
     * @param updateList
     *            The list that contains the update data.
     */
    private static void mergeJourneyElementLists(List<JourneyTripElement> originalList,
        List<JourneyTripElement> updateList) {      
        // Elements are matched by UUID, not by position. Update elements without a match are
        // ignored, so an update can neither add, remove nor reorder elements.
        for (JourneyTripElement updateElement : updateList) {
            
            JourneyTripElement originalElement = null;
            for (JourneyTripElement currentElement : originalList) {
                if (updateElement.getUuid().equals(currentElement.getUuid())) {
                    originalElement = currentElement;
                    // The first match wins; a later duplicate UUID in the original list is never
                    // updated.
                    break;
                }
            }
            
            if (originalElement != null) {
                //
                // Update data of journey elements.
                //
                mergeJourneyElements(originalElement, updateElement);
            }
        }
    }
    
    /**
     * Updates the original JourneyTripElement with update data of the update
     * JourneyTripElement. The update does not override existing data if there
     * is no new data in the updateElement. 
     * 
     * @param originalTripElement
     *            The journey element to be updated.
     * @param updateTripElement
     *            The element with the update data.
     */
    private static void mergeJourneyElements(
            JourneyTripElement originalTripElement,
            JourneyTripElement updateTripElement) {
        
        // General element data.
        if (updateTripElement.getModalType() != null) {
            originalTripElement.setModalType(updateTripElement.getModalType());
        }
        if (updateTripElement.getStart() != null) {
            // Start and end are merged field by field. The original element must already have
            // them, since only the update side is null-checked.
            mergePrediction(originalTripElement.getStart(), updateTripElement.getStart());
        }
        if (updateTripElement.getEnd() != null) {
            mergePrediction(originalTripElement.getEnd(), updateTripElement.getEnd());
        }
        if (updateTripElement.getMessageList() != null) {
            originalTripElement.setMessageList(updateTripElement.getMessageList());
        }
        // Integer.MAX_VALUE marks a missing duration, so 0 is a valid update value.
        if (updateTripElement.getDurationInS() != Integer.MAX_VALUE) {
            originalTripElement.setDurationInS(updateTripElement.getDurationInS());
        }
        if (updateTripElement.getLengthInM() != Double.MAX_VALUE) {
            originalTripElement.setLengthInM(updateTripElement.getLengthInM());
        }
        
        // Element type specific data        
        if (updateTripElement instanceof IndividualTrip) {
            // The type is taken from the update. Elements with matching UUIDs must share a type,
            // or casting the original throws ClassCastException.
            mergeIndividualTripData(
                    (IndividualTrip) originalTripElement,
                    (IndividualTrip) updateTripElement);
            
        } else if (updateTripElement instanceof PublicTransportTrip) {
            mergePublicTransportTripData(
                    (PublicTransportTrip) originalTripElement,
                    (PublicTransportTrip) updateTripElement);
        }
    }
    
    /**
     * Implements the merge method for public transport trips.
     * 
     * @param originalTrip
     *            The original journey element, which is updated with new data
     * @param updateTrip
     *            The journey element containing update data
     */
    private static void mergePublicTransportTripData(
            PublicTransportTrip originalTrip, PublicTransportTrip updateTrip) {
        
        // Apply update data to existing journey element.
        if (updateTrip.getViaList() != null) {
            originalTrip.setViaList(updateTrip.getViaList());
        }
        if (updateTrip.getDestinationText() != null) {
            originalTrip.setDestinationText(updateTrip.getDestinationText());
        }
        if (updateTrip.getDestinationName() != null) {
            originalTrip.setDestinationName(updateTrip.getDestinationName());
        }
        if (updateTrip.getDirection() != null) {
            originalTrip.setDirection(updateTrip.getDirection());
        }
        if (updateTrip.getPlatform() != null) {
            originalTrip.setPlatform(updateTrip.getPlatform());
        }
        if (updateTrip.getLineId() != null) {
            originalTrip.setLineId(updateTrip.getLineId());
        }
        if (updateTrip.getPredictionStatus() != null) {
            originalTrip.setPredictionStatus(updateTrip.getPredictionStatus());
        }
        if (updateTrip.getVehicleId() != null) {
            originalTrip.setVehicleId(updateTrip.getVehicleId());
        }
        if (updateTrip.getTripId() != null) {
            originalTrip.setTripId(updateTrip.getTripId());
        }
        if (updateTrip.getLineName() != null) {
            originalTrip.setLineName(updateTrip.getLineName());
        }
        if (updateTrip.getVehicleCapacity() != Integer.MAX_VALUE) {
            originalTrip.setVehicleCapacity(updateTrip.getVehicleCapacity());
        }
        if (updateTrip.getVehicleLoad() != Integer.MAX_VALUE) {
            originalTrip.setVehicleLoad(updateTrip.getVehicleLoad());
        }
        if (updateTrip.getHaltCount() != Integer.MAX_VALUE) {
            originalTrip.setHaltCount(updateTrip.getHaltCount());
        }
        
        // Check halt list.
        if (updateTrip.getHaltList() != null) {
            if (originalTrip.getHaltList() == null || originalTrip.getHaltList().isEmpty()) {
                // Without an original halt list, the update list is adopted as is. Otherwise halts
                // are merged one by one, and unmatched update halts are dropped.
                originalTrip.setHaltList(updateTrip.getHaltList());
            } else {
                mergeHaltLists(originalTrip.getHaltList(), updateTrip.getHaltList());
            }
        }
    }
    
    /**
     * Merges the predictions of the update halt list into the original halt
     * list.
     * 
     * @param originalList
     *            The halt list that is updated with data from the update list.
     * @param updateList
     *            The update list containing new halt data
     */
    private static void mergeHaltLists(
            List<Prediction> originalList, List<Prediction> updateList) {
        
        // Precondition check.
        if (originalList == null || originalList.isEmpty()) {
            originalList = updateList;
        }
        
        for (Prediction updateHalt : updateList) {
            // Every halt location in both lists must be a StopPoint, or the cast throws.
            StopPoint updateStopPoint = (StopPoint) updateHalt.getLocation();
            
            for (Prediction currentHalt : originalList) {
                StopPoint currentStopPoint = (StopPoint) currentHalt.getLocation();
                
                // Matching needs both the stop point id and the visit number, so a route calling
                // at the same stop twice keeps the visits apart. There is no break: every matching
                // original halt is updated.
                if (updateStopPoint.getStopPointId().equals(currentStopPoint.getStopPointId())
                    && (updateHalt.getVisitNumber() == currentHalt.getVisitNumber()) ) {
                    
                    // Merge the prediction update into the matching halt.
                    mergePrediction(currentHalt, updateHalt);
                }
            }
        }
    }
    
    /**
     * Implements the data merge from the update trip to the original trip.
     * 
     * @param originalTrip
     *            The journey trip to be updated with data
     * @param updateTrip
     *            The journey trip containing the update data
     */
    private static void mergeIndividualTripData(
            IndividualTrip originalTrip, IndividualTrip updateTrip) {
        
        if (updateTrip.getPathDataSource() != null) {
            // Path data is replaced wholesale, not merged.
            originalTrip.setPathDataSource(updateTrip.getPathDataSource());
        }
        if (updateTrip.getPathData() != null) {
            originalTrip.setPathData(updateTrip.getPathData());
        }
    }
    
    /**
     * Merges a Prediction object from the update-object to the original
     * object.
     * 
     * @param originalPrediction
     *            The prediction to be updated. Always the current data of the
     *            journey.
     * @param updatePrediction
     *            The update object containing the new data.
     */
    private static void mergePrediction(
            Prediction originalPrediction, Prediction updatePrediction) {
        
        // Each time is merged on its own, so an update that carries only estimates keeps the
        // scheduled and aimed times.
        if (updatePrediction.getScheduledDepartureInUnixEpochMillis() != 0) {
            originalPrediction.setScheduledDepartureInUnixEpochMillis(
                updatePrediction.getScheduledDepartureInUnixEpochMillis());
        }
        if (updatePrediction.getScheduledArrivalInUnixEpochMillis() != 0) {
            originalPrediction.setScheduledArrivalInUnixEpochMillis(
                updatePrediction.getScheduledArrivalInUnixEpochMillis());
        }
        if (updatePrediction.getAimedDepartureInUnixEpochMillis() != 0) {
            originalPrediction.setAimedDepartureInUnixEpochMillis(
                updatePrediction.getAimedDepartureInUnixEpochMillis());
        }
        if (updatePrediction.getAimedArrivalInUnixEpochMillis() != 0) {
            originalPrediction.setAimedArrivalInUnixEpochMillis(
                updatePrediction.getAimedArrivalInUnixEpochMillis());
        }
        if (updatePrediction.getEstimatedDepartureInUnixEpochMillis() != 0) {
            originalPrediction.setEstimatedDepartureInUnixEpochMillis(
                updatePrediction.getEstimatedDepartureInUnixEpochMillis());
        }
        if (updatePrediction.getEstimatedArrivalInUnixEpochMillis() != 0) {
            originalPrediction.setEstimatedArrivalInUnixEpochMillis(
                updatePrediction.getEstimatedArrivalInUnixEpochMillis());
        }
        if (updatePrediction.getExpireTimeInUnixEpochMillis() != 0) {
            originalPrediction.setExpireTimeInUnixEpochMillis(
                updatePrediction.getExpireTimeInUnixEpochMillis());
        }
        // Integer.MAX_VALUE marks a missing visit number. The visit number is also a halt-matching
        // key, so changing it affects later merges.
        if (updatePrediction.getVisitNumber() != Integer.MAX_VALUE) {
            originalPrediction.setVisitNumber(updatePrediction.getVisitNumber());
        }
    }
}
