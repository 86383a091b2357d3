/*
 * Builds string-valued parameter maps for app events and logs each one through FlurryAgent under a
 * fixed event name. Numeric ids and counts are converted with String.valueOf, and names are passed
 * as given.
 */
package com.eltedex.rtpi.tools;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper {

    /**
     * stop_selected event
     *
     * @param stopId     selected stop
     * @param routeId    route id if route selected for stop before (otherwise zero)
     */
    public static void stopSelected(int stopId, String stopName, int rtpiNumber, int routeId) {
        // The map is sized for the parameters it will hold. routeId is added only when it is
        // positive, so a zero id, as the three-argument overload passes, logs the event without
        // it.
        Map<String, String> params = new HashMap<>(routeId > 0 ? 4 : 3);
        params.put("id", String.valueOf(stopId));
        params.put("name", stopName);
        params.put("rtpiNumber", String.valueOf(rtpiNumber));
        if (routeId > 0) {
            params.put("routeId", String.valueOf(routeId));
        }
        FlurryAgent.logEvent("stop_selected", params);
    }

    /**
     * stop_selected event
     *
     * @param stopId        selected stop
     */
    public static void stopSelected(int stopId, String stopName, int rtpiNumber) {
        // Passing 0 makes the four-argument version leave out the routeId parameter.
        stopSelected(stopId, stopName, rtpiNumber, 0);
    }

    /**
     * route_shown event
     */
    public static void routeShown(int routeId, String routeName) {
        // The keys here are id and name, while route_selected below uses routeId and routeName for
        // the same values.
        Map<String, String> params = new HashMap<>(2);
        params.put("id", String.valueOf(routeId));
        params.put("name", routeName);
        FlurryAgent.logEvent("route_shown", params);
    }

    /**
     * route_selected_for_stop event
     */
    public static void routeSelectedForStop(int stopId, String stopName, int routeId, String routeName) {
        // Stop and route parameters carry stop and route prefixes so both ids fit in one map.
        Map<String, String> params = new HashMap<>(4);
        params.put("stopId", String.valueOf(stopId));
        params.put("stopName", stopName);
        params.put("routeId", String.valueOf(routeId));
        params.put("routeName", routeName);
        FlurryAgent.logEvent("route_selected_for_stop", params);
    }

    /**
     * route_selected event
     */
    public static void routeSelected(int routeId, String routeName) {
        Map<String, String> params = new HashMap<>(2);
        params.put("routeId", String.valueOf(routeId));
        params.put("routeName", routeName);
        FlurryAgent.logEvent("route_selected", params);
    }

    /**
     * general_announcement_read event
     */
    public static void generalAnnouncementRead(long announcementId, int numberUnread, int numberRead) {
        // announcementId is a long, unlike the int ids in the stop and route events.
        Map<String, String> params = new HashMap<>(3);
        params.put("id", String.valueOf(announcementId));
        params.put("numberUnread", String.valueOf(numberUnread));
        params.put("numberRead", String.valueOf(numberRead));
        FlurryAgent.logEvent("general_announcement_read", params);
    }

    /**
     * route_announcement_read event
     */
    public static void routeAnnouncementRead(long announcementId) {
        Map<String, String> params = new HashMap<>(1);
        params.put("id", String.valueOf(announcementId));
        FlurryAgent.logEvent("route_announcement_read", params);
    }
}
