package de.quavatra.realtime.app.viewmodel.prediction;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.ura.response.UraVehicleMessageResponse;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.UraPredictionsResponseProvider;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.viewmodel.BaseAttributes;
import de.quavatra.realtime.app.viewmodel.FooterAttributes;
import de.quavatra.realtime.app.viewmodel.OnListViewModelChangedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the view model for a list of predictions/departures.
 * It takes a list of UraPredictionResponse elements and transforms them for
 * presentation in a PredictionRecyclerAdapter.
 */
public abstract class PredictionViewModel {
    /**
     * Log tag uses the fully qualified class name.
     */
    private static final String TAG = PredictionViewModel.class.getName();

    private static final int DEFAULT_ITEM_ATTRIBUTES_LIST_CAPACITY = 256;

    /**
     * Adapter layout outside a section: header at 0, message at 1, on-demand service at 2,
     * departures from 3 on, footer last. With 5 departures that is 9 adapter items, footer at 8.
     */
    private static final int HEADER_ITEM_OFFSET = 1;
    private static final int ON_DEMAND_SERVICE_ITEM_OFFSET = 1;
    private static final int FOOTER_ITEM_OFFSET = 1;
    private static final int HEADER_AND_MESSAGE_ITEM_OFFSET = 2;
    private static final int HEADER_POSITION = 0;
    private static final int MESSAGE_POSITION = 1;
    private static final int ON_DEMAND_SERVICE_POSITION = 2;

    protected final UraPredictionsResponseProvider provider;

    public final Context context;

    private final String stopId;

    /**
     * Null listeners are ignored, but the same listener can be added twice and is then notified
     * twice per event.
     */
    private final ArrayList<OnListViewModelChangedListener> listeners = new ArrayList<>();

    /**
     * Holds only departure entries, indexed like responses; header, message, on-demand and footer
     * items are kept in separate fields.
     */
    public final ArrayList<BaseAttributes> itemAttributes = new ArrayList<>(DEFAULT_ITEM_ATTRIBUTES_LIST_CAPACITY);
    public List<UraPredictionResponse> responses;
    public int highlightedVisitNumber;
    // whether the predictions are shown inside a section
    public boolean isInsideSection = false;

    private HeaderAttributes headerAttributes;

    private MessageAttributes messageAttributes;

    private OnDemandServiceAttributes onDemandServiceAttributes;

    private FooterAttributes footerAttributes;

    private NearMeHeaderAttributes nearMeHeaderAttributes;

    /**
     * <p>Create a new view model. This new view model will be filled with
     * departure view model attributes items for each prediction in the
     * given provider.</p>
     *
     * @param context  the context
     * @param provider the provider containing the predictions
     */
    public PredictionViewModel(Context context, UraPredictionsResponseProvider provider, String stopId) {
        this.context = context;
        this.provider = provider;
        this.stopId = stopId;
        // Runs the abstract createItemAttributes before any subclass field initializer has run,
        // and before any listener can be registered, so this first build notifies nobody.
        updateResponses(provider.getFilteredPredictions());
    }

    /**
     * Takes an index into responses, not an adapter position; callers must subtract
     * getExtraIndexes() themselves.
     */
    public UraPredictionResponse getResponse(int position) {
        return responses.get(position);
    }

