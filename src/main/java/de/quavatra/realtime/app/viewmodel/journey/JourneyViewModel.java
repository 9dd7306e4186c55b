/*
 * Turns a journey into a flat list of display rows and keeps that list in step with expand and
 * collapse actions. In full-details mode the list begins with a start row and ends with a
 * destination row. Each trip element gets a header row, followed by its child rows while expanded,
 * and a location row separates consecutive elements. A public transport element's children are its
 * steps, and an individual trip's single child is a map. Expanded states are kept in a per-element
 * list indexed by the element's position in the wrapper, so a rebuilt journey restores which
 * elements were open. Row changes are reported through the inherited fire methods.
 */
package de.quavatra.realtime.app.viewmodel.journey;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.model.journeywrapper.JourneyStep;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.model.journeywrapper.PredictionStep;
import de.quavatra.realtime.app.model.journeywrapper.RouteInstructionStep;
import de.quavatra.realtime.app.ura.response.data.IndividualTrip;
import de.quavatra.realtime.app.ura.response.data.JourneyElement;
import de.quavatra.realtime.app.ura.response.data.PublicTransportTrip;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.TimePeriodLocalizedFormatter;
import de.quavatra.realtime.app.viewmodel.ItemAttributes;
import de.quavatra.realtime.app.viewmodel.ListViewModel;

import java.util.ArrayList;
import java.util.List;

public class JourneyViewModel extends ListViewModel<ItemAttributes> {
	
	/*
	 * CONSTANTS
	 */
	private static final String TAG = JourneyViewModel.class.getName();
	
	/**
	 * Only the initial capacity of the expanded-state list; the list still grows past it as more
	 * elements are seen.
	 */
	private static final int DEFAULT_JOURNEY_ELEMENT_ATTRIBUTES_CACHE_CAPACITY = 16;
	
	/*
	 * END OF CONSTANTS
	 */
	
	/*
	 * PRIVATE MEMBERS
	 */
	private final Context context;
	
	/**
	 * Replaced on each updateJourney call; the row builders read it and don't take it as a
	 * parameter.
	 */
	private JourneyWrapper journeyWrapper;
	private final PresentationMode presentationMode;
	
	private final TimePeriodLocalizedFormatter timeFormatter;
	
	/**
	 * Keeps track of all expand states of the {@link JourneyElement} items currently being displayed.
	 * This is necessary to correctly cache the expanded states of each {@link JourneyElement} when
	 * a {@link JourneyWrapper} is updated.
	 */
	private final ArrayList<Boolean> journeyElementAttributesExpandedStates = new ArrayList<Boolean>(DEFAULT_JOURNEY_ELEMENT_ATTRIBUTES_CACHE_CAPACITY);
	
	/*
	 * END OF PRIVATE MEMBERS
	 */
	
	/*
	 * CONSTRUCTORS
	 */
	public JourneyViewModel(final Context context, final JourneyWrapper journeyWrapper, final List<Boolean> journeyElementAttributesExpandedStates, final PresentationMode presentationMode) {
		// The expanded states and presentation mode must be set before updateJourney, because
		// building the rows reads both.
		super();
		
		if(Log.D) { Log.d(TAG, "new StopFirstJourneyViewModel()"); }
		
		this.context = context;
		this.timeFormatter = new TimePeriodLocalizedFormatter(this.context);
		
		// Initialize the expanded states of the JourneyElementAttributes.
		if(journeyElementAttributesExpandedStates != null) {
			
			// Copies the given states into this model's own list, so later toggles don't write
			// into the caller's list.
			this.journeyElementAttributesExpandedStates.addAll(journeyElementAttributesExpandedStates);
		}
		
		this.presentationMode = presentationMode;
		
		this.updateJourney(journeyWrapper);
	}
	/*
	 * END OF CONSTRUCTORS
	 */

