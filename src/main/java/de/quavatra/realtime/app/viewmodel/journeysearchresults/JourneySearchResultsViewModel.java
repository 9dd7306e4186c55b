/*
 * Turns a JourneySearchResults model into a flat list of typed row attributes for a journey result
 * list, and rebuilds that list whenever the model reports a search start, an update, an error or
 * idle. update() snapshots the current items, lets updateItemAttributes clear the list and re-add
 * every row in a fixed order, then signals a whole view model change. Each journey row's expanded
 * flag is kept in a map keyed by journey UUID that outlives rebuilds, so toggled rows keep their
 * state across updates and the map can be handed to a later instance. The display mode decides
 * whether the search-earlier and search-later rows and the footer appear.
 */
package de.quavatra.realtime.app.viewmodel.journeysearchresults;

import android.content.Context;
import android.support.annotation.Nullable;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.model.journeysearch.JourneySearchErrorCode;
import de.quavatra.realtime.app.model.journeysearch.JourneySearchResults;
import de.quavatra.realtime.app.model.journeysearch.JourneySearchState;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.util.AppTimeUtils;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.TimeConversionUtils;
import de.quavatra.realtime.app.util.TimePeriodLocalizedFormatter;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.viewmodel.BaseAttributes;
import de.quavatra.realtime.app.viewmodel.FooterAttributes;
import de.quavatra.realtime.app.viewmodel.ListViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JourneySearchResultsViewModel extends ListViewModel<BaseAttributes> {
    // region: static fields
    private static final String TAG = JourneySearchResultsViewModel.class.getName();
    // endregion
    // region: instance fields
    private final JourneySearchResults model;
    private final Context context;
    private final TimePeriodLocalizedFormatter periodFormatter;
    private final DisplayMode mode;
    /**
     * Journey UUID to expanded flag. Entries survive clearItems in every rebuild, so a row keeps
     * its state when the list is recreated. createJourneyAttributes adds false for a UUID the
     * first time it is seen.
     */
    private final HashMap<String, Boolean> resultUuidToExpandedStates = new HashMap<>();

    // region: instance fields - metrics
    private int spacerSizeInPx;
    // endregion
    // endregion

    // region: constructors
    public JourneySearchResultsViewModel(Context context, DisplayMode displayMode, JourneySearchResults model, @Nullable Map<String, Boolean> initialResultUuidToExpandedStates, int spacerSizeInPx) {
        super();
        if (Log.D) {
            Log.d(TAG, "new JourneySearchResultsViewModel()");
        }
        this.context = context;
        this.mode = displayMode;
        this.periodFormatter = new TimePeriodLocalizedFormatter(this.context);
        // With a null map every journey starts collapsed.
        if (initialResultUuidToExpandedStates != null) {
            this.resultUuidToExpandedStates.putAll(initialResultUuidToExpandedStates);
        }
        this.spacerSizeInPx = spacerSizeInPx;

        this.model = model;
        // Every callback except onDirty and onClean rebuilds the whole list, so any change in
        // search state or results redraws all rows.
        this.model.addListener(new JourneySearchResults.OnJourneySearchResultsChangedListener() {
            @Override
            public void onNewSearchStart() {
                if (Log.V) {
                    Log.v(TAG, "modelListener.onNewSearchStart()");
                }
                update();
            }

            @Override
            public void onEarlierSearchStart() {
                if (Log.V) {
                    Log.v(TAG, "modelListener.onEarlierSearchStart()");
                }
                update();
            }

            @Override
            public void onLaterSearchStart() {
                if (Log.V) {
                    Log.v(TAG, "modelListener.onLaterSearchStart()");
                }
                update();
            }

            @Override
            public void onUpdate(List<JourneyWrapper> updatedResults, long updateTimeStampInUnixEpochMillis) {
                if (Log.V) {
                    Log.v(TAG, "modelListener.onUpdate()");
                }
                update();
            }

            @Override
            public void onError(JourneySearchErrorCode errorCode) {
                if (Log.V) {
                    Log.v(TAG, "modelListener.onError()");
                }
                update();
            }

            // Dirty and clean notifications are only logged and do not trigger a rebuild.
            @Override
            public void onDirty() {
                if (Log.V) {
                    Log.v(TAG, "onDirty()");
                }
            }

            @Override
            public void onClean() {
                if (Log.V) {
                    Log.v(TAG, "onClean()");
                }
            }

            @Override
            public void onIdle() {
                if (Log.V) {
                    Log.v(TAG, "modelListener.onIdle()");
                }
                update();
            }
        });

        // Builds the list once at construction so it matches the model's current state before any
        // callback arrives.
        update();
    }
    // endregion

    // region: ViewModel methods
    public void update() {
        if (Log.D) {
            Log.d(TAG, "update()");
        }

        // Taken before updateItemAttributes clears the list, so it still holds the previous rows.
        ArrayList<BaseAttributes> oldItemAttributes = getAllItemAttributes();
        updateItemAttributes();

        if (Log.V) {
            logItemTypeSequence();
        }

        fireChanges(oldItemAttributes);
    }
    // endregion

    // region: private methods
    private void logItemTypeSequence() {
        // Runs only under verbose logging and writes one line per position, mapping each R.id row
        // type to a readable name.
        for (int i = 0; i < getItemCount(); i++) {
            int itemType = getItemType(i);
            String itemTypeName;
            switch (itemType) {
                case R.id.journey_type:
                    itemTypeName = "JOURNEY_TYPE";
                    break;
                case R.id.progress_type:
                    itemTypeName = "PROGRESS_TYPE";
                    break;
                case R.id.search_earlier_type:
                    itemTypeName = "SEARCH_EARLIER_TYPE";
                    break;
                case R.id.search_later_type:
                    itemTypeName = "SEARCH_LATER_TYPE";
                    break;
                case R.id.subheader_type:
                    itemTypeName = "DATE_SUBHEADER_TYPE";
                    break;
                case R.id.spacer_type:
                    itemTypeName = "SPACER_TYPE";
                    break;
                case R.id.footer_type:
                    itemTypeName = "FOOTER_TYPE";
                    break;
                default:
                    itemTypeName = "unknown type";
            }
            Log.d(TAG, "updateResults() - position #" + i + ": " + itemTypeName);
        }
    }

    /**
     * Rebuilds from scratch in this order: leading spacer, padding spacer, search-earlier row, top
     * progress or placeholder, one subheader per date followed by that date's journeys,
     * search-later row, bottom progress or placeholder, footer. Example: selection mode, idle, no
     * error, two dates with 2 and 1 journeys gives spacer, spacer, earlier, subheader, journey,
     * journey, subheader, journey, later, footer, which is 10 items.
     */
    private void updateItemAttributes() {
        if (Log.D) {
            Log.d(TAG, "updateItemAttributes()");
        }

        clearItems();
        // Must stay the first item added, because setSpacerSizeInPx replaces position 0 assuming
        // it is this spacer.
        addItem(createSpacerAttributes(spacerSizeInPx));
        int searchEarlierLaterPaddingSpacerSizeInPx = context.getResources().getDimensionPixelSize(R.dimen.list_start_spacer_vertical_padding);
        addItem(createSpacerAttributes(searchEarlierLaterPaddingSpacerSizeInPx));

        // region: search earlier/later
        boolean firstTime = mode == DisplayMode.SEARCH_RESULTS_SELECTION && model.getState() == JourneySearchState.IDLE && model.getJourneyCount() > 0;
        if (firstTime) {
            addItem(createSearchEarlierAttributes());
        }
        // A running earlier search puts its progress row at the top, while the bottom gets a
        // spacer one single-line tile tall. The later search mirrors this.
        if (model.getState() == JourneySearchState.EARLIER_SEARCH_IN_PROGRESS) {
            addItem(createProgressAttributes());
        } else if (model.getState() == JourneySearchState.LATER_SEARCH_IN_PROGRESS) {
            int singleLineTileHeightInPx = context.getResources().getDimensionPixelSize(R.dimen.list_tile_icon_single_line_height);
            addItem(createSpacerAttributes(singleLineTileHeightInPx));
        }
        //endregion

        // region: search results
        List<Date> dates = model.getDates();
        // Dates come in the order the model returns them. Journeys of each date are fetched by
        // index 0 to count-1 under its subheader.
        for (Date date : dates) {
            addItem(createSubheader(date));
            int journeyCountForDate = model.getJourneyCountForDate(date);
            for (int i = 0; i < journeyCountForDate; i++) {
                addItem(createJourneyAttributes(date, i));
            }
        }
        // endregion

        // region: search earlier/later
        if (firstTime) {
            addItem(createSearchLaterAttributes());
        }

        if (model.getState() == JourneySearchState.LATER_SEARCH_IN_PROGRESS) {
            addItem(createProgressAttributes());
        } else if (model.getState() == JourneySearchState.EARLIER_SEARCH_IN_PROGRESS) {
            int singleLineTileHeightInPx = context.getResources().getDimensionPixelSize(R.dimen.list_tile_icon_single_line_height);
            addItem(createSpacerAttributes(singleLineTileHeightInPx));
        }
        // endregion

        // region: footer
        boolean showFooter =
                mode == DisplayMode.SEARCH_RESULTS_SELECTION &&
                        (model.getState() != JourneySearchState.IDLE ||
                                model.getLastError() != JourneySearchErrorCode.NO_ERROR ||
                                model.getJourneyCount() > 0);
        // endregion

        if (showFooter) {
            // The footer appears only in selection mode when a search is running, the last search
            // ended with any error code other than NO_ERROR (NO_RESULTS included), or journeys
            // exist. An idle model with no error and no journeys gets no footer.
            addItem(createFooterAttributes());
        }
    }

    /**
     * Signals a change of the whole view model, so observers rebind every row rather than
     * individual positions.
     */
    private void fireChanges(List<BaseAttributes> oldItemAttributes) {
        if (Log.V) {
            Log.v(JourneySearchResultsViewModel.TAG, "fireChanges()");
        }
        fireViewModelChanged();
    }
    // endregion

    // region: private methods - item cretion factories
    private BaseAttributes createSpacerAttributes(int sizeInPx) {
        if (Log.V) {
            Log.v(JourneySearchResultsViewModel.TAG, "createSpacerAttributes()");
        }
        return new SpacerAttributes(sizeInPx);
    }

    /**
     * Normally builds a row one single-line tile tall with no message. When the last error is
     * NO_EARLIER_RESULTS it shows a message with the start of the preview window and uses the
     * two-line height.
     */
    private SearchEarlierOrLaterAttributes createSearchEarlierAttributes() {
        if (Log.V) {
            Log.v(JourneySearchResultsViewModel.TAG, "createSearchEarlierAttributes()");
        }

        boolean messageVisible = false;
        String message = null;
        int singleLineTileHeightInPx = context.getResources().getDimensionPixelSize(R.dimen.list_tile_icon_single_line_height);
        int heightInPx = singleLineTileHeightInPx;
        if (model.getLastError() == JourneySearchErrorCode.NO_EARLIER_RESULTS) {
            messageVisible = true;
            // Window start is the last query's arrival time minus the configured preview window.
            // For example, an arrival at 12:00 with a two-hour window gives 10:00 in the message.
            long previewWindowStartTimeInUnixEpoch = model.getLastQuery().getArrivalTime() - Configuration.getConfiguration().getRouting().getPreviewWindowInMillis();
            message = context.getString(R.string.no_earlier_connections, TimeConversionUtils.convertTimeInMillisToDateAndTimeShort(context, previewWindowStartTimeInUnixEpoch));
            int twoLineTileHeightInPx = context.getResources().getDimensionPixelSize(R.dimen.list_tile_two_line_height);
            heightInPx = twoLineTileHeightInPx;
        }

        // The type id passed here is the only thing telling this row apart from the search-later
        // row built with the same class.
        return new SearchEarlierOrLaterAttributes(R.id.search_earlier_type, messageVisible, message, heightInPx);
    }

    private BaseAttributes createProgressAttributes() {
        if (Log.V) {
            Log.v(JourneySearchResultsViewModel.TAG, "createProgressAttributes()");
        }
        // nothing to model
        return new BaseAttributes(R.id.progress_type);
    }

    private BaseAttributes createSubheader(Date date) {
        if (Log.V) {
            Log.v(JourneySearchResultsViewModel.TAG, "createSubheader()");
        }
        return new DateSubheaderAttributes(context, date);
    }

    private BaseAttributes createJourneyAttributes(Date date, int index) {
        if (Log.V) {
            Log.v(JourneySearchResultsViewModel.TAG, "createProgressAttributes()");
        }

        // The date and index must be within the counts the model reported, as the loop in
        // updateItemAttributes guarantees.
        JourneyWrapper journeyWrapper = model.getJourneyForDate(date, index);
        String resultUuid = journeyWrapper.getUuid();

        // Storing false on first sight ensures the get below always finds an entry, so the
        // unboxing into a primitive boolean never meets a missing key.
        if (!resultUuidToExpandedStates.containsKey(resultUuid)) {
            resultUuidToExpandedStates.put(resultUuid, false); // put default value: not expanded
        }

        boolean isExpanded = resultUuidToExpandedStates.get(resultUuid);

        return new JourneyAttributes(context, journeyWrapper, isExpanded, periodFormatter);
    }

    /**
     * Mirrors createSearchEarlierAttributes, but it reacts to NO_LATER_RESULTS and uses the later
     * end of the preview window.
     */
    private SearchEarlierOrLaterAttributes createSearchLaterAttributes() {
        if (Log.V) {
            Log.v(JourneySearchResultsViewModel.TAG, "createSearchLaterAttributes()");
        }

        boolean messageVisible = false;
        String message = null;
        int singleLineTileHeightInPx = context.getResources().getDimensionPixelSize(R.dimen.list_tile_icon_single_line_height);
        int heightInPx = singleLineTileHeightInPx;
        if (model.getLastError() == JourneySearchErrorCode.NO_LATER_RESULTS) {
            messageVisible = true;
            // Window end is the last query's departure time plus the configured preview window.
            // For example, a departure at 08:00 with a one-hour window gives 09:00.
            long previewWindowEndTimeInUnixEpochMillis = model.getLastQuery().getDepartureTime() + Configuration.getConfiguration().getRouting().getPreviewWindowInMillis();
            message = context.getString(R.string.no_later_connections, TimeConversionUtils.convertTimeInMillisToDateAndTimeShort(context, previewWindowEndTimeInUnixEpochMillis));
            int twoLineTileHeightInPx = context.getResources().getDimensionPixelSize(R.dimen.list_tile_two_line_height);
            heightInPx = twoLineTileHeightInPx;
        }
        return new SearchEarlierOrLaterAttributes(R.id.search_later_type, messageVisible, message, heightInPx);
    }

    private BaseAttributes createFooterAttributes() {
        if (Log.V) {
            Log.v(JourneySearchResultsViewModel.TAG, "createFooterAttributes()");
        }

        String statusLabelText = getStatusText();
        // The footer spinner shows only for a new search. Earlier and later searches show their
        // progress as list rows instead.
        boolean isProgressVisible = this.model.getState() == JourneySearchState.NEW_SEARCH_IN_PROGRESS;
        return new FooterAttributes(statusLabelText, isProgressVisible, false);
    }

    /**
     * Any non-idle state yields the "updating" text. Once idle, the text is chosen by the last
     * error code: NO_ERROR, NO_EARLIER_RESULTS and NO_LATER_RESULTS all give the relative time of
     * the last successful update. Each other listed error has its own message, and a code not
     * matched here leaves the empty string.
     */
    private String getStatusText() {
        if (Log.V) {
            Log.v(JourneySearchResultsViewModel.TAG, "getStatusText()");
        }

        String statusLabelText = "";

        // region: updating
        if (this.model.getState() != JourneySearchState.IDLE) {
            statusLabelText = context.getString(R.string.updating);
        } else // endregion
            // region: connected
            if (this.model.getLastError() == JourneySearchErrorCode.NO_ERROR) {
                // displays the relative time of last refresh
                statusLabelText = AppTimeUtils.
                        getUpdatedStatusText(
                                context,
                                this.model.getLastSuccessfulUpdateTimeStampInUnixEpochMillis());
            } else // endregion
                // region: no network
                if (this.model.getLastError() == JourneySearchErrorCode.NO_INTERNET_CONNECTION) {
                    statusLabelText = context.getString(R.string.no_network_available_message);
                } else // endregion
                    // region: no server
                    if (this.model.getLastError() == JourneySearchErrorCode.NO_SERVER) {
                        statusLabelText = context.getString(R.string.no_ura_data_available_message);
                    } else // endregion
                        // region: internal processing error
                        if (this.model.getLastError() == JourneySearchErrorCode.PARSING_RESPONSE_FAILED) {
                            statusLabelText = context.getString(R.string.data_transmission_failed_message);
                        } else // endregion
                            // region: unknown exception error
                            if (this.model.getLastError() == JourneySearchErrorCode.UNKNOWN_EXCEPTION) {
                                statusLabelText = context.getString(R.string.unknown_connection_error_message);
                            } else // endregion
                                // region: no results found
                                if (this.model.getLastError() == JourneySearchErrorCode.NO_RESULTS) {
                                    statusLabelText = context.getString(R.string.search_no_connections);
                                } else // endregion
                                    // region: no earlier results
                                    if (this.model.getLastError() == JourneySearchErrorCode.NO_EARLIER_RESULTS) {
                                        statusLabelText = AppTimeUtils.getUpdatedStatusText(context, this.model.getLastSuccessfulUpdateTimeStampInUnixEpochMillis());
                                    } else // endregion
                                        // region: no later results
                                        if (this.model.getLastError() == JourneySearchErrorCode.NO_LATER_RESULTS) {
                                            statusLabelText = AppTimeUtils.getUpdatedStatusText(context, this.model.getLastSuccessfulUpdateTimeStampInUnixEpochMillis());
                                        }
        // endregion
        return statusLabelText;
    }
    // endregion

    // region: public methods
    public SpacerAttributes getSpacerCastedItem(int index) {
        if (Log.V) {
            Log.v(JourneySearchResultsViewModel.TAG, "getSpacerCastedItem()");
        }
        // Casts without a type check, so callers must first confirm with getItemType that the
        // position is a spacer, or a ClassCastException results. The same holds for the other
        // casted getters below.
        return (SpacerAttributes) getItemAttributes(index);
    }

    public DateSubheaderAttributes getSubheaderCastedItem(int position) {
        if (Log.V) {
            Log.v(JourneySearchResultsViewModel.TAG, "getSubheaderCastedItem()");
        }
        return (DateSubheaderAttributes) getItemAttributes(position);
    }

    public JourneyAttributes getJourneyCastedItem(int position) {
        if (Log.V) {
            Log.v(JourneySearchResultsViewModel.TAG, "getJourneyCastedItem()");
        }
        return (JourneyAttributes) getItemAttributes(position);
    }

    public FooterAttributes getFooterCastedItem(int index) {
        if (Log.V) {
            Log.v(JourneySearchResultsViewModel.TAG, "getFooterCastedItem()");
        }
        return (FooterAttributes) getItemAttributes(index);
    }

    /**
     * Positions that are not journey rows are ignored, so toggling a spacer, subheader or footer
     * does nothing.
     */
    public void toggleExpanded(int index) {
        if (Log.V) {
            Log.v(JourneySearchResultsViewModel.TAG, "toggleExpanded()");
        }
        if (this.getItemType(index) == R.id.journey_type) {
            this.setExpanded(index, !getJourneyCastedItem(index).isExpanded);
        }
    }

    /**
     * Changes the existing row object in place and records the flag under the journey's UUID, so
     * the next update() rebuilds the row with the same state. Only this position is redrawn.
     */
    private void setExpanded(int index, boolean isExpanded) {
        if (Log.V) {
            Log.v(JourneySearchResultsViewModel.TAG, "setExpanded()");
        }
        // updates view model
        JourneyAttributes journeyAttributes = getJourneyCastedItem(index);
        journeyAttributes.isExpanded = isExpanded;
        // updates expanded states cache
        resultUuidToExpandedStates.remove(journeyAttributes.journeyWrapper.getUuid());
        resultUuidToExpandedStates.put(journeyAttributes.journeyWrapper.getUuid(), isExpanded);
        // notifies view
        this.fireItemChanged(index);
    }

    // region: metrics
    public void setSpacerSizeInPx(int spacerSizeInPx) {
        if (Log.V) {
            Log.v(JourneySearchResultsViewModel.TAG, "setSpacerSizeInPx()");
        }
        // The stored size is also used by every later rebuild. With an empty list only this field
        // changes.
        this.spacerSizeInPx = spacerSizeInPx;
        // Replaces position 0, which updateItemAttributes always fills with the leading spacer.
        if (getItemCount() > 0) {
            removeItem(0);
            addItem(0, createSpacerAttributes(spacerSizeInPx));
        }
        fireItemChanged(0);
    }
    // endregion
    // endregion

    // region: getters (model restated)
    public int getMaxJourneyDurationInS() {
        if (Log.V) {
            Log.v(JourneySearchResultsViewModel.TAG, "getMaxJourneyDurationInS()");
        }
        return this.model.getMaxJourneyDurationInS();
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller affect this view model. It
     * can be passed to a new instance's constructor to restore expanded rows.
     */
    public HashMap<String, Boolean> getResultUuidToExpandedStates() {
        return resultUuidToExpandedStates;
    }
    // endregion

    // region: enums
    public enum DisplayMode {
        SEARCH_RESULTS_SELECTION, ALTERNATIVES_SELECTION,
    }
    // endregion
}
