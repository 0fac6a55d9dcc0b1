package com.solvania.pusher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.app.z;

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

    /**
     * The context from the first call is kept for the process. Later calls return that same
     * instance whatever context they pass.
     */
    static PusherClient getInstance(Context context) {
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

    /**
     * Pusher passes the title as both tag and shortcut, and the body as notificationTitle.
     */
    static void showNotification(Context context, PendingIntent in, int requestCode, String tag, String shortcut, String notificationTitle, long when) {
        NotificationStyle style = new NotificationStyle(PusherConfig.getSmallIconRes(), PusherConfig.getLargeIconRes(), PusherConfig.getDefaults());
        // Nothing is shown until both icon resources are set, because PusherConfig starts them at
        // -1.
        if (style.smallIconRes > 0 && style.largeIconRes > 0) {
            z.d builder = new z.d(context);
            builder.d = in;
            builder.a(style.smallIconRes);
            builder.g = BitmapFactory.decodeResource(context.getResources(), style.largeIconRes);
            builder.c(tag);
            builder.a(shortcut);
            builder.b(notificationTitle);
            builder.a(when);
            builder.a();
            builder.F.defaults = style.defaults;
            // Defaults bit 4 is DEFAULT_LIGHTS; when it is set, FLAG_SHOW_LIGHTS (1) is also set
            // on the notification.
            if ((style.defaults & 4) != 0) {
                Notification notification = builder.F;
                notification.flags |= 1;
            }
            z.c notificationStyle = new z.c();
            notificationStyle.a(shortcut);
            notificationStyle.b(tag);
            notificationStyle.c(notificationTitle);
            builder.a(notificationStyle);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(requestCode, builder.b());
        }
    }
}
