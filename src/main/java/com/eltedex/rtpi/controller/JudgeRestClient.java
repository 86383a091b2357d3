/*
 * Wraps one static AsyncHttpClient that sends the api-key, Accept and Content-Type headers on
 * every request, plus user-id and device-info once they are set. post, get, put and delete only
 * build a PendingRequest and append it. executePending then starts the head of the queue with the
 * single shared pendingHandler, which forwards each callback to whichever request is held in
 * "executing". The pending flag, guarded by pendingRequestLock, keeps a second request from
 * starting until onFinish clears it. POST and PUT send their map as a Gson JSON body, while GET
 * and DELETE turn it into query parameters.
 */
package com.eltedex.rtpi.controller;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.noveogroup.android.log.Logger;
import com.noveogroup.android.log.LoggerManager;
import com.eltedex.rtpi.model.Configuration;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared HTTP client that serializes all API traffic. Requests go into a FIFO queue, and the next
 * one starts only after the current one has finished (onFinish), past its success, successArray
 * or fail.
 */
public class JudgeRestClient {
    private static final Logger mLogger = LoggerManager.getLogger(JudgeRestClient.class);

    /**
     * Read once at class load, so the value is fixed for the life of the class.
     */
    private static final String BASE_URL = Configuration.getPortalApiBaseUri();
    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * pending is true from the moment a request is polled until its onFinish, and executing is
     * replaced only while pending is false.
     */
    private static final Queue<PendingRequest> pendingRequests = new LinkedList<>();
    private static final Object pendingRequestLock = new Object();
    private static boolean pending;
    private static PendingRequest executing;
    private static CachedResponseHandler pendingHandler;


    /**
     * Headers added to the static client apply to every request sent after this call, including
     * requests already queued but not yet started.
     */
    public static void setUid(String uid) {
        client.addHeader("user-id", uid);
    }

    public static void setDeviceInfo() {
        client.addHeader("device-info", Configuration.getDeviceName() + ",Android," + Configuration.getAndroidVersion());
    }

    // request types: 0 = POST, 1 = GET, 2 = PUT, 3 = DELETE
    public static void post(String urlResource, @Nullable HashMap<String, Object> parameters, AsyncHttpResponseHandler responseHandler) {
        append(new PendingRequest(urlResource, parameters, responseHandler, (byte) 0));
    }

    public static void get(String urlResource, @Nullable HashMap<String, Object> parameters, AsyncHttpResponseHandler responseHandler) {
        append(new PendingRequest(urlResource, parameters, responseHandler, (byte) 1));
    }

    public static void put(String urlResource, @Nullable HashMap<String, Object> parameters, AsyncHttpResponseHandler responseHandler) {
        append(new PendingRequest(urlResource, parameters, responseHandler, (byte) 2));
    }

    public static void delete(String urlResource, @Nullable HashMap<String, Object> parameters, AsyncHttpResponseHandler responseHandler) {
        append(new PendingRequest(urlResource, parameters, responseHandler, (byte) 3));
    }

    /**
     * Plain concatenation, with no separator added between BASE_URL and the resource.
     */
    public static String getAbsoluteUrl(String urlResource) {
        return BASE_URL + urlResource;
    }

