/*
 * Handles taps on push notifications off the main thread: it records the opening and, when an
 * activity is configured, starts it with the push extras.
 */
package com.solvania.pusher;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public class PusherNotificationIntentService extends IntentService {
    public PusherNotificationIntentService() {
        super("PusherNotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        PusherLogger.debug("handle notification intent %s", extras);
        // Intents without push_id are ignored.
        if (extras.containsKey("push_id")) {
            Pusher.recordOpenedNotification(extras);
            if (PusherConfig.getNotificationActivity() != null) {
                Intent startIntent = new Intent(getBaseContext(), PusherConfig.getNotificationActivity());
                // NEW_TASK is required when an activity is started from a service context.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.putExtras(extras);
                getBaseContext().startActivity(startIntent);
            }
        }
    }
}
