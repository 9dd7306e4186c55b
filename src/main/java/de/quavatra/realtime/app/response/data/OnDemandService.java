package de.quavatra.realtime.app.response.data;

import java.util.List;

/**
 * An on-demand service offered at a stop, read by gson from the on-demand traffic configuration
 * (a JSON array of these objects, keys = field names). It has a text and a link to show, and the
 * times of the week in which it runs.
 */
public class OnDemandService {

  private String stopId;
  private String text;
  private String link;
  private List<ServiceTime> serviceTimes;

  public String getStopId() {
    return stopId;
  }

  public String getText() {
    return text;
  }

  public String getLink() {
    return link;
  }

  public List<ServiceTime> getServiceTimes() {
    return serviceTimes;
  }

  /**
   * The periods of one day of the week. The weekday counts as in Calendar.DAY_OF_WEEK (1 = Sunday
   * to 7 = Saturday).
   */
  public static class ServiceTime {

    private int weekday;
    private List<Time> times;

    public int getWeekday() {
      return weekday;
    }

    public List<Time> getTimes() {
      return times;
    }

    /**
     * One period, from startH:startMin to stopH:stopMin.
     */
    public static class Time {

      private int startH;
      private int startMin;
      private int stopH;
      private int stopMin;

      public int getStartH() {
        return startH;
      }

      public int getStartMin() {
        return startMin;
      }

      public int getStopH() {
        return stopH;
      }

      public int getStopMin() {
        return stopMin;
      }
    }
  }
}