    /**
     * Builds the body for POST and PUT. A null map gives an empty entity. Otherwise Gson writes
     * the map, with nested maps as nested objects, and the text is encoded as UTF-8; if that
     * encoding is refused, the error is logged and null is returned.
     */
    public static StringEntity getStringEntity(HashMap<String, Object> parameters) throws JsonIOException {

        if (null == parameters) {
            try {
                return new StringEntity("");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String stringParams = new Gson().toJson(parameters);
        mLogger.d("JSONParams for request: " + stringParams);
        StringEntity stringEntity = null;
        try {
            stringEntity = new StringEntity(stringParams, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            mLogger.e("Post encoding error", e);
        }
        return stringEntity;
    }

    /**
     * Builds the parameters for GET and DELETE. Each map entry becomes one request parameter,
     * which the client appends to the URL as a query string, so {"q":"main"} gives ?q=main. A null
     * map gives an empty set.
     */
    public static RequestParams getRequestParams(HashMap<String, Object> parameters) {
        RequestParams requestParams = new RequestParams();
        if (null == parameters) {
            return requestParams;
        }
        // move parameters into RequestParams for get requests
        for (String key : parameters.keySet()) {
            requestParams.put(key, parameters.get(key));
        }
        mLogger.d("RequestParams for request: " + requestParams.toString());
        return requestParams;
    }

    /**
     * One queued call: its relative resource, optional parameter map, the caller's handler and the
     * request type code. It is built by post, get, put and delete, and read by executePending and
     * pendingHandler.
     */
    public static class PendingRequest {
        AsyncHttpResponseHandler responseHandler;
        HashMap<String, Object> params;
        public String urlResource;
        public byte type;

        public PendingRequest(String urlResource, @Nullable HashMap<String, Object> params, AsyncHttpResponseHandler responseHandler, byte type) {
            this.urlResource = urlResource;
            this.params = params;
            this.responseHandler = responseHandler;
            this.type = type;
        }
    }

    /**
     * The add runs under the lock so it cannot interleave with the poll in executePending. The
     * call that follows starts the request at once if nothing is running; otherwise it returns,
     * and the request waits for the running one's onFinish.
     */
    private static void append(PendingRequest pendingRequest) {
        mLogger.d("Adding request for " + pendingRequest.urlResource);
        synchronized (pendingRequestLock) {
            pendingRequests.add(pendingRequest);
        }
        executePending();
    }

    /**
     * Type of the single shared handler that relays client callbacks to the executing request.
     */
    static abstract private class CachedResponseHandler extends SimpleResponseHandler {
    }

    static {
        client.addHeader("api-key", Configuration.getApiKey());
        client.addHeader("Accept", "application/json");
        client.addHeader("Content-Type", "application/json");

        // Created once and passed to every client call; it keeps no per-request state and reads
        // the current request through executing.
        pendingHandler = new CachedResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Only SimpleResponseHandler callers receive onStart and onFinish; other handlers
                // get just the onSuccess forwarding below.
                if (executing != null && executing.responseHandler != null) {
                    if (executing.responseHandler instanceof SimpleResponseHandler)
                        executing.responseHandler.onStart();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (executing != null && executing.responseHandler != null) {
                    if (executing.responseHandler instanceof SimpleResponseHandler)
                        executing.responseHandler.onFinish();
                }
                // The in-flight flag is cleared only once the caller has had its result and its
                // finish, so the next request, started here, cannot take "executing" over before.
                pending = false;
                executePending();
            }

            @Override
            public void success(JSONObject json) {
                // A request queued with a null handler has its result dropped here, and the queue
                // still advances in onFinish.
                if (null == executing.responseHandler) {
                    return;
                }
                // A handler that is not a SimpleResponseHandler gets the JSON re-serialized to
                // bytes, with status 0 and null headers, not the server's own status or headers.
                if (executing.responseHandler instanceof SimpleResponseHandler)
                    ((SimpleResponseHandler) executing.responseHandler).success(json);
                else
                    executing.responseHandler.onSuccess(0, null, json.toString().getBytes());
            }

            @Override
            public void successArray(JSONArray jsonArray) {
                if (null == executing.responseHandler) {
                    return;
                }
                if (executing.responseHandler instanceof SimpleResponseHandler)
                    ((SimpleResponseHandler) executing.responseHandler).successArray(jsonArray);
                else
                    executing.responseHandler.onSuccess(0, null, jsonArray.toString().getBytes());
            }

            // Only SimpleResponseHandler callers are told of failures. Plain handlers receive
            // nothing, although the queue still moves on, in onFinish.
            @Override
            public void fail(String errorMessage) {
                // Exceptions thrown by the caller's fail are caught and logged here, so they do
                // not escape into the client's callback.
                try {
                    if (null == executing.responseHandler) {
                        return;
                    }
                    if (executing.responseHandler instanceof SimpleResponseHandler) {
                        ((SimpleResponseHandler) executing.responseHandler).fail(errorMessage);
                    }
                } catch (Exception _e) {
                    mLogger.e("Fail handler error", _e);
                }
            }
        };
    }

    private static void executePending() {
        synchronized (pendingRequestLock) {
            // Nothing starts when the queue is empty or a request is in flight. The flag is set
            // and the head is polled inside the same lock, so two threads cannot start two
            // requests.
            if (null == pendingRequests || pendingRequests.size() == 0 || pending) {
                return;
            }
            pending = true;
            executing = pendingRequests.poll();
            if (null == executing) return;
        }
        // The network call is issued outside pendingRequestLock, so other threads can keep
        // appending while it is set up.
        try {
            // A 30 000 ms timeout is applied to the shared client before every request.
            client.setTimeout(30000);
            mLogger.w("Executing for URL: " + executing.urlResource);
            synchronized (client) {
                switch (executing.type) {
                    case 0:     // POST
                        // pendingHandler, not the caller's handler, receives the response; the
                        // body is the Gson entity, declared as application/json.
                        client.post(null, getAbsoluteUrl(executing.urlResource), getStringEntity(executing.params), "application/json", pendingHandler);
                        break;
                    case 1:     // GET
                        client.get(null, getAbsoluteUrl(executing.urlResource), getRequestParams(executing.params), pendingHandler);
                        break;
                    case 2:     // PUT
                        client.put(null, getAbsoluteUrl(executing.urlResource), getStringEntity(executing.params), "application/json", pendingHandler);
                        break;
                    case 3:     // DELETE
                        // DELETE sends no extra headers here, and any map goes as query parameters
                        // rather than as a body.
                        client.delete(null, getAbsoluteUrl(executing.urlResource), null, getRequestParams(executing.params), pendingHandler);
                        break;
                    default:
                        break;
                }
            }
        } catch (JsonIOException e) {
            mLogger.e("Error retrieving JSON", e);
        }
    }

}