	/*
	 * PUBLIC METHODS
	 */
	public void updateJourney(final JourneyWrapper journeyWrapper) {
		
		if(Log.V) { Log.v(TAG, "updateJourney()"); }
		
		this.journeyWrapper = journeyWrapper;
		
		// Cache the current list of ItemAttributes so we can properly fire changes on ViewModel
		// update.
		final ArrayList<ItemAttributes> previousItemAttributes = this.getAllItemAttributes();
		
		// Update the list of ItemAttributes and fire appropriate changes.
		this.updateItemAttributes();
		// Reports changes against the snapshot taken before the rebuild, not against an empty
		// list.
		this.fireChanges(previousItemAttributes);
	}
	
	public Drawable getItemAvatar(final int position) {
		
		if(Log.V) { Log.v(TAG, "getItemAvatar()"); }
		
		Drawable itemAvatar;

		if(this.isValidPosition(position)) {
			
			itemAvatar = this.getItemAttributes(position).avatar;
		}
		else {
			
			// Out-of-range positions get an error icon instead of throwing.
			itemAvatar = this.context.getResources().getDrawable(R.drawable.ic_error);
		}
		
		return itemAvatar;
	}
	
	public String getItemTitle(final int position) {

		if(Log.V) { Log.v(TAG, "getTitle()"); }
		
		String itemTitle;
		
		if(this.isValidPosition(position)) {
			
			itemTitle = this.getItemAttributes(position).title;
		}
		else {
			
			// Fallback text for positions outside the list, mirroring the avatar fallback.
			itemTitle = "Invalid index.";
		}
		
		return itemTitle;
	}
	
	public boolean isDividerVisible(final int position) {
		
		if(Log.V) { Log.v(TAG, "isDividerVisible()"); }
		
		boolean isVisible = true, dontShowDivider = false;
		
		final int itemType = this.getItemType(position);
		final int nextItemType;
		
		// In full-details mode the last row is the destination row and gets no divider. This check
		// also keeps the code from looking up a row past the end.
		if(this.presentationMode == PresentationMode.FULL_DETAILS && position == this.getItemCount() - 1) {
			
			isVisible = false;
		}
		else {
			
			nextItemType = this.getItemType(position + 1);
			
			// Dividers are hidden between an element header and its first child row (step or map),
			// and between consecutive steps, so an expanded element reads as one block. Example:
			// header, step, step, location gives divider states false, false, true.
			dontShowDivider = (itemType == R.id.journey_element_type && 
							  (nextItemType == R.id.step_type || 
							   nextItemType == R.id.map_type  ))
							  ||
							  (itemType == R.id.step_type &&
							   nextItemType == R.id.step_type);
			
			if(dontShowDivider) {
				
				isVisible = false;
			}
		}
		 
		return isVisible;
	}
	
	public void toggleExpanded(final int position) {
		
		if(Log.V) { Log.v(TAG, "toggleExpanded()"); }
		
		// Only element header rows toggle; a tap on any other row type does nothing.
		if(this.getItemType(position) == R.id.journey_element_type) {
			
			final JourneyElementAttributes itemAttributes = this.getJourneyElementAttributesCastedItem(position);
			
			// setExpanded writes the flag onto this same attributes object, so the check below
			// already sees the new state.
			this.setExpanded(position, !itemAttributes.isExpanded);
			
			if(itemAttributes.isExpanded) {
				
				this.expandJourneyElement(position);
			}
			else {
				
				this.collapseJourneyElement(position);
			}
		}
	}
	/*
	 * END OF PUBLIC METHODS
	 */
	
	/*
	 * GETTERS
	 */
	public JourneyElementAttributes getJourneyElementAttributesCastedItem(final int position) {

		if(Log.V) { Log.v(TAG, "getJourneyElementAttributesCastedItem()"); }
		
		// Throws ClassCastException if the row at this position is another attribute type; the
		// same holds for the other casted getters.
		return (JourneyElementAttributes) this.getItemAttributes(position);
	}
	
	public LocationAttributes getLocationAttributesCastedItem(final int position) {

		if(Log.V) { Log.v(TAG, "getLocationAttributesCastedItem()"); }
		
		return (LocationAttributes) this.getItemAttributes(position);
	}
	
