/*
 * Keeps notification settings in one static instance. The icons stay -1 and the activity null
 * until configure sets them from app resources, which is what lets showNotification post and
 * PusherNotificationIntentService open an activity.
 */
package com.solvania.pusher;

import com.talbeza.android.sh_jojo.R;

final class PusherConfig {
    private static PusherConfig instance = new PusherConfig();
    private int smallIconRes = -1;
    private int largeIconRes = -1;
    private int defaults = 4;
    private Class<?> notificationActivity = null;

    private PusherConfig() {
    }

    public static synchronized void configure(Class<?> notificationActivity) {
        // Both icons always come from fixed drawables; only the activity varies between calls.
        instance.smallIconRes = R.drawable.ic_notification_small;
        instance.largeIconRes = R.drawable.ic_notification_large;
        instance.defaults = 4;
        instance.notificationActivity = notificationActivity;
    }

    public static int getSmallIconRes() {
        return instance.smallIconRes;
    }

    public static int getLargeIconRes() {
        return instance.largeIconRes;
    }

    public static int getDefaults() {
        return instance.defaults;
    }

    public static Class<?> getNotificationActivity() {
        return instance.notificationActivity;
    }
}
