/*
 * Posts two kinds of notifications through the system NotificationManager: an unread-announcements
 * count and push messages that open an activity when tapped. On Android O and above, the
 * constructor first registers both channels, announcements at minimum importance and push at
 * default importance with public lock-screen visibility, and each send method builds on its
 * channel; older versions use NotificationCompat with low priority for announcements. Each kind
 * reuses one fixed notification ID, so a new notification replaces the previous one of its kind
 * instead of stacking.
 */
package com.eltedex.rtpi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Notification helper.
 */
public class NotificationHelper extends ContextWrapper {
    /**
     * Fixed IDs: a later push replaces the earlier one, and the announcement count is updated in
     * place.
     */
    public static final int PUSH_NOTIFICATION_ID = 1;
    public static final int ANNOUNCEMENT_NOTIFICATION_ID = 2;

    /**
     * Channel IDs must match between channel creation and the builders, or notifications on O and
     * above are not shown.
     */
    public static final String PUSH_NOTIFICATION_CHANNEL = "push_notifications";
    public static final String ANNOUNCEMENT_NOTIFICATION_CHANNEL = "announcements";

    private Context mContext;
    private NotificationManager manager;

    public NotificationHelper(Context base) {
        super(base);
        mContext = base;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With a null context no channels are created.
            if (mContext==null) return;
            // Create the NotificationChannel
            NotificationChannel mChannel = new NotificationChannel(ANNOUNCEMENT_NOTIFICATION_CHANNEL, getString(R.string.notification_channel_announcements), NotificationManager.IMPORTANCE_MIN);
            // Creating a channel that already exists with the same values does nothing, so
            // building this helper repeatedly is harmless.
            getManager().createNotificationChannel(mChannel);

            mChannel = new NotificationChannel(PUSH_NOTIFICATION_CHANNEL, getString(R.string.notification_channel_push_notifications), NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getManager().createNotificationChannel(mChannel);
        }

    }

    public void sendAnnouncementNotification(final int count) {
        // A count of 0 removes the announcement notification instead of showing one.
        if (count==0) {
            getManager().cancel(ANNOUNCEMENT_NOTIFICATION_ID);
            return;
        }
        String notificationMessage = getString(R.string.notification_message_unread_alerts);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(mContext, ANNOUNCEMENT_NOTIFICATION_CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentText(notificationMessage)
                    .setNumber(count)
                    .setAutoCancel(false);

            getManager().notify(ANNOUNCEMENT_NOTIFICATION_ID, builder.build());
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentText(notificationMessage)
                    .setNumber(count)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setAutoCancel(false);

            getManager().notify(ANNOUNCEMENT_NOTIFICATION_ID, builder.build());
        }
    }

    public void sendPushNotification(final Intent intent, final String message, final int requestId, final String title) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra("title", message);
            // FLAG_CANCEL_CURRENT replaces any matching pending intent for this requestId, so the
            // activity receives the newest extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, requestId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Notification.Builder builder = new Notification.Builder(mContext, PUSH_NOTIFICATION_CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(message))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentText(message).setAutoCancel(true);

            // Auto-cancel dismisses the notification once the user taps it and the activity opens.
            builder.setContentIntent(pendingIntent);
            getManager().notify(PUSH_NOTIFICATION_ID, builder.build());
        } else {
            intent.putExtra("title", message);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, requestId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentText(message).setAutoCancel(true);

            builder.setContentIntent(pendingIntent);
            getManager().notify(PUSH_NOTIFICATION_ID, builder.build());
        }

    }

    /**
     * Looks up the system service once and caches it for later calls.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }


}
