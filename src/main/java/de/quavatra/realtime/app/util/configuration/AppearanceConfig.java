package de.quavatra.realtime.app.util.configuration;

/**
 * Class representing the definitions of various settings regarding the
 * appearance.
 */
public class AppearanceConfig implements ConfigEntity {

  /**
   * Settings of the map pins
   */
  private MapPinAppearanceConfig mapPin;

  /**
   * Define time format for predictions
   */
  private TimeFormat timeFormat;

  /**
   * Android specific settings
   */
  private AndroidAppearanceConfig android;

  /**
   * Define time window in minutes where a relative time should be used
   */
  private int relativeTimeUsageThresholdInMin;

  /**
   * Enable stop point indicators
   */
  private boolean stopPointIndicatorsEnabled;

  /**
   * Enable Stop point indicator in StopPoint prediction
   */
  private boolean stopPointIndicatorForStopPointDepartureEnabled;

  /**
   * Show an icon indicating low floor vehicles in the result list
   * for URA 2
   */
  private boolean showUra2LowFloorEnabled;

  /**
   * Show an icon indicating low floor vehicles in the result list
   * for URA 3
   */
  private boolean showUra3LowFloorEnabled;

  /**
   * Display vehicle positions on the map
   */
  private boolean showVehiclesOnMapEnabled;

  /**
   * Enable showing the line direction
   */
  private boolean lineDirectionEnabled;

  /**
   * Enable that due trips and soon trips have different presentation.
   */
  private boolean distinctionOfDueAndSoonForTripsEnabled;

  /**
   * Show that planned and estimated departure times don't match
   */
  private boolean distinctionOfScheduledAndEstimatedDeparturesEnabled;

  /**
   * Enable journey stop point indicators
   */
  private boolean journeyStopPointIndicatorsEnabled;


  /**
   * Defines the preview window in minutes.
   */
  private int previewWindowInMin;


  /**
   * Fields that are never set keep the Java defaults: null for objects, 0 for ints and false for
   * booleans. Callers get those values back unchanged.
   */
  public TimeFormat getTimeFormat() {
    return timeFormat;
  }

  public void setTimeFormat(TimeFormat timeFormat) {
    this.timeFormat = timeFormat;
  }

  public MapPinAppearanceConfig getMapPin() {
    return mapPin;
  }

  public void setMapPin(MapPinAppearanceConfig mapPin) {
    this.mapPin = mapPin;
  }

  /**
   * No range is enforced here, so zero or negative values are stored as given.
   */
  public int getRelativeTimeUsageThresholdInMin() {
    return relativeTimeUsageThresholdInMin;
  }

  public void setRelativeTimeUsageThresholdInMin(int relativeTimeUsageThresholdInMin) {
    this.relativeTimeUsageThresholdInMin = relativeTimeUsageThresholdInMin;
  }

  public AndroidAppearanceConfig getAndroid() {
    return android;
  }

  public void setAndroid(AndroidAppearanceConfig android) {
    this.android = android;
  }

  public boolean isStopPointIndicatorsEnabled() {
    return stopPointIndicatorsEnabled;
  }

  public void setStopPointIndicatorsEnabled(boolean stopPointIndicatorsEnabled) {
    this.stopPointIndicatorsEnabled = stopPointIndicatorsEnabled;
  }

  public boolean isLineDirectionEnabled() {
    return lineDirectionEnabled;
  }

  public void setLineDirectionEnabled(boolean lineDirectionEnabled) {
    this.lineDirectionEnabled = lineDirectionEnabled;
  }

  public boolean isDistinctionOfDueAndSoonForTripsEnabled() {
    return distinctionOfDueAndSoonForTripsEnabled;
  }

  public void setDistinctionOfDueAndSoonForTripsEnabled(boolean distinctionOfDueAndSoonForTripsEnabled) {
    this.distinctionOfDueAndSoonForTripsEnabled = distinctionOfDueAndSoonForTripsEnabled;
  }

  /**
   * Stored as given with no check. An unset value is 0.
   */
  public int getPreviewWindowInMin() {
    return previewWindowInMin;
  }

  public void setPreviewWindowInMin(int previewWindowInMin) {
    this.previewWindowInMin = previewWindowInMin;
  }

