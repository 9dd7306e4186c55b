/*
 * Base RecyclerView adapter that renders a JourneyViewModel as a mixed list of journey element
 * headers, locations, steps, a map and start/destination rows. The constructor registers a
 * listener that turns view model change events into the matching notify calls, and dispose removes
 * it again. For each position the adapter asks the view model for the item type and creates a
 * holder with the matching layout. It fills the fields that non-map holders share, then hands off
 * to a type-specific bind method. Subclasses create and bind the element-header and map holders,
 * and appearance configuration decides whether platform texts and prediction icons take space.
 */
package de.quavatra.realtime.app.viewmodel.journey;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapView;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.Polyline;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.StringUtils;
import de.quavatra.realtime.app.util.configuration.AppearanceConfig;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.view.VerticalJourneyProgressIndicator;
import de.quavatra.realtime.app.viewmodel.OnListViewModelChangedListener;

public abstract class JourneyRecyclerAdapter extends RecyclerView.Adapter<JourneyRecyclerAdapter.ViewHolder> {

  private static final String TAG = JourneyRecyclerAdapter.class.getName();

  /**
   * Each callback forwards to the RecyclerView notify method with the same indices, so the view
   * model's positions must equal adapter positions. onItemMoved sends no notification to the
   * RecyclerView.
   */
  private final OnListViewModelChangedListener modelViewListener = new OnListViewModelChangedListener() {
    @Override
    public void onViewModelChanged() {
      if (Log.V)
        Log.v(TAG, "onViewModelChanged()");

      // A full data-set change makes RecyclerView rebind every visible row.
      notifyDataSetChanged();
    }

    @Override
    public void onItemChanged(final int index, final String caller) {
      if (Log.V)
        Log.v(TAG, "onItemChanged()");

      notifyItemChanged(index);
    }

    @Override
    public void onItemRangeInserted(final int positionStart, final int itemCount, final String caller) {
      if (Log.V)
        Log.v(TAG, "onItemRangeInserted()");

      notifyItemRangeInserted(positionStart, itemCount);
    }

    @Override
    public void onItemRangeRemoved(final int positionStart, final int itemCount, final String caller) {
      if (Log.V)
        Log.v(TAG, "onItemRangeRemoved()");

      notifyItemRangeRemoved(positionStart, itemCount);
    }

    @Override
    public void onItemMoved(final int fromIndex, final int toIndex, final String caller) {
      // Nothing to do.
    }
  };

  /**
   * Registering the listener in the constructor ties the adapter to this view model's change
   * events; dispose is the matching unregistration and should be called when the adapter is no
   * longer used.
   */
  protected final JourneyViewModel viewModel;

  public JourneyRecyclerAdapter(final JourneyViewModel viewModelToAttach) {
    if (Log.D)
      Log.d(TAG, "StopFirstJourneyListAdapter");

    viewModel = viewModelToAttach;
    viewModel.addOnViewModelChangedListener(modelViewListener);
  }

  /**
   * Detaches the adapter from the view model.
   */
  public void dispose() {
    if (Log.D)
      Log.d(TAG, "dispose()");

    viewModel.removeOnViewModelChangedListener(modelViewListener);
  }

  @Override
  public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    if (Log.V)
      Log.v(TAG, "onCreateViewHolder()");

    final ViewHolder viewHolder;

    // View types are resource ids taken from viewModel.getItemType. The value -1 is treated as an
    // invalid item and gets a generic single-line layout, while any other unknown value throws
    // IllegalStateException.
    if (viewType == R.id.journey_element_type) {
      viewHolder = onCreateJourneyElementViewHolder(parent);

    } else if (viewType == R.id.location_type) {
      viewHolder = onCreateLocationViewHolder(parent);

    } else if (viewType == R.id.step_type) {
      viewHolder = onCreateStepViewHolder(parent);

    } else if (viewType == R.id.map_type) {
      viewHolder = onCreateMapViewHolder(parent);

    } else if (viewType == R.id.start_destination_item_type) {
      viewHolder = onCreateStartDestinationViewHolder(parent);

    } else if (viewType == -1) {
      // Invalid item type.
      viewHolder = onCreateInvalidItemViewHolder(parent);

    } else {
      throw new IllegalStateException("The viewModel contains invalid items.");
    }

