/*
 * Turns one individual-trip element of a journey into ready-made map drawing data: a tinted route
 * polyline, bounds enclosing the route, start and end location markers, two flat direction arrows
 * and a pixel padding. The first constructor builds the polyline and bounds first. Only when
 * bounds exist does it then build the markers, which read the polyline's points, and finally the
 * padding. All map data is skipped without Play Services or in compact mode, while that
 * constructor still records the modality. Instances are passed around as Parcelables, written and
 * read field by field in one fixed order, and a copy rebuilt from a Parcel holds no Context.
 */
package de.quavatra.realtime.app.viewmodel.journey;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.PolylineOptions;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.drawable.ColorizeIconFactory;
import de.quavatra.realtime.app.drawable.MarkerIconFactory;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.ura.response.data.Address;
import de.quavatra.realtime.app.ura.response.data.GeoCoordinate;
import de.quavatra.realtime.app.ura.response.data.IndividualTrip;
import de.quavatra.realtime.app.ura.response.data.Journey;
import de.quavatra.realtime.app.ura.response.data.JourneyTripElement;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.StopPoint;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.PlayServicesChecker;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.viewmodel.ItemAttributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple wrapper class for all data connected with a map.
 * 
 */
public class MapAttributes extends ItemAttributes implements Parcelable {

  private static final String TAG = MapAttributes.class.getName();

  /**
   * Constructor for creation from the path data of {@link IndividualTrip}s
   * returned by a journey search.
   * 
   * @param context
   * @param journeyWrapper
   *          Wrapper of the {@link Journey} to display
   * @param elementIndexToShow
   *          indicates which individual path to display on the map.
   */
  public MapAttributes(Context context, JourneyWrapper journeyWrapper,
      int elementIndexToShow) {
    super(R.id.map_type, null, "");
    if (Log.V)
      Log.v(TAG, "new MapAttributes()");
    // Stored before the helpers run, because createPathDataAndBound reads the line width through
    // this.context rather than through its parameter.
    this.context = context;

    // create data for map only if Play Services are available on the device,
    // in compact mode we do not show maps
    if (PlayServicesChecker.getInstance().isPlayServicesAvailable(this.context)
        && journeyWrapper.getJourney().getMode() != Journey.Mode.Compact) {

      createPathDataAndBound(context, journeyWrapper, elementIndexToShow);
      // Bounds stay null when the element has no route geometry; the marker step reads the
      // polyline's first and last points, so it may only run after a non-empty polyline was built.
      if (this.bounds != null) {
        createStartAndEndMarker(context, journeyWrapper, elementIndexToShow);
        createPadding(context);
      }
    }

    // Runs outside the maps check, so modality is set even when every map field stays null.
    JourneyTripElement currentJourneyElement = (JourneyTripElement) journeyWrapper
        .getTripElements().get(elementIndexToShow);
    this.modality = currentJourneyElement.getModalType();

  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The write order here must match the read order in the Parcel constructor exactly; fields
    // left null (no maps, compact mode, no path) are written as null parcelables and come back as
    // null.
    out.writeParcelable(polylineOptions, flags);
    out.writeParcelable(startLocationMarker, flags);
    out.writeParcelable(endLocationMarker, flags);
    out.writeParcelable(startDirectionMarker, flags);
    out.writeParcelable(endDirectionMarker, flags);
    out.writeParcelable(bounds, flags);
    out.writeInt(padding);
    out.writeString(modality);
  }

  /**
   * Android finds this public static field by the name CREATOR to rebuild instances written by
   * writeToParcel.
   */
  public static final Parcelable.Creator<MapAttributes> CREATOR = new Creator<MapAttributes>() {

    @Override
    public MapAttributes createFromParcel(Parcel in) {
      return new MapAttributes(in);
    }

    @Override
    public MapAttributes[] newArray(int size) {
      return new MapAttributes[size];
    }
  };

  public MapAttributes(Parcel in) {
    super(R.id.map_type, null, "");
    if (Log.V)
      Log.v(TAG, "new JourneySearchResults()");
    // Load all objects from parcel
    // The required ClassLoaders have to be provided explicitly
    ClassLoader polyClassLoader = PolylineOptions.class.getClassLoader();
    ClassLoader markerClassLoader = MarkerOptions.class.getClassLoader();
    ClassLoader boundsClassLoader = LatLngBounds.class.getClassLoader();
    // Reads follow writeToParcel's order: polyline, four markers, bounds, padding, modality;
    // reordering either side shifts every later value.
    polylineOptions = in.readParcelable(polyClassLoader);
    startLocationMarker = in.readParcelable(markerClassLoader);
    endLocationMarker = in.readParcelable(markerClassLoader);
    startDirectionMarker = in.readParcelable(markerClassLoader);
    endDirectionMarker = in.readParcelable(markerClassLoader);
    bounds = in.readParcelable(boundsClassLoader);
    padding = in.readInt();
    modality = in.readString();
    // No Context survives parceling, so the map-building helpers are only usable from the first
    // constructor.
    context = null;
  }

