// Stand-in for Google Play services' GcmListenerService (com.google.android.gms.gcm, not served):
// a plain Service that hands each Intent it is started with to onMessageReceived, taking the
// sender from the "from" extra and the message data from the extras.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Like GCM's own data bundle, never null.
        Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        onMessageReceived(intent.getStringExtra("from"), data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
