/*
 * Turns raw response bytes and client errors into three callbacks: success for a JSON object,
 * successArray for a JSON array, and fail for everything else. onSuccess and onFailure both decode
 * the body with the platform default charset and route it through checkError. checkError picks the
 * callback by whether there is a body and whether an exception came with it.
 */
package com.eltedex.rtpi.controller;

import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.UnknownHostException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SimpleResponseHandler extends AsyncHttpResponseHandler {


    abstract public void success(JSONObject json);

    /**
     * Optional to override; a subclass that keeps this no-op ignores array responses, and fail is
     * not called.
     */
    public void successArray(JSONArray jsonArray) {
    }

    abstract public void fail(String errorMessage);

    /**
     * A null body on success calls nothing at all, while an empty string goes on to checkError and
     * ends in fail("Unknown error").
     */
    public void checkSuccess(String response) {
        if (null != response) {
            checkError(null, response);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        String resp = null == response ? null : new String(response);
        checkSuccess(resp);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        String resp = null == errorResponse ? null : new String(errorResponse);
        checkError(e, resp);
    }

    protected void checkError(Throwable e, String response) {
        if (!TextUtils.isEmpty(response)) {         // Response has data
            if (null != e) {                        // Error during processing
                if (e instanceof UnknownHostException) {
                    fail(e.getLocalizedMessage());
                } else {
                    // With both an exception and a body, the body is passed to fail as it is,
                    // without looking for an "error" key.
                    fail(response);
                }
            } else {                                // Process Response
                try {                               // Not Array
                    // An object with an "error" key is reported through fail with that key's
                    // string even on a successful request, so {"error":"bad id"} gives fail("bad
                    // id").
                    JSONObject responseJson = new JSONObject(response);
                    if (!responseJson.has("error")) {
                        success(responseJson);
                        return;
                    }
                    response = responseJson.getString("error");
                    fail(response);
                } catch (JSONException e1) {
                    try {
                        JSONArray responseArray = new JSONArray(response);
                        successArray(responseArray);
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        // Last resort when text comes before the JSON: only the final line is
                        // parsed, so "notice\n{\"id\":3}" gives success with {"id":3}. If that
                        // also fails, the whole body is reported.
                        String[] parts = response.trim().split("\n");
                        try {                               // Not Array
                            JSONObject responseJson = new JSONObject(parts[parts.length - 1]);
                            if (!responseJson.has("error")) {
                                success(responseJson);
                                return;
                            }
                            response = responseJson.getString("error");
                            fail(response);
                        } catch (JSONException e3) {
                            fail("Error: " + response);
                        }

                    }
                }
            }
        } else {                                    // Response has no data
            // With no body, a lookup failure or an exception with no usable message is treated as
            // no connection; a null message is reported as "UnknownHostException".
            if (null != e && ((e instanceof UnknownHostException)
                    || null == e.getLocalizedMessage()
                    || e.getLocalizedMessage().equalsIgnoreCase("null")
                    || e.getLocalizedMessage().contains("UnknownHostException"))) {
                // Connection unavailable
                fail(null == e.getLocalizedMessage() ? "UnknownHostException" : e.getLocalizedMessage());
            } else if (null != e) {     // Report exception
                fail("Error: " + e.getLocalizedMessage());
            } else {                    // Report no response data
                fail("Unknown error");
            }
        }
    }
}
