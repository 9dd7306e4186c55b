/*
 * Loads on-demand transit service times from a configured server URL and turns a stop's weekly
 * time slots into absolute timestamps for the current week. getInstance lazily creates one shared
 * provider, and startGettingData queues an asynchronous Volley request whose response replaces the
 * service list parsed with Gson, while an error clears it. getOnDemandTrafficItem looks up a
 * stop's entry in that list and returns null until a response has arrived.
 * getOnDemandTimesInMillis then maps such an entry to parallel lists of start and stop times.
 */
package de.quavatra.realtime.app.util;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.quavatra.realtime.app.application.RealtimeApp;
import de.quavatra.realtime.app.response.data.OnDemandService;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class OnDemandServiceProvider {
    private static final String TAG = OnDemandServiceProvider.class.getSimpleName();

    static public final String ON_DEMAND_SERVICE_START_TIMES_KEY = "StartTimes";
    static public final String ON_DEMAND_SERVICE_STOP_TIMES_KEY = "StopTimes";

    private static final  String REQUEST_TAG = "Request Tag";

    private static OnDemandServiceProvider onDemandServiceProvider;

    private List<OnDemandService> onDemandServices;

    public static OnDemandServiceProvider getInstance() {
        if (Log.D) Log.d(TAG, "getInstance()");
        if (onDemandServiceProvider == null) {
            onDemandServiceProvider = new OnDemandServiceProvider();
        }
        return onDemandServiceProvider;
    }

    public void startGettingData() {
        queryServer();
    }

    private void queryServer() {
        String url = Configuration.getConfiguration().getServer().getOnDemandTraffic().getConfigurationUrl();

        final JsonArrayRequest jsonObjReq = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray onDemandServicesJson) {
                        if (Log.D)
                            Log.d(TAG, "onResponse() " + onDemandServicesJson.toString());
                        Gson gson = new GsonBuilder().create();
                        Type listType = new TypeToken<List<OnDemandService>>() {
                        }.getType();
                        // Parse the JSON array into the list of services
                        onDemandServices = gson.fromJson(onDemandServicesJson.toString(), listType);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (Log.D)
                    Log.d(TAG, "onErrorResponse() " + error);
                // Clearing rather than keeping old data makes lookups return null after a failed
                // request.
                if (onDemandServices != null) {
                    onDemandServices.clear();
                }
            }
        });
        RealtimeApp.getRealtimeApp().addToRequestQueue(jsonObjReq, REQUEST_TAG);
    }

    public OnDemandService getOnDemandTrafficItem(String stopId) {
        if (this.onDemandServices == null) {
            return null;
        }

        for (OnDemandService service : this.onDemandServices) {
            // Linear search; the first entry with a matching stop id wins, and null is returned
            // when none matches.
            if (service.getStopId().equals(stopId)) {
                return service;
            }
        }

        return null;
    }

    public HashMap<String, ArrayList<Long>> getOnDemandTimesInMillis(OnDemandService stopTimes) {
        HashMap<String, ArrayList<Long>> mapStopTimes = new HashMap<String, ArrayList<Long>>();
        ArrayList<Long> startTimesInMillis = new ArrayList<>();
        ArrayList<Long> endTimesInMillis = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        int weekYear = calendar.get(Calendar.YEAR);
        // The week of year can belong to a neighbouring year: 30 December may fall in week 1 of
        // the next year, and 2 January in week 52 or 53 of the previous one, so the year is
        // shifted to match the week.
        if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER && week == 1) {
            weekYear++;
        } else if (calendar.get(Calendar.MONTH) == Calendar.JANUARY && week >= 52) {
            weekYear--;
        }


        for (OnDemandService.ServiceTime serviceTime : stopTimes.getServiceTimes()) {
            // Slots with a weekday outside 1–7 are skipped.
            if (serviceTime.getWeekday() >= 1 && serviceTime.getWeekday() <= 7) {
                for (int i = 0; i < serviceTime.getTimes().size(); i++) {
                    // Start and stop are added together or not at all, so both lists stay
                    // parallel: index i of each describes the same slot. Slots with an hour
                    // outside 0–23 or a minute outside 0–59 are dropped.
                    if (isOnDemandTimeValid(serviceTime.getTimes().get(i))) {
                        startTimesInMillis.add(TimeConversionUtils.getDate (weekYear,week,
                                            serviceTime.getWeekday(),
                                            serviceTime.getTimes().get(i).getStartH(),
                                            serviceTime.getTimes().get(i).getStartMin(),
                                            0/*get seconds*/  ).getTime());

                        // The stop time uses the same week and weekday as the start, with seconds
                        // fixed at 0.
                        endTimesInMillis.add(TimeConversionUtils.getDate(weekYear, week,
                                serviceTime.getWeekday(),
                                serviceTime.getTimes().get(i).getStopH(),
                                serviceTime.getTimes().get(i).getStopMin(),
                                0).getTime());
                    }
                }
            }
        }
        mapStopTimes.put(ON_DEMAND_SERVICE_START_TIMES_KEY,startTimesInMillis);
        mapStopTimes.put(ON_DEMAND_SERVICE_STOP_TIMES_KEY,endTimesInMillis);
        return mapStopTimes;
    }

    private boolean isOnDemandTimeValid(OnDemandService.ServiceTime.Time time) {
        return isHourValid(time.getStartH()) && isHourValid(time.getStopH())
                && isMinuteValid(time.getStartMin()) && isMinuteValid(time.getStopMin());
    }

    private boolean isHourValid(int hour) {
        return hour >= 0 && hour < 24;
    }

    private boolean isMinuteValid(int min) {
        return min >= 0 && min < 60;
    }

}