  private void createPadding(Context context) {
    // Converts the map_padding dimension resource into whole pixels for the current screen
    // density.
    this.padding = Math.round(context.getResources().getDimensionPixelSize(
        R.dimen.map_padding));
  }

  private void createPathDataAndBound(Context context,
      JourneyWrapper journeyWrapper, int elementIndexToShow) {
    if (Log.V)
      Log.v(TAG, "createPathDataAndBound()");
    JourneyTripElement currentJourneyElement = (JourneyTripElement) journeyWrapper
        .getTripElements().get(elementIndexToShow);

    // Stays null when the trip has no path data object, so both a missing object and a missing or
    // empty geometry list end in the early return below.
    List<GeoCoordinate> pathData = null;
    IndividualTrip individualTrip = (IndividualTrip) currentJourneyElement;

    if (individualTrip.getPathData() != null) {
      pathData = individualTrip.getPathData().getRouteGeometry();
    }

    // Returning here leaves polylineOptions and bounds null, which the constructor takes as the
    // signal to skip markers and padding.
    if (pathData == null || pathData.size() == 0)
      return;

    // Every route point is both added to the polyline and fed to the bounds builder, so the bounds
    // enclose the whole drawn path.
    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    List<LatLng> points = new ArrayList<LatLng>(pathData.size());
    for (GeoCoordinate coordinate : pathData) {
      LatLng latLng = new LatLng(coordinate.getLatitude(),
          coordinate.getLongitude());
      points.add(latLng);
      boundsBuilder.include(latLng);
    }

    // get color from configuration by modality
    int colorFromConfiguration = Configuration.getColorForSubModality(context,
        ((IndividualTrip) currentJourneyElement).getModalType());
    // Keeps the modality colour's RGB but fixes alpha at 153 of 255, about 60% opacity; for
    // example an opaque 0xFF3366CC becomes 0x993366CC.
    int lineColor = Color.argb(
        153,
        Color.red(colorFromConfiguration),
        Color.green(colorFromConfiguration),
        Color.blue(colorFromConfiguration));

    // Uses the stored context, not the parameter; both are the same object when called from the
    // constructor.
    int width = Math.round(this.context.getResources().getDimensionPixelSize(
        R.dimen.map_path_line_width));

    this.polylineOptions = new PolylineOptions().addAll(points).width(width)
        .color(lineColor);
    // Set last, so a non-null bounds implies polylineOptions holds at least one point.
    this.bounds = boundsBuilder.build();

  }