	public StepAttributes getStepAttributesCastedItem(final int position) {

		if(Log.V) { Log.v(TAG, "getStepAttributesCastedItem()"); }
		
		return (StepAttributes) this.getItemAttributes(position);
	}
	
	public MapAttributes getMapAttributesCastedItem(final int position) {

		if(Log.V) { Log.v(TAG, "getMapAttributesCastedItem()"); }
		
		return (MapAttributes) this.getItemAttributes(position);
	}
	
	public StartDestinationAttributes getStartDestinationCastedItem(final int position) {

		if(Log.V) { Log.v(TAG, "getStartDestinationCastedItem()"); }
		
		return (StartDestinationAttributes) this.getItemAttributes(position);
	}
	
	public ArrayList<Boolean> getJourneyElementAttributesExpandedStates() {
		
		if(Log.V) { Log.v(TAG, "getJourneyElementAttributesExpandedStates()"); }
		
		// Returns the live list, not a copy, so callers can save it and later pass it back to the
		// constructor.
		return this.journeyElementAttributesExpandedStates;
	}
	/*
	 * END OF GETTERS
	 */
	
	/*
	 * PRIVATE METHODS
	 */
	private void updateItemAttributes() {
		
		if(Log.V) { Log.v(TAG, "updateItemAttributes()"); }
		
		// The list is rebuilt from scratch, so every row is recreated on each update.
		this.clearItems();
		
		if(this.presentationMode == PresentationMode.FULL_DETAILS) {
			
			this.createStartDestinationAttributes(StartDestination.START);
		}
		
		// Example in full-details mode with two elements, the first expanded with three steps and
		// the second collapsed: START, header0, step, step, step, location0, header1, DESTINATION,
		// for eight rows.
		for(int i = 0; i < this.journeyWrapper.getTripElements().size(); ++i) {

			this.createItemAttributes(i);
		}
		
		if(this.presentationMode == PresentationMode.FULL_DETAILS) {
			
			this.createStartDestinationAttributes(StartDestination.DESTINATION);
		}
	}
	
	private void createStartDestinationAttributes(final StartDestination startDestination) {

		if(Log.V) { Log.v(TAG, "createStartDestinationAttributes()"); }

		this.addItem(new StartDestinationAttributes(this.context, this.journeyWrapper, startDestination));
	}
	
	private void createItemAttributes(final int elementIndexInWrapper) {

		if(Log.V) { Log.v(TAG, "createItemAttributes()"); }
		
		this.createJourneyElementItemAttributes(elementIndexInWrapper);
		
		final boolean isLastElement = elementIndexInWrapper == this.journeyWrapper.getTripElements().size() - 1;
		
		// Location rows go only between elements, so n elements give n - 1 location rows.
		if(!isLastElement) {
			
			this.createLocationAttributes(elementIndexInWrapper);
		}
	}
	
