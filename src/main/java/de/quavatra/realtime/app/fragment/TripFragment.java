/*
 * Shows the stops a single trip will visit, as a list of predictions requested by trip id.
 * newInstance puts the trip id, line name, destination, stop point type and an optional low-floor
 * flag into the arguments, and readFinalArguments reads them back. onCreateView builds a
 * RecyclerView backed by TripViewModel and TripRecyclerAdapter. Each resume starts the query and
 * resets the header, message and footer. willPerformQuery builds the request, compareForSorting
 * and replacesOldResponse order and merge the responses, and the prediction change hooks only
 * forward to the base class once its message item is initialized.
 */
package de.quavatra.realtime.app.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.StopPointActivity;
import de.quavatra.realtime.app.drawable.LineAvatarIconFactory;
import de.quavatra.realtime.app.ura.query.UraQuery;
import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.util.ErrorReporter;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.StringUtils;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.view.CustomRecyclerView;
import de.quavatra.realtime.app.viewmodel.trip.TripRecyclerAdapter;
import de.quavatra.realtime.app.viewmodel.trip.TripViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TripFragment extends PredictionsFragment {

  /*
   * Constants
   */
  private static final String TAG = TripFragment.class.getName();

  private static final String TRIP_ID_ARGUMENT_KEY = TAG
      + ".TRIP_ID_ARGUMENT_KEY";
  private static final String LINE_NAME_ARGUMENT_KEY = TAG
      + ".LINE_NAME_ARGUMENT_KEY";
  private static final String DESTINATION_TEXT_ARGUMENT_KEY = TAG
      + ".DESTINATION_TEXT_ARGUMENT_KEY";
  private static final String STOP_POINT_TYPE_ARGUMENT_KEY = TAG
      + ".STOP_POINT_TYPE_ARGUMENT_KEY";
  private static final String LOW_FLOOR_ARGUMENT_KEY = TAG
      + "LOW_FLOOR_ARGUMENT_KEY";

  /*
   * Member variables
   */
  /**
   * The root view of this fragment.
   */
  private View root;

  private String destinationText = null;
  private String lineName = null;
  private String tripId = null;
  private String stopPointType = null;
  /**
   * Stays null unless the arguments hold a low-floor value. newInstance only adds one when a value
   * is given and the appearance configuration enables low-floor display. The trip header then
   * receives null.
   */
  private Boolean isLowFloorVehicle = null;

  /*
   * Constructors
   */

  /**
   * Standard constructor.
   */
  public TripFragment() {
    super();

    if (Log.D) {
      Log.d(TAG, "new TripRecyclerFragment()");
    }
  }

  /**
   * Creates a new instance of this fragment.
   *
   * @param tripId          The id of the trip to be displayed.
   * @param lineName        The label of the lineName displayed by this trip.
   * @param stopPointType   The label of the stopPointType displayed by this trip.
   * @param destinationText text describing the final destination of this trip
   * @param stopId          The id of the stop passed on to the base arguments.
   * @param visitNumber     The visitNumber passed on to the base arguments.
   * @param lowFloor        True if trip is to be operated by a low-floor vehicle, false if it is not.
   * @return A new instance.
   */
  public static TripFragment newInstance(String tripId, String lineName,
                                         String stopPointType, String destinationText, String stopId,
                                         int visitNumber, Boolean lowFloor) {

    if (Log.D) {
      Log.d(TAG, "newInstance()");
    }

    TripFragment fragment = new TripFragment();

    // The 6 is only an initial capacity hint; the bundle grows as needed when the base class
    // arguments are added.
    Bundle args = new Bundle(6);
    args.putString(TRIP_ID_ARGUMENT_KEY, tripId);
    args.putString(LINE_NAME_ARGUMENT_KEY, lineName);
    args.putString(DESTINATION_TEXT_ARGUMENT_KEY, destinationText);
    args.putString(STOP_POINT_TYPE_ARGUMENT_KEY, stopPointType);
    if (lowFloor != null && Configuration.getConfiguration().getAppearance().isShowUra2LowFloorEnabled()) {
      args.putBoolean(LOW_FLOOR_ARGUMENT_KEY, lowFloor);
    }
    // Stop id and visit number are stored by the inherited addInstanceArgs rather than under this
    // class's keys.
    addInstanceArgs(args, stopId, visitNumber);

    fragment.setArguments(args);

    return fragment;
  }

  /*
   * Fragment Lifecycle
   */

  @Override
  protected void readFinalArguments() {
    if (Log.D) {
      Log.d(TAG, "readFinalArguments()");
    }

    // The base class reads its own arguments first; the trip fields are then read from the same
    // bundle.
    super.readFinalArguments();

    destinationText = getArguments().getString(DESTINATION_TEXT_ARGUMENT_KEY);
    lineName = getArguments().getString(LINE_NAME_ARGUMENT_KEY);
    tripId = getArguments().getString(TRIP_ID_ARGUMENT_KEY);
    stopPointType = getArguments().getString(STOP_POINT_TYPE_ARGUMENT_KEY);
    // The key is checked first because getBoolean returns false for a missing key, which would
    // turn "unknown" into "not low floor".
    if (getArguments().containsKey(LOW_FLOOR_ARGUMENT_KEY)) {
      isLowFloorVehicle = getArguments().getBoolean(LOW_FLOOR_ARGUMENT_KEY);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstance) {
    super.onCreateView(inflater, container, savedInstance);

    if (Log.I) {
      Log.i(TAG, "onCreateView()");
    }

    root = inflater.inflate(R.layout.fragment_trip, container, false);
    findViews();
    setupViews();

    return root;
  }

  private void findViews() {
    if (Log.D) {
      Log.d(TAG, "findViews()");
    }

    recyclerView = (CustomRecyclerView) root.findViewById(R.id.recyclerView);
  }

  private void setupViews() {
    if (Log.V) {
      Log.v(TAG, "setupViews()");
    }

    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    // Both objects go into inherited fields. The adapter receives the view model cast back to
    // TripViewModel because its constructor takes that type.
    predictionViewModel = new TripViewModel(getActivity(), provider);
    predictionRecyclerAdapter = new TripRecyclerAdapter((TripViewModel) predictionViewModel, getActivity());
    recyclerView.setAdapter(predictionRecyclerAdapter);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
    // relayout of the whole view.
    recyclerView.setHasFixedSize(true);
  }

  @Override
  public void onResume() {
    super.onResume();
    super.startQuery();

    if (Log.D) {
      Log.d(TAG, "onResume()");
    }

    // The avatar is drawn from the line name and stop point type received in the arguments. The
    // destination and low-floor flag go into the trip header.
    Drawable lineAvatar = LineAvatarIconFactory.getAvatarDrawableForLineName(getActivity(), lineName, stopPointType, false);
    predictionViewModel.createTripHeaderAttributes(destinationText, null, lineAvatar, isLowFloorVehicle);
    predictionViewModel.updateMessageAttributes(null);
    predictionViewModel.updateOnDemandServiceAttributes("", "");
    // Until results arrive, the footer shows the "updating" text. onReceiveEmptyPredictionList
    // later replaces it.
    predictionViewModel.updateFooterAttributes(getResources().getString(R.string.updating), true, false);
  }

  /*
   * Helpers
   */

  @Override
  protected void onEntryItemClick(int itemPosition) {
    // The position indexes the provider's filtered predictions, so it has to follow the same order
    // as the adapter rows. The opened stop screen receives the stop's details plus this trip's id.
    UraPredictionResponse uraPredictionResponse = provider.getFilteredPredictions().get(itemPosition);
    Intent intent = new Intent(getActivity(), StopPointActivity.class);
    intent.putExtras(StopPointActivity.newIntentExtras(
        uraPredictionResponse.getStopId(),
        uraPredictionResponse.getStopPointName(),
        uraPredictionResponse.getStopPointType(),
        uraPredictionResponse.getTowards(),
        uraPredictionResponse.getStopPointIndicator(),
        uraPredictionResponse.getVisitNumber(),
        tripId)
    );
    startActivity(intent);
  }

  @Override
  protected void onMessagesClicked() {
    // no behaviour
  }

  @Override
  protected void onUpdateDisplayedMessages() {
    // no behaviour
  }

  @Override
  public UraQuery willPerformQuery() {
    UraQuery query = new UraQuery();
    // A streaming query is used only when polling is disabled in the server configuration.
    query.setStream(!Configuration.getConfiguration().getServer().getPolling().isEnabled());
    query.setReturnList(getTripReturnList());
    // Without a trip id that StringUtils.isNonVoid accepts, the query carries no trip filter. A
    // given id becomes a mutable single-element list.
    if (StringUtils.isNonVoid(tripId)) {
      query.setTripId(new ArrayList<>(Collections.singletonList(tripId)));
    }

    return query;
  }

  private List<String> getTripReturnList() {
    // Fields requested for each stop of the trip; visitnumber and estimatedtime feed
    // compareForSorting, and stopid with visitnumber feed replacesOldResponse.
    ArrayList<String> tripReturnList = new ArrayList<>(Arrays.asList(
        "stopid",
        "stoppointname",
        "stoppointtype",
        "towards",
        "stoppointindicator",
        "latitude",
        "longitude",
        "visitnumber",
        "vehicleid",
        "estimatedtime",
        "expiretime"
    ));
    // Protocol version 2 servers are also asked for planneddeparturetime, giving 12 fields instead
    // of 11.
    if (Configuration.getConfiguration().getServer().getProtocolVersion() == 2) {
      tripReturnList.add("planneddeparturetime");
    }
    return tripReturnList;
  }

  @Override
  protected int compareForSorting(UraPredictionResponse response1, UraPredictionResponse response2) {
    // Orders stops by visit number and breaks ties by estimated time. Visit 3 sorts before visit 5
    // whatever their times; two responses both at visit 4 are ordered by their estimated times.
    int nearestByVisitNumber = ((Integer) response1.getVisitNumber()).compareTo(response2.getVisitNumber());
    if (nearestByVisitNumber == 0) {
      return ((Long) response1.getEstimatedTime()).compareTo(response2.getEstimatedTime());
    }
    return nearestByVisitNumber;
  }

  @Override
  protected boolean replacesOldResponse(UraPredictionResponse uraResponse, UraPredictionResponse oldResponse) {
    // A response replaces an old one only when both stop id and visit number match, so a loop that
    // passes the same stop twice keeps both visits.
    return oldResponse.getStopId().equals(uraResponse.getStopId())
        && oldResponse.getVisitNumber() == uraResponse.getVisitNumber();
  }

  public void onReportError() {
    ErrorReporter errorReporter = new ErrorReporter(getActivity());
    // The report joins general app information for this class with the unfiltered predictions, and
    // adds the provider's last request and response details.
    String errorMessage = errorReporter.generalInformation(TripFragment.class)
        + unfilteredPredictionsToString();
    errorReporter.reportError(errorMessage, provider.getLastRequestResponseInformation(), null);
  }

  /**
   * Invoked when an empty prediction list is received; shows in the footer that
   * the vehicle has arrived at its destination.
   */
  @Override
  public void onReceiveEmptyPredictionList() {
    String message = null;
    // When the fragment has no context, getResources would fail, so the footer is updated with a
    // null message instead.
    if (getContext() != null) {
      message = getResources().getString(R.string.vehicle_at_destination);
    }
    predictionViewModel.updateFooterAttributes(message, false, false);
  }

  @Override
  public void addPrediction(int position) {
    // Changes are forwarded to the base class only after its message item exists. The neighbour
    // refreshes below still go through onUpdateItemWithDepartureTime, which applies the same
    // guard.
    if (isMessageItemInitialized) {
      super.addPrediction(position);
    }
    // The rows next to the change are refreshed too. For example, adding at position 3 with 6
    // filtered predictions refreshes rows 4 and 2; at position 0 only row 1 is refreshed.
    if (provider.getFilteredPredictions().size() > position + 1) {
      onUpdateItemWithDepartureTime(position + 1);
    }
    if (position > 0 && provider.getFilteredPredictions().size() > position - 1) {
      onUpdateItemWithDepartureTime(position - 1);
    }
  }

  @Override
  public void movePrediction(int fromPosition, int toPosition) {
    if (isMessageItemInitialized) {
      super.movePrediction(fromPosition, toPosition);
    }
  }

  @Override
  public void removePrediction(int position) {
    if (isMessageItemInitialized) {
      super.removePrediction(position);
    }
    // The same neighbour refresh as in addPrediction applies after a removal.
    if (provider.getFilteredPredictions().size() > position + 1) {
      onUpdateItemWithDepartureTime(position + 1);
    }
    if (position > 0 && provider.getFilteredPredictions().size() > position - 1) {
      onUpdateItemWithDepartureTime(position - 1);
    }
  }

  @Override
  public void onUpdateItemWithDepartureTime(int position) {
    if (isMessageItemInitialized) {
      super.onUpdateItemWithDepartureTime(position);
    }
  }

  /**
   * Checks if message section is already initialized. If not, updateResponses has to be called so
   * that the super implementation of onFinishProcessingUraQuery doesn't fail due to the missing
   * initialization.
   */
  @Override
  public void onFinishProcessingUraQuery() {
    // Until the message item is initialized, the view model is first given the filtered
    // predictions, so the base implementation finds that section set up.
    if (!isMessageItemInitialized) {
      predictionViewModel.updateResponses(provider.getFilteredPredictions());
    }
    super.onFinishProcessingUraQuery();
  }
}
