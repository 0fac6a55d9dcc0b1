/*
 * Holds the single process-wide client state: the context it was first created with, plus the API
 * client and stores that Pusher.initialize fills in after creation. showNotification posts an
 * auto-cancelling big-text notification, but only once PusherConfig supplies positive ids for both
 * icons; otherwise it silently does nothing.
 */
package com.solvania.pusher;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.solvania.pusher.api.CustomerApi;
import com.solvania.pusher.data.BeaconQueue;
import com.solvania.pusher.data.OpenNotificationQueue;
import com.solvania.pusher.data.UserStore;

public class PusherClient {
    private static PusherClient instance;
    CustomerApi apiClient;
    UserStore registrationStore;
    BeaconQueue beaconStore;
    OpenNotificationQueue openingStore;
    PreferenceStore preferences;
    final Context context;

    static PusherClient getInstance(Context context) {
        // Double-checked creation: the context passed on later calls is ignored, so the first
        // caller's context stays for the life of the process.
        if (instance == null) {
            synchronized (PusherClient.class) {
                if (instance == null) {
                    instance = new PusherClient(context);
                }
            }
        }
        return instance;
    }

    private PusherClient(Context context) {
        this.context = context;
    }

    static void showNotification(Context context, PendingIntent in, int requestCode, String tag, String shortcut, String notificationTitle, long when) {
        NotificationStyle style = new NotificationStyle(PusherConfig.getSmallIconRes(), PusherConfig.getLargeIconRes(), PusherConfig.getDefaults());
        // PusherConfig starts both icons at -1, so nothing is posted until configure has run.
        if (style.smallIconRes > 0 && style.largeIconRes > 0) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // A tap fires the given pending intent, and setAutoCancel then removes the
            // notification.
            builder.setContentIntent(in);
            builder.setSmallIcon(style.smallIconRes);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), style.largeIconRes));
            builder.setTicker(tag);
            builder.setContentTitle(shortcut);
            builder.setContentText(notificationTitle);
            builder.setWhen(when);
            builder.setAutoCancel(true);
            // Defaults bit 4 is DEFAULT_LIGHTS; when it is set, setDefaults also sets
            // FLAG_SHOW_LIGHTS (1) on the notification.
            builder.setDefaults(style.defaults);
            NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
            // The expanded view repeats shortcut as its title, shows notificationTitle in full and
            // uses tag as the summary.
            notificationStyle.setBigContentTitle(shortcut);
            notificationStyle.setSummaryText(tag);
            notificationStyle.bigText(notificationTitle);
            builder.setStyle(notificationStyle);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(requestCode, builder.build());
        }
    }
}
