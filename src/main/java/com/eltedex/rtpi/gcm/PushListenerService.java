package com.eltedex.rtpi.gcm;

import android.content.Intent;
import android.os.Bundle;

import com.eltedex.rtpi.MainActivity;
import com.eltedex.rtpi.NotificationHelper;
import com.google.android.gms.gcm.GcmListenerService;
import com.noveogroup.android.log.Logger;
import com.noveogroup.android.log.LoggerManager;

/**
 * Turns each push message into a notification that opens MainActivity. The data holds "type"
 * ("announcement" or "alert"), "title", "message" and the ids as strings; the Intent carries the
 * ids as ints, as MainActivity reads them.
 */
public class PushListenerService extends GcmListenerService {
    private static Logger mLogger = LoggerManager.getLogger(PushListenerService.class);

    @Override
    public void onMessageReceived(String from, Bundle data) {
        mLogger.d("Push message from " + from + ": " + data);
        String title = data.getString("title");
        String message = data.getString("message");

        Intent intent = new Intent(this, MainActivity.class);
        // A running MainActivity gets the intent in onNewIntent instead of starting again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("type", data.getString("type"));
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("announcementId", parseId(data.getString("announcementId")));
        intent.putExtra("routeId", parseId(data.getString("routeId")));
        intent.putExtra("stopId", parseId(data.getString("stopId")));

        // A new request code per message keeps each notification's extras apart.
        new NotificationHelper(this).sendPushNotification(intent, message,
                (int) System.currentTimeMillis(), title);
    }

    /**
     * Ids a message type does not use are absent; they read as 0, MainActivity's default.
     */
    private static int parseId(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }
}
