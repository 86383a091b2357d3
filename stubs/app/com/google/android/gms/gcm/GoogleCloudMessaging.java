// Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm, not served):
// register() makes a registration id locally instead of asking Google's servers for one.
package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String TAG = "GoogleCloudMessaging";
    private static GoogleCloudMessaging sInstance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /**
     * Blocking like the real call, so it belongs on a background thread. Each call gives a new id.
     */
    public String register(String... senderIds) throws IOException {
        String registrationId = "stub-" + UUID.randomUUID().toString();
        Log.i(TAG, "register " + Arrays.toString(senderIds) + " -> " + registrationId);
        return registrationId;
    }
}
