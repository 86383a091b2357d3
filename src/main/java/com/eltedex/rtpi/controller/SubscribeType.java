/*
 * Integer tags that subscribers return from getType and that the controller compares exactly. The
 * forceUpdate overloads accept only some of these tags and throw for the rest.
 */
package com.eltedex.rtpi.controller;

public class SubscribeType {

    public static final int NEARBY_STOPS = 44440;
    public static final int FAVORITE_STOPS = 44441;
    public static final int ROUTE_STOPS = 44442;
    public static final int STOP_ROUTES = 44443;
    public static final int STOP_ROUTES_UPDATE_FINISH = 44444;

    public static final int ROUTES = 44445;
    public static final int ROUTE_WAYPOINTS = 44446;
    public static final int ROUTE_VEHICLE = 44447;
    public static final int ARRIVALS = 44448;

    public static final int ALERTS = 44449;
    public static final int ANNOUNCEMENTS = 44450;

    public static final int SEARCH_STOP = 44451;

}