    public void addOnViewModelChangedListener(OnListViewModelChangedListener listener) {
        if (Log.V) Log.v(TAG, "addOnViewModelChangedListener()");
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeOnModelChangedListener(OnListViewModelChangedListener listener) {
        if (Log.V) Log.v(TAG, "removeOnViewModelChangedListener()");
        if (listener != null) {
            // Removes only the first registration of a listener added more than once.
            listeners.remove(listener);
        }
    }

    public String getStopId() {
        return stopId;
    }

    /**
     * Rebuild the view model based on the provider containing the most recent predictions.
     */
    public void updateResponses(List<UraPredictionResponse> updatedResponses) {
        if (Log.V) Log.v(TAG, "updateResponses()");

        responses = updatedResponses;

        // Snapshot taken before the rebuild because updateItemAttributes() clears and refills this
        // same list in place; without the copy the diff would compare the new entries with
        // themselves.
        ArrayList<BaseAttributes> oldItemAttributes = new ArrayList<>(itemAttributes);
        updateItemAttributes();
        fireChanges(oldItemAttributes);
    }

    /**
     * Rebuild the view model based on the provider containing the most recent predictions.
     */
    private void updateItemAttributes() {
        if (Log.V) Log.v(TAG, "updateItemAttributes()");

        // An empty responses list leaves no departure entries. createItemAttributes must be called
        // in ascending order so each entry lands at its response index.
        itemAttributes.clear();
        for (int i = 0; i < responses.size(); i++) {
            createItemAttributes(i);
        }
    }

    /**
     * Newly built departure view model attributes entries are compared with the old entries in order
     * to push out the changes to the departure views.
     *
     * @param oldItemAttributes entries of the old view model
     */
    private void fireChanges(List<BaseAttributes> oldItemAttributes) {
        if (Log.V) Log.v(TAG, "fireChanges()");

        // Any insert or removal shifts indexes, so a per-item diff cannot map old to new entries;
        // only a full rebuild is reported then. Two empty lists report nothing.
        if (oldItemAttributes.size() != itemAttributes.size()) {
            // we can not expect to make the correct item changes in this case,
            // the whole view must be rebuilt instead.
            fireViewModelChanged();
        } else {
            // check which items has changed
            for (int i = 0; i < itemAttributes.size(); ++i) {
                if (!itemAttributes.get(i).equals(oldItemAttributes.get(i))) {
                    // Converts the entry index to an adapter position, e.g. entry 0 is position 3
                    // outside a section.
                    fireItemChanged(getExtraIndexes() + i);
                }
            }
        }
    }

    /**
     * This calls the listeners' onViewModelChanged method.
     * {@link OnListViewModelChangedListener#onViewModelChanged()}
     */
    private void fireViewModelChanged() {
        if (Log.V) Log.v(TAG, "fireViewModelChanged()");

        for (OnListViewModelChangedListener listener : listeners) {
            listener.onViewModelChanged();
        }
    }

    /**
     * This calls the listeners' onItemChanged method.
     * {@link OnListViewModelChangedListener#onItemChanged(int, String)}
     */
    private void fireItemChanged(int itemIndex) {
        if (Log.V) Log.v(TAG, "fireItemChanged()");

        for (OnListViewModelChangedListener listener : listeners) {
            listener.onItemChanged(itemIndex, stopId);
        }
    }

    /**
     * <p>Get the number of additional items placed before the departures in this view model.
     * Outside a section these are the header, message and onDemandService items.
     */
    public int getExtraIndexes() {
        // Outside a section 2 + 1 = 3; inside a section only 1.
        return isInsideSection ? HEADER_ITEM_OFFSET : HEADER_AND_MESSAGE_ITEM_OFFSET + ON_DEMAND_SERVICE_ITEM_OFFSET;
    }

    /**
     * Creates an item attributes entry for the response at the given response index
     * (response position index + extra indexes) and sends update messages to the
     * listeners.
     *
     * @param responseIndex the index in the responses list
     */
    public void newResponse(int responseIndex, List<UraPredictionResponse> updatedResponses) {
        if (Log.V) {
            Log.v(TAG, "newResponse() for index: " + responseIndex);
        }
        final int itemIndexInViewModel = isInsideSection ? responseIndex : responseIndex + getExtraIndexes();
        // When the index lies beyond the current item count the call is ignored entirely, and
        // responses is not replaced either.
        if (itemIndexInViewModel <= getItemCount()) {
            responses = updatedResponses;
            createItemAttributes(responseIndex);

            for (OnListViewModelChangedListener listener : listeners) {
                // The insert is reported at the adapter position, response index plus the extra
                // items.
                listener.onItemRangeInserted(responseIndex + getExtraIndexes(), 1, stopId);
            }
        }
    }

    /**
     * Removes an item attributes entry for the response at the given response index
     * (response position index + extra indexes) and sends update messages to the
     * listeners.
     *
     * @param responseIndex the index in the responses list
     */
    public void removeResponse(int responseIndex, List<UraPredictionResponse> updatedResponses) {
        if (Log.V) {
            Log.v(TAG, "removeResponse() for index: " + responseIndex);
        }

        // responses is replaced before the entry is removed, so both lists line up again by index
        // afterwards.
        responses = updatedResponses;
        itemAttributes.remove(responseIndex);

        for (OnListViewModelChangedListener listener : listeners) {
            listener.onItemRangeRemoved(responseIndex + getExtraIndexes(), 1, stopId);
        }

        // inside a section, request another prediction when fewer than the configured number of departures are shown
        if (responses.size() > 0 && isInsideSection) {
            int nearMeNumberOfDepartures = Configuration.getConfiguration().getNearMe().getDefaultNumberOfDepartures();
            // With a configured default of 3 departures, dropping from 3 to 2 entries asks the
            // provider for one more. Not done when no responses remain.
            if (itemAttributes.size() < nearMeNumberOfDepartures) {
                provider.addNextPrediction();
            }
        }
    }

    /**
     * Recreates and updates an item attributes entry for the response at the given response index
     * (response position index + extra indexes) and sends update messages to the
     * listeners.
     *
     * @param responseIndex the index in the responses list
     */
    public void updateResponse(int responseIndex, List<UraPredictionResponse> updatedResponses) {
        if (Log.V) {
            Log.v(TAG, "updateResponse() for index: " + responseIndex);
        }

        responses = updatedResponses;
        // The changed flag returned here is ignored; listeners are told the item changed even when
        // its entry is equal to the old one.
        updateItemAttributes(responseIndex);

        for (OnListViewModelChangedListener listener : listeners) {
            listener.onItemChanged(responseIndex + getExtraIndexes(), stopId);
        }
    }

    /**
     * Moves an item attributes entry from the fromResponseIndex position to
     * toResponseIndex position (by updating the responses) sends update messages to the listeners and
     * updates the two affected underlying responses with a now new item attributes entry
     * (response position index + extra indexes).
     *
     * @param fromResponseIndex the index at which the item should be moved
     * @param toResponseIndex   the index to which the item should be moved
     */
    public void moveResponse(int fromResponseIndex, int toResponseIndex, List<UraPredictionResponse> updatedResponses) {
        if (Log.V) Log.v(TAG, "moveResponse() from index " + fromResponseIndex + " to index " + toResponseIndex);

        responses = updatedResponses;

        for (OnListViewModelChangedListener listener : listeners) {
            listener.onItemMoved(fromResponseIndex + getExtraIndexes(), toResponseIndex + getExtraIndexes(), stopId);
            updateItemAttributes();
        }

        // Both endpoints of the move are rebuilt so their entries match the responses now at those
        // indexes.
        updateResponse(fromResponseIndex, responses);
        updateResponse(toResponseIndex, responses);
    }

    /**
     * When in a section, the amount of displayed predictions depend on the amount of entries in the recycler view adapter's dataset:
     * itemAttributes.size(). When NOT in a section, space in the header/footer also has to be taken into account.
     * {@link #isInsideSection}
     *
     * @return the number of items displayed
     */
    public int getItemCount() {
        if (Log.V) Log.v(TAG, "getItemCount()");

        // Outside a section the header, message, on-demand and footer items are counted too: 5
        // departures give 5 + 2 + 1 + 1 = 9.
        return isInsideSection ? itemAttributes.size()
                : itemAttributes.size() + HEADER_AND_MESSAGE_ITEM_OFFSET + ON_DEMAND_SERVICE_ITEM_OFFSET + FOOTER_ITEM_OFFSET;
    }

    /**
     * Due to not being in a section (or header) the number of new items has to be taken into account
     * when searching for the position.
     * For example when in a section (or header) the position for the entry in the adapter's dataset is the same as the entry's position in itemAttributes.
     * When NOT in a section (or header) it will be different due to the position in the adapter's dataset being affected by items of the header.
     *
     * @param position the position of the item asked for
     * @return the BaseAttributes entry for the asked for item
     */
    public BaseAttributes getItem(int position) {
        if (Log.V) Log.v(TAG, "getItem()");

        // Outside a section the position must be 3 or more and below count minus 1, or the list
        // lookup throws.
        return isInsideSection ? itemAttributes.get(position) : itemAttributes.get(position - getExtraIndexes());
    }

    /**
     * Method that checks if position is in the range of the itemAttributes list.
     *
     * @param position the given position.
     * @return true or false;
     */
    private boolean isValidPosition(int position) {
        if (Log.V) Log.v(TAG, "isValidPosition()");

        // Expects an index into itemAttributes, not an adapter position.
        return position >= 0 && position < itemAttributes.size();
    }

    /**
     * Method that checks which type of item is at a given position.
     *
     * @param position the position of the item.
     * @return the type of the item.
     */
    public int getItemType(int position) {
        if (Log.V) Log.v(TAG, "getItemViewType()");

        int itemType;

        // Fixed positions 0 to 2 are checked before departures, so they always resolve to the
        // header, message and on-demand items.
        if (position == HEADER_POSITION) {
            itemType = isInsideSection ? nearMeHeaderAttributes.itemType : headerAttributes.itemType;
        } else if (position == MESSAGE_POSITION) {
            itemType = messageAttributes.itemType;
        } else if (position == ON_DEMAND_SERVICE_POSITION) {
            itemType = onDemandServiceAttributes.itemType;
        } else if (isValidPosition(position - getExtraIndexes())) {
            itemType = itemAttributes.get(position - getExtraIndexes()).itemType;
        } else if (position == getItemCount() - 1) {
            itemType = footerAttributes.itemType;
        } else {
            // Out-of-range positions yield -1 instead of throwing.
            itemType = -1;
            if (Log.E) Log.e(TAG, "getItemViewType() - " + position + " is an invalid index, The view model only has " +
                    (itemAttributes.size() + getExtraIndexes()) + " items.");
        }
        return itemType;
    }

    /**
     * Get the (static) header attributes of the view model.
     *
     * @return HeaderAttributes
     */
    public HeaderAttributes getHeaderAttributesItem() {
        return headerAttributes;
    }

    /**
     * Get the header attributes with NearMe data
     * of the view model.
     *
     * @return nearMeHeaderAttributes
     */
    public NearMeHeaderAttributes getNearMeHeaderAttributes() {
        return nearMeHeaderAttributes;
    }

    /**
     * Create header attributes and notify the listeners.
     */
    public void createHeaderAttributes(String stopId, String name, Drawable typeAvatar) {
        if (Log.V) Log.v(TAG, "createHeaderAttributes()");

        this.headerAttributes = new HeaderAttributes(context, stopId, name, typeAvatar);

        for (OnListViewModelChangedListener listener : listeners) {
            // Listeners get this model's own stopId, not the stopId argument.
            listener.onItemChanged(0, this.stopId);
        }
    }

    public void createTripHeaderAttributes(String stopId, String name, Drawable typeAvatar, Boolean showNextStopBtn) {
        if (Log.V) Log.v(TAG, "createHeaderAttributes()");

        this.headerAttributes = new HeaderAttributes(context, stopId, name, typeAvatar, showNextStopBtn);

        for (OnListViewModelChangedListener listener : listeners) {
            listener.onItemChanged(0, this.stopId);
        }
    }

    /**
     * Create nearMe header attributes with NearMe data and notify the listeners.
     */
    public void createNearMeHeaderAttributes(String stopId, String name, Drawable typeAvatar, int distance, double heading) {
        if (Log.V) Log.v(TAG, "createNearMeHeaderAttributes()");

        this.nearMeHeaderAttributes = new NearMeHeaderAttributes(context, stopId, name, typeAvatar, distance, heading);

        for (OnListViewModelChangedListener listener : listeners) {
            listener.onItemChanged(0, this.stopId);
        }
    }

    /**
     * Get the (static) message attributes of the view model.
     *
     * @return MessageAttributes
     */
    MessageAttributes getMessageAttributesItem() {
        return messageAttributes;
    }

    /**
     * Get the (static) OnDemandTaxi attributes of the view model.
     *
     * @return OnDemandServiceAttributes
     */
    OnDemandServiceAttributes getOnDemandServiceAttributesItem() {
        return onDemandServiceAttributes;
    }

    /**
     * Get the (static) footer attributes of the view model.
     *
     * @return FooterAttributes
     */
    public FooterAttributes getFooterAttributes() {
        return footerAttributes;
    }

    /**
     * Update the attributes of the message view mode.
     */
    public void updateMessageAttributes(String messageText) {
        if (Log.V) Log.v(TAG, "updateMessageAttributes()");

        // Rebuilt when no message exists yet, or when the new text is non-null and differs. A null
        // text keeps an existing message, and an equal text notifies nobody.
        if (messageAttributes == null || messageText != null && !messageText.equals(messageAttributes.messageText)) {
            messageAttributes = new MessageAttributes(messageText);

            for (OnListViewModelChangedListener listener : listeners) {
                listener.onItemChanged(MESSAGE_POSITION, stopId);
            }
        }
    }

    /**
     * Update the attributes of the onDemandService view model.
     */
    public void updateOnDemandServiceAttributes(String title, String text) {
        if (Log.V) Log.v(TAG, "updateOnDemandServiceAttributes()");

        // Always replaced and always reported, with no equality check.
        onDemandServiceAttributes = new OnDemandServiceAttributes(title, text);

        for (OnListViewModelChangedListener listener : listeners) {
            listener.onItemChanged(ON_DEMAND_SERVICE_POSITION, stopId);
        }
    }

    /**
     * Update the attributes of the footer item view model.
     */
    public void updateFooterAttributes(String filterInfoText, boolean showDeparturesInfo, boolean showDepartures) {
        if (Log.V) Log.v(TAG, "updateFooterAttributes()");

        FooterAttributes newFooterAttributes = new FooterAttributes(filterInfoText, showDeparturesInfo, showDepartures);

        // Listeners are notified only when the footer is new or differs by
        // FooterAttributes.equals.
        if (footerAttributes == null || !footerAttributes.equals(newFooterAttributes)) {
            this.footerAttributes = newFooterAttributes;

            for (OnListViewModelChangedListener listener : listeners) {
                // The footer is the last adapter item, e.g. position 8 of 9.
                listener.onItemChanged(getItemCount() - 1, stopId);
            }
        }
    }

    /**
     * Update the attributes of the nearMe header view model. Distance & heading are changed.
     */
    public void updateHeaderAttributes(int distance, float deviceTilt) {
        if (Log.V) Log.v(TAG, "updateHeaderAttributes()");

        // Changes the existing near-me header in place; does nothing when none has been created.
        // The device tilt is stored as the heading.
        if (nearMeHeaderAttributes != null) {
            this.nearMeHeaderAttributes.distance = distance;
            this.nearMeHeaderAttributes.heading = deviceTilt;

            for (OnListViewModelChangedListener listener : listeners) {
                listener.onItemChanged(HEADER_POSITION, stopId);
            }
        }
    }

    /**
     * Go through the updated vehicleIds and check which ones are contained in responses. If one is found, update the response and fire an event.
     */
    public void updateLowFloorData(ArrayList<String> vehicleIds, List<UraVehicleMessageResponse> responses) {
        for (String vehicleId : vehicleIds) {
            int index = getResponseIndexByVehicleId(vehicleId);
            // Only the first response carrying a vehicle id is refreshed; ids without a match are
            // skipped.
            if (index != -1) {
                updateResponse(index, this.responses);
            }
        }
    }

    /**
     * Method to get the index of a response by its vehicleId
     *
     * @param vehicleId the vehicleId.
     * @return the index of the response.
     */
    private int getResponseIndexByVehicleId(String vehicleId) {
        // Stays -1 when no response has the given vehicle id.
        int responseIndex = -1;

        for (int i = 0; i < responses.size(); i++) {
            UraPredictionResponse response = responses.get(i);
            if (response.getVehicleId().equals(vehicleId)) {
                responseIndex = i;
                break;
            }
        }

        return responseIndex;
    }

    /**
     * Must put the new entry at responseIndex in itemAttributes, shifting later entries; both full
     * rebuilds and single inserts rely on that.
     */
    public abstract void createItemAttributes(int responseIndex);

    public abstract void setHighlightedDeparture(String highlightedTripId, int highlightedVisitNumber);

    /**
     * Implementations return true only when the stored entry was replaced.
     */
    public abstract boolean updateItemAttributes(int responseIndex);
}