	private void createJourneyElementItemAttributes(final int elementIndexInWrapper) {
		
		if(Log.V) { Log.v(TAG, "createJourneyElementItemAttributes()"); }

		boolean isExpanded = true;
		
		// An element with no saved state gets a default: expanded in full-details mode and
		// collapsed in compact mode. Because elements are visited in order from 0, the index here
		// equals the list size, so add appends.
		if(elementIndexInWrapper >= this.journeyElementAttributesExpandedStates.size()) {
			
			isExpanded = this.presentationMode == PresentationMode.FULL_DETAILS; 
			this.journeyElementAttributesExpandedStates.add(elementIndexInWrapper, isExpanded);
		}
		else {
			
			isExpanded = this.journeyElementAttributesExpandedStates.get(elementIndexInWrapper);
		}
		/*
		 * Create the JourneyElementAttributes item.
		 */
		JourneyElementAttributes journeyElementItemAttributes;

		final JourneyElement journeyElement = this.journeyWrapper.getTripElements().get(elementIndexInWrapper);
		
		// Only PublicTransportTrip and IndividualTrip are accepted; any other element type aborts
		// the rebuild.
		if(journeyElement instanceof PublicTransportTrip) {

			journeyElementItemAttributes = new PublicTransportTripAttributes(this.context,
																			this.journeyWrapper,
																			elementIndexInWrapper,
																			this.timeFormatter );
			
		} else if(journeyElement instanceof IndividualTrip) {
			
			journeyElementItemAttributes = new IndividualTripAttributes(this.context,
																		this.journeyWrapper,
																		elementIndexInWrapper,
																		this.timeFormatter );
			
		} else {
			
			// This is not good.
			throw new IllegalArgumentException("Journey elements must either be of type PublicTransportTrip or IndividualTrip.");
		}
		
		journeyElementItemAttributes.isExpanded = isExpanded;
		
		this.addItem(journeyElementItemAttributes);		
		
		if(journeyElementItemAttributes.isExpanded) {
			
			if(this.journeyWrapper.getTripElement(elementIndexInWrapper) instanceof IndividualTrip) {
				
				final MapAttributes mapAttributes = this.createMapItemAttributes(elementIndexInWrapper);
				
				// A map row is added only when the map has bounds. Without them the header is
				// shown collapsed instead.
				if(mapAttributes.bounds != null) {

					this.addItem(mapAttributes);					
				}
				else {
					
					// There is no valid map to display --> do not allow expanding.
					journeyElementItemAttributes.isExpanded = false;
				}
			}
			else {

				this.addAllItems(this.createStepItemAttributes(elementIndexInWrapper));
			}
		}
	}
	
	private MapAttributes createMapItemAttributes(final int elementIndexInWrapper) {
		
		if(Log.V) { Log.v(TAG, "createMapItemAttributes()"); }

		return new MapAttributes(this.context, this.journeyWrapper, elementIndexInWrapper);
	}
	
	private List<StepAttributes> createStepItemAttributes(final int elementIndexInWrapper) {
		
		if(Log.V) { Log.v(TAG, "createStepItemAttributes()"); }

		// Pre-sizes the list to the element's step count.
		final List<StepAttributes> stepAttributes = new ArrayList<StepAttributes>(this.journeyWrapper.getStepCountForElement(elementIndexInWrapper));
		
		JourneyStep journeyStep;
		StepAttributes stepItemAttributes;
		
		for(int j = 0; j < this.journeyWrapper.getStepCountForElement(elementIndexInWrapper); ++j) {
			
			journeyStep = this.journeyWrapper.getStep(elementIndexInWrapper, j);
			
			if(journeyStep instanceof PredictionStep) {

				// Prediction steps are created with the current time, so each rebuild takes a new
				// time reference.
				stepItemAttributes = new PredictionStepAttributes(this.context,
																  this.journeyWrapper,
																  elementIndexInWrapper,
																  j,
				                                                  System.currentTimeMillis());
			}
			else if(journeyStep instanceof RouteInstructionStep) {
				
				stepItemAttributes = new InstructionStepAttributes(this.context,
						   										   this.journeyWrapper,
						   										   elementIndexInWrapper,
						   										   j);
			}
			else {
				
				// This is not good.
				throw new IllegalArgumentException("Journey steps must either be of type PredictionStep or RouteInstructionStep.");
			}
			
			stepAttributes.add(stepItemAttributes);
		}
		
		return stepAttributes;
	}
	
	private void createLocationAttributes(final int elementIndexInWrapper) {
		
		if(Log.V) { Log.v(TAG, "createLocationAttributes()"); }

		final LocationAttributes locationItemAttributes = new LocationAttributes(this.context, this.journeyWrapper, elementIndexInWrapper);
		
		this.addItem(locationItemAttributes);
	}
	
	private void setExpanded(final int position, final boolean isExpanded) {
		
		if(Log.V) { Log.v(TAG, "setExpanded()"); }
		
		final JourneyElementAttributes journeyElementAttributes = this.getJourneyElementAttributesCastedItem(position);
		
		journeyElementAttributes.isExpanded = isExpanded;
		
		// Removing and then inserting at the element's index replaces its saved state, keeping it
		// tied to the element rather than the row position.
		this.journeyElementAttributesExpandedStates.remove(journeyElementAttributes.elementIndexInWrapper);
		this.journeyElementAttributesExpandedStates.add(journeyElementAttributes.elementIndexInWrapper, isExpanded);
		
		// Only the header row is refreshed here; child rows are inserted or removed by the expand
		// and collapse methods.
		this.fireItemChanged(position);
	}
	