  public boolean isDistinctionOfScheduledAndEstimatedDeparturesEnabled() {
    return distinctionOfScheduledAndEstimatedDeparturesEnabled;
  }

  public void setDistinctionOfScheduledAndEstimatedDeparturesEnabled(boolean distinctionOfScheduledAndEstimatedDeparturesEnabled) {
    this.distinctionOfScheduledAndEstimatedDeparturesEnabled = distinctionOfScheduledAndEstimatedDeparturesEnabled;
  }

  public boolean isJourneyStopPointIndicatorsEnabled() {
    return journeyStopPointIndicatorsEnabled;
  }

  public void setJourneyStopPointIndicatorsEnabled(boolean journeyStopPointIndicatorsEnabled) {
    this.journeyStopPointIndicatorsEnabled = journeyStopPointIndicatorsEnabled;
  }

  /**
   * Read by WidgetHelper.createPredictionRow as one of three conditions for appending the stop
   * point indicator to a widget row. isStopPointIndicatorsEnabled is not consulted there.
   */
  public boolean isStopPointIndicatorForStopPointDepartureEnabled() {
    return stopPointIndicatorForStopPointDepartureEnabled;
  }

  public void setStopPointIndicatorForStopPointDepartureEnabled(boolean stopPointIndicatorForStopPointDepartureEnabled) {
    this.stopPointIndicatorForStopPointDepartureEnabled = stopPointIndicatorForStopPointDepartureEnabled;
  }

  public boolean isShowUra2LowFloorEnabled() {
    return showUra2LowFloorEnabled;
  }

  /**
   * The parameter name differs from the field, but the value is assigned to
   * showUra2LowFloorEnabled.
   */
  public void setShowUra2LowFloorEnabled(boolean showLowFloor) {
    this.showUra2LowFloorEnabled = showLowFloor;
  }

  public boolean isShowUra3LowFloorEnabled() {
    return showUra3LowFloorEnabled;
  }

  /**
   * The parameter name differs from the field, but the value is assigned to
   * showUra3LowFloorEnabled.
   */
  public void setShowUra3LowFloorEnabled(boolean showLowFloor) {
    this.showUra3LowFloorEnabled = showLowFloor;
  }

  public boolean isShowVehiclesOnMapEnabled() {
    return showVehiclesOnMapEnabled;
  }

  public void setShowVehiclesOnMapEnabled(boolean showVehiclesOnMapEnabled) {
    this.showVehiclesOnMapEnabled = showVehiclesOnMapEnabled;
  }

  /**
   * Enum representing how a time is to be displayed.
   */
  public enum TimeFormat {
    TOD,        // Time of day (e.g. 7:20)
    COUNTDOWN,  // Countdown (e.g. in 5 min)
    /**
     * Has no example, unlike the two constants above.
     */
    LEGACY
  }

  /**
   * Class representing the settings of the pins.
   */
  public static class MapPinAppearanceConfig implements ConfigEntity {

    /**
     * The width of the pin.
     */
    private int width;

    /**
     * The height of the pin.
     */
    private int height;

    /**
     * The x-component of the hotspot.
     */
    private int hotspotX;

    /**
     * The y-component of the hotspot.
     */
    private int hotspotY;

    public int getWidth() {
      return width;
    }

    public void setWidth(int width) {
      this.width = width;
    }

    public int getHeight() {
      return height;
    }

    public void setHeight(int height) {
      this.height = height;
    }

    /**
     * The hotspot is stored separately from width and height, and no check keeps it inside the pin
     * size.
     */
    public int getHotspotX() {
      return hotspotX;
    }

    public void setHotspotX(int hotspotX) {
      this.hotspotX = hotspotX;
    }

    public int getHotspotY() {
      return hotspotY;
    }

    public void setHotspotY(int hotspotY) {
      this.hotspotY = hotspotY;
    }
  }


  /**
   * Class representing the Android specifc appearance settings.
   */
  public static class AndroidAppearanceConfig implements ConfigEntity {

    /**
     * The flag what to do with the about option
     */
    private boolean aboutInActionOverflowEnabled;

    public boolean isAboutInActionOverflowEnabled() {
      return aboutInActionOverflowEnabled;
    }

    public void setAboutInActionOverflowEnabled(boolean aboutInActionOverflowEnabled) {
      this.aboutInActionOverflowEnabled = aboutInActionOverflowEnabled;
    }
  }
}