    return viewHolder;
  }

  private ViewHolder onCreateLocationViewHolder(final ViewGroup parent) {
    if (Log.V)
      Log.v(TAG, "onCreateLocationViewHolder()");

    final View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.list_item_journey_location, parent, false);
    return new LocationViewHolder(view);
  }

  private ViewHolder onCreateStepViewHolder(final ViewGroup parent) {
    if (Log.V)
      Log.v(TAG, "onCreateStepViewHolder()");

    final View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.list_item_journey_element_step, parent, false);
    return new StepViewHolder(view);
  }

  private ViewHolder onCreateStartDestinationViewHolder(final ViewGroup parent) {
    if (Log.V)
      Log.v(TAG, "onCreateStartDestinationViewHolder()");

    final View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.list_item_journey_start_destination, parent, false);
    return new StartDestinationViewHolder(view);
  }

  private ViewHolder onCreateInvalidItemViewHolder(final ViewGroup parent) {
    if (Log.V)
      Log.v(TAG, "onCreateInvalidItemViewHolder()");

    final View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.list_item_material_avatar_single_line, parent, false);
    return new ViewHolder(view);
  }

  /**
   * Subclasses must return a JourneyElementHeaderViewHolder, because onBindViewHolder casts the
   * holder of a journey_element_type row to that class.
   */
  protected abstract ViewHolder onCreateJourneyElementViewHolder(final ViewGroup parent);

  /**
   * The returned holder must be a MapViewHolder, since onBindViewHolder casts to it before calling
   * onBindMapViewHolder.
   */
  protected abstract ViewHolder onCreateMapViewHolder(final ViewGroup parent);

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    if (Log.V)
      Log.v(TAG, "onBindViewHolder()");

    final int viewType = getItemViewType(position);

    // Map rows skip the shared avatar, title and divider binding. Every other type gets it,
    // including -1, and for -1 nothing more is bound.
    if (viewType != R.id.map_type) {
      holder.avatarImageView.setImageDrawable(viewModel.getItemAvatar(position));
      holder.titleTextView.setText(viewModel.getItemTitle(position));

      if (viewModel.isDividerVisible(position)) {
        holder.divider.setVisibility(View.VISIBLE);

      } else {
        // INVISIBLE rather than GONE keeps the divider's space in the layout whether or not it is
        // shown.
        holder.divider.setVisibility(View.INVISIBLE);
      }
    }

    // Each cast relies on onCreateViewHolder having built the holder class that matches this same
    // view type.
    if (viewType == R.id.journey_element_type) {
      onBindJourneyElementViewHolder((JourneyElementHeaderViewHolder) holder, position);

    } else if (viewType == R.id.location_type) {
      onBindLocationViewHolder((LocationViewHolder) holder, position);

    } else if (viewType == R.id.step_type) {
      onBindStepViewHolder((StepViewHolder) holder, position);

    } else if (viewType == R.id.map_type) {
      onBindMapViewHolder((MapViewHolder) holder, position);

    } else if (viewType == R.id.start_destination_item_type) {
      onBindStartDestinationViewHolder((StartDestinationViewHolder) holder, position);
    }
  }

  protected abstract void onBindJourneyElementViewHolder(final JourneyElementHeaderViewHolder holder, final int position);

  protected abstract void onBindMapViewHolder(final MapViewHolder holder, final int position);

  /**
   * This method is protected and non-final, so subclasses can override the location binding, while
   * the step and start/destination binds stay private.
   */
  protected void onBindLocationViewHolder(final LocationViewHolder holder, final int position) {
    if (Log.V)
      Log.v(TAG, "onBindLocationViewHolder()");

    // Only called for positions whose type is location_type, so the view model's cast to
    // LocationAttributes sees a location item.
    final LocationAttributes attributes = viewModel.getLocationAttributesCastedItem(position);

    holder.arrivalTimeTextView.setText(attributes.arrivalTimeText);
    setIconVisibility(holder.arrivalIconImageView, attributes.isArrivalIconVisible);

    holder.departureTimeTextView.setText(attributes.departureTimeText);
    setIconVisibility(holder.departureIconImageView, attributes.isDepartureIconVisible);

    holder.arrivalPlatformTextView.setText(attributes.arrivalPlatformText);
    holder.arrivalPlatformTextView.setTextColor(attributes.arrivalPlatformTextColor);

    holder.departurePlatformTextView.setText(attributes.departurePlatformText);
    holder.departurePlatformTextView.setTextColor(attributes.departurePlatformTextColor);

    // When the appearance config disables stop-point indicators, the switch icon and both platform
    // texts become INVISIBLE and still reserve their space. The hidden views further down use GONE
    // instead.
    if (!Boolean.valueOf(Configuration.getConfiguration().getAppearance().isJourneyStopPointIndicatorsEnabled())) {
      holder.platformSwitchImageView.setVisibility(View.INVISIBLE);
      holder.arrivalPlatformTextView.setVisibility(View.INVISIBLE);
      holder.departurePlatformTextView.setVisibility(View.INVISIBLE);

    } else {
      // A platform switch shows both platforms together with the switch icon.
      if (attributes.isPlatformSwitchLocation) {
        holder.platformSwitchImageView.setVisibility(View.VISIBLE);
        holder.arrivalPlatformTextView.setVisibility(View.VISIBLE);
        holder.departurePlatformTextView.setVisibility(View.VISIBLE);

      } else {
        // Without a platform switch only one of the two indicators is shown.
        holder.platformSwitchImageView.setVisibility(View.GONE);
        // The departure platform wins when it is non-void; otherwise the arrival platform view is
        // shown even if its text is empty. Example: with departure "3", arrival "2" and no switch,
        // only "3" is shown.
        if (StringUtils.isNonVoid(attributes.departurePlatformText)) {
          holder.arrivalPlatformTextView.setVisibility(View.GONE);
          holder.departurePlatformTextView.setVisibility(View.VISIBLE);

        } else {
          holder.departurePlatformTextView.setVisibility(View.GONE);
          holder.arrivalPlatformTextView.setVisibility(View.VISIBLE);
        }
      }
    }

    // The walk, wait and continuation blocks use GONE when hidden, so their rows collapse. Their
    // texts are set only when visible, so a recycled hidden view keeps its earlier text.
    if (attributes.isWalkTimeVisible) {
      holder.walkImageView.setVisibility(View.VISIBLE);
      holder.walkTextView.setVisibility(View.VISIBLE);
      holder.walkTextView.setText(attributes.walkTimeText);

    } else {
      holder.walkImageView.setVisibility(View.GONE);
      holder.walkTextView.setVisibility(View.GONE);
    }

    if (attributes.isWaitTimeVisible) {
      holder.waitImageView.setVisibility(View.VISIBLE);
      holder.waitTextView.setVisibility(View.VISIBLE);
      holder.waitTextView.setText(attributes.waitTimeText);

    } else {
      holder.waitImageView.setVisibility(View.GONE);
      holder.waitTextView.setVisibility(View.GONE);
    }

    if (attributes.isContinuationVisible) {
      holder.continuationTextView.setVisibility(View.VISIBLE);
      holder.continuationTextView.setText(attributes.continuationText);

    } else {
      holder.continuationTextView.setVisibility(View.GONE);
    }
  }

  private void onBindStepViewHolder(final StepViewHolder holder, final int position) {
    if (Log.V)
      Log.v(TAG, "onBindStepViewHolder()");

    final StepAttributes attributes = viewModel.getStepAttributesCastedItem(position);

    // Both filler lines use the same fillerColor. A hidden filler is INVISIBLE, so it still keeps
    // its space.
    if (attributes.isTopFillerVisible) {
      holder.pearlTopLineFillerView.setVisibility(View.VISIBLE);
      holder.pearlTopLineFillerView.setBackgroundColor(attributes.fillerColor);

    } else {
      holder.pearlTopLineFillerView.setVisibility(View.INVISIBLE);
    }

    if (attributes.isBottomFillerVisible) {
      holder.pearlBottomLineFillerView.setVisibility(View.VISIBLE);
      holder.pearlBottomLineFillerView.setBackgroundColor(attributes.fillerColor);

    } else {
      holder.pearlBottomLineFillerView.setVisibility(View.INVISIBLE);
    }

    // The progress value is applied only while the indicator is visible; a hidden indicator is
    // GONE and takes no space.
    if (attributes.isProgressIndicatorVisible) {
      holder.progressIndicator.setVisibility(View.VISIBLE);
      holder.progressIndicator.setProgress(attributes.progressIndicatorValue);

    } else {
      holder.progressIndicator.setVisibility(View.GONE);
    }

    // The prediction text is set on every bind, while the icon's visibility also depends on
    // appearance settings through setIconVisibility.
    setIconVisibility(holder.predictionIconImageView, attributes.isPredictionIconVisible);
    holder.predictionTimeOrStepDistanceTextView.setText(attributes.predictionTimeOrStepDistanceText);
  }

  private void onBindStartDestinationViewHolder(final StartDestinationViewHolder holder, final int position) {
    if (Log.V)
      Log.v(TAG, "onBindStartDestinationViewHolder()");

    final StartDestinationAttributes attributes = viewModel.getStartDestinationCastedItem(position);

    holder.predictionTimeTextView.setText(attributes.predictionTimeText);

    // The platform text needs both the stop-point indicator setting and a non-void text, otherwise
    // its view is GONE. In the location row, disabling the setting only makes the platform views
    // INVISIBLE.
    if (Boolean.valueOf(Configuration.getConfiguration().getAppearance().isJourneyStopPointIndicatorsEnabled())
            && StringUtils.isNonVoid(attributes.platformText)) {
      holder.platformTextView.setText(attributes.platformText);
      holder.platformTextView.setTextColor(attributes.platformTextColor);
      holder.platformTextView.setVisibility(View.VISIBLE);

    } else {
      holder.platformTextView.setVisibility(View.GONE);
    }

    setIconVisibility(holder.predictionIconImageView, attributes.isPredictionIconVisible);
  }

  /**
   * There are three outcomes. The icon is GONE, taking no space, when the legacy time format is
   * configured or the scheduled/estimated distinction is disabled. Otherwise isIconVisible picks
   * VISIBLE or INVISIBLE, and INVISIBLE keeps the slot. Example: with a non-legacy format, the
   * distinction on and isIconVisible false, the icon is INVISIBLE.
   */
  protected void setIconVisibility(final ImageView iconView, final boolean isIconVisible) {
    if (Log.V)
      Log.v(TAG, "setIconVisibility()");

    final AppearanceConfig appearanceConfig = Configuration.getConfiguration().getAppearance();
    final boolean isVisibilityGone = appearanceConfig.getTimeFormat().equals(AppearanceConfig.TimeFormat.LEGACY)
            || !appearanceConfig.isDistinctionOfScheduledAndEstimatedDeparturesEnabled();
    if (isVisibilityGone) {
      iconView.setVisibility(View.GONE);
    } else if (isIconVisible) {
      iconView.setVisibility(View.VISIBLE);
    } else {
      iconView.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public int getItemCount() {
    if (Log.V)
      Log.v(TAG, "getItemCount()");

    return viewModel.getItemCount();
  }

  @Override
  public int getItemViewType(final int position) {
    if (Log.V)
      Log.v(TAG, "getItemViewType()");

    return viewModel.getItemType(position);
  }

  /**
   * Holds the views that every row type shares, looked up once by id when the holder is created,
   * so binding does no searching. If a layout lacks one of the ids, findViewById leaves that field
   * null.
   */
  public static class ViewHolder extends RecyclerView.ViewHolder {
    final ImageView avatarImageView;
    final TextView titleTextView;
    /**
     * root is public while the other fields are package-private, so code outside this package can
     * reach the item view.
     */
    public final View root;
    final View divider;

    ViewHolder(final View itemRootView) {
      super(itemRootView);

      root = itemRootView;
      avatarImageView = (ImageView) itemRootView.findViewById(R.id.avatarImageView);
      titleTextView = (TextView) itemRootView.findViewById(R.id.titleTextView);
      divider = itemRootView.findViewById(R.id.divider);
    }
  }

  /**
   * Adds subtitle, duration, accessibility and expand/collapse views. Only subclasses bind them,
   * through onBindJourneyElementViewHolder.
   */
  public static class JourneyElementHeaderViewHolder extends ViewHolder {
    final TextView subtitleTextView;
    final TextView durationTextView;
    final ImageView isAccessibleImageView;
    final ImageView expandCollapseImageView;

    JourneyElementHeaderViewHolder(final View itemRootView) {
      super(itemRootView);

      subtitleTextView = (TextView) itemRootView.findViewById(R.id.subtitleTextView);
      durationTextView = (TextView) itemRootView.findViewById(R.id.durationTextView);
      isAccessibleImageView = (ImageView) itemRootView.findViewById(R.id.isAccessibleImageView);
      expandCollapseImageView = (ImageView) itemRootView.findViewById(R.id.expandCollapseImageView);
    }
  }

  public static class MapViewHolder extends ViewHolder {

    /**
     * These map objects are not assigned in this class and start as null. They are public and
     * mutable, so binding code in subclasses can store the map, polyline and markers on the holder
     * and reuse them when the holder is bound again.
     */
    public Polyline polyLine;
    public Marker startDirectionMarker;
    public Marker endDirectionMarker;
    public Marker startLocationMarker;
    public Marker endLocationMarker;
    public GoogleMap map;
    final MapView mapView;

    MapViewHolder(final View itemRootView) {
      super(itemRootView);

      mapView = (MapView) itemRootView.findViewById(R.id.mapView);
      // MapView needs its onCreate lifecycle call before it can show a map; passing null restores
      // no saved state.
      mapView.onCreate(null);
    }
  }

  /**
   * All fields are final and looked up once. Which of them show depends on the attributes and the
   * appearance config in onBindLocationViewHolder.
   */
  public static class LocationViewHolder extends ViewHolder {
    final TextView arrivalTimeTextView;
    final ImageView arrivalIconImageView;
    final TextView departureTimeTextView;
    final ImageView departureIconImageView;
    final TextView arrivalPlatformTextView;
    final ImageView platformSwitchImageView;
    final TextView departurePlatformTextView;
    final ImageView walkImageView;
    final TextView walkTextView;
    final ImageView waitImageView;
    final TextView waitTextView;
    final TextView continuationTextView;

    LocationViewHolder(final View itemRootView) {
      super(itemRootView);

      arrivalTimeTextView = (TextView) itemRootView.findViewById(R.id.arrivalTimeTextView);
      arrivalIconImageView = (ImageView) itemRootView.findViewById(R.id.arrivalIconImageView);
      departureTimeTextView = (TextView) itemRootView.findViewById(R.id.departureTimeTextView);
      departureIconImageView = (ImageView) itemRootView.findViewById(R.id.departureIconImageView);
      arrivalPlatformTextView = (TextView) itemRootView.findViewById(R.id.arrivalPlatformTextView);
      platformSwitchImageView = (ImageView) itemRootView.findViewById(R.id.platformSwitchImageView);
      departurePlatformTextView = (TextView) itemRootView.findViewById(R.id.departurePlatformTextView);

      walkImageView = (ImageView) itemRootView.findViewById(R.id.walkImageView);
      walkTextView = (TextView) itemRootView.findViewById(R.id.walkTextView);

      waitImageView = (ImageView) itemRootView.findViewById(R.id.waitImageView);
      waitTextView = (TextView) itemRootView.findViewById(R.id.waitTextView);

      continuationTextView = (TextView) itemRootView.findViewById(R.id.continuationTextView);
    }
  }

  public static class StepViewHolder extends ViewHolder {
    final View pearlTopLineFillerView;
    final View pearlBottomLineFillerView;
    final VerticalJourneyProgressIndicator progressIndicator;
    final TextView predictionTimeOrStepDistanceTextView;
    final ImageView predictionIconImageView;

    StepViewHolder(final View itemRootView) {
      super(itemRootView);
      pearlTopLineFillerView = itemRootView.findViewById(R.id.pearlTopLineFillerView);
      pearlBottomLineFillerView = itemRootView.findViewById(R.id.pearlBottomLineFillerView);
      progressIndicator = (VerticalJourneyProgressIndicator) itemRootView.findViewById(R.id.progressIndicator);
      predictionTimeOrStepDistanceTextView = (TextView) itemRootView.findViewById(R.id.predictionTimeOrStepDistanceTextView);
      predictionIconImageView = (ImageView) itemRootView.findViewById(R.id.predictionIconImageView);
    }
  }

  public static class StartDestinationViewHolder extends ViewHolder {
    final TextView predictionTimeTextView;
    final ImageView predictionIconImageView;
    final TextView platformTextView;

    StartDestinationViewHolder(final View itemRootView) {
      super(itemRootView);
      predictionTimeTextView = (TextView) itemRootView.findViewById(R.id.predictionTimeTextView);
      predictionIconImageView = (ImageView) itemRootView.findViewById(R.id.predictionIconImageView);
      // This field reads the view with id indicatorTextView.
      platformTextView = (TextView) itemRootView.findViewById(R.id.indicatorTextView);
    }
  }
}
