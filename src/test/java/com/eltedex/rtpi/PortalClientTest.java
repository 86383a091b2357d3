/*
 * Tests how the portal client sorts answers into success, array and failure callbacks, how it
 * queues requests, and how subscription updates are routed, all against the stub portal server.
 * setUp gets the stub and initializes the client's shared singletons before any request is made.
 * Each test records callback results as strings in mLog, waits with AppTestSupport.idleUntil until
 * the expected number of entries has arrived, and then compares the log. Recorder, Lifecycle and
 * Listener are the recording handlers the tests pass to the client and to the subscribe
 * controller.
 */
package com.eltedex.rtpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.eltedex.rtpi.controller.ApiCall;
import com.eltedex.rtpi.controller.JudgeRestClient;
import com.eltedex.rtpi.controller.SimpleResponseHandler;
import com.eltedex.rtpi.controller.SubscribeController;
import com.eltedex.rtpi.controller.SubscribeType;
import com.eltedex.rtpi.controller.Subscriber;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.model.Stop;
import com.eltedex.rtpi.tools.LocationHelper;
import com.eltedex.rtpi.tools.ModelStorage;
import com.eltedex.rtpi.tools.Storage;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PortalServer;

/** The portal client's own rules: answers sorted by checkError, the queue, the routing. */
@RunWith(RobolectricTestRunner.class)
public class PortalClientTest {

