/*
 * Builds the REST calls of the transit portal API. Each method turns its arguments into a resource
 * path under "portal/" and, where needed, a parameter map, then hands them to JudgeRestClient,
 * which queues them and runs them one at a time. Most methods pass the caller's response handler
 * straight through, so results arrive through that handler's callbacks. getRoute and getStop
 * instead wrap their own SimpleResponseHandler and expose the outcome as a jdeferred promise. User
 * and alert calls read the user id from Storage at call time, and the only state kept here is the
 * time of the last accepted addAlert.
 */
package com.eltedex.rtpi.controller;

import android.support.annotation.Nullable;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.eltedex.rtpi.model.Alert;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.model.Pattern;
import com.eltedex.rtpi.model.Stop;
import com.eltedex.rtpi.tools.ParserUtil;
import com.eltedex.rtpi.tools.Storage;

import java.util.HashMap;
import java.util.Locale;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiCall {

    /**
     * Every resource is relative, and JudgeRestClient prefixes it with its base URL. The %d and %s
     * placeholders are filled by String.format under Locale.US, so numbers come out in ASCII
     * digits; for example, ROUTE_STOPS with 42 gives "portal/routes/42/stops".
     */
    private static final String PORTAL_NODE = "portal/";
    private static final String REGISTER_RESOURCE = PORTAL_NODE + "native/users/register";
    private static final String USER_RESOURCE = PORTAL_NODE + "native/users/";
    private static final String CFG_RESOURCE = PORTAL_NODE + "native/cfg";
    private static final String SERVICES = PORTAL_NODE + "services";

    private static final String STOP_ROUTES = PORTAL_NODE + "stops/%d/routes";
    private static final String STOP_ROUTES_BY_RTPI = PORTAL_NODE + "stops/rtpi/%d/routes";
    private static final String ARRIVALS = PORTAL_NODE + "stops/%d/arrivals";
    private static final String ARRIVALS_BY_RTPI = PORTAL_NODE + "stops/rtpi/%d/arrivals";

    private static final String ANNOUNCEMENTS = PORTAL_NODE + "native/announcements";
    private static final String ROUTE_ANNOUNCEMENTS = PORTAL_NODE + "routes/%d/announcements";
    private static final String SEARCH_ROUTES = PORTAL_NODE + "routes/search";
    private static final String ROUTE_STOPS = PORTAL_NODE + "routes/%d/stops";
    private static final String VEHICLES = PORTAL_NODE + "routes/%d/vehicles";
    private static final String SEARCH_STOPS = PORTAL_NODE + "stops/search";
    private static final String GETROUTE = PORTAL_NODE + "routes/%d";
    private static final String WAYPOINTS = PORTAL_NODE + "routes/%d/shapes";

    private static final String ALERTS = PORTAL_NODE + "native/users/%s/alerts";
    private static final String ALERT = PORTAL_NODE + "native/users/%s/alerts/%d";

    /**
     * Wall-clock time in milliseconds of the last addAlert that was actually sent. Its starting
     * value of 0 lets the first call through, and only addAlert reads or writes it.
     */
    private static long sLastAlertTime = 0;

    /**
     * Resolves with the parsed pattern, passing 0 as its service id, or rejects with the handler's
     * error string.
     */
    public static Promise<Pattern, String, Void> getRoute(int id) {
        final DeferredObject<Pattern, String, Void> deferred = new DeferredObject<>();
        // The request is only queued here, and the deferred settles later from the client's
        // callback, so the returned promise is still pending when the method returns.
        JudgeRestClient.get(String.format(Locale.US, GETROUTE, id), null, new SimpleResponseHandler() {
            @Override
            public void success(JSONObject json) {
                Pattern pattern = ParserUtil.parsePattern(0, json);
                deferred.resolve(pattern);
            }

            @Override
            public void fail(String error) {
                deferred.reject(error);
            }
        });
        return deferred.promise();
    }

    /**
     * Loads every stop of routeId and resolves with the first one whose "id" equals stopId. If
     * no stop in the array matches, it rejects with "stop not found".
     */
    public static Promise<Stop, String, Void> getStop(int routeId, final int stopId) {
        final DeferredObject<Stop, String, Void> deferred = new DeferredObject<>();
        // Reuses the route-stops request and filters on the client side, so the whole stop list of
        // the route is downloaded even though only one stop is wanted.
        ApiCall.getRouteStops(routeId, new SimpleResponseHandler() {
            @Override
            public void success(JSONObject json) {
            }

            @Override
            public void successArray(JSONArray jsonArray) {
                // The return after resolve is what keeps the "stop not found" rejection below from
                // running once a match is found.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        if (jsonArray.getJSONObject(i).getInt("id") == stopId) {
                            Stop stop = ParserUtil.parseStop(jsonArray.getJSONObject(i));
                            deferred.resolve(stop);
                            return;
                        }
                    } catch (final JSONException e) {
                        deferred.reject(e.toString());
                    }
                }
                deferred.reject("stop not found");
            }

            @Override
            public void fail(String error) {
                deferred.reject(error);
            }
        });
        return deferred.promise();
    }

    ////////////////////////////////////////////////////////////////////
    ////////////////////////////* Configuration *///////////////////////
    ////////////////////////////////////////////////////////////////////
    public static void getConfiguration(AsyncHttpResponseHandler asyncHttpResponseHandler) {
        JudgeRestClient.get(CFG_RESOURCE, null, asyncHttpResponseHandler);
    }

    public static void register(AsyncHttpResponseHandler asyncHttpResponseHandler) {
        // Registers with no body; getStringEntity turns the null map into an empty entity.
        JudgeRestClient.post(REGISTER_RESOURCE, null, asyncHttpResponseHandler);
    }

    public static void sendGcmId(@Nullable String idString, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        // The stored user id is appended directly to the path; for example, id "abc" gives
        // "portal/native/users/abc".
        String url = USER_RESOURCE + Storage.getInstance().getString(Storage.USER_ID);
        HashMap<String, Object> map = new HashMap<>();
        // A null token leaves gcmToken out of the body instead of sending null, so the call can
        // update deviceInfo alone.
        if (null != idString) {
            map.put("gcmToken", idString);
        }
        // Same "name,Android,version" string that JudgeRestClient.setDeviceInfo puts in the
        // device-info header.
        map.put("deviceInfo", Configuration.getDeviceName() + ",Android," + Configuration.getAndroidVersion());
        JudgeRestClient.put(url, map, asyncHttpResponseHandler);
    }

    ////////////////////////////////////////////////////////////////////
    //////////////////////////////* Search *////////////////////////////
    ////////////////////////////////////////////////////////////////////
    public static void findStops(double latitude, double longitude, int meters,
                                 AsyncHttpResponseHandler asyncHttpResponseHandler) {
        // For a GET the map becomes query parameters, so lat, lon and distance in metres are
        // appended to portal/stops/search.
        HashMap<String, Object> map = new HashMap<>();
        map.put("lat", latitude);
        map.put("lon", longitude);
        map.put("distance", meters);
        JudgeRestClient.get(SEARCH_STOPS, map, asyncHttpResponseHandler);
    }

    /**
     * Shares the stops/search endpoint with the location overload; only the q parameter is sent
     * here.
     */
    public static void findStops(String query, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("q", query);
        JudgeRestClient.get(SEARCH_STOPS, map, asyncHttpResponseHandler);
    }

    public static void findRoutes(String query, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("q", query);
        JudgeRestClient.get(SEARCH_ROUTES, map, asyncHttpResponseHandler);
    }

    ////////////////////////////////////////////////////////////////////
    ////////////////////////////////* STOPS *///////////////////////////
    ////////////////////////////////////////////////////////////////////
    public static void getStopRoutes(int stopId, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        JudgeRestClient.get(String.format(Locale.US, STOP_ROUTES, stopId), null, asyncHttpResponseHandler);
    }

    /**
     * The ByRtpi variants address a stop by its rtpi number under "stops/rtpi/" instead of by its
     * stop id; both format the int with %d.
     */
    public static void getStopRoutesByRtpi(int rtpi, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        JudgeRestClient.get(String.format(Locale.US, STOP_ROUTES_BY_RTPI, rtpi), null, asyncHttpResponseHandler);
    }

    public static void getServices(AsyncHttpResponseHandler asyncHttpResponseHandler) {
        JudgeRestClient.get(SERVICES, null, asyncHttpResponseHandler);
    }


    ////////////////////////////////////////////////////////////////////
    ////////////////////////////////* ROUTES *//////////////////////////
    ////////////////////////////////////////////////////////////////////
    public static void getRouteWaypoints(int routeId, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        JudgeRestClient.get(String.format(Locale.US, WAYPOINTS, routeId), null, asyncHttpResponseHandler);

    }

    ////////////////////////////////////////////////////////////////////
    ////////////////////////////////* ARRIVALS *///////////////////////////
    ////////////////////////////////////////////////////////////////////
    public static void getArrivals(int stopId, int routeId, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        // routeId is sent as a query parameter, so the stop's arrivals are requested for that one
        // route.
        HashMap<String, Object> map = new HashMap<>(1);
        map.put("routeId", routeId);
        JudgeRestClient.get(String.format(Locale.US, ARRIVALS, stopId), map, asyncHttpResponseHandler);
    }

    public static void getArrivalsByRtpi(int rtpi, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        JudgeRestClient.get(String.format(Locale.US, ARRIVALS_BY_RTPI, rtpi), null, asyncHttpResponseHandler);
    }

    public static void getVehicles(int routeId, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        JudgeRestClient.get(String.format(Locale.US, VEHICLES, routeId), null, asyncHttpResponseHandler);
    }

    public static void getRouteStops(int routeId, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        JudgeRestClient.get(String.format(Locale.US, ROUTE_STOPS, routeId), null, asyncHttpResponseHandler);
    }


    ////////////////////////////////////////////////////////////////////
    ////////////////////////////////* ALERTS */////////////////////////
    ////////////////////////////////////////////////////////////////////
    public static void getAlerts(AsyncHttpResponseHandler asyncHttpResponseHandler) {
        JudgeRestClient.get(String.format(Locale.US, ALERTS,
                Storage.getInstance().getString(Storage.USER_ID)), null, asyncHttpResponseHandler);
    }

    public static void addAlert(
            int stopId, int routeId, String days, int hour, int minute,
            AsyncHttpResponseHandler asyncHttpResponseHandler) {
        // Drops any call made within 1000 ms of the last accepted one, and the handler is never
        // called. For example, after a call accepted at t=5000, a call at 5600 (600 < 1000) is
        // dropped and one at 6200 (1200) is sent.
        if (System.currentTimeMillis() - sLastAlertTime < 1000) {    // 1s
            return;
        }
        // Only sent calls move the timestamp, so a run of dropped calls does not stretch the
        // window.
        sLastAlertTime = System.currentTimeMillis();
        HashMap<String, Object> map = new HashMap<>(4);
        // Stop and route are nested maps holding only a numeric id, so Gson writes a body such as
        // {"stop":{"id":12},"route":{"id":7},"time":"07:05","days":"MON"}.
        HashMap<String, Object> stop = new HashMap<>(1);
        stop.put("id", stopId);
        HashMap<String, Object> route = new HashMap<>(1);
        route.put("id", routeId);
        map.put("stop", stop);
        map.put("route", route);
        // Zero-padded: hour 7, minute 5 gives "07:05". Locale.US keeps the digits and the
        // upper-casing of days free of locale-specific rules, so "mon" becomes "MON".
        map.put("time", String.format(Locale.US, "%02d:%02d", hour, minute));
        map.put("days", days.toUpperCase(Locale.US));
        JudgeRestClient.post(String.format(Locale.US, ALERTS,
                Storage.getInstance().getString(Storage.USER_ID)), map, asyncHttpResponseHandler);
    }

    public static void deleteAlert(int id, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        // The path takes both the user id and the alert id, for example
        // "portal/native/users/abc/alerts/15"; the null map becomes an empty parameter set.
        JudgeRestClient.delete(String.format(Locale.US, ALERT,
                Storage.getInstance().getString(Storage.USER_ID), id), null, asyncHttpResponseHandler);
    }


    public static void editAlert(Alert alert, String time, String days, AsyncHttpResponseHandler responseHandler) {
        HashMap<String, Object> map = new HashMap<>(4);
        map.put("time", time);
        // days must be non-null. An empty string leaves days out of the body, so only time, stop
        // and route are sent.
        if (days.length() > 0) {
            map.put("days", days);
        }
        // In this body the ids are sent as strings, unlike the numeric ids sent by addAlert. Maps,
        // as Gson writes a JSONObject as its inner fields ({"nameValuePairs":{...}}).
        HashMap<String, Object> stop = new HashMap<>(2);
        stop.put("name", alert.stop.name);
        stop.put("id", String.valueOf(alert.stop.id));
        HashMap<String, Object> route = new HashMap<>(2);
        route.put("name", alert.pattern.name);
        route.put("id", String.valueOf(alert.pattern.id));
        map.put("stop", stop);
        map.put("route", route);
        // The alert's own id goes in the path, while its stop and route go in the body with names
        // taken from the Alert object.
        JudgeRestClient.put(String.format(Locale.US, ALERT,
                Storage.getInstance().getString(Storage.USER_ID), alert.id), map, responseHandler);
    }

    public static void getAnnouncements(int routeId, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        // A routeId of 0 selects the general announcements list; any other value asks for that
        // route's announcements, so 9 gives "portal/routes/9/announcements".
        JudgeRestClient.get(routeId == 0 ? ANNOUNCEMENTS
                : String.format(Locale.US, ROUTE_ANNOUNCEMENTS, routeId), null, asyncHttpResponseHandler);
    }

}
