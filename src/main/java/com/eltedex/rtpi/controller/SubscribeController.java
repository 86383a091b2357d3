/*
 * Keeps one shared list of subscribers, each tagged by an integer type and an extra value, and
 * pushes lists of model data to those whose tags match. Callers ask for data through the
 * forceUpdate overloads, which pick a request by type and parameter shape. Some types first replay
 * data already held in ModelStorage, Storage or the announcements DAO, then start an AsyncTask on
 * the thread pool executor. Each task calls an ApiCall method with a SimpleResponseHandler whose
 * successArray parses the JSON array through ParserUtil and hands the result to sendUpdate or
 * tryToSendUpdate. initialize must run before getInstance yields a controller.
 */
package com.eltedex.rtpi.controller;

import android.os.AsyncTask;

import com.noveogroup.android.log.Logger;
import com.noveogroup.android.log.LoggerManager;
import com.eltedex.rtpi.model.Announcement;
import com.eltedex.rtpi.model.Arrival;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.model.Pattern;
import com.eltedex.rtpi.model.Service;
import com.eltedex.rtpi.model.Stop;
import com.eltedex.rtpi.model.Vehicle;
import com.eltedex.rtpi.tools.DaoUtil;
import com.eltedex.rtpi.tools.ModelStorage;
import com.eltedex.rtpi.tools.ParserUtil;
import com.eltedex.rtpi.tools.Storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscribeController {

    /**
     * Set only by initialize; calling it again replaces the controller, and the new one starts
     * with no subscribers.
     */
    private static SubscribeController INSTANCE;

    /**
     * Returns null until initialize has been called.
     */
    public static SubscribeController getInstance() {
        return INSTANCE;
    }

    public static void initialize(ModelStorage modelStorage) {
        INSTANCE = new SubscribeController(modelStorage);
    }

    private Logger mLogger = LoggerManager.getLogger(SubscribeController.class);

    /**
     * Created on the first subscribe, so every reader checks for null first. Copy-on-write lets
     * the sendUpdate loops iterate while subscribe or unsubscribe change the list from another
     * thread without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<Subscriber> mSubscriber;

    private final ModelStorage mStorage;

    private SubscribeController(ModelStorage storage) {
        mStorage = storage;
    }

    /**
     * Adds a subscriber once; subscribing an object equal to one already held is ignored. Returns
     * this so calls can be chained.
     */
    public SubscribeController subscribe(Subscriber s) {
        if (mSubscriber == null) {
            mSubscriber = new CopyOnWriteArrayList<>();
            mSubscriber.add(s);
        } else {
            if (!mSubscriber.contains(s)) {
                mSubscriber.add(s);
            }
        }
        return this;
    }

    /**
     * Unsubscribing before any subscribe, or removing an absent subscriber, does nothing.
     */
    public SubscribeController unsubscribe(Subscriber s) {
        if (mSubscriber != null) {
            mSubscriber.remove(s);
        }
        return this;
    }

    /**
     * Handles the types that take no parameter; any other type throws. FAVORITE_STOPS is served
     * only from Storage and ALERTS only from the network.
     */
    public void forceUpdate(int subscribeType) {
        switch (subscribeType) {
            case SubscribeType.ROUTES:
                // The cached patterns are sent first (nothing is sent if they are still null). The
                // fetch started next gets no stop, so it takes the all-routes branch and delivers
                // a second update.
                tryToSendUpdate(subscribeType, mStorage.mPatterns);
                new AsyncRoutesRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case SubscribeType.FAVORITE_STOPS:
                tryToSendUpdate(subscribeType, Storage.getInstance().getFavoriteStops());
                break;

            case SubscribeType.ANNOUNCEMENTS:
                // The stored announcements reach every ANNOUNCEMENTS subscriber whatever its
                // extra. The fetch started below reports with extra 0 and only reaches subscribers
                // whose extra is 0.
                tryToSendUpdate(subscribeType, (ArrayList) DaoUtil.getAnnouncements());
                new AsyncAnnouncementsRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SubscribeType.ALERTS:
                new AsyncAlertsRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            default:
                throw new RuntimeException("Wrong subscribe type used");
        }
    }

    /**
     * The int becomes the task's single parameter and goes on to the matching ApiCall method.
     * Replies reach only subscribers of that type whose extra equals the same int.
     */
    public void forceUpdate(int subscribeType, int extra) {
        switch (subscribeType) {
            case SubscribeType.ROUTE_STOPS:
                new AsyncRouteStopsRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, extra);
                break;
            case SubscribeType.ROUTE_VEHICLE:
                new AsyncVehiclesRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, extra);
                break;
            case SubscribeType.ROUTE_WAYPOINTS:
                new AsyncWaypointsRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, extra);
                break;
            // An extra of 0 runs the same sync with stored announcements as the parameterless
            // call, but nothing cached is sent first. Any other value skips the sync.
            case SubscribeType.ANNOUNCEMENTS:
                new AsyncAnnouncementsRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, extra);
                break;
            default:
                throw new RuntimeException("Wrong subscribe type used");
        }
    }

    /**
     * Passing the stop makes AsyncRoutesRequest take its per-stop branch, which reports as
     * STOP_ROUTES rather than ROUTES.
     */
    public void forceUpdate(int subscribeType, Stop stop) {
        switch (subscribeType) {
            case SubscribeType.STOP_ROUTES:
                new AsyncRoutesRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stop);
                break;
            default:
                throw new RuntimeException("Wrong subscribe type used");
        }
    }

    public void forceUpdate(int subscribeType, Stop stop, int routeId) {
        switch (subscribeType) {
            case SubscribeType.ARRIVALS:
                // The subscriber's extra must be getArrivalsKey(stop.id, routeId).
                AsyncArrivalsRequestParameters parameters = new AsyncArrivalsRequestParameters(stop, routeId);
                new AsyncArrivalsRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);
                break;
            default:
                throw new RuntimeException("Wrong subscribe type used");
        }
    }

    /**
     * The three doubles are boxed as the task's parameters, and dist is truncated to int inside
     * the task, so 250.9 becomes 250.
     */
    public void forceUpdate(int subscribeType, double lat, double lon, double dist) {
        switch (subscribeType) {
            case SubscribeType.NEARBY_STOPS:
                new AsyncNearbyStopsRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                        , lat, lon, dist);
                break;
            default:
                throw new RuntimeException("Wrong subscribe type used");
        }
    }

    /**
     * A null list sends nothing, so subscribers never receive null this way; an empty list is
     * still delivered.
     */
    public void tryToSendUpdate(int subscribeType, ArrayList list) {
        if (list != null) {
            sendUpdate(subscribeType, list);
        }
    }

    public void tryToSendUpdate(int subscribeType, int extra, ArrayList list) {
        if (list != null) {
            sendUpdate(subscribeType, extra, list);
        }
    }

    /**
     * Matches on type only and ignores extra, so every subscriber of that type gets the same list
     * object. Each onUpdate runs synchronously, in list order, on the caller's thread.
     */
    public void sendUpdate(int subscribeType, ArrayList list) {
        if (mSubscriber != null) {
            for (Subscriber s : mSubscriber) {
                if (s.getType() == subscribeType) {
                    s.onUpdate(list);
                }
            }
        }
    }

    /**
     * Matches on both type and extra, so a subscriber whose extra differs gets nothing.
     */
    public void sendUpdate(int subscribeType, int extra, ArrayList list) {
        if (mSubscriber != null) {
            for (Subscriber s : mSubscriber) {
                if (s.getType() == subscribeType && s.getExtra() == extra) {
                    s.onUpdate(list);
                }
            }
        }
    }

    /**
     * Fetches arrivals for one stop and route and delivers only to ARRIVALS subscribers holding
     * the key built in the parameters. On failure it only logs, so subscribers get no update.
     */
    protected class AsyncArrivalsRequest extends AsyncTask<AsyncArrivalsRequestParameters, Void, Void> {

        private ArrayList<Arrival> arrivals;

        @Override
        protected Void doInBackground(final AsyncArrivalsRequestParameters... params) {
            AsyncArrivalsRequestParameters parameters = params[0];
            arrivals = new ArrayList<>();
            SimpleResponseHandler responseHandler = new SimpleResponseHandler() {
                @Override
                public void successArray(JSONArray array) {
                    arrivals = ParserUtil.parseArrivals(array);
                    // Uses the key computed when the parameters were built rather than deriving it
                    // again from stop and route.
                    sendUpdate(SubscribeType.ARRIVALS, params[0].extra, arrivals);

                }

                @Override
                public void success(JSONObject obj) {
                }

                @Override
                public void fail(String errorMessage) {
                    mLogger.e("Arrivals error: " + errorMessage);
                }
            };
            // The stop must be non-null; the parameters constructor has already read stop.id.
            ApiCall.getArrivals(parameters.stop.id, parameters.routeId, responseHandler);
            return null;
        }

    }

    /**
     * Bundles the stop, the route and the derived subscriber key for one arrivals request.
     */
    public class AsyncArrivalsRequestParameters {
        public Stop stop;
        public int routeId;
        public int extra;

        public AsyncArrivalsRequestParameters(Stop stop, int routeId) {
            this.stop = stop;
            this.routeId = routeId;
            // Key that arrival subscribers match against
            this.extra = getArrivalsKey(stop.id, routeId);
        }
    }

    /**
     * Arrival subscribers match on one key per stop and route pair, handed out in order of first
     * use, so that no two pairs share a key (as stop 12 route 5 and stop 6 route 10 would share
     * the product 60).
     */
    private static final HashMap<String, Integer> sArrivalsKeys = new HashMap<>();

    /**
     * Example: the first call for 12/5 stores 1, the first for 6/10 stores 2, and a later 12/5
     * returns 1 again. The method is synchronized because the static map is shared across threads.
     * Keys are never removed, so the map grows with each distinct pair seen while the process
     * lives.
     */
    public static synchronized int getArrivalsKey(int stopId, int routeId) {
        // The separator keeps stop 1 route 23 and stop 12 route 3 apart as "1/23" and "12/3".
        String pair = stopId + "/" + routeId;
        if (!sArrivalsKeys.containsKey(pair)) {
            // Using size()+1 starts keys at 1; since entries are only ever added, no key is
            // reused.
            sArrivalsKeys.put(pair, sArrivalsKeys.size() + 1);
        }
        return sArrivalsKeys.get(pair);
    }

    /**
     * Delivers to ROUTE_VEHICLE subscribers whose extra is the requested int. A failed fetch still
     * sends an update, with an empty vehicle list.
     */
    private class AsyncVehiclesRequest extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(final Integer... params) {
            ApiCall.getVehicles(params[0], new SimpleResponseHandler() {
                @Override
                public void successArray(JSONArray array) {
                    // The requested int is also handed to the parser along with the array.
                    ArrayList<Vehicle> vehicles = ParserUtil.parseVehicles(array, params[0]);
                    tryToSendUpdate(SubscribeType.ROUTE_VEHICLE, params[0], vehicles);
                }

                @Override
                public void success(JSONObject obj) {
                }

                @Override
                public void fail(String errorMessage) {
                    tryToSendUpdate(SubscribeType.ROUTE_VEHICLE, params[0], new ArrayList<Vehicle>(0));
                }

            });
            return null;
        }
    }

    /**
     * Same shape as the vehicle task: waypoint strings on success and an empty list on failure,
     * both keyed by the requested int.
     */
    private class AsyncWaypointsRequest extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(final Integer... params) {
            ApiCall.getRouteWaypoints(params[0], new SimpleResponseHandler() {
                @Override
                public void successArray(JSONArray array) {
                    ArrayList<String> waypoints = ParserUtil.parseWaypoints(array);
                    tryToSendUpdate(SubscribeType.ROUTE_WAYPOINTS, params[0], waypoints);
                }

                @Override
                public void success(JSONObject obj) {
                }

                @Override
                public void fail(String errorMessage) {
                    tryToSendUpdate(SubscribeType.ROUTE_WAYPOINTS, params[0], new ArrayList(0));
                }

            });
            return null;
        }
    }

    /**
     * With a Stop, fetches that stop's routes and sends STOP_ROUTES to every subscriber of that
     * type. With no parameter, fetches every service with its routes and sends ROUTES.
     */
    private class AsyncRoutesRequest extends AsyncTask<Stop, Void, Void> {

        private ArrayList<Pattern> patterns;

        @Override
        protected Void doInBackground(final Stop... params) {
            // If several stops are passed, only the first is used.
            if (params.length > 0) {
                SimpleResponseHandler responseHandler = new SimpleResponseHandler() {
                    @Override
                    public void successArray(JSONArray array) {
                        patterns = ParserUtil.parseRoutes(array);
                        mLogger.d("Routes for stop: " + array.toString());
                        sendUpdate(SubscribeType.STOP_ROUTES, patterns);
                    }

                    @Override
                    public void success(JSONObject obj) {
                    }

                    @Override
                    public void fail(String errorMessage) {
                        mLogger.e("Routes failed: " + errorMessage);
                    }
                };
                // The configuration decides whether the stop is looked up by rtpiNumber or by id.
                if (Configuration.getInstance().getRtpiNumbersAreUniqueToStop()) {
                    ApiCall.getStopRoutesByRtpi(params[0].rtpiNumber, responseHandler);
                } else {
                    ApiCall.getStopRoutes(params[0].id, responseHandler);
                }
            } else {
                // In the all-routes reply, each array element is a service object with an id, a
                // name and an optional routes array.
                ApiCall.getServices(new SimpleResponseHandler() {
                    @Override
                    public void successArray(JSONArray array) {
                        mLogger.d("All routes: " + array.toString());
                        patterns = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject service_obj = array.optJSONObject(i);
                            Service serv = new Service(service_obj.optInt("id"), service_obj.optString("name"));
                            // The services map is created on first use, and entries are
                            // overwritten by id, so a repeated service id keeps the later name.
                            if (mStorage.mServices == null) {
                                mStorage.mServices = new HashMap<>();
                            }
                            mStorage.mServices.put(serv.id, serv);
                            JSONArray array_routes = service_obj.optJSONArray("routes");
                            if (array_routes != null) {
                                // Each service's routes are parsed with that service's id, then
                                // collected into one flat list across all services.
                                patterns.addAll(ParserUtil.parseRoutes(array_routes, serv.id));
                            }
                        }
                        sendUpdate(SubscribeType.ROUTES, patterns);
                        // Only the first successful fetch is stored. Later fetches still reach
                        // subscribers but leave mPatterns as it was, so forceUpdate(ROUTES) keeps
                        // replaying that first list as its cached value.
                        if (mStorage.mPatterns == null) {
                            mStorage.mPatterns = patterns;
                        }

                    }

                    @Override
                    public void success(JSONObject obj) {
                    }

                    @Override
                    public void fail(String errorMessage) {
                        mLogger.e("Routes failed: " + errorMessage);
                    }
                });
            }
            return null;
        }
    }

    /**
     * Alerts are matched by type only. A failure sends nothing, and tryToSendUpdate also drops a
     * null parse result.
     */
    private class AsyncAlertsRequest extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            ApiCall.getAlerts(new SimpleResponseHandler() {
                @Override
                public void successArray(JSONArray array) {
                    tryToSendUpdate(SubscribeType.ALERTS, ParserUtil.parseAlerts(array));
                }

                @Override
                public void success(JSONObject obj) {
                }

                @Override
                public void fail(String errorMessage) {
                }
            });
            return null;
        }
    }

    private class AsyncAnnouncementsRequest extends AsyncTask<Integer, Void, Void> {
        /**
         * Read from the DAO when the task object is built, on the thread calling forceUpdate and
         * before the fetch starts; the sync below compares the fetched list against this snapshot.
         */
        private ArrayList<Announcement> oldAnnouncements = (ArrayList) DaoUtil.getAnnouncements();

        @Override
        protected Void doInBackground(final Integer... params) {
            // No parameter means 0, which selects the sync branch.
            int param;
            if (params.length > 0) {
                param = params[0];
            } else {
                param = 0;
            }
            ApiCall.getAnnouncements(param, new SimpleResponseHandler() {
                @Override
                public void successArray(JSONArray array) {
                    super.successArray(array);
                    // Only a param of 0 touches stored announcements. Any other value just parses
                    // the list and forwards it to subscribers with that extra.
                    if (param == 0) {
                        // Sync the stored announcements with the fetched ones
                        ArrayList<Announcement> newAnnouncements = ParserUtil.parseAnnouncements(array);
                        HashMap<Long, Announcement> cachedAnnouncements = new HashMap<>();
                        HashMap<Long, Announcement> fetchAnnouncements = new HashMap<>();

                        for (Announcement a : newAnnouncements) {
                            fetchAnnouncements.put(a.getId(), a);
                        }

                        // Stored entries whose id is missing from the fetch are deleted; the rest
                        // are kept as the objects already persisted.
                        for (Announcement a : oldAnnouncements) {
                            if (!fetchAnnouncements.containsKey(a.getId())) {
                                DaoUtil.remove(a);
                            } else {
                                cachedAnnouncements.put(a.getId(), a);
                            }
                        }

                        // Example: with stored ids {1,2} and fetched ids {2,3}, 1 is removed and 3
                        // is inserted. Stored 2 takes the fetched link title and text and is saved
                        // again, and its other fields stay as stored.
                        for (Announcement a : newAnnouncements) {
                            if (!cachedAnnouncements.containsKey(a.getId())) {
                                DaoUtil.insertOrUpdate(a);
                                // Recording the new entry means a second copy of the same id in
                                // the fetch updates this first copy instead of being inserted
                                // again.
                                cachedAnnouncements.put(a.getId(), a);
                            } else {
                                Announcement oldAnnouncement = cachedAnnouncements.get(a.getId());
                                oldAnnouncement.setLinkTitle(a.getLinkTitle());
                                oldAnnouncement.setText(a.getText());
                                DaoUtil.insertOrUpdate(oldAnnouncement);
                            }
                        }
                        // Built from a HashMap's values, so the list order need not follow the
                        // fetched order.
                        ArrayList<Announcement> result = new ArrayList<Announcement>(cachedAnnouncements.values());
                        tryToSendUpdate(SubscribeType.ANNOUNCEMENTS, param, result);
                    } else {
                        ArrayList<Announcement> announcements = ParserUtil.parseAnnouncements(array);
                        tryToSendUpdate(SubscribeType.ANNOUNCEMENTS, param, announcements);
                    }
                }

                @Override
                public void success(JSONObject obj) {
                }

                @Override
                public void fail(String errorMessage) {

                }
            });
            return null;
        }
    }

    /**
     * On failure, sends an empty stop list to the subscribers keyed by the requested int, as the
     * vehicle task does.
     */
    private class AsyncRouteStopsRequest extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(final Integer... params) {
            ApiCall.getRouteStops(params[0], new SimpleResponseHandler() {
                @Override
                public void successArray(JSONArray array) {
                    mLogger.d("Array of stops: " + array.toString());
                    ArrayList<Stop> stops = ParserUtil.parseStops(array);
                    tryToSendUpdate(SubscribeType.ROUTE_STOPS, params[0], stops);
                }

                @Override
                public void success(JSONObject obj) {
                }

                @Override
                public void fail(String errorMessage) {
                    tryToSendUpdate(SubscribeType.ROUTE_STOPS, params[0], new ArrayList<Stop>());
                }
            });
            return null;
        }
    }

    /**
     * Results go to every NEARBY_STOPS subscriber by type alone, so searches from different
     * positions reach all of them. A failure only logs.
     */
    private class AsyncNearbyStopsRequest extends AsyncTask<Double, Void, Void> {
        private ArrayList<Stop> stops;

        @Override
        protected Void doInBackground(final Double... params) {
            stops = new ArrayList<>();
            double lat = params[0];
            double lon = params[1];
            int dist = params[2].intValue();
            ApiCall.findStops(lat, lon, dist, new SimpleResponseHandler() {
                @Override
                public void successArray(JSONArray array) {
                    stops = ParserUtil.parseStops(array);
                    sendUpdate(SubscribeType.NEARBY_STOPS, stops);
                }

                @Override
                public void success(JSONObject obj) {
                }

                @Override
                public void fail(String errorMessage) {
                    mLogger.e("Stops error: " + errorMessage);
                }
            });
            return null;
        }
    }
}