    private PortalServer mPortal;
    /**
     * A copy-on-write list because callbacks may append from other threads (one test starts its
     * own), while idleUntil reads the size at the same time.
     */
    private final List<String> mLog = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        mPortal = AppTestSupport.portal();
        // as MainActivity.onCreate does before its first request
        Configuration.initialize(Storage.getInstance());
        JudgeRestClient.setDeviceInfo();
        LocationHelper.initialize();
        SubscribeController.initialize(ModelStorage.getInstance());
    }

    @Test
    public void checkErrorSortsThePortalsAnswers() throws Exception {
        // Issued in this order and asserted in this order: the client runs requests one at a time,
        // so the log follows the issue order.
        ApiCall.getRoute(2).done(pattern -> mLog.add("route " + pattern.name));
        // An unknown route id comes back as a failure with the portal's error text, "route 99 not
        // found", rather than as an object.
        JudgeRestClient.get("portal/routes/99", null, new Recorder());
        ApiCall.getRouteStops(2, new Recorder());
        // For an unknown call the expected failure message is the whole JSON body, not just its
        // error field.
        JudgeRestClient.get("portal/no-such-call", null, new Recorder());
        AppTestSupport.idleUntil(() -> mLog.size() == 4);
        // The reset sits in finally so that a timeout here cannot leave the portal unreachable for
        // later tests.
        AppTestSupport.setPortalReachable(false);
        try {
            ApiCall.getRouteStops(2, new Recorder());
            AppTestSupport.idleUntil(() -> mLog.size() == 5);
        } finally {
            AppTestSupport.setPortalReachable(true);
        }

        assertEquals(Arrays.asList("route Hill Road", "fail route 99 not found", "array 8",
                "fail {\"error\":\"no such call: GET /portal/no-such-call\"}"), mLog.subList(0, 4));
        // Only the prefix is compared because the rest of the connection-refused message is not
        // fixed.
        assertTrue(mLog.get(4), mLog.get(4).startsWith("fail Error: Connection to http://127.0.0.1:1 refused"));
    }

    @Test
    public void checkErrorFallsBackForBodiesThePortalNeverSends() {
        Recorder recorder = new Recorder();
        // The callbacks are called directly and synchronously, so no idle wait is needed; the
        // leading "notice" line is skipped and the JSON after it is parsed, giving "object Hill
        // Road".
        recorder.onSuccess(200, null, "notice\n{\"name\":\"Hill Road\"}".getBytes());
        // An object with an error field after the leading line becomes a failure carrying that
        // field's text.
        recorder.onSuccess(200, null, "notice\n{\"error\":\"down for maintenance\"}".getBytes());
        // A body that is not JSON is reported as "Error: " followed by the body itself.
        recorder.onSuccess(200, null, "<html>Bad gateway</html>".getBytes());
        // An empty body yields "Unknown error".
        recorder.onSuccess(200, null, new byte[0]);
        recorder.onFailure(0, null, null, new UnknownHostException("portal.example"));
        recorder.onFailure(0, null, null, new IOException());
        // With status 500 the message is "Error: " plus the exception's message.
        recorder.onFailure(500, null, null, new IOException("Internal Server Error"));

        assertEquals(Arrays.asList("object Hill Road", "fail down for maintenance", "fail Error: <html>Bad gateway</html>",
                "fail Unknown error", "fail portal.example", "fail UnknownHostException",
                "fail Error: Internal Server Error"), mLog);
    }

    @Test
    public void requestsRunOneAtATimeAndAFailureDoesNotStopTheQueue() {
        // This handler checks, while the first answer is being handled, whether the second request
        // has reached the portal; false shows it was not sent yet.
        JudgeRestClient.get("portal/routes/1", null, new Recorder() {
            @Override
            public void success(JSONObject json) {
                mLog.add("second sent: " + mPortal.requests.contains("GET /portal/queue-test"));
            }
        });
        // The stub portal answers this path with a failure; the third request must still run after
        // it.
        JudgeRestClient.get("portal/queue-test", null, new Recorder());
        JudgeRestClient.get("portal/routes/3", null, new Recorder());
        AppTestSupport.idleUntil(() -> mLog.size() == 3);

        assertEquals("second sent: false", mLog.get(0));
        assertTrue(mLog.get(1).startsWith("fail "));
        assertEquals("object Oak Crosstown", mLog.get(2));
    }

    @Test
    public void theNextRequestStartsOnceTheCallerHasHadItsFinish() throws Exception {
        // Lifecycle also logs onStart and onFinish, so the expected log shows whether the second
        // request started before or after the first one finished.
        JudgeRestClient.get("portal/routes/1", null, new Lifecycle("first") {
            @Override
            public void success(JSONObject json) {
                super.success(json);
                // another thread asks while this answer is being handled
                Thread other = new Thread(() -> JudgeRestClient.get("portal/routes/3", null, new Lifecycle("second")));
                other.start();
                try {
                    other.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        AppTestSupport.idleUntil(() -> mLog.size() == 6);

        assertEquals(Arrays.asList("first start", "object Front Street", "first finish",
                "second start", "object Oak Crosstown", "second finish"), mLog);
    }

    @Test
    public void aBodyKeepsLettersBeyondLatin1() {
        HashMap<String, Object> body = new HashMap<>();
        // The value holds letters outside Latin-1; reading the stored user back proves they
        // survive the PUT body encoding.
        body.put("deviceInfo", "\u0141\u00f3d\u017a,Android,15");
        JudgeRestClient.put("portal/native/users/utf8-test", body, new Recorder());
        AppTestSupport.idleUntil(() -> mLog.size() == 1);

        assertEquals("\u0141\u00f3d\u017a,Android,15", mPortal.userOf("utf8-test").get("deviceInfo").getAsString());
    }

    @Test
    public void updatesReachTheSubscribersOfTheirTypeAndExtra() {
        // Captured first so the size of the refreshed general list can be compared with what the
        // portal holds.
        int announcements = mPortal.announcements.size();
        // Five listeners over three types; the forced update must reach only the ROUTE_STOPS
        // listener with extra 2, which logs route 2's 8 stops.
        SubscribeController.getInstance()
                .subscribe(new Listener(SubscribeType.ROUTE_STOPS, 1))
                .subscribe(new Listener(SubscribeType.ROUTE_STOPS, 2))
                .subscribe(new Listener(SubscribeType.ROUTE_VEHICLE, 2))
                .subscribe(new Listener(SubscribeType.ANNOUNCEMENTS, 0))
                .subscribe(new Listener(SubscribeType.ANNOUNCEMENTS, 4))
                .forceUpdate(SubscribeType.ROUTE_STOPS, 2);
        AppTestSupport.idleUntil(() -> mLog.size() == 1);
        assertEquals("44442/2: 8", mLog.get(0));

        mLog.clear();
        // the stored announcements go to every extra, the refreshed general ones to extra 0 alone
        SubscribeController.getInstance().forceUpdate(SubscribeType.ANNOUNCEMENTS);
        AppTestSupport.idleUntil(() -> mLog.size() == 3);
        assertEquals(Arrays.asList("44450/0: 0", "44450/4: 0", "44450/0: " + announcements), mLog);

        mLog.clear();
        // Forcing extra 4 alone gives one update, with one item, for that extra only.
        SubscribeController.getInstance().forceUpdate(SubscribeType.ANNOUNCEMENTS, 4);
        AppTestSupport.idleUntil(() -> mLog.size() == 1);
        assertEquals("44450/4: 1", mLog.get(0));

        // The test expects forcing an ALERTS update with an extra to throw.
        assertThrows(RuntimeException.class, () -> SubscribeController.getInstance().forceUpdate(SubscribeType.ALERTS, 4));

        // arrivals reach their own stop and route, not a pair with the same product (1005 * 2 = 2010 * 1)
        mLog.clear();
        SubscribeController controller = SubscribeController.getInstance();
        Stop centralSquare = new Stop(1005, 2248, 2248, "Central Square", 3, 40.4406, -79.9959);
        Stop other = new Stop(2010, 3010, 3010, "Other", 1, 40.44, -79.99);
        // Each arrivals listener's extra is the key AsyncArrivalsRequestParameters derives from
        // its stop and route, so only the central square listener should log.
        controller.subscribe(new Listener(SubscribeType.ARRIVALS, controller.new AsyncArrivalsRequestParameters(other, 1).extra))
                .subscribe(new Listener(SubscribeType.ARRIVALS, controller.new AsyncArrivalsRequestParameters(centralSquare, 2).extra))
                .forceUpdate(SubscribeType.ARRIVALS, centralSquare, 2);
        AppTestSupport.idleUntil(() -> !mLog.isEmpty());
        // Checked after waiting for the first entry: exactly one listener got the arrivals update.
        assertEquals(1, mLog.size());
        assertEquals(SubscribeType.ARRIVALS + "/" + controller.new AsyncArrivalsRequestParameters(centralSquare, 2).extra,
                mLog.get(0).split(":")[0]);
    }

    /** Logs what each callback got. */
    private class Recorder extends SimpleResponseHandler {
        @Override
        public void success(JSONObject json) {
            mLog.add("object " + json.optString("name"));
        }

        @Override
        public void successArray(JSONArray array) {
            mLog.add("array " + array.length());
        }

        @Override
        public void fail(String errorMessage) {
            mLog.add("fail " + errorMessage);
        }
    }

    /** Also logs its start and finish under its name. */
    private class Lifecycle extends Recorder {
        private final String mName;

        Lifecycle(String name) {
            mName = name;
        }

        @Override
        public void onStart() {
            mLog.add(mName + " start");
        }

        @Override
        public void onFinish() {
            mLog.add(mName + " finish");
        }
    }

    /** Logs "type/extra: size" of each update it gets. */
    private class Listener implements Subscriber<Object> {
        private final int mType;
        private final int mExtra;

        Listener(int type, int extra) {
            mType = type;
            mExtra = extra;
        }

        @Override
        public int getType() {
            return mType;
        }

        @Override
        public int getExtra() {
            return mExtra;
        }

        @Override
        public void onUpdate(List<Object> data) {
            mLog.add(mType + "/" + mExtra + ": " + data.size());
        }
    }
}