  private void createStartAndEndMarker(Context context,
      JourneyWrapper journeyWrapper, int elementIndexToShow) {
    if (Log.V)
      Log.v(TAG, "createStartAndEndMarker()");

    Configuration configuration = Configuration.getConfiguration();

    JourneyTripElement currentJourneyElement = (JourneyTripElement) journeyWrapper
        .getTripElements().get(elementIndexToShow);

    // This colour tints both direction arrows so they match the polyline's hue.
    int colorFromConfiguration = Configuration.getColorForSubModality(context,
        ((IndividualTrip) currentJourneyElement).getModalType());

    Location outgoingLocation = ((IndividualTrip) currentJourneyElement)
        .getStart().getLocation();
    Location incomingLocation = ((IndividualTrip) currentJourneyElement)
        .getEnd().getLocation();

    // With exactly two points, secondPoint is the last point and forelastPoint is the first.
    // With a single point, all four refer to that same point.
    LatLng firstPoint = polylineOptions.getPoints().get(0);
    // With five points the indices used are 0, 1, 3 and 4; the Math.min and Math.max clamps only
    // change anything for fewer than three points.
    LatLng secondPoint = polylineOptions.getPoints().get(
        Math.min(1, polylineOptions.getPoints().size() - 1));
    LatLng forelastPoint = polylineOptions.getPoints()
        .get(Math.max(0, polylineOptions.getPoints().size() - 2));
    LatLng lastPoint = polylineOptions.getPoints().get(
        polylineOptions.getPoints().size() - 1);

    /*
     * start location marker
     */
    if (outgoingLocation instanceof StopPoint) {
      // Stop points get a generated modality-specific icon whose anchor comes from the configured
      // map pin hotspot instead of the default.
      Bitmap stopPointBitmap = MarkerIconFactory.stopPointMarkerIcon(context,
          currentJourneyElement.getModalType(), null, false);

      // The float cast avoids integer division in the anchor: a hotspot of 16 on a 32-pixel-wide
      // pin gives 0.5, not 0.
      this.startLocationMarker = new MarkerOptions()
          .icon(BitmapDescriptorFactory.fromBitmap(stopPointBitmap))
          .position(firstPoint)
          .title(((StopPoint) outgoingLocation).getStopPointName())
          .anchor(
              (float) configuration.getAppearance().getMapPin().getHotspotX()
                  / configuration.getAppearance().getMapPin().getWidth(),
              (float) configuration.getAppearance().getMapPin().getHotspotY()
                  / configuration.getAppearance().getMapPin().getHeight());
    } else if (elementIndexToShow == 0
        && journeyWrapper.getJourney().getStartLocation() instanceof Address) {
      this.startLocationMarker = new MarkerOptions()
          .icon(
              BitmapDescriptorFactory
                  .fromResource(R.drawable.location_map_pin))
          .position(firstPoint)
          .title(journeyWrapper.getStartLocation().getDescription());
    } else {
      this.startLocationMarker = new MarkerOptions()
          .icon(
              BitmapDescriptorFactory
                  .fromResource(R.drawable.location_map_pin))
          .position(firstPoint).title(outgoingLocation.getDescription());
    }

    /*
     * end location marker
     */
    if (incomingLocation instanceof StopPoint) {
      Bitmap stopPointBitmap = MarkerIconFactory.stopPointMarkerIcon(context,
          currentJourneyElement.getModalType(), null, false);

      this.endLocationMarker = new MarkerOptions()
          .icon(BitmapDescriptorFactory.fromBitmap(stopPointBitmap))
          .position(lastPoint)
          .title(((StopPoint) incomingLocation).getStopPointName())
          .anchor(
              (float) configuration.getAppearance().getMapPin().getHotspotX()
                  / configuration.getAppearance().getMapPin().getWidth(),
              (float) configuration.getAppearance().getMapPin().getHotspotY()
                  / configuration.getAppearance().getMapPin().getHeight());
    } else if (elementIndexToShow == journeyWrapper.getJourney()
        .getElementCount() - 1
        && journeyWrapper.getJourney().getEndLocation() instanceof Address) {
      this.endLocationMarker = new MarkerOptions()
          .icon(
              BitmapDescriptorFactory
                  .fromResource(R.drawable.location_map_pin))
          .position(lastPoint)
          .title(journeyWrapper.getEndLocation().getDescription());
    } else {
      this.endLocationMarker = new MarkerOptions()
          .icon(
              BitmapDescriptorFactory
                  .fromResource(R.drawable.location_map_pin))
          .position(lastPoint).title(incomingLocation.getDescription());
    }

    // assemble direction markers
    /*
     * Assemble start direction marker
     */
    Bitmap mapDirectionMarkerBitmap = ColorizeIconFactory.createIconFromColorWithMask(
        context, colorFromConfiguration, R.drawable.ic_map_direction);
    // The bearing from the first to the second point aims the start arrow along the route's
    // initial direction.
    float bearing = this.getBearing(firstPoint, secondPoint);

    // flat(true) lays the marker on the map surface, so its rotation is measured against map north
    // and the arrow keeps following the route when the map is rotated.
    this.startDirectionMarker = new MarkerOptions()
        .icon(BitmapDescriptorFactory.fromBitmap(mapDirectionMarkerBitmap))
        .position(firstPoint).flat(true).rotation(bearing);

    /*
     * Assemble end direction marker
     */
    Bitmap mapDirectionMarkerBitmap2 = ColorizeIconFactory
        .createIconFromColorWithMask(context, colorFromConfiguration,
            R.drawable.ic_map_direction);
    // Uses the last segment, forelast to last, so the end arrow points in the direction of
    // arrival.
    float bearing2 = this.getBearing(forelastPoint, lastPoint);

    // Unlike the start arrow, this one is anchored horizontally centred and a quarter of the way
    // down its icon.
    this.endDirectionMarker = new MarkerOptions()
        .icon(BitmapDescriptorFactory.fromBitmap(mapDirectionMarkerBitmap2))
        .position(lastPoint).flat(true).rotation(bearing2)
        .anchor(0.5f, 0.25f);

  }

  /**
   * Wraps both points in platform Location objects only to use bearingTo, which returns degrees
   * east of true north between -180 and 180; heading due east gives about 90.
   */
  private float getBearing(LatLng start, LatLng end) {
    if (Log.V)
      Log.v(TAG, "getBearing()");
    // The provider name is only a label; bearingTo uses just the coordinates.
    android.location.Location startLocation = new android.location.Location("null");
    startLocation.setLatitude(start.latitude);
    startLocation.setLongitude(start.longitude);

    android.location.Location endLocation = new android.location.Location("null");
    endLocation.setLatitude(end.latitude);
    endLocation.setLongitude(end.longitude);

    return startLocation.bearingTo(endLocation);
  }

  /**
   * Null on instances rebuilt from a Parcel.
   */
  private final Context context;

  /**
   * The modal type of the displayed journey element.
   */
  public String modality;

  /**
   * Description of the polyline to draw on the map. If this is null, no path
   * data is available.
   */
  public PolylineOptions polylineOptions;

  /**
   * All four markers stay null whenever bounds is null; the two location markers are titled with a
   * stop name or a location description.
   */
  public MarkerOptions startLocationMarker;
  public MarkerOptions endLocationMarker;
  public MarkerOptions startDirectionMarker;
  public MarkerOptions endDirectionMarker;

  /**
   * Bounds derived from the path data of the {@link IndividualTrip} or null, if
   * no path data was available.
   */
  public LatLngBounds bounds;

  /**
   * Padding for the map view, i.e. how much space the displayed path does have
   * towards the edge of the map view.
   */
  public int padding;

}