	private void fireChanges(final List<ItemAttributes> previousItemAttributes) {
		
		if(Log.V) { Log.v(TAG, "fireChanges()"); }

		// A change in row count is reported as a whole-model change, since single-row events can't
		// describe shifted positions.
		if(previousItemAttributes.size() != this.getItemCount()) {
			
			this.fireViewModelChanged();
		}
		else {

			for(int i = 0; i < this.getItemCount(); ++i) {
				
				// With equal counts, each row is compared against the row at the same position,
				// and only rows that differ are reported.
				if(!this.getItemAttributes(i).equals(previousItemAttributes.get(i))) {
					
					this.fireItemChanged(i);
				}
			}
		}
	}
	
	private void expandJourneyElement(final int position) {
		
		if(Log.V) { Log.v(TAG, "expandJourneyElement()"); }
		
		final JourneyElementAttributes journeyElementAttributes = this.getJourneyElementAttributesCastedItem(position);
		
		if(this.journeyWrapper.getTripElement(journeyElementAttributes.elementIndexInWrapper) instanceof IndividualTrip) {

			final MapAttributes mapAttributes = this.createMapItemAttributes(journeyElementAttributes.elementIndexInWrapper);
			
			if(mapAttributes.bounds != null) {
				
				// Child rows are inserted directly below the header, then reported as an inserted
				// range of matching size.
				this.addItem(position + 1, mapAttributes);
				this.fireItemRangeInserted(position + 1, 1);
			}
			else {
				
				// There is no valid map to display --> do not allow expanding.
				this.setExpanded(position, false);
				// After an expand attempt with no map, the header stays collapsed and is marked
				// not expandable.
				journeyElementAttributes.isExpandable = false;
			}
		}
		else {

			// Steps are created fresh from the current wrapper, in the same order used during a
			// full rebuild.
			final List<StepAttributes> stepItemAttributes = this.createStepItemAttributes(journeyElementAttributes.elementIndexInWrapper);
			this.addAllItems(position + 1, stepItemAttributes);
			this.fireItemRangeInserted(position + 1, stepItemAttributes.size());
		}
	}
	
	private void collapseJourneyElement(final int position) {
		
		if(Log.V) { Log.v(TAG, "collapseJourneyElement()"); }
		
		final JourneyElementAttributes journeyElementAttributes = this.getJourneyElementAttributesCastedItem(position);
		// An expanded individual trip has exactly one child row, its map.
		final int stepCount = (this.journeyWrapper.getTripElement(journeyElementAttributes.elementIndexInWrapper) instanceof IndividualTrip)
				? 1
				: this.journeyWrapper.getStepCountForElement(journeyElementAttributes.elementIndexInWrapper);
		
		// Each removal shifts later rows up, so the row below the header is removed repeatedly.
		// The count must match what expandJourneyElement inserted.
		for(int i = 0; i < stepCount; ++i) {
			
			this.removeItem(position + 1);
		}
			
		// Reported as one removed range starting just below the header.
		this.fireItemRangeRemoved(position + 1, stepCount);
	}
	/*
	 * END OF PRIVATE METHODS
	 */
		
	/*
	 * ENUMERATIONS
	 */
	public enum PresentationMode {
		
		/**
		 * Elements start collapsed, and no start or destination rows are shown.
		 */
		COMPACT,
		/**
		 * Elements start expanded, and the list is framed by start and destination rows.
		 */
		FULL_DETAILS
	}
	
	/**
	 * Selects which endpoint a StartDestinationAttributes row shows: START before the first
	 * element, DESTINATION after the last.
	 */
	enum StartDestination {
		
		START,
		DESTINATION
	}
	/*
	 * END OF ENUMERATIONS
	 */
}
